/*
 * Starts a game, then moves the cursor with digit and arrow keys and checks the wrapping. It makes
 * one flip and checks that the whole row and column of the cursor toggled. It then plays three
 * rounds, checking the score against the bonus rule, and ends in the high score table with the
 * offered name.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    /**
     * Counts lit tiles on the board.
     */
    static int on() {
        int n = 0;
        for (boolean b : Cat.tileOn) n += b ? 1 : 0;
        return n;
    }

    @Test
    public void threeRoundsScoredByTheBonusRuleEndInTheTable() throws Exception {
        Game.mainMenu();
        Game.pick(17);
        assertEquals(4, GameCanvas.state);
        assertEquals(1, Cat.gameState);
        assertEquals(16, Cat.tileOn.length);
        // A new board has from 3 to 13 lit tiles.
        assertTrue(on() >= 3 && on() <= 13);

        // The cursor starts at column 1, row 1; it wraps at the edges and 1/3/7/9 go diagonally.
        Game.press('4', '4');
        assertEquals(3, Cat.cursorCol);
        Game.press('2', '2');
        assertEquals(3, Cat.cursorRow);
        // From column 3, row 3, the '9' key steps right and down, and both wrap to 0.
        Game.press('9');
        assertEquals(0, Cat.cursorCol);
        assertEquals(0, Cat.cursorRow);
        // From 0,0, '7' moves to column 3, row 1, and '3' moves back to 0,0.
        Game.press('7', '3');
        assertEquals(0, Cat.cursorCol);
        assertEquals(0, Cat.cursorRow);
        Game.press(-4, -2);   // arrows right and down
        assertEquals(1, Cat.cursorCol);
        assertEquals(1, Cat.cursorRow);

        boolean[] before = Cat.tileOn.clone();
        assertEquals("Flip", Game.leftLabel());
        Game.press(Game.LEFT);
        for (int i = 0; i < 16; i++) {
            // Flipping at 1,1 toggles column 1 and row 1: seven tiles, the centre once.
            boolean inCross = i % 4 == 1 || i / 4 == 1;
            assertEquals("tile " + i, before[i] != inCross, Cat.tileOn[i]);
        }
        assertEquals(1, Cat.flipCount);

        int score = 0;
        for (int round = 1; round <= 3; round++) {
            Game.playRound(0);
            // For example, with 5 flips, round 1 gives 2*100-5*1=195 and round 3 gives 400-15=385;
            // the bonus never drops below 0. Round 1 counts the test's own flip too.
            int bonus = Math.max((round + 1) * 100 - Cat.flipCount * round, 0);
            score += bonus;
            assertEquals(score, Cat.score);
            assertEquals("Round complete! Flips made: " + Cat.flipCount + " Bonus: " + bonus + " Score: " + score,
                    Game.message());
            Game.press(Game.LEFT);
        }
        Game.waitForMessage();
        assertEquals("You scored " + score + " points", Game.message());
        Game.press(Game.LEFT);
        Game.waitForMessage();
        assertTrue(Game.message().startsWith("New record! Your name:"));
        // The prompt offers the current player name.
        assertEquals("Player", Cat.textInput);
        Game.press(Game.LEFT);
        assertEquals(9, GameCanvas.state);
        assertEquals("High scores", Cat.titleText);
        assertEquals(1, Cat.recordCount());
        assertEquals(0, Cat.highscoreIndex);
        assertEquals(score, Cat.bestScore);
    }
}
