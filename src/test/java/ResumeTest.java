/*
 * Hides the canvas during a skirmish and checks that the game stops and swallows keys until select
 * brings it back. It then pauses and restarts the MIDlet and checks that the same canvas and
 * battle carry on at the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: a hidden canvas stops the game on its resume text, and the select key resumes it. */
public class ResumeTest extends GameTest {
    @Test
    public void hiddenGameStopsUntilSelect() {
        GameDriver.toSkirmishMenu();
        GameDriver.choose(88);
        GameDriver.waitFor(5);
        final LevelBoard board = GameDriver.board();
        final int side = GameDriver.game().player.player;
        // Both steps run on the event thread. A shield value of 5000 gives a mark that only a
        // running game lowers.
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                MainMidlet.canvas.hideNotify();
                board.setShieldPoints(side, 5000);
            }
        });
        assertTrue(GameCanvas.hidden);
        int x = GameDriver.game().player.getCursorX();
        // LEFT would move the cursor if the key reached the game.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.sleep(500);
        assertEquals("stopped", 5000, board.getShieldPoints(side));
        assertEquals("keys swallowed", x, GameDriver.game().player.getCursorX());

        GameDriver.press(GameDriver.SELECT);
        assertFalse(GameCanvas.hidden);
        // Points below 5000 prove that the board ticks again.
        GameDriver.waitUntil("running again", new GameDriver.Check() {
            public boolean holds() {
                return board.getShieldPoints(side) < 5000;
            }
        }, 3000);

        // A phone call: the platform pauses the MIDlet, then starts it again.
        final GameCanvas canvas = MainMidlet.canvas;
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                GameDriver.game().pauseApp();
                GameDriver.game().startApp();
            }
        });
        assertSame("the same canvas goes on", canvas, MainMidlet.canvas);
        assertSame("with the same battle, on its pause menu", board, GameDriver.board());
        GameDriver.waitFor(6);
    }
}
