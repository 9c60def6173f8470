/*
 * Holds one sprite's frames as pixel arrays in Nokia's 4444 ARGB format, each with width * height
 * values row by row, along with a position, current frame and visibility flag. Draws them through
 * DirectGraphics.drawPixels with transparency on.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
	public int width, height, x, y, frame, frameCount;
	public boolean visible = true;

	public short[][] frames;

	public Sprite()
	{
	}

	public void setVisible(boolean b)
	{
		visible = b;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public int getFrame()
	{
		return frame;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getFrameCount()
	{
		return frameCount;
	}

	/**
	 * Shares the source's frames array, so edits to the pixels show in both sprites; position and
	 * frame start at 0.
	 */
	public Sprite(Sprite source)
	{
		this.frames = source.frames;
		this.frameCount = source.frameCount;
		this.width = source.width;
		this.height = source.height;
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

	public void drawClipped(DirectGraphics dg, Graphics g, boolean forceDraw)
	{
		if (!visible) return;
		// Skips drawing only when the sprite lies wholly off-screen: with width 16, x = -16 is
		// skipped and x = -15 is drawn.
		if (!forceDraw)
			if (x <= -width || y <= -height || y > Resources.screenHeight || x > Resources.screenWidth)
				return;
		dg.drawPixels(frames[frame], true, 0, width, x, y, width, height, 0, 4444);
	}

	public void draw(DirectGraphics dg, Graphics g)
	{
		drawClipped(dg, g, false);
	}

	public void drawWithPixels(DirectGraphics dg, Graphics g, short[] pixels)
	{
		if (!visible) return;
		dg.drawPixels(pixels, true, 0, width, x, y, width, height, 0, 4444);
	}
}
