import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas that shows two splash logos and then the intro animation. runIntro blocks its caller
 * until the animation finishes.
 */
public class TitleCanvas extends FullCanvas
{
	public boolean running; //used to determine if to run or or stop the loop

	/**
	 * stage runs 0 to 5 in order; frame counts ticks inside a stage and is reset to 0 at each
	 * stage change.
	 */
	public int stage, frame;

	//GameObjects used in the intro sequence:
	public Sprite splash, background, logo, character, monster, tiles;
	public short[] pixels;
	public int characterY, x;

	//used to determine if to draw the intro or a splash screen:
	public int screen = -1, SCREEN_SPLASH = 0, SCREEN_INTRO = 1;

	public Sound sound;

	//speed of the intro-animation:
	public int step = 1;

	//logos to show while starting the game:
	public Sprite[] splashes;

	public TitleCanvas()
	{
	}

	public void loadIntro()
	{
		// Load the intro-sound, the intro background image plus all the moving characters
		// and tiles that moves during the intro
		Resources.loadPackage(0);

		sound = Resources.loadSound("/res/rock_title.snd");
		background = Resources.getSprite("intro_background.kspr");
		background.setPosition(0, 0);
		background.setVisible(true);
		character = Resources.getSprite("character.kspr");
		monster = Resources.getSprite("monster.kspr");
		tiles = Resources.getSprite("tile_rocks.kspr");

		// position for the characters:
		if(Resources.screenHeight > 65)
		{
			// On screens taller than 65 pixels the characters are centred vertically, otherwise
			// they sit at the bottom.
			characterY = (Resources.screenHeight - character.getHeight()) / 2;
		}
		else
		{
			characterY = Resources.screenHeight - character.getHeight();
		}

		logo = Resources.getSprite("rock_logo.kspr");
		logo.setPosition((Resources.screenWidth - logo.getWidth()) / 2, (Resources.screenHeight - logo.getHeight()) / 2);
		logo.setVisible(false);

		//buffer the logo is revealed into, starting out in the clear color
		pixels = new short[logo.getWidth() * logo.getHeight()];
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = (short)Resources.clearColor;
		}

		// Prepare the backbuffer used during the intro and draw the background into it:
		Resources.backBuffer = Image.createImage(Resources.screenWidth, Resources.screenHeight);
		// The background is drawn once here; paint copies this buffer every frame.
		background.draw(DirectUtils.getDirectGraphics(Resources.backBuffer.getGraphics()), Resources.backBuffer.getGraphics());
	}

	public void unloadIntro()
	{
		Resources.backBuffer = null;
		character = null;
		pixels = null;
		background = null;
		logo = null;
		tiles = null;
		monster = null;
		System.gc();
	}

	public void loadSplash()
	{
		Resources.loadPackage(2);
		splashes = new Sprite[2];
		splashes[0] = Resources.getSprite("splash_kiloo.kspr");
		splashes[1] = Resources.getSprite("splash_support.kspr");
	}

	public void runIntro()
	{
		// frame advances by 2 per tick of roughly 10 ms.
		step = 2;

		loadSplash();

		for(int i = 0;i < splashes.length;i ++)
		{
			splash = splashes[i];
			screen = SCREEN_SPLASH;
			repaint();
			try
			{
				// Each splash stays for 3 seconds; repaint only requests a paint.
				Thread.sleep(3000);
			}
			catch(Exception e)
			{
				System.out.println(e);
			}
		}
		splash = null;
		splashes = null;

		loadIntro();

		screen = SCREEN_INTRO;

		running = true;
		while(running)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(Exception e)
			{
			}
			// Runs when frame is a multiple of 8 and turns the backlight on again so it stays lit
			// during the intro.
			if((frame & 7) == 0)
			{
				DeviceControl.setLights(0, 99);
			}

			if(stage == 0)
			{
				character.setVisible(false);
				tiles.setVisible(false);
				monster.setVisible(true);
				// The monster starts one screen width left of the screen. On a 128-pixel screen it
				// reaches the centre after about 128 + (128 - width) / 2 frames.
				x = -Resources.screenWidth + frame;
				monster.setPosition(x, characterY);
				monster.setFrame(4 + (frame & 1));
				if(x > (Resources.screenWidth - monster.getWidth()) / 2)
				{
					stage = 1;
					frame = 0;
					Resources.playSound(sound, 1);
				}
			}
			if(stage == 1)
			{
				// With step 2, frames 0 to 8 show monster frame 4, frames 10 to 18 show frame 0,
				// and at 20 stage 2 begins.
				if(frame < 10)
				{
					monster.setFrame(4);
				}
				else if(frame < 20)
				{
					monster.setFrame(0);
				}
				else
				{
					frame = 0;
					stage = 2;
				}
			}
			if(stage == 2)
			{
				character.setVisible(true);
				tiles.setVisible(true);
				// The character trails the tiles by 2 pixels, and both start just off the left
				// edge; stage 3 begins once the character is past the right edge.
				character.setPosition(frame - tiles.getWidth() - 2 - character.getWidth(), characterY);
				tiles.setPosition(frame - tiles.getWidth(), characterY);
				monster.setPosition((Resources.screenWidth - monster.getWidth()) / 2 + frame, characterY);
				monster.setFrame(4 + (frame & 1));
				character.setFrame(frame & 1);
				tiles.setFrame(3 - (frame & 3));
				if(character.getX() > Resources.screenWidth)
				{
					stage = 3;
					frame = 0;
				}
			}
			if (stage == 3)
			{
				logo.setVisible(true);
				int length = logo.getWidth() * logo.getHeight();
				short[] newFrame = logo.frames[0];

				// Each value of y from 0 to 7 copies every 8th pixel starting at y, so after 8
				// passes the whole logo is copied. With step 2, each y lasts 5 ticks and stage 4
				// begins at frame 80.
				int y = frame / 10; // slowdown counter

				if (y < 8)
				{
					for (int i = y; i < length; i+=8)
					{
						pixels[i] = newFrame[i];
					}
				}
				if (y >= 8)
				{
					stage = 4;
					frame = 0;
				}
			}
			if(stage == 4)
			{
				// In this stage frame grows by 1 here plus step at the end of the loop.
				frame++;
				if(frame > character.getWidth())
				{
					character.setPosition(Resources.screenWidth - character.getWidth(), characterY);
				}
				else
				{
					character.setPosition(Resources.screenWidth - frame, characterY);
					// frame & 5 gives only 0, 1, 4 or 5, so the character sprite needs at least
					// six frames.
					character.setFrame(frame & 5);
				}
				if(frame > 2 * character.getWidth())
				{
					stage = 5;
				}
			}
			if(stage == 5)
			{
				// we are currently done with the intro:
				running = false;
			}
			repaint();
			serviceRepaints();
			frame+=step;
		}
	}

	public synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		if(screen == SCREEN_SPLASH)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);

			if(splash != null)
			{
				splash.setPosition(((Resources.screenWidth - splash.getWidth()) / 2), ((Resources.screenHeight - splash.getHeight()) / 2));
				splash.draw(dg, g);
			}
		}
		else if(screen == SCREEN_INTRO)
		{
			g.drawImage(Resources.backBuffer, 0, 0, 0);

			// The logo stays hidden until stage 3; from then on it is drawn from its own frame.
			if (stage != 3)
			{
				logo.draw(dg, g);
			}
			else
			{
				// use a special draw method to show the contents of the array
				logo.drawWithPixels(dg, g, pixels);
			}
			monster.draw(dg, g);
			character.draw(dg, g);
			tiles.draw(dg, g);
		}
	}

	/**
	 * Sets the sound setting the program keeps.
	 */
	public void setSoundOn(boolean on)
	{
		Resources.soundOn = on;
	}

	public void keyPressed(int keyCode)
	{
		switch(keyCode)
		{
		// Stops the intro loop at its next check; the rest of runIntro then finishes normally.
		case Resources.KEY_LEFT_SOFT: // Left Soft
			running = false;
			break;

		}
	}
}
