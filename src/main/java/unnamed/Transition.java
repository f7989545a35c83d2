/*
 * Draws screen transitions one frame per call, driven by the shared static transitionStep counter.
 * runTransition reads the area, color, speed and bar size from transitionParams and picks one of
 * eight bar, grid, tile or alpha-fade effects. Each effect draws a frame and advances the counter.
 * When it finishes, it resets the counter to 0 and returns false, and the caller passes the
 * returned flag back on the next frame. doFadeOut makes coverage shrink or fade instead of grow.
 * Only one transition can run at a time because the counter is shared.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Transition {
	public static int transitionStep = 0;
	/**
	 * runTransition never reads index 0. Indexes 1..2 hold x and y, 3..4 the width and height
	 * taken from GameView when the class initializes, 5 the fill color, 6 the per-step speed and 7
	 * the bar size.
	 */
	public static int[] transitionParams = { 5, 0, 0, GameView.screenWidth,
			GameView.screenHeight, 0, 3, 10 };

	public static boolean runTransition(Graphics g, boolean running,
			boolean doFadeOut, int transitionType) {
		return dispatchTransition(g, running, doFadeOut, transitionType,
				transitionParams[1], transitionParams[2], transitionParams[3],
				transitionParams[4], transitionParams[5], transitionParams[6],
				transitionParams[7]);
	}

	private static boolean dispatchTransition(Graphics g, boolean running,
			boolean doFadeOut, int transitionType, int x, int y, int w, int h,
			int fillColor, int duration, int bstep) {
		// duration lands in the effects' speed parameter and bstep lands in seg. An unknown type
		// draws nothing and returns running unchanged.
		switch (transitionType) {
		case 0:
			running = wipeBarsHorizontal(g, x, y, w, h, bstep, duration,
					fillColor, doFadeOut, running);
			break;

		case 1:
			running = wipeBarsVertical(g, x, y, w, h, bstep, duration,
					fillColor, doFadeOut, running);
			break;

		case 2:
			running = expandBarsVertical(g, x, y, w, h, bstep, duration,
					fillColor, doFadeOut, running);
			break;

		case 3:
			running = expandBarsHorizontal(g, x, y, w, h, bstep, duration,
					fillColor, doFadeOut, running);
			break;

		case 4:
			running = crossLines(g, x, y, w, h, bstep, duration, fillColor,
					doFadeOut, running);
			break;

		case 5:
			running = tileSquares(g, x, y, w, h, 0, bstep, duration,
					fillColor, doFadeOut, running);
			break;

		case 6:
			running = tileSquares(g, x, y, w, h, 1, bstep, duration,
					fillColor, doFadeOut, running);
			break;

		case 7:
			running = fadeIn(g, x, y, w, h, duration, fillColor, doFadeOut,
					running);
			break;
		}
		return running;
	}

	private static boolean fadeIn(Graphics g, int x, int y, int w, int h,
			int duration, int color, boolean mode, boolean mode2) {
		if (mode2) {
			int activeIter = 0;
			// 0xff / duration is the alpha change per step. With duration 3 the step is 85, so a
			// fade-in draws alpha 0, 85, 170 and 255 and stops on the fourth frame. duration must
			// be nonzero.
			activeIter = mode ? (duration - transitionStep) * (0xff / duration)
					: transitionStep * (0xff / duration);

			if (activeIter < 0) {
				activeIter = 0;
			}
			if (activeIter > 0xff) {
				activeIter = 0xff;
			}
			fillRgb(g, x, y, w, h, activeIter << 24 | color);
			if (mode ? activeIter <= 0 : activeIter >= 0xff) {
				transitionStep = 0;
				mode2 = false;
			} else {
				transitionStep++;
			}
		}
		return mode2;
	}

	private static boolean wipeBarsHorizontal(Graphics g, int x, int y, int w,
			int h, int seg, int speed, int color, boolean mode, boolean mode2) {
		if (mode2) {
			int segCount = h / seg;
			int activeIter = 0;
			// With the default seg 10 and speed 3, each band's bar grows 0, 3, 6, 9 and 12 pixels,
			// and the frame that draws 12 ends the effect. A fade-out draws 10, 7, 4, 1 and -2,
			// and a negative height fills nothing.
			activeIter = mode ? seg - transitionStep * speed : transitionStep
					* speed;

			g.setClip(x, y, w, h);
			for (int i = 0; i < segCount; i++) {
				fillSolid(g, x, y + i * seg, w, activeIter, color);
			}

			if (transitionStep * speed < seg) {
				transitionStep++;
			} else {
				transitionStep = 0;
				mode2 = false;
			}
		}
		return mode2;
	}

	private static boolean wipeBarsVertical(Graphics g, int x, int y, int w,
			int h, int seg, int speed, int color, boolean mode, boolean mode2) {
		if (mode2) {
			int segCount = w / seg;
			int activeIter = 0;
			activeIter = mode ? seg - transitionStep* speed : transitionStep
					* speed;

			g.setClip(x, y, w, h);
			{
				for (int i = 0; i < segCount; i++)
					fillSolid(g, x + i * seg, y, activeIter, h, color);
			}
			if (transitionStep * speed < seg) {
				transitionStep++;
			} else {
				transitionStep = 0;
				mode2 = false;
			}
		}
		return mode2;
	}

	private static boolean expandBarsVertical(Graphics g, int x, int y, int w,
			int h, int seg, int speed, int color, boolean mode, boolean mode2) {
		if (mode2) {
			int segCount = h / seg;
			int activeIter = 0;
			int start = 0;

			g.setClip(x, y, w, h);
			if (mode) {
				start = seg / 2;
				for (int i = 0; i < segCount; i++) {
					// In a fade-out, bar i starts shrinking at step i and stays larger than seg
					// until then, so coverage clears from the top band downward, each bar centred
					// on its band.
					activeIter = seg - (transitionStep - i) * speed;

					fillSolid(g, x, y + start + i * seg - activeIter / 2, w,
							activeIter, color);
				}
			} else {
				start = h - seg / 2;
				for (int i = 0; i < segCount; i++) {
					// In a fade-in, bar i starts growing at step i, starting from the bottom band.
					// Until then its size is negative and fillRect draws nothing.
					activeIter = (transitionStep - i) * speed;

					fillSolid(g, x, y + start - i * seg - activeIter / 2, w,
							activeIter, color);
				}
			}

			// Ends once the last bar has run a full seg past step segCount.
			if ((transitionStep - segCount) * speed < seg) {
				transitionStep++;
			} else {
				transitionStep = 0;
				mode2 = false;
			}
		}
		return mode2;
	}

	private static boolean expandBarsHorizontal(Graphics g, int x, int y,
			int w, int h, int seg, int speed, int color, boolean mode,
			boolean mode2) {
		if (mode2) {
			int segCount = w / seg;
			int activeIter = 0;
			int start = 0;

			g.setClip(x, y, w, h);
			if (mode) {
				start = seg / 2;
				for (int i = 0; i < segCount; i++) {
					// Uses the same staggering as expandBarsVertical, but along x: a fade-out
					// clears from the left and a fade-in covers from the right.
					activeIter = seg - (transitionStep - i) * speed;

					fillSolid(g, x + start + i * seg - activeIter / 2, y,
							activeIter, h, color);
				}
			} else {
				start = w - seg / 2;
				for (int i = 0; i < segCount; i++) {
					activeIter = (transitionStep - i) * speed;

					fillSolid(g, x + start - i * seg - activeIter / 2, y,
							activeIter, h, color);
				}
			}

			if ((transitionStep - segCount) * speed < seg) {
				transitionStep++;
			} else {
				transitionStep = 0;
				mode2 = false;
			}
		}
		return mode2;
	}

	private static boolean crossLines(Graphics g, int x, int y, int w, int h,
			int seg, int speed, int color, boolean mode, boolean mode2) {
		if (mode2) {
			int horizontalSegCount = w / seg;
			int verticalSegCount = h / seg;
			// Centres the grid. For w 95 and seg 10 there are 9 segments and start_x is 5 / 2 = 2,
			// so lines sit at 2, 12, ..., 92.
			int start_x = -(horizontalSegCount * seg - w) / 2;
			int start_y = -(verticalSegCount * seg - h) / 2;
			int activeIter = 0;
			if (mode) {
				// Thickness is rounded to an even value so that activeIter / 2 centres each line
				// on its grid position.
				activeIter = seg - transitionStep * speed;
				if (activeIter % 2 == 1) {
					activeIter++;
				}
			} else {
				activeIter = transitionStep * speed / 2 * 2;
			}
			g.setClip(x, y, w, h);
			{
				for (int i = 0; i < horizontalSegCount + 1; i++) {
					fillSolid(g, x + start_x + i * seg - activeIter / 2, y,
							activeIter, h, color);
				}
				for (int i = 0; i < verticalSegCount + 1; i++) {
					fillSolid(g, x, y + start_y + i * seg - activeIter / 2, w,
							activeIter, color);
				}
			}
			// Only the horizontal count decides when this effect ends.
			if ((transitionStep - horizontalSegCount) * speed < seg) {
				transitionStep++;
			} else {
				transitionStep = 0;
				mode2 = false;
			}
		}
		return mode2;
	}

	private static boolean tileSquares(Graphics g, int x, int y, int w, int h,
			int gradientType, int seg, int speed, int color, boolean mode,
			boolean mode2) {
		if (mode2) {
			int orthoSegCount = w / seg + 1;
			int tileSegCount = h / seg + 1;
			// Type 0 staggers tiles column by column and type 1 row by row. The counts swap so
			// that the outer loop always walks the staggered axis.
			if (gradientType == 0) {
				orthoSegCount = w / seg + 1;
				tileSegCount = h / seg + 1;
			} else if (gradientType == 1) {
				tileSegCount = w / seg + 1;
				orthoSegCount = h / seg + 1;
			}
			int start_x = 0;
			int start_y = 0;
			int activeIter = 0;

			g.setClip(x, y, w, h);
			if (mode) {
				start_x = seg / 2;
				start_y = seg / 2;
				for (int i = 0; i < orthoSegCount; i++) {
					for (int j = 0; j < tileSegCount; j++) {
						activeIter = seg - (transitionStep - i) * speed;
						if(gradientType ==0)
						fillSolid(g, x + start_x + i * seg - activeIter / 2, y
								+ start_y + j * seg - activeIter / 2,
								activeIter, activeIter, color);
						else if(gradientType==1)
							fillSolid(g, x + start_x + j * seg - activeIter / 2, y
									+ start_y + i * seg - activeIter / 2,
									activeIter, activeIter, color);
					}
				}
			} else {
				start_x = w - seg / 2;
				start_y = h - seg / 2;
				for (int i = 0; i < orthoSegCount; i++) {
					activeIter = (transitionStep - i) * speed;

					for (int j = 0; j < tileSegCount; j++) {
						if (gradientType == 0) {
							fillSolid(g, x + start_x - i * seg - activeIter / 2, y + start_y
											- j * seg - activeIter / 2,
											activeIter, activeIter, color);
						} else if (gradientType == 1) {
							fillSolid(g, x + start_x - j * seg - activeIter / 2, y + start_y
											- i * seg - activeIter / 2,
											activeIter, activeIter, color);
						}
					}
				}

			}
			// Runs until the stagger has passed both axis counts by a full seg.
			if ((transitionStep - orthoSegCount) * speed >= seg
					&& (transitionStep - tileSegCount) * speed >= seg) {
				transitionStep = 0;
				mode2 = false;
			} else {
				transitionStep++;
			}
		}
		return mode2;
	}

	private static void fillRgb(Graphics g, int x, int y, int w, int h,
			int aRgb) {
		// Opaque colors go straight to fillRect. Partly transparent ones are drawn through a w*h
		// ARGB buffer with drawRGB. Alpha 0 draws nothing.
		if ((aRgb & 0xff000000) == 0xff000000) {
			fillSolid(g, x, y, w, h, aRgb);
		} else if ((aRgb & 0xff000000) != 0) {
			int[] rgb = new int[w * h];
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = aRgb;
			}
			g.drawRGB(rgb, 0, w, x, y, w, h, true);
		}
	}

	private static void fillSolid(Graphics g, int x, int y, int w, int h,
			int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

}
