/*
 * Plays one skirmish through the action menu, checking after each chosen action how the board's
 * counts, owners, kinds and side 0's reserve changed. Each action goes through GameDriver.act, and
 * waitForAction then polls until side 0 has no move pending or resolved, so the assertions read
 * the board only after the game loop has carried the action out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: Cancel, Gather, Recruit, Airdrop, Deploy and End turn from the action menu. */
public class ActionsTest extends GameTest {
    private static void waitForAction(final LevelBoard board) {
        GameDriver.waitUntil("the action was carried out", new GameDriver.Check() {
            public boolean holds() {
                return board.movesMade[0] == 0 && !board.resolved[0];
            }
        }, 30000);
    }

    @Test
    public void eachActionChangesTheBoard() {
        // The first map as side 0 against the fast computer: commander (8,6) with 3 stones, a
        // reserve of 24, stacks of 7 at (6,5), 5 at (5,6) and 9 at (7,7).
        GameDriver.toSkirmishMenu();
        GameDriver.choose(61);
        GameDriver.waitFor(24);
        GameDriver.choose(62);
        GameDriver.waitFor(21);
        GameDriver.choose(88);
        GameDriver.waitFor(5);
        final LevelBoard board = GameDriver.board();

        GameDriver.act(6, 5, 120);
        GameDriver.waitFor(5);
        // Cancel only closes the menu: screen 5 is back and side 0 has no move queued and none
        // resolved.
        assertEquals("cancel chose nothing", 0, board.movesMade[0]);
        assertFalse(board.resolved[0]);

        GameDriver.act(6, 5, 69);
        waitForAction(board);
        assertEquals("gathered up to 9", 9, board.getCount(6, 5));
        assertEquals("from the neighbour", 3, board.getCount(5, 6));

        GameDriver.act(8, 6, 71);
        waitForAction(board);
        // 36 is the reserve of 24, plus the 9 at (7,7), a diagonal neighbour of (8,6), plus the
        // commander's own 3.
        assertEquals("recruited the commander's and its neighbour's stones", 24 + 9 + 3, board.reserve[0]);
        assertEquals("emptied neighbour released", 2, board.getOwner(7, 7));

        GameDriver.act(8, 6, 72);
        // Row 72 opens target choice on screen 7, where the cursor is moved to (8,3) and selected.
        GameDriver.waitFor(7);
        GameDriver.moveCursorTo(8, 3);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(5);
        waitForAction(board);
        assertEquals("commander dropped", 2, board.getKind(8, 3));
        assertEquals(0, board.getOwner(8, 3));
        assertEquals("stones stay behind", 0, board.getKind(8, 6));

        int stones = board.sumSideStones(0);
        GameDriver.act(8, 3, 70);
        waitForAction(board);
        // The total from sumSideStones stays the same while the reserve drops below 36, so
        // deployed stones leave the reserve for the board.
        assertTrue("reserve deployed", board.reserve[0] < 36);
        assertEquals("onto the board", stones, board.sumSideStones(0));

        final int moves = LevelBoard.moveCount;
        GameDriver.act(6, 5, 40);
        GameDriver.waitUntil("the turn ended", new GameDriver.Check() {
            public boolean holds() {
                return LevelBoard.moveCount > moves && board.getShieldPoints(0) > 0;
            }
        }, 30000);
        assertEquals(9, board.getCount(6, 5));
    }
}
