/*
 * Loads twelve 12x12 maps from the /res/maps resource and turns the chosen one into a playable
 * grid. nextLevel and resetLevel both end in buildObjects. buildObjects moves diamonds and rocks
 * out of the raw map values into parallel object arrays and writes each object's index back into
 * its cell, and it moves monsters into the monster arrays. It then builds a LevelRenderer that
 * draws from the same cells array. After that, setCell keeps the grid and its drawn image in step,
 * and scrollTo moves the visible window over the map.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Level 
{
   public int width;
   public int height;
   public int pixelWidth;
   public int pixelHeight;      
   /**
    * After buildObjects, 0 is empty, 1 is dirt and any value of 2 or more is an index into the
    * object arrays; before it, cells hold raw map values.
    */
   public int[] cells;   
   /**
    * Raw map values as loaded; resetLevel copies from here, so buildObjects can run again on
    * untranslated values.
    */
   public int[] originalCells;
   public int initialMonsters;
   /**
    * Diamonds plus rocks plus the spare slots, as counted by loadLevel.
    */
   public int totalObjects;
   public int monsterCount;   
   public short[] monsterFrame;   
   public byte[] monsterDirection;   
   public short[] monsterX;
   public short[] monsterY;   
   public short[] monsterSpeed;   
   public boolean[] monsterAlive;
   public long[] monsterTimer;      
   public Sprite monsterSprite;
   public int diamondCount;   
   public byte[] levelData;
   /**
    * Object ids start at this value, so an object index stored in a cell never equals 0 (empty) or
    * 1 (dirt).
    */
   public static int spareSlots = 2;
   public static int emptyTile = 0;
   public static int unsetValue = -1;
   public static int errorValue = -2;
   public static int exitValue = -3;
   public static int doorValue = -4;
   public static int dirtValue = 1;
   public static int diamondValue = 2;
   public static int rockValue = 3;

   public static int sentinelValue = -9;   
  
   public int viewX;
   public int viewY;      
   public InputStream levelStream;
   
   public short[] objectX;
   public short[] objectY;
   public byte[] objectMove;
   public byte[] objectType;   

   public boolean[] objectActive;   
   public int objectCount;
   public LevelRenderer renderer;
   /**
    * Indexed by cell type: 0 empty, 1 dirt, 2 diamond, 3 rock, the same numbers as the static
    * values below.
    */
   public Sprite[] tileSprites = new Sprite[4];
	public short[][] levels;
	public int levelIndex;
	
	public int getLevelCount() {
		return levels.length;
	}

   public Level()
   {
   	                  
      tileSprites[0] = Resources.getSprite("tile_empty.kspr");
      tileSprites[1] = Resources.getSprite("tile_dirt0.kspr");
      tileSprites[2] = Resources.getSprite("tile_diamond.kspr");
      tileSprites[3] = Resources.getSprite("tile_rocks.kspr");                                 
      monsterSprite = Resources.getSprite("monster.kspr");
      
      // Init levels
      levels = readMaps();
   }

   /**
    * Reads the 12 maps of /res/maps; GameMap reads them through here too.
    */
   public static short[][] readMaps()
   {
      short[][] levels = null;
      try {	    	  
    	  // Twelve maps of 144 cells each; every map takes 146 bytes of the stream, the two header
    	  // bytes plus one byte per cell.
    	  levels = new short[12][12*12];
    	  String resource = "/res/maps";
    	  DataInputStream dis = new DataInputStream(resource.getClass().getResourceAsStream(resource)); 
    	  
    	  int map = 0;
    	  for (map = 0; map < 12; map++) {
    		  // Skip the two header bytes of each map
    		  dis.read();		  
    		  dis.read();		  
    		  for (int x = 0; x < (12*12); x++) {	    	
    			  // read returns one unsigned byte (0 to 255), or -1 once the stream is exhausted.
    			  levels[map][x] = (short) dis.read();
    		  }
    	  }
    	  dis.close();
          
      } catch (Exception e) {
          System.out.println("b " + e);
      }
      return levels;
   }
   
   public int getCell(int x, int y)
   {
      if (x < 0 || y < 0 || x > width - 1 || y > height - 1)
      {
         // Off-grid reads give -1, which getCellType passes through unchanged because it is not
         // above 1.
         return -1;
      }
      else
      {
         return cells[x + width * y];
      }
   }
   
   public int getCellType(int x, int y)
   {
   	int c = getCell(x, y);
   	// Values of 100 or more are returned untranslated; only 2 to 99 are looked up as object ids.
   	if (c >= 100) {
   		return c;
   	} else if (c > 1) {
   		// For example, a cell holding 5 refers to object slot 5, and objectType[5] gives 2 for a
   		// diamond or 3 for a rock.
   		c = objectType[c]; // translate id to type   		
   	}
   	
   	return c; // return type
   }
   
   public void setCell(int x, int y, int value)
   {
      if (x < 0 || y < 0 || x > width - 1 || y > height - 1)
      {
         return;
      }
      else
      {
         cells[x + width * y] = value;
         // Repaints just this cell in the renderer's cached image, so the renderer must already
         // exist (buildObjects creates it).
         this.renderer.drawCell(x, y, value);
      }
   }
   
   public void resetLevel() {
   	this.monsterCount = this.initialMonsters;
      objectCount = totalObjects;   	
      // A fresh copy is made so that originalCells stays unchanged for the next reset.
      cells = new int[originalCells.length];
      for (int i = 0; i < cells.length; i++) {
         cells[i] = originalCells[i];
      }
      buildObjects();      
   }
   
   /**
    * Both counters only grow here, so callers must zero objectCount and monsterCount first, as
    * nextLevel does.
    */
   private void loadLevel(int level)
   {
      try 
      {                    
         this.width = 12;
         this.height = 12;
         cells = new int[width * height];       
         originalCells = new int[width * height];
                  
         for (int i = 0; i<(width*height); i++) {    	 
             short s = levels[level][i];
             // Map value 4 marks a monster; diamonds and rocks each need an object slot.
             if (s == diamondValue || s == rockValue) {
               objectCount++;    	     		 
             } else if (s == 4) {
                this.monsterCount++;    	     		 
             }
             cells[i] = s;
             originalCells[i] = s;
          }
         
         // Adds the reserved slots 0 and 1, which buildObjects leaves unused, so that the last
         // object index still fits.
         this.objectCount += spareSlots;
         this.totalObjects = this.objectCount;
         this.initialMonsters = this.monsterCount;
      }
      catch (Exception e) {
          System.out.println("b " + e);
       }
   }
    
   /**
    * Needs objectCount and monsterCount to match the current cells, and every cell must still hold
    * raw map values. Replaces all object and monster arrays.
    */
   private void buildObjects()
   {
      objectX = new short[objectCount];
      objectY = new short[objectCount];
      objectMove = new byte[objectCount];
      objectType = new byte[objectCount];      
      objectActive = new boolean[objectCount];
      
      for (int i=0; i<objectCount; i++) {
         objectActive[i] = true;
      }
      
      this.monsterX = new short[monsterCount];
      this.monsterY = new short[monsterCount];      
      this.monsterDirection = new byte[monsterCount];      
      this.monsterFrame = new short[monsterCount];
      this.monsterSpeed = new short[monsterCount];
      this.monsterAlive = new boolean[monsterCount];      
      for (int i=0; i<monsterCount; i++) {
      	monsterAlive[i] = true;
      }
      this.monsterTimer = new long[monsterCount];

      
      int cellIndex = 0;
      // Starting at 2 means a map with 3 diamonds and 1 rock fills slots 2 to 5 of arrays sized 6.
      int objectIndex = spareSlots;
      int monsterIndex = 0;
      diamondCount = 0;
      
      Random rand = new Random();
      rand.setSeed(System.currentTimeMillis());      
      
      // collect initial object positions 
      for (int j=0; j<this.height; j++)
      {
         for (int i=0; i<this.width; i++)
         {
            int objectType = cells[cellIndex];
            if (objectType == diamondValue)
            {                              
            	
               // Pixel position is cell times 16: column 3, row 7 gives (48, 112).
               objectX[objectIndex] = (short) (i << 4);
               objectY[objectIndex] = (short) (j << 4);
               this.objectType[objectIndex] = (byte) diamondValue;
               objectMove[objectIndex] = -1;
               // The cell now holds the object's id, not its type; getCellType and the renderer
               // translate it back through objectType.
               cells[cellIndex] = objectIndex;
                              
               objectIndex++;
               diamondCount++;
            }
            else if (objectType == rockValue)
            {
               objectX[objectIndex] = (short) (i << 4);
               objectY[objectIndex] = (short) (j << 4);
               this.objectType[objectIndex] = (byte) rockValue;
               objectMove[objectIndex] = -1;
               cells[cellIndex] = objectIndex;
               
               objectIndex++;
            } 
         	else if (objectType == 4) { // monster					           
         		monsterX[monsterIndex] = (short) (i << 4);
         		monsterY[monsterIndex] = (short) (j << 4);
         		monsterDirection[monsterIndex] = 0;
         		// Monsters are not part of the grid; their cell becomes empty and only the monster
         		// arrays track them.
         		cells[cellIndex] = emptyTile;
         		monsterIndex++;
         	}
            
            cellIndex++;
         }
      }

      // Built last, because its redraw reads the translated cells and objectType that the loop
      // above just filled.
      this.renderer = new LevelRenderer(this.tileSprites, this, this.width, this.height);
   }
   
   public void nextLevel()
   {
      this.viewX = 0;
      this.viewY = 0;            
   	// Zeroed because loadLevel only adds to these counters.
   	this.objectCount = 0;
   	this.monsterCount = 0;
   	
      // configure next level
      loadLevel(levelIndex);
      
      // 12 cells times 16 pixels gives a 192-pixel map in each direction.
      this.pixelWidth = this.width << 4;
      this.pixelHeight = this.height << 4;
            
      // Advanced after loading, so the first call loads map 0.
      levelIndex++;
      
      buildObjects();
   }
   
   public void render(DirectGraphics g2D, Graphics g)
   {                        
      renderer.paint(g);      
   }
   
   public void scrollTo(int x, int y)
   {
   	// (0, 0) is a request to reset the view to the top-left corner; the half-screen rule below
   	// would leave the old offset in place instead.
   	if (x == 0 && y == 0) {
         this.viewX = 0;
         this.viewY = 0;    		
         renderer.setScroll(this.viewX, this.viewY);
         return;
   	}
   	
      // The view follows a point only once it passes the middle of the screen; otherwise viewY
      // keeps its previous value.
      if (y > Resources.screenHeight >> 1) 
      {
         this.viewY = y - (Resources.screenHeight >> 1);
      }
      
      if (x > Resources.screenWidth >> 1) 
      {
         this.viewX = x - (Resources.screenWidth >> 1);
      }
      
      // range limits    
      if (this.viewX > (this.pixelWidth - Resources.screenWidth))
      {
         this.viewX = (this.pixelWidth - Resources.screenWidth);
      }
      if (this.viewY > (this.pixelHeight - Resources.screenHeight))
      {
         this.viewY = (this.pixelHeight - Resources.screenHeight);
      }
                  
      renderer.setScroll(this.viewX, this.viewY);
   }   
}
