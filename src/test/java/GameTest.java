import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Starts the game on its main menu before a test class and ends it after. */
public abstract class GameTest {
    @BeforeClass
    public static void launch() {
        GameDriver.launchToMenu();
    }

    @AfterClass
    public static void stop() {
        GameDriver.stop();
    }
}
