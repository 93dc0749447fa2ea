package unnamed;

/**
 * The state of one JPEG decode and its driver: decodes a baseline JPEG one MCU row at a time and draws the rows into
 * a FrameBuffer.
 */
final class JpegDecoder {
	/** The tag of a decoding error in the log. */
	private static final short ERROR_TAG = 84;

	/** JFIF YCbCr to RGB: the Cr part of R, the Cb part of B, the Cr and Cb parts of G (16 fraction bits). */
	private static final int[] CR_R = new int[256];
	private static final int[] CB_B = new int[256];
	private static final int[] CR_G = new int[256];
	private static final int[] CB_G = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int x = i - 128;
			CR_R[i] = 91881 * x + 32768 >> 16; // 1.402
			CB_B[i] = 116130 * x + 32768 >> 16; // 1.772
			CR_G[i] = -46802 * x; // 0.71414
			CB_G[i] = -22554 * x + 32768; // 0.34414
		}
	}

	Logger logger;
	JpegReader loader;
	final RangeLimitTable scratch = new RangeLimitTable();
	final FastIdct idct = new FastIdct();
	final HuffmanDecoder huffman = new HuffmanDecoder();
	private final FrameDecoder decoder = new FrameDecoder();

	byte[] data;
	int dataPos;
	int pendingMarker;
	int restartInterval;

	final HuffmanSpec[] dcHuffmanTables = new HuffmanSpec[4];
	final HuffmanSpec[] acHuffmanTables = new HuffmanSpec[4];
	ComponentInfo[] components;
	int componentCount;
	int blocksInMcu;
	final int[] componentIndices = new int[10];
	int blocksPerMcu;
	int mcusPerRow;
	int mcuRows;
	int mcuRow;
	int decodedPasses;

	int imageWidth;
	int imageHeight;
	int maxHSampling;
	int maxVSampling;

	/** The samples of one MCU row, per component (in SOF order), kept for the next image. */
	private final byte[][][] planes = new byte[4][][];
	/** The component of each plane. */
	private final ComponentInfo[] planeInfo = new ComponentInfo[3];
	/** Per plane, the plane column of each image column. */
	private final int[][] columnMaps = new int[3][];
	/** The ARGB rows of one MCU row. */
	private int[] rows;
	/** The alpha table cursor. */
	private final int[] alphaState = new int[3];

	JpegDecoder(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Draws the JPEG at the start of data (pixelDataSize bytes) into g at (x, y), less the cropped rows and
	 * columns; with hasTable the alpha of each pixel comes from the table after the JPEG bytes. The rows are drawn
	 * whole at (x - cropLeft, ...) and the clip of g, from which the crops come, drops the cropped columns (which
	 * are not converted: they keep what the last image left there).
	 */
	void draw(byte[] data, int x, int y, int cropTop, int cropBottom, int cropLeft, int cropRight, boolean hasTable,
			int pixelDataSize, FrameBuffer g) {
		try {
			if (loader == null) {
				loader = new JpegReader();
			}
			loader.readHeaders(this, data, pixelDataSize);
			int width = imageWidth;
			int firstRow = Math.max(cropTop, 0);
			int endRow = imageHeight - Math.max(cropBottom, 0);
			int left = Math.max(cropLeft, 0);
			int right = width - Math.max(cropRight, 0);
			if (firstRow >= endRow || left >= right) {
				return;
			}
			int bandHeight = maxVSampling * 8;
			prepareBuffers(bandHeight);
			FastIdct.scaleQuantTables(this);
			huffman.initScan(this);
			decoder.startFrame(this);
			if (hasTable) {
				FrameBuffer.initPalette(firstRow * width, data, pixelDataSize, alphaState);
			}
			int drawX = x - cropLeft;
			int drawY = y - cropTop;
			int[] argb = rows;
			for (int top = 0; top < endRow; top += bandHeight) {
				int state = decoder.decodeBlocks(this, planes);
				int from = Math.max(top, firstRow);
				int to = Math.min(top + bandHeight, endRow);
				if (from < to) {
					convert(from - top, to - top, left, right, argb);
					if (hasTable) {
						g.drawPalettedPixels(drawX, drawY + from, argb, 0, width, to - from, alphaState, data,
								pixelDataSize);
					} else {
						g.drawPixels(drawX, drawY + from, argb, 0, width, to - from, false);
					}
				}
				if (state == 4) {
					break;
				}
			}
		} catch (RuntimeException e) {
			logger.logException(ERROR_TAG, null, e);
		} finally {
			this.data = null; // the image is not kept
		}
	}

	/** Sizes the planes, the column maps and the ARGB rows for the image whose headers were read. */
	private void prepareBuffers(int bandHeight) {
		int width = imageWidth;
		for (int i = 0; i < componentCount; i++) {
			ComponentInfo c = components[i];
			int plane = c.componentIndex;
			planeInfo[plane] = c;
			int planeRows = c.vSampling * 8;
			int planeWidth = mcusPerRow * c.mcuSampleWidth;
			byte[][] p = planes[plane];
			if (p == null || p.length < planeRows || p[0].length < planeWidth) {
				if (p != null) {
					planeRows = Math.max(planeRows, p.length);
					planeWidth = Math.max(planeWidth, p[0].length);
				}
				planes[plane] = new byte[planeRows][planeWidth];
			}
			int[] map = columnMaps[plane];
			if (map == null || map.length < width) {
				map = columnMaps[plane] = new int[width];
			}
			int h = c.hSampling;
			int maxH = maxHSampling;
			for (int col = 0; col < width; col++) {
				map[col] = col * h / maxH;
			}
		}
		if (rows == null || rows.length < width * bandHeight) {
			rows = new int[width * bandHeight];
		}
	}

	/**
	 * Converts the rows [from, to) of the decoded MCU row, columns [left, right), to ARGB rows of the image's
	 * width.
	 */
	private void convert(int from, int to, int left, int right, int[] out) {
		int width = imageWidth;
		int maxV = maxVSampling;
		byte[] limit = scratch.table; // limit[256 + v]: v clamped to 0..255
		int[] mapY = columnMaps[0];
		int vY = planeInfo[0].vSampling;
		int o = 0;
		if (componentCount == 1) {
			for (int r = from; r < to; r++, o += width) {
				byte[] lineY = planes[0][r * vY / maxV];
				for (int col = left; col < right; col++) {
					out[o + col] = 0xFF000000 | (lineY[mapY[col]] & 255) * 0x010101;
				}
			}
			return;
		}
		int[] mapCb = columnMaps[1];
		int[] mapCr = columnMaps[2];
		int vCb = planeInfo[1].vSampling;
		int vCr = planeInfo[2].vSampling;
		for (int r = from; r < to; r++, o += width) {
			byte[] lineY = planes[0][r * vY / maxV];
			byte[] lineCb = planes[1][r * vCb / maxV];
			byte[] lineCr = planes[2][r * vCr / maxV];
			for (int col = left; col < right; col++) {
				int luma = (lineY[mapY[col]] & 255) + 256;
				int cb = lineCb[mapCb[col]] & 255;
				int cr = lineCr[mapCr[col]] & 255;
				out[o + col] = 0xFF000000 | (limit[luma + CR_R[cr]] & 255) << 16
						| (limit[luma + (CB_G[cb] + CR_G[cr] >> 16)] & 255) << 8 | limit[luma + CB_B[cb]] & 255;
			}
		}
	}

	void finish() {
		mcuRow = mcuRows;
	}
}
