package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FrameBufferTest {
	private static final int W = 0xFFFFFFFF;
	private static final int K = 0xFF000000;

	private static FrameBuffer white(int w, int h, int[][] tiles) {
		FrameBuffer g = new FrameBuffer(w, h, tiles, null);
		for (int i = 0; i < w * h; i++) {
			g.getPixels()[i] = W;
		}
		return g;
	}

	private static int at(FrameBuffer g, int x, int y) {
		return g.getPixels()[y * g.getWidth() + x];
	}

	private static int count(FrameBuffer g, int color) {
		int n = 0;
		for (int p : g.getPixels()) {
			n += p == color ? 1 : 0;
		}
		return n;
	}

	private static void assertClip(FrameBuffer g, int l, int t, int r, int b) {
		assertArrayEquals(new int[] {l, t, r, b}, new int[] {g.getClipLeft(), g.getClipTop(), g.getClipRight(), g.getClipBottom()});
	}

	@Test
	public void clipNestsAndNothingIsDrawnOutside() {
		FrameBuffer g = white(8, 8, null);
		g.setClipRect(-5, 1, 9, 20);
		assertClip(g, 0, 1, 4, 8);
		g.saveClip();
		g.setClip(2, 0, 10, 3);
		assertClip(g, 2, 1, 4, 3);
		g.setClip(0, 2, 8, 8); // a second setClip stays within the saved clip
		assertClip(g, 0, 2, 4, 8);
		g.clipRect(1, 0, 2, 4);
		assertClip(g, 1, 2, 3, 4);
		assertTrue(g.intersectsClip(2, 3, 5, 5));
		assertFalse(g.intersectsClip(3, 0, 5, 8));
		for (int y = 0; y < 8; y++) {
			g.drawHLine(-2, y, 12, K);
		}
		g.drawVerticalLine(0, 0, 8, K);
		g.drawPixels(0, 0, new int[64], 0, 8, 8, false);
		assertEquals(4, count(g, K));
		assertEquals(K, at(g, 1, 2));
		assertEquals(K, at(g, 2, 3));
		g.restoreClip();
		assertClip(g, 0, 1, 4, 8);
		g.clipRect(6, 6, 2, 2); // empty
		g.drawHLine(0, 6, 8, K);
		assertFalse(g.intersectsClip(0, 0, 8, 8));
		g.blitRows(6, 6, new int[] {0x123456, 0x123456, 0x123456, 0x123456}, 0, 2, 2, false); // ignores the clip
		assertEquals(4, count(g, 0xFF123456));
		assertEquals(8, count(g, K) + count(g, 0xFF123456));
	}

	@Test
	public void gradientAndBlending() {
		FrameBuffer g = white(6, 7, null);
		Container c = new Container(1, 1, 4, 5); // x, y, horizontal extent, vertical extent
		c.setPackedB0(1);
		c.setPackedB1(2);
		int[] palette = {0, 0xFF102030, 0xFF90A0B0};
		c.paintColored(g, 0, 0, palette);
		for (int x = 1; x < 5; x++) {
			assertEquals(0xFF102030, at(g, x, 1));
			assertEquals(0xFF506070, at(g, x, 3));
			assertEquals(0xFF90A0B0, at(g, x, 5));
		}
		assertEquals(W, at(g, 0, 3));
		assertEquals(W, at(g, 5, 3));
		assertEquals(W, at(g, 2, 0));
		assertEquals(W, at(g, 2, 6));
		g.drawHLine(0, 0, 6, 0x80000000);
		g.drawHLine(0, 6, 6, 0x00000000);
		assertNear(0xFF808080, at(g, 3, 0));
		assertEquals(W, at(g, 3, 6));
	}

	private static void assertNear(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8) {
			assertEquals(expected >>> shift & 255, actual >>> shift & 255, 2);
		}
	}

	@Test
	public void borderFromTile() {
		int[][] tiles = new int[256][];
		tiles[3] = new int[] {1, 1, 1, 1, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006, 0xFF000007, 0xFF000008, 0xFF000009};
		FrameBuffer g = white(6, 5, tiles);
		g.setClipRect(0, 0, 5, 5);
		g.drawBorder(0, 0, 6, 4, g.getBorderInsets(3));
		int[] row0 = {1, 2, 2, 2, 2};
		int[] row1 = {4, 5, 5, 5, 5};
		int[] row3 = {7, 8, 8, 8, 8};
		for (int x = 0; x < 5; x++) {
			assertEquals(K | row0[x], at(g, x, 0));
			assertEquals(K | row1[x], at(g, x, 1));
			assertEquals(K | row1[x], at(g, x, 2));
			assertEquals(K | row3[x], at(g, x, 3));
			assertEquals(W, at(g, x, 4));
		}
		assertEquals(W, at(g, 5, 0)); // the right edge is clipped
		g.reset();
		g.drawBorder(0, 0, 6, 4, g.getBorderInsets(3));
		assertEquals(0xFF000003, at(g, 5, 0));
		assertEquals(0xFF000009, at(g, 5, 3));
		assertNull(g.getBorderInsets(4));
	}

	@Test
	public void bandsMoveUpAndDown() {
		FrameBuffer g = new FrameBuffer(2, 5, null, null);
		int[] p = g.getPixels();
		for (int i = 0; i < 10; i++) {
			p[i] = i / 2;
		}
		g.fillBand(0, 2, 2, 3, 2);
		assertArrayEquals(new int[] {2, 2, 3, 3, 4, 4, 3, 3, 4, 4}, p);
		g.shiftBandDown(1, 0, 1, 5, 1); // the last row would leave the buffer
		assertArrayEquals(new int[] {2, 2, 3, 2, 4, 3, 3, 4, 4, 3}, p);
	}

	@Test
	public void alphaTableCursorStaysAligned() {
		// 3x3 image: alphas 0 0 0 / 255 255 128 / 128 128 128, after two bytes of pixel data
		byte[] data = {9, 9, 3, 0, 2, (byte) 255, 4, (byte) 128};
		int[] state = new int[3];
		FrameBuffer.initPalette(3, data, 2, state);
		FrameBuffer g = white(3, 3, null);
		g.setClipRect(1, 0, 2, 3);
		g.drawPalettedPixels(0, 0, new int[] {K, K, K, 0, 0, 0}, 0, 3, 2, state, data, 2);
		assertArrayEquals(new int[] {8, 0, 128}, state); // 3 + 6 pixels consumed: the table is done
		assertEquals(W, at(g, 0, 0));
		assertEquals(K, at(g, 1, 0));
		assertNear(0xFF808080, at(g, 2, 0));
		assertNear(0xFF808080, at(g, 1, 1));
		assertEquals(W, at(g, 0, 2));
		FrameBuffer.initPalette(5, data, 2, state);
		assertArrayEquals(new int[] {6, 0, 255}, state);
	}

	@Test
	public void transitionsComposeOldAndNewFrames() {
		FrameBuffer g = white(4, 1, null);
		g.beginFrame();
		g.endFrame();
		g.drawHLine(0, 0, 4, K);
		assertEquals(K, g.getPixels()[0]);
		g.fadeIn(1, 1);
		assertArrayEquals(new int[] {W, K, K, K}, g.getPixels());
		g.fadeOut(1, 1);
		assertArrayEquals(new int[] {K, K, K, W}, g.getPixels());
		g.endFrame();
		g.beginFrame();
		g.drawHLine(0, 0, 4, W);
		g.setFadeStep(128);
		g.setFadeLevel(0);
		assertNear(0xFF808080, g.getPixels()[0]);
		g.endFrame();
		assertEquals(W, g.getPixels()[0]);
	}
}
