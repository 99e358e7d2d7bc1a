import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void introShowsSkipAndExitThenTheMainMenu() throws Exception {
        Game.start();
        if (GameCanvas.state == 2) {
            assertEquals("Skip", Game.leftLabel());
            assertEquals("Exit", Game.rightLabel());
            Game.press(Game.LEFT);
        }
        Game.waitFor(() -> GameCanvas.state == 3);
        assertEquals("Flip-Flop", Cat.titleText);
        assertEquals("Select", Game.leftLabel());
        assertEquals("New game", Cat.currentMenuLabel());
        Game.press(56);
        assertEquals("Options", Cat.currentMenuLabel());
    }
}
