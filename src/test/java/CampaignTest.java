/*
 * Plays the campaign from its level list: level 1 is entered through its briefing and won by
 * editing the board so one move takes the other side's home. The win is then checked in the rank,
 * the saved bytes and the level list. The second test reuses the board left behind and starts each
 * of the 16 levels directly, checking both homes, the player's commander and the cursor. Methods
 * run in name order, and "level1..." sorts before "levels...", so the second test always follows a
 * started game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: the campaign's level list, a briefing, a level from /leveldata.dat won, the next opened. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends GameTest {
    @Test
    public void level1IsWonAndOpensLevel2() throws Exception {
        GameDriver.choose(5);
        GameDriver.waitFor(19);
        GameDriver.choose(10);
        GameDriver.waitFor(20);
        // Only two rows are listed before any win.
        assertEquals("training and level 1", 2, GameDriver.game().menu.itemCount);
        GameDriver.choose(1);
        GameDriver.waitFor(36);
        // The briefing can span several pages, so SELECT is pressed until screen 36 leaves the
        // top.
        while (GameDriver.top() == 36)
            GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(5);

        final LevelBoard board = GameDriver.board();
        assertEquals(1, board.currentLevel);
        assertEquals("levels 1 to 8 are played as side 1", 1, GameDriver.game().player.player);
        int[][] homes = {{board.getHomeRow(0), board.getHomeCol(0)}, {board.getHomeRow(1), board.getHomeCol(1)}};
        for (int side = 0; side < 2; side++) {
            assertEquals("home kind", 1, board.getKind(homes[side][0], homes[side][1]));
            assertEquals("home owner", side, board.getOwner(homes[side][0], homes[side][1]));
        }
        // The cursor's X is compared with the home's row value, so getCursorX follows getHomeRow.
        assertEquals("cursor on the player's home", homes[1][0], GameDriver.game().player.getCursorX());
        final int marker = board.getLevel(homes[0][0], homes[0][1]);

        // The other side's home emptied, with a stack of the player's beside it; the other side
        // keeps one stone far away.
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                // Every side 0 cell is released to owner 2 with no stones and no kind but keeps
                // its level value. Then (0,0) gets one side 0 stone so side 0 is not left empty,
                // and (4,2) gets 9 of the player's stones.
                for (int x = 0; x < 9; x++)
                    for (int y = 0; y < 9; y++)
                        if (board.getOwner(x, y) == 0)
                            board.setCell(x, y, 2, 0, 0, board.getLevel(x, y));
                board.setCell(4, 1, 2, 0, 0, marker);
                board.setCell(0, 0, 0, 1, 0, 0);
                board.setCell(4, 2, 1, 9, 0, 0);
            }
        });
        // The stack at (4,2) moves one cell UP, which lowers the cursor's Y, onto (4,1); screen 17
        // must come within 20 seconds.
        GameDriver.act(4, 2, 73);
        GameDriver.waitFor(7);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(17, 20000);
        assertEquals("the player won", 1, board.winner);
        assertEquals(1, StarWars_BFTR.rank);
        // The saved record is read in order: two ints and two booleans take 10 bytes, and the rank
        // byte that follows must already hold 1.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(MainMidlet.loadData()));
        saved.readInt();
        saved.readInt();
        saved.readBoolean();
        saved.readBoolean();
        assertEquals("rank saved", 1, saved.readByte());

        // SELECT on the result screen opens the briefing for index 2; RIGHT_SOFT leaves it for the
        // level list, which now has three rows.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(36);
        assertEquals("next briefing", 2, StarWars_BFTR.selectedIndex);
        while (GameDriver.top() == 36)
            GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(20);
        assertEquals("level 2 open", 3, GameDriver.game().menu.itemCount);
    }

    /** Runs after the first test, which has started a game and so made the player's GameAi. */
    @Test
    public void levelsAllLoadBothHomesFromTheDataFile() {
        final LevelBoard board = GameDriver.board();
        for (int level = 1; level <= 16; level++) {
            final int n = level;
            // The player is side 1 on levels 1 to 8 and side 0 from 9 on. startScenario gets the
            // other side, and it runs on the event thread between frames.
            final int player = level <= 8 ? 1 : 0;
            GameDriver.onEventThread(new Runnable() {
                public void run() {
                    board.startScenario(n, 1 - player);
                }
            });
            assertEquals(n, board.currentLevel);
            assertEquals("win and loss conditions", 2, LevelBoard.actionCount);
            boolean commander = false;
            for (int side = 0; side < 2; side++) {
                int x = board.getHomeRow(side), y = board.getHomeCol(side);
                assertEquals("level " + n + " home kind", 1, board.getKind(x, y));
                assertEquals("level " + n + " home owner", side, board.getOwner(x, y));
                assertTrue("level " + n + " home marker", board.getLevel(x, y) >= 6);
            }
            // All 81 cells are scanned; one kind 2 cell of the player's side is enough.
            for (int x = 0; x < 9; x++)
                for (int y = 0; y < 9; y++)
                    commander |= board.getOwner(x, y) == player && board.getKind(x, y) == 2;
            assertTrue("level " + n + " commander", commander);
            assertEquals("level " + n + " cursor", board.getHomeRow(player), GameDriver.game().player.getCursorX());
        }
    }
}
