import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's Headless mode and drives it with keys. */
final class Game {
    static final int LEFT = -6, RIGHT = -7;

    static synchronized void start() throws Exception {
        if (GameCanvas.instance == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet" });
            waitFor(() -> GameCanvas.frameCount > 0);
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out in state " + GameCanvas.state);
        }
    }

    /** Presses and releases each key, then waits until the game thread has taken them in. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            GameCanvas.instance.keyPressed(key);
            GameCanvas.instance.keyReleased(key);
            int frame = GameCanvas.frameCount;
            waitFor(() -> Cat.eventHead == Cat.eventTail && GameCanvas.frameCount > frame + 1);
        }
    }

    static String leftLabel() {
        return Cat.softKeyActions[0] < 0 ? null : Cat.getString(Cat.menuCommandIds[Cat.softKeyActions[0]]);
    }

    static String rightLabel() {
        return Cat.softKeyActions[1] < 0 ? null : Cat.getString(Cat.menuCommandIds[Cat.softKeyActions[1]]);
    }
}
