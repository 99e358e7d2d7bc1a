/*
 * Runs the game on a canvas driven by a numeric state. update advances the current screen's logic,
 * paint draws the title frame and that screen's content, and key and pointer input is routed to
 * the handler for the current state. startGame creates the single instance and its thread on the
 * first call. run loads settings, strings, menus, tile arrays and sounds, then enters state 2;
 * once Cat.waitForResult returns, it saves settings and ends the MIDlet. setState and refreshState
 * keep the title and commands in step with the state, while suspend and resume stop and restart
 * updates.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Canvas loop and global input
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static Midlet midlet;

    public static GameCanvas instance;	
	
	public static Display display;
    public static Thread gameThread;
    /**
     * Screen selector used by update, paint and the key handlers: 2 intro, 3 menu, 4 board, 8
     * credits, 9 records, 10 online scores. States 0 and 1 have no update step, and 1 paints the
     * intro.
     */
    public static int state = 0;
    public static int width;
    public static int centerX;
    public static int height;
    public static int centerY;
    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font valueFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font hintFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Random rng = new Random(System.currentTimeMillis());
    public static boolean paused = false;
    public static long elapsed;
    public static int frameCount;
    public static long time;
    /**
     * Direction bits from mapKey (1 left, 2 right, 4 up, 8 down, 16 fire), 0 for none, 999 after a
     * release and -999 at startup.
     */
    public static int lastKeyAction;
    /**
     * topY and clipHeight bound the content area and are recomputed on every paint from the title
     * and value font heights.
     */
    public static int topY;
    public static int clipHeight;
    // Frames to skip before the next repaint
    public static int repaintDelay;

    // Creates an instance of our game canvas
    public GameCanvas()
    {        
    }

    public static void drawPanel(Graphics g, int y, int h)
    {
        Cat.fillGradient(g, 0, y, GameCanvas.width, h, 0x03A9D2, 0x002C4F);
    }

    public void commandAction(Command c, Displayable d)
    {
        /* no-op */
    }

	/**
	 * elapsed is measured from time on each paint, so this restarts the screen's clock.
	 */
	public static void resetFrameTimer()
    {
        GameCanvas.time = System.currentTimeMillis();
        GameCanvas.elapsed = 0L;
    }

	/**
	 * Synchronous: serviceRepaints waits until the pending paint has run.
	 */
	public static void repaintNow()
    {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

	public static void update()
    {
        // While paused nothing advances, not even the frame counter or repaints.
        if (paused) return;
        // Any Throwable from a state's logic is swallowed, so the call always returns normally.
        try
		{
            Cat.keyTimer--;
            frameCount++;
            Cat.updateMessage();
            // Every state after the intro also updates the shared frame before running its own
            // logic.
            if (state > 2)
			{
                Cat.updateFrame();
            }

            switch (state)
			{
                case 2:
                    Cat.updateIntro();
                    break;

                case 3:
                	Cat.updateMenu();
                    break;

                case 4:
                    Cat.updateGame();
                    break;                    

                case 8:
                    Cat.scrollCredits();
                    break;

                case 9:
                    Cat.scrollRecords();
                    break;                    

                case 10:
                    ScoreBoard.update();
                    break;
            }

            Cat.playTrack();

            // repaintDelay skips frames: with 2, the next two calls only count it down and the
            // third repaints.
            if (GameCanvas.repaintDelay <= 0) GameCanvas.repaintNow();
            else GameCanvas.repaintDelay--;
        } 
		catch (Throwable e)
		{
        }
    }

	/**
	 * An active message takes over the commands. Otherwise each state installs its own title and
	 * menu flags, with state 10 delegating to ScoreBoard.setCommands.
	 */
	public static void refreshState()
    {
        if (Cat.messageLines != null && Cat.messageActive) Cat.showDefaultMessage();
        else
        {
            if (state == 0) Cat.setMenuFlags(0);
            if (state == 1) Cat.setMenuFlags(16);
            if (state == 2) Cat.resetMenuFlags();
            if (state == 3) Cat.updateMenuTitle();
            if (state == 4) Cat.updateTitle();
            if (state == 8) Cat.showMenuTitle();
            if (state == 9) Cat.showRecordsTitle();
            if (state == 10) ScoreBoard.setCommands();
        }
    }

	public static void handleKeyRelease(int keyIndex)
    {
        // 999 is not a mapKey result, so scrolling and movement driven by lastKeyAction stop on
        // release.
        lastKeyAction = 999;
        Cat.handleKeyUp(keyIndex);
    }

	public static void handleKeyPress(int keyIndex)
    {
        lastKeyAction = mapKey(keyIndex);
        // While a message asks for input, digit keys produce no direction, so they do not also
        // move or scroll.
        if (Cat.messageAsksInput && keyIndex >= Canvas.KEY_NUM0 && keyIndex <= Canvas.KEY_NUM9) lastKeyAction = 0;
        // The soft-key handler gets the first chance, then the general key handler; the state's
        // own handler runs only if neither consumed the key.
        boolean done = Cat.handleSoftKey(keyIndex);
        if (!done) done = Cat.handleKey(keyIndex);
        if(!done)
        {
	        switch (state)
			{
	            case 2:
	                Cat.advanceScreenOnKey(keyIndex);
	                break;

	            case 3:
	                Cat.moveMenu(keyIndex);
	                break;

	            case 4:
	                Cat.handleDpad(keyIndex);
	                break;                    

	            case 8:
	                Cat.onCreditsKey(keyIndex);
	                break;

	            case 9:
	                Cat.handleScroll(keyIndex);
	                break;

	            case 10:
	                ScoreBoard.onKey(keyIndex);
	                break;
	        }
        }
    }

	/**
	 * Number keys give combined bits: 1 is left plus up (1|4 = 5), 3 is right plus up (6), 7 is
	 * left plus down (9), 9 is right plus down (10), and 5 is fire (16). Other keys go through the
	 * game action, and 0 means no match or a failed lookup.
	 */
	public static int mapKey(int code)
    {
        switch (code)
        {
            case Canvas.KEY_NUM1:
                return 5;

            case Canvas.KEY_NUM2:
                return 4;

            case Canvas.KEY_NUM3:
                return 6;

            case Canvas.KEY_NUM4:
                return 1;

            case Canvas.KEY_NUM5:
                return 16;

            case Canvas.KEY_NUM6:
                return 2;

            case Canvas.KEY_NUM7:
                return 9;

            case Canvas.KEY_NUM8:
                return 8;

            case Canvas.KEY_NUM9:
                return 10;

            default:
                try
                {
                    switch (GameCanvas.instance.getGameAction(code))
                    {
                        case Canvas.UP:
                            return 4;

                        case Canvas.LEFT:
                            return 1;

                        case Canvas.RIGHT:
                            return 2;

                        case Canvas.DOWN:
                            return 8;

                        case Canvas.FIRE:
                            return 16;
                    }
                }
                catch (Exception e)	{/* skip errors */}

                return 0;
        }
    }

	public void paint(Graphics g)
    {
        // Undoes any translation left on the Graphics so drawing uses absolute screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        elapsed = System.currentTimeMillis() - time;
        // On the first paint the size is still unknown, so it is read from the canvas here.
        if (width == 0)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 1, 1);
            updateSize();
        }

        topY = Cat.titleHeight() + 1;
        // Example: height 320, title height 24 and value font height 18 give topY 25 and a
        // clipHeight of 320 - 25 - 18 - 1 = 276.
        clipHeight = height - topY - Cat.valueFontHeight() - 1;
        try
        {
            if (state > 2)
            {
                // new frame for all game states
                Cat.paintFrame(g);
                Cat.paintTitle(g);
            }
            // State content is skipped while a message is shown; Cat.paintMessage and Cat.paintHud
            // run in either case.
            if (Cat.messageLines == null)
            {
                g.setClip(0, topY, width, clipHeight);
                switch (state)
				{
		            case 1:
		            case 2:
		                Cat.paintIntro(g);
		                break;

		            case 3:
		                Cat.paintMenu(g);
		                break;                    

		            case 4:
		                Cat.paintBoard(g);
		                break;                    

		            case 8:
		                Cat.paintCredits(g);
		                break;

		            case 9:
		                Cat.paintRecords(g);
		                break;    

		            case 10:
		                ScoreBoard.drawBoard(g);
		                break;
                }
                Cat.resetClip(g);
            }
            Cat.paintMessage(g);
            Cat.paintHud(g);
        } 
		catch (Exception e)
		{
        }
    }

	/**
	 * The state is assigned first, so the setup steps and refreshState below all see the new
	 * value.
	 */
	public static void setState(int newState)
    {
        state = newState;
        GameCanvas.resetFrameTimer();
		
        if (state == 2) Cat.prepareIntro();
        if (state == 3) Cat.menuLabelIds = Cat.menuCommandIds;
        if (state == 4) Cat.layoutBoard();        
        if (state == 9) Cat.scrollOffset = 0;
		
        if (state > 2)
        {
            Cat.clearInput();
        }
        GameCanvas.refreshState();
    }

	/**
	 * Negative codes are rejected and a dismissed message consumes the key; otherwise the current
	 * state's command handler runs and true is returned.
	 */
	public static boolean dispatchKey(int keyIndex)
    {
        if (keyIndex < 0) return false;
        if (Cat.dismissMessage(keyIndex)) return true;
        // Captured once, so that a handler switching the state, say from 3 to 4, does not also
        // trigger the new state's handler in the same call.
        int stateNow = state;

        if (stateNow == 2) Cat.onIntroCommand(keyIndex);
        if (stateNow == 3) Cat.onMenuAction(keyIndex);
        if (stateNow == 4) Cat.onCommand(keyIndex);
        if (stateNow == 8) Cat.onCreditsCommand(keyIndex);
        if (stateNow == 9) Cat.onRecordsCommand(keyIndex);
        if (stateNow == 10) ScoreBoard.handleKey(keyIndex);
        return true;
    }

	public static void resume()
    {
        // Releasing key 0 resets lastKeyAction to 999, so no direction held before the pause
        // carries over.
        handleKeyRelease(0);
        Cat.clearInput();
        Cat.stopTrack();
        if (state == 4 && !(Cat.messageLines != null && Cat.messageActive)) Cat.onCommand(5);
        paused = false;
        GameCanvas.refreshState();
    }

	public static void suspend()
    {
        paused = true;
        Cat.stopTrack();
        Cat.clearInput();
        if (state == 4 && !(Cat.messageLines != null && Cat.messageActive)) Cat.onCommand(5);
    }

	/**
	 * Canvas callbacks: being shown maps to resume and being hidden maps to suspend.
	 */
	public void showNotify()
    {
    	GameCanvas.resume();
    }

	public void hideNotify()
    {
    	GameCanvas.suspend();
    }

	public final int pointToKey(int x, int y)
    {
        int key = Cat.pointKey(x, y);
        // -12345 marks a point that hit no soft key
        if (key == -12345)
        {
            if (Cat.messageLines != null && Cat.messageAsksInput)
            {
                if (Cat.fieldTapKey(x, y) != -12345) refreshState();
                return -12345;
            }
            if (state == 8) return Cat.textTapKey(x, y);
            if (state == 4) return Cat.boardTapKey(x, y);
            if (state == 3) return Cat.menuTapKey(x, y);
        }
        return key;
    }

	public void pointerPressed(int x, int y)
    {
        int key = pointToKey(x, y);
        // Only these codes are forwarded from taps. KEY_NUM2 and KEY_NUM8 are up and down in mapKey.
        if (key == -7 || key == -6 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) keyPressed(key);
    }

	public void keyReleased(int keyIndex)
    {
        // Press and release events are only queued here, with 1 marking a release and 0 a press.
        Cat.pushInput(1, keyIndex);
    }

	public void keyPressed(int keyIndex)
    {
        Cat.pushInput(0, keyIndex);
    }

	public void run()
    {
        GameCanvas.display.setCurrent(this);
        Cat.loadSettings();
        Cat.loadStrings();
        Cat.softKeyActions = new int[2];
        Cat.softKeyActions[0] = Cat.softKeyActions[1] = -1;
        Cat.lastMenuFlags = -1;
        Cat.initMenus();
        repaintNow();

        lastKeyAction = -999;
        Cat.titleText = null;
        Cat.loadStrings();

        // All four per-tile arrays have 16 entries.
        Cat.tileOn = new boolean[16];
        Cat.tileTimers = new int[16];
        Cat.selectedTiles = new boolean[16];
        Cat.solution = new boolean[16];

        Cat.loadSounds();

        Cat.resetRecordScroll();
        // This thread stays in Cat.waitForResult, and the shutdown steps below run only after it
        // returns.
        GameCanvas.setState(2);
        Cat.waitForResult();

        Cat.stopTrack();
        Cat.saveSettings();
        GameCanvas.midlet.notifyDestroyed();
    }

	public static int randomInt(int max)
    {
        // Returns 0 for a max of 0 or less; otherwise a max of 16, for example, gives a value from
        // 0 to 15.
        return max > 0 ? Math.abs(rng.nextInt()) % max : 0;
    }

    // Updates the properties referencing the current display width and height
    public final void updateSize()
    {
    	// Get width and height
        width = getWidth();
        height = getHeight();

        // Calculate centers
        centerX = width / 2;
        centerY = height / 2;
    }

    // Creates an instance of our game canvas
    // @param dummy Dummy parameter to distinguish this from the default constructor
    public GameCanvas(int dummy)
    {
        this();
        setFullScreenMode(true);
        state = 0;
        Cat.images = null;
    }

    public static void pauseGame()
    {
    	GameCanvas.suspend();
    }

    public static void startGame() {
    	// Only the first call builds the display, canvas and thread; later calls just resume.
    	if (GameCanvas.gameThread == null) {

        	GameCanvas.display = Display.getDisplay(midlet);
        	
        	// Create a new instance
        	GameCanvas.instance = new GameCanvas(0);

        	// Create a thread for the canvas
        	GameCanvas.gameThread = new Thread(GameCanvas.instance);

        	// Start the canvas thread
        	GameCanvas.gameThread.start();
    	}
    	else
    		GameCanvas.resume();

        // Set on every call, whether it is the first start or a resume.
        Cat.startTime = System.currentTimeMillis();
    }
}
