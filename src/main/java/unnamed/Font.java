package unnamed;

/**
 * A bitmap font page.
 * <p>
 * Format of a page, as it follows the page-number byte in /r.mf and in message 15 (all numbers big-endian):
 * <pre>
 * u8  height   glyph height in pixels
 * u16 count    number of entries
 * count entries:
 *   u16 char      the character (UTF-16 code unit)
 *   u8  advance   width in pixels
 *   u8  hasBitmap 0 or 1
 *   when hasBitmap is 1: height rows of ceil(advance / 8) bytes, 1 bit a pixel, 1 = ink,
 *                        the most significant bit is the leftmost pixel
 * </pre>
 * An entry without a bitmap gives only the width; its bitmap comes later in another page for the same page number
 * (the client asks for it with message 36). A page for a page number that is already loaded is merged into it: its
 * entries replace the old ones of the same char and its height replaces the old height.
 */
public final class Font {
	short height;
	/** char to its glyph {advance, bitmap rows} (byte[]), or to its advance (Integer) while the bitmap has not come. */
	private final IntHashMap glyphs = new IntHashMap();

	/** An empty page. */
	public Font() {
	}

	/** Reads a page into previous (when not null) or into a new Font, and returns it. */
	static Font parse(Font previous, PacketBuffer buffer) {
		Font font = previous == null ? new Font() : previous;
		font.height = buffer.readUnsignedByte();
		for (int count = buffer.readUnsignedShort(); --count >= 0; ) {
			char c = (char) buffer.readShort();
			short advance = buffer.readUnsignedByte();
			if (buffer.readByte() != 0) {
				byte[] glyph = new byte[1 + font.height * ((advance + 7) >> 3)];
				glyph[0] = (byte) advance;
				buffer.readBytesRange(glyph, 1, glyph.length - 1);
				font.glyphs.put(c, glyph);
			} else {
				font.glyphs.put(c, new Integer(advance));
			}
		}
		return font;
	}

	/** The advance of c; for a char not on the page that of '?', or height / 2 without one. */
	int charWidth(char c) {
		Object entry = glyphs.get(c);
		if (entry == null) {
			entry = glyphs.get('?');
		}
		if (entry == null) {
			return height / 2;
		}
		return entry instanceof byte[] ? ((byte[]) entry)[0] & 255 : ((Integer) entry).intValue();
	}

	int stringWidth(String s) {
		int width = 0;
		for (int i = s.length(); --i >= 0; ) {
			width += charWidth(s.charAt(i));
		}
		return width;
	}

	/** The glyph {advance, bitmap rows} of c, or null while its bitmap has not come. */
	byte[] getGlyphData(char c) {
		Object entry = glyphs.get(c);
		return entry instanceof byte[] ? (byte[]) entry : null;
	}

	/**
	 * Draws the glyph with its top-left at (x, y), or its top-right when rightToLeft: set bits in color, clear bits
	 * in background unless its alpha is 0; parts are the colours' {r, g, b}. Returns the advance, negative when
	 * rightToLeft.
	 */
	int drawChar(FrameBuffer g, int x, int y, byte[] glyph, int color, int[] colorParts, int background, int[] backgroundParts, boolean rightToLeft) {
		int advance = glyph[0] & 255;
		if (rightToLeft) {
			x -= advance;
		}
		int rowBytes = (advance + 7) >> 3;
		int rows = rowBytes == 0 ? 0 : (glyph.length - 1) / rowBytes;
		boolean opaque = background >>> 24 != 0;
		int x0 = Math.max(x, g.getClipLeft());
		int x1 = Math.min(x + advance, g.getClipRight());
		for (int py = Math.max(y, g.getClipTop()); py < Math.min(y + rows, g.getClipBottom()); py++) {
			int row = 1 + (py - y) * rowBytes;
			for (int px = x0; px < x1; px++) {
				int bit = px - x;
				int i = py * g.getWidth() + px;
				if ((glyph[row + (bit >> 3)] << (bit & 7) & 0x80) != 0) {
					g.plot(i, color, colorParts);
				} else if (opaque) {
					g.plot(i, background, backgroundParts);
				}
			}
		}
		return rightToLeft ? -advance : advance;
	}
}
