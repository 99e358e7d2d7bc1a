/*
 * Starts the game on a resizable 400 by 320 device and opens Help. It paints one frame into an
 * offscreen image and expects text-coloured pixels to the right of x 300.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WideScreenTest {
    @Test
    public void helpTextReachesTheRightEdgeOfAScreenWiderThan300() throws Exception {
        Game.start("memory", "--resizableDevice", "400", "320");
        Game.mainMenu();
        assertEquals(400, GameCanvas.width);
        Game.pick(20);
        Game.waitFor(() -> Cat.creditScroll == 0);

        Image shot = Image.createImage(400, 320);
        GameCanvas.instance.paint(shot.getGraphics());
        int[] right = new int[100 * GameCanvas.clipHeight];
        // Copies the strip from x 300 to 400, clipHeight rows starting at topY, into right with a
        // scanlength of 100.
        shot.getRGB(right, 0, 100, 300, GameCanvas.topY, 100, GameCanvas.clipHeight);
        boolean text = false;
        // Alpha is masked off so that only the RGB value is compared with the text colour.
        for (int rgb : right) text |= (rgb & 0xFFFFFF) == 0xFFFFD8;
        assertTrue(text);
    }
}
