// Stand-in for Nokia's sound API: the phone's speaker is a device part, so this plain stand-in
// keeps the tune and plays nothing.
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	public byte[] data;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public void play(int loop)
	{
	}
}
