/*
 * Checks that an empty table says so, that a first top record offers to go online, and that a
 * weaker second game ranks below it. That second record leaves the table without an offer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScoresTest {
    /**
     * Score column of a table row.
     */
    static int scoreAt(int i) {
        return ((Integer) ((Object[]) Cat.highscores.elementAt(i))[1]).intValue();
    }

    @Test
    public void emptyTableSaysSoThenRecordsShowBestFirstAndATopRecordOffersToGoOnline() throws Exception {
        Game.mainMenu();
        Game.pick(19);
        Game.pick(27);
        Game.waitForMessage();
        assertEquals("No records yet.", Game.message());
        Game.press(Game.LEFT);
        assertEquals(3, GameCanvas.state);
        Game.press(Game.RIGHT);

        Game.playGame(0);
        int first = Cat.score;
        Game.press(Game.LEFT);
        Game.waitForMessage();
        assertEquals("Send your new top record online?", Game.message());
        // The right key declines sending and returns to the main menu.
        Game.press(Game.RIGHT);
        assertEquals(3, GameCanvas.state);

        // Twenty extra pairs add forty flips in the last round, so this score falls below the
        // first.
        Game.playGame(20);
        assertEquals(1, Cat.highscoreIndex);
        assertEquals(2, Cat.recordCount());
        assertEquals(first, scoreAt(0));
        assertEquals(Cat.score, scoreAt(1));
        assertTrue(Cat.score < first);
        Game.press(Game.LEFT);
        // A record that is not at the top brings no offer to send it online.
        assertNull(Game.message());
        assertEquals(3, GameCanvas.state);
    }
}
