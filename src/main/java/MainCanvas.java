/*
 * Hosts the game's screen state machine on a MIDP canvas, passing painting, per-tick updates and
 * key input on to the static Cat and ScoreBoard code according to screenState. appStarted creates
 * the one canvas and starts a thread whose run method loads settings, strings, SMS pricing and
 * sounds, switches to screen 2, then waits in Cat.waitForResult before saving settings and
 * destroying the midlet. keyPressed and keyReleased only queue events through Cat.pushInput, while
 * handleKeyPress and handleKey send a key to the current screen. All state is static and shared,
 * so paused, screenState and the timers are read by both update and paint.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements CommandListener,
		Runnable {
	public static MainCanvas canvas;

	public static Display display;

	public static Thread gameThread;

	/**
	 * Selects the active screen; the values used here are 0, 1, 2, 3, 4, 8, 9, 10 and 12, and
	 * values above 2 also get the shared frame and title.
	 */
	public static int screenState = 0;

	public static int screenWidth;

	public static int halfWidth;
	public static int screenHeight;

	public static int halfHeight;

	/**
	 * All five fonts use the same face, style and size.
	 */
	public static final Font titleFont = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);

	public static final Font bodyFont = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);

	public static final Font infoFont = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);

	public static final Font menuFont = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);

	public static final Font smallFont = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	/**
	 * Seeded from the clock; randomInt draws from it.
	 */
	public static Random random = new Random(System
			.currentTimeMillis());

	public static Midlet midlet;

	public static String[] smsParams;

	public static boolean paused = false;

	public static long elapsedTime;
	public static int frameCount;
	public static long startTime;

	/**
	 * Holds direction bits from mapKeyCode, 999 after a release and -999 at startup.
	 */
	public static int lastKey;

	/**
	 * zoneTop and zoneHeight are recomputed on every paint.
	 */
	public static int zoneTop;
	public static int zoneHeight;
	/**
	 * A positive value makes update skip that many repaints, counting down one per tick.
	 */
	public static int repaintDelay;

	/**
	 * When non-null, paint draws this text at the top-left over everything else.
	 */
	public static String message;

	public MainCanvas() {
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	/**
	 * Fills a full-width band with a gradient between two fixed colours through Cat.fillGradient.
	 */
	public static void drawBackground(Graphics g,
			int y, int height) {
		Cat.fillGradient(g, 0, y,
				screenWidth, height,
				240082,
				11343);
	}

	public void commandAction(Command c, Displayable d) {
	}

	/**
	 * Restarts the clock that paint measures elapsedTime from.
	 */
	public static void resetTimer() {
		startTime = System.currentTimeMillis();
		elapsedTime = 0;
	}

	/**
	 * serviceRepaints blocks until the pending paint has run, so the frame is on screen when this
	 * returns.
	 */
	public static void repaintNow() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * One game tick: it does nothing while paused, and any Throwable is swallowed, so a failure
	 * skips the rest of the tick instead of propagating.
	 */
	public static void update() {
		if (paused)
			return;
		try {
			Cat.keyTimer--;

			frameCount++;
			Cat.updateMessage();
			// Screens above 2 advance the shared frame before their own update.
			if (screenState > 2)
				Cat.updateFrame();
			switch (screenState) {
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
			default:
			}
			Cat.playTrack();
			if (repaintDelay <= 0)
				repaintNow();
			else
				repaintDelay--;
		} catch (Throwable ex) {
		}
	}

	/**
	 * Re-applies the soft-key and title setup for the current screen.
	 */
	public static void refreshScreen() {
		// An active message sets its own soft keys, and no screen setup is done.
		if (Cat.messageLines != null && Cat.messageActive)
			Cat.showDefaultMessage();
		else {
			if (screenState == 0)
				Cat
						.setMenuFlags(0);
			if (screenState == 1)
				Cat
						.setMenuFlags(16);
			if (screenState == 2)
				Cat.resetMenuFlags();
			if (screenState == 3)
				Cat.updateMenuTitle();
			if (screenState == 4)
				Cat.updateTitle();
			if (screenState == 8)
				Cat.showMenuTitle();
			if (screenState == 9) {
				Cat.showRecordsTitle();
			}
			if (screenState == 10)
				ScoreBoard.setCommands();
			// When offline and finished, setMenuFlags(0) runs after the screen-specific call.
			if (!ScoreBoard.hasNetwork()
					&& Cat.finished)
				Cat
						.setMenuFlags(0);
		}
	}

	public static void handleKeyRelease(int key) {
		// Set to 999 on release, a value mapKeyCode never returns.
		lastKey = 999;
		Cat.handleKeyUp(key);
	}

	public static void handleKeyPress(int keyCode) {
		lastKey = mapKeyCode(keyCode);
		// While a message asks for input, digit keys leave no direction set, so typing is not also
		// a move.
		if (Cat.messageAsksInput
				&& keyCode >= '0' && keyCode <= '9')
			lastKey = 0;
		// Order of handling: soft keys first, then Cat.handleKey, then the current screen's own
		// key code.
		boolean handled = Cat
				.handleSoftKey(keyCode);
		if (!handled)
			handled = Cat
					.handleKey(keyCode);
		if (!handled)
			switch (screenState) {
			case 9:
				Cat
						.handleScroll(keyCode);
				break;
			case 2:
				Cat.advanceScreenOnKey(keyCode);
				break;
			case 3:
				Cat.moveMenu(keyCode);
				break;
			case 4:
				Cat.handleDpad(keyCode);
				break;
			case 10:
				ScoreBoard.onKey(keyCode);
				break;
			case 8:
				Cat
						.onCreditsKey(keyCode);
				break;
			default:
			}
	}

	// maps number keys and game actions to the game's direction bits
	public static int mapKeyCode(int keyCode) {
		// Diagonals combine bits: 7 gives 9 (1|8, left and down), 9 gives 10 (2|8), 3 gives 6
		// (2|4), 1 gives 5 (1|4); 5 gives 16, the fire bit.
		switch (keyCode) {
		case KEY_NUM4:
			return 1;
		case KEY_NUM6:
			return 2;
		case KEY_NUM2:
			return 4;
		case KEY_NUM8:
			return 8;
		case KEY_NUM7:
			return 9;
		case KEY_NUM9:
			return 10;
		case KEY_NUM5:
			return 16;
		case KEY_NUM3:
			return 6;
		case KEY_NUM1:
			return 5;
		}
		try {
			switch (canvas.getGameAction(keyCode)) {
			case UP:
				return 4;
			case DOWN:
				return 8;
			case LEFT:
				return 1;
			case RIGHT:
				return 2;
			case FIRE:
				// The 0 key is never mapped to fire and falls through to 0.
				if (keyCode != KEY_NUM0)
					return 16;
			}
		} catch (Exception ex) {
		}
		// Unmapped keys, and any exception from getGameAction, give 0.
		return 0;
	}

	public void paint(Graphics g) {
		// Undoes any translation so all drawing uses absolute coordinates.
		g.translate(-g.getTranslateX(),
				-g.getTranslateY());
		elapsedTime = System.currentTimeMillis()
				- startTime;
		// The screen size is read on the first paint, when screenWidth is still 0.
		if (screenWidth == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 1, 1);
			updateScreenSize();
		}
		zoneTop = Cat.titleHeight() + 1;
		// The drawing zone lies between the header and the soft-key bar.
		zoneHeight = screenHeight - zoneTop
				- Cat.valueFontHeight() - 1;
		try {
			if (screenState > 2) {
				Cat.paintFrame(g);
				Cat.paintTitle(g);
			}
			// Screen content is drawn, clipped to the zone, only when no message is shown; the
			// clip is reset before the message and HUD are drawn.
			if (Cat.messageLines == null) {
				g.setClip(0, zoneTop, screenWidth,
						zoneHeight);
				switch (screenState) {
				case 1:
				case 2:
					Cat.paintIntro(g);
					break;
				case 4:
					Cat.paintBoard(g);
					break;
				case 3:
					Cat.paintMenu(g);
					break;
				case 9:
					Cat.paintRecords(g);
					break;
				case 8:
					Cat.paintCredits(g);
					break;
				case 10:
					ScoreBoard.drawBoard(g);
					break;
				case 12:
					GameCanvas.instance.paint(g);
					break;
				default:
				}
				Cat.resetClip(g);
			}
			Cat.paintMessage(g);
			Cat.paintHud(g);
		} catch (Exception ex) {
		}
		// Drawn outside the try block and last, so this overlay stays on top of everything.
		if (message != null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0,
					g.getFont().stringWidth(message),
					g.getFont().getHeight());
			g.setColor(0x000000);
			g.drawString(message, 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Order: set the state, restart the timer, do screen-specific setup, clear queued input for
	 * screens above 2, then refresh the soft keys and title.
	 */
	public static void setScreen(int number) {
		screenState = number;
		resetTimer();
		if (screenState == 2)
			Cat.prepareIntro();
		if (screenState == 3) {
			Cat.menuLabelIds = Cat.menuCommandIds;
		}
		if (screenState == 4)
			Cat.layoutBoard();
		if (screenState == 9)
			Cat.scrollOffset = 0;
		// Screens above 2 drop queued input before refreshScreen sets up the new screen.
		if (screenState > 2)
			Cat.clearInput();
		refreshScreen();
	}

	/**
	 * Negative keys are rejected, and a key that dismisses a message is used up; otherwise this
	 * returns true whether or not the screen acted on it.
	 */
	public static boolean handleKey(int key) {
		if (key < 0)
			return false;
		if (Cat.dismissMessage(key))
			return true;
		int screen = screenState;
		if (screen == 12)
			GameCanvas.setState(key);
		if (screen == 2)
			Cat.onIntroCommand(key);
		if (screen == 3)
			Cat.onMenuAction(key);
		if (screen == 4)
			Cat.onCommand(key);
		if (screen == 8)
			Cat.onCreditsCommand(key);
		if (screen == 9)
			Cat.onRecordsCommand(key);
		if (screen == 10)
			ScoreBoard.handleKey(key);
		return true;
	}

	/**
	 * Releases key 0 and clears input; on screen 4 with no active message it sends command 5, but
	 * when offline only if the game is not finished; then it unpauses and refreshes.
	 */
	public static void resume() {
		handleKeyRelease(0);
		Cat.clearInput();
		Cat.stopTrack();
		if (ScoreBoard.hasNetwork()) {
			if (screenState == 4
					&& !(Cat.messageLines != null && Cat.messageActive))
				Cat
						.onCommand(5);
		} else if (screenState == 4
				&& !(Cat.messageLines != null && Cat.messageActive)
				&& !Cat.finished)
			Cat
					.onCommand(5);
		paused = false;
		refreshScreen();
	}

	/**
	 * Sets paused first so that update ticks stop, then applies the same command-5 rule as resume.
	 */
	public static void pause() {
		paused = true;
		Cat.stopTrack();
		Cat.clearInput();
		if (ScoreBoard.hasNetwork()) {
			if (screenState == 4
					&& !(Cat.messageLines != null && Cat.messageActive))
				Cat
						.onCommand(5);
		} else if (screenState == 4
				&& !(Cat.messageLines != null && Cat.messageActive)
				&& !Cat.finished)
			Cat
					.onCommand(5);
	}

	public void showNotify() {
		resume();
	}

	public void hideNotify() {
		pause();
	}

	/**
	 * Type 1 marks a release in Cat's input queue; keyPressed uses type 0.
	 */
	public void keyReleased(int keyCode) {
		Cat.pushInput(1,
				keyCode);
	}

	public void keyPressed(int keyCode) {
		Cat.pushInput(0,
				keyCode);
	}

	/**
	 * Startup order: settings, SMS data, strings, soft-key actions reset to -1, menus, a first
	 * repaint, 16-entry tile arrays, sounds, then screen 2. After waitForResult returns, music
	 * stops, settings are saved and the midlet exits.
	 */
	public void run() {
		display.setCurrent(this);
		Cat.loadSettings();
		// SMS parameters are read only without a network, and any exception leaves smsParams null.
		if (!ScoreBoard.hasNetwork()) {
			try {
				smsParams = new String[3];
				smsParams[0] = unescapeText(extractPrice(
						midlet.getAppProperty("SMSPrice")));
				smsParams[1] = midlet.getAppProperty("SMSNumber");
				smsParams[2] = midlet.getAppProperty("SMSGameCode");
			} catch (Exception ex) {
				smsParams = null;
			}
		}
		Cat.loadStrings();
		Cat.softKeyActions = new int[2];
		Cat.softKeyActions[1] = -1;
		Cat.softKeyActions[0] = -1;
		Cat.lastMenuFlags = -1;
		Cat.initMenus();
		repaintNow();
		lastKey = -999;
		Cat.titleText = null;
		Cat.loadStrings();
		Cat.tileOn = new boolean[16];
		Cat.tileTimers = new int[16];
		Cat.selectedTiles = new boolean[16];
		Cat.solution = new boolean[16];
		Cat.loadSounds();
		Cat.resetRecordScroll();
		MainCanvas.setScreen(2);
		Cat.waitForResult();
		Cat.stopTrack();
		Cat.saveSettings();
		midlet.notifyDestroyed();
	}

	// cuts the price text down to what lies between "Cena:" and "Nagmi"
	public static String extractPrice(String str) {
		try {
			// Without "Nagmi" the text is returned unchanged; otherwise the end is moved back over
			// trailing spaces and dots.
			int index = str.indexOf("Nagmi");
			if (index == -1)
				return str;
			// Start is 0 when "Cena:" is missing and otherwise 5 past where it is found. Example:
			// "Cena: 3 zl. Nagmi" gives "3 zl". Any exception returns the input unchanged.
			while (str.charAt(index - 1) == ' '
					|| str.charAt(index - 1) == '.')
				--index;
			int s = str.indexOf("Cena:");
			s = (s == -1) ? 0 : s + 5;
			while (str.charAt(s) == ' ')
				++s;
			str = str.substring(s, index);
		} catch (Exception ex) {
		}
		return str;
	}

	// decodes "#XXXX" hex escapes into characters; "##" gives a literal '#'
	public static String unescapeText(String str) {
		final String HEX = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		boolean escape = false;
		int value = 0;
		int bits = 0;
		// Each escape reads four hex digits weighted 0x1000, 0x100, 0x10 and 1, so "#0041" gives
		// 'A'. A character outside HEX adds nothing but still uses up a digit, and a '#' met
		// during an escape appends '#' and ends it.
		for (int i = 0; i < str.length(); ++i) {
			char ch = str.charAt(i);
			if (escape) {
				if (ch == '#') {
					sb.append('#');
					escape = false;
				} else {
					int index = HEX.indexOf(ch);
					if (index > 0)
						value += index * bits;
					bits >>= 4;
					if (bits == 0) {
						sb.append((char) value);
						escape = false;
					}
				}
			} else if (ch == '#') {
				escape = true;
				value = 0;
				bits = 0x1000;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a value from 0 to range-1, or 0 when range is zero or negative.
	 */
	public static int randomInt(int range) {
		return range > 0 ? Math.abs(random
				.nextInt())
				% range
				: 0;
	}

	/**
	 * The halves use integer division, so a width of 175 gives 87.
	 */
	public final void updateScreenSize() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
	}

	/**
	 * The flag is ignored; this turns on full-screen mode, sets screen 0 and clears Cat.images.
	 */
	public MainCanvas(int flag) {
		this();
		setFullScreenMode(true);
		screenState = 0;
		Cat.images = null;
	}

	public static void appPaused() {
		pause();
	}

	/**
	 * The first call creates the canvas and game thread, and later calls resume; Cat.startTime is
	 * reset on every call.
	 */
	public static void appStarted() {
		if (gameThread == null) {
			display = Display.getDisplay(midlet);
			canvas = new MainCanvas(0);
			gameThread = new Thread(canvas);
			gameThread.start();
		} else {
			resume();
		}
		Cat.startTime = System.currentTimeMillis();
	}

}
