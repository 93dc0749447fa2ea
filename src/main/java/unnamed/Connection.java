package unnamed;

/**
 * The socket channel: ConnectThread connects through ConnectionManager.openSocket, then ReaderThread hands each
 * incoming packet to StreamBuffer and StreamWriter sends what StreamBuffer polls.
 */
public final class Connection extends StreamBuffer {
	static final int CLOSED = 0, CONNECTING = 1, OPEN = 2;

	final Object lock = new Object();
	ConnectThread connectThread = null;
	ReaderThread reader = null;
	StreamWriter writer = null;

	private final ConnectionListener callback;
	private final EventDispatcher timer;
	private final ConnectionManager transport;
	private final String host;
	private final int port;
	private final String urlSuffix;
	private int state = CLOSED;
	private int socket = -1;
	private boolean opened = false;

	public Connection(ConnectionListener callback, Logger logger, EventDispatcher timer, ClientSession session,
			String host, int port, String urlSuffix, ConnectionManager transport) {
		super(logger, session, session, callback);
		this.callback = callback;
		this.timer = timer;
		this.host = host;
		this.port = port;
		this.urlSuffix = urlSuffix == null ? "" : urlSuffix;
		this.transport = transport;
	}

	public final boolean isReady() {
		return getState() == OPEN;
	}

	public final void connect() {
		synchronized (lock) {
			if (state != CLOSED)
				return;
			state = CONNECTING;
		}
		new ConnectThread(this).start();
	}

	/**
	 * Closes once the queued packets are written.
	 */
	public final void disconnect() {
		if (isOpen())
			awaitData();
		disconnect(false);
	}

	/**
	 * Closes the socket and stops the threads; a drop tells the session, which reconnects.
	 */
	final void disconnect(boolean drop) {
		synchronized (lock) {
			if (state == CLOSED)
				return;
			setState(this, CLOSED);
		}
		if (drop) {
			callback.onDisconnected();
			callback.onRetry(!hasPending());
		}
	}

	/**
	 * True while the channel takes packets: connecting or open.
	 */
	public final boolean isAccepting() {
		return getState() != CLOSED;
	}

	public final void closeNow() {
		disconnect(false);
	}

	/**
	 * The session is established: send a keep-alive with the acknowledgement, resend what is not acknowledged and
	 * ask for updates.
	 */
	public final void sessionOpened() {
		requestUpdate();
		signal(true);
	}

	/**
	 * Re-arms the connect time-out that disarmTimeout() disarmed.
	 */
	public final void rearmTimeout() {
		synchronized (lock) {
			if (connectThread != null)
				connectThread.schedule();
		}
	}

	/**
	 * Sends the closing packet.
	 */
	public final void sendClose() {
		if (isAccepting()) {
			PacketBuffer packet = new PacketBuffer(40);
			peer.writeHeader((byte) 10, packet);
			packet.flip();
			enqueue(packet, (byte) 10);
		} else {
			closeNow();
		}
	}

	/**
	 * Disarms the connect time-out while the canvas is hidden.
	 */
	public final void disarmTimeout() {
		synchronized (lock) {
			if (connectThread != null)
				ConnectThread.resetTimerId(connectThread, -1);
		}
	}

	protected final boolean isWritable() {
		return isAccepting();
	}

	protected final long getTimeout() {
		return 5000L;
	}

	final int getState() {
		synchronized (lock) {
			return state;
		}
	}

	final boolean isOpen() {
		return getState() == OPEN;
	}

	static EventDispatcher getTimer(Connection conn) {
		return conn.timer;
	}

	static ConnectionListener getCallback(Connection conn) {
		return conn.callback;
	}

	static ConnectionManager getTransport(Connection conn) {
		return conn.transport;
	}

	static String getHost(Connection conn) {
		return conn.host;
	}

	static int getPort(Connection conn) {
		return conn.port;
	}

	static String getUrlSuffix(Connection conn) {
		return conn.urlSuffix;
	}

	static void setSocket(Connection conn, int socket) {
		conn.socket = socket;
	}

	static int getSocket(Connection conn) {
		return conn.socket;
	}

	/**
	 * A refused socket is reported as refused access until the channel has once been open.
	 */
	static boolean canPrompt(Connection conn) {
		return !conn.opened;
	}

	static void setState(Connection conn, int state) {
		synchronized (conn.lock) {
			conn.state = state;
			if (state == OPEN) {
				conn.opened = true;
			} else if (state == CLOSED) {
				conn.reader = null;
				conn.writer = null;
				conn.connectThread = null;
				conn.transport.close(conn.socket);
				conn.socket = -1;
			}
		}
		if (state == OPEN)
			conn.callback.onReady();
		synchronized (conn.queueLock) {
			conn.queueLock.notifyAll();
		}
	}

	static void onReadFailure(Connection conn) {
		conn.disconnect(true);
	}

	static void abortWrite(Connection conn) {
		conn.disconnect(true);
	}
}
