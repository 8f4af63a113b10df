/*
 * Measures, wraps and draws text with either the device's default font (face 100) or a bitmap font
 * cut from one image of six glyph rows (face 101). For each bitmap character, getCharIndex picks a
 * row and an index and stores the row in the shared fontIndex. getGlyphOffsets then returns that
 * row's boundaries, so these two calls must stay in that order. wrapText builds lines from
 * splitWords and getStringWidth, and drawLines stacks lines one metric height apart.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private static Font defaultFont = Font.getDefaultFont();
	private static Image font = getFontImage();
	/**
	 * The font image holds six rows of equal height, one per glyph table below; a row's index
	 * times this height is its y offset in the image.
	 */
	private static int charHeight = (getFontImage().getHeight()) / 6;
	private static int fontIndex = 0;
	private static Image fontImageCached = null;

	public static final Image getFontImage() {
		try {
			if (fontImageCached == null) {
				fontImageCached = Image.createImage("/font");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return fontImageCached;
	}

	public static final int getMetric(int face) {
		if (face == 100) {
			return BitmapFont.defaultFont.getHeight();
		} else if (face == 101) {
			return charHeight;
		} else {
			return -1;
		}
	}

	/**
	 * Each table lists the x boundaries of glyphs in one row: glyph i spans from entry i to entry
	 * i+1, so its width is their difference.
	 */
	public static int[] glyphOffsets0 = {
		0, 7, 13, 19, 25, 32, 38,
		45, 51, 57, 63, 69, 75,
		82, 88, 95, 101, 107, 114,
		121, 127, 134, 141, 148,
		154, 161, 169, 176, 183,
		189, 196, 204, 210, 216
	};
	public static int[] glyphOffsets1 = {
		0, 6, 13, 19, 24, 31,
		37, 44, 50, 56, 62, 67,
		73, 80, 86, 92, 98, 104,
		110, 115, 121, 128, 135,
		142, 148, 155, 163, 170,
		177, 183, 189, 196, 202,
		208
	};
	public static int[] glyphOffsets2 = {
		0, 7, 13, 20, 26, 32, 37, 44, 50,
		55, 60, 67, 72, 79, 85, 92, 98,
		105, 111, 118, 125, 131, 138, 145,
		152, 159, 166
	};
	public static int[] glyphOffsets3 = {
		0, 6, 12, 18, 24, 30, 35, 41,
		46, 51, 56, 61, 66, 73, 79, 85,
		91, 97, 102, 108, 113, 119, 124,
		131, 136, 142, 148
	};
	public static int[] glyphOffsets4 = {
		0, 6, 11, 17, 23, 29, 35, 41, 47, 53, 59, 65
	};
	public static int[] glyphOffsets5 = {
		0, 5, 10,
		18, 25, 32,
		40, 47, 54,
		61, 66, 71,
		76, 83, 88,
		93, 98, 103,
		108, 113, 118,
		123, 128, 133,
		138, 143, 148,
		153
	};

	private static int[] getGlyphOffsets() {
		switch (fontIndex) {
			case 0:
				return glyphOffsets0;
			case 1:
				return glyphOffsets1;
			case 2:
				return glyphOffsets2;
			case 3:
				return glyphOffsets3;
			case 4:
				return glyphOffsets4;
			case 5:
				return glyphOffsets5;
		}
		return null;
	}

	public static final int getStringWidth(String s, int face) {
		if (face == 100) {
			return BitmapFont.defaultFont.stringWidth(s);
		}
		int length = 0;

		try {
			for (int i = 0; i < s.length(); i++) {
				int charIndex = getCharIndex(s.charAt(i));

				try {
					// A character missing from the punctuation string gives index -1, which throws
					// here, so it adds no width.
					length += getGlyphOffsets()[charIndex + 1]
							- getGlyphOffsets()[charIndex];
				} catch (Exception ex) {
				}

			}
			// Drawing advances each glyph by its width minus one, so one pixel per character is
			// subtracted; for "0" the row 4 width is 6 - 0, giving 5.
			return length - s.length();
		} catch (Exception ex) {
			return length - s.length();
		}

	}

	// selects the glyph row (fontIndex) and returns the glyph index within it
	private static int getCharIndex(char c) {
		if (c == '\u0408') {
			fontIndex = 1;
			return 0x20;
		}
		if (c == '\u03f8') {
			fontIndex = 0;
			return 0x20;
		}
		if (c >= 'a' && c <= 'z') {
			fontIndex = 3;
			return c - 'a';
		} else if (c >= '\u0430' && c <= '\u044f') {
			fontIndex = 1;
			return c - ('\u0430');
		} else if (c >= '0' && c <= '9') {
			fontIndex = 4;
			return c - '0';
		} else if (c >= 'A' && c <= 'Z') {
			fontIndex = 2;
			return c - 'A';
		} else if (c >= '\u0410' && c <= '\u042f') {
			fontIndex = 0;
			return c - ('\u0410');
		} else if (c == ' ') {
			// A space is entry 10 of the digit row, right after the ten digits.
			fontIndex = 4;
			return 10;
		}
		fontIndex = 5;
		// Any other character uses its position in this string, and one that isn't in it returns
		// -1.
		return "`!@#$%^&*()-+,.\"';:[]{}/\\<>".indexOf(String.valueOf(c));
	}

	public static final int drawLines(Graphics pg, String[] lines, int x,
			int y, int width, int aligment, int type) {
		for (int i = 0; i < lines.length; i++) {
			drawTextAligned(pg, lines[i], x, y + (i * getMetric(type)),
					aligment, type);
		}
		return 0;

	}

	public static final String[] wrapText(String text, int maxWidth, int lines,
			int mode) {
		String lineBuffer;
		String[] chunks = splitWords(text);

		Vector v = new Vector();

		// A single word is added here because the loop below never runs for it.
		if (chunks.length == 1) {
			v.addElement(chunks[0]);
		}

		int currentWidth = 0;

		lineBuffer = chunks[0];
		currentWidth = getStringWidth(lineBuffer, mode);

		for (int i = 1; i < chunks.length; i++) {
			// The extra 1 allows for the joining space: with maxWidth 50, a 30-wide line and a
			// 19-wide word give 50, which fits, while a 20-wide word breaks the line.
			if (currentWidth + getStringWidth(chunks[i], mode) + 1 > maxWidth) {
				v.addElement(lineBuffer);
				lineBuffer = chunks[i];
				currentWidth = getStringWidth(lineBuffer, mode);
			} else {
				lineBuffer += " " + chunks[i];
				currentWidth = getStringWidth(lineBuffer, mode);
			}
			if (i == chunks.length - 1) {
				v.addElement(lineBuffer);
			}
			// The limit is checked after each word, so once that many lines are stored the
			// remaining words are dropped; -1 means no limit.
			if (lines != -1 && v.size() >= lines) {
				break;
			}
		}
		String[] resultLines = new String[v.size()];

		v.copyInto(resultLines);

		return resultLines;
	}

	public static final String[] wrapTextUnlimited(String text, int maxWidth,
			int mode) {
		return wrapText(text, maxWidth, -1, mode);
	}

	//разбить текст на слова
	public static final String[] splitWords(String text) {
		text = text.trim();

		Vector v = new Vector();


		int delim = 0;

		// Each space ends a word, so two spaces in a row give an empty word.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ') {
				//split
				v.addElement(text.substring(delim, i));
				delim = i + 1;
			}
		}

		v.addElement(text.substring(delim, text.length()));

		String[] resultLines = new String[v.size()];
		v.copyInto(resultLines);

		return resultLines;
	}

	public static final void drawText(Graphics pg, String s, int x, int y,
			int aligment) {
		drawTextAligned(pg, s, x, y, aligment, 101);

	}

	public static final void drawTextAligned(Graphics g, String s, int x, int y,
			int aligment, int face) {
		if (face == 100) {
			// MIDP drawString rejects the VCENTER anchor, so centered text is anchored by its top
			// instead.
			if (aligment == (Graphics.HCENTER | Graphics.VCENTER)) {
				aligment = Graphics.TOP | Graphics.HCENTER;
			}
			int prevColor = g.getColor();
			g.setColor(0x000000);
			g.drawString(s, x, y, aligment);
			g.setColor(prevColor);
			return;
		}
		if (aligment == (Graphics.HCENTER | Graphics.VCENTER)) {
			// Centering moves the start left by half the measured width and up by half a glyph
			// row.
			x -= getStringWidth(s, face) / 2;
			y -= charHeight / 2;
		}

		if (aligment == (Graphics.RIGHT | Graphics.TOP)) {
			x -= getStringWidth(s, face);
		}

		int i = 0;

		int charIndex = 0;

		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		int clipX = g.getClipX();
		int clipY = g.getClipY();

		for (i = 0; i < s.length(); i++) {
			charIndex = getCharIndex((s.charAt(i)));


			try {
				// The clip shows only this glyph's cell, and the whole font image is shifted so
				// the glyph's left boundary and its row's top land on x and y.
				g.setClip(x, y, getGlyphOffsets()[charIndex + 1]
						- getGlyphOffsets()[charIndex], charHeight);
				g.drawImage(font, x - getGlyphOffsets()[charIndex], y
						- (fontIndex * charHeight), Graphics.TOP | Graphics.LEFT);

				x += getGlyphOffsets()[charIndex + 1]
						- getGlyphOffsets()[charIndex] - 1;
			} catch (Exception ex) {
			}
		}
		// Restores the caller's clip, which the per-glyph clipping replaced.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
