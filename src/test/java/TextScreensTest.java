/*
 * Drives the menus through the Game test helper to open the Help and About text screens and checks
 * their titles and credit lines. On Help it scrolls down and back up. After each screen it checks
 * that the left soft key returns to the menu it came from.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextScreensTest {
    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        Game.mainMenu();
        Game.pick(20);
        assertEquals(8, GameCanvas.state);
        assertEquals("Help", Cat.titleText);
        assertTrue(Cat.creditLines[0].startsWith("Make all sixteen"));
        // creditScroll is polled with waitFor rather than asserted at once, because the scroll
        // settles after the key press.
        Game.waitFor(() -> Cat.creditScroll == 0);
        Game.press(Game.DOWN);
        Game.waitFor(() -> Cat.creditScroll > 0);
        Game.press(Game.UP);
        Game.waitFor(() -> Cat.creditScroll == 0);
        assertEquals("Back", Game.leftLabel());
        Game.press(Game.LEFT);
        assertEquals(3, GameCanvas.state);
        assertEquals("Flip-Flop", Cat.titleText);

        // About is reached through a second menu, and Back returns there, so the final title check
        // expects Options rather than Flip-Flop.
        Game.pick(18);
        Game.pick(23);
        assertEquals(8, GameCanvas.state);
        assertEquals("About", Cat.titleText);
        assertTrue(String.join(" ", Cat.creditLines).contains("Build 01.01.16"));
        Game.press(Game.LEFT);
        assertEquals(3, GameCanvas.state);
        assertEquals("Options", Cat.titleText);
    }
}
