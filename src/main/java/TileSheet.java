import javax.microedition.lcdui.Image;

public class TileSheet {
   
		
   public TileSheet() {
      image = null;
   }

   //----------------------------------------------------------------------------------
   //            Public Methods
   //----------------------------------------------------------------------------------
   public int   getImageWidth() { return imageWidth;  }
   public int   getImageHeight(){ return imageHeight; }
   public int   getTileWidth()  { return tileWidth;   }
   public int   getTileHeight() { return tileHeight;  }
   public int   getColumns()    { return columns;     }

   public void release() {
      // Only the image is dropped; the sizes and the grid stay as they were.
      if (image != null) image = null; 
   }
	
   /**
    * Loads a tile set from the application's resources. Uses the name provided to locate the
    * image and load it.
    * Returns 0 on success, 3 if the image could not be loaded.
    */
   public int load(String filename) {
      // A sheet that already holds an image returns success without loading, even for a different
      // filename. Call release first to reload.
      if (image != null) return 0;

      // The result stays 3 when createImage throws or gives an empty image. In that case the sizes
      // keep their earlier values.
      int result = 3;
      try {
         image = Image.createImage(filename);
         // A zero width image is considered to be invalid.
         if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
            imageWidth  = image.getWidth();   // Assume no grid  
            imageHeight = image.getHeight();
            tileWidth   = imageWidth;
            tileHeight  = imageHeight;
            result = 0;
         }
      } catch (Exception e) {}
      return result;  
   }  
	
   /** Determines how the tile set is sub-divided into tiles. */
   public void setGrid(int columns, int rows) {
      this.columns = columns;
      this.rows = rows;
      // Calculate the tile width.
      if (columns > 0) tileWidth = imageWidth / columns;
      else tileWidth = imageWidth;
      // Calculate the tile height
      if (rows > 0) tileHeight = imageHeight / rows;
      else tileHeight = imageHeight;

      // Integer division drops remainders. A 100 pixel wide image split into 3 columns gives 33
      // pixel tiles, and 99 != 100, so the warning prints.
      if ((columns > 0 && columns * tileWidth != imageWidth) || (rows > 0 && rows * tileHeight != imageHeight))  {
         System.out.println("Warning - Tile dimensions don't match image dimensions.");
      }
   }

   //----------------------------------------------------------------------------------
   //            Public Members
   //----------------------------------------------------------------------------------
   public int    imageWidth;  // This is the width of the image file.
   public int    imageHeight; // This is the height of the image file.
   public int    tileWidth;   // This is the width that each tile is being sub-divided into.
   public int    tileHeight;  // This is the height that each tile is being sub-divided into.
   public int    columns = 0; // Number of columns for the tile grid.
   public int    rows = 0;    // Number of rows for the tile grid.
   public Image  image;       // This is the image loaded from the application's resources dir.
}
