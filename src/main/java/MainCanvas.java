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

	public static int screenState = 0;

	public static int screenWidth;

	public static int halfWidth;
	public static int screenHeight;

	public static int halfHeight;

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
	public static Random random = new Random(System
			.currentTimeMillis());

	public static Midlet midlet;

	public static String[] smsParams;

	public static boolean paused = false;

	public static long elapsedTime;
	public static int frameCount;
	public static long startTime;

	public static int lastKey;

	public static int zoneTop;
	public static int zoneHeight;
	public static int repaintDelay;

	public static String message;

	public MainCanvas() {
	}

	public final int pointToKey(int x, int y) {
		int key = FlipFlopGame.pointKey(x, y);
		// -12345 marks a point that hit no soft key
		if (key == -12345) {
			// While a popup takes input, taps are used up here and never reach the screen
			// handlers.
			if (FlipFlopGame.activePopup != null
					&& FlipFlopGame.inputMode) {
				if (FlipFlopGame.buttonKey(x, y) != -12345)
					refreshScreen();
				return -12345;
			}
			if (screenState == 8)
				return FlipFlopGame.levelKey(x, y);
			if (screenState == 4)
				return FlipFlopGame.hintsKey(x, y);
			if (screenState == 3)
				return FlipFlopGame.letterKey(x, y);
		}
		return key;
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerPressed(int x, int y) {
		int key = pointToKey(x, y);
		// Only these codes are forwarded from taps. 50 and 56 map to up and down in mapKeyCode.
		if (key == -7
				|| key == -6
				|| key == 50
				|| key == 56)
			keyPressed(key);
	}

	public static void drawBackground(Graphics g,
			int y, int height) {
		FlipFlopGame.fillPattern(g, 0, y,
				screenWidth, height,
				240082,
				11343,
				1);
	}

	public void commandAction(Command c, Displayable d) {
	}

	public static void resetTimer() {
		startTime = System.currentTimeMillis();
		elapsedTime = 0;
	}

	public static void repaintNow() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public static void update() {
		if (paused)
			return;
		try {
			if (FlipFlopGame.softKeyActions <= 0) {
			}
			FlipFlopGame.softKeyActions--;

			frameCount++;
			FlipFlopGame.updateBonus();
			if (screenState > 2)
				FlipFlopGame.updateClock();
			switch (screenState) {
			case 2:
				FlipFlopGame.updateMenu();
				break;
			case 3:
				FlipFlopGame.updateLetters();
				break;
			case 4:
				FlipFlopGame.updateTitle();
				break;
			case 8:
				FlipFlopGame.scrollCredits();
				break;
			case 9:
				FlipFlopGame.updateEvents();
				break;
			case 10:
				AltScoreBoard.update();
				break;
			default:
			}
			FlipFlopGame.updateParticles();
			// A positive repaintDelay skips that many frames before the next repaint.
			if (repaintDelay <= 0)
				repaintNow();
			else
				repaintDelay--;
		} catch (Throwable ex) {
		}
	}

	public static void refreshScreen() {
		// While busy, an error is reported and no screen setup is done.
		if (FlipFlopGame.isBusy())
			FlipFlopGame.reportError();
		else {
			if (screenState == 0)
				FlipFlopGame
						.localeCode(0);
			if (screenState == 1)
				FlipFlopGame
						.localeCode(16);
			if (screenState == 2)
				FlipFlopGame.showMenu();
			if (screenState == 3)
				FlipFlopGame.startLevel();
			if (screenState == 4)
				FlipFlopGame.showHints();
			if (screenState == 8)
				FlipFlopGame.showCredits();
			if (screenState == 9) {
				FlipFlopGame.showEvents();
			}
			if (screenState == 10)
				AltScoreBoard.setCommands();
			// When offline and finished, localeCode(0) runs after the screen-specific call.
			if (!ScoreBoard.hasNetwork()
					&& FlipFlopGame.finished)
				FlipFlopGame
						.localeCode(0);
		}
	}

	public static void setSoftKey(int key) {
		lastKey = 999;
		FlipFlopGame.setKeyState(key);
	}

	public static void handleKeyPress(int keyCode) {
		System.currentTimeMillis();
		lastKey = mapKeyCode(keyCode);
		// While text is being typed, digits must not also move the cursor, so their direction is
		// cleared.
		if (FlipFlopGame.inputMode
				&& keyCode >= '0' && keyCode <= '9')
			lastKey = 0;
		boolean handled = FlipFlopGame
				.handleMenuKey(keyCode);
		if (!handled)
			handled = FlipFlopGame
					.handleSystemKey(keyCode);
		if (!handled)
			switch (screenState) {
			case 9:
				FlipFlopGame
						.handleMenuItemKey(keyCode);
				break;
			case 2:
				FlipFlopGame.handleNameKey(keyCode);
				break;
			case 3:
				FlipFlopGame.handleLetterKey(keyCode);
				break;
			case 4:
				FlipFlopGame.handleHintsKey(keyCode);
				break;
			case 10:
				AltScoreBoard.onKey(keyCode);
				break;
			case 8:
				FlipFlopGame
						.handleCreditsKey(keyCode);
				break;
			default:
			}
	}

	// maps number keys and game actions to the game's direction bits
	public static int mapKeyCode(int keyCode) {
		// Digit keys arrive as their character codes. Bits are 1 left, 2 right, 4 up, 8 down and
		// 16 fire. Corner keys combine them, e.g. '7' gives 9 = 1|8 and '3' gives 6 = 2|4.
		switch (keyCode) {
		case 52:
			return 1;
		case 54:
			return 2;
		case 50:
			return 4;
		case 56:
			return 8;
		case 55:
			return 9;
		case 57:
			return 10;
		case 53:
			return 16;
		case 51:
			return 6;
		case 49:
			return 5;
		}
		// getGameAction throws on a code with no game action, and that ends up as 0.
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
				// '0' is kept from acting as fire even where the device maps it to FIRE.
				if (keyCode != 48)
					return 16;
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	public void paint(Graphics g) {
		// Reset any translation left by the platform so drawing starts at the true origin.
		g.translate(-g.getTranslateX(),
				-g.getTranslateY());
		elapsedTime = System.currentTimeMillis()
				- startTime;
		// A zero width means the size has not been read yet, so it is measured on the first paint.
		if (screenWidth == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 1, 1);
			updateScreenSize();
		}
		Graphics g2 = g;
		zoneTop = FlipFlopGame.getHeaderHeight() + 1;
		// The drawing zone lies between the header and the height returned by loadSettings().
		zoneHeight = screenHeight - zoneTop
				- FlipFlopGame.loadSettings() - 1;
		try {
			if (screenState > 2) {
				FlipFlopGame.paintBackground(g2);
				FlipFlopGame.paintFrame(g2);
			}
			if (FlipFlopGame.activePopup == null) {
				g2.setClip(0, zoneTop, 352,
						zoneHeight);
				switch (screenState) {
				case 1:
				case 2:
					FlipFlopGame.paintIntro(g2);
					break;
				case 4:
					FlipFlopGame.paintHints(g2);
					break;
				case 3:
					FlipFlopGame.paintLetters(g2);
					break;
				case 9:
					FlipFlopGame.paintEvents(g2);
					break;
				case 8:
					FlipFlopGame.paintCredits(g2);
					break;
				case 10:
					AltScoreBoard.drawBoard(g2);
					break;
				case 12:
					GameCanvas.paintGame(g2);
					break;
				default:
				}
				FlipFlopGame.paintTitle(g2);
			}
			FlipFlopGame.paintCursor(g2);
			FlipFlopGame.paintOverlay(g2);
		} catch (Exception ex) {
		}
		// Drawn after the try block, so the message still appears when screen drawing failed.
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

	public static void setScreen(int number) {
		screenState = number;
		resetTimer();
		if (screenState == 2)
			FlipFlopGame.resetMenu();
		if (screenState == 3) {
			FlipFlopGame.menuLabel = FlipFlopGame.menuSelection;
		}
		if (screenState == 4)
			FlipFlopGame.showHintsScreen();
		if (screenState == 8) {
		}
		if (screenState == 9)
			FlipFlopGame.soundOn = 0;
		if (screenState == 10) {
		}
		// Screens above 2 commit pending input before refreshScreen sets up the new screen.
		if (screenState > 2)
			FlipFlopGame.commitInput();
		// Called last so the refresh sees the new state and whatever the steps above changed.
		refreshScreen();
	}

	public static boolean handleKey(int key) {
		if (key < 0)
			return false;
		if (FlipFlopGame.handleBonusKey(key))
			return true;
		int screen = screenState;
		if (screen == 12)
			GameCanvas.setState(key);
		if (screen == 2)
			FlipFlopGame.handleMainMenuKey(key);
		if (screen == 3)
			FlipFlopGame.handleTextKey(key);
		if (screen == 4)
			FlipFlopGame.handleBoardKey(key);
		if (screen == 8)
			FlipFlopGame.handleScrollKey(key);
		if (screen == 9)
			FlipFlopGame.handleEventKey(key);
		if (screen == 10)
			AltScoreBoard.handleKey(key);
		return true;
	}

	public static void resume() {
		setSoftKey(0);
		FlipFlopGame.commitInput();
		FlipFlopGame.clearInput();
		// On screen 4, key 5 goes to the board unless the game is busy. Offline it is also
		// withheld once the game is finished. pause() uses the same rule.
		if (ScoreBoard.hasNetwork()) {
			if (screenState == 4
					&& !FlipFlopGame.isBusy())
				FlipFlopGame
						.handleBoardKey(5);
		} else if (screenState == 4
				&& !FlipFlopGame.isBusy()
				&& !FlipFlopGame.finished)
			FlipFlopGame
					.handleBoardKey(5);
		paused = false;
		refreshScreen();
	}

	public static void pause() {
		paused = true;
		FlipFlopGame.clearInput();
		FlipFlopGame.commitInput();
		if (ScoreBoard.hasNetwork()) {
			if (screenState == 4
					&& !FlipFlopGame.isBusy())
				FlipFlopGame
						.handleBoardKey(5);
		} else if (screenState == 4
				&& !FlipFlopGame.isBusy()
				&& !FlipFlopGame.finished)
			FlipFlopGame
					.handleBoardKey(5);
	}

	public void showNotify() {
		resume();
	}

	public void hideNotify() {
		pause();
	}

	public void keyReleased(int keyCode) {
		FlipFlopGame.onKeyEvent(1,
				keyCode);
	}

	public void keyPressed(int keyCode) {
		FlipFlopGame.onKeyEvent(0,
				keyCode);
	}

	public void run() {
		display.setCurrent(this);
		ScoreBoard.startService();
		// SMS parameters are read only when there is no network. Any failure leaves smsParams
		// null.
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
		FlipFlopGame.loadResources();
		Command[] commands = new Command[2];
		FlipFlopGame.settingsFlag = new int[2];
		FlipFlopGame.settingsFlag[1] = -1;
		FlipFlopGame.settingsFlag[0] = -1;
		FlipFlopGame.selectedRecord = -1;
		FlipFlopGame.currentMenuLabel();
		repaintNow();
		lastKey = -999;
		FlipFlopGame.showText(null);
		FlipFlopGame.loadResources();
		FlipFlopGame.messageDeadline = new boolean[16];
		FlipFlopGame.messageMode = new int[16];
		FlipFlopGame.messageActive = new boolean[16];
		FlipFlopGame.messageAsksInput = new boolean[16];
		FlipFlopGame.resetState();
		FlipFlopGame.loadHighscores();
		MainCanvas.setScreen(2);
		FlipFlopGame.initAudio();
		FlipFlopGame.clearInput();
		ScoreBoard.stopService();
		midlet.notifyDestroyed();
	}

	// cuts the price text down to what lies between "Cena:" and "Nagmi"
	public static String extractPrice(String str) {
		try {
			int index = str.indexOf("Nagmi");
			if (index == -1)
				return str;
			// Start is 0 when "Cena:" is missing and otherwise fixed at 5, its length. Example:
			// "Cena: 3 zl. Nagmi" gives "3 zl". Any exception returns the input unchanged.
			while (str.charAt(index - 1) == ' '
					|| str.charAt(index - 1) == '.')
				--index;
			int s = str.indexOf("Cena:");
			s = (s == -1) ? 0 : 5;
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
		for (int i = 0; i < str.length(); ++i) {
			char ch = str.charAt(i);
			if (escape) {
				// A '#' anywhere inside an escape emits '#' and drops the digits read so far. An
				// escape left unfinished at the end of the string emits nothing.
				if (ch == '#') {
					sb.append('#');
					escape = false;
				} else {
					int index = HEX.indexOf(ch);
					// Each digit is weighted by bits (0x1000, 0x100, 0x10, 0x1), so "#0041" gives
					// 0x41. A character not in HEX, lowercase digits included, still uses up a
					// position but adds nothing.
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

	public static int randomInt(int range) {
		// A range of zero or less always gives 0.
		return range > 0 ? Math.abs(random
				.nextInt())
				% range
				: 0;
	}

	public final void updateScreenSize() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
	}

	public MainCanvas(int flag) {
		this();
		setFullScreenMode(true);
		screenState = 0;
		FlipFlopGame.pendingData = null;
	}

	public static void appPaused() {
		pause();
	}

	public static void appStarted() {
		// The first call creates the display, canvas and game thread. Later calls only resume.
		if (gameThread == null) {
			display = Display.getDisplay(midlet);
			canvas = new MainCanvas(0);
			gameThread = new Thread(canvas);
			gameThread.start();
		} else {
			resume();
		}
		FlipFlopGame.lastStartTime = System.currentTimeMillis();
	}

}
