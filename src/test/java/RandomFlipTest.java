/*
 * Plays the first round, then waits in round two for the game to flip one tile by itself. That
 * flip leaves the board unsolved, yet the stored solution still solves it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RandomFlipTest {
    @Test
    public void fromRoundTwoTheGameFlipsATileThatTheSolutionStillUndoes() throws Exception {
        Game.mainMenu();
        Game.pick(17);
        Game.playRound(0);
        Game.press(Game.LEFT);
        Game.waitFor(() -> Cat.roundCount == 1 && Cat.gameState == 1);

        boolean[] before = Cat.tileOn.clone();
        // Taken here as the point where the game has made its single flip.
        Game.waitFor(() -> Cat.movesLeft == 2);
        int changed = 0;
        for (int i = 0; i < 16; i++) changed += before[i] != Cat.tileOn[i] ? 1 : 0;
        assertEquals(1, changed);
        assertFalse(Cat.isBoardSolved(false));

        Game.solve(0);
        assertEquals(3, Cat.gameState);
        assertTrue(Cat.isBoardSolved(false));
    }
}
