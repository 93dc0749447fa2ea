package unnamed;

/**
 * The state of one JPEG decode (EARLY FORM: fields only, the driver is still to be written).
 */
final class Frame2 {
	Logger logger;
	JpegReader loader;
	final ByteTable scratch = new ByteTable();
	final FastIdct idct = new FastIdct();
	final HuffmanDecoder2 huffman = new HuffmanDecoder2();

	byte[] data;
	int dataPos;
	int pendingMarker;
	int restartInterval;

	final HuffmanDecoder[] dcHuffmanTables = new HuffmanDecoder[4];
	final HuffmanDecoder[] acHuffmanTables = new HuffmanDecoder[4];
	ComponentInfo[] components;
	int componentCount;
	int scanComponentCount;
	final int[] componentIndices = new int[10];
	int blocksPerMcu;
	int rowsPerMcu;
	int mcuRows;
	int mcuRow;
	int decodedPasses;

	Frame2(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Draws the JPEG at the start of data (pixelDataSize bytes) into g at (x, y), less the cropped rows and
	 * columns; with hasTable the alpha of each pixel comes from the table after the JPEG bytes.
	 */
	void draw(byte[] data, int x, int y, int cropTop, int cropBottom, int cropLeft, int cropRight, boolean hasTable,
			int pixelDataSize, Graphics2 g) {
	}

	void finish() {
		mcuRow = mcuRows;
	}
}
