package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.brileza.client.ClientMain;

public class ScreensTest {

	private static int pixel(ScreenManager screens, int x, int y) {
		FrameBuffer g = screens.getGraphics();
		return g.getPixels()[y * g.getWidth() + x];
	}

	/** Waits until the pixel is painted in this colour, within 12 a channel. */
	private static boolean await(ScreenManager screens, int x, int y, int rgb) throws InterruptedException {
		for (int i = 0; i < 150; i++, Thread.sleep(20)) {
			int p = pixel(screens, x, y), d = 0;
			for (int s = 0; s < 24; s += 8)
				d = Math.max(d, Math.abs((p >> s & 255) - (rgb >> s & 255)));
			if (d <= 12)
				return true;
		}
		return false;
	}

	@Test
	public void paintsWithThePaletteTheBorderTilesAndTheGlyphsThatCome() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = peer.greeted();
		try {
			PacketBuffer palette = new PacketBuffer();
			palette.putByte((byte) 1);
			palette.putByte((byte) 7);
			palette.putInt(0xff336699);
			palette.flip();
			peer.send(16, palette);
			// tile 3: one pixel on each side, red corners around a transparent centre
			PacketBuffer tile = new PacketBuffer();
			tile.putBytes(new byte[] { 3, 1, 1, 1, 1 }, 0, 5);
			for (int i = 0; i < 9; i++)
				tile.putInt(i == 4 ? 0 : 0xffff0000);
			tile.flip();
			peer.send(18, tile);

			// a label filled with colour 7, bordered by tile 3, with an e-acute that /r.mf lacks
			PacketBuffer children = new PacketBuffer();
			children.putByte((byte) 1);
			children.putShort((short) 0);
			children.putShort((short) 100);
			children.putShort((short) 176);
			children.putShort((short) 40);
			children.putShort((short) 0x06);
			children.putBytes(new byte[] { 3, 7, 7 }, 0, 3);
			children.putShort((short) 0);
			Peer.text(children, "\u00e9");
			// a label in font 2 (a page 14 pixels high, no glyphs yet) whose \1 switches to its own font: a glyph
			// from page 2
			peer.send(15, new PacketBuffer(new byte[] { 2, 14, 0, 0 }));
			children.putByte((byte) 1);
			Peer.element(children, 150, 176, 20, 0, 0, 0, 0);
			children.putBytes(new byte[] { 2, 2, 0, 0, 0, 0, 0 }, 0, 7);
			children.putString("\\1\u4e00");
			peer.show(50, Peer.screen(50, 0, 2, children, new int[0], new byte[0][]));
			ScreenManager screens = Emulator.shown(midlet, 50);
			assertTrue(await(screens, 0, 100, 0xff0000));
			assertTrue(await(screens, 100, 120, 0x336699));

			boolean[] asked = new boolean[2];
			for (int i = 0; i < 10 && !(asked[0] && asked[1]); i++) {
				Peer.Packet request = peer.expect(36);
				int page = request.body.readInt(), glyph = request.body.readInt();
				asked[0] |= page == 1 && glyph == 0xe9;
				asked[1] |= page == 2 && glyph == 0x4e00;
			}
			assertTrue(asked[0] && asked[1]);
			PacketBuffer glyph = new PacketBuffer();
			glyph.putBytes(new byte[] { 1, 14, 0, 1, 0, (byte) 0xe9, 8, 1 }, 0, 8);
			for (int i = 0; i < 14; i++)
				glyph.putByte((byte) 0xff);
			glyph.flip();
			peer.send(15, glyph);
			// the glyph is kept and drawn in the label's colour, 2 = white, left aligned at x 2
			assertTrue(await(screens, 4, 105, 0xffffff));
			assertNotNull(screens.getAssets().getPage(1).getGlyphData('\u00e9'));
		} finally {
			Emulator.stop(midlet);
		}
	}

	@Test
	public void evictsTheLeastRecentlyUsedScreensBeyondItsBudget() throws Exception {
		char[] text = new char[13000];
		java.util.Arrays.fill(text, 'x');
		PacketBuffer children = new PacketBuffer();
		Peer.label(children, 0, 0, 0, 0, new String(text));
		Peer peer = new Peer();
		ClientMain midlet = peer.greeted();
		try {
			// about 52000 bytes each in a budget of 2000000; the update 37 for screen 1000 uses it again
			for (int id = 1000; id < 1040; id++) {
				peer.send(11, Peer.screen(id, 8, 1, children, new int[0], new byte[0][]));
				if (id == 1001) {
					PacketBuffer update = new PacketBuffer();
					update.putInt(1000);
					update.putInt(0);
					update.flip();
					peer.send(37, update);
				}
			}
			Peer.Packet dropped = peer.expect(8);
			assertEquals(1, dropped.body.readShort());
			assertEquals(1001, dropped.body.readInt());
		} finally {
			Emulator.stop(midlet);
		}
	}

	@Test
	public void fetchesAnImageInChunksAndDrawsItWithItsAlpha() throws Exception {
		// a blue 150x100 JPEG whose alpha table, in runs of one pixel, shows only its top half
		BufferedImage image = new BufferedImage(150, 100, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 150 * 100; i++)
			image.setRGB(i % 150, i / 150, 0x2060c0);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", file);
		for (int i = 0; i < 150 * 100; i++)
			file.write(new byte[] { 1, (byte) (i < 150 * 50 ? 255 : 0) });
		PacketBuffer trailer = new PacketBuffer();
		trailer.putShort((short) 30000);
		trailer.putInt(150);
		trailer.putInt(100);
		trailer.putInt(0);
		trailer.putInt(0);
		trailer.flip();
		file.write(trailer.remainingBytes());
		byte[] data = file.toByteArray();

		Peer peer = new Peer();
		ClientMain midlet = peer.greeted();
		try {
			PacketBuffer children = new PacketBuffer();
			children.putByte((byte) 1);
			Peer.element(children, 0, 176, 220, 0x10, 300, 0, 0);
			Peer.text(children, "");
			peer.show(60, Peer.screen(60, 0, 1, children, new int[0], new byte[0][]));
			ScreenManager screens = Emulator.shown(midlet, 60);

			// asked for from its first chunk, it comes two chunks of 14000 bytes at a time
			Peer.Packet request = peer.expect(9);
			assertEquals(300, request.body.readInt());
			assertEquals(0, request.body.readInt());
			for (int part = 0; part < 3; part++) {
				if (part == 2) {
					request = peer.expect(9);
					assertEquals(300, request.body.readInt());
					assertEquals(2, request.body.readInt());
				}
				int length = Math.min(14000, data.length - part * 14000);
				PacketBuffer chunk = new PacketBuffer();
				chunk.putInt(300);
				chunk.putInt(part);
				chunk.putInt(data.length);
				chunk.putInt(length);
				chunk.putByte((byte) (part == 2 ? 1 : 0));
				chunk.putBytes(data, part * 14000, length);
				chunk.flip();
				peer.send(21, chunk);
			}
			assertTrue(await(screens, 70, 20, 0x2060c0));
			assertTrue((pixel(screens, 70, 80) & 0xffffff) != (pixel(screens, 70, 20) & 0xffffff));
		} finally {
			Emulator.stop(midlet);
		}
	}
}
