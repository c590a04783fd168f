/*
 * Exercises LevelBoard directly on an emptied board: moving stones, rolling and resolving battles,
 * telling attacks from moves, finding the winner, queued win and loss actions, recruiting into the
 * reserve and hand and deploying from them, weighing a direction, and turn timers. Cells are built
 * with setCell as x, y, owner, stone count, kind and level, and owner 2 marks a cell that no side
 * holds, as the released-cell checks show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** LevelBoard's rules: moves, battles, captures, the winner, actions and timers. */
public class LevelBoardTest extends PausedSkirmishTest {
    private LevelBoard board;

    @Before
    public void emptyBoard() {
        board = GameDriver.board();
        board.startScenario(-1, 1);
        board.resetBoard(0);
    }

    @Test
    public void moveStonesClampsAtNineAndCarriesTheKind() {
        board.setCell(0, 0, 0, 7, 5, 0);
        board.setCell(0, 1, 0, 4, 0, 0);
        // Of the 7 stones asked for, only 5 fit beside the 4 already on (0,1), so the target
        // reaches 9 and 2 stay on the source.
        board.moveStones(7, true, 0, 0, 0, 1, false);
        assertEquals(9, board.getCount(0, 1));
        assertEquals("only what moved leaves", 2, board.getCount(0, 0));
        assertEquals("kind follows onto a cell without one", 5, board.getKind(0, 1));
        assertEquals(0, board.getKind(0, 0));

        board.setCell(2, 2, 0, 3, 0, 0);
        // All 3 stones leave (2,2), so it is released while side 0 takes the free (2,3).
        board.moveStones(3, false, 2, 2, 2, 3, false);
        assertEquals("emptied source released", 2, board.getOwner(2, 2));
        assertEquals(0, board.getOwner(2, 3));

        // Both cells of one owner with kinds: each keeps its own.
        board.setCell(4, 4, 1, 2, 6, 0);
        board.setCell(4, 5, 1, 2, 7, 0);
        // (4,4) is left with no stones yet stays side 1's, because it still carries a kind.
        board.moveStones(2, true, 4, 4, 4, 5, false);
        assertEquals(7, board.getKind(4, 5));
        assertEquals(6, board.getKind(4, 4));
        assertEquals("source with a kind is kept", 1, board.getOwner(4, 4));
    }

    @Test
    public void resolveAttackLossesStayWithinTheRounds() {
        board.setCell(3, 3, 0, 3, 0, 0);
        board.setCell(3, 4, 1, 5, 0, 0);
        for (int i = 0; i < 200; i++) {
            // The roll is random, so it is repeated 200 times. resolveAttack only sets the hit
            // outcomes, and the asserts after the loop show that the cells stay as they were.
            board.resolveAttack(3, false, 3, 3, 3, 4);
            int attackersLost = board.getHitOutcome(0), defendersLost = board.getHitOutcome(1);
            // Defenders fall only in the three rounds the attackers fight, attackers only while
            // they have stones.
            assertTrue(defendersLost <= 3);
            assertTrue(attackersLost <= 3);
        }
        assertEquals("cells unchanged", 3, board.getCount(3, 3));
        assertEquals(5, board.getCount(3, 4));
    }

    @Test
    public void resolveMoveCapturesOrSendsTheSurvivorsBack() {
        board.setCell(1, 1, 0, 7, 5, 0);
        board.setFlag(1, 1, (byte) 1);
        board.setCell(1, 2, 1, 2, 6, 0);
        LevelBoard.hitOutcome[0] = 2;
        LevelBoard.hitOutcome[1] = 2;
        // With 2 lost on each side preset, the 5 attackers keep 3 and both defenders fall, so the
        // 3 survivors take (1,2) along with the kind and flag, while 7 - 5 = 2 stay on (1,1). Side
        // 0 scores the 2 defenders, side 1 the 2 attackers, and side 0 gains one capture and one
        // unit taken.
        board.resolveMove(5, true, 1, 1, 1, 2);
        assertEquals("captured", 0, board.getOwner(1, 2));
        assertEquals("survivors move in", 3, board.getCount(1, 2));
        assertEquals("the rest stay", 2, board.getCount(1, 1));
        assertEquals("unit follows", 5, board.getKind(1, 2));
        assertEquals("flag follows", 1, board.getFlag(1, 2));
        assertEquals(1, board.kills[0]);
        assertEquals("defenders destroyed", 2, board.score[0]);
        assertEquals("attackers destroyed", 2, board.score[1]);
        assertEquals("unit taken", 1, board.bonus[0]);

        board.setCell(5, 5, 0, 7, 0, 0);
        board.setCell(5, 6, 1, 4, 0, 0);
        LevelBoard.hitOutcome[0] = 2;
        LevelBoard.hitOutcome[1] = 1;
        // The 4 defenders lose only 1 and keep the cell with 3, so the 3 surviving attackers
        // return to the 2 left behind, giving 5.
        board.resolveMove(5, false, 5, 5, 5, 6);
        assertEquals("failed: survivors back home", 5, board.getCount(5, 5));
        assertEquals(3, board.getCount(5, 6));
        assertEquals(1, board.getOwner(5, 6));
    }

    @Test
    public void checkMoveTellsAttacksFromMoves() {
        board.setCell(0, 0, 0, 3, 0, 0);
        board.setCell(0, 1, 1, 2, 0, 0);
        board.setCell(1, 0, 1, 0, 0, 0);
        // checkMove gives 2 for an attack, 1 for a plain move and 0 when the source is off the
        // board.
        assertEquals("onto the other side's stones", 2, board.checkMove(0, 0, 0, 1));
        assertEquals("onto an empty cell of theirs", 1, board.checkMove(0, 0, 1, 0));
        assertEquals("onto a free cell", 1, board.checkMove(0, 0, 1, 1));
        assertEquals("no source", 0, board.checkMove(-1, 0, 1, 1));
    }

    @Test
    public void winnerIsTheSideWithStonesUnlessLockedOut() {
        board.setCell(0, 0, 0, 1, 0, 0);
        // findWinner returns -1 while the game goes on. Side 1 counts as alive with stones in
        // reserve, lockedOut also holds the result at -1, and a board with no stones at all gives
        // 1.
        assertEquals("side 1 has none", 0, board.findWinner());
        board.reserve[1] = 4;
        assertEquals("reserve counts", -1, board.findWinner());
        board.reserve[1] = 0;
        board.lockedOut = true;
        assertEquals(-1, board.findWinner());
        board.lockedOut = false;
        board.setCell(0, 0, 2, 0, 0, 0);
        assertEquals("both empty: side 1", 1, board.findWinner());
    }

    @Test
    public void queuedActionsDecideTheWinner() {
        // currentSide is the computer's side (1). Type 0: a kind that no longer exists.
        board.setCell(0, 0, 0, 3, 0, 0);
        board.setCell(8, 8, 1, 3, 0, 0);
        board.setCell(4, 4, 0, 3, 12, 0);
        // Type 0 for kind 12 ends the game only once no cell holds that kind, so processActions
        // changes nothing until (4,4) loses it.
        board.queueAction(12, 0, 1, -1, -1);
        board.processActions();
        assertFalse(board.isGameOver());
        board.setKind(4, 4, (byte) 0);
        board.processActions();
        assertTrue(board.isGameOver());
        assertEquals("action side 1 is the current side", 1, board.winner);

        // Type 1: the computer's unit of a kind reaches a cell.
        board.startScenario(-1, 1);
        board.resetBoard(0);
        board.setCell(0, 0, 0, 3, 0, 0);
        board.setCell(2, 3, 1, 3, 7, 0);
        // Type 1 waits for side 1's kind 7 unit to reach (2,4); at (2,3) the game goes on.
        board.queueAction(7, 1, 0, 2, 4);
        board.processActions();
        assertFalse(board.isGameOver());
        board.setCell(2, 3, 2, 0, 0, 0);
        board.setCell(2, 4, 1, 3, 7, 0);
        board.processActions();
        assertTrue(board.isGameOver());
        assertEquals("action side 0 is the other side", 0, board.winner);
    }

    @Test
    public void recruitTakesUnitsIntoTheHandAndDeployPlacesThem() {
        board.setCell(4, 4, 0, 2, 2, 0);
        board.setCell(4, 5, 0, 3, 9, 0);
        board.setCell(5, 5, 0, 3, 4, 0);
        board.reserve[0] = 47;
        // 47 plus at least the 3 stones at (4,5) reaches 50, where the reserve is capped; kind 9
        // goes into the hand and kind 4 is not touched.
        board.collectSideStones(0, 4, 4);
        assertEquals("capped at 50", 50, board.reserve[0]);
        assertEquals("kind 9 taken into the hand", 9, board.hand[0][0]);
        assertEquals(0, board.getKind(4, 5));
        assertEquals("kind 4 is left alone", 3, board.getCount(5, 5));

        board.setCell(4, 3, 1, 2, 0, 0);
        board.setCell(3, 3, 2, 0, 0, 1);
        board.placeUnit(0, 4, 3);
        // placeUnit passes over side 1's cell and the blocked one, then (5,3) gets 9 stones of the
        // hand's kind 9, so the reserve drops from 50 to 41.
        board.placeUnit(0, 3, 3);
        assertEquals("the other side's cell is skipped", 1, board.getOwner(4, 3));
        assertEquals("blocked cell skipped", 2, board.getOwner(3, 3));
        board.placeUnit(0, 5, 3);
        assertEquals(9, board.getCount(5, 3));
        assertEquals("hand kind placed", 9, board.getKind(5, 3));
        assertEquals(41, board.reserve[0]);
    }

    @Test
    public void evaluateDirectionFacesTheEnemyWeight() {
        board.setCell(7, 7, 1, 9, 0, 0);
        assertEquals("rows and columns from the centre up", 4, board.evaluateDirection(0, 4, 4, true));
        assertEquals("the emptiest quadrant first", 1, board.evaluateDirection(0, 4, 4, false));
    }

    @Test
    public void turnsAndTimers() {
        // startTurn for side 0 sets its shield to 8000 and hull to 2000 and marks side 1 destroyed
        // with no shield. destroyed[0] is cleared so the tick can be seen setting it.
        board.startTurn(0, false);
        assertEquals(8000, board.getShieldPoints(0));
        assertEquals(2000, board.getHullPoints(0));
        assertEquals(0, board.getShieldPoints(1));
        assertTrue(board.destroyed[1]);
        board.destroyed[0] = false;
        int reload = board.getReloadTimer(1);
        // A tick of 2500 takes the hull from 2000 to 0 rather than below it, which ends the
        // countdown, and the shield from 8000 to 5500. Side 1's reload timer falls by the same
        // amount, but never below 0.
        board.tickTimers(2500);
        assertEquals(0, board.getHullPoints(0));
        assertTrue("countdown ended", board.destroyed[0]);
        assertEquals(5500, board.getShieldPoints(0));
        assertEquals("reload runs while the shield is down", Math.max(0, reload - 2500), board.getReloadTimer(1));
    }
}
