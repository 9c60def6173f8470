import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * The board of the 96x65 version: the same 12 maps as Level, drawn with SpriteBank's 1-bit tiles
 * through a MapRenderer. After a restart a cell holds 0 (empty), 1 (dirt) or the index of the
 * rock or diamond (actor) in it; monsters leave the grid for the monster* arrays.
 */
public class GameMap
{
   public int width = 12;
   public int height = 12;
   public int pixelWidth = 12 << 4;
   public int pixelHeight = 12 << 4;
   public int[] tiles;
   public short[][] levels;
   public int levelIndex;
   public boolean active;

   public short[] actorX;
   public short[] actorY;
   public byte[] actorState;
   public byte[] actorType;
   public boolean[] actorActive;
   public int actorCount;

   public short[] monsterX;
   public short[] monsterY;
   public byte[] monsterState;
   public short[] monsterPhase;
   public boolean[] monsterActive;
   public long[] monsterTime;
   public short[] monsterTimer;
   public byte[] monsterFrame;
   public int monsterCount;

   public int viewX;
   public int viewY;
   public MapRenderer renderer;
   public Tile[] tileSprites = new Tile[4];
   public Tile monsterSprite;

   /**
    * Reads every map up front; a read error is printed and leaves the rest all zero.
    */
   public GameMap()
   {
      tileSprites[0] = SpriteBank.getSprite("tile_empty.spr");
      tileSprites[1] = SpriteBank.getSprite("tile_dirt0.spr");
      tileSprites[2] = SpriteBank.getSprite("tile_diamond.spr");
      tileSprites[3] = SpriteBank.getSprite("tile_rocks.spr");
      monsterSprite = SpriteBank.getSprite("monster.spr");
      levels = Level.readMaps();
   }

   public int getLevelCount()
   {
      return levels.length;
   }

   public void setActive(boolean active)
   {
      this.active = active;
   }

   /**
    * Loads the map at levelIndex, then moves levelIndex on to the next one.
    */
   public void restart()
   {
      levelIndex++;
      resetLevel();
   }

   /**
    * Lays the map last loaded out afresh, as it was before any move.
    */
   public void resetLevel()
   {
      short[] map = levels[levelIndex - 1];
      int rocks = Level.spareSlots;
      int monsters = 0;
      for (int i = 0; i < map.length; i++)
      {
         if (map[i] == Level.diamondValue || map[i] == Level.rockValue) rocks++;
         else if (map[i] == 4) monsters++;
      }
      actorX = new short[rocks];
      actorY = new short[rocks];
      actorState = new byte[rocks];
      actorType = new byte[rocks];
      actorActive = new boolean[rocks];
      actorCount = rocks;
      monsterX = new short[monsters];
      monsterY = new short[monsters];
      monsterState = new byte[monsters];
      monsterPhase = new short[monsters];
      monsterActive = new boolean[monsters];
      monsterTime = new long[monsters];
      monsterTimer = new short[monsters];
      monsterFrame = new byte[monsters];
      monsterCount = monsters;

      tiles = new int[map.length];
      int actor = Level.spareSlots;
      int monster = 0;
      for (int i = 0; i < map.length; i++)
      {
         int x = (i % width) << 4;
         int y = (i / width) << 4;
         if (map[i] == Level.diamondValue || map[i] == Level.rockValue)
         {
            actorX[actor] = (short) x;
            actorY[actor] = (short) y;
            actorState[actor] = -1;
            actorType[actor] = (byte) map[i];
            actorActive[actor] = true;
            tiles[i] = actor++;
         }
         else if (map[i] == 4)
         {
            monsterX[monster] = (short) x;
            monsterY[monster] = (short) y;
            monsterActive[monster++] = true;
         }
         else
         {
            tiles[i] = map[i];
         }
      }
      if (renderer == null)
         renderer = new MapRenderer(tileSprites, this, width, height);
      else
         renderer.setMap(this);
   }

   public int getTile(int x, int y)
   {
      if (x < 0 || y < 0 || x > width - 1 || y > height - 1)
         return -1;
      return tiles[x + width * y];
   }

   /**
    * Like getTile, but an actor index gives the actor's type.
    */
   public int getTileType(int x, int y)
   {
      int t = getTile(x, y);
      return t > 1 ? actorType[t] : t;
   }

   public void setTile(int x, int y, int value)
   {
      if (x < 0 || y < 0 || x > width - 1 || y > height - 1)
         return;
      tiles[x + width * y] = value;
      renderer.drawTile(x, y, value);
   }

   public void draw(DirectGraphics dg, Graphics g)
   {
      renderer.paint(g);
   }

   /**
    * (0,0) snaps the view to the origin; otherwise the view keeps the point centred on the 96x65
    * screen, within the map's edges.
    */
   public void scrollTo(int x, int y)
   {
      if (x == 0 && y == 0)
      {
         viewX = 0;
         viewY = 0;
      }
      else
      {
         viewX = Math.max(0, Math.min(x - (SpriteBank.screenWidth >> 1), pixelWidth - SpriteBank.screenWidth));
         viewY = Math.max(0, Math.min(y - (SpriteBank.screenHeight >> 1), pixelHeight - SpriteBank.screenHeight));
      }
      renderer.setOffset(viewX, viewY);
   }
}
