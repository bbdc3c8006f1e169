// Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	// an image filled with one colour, its alpha kept
	public static Image createImage(int width, int height, int argbColor) {
		int[] rgb = new int[width * height];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = argbColor;
		}
		// Immutable here; the Nokia class returns a mutable image.
		return Image.createRGBImage(rgb, width, height, true);
	}
}
