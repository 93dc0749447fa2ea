package unnamed;

/**
 * One Huffman table as a DHT marker gives it: the number of codes of each length and their symbols.
 */
final class HuffmanSpec {

	/** counts[k]: the number of codes of length k (1..16) */
	final short[] counts = new short[17];

	/** the symbols in order of their codes */
	final short[] values = new short[256];
}
