import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainMidlet extends MIDlet {
   
   public void startApp() {
      // After pauseApp the platform calls startApp again: the same game goes on.
      if (canvas != null) {
         canvas.startGame();
         return;
      }
      System.out.println("123");
      // The canvas must exist before the ScreenPainter, whose constructor reads the canvas sizes.
      canvas   = new GameCanvas(this);           // Create and size a game canvas
      renderer = new ScreenPainter(canvas);      // Create a rendering object
      canvas.setScreen(renderer); 

      Display display = Display.getDisplay(this);
      display.setCurrent(canvas);                // Display this midlet - GameCanvas child
      System.out.println("345");
      random = new Random();                     // Create a random number generator
      // Seeded before startGame, so nextRandom works from the first update.
      random.setSeed(System.currentTimeMillis());
      canvas.startGame();
   }
   
   /** 
   Called at the beginning of a phone call, or when the application is manually paused by 
   the user on a cell phone / device.
   */
   public void pauseApp() {
      canvas.pauseGame();                
   }
   
   public void destroyApp(boolean unconditional) { 
      canvas.requestQuit();
   }
   
   public void quit() {
      // destroyApp only asks the canvas to quit; notifyDestroyed then tells the platform the
      // MIDlet is finished.
      destroyApp(true);                
      notifyDestroyed();      
   }
   
    /** 
      Saves the supplied byte array into the 'prefs' record store. If the
      write fails, the failure is ignored.
      @param buffer is an byte[] array containing the persistent memory
      to be saved to the record store.
      */      
   public static void saveData(byte[] buffer) {
      RecordStore rs = null;
      try {
         // Passing true creates the store if it does not exist yet.
         rs = RecordStore.openRecordStore("prefs", true);
         if (rs.getNumRecords() > 0) {
            // Record ID 1 is the first record added to a fresh store, so the prefs always live in
            // that one record.
            rs.setRecord(1, buffer, 0 , buffer.length);
         } else {
            rs.addRecord(buffer, 0 , buffer.length);
         }         
         rs.closeRecordStore(); 
      } catch (Exception e) {
         try {
            rs.closeRecordStore();
         } catch (Exception closeFailed) {
         }
      }   
   }
   
   /** 
       Loads persistent memory from the 'prefs' record store.
       @return A byte[] array containing all the persistent memory contents, 
       previously saved by a call to saveData. If the store was not found, or 
       empty, a null value is returned.
        */
   public static byte[] loadData() {
      try {
         byte[] prefs = null;
         RecordStore rs = RecordStore.openRecordStore("prefs", true);
         // Any RecordStore failure goes to the catch and also yields null.
         if (rs.getNumRecords() > 0) prefs = rs.getRecord(1);
         rs.closeRecordStore(); 
         return prefs;
      } catch(Exception e) { 
      }
      return null;
   }
   
   //-----------------------------------------------------------------------------
   //                        Stack Methods
   //-----------------------------------------------------------------------------
   public int peek(int position)
   {
      // Position 0 is the top of the stack. Positions past stackTop give -1.
      if (position <= stackTop) return valueStack[stackTop - position];
      else return -1;
   }  
   
   public void replaceTop(int newValue)
   {
      int oldValue = valueStack[stackTop];
      valueStack[stackTop] = newValue;
      onStackChanged(oldValue);
      onValueChanged(newValue, oldValue);
   }
   
   /** Places a new item on the stack if we haven't reached the maximum limit. */
   public void push(int newValue)
   {
      int oldValue = valueStack[stackTop];
      // At the limit the value is dropped, stackTop stays at MAX_STACK - 1 (31) and no listener
      // is told.
      if (stackTop < MAX_STACK - 1) {
         valueStack[++stackTop] = newValue;
         onValueChanged(newValue, oldValue);
      }
   }

   /** Removes the top item from the stack. */
   public void pop()
   {
      // Slot 0 is never popped, so the stack always keeps one value.
      if (stackTop > 0)
      {
         int oldValue = valueStack[stackTop];
         stackTop--;
         onStackChanged(oldValue);
         onValueChanged(valueStack[stackTop], oldValue);
      }
   }
   
   //-----------------------------------------------------------------------------
   //                                 Random Methods
   //-----------------------------------------------------------------------------
   /** 
   Gets a random number between 0 and valueMax - 1.  To use this
   method, an instance of a Random object must first be created and 
   given a seed value.
   @param valueMax The maximum value + 1 the number will range from.
   @return int A random number.
   */
   public int nextRandom(int valueMax) {
      // The mod function does not work well for negative numbers.
      return Math.abs(random.nextInt()) % valueMax;
   }
   /** Add your application initialization code here. */
   public void onCreate() {
   }

   /** Add code to call when your program is visible. */
   public void onShow() {}
   /** Add code to call when your program is hidden. */
   public void onHide()   {}
   /** Add code to call when the program resumes after a pause. */
   public void onResume() {}
   /** Add code to handle a key released this frame. */
   public boolean onKeyReleased(int keyCode) { return true; }
   /** Add your game logic here; deltaMs is the time since the last frame. */
   public void onTick(int deltaMs)  {}
   public void onPaint() { }                 // Add code to draw the screen.
   public void onStageLoaded(AssetLoader assetLoader, int stage) {}
   public void onValueChanged(int newValue, int oldValue) {}
   public void onStackChanged(int oldValue) {}
   
   public static ScreenPainter renderer;           // This is the object used to draw everything to the screen
   public static GameCanvas    canvas;             // Main canvas for the game
   private static Random       random;             // Random number generator   
   public static final int    MAX_STACK = 32;       
   /**
    * These are static, so every instance shares one stack and one stackTop, which starts at 0.
    */
   private static int[]       valueStack = new int[MAX_STACK];
   private static int         stackTop;
}
