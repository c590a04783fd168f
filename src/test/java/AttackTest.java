import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: a move onto the other side's cell rolls the battle, zooms in and out and shows the outcome. */
public class AttackTest extends GameTest {
    @Test
    public void attackPlaysTheBattleAndTakesTheCell() {
        GameDriver.toSkirmishMenu();
        GameDriver.choose(38);
        GameDriver.waitFor(22);
        GameDriver.choose(39);
        GameDriver.waitFor(21);
        GameDriver.choose(88);
        GameDriver.waitFor(5);
        final LevelBoard board = GameDriver.board();
        // Side 1 on the first map starts on its home (1,1); a strong unit of kind 29 beside one
        // stone of side 0.
        GameDriver.waitForComputerTurn();
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                board.setCell(2, 2, 1, 9, 29, 0);
                board.setCell(3, 2, 0, 1, 0, 0);
            }
        });
        GameDriver.act(2, 2, 73);
        GameDriver.waitFor(7);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(9, 15000);
        GameDriver.waitFor(10, 5000);
        GameDriver.waitFor(9, 15000);
        GameDriver.waitFor(5, 5000);
        assertEquals("defender lost its stone", 1, board.getHitOutcome(1));
        assertEquals("cell taken", 1, board.getOwner(3, 2));
        assertEquals("the unit moved in", 29, board.getKind(3, 2));
        assertTrue(board.getCount(3, 2) >= 8);
        assertEquals("attackers left the source", 0, board.getCount(2, 2));
    }
}
