/*
 * Runs the game twice on a file record store. The first run shortens the name, plays a game, turns
 * vibration off and exits through the menu. The second run must read the same vibration flag,
 * name, best score and table row.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class RestartTest {
    @Test
    public void settingsAndTableSavedByOneRunAreReadByTheNext() throws Exception {
        // The file record store lives under user.home: a fresh folder for this run.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        Game.start("file");
        // The left key skips the intro before the main menu is reached.
        Game.press(Game.LEFT);
        Game.mainMenu();
        Game.dropLastLetterOfName();
        Game.playGame(0);
        Game.press(Game.LEFT);
        Game.waitForMessage();
        // Declines the offer to send the record online.
        Game.press(Game.RIGHT);
        int score = Cat.score;
        Game.pick(18);
        Game.pick(22);
        assertFalse(Cat.vibrateOn);
        Game.press(Game.RIGHT);
        Thread game = GameCanvas.gameThread;
        Game.pick(4);
        // Accepting exit ends the game thread, which the join waits for before the restart.
        GameCanvas.instance.keyPressed(Game.LEFT);
        game.join(5000);

        Game.start("file");
        assertFalse(Cat.vibrateOn);
        assertEquals("Playe", Cat.playerName);
        assertEquals(score, Cat.bestScore);
        assertEquals(1, Cat.recordCount());
        Object[] row = (Object[]) Cat.highscores.elementAt(0);
        assertEquals("Playe", row[0]);
        assertEquals(score, ((Integer) row[1]).intValue());
    }
}
