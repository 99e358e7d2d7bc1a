/*
 * Checks that item 26 of the in-game menu starts a demo (game state 2) that runs until the board
 * is solved on its own.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DemoTest {
    @Test
    public void demoFromTheInGameMenuSolvesTheBoardByItself() throws Exception {
        Game.mainMenu();
        Game.pick(17);
        Game.press(Game.RIGHT);
        Game.pick(26);
        assertEquals(4, GameCanvas.state);
        assertEquals(2, Cat.gameState);
        Game.waitFor(() -> Cat.gameState == 3);
        assertTrue(Cat.isBoardSolved(false));
    }
}
