/*
 * Draws a text element: after the base border, gradient and image, it wraps the text to the
 * element's x extent and draws it line by line. Backslash escapes switch between two font pages
 * and change the text and background colours. readFields reads colour, font, alignment and either
 * a single string or a list of lines, and onTick rotates that list so each line is shown in turn.
 * Wrap results live in three static IntLists and colours in two static scratch arrays; these are
 * shared by every instance and cleared at the start of each render.
 */
package unnamed;

public class TextElement extends Element {

	/**
	 * Work arrays filled by FrameBuffer.loadSecondaryColor and loadColor for the current
	 * background and text colours.
	 */
	private static final int[] scratchAlpha = new int[3];
	private static final int[] scratchColor = new int[3];

	/**
	 * Per-line character counts, start positions and pixel widths from the last wrap, indexed in
	 * parallel.
	 */
	private static final IntList lineLengths = new IntList(0);
	private static final IntList lineStarts = new IntList(0);
	private static final IntList lineOffsets = new IntList(0);

	public short lineHeight = 0;
	public String[] lines = null;
	/**
	 * Font page for normal text; page fontIndex+1 is the alternate page chosen by the backslash-2
	 * escape.
	 */
	int fontIndex = 1;

	/**
	 * Tick value at the last rotation of lines.
	 */
	private int lastScrollTime = 0;
	/**
	 * Bytes: 0 horizontal alignment, 1 vertical alignment, 2 colour index, 3 focus colour index.
	 */
	private int packedAlign;
	private String text = "";

	@Override
	public void readFields(PacketBuffer buffer) {
		super.readFields(buffer);
		this.setColorIndex(buffer.readUnsignedByte());
		this.fontIndex = buffer.readUnsignedByte();
		this.setHAlign((short) buffer.readByte());
		this.setVAlign((short) buffer.readByte());
		this.lineHeight = buffer.readShort();
		byte flagBits = buffer.readByte();
		if ((flagBits & 0x8) == 8) {
			byte lineCount = buffer.readByte();
			if (lineCount > 0) {
				this.lines = new String[lineCount];

				for (int i = 0; i < this.lines.length; ++i) {
					this.lines[i] = buffer.readString();
				}

				this.setText(this.lines[0]);
			} else {
				this.lines = null;
				this.setText("");
			}
		} else {
			this.setText(buffer.readString());
		}

		if ((flagBits & 0x2) == 2) {
			this.setFocusColorIndex(buffer.readUnsignedByte());
		} else {
			this.setFocusColorIndex(0);
		}

	}

	/**
	 * Width of str measured with the normal font page.
	 */
	final int measureText(String str) {
		return this.getFontSet().getPage(this.fontIndex).stringWidth(str);
	}

	/**
	 * Paints the background, the image and then the text inside a clip of the element's rectangle.
	 * Returns the number of wrapped lines, or 1 when there is no text or font. If an exception is
	 * thrown before the lines are drawn, it is logged and 1 is returned.
	 */
	final int renderText(FrameBuffer g, int x, int y, int[] palette, int colorIndex, int bgFlags) {
		ResourceCache fontCache = this.getFontSet();
		int textHeight = 1;

		try {
			g.setClip(this.posX + x, this.posY + y, this.getHeight(), this.getWidth());
			this.paintColored(g, x, y, palette);
			this.paintGlyphs(g, x, y);
			Font activeFont = null;
			if (this.text != null && !this.text.equals("") && (activeFont = fontCache.getPage(this.fontIndex)) != null) {
				textHeight = this.renderLines(g, x, y, activeFont, colorIndex, bgFlags, palette);
			}

			return textHeight;
		} catch (Exception e) {
			this.getErrorLog().logException((short) 61, null, e);
			return textHeight;
		}
	}

	/**
	 * Mode 1 right-aligns, mode 2 centres and any other mode left-aligns; left and right keep a
	 * 2-pixel margin. E.g. x extent 100 and line width 40 give posX+x+58 for right and posX+x+30
	 * for centre.
	 */
	final int getAlignedX(int x, int lineWidth) {
		short alignMode = extractByte(this.packedAlign, 0);
		switch (alignMode) {
			case 1:
				return this.posX + x + this.getHeight() - lineWidth - 2;
			case 2:
				return this.posX + x + (this.getHeight() - lineWidth) / 2;
			default:
				return this.posX + x + 2;
		}
	}

	/**
	 * Mode 3 bottom-aligns and mode 5 centres; anything else, including the default constructor's
	 * 4, aligns to the top.
	 */
	final int getAlignedY(int y, int lineHeight) {
		short alignMode = extractByte(this.packedAlign, 8);
		switch (alignMode) {
			case 3:
				return this.posY + y + this.getWidth() - lineHeight;
			case 5:
				return this.posY + y + (this.getWidth() - lineHeight) / 2;
			default:
				return this.posY + y;
		}
	}

	@Override
	void paint(FrameBuffer g, int x, int y, int[] palette) {
		this.renderText(g, x, y, palette, palette[this.isAltRendered() && this.getFocusColorIndex() != 0 ? this.getFocusColorIndex() : this.getColorIndex()], 0);
	}

	public final String getText() {
		return this.text;
	}

	/**
	 * The first pass wraps the text to maxAdvance, the x extent minus 4, which leaves room for
	 * getAlignedX's 2-pixel margins. The second pass draws each line and interprets escapes. Font
	 * switches during wrapping change the measured widths; drawing starts again from the primary
	 * font.
	 */
	private int renderLines(FrameBuffer g, int x, int y, Font primaryFont, int highlightColor, int baseAlpha, int[] palette) {
		ResourceCache resCache = this.getFontSet();
		// Falls back to the primary font when page fontIndex+1 is missing.
		Font secondaryFont = resCache.getPage(this.fontIndex + 1);
		if (secondaryFont == null) {
			secondaryFont = primaryFont;
		}

		Font activeFont = primaryFont;
		int escapeState = this.fontIndex;
		boolean autoWidth = this.isAutoSized();
		lineLengths.clear();
		lineStarts.clear();
		lineOffsets.clear();
		String buffer = this.text;
		IntList linePos = lineStarts;
		IntList linesRef = lineLengths;
		IntList extraInfo = lineOffsets;
		int maxAdvance = this.getHeight() - 4;
		// wrap the text into lines that fit the available width
		font:
		{
			linePos.clear();
			linesRef.clear();
			extraInfo.clear();
			if (buffer != null) {
				int bufLen = buffer.length();
				int totalAdvance = 0;
				int segStart = 0;
				int bufSel = -1;
				int bufSelAdvance = 0;
				int adjustment = 0;
				int lineEndAdjust = 0;

				for (int idx = 0; idx < bufLen; ++idx) {
					char currentChar = buffer.charAt(idx);
					boolean isEscaped = false;
					// A backslash before another character is an escape and consumes that
					// character. A doubled backslash is measured as one literal backslash. A lone
					// backslash at the very end is measured as an ordinary character.
					if (currentChar == 92 && idx + 1 < bufLen) {
						currentChar = buffer.charAt(++idx);
						isEscaped = currentChar != '\\';
					}

					if (isEscaped) {
						if (currentChar == 50) {
							activeFont = secondaryFont;
						} else if (currentChar == 49) {
							activeFont = primaryFont;
						}
						continue;
					} else if (currentChar == '\n') {
						linePos.add(segStart);
						extraInfo.add(totalAdvance);
						linesRef.add(idx - segStart);
						segStart = idx + 1;
						totalAdvance = 0;
						bufSel = -1;
						continue;
					}

					int letterAdvance;
					// A single character wider than the whole line cannot be wrapped, so the text
					// becomes one unwrapped line measured at its full width.
					if ((letterAdvance = activeFont.charWidth(currentChar)) > maxAdvance) {
						linePos.clear();
						linesRef.clear();
						extraInfo.clear();
						linePos.add(0);
						linesRef.add(buffer.length());
						extraInfo.add(activeFont.stringWidth(buffer));
						break font;
					}

					totalAdvance += letterAdvance;
					boolean isBreakSpace = false;
					boolean isBreakChar = false;
					boolean isPunctOverflow = false;
					// Spaces and tabs are break points that are dropped from the line end; '/',
					// ':' and ';' are break points kept on the line. Commas, dots and hyphens
					// break only when not between two digits, so 3.14 or 1-2 stays together. The
					// ',' and '.' cases fall through into the hyphen check.
					switch (currentChar) {
						case '\t':
						case ' ':
							isBreakSpace = true;
							isBreakChar = true;
							break;
						case ',':
						case '.':
							isPunctOverflow = totalAdvance > maxAdvance && idx > 0;
						case '-':
							if (idx + 1 < bufLen) {
								char after = buffer.charAt(idx + 1);
								char before = idx > 0 ? buffer.charAt(idx - 1) : ' ';
								if (after < '0' || after > '9' || before < '0' || before > '9') {
									isBreakChar = true;
								}
							}
							break;
						case '/':
						case ':':
						case ';':
							isBreakChar = true;
							break;
					}

					// Remembers the latest break point and how a split there trims the line: a
					// space is dropped (adjustment is its width), while other break characters
					// stay (lineEndAdjust 1).
					if (isBreakChar && !isPunctOverflow) {
						bufSel = idx;
						bufSelAdvance = totalAdvance;
						if (isBreakSpace) {
							adjustment = activeFont.charWidth(currentChar);
							lineEndAdjust = 0;
						} else {
							lineEndAdjust = 1;
							adjustment = 0;
						}
					}

					// On overflow the line splits at the overflowing break character itself,
					// before the current character when no break point has been seen, or at the
					// last remembered break point.
					if (totalAdvance > maxAdvance && idx > 0) {
						if (isBreakChar && !isPunctOverflow) {
							linePos.add(segStart);
							extraInfo.add(totalAdvance - activeFont.charWidth(currentChar));
							linesRef.add(idx - segStart);
							// An overflowing space is dropped; any other overflowing break
							// character moves to the next line and is measured again.
							segStart = idx + 1 - lineEndAdjust;
							totalAdvance = 0;
							idx -= lineEndAdjust;
						} else if (bufSel == -1) {
							linePos.add(segStart);
							extraInfo.add(totalAdvance - activeFont.charWidth(currentChar));
							linesRef.add(idx - segStart);
							segStart = idx;
							totalAdvance = 0;
							// Stepping idx back makes the loop measure the current character again
							// as the first one of the new line.
							--idx;
						} else {
							// E.g. maxAdvance 20, 5-pixel characters and text "ab cde": at d the
							// advance reaches 25, so "ab" is recorded with width 10 and the new
							// line starts at c with advance 10.
							linePos.add(segStart);
							extraInfo.add(bufSelAdvance - adjustment);
							linesRef.add(bufSel - segStart + lineEndAdjust);
							segStart = bufSel + 1;
							totalAdvance -= bufSelAdvance;
							bufSel = -1;
						}
					}

					// A comma or dot that caused the overflow is not used as the split point
					// itself, but it becomes the remembered break for the following line.
					if (isBreakChar && isPunctOverflow) {
						bufSel = idx;
						bufSelAdvance = totalAdvance;
						if (isBreakSpace) {
							adjustment = activeFont.charWidth(currentChar);
							lineEndAdjust = 0;
						} else {
							lineEndAdjust = 1;
							adjustment = 0;
						}
					}
				}

				// Adds the remainder as the last line; text ending in a newline adds no empty
				// trailing line.
				if (totalAdvance > 0) {
					linePos.add(segStart);
					extraInfo.add(totalAdvance);
					linesRef.add(bufLen - segStart);
				}
			}
		}

		short fontHeight = primaryFont.height;
		activeFont = primaryFont;
		int textColor = highlightColor;
		FrameBuffer.loadColor(scratchColor, textColor);
		int colorAlpha = baseAlpha;
		FrameBuffer.loadSecondaryColor(scratchAlpha, colorAlpha);
		int lineCount = lineLengths.size();
		// Vertical alignment uses the total height of all wrapped lines.
		int lineY = this.getAlignedY(y, lineCount * fontHeight);


		// Stops once a line starts at or below the clip bottom. Lines above the clip still run so
		// that escape state carries forward, but their glyphs are skipped in the loop below.
		for (int lineIdx = 0; lineIdx < lineCount && lineY < g.getClipBottom(); lineY += fontHeight) {
			int lineLen = lineLengths.get(lineIdx);
			int lineWidth = lineOffsets.get(lineIdx);
			if (lineLen > 0) {
				try {
					int xOffset = this.getAlignedX(x, lineWidth);
					// With the auto-size flag, the start x shifts by the line width and the flag
					// is passed on to drawChar.
					if (autoWidth) {
						xOffset += lineWidth;
					}

					int startPos = lineStarts.get(lineIdx);
					int endPos = startPos + lineLen;

					int pos;
					char currentChar;
					// backslash escapes switch the font or the colours
					while (startPos < endPos - 1) {
						currentChar = this.text.charAt(startPos++);
						if (currentChar == 92) {
							char escapeType = this.text.charAt(startPos);
							// A backslash followed by '/' or another backslash draws one
							// backslash. '2' and '1' choose the alternate or normal font, and 'A'
							// restores the highlight colour. Any character after 'A' picks palette
							// entry (char - 'A') when in range, ';' clears the background colour,
							// and ':' takes the next character as a background palette entry.
							// Other escapes draw the backslash and leave the next character to be
							// handled normally.
							if (escapeType == 47 || escapeType == 92) {
								++startPos;
							} else if (escapeType == 50) {
								escapeState = this.fontIndex + 1;
								activeFont = secondaryFont;
								++startPos;
								continue;
							} else if (escapeType == 49) {
								escapeState = this.fontIndex;
								activeFont = primaryFont;
								++startPos;
								continue;
							} else if (escapeType == 65) {
								textColor = highlightColor;
								FrameBuffer.loadColor(scratchColor, highlightColor);
								++startPos;
								continue;
							} else if (escapeType > 65) {
								pos = escapeType - 65;
								if (pos < palette.length) {
									textColor = palette[pos];
									FrameBuffer.loadColor(scratchColor, textColor);
								}

								++startPos;
								continue;
							} else if (escapeType == 59) {
								colorAlpha = 0;
								FrameBuffer.loadSecondaryColor(scratchAlpha, 0);
								++startPos;
								continue;
							} else if (escapeType == 58 && startPos < endPos - 1) {
								currentChar = this.text.charAt(++startPos);
								pos = currentChar - 65;
								if (pos < palette.length) {
									colorAlpha = palette[pos];
									FrameBuffer.loadSecondaryColor(scratchAlpha, colorAlpha);
								}

								++startPos;
								continue;
							}
						}

						byte[] glyphData;
						// Glyph bitmaps are fetched per font page and character; a null result
						// skips the character without advancing x.
						if (lineY + activeFont.height >= g.getClipTop() && (glyphData = resCache.requestBytes(escapeState, currentChar)) != null) {
							xOffset += activeFont.drawChar(g, xOffset, lineY, glyphData, textColor, scratchColor, colorAlpha, scratchAlpha, autoWidth);
						}
					}

					// The last character of each line is drawn here without escape handling or the
					// clip-top check.
					while (startPos < endPos) {
						currentChar = this.text.charAt(startPos++);
						byte[] glyphData;
						if ((glyphData = resCache.requestBytes(escapeState, currentChar)) != null) {
							xOffset += activeFont.drawChar(g, xOffset, lineY, glyphData, textColor, scratchColor, colorAlpha, scratchAlpha, autoWidth);
						}
					}
				} catch (Exception e) {
					this.getErrorLog().logException((short) 94, null, e);
				}
			}

			++lineIdx;
		}

		return lineCount;
	}

	public final short getColorIndex() {
		return extractByte(this.packedAlign, 16);
	}

	@Override
	void onTick(int newValue) {
		// Once the tick value has advanced by more than 800 since the last rotation, rotates lines
		// left by one and shows the new first line; e.g. [a,b,c] becomes [b,c,a] and the text
		// becomes b.
		if (this.lines != null && newValue - this.lastScrollTime > 800) {
			this.lastScrollTime = newValue;
			String first = this.lines[0];
			System.arraycopy(this.lines, 1, this.lines, 0, this.lines.length - 1);
			this.lines[this.lines.length - 1] = first;
			this.setText(this.lines[0]);
			this.invalidate();
		}

	}

	public final void setText(String value) {
		this.text = value;
	}

	private void setFocusColorIndex(int value) {
		this.packedAlign = setByteBits(this.packedAlign, value, 24);
	}

	public final void setHAlign(short align) {
		this.packedAlign = setByteBits(this.packedAlign, align, 0);
	}

	public final void setColorIndex(int value) {
		this.packedAlign = setByteBits(this.packedAlign, value, 16);
	}

	private void setVAlign(short align) {
		this.packedAlign = setByteBits(this.packedAlign, align, 8);
	}

	/**
	 * component becomes fontIndex, replacing the default of 1.
	 */
	public TextElement(String text, int component, int x, int y, int height, int width) {
		super(x, y, height, width);
		this.lineHeight = 0;
		this.fontIndex = 1;
		this.lines = null;
		this.lastScrollTime = 0;
		this.fontIndex = component;
		this.setText(text);
	}

	/**
	 * Defaults to horizontal mode 2 (centred) and vertical mode 4, which getAlignedY treats as
	 * top.
	 */
	public TextElement() {
		this.lineHeight = 0;
		this.fontIndex = 1;
		this.lines = null;
		this.lastScrollTime = 0;
		this.setHAlign((short) 2);
		this.setVAlign((short) 4);
	}

	public final short getFocusColorIndex() {
		return extractByte(this.packedAlign, 24);
	}
}
