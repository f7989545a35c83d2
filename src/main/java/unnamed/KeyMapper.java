/*
 * Turns touches on an on-screen keypad image into key events for a GameView listener.
 * handleKeyPress maps the point to a region index with mapPointToKey, stores it in keyIndex, and
 * then either forwards a key code to listener.keyPressed or switches between the two keypad
 * layouts. handleKeyRelease later sends the matching keyReleased for the stored index, so each
 * release relies on the press before it. The hit regions are fractions of the last loaded keypad
 * image's width and height.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class KeyMapper {
	/**
	 * Pixel size of the last keypad image that loaded; every hit region in mapPointToKey is a
	 * fraction of these two values.
	 */
	private int areaWidth;
	private int areaHeight;
	public int layout;
	/**
	 * Region index of the latest press, or -1 when it hit no region; handleKeyRelease reads it to
	 * release the same key.
	 */
	public byte keyIndex;
	public GameView listener;

	/**
	 * Layout 1 loads touchKB1.png and any other value loads touchKB2.png; an IOException is
	 * printed and gives null.
	 */
	private static Image loadKeyImage(int layout) {
		if (layout == 1) {
			try {
				return Image.createImage("/touchKB1.png");
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		try {
			return Image.createImage("/touchKB2.png");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void setLayoutMode(int i) {
		layout = i;
		Image keyImage = loadKeyImage(i);
		// If the load fails, the layout still changes but the old width and height stay in use.
		if (keyImage != null) {
			areaWidth = keyImage.getWidth();
			areaHeight = keyImage.getHeight();
		}
	}

	/**
	 * Prints the previous keyIndex before overwriting it. A miss (-1) sends nothing and leaves
	 * keyIndex at -1, so the next release also sends nothing.
	 */
	public final void handleKeyPress(int x, int y) {
		System.out.println(new StringBuffer().append("this is key").append(keyIndex).toString());
		keyIndex = mapPointToKey(x, y);
		if (keyIndex == -1) {
			return;
		}
		switch (keyIndex) {
			// Regions 0 to 9 send 48 to 57, the character codes of '0' to '9'; regions 10 and 11
			// send '*' (42) and '#' (35).
			case 0: listener.keyPressed(48); break;
			case 1: listener.keyPressed(49); break;
			case 2: listener.keyPressed(50); break;
			case 3: listener.keyPressed(51); break;
			case 4: listener.keyPressed(52); break;
			case 5: listener.keyPressed(53); break;
			case 6: listener.keyPressed(54); break;
			case 7: listener.keyPressed(55); break;
			case 8: listener.keyPressed(56); break;
			case 9: listener.keyPressed(57); break;
			case 10: listener.keyPressed(42); break;
			case 11: listener.keyPressed(35); break;
			case 12: listener.keyPressed(-6); break;
			case 13: listener.keyPressed(-7); break;
			case 14: listener.keyPressed(-1); break;
			case 15: listener.keyPressed(-2); break;
			case 16: listener.keyPressed(-3); break;
			case 17: listener.keyPressed(-4); break;
			// Region 18 sends the same code, 53, as region 5.
			case 18: listener.keyPressed(53); System.out.println("当前的按键值53"); break;
			// Regions 19 and 20 only swap the keypad image and hit grid; the listener gets no
			// event for them.
			case 19: setLayoutMode(2); break;
			case 20: setLayoutMode(1); break;
			default: return;
		}
	}

	/**
	 * Region 12 sends no release, and regions 19, 20 and -1 match no case, so nothing is sent for
	 * them.
	 */
	public final void handleKeyRelease() {
		switch (keyIndex) {
			case 0: listener.keyReleased(48); break;
			case 1: listener.keyReleased(49); break;
			case 2: listener.keyReleased(50); break;
			case 3: listener.keyReleased(51); break;
			case 4: listener.keyReleased(52); break;
			case 5: listener.keyReleased(53); break;
			case 6: listener.keyReleased(54); break;
			case 7: listener.keyReleased(55); break;
			case 8: listener.keyReleased(56); break;
			case 9: listener.keyReleased(57); break;
			case 10: listener.keyReleased(42); break;
			case 11: listener.keyReleased(35); break;
			case 12: break;
			case 13: listener.keyReleased(-7); break;
			case 14: listener.keyReleased(-1); break;
			case 15: listener.keyReleased(-2); break;
			case 16: listener.keyReleased(-3); break;
			case 17: listener.keyReleased(-4); break;
			case 18: listener.keyReleased(53); break;
		}
	}

	// layout 1: two rows of 4 keys; layout 2: two rows of 8 keys
	private byte mapPointToKey(int x, int y) {
		System.out.println(new StringBuffer().append("this is x = ").append(x).append("").append("this is y = ").append(y).toString());
		// Makes y relative to the keypad's top edge, which sits at GameView.screenHeight. Example
		// for layout 1 with a 240x80 image: a touch at x 130 and relative y 10 falls in the upper
		// half (y < 40) and in [120, 180), so it returns 19.
		y -= GameView.screenHeight;
		if (layout == 1) {
			if (y >= 0 && y < areaHeight >> 1) {
				System.out.println("坐标正常");
				if (x >= 0 && x < areaWidth / 4) {
					return 12;
				}
				if (x >= areaWidth / 4 && x < areaWidth >> 1) {
					return 14;
				}
				if (x >= areaWidth >> 1 && x < areaWidth * 3 / 4) {
					return 19;
				}
				// The right column includes x equal to areaWidth here, while in layout 2 it stops
				// just before it.
				if (x >= areaWidth * 3 / 4 && x <= areaWidth) {
					return 13;
				}
				System.out.println("0000000000000000000000000000000000000000000000");
				return -1;
			} else if (y >= areaHeight >> 1 && y <= areaHeight) {
				if (x >= 0 && x < areaWidth / 4) {
					return 16;
				}
				if (x >= areaWidth / 4 && x < areaWidth >> 1) {
					return 15;
				}
				if (x >= areaWidth >> 1 && x < areaWidth * 3 / 4) {
					return 17;
				}
				if (x >= areaWidth * 3 / 4 && x <= areaWidth) {
					return 18;
				}
				System.out.println("111111111111111111111111111111111111111111");
				return -1;
			} else {
				return -1;
			}
		} else if (layout == 2) {
			// Columns are eighths of the width with integer division; for a width of 100 the
			// bounds are 12, 25, 37, 50, 62 and 75.
			if (y >= 0 && y < areaHeight >> 1) {
				if (x >= 0 && x < areaWidth / 8) {
					return 1;
				}
				if (x >= areaWidth / 8 && x < areaWidth / 4) {
					return 2;
				}
				if (x >= areaWidth / 4 && x < areaWidth * 3 / 8) {
					return 3;
				}
				if (x >= areaWidth * 3 / 8 && x < areaWidth >> 1) {
					return 4;
				}
				if (x >= areaWidth >> 1 && x < areaWidth * 5 / 8) {
					return 5;
				}
				if (x >= areaWidth * 5 / 8 && x < areaWidth * 6 / 8) {
					return 6;
				}
				// The last region spans two eighths, from 6/8 of the width up to but not including
				// areaWidth.
				if (x >= areaWidth * 6 / 8 && x < areaWidth) {
					return 18;
				}
				System.out.println("22222222222222222222222222222222222222222222222");
				return -1;
			} else if (y >= areaHeight >> 1 && y <= areaHeight) {
				if (x >= 0 && x < areaWidth / 8) {
					return 7;
				}
				if (x >= areaWidth / 8 && x < areaWidth / 4) {
					return 8;
				}
				if (x >= areaWidth / 4 && x < areaWidth * 3 / 8) {
					return 9;
				}
				if (x >= areaWidth * 3 / 8 && x < areaWidth >> 1) {
					return 0;
				}
				if (x >= areaWidth >> 1 && x < areaWidth * 5 / 8) {
					return 11;
				}
				if (x >= areaWidth * 5 / 8 && x < areaWidth * 6 / 8) {
					return 10;
				}
				if (x >= areaWidth * 6 / 8 && x < areaWidth) {
					return 20;
				}
				System.out.println("333333333333333333333333333333333333333333333333");
				return -1;
			} else {
				System.out.println("4444444444444444444444444444444444444444444444444444444");
				return -1;
			}
		} else {
			System.out.println("55555555555555555555555555555555555555");
			return -1;
		}
	}
}
