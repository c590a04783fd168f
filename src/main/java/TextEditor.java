/**
 * Edits a fixed-capacity line of text by multi-tap: keys 1 to 10 cycle through the rows of
 * multiTapChars and write the choice at the cursor. The character is committed, with the cursor
 * moving on, when another key is tapped, a cursor key moves, the field is deactivated or 2000 ms
 * pass without a tap. handleKey changes chars, length and cursor; draw paints one slot per
 * character with a highlighted cursor and optional masking; refreshBounds hands the field's box to
 * the ScreenPainter as a clip rectangle. configure must run first, since it creates chars and sets
 * the renderer and screen; screen and host are static, so every editor shares them.
 */
public final class TextEditor {
    public static ScreenPainter screen;
    public static ItemMenu host;

    private int cursor = 0;
    private int length = 0;

    private int capacity;
    private boolean multiTapActive = false;
    private int keyDigit = 0;
    private int lastKey = -1;
    private int tapIndex = -1;

    private char[] chars;
    private String text;

    private int minLength;
    private int maxLength;

    public int posX;
    public int posY;
    public int boxWidth;
    public int boxHeight;

    public boolean drawEachChar = true;
    private int fieldType = 0;

    private int idleTime = 0;
    private int timer = 0;
    private TextRenderer renderer;
    private boolean cycleKeys = true;
    private boolean active = false;

    private boolean maskChars = false;
    /**
     * Row key - 1 holds the characters for key number key; key 10 uses the last row, giving '0'.
     */
    public static final char[][] multiTapChars = {
            {'1'},
            {'A', 'B', 'C', '2'},
            {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'},
            {'0'}
    };

    public TextEditor(ItemMenu host) {
        this.host = host;
        this.posX = 0;
        this.posY = 0;
        this.boxWidth = 0;
        this.boxHeight = 0;
    }

    public void configure(int fieldType, int capacity, boolean cycleKeys,
                          TextRenderer renderer, ScreenPainter s) {
        this.fieldType = fieldType;
        this.capacity = capacity;
        this.cycleKeys = cycleKeys;
        this.renderer = renderer;
        screen = s;
        chars = new char[this.capacity];

        for (int i = 0; i < this.capacity; i++)
            chars[i] = ' ';

        this.minLength = 1;
        this.maxLength = this.capacity;
    }

    public void setRange(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public boolean isWithinRange() {
        return length >= minLength && length <= maxLength;
    }

    private void moveCursor(boolean backward) {
        if (backward) {
            // Moving back from the end first counts the character under the cursor into length.
            if (cursor < capacity && cursor + 1 > length)
                length++;

            cursor = Math.max(cursor - 1, 0);
        } else {
            // Length grows when the cursor passes the end, and the cursor stops at capacity - 1:
            // with capacity 4 a cursor at 3 goes to 4, length becomes 4, and the clamp returns it
            // to 3, so the next tap overwrites the last slot.
            if (cursor < capacity)
                cursor++;

            if (cursor > length)
                length++;

            cursor = Math.min(cursor, capacity - 1);
        }

        idleTime = 0;
        multiTapActive = false;
        lastKey = -1;
        refreshBounds();
        tapIndex = -1;
    }

    private void tapKey(int key, int cycleLength) {
        keyDigit = key - 1;

        // Tapping a different key first commits the pending character: typing 2 then 3 leaves 'A'
        // in slot 0 and puts 'D' in slot 1.
        if (keyDigit != lastKey && lastKey != -1)
            moveCursor(false);

        idleTime = 0;
        multiTapActive = true;
        // cycleLength matches the row length, so three taps of 3 give D, E, F, a fourth gives '3'
        // and a fifth wraps back to D.
        tapIndex = (tapIndex + 1) % cycleLength;
        chars[cursor] = multiTapChars[keyDigit][tapIndex];
        lastKey = keyDigit;
    }

    public boolean handleKey(int key) {
        // Returns false when inactive or for an unhandled key, leaving the key to the caller.
        if (!active)
            return false;

        switch (key) {
            case 1:
            case 10:
                tapKey(key, 1);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                tapKey(key, 4);
                break;

            case 7:
            case 9:
                tapKey(key, 5);
                break;

            case 14:
            case 19:
                // Empty text only blanks slot 0. At or past the end, an uncommitted multi-tap
                // character is only blanked, a committed one also shortens length, and a blank
                // slot erases the character before it. Inside the text, the rest shifts left one
                // place.
                if (length == 0) {
                    chars[length] = ' ';
                } else if (cursor >= length) {
                    if (chars[cursor] != ' ') {
                        chars[cursor] = ' ';

                        if (!multiTapActive)
                            length--;
                    } else {
                        chars[--cursor] = ' ';
                        length--;
                    }
                } else if (length > 0) {
                    for (int i = cursor; i < length - 1; i++)
                        chars[i] = chars[i + 1];

                    chars[--length] = ' ';
                }

                lastKey = -1;
                tapIndex = -1;
                multiTapActive = false;
                break;

            case 17:
                if (multiTapActive) {
                    moveCursor(true);
                    break;
                }

                cursor = Math.max(cursor - 1, 0);
                lastKey = -1;
                tapIndex = -1;
                multiTapActive = false;
                break;

            case 18:
                if (multiTapActive) {
                    moveCursor(false);
                    break;
                }

                // Moving right stops one past the last character and never goes beyond capacity -
                // 1.
                cursor = Math.min(cursor + 1, length);
                cursor = Math.min(cursor, capacity - 1);
                lastKey = -1;
                tapIndex = -1;
                break;

            default:
                return false;
        }

        refreshBounds();
        return true;
    }

    public String getText() {
        text = "";

        for (int i = 0; i < length; i++)
            text = text + chars[i];

        return text;
    }

    public int setText(String text) {
        int limit = Math.min(text.length(), capacity);

        for (int i = 0; i < capacity; i++)
            chars[i] = ' ';

        for (int i = 0; i < limit; i++)
            chars[i] = text.charAt(i);

        length = limit;

        // A full field leaves the cursor on its last slot, because chars has no slot past it.
        if (limit == capacity)
            cursor = length - 1;
        else
            cursor = length;

        // text keeps the whole given string, untruncated, and draw uses it when drawEachChar is
        // false.
        this.text = text;
        return 0;
    }

    public void draw() {
        if (renderer != null) {
            int slotWidth = renderer.getCharWidth();
            int x = posX;

            if (active) {
                screen.setColor(host.dimColor);

                // When idle at the end, a 2-pixel caret shows while timer is below 333, and timer
                // wraps at 666, so the caret blinks 333 ms on and 333 ms off; otherwise the whole
                // cursor slot is filled.
                if (!multiTapActive && cursor == length) {
                    if (timer < 333)
                        screen.fillRectClipped(posX + slotWidth * cursor + 1, posY, 2, boxHeight);
                } else {
                    screen.fillRectClipped(posX + slotWidth * cursor, posY, slotWidth + 1, boxHeight);
                }

                while (timer > 666)
                    timer -= 666;
            }

            int savedColor = renderer.color;

            if (drawEachChar) {
                for (int i = 0; i < capacity; i++) {
                    if (active && i == cursor) {
                        renderer.color = host.backColor;
                    } else {
                        renderer.color = host.textColor;
                    }

                    String ch = String.valueOf(chars[i]);

                    // With masking, every non-blank character shows as '*', except the one being
                    // composed at the cursor of an active field.
                    if (maskChars && (!active || !multiTapActive || i != cursor)) {
                        String masked = ch.compareTo(" ") == 0 ? " " : "*";
                        // Centers the glyph in its slot: >> binds after the subtraction, so with a
                        // 10 pixel slot and a 4 pixel glyph the offset is (10 - 4) / 2 + 1 = 4.
                        renderer.drawText(screen, masked,
                                x + (slotWidth - renderer.getTextWidth(ch) >> 1) + 1,
                                posY + 1, 0);
                    } else {
                        renderer.drawText(screen, ch,
                                x + (slotWidth - renderer.getTextWidth(ch) >> 1) + 1,
                                posY + 1, 0);
                    }

                    x += slotWidth;
                }
            } else {
                renderer.color = host.textColor;
                renderer.drawText(screen, text, posX + 1, posY + 1, 0);
            }

            renderer.color = savedColor;
        }
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;

        if (drawEachChar) {
            // The box fits every slot plus a one-pixel border on each side; renderer must already
            // be set by configure.
            boxWidth = renderer.getCharWidth() * capacity + 2;
        } else {
            boxWidth = renderer.getTextWidth(text) + 2;
        }

        boxHeight = renderer.getTotalHeight() + 2;
    }

    public void setActive(boolean active) {
        if (multiTapActive)
            moveCursor(false);

        this.active = active;
        refreshBounds();
    }

    public int getFieldType() {
        return fieldType;
    }

    public boolean getActive() {
        return active;
    }

    public boolean getCycleKeys() {
        return cycleKeys;
    }

    public void refreshBounds() {
        screen.setClipRect(posX, posY, boxWidth, boxHeight);
    }

    public void tick(int delta) {
        timer += delta;

        if (multiTapActive) {
            idleTime += delta;
            if (idleTime >= 2000)
                moveCursor(false);
        }

        // The idle caret's box is redrawn every tick so its blink appears.
        if (!multiTapActive && cursor == length)
            refreshBounds();
    }
}
