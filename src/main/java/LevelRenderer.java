/*
 * Draws a level's tile grid into four cached quadrant images and blits them to the screen with the
 * current scroll offset. redraw paints every cell once, drawCell repaints a single cell when
 * Level.setCell changes it, and paint copies the four images at offsets shifted by the scroll set
 * through setScroll. Object ids stored in cells are turned into tile types through the level's
 * objectType array before the matching tile sprite is chosen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelRenderer
{
   public Sprite[] tileSprites;
   public Image[] images;
   public DirectGraphics[] directGraphics;
   public Graphics[] graphics;
   public int frame;
   public int width;
   public int height;
   public int scrollX;
   public int scrollY;
   public byte[] tileData;
   /**
    * The same array object as level.cells, so writes made through Level.setCell are seen here.
    */
   public int[] cells;
   public Level level;
   
   public LevelRenderer(Sprite[] tileSprites, Level level, int width, int height)
   {
      this.images = new Image[4];
      this.directGraphics = new DirectGraphics[4];
      this.graphics = new Graphics[4];
      
      this.tileSprites = tileSprites;
      this.width = width;
      this.height = height;
      this.tileData = level.levelData;
            
      createImages();
      
      this.redraw(level);
   }
   
   public void createImages()
   {
      for (int i=0; i<4; i++)
      {
         // Collects garbage before each large image allocation to improve the chance that it
         // succeeds.
         System.gc();       
         try
         {
            // Each quadrant covers half the map in each direction: for a 12x12 map of 16-pixel
            // tiles, that is 96 by 96 pixels.
            this.images[i] = Image.createImage(width * 16 / 2, height * 16 / 2);
            this.graphics[i] = images[i].getGraphics();
            this.directGraphics[i] = DirectUtils.getDirectGraphics(this.graphics[i]);    
         }
         catch (Exception e)
         {
             // A failed allocation leaves that slot null; paint checks slot 0 before drawing.
             System.out.println("b " + e);
         }         
      }      
   }
   
   public void releaseImages()
   {
      for (int i=0; i<4; i++)
      {
         // Dropping the references lets the images be collected; paint then draws nothing until
         // createImages runs again.
         this.graphics[i] = null;
         this.directGraphics[i] = null;
         this.images[i] = null;
      }      
   }
   
   public void redraw(Level level)
   {
      this.scrollX = 0;
      this.scrollY = 0;
      int cellIndex = 0;
      int cn = 0;
      this.cells = level.cells;
      this.level = level;
      
      for (int i=0; i<4; i++)
      {
         // Clears every quadrant to white before the tiles are drawn.
         this.graphics[i].setColor(0xffffff);
         this.graphics[i].fillRect(0, 0, width * 16 / 2, height * 16 / 2);
      }
      
      for (int j=0; j<this.height; j++)
      {
         for (int i=0; i<this.width; i++)
         {
            int index = 0;
            // Picks the quadrant: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. For
            // example, cell (8, 3) on a 12x12 map goes to quadrant 1.
            if (i < width / 2)
            {
               // left side
               if (j < height / 2)
               {
                  index = 0;
               }
               else
               {
                  index = 2;
               }
            }
            else
            {
               // right side
               if (j < height / 2)
               {
                  index = 1;
               } 
               else
               {
                  index = 3;
               }               
            }
            
            int cellValue = this.cells[cellIndex];
            cn = cellValue;
            // Cell values above 1 are object ids, so the tile type comes from objectType.
            if (cn > 1) {
            	cn = this.level.objectType[cn];	
            	
            }
            
            if (cn >= 0) {
                // An empty tile goes underneath diamonds and rocks first, so the object is drawn
                // on a background.
                if (cn == Level.diamondValue || cn == Level.rockValue) {
                  tileSprites[0].setFrame(0);
                  // Position within the quadrant: cell (8, 3) is drawn at ((8 % 6) * 16, 3 * 16) =
                  // (32, 48).
                  tileSprites[0].setPosition((i % (width / 2)) << 4, (j % (height / 2)) << 4);
                  tileSprites[0].drawClipped(this.directGraphics[index], this.graphics[index], true);            	         	                	    
            	}	
                
                int frm = 0;
                if (cn == Level.diamondValue) {
                	// The animation frame comes from the object id, so neighbouring diamonds can
                	// show different frames.
                	frm = cellValue % Resources.diamondFrames;
                }
                tileSprites[cn].setFrame(frm);
                tileSprites[cn].setPosition((i % (width / 2)) << 4, (j % (height / 2)) << 4);
                tileSprites[cn].drawClipped(this.directGraphics[index], this.graphics[index], true);            	         	                	    
            }
            
            
            cellIndex++;
         }
      }      
   }
   
   public void drawCell(int x, int y, int value)
   {
      int index = 0;
      if (x < width / 2)
      {
         // left side
         if (y < height / 2)
         {
            index = 0;
         }
         else
         {
            index = 2;
         }
      }
      else
      {
         // right side
         if (y < height / 2)
         {
            index = 1;
         } 
         else
         {
            index = 3;
         }               
      }
      
      int cn = value;
      // Same translation and layering as redraw, but for a single cell, so a changed cell can be
      // repainted without redrawing the whole map.
      if (cn > 1) {         	
      	
      	byte ot = this.level.objectType[cn];
      	if (ot == Level.diamondValue || ot == Level.rockValue) {
              tileSprites[0].setFrame(0);
              tileSprites[0].setPosition((x % (width / 2)) * 16, (y % (height / 2)) * 16);
              tileSprites[0].drawClipped(this.directGraphics[index], this.graphics[index], true);            		
      	}
	
          int frm = 0;
          if (ot == Level.diamondValue) {
          	frm = value % Resources.diamondFrames;
          }

          tileSprites[ot].setFrame(frm);
          tileSprites[ot].setPosition((x % (width / 2)) << 4, (y % (height / 2)) << 4);
          tileSprites[ot].drawClipped(this.directGraphics[index], this.graphics[index], true);            		
          
      } else if (cn == 1) {    
         tileSprites[1].setPosition((x % (width / 2)) << 4, (y % (height / 2)) << 4);
         tileSprites[1].drawClipped(this.directGraphics[index], this.graphics[index], true);
      } else {
         tileSprites[0].setPosition((x % (width / 2)) << 4, (y % (height / 2)) << 4);
         tileSprites[0].drawClipped(this.directGraphics[index], this.graphics[index], true);
      }
      
           
   }

   public void paint(Graphics g)
   {      
      // Images are missing after releaseImages or a failed allocation; drawing stops here.
      if (this.images[0] == null)
      {
         return;
      }
      
      g.drawImage(this.images[0], -this.scrollX, -this.scrollY, 0);
      // The right-hand quadrants sit (width / 2) * 16 pixels to the right, 96 pixels for a 12-wide
      // map; the lower ones sit the same distance down.
      g.drawImage(this.images[1], (-this.scrollX) + ((this.width / 2) * 16), -this.scrollY, 0);
      g.drawImage(this.images[2], -this.scrollX, (-this.scrollY) + ((this.height / 2) * 16), 0);
      g.drawImage(this.images[3], (-this.scrollX) + ((this.width / 2) * 16), (-this.scrollY) + ((this.height / 2) * 16), 0);      
   }
   
   public void setScroll(int x, int y)
   {
      // Only stores the offset; it takes effect at the next paint.
      this.scrollX = x;
      this.scrollY = y;         
   }
}
