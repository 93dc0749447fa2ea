package unnamed;

/**
 * The software frame buffer: ARGB pixels, row-major, drawn inside a clip rectangle, plus the composed frames of the
 * screen transitions.
 */
public final class FrameBuffer {
	private final int width;
	private final int height;
	/** The drawing buffer (Font draws its glyphs straight into it). */
	final int[] pixels;
	private final int[][] tiles;
	private final Logger logger;

	/** The clip: [left, right) x [top, bottom), inside the buffer. */
	private int left;
	private int top;
	private int right;
	private int bottom;
	/** The saved clips, four ints each. */
	private final IntList clipStack = new IntList();

	/** Scratch {r, g, b} of the colour being drawn. */
	private final int[] parts = new int[3];
	private boolean blend = true;

	/** The old screen and the composed frame of a transition; null until the first one. */
	private int[] oldFrame;
	private int[] composed;
	private boolean composing;
	private int fadeStep;

	public FrameBuffer(int width, int height, int[][] tiles, Logger logger) {
		this(width, height, tiles, new int[width * height], logger);
	}

	public FrameBuffer(int width, int height, int[][] tiles, int[] pixels, Logger logger) {
		this.width = width;
		this.height = height;
		this.tiles = tiles;
		this.pixels = pixels;
		this.logger = logger;
		reset();
	}

	/** The frame to show: the drawing buffer, or the composed frame while a transition is composed. */
	public int[] getPixels() {
		return composing ? composed : pixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Clips to the rect within the last saved clip (the whole buffer when none is saved). */
	public void setClip(int x, int y, int w, int h) {
		int n = clipStack.size();
		if (n == 0) {
			setClipRect(x, y, w, h);
		} else {
			intersect(x, y, w, h, clipStack.get(n - 4), clipStack.get(n - 3), clipStack.get(n - 2), clipStack.get(n - 1));
		}
	}

	/** Clips to the rect within the buffer. */
	public void setClipRect(int x, int y, int w, int h) {
		intersect(x, y, w, h, 0, 0, width, height);
	}

	/** Narrows the clip to the rect. */
	public void clipRect(int x, int y, int w, int h) {
		intersect(x, y, w, h, left, top, right, bottom);
	}

	private void intersect(int x, int y, int w, int h, int l, int t, int r, int b) {
		left = Math.max(x, l);
		top = Math.max(y, t);
		right = Math.min(x + w, r);
		bottom = Math.min(y + h, b);
		if (left >= right || top >= bottom) {
			left = right = l;
			top = bottom = t;
		}
	}

	public boolean intersectsClip(int x, int y, int w, int h) {
		return x < right && x + w > left && y < bottom && y + h > top;
	}

	public void saveClip() {
		clipStack.add(left);
		clipStack.add(top);
		clipStack.add(right);
		clipStack.add(bottom);
	}

	public void restoreClip() {
		int n = clipStack.size();
		if (n > 0) {
			bottom = clipStack.removeAt(n - 1);
			right = clipStack.removeAt(n - 2);
			top = clipStack.removeAt(n - 3);
			left = clipStack.removeAt(n - 4);
		}
	}

	/** Clips to the whole buffer. */
	public void reset() {
		setClipRect(0, 0, width, height);
	}

	/** Forgets the saved clips. */
	public void resetOffset() {
		clipStack.clear();
	}

	public int getClipTop() {
		return top;
	}

	public int getClipBottom() {
		return bottom;
	}

	public int getClipLeft() {
		return left;
	}

	public int getClipRight() {
		return right;
	}

	public void drawHLine(int x, int y, int w, int color) {
		if (y >= top && y < bottom) {
			int x0 = Math.max(x, left);
			fill(y * width + x0, Math.min(x + w, right) - x0, 1, color);
		}
	}

	public void drawVerticalLine(int x, int y, int h, int color) {
		if (x >= left && x < right) {
			int y0 = Math.max(y, top);
			fill(y0 * width + x, Math.min(y + h, bottom) - y0, width, color);
		}
	}

	/** The border tile: {left, top, right, bottom, then its pixels}, or null. */
	public int[] getBorderInsets(int index) {
		return tiles[index];
	}

	/**
	 * Draws a nine-part border from the tile: the corners as they are, the middle column and row of the tile
	 * stretched along the edges, the centre pixel filling the inside.
	 */
	public void drawBorder(int x, int y, int w, int h, int[] tile) {
		int tileWidth = tile[0] + 1 + tile[2];
		int x0 = Math.max(x, left);
		int x1 = Math.min(x + w, right);
		for (int py = Math.max(y, top); py < Math.min(y + h, bottom); py++) {
			int row = 4 + tilePart(py - y, h, tile[1], tile[3]) * tileWidth;
			for (int px = x0; px < x1; px++) {
				fill(py * width + px, 1, 1, tile[row + tilePart(px - x, w, tile[0], tile[2])]);
			}
		}
	}

	/** The tile row (or column) for offset d along an edge of length size, with corners of before and after pixels. */
	private static int tilePart(int d, int size, int before, int after) {
		if (d < before) {
			return d;
		}
		return d >= size - after ? before + 1 + after - (size - d) : before;
	}

	/** Draws rows of w pixels from src at offset, clipped; blended by their alpha when processAlpha and blending. */
	public void drawPixels(int x, int y, int[] src, int offset, int w, int rows, boolean processAlpha) {
		copy(x, y, src, offset, w, rows, processAlpha && blend, left, top, right, bottom);
	}

	/** Like drawPixels, but limited by the buffer only, not the clip. */
	public void blitRows(int x, int y, int[] src, int offset, int w, int rows, boolean processAlpha) {
		copy(x, y, src, offset, w, rows, processAlpha && blend, 0, 0, width, height);
	}

	private void copy(int x, int y, int[] src, int offset, int w, int rows, boolean alpha, int l, int t, int r, int b) {
		int x0 = Math.max(x, l);
		int n = Math.min(x + w, r) - x0;
		for (int py = Math.max(y, t); py < Math.min(y + rows, b); py++) {
			int i = py * width + x0;
			int j = offset + (py - y) * w + x0 - x;
			for (int k = 0; k < n; k++) {
				if (alpha) {
					fill(i + k, 1, 1, src[j + k]);
				} else {
					pixels[i + k] = src[j + k] | 0xFF000000;
				}
			}
		}
	}

	/**
	 * Like drawPixels, but each pixel's alpha comes from the alpha table through the cursor state (see initPalette),
	 * which advances by w * rows pixels.
	 */
	public void drawPalettedPixels(int x, int y, int[] src, int offset, int w, int rows, int[] state, byte[] data, int tableStart) {
		int x0 = Math.max(x, left);
		int x1 = Math.min(x + w, right);
		for (int py = y; py < y + rows; py++) {
			if (py < top || py >= bottom || x0 >= x1) {
				skipAlpha(state, data, w);
				continue;
			}
			skipAlpha(state, data, x0 - x);
			int j = offset + (py - y) * w + x0 - x;
			for (int px = x0; px < x1; ) {
				if (state[1] == 0) {
					nextRun(state, data);
				}
				int n = Math.min(x1 - px, state[1]);
				state[1] -= n;
				int alpha = state[2] << 24;
				for (; --n >= 0; px++, j++) {
					fill(py * width + px, 1, 1, src[j] & 0xFFFFFF | alpha);
				}
			}
			skipAlpha(state, data, x + w - x1);
		}
	}

	/**
	 * Positions the cursor state {offset of the next pair in data, pixels left in the run, alpha of the run} at pixel
	 * pixelIndex of the alpha table at tableStart: run-length pairs of unsigned bytes (count, alpha).
	 */
	public static void initPalette(int pixelIndex, byte[] data, int tableStart, int[] state) {
		state[0] = tableStart;
		state[1] = 0;
		state[2] = 0;
		skipAlpha(state, data, pixelIndex);
	}

	private static void skipAlpha(int[] state, byte[] data, int n) {
		while (n > 0) {
			if (state[1] == 0) {
				nextRun(state, data);
			}
			int k = Math.min(n, state[1]);
			state[1] -= k;
			n -= k;
		}
	}

	private static void nextRun(int[] state, byte[] data) {
		do {
			state[1] = data[state[0]] & 255;
			state[2] = data[state[0] + 1] & 255;
			state[0] += 2;
		} while (state[1] == 0);
	}

	/** Splits the colour into parts = {r, g, b}. */
	public static void loadColor(int[] parts, int color) {
		parts[0] = color >> 16 & 255;
		parts[1] = color >> 8 & 255;
		parts[2] = color & 255;
	}

	/** Splits the background colour into parts = {r, g, b}. */
	public static void loadSecondaryColor(int[] parts, int color) {
		loadColor(parts, color);
	}

	/** Paints n pixels from index i, step apart, with the colour blended by its alpha. */
	private void fill(int i, int n, int step, int color) {
		loadColor(parts, color);
		for (; --n >= 0; i += step) {
			plot(i, color, parts);
		}
	}

	/** Paints pixel i with the colour blended by its alpha; colorParts holds its {r, g, b}. */
	void plot(int i, int color, int[] colorParts) {
		int alpha = color >>> 24;
		if (alpha == 255) {
			pixels[i] = color;
		} else if (alpha != 0) {
			pixels[i] = mix(pixels[i], colorParts, alpha + (alpha >> 7));
		}
	}

	/** dst moved towards the colour parts by weight/256; the alpha moves towards 255 alike. */
	private static int mix(int dst, int[] parts, int weight) {
		int alpha = dst >>> 24;
		return (alpha + ((255 - alpha) * weight >> 8)) << 24
				| mixChannel(dst >> 16 & 255, parts[0], weight) << 16
				| mixChannel(dst >> 8 & 255, parts[1], weight) << 8
				| mixChannel(dst & 255, parts[2], weight);
	}

	private static int mixChannel(int d, int s, int weight) {
		return d + ((s - d) * weight >> 8);
	}

	/** Moves the block (x, y, w, h) up by step rows. */
	public void fillBand(int x, int y, int w, int h, int step) {
		moveRows(x, y, w, h, -step);
	}

	/** Moves the block (x, y, w, h) down by step rows. */
	public void shiftBandDown(int x, int y, int w, int h, int step) {
		moveRows(x, y, w, h, step);
	}

	/** Moves the block by dy rows; only rows whose source and destination are in the buffer. */
	private void moveRows(int x, int y, int w, int h, int dy) {
		int x0 = Math.max(x, 0);
		int n = Math.min(x + w, width) - x0;
		int from = Math.max(y, Math.max(0, -dy));
		int to = Math.min(y + h, Math.min(height, height - dy));
		for (int k = 0; n > 0 && k < to - from; k++) {
			int row = dy < 0 ? from + k : to - 1 - k;
			System.arraycopy(pixels, row * width + x0, pixels, (row + dy) * width + x0, n);
		}
	}

	/** Keeps a copy of the frame shown now as the old screen and starts the composed frame from it. */
	public void beginFrame() {
		int[] shown = getPixels();
		try {
			if (oldFrame == null) {
				composed = new int[width * height];
				oldFrame = new int[width * height];
			}
		} catch (OutOfMemoryError e) {
			composed = null;
			logger.logException((short) 80, "transition", e);
			return;
		}
		System.arraycopy(shown, 0, oldFrame, 0, width * height);
		System.arraycopy(shown, 0, composed, 0, width * height);
		composing = true;
	}

	/** Stops composing: the drawing buffer is shown again. */
	public void endFrame() {
		composing = false;
	}

	/** Composes a slide: the new frame enters from the right, its left edge at level, the old frame beside it. */
	public void fadeIn(int step, int level) {
		level = Math.max(0, Math.min(level, width));
		slide(oldFrame, width - level, pixels, level);
	}

	/** Composes a slide: the new frame enters from the left, its right edge at width - level. */
	public void fadeOut(int step, int level) {
		level = Math.max(0, Math.min(level, width));
		slide(pixels, level, oldFrame, width - level);
	}

	/** Composes rows of split pixels of a from column from, then the first width - split pixels of b. */
	private void slide(int[] a, int from, int[] b, int split) {
		if (startComposing()) {
			for (int row = 0; row < width * height; row += width) {
				System.arraycopy(a, row + from, composed, row, split);
				System.arraycopy(b, row, composed, row + split, width - split);
			}
		}
	}

	/** Whether there is a composed frame to show (none when its buffers could not be allocated). */
	private boolean startComposing() {
		composing = oldFrame != null;
		return composing;
	}

	/** The smallest weight (out of 256) of a cross-fade step. */
	public void setFadeStep(int step) {
		fadeStep = step;
	}

	/** One cross-fade step: the composed frame moves towards the new one by max(level, fadeStep) / 256. */
	public void setFadeLevel(int level) {
		if (startComposing()) {
			int weight = Math.min(256, Math.max(level, fadeStep));
			for (int i = width * height; --i >= 0; ) {
				loadColor(parts, pixels[i]);
				composed[i] = mix(composed[i], parts, weight);
			}
		}
	}

	/** While off, drawPixels and blitRows copy opaque. */
	public void setBlend(boolean on) {
		blend = on;
	}
}
