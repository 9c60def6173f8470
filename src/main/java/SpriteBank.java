/*
 * Holds shared screen settings and key codes, and loads every sprite from one packed resource into
 * a static array. loadSprites reads the packed stream entry by entry in the order of
 * spriteFileNames, and readSprite parses each header and its bitmap frames. The list order must
 * therefore match the layout of the package. getSprite later finds a name in that list and wraps
 * the matching loaded Tile. checkPixelMode probes a drawing mode once and caches it for Tile
 * drawing.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads sprites from the packed binary data file
 */
public class SpriteBank{

	public static int screenWidth = 96;
	public static int screenHeight = 65;
	
	public static DataInputStream animationFile=null;
	
	/**
	 * Zero means the probe has not run yet, and checkPixelMode replaces it with one of two
	 * non-zero values.
	 */
	public static int pixelMode;
	
	public static Image buffer = null;
	
	public static final int KEY_SOFT_LEFT   = -6;
	public static final int KEY_SOFT_RIGHT  = -7;
	public static final int KEY_FIRE  = -5;
	
	public static String[] spriteFileNames = {	"game_score_font.spr",
												"instruction.spr",
												
												"rock_gameover.snd",
												"rock_getready.snd",
												"rock_levelcomplete.snd",
												"rock_lostlife.snd",
												"rock_pickup.snd",
												"rock_title.snd",												
												
												"menu_highscore.spr",					
												"background.spr",
												"character.spr",
												"diamond_small.spr",
												"gamemenu.spr",
												"gamemenu_bottom.spr",					
												"gamemenu_select.spr",
												"gameover.spr",
												"getready.spr",
												"klogo.spr",
												"lian_swing.spr",											
												"life.spr",
												"menu_arrow.spr",
												"menu_highscorebox.spr",
												"menu_highscorebox2.spr",
												"menu_sndoff.spr",
												"menu_sndon.spr",								
												"menu_start.spr",
												"monster.spr",
												"ooze_bottom.spr",
												"ooze_top.spr",
												"tile_diamond.spr",
												"tile_dirt0.spr",											
												"tile_empty.spr",
												"tile_rocks.spr",
												"rock_youwon.spr",
												"speak.spr",
												"clock.spr",
												"door.spr",
												"done.spr",
												"support.spr"};
											
	
	/**
	 * Index i holds the sprite parsed for spriteFileNames[i]. Entries stay null until loadSprites
	 * runs.
	 */
	public static Tile[] sprites = new Tile[spriteFileNames.length];
	public static void loadSprites(){
		String packageName = "package";

		
		// The leading slash makes the resource path absolute, so the String class used to reach
		// getResourceAsStream does not affect the lookup. Errors here are printed, not rethrown.
		try{
			// open file...
			DataInputStream in = new DataInputStream(packageName.getClass().getResourceAsStream("/data/"+packageName));
			// load all data contained...
			
			for (int i=0;i<spriteFileNames.length;i++){
				sprites[i] = readSprite(in);
			}
			in.close();
		}catch(Exception e){
			System.out.println(e);
		}
	}
	/**
	 * The probe runs only once. Its result is cached in pixelMode, and every Tile draw uses it.
	 */
	public static int checkPixelMode( DirectGraphics dg )
    {
        // A cached non-zero result returns at once without drawing again.
        if( pixelMode != 0 ) return pixelMode;

        byte[] rgb = new byte[1];
        byte[] alpha = new byte[1];

        try
        {
            // drawing at a negative position only works in 2-pixels-per-index mode
            dg.drawPixels( rgb, alpha, 0, 1, -1, -1, 1, 1, 0, 1);
            // If drawPixels throws, the catch stores the other value instead, and either value is
            // returned on every later call.
            pixelMode = 6310;
        }
        catch( Exception ex )
        {
            pixelMode = 3410;
        }
        return pixelMode;
    }
	/**
	 * Returns a new Tile that shares the bank copy's frame and mask arrays but has its own
	 * position, frame and visibility. Returns null for an unknown name.
	 */
	public static Tile getSprite(String animationFilename){
	
		for (int i=0;i<spriteFileNames.length;i++){
			// A null name throws NullPointerException here, because equals is called on it.
			if (animationFilename.equals(spriteFileNames[i])){		
				return new Tile(sprites[i]);
			}
		}
		System.out.println("file not found in system '"+animationFilename+"'");
		return null;
	}
	private static Tile readSprite(DataInputStream din){
		Tile tile=null;
		try{	
			// The header holds the frame count and mask flag as bytes, then width and height as
			// 16-bit shorts.
			byte frames = din.readByte();
			byte hasMask = din.readByte();
		
			int width = din.readShort();
			int height = din.readShort();
		
			tile = new Tile();
			tile.frames = new byte[frames][];
			tile.masks = new byte[frames][];
			tile.width = width;
			tile.height = height;
			tile.frameCount = frames;
			for (int f=0;f<frames;f++){

				// Each frame holds one bit per pixel, so a 16×8 sprite takes 128>>3 = 16 bytes.
				tile.frames[f] = new byte[(width*height)>>3];
				din.readFully(tile.frames[f]);
				
			}
			// Masks are read only when the flag is exactly 1. Otherwise the masks array keeps its
			// null entries.
			if (hasMask==1){
				for (int f=0;f<frames;f++){
					tile.masks[f] = new byte[(width*height)>>3];
					din.readFully(tile.masks[f]);
				}
			}
		}catch(Exception e){
		}
		// A read error is swallowed. The result is null if the error came during the header, or a
		// partly filled Tile if it came after.
		return tile;
	}
}
