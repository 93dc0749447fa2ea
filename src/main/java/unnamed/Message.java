/*
 * Event record made of an int type code plus optional arguments, each constructor filling its own
 * subset of fields. Several constructors discard their first argument and fix the type themselves,
 * as 4, 8, 20, 30, 31, 40, 51 or 55. Static accessors return the raw fields, so a reader must know
 * from the type which fields were set; unset ones read as zero or null. Only the TimeoutListener
 * constructor sets a deadline and a request slot, and isDue lets a queue hold such messages back
 * until that time.
 */
package unnamed;

final class Message {
    /**
     * Package-visible and not final, unlike the other fields; only the packet constructor sets it.
     */
    PacketBuffer payload;

    private final int type;

    private int intArg1;
    private int intArg2;
    private int intArg3;
    private int intArg4;
    private short shortArg1;
    private short shortArg2;
    private boolean flag;
    private String text;
    private byte kind;
    private byte[] data;
    private long longArg;
    private Throwable error;
    private Runnable task;
    private TextItem listener;
    private TimeoutListener callback;
    // -1 unless created with a TimeoutListener
    private final int slot;
    /**
     * Zero means no deadline, so isDue reports true at once.
     */
    private long deadline = 0;

    public Message(int type) {
        this.type = type;
        slot = -1;
    }

    /**
     * Parameters come as shortArg2 then shortArg1; callers must pass them in that order.
     */
    public Message(int type, short shortArg2, short shortArg1, String text, long longArg) {
        this.type = type; this.shortArg1 = shortArg1; this.shortArg2 = shortArg2; this.text = text;
        this.longArg = longArg;
        this.slot = -1;
    }

    public Message(int type, int value) {
        this.type = type; this.intArg1 = value;
        slot = -1;
    }

    /**
     * The value goes into intArg2, not intArg1, so readers of type 4 must use getIntArg2.
     */
    public Message(int value, PacketBuffer packet) {
        this.type = 4; this.intArg2 = value; this.payload = packet;
        this.slot = -1;
    }

    /**
     * The first argument is discarded; the type is always 8.
     */
    public Message(int ignored, boolean flag) {
        this.type = 8; this.flag = flag;
        this.slot = -1;
    }

    public Message(int ignored, int a, int b, int c, short d, short e, int f) {
        this.type = 55; this.intArg1 = a; this.intArg2 = b;
        this.intArg3 = c;
        this.shortArg1 = d; this.shortArg2 = e;
        this.intArg4 = f;
        this.slot = -1;
    }

    public Message(int type, int a, int b) {
        this.type = type; this.intArg1 = a; this.intArg2 = b;
        this.slot = -1;
    }

    /**
     * The deadline is absolute: created at time T with delay 500 it is due from T+500. The slot
     * comes from EventDispatcher.nextRequestId.
     */
    public Message(int ignored, TimeoutListener callback, long delay) {
        this.type = 31; this.callback = callback;
        this.deadline = System.currentTimeMillis() + delay;
        this.slot = EventDispatcher.nextRequestId();
    }

    /**
     * The byte goes to kind and the two ints to intArg1 and intArg2.
     */
    public Message(int type, byte a, int b, int c) {
        this.type = type; this.intArg1 = b; this.intArg2 = c;
        this.kind = a;
        this.slot = -1;
    }

    public Message(int ignored, short code, String text, Throwable error) {
        this.type = 20; this.shortArg1 = code;
        this.text = text; this.error = error;
        this.slot = -1;
    }

    /**
     * True when no deadline is set or the clock has reached it; a delay of 0 or less makes a
     * timeout message due immediately.
     */
    public final boolean isDue() {
        if (deadline != 0 && System.currentTimeMillis() < deadline) {
            return false;
        }
        return true;
    }

    public Message(Runnable task) {
        this.type = 40;
        this.slot = -1;
        this.task = task;
    }

    public Message(TextItem listener, String text) {
        this.type = 30;
        this.listener = listener;
        this.text = text;
        this.slot = -1;
    }

    /**
     * data is kept by reference, so later changes to the array show through getData; arg2 lands in
     * intArg2.
     */
    public Message(int ignored, byte kind, int intArg1, byte[] data, int arg2) {
        this.type = 51;
        this.kind = kind;
        this.intArg1 = intArg1;
        this.data = data;
        this.slot = -1;
        this.intArg2 = arg2;
    }

    /**
     * Accessors are static and take the message as argument; each returns its field unchanged.
     */
    static long getDeadline(Message message) {
        return message.deadline;
    }

    static int getSlot(Message message) {
        return message.slot;
    }

    static int getType(Message message) {
        return message.type;
    }

    static int getIntArg1(Message message) {
        return message.intArg1;
    }

    static int getIntArg2(Message message) {
        return message.intArg2;
    }

    static boolean getFlag(Message message) {
        return message.flag;
    }

    static short getShortArg2(Message message) {
        return message.shortArg2;
    }

    static short getShortArg1(Message message) {
        return message.shortArg1;
    }

    static String getText(Message message) {
        return message.text;
    }

    static long getLongArg(Message message) {
        return message.longArg;
    }

    static Throwable getError(Message message) {
        return message.error;
    }

    static TextItem getListener(Message message) {
        return message.listener;
    }

    static TimeoutListener getCallback(Message message) {
        return message.callback;
    }

    static Runnable getTask(Message message) {
        return message.task;
    }

    static byte getKind(Message message) {
        return message.kind;
    }

    static byte[] getData(Message message) {
        return message.data;
    }

    static int getIntArg3(Message message) {
        return message.intArg3;
    }

    static int getIntArg4(Message message) {
        return message.intArg4;
    }
}
