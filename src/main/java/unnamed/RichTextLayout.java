/*
 * Lays out and draws a block of text that may carry inline color tags. setText strips each '<c
 * ...>...</c>' tag, leaving plain text plus colored character ranges. wrapToWidth splits that text
 * into lines at '|' or '\n' markers, or per character when a piece is too wide. The paint methods
 * then draw the lines centered within lineWidth, one run of same-colored characters at a time.
 * Calling setRevealRange and painting in parallel mode shows the text gradually, one more
 * character per paint call; the font and line height are static, so every instance shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RichTextLayout {
	public static int colorTagStartLength = "<c ".length();
	public static int colorTagEndLength = ">".length();
	public static int colorCloseTagLength = "</c>".length();
	public int lineWidth;
	public String text;
	// start/end character offsets of each wrapped line, stored in pairs
	private int[] lineBounds;
	public int lineCount;
	public static Font font;
	private boolean hasColorTags;
	// start/end character offsets of each colored span, stored in pairs
	private short[] colorRanges;
	private int[] colors;
	public int defaultColor;
	private int colorCount;
	/**
	 * revealedEnd is the character offset drawn up to in parallel mode; each paint moves it one
	 * step toward revealLimit, the end offset of the last revealed line.
	 */
	private int revealedEnd;
	private int revealLimit;
	/**
	 * Font height plus one pixel of spacing between lines.
	 */
	public static int lineHeight;

	private static final String COLOR_TAG_START = "<c ";
	private static final String COLOR_TAG_END = ">";
	private static final String COLOR_TAG_CLOSE = "</c>";

	public RichTextLayout() {
		// Room for 15 colored spans: 30 shorts hold their start/end pairs and 15 ints hold their
		// colors.
		colorRanges = new short[30];
		colors = new int[15];
		setFont(GameView.textFont);
		reset();
	}

	public final void reset() {
		text = "";
		colorCount = 0;
	}

	/**
	 * Needs wrapToWidth to have run, since it reads lineBounds. lineEnd is clamped to the last
	 * line; lineStart is not.
	 */
	public final void setRevealRange(int lineStart, int lineEnd) {
		revealedEnd = lineBounds[lineStart << 1];
		lineEnd = Math.min(lineEnd, lineCount - 1);
		revealLimit = lineBounds[(lineEnd << 1) + 1];
	}

	public static int getLineHeight() {
		return lineHeight;
	}

	public static void setFont(Font f) {
		font = f;
		lineHeight = font.getHeight() + 1;
	}

public final void setText(String textStr) {
		for (int i = 0; i < colors.length; i++) {
			colors[i] = 0;
		}
		for (int i = 0; i < colorRanges.length; i++) {
			colorRanges[i] = 0;
		}
		// Without any '<c ' the string is stored unchanged, and the zeroed ranges make every
		// character use defaultColor.
		hasColorTags = hasColorTag(textStr);
		if (!hasColorTags) {
			text = textStr;
			return;
		}
		int pos = 0;
		int len = textStr.length();
		Vector segments = new Vector();
		// split into plain segments and complete "<c ...>...</c>" segments
		while (pos < len) {
			int startIdx = indexOfFrom(textStr, COLOR_TAG_START, pos);
			int closeIdx = indexOfFrom(textStr, COLOR_TAG_CLOSE, pos);
			if (startIdx > pos) {
				segments.addElement(textStr.substring(pos, startIdx));
			}
			if (startIdx >= 0) {
				segments.addElement(textStr.substring(startIdx, closeIdx + colorCloseTagLength));
			}
			if (closeIdx >= 0) {
				pos = closeIdx + colorCloseTagLength;
			} else {
				if (len > pos) {
					segments.addElement(textStr.substring(pos, len));
				}
				break;
			}
		}
		text = "";
		int index = 0;
		colorCount = 0;
		int segCount = segments.size();
		for (int i = 0; i < segCount; i++) {
			String seg = (String) segments.elementAt(i);
			int tagStart;
			if ((tagStart = indexOfFrom(seg, COLOR_TAG_START, 0)) != -1) {
				int tagEnd = indexOfFrom(seg, COLOR_TAG_END, 0);
				int closeTag = indexOfFrom(seg, COLOR_TAG_CLOSE, 0);
				// tag attribute is a two-character prefix followed by a hex color
				colors[colorCount] = Integer.parseInt(seg.substring(tagStart + colorTagStartLength, tagEnd).substring(2), 16);
				seg = seg.substring(tagEnd + colorTagEndLength, closeTag);
				int segLen = seg.length();
				index = text.length();
				// Ranges are offsets into the stripped text: for "ab<c ..>red</c>cd" the text
				// becomes "abredcd" and the range is [2, 5).
				colorRanges[colorCount * 2] = (short) index;
				colorRanges[colorCount * 2 + 1] = (short) (index + segLen);
				colorCount++;
			}
			text = new StringBuffer().append(text).append(seg).toString();
		}
	}

	private static int indexOfFrom(String text, String substr, int start) {
		return text.indexOf(substr, start);
	}

	private static boolean hasColorTag(String text) {
		if (text == null) {
			return false;
		}
		if (text.indexOf(COLOR_TAG_START) == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Each piece between '|' or '\n' markers becomes its own line when it is narrower than
	 * maxWidth, and the markers themselves fall outside every line. Example with maxWidth 100:
	 * "hello|world" gives lines [0,5) and [6,11). Returns the widest line's pixel width. It resets
	 * lineCount and lineBounds, so painting and setRevealRange reflect the last call.
	 */
	public final int wrapToWidth(int maxWidth) {
		lineWidth = maxWidth;
		lineCount = 0;
		int maxLineWidth = 0;
		int startPos = 0;
		int textLen = text.length();
		lineBounds = new int[20];
		while (startPos < textLen) {
			int remainWidth = maxWidth;
			int wordCount = 0;
			int lineStart = startPos;
			int lineEnd = textLen;
			while (startPos < textLen) {
				int wordStart = startPos;
				int wordEnd = textLen;
				int scanPos = wordStart;
				while (scanPos < textLen) {
					if (text.charAt(scanPos) == '|' || text.charAt(scanPos) == '\n') {
						wordEnd = scanPos;
						break;
					}
					scanPos++;
				}
				String remainText = text.substring(lineStart, wordEnd);
				// A piece must be strictly narrower than remainWidth; one exactly maxWidth wide
				// takes the per-character path.
				if (stringWidth(remainText) < remainWidth) {
					lineEnd = wordEnd;
					startPos = wordEnd;
					wordCount++;
					// wordEnd is always a marker or the end of the text, so a piece that fits ends
					// the line here.
					if (lineEnd < textLen && (text.charAt(lineEnd) == '|' || text.charAt(lineEnd) == '\n')) {
						break;
					}
					while (startPos < textLen && text.charAt(startPos) != '|' && text.charAt(startPos) != '\n') {
						startPos++;
					}
				} else {
					if (wordCount == 0) {
						// nothing fits yet: break the line per character
						int charPos = wordStart;
						// Grows the line one character at a time while the prefix still fits;
						// lineEnd becomes the first character that would overflow, and that
						// character starts the next line.
						while (stringWidth(text.substring(lineStart, charPos + 1)) < remainWidth) {
							charPos++;
						}
						lineEnd = charPos;
						startPos = charPos;
					}
					break;
				}
			}
			maxLineWidth = Math.max(maxLineWidth, stringWidth(text.substring(lineStart, lineEnd)));
			lineBounds = setLineBound(lineBounds, lineCount, lineStart, lineEnd);
			lineCount++;
			// Skips one marker so it does not start a line of its own; two markers in a row, as in
			// "a||b", give an empty line [2,2).
			if (startPos < textLen && (text.charAt(startPos) == '\n' || text.charAt(startPos) == '|')) {
				startPos++;
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) { }
		}
		return maxLineWidth;
	}

	public final int getHeight() {
		return lineCount * lineHeight;
	}

	private static int[] setLineBound(int[] bounds, int idx, int start, int end) {
		// Grows the array by 10 ints, room for five more lines, when the pair for idx would not
		// fit.
		if (bounds.length <= idx << 1) {
			int[] copy = new int[bounds.length + 10];
			System.arraycopy(bounds, 0, copy, 0, bounds.length);
			bounds = copy;
		}
		bounds[idx << 1] = start;
		bounds[(idx << 1) + 1] = end;
		return bounds;
	}

	public final void paint(Graphics g, int x, int y) {
		paintLines(g, x, y, 0, lineCount, false);
	}

	public final void paintCentered(Graphics g, int x, int y) {
		paintLinesAligned(g, x, y, 0, lineCount, 1, 0, false);
	}

	public final void paintLines(Graphics g, int x, int y, int startLine, int endLine, boolean parallel) {
		paintLinesAligned(g, x, y, startLine, endLine, 1, 0, parallel);
	}

	private void paintLinesAligned(Graphics g, int x, int y, int startLine, int endLine, int count, int anchor, boolean parallel) {
		int alignDir = Graphics.TOP | Graphics.LEFT;
		int offsetX = 0;
		switch (anchor) {
			case 0:
				offsetX = lineWidth >> 1;
				alignDir = Graphics.TOP | Graphics.HCENTER;
				break;
			case 1:
				offsetX = 0;
				alignDir = Graphics.TOP | Graphics.LEFT;
				break;
			case 2:
				offsetX = lineWidth;
				alignDir = Graphics.TOP | Graphics.RIGHT;
				break;
		}
		int lineY = 0;
		int clipY = g.getClipY();
		int clipBottom = clipY + g.getClipHeight();
		int lastLine = Math.min(endLine, lineCount);
		for (int line = startLine; line < lastLine; line++) {
			// Lines outside the clip, allowing one lineHeight above it, are not drawn, but lineY
			// still advances so later lines keep their place.
			if (y + lineY >= clipY - lineHeight && y + lineY <= clipBottom) {
				int drawX = x + offsetX + getAlignOffsetX(text.substring(lineBounds[line << 1], lineBounds[(line << 1) + 1]), alignDir);
				int drawY = y + lineY + getAlignOffsetY(alignDir);
				// In parallel mode a line is drawn only up to revealedEnd, and not at all if
				// revealedEnd has not yet reached its start.
				if (parallel) {
					if (revealedEnd > lineBounds[line << 1]) {
						paintSegment(g, lineBounds[line << 1], Math.min(lineBounds[(line << 1) + 1], revealedEnd), drawX, drawY);
					}
				} else {
					paintSegment(g, lineBounds[line << 1], lineBounds[(line << 1) + 1], drawX, drawY);
				}
			} else {
				System.out.println("222222222222222222222222222222222222222222222222");
			}
			lineY += lineHeight;
		}
		// Advances the reveal by one character per call, in either mode, until it reaches
		// revealLimit.
		if (revealedEnd < revealLimit) {
			revealedEnd++;
		}
	}

	/**
	 * Without color tags the whole range is drawn in defaultColor. Otherwise it draws the longest
	 * run from start that shares one color index, then recurses for the rest with x moved right by
	 * the run's width. For "abredcd" with the colored range [2,5), it draws "ab", "red" and "cd"
	 * in three calls.
	 */
	public final void paintSegment(Graphics g, int start, int end, int x, int y) {
		if (!hasColorTags) {
			TextAligner.drawAligned(text.substring(start, end), g, x, y, defaultColor, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (start >= end) {
			return;
		}
		// draw the run of characters sharing one color, then recurse for the rest
		int pos = start;
		int colorIdx = getColorIndex(pos++);
		while (pos < end && colorIdx == getColorIndex(pos)) {
			pos++;
		}
		int color = colorIdx == -1 ? defaultColor : colors[colorIdx];
		g.setColor(color);
		String segment = text.substring(start, pos);
		TextAligner.drawAligned(segment, g, x, y, color, Graphics.TOP | Graphics.LEFT);
		if (pos < end) {
			paintSegment(g, pos, end, x + stringWidth(segment), y);
		}
	}

	/**
	 * Returns the first span that contains charIndex. Unused zeroed pairs form [0,0) and match
	 * nothing, so -1 means defaultColor.
	 */
	private int getColorIndex(int charIndex) {
		for (int i = 0; i < colorRanges.length; i += 2) {
			if (charIndex >= colorRanges[i] && charIndex < colorRanges[i + 1]) {
				return i >> 1;
			}
		}
		return -1;
	}

	/**
	 * Only the right and centered anchors shift x: right by the full string width, centered by
	 * half of it; any other value gives 0.
	 */
	private static int getAlignOffsetX(String str, int align) {
		int offsetX = 0;
		switch (align) {
			case Graphics.TOP | Graphics.RIGHT:
			case Graphics.BOTTOM | Graphics.RIGHT:
				offsetX = 0 - stringWidth(str);
				break;
			case Graphics.VCENTER | Graphics.HCENTER:
			case Graphics.BOTTOM | Graphics.HCENTER:
				offsetX = 0 - stringWidth(str) / 2;
				break;
			case Graphics.TOP | Graphics.HCENTER:
				offsetX = 0 - stringWidth(str) / 2;
				break;
		}
		return offsetX;
	}

	/**
	 * Vertical center moves up by half the font height and bottom anchors move down by a full font
	 * height; top anchors give 0.
	 */
	private static int getAlignOffsetY(int align) {
		int offsetY = 0;
		switch (align) {
			case Graphics.VCENTER | Graphics.HCENTER:
				offsetY = 0 - font.getHeight() / 2;
				break;
			case Graphics.BOTTOM | Graphics.LEFT:
			case Graphics.BOTTOM | Graphics.RIGHT:
				offsetY = 0 + font.getHeight();
				break;
			case Graphics.BOTTOM | Graphics.HCENTER:
				offsetY = 0 + font.getHeight();
				break;
		}
		return offsetY;
	}

	private static int stringWidth(String text) {
		return font.stringWidth(text);
	}
}
