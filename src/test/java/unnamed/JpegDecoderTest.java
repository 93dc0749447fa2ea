package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.*;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class JpegDecoderTest {
	private static final int BACKGROUND = 0xFF204060;

	private final List<Throwable> logged = new ArrayList<Throwable>();
	private final Logger logger = new Logger() {
		public int getMaxLevel() { return 0; }
		public int getLevel() { return 0; }
		public void logTimed(short level, short tag, String text, long elapsed) { }
		public void logMessage(short level, short tag, String text) { }
		public void logCode(short level, short tag) { }
		public void logException(short tag, String text, Throwable cause) { logged.add(cause); }
	};
	/** One decoder for every draw, as in ClientSession */
	private final JpegDecoder jpeg = new JpegDecoder(logger);

	private static BufferedImage gradient(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, (60 + 2 * x) << 16 | (80 + 3 * y) << 8 | (200 - x - y));
		return img;
	}

	/** Baseline JPEG with luma sampling h x v (chroma 1x1) and a restart interval when restart > 0. */
	private static byte[] encode(BufferedImage img, int h, int v, int restart, boolean progressive) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.95f);
		if (progressive)
			param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
		String format = "javax_imageio_jpeg_image_1.0";
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
		IIOMetadataNode luma = (IIOMetadataNode) root.getElementsByTagName("componentSpec").item(0);
		luma.setAttribute("HsamplingFactor", "" + h);
		luma.setAttribute("VsamplingFactor", "" + v);
		if (restart > 0) {
			IIOMetadataNode markers = (IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0);
			IIOMetadataNode dri = new IIOMetadataNode("dri");
			dri.setAttribute("interval", "" + restart);
			markers.insertBefore(dri, markers.getFirstChild());
		}
		meta.setFromTree(format, root);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(null, new IIOImage(img, null, meta), param);
		out.close();
		return bytes.toByteArray();
	}

	/** The file as paintGlyphs reads it: JPEG, alpha table, trailer (table length, w, h, x, y), completion byte. */
	private static byte[] file(byte[] jpeg, byte[] table, int w, int h) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(jpeg);
		out.write(table);
		out.writeShort(table.length);
		out.writeInt(w);
		out.writeInt(h);
		out.writeInt(-1);
		out.writeInt(-1);
		out.writeByte(1);
		return bytes.toByteArray();
	}

	/** The index of the first marker c at or after from, or -1. */
	private static int find(byte[] data, int c, int from) {
		for (; from + 1 < data.length; from++)
			if ((data[from] & 255) == 0xFF && (data[from + 1] & 255) == c)
				return from;
		return -1;
	}

	/** Draws the image at (ix, iy) through the clip, with the crops paintGlyphs computes. */
	private void paint(byte[] file, FrameBuffer g, int ix, int iy, int cx, int cy, int cw, int ch) {
		g.setClip(cx, cy, cw, ch);
		int trailer = file.length - 19;
		int tableLength = PacketBuffer.readShortAt(file, trailer);
		int w = PacketBuffer.readIntAt(file, trailer + 2);
		int h = PacketBuffer.readIntAt(file, trailer + 6);
		int top = Math.max(0, g.getClipTop() - iy);
		int left = Math.max(0, g.getClipLeft() - ix);
		jpeg.draw(file, ix + left, iy + top, top, Math.max(0, iy + h - g.getClipBottom()), left,
				Math.max(0, ix + w - g.getClipRight()), tableLength > 0, trailer - tableLength, g);
	}

	private static FrameBuffer canvas(int w, int h) {
		FrameBuffer g = new FrameBuffer(w, h, null, null);
		Arrays.fill(g.getPixels(), BACKGROUND);
		return g;
	}

	private static void assertNear(int expected, int actual, String where) {
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(where, Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 12);
	}

	private void checkWhole(int sampling, int restart) throws Exception {
		BufferedImage img = gradient(61, 37);
		byte[] data = encode(img, sampling, sampling, restart, false);
		assertEquals(restart > 0, find(data, 0xD1, 2) > 0);
		FrameBuffer g = canvas(80, 50);
		paint(file(data, new byte[0], 61, 37), g, 5, 7, 0, 0, 80, 50);
		assertEquals(0, logged.size());
		int[] px = g.getPixels();
		for (int y = 0; y < 50; y++)
			for (int x = 0; x < 80; x++)
				if (x >= 5 && x < 66 && y >= 7 && y < 44)
					assertNear(img.getRGB(x - 5, y - 7), px[y * 80 + x], x + "," + y);
				else
					assertEquals(BACKGROUND, px[y * 80 + x]);
	}

	@Test
	public void decodesSubsampled420() throws Exception {
		checkWhole(2, 0);
	}

	@Test
	public void decodes444WithRestartMarkers() throws Exception {
		checkWhole(1, 2);
	}

	@Test
	public void croppedDrawMatchesTheWholeImageThroughTheClip() throws Exception {
		byte[] file = file(encode(gradient(40, 40), 2, 2, 3, false), new byte[0], 40, 40);
		FrameBuffer whole = canvas(60, 60);
		paint(file, whole, 10, 10, 0, 0, 60, 60);
		FrameBuffer g = canvas(60, 60);
		paint(file, g, 10, 10, 23, 26, 21, 17);
		assertEquals(0, logged.size());
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 60; x++) {
				boolean inside = x >= 23 && x < 44 && y >= 26 && y < 43;
				int expected = inside ? whole.getPixels()[y * 60 + x] : BACKGROUND;
				assertEquals(x + "," + y, expected, g.getPixels()[y * 60 + x]);
			}
	}

	@Test
	public void alphaTableMakesPixelsTransparent() throws Exception {
		BufferedImage img = gradient(20, 10);
		// rows 0-4 transparent, rows 5-9 opaque, but the first 3 pixels of row 6 transparent
		byte[] table = { 100, 0, 20, (byte) 255, 3, 0, (byte) 77, (byte) 255 };
		byte[] file = file(encode(img, 2, 2, 0, false), table, 20, 10);
		FrameBuffer g = canvas(30, 20);
		paint(file, g, 3, 4, 5, 6, 30, 20); // crops 2 rows and 2 columns: the alpha cursor must follow
		assertEquals(0, logged.size());
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 30; x++) {
				int ix = x - 3;
				int iy = y - 4;
				boolean drawn = x >= 5 && y >= 6 && ix < 20 && iy < 10;
				boolean opaque = drawn && iy >= 5 && !(iy == 6 && ix < 3);
				if (opaque)
					assertNear(img.getRGB(ix, iy), g.getPixels()[y * 30 + x], x + "," + y);
				else
					assertEquals(x + "," + y, BACKGROUND, g.getPixels()[y * 30 + x]);
			}
	}

	@Test
	public void twoDecodersOnTwoThreadsDrawTheSameImage() throws Exception {
		byte[] file = file(encode(gradient(64, 64), 2, 2, 0, false), new byte[0], 64, 64);
		FrameBuffer whole = canvas(64, 64);
		paint(file, whole, 0, 0, 0, 0, 64, 64);
		final JpegDecoderTest[] decoders = { this, new JpegDecoderTest() };
		final int[] wrong = new int[2];
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final int k = t;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 200; i++) {
					FrameBuffer g = canvas(64, 64);
					decoders[k].paint(file, g, 0, 0, 0, 0, 64, 64);
					if (!Arrays.equals(whole.getPixels(), g.getPixels()))
						wrong[k]++;
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		assertEquals(0, wrong[0] + wrong[1] + logged.size() + decoders[1].logged.size());
	}

	@Test
	public void badStreamsAreLoggedNotThrown() throws Exception {
		byte[] good = encode(gradient(48, 32), 1, 1, 1, false);
		FrameBuffer g = canvas(48, 32);

		// the entropy-coded data cut short
		int scan = find(good, 0xDA, 2);
		int cut = scan + (good.length - scan) / 2;
		byte[] truncated = Arrays.copyOf(good, cut + 2);
		truncated[cut] = (byte) 0xFF;
		truncated[cut + 1] = (byte) 0xD9;
		paint(file(truncated, new byte[0], 48, 32), g, 0, 0, 0, 0, 48, 32);
		assertEquals(1, logged.size());

		// a restart marker out of sequence
		byte[] wrongRestart = good.clone();
		wrongRestart[find(wrongRestart, 0xD3, scan) + 1] = (byte) 0xD5;
		paint(file(wrongRestart, new byte[0], 48, 32), g, 0, 0, 0, 0, 48, 32);
		assertEquals(2, logged.size());

		// progressive: not handled
		paint(file(encode(gradient(48, 32), 2, 2, 0, true), new byte[0], 48, 32), g, 0, 0, 0, 0, 48, 32);
		assertEquals(3, logged.size());
		assertEquals("progressive JPEG", logged.get(2).getMessage());

		// the decoder still works afterwards
		paint(file(good, new byte[0], 48, 32), g, 0, 0, 0, 0, 48, 32);
		assertEquals(3, logged.size());
		assertNear(gradient(48, 32).getRGB(47, 31), g.getPixels()[31 * 48 + 47], "corner");
	}
}
