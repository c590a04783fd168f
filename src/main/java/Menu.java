/**
 * Keeps a scrollable list of labeled items, each with an optional icon, and draws it through a
 * ScreenPainter and a TextRenderer. initialize must run first: it allocates fixed-capacity arrays
 * and sets the page size from the font height. addItem then widens the box to fit each label.
 * handleKey and setSelectedIndex move the selection and the first shown row (topIndex), and
 * register the menu area on the painter's clip stack. paint draws the highlight, the rows from
 * topIndex onward and, when the items exceed one page, a scroll bar.
 */
public final class Menu
{
  public int initialize(int maxItems, TextRenderer textRenderer,
    int px, int py, int pWidth, int pHeight, ScreenPainter screenPainter)
  {
    // Returns 1 and allocates nothing on a non-positive capacity or a null font; returns 0 on
    // success.
    if (maxItems <= 0 || textRenderer == null)
    {
      return 1;
    }
    itemIds = new int[maxItems];
    labels = new String[maxItems];
    icons = new TileSheet[maxItems];
    width = pWidth;
    height = pHeight;
    contentHeight = pHeight;
    font = textRenderer;
    // One pixel is added between rows.
    rowHeight = textRenderer.getTotalHeight() + 1;
    itemCount = maxItems;
    layout();
    originX = px;
    originY = py;
    itemCount = 0;
    selectedIndex = 0;
    topIndex = 0;
    padding = 4;
    painter = screenPainter;
    return 0;
  }
  /**
   * Fits as many whole rows as contentHeight holds, with a minimum of one, and snaps height to
   * that many rows, e.g. contentHeight 100 and rowHeight 12 give pageSize 8 and height 96.
   */
  private void layout()
  {
    if (contentHeight <= rowHeight)
    {
      pageSize = 1;
    }
    else
    {
      pageSize = contentHeight / rowHeight;
    }
    height = rowHeight * pageSize;
  }
  public int addItem(String label, int id, TileSheet icon)
  {
    // Returns 1 once capacity is reached; the item is dropped.
    if (itemCount >= itemIds.length)
    {
      return 1;
    }
    itemIds[itemCount] = id;
    labels[itemCount] = label;
    icons[itemCount] = icon;
    itemCount++;
    // This is true only when the item just added is the first one past a page, so the scroll bar's
    // width is added once.
    if (itemCount - 1 == pageSize)
    {
      width += padding + 1;
    }
    int textWidth = font.getTextWidth(label) + 5;
    if (icon != null)
    {
      textWidth += icon.getImageWidth() + 3;
      // A taller icon raises the row height for every row, so the page size is recomputed and may
      // shrink.
      rowHeight = Math.max(rowHeight, icon.getImageHeight());
      layout();
    }
    if (itemCount > pageSize)
    {
      textWidth += padding + 1;
    }
    if (textWidth > width)
    {
      width = textWidth;
    }
    visibleCount = pageSize;
    return 0;
  }
  public int handleKey(int keyCode)
  {
    // Returns -2 for keys it doesn't handle, -1 after up or down, and the item's id for fire or
    // enter.
    int itemId = -2;
    int oldIndex = selectedIndex;
    switch (keyCode)
    {
      case KEY_UP:
      case KEY_UP_ARROW:
        if (selectedIndex > 0)
        {
          selectedIndex--;
          if (topIndex > selectedIndex)
          {
            topIndex = selectedIndex;
          }
        }
        else if (wrapAround)
        {
          selectedIndex = itemCount - 1;
          // Wrapping to the bottom scrolls so the last page is full, e.g. 10 items and 4 visible
          // give topIndex 6.
          topIndex = itemCount - visibleCount;
          if (topIndex < 0)
          {
            topIndex = 0;
          }
        }
        visibleCount = pageSize;
        itemId = -1;
        break;
      case KEY_DOWN:
      case KEY_DOWN_ARROW:
        if (selectedIndex < itemCount - 1)
        {
          selectedIndex++;
          // Scrolls just far enough that the new selection is the last visible row.
          if (topIndex + visibleCount <= selectedIndex)
          {
            topIndex = selectedIndex - visibleCount + 1;
          }
          if (topIndex == 1 && visibleCount < pageSize)
          {
            topIndex++;
          }
        }
        else if (wrapAround)
        {
          topIndex = 0;
          selectedIndex = 0;
        }
        visibleCount = pageSize;
        itemId = -1;
        break;
      case KEY_FIRE:
      case KEY_ENTER:
        itemId = itemIds[selectedIndex];
        break;
    }
    // Only a changed selection adds the menu area to the painter's clip stack.
    if (oldIndex != selectedIndex)
    {
      repaint();
    }
    return itemId;
  }
  public void paint()
  {
    int textHOffset = 2;
    int centerX = 0;
    int iconWidth = 0;     // Total icon width including spacing.
    int iconX = 0;
    int iconYOffset = 0;
    int textYOffset = 1;  // Vertical offset of the highlight and scroll bar.
    int y = originY;
    if (alignment == 2)   // centered
    {
      centerX = width >> 1;
      textHOffset = 0;
    }
    else if (alignment == 1)   // right aligned
    {
      centerX = width;
      textHOffset = -2;
    }
    // Only the first item that has an icon sets the icon column and the text offset used for every
    // row.
    for (int i = 0; i < itemCount; i++)   // Find the first icon for calculating offsets
    {
      if (icons[i] == null)
      {
        continue;
      }
      if (alignment == 0)   // left aligned
      {
        iconX = originX;
        iconWidth += icons[i].getImageWidth() + 2;
      }
      else if (alignment == 1)
      {
        iconX = originX - icons[i].getImageWidth();
        iconWidth = (icons[i].getImageWidth() + 2) * -1;
      }
      else if (alignment == 2)
      {
        iconX = originX + centerX - (icons[i].getImageWidth() >> 1);
        iconWidth += (icons[i].getImageWidth() >> 1) + 2;
      }
      break;
    }
    // Since layout sets height to pageSize rows, this is 0 unless height was changed after layout.
    int spacing = (height - (pageSize * rowHeight)) / pageSize;
    if (spacing < 0)
    {
      spacing = 0;
    }
    // Fill the highlight behind the selected item.
    painter.setColor(highlightColor);
    // When the scroll bar is shown, the highlight stops short of it by padding + 1.
    painter.fillRectClipped(originX + iconWidth,
      y + (rowHeight + spacing) * (selectedIndex - topIndex) + textYOffset - 2,
      width - iconWidth - ((itemCount > pageSize) ? (padding + 1) : 0),
      rowHeight);
    int oldColor = font.color;
    y++;
     for (int i = topIndex; i < topIndex + visibleCount && i < itemCount; i++)
     {
      if (i == selectedIndex)
      {
        font.color = selectedTextColor;
      }
      else
      {
        font.color = textColor;
      }
      if (icons[i] != null)
      {
        iconYOffset = 0;
        painter.drawImage(icons[i], iconX, y);
        if (icons[i].getImageHeight() > font.getTotalHeight())
        {
          // Centers a taller icon's text vertically, e.g. icon 16 and font 10 give an offset of 3.
          iconYOffset = (icons[i].getImageHeight() - font.getTotalHeight()) >> 1;
        }
        font.drawText(painter, labels[i], originX + iconWidth + 1 + textHOffset +
          centerX, y + iconYOffset, alignment);
      }
      else
      {
        font.drawText(painter, labels[i], originX + textHOffset + centerX, y, alignment);
      }
      y += (rowHeight + spacing);
    }
    if (itemCount > pageSize)
    {
      painter.drawScrollBar(originX + width - padding, originY + textYOffset, padding, height -
        textYOffset, itemCount, pageSize, topIndex, scrollTrackColor, scrollThumbColor);
    }
    // Restores the font color changed per row, since the font object is shared.
    font.color = oldColor;
  }
  /**
   * Draws nothing; it only adds the menu bounds to the painter's clip stack so a later paint
   * covers them.
   */
  private void repaint()
  {
    painter.setClipRect(originX, originY, width, height);
  }
  public void setSelectedIndex(int index)
  {
    if (index < itemCount)
    {
      // An index outside the current page becomes the top row.
      if (index - topIndex >= pageSize || index < topIndex)
      {
        topIndex = index;
      }
      // Pulls the window back so the last page stays full, e.g. 10 items, pageSize 4, index 8 move
      // topIndex from 8 to 6.
      if (index + pageSize > itemCount)
      {
        topIndex = itemCount - pageSize;
        if (topIndex < 0)
        {
          topIndex = 0;
        }
      }
      selectedIndex = index;
      visibleCount = pageSize;
      repaint();
    }
  }
  public int getSelectedIndex()
  {
    return selectedIndex;
  }
  public int getTopIndex()
  {
    return topIndex;
  }
  public void setTopIndex(int start)
  {
    // Stored without bounds checks; paint starts drawing from this row as given.
    topIndex = start;
  }
  public void setPosition(int x, int y)
  {
    originX = x;
    originY = y;
  }
  public void center()
  {
    // Halving the free space on each axis centers the menu on the painter's screen.
    setPosition(((painter.getWidth() - width) >> 1), ((painter.getHeight() - height) >> 1));
  }
  public int pageSize;
  public int originX;
  public int originY;
  public int width;
  public int height;
  public int padding;
  // Usually the height of the containing window or is set to the total menu height.
  // Used to break the menu into pages.
  public int contentHeight;
  public int itemCount;
  public int highlightColor = 0x00ffff00;
  public int textColor = 0x00ffffff;
  public int selectedTextColor = 0;
  public int scrollTrackColor = 0;
  public int scrollThumbColor = 0x00ffff00;
  /**
   * 0 is left, 1 is right and 2 is centered, as read by paint.
   */
  public int alignment;
  /**
   * Number of rows paint draws from topIndex; it is reset to pageSize by addItem, handleKey and
   * setSelectedIndex.
   */
  private int visibleCount;
  // If true, selecting the last item and pressing the down key causes the menu to wrap to the
  // first item.
  public boolean wrapAround = true;
  private ScreenPainter painter;
  private TextRenderer  font;
  private int[]         itemIds;
  private String[]      labels;
  private TileSheet[]   icons;
  private int           selectedIndex;
  private int           topIndex;         // First item to show in the menu
  private int           rowHeight;
  private static final int KEY_DOWN = 8;
  private static final int KEY_UP = 2;
  private static final int KEY_UP_ARROW = 15;
  private static final int KEY_DOWN_ARROW = 16;
  private static final int KEY_FIRE = 5;
  private static final int KEY_ENTER = 13;
}
