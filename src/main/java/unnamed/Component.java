/*
 * Holds a screen's state read from a PacketBuffer: header flags, condition pairs, dependent pairs,
 * a command table (id, type, payload) and soft-key texts. Commands are looked up by id in setWidth
 * and dispatched through handleKey, which handles types 7, 2, 28, 29 and 4 itself and passes any
 * other type to the superclass. canAccept, runDependent, activateAt and runAction all turn their
 * input into a command id and go through setWidth. Geometry, clipping, assets and the session come
 * from the ScreenManager given at construction. The static logger starts null and must be set with
 * setLogger before any path that logs.
 */
package unnamed;

public final class Component extends Container {
    /**
     * Shared by all instances; canAccept's catch, setWidth's lookup misses and runAction's
     * out-of-range case all call it.
     */
    private static Logger logger = null;
    /**
     * Indexed by the command type byte in readHeader, so its 30 entries bound the accepted types
     * to 0 through 29. For example type 2 has 8 payload bytes, which handleKey reads as two ints,
     * and type 7 has 4, read as one int.
     */
    private static byte[] argLengths = new byte[] {
            0, 0, 8, 5, 0, -1, -1, 4, 0, 0,
            0, 0, 0, 0, 0, -1, 4, 4, 4, 2,
            1, 1, -1, 0, 0, 0, -1, 0, -1, -1
    };

    public boolean active = false;

    private final ScreenManager manager;
    /**
     * Set from header bits in readHeader. In handleKey type 2, dismissAbove runs only when both
     * this and enabled are set.
     */
    private boolean hasPendingAction = false;
    private boolean enabled = false;
    private boolean focusable = false;
    private boolean hidden = false;
    /**
     * conditionIds and conditionFlags are parallel pairs read in readHeader; canAccept matches a
     * flag and runs the paired command id. They stay null until a header with a positive count
     * arrives, and readHeader replaces them only when that count is positive.
     */
    private short[] conditionIds;
    private short[] conditionFlags;
    /**
     * Parallel pairs mapping a value to a command id, used by runDependent and hasDependentId.
     */
    private short[] dependentIds;
    private short[] dependentTargets;
    /**
     * The three command arrays share one length and index i describes one command. They are null
     * until allocated, which commandCount treats as zero commands.
     */
    private byte[] commandTypes = null;
    private short[] commandIds = null;
    private byte[][] commandData = null;
    /**
     * Element id read in the header; after readFields the matching element, if any, is passed to
     * relinkFirst. Zero means none.
     */
    private short nextId = 0;
    /**
     * Parallel soft-key arrays; runAction treats an action number as an index into textIds to find
     * the command to run.
     */
    private short[] textIds = null;
    private byte[] textFlags = null;
    private String[] texts = null;


    public Component(ScreenManager manager) {
        this.manager = manager;
    }

    public Component(int posX, int posY, int width, int height, ScreenManager manager) {
        super(posX, posY, width, height);
        this.manager = manager;
    }

    public static void setLogger(final Logger logger) {
        Component.logger = logger;
    }

    /**
     * Replaces all three command arrays, dropping earlier commands. Entries start as type 0, id 0
     * and null data until storeCommand or readHeader fills them.
     */
    private void allocCommands(int count) {
        commandTypes = new byte[count];
        commandIds = new short[count];
        commandData = new byte[count][];
    }

    /**
     * Replaces all three text arrays; entries start as id 0, flag 0 and null text.
     */
    private void allocTexts(int count) {
        textIds = new short[count];
        texts = new String[count];
        textFlags = new byte[count];
    }

    /**
     * The superclass fields must come first because the header follows them in the stream. Marks
     * the component dirty only when a selectable element exists.
     */
    @Override
    public final void readFields(PacketBuffer reader) {
        super.readFields(reader);
        readHeader(reader);


        Element element;
        if (nextId != 0 && (element = findById(nextId)) != null) {
            relinkFirst(element);
        }

        if (getFirstSelectable() != null) {
            setDirty(true);
        }
    }

    /**
     * The flag byte selects how readFieldsWithFlag parses; only flag 3 is followed by a full
     * header. positionChildrenReverse runs before the read and positionChildren after it.
     */
    public final void readChildren(PacketBuffer reader) {
        positionChildrenReverse();
        byte flag = reader.readByte();
        readFieldsWithFlag(reader, flag);

        if (flag == 3)
            readHeader(reader);

        positionChildren();

        setDirty(true);
    }

    /**
     * Preallocates count command slots for storeCommand, dropping any earlier commands.
     */
    public final void splitSpace(int count) {
        allocCommands(count);
    }

    /**
     * Preallocates count text slots for storeText, dropping any earlier texts.
     */
    public final void clampSpan(int count) {
        allocTexts(count);
    }

    /**
     * Linear search in which the first match wins when ids repeat. Returns -1 when the id is
     * absent or when there are no commands.
     */
    private int indexOfCommand(short id) {
        int length = commandCount();
        for (int i = 0; i < length; i++) {
            if (id == this.commandIds[i])
                return i;
        }
        return -1;
    }

    public final int getLayoutY() {
        return posY;
    }

    /**
     * The id must exist in the command table, since indexOfCommand returns -1 for an unknown id
     * and that is used as an index.
     */
    public final byte setExtraWord0(short id) {
        return commandTypes[indexOfCommand(id)];
    }

    /**
     * Same precondition as setExtraWord0; each call wraps the stored payload in a new reader.
     */
    public final PacketBuffer setExtraWord1(short id) {
        return new PacketBuffer(commandData[indexOfCommand(id)]);
    }

    private int commandCount() {
        if (commandIds == null)
            return 0;
        return commandIds.length;
    }

    /**
     * Returns the field itself, so writes by the caller change this component's flags. It is null
     * until texts are read or allocated.
     */
    public final byte[] getSoftKeyTypes() {
        return textFlags;
    }

    public final String[] getSoftKeyLabels() {
        return texts;
    }

    public final ScreenManager getDisplay() {
        return manager;
    }

    /**
     * Works in three stages: a condition with flag 0, then the superclass, then a condition whose
     * flag equals type. In each loop only the first pair with a non-zero id runs, and its
     * command's outcome is final for that loop. For example flags {0,5} with ids {0,9} and type 5:
     * the first loop skips both pairs, so if the superclass refuses, command 9 runs. An exception
     * is logged with code 52 and keeps the result reached so far.
     */
    @Override
    public final boolean canAccept(int type) {
        boolean result = false;
        try {
            if (conditionFlags != null) {
                for (int i = 0, count = conditionFlags.length; i < count; i++) {
                    if (conditionFlags[i] != 0 || conditionIds[i] == 0)
                        continue;
                    result = setWidth(conditionIds[i]);
                    break;
                }
            }
            if (result == false)
                result = super.canAccept(type);

            if (result == false && conditionFlags != null) {
                for (int i = 0, count = conditionFlags.length; i < count; i++) {
                    if (conditionFlags[i] != type || conditionIds[i] == 0)
                        continue;
                    result = setWidth(conditionIds[i]);
                    break;
                }
            }
        } catch (final Exception ex) {
            logger.logException((short) 52, null, ex);
        }
        return result;
    }

    /**
     * Runs the command of the first pair whose id equals value and whose target is non-zero; with
     * no such pair the result is false.
     */
    public final boolean runDependent(int value) {
        if (dependentIds != null) {
            for (int i = 0, count = dependentIds.length; i < count; i++) {
                if (dependentIds[i] != value || dependentTargets[i] == 0)
                    continue;
                return setWidth(dependentTargets[i]);
            }
        }
        return false;
    }

    /**
     * Positive steps scroll forward and negative steps scroll backward by their magnitude,
     * repeated count times. For example steps -2 and count 3 call tryScrollBackward(2, false)
     * three times; count 0 or less does nothing.
     */
    public final void scrollBy(int steps, int count) {
        if (steps == 0)
            return;

        final Container container = findFirstContainer();
        for (int i = count; --i >= 0;) {
            if (steps > 0) {
                container.tryScrollForward(steps, false);
            } else {
                container.tryScrollBackward(-steps, false);
            }
        }
    }

    /**
     * Passes the hit element to its parent's attach, unless the hit is this component itself.
     */
    public final void removeChild(final int x, final int y) {
        Element target;
        if ((target = hitTest(x, y)) != this) {
            target.parent.attach(target);
        }
    }

    /**
     * The hit element's clearFocus gets the first chance. Only when that returns false and
     * keyPress is false does the tag id at the point run its command; if there is no tag or the
     * command fails, hasBinding is called.
     */
    public final void activateAt(int x, int y, boolean keyPress) {
        final Element target = hitTest(x, y);
        boolean done = target.clearFocus(keyPress);
        if (!keyPress && !done) {
            short id = getTagIdAt(x, y);
            if (id != 0) {
                done = setWidth(id);
            }

            if (!done) {
                hasBinding();
            }
        }
    }

    public final boolean getIndex() {
        return enabled;
    }

    public final boolean isLayoutPending() {
        return manager.contains(this);
    }

    public final boolean isFocusable() {
        return focusable;
    }

    public final boolean isHidden() {
        return hidden;
    }

    /**
     * Unlike runDependent, this also matches pairs whose target is 0.
     */
    public final boolean hasDependentId(int id) {
        if (dependentIds != null) {
            for (int i = dependentIds.length; --i >= 0;) {
                if (id == dependentIds[i])
                    return true;
            }
        }
        return false;
    }

    public final void refreshLayout() {
        clampScroll();
        findFirstSelectable().checkParentBounds();
    }

    /**
     * Dispatches the stored type and payload of the command with this id through handleKey. If
     * there are no commands or the id is missing, it logs with codes 3 and 76 and returns false;
     * the two messages differ, so the two cases can be told apart.
     */
    public final boolean setWidth(short id) {
        int length;
        if ((length = commandCount()) == 0) {
            logger.logMessage((short) 3, (short) 76, Integer.toString(id));
            return false;
        }

        final int i;
        if ((i = indexOfCommand(id)) == -1) {
            logger.logMessage((short) 3, (short) 76, "second case - " + id);
            return false;
        }

        return handleKey(commandTypes[i], commandData[i]);
    }

    /**
     * Handled types return true even when their own work fails; every other type returns the
     * superclass's result.
     */
    @Override
    public final boolean handleKey(byte type, byte[] data) {
        boolean result = true;
        switch (type) {
            // Reads an int at offset 0 and uses it as the type for canAccept, ignoring that call's
            // outcome.
            case 7:
                canAccept(PacketBuffer.readIntAt(data, 0));
                break;
            // The payload is two ints, t and then id, which matches the 8 bytes in argLengths[2].
            // onLayout fills the strings and ints, the key of the first selectable element becomes
            // the tag (0 if none), and the manager's id for this component is read before
            // dismissAbove or pushById runs.
            case 2:
                final PacketBuffer data0 = new PacketBuffer(data);
                final int t = data0.readInt();
                final int id = data0.readInt();
                final ObjectList strings = new ObjectList();
                final IntList ints = new IntList();

                this.onLayout(strings, ints);

                Element e;
                short tagId = (e = this.findFirstSelectable()) == null ? 0 : e.key;
                int elementId = this.manager.getIdOf(this);
                // Every combination other than enabled plus hasPendingAction calls pushById(101).
                if (this.enabled) {
                    if (this.hasPendingAction) {
                        this.manager.dismissAbove(this);
                    } else {
                        this.manager.pushById(101);
                    }
                } else {
                    this.manager.pushById(101);
                }

                this.manager.getListener().sendRequest(elementId, id, t, tagId, strings, ints);
                break;
            // Takes a type byte from the length-prefixed payload and replays the remaining bytes
            // as a command on the manager's previous component. Nothing happens if there is none.
            case 28:
                final PacketBuffer data1 = new PacketBuffer(data);
                final byte id2 = data1.readByte();
                final Component e2;
                if ((e2 = this.manager.getPrevious(this)) != null) {
                    e2.handleKey(id2, data1.remainingBytes());
                }
                break;
            // The payload is an int, a type byte and the remaining bytes, all handed to the
            // manager to forward.
            case 29:
                final PacketBuffer data2 = new PacketBuffer(data);
                final int t2 = data2.readInt();
                final byte id3 = data2.readByte();
                this.manager.forwardCommand(this, t2, id3, data2.remainingBytes());
                break;
            case 4:
                this.manager.dismissAbove(this);
                break;
            default:
                result = super.handleKey(type, data);
        }
        return result;
    }

    public final void storeCommand(int index, byte flag, short id, byte[] commandData) {
        commandTypes[index] = flag;
        commandIds[index] = id;
        this.commandData[index] = commandData;
    }

    public final void storeText(int index, short state, String text, boolean selected) {
        textIds[index] = state;
        texts[index] = text;
        textFlags[index] = (byte) (selected ? 1 : 0);
    }

    @Override
    protected final int getRightEdge() {
        return Math.min(posY + getWidth(), manager.getBottomLimit(this));
    }

    @Override
    protected final int getLeftEdge() {
        return Math.max(posY, manager.getTopLimit(this));
    }

    @Override
    protected final int toParentX(int localX) {
        return posX + localX;
    }

    @Override
    protected final int toParentY(int localY) {
        return posY + localY;
    }

    @Override
    protected final Component getScreen() {
        return this;
    }

    @Override
    final Logger getErrorLog() {
        return logger;
    }

    @Override
    final ClientSession getRenderer() {
        return this.manager.getListener();
    }

    @Override
    final ResourceCache getFontSet() {
        return manager.getAssets();
    }

    @Override
    final ClientCanvas getRasterizer() {
        return this.manager.getCanvas();
    }

    final void layoutInto(FrameBuffer g, int[] clip) {
        super.paint(g, 0, 0, clip);
    }

    /**
     * Numbers past the end of the table, or a missing text table, are logged with codes 2 and 93
     * together with the number.
     */
    final void runAction(int actionNo) {
        if (textIds != null && actionNo < textIds.length) {
            setWidth(textIds[actionNo]);
        } else {
            logger.logTimed((short) 2, (short) 93, null, actionNo);
        }
    }

    final void invalidate() {
        if (manager == null)
            return;

        manager.setClip(posX, posY, getHeight(), getWidth());
    }

    /**
     * Shifts a local rectangle by this component's position. For example, at posX 10 and posY 20
     * the rectangle (5, 5, 30, 40) becomes (15, 25, 30, 40).
     */
    final void updateClip(int x0, int y0, int width, int height) {
        manager.setClip(posX + x0, posY + y0, width, height);
    }

    /**
     * Reads in wire order: a header byte, nextId, condition pairs (flag, id), dependent pairs (id,
     * target), commands (id, type, payload) and texts (id, flag byte, string). A section whose
     * count is 0 leaves its arrays as they were.
     */
    private void readHeader(PacketBuffer reader) {
        byte header = reader.readByte();
        nextId = reader.readShort();
        // Bit 1 is enabled, 2 is hasPendingAction, 4 is hidden and 8 is focusable; other bits are
        // ignored. For example header 0x0B sets enabled, hasPendingAction and focusable.
        enabled = (header & 1) == 1;
        hidden = (header & 4) == 4;
        hasPendingAction = (header & 2) == 2;
        focusable = (header & 8) == 8;

        int count;
        if ((count = reader.readUnsignedShort()) > 0) {
            conditionFlags = new short[count];
            conditionIds = new short[count];
            for (int i = 0; i < count; i++) {
                conditionFlags[i] = reader.readShort();
                conditionIds[i] = reader.readShort();
            }
        }
        if ((count = reader.readUnsignedShort()) > 0) {
            dependentIds = new short[count];
            dependentTargets = new short[count];
            for (int i = 0; i < count; i++) {
                dependentIds[i] = reader.readShort();
                dependentTargets[i] = reader.readShort();
            }
        }


        // The command count is a single unsigned byte, so one header holds at most 255 commands.
        if ((count = reader.readUnsignedByte()) > 0) {
            allocCommands(count);
            for (int i = 0; i < count; i++) {
                commandIds[i] = reader.readShort();
                byte type = reader.readByte();
                // Checked before indexing argLengths. A negative type byte or a type of 30 or more
                // aborts the read, after the condition, dependent and command arrays have already
                // been replaced.
                if (type < 0 || type >= argLengths.length)
                    throw new IllegalArgumentException("unknown command type " + type);
                commandTypes[i] = type;
                // fixed payload length per command type, -1 means length-prefixed
                int length = argLengths[type];
                // For example type 28 maps to -1, so the next unsigned byte, say 5, is the length
                // and 5 payload bytes follow.
                if (length == -1)
                    length = reader.readUnsignedByte();
                byte[] data = new byte[length];
                reader.readBytes(data);
                commandData[i] = data;
            }
        }

        if ((count = reader.readUnsignedShort()) > 0) {
            allocTexts(count);
            for (int i = 0; i < count; i++) {
                textIds[i] = reader.readShort();
                textFlags[i] = reader.readByte();
                texts[i] = reader.readString();
            }
        }
    }
}
