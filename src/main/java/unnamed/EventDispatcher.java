/*
 * Turns calls from the network, canvas, timers and logging into Message objects on a queue and
 * handles them one at a time on the thread that runs run(), so the controller, screen and Loader
 * receive these calls on that one thread. Callers reach it through the same interfaces it forwards
 * to: connection events go to the controller, key, soft-key and pointer events to the
 * ScreenManager, log calls to the wrapped Logger, and send and connect calls to the Loader given
 * by setListener. A second queue, sorted by deadline, holds timers from schedule. The queue's
 * monitor also guards the held-key state used to generate key repeats. setScreen and setListener
 * are expected before run starts, since every pass uses the screen without a null check.
 */
package unnamed;

/**
 * Queues events and log calls and dispatches them on its own thread
 */
public final class EventDispatcher implements ConnectionListener, HideListener, Logger, Runnable, Loader
{
    /**
     * Static, so ids from nextRequestId are unique across all dispatcher instances.
     */
    private static final Object LOCK = new Object();
    private static int nextId = 0;

    private final Logger logger;
    private final ConnectionListener controller;
    private final HideListener hideListener;
    private ScreenManager screen;

    /**
     * Immediate messages in arrival order. Its monitor is what run waits on, and it also guards
     * pendingId, lastSendTime and lastTickTime.
     */
    private final ObjectList queue = new ObjectList();
    /**
     * Timer messages sorted by deadline under their own monitor; pollMessage only ever tests the
     * head.
     */
    private final ObjectList timedQueue = new ObjectList();
    /**
     * Time of the last press or canvas repeat for the held key; a gap of over 1500 ms cancels
     * repeating.
     */
    private long lastSendTime = 0;
    /**
     * Key code being held, or 0 for none, so a key code of 0 is never repeated.
     */
    private int pendingId = 0;
    /**
     * Time the last repeat was generated; a new one is queued once more than 500 ms have passed.
     */
    private long lastTickTime = 0;
    /**
     * Volatile so that stop() called from another thread is seen by the loop.
     */
    private volatile boolean running = false;
    /**
     * The real Loader. This class is itself a Loader whose send and connect methods only queue a
     * message, and run forwards each one here.
     */
    private Loader listener = null;

    public EventDispatcher(Logger logger, ConnectionListener controller, HideListener hideListener)
    {
        this.logger = logger;
        this.controller = controller;
        this.hideListener = hideListener;
    }

    /**
     * Each of these event and request methods only queues a Message whose type run's switch maps
     * back to the matching callback, so it returns at once and can be called from any thread.
     */
    public final void connect()
    {
        this.enqueue(new Message(54));
    }

    public final void disconnect()
    {
        this.enqueue(new Message(56));
    }

    public final void onConnecting()
    {
        this.enqueue(new Message(1));
    }

    public final void onDisconnected()
    {
        this.enqueue(new Message(2));
    }

    public final void onReady()
    {
        this.enqueue(new Message(3));
    }

    public final void onClosed()
    {
        this.enqueue(new Message(7));
    }

    public final void onRetry(boolean wasStarted)
    {
        this.enqueue(new Message(8, wasStarted));
    }

    public final void onResume()
    {
        this.enqueue(new Message(41));
    }

    /**
     * Level queries are answered directly rather than queued, because the log methods below need
     * them at once to filter.
     */
    public final int getLevel()
    {
        return this.logger.getLevel();
    }

    public final int getMaxLevel()
    {
        return this.logger.getMaxLevel();
    }

    public final void onCanvasHidden()
    {
        this.enqueue(new Message(33));
    }

    public final void post(final Runnable r)
    {
        this.enqueue(new Message(r));
    }

    public final void sendBlock(byte kind, int requestId, byte[] data, int len)
    {
        this.enqueue(new Message(51, kind, requestId, data, len));
    }

    public final void sendRequest(byte kind, int requestId, int arg)
    {
        this.enqueue(new Message(57, kind, requestId, arg));
    }

    public final void sendQuery(byte kind, int requestId, int arg)
    {
        this.enqueue(new Message(53, kind, requestId, arg));
    }

    public final void sendCommand(byte kind, int requestId, int arg)
    {
        this.enqueue(new Message(52, kind, requestId, arg));
    }

    public final void setScreenState(int state)
    {
        this.enqueue(new Message(58, state));
    }

    /**
     * The first call returns 1. Once nextId is Integer.MAX_VALUE, the increment wraps negative and
     * the next id is 0, so ids stay non-negative.
     */
    private static int generateId()
    {
        synchronized (LOCK)
        {
            // restart from zero when the counter overflows
            if (++nextId < 0)
                nextId = 0;
            return nextId;
        }
    }

    /**
     * Tracks the key as held and sets both times to now, so the loop queues its first repeat about
     * 500 ms later. For example, a press at 0 ms with no keyRepeated calls gives repeats just
     * after 500 and 1000 ms, then pendingId is cleared once 1500 ms pass. The press message is
     * queued inside the same lock as the state change.
     */
    public final void keyPressed(int value)
    {
        synchronized (this.queue)
        {
            this.pendingId = value;
            this.lastTickTime = System.currentTimeMillis();
            this.lastSendTime = this.lastTickTime;

            this.enqueue(new Message(10, value));
        }
    }

    /**
     * Clearing pendingId stops further repeats from the next pass on.
     */
    public final void releaseHeldKey()
    {
        synchronized (this.queue)
        {
            this.pendingId = 0;
        }
    }

    /**
     * Feeds the canvas's own repeat events into the held-key state instead of queuing them. With
     * nothing held, it adopts the key and backdates lastTickTime by 501 ms, so the loop's over-500
     * ms test queues a repeat on the very next pass. The same key only refreshes lastSendTime,
     * keeping repeats alive inside the 1500 ms window. A different key cancels repeating.
     */
    public final void keyRepeated(int value)
    {
        synchronized (this.queue)
        {
            if (this.pendingId == 0)
            {
                this.pendingId = value;
                this.lastSendTime = System.currentTimeMillis();
                this.lastTickTime = this.lastSendTime - 500L - 1L;
            }
            else if (value == this.pendingId)
            {
                this.lastSendTime = System.currentTimeMillis();
            }
            else
            {
                this.pendingId = 0;
            }
        }
    }

    public final void onMessage(int proc, PacketBuffer data)
    {
        this.enqueue(new Message(proc, data));
    }

    public final void softKeyPressed(int index)
    {
        this.enqueue(new Message(9, index));
    }

    /**
     * Only the tail is compared, so a burst of drags collapses to the newest position, while a
     * drag separated from another by a press or key message is kept. The check and the add share
     * one locked block instead of calling enqueue, so no message can slip in between them.
     */
    public final void pointerDragged(int x, int y)
    {
        Message message = new Message(14, x, y);

        synchronized (this.queue)
        {
            // replaces a queued message of the same type at the tail
            if (!this.queue.isEmpty())
            {
                Message last = (Message)this.queue.get(this.queue.size() - 1);
                if (Message.getType(last) == Message.getType(message))
                    this.queue.removeAt(this.queue.size() - 1);
            }

            this.queue.add(message);
            this.queue.notifyAll();
        }
    }

    public final void pointerPressed(int x, int y)
    {
        this.enqueue(new Message(12, x, y));
    }

    public final void pointerReleased(int x, int y)
    {
        this.enqueue(new Message(13, x, y));
    }

    public final void onTimer()
    {
        this.enqueue(new Message(32));
    }

    /**
     * The stack trace is printed immediately when the current level is at least 1, while the
     * queued entry is kept if either the current or the maximum level is at least 1.
     */
    public final void logException(short id, String msg, Throwable err)
    {
        if (this.logger.getLevel() >= 1)
            err.printStackTrace();

        if (1 <= Math.max(this.logger.getLevel(), this.logger.getMaxLevel()))
            this.enqueue(new Message(20, id, msg, err));
    }

    /**
     * Filtering happens before queuing: an id is kept only if it is no greater than the larger of
     * the current and maximum level, e.g. level 2 with maximum 3 keeps id 3 and drops id 4.
     */
    public final void logCode(short id, short data)
    {
        if (id <= Math.max(this.logger.getLevel(), this.logger.getMaxLevel()))
            this.enqueue(new Message(21, id, data, null, 0L));
    }

    public final void logMessage(short id, short data, String msg)
    {
        if (id <= Math.max(this.logger.getLevel(), this.logger.getMaxLevel()))
            this.enqueue(new Message(22, id, data, msg, 0L));
    }

    public final void logTimed(short id, short data, String msg, long timer)
    {
        if (id <= Math.max(this.logger.getLevel(), this.logger.getMaxLevel()))
            this.enqueue(new Message(23, id, data, msg, timer));
    }

    /**
     * Each pass handles at most one message. It waits up to 150 ms only when the immediate queue
     * is empty, takes a due timer or else the next queued message, dispatches it, paints, then
     * checks key repeat. The bounded wait lets timers fire within about 150 ms of their deadline,
     * since schedule does not notify the queue, and keeps updateVisible, paint and the repeat
     * check running while idle.
     */
    public final void run()
    {
        this.running = true;

        while(this.running)
        {
            try
            {
                synchronized (this.queue)
                {
                    if (this.queue.isEmpty())
                    {
                        this.queue.wait(150L);
                    }
                }

                Message message = this.pollMessage();
                // With no message, updateVisible runs instead, and the pass still paints and
                // checks repeats below.
                if (message == null)
                {
                    // nothing queued: let the screen update itself
                    this.screen.updateVisible();
                }
                else
                {
                EventDispatcher typedThis = this;
                try
                {
                    // Types 1 to 8, 32 and 41 go to the controller; 9 to 14 go to the screen, only
                    // when one is set. Types 20 to 23 go to the logger with the arguments stored
                    // at queue time. Types 30, 31 and 40 go to an object carried in the message,
                    // 33 goes to the hide listener, and 51 to 58 go to the Loader.
                    switch(Message.getType(message))
                    {
                        case 1:
                            typedThis.controller.onConnecting();
                            break;
                        case 2:
                            typedThis.controller.onDisconnected();
                            break;
                        case 3:
                            typedThis.controller.onReady();
                            break;
                        case 4:
                            typedThis.controller.onMessage(Message.getIntArg2(message), message.payload);
                            break;
                        case 5:
                            typedThis.controller.onPingReply();
                            break;
                        case 7:
                            typedThis.controller.onClosed();
                            break;
                        case 8:
                            typedThis.controller.onRetry(Message.getFlag(message));
                            break;
                        case 9:
                            if (typedThis.screen != null)
                                typedThis.screen.notifyTop(Message.getIntArg1(message));
                            break;
                        case 10:
                            if (typedThis.screen != null)
                                typedThis.screen.keyPressed(Message.getIntArg1(message));
                            break;
                        case 11:
                            if (typedThis.screen != null)
                                typedThis.screen.keyRepeated(Message.getIntArg1(message));
                            break;
                        case 12:
                            if (typedThis.screen != null)
                                typedThis.screen.beginDrag(Message.getIntArg1(message), Message.getIntArg2(message));
                            break;
                        case 13:
                            if (typedThis.screen != null)
                                typedThis.screen.endDrag(Message.getIntArg1(message), Message.getIntArg2(message));
                            break;
                        case 14:
                            if (typedThis.screen != null)
                                typedThis.screen.dragTo(Message.getIntArg2(message));
                            break;
                        case 20:
                            typedThis.logger.logException(Message.getShortArg1(message), Message.getText(message), Message.getError(message));
                            break;
                        case 21:
                            typedThis.logger.logCode(Message.getShortArg2(message), Message.getShortArg1(message));
                            break;
                        case 22:
                            typedThis.logger.logMessage(Message.getShortArg2(message), Message.getShortArg1(message), Message.getText(message));
                            break;
                        case 23:
                            typedThis.logger.logTimed(Message.getShortArg2(message), Message.getShortArg1(message), Message.getText(message), Message.getLongArg(message));
                            break;
                        case 30:
                            Message.getListener(message).setRealText(Message.getText(message));
                            break;
                        case 31:
                            Message.getCallback(message).onTimeout(Message.getSlot(message));
                            break;
                        case 32:
                            typedThis.controller.onTimer();
                            break;
                        case 33:
                            typedThis.hideListener.onCanvasHidden();
                            break;
                        case 40:
                            Message.getTask(message).run();
                            break;
                        case 41:
                            typedThis.controller.onResume();
                            break;
                        case 51:
                            typedThis.listener.sendBlock(Message.getKind(message), Message.getIntArg1(message), Message.getData(message), Message.getIntArg2(message));
                            break;
                        case 52:
                            typedThis.listener.sendCommand(Message.getKind(message), Message.getIntArg1(message), Message.getIntArg2(message));
                            break;
                        case 53:
                            typedThis.listener.sendQuery(Message.getKind(message), Message.getIntArg1(message), Message.getIntArg2(message));
                            break;
                        case 54:
                            typedThis.listener.connect();
                            break;
                        case 55:
                            typedThis.listener.sendFrame(Message.getIntArg1(message), Message.getIntArg2(message), Message.getIntArg3(message), Message.getShortArg2(message), Message.getShortArg1(message), Message.getIntArg4(message));
                            break;
                        case 56:
                            typedThis.listener.disconnect();
                            break;
                        case 57:
                            typedThis.listener.sendRequest(Message.getKind(message), Message.getIntArg1(message), Message.getIntArg2(message));
                            break;
                        case 58:
                            typedThis.listener.setScreenState(Message.getIntArg1(message));
                            break;
                        // Unknown types are reported through logTimed, with the type in the timer
                        // argument, rather than thrown.
                        default:
                            typedThis.logger.logTimed((short) 2, (short) 70, null, Message.getType(message));
                            break;
                    }
                }
                catch (Exception e)
                {
                    // A failing handler is logged with its type as text, so one bad message does
                    // not end the loop.
                    typedThis.logger.logException((short) 91, Integer.toString(Message.getType(message)), e);
                }
                }

                // repaint
                this.screen.paint();

                synchronized (this.queue)
                {
                    // resend the pending key while the top screen accepts it and it was refreshed recently
                    if (this.pendingId != 0)
                    {
                        long currentTime = System.currentTimeMillis();
                        // For example, lastSendTime 0 and now 1600 clears the key even if
                        // topAccepts is true; now 700 with lastTickTime 0 queues a type 11 repeat
                        // and sets lastTickTime to 700.
                        if (!this.screen.topAccepts(this.pendingId) || currentTime - this.lastSendTime > 1500L)
                            this.pendingId = 0;
                        else if (currentTime - this.lastTickTime > 500L)
                        {
                            this.lastTickTime = currentTime;
                            this.enqueue(new Message(11, this.pendingId));
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                // Catching Throwable, errors included, keeps the loop alive; a failure while
                // logging is swallowed for the same reason.
                try
                {
                    this.logger.logException((short) 71, e.toString(), e);
                }
                catch (Throwable f) {}
            }
        }
    }

    /**
     * The linear scan stops at the first entry whose deadline is not earlier, so a timer whose
     * deadline equals queued ones goes in front of them: with deadlines 100, 200 and 300, a new
     * 200 is inserted at index 1. The returned slot is what case 31 later passes to onTimeout.
     */
    public final int schedule(TimeoutListener listener, long timeoutMs)
    {
        Message message = new Message(31, listener, timeoutMs);

        synchronized(this.timedQueue)
        {
            if(this.timedQueue.isEmpty())
                this.timedQueue.add(message);
            else
            {
                int len = this.timedQueue.size();

                // sorted by deadline ascending (earliest deadline at front)
                int index = 0;
                while (index < len && Message.getDeadline(message) > Message.getDeadline((Message)this.timedQueue.get(index)))
                    ++index;

                this.timedQueue.insert(index, message);
            }
        }

        return Message.getSlot(message);
    }

    public final void onPingReply()
    {
        this.enqueue(new Message(5));
    }

    public final void setListener(Loader listener)
    {
        this.listener = listener;
    }

    public final void setScreen(ScreenManager screen)
    {
        this.screen = screen;
    }

    private void enqueue(Message msg)
    {
        synchronized (this.queue)
        {
            this.queue.add(msg);
            this.queue.notifyAll();
        }
    }

    /**
     * A due timer always takes priority over queued messages, and because timedQueue is sorted,
     * only its head needs testing.
     */
    private Message pollMessage()
    {
        // check if the timed queue front is due for delivery
        if (!this.timedQueue.isEmpty())
            synchronized(this.timedQueue)
            {
                Message head = (Message)this.timedQueue.get(0);
                if (head.isDue())
                    return (Message)this.timedQueue.removeAt(0);
            }

        // otherwise take the next message for immediate delivery, if any
        synchronized(this.queue)
        {
            return this.queue.isEmpty() ? null : (Message)this.queue.removeAt(0);
        }
    }

    /**
     * Does not interrupt the wait; the loop ends after the pass in progress, about 150 ms later at
     * most when idle.
     */
    public final void stop()
    {
        this.running = false;
    }

    public final void sendFrame(int intArg1, int intArg2, int intArg3, short shortArg1, short shortArg2, int intArg4)
    {
        this.enqueue(new Message(55, intArg1, intArg2, intArg3, shortArg1, shortArg2, intArg4));
    }

    public final void textEntered(TextItem item, String value)
    {
        this.enqueue(new Message(item, value));
    }

    /**
     * Package-level access to the shared static counter; see generateId for the range of values.
     */
    static int nextRequestId()
    {
        return generateId();
    }
}
