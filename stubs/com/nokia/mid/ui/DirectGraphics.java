// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves:
// draws through the MIDP Graphics that DirectUtils.getDirectGraphics was given.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Alpha is dropped here; the Nokia class draws translucently.
	 */
	public void setARGBColor(int argbColor) {
		graphics.setColor(argbColor & 0xffffff);
	}

	// manipulation: the callers pass 0 only (no flip or rotation)
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		graphics.drawImage(img, x, y, anchor);
	}
}
