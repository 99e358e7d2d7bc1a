/*
 * Checks that the intro shows Skip and Exit and that Skip opens the main menu, with Select and
 * Exit as soft keys and New game as the first item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void introShowsSkipAndExitThenTheMainMenu() throws Exception {
        Game.start("memory");
        assertEquals(2, GameCanvas.state);
        assertEquals("Skip", Game.leftLabel());
        assertEquals("Exit", Game.rightLabel());

        Game.press(Game.LEFT);
        assertEquals(3, GameCanvas.state);
        assertEquals("Flip-Flop", Cat.titleText);
        assertEquals("Select", Game.leftLabel());
        assertEquals("Exit", Game.rightLabel());
        assertEquals("New game", Cat.currentMenuLabel());
        Game.press(Game.DOWN);
        assertEquals("Options", Cat.currentMenuLabel());
    }
}
