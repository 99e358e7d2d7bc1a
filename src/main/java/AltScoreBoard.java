/*
 * Sends a score to an HTTP leaderboard on a background thread and shows the reply as scrollable
 * text with an optional table of records. submitScore builds the query, and startRequest launches
 * a worker whose run stores the reply in the static status field. drawBoard, called while
 * painting, parses that status into wrapped lines and rows and then clears it. All state is static
 * and shared between the worker thread and the drawing code. startTime acts as a request token so
 * that a late reply can be dropped after update's timeout.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

// Online leaderboard downloader
public class AltScoreBoard implements Runnable {
    public static String url;
    /**
     * Hand-off from the worker to drawBoard. A first line of - marks an error, | marks a plain
     * message, and anything else is a data reply; drawBoard sets it back to null once consumed.
     */
    public static String status;
    public static String[] lines;
    /**
     * Token for the request in flight. run compares its captured copy with this value before
     * publishing, and the timeout sets it to 0 so the late reply is ignored.
     */
    public static long startTime;
    public static long lastRequestTime;
    public static int state;  // 0=waiting, 2=loading, 3=done
    public static int mode;   // 2=submit
    public static int scrollOffset;
    public static boolean error, ok;
    /**
     * Non-null while a worker thread exists; run clears it at the very end.
     */
    public static AltScoreBoard worker;
    public static Vector rows;

	public static void submitScore(int id, String name, int score) {
    	mode = 2;
    	String url = "http://scores.example/games/flip-flop/query.asp?action=setscore&id=" + id + "&name=" + encode(name) + "&score=" + score;
        startRequest(url);
    }

	// Percent-encodes a value for use in a query string
	private static String encode(String s) {
        if (s == null) return "null";
        StringBuffer sb = new StringBuffer();
        byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255, so byte -61 becomes 195 and is written as
            // %C3 rather than giving a negative index into the hex digits.
            int ch = bytes[i] & 0xFF;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.') {
                sb.append((char) ch);
            } else {
                // The high and low nibbles pick the two hex digits; a space (0x20) gives 2 and 0,
                // so a b becomes a%20b.
                sb.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 0xF));
            }
        }
        return sb.toString();
    }

	private static void startRequest(String requestUrl) {
        status = "|\n" + Cat.getString(56);
        error = false;
        state = 0;
        GameCanvas.refreshState();
        scrollOffset = 0;
        // After a timeout the old thread still holds worker until its connection returns, so a
        // request made in that time fails at once with the error text.
        if (worker != null) {
            status = "-\n" + Cat.getString(55);
            state = 3;
            error = true;
            GameCanvas.refreshState();
            GameCanvas.setState(10);
        } else {
            worker = new AltScoreBoard();
            url = requestUrl;
            status = "|\n" + Cat.getString(56);
            startTime = System.currentTimeMillis();
            (new Thread(worker)).start();
            GameCanvas.setState(10);
        }
    }

	private static void wrapLines(String s) {
        lines = Cat.wrapText(s, GameCanvas.textFont, GameCanvas.width - 5, null);
        rows = null;
    }

	/**
	 * Values follow GameCanvas.mapKey: 4 and 8 (up, down) scroll by one text line, and 1 and 2
	 * (left, right) scroll by a whole clip height.
	 */
	public static void update() {
        if (GameCanvas.lastKeyAction == 4) scrollOffset -=  GameCanvas.textFont.getHeight();
        if (GameCanvas.lastKeyAction == 8) scrollOffset +=  GameCanvas.textFont.getHeight();
        if (GameCanvas.lastKeyAction == 1) scrollOffset -=  GameCanvas.clipHeight;
        if (GameCanvas.lastKeyAction == 2) scrollOffset +=  GameCanvas.clipHeight;
        // Time out a request that has been loading for over a minute
        if (state == 2 && System.currentTimeMillis() - lastRequestTime > 60000L) {
            // A zeroed startTime no longer matches the token captured in run, so a reply from a
            // request started at, say, 5000 is discarded when it finally arrives.
            status = "-\n" + Cat.getString(55);
            startTime = 0L;
            error = true;
            state = 3;
            GameCanvas.refreshState();
        }
    }

	public final void run() {
        // Captured before any network work so that a timeout or a new request can be detected at
        // the end.
        long t = startTime;
        lastRequestTime = System.currentTimeMillis();
        error = false;
        state = 2;
        status = "|\n" + Cat.getString(56);
        GameCanvas.refreshState();
        String res = null;
        HttpConnection con = null;
        DataInputStream in = null;
        try {
            con = (HttpConnection) Connector.open(url);
            // Any status other than 200 leaves res null, which becomes the error text further
            // down.
            if(con.getResponseCode() == HttpConnection.HTTP_OK) {
                in = con.openDataInputStream();
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[512];
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                    }
                    in.close();
                    res = new String(out.toByteArray());
                }
            }
        } catch (Exception ex) {
            res = "-\n" + Cat.getString(55);
        }
        // Closing errors are ignored so they cannot stop the result from being published or worker
        // from being cleared.
        try {
            if (in != null) {
                in.close();
            }
            if (con != null) {
                con.close();
            }
        } catch (Exception ex) { }
        // Ignore the result if the request was cancelled or replaced meanwhile
        if (state == 2 && t == startTime) {
        	if (res == null){
        		res = "-\n" + Cat.getString(55);
        	}
            status = res;
            state = 3;
            GameCanvas.refreshState();
        }
        // Cleared unconditionally, even when the result was dropped, so the next startRequest can
        // start a thread.
        worker = null;
    }

	public static void drawBoard(Graphics g) {
        String st = status;
        if (st != null) {
            String[] lines1 = Cat.splitLines(st);
            error = lines1[0].equals("-");
            ok = lines1[0].equals("|");
            String res = "";
            if (error || ok) {
                for(int i = 1; i < lines1.length; i++) {
                	if(i > 1) res += '\n';                		
                	res += lines1[i];
                }
                wrapLines(res);
            } else try {
                // Data replies skip their first two lines. In mode 2, the lines X, Y, 42, 3, 150,
                // 2, p1, 900, p2, 800 give id 42, rank 3, bonus 150 and two rows: p1 900 and p2
                // 800.
                int p = 2;
                Cat.highscoreIndex = -1;
                if (mode == 2) {
                    int id = Integer.parseInt(lines1[p++]);
                    int idx = Integer.parseInt(lines1[p++]);
                    int bonus = Integer.parseInt(lines1[p++]);                    
                    // The server rank is 1-based, so rank 1 gives highscoreIndex 0.
                    Cat.highscoreIndex = idx - 1;                        
                    // The id is saved only when the returned id differs.
                    if( id != Cat.playerId ) {
                    	Cat.playerId = id;
                    	Cat.saveSettings();
                    }                    
                    if(bonus > 0) {
                        res += Cat.getString(57) + idx + "\n";
                        res += Cat.getString(58) + bonus + '\n';
                    }
                }
                // Wrapped before the rows are built, since wrapLines resets rows to null.
                wrapLines(res);
                if (mode == 2 || mode == 3) {
                    int n = Integer.parseInt(lines1[p++]);
                    rows = new Vector();
                    // The check p + 1 < length ensures both the name and value lines exist, so a
                    // reply with fewer lines than n rows need stops early.
                    for(int i = 0; i < n && p + 1 < lines1.length; i++) {
                        String user = lines1[p++];
                        int value = Integer.parseInt(lines1[p++]);
                        Cat.addRecord(rows, user, value);
                    }
                }
            } catch (Exception ex) {
                // A reply that is not in the table's format is shown as the error it is.
                error = true;
                wrapLines(Cat.getString(55));
            }
            // A status stored while this one was parsed is kept for the next frame.
            if (status == st) status = null;
            GameCanvas.refreshState();
        }
        int h = GameCanvas.textFont.getHeight();
        // Content height: h 16 with 3 lines and 5 rows gives sh 48 and rh 82, so 130 pixels are
        // scrolled through.
        int sh = (lines != null) ? (lines.length * h) : 0;
        int rh = (rows != null) ? (rows.size() * h) + 2 : 0;
        int col = error ? 0xD13D00 : 0xFFFFD8;
        // Short text is centred while loading and on any error.
        boolean centerIfSmall = (state != 3) || error;
        scrollOffset = Cat.paintScrollList(g, lines, 0, GameCanvas.topY, GameCanvas.width, GameCanvas.clipHeight, sh + rh, scrollOffset, col, centerIfSmall);
        if (rows != null) {
            // Rows start right below the text: topY 20, offset 10 and sh 48 put them at y 58.
            int scroll = (GameCanvas.topY - scrollOffset) + sh;
            Cat.paintRecordList(g, GameCanvas.width, scroll, rows);
        }
    }

	public static void handleKey(int code) {
        if (code == 13 || code == 1) GameCanvas.setState(3);
    }

	public static void setCommands() {
        Cat.titleText = Cat.getString(30);
        Cat.setMenuFlags((state == 2) ? 2 : 8192);
    }

	public static boolean onKey(int k) {
        update();
        return true;
    }
}
