/*
 * Walks the Options menu. It turns sound and vibration off, checking after each change that the
 * labels and the two flags at the head of the settings record follow. It then picks the second
 * language, which switches the title and soft key labels and saves language byte 9.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundVibrationAndLanguageSwitchAndAreSaved() throws Exception {
        Game.mainMenu();
        Game.pick(18);
        assertEquals("Options", Cat.titleText);
        assertEquals("Sound on", Cat.currentMenuLabel());
        Game.pick(21);
        assertEquals("Sound off", Cat.menuLabel(21));
        Game.pick(22);
        assertEquals("Vibration off", Cat.menuLabel(22));
        // The first flag is sound and the second is vibration, both false after the two picks.
        DataInputStream saved = Game.saved();
        assertFalse(saved.readBoolean());
        assertFalse(saved.readBoolean());
        Game.pick(21);
        assertEquals("Sound on", Cat.menuLabel(21));
        assertTrue(Game.saved().readBoolean());

        Game.pick(32);
        assertEquals("Language", Cat.titleText);
        assertEquals("English", Cat.currentMenuLabel());
        Game.press(Game.DOWN);
        // The second entry of the language list, reached with one step down.
        assertEquals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", Cat.currentMenuLabel());
        Game.press(Game.LEFT);
        assertEquals("\u042f\u0437\u044b\u043a", Cat.titleText);
        assertEquals("\u0412\u044b\u0431\u043e\u0440", Game.leftLabel());
        saved = Game.saved();
        saved.readBoolean();
        saved.readBoolean();
        // The byte after the two flags holds the chosen language.
        assertEquals(9, saved.readByte());
    }
}
