import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * A 1-bit sprite as SpriteBank reads it: each frame and mask is width*height bits, row by row,
 * most significant bit first. Frames draw through DirectGraphics format 1.
 */
public class Tile
{
	public int width, height, x, y, frame, frameCount;
	public boolean visible = true;

	public byte[][] frames;
	public byte[][] masks;

	public Tile()
	{
	}

	/**
	 * Shares the source's frame and mask arrays; position and frame start at 0 and visible true.
	 */
	public Tile(Tile source)
	{
		this.frames = source.frames;
		this.masks = source.masks;
		this.frameCount = source.frameCount;
		this.width = source.width;
		this.height = source.height;
	}

	public void setVisible(boolean b)
	{
		visible = b;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
	}

	public void draw(DirectGraphics dg, Graphics g)
	{
		drawFrame(dg, g, masks[frame]);
	}

	/**
	 * Draws the current frame through the given mask. A phone found by SpriteBank.checkPixelMode
	 * to be in 3410 mode cannot draw at a negative position, so the sprite is skipped there.
	 */
	public void drawFrame(DirectGraphics dg, Graphics g, byte[] mask)
	{
		if (!visible) return;
		if (SpriteBank.checkPixelMode(dg) == 3410 && (x < 0 || y < 0)) return;
		dg.drawPixels(frames[frame], mask, 0, width, x, y, width, height, 0, 1);
	}
}
