package unnamed;

/**
 * A bitmap font page (EARLY FORM: signatures only).
 */
public final class Font {
	short height;

	public Font() {
	}

	static Font parse(Font previous, PacketBuffer buffer) {
		return previous == null ? new Font() : previous;
	}

	int charWidth(char c) { return 0; }

	int stringWidth(String s) { return 0; }

	byte[] getGlyphData(char c) { return null; }

	int drawChar(Graphics2 g, int x, int y, byte[] glyph, int color, int[] colorParts, int background, int[] backgroundParts, boolean rightToLeft) { return 0; }
}
