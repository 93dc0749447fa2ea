/*
 * Implements a packet-defined field whose bits in flags2 make it a checkbox, a digit-entry field
 * with an optional caret, or a read-only item that opens a text-input dialog. readFields must run
 * first, because every other method branches on the flags it reads. realText holds the value,
 * while the inherited display text may show a mask, a hint or a box glyph instead. setDisplayText
 * keeps the two in step and re-clamps the caret. Input arrives through canAccept, handleKey and
 * hasBinding, and setDirty validates the value and reports it to the parent through fireCommand.
 */
package unnamed;

public final class TextItem extends TextElement {

    /**
     * Read only for editable fields. A key code equal to it deletes in canAccept, and it is the
     * first argument to parent.setTextOfField; 0 suppresses that report.
     */
    private int commandKey;
    private String commandLabel;
    private int itemIndex;
    private boolean checked;
    private int minValue;
    private int maxValue;
    /**
     * Bits: 0x1 password, 0x2 checkbox, 0x4 initially checked, 0x8 editable, 0x10 select-all and
     * extra colors, 0x40 numeric range, 0x80 zero padding, 0x100 fontId present, 0x200 hint
     * present, 0x800 reject '0', 0x1000 caret mode, 0x2000 hand off when full.
     */
    private int flags2;
    private int altColorIndex;
    private int colorIndex;
    /**
     * Set to -1 for checkboxes; also passed to setFlagsHigh as its keyboard argument.
     */
    private int maxLength;
    private boolean cursorVisible;
    private int caretPos;
    private boolean hintShown;
    /**
     * The field value; the shown text can differ from it (asterisks, a hint or a box glyph).
     */
    private String realText;
    /**
     * When true, the next typed digit or delete clears the whole text first. In caret mode it also
     * marks the text as selected for painting.
     */
    private boolean replaceOnType;
    /**
     * Time of the last caret blink or caret move, compared with onTick's tick to time the blink.
     */
    private int lastTick;
    /**
     * Nonzero means setRealText attaches the element with this id instead of sending key 10 to the
     * screen.
     */
    private short fontId;
    private String hint;

    public TextItem() {
        commandLabel = null;
        checked = false;
        cursorVisible = true;
        caretPos = 0;
        hintShown = false;
        replaceOnType = false;
        lastTick = 0;
        fontId = 0;
        hint = null;
        commandKey = 0;
    }

    /**
     * Fields are read in packet order, and which ones exist depends on flags2. Checkboxes carry no
     * hint, commandKey, label, maxLength or colors.
     */
    public final void readFields(PacketBuffer pb) {
        super.readFields(pb);
        itemIndex = pb.readByte();
        flags2 = pb.readShort();
        if (isCheckbox()) {
            commandKey = 0;
            maxLength = -1;
        } else {
            if ((flags2 & 0x200) != 0) {
                hint = pb.readString();
            }
            if (isEditable()) {
                commandKey = pb.readByte();
                commandLabel = pb.readString();
            }
            maxLength = pb.readShort();
            if (isEditable() && isLayoutPending()) {
                colorIndex = pb.readUnsignedByte();
                altColorIndex = pb.readUnsignedByte();
            }
        }
        // The maximum comes before the minimum in the packet.
        if (isNumeric()) {
            maxValue = pb.readShort();
            minValue = pb.readShort();
        } else {
            minValue = 0;
            maxValue = 0;
        }
        // An editable field without caret mode always starts in replace mode.
        if (isEditable() && !isCaretMode())
            replaceOnType = true;
        if (isCheckbox())
            checked = (flags2 & 0x4) == 4;
        if ((flags2 & 0x100) == 256)
            fontId = pb.readShort();
        // Copies the inherited text into realText; for a checkbox it replaces that text with the
        // glyph instead.
        setDisplayText(getText());
    }

    private boolean isLayoutPending() {
        return (flags2 & 0x10) == 16;
    }

    private boolean isCheckbox() {
        return (flags2 & 0x2) == 2;
    }

    private boolean isEditable() {
        return (flags2 & 0x8) == 8;
    }

    private boolean isNumeric() {
        return (flags2 & 0x40) == 64;
    }

    private boolean isPassword() {
        return (flags2 & 0x1) == 1;
    }

    // Every backslash is stored as "\/" so it can be told apart from "\:" sequences.
    public final void setRealText(String s) {
        // For example, "a\b" is stored as "a\/b".
        StringBuffer sb = new StringBuffer(10 + s.length());
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            sb.append(c);
            if (c == '\\')
                sb.append('/');
        }
        setDisplayText(sb.toString());
        invalidate();
        getDisplay().setActive(true);
        // After the new text is set, focus handling goes either to the screen as key 10 or to the
        // element named by fontId.
        if (fontId == 0)
            getScreen().handleKey((byte) 10, null);
        else {
            Element next = getScreen().findById(fontId);
            next.parent.attach(next);
        }
    }

    /**
     * Appends this item's index and value to the two parallel lists.
     */
    final void onLayout(ObjectList gw, IntList i) {
        i.add(itemIndex);
        gw.add(realText);
    }

    final void onTick(int tick) {
        if (isFocused() && isEditable()) {
            // Toggles the caret about every 600 ms. It does not blink while the text is in replace
            // mode.
            if (!replaceOnType && tick - lastTick > 600L) {
                lastTick = tick;
                cursorVisible = !cursorVisible;
                invalidate();
            }
        }
    }

    /**
     * A checkbox toggles, and a non-editable item opens the input dialog. An editable item, or a
     * dialog that fails to open, falls through to the superclass.
     */
    final boolean hasBinding() {
        boolean bound;
        checkParentBounds();
        if (isCheckbox()) {
            checked = !checked;
            setDisplayText(null);
            bound = true;
            invalidate();
        } else {
            if (!isEditable())
                bound = setFlagsHigh(maxLength);
            else
                bound = false;
        }
        if (!bound)
            bound = super.hasBinding();
        return bound;
    }

    final boolean canAccept(int keyCode) {
        int ch = keyCode;
        boolean flag = false;
        if (isEditable()) {
            // With 0x800 set, a '0' key is refused.
            if (ch == '0' && (flags2 & 0x800) == 2048) {
                flag = false;
            } else if (ch >= '0' && ch <= '9') {
                String char_after = String.valueOf((char) ch);
                if (replaceOnType) {
                    clearText();
                    replaceOnType = false;
                }
                String textBeforeCaret = realText.substring(0, caretPos);
                String textAfterCaret = realText.substring(caretPos);
                String textToAdd = textBeforeCaret + char_after + textAfterCaret;
                // Getting the inserted digit accepted requires both a measured width no greater
                // than getHeight() - 4 and a length no greater than maxLength.
                int maxAllowedWidth = getHeight() - 4;
                int width = measureText(textToAdd);
                if (width <= maxAllowedWidth && textToAdd.length() <= maxLength) {
                    setDisplayText(textToAdd);
                    setCaret(caretPos + 1);
                    // Example: maxLength 4, "123" with caret 3, '4' typed gives "1234" with caret
                    // 4. The field is then full, so it either sends key 10 to the screen (0x2000
                    // with a parent) or selects all, so the next digit starts over.
                    if (realText.length() == maxLength) {
                        if ((flags2 & 0x2000) == 8192 && parent != null)
                            getScreen().handleKey((byte) 10, null);
                        else
                            selectAllText();
                    }
                    flag = true;
                }
            } else if (ch == commandKey) {
                // The commandKey code acts as delete-before-caret.
                flag = deleteCharBefore();
            }
            if (flag)
                invalidate();
        }
        return flag;
    }

    private boolean isCaretMode() {
        return (flags2 & 0x1000) == 4096;
    }

    /**
     * Focused editable text uses colorIndex/altColorIndex while isCaretVisible holds. A shown hint
     * uses the focus color with bit 7 of each channel flipped. Other text uses the focus color
     * when focused with a nonzero focus index, else the normal color.
     */
    final void paint(FrameBuffer g, int x, int y, int[] colors) {
        int rgb;
        int rgb2;
        boolean active = isFocused();
        if (active && isEditable() && isCaretVisible()) {
            rgb = colors[colorIndex];
            rgb2 = colors[altColorIndex];
        } else {
            if (active && hintShown) {
                rgb = colors[getFocusColorIndex()] ^ 0x808080;
                rgb2 = 0;
            } else {
                rgb = colors[active && getFocusColorIndex() != 0 ? getFocusColorIndex() : getColorIndex()];
                rgb2 = 0;
            }
        }
        int lineHeight = renderText(g, x, y, colors, rgb, rgb2);
        if (active && isEditable() && isCaretMode() && !isCaretVisible() && cursorVisible) {
            Font fontMetrics = getFontSet().getPage(fontIndex);
            // Clamped because the shown text, such as a password mask, can be shorter than
            // realText.
            caretPos = Math.min(caretPos, getText().length());
            int caretX = 1 + getAlignedX(x, fontMetrics.stringWidth(getText())) + fontMetrics.stringWidth(getText().substring(0, caretPos));
            int caretY = 3 + getAlignedY(y, lineHeight * fontMetrics.height);
            // Keeps the caret line inside the right edge of the item.
            int maxCaretX = x + posX + getHeight() - 1;
            int w = fontMetrics.height - 6;
            g.drawVerticalLine(Math.min(caretX, maxCaretX), caretY, w, 0xff000000);
        }
    }

    final boolean handleKey(byte key, byte[] data) {
        boolean handled = super.handleKey(key, data);
        if (!handled) {
            switch (key) {
                default:
                    break;

                // Moves the caret one position forward. Leaving replace mode puts it at the end of
                // the text instead.
                case 8:
                    if (isCaretMode() && isEditable()) {
                        if (replaceOnType) {
                            replaceOnType = false;
                            setCaret(getText().length());
                            handled = true;
                        } else if (caretPos < realText.length()) {
                            setCaret(caretPos + 1);
                            handled = true;
                        }
                    }
                    break;

                // Moves the caret one position back. Leaving replace mode puts it just before the
                // last character.
                case 9:
                    if (isCaretMode() && isEditable()) {
                        if (replaceOnType) {
                            replaceOnType = false;
                            setCaret(Math.max(realText.length() - 1, 0));
                            handled = true;
                        } else if (caretPos > 0) {
                            setCaret(caretPos - 1);
                            handled = true;
                        }
                    }
                    break;

                case 13:
                    handled = deleteCharBefore();
                    break;
            }
        }
        return handled;
    }

    final void setDirty(boolean dirty) {
        super.setDirty(dirty);
        applyDirty(dirty);
    }

    final void setDirtyFlags(boolean dirty, boolean reset) {
        super.setDirtyFlags(dirty, reset);
        applyDirty(dirty);
    }

    private void clearText() {
        setDisplayText("");
        setCaret(0);
    }

    private boolean deleteCharBefore() {
        boolean flag = false;
        // Needs a caret past position 0. In replace mode or without caret mode the whole text is
        // cleared.
        if (isEditable() && caretPos > 0) {
            if (replaceOnType || !isCaretMode()) {
                clearText();
                replaceOnType = false;
            } else {
                // Example: "123" with caret 2 becomes "13" with caret 1.
                String textBeforeCaret = realText.substring(0, caretPos - 1);
                String textAfterCaret = realText.substring(caretPos);
                String newText = textBeforeCaret + textAfterCaret;
                setCaret(caretPos - 1);
                setDisplayText(newText);
                invalidate();
            }
            flag = true;
        }
        return flag;
    }

    /**
     * With dirty true, shows the hint, selects all (0x10) or reports the text. With dirty false,
     * removes the hint, or clamps, pads and reports an editable value.
     */
    private void applyDirty(boolean dirty) {
        if (dirty) {
            if (!isEditable() && !isCheckbox() && realText.equals("") && hint != null) {
                hintShown = true;
                // setText changes only the shown text; realText stays "", so onLayout still
                // reports an empty value.
                setText(hint);
            } else if (isEditable() && isLayoutPending() && getText().length() > 0)
                selectAllText();
            else if (isEditable()) {
                replaceOnType = false;
                fireCommand(getText().length() > 0);
            }
        } else if (!isEditable() && !isCheckbox() && hintShown) {
            setText("");
            hintShown = false;
        } else if (isEditable()) {
            String text = realText;
            if (isNumeric()) {
                int value;
                // Empty text becomes Integer.MIN_VALUE, which is below any short minimum. With
                // range 1..99, "" becomes "1" and "150" becomes "99".
                if ("".equals(text))
                    value = 0x80000000;
                else
                    value = Integer.parseInt(text);
                if (value < minValue)
                    text = String.valueOf(minValue);
                else if (value > maxValue)
                    text = String.valueOf(maxValue);
                setDisplayText(text);
            }
            // Example: maxLength 4 and "7" become "0007".
            if ((flags2 & 0x80) == 128 && text.length() < maxLength) {
                char prefix[] = new char[maxLength - text.length()];
                for (int j = 0; j < prefix.length; j++)
                    prefix[j] = '0';

                setDisplayText((new StringBuffer()).append(new String(prefix)).append(text).toString());
            }
            replaceOnType = false;
            fireCommand(false);
        }
    }

    /**
     * False only in caret mode outside replace mode; paint uses it to choose selection colors or
     * to draw a caret.
     */
    private boolean isCaretVisible() {
        if (isCaretMode())
            return replaceOnType;
        return true;
    }

    /**
     * Opens the canvas text input with the unescaped value, the password flag and the given
     * keyboard value. Any exception is logged and returns false.
     */
    private boolean setFlagsHigh(int keyboard) {
        boolean success = false;
        try {
            getDisplay().setActive(false);
            ClientCanvas canvas = getRasterizer();
            // Undo the escaping done in setRealText: "\/" becomes "\", "\:" and the following char are skipped.
            StringBuffer strippedText = new StringBuffer(realText.length());
            for (int k = 0; k < realText.length(); k++) {
                char char_at = realText.charAt(k);
                // A "\x" pair with any other x is dropped. For example, "a\:bc" yields "ac" and
                // "a\/b" yields "a\b".
                if (char_at == '\\' && k < realText.length() - 1) {
                    k++;
                    char_at = realText.charAt(k);
                    if (char_at == '/')
                        strippedText.append('\\');
                    else if (char_at == ':')
                        k++;
                } else {
                    strippedText.append(char_at);
                }
            }
            canvas.showTextInput(strippedText.toString(), "Enter Text:", this, isPassword(), keyboard);
            success = true;
        } catch (Exception e) {
            getErrorLog().logException((short) 59, null, e);
        }
        return success;
    }

    /**
     * Puts the caret at the end and sets replace mode, so the next digit or delete clears the
     * text.
     */
    private void selectAllText() {
        replaceOnType = true;
        setCaret(getText().length());
    }

    private void fireCommand(boolean firstret) {
        if (isEditable() && parent != null && commandKey != 0)
            parent.setTextOfField(commandKey, commandLabel, firstret);
    }

    /**
     * Clamps to realText's length and works only for editable fields. When focused, a real move
     * restarts the blink with the caret shown.
     */
    private void setCaret(int position) {
        if (isEditable()) {
            int currentPosition = caretPos;
            caretPos = Math.min(realText.length(), position);
            if (isFocused()) {
                if (currentPosition != caretPos) {
                    lastTick = ScreenManager.elapsedMillis();
                    cursorVisible = true;
                    invalidate();
                }
                // Reports on every focused call, using the requested position rather than the
                // clamped one.
                fireCommand(position > 0);
            }
        }
    }

    /**
     * A checkbox ignores the argument and stores "y" or "n" with a box glyph. A non-empty password
     * shows seven asterisks whatever its length.
     */
    private void setDisplayText(String stringData) {
        if (isCheckbox()) {
            realText = checked ? "y" : "n";
            if (checked)
                setText("\u2751");
            else
                setText("\u2752");
        } else {
            realText = stringData;
            if (isPassword() && !"".equals(stringData)) {
                setText("*******");
                hintShown = false;
            } else {
                setText(stringData);
                hintShown = false;
            }
        }
        setCaret(caretPos);
    }
}
