// Stand-in for Nokia's UI API, which no registry serves: a Canvas in full-screen mode, so the soft
// keys reach keyPressed as the phone's own full canvas hands them on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	public static final int KEY_SOFTKEY1 = -6, KEY_SOFTKEY2 = -7, KEY_SOFTKEY3 = -5,
		KEY_UP_ARROW = -1, KEY_DOWN_ARROW = -2;

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
