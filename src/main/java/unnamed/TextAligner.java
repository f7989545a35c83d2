package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Turns a Graphics anchor into a top-left position using GameView text width and line height, then
 * draws the string in the given color. Anchors that are not listed, such as TOP|LEFT, leave x and
 * y unchanged.
 */
public final class TextAligner {
	public static void drawAligned(String text, Graphics g, int x, int y,
			int color, int alignment) {
		switch (alignment) {
		// Falls through, so BOTTOM|RIGHT subtracts both the text width and the line height.
		case Graphics.BOTTOM | Graphics.RIGHT:
			x -= GameView.textWidth(text);
		case Graphics.BOTTOM | Graphics.LEFT:
			y -= GameView.lineHeight();
			break;
		case Graphics.BOTTOM | Graphics.HCENTER:
			x -= GameView.textWidth(text) / 2;
			y -= GameView.lineHeight();
			break;
		case Graphics.TOP | Graphics.HCENTER:
			x -= GameView.textWidth(text) / 2;
			break;
		case Graphics.VCENTER | Graphics.HCENTER:
			x -= GameView.textWidth(text) / 2;
			y -= GameView.lineHeight() / 2;
			break;
		case Graphics.TOP | Graphics.RIGHT:
			x -= GameView.textWidth(text);
			break;
		default:
			break;
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

}
