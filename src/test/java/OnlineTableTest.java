/*
 * Runs the score server stub as a child process and points the HTTP proxy settings at it, so the
 * game's online requests reach that stub. The first test submits a top record after a game and
 * later submits a higher one from the Scores menu. The second test points the proxy at a port with
 * nothing behind it. The proxy port is set inside each test, before the game makes its request.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTableTest {
    /**
     * Started once for the class and destroyed after all tests.
     */
    static Process server;
    /**
     * The stub's port, passed to it as its only argument and used as the proxy port in the first
     * test.
     */
    static String port;

    /**
     * Binding port 0 lets the system choose a free port; the socket closes on return, so nothing
     * listens there until someone binds it again.
     */
    static String freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return String.valueOf(s.getLocalPort());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        // Uses the same JDK's launcher, which runs the single source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", port).redirectErrorStream(true).start();
        // Reads one line of the server's output so that the tests start only after it has printed
        // something, taken here as a sign that it is ready.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Waits for the reply to be read and parsed by the table screen. */
    static String table() throws InterruptedException {
        // State 10 is the online table screen; ScoreBoard state 3 with a null status marks a reply
        // that has been read and parsed.
        Game.waitFor(() -> GameCanvas.state == 10 && ScoreBoard.state == 3 && ScoreBoard.status == null);
        return String.join(" ", ScoreBoard.lines);
    }

    /**
     * Each row is an Object array of name and score, shown as name:score.
     */
    static String row(int i) {
        Object[] row = (Object[]) ScoreBoard.rows.elementAt(i);
        return row[0] + ":" + row[1];
    }

    @Test
    public void submitShowsThePlaceTheRowsAndTheBonusAndKeepsTheId() throws Exception {
        System.setProperty("http.proxyPort", port);
        Game.mainMenu();
        Game.playGame(20);
        int first = Cat.bestScore;
        Game.press(Game.LEFT);
        assertEquals("Send your new top record online?", Game.message());
        Game.press(Game.LEFT);
        // With an empty server, the whole first record counts as bonus and takes place 1.
        assertEquals("Your place: 1 Bonus: " + first, table());
        assertEquals("Submit score", Cat.titleText);
        assertEquals(1, ScoreBoard.rows.size());
        assertEquals("Player:" + first, row(0));
        // The server's id is kept in the game and saved as the int after two flags and two bytes.
        assertEquals(1, Cat.playerId);
        DataInputStream saved = Game.saved();
        saved.readBoolean();
        saved.readBoolean();
        saved.readByte();
        saved.readByte();
        assertEquals(1, saved.readInt());
        Game.press(Game.LEFT);
        assertEquals(3, GameCanvas.state);

        Game.playGame(0);
        // The left key opens the offer to send, and the right key declines it, so the score is
        // sent from Scores, item 31, instead.
        Game.press(Game.LEFT);
        Game.press(Game.RIGHT);
        assertTrue(Cat.bestScore > first);
        Game.pick(19);
        Game.pick(31);
        // The bonus shown is only the gain over the score already sent, and the row is replaced,
        // not added.
        assertEquals("Your place: 1 Bonus: " + (Cat.bestScore - first), table());
        assertEquals(1, ScoreBoard.rows.size());
        assertEquals("Player:" + Cat.bestScore, row(0));
        Game.press(Game.LEFT);
        assertEquals(3, GameCanvas.state);
    }

    @Test
    public void withNothingListeningTheTableShowsTheErrorAndBackReturns() throws Exception {
        // A new free port has nothing listening, so the connection fails.
        System.setProperty("http.proxyPort", freePort());
        Game.mainMenu();
        Game.pick(19);
        Game.pick(31);
        assertEquals("Could not connect to the score server.", table());
        assertTrue(ScoreBoard.error);
        assertEquals("Back", Game.leftLabel());
        Game.press(Game.LEFT);
        assertEquals(3, GameCanvas.state);
    }
}
