/*
 * Renders text either as bitmap glyphs read from a packed font resource or through a device font,
 * chosen by which constructor is used. The resource constructor parses a header, decodes the
 * character list as GB2312 and records each glyph's byte offset and full-width flag. In bitmap
 * mode, draw rasterises a string into an ARGB buffer, turns it into an image and keeps it in a
 * small round-robin cache keyed by text, colour and wrap width. wrap and stringWidth share the
 * rule that a glyph is either fontHeight or fontHeight/2 pixels wide.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DotFont {
	public static final Font defaultFont = Font.getDefaultFont();
	/**
	 * Width of a full-width reference character in the default font; in bitmap mode any character
	 * with a different default-font width is treated as half-width.
	 */
	public static final int hanCharWidth = defaultFont.charWidth('我');
	private byte[] data;
	public byte fontHeight;
	private int textStart;
	private int textEnd;
	private int glyphIndexStart;
	private int glyphBase;
	private char[] chars;
	private int[] glyphOffsets;
	private boolean[] fullWidth;
	private int cacheSize = 10;
	private Image[] cachedImages;
	private String[] cachedTexts;
	private int[] cachedColors;
	private int[] cachedWidths;
	private int cacheIndex;
	private Font font;
	private boolean cached;

	/**
	 * Device-font mode: no cache arrays and no glyph data are created, so draw, wrap and
	 * stringWidth use the else branches that measure and draw with this font.
	 */
	public DotFont(int fontSize) {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		this.fontHeight = (byte) this.font.getHeight();
		this.cached = false;
	}

	/**
	 * Bitmap mode; cacheCount must be at least 1 because the cache write in draw indexes slot
	 * cacheIndex unconditionally.
	 */
	public DotFont(String resourceName, int cacheCount) {
		this.cached = true;
		this.cacheSize = cacheCount;
		this.cachedImages = new Image[this.cacheSize];
		this.cachedTexts = new String[this.cacheSize];
		this.cachedColors = new int[this.cacheSize];
		this.cachedWidths = new int[this.cacheSize];
		this.cacheIndex = 0;

		Class stringClass = "o".getClass();
		InputStream input = stringClass.getResourceAsStream(resourceName);
		try {
			this.data = new byte[input.available()];
			new DataInputStream(input).readFully(this.data);
			input.close();

			// Header layout: byte 0 is the glyph height, then four little-endian ints at offsets
			// 1, 5, 9 and 13 giving the text start, text end, glyph index table start and the base
			// added to each index entry.
			this.fontHeight = this.data[0];
			this.textStart = bytesToInt(subBytes(this.data, 1, 4));
			this.textEnd = bytesToInt(subBytes(this.data, 5, 4));
			this.glyphIndexStart = bytesToInt(subBytes(this.data, 9, 4));
			this.glyphBase = bytesToInt(subBytes(this.data, 13, 4));

			byte[] textBytes = subBytes(this.data, this.textStart, this.textEnd - this.textStart);
			String text = new String(textBytes, "gb2312");
			int charCount = text.length();

			this.chars = new char[charCount];
			this.glyphOffsets = new int[charCount];
			this.fullWidth = new boolean[charCount];

			for (int idx = 0; idx <= charCount - 1; idx++) {
				this.chars[idx] = text.charAt(idx);
				this.glyphOffsets[idx] = bytesToInt(subBytes(this.data, this.glyphIndexStart + 4 * idx, 4))
						+ this.glyphBase;
				// The full-width flags sit right after the character text, one byte per decoded
				// character; only the value 1 marks a full-width glyph.
				this.fullWidth[idx] = this.data[this.textEnd + idx] == 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shorthand that draws in the graphics context's current colour with anchor 0.
	 */
	public final void draw(Graphics g, String text, int wrapWidth, int startX, int startY) {
		draw(g, text, g.getColor(), wrapWidth, startX, startY, 0);
	}

	public final void draw(Graphics g, String text, int color, int wrapWidth, int startX, int startY,
			int alignFlags) {
		if (text.equals(""))
			return;

		if (this.cached) {
			// 尝试从缓存中获取
			for (int cacheIdx = 0; cacheIdx <= this.cacheSize - 1; cacheIdx++) {
				// The stored width is the caller's original wrapWidth, possibly negative, so a
				// repeated auto-width request still hits the cache.
				if (this.cachedTexts[cacheIdx] != null
						&& this.cachedTexts[cacheIdx].equals(text)
						&& this.cachedColors[cacheIdx] == color
						&& this.cachedWidths[cacheIdx] == wrapWidth) {
					g.drawImage(this.cachedImages[cacheIdx], startX, startY, alignFlags);
					return;
				}
			}

			// 缓存未命中，生成图片并缓存
			int maxWidth = wrapWidth;
			if (wrapWidth < 0) {
				wrapWidth = stringWidth(text);
			}

			String[] lines = wrap(text, wrapWidth);
			int lineCount = lines.length;
			// One int per pixel, wrapWidth wide and one fontHeight row band per wrapped line;
			// pixels not written stay 0, which is fully transparent once alpha is processed.
			int[] pixelBuffer = new int[wrapWidth * lineCount * this.fontHeight];

			int charHeight = this.fontHeight;
			int curX = 0;
			int curY = 0;

			for (int charIdx = 0; charIdx <= text.length() - 1; charIdx++) {
				char currentChar;

				if ((currentChar = text.charAt(charIdx)) == '\n') {
					curY += charHeight;
					curX = 0;
					continue;
				}

				// Linear search of the font's character list; a character missing from the font
				// aborts the whole draw without drawing or caching anything.
				int glyphIndex = -1;
				for (int fontIdx = 0; fontIdx <= this.chars.length - 1; fontIdx++) {
					if (currentChar == this.chars[fontIdx]) {
						glyphIndex = fontIdx;
						break;
					}
				}

				if (glyphIndex < 0) {
					System.out.println(new StringBuffer("error: word\"").append(currentChar).append("\" not found")
							.toString());
					return;
				}

				// 计算字符渲染参数
				int glyphWidthInBytes;
				// Half-width glyphs are fontHeight/2 pixels wide; each glyph row is padded up to
				// whole bytes, e.g. height 12 gives 6 pixels in 1 byte per row, while a full-width
				// glyph gives 12 pixels in 2 bytes.
				if (!this.fullWidth[glyphIndex]) {
					int halfHeight = charHeight / 2;
					if (halfHeight % 8 == 0) {
						glyphWidthInBytes = halfHeight / 8;
					} else {
						glyphWidthInBytes = halfHeight / 8 + 1;
					}

					// Wraps here using the same glyph widths as the buffer, moving to the next row
					// band when the glyph would pass the right edge.
					if (curX > wrapWidth - charHeight / 2) {
						curY += charHeight;
						curX = 0;
					}
				} else {
					if (charHeight % 8 == 0) {
						glyphWidthInBytes = charHeight / 8;
					} else {
						glyphWidthInBytes = charHeight / 8 + 1;
					}

					if (curX > wrapWidth - charHeight) {
						curY += charHeight;
						curX = 0;
					}
				}

				try {
					for (int rowIdx = 0; rowIdx <= charHeight - 1; rowIdx++) {
						byte[] rowData = new byte[glyphWidthInBytes];
						for (int byteIdx = 0; byteIdx <= rowData.length - 1; byteIdx++) {
							rowData[byteIdx] = this.data[this.glyphOffsets[glyphIndex]
									+ rowIdx * rowData.length + byteIdx];
						}
						for (int bitIdx = 0; bitIdx <= rowData.length * 8 - 1; bitIdx++) {
							// Bits are read most significant first, so bit 0 of a row is the
							// leftmost pixel; alpha is forced to opaque for set pixels.
							if ((rowData[bitIdx / 8] >> 7 - bitIdx % 8 & 1) == 1) {
								pixelBuffer[(curY + rowIdx) * wrapWidth + (curX + bitIdx)] = color
										| 0xff000000;
							}
						}
					}
				} catch (Exception e) {
					System.out.println(new StringBuffer("DotFont.draw Err: word ")
							.append(text.substring(charIdx, charIdx + 1)).toString());
					e.printStackTrace();
				}

				if (!this.fullWidth[glyphIndex]) {
					curX += charHeight / 2;
				} else {
					curX += charHeight;
				}
			}

			// 创建图片并缓存
			Image generatedImage = Image.createRGBImage(pixelBuffer, wrapWidth, lineCount * this.fontHeight, true);
			this.cachedImages[this.cacheIndex] = generatedImage;
			this.cachedTexts[this.cacheIndex] = text;
			this.cachedColors[this.cacheIndex] = color;
			this.cachedWidths[this.cacheIndex] = maxWidth;

			g.drawImage(generatedImage, startX, startY, alignFlags);

			// Round-robin replacement: after the last slot the next miss overwrites slot 0.
			if (this.cacheIndex >= this.cacheSize - 1) {
				this.cacheIndex = 0;
			} else {
				this.cacheIndex++;
			}
		} else {
			// 非缓存模式
			if (wrapWidth < 0) {
				wrapWidth = stringWidth(text);
			}

			String[] lines = wrap(text, wrapWidth);
			g.setFont(this.font);
			g.setColor(color);

			for (int lineIdx = 0; lineIdx <= lines.length - 1; lineIdx++) {
				g.drawString(lines[lineIdx], startX, startY + this.fontHeight * lineIdx, alignFlags);
			}
		}
	}

	/**
	 * Returns lines split at newlines and wherever adding the next character would exceed
	 * maxWidth; breakPositions[0] stays 0 as the start of the first line.
	 */
	public final String[] wrap(String text, int maxWidth) {
		int[] breakPositions = new int[50];
		int breakCount = 1;
		int lineWidth = 0;

		for (int pos = 0; pos <= text.length() - 1; pos++) {
			char ch;
			if ((ch = text.charAt(pos)) == '\n') {
				// A newline's position is recorded so the following line starts one past it and
				// the newline itself is dropped.
				breakPositions[breakCount] = pos;
				breakCount++;
				lineWidth = 0;
			} else {
				int charWidth = this.fontHeight;
				if (this.cached) {
					if (defaultFont.charWidth(ch) != hanCharWidth) {
						charWidth = this.fontHeight / 2;
					}
				} else {
					charWidth = this.font.charWidth(ch);
				}

				if (charWidth + lineWidth > maxWidth) {
					breakPositions[breakCount] = pos;
					breakCount++;
					// The character that overflowed starts the new line, so its width seeds the
					// new line width.
					lineWidth = charWidth;
				} else {
					lineWidth += charWidth;
				}
			}
		}

		breakPositions[breakCount] = text.length();
		breakCount++;
		String[] lines = new String[breakCount - 1];

		for (int lineIdx = 0; lineIdx <= breakCount - 2; lineIdx++) {
			// Example: "ab\ncd" gives breaks 0, 2, 5 and the lines "ab" and "cd".
			if (text.charAt(breakPositions[lineIdx]) == '\n') {
				if (breakPositions[lineIdx] + 1 > breakPositions[lineIdx + 1]) {
					lines[lineIdx] = "";
				} else {
					lines[lineIdx] = text.substring(breakPositions[lineIdx] + 1, breakPositions[lineIdx + 1]);
				}
			} else {
				lines[lineIdx] = text.substring(breakPositions[lineIdx], breakPositions[lineIdx + 1]);
			}
		}

		return lines;
	}

	public final int stringWidth(String text) {
		if (this.cached) {
			try {
				// Each GB2312 byte counts as half a glyph, so two-byte characters get full width;
				// with height 12, one ASCII letter plus one two-byte character is 3 bytes times 6,
				// giving 18.
				return text.getBytes("gb2312").length * (this.fontHeight / 2);
			} catch (UnsupportedEncodingException e) {
				return 0;
			}
		} else {
			return this.font.charsWidth(text.toCharArray(), 0, text.length());
		}
	}

	/**
	 * Little-endian: bytes 0x10, 0x01, 0, 0 give 16 + 256 = 272.
	 */
	private static int bytesToInt(byte[] bytes) {
		if (bytes.length != 4) {
			System.out.println("error: format err, bytes.length != 4");
			return 0;
		}

		return bytes[0] & 255
				| (bytes[1] & 255) << 8
				| (bytes[2] & 255) << 16
				| (bytes[3] & 255) << 24;
	}

	private static byte[] subBytes(byte[] source, int startIndex, int length) {
		// Requests that run past the end are reported and return null instead of a copy.
		if (startIndex + length > source.length) {
			System.out.println("error: out of bound, start+len > bytes.length");
			return null;
		}

		byte[] result = new byte[length];
		for (int i = startIndex; i <= startIndex + length - 1; i++) {
			result[i - startIndex] = source[i];
		}
		return result;
	}
}
