package unnamed;

// This class holds the lookup arrays of one Huffman table
final class HuffmanTable {

	final int[] lookupCodes;

	final short[] lookupLengths;

	final int[] valueOffsets;

	HuffmanDecoder scanner;

	final int[] maxCodes;

	HuffmanTable() {
		lookupCodes = new int[256];
		lookupLengths = new short[256];
		valueOffsets = new int[18];
		maxCodes = new int[17];
	}

}
