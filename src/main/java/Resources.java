/*
 * Holds the program's shared static state (the MIDlet, canvas size, sound, vibration and highscore
 * settings) and the sprite package in use. loadPackage decodes one packed resource file into
 * Sprite objects whose frames are 16-bit pixel arrays. getSprite finds a sprite by the name at the
 * same position in packageNames. Each loadPackage call replaces packageNames and sprites, so
 * getSprite only sees the latest package; sprites fetched earlier stay with their callers.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public class Resources
{
	public static Rock app = null;

	//The size of the canvas:
	public static int screenWidth = 128, screenHeight = 128;

	public static DataInputStream resourceStream = null;
	public static Image image = null;

	/**
	 * The ACTION values equal the MIDP Canvas game actions UP, LEFT, RIGHT and DOWN.
	 */
	public static final int
		ACTION_LEFT = 2, ACTION_RIGHT = 5, ACTION_UP = 1, ACTION_DOWN = 6, KEY_LEFT_SOFT = -6,
		KEY_RIGHT_SOFT = -7, KEY_FIRE = -5,
		NONE = 0;

	public static int diamondFrames = 3;

	public static boolean soundOn, vibrationOn;
	public static String highscoreName;
	public static int highscore;

	public static boolean[] loaded;
	public static Sprite[] sprites;

	//Initate the backbuffer. Used during intro:
	public static Image backBuffer = null;

	/**
	 * The index is the package id passed to loadPackage. Each list must follow the order of the
	 * sprites in the matching /res/package file, because sprites are matched by position.
	 */
	public static String[][] packageLists =
	{
		{
			"character.kspr",
			"intro_background.kspr",
			"monster.kspr",
			"rock_logo.kspr",
			"tile_rocks.kspr",
		},
		{
			"character.kspr",
			"clock.kspr",
			"diamond_small.kspr",
			"done.kspr",
			"door.kspr",
			"game_score_font.kspr",
			"life.kspr",
			"monster.kspr",
			"speak.kspr",
			"tile_diamond.kspr",
			"tile_dirt0.kspr",
			"tile_empty.kspr",
			"tile_rocks.kspr",
		},
		{
			"splash_kiloo.kspr",
			"splash_support.kspr",
		},
	};

	public static String [] packageNames;

	public static Sprite[] spriteSlots;

	public static int transparentMask = 15;
	public static int clearColor;

	public static void playSound(Sound sound, int loopFlag)
	{
		if (soundOn)
			sound.play(1);
	}

	public static void vibrate()
	{
		try
		{
			if(!vibrationOn)
				return;
			DeviceControl.startVibra(1, 200);
		}
		catch(Exception e)
		{
			System.out.println("b " + e);
		}
	}

	public static void stopVibrate()
	{
		try
		{
			if(!vibrationOn)
				return;
			DeviceControl.stopVibra();
		}
		catch(Exception e)
		{
			System.out.println("c " + e);
		}
	}


	/**
	 * Turns a signed byte into 0 to 255; for example, -1 becomes 255.
	 */
	public final static int toUnsigned(byte val)
	{
		if (val < 0)
		{
			return val + 256;
		}
		else
		{
			return val;
		}
	}

	public static Sound loadSound(String filename)
	{
		try
		{
			DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(filename));

			byte[] snd = new byte[6];
			is.readFully(snd);
			int type = toUnsigned(snd[0]);
			// Header bytes 2-3 and 4-5 are big-endian. The body that follows is bits * rate / 8
			// bytes, so 800 and 1 read 100 bytes.
			int bits = (toUnsigned(snd[2]) << 8) + toUnsigned(snd[3]);
			int rate = (toUnsigned(snd[4]) << 8) + toUnsigned(snd[5]);
			snd = new byte[(bits * rate) >> 3];
			is.readFully(snd);
			is.close();

			Sound sound = new Sound(snd, Sound.FORMAT_TONE);
			return sound;
		}
		catch(Exception e)
		{
			System.out.println("error: " + filename);
		}

		return null;
	}

	public static void loadPackage(int id)
	{
		// any previously loaded sprites are released first.
		loaded = null;
		sprites = null;
		System.gc();

		packageNames = packageLists[id];
		loaded = new boolean[packageNames.length];
		sprites = new Sprite[packageNames.length];

		String[] dataNames =
		{
			"/res/package-0",
			"/res/package-1",
			"/res/package-2",
			"/res/package-3",
			"/res/package-4",
			"/res/package-5",
		};

		byte[] bytes = new byte[8];

		int width, height, count;
		int paletteCount, transparent;
		int index, red, green, blue;
		Sprite sprite = null;
		byte pixel = 0;

		int[] palette;
		byte[] paletteBytes, pixels;

		try
		{
			DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(dataNames[id]));

			for(int i = 0;i < packageNames.length;i++)
			{
				is.readFully(bytes);
				// Only entries whose byte 3 is 16 carry data: byte 2 is the frame count, bytes 4-5
				// the width and bytes 6-7 the height, all big-endian.
				if(toUnsigned(bytes[3]) == 16)
				{
					count = toUnsigned(bytes[2]);
					width = (toUnsigned(bytes[4]) << 8) + toUnsigned(bytes[5]);
					height = (toUnsigned(bytes[6]) << 8) + toUnsigned(bytes[7]);

					sprite = new Sprite();
					sprite.frames = new short[count][];
					sprite.width = width;
					sprite.height = height;
					sprite.frameCount = count;

					// Each frame has its own palette: one count byte, a two-byte transparent
					// index, three bytes per color, then width * height index bytes.
					for(int j = 0;j < count;j++)
					{
						paletteCount = toUnsigned((byte)is.read());
						transparent = (toUnsigned((byte)is.read()) << 8) + toUnsigned((byte)is.read());
						paletteBytes = new byte[paletteCount * 3];

						palette = new int[paletteCount];

						is.readFully(paletteBytes);

						for(index = 0;index < paletteBytes.length / 3;index++)
						{
							// Keeps the top four bits of each color byte, with the first byte in
							// the lowest nibble, and adds 0x1f000 for every entry but the
							// transparent one; the short cast keeps 0xf000. Bytes F0, 80, 10 give
							// 0x18F, stored as 0xF18F, while the transparent entry has zero in its
							// top four bits.
							red = toUnsigned(paletteBytes[(index * 3)]) >> 4;
							green = toUnsigned(paletteBytes[(index * 3) + 1]) >> 4;
							blue = toUnsigned(paletteBytes[(index * 3) + 2]) >> 4;

							if (index == transparent)
								palette[index] = (red) + (green << 4) + (blue << 8);
							else
								palette[index] = (red) + (green << 4) + (blue << 8) + 0x1f000;
						}

						sprite.frames[j] = new short[width*height];

						pixels = new byte[width * height];
						is.readFully(pixels);
						for(index = 0;index < pixels.length;index++)
						{
							pixel = pixels[index];
							sprite.frames[j][index] = (short)palette[pixel];
						}
					}
				}

				loaded[i] = false;
				sprites[i] = sprite;
			}
			is.close();
		}
		catch(Exception e)
		{
			// On a read failure, the sprites not yet decoded stay null.
			e.printStackTrace();
		}
	}

	public static Sprite getSprite(String name)
	{
		int index = 0;
		// Linear search by exact name; it needs a prior loadPackage call, since packageNames
		// starts null.
		while(index < packageNames.length && !name.equals(packageNames[index]))
			index++;
		if(index < packageNames.length)
			return sprites[index];
		System.out.println(name + " not found.");

		return null;
	}

	public static void showError(String message)
	{
		Form form = new Form("Error..");
		form.append(message);
		Display.getDisplay(app).setCurrent(form);
		while(true) ;
	}
}
