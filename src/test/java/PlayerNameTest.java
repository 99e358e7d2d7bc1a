/*
 * Opens the player name prompt from Scores and types by multi-tap. Repeated presses of one key
 * choose a letter, which is added when another key is pressed or after a pause. OK keeps the text.
 * Clearing the text hides OK, and Cancel after a new letter keeps the previous name.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerNameTest {
    @Test
    public void promptTakesMultiTapTextOkKeepsItAndCancelKeepsTheOldName() throws Exception {
        Game.mainMenu();
        Game.pick(19);
        Game.pick(28);
        Game.waitForMessage();
        assertEquals("Player name", Game.message());
        assertEquals("Enter text", Cat.titleText);
        assertEquals("Player", Cat.textInput);

        // Three presses of '2' choose a letter but do not add it yet.
        Game.press('2', '2', '2');
        assertEquals("Player", Cat.textInput);
        Game.press('3');
        assertEquals("Playerc", Cat.textInput);
        // The letter under '3' is added after a pause, not by a key.
        Game.waitFor(() -> "Playercd".equals(Cat.textInput));
        assertEquals("OK", Game.leftLabel());
        Game.press(Game.LEFT);
        assertNull(Game.message());
        assertEquals("Playercd", Cat.playerName);

        Game.pick(28);
        Game.waitForMessage();
        // Eight clears remove all letters of "Playercd".
        Game.press(Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.CLEAR);
        assertEquals("", Cat.textInput);
        assertNull(Game.leftLabel());
        assertEquals("Cancel", Game.rightLabel());
        // With the text empty, the left key has no action and the prompt stays open.
        Game.press(Game.LEFT);
        assertNotNull(Game.message());
        Game.press('5');
        assertEquals("OK", Game.leftLabel());
        Game.press(Game.RIGHT);
        assertNull(Game.message());
        assertEquals("Playercd", Cat.playerName);
    }
}
