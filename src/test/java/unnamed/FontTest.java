package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import org.junit.Test;

public class FontTest {
	private static final int K = 0xFF000000;
	private static final int R = 0xFFFF0000;

	/** A page of the given height; each entry is {char, advance, bitmap bytes...} (no bitmap bytes: metrics only). */
	private static PacketBuffer page(int height, int[]... entries) {
		PacketBuffer b = new PacketBuffer(64);
		b.putByte((byte) height);
		b.putShort((short) entries.length);
		for (int[] e : entries) {
			b.putShort((short) e[0]);
			b.putByte((byte) e[1]);
			b.putByte((byte) (e.length > 2 ? 1 : 0));
			for (int i = 2; i < e.length; i++) {
				b.putByte((byte) e[i]);
			}
		}
		b.flip();
		return b;
	}

	@Test
	public void parsesAndMergesPages() {
		Font font = Font.parse(null, page(3, new int[] {'A', 3, 0xA0, 0x40, 0xE0}, new int[] {'B', 5}));
		assertEquals(3, font.height);
		assertEquals(3, font.charWidth('A'));
		assertEquals(5, font.charWidth('B'));
		assertEquals(1, font.charWidth('z')); // no '?': height / 2
		assertEquals(11, font.stringWidth("ABA"));
		assertArrayEquals(new byte[] {3, (byte) 0xA0, 0x40, (byte) 0xE0}, font.getGlyphData('A'));
		assertNull(font.getGlyphData('B'));
		assertNull(font.getGlyphData('z'));

		Font merged = Font.parse(font, page(4, new int[] {'?', 9}, new int[] {'B', 2, 0xC0, 0, 0, 0x40}));
		assertSame(font, merged);
		assertEquals(4, font.height);
		assertEquals(9, font.charWidth('z'));
		assertEquals(2, font.charWidth('B'));
		assertArrayEquals(new byte[] {2, (byte) 0xC0, 0, 0, 0x40}, font.getGlyphData('B'));
		assertEquals(3, font.charWidth('A'));
		assertEquals(0, new Font().stringWidth("xy"));
	}

	@Test
	public void drawsGlyphsLeftAndRightToLeft() {
		Font font = Font.parse(null, page(3, new int[] {'A', 3, 0xA0, 0x40, 0xE0}));
		byte[] glyph = font.getGlyphData('A');
		int[] kParts = new int[3];
		int[] rParts = new int[3];
		FrameBuffer.loadColor(kParts, K);
		FrameBuffer.loadSecondaryColor(rParts, R);

		FrameBuffer g = new FrameBuffer(5, 3, null, null);
		assertEquals(3, font.drawChar(g, 1, 0, glyph, K, kParts, 0, rParts, false));
		assertArrayEquals(new int[] {0, K, 0, K, 0, 0, 0, K, 0, 0, 0, K, K, K, 0}, g.getPixels());

		g = new FrameBuffer(5, 3, null, null);
		g.setClipRect(0, 0, 5, 2);
		assertEquals(-3, font.drawChar(g, 5, 0, glyph, K, kParts, R, rParts, true));
		assertArrayEquals(new int[] {0, 0, K, R, K, 0, 0, R, K, R, 0, 0, 0, 0, 0}, g.getPixels());
	}

	@Test
	public void defaultPageHasAsciiGlyphs() throws Exception {
		InputStream in = FontTest.class.getResourceAsStream("/r.mf");
		assertNotNull(in);
		PacketBuffer buffer = ResourceCache.readStream(in);
		assertEquals(1, buffer.readByte());
		Font font = Font.parse(null, buffer);
		assertTrue(font.height >= 13 && font.height <= 15);
		for (char c = 32; c < 127; c++) {
			byte[] glyph = font.getGlyphData(c);
			assertNotNull(glyph);
			int advance = glyph[0] & 255;
			assertEquals(advance, font.charWidth(c));
			assertTrue(advance > 0);
			assertEquals(1 + font.height * ((advance + 7) / 8), glyph.length);
		}
		FrameBuffer g = new FrameBuffer(20, font.height, null, null);
		int[] parts = new int[3];
		font.drawChar(g, 0, 0, font.getGlyphData('M'), K, parts, 0, parts, false);
		int ink = 0;
		for (int p : g.getPixels()) {
			ink += p == K ? 1 : 0;
		}
		assertTrue(ink > 10);
	}
}
