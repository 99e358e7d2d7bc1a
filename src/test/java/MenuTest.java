/*
 * Plays one round, then hides and shows the MIDlet, which brings up the main menu with Continue
 * selected. Continue returns to play and the right soft key reopens the menu. Item 24 asks before
 * ending the game: declining keeps the game, while accepting shows the final score and ends in the
 * table with one record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void inGameMenuContinuesEndsTheGameAndComesUpWhenTheMidletIsHidden() throws Exception {
        Game.mainMenu();
        Game.pick(17);
        Game.playRound(0);
        Game.press(Game.LEFT);
        int score = Cat.score;

        // Pausing and restarting the MIDlet is what sends the game to the menu here.
        GameCanvas.midlet.pauseApp();
        GameCanvas.midlet.startApp();
        Game.waitFor(() -> GameCanvas.state == 3);
        assertEquals(Cat.MAIN_MENU, Cat.menuParentAt(Cat.menuSelection));
        assertEquals("Continue", Cat.currentMenuLabel());

        Game.press(Game.LEFT);
        assertEquals(4, GameCanvas.state);
        assertEquals("Menu", Game.rightLabel());
        Game.press(Game.RIGHT);
        assertEquals(3, GameCanvas.state);

        Game.pick(24);
        assertEquals("End the current game?", Game.message());
        // The right soft key declines, so the message closes and the menu stays.
        Game.press(Game.RIGHT);
        assertNull(Game.message());
        assertEquals(3, GameCanvas.state);
        Game.pick(24);
        Game.press(Game.LEFT);
        Game.waitForMessage();
        assertEquals("You scored " + score + " points", Game.message());
        Game.press(Game.LEFT);
        Game.waitForMessage();
        Game.press(Game.LEFT);
        assertEquals(9, GameCanvas.state);
        assertEquals(1, Cat.recordCount());
    }
}
