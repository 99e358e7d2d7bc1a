/*
 * Submits a score over HTTP on a worker thread and renders the reply as scrollable text followed
 * by a records table. submitScore builds the query, and startRequest starts the worker unless one
 * is still running. run waits half a second, downloads the reply and stores it in status.
 * drawBoard consumes that status while painting, producing wrapped lines and rows. State lives in
 * static fields shared by the worker and the paint code, and update applies scroll keys and a
 * one-minute timeout that invalidates the request token startTime.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

// Online leaderboard downloader
public class ScoreBoard implements Runnable
{
    public static String url;
    /**
     * Hand-off from the worker to drawBoard: a first line of - marks an error, | a plain message,
     * and anything else a data reply. drawBoard sets it to null after use.
     */
    public static String status;
    public static String[] lines;
    /**
     * Request token: run keeps the value it saw at the start and publishes only if it still
     * matches, and the timeout writes 0 to invalidate it.
     */
    public static long startTime;
    public static long lastRequestTime;
    public static int state;  // 0=waiting, 2=loading, 3=done
    public static int mode;   // 2=submit
    public static int scrollOffset;

    public static boolean error, ok;
    /**
     * Set while a worker thread exists and cleared at the end of run; a request made meanwhile is
     * answered at once with the error text.
     */
    public static ScoreBoard worker;
    
    public static Vector rows;

	/**
	 * Mode 2 tells drawBoard to read an id, a rank and a bonus line before the rows.
	 */
	public static void submitScore(int id, String name, int score)
    {
    	ScoreBoard.mode = 2;
    	String url = "http://scores.example/games/flip-flop/query.asp?action=setscore&id=" + id + "&name=" + encode(name) + "&score=" + score;
        ScoreBoard.startRequest(url);
    }

	// Percent-encodes a value for use in a query string
	private static String encode(String s)
    {
        if (s == null) return "null";
        StringBuffer sb = new StringBuffer();
        byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            // Bytes from the platform default charset are masked to 0..255, so byte -61 becomes
            // 195 and encodes as %C3.
            int ch = bytes[i] & 0xFF;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.')
            {
                sb.append((char) ch);
            }
            else
            {
                // Example: a space (0x20) splits into nibbles 2 and 0, giving %20.
                sb.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 0xF));
            }
        }
        return sb.toString();
    }

	/**
	 * Shows the waiting text, then either starts a worker with a fresh startTime or, when one is
	 * still running, shows the error text with state 3. The canvas goes to state 10 either way.
	 */
	private static void startRequest(String requestUrl)
    {
        ScoreBoard.status = "|\n" + Cat.getString(56);
        ScoreBoard.error = false;
        ScoreBoard.state = 0;
        GameCanvas.refreshState();
        ScoreBoard.scrollOffset = 0;
        if (ScoreBoard.worker != null)
        {
            ScoreBoard.status = "-\n" + Cat.getString(55);
            ScoreBoard.state = 3;
            ScoreBoard.error = true;
            GameCanvas.refreshState();
            GameCanvas.setState(10);
        } 
		else
        {
            ScoreBoard.worker = new ScoreBoard();
            ScoreBoard.url = requestUrl;
            ScoreBoard.status = "|\n" + Cat.getString(56);
            ScoreBoard.startTime = System.currentTimeMillis();
            (new Thread(ScoreBoard.worker)).start();
            GameCanvas.setState(10);
        }
    }

	private static void wrapLines(String s)
    {
        // Rows are dropped whenever text is rewrapped, so callers build rows after this call.
        ScoreBoard.lines = Cat.wrapText(s, GameCanvas.textFont, GameCanvas.width - 5, null);
        ScoreBoard.rows = null;
    }

	/**
	 * Up and down (4, 8) move one text line, and left and right (1, 2) move one page. This runs
	 * every tick in state 10 and on each key, so a held key keeps scrolling until a release sets
	 * lastKeyAction to 999.
	 */
	public static void update()
    {
        if (GameCanvas.lastKeyAction == 4) ScoreBoard.scrollOffset -=  GameCanvas.textFont.getHeight();
        if (GameCanvas.lastKeyAction == 8) ScoreBoard.scrollOffset +=  GameCanvas.textFont.getHeight();
        if (GameCanvas.lastKeyAction == 1) ScoreBoard.scrollOffset -=  GameCanvas.clipHeight;
        if (GameCanvas.lastKeyAction == 2) ScoreBoard.scrollOffset +=  GameCanvas.clipHeight;
        // Time out a request that has been loading for over a minute
        if (ScoreBoard.state == 2 && System.currentTimeMillis() - ScoreBoard.lastRequestTime > 60000L)
        {
            ScoreBoard.status = "-\n" + Cat.getString(55);
            // A zeroed startTime no longer matches the token in run, so a reply arriving after the
            // timeout is dropped.
            ScoreBoard.startTime = 0L;
            ScoreBoard.error = true;
            ScoreBoard.state = 3;
            GameCanvas.refreshState();
        }
    }

	public final void run()
    {
        long t = ScoreBoard.startTime;
        // Set before the half-second pause, so that pause counts toward the one-minute limit.
        ScoreBoard.lastRequestTime = System.currentTimeMillis();
        ScoreBoard.error = false;
        ScoreBoard.state = 2;
        ScoreBoard.status = "|\n" + Cat.getString(56);
        GameCanvas.refreshState();
        String res = null;
        Cat.sleepMs(500L);  // sleep for half a second
        HttpConnection con = null;
        DataInputStream in = null;
        try
        {
            con = (HttpConnection) Connector.open(ScoreBoard.url);
            // Non-200 responses leave res null, and it is turned into the error text below.
            if(con.getResponseCode() == HttpConnection.HTTP_OK)
            {
                in = con.openDataInputStream();
                if (in != null)
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[512];
                    int r;
                    // Chunks of at most 512 bytes are appended until read reports no more data.
                    while ((r = in.read(buf)) > 0)
                    {
                        out.write(buf, 0, r);
                    }
                    in.close();
                    res = new String(out.toByteArray());
                }
            }
		}
        catch (Exception e)
        {
            res = "-\n" + Cat.getString(55);
        }

        try
        {
            if (in != null)
            {
                in.close();
            }
            if (con != null)
            {
                con.close();
            }
        }
        catch (Exception e)
        {
        }
        // Ignore the result if the request was cancelled or replaced meanwhile
        if (ScoreBoard.state == 2 && t == ScoreBoard.startTime)
        {
            // Also covers non-200 replies and a missing stream.
            if (res == null)
            {
                res = "-\n" + Cat.getString(55);
            }
            ScoreBoard.status = res;
            ScoreBoard.state = 3;
            GameCanvas.refreshState();
        }
        // Always cleared, even for a dropped result, so the next request can start.
        ScoreBoard.worker = null;
    }

	public static void drawBoard(Graphics g)
    {
        String st = ScoreBoard.status;
        if (st != null)
        {
            String[] lines1 = Cat.splitLines(st);
            ScoreBoard.error = lines1[0].equals("-");
            ScoreBoard.ok = lines1[0].equals("|");
            String res = "";
            if (ScoreBoard.error || ScoreBoard.ok)
            {
                for(int i = 1; i < lines1.length; i++)
                {
                	if(i > 1) res += '\n';                		
                	res += lines1[i];
                }
                wrapLines(res);
            }
            else try
            {
                // Data replies begin at line index 2. In mode 2, the lines X, Y, 42, 3, 150, 2,
                // p1, 900, p2, 800 read as id 42, rank 3, bonus 150, then two rows: p1 with 900
                // and p2 with 800.
                int p = 2;
                Cat.highscoreIndex = -1;
                if (ScoreBoard.mode == 2)
                {
                    int id = Integer.parseInt(lines1[p++]);
                    int idx = Integer.parseInt(lines1[p++]);
                    int bonus = Integer.parseInt(lines1[p++]);                    
                    
                    // Rank 3 in that example becomes index 2.
                    Cat.highscoreIndex = idx - 1;                        
                    
                    // Settings are written only when the server returns a different id.
                    if( id != Cat.playerId )
                    {
                    	Cat.playerId = id;
                    	Cat.saveSettings();
                    }                    
                    
                    if(bonus > 0)
                    {
                        res += Cat.getString(57) + idx + "\n";
                        res += Cat.getString(58) + bonus + '\n';
                    }
                }

                // Must come before the rows are built, because wrapLines sets rows to null.
                wrapLines(res);

                if (ScoreBoard.mode == 2 || ScoreBoard.mode == 3)
                {
                    int n = Integer.parseInt(lines1[p++]);
                    ScoreBoard.rows = new Vector();
                    // Each row needs a name line and a value line, so the loop stops early if the
                    // reply runs out before n rows.
                    for(int i = 0; i < n && p + 1 < lines1.length; i++)
                    {
                        String user = lines1[p++];
                        int value = Integer.parseInt(lines1[p++]);
                        Cat.addRecord(ScoreBoard.rows, user, value);
                    }
                }
            }
            catch (Exception e)
            {
                // A reply that is not in the table's format is shown as the error it is.
                ScoreBoard.error = true;
                // Rewrapping also throws away any partly built rows.
                wrapLines(Cat.getString(55));
            }
            // A status stored while this one was parsed is kept for the next frame.
            if (ScoreBoard.status == st) ScoreBoard.status = null;
            GameCanvas.refreshState();
        }
        int h = GameCanvas.textFont.getHeight();
        int sh = (ScoreBoard.lines != null) ? (ScoreBoard.lines.length * h) : 0;
        // Example with h 16, 3 lines and 5 rows: sh 48, rh 82, and 130 pixels in total to scroll
        // through.
        int rh = (ScoreBoard.rows != null) ? (ScoreBoard.rows.size() * h) + 2 : 0;
        int col = ScoreBoard.error ? 0xD13D00 : 0xFFFFD8;
        // Short text is centred while loading and whenever an error is shown.
        boolean centerIfSmall = (ScoreBoard.state != 3) || ScoreBoard.error;

        // The offset returned is stored back for the next frame.
        ScoreBoard.scrollOffset = Cat.paintScrollList(g, ScoreBoard.lines, 0, GameCanvas.topY, GameCanvas.width, GameCanvas.clipHeight, sh + rh, ScoreBoard.scrollOffset, col, centerIfSmall);
        if (ScoreBoard.rows != null)
        {
            // Rows follow the text: topY 20, offset 10 and sh 48 place them at y 58.
            int scroll = (GameCanvas.topY - ScoreBoard.scrollOffset) + sh;
            Cat.paintRecordList(g, GameCanvas.width, scroll, ScoreBoard.rows);
        }
    }

	// The table is reached over HTTP, so the game always has the network path.
	public static boolean hasNetwork()
    {
        return true;
    }

	public static void handleKey(int code)
    {
        // Codes 13 and 1 return to state 3.
        if (code == 13 || code == 1) GameCanvas.setState(3);
    }

	public static void setCommands()
    {
        Cat.titleText = Cat.getString(30);
        Cat.setMenuFlags((ScoreBoard.state == 2) ? 2 : 8192);
    }

	public static boolean onKey(int k)
    {
        ScoreBoard.update();
        return true;
    }
}
