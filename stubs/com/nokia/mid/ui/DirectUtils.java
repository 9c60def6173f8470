// Stand-in for Nokia's UI API, which no registry serves: DirectGraphics that draws its pixels onto
// the wrapped Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			// The phone clips what falls outside the clip; the emulator's drawRGB does not.
			private void blit(int[] rgb, int x, int y, int width, int height)
			{
				int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
				int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
				int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
				if (right > left && bottom > top)
					g.drawRGB(rgb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, true);
			}

			// This stub ignores manipulation and format, unlike Nokia's DirectGraphics, which
			// flips or rotates by manipulation and decodes pixels by the given format.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
				int x, int y, int width, int height, int manipulation, int format)
			{
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++)
				{
					for (int col = 0; col < width; col++)
					{
						int p = pixels[offset + row * scanlength + col];
						int alpha = transparency ? (p >> 12) & 15 : 15;
						rgb[row * width + col] = (alpha * 17) << 24 | ((p >> 8) & 15) * 0x110000
							| ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
					}
				}
				blit(rgb, x, y, width, height);
			}

			// Here too manipulation and format are ignored, unlike Nokia's class.
			public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength,
				int x, int y, int width, int height, int manipulation, int format)
			{
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++)
				{
					for (int col = 0; col < width; col++)
					{
						int bit = offset + row * scanlength + col;
						int shift = 7 - (bit & 7);
						boolean black = (pixels[bit >> 3] >> shift & 1) != 0;
						boolean opaque = transparencyMask == null || (transparencyMask[bit >> 3] >> shift & 1) != 0;
						rgb[row * width + col] = (opaque ? 0xff000000 : 0) | (black ? 0 : 0xffffff);
					}
				}
				blit(rgb, x, y, width, height);
			}
		};
	}
}
