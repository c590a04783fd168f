/*
 * Switches sound and music off from the sound menu (34) and checks the highlight, the flags and
 * bytes 8 and 9 of the saved record. It reloads the record into flags first set on, as at a start,
 * and restores the defaults through a yes/no question. A second test checks that playing another
 * track and then the theme again leaves the theme player selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 12 and 15: the sound menu's switches and defaults, each saved and read back as at a start. */
public class SoundMenuTest extends GameTest {
    @Test
    public void switchesAndDefaultsAreSavedAndLoadBack() {
        final StarWars_BFTR game = GameDriver.game();
        GameDriver.choose(7);
        GameDriver.waitFor(34);
        assertEquals("sound, music, restore", 3, game.menu.itemCount);
        GameDriver.choose(13);
        // The highlight stays on the switched row, so row 13 leaves it at index 0 and row 15 at
        // index 1.
        assertEquals("the highlight stays on the switched row", 0, game.menu.getSelectedIndex());
        GameDriver.choose(15);
        assertEquals(1, game.menu.getSelectedIndex());
        assertFalse(StarWars_BFTR.soundOn);
        assertFalse(game.musicOn);
        byte[] saved = MainMidlet.loadData();
        assertEquals("sound saved off", 0, saved[8]);
        assertEquals("music saved off", 0, saved[9]);

        // What the next start reads back (onCreate loads the record store the same way).
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                StarWars_BFTR.soundOn = true;
                game.musicOn = true;
                game.loadState(MainMidlet.loadData());
            }
        });
        assertFalse(StarWars_BFTR.soundOn);
        assertFalse(game.musicOn);

        // Row 19 asks the question on screen 37, and row 36 there restores the defaults and
        // returns to the sound menu.
        GameDriver.choose(19);
        GameDriver.waitFor(37);
        GameDriver.choose(36);
        GameDriver.waitFor(34);
        assertTrue("defaults back", StarWars_BFTR.soundOn && game.musicOn);
        saved = MainMidlet.loadData();
        assertEquals("and saved", 1, saved[8]);
        assertEquals(1, saved[9]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(18);
    }

    @Test
    public void theThemeComesBackAfterAnotherTrack() {
        final GameCanvas canvas = MainMidlet.canvas;
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                // What the main menu plays, then a battle track, then the main menu again.
                StarWars_BFTR.soundId = StarWars_BFTR.strings.getResult(2);
                canvas.playTrack(StarWars_BFTR.soundId);
                canvas.playTrack(StarWars_BFTR.strings.getResult(0));
                canvas.playTrack(StarWars_BFTR.soundId);
            }
        });
        assertNotNull(canvas.themePlayer);
        // The same object, not just an equal one: the selected player must be the kept theme
        // player.
        assertSame("the theme plays", canvas.themePlayer, canvas.selectedPlayer);
    }
}
