import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in-process under MicroEmulator's Headless (in-memory record store, system class
 * loader, headless AWT), presses keys as the phone does and waits for screens on MainMidlet's stack.
 * Each test class runs in a JVM of its own (see the surefire settings), so every class starts the
 * game afresh.
 */
public final class GameDriver {
    public static final int RIGHT_SOFT = -7, SELECT = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private GameDriver() {
    }

    /** Starts the MIDlet and returns once its canvas and board exist. */
    public static void launch() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "StarWars_BFTR"});
        long end = System.currentTimeMillis() + 20000;
        while ((MainMidlet.canvas == null || StarWars_BFTR.game == null) && System.currentTimeMillis() < end)
            sleep(20);
    }

    /** Starts the MIDlet and goes through its resume text and opening screens to the main menu. */
    public static void launchToMenu() {
        launch();
        long end = System.currentTimeMillis() + 30000;
        while (top() != 18 && System.currentTimeMillis() < end) {
            if (GameCanvas.hidden)
                press(SELECT);
            sleep(50);
        }
        waitFor(18, 0);
    }

    /** Ends the MIDlet as the platform does. */
    public static void stop() {
        if (MIDletBridge.getCurrentMIDlet() == game())
            game().quit();
    }

    public static StarWars_BFTR game() {
        return (StarWars_BFTR) LevelBoard.game;
    }

    public static LevelBoard board() {
        return StarWars_BFTR.game;
    }

    public static int top() {
        return LevelBoard.game == null ? -1 : game().peek(0);
    }

    /** Presses and releases a key on the event thread, then lets a few frames pass. */
    public static void press(final int keyCode) {
        Display.getDisplay(game()).callSerially(new Runnable() {
            public void run() {
                MainMidlet.canvas.keyPressed(keyCode);
                MainMidlet.canvas.keyReleased(keyCode);
            }
        });
        sleep(150);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /** Runs code on the event thread, between two frames of the game loop. */
    public static void onEventThread(Runnable code) {
        final Object done = new Object();
        final boolean[] ran = {false};
        Display.getDisplay(game()).callSerially(new Runnable() {
            public void run() {
                try {
                    code.run();
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Waits until the screen is on top of the stack, failing after timeoutMs, then until the frame
     * that put it there has set it up (the stack changes before the screen's menu is built).
     */
    public static void waitFor(int screen, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (top() != screen && System.currentTimeMillis() < end)
            sleep(20);
        assertEquals("screen on top", screen, top());
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    public static void waitFor(int screen) {
        waitFor(screen, 15000);
    }

    /** A condition on the game's state that waitUntil polls. */
    public interface Check {
        boolean holds();
    }

    public static void waitUntil(String what, Check check, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.holds() && System.currentTimeMillis() < end)
            sleep(20);
        assertTrue(what, check.holds());
    }

    /**
     * Waits until the computer side has just moved (its shield is up), which leaves the player some
     * seconds before the computer can move again.
     */
    public static void waitForComputerTurn() {
        final int computer = 1 - game().player.player;
        waitUntil("the computer's shield", new Check() {
            public boolean holds() {
                return board().getShieldPoints(computer) > 5000;
            }
        }, 20000);
    }

    /** From the main menu to the skirmish menu (21). */
    public static void toSkirmishMenu() {
        choose(5);
        waitFor(19);
        choose(11);
        waitFor(21);
    }

    /** From the main menu into a skirmish paused on its menu (6), where nothing ticks the board. */
    public static void pausedSkirmish() {
        toSkirmishMenu();
        choose(88);
        waitFor(5);
        press(RIGHT_SOFT);
        waitFor(6);
    }

    /** From the main menu through the level list (row 0: training) and the briefing into a level. */
    public static void playLevel(int row) {
        choose(5);
        waitFor(19);
        choose(10);
        waitFor(20);
        choose(row);
        waitFor(36);
        while (top() == 36)
            press(SELECT);
        waitFor(5);
    }

    /** Moves the board cursor with the arrow keys. */
    public static void moveCursorTo(int x, int y) {
        GameAi player = game().player;
        for (int i = 0; i < 20 && player.getCursorX() != x; i++)
            press(player.getCursorX() < x ? RIGHT : LEFT);
        for (int i = 0; i < 20 && player.getCursorY() != y; i++)
            press(player.getCursorY() < y ? DOWN : UP);
        assertEquals("cursor", x * 9 + y, player.getCursorX() * 9 + player.getCursorY());
    }

    /** Opens the action menu on a cell of the player's and chooses the action row. */
    public static void act(int x, int y, int rowId) {
        moveCursorTo(x, y);
        press(SELECT);
        waitFor(8);
        choose(rowId);
    }

    /** Moves the menu highlight down to the row with the given id and selects it. */
    public static void choose(int rowId) {
        Menu menu = game().menu;
        for (int i = 0; i < menu.itemCount && selectedId(menu) != rowId; i++)
            press(DOWN);
        assertEquals("menu row", rowId, selectedId(menu));
        press(SELECT);
    }

    private static int selectedId(Menu menu) {
        // handleKey with the select code only reads the id of the highlighted row.
        return menu.handleKey(13);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
