// Stand-in for Nokia's UI API, which no registry serves: the two pixel formats the game draws.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	/** Format 4444: alpha, red, green and blue nibbles from the top of each short. */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
		int width, int height, int manipulation, int format);

	/** Format 1: one bit a pixel, most significant first, set = black; a set mask bit is opaque. */
	void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y,
		int width, int height, int manipulation, int format);
}
