/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no
 * registry serves. It draws 16-bit 4444 ARGB pixel arrays (the one format that
 * unnamed.ImageUtil passes) through MIDP 2.0 Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int a = transparency ? (p >> 12 & 0xF) * 17 : 0xFF;
				rgb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
			}
		}
		graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
	}
}
