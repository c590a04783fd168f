import java.util.Vector;

/**
 * Text wrapping routine
 */
public final class TextWrapper {

    public int x,  y,  width,  height,  align,  scrollBarWidth,  lineCount,  visibleLines,  scrollOffset;
    private TextRenderer font = null;
    private Vector lines = new Vector();
    public int scrollThumbColor,  scrollTrackColor,  indent;
    public ScreenPainter canvas;

    /**
     * Constructor
     */
    public TextWrapper() {
        visibleLines = 0;
        lineCount = 0;
        scrollOffset = 0;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        align = ALIGN_LEFT;
        scrollBarWidth = 5;
        scrollThumbColor = 8421504;
        scrollTrackColor = 0;
        indent = 0;
    }

    /**
     * Performs text wrapping
     * 
     * @param text
     *            Text to be wrapped
     * @param font
     *            Font to wrap against
     * @param canvas
     *            Canvas the text is painted to
     * @return Return status code
     */
    public int layout(String text, TextRenderer font, ScreenPainter canvas) {

        // Force an even value
        if (0 != (scrollBarWidth % 2)) {
            // 5 becomes 4. paint() repeats this check.
            scrollBarWidth--;
        }

        // The lines are rebuilt, so an old offset could point past the new list.
        scrollOffset = 0;
        this.font = font;

        // This is the average width of the 16 sample characters; if the sample measures 96 pixels,
        // the average is 6.
        int spaceWidth = this.font.getTextWidth("ABCWMabcwm.'0123") >> 4;

        // Rows are spaced by font height.
        int lineHeight = this.font.getTotalHeight();

        // Keeps a strip of scroll bar width, plus one pixel, free at the right edge.
        int maxWidth = width - scrollBarWidth - 1;

        if (maxWidth < (spaceWidth * 2)) {
            maxWidth = spaceWidth * 2;
        }

        // Three quarters of the characters that fit: with maxWidth 120 and an average of 6, that
        // is 20 characters, so reCheck is 15.
        int reCheck = ((maxWidth / spaceWidth) * 3) >> 2;

        // This is zero when the area is shorter than one font row.
        visibleLines = height / lineHeight;
        int end = text.length();

        lineCount = 0;
        lines.removeAllElements();
        // The loop increment skips the break character of the previous line
        for (int start = 0; start < end; start++) {
            int current = start;
            int width = 0;
            int last = -1;
            while ((current < end) && (width < maxWidth)) {
                // '|' forces a break; the '|' itself is dropped from the line.
                if (text.charAt(current) == '|') {
                    last = current++;
                    break;
                }
                // A whitespace run is consumed as one unit and never triggers measuring. The break
                // point is its last character, so the next line starts after the run.
                if (isSpace(text.charAt(current))) {
                    while ((current < end) && isSpace(text.charAt(current))) {
                        current++;
                    }
                    last = current - 1;
                    continue;
                }
                // '@' is a break point that stays at the end of the line it ends.
                if (text.charAt(current) == '@') {
                    last = current;
                }
                current++;
                // Only measure once the line may be long enough to overflow
                if (reCheck < (current - start)) {
                    width = this.font.getTextWidth(text.substring(start, current));
                }
            }

            // On overflow with no break point, the character that overflowed is pushed to the next
            // line.
            if (width >= maxWidth) {
                if (last == -1) {
                    current--;
                } else {
                    if (text.charAt(last) == '@') {
                        current = last + 1;
                    } else {
                        current = last;
                    }
                }
            } else if ((last != -1) && (text.charAt(last) == '|')) {
                current = last;
            }

            lines.addElement(text.substring(start, current));

            lineCount++;
            // Hard breaks and '@' breaks consume no separator. Stepping back one cancels the loop
            // increment.
            if ((width >= maxWidth) && ((last == -1) || (text.charAt(last) == '@'))) {
                start = current - 1;
            } else {
                start = current;
            }
        }

        // Make sure the last line is not a carriage return
        if ((lineCount > 0) && (((String) lines.elementAt(lineCount - 1)).length() == 0)) {
            lineCount--;
        }

        this.canvas = canvas;

        return (0);
    }

    /**
     * Clear wrapped text
     */
    public void clear() {
        lines.removeAllElements();
        lineCount = 0;
        scrollOffset = 0;
        System.gc();
    }

    /**
     * Paint the text to the canvas
     */
    public void paint() {

        // Validate it
        if (font == null) {
            return;
        }

        int linePos = y;

        // Force an even value
        if (0 != (scrollBarWidth % 2)) {
            scrollBarWidth--;
        }

        // Get x position depending on alignment
        int xPos;
        if (align == ALIGN_LEFT) {
            xPos = x;
        } else if (align == ALIGN_CENTER) {
            xPos = x + (width >> 1) - scrollBarWidth;
        } else if (align == ALIGN_RIGHT) {
            xPos = x + width - scrollBarWidth - 1;
        } else {
            xPos = x;
        }

        int incStep = font.getTotalHeight();

        // Paint the lines
        for (int i = 0; i < visibleLines; i++) {
            // Stops early when fewer lines remain than rows fit.
            if ((i + scrollOffset) >= lines.size()) {
                break;
            }

            font.drawText(canvas,
                    (String) lines.elementAt(i + scrollOffset),
                    xPos + 3,
                    linePos,
                    align);

            linePos += incStep;
        }

        // Draw the scroll bar if necessary
        if ((scrollBarWidth >= 3) && (visibleLines > 0) && (lineCount > visibleLines)) {
            // Drawn in the strip layout() reserved at the right, shifted by indent.
            canvas.drawScrollBar(x + width - scrollBarWidth + indent,
                    y,
                    scrollBarWidth,
                    height,
                    lineCount,
                    visibleLines,
                    scrollOffset,
                    scrollTrackColor,
                    scrollThumbColor);
        }
    }

    /**
     * Advance to the next page
     * 
     * @return Indicates if the page was advanced
     */
    public boolean advance() {
        // Scrolls by one line, not a page. Returns true only when no lines remain below the
        // visible rows.
        if ((lineCount - scrollOffset) > visibleLines) {
            scrollOffset++;
            return (false);
        }

        return (true);
    }

    /**
     * Reset to the first page
     */
    public void reset() {
        scrollOffset = 0;
    }

    /**
     * Is character a whitespace character?
     * 
     * @param c
     *            Character to check
     * @return Is character a whitespace character?
     */
    private boolean isSpace(char c) {
        return ((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t'));
    }

    /**
     * Align to the left
     */
    public static final int ALIGN_LEFT = 0;
    /**
     * Align to the right
     */
    public static final int ALIGN_RIGHT = 1;
    /**
     * Align centered
     */
    public static final int ALIGN_CENTER = 2;

    /**
     * Set bounds
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
