// Stand-in for Nokia's UI API: the phone's backlight and vibra are device parts, so this plain
// stand-in does nothing and lets the game run.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}

	public static void startVibra(int frequency, long duration)
	{
	}

	public static void stopVibra()
	{
	}
}
