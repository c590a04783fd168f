import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: a won skirmish counts up its report, a total that reaches the table takes a name, and it is saved. */
public class SkirmishEndTest extends GameTest {
    @Test
    public void winningTotalEntersTheTableUnderTheTypedName() {
        final StarWars_BFTR game = GameDriver.game();
        GameDriver.toSkirmishMenu();
        GameDriver.choose(88);
        GameDriver.waitFor(5);
        final LevelBoard board = GameDriver.board();
        // Side 0 on the first map. The other side keeps one stone far away and its commander, with
        // a full reserve, on its home (1,1), next to a strong unit of the player's.
        GameDriver.waitForComputerTurn();
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                for (int x = 0; x < 9; x++)
                    for (int y = 0; y < 9; y++)
                        if (board.getOwner(x, y) == 1)
                            board.setCell(x, y, 2, 0, 0, 0);
                board.setCell(1, 1, 1, 1, 2, 12);
                board.setCell(8, 0, 1, 1, 0, 0);
                board.reserve[1] = 50;
                board.setCell(2, 2, 0, 9, 29, 0);
            }
        });
        GameDriver.act(2, 2, 73);
        GameDriver.waitFor(7);
        GameDriver.press('1');
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(17, 30000);
        assertEquals("the player won", 0, board.winner);
        // 51 stones (the reserve and the defender) x100, one unit x300, one cell x400, victory 1000.
        assertEquals(6800, game.lastScore);
        assertEquals("fifth place", 4, StarWars_BFTR.rankIndex);
        for (int stage = 1; stage <= 8; stage++) {
            final int next = stage;
            GameDriver.press(GameDriver.SELECT);
            GameDriver.waitUntil("tally stage " + next, new GameDriver.Check() {
                public boolean holds() {
                    return game.stage >= next;
                }
            }, 6000);
        }
        assertEquals("counted up", 6800, StarWars_BFTR.scoreDisplay[0] + StarWars_BFTR.bonusDisplay[0]);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(40);

        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.RIGHT_SOFT, 6);
        GameDriver.press('4');
        GameDriver.press('2');
        GameDriver.press('6');
        GameDriver.press('3', 2);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(41);
        assertEquals("GAME", StarWars_BFTR.highNames[4]);
        assertEquals(6800, StarWars_BFTR.highScores[4]);
        assertTrue("saved", contains(MainMidlet.loadData(), "GAME"));
    }

    private static boolean contains(byte[] data, String text) {
        outer:
        for (int i = 0; i + text.length() <= data.length; i++) {
            for (int j = 0; j < text.length(); j++)
                if (data[i + j] != text.charAt(j))
                    continue outer;
            return true;
        }
        return false;
    }
}
