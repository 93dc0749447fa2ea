/*
 * Runs a client connection over HTTP polling: entering the active state starts one or two
 * HttpPoller threads built with this object, and leaving it for retry or closed stops them. Every
 * state change goes through setState. Under stateLock, setState applies only the moves allowed by
 * stateTransitions and fires the matching listener callbacks. A scheduler timer, rearmed every 30
 * seconds while active, drops the connection back to retry when a poller's connect has timed out
 * or started is still unset. The static methods give other package code access to private fields,
 * locks and failure counting.
 */
package unnamed;

public final class ServerConnection extends StreamBuffer implements TimeoutListener {
  private static final int STATE_RETRY = 0;
  private static final int STATE_ACTIVE = 1;
  private static final int STATE_CLOSING = 2;
  private static final int STATE_CLOSED = 3;

  /**
   * Each state's bit is 1 shifted by its number; CLOSING, for example, is 4. RETRY may go to
   * ACTIVE or CLOSING. ACTIVE may go to RETRY, CLOSING or CLOSED. CLOSING may go only to CLOSED,
   * and CLOSED allows nothing, so it is final.
   */
  private static final int[] stateMasks =
      {1 << STATE_RETRY, 1 << STATE_ACTIVE, 1 << STATE_CLOSING, 1 << STATE_CLOSED};
  // Masks of the states that each state may change to
  private static final int[] stateTransitions = {
      stateMasks[STATE_ACTIVE] | stateMasks[STATE_CLOSING],
      stateMasks[STATE_RETRY]  | stateMasks[STATE_CLOSING] | stateMasks[STATE_CLOSED],
      stateMasks[STATE_CLOSED],
      0};

  private final String urlSuffix, contentType, url;

  private HttpPoller poller;
  private HttpPoller secondPoller;

  private boolean started = false;
  private boolean secondPollerDisabled;

  private final EventDispatcher scheduler;
  private int timerId;
  private final ConnectionManager transport;
  /**
   * Starts in RETRY, from which connect may move to ACTIVE.
   */
  private int state = STATE_RETRY;
  private final Object stateLock = new Object();
  private final ConnectionListener callback;
  private int retryCount = 0;

  /**
   * Changed to 500 or 3000 only by setPollDelay.
   */
  private long pollDelay = 3000;
  private boolean waiting = false;
  private final Object wakeLock = new Object();
  private long deadline = 0;

  private int busyPollers = 0;
  private final Object pendingLock = new Object();
  private int idCounter = 0;
  private final Object idLock = new Object();
  private final Object threadLock = new Object();
  private boolean timedOut = false;
  public boolean sessionOpen = false;

  public ServerConnection(ConnectionListener callback, Logger logger, EventDispatcher scheduler,
      ClientSession peer, ClientSession session, boolean flag, String urlSuffix, String contentType, String server,
      int port, ConnectionManager transport) {
    super(logger, session, peer, callback);

    this.scheduler = scheduler;
    this.callback = callback;
    this.secondPollerDisabled = false;

    this.contentType = contentType;
    this.transport = transport;
    this.urlSuffix = (urlSuffix == null) ? "" : urlSuffix;

    if (port == 80) {
      this.url = "http://" + server + "/";
    } else {
      this.url = "http://" + server + ":" + port + "/";
    }
  }

  public final boolean isReady() {
    return started;
  }

  /**
   * Stores the timer id so that onTimeout can ignore timers it no longer owns.
   */
  public final void connect() {
    setState(STATE_ACTIVE);
    this.timerId = scheduler.schedule(this, 30000L);
  }

  /**
   * RETRY may not move to CLOSED, so this call changes nothing from RETRY; awaitData runs first
   * only while closing.
   */
  public final void disconnect() {
    if (getState() == STATE_CLOSING)
      awaitData();
    setState(STATE_CLOSED);
  }

  public final boolean isAccepting() {
    if (getState() == STATE_ACTIVE)
      return true;
    return false;
  }

  /**
   * Passes through CLOSING because RETRY may not go straight to CLOSED. From ACTIVE both steps
   * succeed, and from CLOSING the first step is skipped as a same-state change.
   */
  public final void closeNow() {
    setState(STATE_CLOSING);
    setState(STATE_CLOSED);
  }

  /**
   * Sets the flag and wakes one thread waiting on the inherited queueLock, inside its monitor as
   * notify requires.
   */
  public final void sessionOpened() {
    synchronized (queueLock) {
      sessionOpen = true;
      queueLock.notify();
    }
  }

  public final void rearmTimeout() {
    this.timerId = scheduler.schedule(this, 30000L);
  }

  /**
   * Reads isAccepting before the state change, since CLOSING makes it false. When the connection
   * was active, writeHeader is given byte 10, and the packet is flipped for reading and queued.
   * Otherwise the connection goes straight to CLOSED.
   */
  public final void sendClose() {
    boolean wasAccepting = isAccepting();
    setState(STATE_CLOSING);
    if (wasAccepting) {
      PacketBuffer packet = new PacketBuffer(40);
      peer.writeHeader((byte) 10, packet);
      packet.flip();
      enqueue(packet, (byte) 10);
    } else {
      setState(STATE_CLOSED);
    }
  }

  /**
   * onTimeout multiplies this by 9, so a poller connect older than 45000 ms counts as stale.
   */
  protected final long getTimeout() {
    return 5000L;
  }

  @Override
  public final void onTimeout(int id) {
    // Only the current timer acts, and only while ACTIVE; in any other case nothing is
    // rescheduled, so the timer chain ends.
    if (timerId == id && isAccepting()) {
      boolean stale;

      synchronized (this.threadLock) {
        stale = (poller != null && poller.isConnectTimedOut(getTimeout() * 9))
            || (secondPoller != null && secondPoller.isConnectTimedOut(getTimeout() * 9)) || (!started);
      }

      if (stale) {
        setState(STATE_RETRY);
        this.callback.onRetry(!hasPending());
      }

      timerId = scheduler.schedule(this, 30000L);
    }
  }

  /**
   * After this, onTimeout ignores any pending timer whose id is not -1.
   */
  public final void disarmTimeout() {
    this.timerId = -1;
  }

  /**
   * Silently ignores repeats, out-of-range values and moves not allowed from the current state.
   * Callbacks run while stateLock is held, so a blocking listener delays every state query.
   */
  private void setState(int newState) {
    synchronized (stateLock) {
      if (newState == state) {
        return;
      }

      if (newState < 0 || newState >= stateMasks.length) {
        return;
      }

      if ((stateMasks[newState] & stateTransitions[state]) == 0) {
        return;
      }

      this.state = newState;

      switch (newState) {
        case STATE_RETRY:
          closeThreads();
          callback.onDisconnected();
          break;

        case STATE_ACTIVE:
          // recordFailure moves to RETRY once the count passes 6, so starting from 2 the fifth
          // failure triggers it (3 to 6 wait, 7 retries); after resetRetryCount sets 0, six
          // failures wait first.
          retryCount = 2;
          callback.onConnecting();

          synchronized (threadLock) {
            poller = new HttpPoller(this);
            poller.start();

            // Once closeSecondPoller has run, later activations start only one poller.
            if (!secondPollerDisabled) {
              secondPoller = new HttpPoller(this);
              secondPoller.start();
            }
          }

          callback.onReady();
          break;

        case STATE_CLOSING:
          break;

        case STATE_CLOSED:
          closeThreads();
          break;
      }
    }
  }

  protected final boolean isWritable() {
    return isAccepting();
  }

  private int getState() {
    synchronized (stateLock) {
      return state;
    }
  }

  /**
   * Counts CLOSING as active too, unlike isAccepting.
   */
  private boolean isActive() {
    synchronized (stateLock) {
      return state == STATE_ACTIVE || state == STATE_CLOSING;
    }
  }

  private boolean isClosing() {
    synchronized (stateLock) {
      return state == STATE_CLOSING;
    }
  }

  /**
   * Ids start at 1 and are serialized by idLock.
   */
  private int nextId() {
    synchronized (idLock) {
      return (++idCounter);
    }
  }

  /**
   * Asks both pollers to stop and drops the references; the next move to ACTIVE builds new ones.
   */
  private void closeThreads() {
    synchronized (threadLock) {
      if (poller != null) {
        poller.requestStop();
      }

      if (secondPoller != null) {
        secondPoller.requestStop();
      }

      poller = null;
      secondPoller = null;
    }
  }

  static boolean isActiveState(ServerConnection conn) {
    return conn.isActive();
  }

  static boolean isSecondPollerDisabled(ServerConnection conn) {
    return conn.secondPollerDisabled;
  }

  static long getPollDelay(ServerConnection conn) {
    return conn.pollDelay;
  }

  static int getBusyPollers(ServerConnection conn) {
    return conn.busyPollers;
  }

  static boolean isClosingState(ServerConnection conn) {
    return conn.isClosing();
  }

  static int incrementBusyPollers(ServerConnection conn) {
    return ++conn.busyPollers;
  }

  static Object getWakeLock(ServerConnection conn) {
    return conn.wakeLock;
  }

  static boolean isWaiting(ServerConnection conn) {
    return conn.waiting;
  }

  static long getDeadline(ServerConnection conn) {
    return conn.deadline;
  }

  static boolean isTimedOut(ServerConnection conn) {
    return conn.timedOut;
  }

  static Object getPendingLock(ServerConnection conn) {
    return conn.pendingLock;
  }

  static int getNextId(ServerConnection conn) {
    return conn.nextId();
  }

  static String getUrl(ServerConnection conn) {
    return conn.url;
  }

  static Object getThreadLock(ServerConnection conn) {
    return conn.threadLock;
  }

  static HttpPoller getPoller(ServerConnection conn) {
    return conn.poller;
  }

  static HttpPoller getSecondPoller(ServerConnection conn) {
    return conn.secondPoller;
  }

  /**
   * Requires a running second poller, since requestStop is called without a null check.
   */
  static void closeSecondPoller(ServerConnection conn) {
    synchronized (conn.threadLock) {
      conn.secondPoller.requestStop();
      conn.secondPoller = null;
      conn.secondPollerDisabled = true;
    }
  }

  static boolean clearWaiting(ServerConnection conn, boolean fast) {
    return conn.waiting = false;
  }

  /**
   * A fast poll uses a 500 ms delay, otherwise the delay is 3000 ms.
   */
  static void setPollDelay(ServerConnection conn, boolean fast) {
    if (fast) {
      conn.pollDelay = 500;
    } else {
      conn.pollDelay = 3000;
    }
  }

  static boolean markStarted(ServerConnection conn, boolean fast) {
    return conn.started = true;
  }

  static int resetRetryCount(ServerConnection conn, int retryCount) {
    return conn.retryCount = 0;
  }

  /**
   * Always requests RETRY, which setState accepts only from ACTIVE.
   */
  static void resetState(ServerConnection conn, int state) {
    conn.setState(STATE_RETRY);
  }

  static ConnectionListener getCallback(ServerConnection conn) {
    return conn.callback;
  }

  static int getRetryCount(ServerConnection conn) {
    return conn.retryCount;
  }

  /**
   * Counts a failure. Above 6, the connection returns to RETRY and the listener is told. Otherwise
   * waiting is set with a deadline 5000 ms from now.
   */
  static void recordFailure(ServerConnection conn) {
    conn.retryCount++;

    if (conn.retryCount > 6) {
      conn.setState(STATE_RETRY);
      conn.callback.onRetry(!conn.hasPending());
    } else {
      conn.deadline = System.currentTimeMillis() + 5000L;
      conn.waiting = true;
    }
  }

  static int decrementBusyPollers(ServerConnection conn) {
    return --conn.busyPollers;
  }

  static ConnectionManager getTransport(ServerConnection conn) {
    return conn.transport;
  }

  static String getUrlSuffix(ServerConnection conn) {
    return conn.urlSuffix;
  }

  static String getContentType(ServerConnection conn) {
    return conn.contentType;
  }

  static boolean markTimedOut(ServerConnection conn, boolean fast) {
    return conn.timedOut = true;
  }
}
