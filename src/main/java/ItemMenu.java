/**
 * A class for handling a group of text items
 */
public class ItemMenu {

    public int dimColor = ScreenPainter.rgb(110, 0, 0);
    public int textColor = ScreenPainter.rgb(255, 255, 255);
    public int backColor = ScreenPainter.rgb(255, 255, 255);

    private TextRenderer renderer = null;
    private TextEditor editors[];
    /**
     * Static, so init() on any instance replaces these for every ItemMenu.
     */
    public static ScreenPainter graphics;
    public static GameCanvas display;
    private int itemCount = 0;
    private int widgetCount = 0;
    private int selected = -1;

    /**
     * Class constructor
     */
    public ItemMenu() {
    }

    /**
     * Initializes all text items in the group
     * 
     * @param numItems
     *            Number of items in the group
     * @param renderer
     *            Text renderer passed to the items
     */
    public void init(int numItems, TextRenderer renderer, ScreenPainter newGraphics, GameCanvas newDisplay) {
        itemCount = numItems;
        this.renderer = renderer;
        graphics = newGraphics;
        display = newDisplay;

        // Slots stay null until addItem() fills them. Every loop runs to itemCount, so all
        // numItems items must be added before the menu is used.
        editors = new TextEditor[itemCount];
        for (int i = 0; i < itemCount; i++) {
            editors[i] = null;
        }
        selected = 0;
        widgetCount = 0;
    }

    /**
     * Adds a new text item to the group
     * 
     * @param type
     *            Id of the field
     * @param capacity
     *            Number of character slots
     * @param cycleKeys
     *            Whether select switches the field into typing
     */
    public void addItem(int type, int capacity, boolean cycleKeys) {
        // Adding more than numItems items throws ArrayIndexOutOfBoundsException.
        editors[widgetCount] = new TextEditor(this);
        editors[widgetCount].configure(type, capacity, cycleKeys, renderer, graphics);
        widgetCount++;
    }

    /**
     * Sets the currently selected item
     * 
     * @param selectedItem
     *            Index of the item to select
     */
    public void setSelected(int selectedItem) {
        int i;

        // Validate it
        if (selectedItem >= itemCount) {
            return;
        }

        // Deactivate other items
        for (i = 0; i < itemCount; i++) {
            editors[i].setActive(false);

            graphics.setClipRect(editors[i].posX - 4,
                    editors[i].posY - 4,
                    editors[i].boxWidth + 8,
                    editors[i].boxHeight + 8);
        }

        // Set the selected item
        selected = selectedItem;
    }

    /**
     * Returns the text editor for the given field type if it exists
     * 
     * @param type
     *            Id of the field to return
     * @return Text item for the given field or null if it doesn't exist
     */
    public TextEditor findItemById(int type) {
        int i;

        for (i = 0; i < itemCount; i++) {
            // With duplicate field types, the first match wins.
            if (editors[i].getFieldType() == type) {
                return (editors[i]);
            }
        }

        return (null);
    }

    /**
     * Notifies all text editors of a timer tick
     * 
     * @param count
     *            Timer count
     */
    public void broadcast(int count) {
        for (int i = 0; i < itemCount; i++) {
            editors[i].tick(count);
        }
    }

    /**
     * Draw all text items to the screen
     */
    public void paint() {
        for (int i = 0; i < itemCount; i++) {
            // The outline sits 4 pixels outside the box on each side, matching getSpacing().
            if (i == selected) {
                graphics.setColorRgb(200,200,200);
                graphics.drawRectOutline(editors[i].posX - 4,
                        editors[i].posY - 4,
                        editors[i].boxWidth + 8,
                        editors[i].boxHeight + 8);
            }
            editors[i].draw();
        }
    }

    /**
     * Find a text editor that is not currently active
     * 
     * @return Index of an available text editor, -1 if none are available
     */
    public int findFreeItem() {
        for (int i = 0; i < itemCount; i++) {
            // Returns the first item whose isWithinRange() is false.
            if (editors[i].isWithinRange() == false) {
                return (i);
            }
        }

        return (-1);
    }

    /**
     * Handle a key event
     * 
     * @param key
     *            Key that was pressed
     * @return Id of the the text field with which the key was intended
     */
    public int handleKey(int key) {
        // Determine the key pressed
        switch (key) {
            case 15:
                // While the selected item is active and canPlayMusic() is false, key 17 goes to
                // the item instead of moving the selection.
                if (!display.canPlayMusic()) {
                    if (editors[selected].getActive()) {
                        editors[selected].handleKey(17);
                        break;
                    }
                }
                // Wraps backwards, so index 0 moves to the last item.
                selected = (selected - 1 == -1) ? itemCount - 1 : selected - 1;
                setSelected(selected);
                break;

            case 16:
                if (!display.canPlayMusic()) {
                    if (editors[selected].getActive()) {
                        editors[selected].handleKey(18);
                        break;
                    }
                }
                // Wraps forwards, so the last item moves to index 0.
                selected = (selected + 1) % itemCount;
                setSelected(selected);
                break;

            case 13:
                // Cycle-key items toggle active; others report their field type at once.
                if (editors[selected].getCycleKeys()) {
                    editors[selected].setActive(!editors[selected].getActive());
                } else {
                    return (editors[selected].getFieldType());
                }
                break;

            case 5:
                // The first key 5 only activates a cycle-key item; later presses go to it.
                if (editors[selected].getCycleKeys()) {
                    if (!editors[selected].getActive()) {
                        editors[selected].setActive(true);
                    } else {
                        editors[selected].handleKey(key);
                    }
                } else {
                    return (editors[selected].getFieldType());
                }
                break;

            case 14:
                if (editors[selected].getActive() == true) {
                    editors[selected].handleKey(key);
                } else {
                    // -1 tells the caller that key 14 reached no active item.
                    return (-1);
                }

                break;

            default:
                editors[selected].handleKey(key);
        }
        // A return of 0 means the key was consumed; it cannot be told apart from a field type of
        // 0.
        return (0);
    }

    /**
     * Spacing around each item
     */
    public int getSpacing() {
        return 4;
    }
}
