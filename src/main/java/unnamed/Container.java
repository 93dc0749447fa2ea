/*
 * Holds an ordered list of child elements stacked vertically, keeps a vertical scroll offset over
 * them, and tracks one selected child among the locked ones. Children arrive from PacketBuffer
 * data through readFields and readChildren, which recurse into nested containers, and addChild
 * keeps the content extent and selection bounds current. Key events go to the selected child
 * first, then to the Element handler, then to this class's navigation and scrolling, which climbs
 * to ancestors when this container cannot move. Painting, hit testing and coordinate conversion
 * all offset child positions by scrollOffset, and getWidth serves as the vertical size throughout.
 */
package unnamed;

public class Container extends Element {

  /**
   * Single-byte payloads {0} and {1} sent with re-dispatched keys 20 and 21, whose handlers read
   * them as the boolean that turns on splitSpace.
   */
  private static final byte[] zeroFlag = new byte[1];
  private static final byte[] oneFlag = new byte[1];
  /**
   * Largest step one scroll call may take; read from the header and used as the full amount for
   * keys 20 and 21.
   */
  private int scrollLimit = 1;
  /**
   * Number of parts splitSpace divides a scroll into; below 2 no split array is produced.
   */
  private short splitCount = 1;
  /**
   * Vertical scroll position removed from child positions when painting, hit testing and
   * converting to parent coordinates; the scroll methods keep it within 0 and getMaxScroll.
   */
  private int scrollOffset = 0;
  /**
   * Bits 4, 8 and 16 are copied from the header byte, bit 256 marks text swapped in by
   * setTextOfField; bit 8 picks firstFocusable on gaining focus and bit 16 extends getMaxScroll.
   */
  private int flags3 = 0;
  /**
   * Text a field held before setTextOfField replaced it, restored and cleared when the swap is
   * undone.
   */
  private String savedText = null;
  private final ObjectList children = new ObjectList();
  /**
   * Child holding the selection now: setCurrent, relinkFirst and readFieldsWithFlag move it, and
   * keys, setDirty and canAccept are offered to it first.
   */
  private Element firstSelectable = null;
  /**
   * First and last locked children in list order, the wrap targets for navigation; null while no
   * child is locked.
   */
  private Element firstFocusable = null;
  private Element lastSelectable = null;
  /**
   * Largest amount by which a child's bottom passes this container's visible height; the base of
   * getMaxScroll.
   */
  private int contentExtent = 0;


  static {
    zeroFlag[0] = 0;
    oneFlag[0] = 1;
  }


  public Container() {
    // noop
  }

  public Container(int i, int j, int k, int l) {
    super(i, j, k, l);
  }


  /**
   * Appends a child and makes this its parent. Example: child posY 100 and getWidth 40 in a
   * container of getWidth 120 gives extent 20; here the extent only grows, never shrinks.
   */
  public final void addChild(Element element) {
    short extent;
    if ((extent = (short) (element.posY + element.getWidth() - getWidth())) > contentExtent) {
      contentExtent = extent;
    }
    // Only locked children take part in selection: the first one becomes both firstFocusable and
    // the selection, and each one moves lastSelectable forward.
    if (element.isLocked()) {
      if (firstFocusable == null) {
        firstFocusable = element;
        firstSelectable = element;
      }
      lastSelectable = element;
    }
    element.parent = this;
    children.add(element);
  }

  public final void onLayout(ObjectList list, IntList intList) {
    int addCount = children.size();
    for (int i = 0; i < addCount; i++) {
      Element element;
      (element = (Element) children.get(i)).onLayout(list, intList);
    }
  }

  /**
   * Turns each child's posY from a gap after the previous sibling into an absolute position,
   * recursing into nested containers. Example: children (posY 5, getWidth 10) and (posY 3,
   * getWidth 20) become posY 5 and 18.
   */
  public final void positionChildren() {
    int offset = 0;
    for (int index = 0; index < children.size(); index++) {
      Element child = (Element) children.get(index);
      Element item = child;
      Element alias = child;
      int newY = child.posY + offset;
      short posY = (short) newY;
      Element alias2 = item;
      item.posY = posY;
      offset = newY + item.getWidth();
      if (item instanceof Container) {
        ((Container) item).positionChildren();
      }
    }
  }

  /**
   * Inverse of positionChildren: subtracts the previous sibling's old bottom, so posY 5 and 18
   * with getWidth 10 and 20 return to 5 and 3.
   */
  public final void positionChildrenReverse() {
    int offset = 0;
    for (int index = 0; index < children.size(); index++) {
      Element child = (Element) children.get(index);
      Element item = child;
      Element alias = child;
      short oldY = child.posY;
      short posY = (short) (oldY - offset);
      Element alias2 = item;
      item.posY = posY;
      offset = oldY + item.getWidth();
      if (item instanceof Container) {
        ((Container) item).positionChildrenReverse();
      }
    }
  }

  /**
   * The header is read before the child list because both come from one stream in that order.
   */
  public void readFields(PacketBuffer buf) {
    readHeader(buf);
    readChildren(buf);
  }


  /**
   * Reads a child index byte and lets that child container append further children from the same
   * buffer; a bad index or a non-container is only logged, leaving the rest of the buffer unread,
   * and the container is marked dirty either way.
   */
  public final void dispatchToChild(PacketBuffer buf) {
    short index = buf.readUnsignedByte();
    if (children.size() > index) {
      Object o;
      if ((o = children.get(index)) instanceof Container) {
        Container container;
        (container = (Container) o).readChildren(buf);
      } else {
        getErrorLog().logCode((short) 3, (short) 49);
      }
    } else {
      getErrorLog().logTimed((short) 3, (short) 50, Integer.toString(index), children.size());
    }
    setDirty(true);
  }

  /**
   * Depth-first search in child order; id 0 never matches, and once a match is found no further
   * child is searched although the loop runs to the end.
   */
  public final Element findById(short id) {
    Element found = null;
    if (id == 0) return null;
    if (key == id) return this;
    int i = 0;
    Element child;
    for (; i < children.size(); i++) {
      if (found != null) continue;
      found = (child = (Element) children.get(i)).findById(id);
    }
    return found;
  }

  /**
   * Follows selections down through nested containers to the deepest selected element, returning
   * this container when it has no selection.
   */
  public final Element findFirstSelectable() {
    if (firstSelectable instanceof Container)
      return ((Container) firstSelectable).findFirstSelectable();
    if (firstSelectable == null) return this;
    return firstSelectable;
  }

  /**
   * Container that directly holds the deepest selection, or that selection itself when it is a
   * container with no selection of its own.
   */
  public final Container findFirstContainer() {
    Element element;
    if ((element = findFirstSelectable()) instanceof Container) {
      return (Container) element;
    }
    return element.parent;
  }

  /**
   * The selected child gets the first chance; otherwise the first direct TextElement whose nonzero
   * lineHeight equals index and whose tag id is nonzero is used, and its tag id goes up the parent
   * chain through setWidth.
   */
  public boolean canAccept(int index) {
    boolean result = false;
    if (firstSelectable != null) {
      result = firstSelectable.canAccept(index);
    }
    if (!result) {
      int target = index;
      Container self = this;
      int count = children.size();
      for (int i = 0; i < count; i++) {
        Element element;
        if ((element = (Element) self.children.get(i)) instanceof TextElement) {
          TextElement textItem;
          short height = (textItem = (TextElement) element).lineHeight;
          short s = textItem.getTagId();
          if (height == 0 || height != target || s == 0) continue;
          return self.setWidth(s);
        }
      }
      return false;
    }
    return result;
  }

  /**
   * Handlers run in order: selected child, the Element handler, then this switch; each stage runs
   * only if the earlier ones returned false.
   */
  public boolean handleKey(byte key, byte[] bytes) {
    boolean z = false;
    if (firstSelectable != null) {
      z = firstSelectable.handleKey(key, bytes);
    }
    if (!z) {
      z = super.handleKey(key, bytes);
    }
    if (!z) {
      // At the root, navigation that cannot move becomes a stronger action: 8 into 10, 9 into 11,
      // 10 and 23 into forward scroll 20, 11 and 24 into backward scroll 21, the payload byte
      // choosing whether splitSpace is used; the re-dispatch runs the whole chain again.
      switch (key) {
      case 8:
        if (!(z = selectPrevious()) && parent == null) {
          z = handleKey((byte) 10, oneFlag);
        }
        break;
      case 9:
        if (!(z = selectBackward()) && parent == null) {
          z = handleKey((byte) 11, oneFlag);
        }
        break;
      case 10:
        if (!(z = focusNext(true, true)) && parent == null) {
          z = handleKey((byte) 20, oneFlag);
        }
        break;
      case 11:
        if (!(z = focusPrevious(true, true)) && parent == null) {
          z = handleKey((byte) 21, oneFlag);
        }
        break;
      case 15:
        PacketBuffer buf;
        // Payload is a sequence of shorts, each complete one sent to setWidth; a trailing odd byte
        // is ignored.
        for (buf = new PacketBuffer(bytes); buf.remaining() >= 2; ) {
          setWidth(buf.readShort());
        }
        z = true;
        break;
      case 20:
        PacketBuffer buf2;
        z = scrollForwardBy(scrollLimit, (buf2 = new PacketBuffer(bytes)).readBoolean());
        break;
      case 21:
        PacketBuffer buf3;
        z = scrollBackwardBy(scrollLimit, (buf3 = new PacketBuffer(bytes)).readBoolean());
        break;
      case 22:
        z = applyUpdate(new PacketBuffer(bytes));
        break;
      case 23:
        if (!(z = focusNext(false, false)) && parent == null) {
          z = handleKey((byte) 20, zeroFlag);
        }
        break;
      case 24:
        if (!(z = focusPrevious(false, false)) && parent == null) {
          z = handleKey((byte) 21, zeroFlag);
        }
        break;
      case 26:
        PacketBuffer buf5;
        short id;
        Element element;
        // Payload is target id, then the key byte, then the rest as that element's payload; an
        // unknown id is logged and the key counts as unhandled.
        if ((element = findById(id = (buf5 = new PacketBuffer(bytes)).readShort())) == null) {
          getErrorLog().logMessage((short) 3, (short) 121, String.valueOf(id));
          break;
        }
        z = element.handleKey(buf5.readByte(), buf5.remainingBytes());
        break;
      default:
        // Any other key goes to the renderer, with an empty buffer when there is no payload, and
        // always counts as handled.
        getRenderer().handleEvent(key, bytes == null ? new PacketBuffer(0) : new PacketBuffer(bytes));
        z = true;
        break;
      }
    }
    return z;
  }

  /**
   * Flag bit 1 carries a string for the TextElement with the given id, bit 2 an int stored as that
   * element's index; each field is read when its bit is set even if the target is missing, and
   * true means some change was applied.
   */
  public final boolean applyUpdate(PacketBuffer buf) {
    boolean z = false;
    byte flags = buf.readByte();
    short id = buf.readShort();
    if ((flags & 1) == 1) {
      String text = buf.readString();
      short s1 = id;
      Container self = this;
      Element element;
      boolean z1;
      if ((element = findById(s1)) instanceof TextElement) {
        ((TextElement) element).setText(text);
        element.invalidate();
        z1 = true;
      } else {
        z1 = false;
      }
      z = z1;
    }
    if ((flags & 2) == 2) {
      int value = buf.readInt();
      short s = id;
      Container self = this;
      Element element = findById(s);
      Element alias = element;
      int i = value;
      Element alias2 = element;
      if (element != null) {
        element.index = i;
        alias.invalidate();
        z = true;
      }
    }
    return z;
  }

  /**
   * Children are clamped first, then this container scrolls back by how far scrollOffset exceeds
   * getMaxScroll; a non-positive difference changes nothing.
   */
  public final void clampScroll() {
    for (int i = 0; i < children.size(); i++) {
      Object o;
      if ((o = children.get(i)) instanceof Container) {
        ((Container) o).clampScroll();
      }
    }
    tryScrollBackward(scrollOffset - getMaxScroll(), true);
  }

  /**
   * Scrolls forward so element and the next sibling reaching below it come into view.
   */
  public final void adjustAfter(Element element) {
    scrollToFit(element, nextSibling(element), true);
  }

  /**
   * Scrolls backward so element and the previous sibling starting above it come into view.
   */
  public final void adjustBefore(Element element) {
    scrollToFitFrom(element, previousSibling(element), true);
  }

  /**
   * The selected child shares the dirty state unless it reports itself clipped.
   */
  public final void setDirty(boolean z) {
    super.setDirty(z);
    if (firstSelectable != null && !firstSelectable.isClipped()) {
      firstSelectable.setDirty(z);
    }
  }

  protected int toParentX(int x) {
    return parent.toParentX(x + posX);
  }

  /**
   * Adds this container's posY and removes scrollOffset, then continues up the parent chain.
   */
  protected int toParentY(int y) {
    return parent.toParentY(y + posY - scrollOffset);
  }

  /**
   * A non-positive amount counts as done; otherwise, if this container cannot scroll, the same
   * amount passes to the parent, so false means no container up to the root could move.
   */
  protected final boolean tryScrollForward(int amount, boolean z) {
    if (amount > 0 && !scrollForwardBy(amount, z)) {
      if (parent == null) return false;
      return parent.tryScrollForward(amount, z);
    }
    return true;
  }

  protected final boolean tryScrollBackward(int amount, boolean z) {
    if (amount > 0 && !scrollBackwardBy(amount, z)) {
      if (parent == null) return false;
      return parent.tryScrollBackward(amount, z);
    }
    return true;
  }

  /**
   * Reads a short count, then per child a type byte (1 TextElement, 3 TextItem, 2 nested Container
   * read recursively) and its fields; any other type throws after earlier children were already
   * added.
   */
  private void readChildren(PacketBuffer buf) {
    short count = buf.readShort();
    for (int i = 0; i < count; i++) {
      PacketBuffer reader = buf;
      byte type;
      Element element;
      if ((type = buf.readByte()) == 1) {
        TextElement textItem;
        (textItem = new TextElement()).readFields(reader);
        element = textItem;
      } else if (type == 3) {
        TextItem textItem;
        (textItem = new TextItem()).readFields(reader);
        element = textItem;
      } else {
        if (type != 2) {
          throw new IllegalArgumentException(new StringBuffer()
              .append("MContainer:addComponent:Invalid component type:")
              .append(type).toString());
        }
        Container container;
        (container = new Container()).readFields(reader);
        element = container;
      }
      addChild(element);
    }
  }

  /**
   * Ticks children from last to first.
   */
  final void onTick(int amount) {
    int index = children.size();
    while (--index >= 0) {
      Element element;
      (element = (Element) children.get(index)).onTick(amount);
    }
  }

  /**
   * Walks from element to the root, making each ancestor select the node below it when that node
   * is locked; an unlocked node leaves that ancestor's selection unchanged but the walk goes on.
   */
  static void relinkFirst(Element element) {
    Element current = element;
    for (Container parentNode = element.parent; parentNode != null; parentNode = parentNode.parent) {
      if (current.isLocked()) {
        parentNode.firstSelectable = current;
      }
      current = parentNode;
    }
  }

  /**
   * Flag 3 re-reads the header first; each update names an existing child index and a per-child
   * flag, and an index past the list throws.
   */
  final void readFieldsWithFlag(PacketBuffer buf, byte flag) {
    if (flag == 3) {
      readHeader(buf);
    }
    int count = buf.readUnsignedShort();
    for (int i = 0; i < count; i++) {
      int index = buf.readUnsignedShort();
      if (index >= children.size()) {
        throw new IllegalArgumentException(new StringBuffer()
            .append("MContainer:readFieldsWithFlag:Invalid child index:")
            .append(index).toString());
      }
      byte flagValue = buf.readByte();
      Element element;
      (element = (Element) children.get(index)).readFieldsWithFlag(buf, flagValue);
    }
    // Recomputes extent and locked bounds, treating each posY as a gap after the running total of
    // earlier posY plus getWidth. Example: getWidth 100 with children (10, 50) and (20, 40) gives
    // -40, then 60+20+40-100 = 20, so contentExtent 20.
    contentExtent = 0;
    int offset = 0;
    firstFocusable = null;
    for (int i = 0; i < children.size(); i++) {
      Element element = (Element) children.get(i);
      short s;
      if ((s = (short) (offset + element.posY + element.getWidth() - getWidth())) > contentExtent) {
        contentExtent = s;
      }
      offset += element.posY + element.getWidth();
      if (element.isLocked()) {
        if (firstFocusable == null) {
          firstFocusable = element;
        }
        // An existing selection is kept; only a missing one is filled with the first locked child.
        if (firstSelectable == null) {
          firstSelectable = element;
        }
        lastSelectable = element;
      }
    }
    // The new extent may be smaller, so scrollOffset is pulled back to it.
    if (scrollOffset > contentExtent) {
      scrollOffset = contentExtent;
    }
  }

  /**
   * Converts the point to content coordinates by removing posX and posY and adding scrollOffset;
   * the first child containing it with a nonzero tag id wins, otherwise the Element result for the
   * original point is used.
   */
  final short getTagIdAt(int x, int y) {
    int dx = x - posX;
    int dy = y - posY + scrollOffset;
    for (int i = 0; i < children.size(); i++) {
      Element element = (Element) children.get(i);
      short tagId;
      if (dx >= element.posX && dy >= element.posY
          && dx < element.posX + element.getHeight()
          && dy < element.posY + element.getWidth()
          && (tagId = element.getTagIdAt(dx, dy)) != 0)
        return tagId;
    }
    return super.getTagIdAt(x, y);
  }

  /**
   * Only locked children are tested; the first containing the point answers with its own deepest
   * hit, and a point over none returns this container.
   */
  final Element hitTest(int x, int y) {
    int dx = x - posX;
    int dy = y - posY + scrollOffset;
    for (int i = 0; i < children.size(); i++) {
      Element element;
      if ((element = (Element) children.get(i)).isLocked()) {
        if (dx >= element.posX && dy >= element.posY
            && dx < element.posX + element.getHeight()
            && dy < element.posY + element.getWidth())
          return element.hitTest(dx, dy);
      }
    }
    return this;
  }

  /**
   * Moves selection forward to the next locked child whose horizontal span overlaps the current
   * one. While this container has one or no locked children or the selection is at the last, an
   * ancestor tries first. z is the split flag for scrolling; z1 allows wrapping from
   * firstFocusable, only when getIndex reports nothing scrollable up the chain.
   */
  private boolean focusNext(boolean z, boolean z1) {
    boolean z2 = false;
    boolean z3 = false;
    if (lastSelectable != firstFocusable && !firstSelectable.equals(lastSelectable) || parent == null || !parent.focusNext(z, z1)) {
      Element first = firstSelectable;
      int i = z1 && getIndex() ? 1 : 0;
      Element start = first;
      Container self = this;
      Element e2 = self.nextSelectable(start);
      Element found;

      label1:
      while (true) {
        if (e2 == null) {
          if (i != 0) {
            for (Element candidate = self.firstFocusable; candidate != start; candidate = self.nextSelectable(candidate)) {
              if (overlaps(candidate, start)) {
                found = candidate;
                break label1;
              }
            }
          }
          found = null;
          break;
        }
        if (overlaps(e2, start)) {
          found = e2;
          break;
        }
        e2 = self.nextSelectable(e2);
      }
      Element e4 = found;
      if (found != null) {
        // A target whose top is below the visible area is refused so selection never jumps past
        // unseen content; a target lower than the selection first scrolls it and its next sibling
        // into view.
        if (e4.posY - scrollOffset > getWidth()) {
          return false;
        }
        if (e4.posY > firstSelectable.posY) {
          z3 = scrollToFit(e4, nextSibling(e4), z);
        }
        z2 = selectIfNotCurrent(e4, true);
      }
      // True if either the view scrolled or the selection changed.
      if (!z3 && !z2) return false;
      return true;
    }
    return true;
  }

  /**
   * Moves selection to the next locked child in list order, without the column check of focusNext,
   * wrapping to firstFocusable only when getIndex holds; an ancestor tries first under the same
   * conditions as focusNext.
   */
  final boolean selectPrevious() {
    Element e1 = null;
    boolean z = false;
    boolean z1 = false;
    if (lastSelectable != firstFocusable && !firstSelectable.equals(lastSelectable) || parent == null || !parent.selectPrevious()) {
      if (lastSelectable != firstFocusable && (!firstSelectable.equals(lastSelectable) || getIndex())) {
        if (firstSelectable.equals(lastSelectable)) {
          e1 = firstFocusable;
        } else if ((e1 = nextSelectable(firstSelectable)).posY - scrollOffset > getWidth()) {
          return false;
        }
      }
      if (e1 != null) {
        z1 = scrollToFit(e1, nextSelectable(e1), true);
        z = selectIfNotCurrent(e1, true);
      }
      if (!z1 && !z) return false;
      return true;
    }
    return true;
  }

  /**
   * Mirror of selectPrevious: previous locked child in list order, wrapping to lastSelectable and
   * refusing a target whose bottom is above the visible area.
   */
  private boolean selectBackward() {
    Element e1 = null;
    boolean z = false;
    boolean z1 = false;
    if (lastSelectable != firstFocusable && !firstSelectable.equals(firstFocusable) || parent == null || !parent.selectBackward()) {
      if (lastSelectable != firstFocusable && (!firstSelectable.equals(firstFocusable) || getIndex())) {
        if (firstSelectable.equals(firstFocusable)) {
          e1 = lastSelectable;
        } else if ((e1 = previousSelectable(firstSelectable)).posY + e1.getWidth() - scrollOffset < 0) {
          return false;
        }
      }
      if (e1 != null) {
        z1 = scrollToFitFrom(e1, previousSelectable(e1), true);
        z = selectIfNotCurrent(e1, false);
      }
      if (!z1 && !z) return false;
      return true;
    }
    return true;
  }

  /**
   * Mirror of focusNext moving backward, wrapping from lastSelectable and scrolling back to fit a
   * target above the current selection.
   */
  private boolean focusPrevious(boolean z, boolean z1) {
    boolean z2 = false;
    boolean z3 = false;
    if (lastSelectable != firstFocusable && !firstSelectable.equals(firstFocusable) || parent == null || !parent.focusPrevious(z, z1)) {
      Element first = firstSelectable;
      int i = z1 && getIndex() ? 1 : 0;
      Element start = first;
      Container self = this;
      Element e2 = self.previousSelectable(start);
      Element found;

      label1:
      while (true) {
        if (e2 == null) {
          if (i != 0) {
            for (Element candidate = self.lastSelectable; candidate != start; candidate = self.previousSelectable(candidate)) {
              if (overlaps(candidate, start)) {
                found = candidate;
                break label1;
              }
            }
          }
          found = null;
          break;
        }
        if (overlaps(e2, start)) {
          found = e2;
          break;
        }
        e2 = self.previousSelectable(e2);
      }
      Element e4 = found;
      if (found != null) {
        if (e4.posY + e4.getWidth() - scrollOffset < 0) {
          return false;
        }
        if (e4.posY < firstSelectable.posY) {
          z3 = scrollToFitFrom(e4, previousSibling(e4), z);
        }
        z2 = selectIfNotCurrent(e4, false);
      }
      if (!z3 && !z2) return false;
      return true;
    }
    return true;
  }

  final Element getFirstSelectable() {
    return firstSelectable;
  }

  /**
   * With flag 16 set, adds how far getLayoutY plus getWidth passes getRightEdge when that is
   * positive: extent 20 with a difference of 15 gives 35, with -5 stays 20.
   */
  private int getMaxScroll() {
    Container self = this;
    if ((flags3 & 16) != 0) {
      int i = getLayoutY() + getWidth() - getRightEdge();
      return Math.max(contentExtent, contentExtent + i);
    } else {
      return contentExtent;
    }
  }

  /**
   * Makes sure this container is focused in its parent first, recursing upward, then selects
   * element if it is locked.
   */
  final void attach(Element element) {
    if (!isFocused()) {
      parent.attach(this);
    }
    if (element.isLocked()) {
      setCurrent(element, false);
    }
  }

  /**
   * Clips to own bounds, paints its background and glyphs, then each child whose scrolled
   * rectangle meets the clip with the clip saved and restored around it; a failing child is logged
   * with code 53 and painting goes on, other failures log 54.
   */
  final void paint(FrameBuffer graphics, int x, int y, int[] is) {
    try {
      graphics.clipRect(posX + x, posY + y, getHeight(), getWidth());
      paintColored(graphics, x, y, is);
      paintGlyphs(graphics, x, y);
      for (int i = 0; i < children.size(); i++) {
        Element element = (Element) children.get(i);
        if (graphics.intersectsClip(x + posX + element.posX, y + posY - scrollOffset + element.posY, element.getHeight(), element.getWidth())) {
          try {
            graphics.saveClip();
            element.paint(graphics, x + posX, y + posY - scrollOffset, is);
            graphics.restoreClip();
          } catch (Exception e2) {
            getErrorLog().logException((short) 53, null, e2);
          }
        }
      }
      return;
    } catch (Exception e1) {
      getErrorLog().logException((short) 54, null, e1);
      return;
    }
  }

  /**
   * Containers do not handle this themselves; the value climbs to an ancestor.
   */
  boolean setWidth(short s) {
    return parent.setWidth(s);
  }

  /**
   * Clamps a dirty band to the visible range and shifts it into parent coordinates. Example: y 30,
   * h 50, scrollOffset 20, getWidth 40 gives start 10 and end 40, a band of 30 at posY + 10.
   */
  void updateClip(int x, int y, int w, int h) {
    int start = Math.max(y - scrollOffset, 0);
    int end = Math.min(y - scrollOffset + h, getWidth());
    parent.updateClip(posX + x, posY + start, w, end - start);
  }

  /**
   * Only children at least partly in the visible band are told. Example: scrollOffset 20 and
   * getWidth 40 include a child at posY 50 with getWidth 10, since 30 < 40 and 60 > 20.
   */
  final void onIndexChanged(int index) {
    super.onIndexChanged(index);
    int c1 = children.size();
    while (--c1 >= 0) {
      Element element = (Element) children.get(c1);
      Element alias = element;
      Container self = this;
      if ((alias.posY - self.scrollOffset < self.getWidth()
          && alias.posY + alias.getWidth() > self.scrollOffset ? 1 : 0) != 0) {
        element.onIndexChanged(index);
      }
    }
  }

  /**
   * Searches only the root's direct children for a TextElement whose lineHeight equals id. z swaps
   * in text and saves the old text unless a swap is pending, so repeats keep the first saved text;
   * !z restores only while one is pending. The pending bit and saved text live on this container,
   * not the root.
   */
  final void setTextOfField(int id, String text, boolean z) {
    TextElement textItem = null;
    Container self;
    for (self = this; self.parent != null; self = self.parent) {
      // noop
    }
    ObjectList list;
    int c1;
    if ((c1 = (list = self.children).size()) > 0) {
      for (int i1 = 0; i1 < c1; i1++) {
        Element element;
        TextElement found;
        if ((element = (Element) list.get(i1)) instanceof TextElement && (found = (TextElement) element).lineHeight == id) {
          textItem = found;
          break;
        }
      }
    }
    if (textItem != null) {
      if (z && !isLayoutPending()) {
        savedText = textItem.getText();
        textItem.setText(text);
        textItem.invalidate();
        flags3 |= 256;
        return;
      }
      if (!z && isLayoutPending()) {
        textItem.setText(savedText);
        savedText = null;
        textItem.invalidate();
        flags3 &= -257;
      }
    }
  }

  /**
   * On gaining state, selects firstFocusable when z1 or flag 8 is set and scrolls up to its top,
   * otherwise selects lastSelectable and scrolls down to its bottom; on losing it, passes the loss
   * to the selected child.
   */
  final void setDirtyFlags(boolean z, boolean z1) {
    super.setDirtyFlags(z, z1);
    if (firstSelectable == null) return;
    if (z) {
      if (z1 || (flags3 & 8) != 0) {
        setCurrent(firstFocusable, z1);
        if (firstFocusable.posY < scrollOffset) {
          scrollOffset = firstFocusable.posY;
        }
      } else {
        setCurrent(lastSelectable, z1);
        short width = getWidth();
        short lastWidth = lastSelectable.getWidth();
        // Example: lastSelectable posY 90, getWidth 30, container getWidth 100, scrollOffset 0:
        // 120 > 100, so scrollOffset becomes 20.
        if (lastSelectable.posY + lastWidth > scrollOffset + width) {
          scrollOffset = (short) (lastSelectable.posY + lastWidth - width);
        }
      }
    } else {
      firstSelectable.setDirtyFlags(z, z1);
    }
  }

  /**
   * True only when the selection actually changed.
   */
  private boolean selectIfNotCurrent(Element element, boolean z) {
    boolean result = false;
    if (!firstSelectable.equals(element)) {
      setCurrent(element, z);
      result = true;
    }
    return result;
  }

  /**
   * True only when this container and every ancestor have getMaxScroll 0; navigation uses it to
   * allow wrapping.
   */
  private boolean getIndex() {
    if (parent == null) {
      if (getMaxScroll() == 0) return true;
      return false;
    } else if (getMaxScroll() == 0 && parent.getIndex()) return true;
    return false;
  }

  /**
   * Horizontal spans [posX, posX + getHeight) intersect: spans 0–10 and 5–15 overlap, 0–10 and
   * 10–20 do not.
   */
  private static boolean overlaps(Element a, Element b) {
    if (a.posX >= b.posX && a.posX < b.posX + b.getHeight()
        || b.posX >= a.posX && b.posX < a.posX + a.getHeight())
      return true;
    return false;
  }

  // Splits total into splitCount parts, or into parts of 4 when total is small.
  private int[] splitSpace(int total) {
    if (splitCount < 2) {
      return null;
    } else {
      int part;
      int count;
      // Example: splitCount 3 and total 10: 12 > 10, so three parts of 4.
      if (splitCount << 2 > total) {
        part = 4;
        count = (total + 3) / 4;
      } else {
        part = (total + splitCount - 1) / splitCount;
        count = splitCount;
      }
      int[] parts = new int[count];
      int index = count;
      // Filled from the end so the short remainder lands first: total 10 gives [2, 4, 4];
      // splitCount 2 with total 20 gives [10, 10].
      while (--index >= 0) {
        if (total < part) {
          parts[index] = total;
        } else {
          parts[index] = part;
        }
        total -= part;
      }
      return parts;
    }
  }

  /**
   * Also re-runs when next is already selected but not focused. The old selection loses the state
   * before the new one gains it; firstSelectable must be non-null.
   */
  private void setCurrent(Element next, boolean z) {
    if (next != firstSelectable || !firstSelectable.isFocused()) {
      firstSelectable.setDirtyFlags(false, z);
      firstSelectable = next;
      firstSelectable.setDirtyFlags(true, z);
    }
  }

  /**
   * Reads Element fields, then scrollLimit, splitCount and a flag byte; only bits 4, 8 and 16 are
   * taken, and they are set here but never cleared.
   */
  private void readHeader(PacketBuffer buf) {
    super.readFields(buf);
    scrollLimit = buf.readUnsignedShort();
    splitCount = buf.readUnsignedByte();
    byte flagBits;
    if (((flagBits = buf.readByte()) & 4) != 0) {
      flags3 |= 4;
    }
    if ((flagBits & 8) != 0) {
      flags3 |= 8;
    }
    if ((flagBits & 16) != 0) {
      flags3 |= 16;
    }
  }

  /**
   * New offset is min(scrollOffset + min(amount, scrollLimit), getMaxScroll): offset 10, amount
   * 50, limit 30, max 25 gives 25, a step of 15; with no positive step nothing changes and it
   * returns false.
   */
  private boolean scrollForwardBy(int amount, boolean z) {
    short s;
    int i1 = (s = (short) Math.min(scrollOffset + Math.min(amount, scrollLimit), getMaxScroll())) - scrollOffset;
    boolean z1 = z;
    short s1 = s;
    int i2 = i1;
    Container self = this;
    if (i2 > 0) {
      int f1 = self.toParentX(0);
      int[] is = z1 ? self.splitSpace(i2) : null;
      self.scrollOffset = s1;
      // toParentY(scrollOffset) cancels the scroll and gives this container's top, raised to
      // getLeftEdge if above it; the display then redraws the moved band, in splitSpace pieces
      // when z is set.
      int max = Math.max(self.toParentY(self.scrollOffset), self.getLeftEdge());
      self.getDisplay().drawTiled(f1, max, self.getHeight(), self.clampSpan(max), is, i2, self.getScreen());
      return true;
    } else return false;
  }

  private boolean scrollBackwardBy(int amount, boolean z) {
    // Step cap is the larger of scrollLimit and the overshoot past contentExtent, so clampScroll
    // can undo an overshoot in one call. Example: offset 50, extent 10, limit 15, amount 40: cap
    // 40, new offset 10.
    int max = Math.max(scrollLimit, scrollOffset - contentExtent);
    short s = (short) Math.max(scrollOffset - Math.min(amount, max), 0);
    int i1 = scrollOffset - s;
    boolean z1 = z;
    short s1 = s;
    int i2 = i1;
    Container self = this;
    if (i2 > 0) {
      int[] is = z1 ? self.splitSpace(i2) : null;
      int f1 = self.toParentX(0);
      self.scrollOffset = s1;
      int max1 = Math.max(self.toParentY(self.scrollOffset), self.getLeftEdge());
      self.getDisplay().drawTiledReverse(f1, max1, self.getHeight(), self.clampSpan(max1), is, i2, self.getScreen());
      return true;
    } else return false;
  }

  /**
   * Nearest earlier child whose top is above element's top.
   */
  private Element previousSibling(Element element) {
    for (int i = children.indexOf(element) - 1; i >= 0; i--) {
      Element e2;
      if ((e2 = (Element) children.get(i)).posY < element.posY)
        return e2;
    }
    return null;
  }

  /**
   * Nearest later child whose bottom reaches below element's bottom; scrollToFit uses it to keep
   * that follower in view.
   */
  private Element nextSibling(Element element) {
    int count = children.size();
    for (int i = children.indexOf(element) + 1; i < count; i++) {
      Element e2;
      if ((e2 = (Element) children.get(i)).posY + e2.getWidth() > element.posY + element.getWidth())
        return e2;
    }
    return null;
  }

  /**
   * Next locked child after element in list order, or null at the end or for a null element.
   */
  private Element nextSelectable(Element element) {
    Object placeholder = null;
    if (element != null) {
      int count = children.size();
      for (int i = children.indexOf(element) + 1; i < count; i++) {
        Element e2;
        if ((e2 = (Element) children.get(i)).isLocked()) {
          return e2;
        }
      }
    }
    return null;
  }

  private Element previousSelectable(Element element) {
    Object placeholder = null;
    if (element != null) {
      for (int i = children.indexOf(element) - 1; i >= 0; i--) {
        Element e2;
        if ((e2 = (Element) children.get(i)).isLocked()) {
          return e2;
        }
      }
    }
    return null;
  }

  /**
   * Height of the band from size to the lesser of size + getWidth and getRightEdge: size 30,
   * getWidth 100, getRightEdge 80 gives 50.
   */
  private int clampSpan(int size) {
    int min;
    int span;
    return span = (min = Math.min(size + getWidth(), getRightEdge())) - size;
  }

  /**
   * Set while setTextOfField has swapped in text that is not yet restored.
   */
  private boolean isLayoutPending() {
    if ((flags3 & 256) != 0) return true;
    return false;
  }

  /**
   * Forward amount bringing e1's bottom, or with a follower e2 its bottom, up to getRightEdge;
   * with e2 it is capped by how far e1's top is below getLeftEdge, so e1's top stays visible.
   */
  private boolean scrollToFit(Element e1, Element e2, boolean z) {
    int i;
    if (e2 == null) {
      i = toParentY(e1.posY + e1.getWidth()) - getRightEdge();
    } else {
      i = Math.min(e2.getLayoutY() + e2.getWidth() - getRightEdge(), e1.getLayoutY() - getLeftEdge());
    }
    return tryScrollForward(i, z);
  }

  /**
   * Backward mirror: brings e1's top, or e2's top when given, down to getLeftEdge, capped so e1's
   * bottom stays above getRightEdge.
   */
  private boolean scrollToFitFrom(Element e1, Element e2, boolean z) {
    int i;
    if (e2 == null) {
      i = getLeftEdge() - toParentY(e1.posY);
    } else {
      int i1 = e1.getLayoutY() + e1.getWidth();
      i = Math.min(getLeftEdge() - e2.getLayoutY(), getRightEdge() - i1);
    }
    return tryScrollBackward(i, z);
  }
}
