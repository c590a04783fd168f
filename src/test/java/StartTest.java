/*
 * Launches the game itself, without GameTest, and stops it once the class is done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** Job 1: from the start, the select key leads through loading and the opening screens to the main menu. */
public class StartTest {
    @AfterClass
    public static void stop() {
        GameDriver.stop();
    }

    @Test
    public void selectKeyLeadsFromTheLogoToTheMainMenu() {
        GameDriver.launch();
        boolean sawOpening = false;
        long end = System.currentTimeMillis() + 30000;
        // For up to 30 seconds, each 20 ms round presses select while the canvas is hidden and
        // notes whether screen 1 or 2 is on top, until the main menu (18) appears.
        while (GameDriver.top() != 18 && System.currentTimeMillis() < end) {
            if (GameCanvas.hidden)
                GameDriver.press(GameDriver.SELECT);
            sawOpening |= GameDriver.top() == 1 || GameDriver.top() == 2;
            GameDriver.sleep(20);
        }
        assertTrue("opening pictures shown", sawOpening);
        GameDriver.waitFor(18, 0);
        assertEquals("menu rows", 5, GameDriver.game().menu.itemCount);
    }
}
