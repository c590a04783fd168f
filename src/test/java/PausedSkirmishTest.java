import org.junit.BeforeClass;

/** Starts a skirmish paused on its menu (6): both sides exist and nothing ticks the board. */
public abstract class PausedSkirmishTest extends GameTest {
    @BeforeClass
    public static void pause() {
        GameDriver.pausedSkirmish();
    }
}
