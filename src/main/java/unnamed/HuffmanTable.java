package unnamed;

// This class holds the lookup arrays of one Huffman table
final class HuffmanTable {

	final int[] lookupLengths;

	final short[] lookupSymbols;

	final int[] maxCodes;

	HuffmanSpec spec;

	final int[] valueOffsets;

	/**
	 * All arrays are allocated here once; spec stays null until assigned.
	 */
	HuffmanTable() {
		lookupLengths = new int[256];
		lookupSymbols = new short[256];
		maxCodes = new int[18];
		valueOffsets = new int[17];
	}

}
