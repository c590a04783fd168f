/*
 * Tests the widgets on their own, outside the game's screens: a Menu, a TextEditor taken from a
 * one-row ItemMenu, a TextWrapper and the painter's clip stack. They share the canvas's first
 * renderer and the painter, both read once before the tests. The clip test runs on the event
 * thread and passes its results out through final arrays, because the anonymous Runnable cannot
 * assign locals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu, TextEditor's multi-tap entry, TextWrapper's wrapping and ScreenPainter's clip stack. */
public class WidgetsTest extends GameTest {
    private static TextRenderer font;
    private static ScreenPainter painter;

    @BeforeClass
    public static void takeFontAndPainter() {
        font = MainMidlet.canvas.getRenderer(0);
        painter = MainMidlet.renderer;
    }

    @Test
    public void menuHoldsItsRowsPagesAndWraps() {
        Menu menu = new Menu();
        // A height of 2 × (font height + 1) leaves room for two rows, so a page holds two and the
        // third row needs scrolling.
        menu.initialize(3, font, 0, 0, -1, 2 * (font.getTotalHeight() + 1), painter);
        // addItem returns 0 when it takes the row; after three rows, a fourth returns 1.
        assertEquals(0, menu.addItem("a", 10, null));
        assertEquals(0, menu.addItem("b", 11, null));
        assertEquals(0, menu.addItem("c", 12, null));
        assertEquals("no room for a fourth row", 1, menu.addItem("d", 13, null));
        assertEquals(2, menu.pageSize);

        // The return values tell keys apart: a row's id when one is chosen, -1 for a move, -2 for
        // a key the menu ignores.
        assertEquals("select gives the id", 10, menu.handleKey(13));
        assertEquals("a move", -1, menu.handleKey(8));
        menu.handleKey(16);
        // Two moves down from row a put the selection on c, so choosing gives 12 and the page of
        // two starts at b (top 1).
        assertEquals(12, menu.handleKey(5));
        assertEquals("scrolled to keep it shown", 1, menu.getTopIndex());
        menu.handleKey(16);
        assertEquals("wraps to the top", 0, menu.getSelectedIndex());
        assertEquals(0, menu.getTopIndex());
        menu.handleKey(2);
        assertEquals("and to the bottom", 2, menu.getSelectedIndex());
        assertEquals(1, menu.getTopIndex());
        assertEquals("other keys", -2, menu.handleKey(7));
        menu.setSelectedIndex(0);
        assertEquals("a jump back above the view scrolls up to it", 0, menu.getTopIndex());
    }

    private static TextEditor editor() {
        ItemMenu group = new ItemMenu();
        group.init(1, font, painter, MainMidlet.canvas);
        group.addItem(1, 10, true);
        TextEditor field = group.findItemById(1);
        field.setRange(2, 10);
        field.setActive(true);
        return field;
    }

    @Test
    public void multiTapCyclesCommitsAndDeletes() {
        TextEditor field = editor();
        // Key 2 pressed twice leaves B pending; it becomes text only when another key or a 2000 ms
        // pause commits it.
        field.handleKey(2);
        field.handleKey(2);
        assertEquals("a pending letter is not text yet", "", field.getText());
        field.handleKey(3);
        assertEquals("another key commits", "B", field.getText());
        field.tick(2000);
        assertEquals("so does a pause", "BD", field.getText());
        // Six presses of key 7 cycle through P, Q, R, S, 7 and back to P; deactivating commits the
        // pending letter.
        field.handleKey(7);
        field.handleKey(7);
        field.handleKey(7);
        field.handleKey(7);
        field.handleKey(7);
        field.handleKey(7);
        field.setActive(false);
        assertEquals("P Q R S 7, then P again", "BDP", field.getText());

        field.setActive(true);
        // Key 14 deletes the letter before the cursor, so BDP becomes B, which is under the
        // minimum of 2.
        field.handleKey(14);
        field.handleKey(14);
        assertEquals("B", field.getText());
        assertFalse("too short", field.isWithinRange());
        field.setText("ABCD");
        // After two presses of key 17 the cursor sits between B and C, so key 14 removes C.
        field.handleKey(17);
        field.handleKey(17);
        field.handleKey(14);
        assertEquals("deletes inside the text", "ABD", field.getText());
        assertTrue(field.isWithinRange());
    }

    @Test
    public void wrapperBreaksAtBarsAndAtTheWidth() {
        TextWrapper wrapper = new TextWrapper();
        wrapper.setBounds(0, 0, 100, 3 * font.getTotalHeight());
        wrapper.layout("ab|cd", font, painter);
        assertEquals(2, wrapper.lineCount);

        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++)
            text.append("word ");
        wrapper.layout(text.toString(), font, painter);
        assertTrue("wrapped", wrapper.lineCount > 3);
        assertEquals(3, wrapper.visibleLines);
        int steps = 0;
        // advance moves one line per step and returns true at the last page: with 10 lines and 3
        // shown, it returns false 7 times.
        while (!wrapper.advance())
            steps++;
        assertEquals("one line a step to the last page", wrapper.lineCount - 3, steps);
    }

    @Test
    public void clipStackMergesOverlapsAndCollapsesWhenFull() {
        final int[] depth = new int[4];
        final int[] merged = new int[4];
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                ScreenPainter.stackDepth = 0;
                // These two rectangles touch along x = 10, so they merge into one entry and the
                // depth stays 1.
                painter.setClipRect(0, 0, 10, 10);
                painter.setClipRect(10, 0, 5, 10);
                depth[0] = ScreenPainter.stackDepth;
                System.arraycopy(ScreenPainter.clipStack[0], 0, merged, 0, 4);
                painter.setClipRect(50, 50, 5, 5);
                depth[1] = ScreenPainter.stackDepth;
                // This rectangle ends at (-15,-15), wholly off the screen, so it is not stacked.
                painter.setClipRect(-20, -20, 5, 5);
                depth[2] = ScreenPainter.stackDepth;
                // The 2 by 2 rectangles sit 5 apart, 34 to a row from y = 100, so none touches
                // another or the two earlier ones. Each needs its own entry until the stack fills
                // and collapses to one entry at (0,0).
                for (int i = 0; i < ScreenPainter.MAX_STACK; i++)
                    painter.setClipRect(i * 5 % 170, i / 34 * 5 + 100, 2, 2);
                depth[3] = ScreenPainter.stackDepth;
                System.arraycopy(ScreenPainter.clipStack[0], 0, merged, 0, 2);
            }
        });
        assertEquals("touching rectangles merge", 1, depth[0]);
        assertEquals(2, depth[1]);
        assertEquals("off the screen: ignored", 2, depth[2]);
        assertEquals("a full stack collapses to the whole area", 1, depth[3]);
        assertEquals(0, merged[0]);
        assertEquals(0, merged[1]);
    }
}
