import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's Headless mode and drives it with keys, as a player does. */
final class Game {
    static final int LEFT = -6, RIGHT = -7, CLEAR = -8;
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5;

    /** Starts the MIDlet; device options such as --resizableDevice W H go before its name. */
    static void start(String rms, String... device) throws Exception {
        GameCanvas.frameCount = 0;
        List<String> args = new ArrayList<>(Arrays.asList("--rms", rms, "--appclassloader", "system"));
        args.addAll(Arrays.asList(device));
        args.add("Midlet");
        Headless.main(args.toArray(new String[0]));
        waitFor(() -> GameCanvas.frameCount > 0);
    }

    /** Starts the game with an in-memory record store, once, and goes to the main menu. */
    static void mainMenu() throws Exception {
        if (GameCanvas.instance == null) {
            start("memory");
            press(LEFT);
        }
        waitFor(() -> GameCanvas.state == 3);
        while (Cat.menuParentAt(Cat.menuSelection) != Cat.PRIMARY_MENU) {
            press(RIGHT);
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out in state " + GameCanvas.state + ", message " + message());
        }
    }

    /** Presses and releases each key, then waits until the game thread has taken them in. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            GameCanvas.instance.keyPressed(key);
            GameCanvas.instance.keyReleased(key);
        }
        int frame = GameCanvas.frameCount;
        waitFor(() -> Cat.eventHead == Cat.eventTail && GameCanvas.frameCount > frame + 1);
    }

    /** Picks an item of the menu on show: 4 goes up to the top of the list, then 8 steps down. */
    static void pick(int item) throws InterruptedException {
        press('4');
        for (int i = 0; i < 10 && Cat.menuItems[Cat.menuSelection][0] != item; i++) {
            press(DOWN);
        }
        assertEquals(item, Cat.menuItems[Cat.menuSelection][0]);
        press(LEFT);
    }

    static String message() {
        String[] lines = Cat.messageLines;
        return lines == null ? null : String.join(" ", lines);
    }

    static void waitForMessage() throws InterruptedException {
        waitFor(() -> Cat.messageLines != null && Cat.messageActive);
    }

    static String leftLabel() {
        return Cat.softKeyActions[0] < 0 ? null : Cat.getString(Cat.menuCommandIds[Cat.softKeyActions[0]]);
    }

    static String rightLabel() {
        return Cat.softKeyActions[1] < 0 ? null : Cat.getString(Cat.menuCommandIds[Cat.softKeyActions[1]]);
    }

    /** Flips the tiles of the board's own solution, then a tile twice per extra pair. */
    static void solve(int extraPairs) throws InterruptedException {
        boolean[] todo = Cat.solution.clone();
        int col = Cat.cursorCol, row = Cat.cursorRow;
        for (int i = 0; i < 16; i++) {
            if (todo[i]) {
                List<Integer> keys = new ArrayList<>();
                for (; col != i % 4; col = (col + 1) % 4) keys.add((int) '6');
                for (; row != i / 4; row = (row + 1) % 4) keys.add((int) '8');
                keys.add(FIRE);
                press(keys.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        int[] extra = new int[2 * extraPairs];
        Arrays.fill(extra, FIRE);
        press(extra);
        waitFor(() -> Cat.gameState == 3);
    }

    /** Solves the round on show, skips the celebration and returns with the round-over message. */
    static void playRound(int extraPairs) throws InterruptedException {
        solve(extraPairs);
        press(LEFT);
        waitForMessage();
    }

    /** Plays a three-round game from the main menu, keeps the name offered and shows the table. */
    static void playGame(int extraPairsInLastRound) throws InterruptedException {
        pick(17);
        for (int round = 1; round <= 3; round++) {
            playRound(round == 3 ? extraPairsInLastRound : 0);
            press(LEFT);
        }
        waitForMessage();
        press(LEFT);
        waitForMessage();
        press(LEFT);
        assertEquals(9, GameCanvas.state);
    }

    /** Scores -> Player name: deletes the last letter, keeps the name and goes back. */
    static void dropLastLetterOfName() throws InterruptedException {
        pick(19);
        pick(28);
        waitForMessage();
        press(CLEAR);
        press(LEFT);
        press(RIGHT);
    }

    /** The settings record as the game last saved it. */
    static DataInputStream saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        byte[] record = rs.getRecord(rs.getNextRecordID() - 1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }
}
