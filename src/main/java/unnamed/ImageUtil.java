/*
 * Static drawing helpers for the game canvas. An integer sine lookup drives a wavy, slice-by-slice
 * reveal of an image. Other helpers build tinted, flat-colored and gradient ARGB images, return a
 * bounded random integer and draw numbers from a strip of glyph cells. Several draw methods change
 * the clip, and resetClip sets it back to the GameView screen size.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
	/**
	 * Indexed by whole degrees 0..90 and rising to 1024. sinLookup folds any angle into this
	 * range, and mulSin and mulCos shift the product right by 10.
	 */
	public static final short[] sinTable = { 0, 18, 36, 54, 71, 89, 107, 125,
			143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350,
			367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558,
			573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737,
			749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
			887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974,
			979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018,
			1020, 1022, 1023, 1023, 1024, 1024 };

	public static void drawSlicedImage(Graphics g, int imgProgress,
			int imgMax,  int direction, Image img, int posX, int posY,
			int wiggleIntensity, int width, int height, boolean carouselDirection) {
		// Out-of-range progress draws the whole image at once. With imgMax 0 every progress value
		// lands here, so the divisions below never divide by a zero imgMax.
		if (imgProgress >= imgMax || imgProgress < 0) {
			g.setClip(posX, posY, width, height);
			g.drawImage(img, posX, posY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int length = 0;
		int breadth = 0;
		if (direction == 0) {
			length = width;
			breadth = height;
		} else {

			length = height;
			breadth = width;
		}

		final int length_div_2 = length >> 1;
		final int sliceHeight = 1;
		int segCount = breadth / sliceHeight;

		int sliceWidth = length * imgProgress / imgMax;

		// Amplitude falls to zero as progress nears imgMax. For length 200, imgMax 10 and progress
		// 5, sliceWidth is 100 and amplitude is 25.
		int amplitude = length * (imgMax - imgProgress) / (imgMax << 2);
		int sliceTransX = 0;

		int carouselStart = 360 * imgProgress / imgMax;
		// Each one-pixel slice advances the phase by this many degrees, so wiggleIntensity sets
		// roughly how many full waves span the breadth. A zero breadth makes this division throw.
		int carouselParam = 360 * wiggleIntensity / segCount;

		for (int i = 0; i < segCount; i++) {
			sliceTransX = mulSin(amplitude, carouselStart);

			if (direction == 0) {
				// When true, each slice is clipped to a centred window sliceWidth wide, so the
				// image opens out from the middle. When false, the whole length shows, only
				// shifted.
				if (carouselDirection)
					g.setClip(posX + length_div_2 - (sliceWidth >> 1) + sliceTransX,
							posY + i * sliceHeight, sliceWidth, sliceHeight);
				else
					g.setClip(posX + sliceTransX, posY + i * sliceHeight, width,
							sliceHeight);
				g.drawImage(img, posX + sliceTransX, posY, Graphics.TOP
						| Graphics.LEFT);
			} else {
				if (carouselDirection)
					g.setClip(posX + i * sliceHeight, posY + length_div_2 - (sliceWidth >> 1)
							+ sliceTransX, sliceHeight, sliceWidth);
				else
					g.setClip(posX + i * sliceHeight, posY + sliceTransX, sliceHeight, height);
				g.drawImage(img, posX, posY + sliceTransX, Graphics.TOP | Graphics.LEFT);
			}
			carouselStart += carouselParam;
		}
	}

	/**
	 * For example, -30 becomes 330, which is flagged negative and reduced to 150, then mirrored to
	 * 30, so the method returns -sinTable[30].
	 */
	private static int sinLookup(int deg) {
		if (Math.abs(deg) > 360)
			deg %= 360;
		if (deg < 0)
			deg = 360 + deg;
		boolean negative = false;
		if (deg > 180) {
			negative = true;
			deg -= 180;
		}

		if (deg > 90)
			deg = 180 - deg;
		if (negative)
			return -sinTable[deg];
		return sinTable[deg];
	}

	private static int cosLookup(int deg) {
		return sinLookup(90 - deg);
	}

	public static int mulSin(int d, int deg) {
		// For example, mulSin(40, 30) is 40 * 512 >> 10, which is 20.
		return (d * sinLookup(deg)) >> 10;
	}

	public static int mulCos(int d, int deg) {
		return (d * cosLookup(deg)) >> 10;
	}

	public static Image tintImage(Image src) {
		int sw = src.getWidth();
		int sh = src.getHeight();
		int srcPixels[] = new int[sw * sh];
		int finalPixels[] = new int[sw * sh];
		Image finalImage = null;

		try {
			src.getRGB(srcPixels, 0, sw, 0, 0, sw, sh);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < srcPixels.length; i++) {
			// Only pixels with a nonzero alpha byte are copied, and the rest stay 0. Adding
			// 0x66000000 raises the alpha byte, so alpha 0x80 becomes 0xE6. If getRGB fails,
			// srcPixels stays all zero and the result is fully transparent.
			if (srcPixels[i] >> 24 != 0) {
				finalPixels[i] = srcPixels[i] + 0x66000000;
			}
		}
		finalImage = Image.createRGBImage(finalPixels, sw, sh, true);
		return finalImage;
	}

	public static  Image createColoredImage(int color, int w, int h,
			int alpha) {
		return createFilledImage(color, alpha, w, h);
	}

	// Fills an image with the color reduced to 4444 ARGB; alpha is a percentage
	private static  Image createFilledImage(int color, int alpha, int w,
			int h) {
		Image image = null;
		// Each channel keeps its top four bits, so 0xFF gives 15. An alpha percentage of 50 gives
		// 50*15/100, which is 7.
		int r = (((color >> 16) & 0xFF) * 16 / 256) & 0x0F;
		int g = (((color >> 8) & 0xFF) * 16 / 256) & 0x0F;
		int b = ((color & 0xFF) * 16 / 256) & 0x0F;
		int a = ((alpha * 15) / 100) & 0x0F;
		short[] pixels = new short[w * h];
		color = a << 12 | r << 8 | g << 4 | b;
		try {
			image = DirectUtils.createImage(w, h, 0);

			DirectGraphics dg = DirectUtils.getDirectGraphics(image
					.getGraphics());

			for (int i = 0; i < pixels.length; i++) {
				// The short cast drops the high bits, so each pixel holds exactly the packed 4444
				// value.
				pixels[i] = (short) (0xFF000000 | color);

			}
			dg.drawPixels(pixels, true, 0, w, 0, 0, w, h, 0, 4444);

		} catch (Exception ex) {
			// Any failure yields null, so callers must handle a null image.
			image = null;
		}
		return image;
	}

	public static Image createGradientImage(int color, int width, int height,
			boolean isHor) {
		Image img = Image.createImage(width, height);

		int alpha = 90;
		int clr = color;
		int[] rgb = null;
		rgb = new int[width * height];
		if (isHor) {
			for (int i = 0; i < height; i++) {
				int argb = (alpha * 255 / 100) << 24 | clr;
				alpha = 90 - (i + 1) * 80 / height;
				for (int k = 0; k < width; k++) {
					rgb[i * (width) + k] = argb;
				}
			}
		} else {
			for (int i = 0; i < width; i++) {
				int argb = (alpha * 255 / 100) << 24 | clr;
				alpha = 90 - (i + 1) * 80 / width;
				for (int k = 0; k < height; k++) {
					rgb[k * (width) + i] = argb;
				}
			}
		}

		img = Image.createRGBImage(rgb, width, height, true);
		return img;
	}

	public static Random random = new Random();

	public static int randomInt(int minValue, int maxValue) {
		// >>> 1 clears the sign bit, so the remainder is never negative. Both bounds are
		// inclusive: for 3..5 the remainder is taken mod 3. maxValue must be at least minValue.
		return ((random.nextInt() >>> 1) % ((maxValue - minValue) + 1))
				+ minValue;
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	public static void drawDigits(Graphics g, String str, Image digits, int x,
			int y, int gap, int grav) {
		int digit;
		int imgHeight = digits.getHeight(), imgWidth = digits.getWidth() / 10;
		for (int i = 0; i < str.length(); i++) {
			// '/', '*' and '#' map to cell indices 10, 11 and 12, and any other character uses its
			// offset from '0'.
			if (str.charAt(i) == '/')
				digit = 10;
			else if (str.charAt(i) == '*')
				digit = 11;
			else if (str.charAt(i) == '#')
				digit = 12;
			else
				digit = str.charAt(i) - '0';

			switch (grav) {
			case Graphics.TOP | Graphics.RIGHT:
				// Under a one-cell clip, the strip is shifted left by digit*imgWidth, so only the
				// chosen cell shows. With TOP|RIGHT the whole string is moved left by
				// length*imgWidth, and the gaps are not counted. Other anchors draw nothing.
				g.setClip(x + (i * gap) + (i * imgWidth)
						- (str.length() * imgWidth), y, imgWidth, imgHeight);
				g.drawImage(digits, x + (i * gap) + (i - digit) * imgWidth
						- (str.length() * imgWidth), y, 0);
				break;
			case Graphics.TOP | Graphics.LEFT:
				g.setClip(x + (i * gap) + (i * imgWidth), y, imgWidth,
						imgHeight);
				g.drawImage(digits, x + (i * gap) + (i - digit) * imgWidth, y,
						0);
				break;
			default:
				break;
			}
			ImageUtil.resetClip(g);
		}
	}
}
