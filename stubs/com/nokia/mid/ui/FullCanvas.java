// Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no registry serves:
// a MIDP 2.0 Canvas in full screen mode, so the whole screen and the soft keys are the MIDlet's.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	public static final int KEY_SOFT1 = -6; // left soft key
	public static final int KEY_SOFT2 = -7; // right soft key

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
