package unnamed;

/**
 * Reads the markers of a baseline JPEG stream (SOF0/SOF1, 8-bit samples, one scan with every component) into a
 * JpegDecoder, and the restart markers met in its entropy-coded data.
 */
final class JpegReader {
	/** Bytes of entropy-coded data skipped: left in the bit buffer at a restart, or garbage before a marker. */
	int bytesConsumed;

	private byte[] data;
	private int pos;
	/** End of the JPEG bytes in data. */
	private int end;
	/** The number of the restart marker expected next. */
	private int nextRestart;
	/** Components of the frame (SOF): 0 before it. */
	private int frameComponents;
	private final int[] componentIds = new int[4];
	private final int[] quantIds = new int[4];
	/** The frame's components in SOF order; the unused ones fill the frame's slots after the scan's. */
	private final ComponentInfo[] infos = new ComponentInfo[4];
	/** Quantization tables in natural order. */
	private final int[][] quantTables = new int[4][64];
	private final boolean[] quantDefined = new boolean[4];
	/** DC tables 0-3, then AC tables 0-3. */
	private final HuffmanSpec[] huffmanTables = new HuffmanSpec[8];

	JpegReader() {
		for (int i = 0; i < 4; i++) {
			infos[i] = new ComponentInfo();
			infos[i].dctScaledSize = 8;
		}
	}

	/**
	 * Reads the markers from SOI to the first SOS of the JPEG in data[0..length) and sets up the frame for its scan;
	 * frame.dataPos is then the start of the entropy-coded data.
	 */
	void readHeaders(JpegDecoder frame, byte[] data, int length) {
		this.data = data;
		this.pos = 0;
		this.end = Math.min(length, data.length);
		this.bytesConsumed = 0;
		this.frameComponents = 0;
		frame.data = data;
		frame.pendingMarker = 0;
		frame.restartInterval = 0;
		for (int i = 0; i < 4; i++) {
			frame.dcHuffmanTables[i] = null;
			frame.acHuffmanTables[i] = null;
			quantDefined[i] = false;
		}
		try {
			if (u8() != 0xFF || u8() != 0xD8) {
				throw new IllegalArgumentException("not a JPEG");
			}
			for (;;) {
				int marker = nextMarker();
				switch (marker) {
				case 0xC0:
				case 0xC1:
					readFrame(frame);
					break;
				case 0xC2:
				case 0xC6:
				case 0xCA:
				case 0xCE:
					throw new IllegalArgumentException("progressive JPEG");
				case 0xC3:
				case 0xC5:
				case 0xC7:
				case 0xC9:
				case 0xCB:
				case 0xCD:
				case 0xCF:
					throw new IllegalArgumentException("JPEG process " + marker);
				case 0xC4:
					readHuffmanTables(frame);
					break;
				case 0xDB:
					readQuantTables();
					break;
				case 0xDD:
					if (u16() != 4) {
						throw new IllegalArgumentException("bad DRI");
					}
					frame.restartInterval = u16();
					break;
				case 0xDA:
					readScan(frame);
					return;
				case 0xD8:
				case 0xD9:
					throw new IllegalArgumentException("no image");
				case 0x01:
				case 0xD0:
				case 0xD1:
				case 0xD2:
				case 0xD3:
				case 0xD4:
				case 0xD5:
				case 0xD6:
				case 0xD7:
					break; // no parameters
				default: // APPn, COM and the rest: skipped
					skip(u16() - 2);
				}
			}
		} finally {
			this.data = null; // the image is not kept
		}
	}

	/** Reads the next marker code, skipping any garbage and fill bytes before it. */
	private int nextMarker() {
		for (;;) {
			while (u8() != 0xFF) {
			}
			int c;
			do {
				c = u8();
			} while (c == 0xFF);
			if (c != 0) {
				return c;
			}
		}
	}

	private void readFrame(JpegDecoder frame) {
		int length = u16();
		int precision = u8();
		if (precision != 8) {
			throw new IllegalArgumentException(precision + "-bit JPEG");
		}
		int height = u16();
		int width = u16();
		int count = u8();
		if (count != 1 && count != 3) {
			throw new IllegalArgumentException(count + " components");
		}
		if (height == 0 || width == 0 || length != 8 + 3 * count) {
			throw new IllegalArgumentException("bad SOF");
		}
		int maxH = 1;
		int maxV = 1;
		for (int i = 0; i < count; i++) {
			componentIds[i] = u8();
			int sampling = u8();
			int h = sampling >> 4;
			int v = sampling & 15;
			quantIds[i] = u8();
			if (h < 1 || h > 4 || v < 1 || v > 4 || quantIds[i] > 3) {
				throw new IllegalArgumentException("bad SOF");
			}
			ComponentInfo c = infos[i];
			c.hSampling = h;
			c.vSampling = v;
			c.componentIndex = i;
			maxH = Math.max(maxH, h);
			maxV = Math.max(maxV, v);
		}
		frame.imageWidth = width;
		frame.imageHeight = height;
		frame.maxHSampling = maxH;
		frame.maxVSampling = maxV;
		frameComponents = count;
	}

	private void readQuantTables() {
		int length = u16() - 2;
		while (length > 0) {
			int n = u8();
			int id = n & 15;
			int precision = n >> 4;
			if (id > 3 || precision > 1) {
				throw new IllegalArgumentException("bad DQT");
			}
			int[] table = quantTables[id];
			for (int k = 0; k < 64; k++) {
				table[JpegConstants.ZIGZAG[k]] = precision == 0 ? u8() : u16();
			}
			quantDefined[id] = true;
			length -= 65 + 64 * precision;
		}
		if (length != 0) {
			throw new IllegalArgumentException("bad DQT");
		}
	}

	private void readHuffmanTables(JpegDecoder frame) {
		int length = u16() - 2;
		while (length > 0) {
			int n = u8();
			int id = n & 15;
			int kind = n >> 4;
			if (id > 3 || kind > 1) {
				throw new IllegalArgumentException("bad DHT");
			}
			HuffmanSpec table = huffmanTables[kind * 4 + id];
			if (table == null) {
				table = huffmanTables[kind * 4 + id] = new HuffmanSpec();
			}
			int total = 0;
			for (int k = 1; k <= 16; k++) {
				total += table.counts[k] = (short) u8();
			}
			length -= 17 + total;
			if (total > 256 || length < 0) {
				throw new IllegalArgumentException("bad DHT");
			}
			for (int k = 0; k < total; k++) {
				table.values[k] = (short) u8();
			}
			(kind == 0 ? frame.dcHuffmanTables : frame.acHuffmanTables)[id] = table;
		}
	}

	/** Reads the SOS header and lays out the scan's MCUs the way FrameDecoder and HuffmanDecoder walk them. */
	private void readScan(JpegDecoder frame) {
		int count = frameComponents;
		if (count == 0) {
			throw new IllegalArgumentException("no SOF");
		}
		int length = u16();
		int scanCount = u8();
		if (scanCount != count) {
			throw new IllegalArgumentException("multi-scan JPEG");
		}
		if (length != 6 + 2 * count) {
			throw new IllegalArgumentException("bad SOS");
		}
		if (frame.components == null) {
			frame.components = new ComponentInfo[4];
		}
		int used = 0;
		for (int i = 0; i < count; i++) {
			int id = u8();
			int tables = u8();
			int k = 0;
			while (k < count && (componentIds[k] != id || (used & 1 << k) != 0)) {
				k++;
			}
			if (k == count || tables >> 4 > 3 || (tables & 15) > 3) {
				throw new IllegalArgumentException("bad SOS");
			}
			used |= 1 << k;
			ComponentInfo c = infos[k];
			c.dcTableId = tables >> 4;
			c.acTableId = tables & 15;
			if (!quantDefined[quantIds[k]]) {
				throw new IllegalArgumentException("no DQT " + quantIds[k]);
			}
			c.quantTable = quantTables[quantIds[k]];
			c.needed = true;
			frame.components[i] = c;
		}
		for (int i = count; i < 4; i++) {
			ComponentInfo c = infos[i];
			c.needed = false;
			c.quantTable = null;
			frame.components[i] = c;
		}
		if (u8() != 0 || u8() != 63 || u8() != 0) {
			throw new IllegalArgumentException("progressive JPEG");
		}

		int maxH = frame.maxHSampling;
		int maxV = frame.maxVSampling;
		int width = frame.imageWidth;
		int height = frame.imageHeight;
		int blocks = 0;
		for (int i = 0; i < count; i++) {
			ComponentInfo c = frame.components[i];
			int h = c.hSampling;
			int v = c.vSampling;
			int widthInBlocks = (width * h + maxH * 8 - 1) / (maxH * 8);
			int heightInBlocks = (height * v + maxV * 8 - 1) / (maxV * 8);
			if (count == 1) {
				h = 1; // one block per MCU
				frame.mcusPerRow = widthInBlocks;
			}
			int mcuHeight = count == 1 ? 1 : v;
			c.mcuWidth = h;
			c.mcuHeight = mcuHeight;
			c.mcuBlocks = h * mcuHeight;
			c.mcuSampleWidth = h * 8;
			c.lastColWidth = widthInBlocks % h == 0 ? h : widthInBlocks % h;
			c.lastRowHeight = heightInBlocks % v == 0 ? v : heightInBlocks % v;
			for (int b = 0; b < c.mcuBlocks; b++) {
				if (blocks == 10) {
					throw new IllegalArgumentException("bad sampling");
				}
				frame.componentIndices[blocks++] = i;
			}
		}
		if (count > 1) {
			frame.mcusPerRow = (width + maxH * 8 - 1) / (maxH * 8);
		}
		frame.blocksPerMcu = blocks;
		frame.blocksInMcu = blocks;
		frame.componentCount = count;
		frame.mcuRows = (height + maxV * 8 - 1) / (maxV * 8);
		frame.mcuRow = 0;
		frame.decodedPasses = 0;
		frame.dataPos = pos;
		nextRestart = 0;
	}

	/**
	 * Reads the restart marker expected next (libjpeg's read_restart_marker): the pending marker, or else the next one
	 * in the data; false if it is not RST(next).
	 */
	boolean resync(JpegDecoder frame) {
		if (frame.pendingMarker == 0) {
			byte[] d = frame.data;
			int p = frame.dataPos;
			int c = 0;
			while (c == 0) {
				while (p < end && d[p] != (byte) 0xFF) {
					p++;
					bytesConsumed++;
				}
				do {
					if (++p >= end) {
						frame.dataPos = end;
						return false;
					}
					c = d[p] & 0xFF;
				} while (c == 0xFF);
				p++;
				if (c == 0) {
					bytesConsumed += 2;
				}
			}
			frame.dataPos = p;
			frame.pendingMarker = c;
		}
		if (frame.pendingMarker != 0xD0 + nextRestart) {
			return false;
		}
		frame.pendingMarker = 0;
		nextRestart = nextRestart + 1 & 7;
		return true;
	}

	private int u8() {
		if (pos >= end) {
			throw new IllegalArgumentException("truncated JPEG");
		}
		return data[pos++] & 0xFF;
	}

	private int u16() {
		return u8() << 8 | u8();
	}

	private void skip(int n) {
		if (n < 0 || n > end - pos) {
			throw new IllegalArgumentException("truncated JPEG");
		}
		pos += n;
	}
}
