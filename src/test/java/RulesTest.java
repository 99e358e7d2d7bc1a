/*
 * Tests pure rules directly on a paused game. These are the high score table order and limit,
 * saving and loading the table, text wrapping, the split of menu flags between the soft keys, the
 * key-to-direction bits and the price and escape parsing of MainCanvas.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void startPaused() throws Exception {
        // Fonts and key actions come from the running device; the paused game changes nothing.
        Game.start("memory");
        GameCanvas.midlet.pauseApp();
    }

    /**
     * Formats a table as name:score pairs separated by spaces.
     */
    static String scores(Vector table) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < table.size(); i++) {
            Object[] row = (Object[]) table.elementAt(i);
            sb.append(i == 0 ? "" : " ").append(row[0]).append(':').append(row[1]);
        }
        return sb.toString();
    }

    @Test
    public void tableKeepsOrderPutsTiesBelowAndHoldsTenRows() {
        Vector t = new Vector();
        // addRecord returns the new row's index, or -1 if the row is not added.
        assertEquals(0, Cat.addRecord(t, "a", 300));
        assertEquals(0, Cat.addRecord(t, "b", 500));
        assertEquals(2, Cat.addRecord(t, "c", 100));
        // A tie goes below the equal score: d gets index 2, under a.
        assertEquals(2, Cat.addRecord(t, "d", 300));
        // A score of 0 is not added.
        assertEquals(-1, Cat.addRecord(t, "z", 0));
        assertEquals("b:500 a:300 d:300 c:100", scores(t));
        for (int i = 0; i < 6; i++) Cat.addRecord(t, "f" + i, 50);
        assertEquals(10, t.size());
        // With ten rows and a last score of 50, another 50 would tie below it and is refused.
        assertEquals(-1, Cat.addRecord(t, "late", 50));
        // 400 goes under b:500 and pushes out the last row, f5, so f4 becomes last.
        assertEquals(1, Cat.addRecord(t, "high", 400));
        assertEquals(10, t.size());
        assertEquals("f4", ((Object[]) t.lastElement())[0]);
    }

    @Test
    public void tableSurvivesWriteAndRead() throws Exception {
        Cat.highscores = null;
        // addRecordToTable starts a table when highscores is null.
        Cat.addRecordToTable("Ann", 700);
        Cat.addRecordToTable("\u0418\u0432\u0430\u043d", 450);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Cat.writeRecords(new DataOutputStream(out));
        String written = scores(Cat.highscores);
        Cat.highscores = null;
        Cat.readRecords(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(written, scores(Cat.highscores));
    }

    @Test
    public void wrapTextBreaksAtSpacesMarksNewlinesAndOverflow() {
        Font f = GameCanvas.textFont;
        // A width of exactly "one two" fits those words, and the rest goes on the next line.
        assertArrayEquals(new String[] { "one two", "three" }, Cat.wrapText("one two three", f, f.stringWidth("one two"), null));
        // A hyphen is a break point and stays at the end of its line.
        assertArrayEquals(new String[] { "abc-", "defgh" }, Cat.wrapText("abc-defgh", f, f.stringWidth("abc-de"), null));
        // A word with no break point is cut at the width.
        assertArrayEquals(new String[] { "abc", "def", "gh" }, Cat.wrapText("abcdefgh", f, f.stringWidth("abc"), null));
        // A trailing newline adds no line, but an empty line between two others is kept.
        assertArrayEquals(new String[] { "a", "", "b" }, Cat.splitLines("a\n\nb\n"));
        assertNull(Cat.wrapText("", f, 100, null));
        short[] size = new short[2];
        // The size array receives the widest line's width and the total height of all lines.
        Cat.wrapText("one two three", f, f.stringWidth("one two"), size);
        assertEquals(f.stringWidth("one two"), size[0]);
        assertEquals(2 * f.getHeight(), size[1]);
    }

    @Test
    public void menuFlagsSplitBetweenTheSoftKeys() {
        // For the cases checked, the index of the higher set bit goes to the left key and the
        // lower one to the right: 0x1020 gives 12 and 5, and 272 (0x110) gives 8 and 4.
        Cat.setMenuFlags(0x1020);
        assertArrayEquals(new int[] { 12, 5 }, Cat.softKeyActions);
        Cat.setMenuFlags(0x02);
        // A single flag goes to the right key, leaving the left one at -1.
        assertArrayEquals(new int[] { -1, 1 }, Cat.softKeyActions);
        Cat.setMenuFlags(272);
        assertArrayEquals(new int[] { 8, 4 }, Cat.softKeyActions);
        Cat.softKeyActions[0] = 3;
        Cat.setMenuFlags(272);
        assertEquals("the same flags are not applied again", 3, Cat.softKeyActions[0]);
    }

    @Test
    public void keysMapToDirectionBits() {
        int[] digits = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
        // 4, 6, 2 and 8 give 1, 2, 4 and 8, and 5 gives 16. Diagonals add two bits, for example
        // '1' gives 4|1=5 and '9' gives 8|2=10, and 0 has no direction.
        int[] bits = { 5, 4, 6, 1, 16, 2, 9, 8, 10, 0 };
        for (int i = 0; i < digits.length; i++) {
            assertEquals("key " + (char) digits[i], bits[i], GameCanvas.mapKey(digits[i]));
        }
        // The negative codes are the arrow and fire keys; -6, the left soft key, has no direction.
        assertEquals(4, GameCanvas.mapKey(-1));
        assertEquals(8, GameCanvas.mapKey(-2));
        assertEquals(1, GameCanvas.mapKey(-3));
        assertEquals(2, GameCanvas.mapKey(-4));
        assertEquals(16, GameCanvas.mapKey(-5));
        assertEquals(0, GameCanvas.mapKey(-6));
    }

    @Test
    public void mainCanvasCutsThePriceAndDecodesEscapes() {
        // The price runs from its number up to "zl", with any text before or after dropped.
        assertEquals("3 zl", MainCanvas.extractPrice("Cena: 3 zl. Nagmi"));
        assertEquals("2,46 zl", MainCanvas.extractPrice("SMS Cena: 2,46 zl. Nagmi"));
        assertEquals("3 zl", MainCanvas.extractPrice("3 zl Nagmi"));
        assertEquals("3 zl", MainCanvas.extractPrice("3 zl"));
        assertNull(MainCanvas.extractPrice(null));
        // #0041 gives 'A' and "##" gives a single '#'.
        assertEquals("A#b", MainCanvas.unescapeText("#0041##b"));
        assertEquals("@", MainCanvas.unescapeText("#004a"));
        assertEquals("x#", MainCanvas.unescapeText("x#00#"));
        // An escape cut short by the end of the text is dropped.
        assertEquals("a", MainCanvas.unescapeText("a#004"));
    }
}
