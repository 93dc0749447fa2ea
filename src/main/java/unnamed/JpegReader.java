package unnamed;

/**
 * Reads the markers of a JPEG stream into a Frame2 (EARLY FORM).
 */
final class JpegReader {
	int bytesConsumed;

	boolean resync(Frame2 frame) {
		return false;
	}
}
