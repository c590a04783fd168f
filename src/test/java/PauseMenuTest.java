/*
 * Plays into the first level and opens the pause menu (6) with the right soft key. It then works
 * through its rows: the briefing and back, the music switch both ways with its saved byte, resume
 * into the battle, and leaving to the main menu, where the battle's art is swapped back for the
 * menu's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 7: the pause menu's briefing, music switch, resume and the way back to the main menu. */
public class PauseMenuTest extends GameTest {
    @Test
    public void pauseMenuRowsDoWhatTheySay() {
        StarWars_BFTR game = GameDriver.game();
        GameDriver.playLevel(1);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6);
        assertEquals("resume, briefing, music, leave", 4, game.menu.itemCount);
        GameDriver.choose(67);
        GameDriver.waitFor(36);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6);

        GameDriver.choose(15);
        assertFalse("music off", game.musicOn);
        // Byte 9 of the saved record holds the music switch, and 0 is off.
        assertEquals("saved", 0, MainMidlet.loadData()[9]);
        GameDriver.choose(16);
        assertEquals("music on again", true, game.musicOn);

        GameDriver.choose(120);
        GameDriver.waitFor(5);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6);
        GameDriver.choose(33);
        GameDriver.waitFor(18);
        assertNotNull("the menu art freed by the battle is loaded again", StarWars_BFTR.strings.getItem(3));
        assertNull("and the battle art freed", StarWars_BFTR.strings.getItem(4));
    }
}
