import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: row 0 of the level list plays the training level with its step-by-step hints. */
public class TrainingTest extends GameTest {
    @Test
    public void hintsFollowThePlayersSteps() {
        final StarWars_BFTR game = GameDriver.game();
        final LevelBoard board = GameDriver.board();
        GameDriver.playLevel(0);
        assertEquals("training level", 0, board.currentLevel);
        assertEquals("first hint", StarWars_BFTR.strings.getStageText(89), StarWars_BFTR.message);

        // Step 1 opens the action menu, 2 picks Move, 3 confirms the neutral cell (1,3) next to
        // the stack at (0,3), and 4 follows once the stack stands there.
        GameDriver.moveCursorTo(0, 3);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(8);
        assertEquals(StarWars_BFTR.strings.getStageText(90), StarWars_BFTR.message);
        GameDriver.choose(73);
        GameDriver.waitFor(7);
        assertEquals(StarWars_BFTR.strings.getStageText(91), StarWars_BFTR.message);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(5);
        assertEquals(StarWars_BFTR.strings.getStageText(92), StarWars_BFTR.message);
        GameDriver.waitUntil("hint for step 4", new GameDriver.Check() {
            public boolean holds() {
                return game.hintStep == 5;
            }
        }, 30000);
        assertEquals(StarWars_BFTR.strings.getStageText(93), StarWars_BFTR.message);
        assertEquals("the stack moved", 0, board.getOwner(1, 3));
        assertEquals("the computer only waits", 6, board.getCount(8, 8));
    }
}
