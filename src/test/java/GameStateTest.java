/*
 * Checks the MIDlet class's save and load on a paused skirmish. Fields written by saveState come
 * back through loadState after resetGame, and data without the expected marker restores the
 * defaults and saves them over the old record. The tally helper fills score, bonus and kills for
 * both sides, sets a winner and calls resolveRound. The tests then read lastScore, the winner that
 * resolveRound decides and the rank slot in the high score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet class's saved state and its end-of-battle score tally. */
public class GameStateTest extends PausedSkirmishTest {
    private final StarWars_BFTR game = GameDriver.game();

    @Test
    public void savedStateLoadsBackFieldForField() {
        StarWars_BFTR.savedLocale = 0;
        StarWars_BFTR.soundOn = false;
        game.musicOn = false;
        StarWars_BFTR.rank = 16;
        for (int i = 0; i < 5; i++) {
            StarWars_BFTR.highScores[i] = 500 - i;
            StarWars_BFTR.highNames[i] = "NAME" + i;
        }
        game.playerName = "PLAYER";
        game.lastName = "LAST";
        game.playerSide = 1;
        game.mapChoice = 3;
        game.aiSpeed = 1;
        byte[] data = game.saveState();

        // resetGame puts rank back to 0, so the 16 seen afterwards can only come from the saved
        // bytes.
        game.resetGame();
        assertEquals(0, StarWars_BFTR.rank);
        game.loadState(data);
        assertEquals(0, StarWars_BFTR.savedLocale);
        assertEquals(false, StarWars_BFTR.soundOn);
        assertEquals(false, game.musicOn);
        assertEquals(16, StarWars_BFTR.rank);
        for (int i = 0; i < 5; i++) {
            assertEquals(500 - i, StarWars_BFTR.highScores[i]);
            assertEquals("NAME" + i, StarWars_BFTR.highNames[i]);
        }
        assertEquals("PLAYER", game.playerName);
        assertEquals("LAST", game.lastName);
        assertEquals(1, game.playerSide);
        assertEquals(3, game.mapChoice);
        assertEquals(1, game.aiSpeed);
    }

    @Test
    public void dataWithoutTheMarkerRestoresAndSavesTheDefaults() {
        StarWars_BFTR.rank = 5;
        // A record with rank 5 is stored first. The rank byte sits at offset 10 (4 + 4 + 1 + 1
        // bytes), so a 0 there shows that the defaults were written over it.
        MainMidlet.saveData(game.saveState());
        game.loadState(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        assertEquals(0, StarWars_BFTR.rank);
        assertTrue(StarWars_BFTR.soundOn);
        assertEquals(10000, StarWars_BFTR.highScores[0]);
        assertEquals(6000, StarWars_BFTR.highScores[4]);
        assertEquals(StarWars_BFTR.strings.getStageText(54), StarWars_BFTR.highNames[4]);
        assertEquals("saved over the old rank", 0, MainMidlet.loadData()[10]);
    }

    private void tally(int winner, int[] side0, int[] side1) {
        LevelBoard board = GameDriver.board();
        // clearStats first, so only these values count; each array holds score, bonus and kills in
        // that order.
        board.clearStats();
        int[][] sides = {side0, side1};
        for (int s = 0; s < 2; s++) {
            board.score[s] = sides[s][0];
            board.bonus[s] = sides[s][1];
            board.kills[s] = sides[s][2];
        }
        board.winner = winner;
        game.resolveRound();
    }

    @Test
    public void tallyWeighsTheFourCategoriesAndRanksOnlyAWin() {
        for (int i = 0; i < 5; i++)
            StarWars_BFTR.highScores[i] = 10000 - i * 1000;
        // The player is side 0. 5 x100 + 2 x300 + 1 x400 + the victory's 1000.
        tally(0, new int[] {5, 2, 1}, new int[] {3, 0, 0});
        assertEquals(2500, game.lastScore);
        assertEquals(0, GameDriver.board().winner);
        assertEquals("below the table", -1, StarWars_BFTR.rankIndex);

        // 80 x100 + 1000 = 9000 equals the second entry (10000 - 1000) and takes index 1 above it.
        tally(0, new int[] {80, 0, 0}, new int[] {0, 0, 0});
        assertEquals(9000, game.lastScore);
        assertEquals("a tie goes above the older entry", 1, StarWars_BFTR.rankIndex);

        // Side 0 gets 100 x100 = 10000 against side 1's 0 + 1000 for the victory, so side 0 wins
        // although winner was given as 1.
        tally(1, new int[] {100, 0, 0}, new int[] {0, 0, 0});
        assertEquals("the higher total wins", 0, GameDriver.board().winner);

        // Side 0's 10 x100 = 1000 equals side 1's victory bonus of 1000. The tie goes to side 1,
        // and the player's loss gets no rank index.
        tally(1, new int[] {10, 0, 0}, new int[] {0, 0, 0});
        assertEquals("equal totals: the side with the victory", 1, GameDriver.board().winner);
        assertEquals(-1, StarWars_BFTR.rankIndex);
    }
}
