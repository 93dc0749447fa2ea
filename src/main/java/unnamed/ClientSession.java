package unnamed;

import com.brileza.client.ClientMain;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The program's controller: wires the parts, runs the session with the server and is the log behind
 * EventDispatcher.
 */
public final class ClientSession implements Logger, ConnectionListener, HideListener, TimeoutListener {
	private static final int PROTOCOL_VERSION = 1;
	private static final int MAX_RETRIES = 3;

	private final ClientMain midlet;
	private final ClientMain config;
	private final ClientMain factory;

	private int level = 2;
	private String lastLine = null;
	private int repeats = 0;

	private EventDispatcher dispatcher = null;
	private PropertyStore settings;
	private ResourceCache cache;
	private ScreenManager screens;
	private ClientCanvas canvas;
	private Channel channel;
	private JpegDecoder jpeg;
	private final IntHashMap listeners = new IntHashMap();

	private boolean reconnectPending = false;
	private long memory = 0;
	private long sessionId = 0;
	private int retries = 0;
	private ReconnectTask reconnect = null;
	private int reconnectTimer = -1;

	public ClientSession(ClientMain midlet, ClientMain config, ClientMain factory) {
		this.midlet = midlet;
		this.config = config;
		this.factory = factory;
	}

	/**
	 * Creates and joins the parts, shows the loading screen and connects; a later call (a resume) leaves the display as it is.
	 */
	public final void initializeOnce() {
		if (this.dispatcher != null)
			return;
		this.level = intProperty("brileza.log", 2);
		refreshMemoryEstimate();
		this.dispatcher = new EventDispatcher(this, this, this);
		this.factory.bind(this.dispatcher, this.dispatcher);
		ConnectionManager manager = this.factory.createConnectionManager();
		this.settings = new PropertyStore(this.factory, getClass().getResourceAsStream("/s.dat"), this.dispatcher);
		this.cache = new ResourceCache(this.dispatcher, this, this, this.factory, null);
		this.cache.loadDefaults();
		this.canvas = this.factory.createCanvas(this, this.dispatcher);
		this.screens = new ScreenManager(this.dispatcher, this.cache, this.canvas, this, this.dispatcher);
		this.canvas.setScreens(this.screens);
		this.cache.setListener(this.screens);
		this.cache.setOutListener(this.screens);
		this.dispatcher.setScreen(this.screens);
		this.dispatcher.setListener(this.cache);
		this.jpeg = new JpegDecoder(this.dispatcher);
		register(this.cache);
		register(this.screens);

		String host = this.config.readProperty("brileza.host");
		int port = intProperty("brileza.port", 0);
		String suffix = this.settings.getString(2);
		if ("http".equals(this.config.readProperty("brileza.channel")))
			this.channel = new ServerConnection(this.dispatcher, this.dispatcher, this.dispatcher, this, this, false,
					suffix, this.settings.getString(1), host, port, manager);
		else
			this.channel = new Connection(this.dispatcher, this.dispatcher, this.dispatcher, this, host, port, suffix,
					manager);

		this.screens.setActive(true);
		this.screens.showLoading("Connecting", true);
		this.canvas.showCanvas();
		new Thread(this.dispatcher).start();
		this.channel.connect();
	}

	private int intProperty(String key, int fallback) {
		try {
			return Integer.parseInt(this.config.readProperty(key));
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private void register(NetworkListener listener) {
		IntList types = new IntList();
		listener.registerTypes(types);
		for (int i = 0; i < types.size(); i++)
			this.listeners.put(types.get(i), listener);
	}

	public final Channel getChannel() {
		return this.channel;
	}

	static Channel channelOf(ClientSession session) {
		return session.channel;
	}

	static void setReconnectPending(ClientSession session, boolean requested) {
		session.reconnectPending = requested;
	}

	/**
	 * True while a reconnect is pending: the channel keeps what is sent meanwhile.
	 */
	final boolean isReconnectPending() {
		return this.reconnectPending;
	}

	/**
	 * Writes the header of an outgoing packet as StreamBuffer.stamp reads it: the length and the sequence number
	 * are filled in when it is sent.
	 */
	public final void writeHeader(byte command, PacketBuffer packet) {
		packet.putShort((short) 0);
		packet.putByte(command);
		if (command == 1) {
			Long cid = this.settings.getLong(3);
			Integer flags = this.settings.getInteger(4);
			packet.putInt(PROTOCOL_VERSION);
			packet.putLong(cid == null ? 0L : cid.longValue());
			packet.putLong(this.sessionId);
			packet.putInt(this.canvas.getWidth() << 16 | this.canvas.getHeight());
			packet.putShort((short) (flags == null ? 0 : flags.intValue()));
			packet.putLong(System.currentTimeMillis());
		} else {
			packet.putLong(this.sessionId);
		}
		packet.putInt(0);
	}

	private void sendGreeting() {
		PacketBuffer packet = new PacketBuffer(80);
		writeHeader((byte) 1, packet);
		packet.putString(PacketBuffer.nullToEmpty(this.settings.getString(5)));
		this.channel.send(packet, (byte) 1);
	}

	/**
	 * Sends a form submission: the screen, the command, the focused element and the values of its fields.
	 */
	public final void sendRequest(int screenId, int commandId, int type, short focusKey, ObjectList values, IntList items) {
		PacketBuffer packet = new PacketBuffer(80);
		writeHeader((byte) 2, packet);
		packet.putInt(screenId);
		packet.putInt(commandId);
		packet.putInt(type);
		packet.putShort(focusKey);
		packet.putShort((short) items.size());
		for (int i = 0; i < items.size(); i++) {
			packet.putInt(items.get(i));
			packet.putString(PacketBuffer.nullToEmpty((String) values.get(i)));
		}
		this.channel.send(packet, (byte) 2);
	}

	public final void decodeImage(byte[] data, int x, int y, int cropTop, int cropBottom, int cropLeft, int cropRight,
			boolean hasTable, int pixelDataSize, FrameBuffer g) {
		this.jpeg.draw(data, x, y, cropTop, cropBottom, cropLeft, cropRight, hasTable, pixelDataSize, g);
	}

	public final long getMemoryEstimate() {
		return this.memory;
	}

	public final long refreshMemoryEstimate() {
		return this.memory = Runtime.getRuntime().freeMemory();
	}

	public final void reduceMemoryEstimate(long amount) {
		this.memory -= amount;
	}

	/**
	 * The buffer of an incoming packet, or null when memory is short.
	 */
	final byte[] allocate(int size) {
		if (size > this.memory && refreshMemoryEstimate() < size)
			return null;
		this.memory -= size;
		return new byte[size];
	}

	/**
	 * The command types that no element handles: 1 exits, 6 opens a URL and exits when its flag says so.
	 */
	final void handleEvent(byte type, PacketBuffer data) {
		switch (type) {
		case 1:
			exit();
			break;
		case 6:
			String url = data.readString();
			boolean leave = data.readBoolean();
			try {
				leave |= this.midlet.platformRequest(url);
			} catch (ConnectionNotFoundException e) {
				logException((short) 125, url, e);
			}
			if (leave)
				exit();
			break;
		default:
			logTimed((short) 4, (short) 126, null, type);
		}
	}

	private void exit() {
		this.channel.sendClose();
		this.channel.disconnect();
		this.dispatcher.stop();
		flushRepeatedLog();
		this.midlet.notifyDestroyed();
	}

	public final void onMessage(int id, PacketBuffer packet) {
		NetworkListener listener = (NetworkListener) this.listeners.get(id);
		if (listener != null) {
			listener.onPacket(id, packet);
			return;
		}
		switch (id) {
		case 1:
			// the answer to the greeting: the session, and the client id to keep
			this.sessionId = packet.readLong();
			this.settings.setLong(3, packet.readLong());
			this.retries = 0;
			this.channel.sessionOpened();
			break;
		case 2:
			int screen = packet.readInt();
			this.screens.showWidgetById(screen, packet.readByte());
			break;
		case 4:
			this.screens.dismissTop(packet.readInt());
			break;
		case 5:
			String message = packet.readString();
			String help = packet.readString();
			this.screens.showInfo(message, help.length() == 0 ? null : help);
			break;
		case 6:
			String url = packet.readString();
			short downloadKey = packet.readShort();
			this.screens.showUpgradePrompt(url, downloadKey, packet.readShort());
			break;
		case 28:
			// the HTTP channel's control packet, handled by HttpPoller
			break;
		default:
			logTimed((short) 2, (short) 127, null, id);
		}
	}

	public final void onConnecting() {
		this.screens.showLoadingIfTop("Connecting", true);
	}

	public final void onReady() {
		sendGreeting();
	}

	public final void onDisconnected() {
		this.screens.showLoading("Connecting", true);
	}

	/**
	 * Access to the network was refused.
	 */
	public final void onClosed() {
		this.screens.showInfo("Network access refused", null);
	}

	/**
	 * Reconnects through ReconnectTask after a pause; after MAX_RETRIES failures in a row the user is told.
	 */
	public final void onRetry(boolean nothingPending) {
		if (this.reconnect != null)
			return;
		if (++this.retries > MAX_RETRIES) {
			this.screens.showInfo("The server can't be reached", null);
			return;
		}
		logMessage((short) 3, (short) 128, nothingPending ? "reconnect" : "reconnect, packets pending");
		this.reconnect = new ReconnectTask(this);
		this.reconnectTimer = this.dispatcher.schedule(this, 3000L);
	}

	public final void onTimeout(int id) {
		if (id == this.reconnectTimer && this.reconnect != null) {
			ReconnectTask task = this.reconnect;
			this.reconnect = null;
			task.run();
		}
	}

	/**
	 * The server does not know the session: greet it again.
	 */
	public final void onResume() {
		sendGreeting();
	}

	/**
	 * A request is about to go out: re-arm the channel's watchdog.
	 */
	public final void onTimer() {
		this.channel.rearmTimeout();
	}

	public final void onPingReply() {
		logCode((short) 5, (short) 129);
	}

	/**
	 * The canvas was hidden: a held key will not be released to it, so stop its repeat.
	 */
	public final void onCanvasHidden() {
		this.dispatcher.releaseHeldKey();
	}

	public final int getMaxLevel() {
		return this.level;
	}

	public final int getLevel() {
		return this.level;
	}

	public final void logTimed(short level, short tag, String text, long value) {
		log(level, tag, (text == null ? "" : text + " ") + value);
	}

	public final void logMessage(short level, short tag, String text) {
		log(level, tag, text);
	}

	public final void logCode(short level, short tag) {
		log(level, tag, null);
	}

	public final void logException(short tag, String text, Throwable cause) {
		log(1, tag, (text == null ? "" : text + " ") + cause);
	}

	/**
	 * Prints a message of this level or a lower one; the same message again is only counted.
	 */
	private synchronized void log(int messageLevel, int tag, String text) {
		if (messageLevel > this.level)
			return;
		String line = messageLevel + "/" + tag + (text == null ? "" : " " + text);
		if (line.equals(this.lastLine)) {
			this.repeats++;
			return;
		}
		flushRepeatedLog();
		this.lastLine = line;
		System.out.println(line);
	}

	/**
	 * Writes the count of the folded repeats of the last message.
	 */
	public final synchronized void flushRepeatedLog() {
		if (this.repeats > 0)
			System.out.println("(repeated " + this.repeats + " times)");
		this.repeats = 0;
	}
}
