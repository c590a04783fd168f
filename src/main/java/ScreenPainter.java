import javax.microedition.lcdui.Graphics;

/**
 * Handles drawing operations to the device screen area.
 */
public final class ScreenPainter {
   public ScreenPainter(GameCanvas gameCanvas) {
      canvas = gameCanvas;
      screenWidth = canvas.getAreaWidth();
      // The screen height comes from the view height, but the default clip that bounds all clip
      // rectangles uses the content height.
      screenHeight = canvas.getViewHeight();
      
      color = 0;                            // Set drawing color to black
      background = 0x00FFFFFF;
      fullClip[0] = 0;
      fullClip[1] = 0;
      fullClip[2] = screenWidth;
      fullClip[3] = canvas.getViewHeight();
      defaultClip[0] = 0;                   // These are used as the desktop/window clipping area.
      defaultClip[1] = 0;
      defaultClip[2] = screenWidth;
      defaultClip[3] = canvas.getContentHeight(); // Save the height of the canvas content area.
   }
  
   public int getWidth()  { return screenWidth; }       
   public int getHeight() { return screenHeight; }

   public void drawImageClipped(TileSheet ts, int px, int py,
      int width, int height, int imageX, int imageY) {
      // Retrieve a list of clipping rectangles intersecting this image's region.
      if (collectClips(px, py, width, height)) {
         // Each collected rectangle is drawn separately, so only the areas marked for redraw are
         // touched.
         for (int i = clipRectCount - 1; i >= 0; i--)  {
            // The clip is trimmed to what is left of the image past imageX and imageY, so
            // neighbouring tiles never show.
            int imageWidth  = Math.min(ts.getImageWidth()  - imageX, clipRects[i][2]);
            int imageHeight = Math.min(ts.getImageHeight() - imageY, clipRects[i][3]);
            if (imageWidth > 0 && imageHeight > 0) {
               graphics.setClip(  // Use the current clipping rectangle
                  clipRects[i][0], 
                  clipRects[i][1], 
                  imageWidth,  // Set the image width clipping
                  imageHeight);// Set the image height clipping
               // Draw the portion of the image within the clipping rectangle
               graphics.drawImage(ts.image, px - imageX, py - imageY, Graphics.LEFT | Graphics.TOP);
               // Restores the content area clip for the next drawing call.
               graphics.setClip(0, 0, screenWidth, canvas.getContentHeight()); 
            }
         }
      }
   }
   
   public void drawImage(TileSheet ts, int px, int py) {
      drawImageClipped(ts, px, py, ts.getImageWidth(), ts.getImageHeight(), 0, 0);
   }

   public void drawImageCentered(TileSheet ts) {
      drawImageClipped(ts, (getWidth() - ts.getImageWidth()) >> 1, (canvas.getViewHeight() - ts.getImageHeight()) >> 1,
         ts.getImageWidth(), ts.getImageHeight(), 0, 0);
   }

   /** Draws a tile sheet image using the supplied grid coordinates. */
   public void drawTile(TileSheet ts, int px, int py, int col, int row) {
      // The source offset is col and row times the tile size; column 2 of 16 pixel tiles starts at
      // x 32.
      drawImageClipped(ts, px, py, ts.getTileWidth(), ts.getTileHeight(), col * ts.getTileWidth(), row * ts.getTileHeight());
   }

   /** 
   This method draws the number, which is an integer value that is made up of 
   number images in a tile sheet.
   @param ts      the tile set containing the number images.
   @param value   the numeric value to convert into a string for drawing.
   @param spaces  the minimum number of digits drawn.
   @param px      x coordinate locating where the output string is drawn.
   @param py      y coordinate locating where the output string is drawn.
   @param justify determines if the number is left (0), right (1) or center (2) justified. 
   */
   public void drawNumber(TileSheet ts, int value, int spaces, int px, int py, int justify) {
      int digits;
      if (value < 10000) {                        // 0 - 9999
         if (value < 100)                         // 0 - 99
            if (value < 10) digits = 1;           // 0 - 9
            else digits = 2;                      // 10 - 99
         else                                     // 100 - 9999
            if (value < 1000) digits = 3;         // 100 - 999
            else digits = 4;                      // 1000 - 9999
      } else {                                    // 10000 - 2147483647
         if (value < 1000000)                     // 10000 - 999999
            if (value < 100000)  digits = 5;      // 10000 - 99999
            else digits = 6;                      // 100000 - 999999         
         else                                     // 1000000 - 2147483647
            if (value < 100000000)  // 1000000 - 99999999
               if (value < 10000000) digits = 7;  // 1000000 - 9999999
               else digits = 8;                   // 10000000 - 99999999
            else                                  // 100000000 - 2147483647
               if (value < 1000000000) digits = 9;// 100000000 - 999999999
               else digits = 10;                  // 1000000000 - 2147483647
      }
      //------------------------------------------------------------------------------
      //              Handle drawing for left and center justified numbers
      //------------------------------------------------------------------------------
      int digitPlaces = Math.max(digits, spaces);
      // px becomes the x of the last digit. For value 42, spaces 4 and tileWidth 8, px moves right
      // by 27 and the digits 2, 4, 0, 0 are drawn leftward, so short values get leading zeros.
      if (justify == 0) px += (digitPlaces - 1) * (ts.tileWidth + 1);
      else if (justify == 2) px += ((digitPlaces - 1) * (ts.tileWidth + 1)) >> 1;

      // Digits are drawn from the least significant one, moving left.
      for (int i = 0; i < digitPlaces; i++) {
         // The source x is the digit times tileWidth, so the digit tiles must run 0 to 9 from the
         // left.
         drawImageClipped(ts, px, py, ts.tileWidth, ts.getImageHeight(), ts.tileWidth * (value % 10), 0);
         px -= (ts.tileWidth + 1);
         value /= 10;
      } // end of for
   }
  
   // ------------------------------------------------------------------------------
   // Method: fillRectClipped 
   // ------------------------------------------------------------------------------ 
   public void fillRectClipped(int px, int py, int rectWidth, int rectHeight) {
      if (collectClips(px, py, rectWidth, rectHeight)) {
         // The collected rectangles are already trimmed, so the clip only needs to cover the
         // content area.
         graphics.setClip(0, 0, screenWidth, canvas.getContentHeight());
         for (int i = clipRectCount - 1; i >= 0; i--) {
            graphics.fillRect(clipRects[i][0], clipRects[i][1], clipRects[i][2], clipRects[i][3]);
         }
      }
   }
   
   /**
      Calculates the 32 bit integer that defines a RGB color
      to be displayed. The alpha channel values assume the color is
      opaque.
      The RGB values range from 0 to 255, the three RGB values are
      concatenated aligned to byte boundaries.
      @param red the red channel mask value to be OR'ed with the
             32-bit color.
      @param green the green channel mask value to be OR'ed with the
             32-bit color.
      @param blue the blue channel mask value to be OR'ed with the
             32-bit color.
      @return the 32-bit color as integer.
      */
   
   public static int rgb(int red, int green, int blue) {
      // Channels are masked to 8 bits and no alpha is set: rgb(255, 128, 0) gives 0xFF8000.
      return ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
   }

   /** Extracts the red channel (0 - 255) of a color. */
   public static int red(int rgbMask) {
      // Masking after the shift ignores any bits above the red channel.
      return (rgbMask >> 16) & 0xFF;
   }
   public static int green(int rgbMask) {
      return (rgbMask >> 8) & 0xFF;
   }
   public static int blue(int rgbMask) {
      return rgbMask & 0xFF;
   }

   public void setColor(int pixelColor) {
      color = pixelColor;
      graphics.setColor(color);
   }
   public void setColorRgb(int r, int g, int b) {
      color = rgb(r, g, b);
      graphics.setColor(color);
   }
   public void setBackground(int bg) {
      background = bg;
   }
  
   // ------------------------------------------------------------------------------
   // Method: drawVerticalLine, vertical set of pixels
   // ------------------------------------------------------------------------------
   public void drawVerticalLine(int px, int py, int pHeight) {
      if (collectClips(px, py, 1, pHeight)) {
         graphics.setClip(0, 0, screenWidth, canvas.getContentHeight());
         for (int i = clipRectCount - 1; i >= 0; i--) {
            // The end point is inclusive, hence the - 1 on the length.
            graphics.drawLine(clipRects[i][0], clipRects[i][1], clipRects[i][0], 
               clipRects[i][1] + clipRects[i][3] - 1);
         }
      }
   }
   
   // ------------------------------------------------------------------------------
   // Method: drawHorizontalLine, horizontal set of pixels
   // ------------------------------------------------------------------------------
   public void drawHorizontalLine(int py, int px, int pWidth) {
      // This method takes y first, unlike drawVerticalLine.
      if (collectClips(px, py, pWidth, 1)) {
         graphics.setClip(0, 0, screenWidth, canvas.getContentHeight());
         for (int i = clipRectCount - 1; i >= 0; i--) {
            graphics.drawLine(clipRects[i][0], clipRects[i][1], clipRects[i][0] + clipRects[i][2] - 1, clipRects[i][1]);
         }
      }
   }   
   
   // ------------------------------------------------------------------------------
   // Method: drawRectOutline, line drawing rectangle
   // ------------------------------------------------------------------------------ 
   public void drawRectOutline(int px, int py, int width, int height) {
      drawVerticalLine(px, py, height);
      drawVerticalLine(px + width - 1, py, height);
      // drawHorizontalLine takes y before x.
      drawHorizontalLine(py, px, width);
      drawHorizontalLine(py + height - 1, px, width);
   }

   public void drawButton(int px, int py, int width, int height, int fgColor, boolean pressed) {
      int red = red(fgColor);
      int green = green(fgColor);
      int blue = blue(fgColor);
      // Shade channels are 1.5 times the base, capped at 255, and hilite channels are half the
      // base. A red of 200 gives a shade of 255 and a hilite of 100.
      int shadeRed = Math.min(255, red + (red >> 1));
      int shadeGreen = Math.min(255, green + (green >> 1));
      int shadeBlue = Math.min(255, blue + (blue >> 1));
      int hiliteRed = red >> 1;
      int hiliteGreen = green >> 1;
      int hiliteBlue = blue >> 1;
      int oldColor = color; // Save the current drawing color
      setColorRgb(red, green, blue);
      fillRectClipped(px + 1, py + 1, width - 2, height - 2);
      // Pressed swaps the two tones between the top-left and bottom-right edges.
      if (pressed) {   
         // Draw hilite lines on the top and left side 
         setColorRgb(hiliteRed, hiliteGreen, hiliteBlue);
         drawHorizontalLine(py, px, width - 1);
         drawVerticalLine(px, py, height - 1);
         // Draw shade lines on the bottom and right side
         setColorRgb(shadeRed, shadeGreen, shadeBlue);
         drawHorizontalLine(py + height - 1, px, width - 1);
         drawVerticalLine(px + width - 1, py, height - 1);
      } else {
         // Draw shade lines on the top and left side 
         setColorRgb(shadeRed, shadeGreen, shadeBlue);
         drawHorizontalLine(py, px, width - 1);
         drawVerticalLine(px, py, height - 1);
         // Draw hilite lines on the bottom and right side
         setColorRgb(hiliteRed, hiliteGreen, hiliteBlue);
         drawHorizontalLine(py + height - 1, px, width - 1);
         drawVerticalLine(px + width - 1, py, height - 1);
      }
      // Only the color field is restored; the graphics color is left at the last edge tone.
      color = oldColor;
   }
   
   // ------------------------------------------------------------------------------
   // Method: setGraphics, assign the graphics object. A null graphics object
   // empties the clip stack.
   // ------------------------------------------------------------------------------
   public void setGraphics(Graphics gc) { 
      // Dropping the graphics clears the redraw areas, so the next frame starts with an empty
      // stack.
      if (gc == null) stackDepth = 0;
      graphics = gc; 
   }
   public Graphics getGraphics() { return graphics; }

   //-----------------------------------------------------------------------------
   //                              Clipping Rectangle Methods
   // The clip stack holds the screen areas that need to be redrawn. Drawing
   // operations are limited to the parts that intersect these rectangles.
   //-----------------------------------------------------------------------------

   /** 
   Removes a clipping rectangle from the clip stack.
   * @param position - The location of the element in the stack to be removed.
    */
   private void removeClip(int position) {
      // Later entries shift down one slot and keep their order.
      for (int i = position; i < stackDepth - 1; i++) {
         clipStack[i][0] = clipStack[i + 1][0];
         clipStack[i][1] = clipStack[i + 1][1];
         clipStack[i][2] = clipStack[i + 1][2];
         clipStack[i][3] = clipStack[i + 1][3];
      }
      stackDepth--;
   }
   
   /** Places a new item on the stack. If the stack is full, the clip array is reset. */
   private void addClip(int[] clipRect) {
      // When the stack is full it collapses to the window rectangle. The new rectangle already
      // lies inside that area, so its area is still redrawn.
      if (stackDepth < MAX_STACK) {
         clipStack[stackDepth][0] = clipRect[0];
         clipStack[stackDepth][1] = clipRect[1];
         clipStack[stackDepth][2] = clipRect[2];
         clipStack[stackDepth][3] = clipRect[3];
         stackDepth++;
      } else {
         // Copy the default clipping rectangle to the stack
         clipStack[0][0] = defaultClip[0];
         clipStack[0][1] = defaultClip[1];
         clipStack[0][2] = defaultClip[2];
         clipStack[0][3] = defaultClip[3];
         stackDepth = 1;
      }
   }

   /**
    * Adds a rectangle to the clip stack. Determines if a new clip
    * will overlap with an existing clip rectangle. The new clip rectangle and any existing overlapping
    * clip rectangle will be combined into one larger rectangle.
    */
   public void setClipRect(int left, int top, int width, int height) {
      //-----------------------------------------------------------------------------
      //           Restrict the new clip to within the window's clipping rectangle
      //-----------------------------------------------------------------------------
      // Only add the new clipping rectangle if it was within the window's clipping rectangle.
      if (intersection(defaultClip, left, top, width, height, tempRect)) {
         // If the new rectangle intersects an existing rectangle in the clip stack, the
         // two rectangles are combined into one larger rectangle that contains both areas.
         for (int i = 0; i < stackDepth; i++) {
            // Edges are inclusive, so touching rectangles merge too: (0,0,10,10) and (10,0,5,10)
            // become (0,0,15,10).
            if (overlaps(clipStack[i], tempRect)) {
               int tempLeft = Math.min(clipStack[i][0], tempRect[0]);
               int tempTop  = Math.min(clipStack[i][1], tempRect[1]);
               int tempRight = Math.max(clipStack[i][0] + clipStack[i][2], tempRect[0] + tempRect[2]);
               int tempBottom = Math.max(clipStack[i][1] + clipStack[i][3], tempRect[1] + tempRect[3]);
               // Remove the old clip and then call this method to add the combined rectangle
               removeClip(i);
               // The merged rectangle is checked again against the rest, so entries added here
               // never overlap or touch. Each merge removes one entry, which ends the recursion.
               setClipRect(tempLeft, tempTop, tempRight - tempLeft, tempBottom - tempTop);
               return;
            }
         }
         // If we reached this point, no intersection was found so add the result to the stack.
         addClip(tempRect);
      }
   }
   
   //-----------------------------------------------------------------------------
   //                             Clipping Calculations
   // The following methods are used for the sole purpose of clipping rectangles.
   // They have no bearing on specific drawings other then calculating the
   // intersection of one rectangle with another.
   //-----------------------------------------------------------------------------
   public boolean intersects(int[] rect1, int left, int top, int width, int height) {
      // Touching edges count as intersecting here; intersection below also requires a positive
      // area.
      return (left <= rect1[0] + rect1[2] && rect1[0] <= left + width && top <= rect1[1] +
         rect1[3] && rect1[1] <= top + height);
   }
   public boolean overlaps(int[] rect1, int[] intersectRect) {
      return ((intersectRect[0] <= rect1[0] + rect1[2]) && (rect1[0] <= intersectRect[0] +
         intersectRect[2]) && (intersectRect[1] <= rect1[1] + rect1[3]) && (rect1[1] <=
         intersectRect[1] + intersectRect[3]));
   }
   public boolean intersection(int[] rect1, int left, int top, int width, int height, int[] results) {
      results[0] = Math.max(rect1[0], left);
      // Width and height may come out zero or negative. The results are written even when false is
      // returned.
      results[2] = Math.min(rect1[0] + rect1[2], left + width) - results[0];
      results[1] = Math.max(rect1[1], top);
      results[3] = Math.min(rect1[1] + rect1[3], top + height) - results[1];
      return (results[3] > 0 && results[2] > 0);
   }
   public boolean collectClips(int px, int py, int rWidth, int rHeight) {
      // Entries added by setClipRect do not overlap, so the collected pieces never cover a pixel
      // twice.
      clipRectCount = 0;
      // Loop through the stack looking for intersections
      // with the clip stack rectangles.
      for (int i = stackDepth - 1; i >= 0; i--)  {
         // Is there a clipRect intersection?
         if (intersects(clipStack[i], px, py, rWidth, rHeight)) {
            // Test the actual pixel locations to find the corresponding
            // location within the intersected clipping rectangle.
            if (intersection(clipStack[i], px, py, rWidth, rHeight, tempRect)) {
               clipRects[clipRectCount][0] = tempRect[0];
               clipRects[clipRectCount][1] = tempRect[1];
               clipRects[clipRectCount][2] = tempRect[2];
               clipRects[clipRectCount][3] = tempRect[3];
               clipRectCount++;               
            }
         }
      }
      return clipRectCount > 0;
   }
   
   // ------------------------------------------------------------------------------
   // Method: drawScrollBar - Vertical scroll bar
   // ------------------------------------------------------------------------------
   public void drawScrollBar(int originX, int originY, int width, int height, int itemCount,
      int pageSize, int topIndex, int pageTrackColor, int thumbColor) {
      // Callers must pass an itemCount greater than pageSize, or stepSize divides by zero. Menu
      // only draws the bar in that case.
      int thumbHeight = pageSize * height / itemCount;
      // Don't let the thumb drop below a minimum size.
      if (thumbHeight < 3) thumbHeight = 3;
      // Use 10 bit fixed point to maintain accurate calculations as the page size gets small.
      int stepSize = ((height - thumbHeight) << 10) / (itemCount - pageSize);
      int thumbY;
      // Scroll to the bottom?
      if (topIndex + pageSize >= itemCount) thumbY = originY + height - thumbHeight;
      else thumbY = originY + ((stepSize * topIndex) >> 10);
      // Draw the scroll bar page outline.
      setColor(pageTrackColor);
      drawRectOutline(originX, originY, width + 1, height);
      // Fill the thumb inside the border.
      setColor(thumbColor);
      // The thumb is inset one pixel inside the outline.
      fillRectClipped(originX + 1, thumbY + 1, width - 1, thumbHeight - 2);
   }

   //----------------------------------------------------------------------------------
   //            Private Data
   //----------------------------------------------------------------------------------
   private int                   screenWidth;
   private int                   screenHeight;
   
   private int[]                 fullClip = new int[4];    // Contains full screen clipping dimensions
   private int[]                 defaultClip = new int[4]; // Contains desktop/window clipping dims
   private int[]                 tempRect = new int[4];    // Used by functions for temporary results
   private int                   color;   // Current drawing color. Set to black by default.
   private int                   background; 
   private GameCanvas            canvas;
   public Graphics               graphics; // This is the midp graphics DC used for all drawing operations

   //-----------------------------------------------------------------------------
   //     Clipping rectangle related items: the clip stack and the clipping
   //     rectangles collected for the current drawing operation.
   //-----------------------------------------------------------------------------
   public static final int   MAX_STACK         = 32;
   /**
    * These are static, so all painters share one clip stack.
    */
   public static int[][]     clipStack         = new int[MAX_STACK][4];
   public static int         stackDepth        = 0;  // Stack size
   /**
    * Sized to MAX_STACK, so there is room for one piece per stack entry.
    */
   private static int[][]    clipRects         = new int[MAX_STACK][4];
   private static int        clipRectCount     = 0;
}
