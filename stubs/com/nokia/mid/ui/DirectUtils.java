/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no
 * registry serves. Only the members that unnamed.ImageUtil calls are here,
 * written on plain MIDP 2.0 Image and Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	// A mutable image filled with the colour; MIDP mutable images are opaque, so the alpha byte is dropped.
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, width, height);
		return image;
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
