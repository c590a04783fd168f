/*
 * Drives the shared game from its main menu, screen 18, through the About text, the help pages,
 * the high score entries and the exit question. GameDriver chooses rows, presses keys and waits
 * for screens. Every test but the exit one ends back on the main menu, where the next test begins.
 * Under the ascending name order fixed on the class, the exit test, which ends the MIDlet, runs
 * last.
 */
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 2, 9, 13 and 14: the main menu's About, Help, High scores and the exit question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends GameTest {
    @Test
    public void aboutShowsItsTextAndReturns() {
        GameDriver.choose(12);
        GameDriver.waitFor(35);
        // More than one line shows that the About text was laid out in the panel and not left
        // empty.
        assertTrue(StarWars_BFTR.infoPanel.lineCount > 1);
        assertLinesFit(StarWars_BFTR.infoPanel, 3);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(18);
    }

    @Test
    public void helpPagesOpenFromTheirMenusAndReturn() {
        GameDriver.choose(6);
        GameDriver.waitFor(26);
        // Each row is {menu row to choose, screen it opens, text id to measure or -1 for none}, so
        // the third page opens screen 56 and skips the width check.
        int[][] pages = {{20, 27, 27}, {21, 28, 179}, {221, 56, -1}};
        for (int[] page : pages) {
            GameDriver.choose(page[0]);
            GameDriver.waitFor(page[1]);
            if (page[2] >= 0)
                assertLinesFit(StarWars_BFTR.listPanel, page[2]);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitFor(26);
        }
        GameDriver.choose(22);
        GameDriver.waitFor(29);
        // Rows 23 to 26 open screens 30 to 33 and show texts 28 to 31; for example, row 23 opens
        // screen 30 and measures text 28.
        for (int row = 23; row <= 26; row++) {
            GameDriver.choose(row);
            GameDriver.waitFor(row + 7);
            assertLinesFit(StarWars_BFTR.listPanel, row + 5);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitFor(29);
        }
        // Two backs climb from screen 29 to 26 and then to the main menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(26);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(18);
    }

    /**
     * The wrapper measures Chinese text too late to break it, so each '|' line of a page must fit
     * the panel less its scroll bar strip by itself.
     */
    private static void assertLinesFit(TextWrapper panel, int textId) {
        // split takes a regex, so the bar is escaped, because a bare | would split between every
        // character. The margin is strict: with a width of 100 and a bar of 6, each line must
        // measure 92 or less.
        for (String line : StarWars_BFTR.strings.getStageText(textId).split("\\|"))
            assertTrue(line, GameDriver.game().metrics.getTextWidth(line) < panel.width - panel.scrollBarWidth - 1);
    }

    @Test
    public void highScoresShowTheFiveEntriesOneAtATime() {
        final StarWars_BFTR game = GameDriver.game();
        GameDriver.choose(17);
        GameDriver.waitFor(41);
        for (int stage = 1; stage <= 9; stage++) {
            // A final copy of the loop counter, because the anonymous Check can read only final
            // locals.
            final int next = stage;
            GameDriver.press(GameDriver.SELECT);
            GameDriver.waitUntil("entry stage " + next, new GameDriver.Check() {
                public boolean holds() {
                    return game.stage == next;
                }
            }, 3000);
        }
        // Stages 0 and 1 show entry 5, stages 8 and 9 entry 1: the table is best first.
        for (int i = 1; i < 5; i++)
            assertTrue(StarWars_BFTR.highScores[i - 1] >= StarWars_BFTR.highScores[i]);
        // A tenth select, after stage 9, leaves the table for the main menu.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(18);
    }

    @Test
    public void quitQuestionNoReturnsAndYesEndsTheMidlet() {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(37);
        // Row 37 answers the question by returning to the main menu, so the question is asked
        // again and row 36 ends the MIDlet.
        GameDriver.choose(37);
        GameDriver.waitFor(18);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(37);
        GameDriver.choose(36);
        // Passes once the bridge no longer reports the game as its current MIDlet.
        GameDriver.waitUntil("the MIDlet has ended", new GameDriver.Check() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != GameDriver.game();
            }
        }, 5000);
    }
}
