/*
 * Tests GameAi on a paused skirmish whose board is emptied before each test, so only the cells a
 * test sets exist. The player's GameAi is checked for canMove on steps, jumps and airdrops, for
 * picks and cursor moves through handleTap, and, through update, for an airdrop that lands beside
 * a taken cell. The other side's GameAi is run with updateUnit after its shield and reload timer
 * are zeroed, so it can act within that one call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** GameAi's move rules (canMove), the player's picks and the computer's planning. */
public class GameAiTest extends PausedSkirmishTest {
    private LevelBoard board;
    private GameAi human;
    private GameAi computer;

    @Before
    public void emptyBoard() {
        board = GameDriver.board();
        human = GameDriver.game().player;
        computer = GameDriver.game().otherPlayer;
        board.startScenario(-1, 1);
        board.resetBoard(0);
    }

    @Test
    public void stonesStepToNeighboursAndDiagonals() {
        board.setCell(4, 4, 0, 5, 0, 0);
        // The last argument picks the move rules: with 2, a stack steps one cell in any of the
        // eight directions, while 1 lets the kind 4 unit jump two cells.
        assertTrue(human.canMove(4, 4, 4, 5, 2));
        assertTrue("diagonal", human.canMove(4, 4, 5, 5, 2));
        assertFalse("two straight", human.canMove(4, 4, 4, 6, 2));
        assertFalse("too far", human.canMove(4, 4, 6, 6, 2));
        assertFalse("same cell", human.canMove(4, 4, 4, 4, 2));
        board.setCell(4, 5, 2, 0, 0, 1);
        assertFalse("blocked", human.canMove(4, 4, 4, 5, 2));
    }

    @Test
    public void longRangeUnitsJumpOverFreeCells() {
        board.setCell(4, 4, 0, 5, 4, 0);
        assertTrue("straight jump", human.canMove(4, 4, 4, 6, 1));
        assertTrue("diagonal jump", human.canMove(4, 4, 6, 6, 1));
        assertFalse("only with the unit's own rules", human.canMove(4, 4, 4, 6, 2));
        board.setCell(4, 5, 1, 3, 0, 0);
        assertFalse("not over the other side", human.canMove(4, 4, 4, 6, 1));
        board.setCell(4, 5, 2, 0, 0, 2);
        assertFalse("not over a blocked cell", human.canMove(4, 4, 4, 6, 1));
        board.setCell(5, 5, 2, 0, 0, 0);
        board.setCell(6, 6, 1, 3, 0, 0);
        assertFalse("not onto the other side", human.canMove(4, 4, 6, 6, 1));
        board.setCell(4, 2, 0, 3, 5, 0);
        // (4,2) holds side 0's own unit, so a jump of two onto it is refused as well.
        assertFalse("a unit two away is no landing", human.canMove(4, 4, 4, 2, 1));
    }

    @Test
    public void airdropLandsOnAnyFreeCell() {
        board.setCell(0, 0, 0, 3, 2, 0);
        board.setCell(8, 7, 0, 3, 0, 0);
        // With movesMade[0] at 7 side 0 is airdropping, so (8,8) can be reached from (0,0) across
        // the whole board.
        board.movesMade[0] = 7;
        assertTrue(human.canMove(0, 0, 8, 8, 2));
        assertFalse("own cell", human.canMove(0, 0, 8, 7, 2));
        board.movesMade[0] = 0;
    }

    @Test
    public void airdropOntoACellTheOtherSideTookLandsBesideIt() {
        board.setCell(0, 0, 0, 3, 2, 0);
        board.setCell(4, 4, 1, 3, 0, 0);
        board.movesMade[0] = 7;
        // The airdrop is set up as already resolved, with (0,0), the commander's cell, and (4,4),
        // which side 1 holds, in the fields the landing reads. One update of 16 with the shield at
        // 0 then puts the commander on (3,3).
        board.resolved[0] = true;
        board.targetRow[0] = 0;
        board.targetCol[0] = 0;
        board.lastRow[0] = 4;
        board.lastCol[0] = 4;
        board.setShieldPoints(0, 0);
        human.update(16);
        assertEquals("the first free neighbour", 3, board.moveToX[0]);
        assertEquals(3, board.moveToY[0]);
        assertEquals("the commander landed there", 2, board.getKind(3, 3));
    }

    @Test
    public void selectPicksOwnCellsButNotAnEmptyHome() {
        board.setCell(2, 2, 0, 3, 0, 0);
        board.setCell(3, 3, 0, 0, 1, 12);
        board.setCell(4, 4, 1, 3, 0, 0);
        human.setCursor(2, 2);
        // Code 13 is the select code, as in GameDriver.selectedId. It returns 1 on an own stack
        // and 0 on an own home with no stones, on a side 1 cell, or while movesMade[0] is 8. Code
        // 1 cannot move the cursor off (0,0), while code 9 moves it diagonally to (1,1).
        assertEquals(1, human.handleTap(13, 0));
        human.setCursor(3, 3);
        assertEquals("empty home", 0, human.handleTap(13, 0));
        human.setCursor(4, 4);
        assertEquals("the other side's", 0, human.handleTap(13, 0));
        human.setCursor(2, 2);
        board.movesMade[0] = 8;
        assertEquals("during an airdrop", 0, human.handleTap(13, 0));
        board.movesMade[0] = 0;
        human.setCursor(0, 0);
        human.handleTap(1, 0);
        assertEquals("no step off the board", 0, human.getCursorX());
        human.handleTap(9, 0);
        assertEquals(1, human.getCursorX());
        assertEquals(1, human.getCursorY());
    }

    @Test
    public void computerKeepsTheStonesOnItsHome() {
        board.setHome(1, 7, 2);
        // Both homes hold kind 1 with 9 stones. After one updateUnit, side 1's home at (7,2) still
        // holds all 9.
        board.setCell(7, 2, 1, 9, 1, 13);
        board.setHome(0, 1, 6);
        board.setCell(1, 6, 0, 9, 1, 12);
        board.setShieldPoints(1, 0);
        LevelBoard.reloadTimers[1] = 0;
        computer.updateUnit(1);
        assertEquals(9, board.getCount(7, 2));
    }

    @Test
    public void aOneShotEventFiresOnceAndARepeatingOneStaysArmed() {
        board.setCell(4, 4, 1, 9, 0, 0);
        board.setCell(0, 8, 0, 5, 0, 0);
        for (int repeat = 0; repeat < 2; repeat++) {
            // Interval 1 fires on the first check.
            computer.scheduleEvent((byte) 0, (byte) 1, 1, 2, (byte) 5, repeat == 1);
            board.setShieldPoints(1, 0);
            LevelBoard.reloadTimers[1] = 0;
            computer.updateUnit(1);
            assertEquals("armed after firing", repeat == 1, GameAi.scheduled);
        }
    }

    @Test
    public void computerAttacksAWeakNeighbour() {
        board.setCell(4, 4, 1, 9, 0, 0);
        board.setCell(4, 5, 0, 1, 0, 0);
        board.setCell(0, 8, 0, 5, 0, 0);
        board.setShieldPoints(1, 0);
        LevelBoard.reloadTimers[1] = 0;
        int moves = LevelBoard.moveCount;
        computer.updateUnit(1);
        assertEquals("it moved", moves + 1, LevelBoard.moveCount);
        assertEquals("from its stack", 4, board.moveFromX[1]);
        assertEquals(4, board.moveFromY[1]);
        assertEquals("onto the neighbour", 4, board.moveToX[1]);
        assertEquals(5, board.moveToY[1]);
        // The two cells start with 9 + 1 = 10 stones, so every stone lost in the rolled battle
        // must show up in the two hit outcomes.
        assertEquals("a battle was rolled", 10, board.getCount(4, 4) + board.getCount(4, 5)
                + board.getHitOutcome(0) + board.getHitOutcome(1));
    }
}
