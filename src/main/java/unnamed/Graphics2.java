package unnamed;

/**
 * The software frame buffer (EARLY FORM: signatures only).
 */
public final class Graphics2 {
	private final int width;
	private final int height;
	private final int[] pixels;
	private final int[][] tiles;
	private final Logger logger;

	public Graphics2(int width, int height, int[][] tiles, Logger logger) {
		this(width, height, tiles, new int[width * height], logger);
	}

	public Graphics2(int width, int height, int[][] tiles, int[] pixels, Logger logger) {
		this.width = width;
		this.height = height;
		this.tiles = tiles;
		this.pixels = pixels;
		this.logger = logger;
	}

	public int[] getPixels() { return pixels; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public void setClip(int x, int y, int w, int h) { }
	public void setClipRect(int x, int y, int w, int h) { }
	public void clipRect(int x, int y, int w, int h) { }
	public boolean intersectsClip(int x, int y, int w, int h) { return true; }
	public void saveClip() { }
	public void restoreClip() { }
	public void reset() { }
	public void resetOffset() { }
	public int getClipTop() { return 0; }
	public int getClipBottom() { return height; }
	public int getClipLeft() { return 0; }
	public int getClipRight() { return width; }
	public void drawHLine(int x, int y, int w, int color) { }
	public void drawVerticalLine(int x, int y, int h, int color) { }
	public int[] getBorderInsets(int index) { return tiles[index]; }
	public void drawBorder(int x, int y, int w, int h, int[] tile) { }
	public void drawPixels(int x, int y, int[] src, int offset, int w, int rows, boolean processAlpha) { }
	public void blitRows(int x, int y, int[] src, int offset, int w, int rows, boolean processAlpha) { }
	public void drawPalettedPixels(int x, int y, int[] src, int offset, int w, int rows, int[] state, byte[] data, int tableStart) { }
	public static void initPalette(int pixelIndex, byte[] data, int tableStart, int[] state) { }
	public static void loadColor(int[] parts, int color) { }
	public static void loadSecondaryColor(int[] parts, int color) { }
	public void fillBand(int x, int y, int w, int h, int step) { }
	public void shiftBandDown(int x, int y, int w, int h, int step) { }
	public void beginFrame() { }
	public void endFrame() { }
	public void fadeIn(int step, int level) { }
	public void fadeOut(int step, int level) { }
	public void setFadeStep(int step) { }
	public void setFadeLevel(int level) { }
	public void setBlend(boolean on) { }
}
