package unnamed;

public final class ServerConnection extends StreamBuffer implements TimeoutListener {
  private static final int STATE_RETRY = 0;
  private static final int STATE_ACTIVE = 1;
  private static final int STATE_READY = 2;
  private static final int STATE_CLOSED = 3;

  private static final int[] stateMasks =
      {1 << STATE_RETRY, 1 << STATE_ACTIVE, 1 << STATE_READY, 1 << STATE_CLOSED};
  // Masks of the states that each state may change to
  private static final int[] stateTransitions = {
      stateMasks[STATE_ACTIVE] | stateMasks[STATE_READY],
      stateMasks[STATE_RETRY]  | stateMasks[STATE_READY] | stateMasks[STATE_CLOSED],
      stateMasks[STATE_CLOSED],
      0};

  private final String host, path, url;

  private CacheWriter readerA;
  private CacheWriter readerB;

  private boolean started = false;
  private boolean secondReaderDisabled;

  private final EventDispatcher scheduler;
  private int timerId;
  private final ConnectionManager listener;
  private int state = 0;
  private final Object stateLock = new Object();
  private final ConnectionListener callback;
  private int retryCount = 0;

  private long pollDelay = 3000;
  private boolean waiting = false;
  private final Object wakeLock = new Object();
  private long deadline = 0;

  private int pendingCount = 0;
  private final Object pendingLock = new Object();
  private int idCounter = 0;
  private final Object idLock = new Object();
  private final Object threadLock = new Object();
  private boolean timedOut = false;
  public boolean notified = false;

  public ServerConnection(ConnectionListener callback, Logger logger, EventDispatcher scheduler,
      ClientSession peer, ClientSession map, boolean flag, String host, String domain, String server,
      int port, ConnectionManager listener) {
    super(logger, map, peer, callback);

    this.scheduler = scheduler;
    this.callback = callback;
    this.secondReaderDisabled = false;

    this.path = domain;
    this.listener = listener;
    this.host = (host == null) ? "" : host;

    if (port == 80) {
      this.url = "http://" + server + "/";
    } else {
      this.url = "http://" + server + ":" + port + "/";
    }
  }

  public final boolean isReady() {
    return started;
  }

  public final void connect() {
    setState(STATE_ACTIVE);
    this.timerId = scheduler.schedule(this, 30000L);
  }

  public final void disconnect() {
    if (getState() == STATE_READY)
      awaitData();
    setState(STATE_CLOSED);
  }

  public final boolean isClosed() {
    if (getState() == STATE_ACTIVE)
      return true;
    return false;
  }

  public final void flush() {
    setState(STATE_READY);
    setState(STATE_CLOSED);
  }

  public final void open() {
    synchronized (queueLock) {
      notified = true;
      queueLock.notify();
    }
  }

  public final void reset() {
    this.timerId = scheduler.schedule(this, 30000L);
  }

  public final void start() {
    boolean tmp = (isClosed());
    setState(STATE_READY);
    if (tmp) {
      PacketBuffer dataIn = new PacketBuffer(40);
      peer.writeHeader((byte) 10, dataIn);
      dataIn.flip();
      enqueue(dataIn, (byte) 10);
    } else {
      setState(STATE_CLOSED);
    }
  }

  protected final long getTimeout() {
    return 5000L;
  }

  @Override
  public final void onTimeout(int id) {
    if (timerId == id && isClosed()) {
      boolean stale;

      synchronized (this.threadLock) {
        stale = (readerA != null && readerA.isWriteTimedOut(getTimeout() * 9))
            || (readerB != null && readerB.isWriteTimedOut(getTimeout() * 9)) || (!started);
      }

      if (stale) {
        setState(STATE_RETRY);
        this.callback.onRetry(!hasPending());
      }

      timerId = scheduler.schedule(this, 30000L);
    }
  }

  public final void stop() {
    this.timerId = -1;
  }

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
          retryCount = 2;
          callback.onConnecting();

          synchronized (threadLock) {
            readerA = new CacheWriter(this);
            readerA.start();

            if (!secondReaderDisabled) {
              readerB = new CacheWriter(this);
              readerB.start();
            }
          }

          callback.onReady();
          break;

        case STATE_READY:
          break;

        case STATE_CLOSED:
          closeThreads();
          break;
      }
    }
  }

  protected final boolean isWritable() {
    return isClosed();
  }

  private int getState() {
    synchronized (stateLock) {
      return state;
    }
  }

  private boolean isActive() {
    synchronized (stateLock) {
      return state == STATE_ACTIVE || state == STATE_READY;
    }
  }

  private boolean isConnecting() {
    synchronized (stateLock) {
      return state == STATE_READY;
    }
  }

  private int nextId() {
    synchronized (idLock) {
      return (++idCounter);
    }
  }

  private void closeThreads() {
    synchronized (threadLock) {
      if (readerA != null) {
        readerA.requestStop();
      }

      if (readerB != null) {
        readerB.requestStop();
      }

      readerA = null;
      readerB = null;
    }
  }

  static boolean isActiveState(ServerConnection conn) {
    return conn.isActive();
  }

  static boolean isSecondReaderDisabled(ServerConnection conn) {
    return conn.secondReaderDisabled;
  }

  static long getPollDelay(ServerConnection conn) {
    return conn.pollDelay;
  }

  static int getPendingCount(ServerConnection conn) {
    return conn.pendingCount;
  }

  static boolean isEstablished(ServerConnection conn) {
    return conn.isConnecting();
  }

  static int incrementPendingCount(ServerConnection conn) {
    return ++conn.pendingCount;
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

  static CacheWriter getReaderA(ServerConnection conn) {
    return conn.readerA;
  }

  static CacheWriter getReaderB(ServerConnection conn) {
    return conn.readerB;
  }

  static void closeSecondReader(ServerConnection conn) {
    synchronized (conn.threadLock) {
      conn.readerB.requestStop();
      conn.readerB = null;
      conn.secondReaderDisabled = true;
    }
  }

  static boolean clearWaiting(ServerConnection conn, boolean fast) {
    return conn.waiting = false;
  }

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

  static void resetState(ServerConnection conn, int state) {
    conn.setState(0);
  }

  static ConnectionListener getCallback(ServerConnection conn) {
    return conn.callback;
  }

  static int getRetryCount(ServerConnection conn) {
    return conn.retryCount;
  }

  static void onRetry(ServerConnection conn) {
    conn.retryCount++;

    if (conn.retryCount > 6) {
      conn.setState(0);
      conn.callback.onRetry(!conn.hasPending());
    } else {
      conn.deadline = System.currentTimeMillis() + 5000L;
      conn.waiting = true;
    }
  }

  static int decrementPendingCount(ServerConnection conn) {
    return --conn.pendingCount;
  }

  static ConnectionManager getListener(ServerConnection conn) {
    return conn.listener;
  }

  static String getHost(ServerConnection conn) {
    return conn.host;
  }

  static String getPath(ServerConnection conn) {
    return conn.path;
  }

  static boolean markTimedOut(ServerConnection conn, boolean fast) {
    return conn.timedOut = true;
  }
}
