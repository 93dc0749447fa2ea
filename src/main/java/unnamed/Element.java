/*
 * Holds the shared state of a displayed element: a position, a size packed into one int, a flag
 * word, and two ints of byte-sized palette and border indices. readFields fills these from a
 * PacketBuffer. Subclass paint methods then call paintColored for the border and gradient
 * background, and paintGlyphs for the image. Services such as the error log, font set, renderer
 * and display are reached by walking up the parent chain, so most methods need parent to be set.
 * Focus lives in flag bit 0x10000; together with the lock bit of ancestors, isAltRendered uses it
 * to choose between the normal and alternate colours, border and image.
 */
package unnamed;

public abstract class Element {

	/**
	 * Image file index used instead of index when isAltRendered() is true and this is non-zero;
	 * zero means no alternate image.
	 */
	private int altIndex;

	public short key;
	public int index;

	/**
	 * Null until attached; the service getters dereference it without a check, while invalidate
	 * and applyDirty test it first.
	 */
	Container parent;
	short posX;
	short posY;

	private short tagId;
	/**
	 * Low bits come from the packet's flag word (0x1 locked, 0x40 auto-sized, 0x400 clipped,
	 * others mark optional fields); bits 0x10000 (focus) and 0x20000 (images already requested)
	 * are toggled locally.
	 */
	private int flags;

	/**
	 * Four palette indices, one per byte: bytes 0 and 1 are the normal gradient's start and end,
	 * bytes 2 and 3 the alternate gradient's start and end.
	 */
	private int packedA;
	/**
	 * Border indices in the two low bytes: byte 0 is normal and byte 1 alternate; a zero alternate
	 * falls back to byte 0.
	 */
	private int packedB;
	/**
	 * A non-zero value is passed to the parent's canAccept when this element gains focus.
	 */
	private short linkId;
	/**
	 * Height in the upper 16 bits and width in the lower 16, each read back as a signed short.
	 */
	private int packedSize;

	/**
	 * Coordinates and size are narrowed to short, so values outside -32768..32767 wrap.
	 */
	public Element(int x, int y, int height, int width) {
		this.altIndex = 0;
		this.key = 0;
		this.index = 0;

		this.parent = null;

		this.tagId = 0;
		this.flags = 0;
		this.packedA = 0;
		this.packedB = 0;

		this.linkId = 0;

		this.posX = (short) x;
		this.posY = (short) y;

		setHeight((short) height);
		setWidth((short) width);
	}

	/**
	 * Leaves position and size at zero for subclasses that fill them through readFields.
	 */
	protected Element() {
		this.altIndex = 0;
		this.key = 0;

		this.index = 0;
		this.parent = null;
		this.tagId = 0;

		this.flags = 0;
		this.packedA = 0;
		this.packedB = 0;

		this.linkId = 0;
	}

	/**
	 * Replaces the 8 bits at shift with the low byte of value; e.g. packed 0x1234, value 0x1FF and
	 * shift 8 give 0xFF34.
	 */
	static int setByteBits(int packed, int value, int shift) {
		return packed & ~(255 << shift) | (0xFF & value) << shift;
	}

	/**
	 * Reads position, size and the flag word, then optional fields in a fixed order: packedB byte
	 * 1 (0x80), packedB byte 0 (0x02), packedA bytes 0 and 1 (0x04), bytes 3 then 2 (0x08), index
	 * (0x10), altIndex (0x20), key (0x100), linkId (0x200), then tagId always. Each read advances
	 * the buffer, so a skipped or reordered read shifts every later field. An absent key or linkId
	 * keeps its previous value, and absent packedA bytes stay unchanged; the other optional fields
	 * reset to zero.
	 */
	void readFields(PacketBuffer buffer) {
		this.posX = buffer.readShort();
		this.posY = buffer.readShort();

		this.setHeight(buffer.readShort());
		this.setWidth(buffer.readShort());

		short flagBits = buffer.readShort();

		boolean wasDirty = isFocused();
		this.flags = flagBits;

		// the dirty bit survives a reload
		if (wasDirty != isFocused()) {
			this.flags ^= 0x00010000;
		}

		if ((flagBits & 0x80) == 128) {
			setExtraWord1(buffer.readUnsignedByte());
		} else {
			setExtraWord1((short) 0);
		}

		if ((flagBits & 0x02) == 2) {
			setExtraWord0(buffer.readUnsignedByte());
		} else {
			setExtraWord0((short) 0);
		}

		if ((flagBits & 0x04) == 4) {
			// Bit 0x04 supplies the normal gradient's start and end palette indices.
			setPackedB0(buffer.readUnsignedByte());
			setPackedB1(buffer.readUnsignedByte());
		}

		if ((flagBits & 0x08) == 8) {
			// Bit 0x08 supplies the alternate gradient's end index first, then its start.
			setPackedB3(buffer.readUnsignedByte());
			setPackedB2(buffer.readUnsignedByte());
		}

		if ((flagBits & 0x10) == 16) {
			this.index = buffer.readInt();
		} else {
			this.index = 0;
		}

		if ((flagBits & 0x20) == 32) {
			this.altIndex = buffer.readInt();
		} else {
			this.altIndex = 0;
		}

		if ((flagBits & 0x100) == 256) {
			this.key = buffer.readShort();
		}

		if ((flagBits & 0x200) == 512) {
			this.linkId = buffer.readShort();
		}

		this.tagId = buffer.readShort();
	}

	private short getPackedB3() {
		return extractByte(this.packedA, 24);
	}

	private short getPackedB1() {
		return extractByte(this.packedA, 8);
	}

	abstract void paint(FrameBuffer g, int x, int y, int[] palette);

	/**
	 * Ignores flag and reads the same fields as readFields.
	 */
	void readFieldsWithFlag(PacketBuffer buffer, byte flag) {
		this.readFields(buffer);
	}

	/**
	 * Returns the same tag for any point; the coordinates are unused here.
	 */
	short getTagIdAt(int x, int y) {
		return this.tagId;
	}

	void onLayout(ObjectList list, IntList ints) {
	}

	void onTick(int position) {
	}

	/**
	 * Matches only this element's own key and returns null otherwise.
	 */
	Element findById(short id) {
		if (this.key == id) {
			return this;
		} else {
			return null;
		}
	}

	/**
	 * Returns this for any coordinates without a bounds check.
	 */
	Element hitTest(int x, int y) {
		return this;
	}

	/**
	 * Tests bit 0x10000, which applyDirty and readFields toggle.
	 */
	public final boolean isFocused() {
		if ((this.flags & 0x10000) == 65536) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isLocked() {
		if ((this.flags & 0x1) == 1) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isClipped() {
		if ((this.flags & 0x400) == 1024) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isAutoSized() {
		if ((this.flags & 0x40) == 64) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This and the getters below delegate up the parent chain, so they throw NullPointerException
	 * while parent is null.
	 */
	Logger getErrorLog() {
		return this.parent.getErrorLog();
	}

	ClientSession getRenderer() {
		return this.parent.getRenderer();
	}

	ResourceCache getFontSet() {
		return this.parent.getFontSet();
	}

	ClientCanvas getRasterizer() {
		return this.parent.getRasterizer();
	}

	ScreenManager getDisplay() {
		return this.parent.getDisplay();
	}

	boolean canAccept(int key) {
		return false;
	}

	/**
	 * A zero tagId never binds; otherwise the screen decides whether it accepts the tag.
	 */
	boolean hasBinding() {
		boolean navigated = false;

		if (this.tagId != 0) {
			navigated = this.getScreen().canAccept(this.tagId);
		}

		return navigated;
	}

	protected Component getScreen() {
		return this.parent.getScreen();
	}

	/**
	 * Asks the screen for its first selectable element. When not silent and that element is this
	 * one, it sends key code 12, which handleKey maps to hasBinding. If that element is clipped,
	 * it then loses focus through setDirty(false). Returns whether the key was handled; this is
	 * false when silent.
	 */
	protected final boolean clearFocus(boolean silent) {
		Element current = this.getScreen().findFirstSelectable();
		boolean handled = false;
		if (!silent && current == this) {
			handled = this.handleKey((byte) 12, null);
		}

		if (current.isClipped()) {
			current.setDirty(false);
		}

		return handled;
	}

	/**
	 * Compares the element's y span, from getLayoutY() to getLayoutY()+getWidth(), with the
	 * parent's edges; e.g. layoutY 90, width 20 and a parent right edge of 100 give 110 > 100, so
	 * adjustAfter is called.
	 */
	protected final void checkParentBounds() {
		if (this.getLayoutY() + this.getWidth() > this.getRightEdge()) {
			this.parent.adjustAfter(this);
		}

		if (this.getLayoutY() < this.getLeftEdge()) {
			this.parent.adjustBefore(this);
		}

	}

	/**
	 * Handles only key 12, and only while part of the element's span lies between getLeftEdge()
	 * and getRightEdge(); the result is hasBinding(). Any other key, or an element out of range,
	 * yields false.
	 */
	boolean handleKey(byte keyCode, byte[] data) {
		if (this.getLayoutY() + this.getWidth() > this.getLeftEdge() && this.getLayoutY() < this.getRightEdge()) {
			if (keyCode == 12) {
				return this.hasBinding();
			}
		}

		return false;
	}

	/**
	 * Reports this element's rectangle to the parent for repainting; does nothing while detached.
	 */
	void invalidate() {
		if (this.parent != null) {
			this.parent.updateClip(this.posX, this.posY, this.getHeight(), this.getWidth());
		}
	}

	/**
	 * Repaints only when the changed file is the image that getImageIndex() currently selects.
	 */
	void onIndexChanged(int fileId) {
		if (fileId == this.getImageIndex()) {
			this.invalidate();
		}
	}

	/**
	 * Draws the border, then a gradient inside it. When alt-rendered, the border index comes from
	 * packedB byte 1 if non-zero, otherwise byte 0. If the border insets are missing, this is
	 * logged and the gradient fills the whole rectangle. A zero end index disables the gradient,
	 * and so does a width of 1 or less, which would make paintGradient divide by zero.
	 */
	final void paintColored(FrameBuffer g, int x, int y, int[] palette) {
		boolean altRendered = this.isAltRendered();
		short packedB1 = extractByte(this.packedB, 8);
		short borderIndex;
		if (altRendered && packedB1 != 0) {
			borderIndex = packedB1;
		} else {
			borderIndex = extractByte(this.packedB, 0);
		}

		int[] borderWidths = null;
		if (borderIndex != 0) {
			borderWidths = g.getBorderInsets(borderIndex);
			if (borderWidths == null) {
				this.getErrorLog().logTimed((short) 2, (short) 48, null, borderIndex);
			} else {
				g.drawBorder(this.posX + x, this.posY + y, this.getHeight(), this.getWidth(), borderWidths);
			}
		}

		boolean hasGradient = false;
		int gradStart = 0;
		int gradEnd = 0;
		if (altRendered && this.getPackedB3() != 0) {
			gradStart = palette[extractByte(this.packedA, 16)];
			gradEnd = palette[this.getPackedB3()];
			hasGradient = true;
		} else if (!altRendered && this.getPackedB1() != 0) {
			gradStart = palette[extractByte(this.packedA, 0)];
			gradEnd = palette[this.getPackedB1()];
			hasGradient = true;
		}

		if (hasGradient && this.getWidth() > 1) {
			if (borderWidths == null) {
				this.paintGradient(g, this.posX + x, this.posY + y, this.getHeight(), this.getWidth(), gradStart, gradEnd);
			} else {
				// Insets 0 and 2 shrink the fill along x, insets 1 and 3 along y; e.g. insets
				// {2,1,2,1} on a 50 by 20 box give a 46 by 18 fill starting 2 and 1 pixels in.
				this.paintGradient(g, this.posX + x + borderWidths[0], this.posY + y + borderWidths[1], this.getHeight() - borderWidths[0] - borderWidths[2], this.getWidth() - borderWidths[1] - borderWidths[3], gradStart, gradEnd);
			}
		}

	}

	/**
	 * Prefetches both image files on the first call, then draws the current image clipped to the
	 * element. A header starting 19 bytes before the end holds a short table offset and ints for
	 * width, height, x offset and y offset; a negative offset centres the image on that axis. A
	 * file whose last byte is zero is skipped. Files too short for the header, or with
	 * out-of-range header values, are logged and not drawn.
	 */
	final void paintGlyphs(FrameBuffer g, int x, int y) {
		// both images are requested once, then the request bit is set
		if (!this.isLayoutPending()) {
			if (this.index != 0) {
				this.getFontSet().requestFile(this.index);
			}

			if (this.altIndex != 0) {
				this.getFontSet().requestFile(this.altIndex);
			}

			// XOR sets the bit here because it was clear in this branch.
			this.flags ^= 0x00020000;
		}

		try {
			int glyphIndex = this.getImageIndex();
			if (glyphIndex == 0) {
				return;
			}

			g.setClip(this.posX + x, this.posY + y, this.getHeight(), this.getWidth());
			byte[] glyphData = this.getFontSet().requestFile(glyphIndex);
			if (glyphData != null && glyphData[glyphData.length - 1] != 0) {
				if (glyphData.length <= 19) {
					this.getErrorLog().logCode((short) 2, (short) 74);
					return;
				}

				// the image header is stored in the last 19 bytes
				int offset = glyphData.length - 19;
				short tableOffset = PacketBuffer.readShortAt(glyphData, offset);
				offset += 2;
				int glyphWidth = PacketBuffer.readIntAt(glyphData, offset);
				offset += 4;
				int glyphHeight = PacketBuffer.readIntAt(glyphData, offset);
				offset += 4;
				if (tableOffset < 0 || tableOffset > glyphData.length - 19 || glyphWidth <= 0 || glyphHeight <= 0) {
					this.getErrorLog().logCode((short) 2, (short) 74);
					return;
				}

				int adjustX = PacketBuffer.readIntAt(glyphData, offset);
				offset += 4;
				if (adjustX < 0) {
					// E.g. an element 40 wide with a 10-wide image gives adjustX (40-10)/2 = 15.
					adjustX = (this.getHeight() - glyphWidth) / 2;
				}

				int adjustY = PacketBuffer.readIntAt(glyphData, offset);
				if (adjustY < 0) {
					adjustY = (this.getWidth() - glyphHeight) / 2;
				}

				// Rows above or below the clip are cropped; e.g. an image at y 5 that is 30 tall,
				// with clip rows 10..30, gives cropTop 5 and cropBottom 5, so 20 rows are drawn.
				int cropTop = 0;
				int cropBottom = 0;
				int vertOffset = this.posY + y + adjustY;
				if (vertOffset < g.getClipTop()) {
					cropTop = g.getClipTop() - vertOffset;
				}

				if (vertOffset + glyphHeight > g.getClipBottom()) {
					cropBottom = vertOffset + glyphHeight - g.getClipBottom();
				}

				int renderHeight = glyphHeight - cropTop - cropBottom;
				int cropLeft = 0;
				int cropRight = 0;
				int horizOffset = this.posX + x + adjustX;
				if (horizOffset < g.getClipLeft()) {
					cropLeft = g.getClipLeft() - horizOffset;
				}

				if (g.getClipRight() < horizOffset + glyphWidth) {
					cropRight = horizOffset + glyphWidth - g.getClipRight();
				}

				int renderWidth = glyphWidth - cropLeft - cropRight;
				if (renderHeight > 0 && renderWidth > 0) {
					// Byte count from tableOffset up to the header.
					int pixelDataSize = glyphData.length - 19 - tableOffset;
					int destX = horizOffset + cropLeft;
					int destY = vertOffset + cropTop;
					boolean hasTable = tableOffset > 0;
					// Decodes in batches of rows that fit the display's pixel buffer, keeping one
					// row spare; e.g. a 1000-int buffer and a 100-wide image give batches of 9
					// rows. A buffer that holds fewer than two image rows is rejected.
					if (this.getDisplay().isFullscreen()) {
						int[] offscreenBuffer = this.getDisplay().getPixelBuffer();
						if (offscreenBuffer.length / glyphWidth - 1 <= 0) {
							this.getErrorLog().logCode((short) 2, (short) 74);
							return;
						}

						int[] table = null;
						if (hasTable) {
							table = new int[3];
							FrameBuffer.initPalette(cropTop * glyphWidth, glyphData, pixelDataSize, table);
						}

						for (int processed = 0; processed < renderHeight; processed += Math.min(renderHeight - processed, offscreenBuffer.length / glyphWidth - 1)) {
							int batch = Math.min(renderHeight - processed, offscreenBuffer.length / glyphWidth - 1);
							if (this.getRasterizer().decodeImageSafely(glyphData, pixelDataSize, glyphWidth - cropLeft, cropLeft, cropTop + processed, batch, offscreenBuffer)) {
								if (hasTable) {
									g.drawPalettedPixels(destX, destY + processed, offscreenBuffer, 0, glyphWidth - cropLeft, batch, table, glyphData, pixelDataSize);
								} else {
									g.drawPixels(destX, destY + processed, offscreenBuffer, 0, glyphWidth - cropLeft, batch, false);
								}
							}
						}
					} else {
						// Other displays hand the whole crop to the renderer in one call.
						this.getRenderer().decodeImage(glyphData, destX, destY, cropTop, cropBottom, cropLeft, cropRight, hasTable, pixelDataSize, g);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are logged instead of propagated, so painting continues with the caller's
			// next step.
			this.getErrorLog().logException((short) 79, null, e);
		}

	}

	/**
	 * Prefers altIndex only when alt-rendered and altIndex is non-zero.
	 */
	private int getImageIndex() {
		return this.isAltRendered() && this.altIndex != 0 ? this.altIndex : this.index;
	}

	/**
	 * True when focused. An element that is locked but not focused is never alt-rendered. An
	 * unlocked element climbs to its nearest locked ancestor. If that ancestor's parent has no
	 * parent, the result is false. Otherwise it is true only when the ancestor is focused and has
	 * no selectable child.
	 */
	final boolean isAltRendered() {
		if (this.isFocused()) {
			return true;
		} else {
			if (!this.isLocked()) {
				Container parent;
				for (parent = this.parent; parent != null && !parent.isLocked(); parent = parent.parent) {
					;
				}

				if (parent != null && parent.parent != null && parent.parent.parent == null) {
					return false;
				}

				if (parent != null && parent.isFocused() && parent.getFirstSelectable() == null) {
					return true;
				}
			}

			return false;
		}
	}

	void setDirty(boolean dirty) {
		this.applyDirty(dirty);
	}

	/**
	 * The second argument is not used.
	 */
	void setDirtyFlags(boolean dirtyA, boolean dirtyB) {
		this.applyDirty(dirtyA);
	}

	/**
	 * Acts only on a change: it toggles the focus bit, sends linkId to the parent when gaining
	 * focus, and invalidates so the new colours are drawn. Passing the current state again does
	 * nothing.
	 */
	private void applyDirty(boolean dirty) {
		if (dirty != this.isFocused()) {
			this.flags ^= 0x00010000;

			if (dirty && this.linkId != 0 && this.parent != null) {
				this.parent.canAccept(this.linkId);
			}

			this.invalidate();
		}
	}

	/**
	 * Fills the clipped rectangle row by row, interpolating each ARGB channel from startColor at
	 * the top towards endColor. The step count comes from getWidth(), even when width is an inset
	 * value. E.g. red going from 0 to 255 over 256 rows gives a delta of (255<<8)/255 = 256, one
	 * unit per row.
	 */
	private void paintGradient(FrameBuffer g, int x, int y, int height, int width, int startColor, int endColor) {
		int topClip = Math.max(g.getClipTop(), y);
		int leftClip = Math.max(g.getClipLeft(), x);
		int rightClip = Math.min(g.getClipRight(), x + height);
		int bottomClip = Math.min(g.getClipBottom(), y + width);
		int clippedWidth = rightClip - leftClip;
		int clippedHeight = bottomClip - topClip;

		int curRow = topClip;
		int curCol = leftClip;
		short spanLength = this.getWidth();
		int startAlpha = startColor >>> 24;
		int startRed = startColor >>> 16 & 255;
		int startGreen = startColor >>> 8 & 255;
		int startBlue = startColor & 255;
		int endAlpha = endColor >>> 24;
		int endRed = endColor >>> 16 & 255;
		int endGreen = endColor >>> 8 & 255;
		int endBlue = endColor & 255;
		// per-row steps in 8.8 fixed point
		int deltaAlpha = (endAlpha - startAlpha << 8) / (spanLength - 1);
		int deltaRed = (endRed - startRed << 8) / (spanLength - 1);
		int deltaGreen = (endGreen - startGreen << 8) / (spanLength - 1);
		int deltaBlue = (endBlue - startBlue << 8) / (spanLength - 1);
		int curAlpha = startAlpha << 8;
		int curRed = startRed << 8;
		int curGreen = startGreen << 8;
		int curBlue = startBlue << 8;
		int stepsSkipped;
		// When the clip starts below y, the channels advance by the skipped rows, so the visible
		// part continues the same gradient.
		if ((stepsSkipped = g.getClipTop() - y) > 0) {
			curAlpha += deltaAlpha * stepsSkipped;
			curRed += deltaRed * stepsSkipped;
			curGreen += deltaGreen * stepsSkipped;
			curBlue += deltaBlue * stepsSkipped;
		}

		// Packs the 8.8 channels back into ARGB by dropping each fractional byte; e.g. curRed
		// 0x1280 yields red 0x12.
		int color = curAlpha << 16 & -16777216 | curRed << 8 & 16711680 | curGreen & '\uff00' | curBlue >>> 8;

		while (--clippedHeight >= 0) {
			g.drawHLine(curCol, curRow++, clippedWidth, color);
			curAlpha += deltaAlpha;
			curRed += deltaRed;
			curGreen += deltaGreen;
			curBlue += deltaBlue;
			color = curAlpha << 16 & -16777216 | curRed << 8 & 16711680 | curGreen & '\uff00' | curBlue >>> 8;
		}

	}

	/**
	 * Tests bit 0x20000, which paintGlyphs toggles after its prefetch.
	 */
	private boolean isLayoutPending() {
		if ((this.flags & 131072) == 131072) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Converts posY into the parent's coordinate space.
	 */
	public int getLayoutY() {
		return this.parent.toParentY(this.posY);
	}

	/**
	 * Visible end of this element's y span, limited by the parent's own right edge.
	 */
	protected int getRightEdge() {
		return Math.min(this.getLayoutY() + this.getWidth(), this.parent.getRightEdge());
	}

	/**
	 * Visible start of the y span, limited by the parent's left edge.
	 */
	protected int getLeftEdge() {
		return Math.max(this.getLayoutY(), this.parent.getLeftEdge());
	}

	/**
	 * Same as setByteBits but for a 16-bit field.
	 */
	private static int setShortBits(int packed, short value, int shift) {
		return packed & ~(65535 << shift) | (0xFFFF & value) << shift;
	}

	private void setHeight(short height) {
		this.packedSize = setShortBits(this.packedSize, height, 16);
	}

	private void setWidth(short width) {
		this.packedSize = setShortBits(this.packedSize, width, 0);
	}

	public final void setPackedB2(int value) {
		this.packedA = setByteBits(this.packedA, value, 16);
	}

	public final void setPackedB3(int value) {
		this.packedA = setByteBits(this.packedA, value, 24);
	}

	public final void setPackedB1(int value) {
		this.packedA = setByteBits(this.packedA, value, 8);
	}

	public final void setPackedB0(int value) {
		this.packedA = setByteBits(this.packedA, value, 0);
	}

	private void setExtraWord1(short value) {
		this.packedB = setByteBits(this.packedB, value, 8);
	}

	private void setExtraWord0(short value) {
		this.packedB = setByteBits(this.packedB, value, 0);
	}

	public final void setTagId(short value) {
		this.tagId = value;
	}

	public final short getTagId() {
		return this.tagId;
	}

	/**
	 * The arithmetic shift and short cast keep the sign, so a stored -1 reads back as -1.
	 */
	public final short getHeight() {
		return (short) (this.packedSize >> 16);
	}

	public final short getWidth() {
		return (short) (this.packedSize >> 0);
	}

	/**
	 * Returns the unsigned byte at shift, in 0..255.
	 */
	static short extractByte(int packed, int shift) {
		return (short) (packed >> shift & 255);
	}
}
