/*
 * Checks the exit item of the main menu. A first confirmation declined with the right soft key
 * leaves the game thread running. A second, accepted with the left, ends that thread, and the
 * saved settings then hold the shortened name.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Game.mainMenu();
        Game.dropLastLetterOfName();
        assertEquals("Playe", Cat.playerName);

        Thread game = GameCanvas.gameThread;
        Game.pick(4);
        assertEquals("Leave the game?", Game.message());
        Game.press(Game.RIGHT);
        assertTrue(game.isAlive());
        Game.pick(4);
        GameCanvas.instance.keyPressed(Game.LEFT);
        game.join(5000);
        assertFalse(game.isAlive());

        DataInputStream saved = Game.saved();
        // The name follows two flags, two bytes and an int in the settings record.
        saved.readBoolean();
        saved.readBoolean();
        saved.readByte();
        saved.readByte();
        saved.readInt();
        assertEquals("Playe", saved.readUTF());
    }
}
