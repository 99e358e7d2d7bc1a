/*
 * Taps the screen where the soft keys, the menu and the board are drawn. Below or above the menu
 * target it moves the selection, and in the bottom row it acts as the left or right soft key. In
 * the name prompt, a tap below the centre deletes a letter. Above the board cursor it moves the
 * cursor up one row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PointerTest {
    /**
     * press with no keys only waits until the tap's event has been taken in and two frames have
     * passed.
     */
    static void tap(int x, int y) throws InterruptedException {
        GameCanvas.instance.pointerPressed(x, y);
        Game.press();
    }

    @Test
    public void tapsActAsSoftKeysUpDownAndTheClearKey() throws Exception {
        Game.mainMenu();
        // Two pixels above the bottom edge lies in the soft key row; x=2 is the left key and
        // width-3 the right one.
        int softKeys = GameCanvas.height - 2;
        tap(GameCanvas.centerX, Cat.targetY + 20);
        assertEquals("Options", Cat.currentMenuLabel());
        tap(GameCanvas.centerX, Cat.targetY - 20);
        assertEquals("New game", Cat.currentMenuLabel());
        tap(GameCanvas.centerX, Cat.targetY + 20);
        tap(GameCanvas.centerX, Cat.targetY + 20);
        // After down, up, down, down, the third item is selected, and the left soft key opens it.
        tap(2, softKeys);
        assertEquals("Scores", Cat.titleText);

        Game.pick(28);
        Game.waitForMessage();
        // A tap at the top edge does nothing in the prompt.
        tap(GameCanvas.centerX, GameCanvas.topY + 1);
        assertEquals("Player", Cat.textInput);
        tap(GameCanvas.centerX, GameCanvas.centerY + Cat.textLineHeight() / 2);
        assertEquals("Playe", Cat.textInput);
        // The right soft key cancels, so the name stays as before.
        tap(GameCanvas.width - 3, softKeys);
        assertNull(Game.message());
        assertEquals("Player", Cat.playerName);

        tap(GameCanvas.width - 3, softKeys);
        assertEquals("Flip-Flop", Cat.titleText);
        Game.pick(17);
        boolean[] before = Cat.tileOn.clone();
        int col = Cat.cursorCol, row = Cat.cursorRow;
        // The left soft key flips at the cursor, toggling its row and column.
        tap(2, softKeys);
        for (int i = 0; i < 16; i++) {
            assertEquals("tile " + i, before[i] != (i % 4 == col || i / 4 == row), Cat.tileOn[i]);
        }
        tap(GameCanvas.centerX, Cat.cursorY - 10);
        assertEquals(row - 1, Cat.cursorRow);
        tap(GameCanvas.width - 3, softKeys);
        assertEquals(3, GameCanvas.state);
        assertEquals("Continue", Cat.currentMenuLabel());
    }
}
