import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: a move chosen by keys happens when the countdown ends, and the computer then moves. */
public class BattleTurnTest extends GameTest {
    @Test
    public void moveChosenByKeysIsMadeAndTheComputerAnswers() {
        GameDriver.toSkirmishMenu();
        GameDriver.choose(88);
        GameDriver.waitFor(5);
        final LevelBoard board = GameDriver.board();
        // The first map as side 0: the cursor starts on the home (6,6), a stack of 7 is at (6,5).
        GameDriver.press('2');
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(8);
        GameDriver.choose(73);
        GameDriver.waitFor(7);
        GameDriver.press('3');
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(5);
        GameDriver.waitUntil("the stack moved to the diagonal target", new GameDriver.Check() {
            public boolean holds() {
                return board.getOwner(7, 4) == 0 && board.getCount(7, 4) == 7;
            }
        }, 15000);
        assertEquals("source released", 2, board.getOwner(6, 5));
        final int moves = LevelBoard.moveCount;
        GameDriver.waitUntil("the computer moved", new GameDriver.Check() {
            public boolean holds() {
                return LevelBoard.moveCount > moves && board.getShieldPoints(1) > 0;
            }
        }, 20000);
    }
}
