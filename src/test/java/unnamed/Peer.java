package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: the server end of the client's socket channel, played by the test, and the builders of the
 * screens it sends.
 */
final class Peer {
	final ServerSocket server;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	/** the last sequence number sent */
	int sent = 0;
	/** the last client sequence number taken in order: the acknowledgement */
	int received = 0;

	Peer() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
	}

	int port() {
		return server.getLocalPort();
	}

	void accept() throws IOException {
		socket = server.accept();
		socket.setSoTimeout(20000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Starts a MIDlet against this peer over the socket and answers its greeting (session 1, client id 2).
	 */
	com.brileza.client.ClientMain greeted() throws Exception {
		com.brileza.client.ClientMain midlet = Emulator.start(port(), "socket");
		accept();
		expect(1);
		send(1, longs(1L, 2L));
		return midlet;
	}

	/**
	 * Shows a screen that the client has not cached: it asks for it, and gets it.
	 */
	void show(int id, PacketBuffer screen) throws IOException {
		send(2, show(id));
		expect(3);
		send(11, screen);
	}

	void drop() throws IOException {
		socket.close();
	}

	/**
	 * One client packet, read past its header.
	 */
	static final class Packet {
		int command, seq, ack;
		long clientId, session;
		PacketBuffer body;
	}

	static Packet parse(byte[] data) {
		Packet p = new Packet();
		p.body = new PacketBuffer(data);
		p.command = p.body.readByte();
		if (p.command == 1) {
			p.body.readInt();
			p.clientId = p.body.readLong();
			p.session = p.body.readLong();
			p.body.readInt();
			p.body.readShort();
			p.body.readLong();
		} else {
			p.session = p.body.readLong();
		}
		int sq = p.body.readInt();
		p.seq = sq & 0xFFFF;
		p.ack = sq >>> 16;
		return p;
	}

	Packet read() throws IOException {
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		Packet p = parse(data);
		if (p.seq == received + 1)
			received = p.seq;
		return p;
	}

	/**
	 * Reads until a packet with this command comes.
	 */
	Packet expect(int command) throws IOException {
		Packet p;
		while ((p = read()).command != command)
			;
		return p;
	}

	void send(int command, PacketBuffer payload) throws IOException {
		write(command, ++sent, payload);
	}

	void write(int command, int seq, PacketBuffer payload) throws IOException {
		byte[] body = payload == null ? new byte[0] : payload.remainingBytes();
		out.writeShort(5 + body.length);
		out.writeByte(command);
		out.writeInt(received << 16 | seq);
		out.write(body);
		out.flush();
	}

	/** Element.readFields: flags 0x1 focusable, 0x10 image, 0x100 key */
	static void element(PacketBuffer b, int y, int w, int h, int flags, int image, int key, int tag) {
		b.putShort((short) 0);
		b.putShort((short) y);
		b.putShort((short) w);
		b.putShort((short) h);
		b.putShort((short) flags);
		if ((flags & 0x10) != 0)
			b.putInt(image);
		if ((flags & 0x100) != 0)
			b.putShort((short) key);
		b.putShort((short) tag);
	}

	/** TextElement.readFields after the element: colour 2, font 1, left aligned */
	static void text(PacketBuffer b, String text) {
		b.putByte((byte) 2);
		b.putByte((byte) 1);
		b.putByte((byte) 0);
		b.putByte((byte) 0);
		b.putShort((short) 0);
		b.putByte((byte) 0);
		b.putString(text);
	}

	/** A TextElement; flags 0x101 make it focusable, with this key and tag */
	static void label(PacketBuffer b, int y, int flags, int key, int tag, String text) {
		b.putByte((byte) 1);
		element(b, y, 176, 20, flags, 0, key, tag);
		text(b, text);
	}

	/** A focusable Container of 176x220 that scrolls by up to 20 pixels a step around count children */
	static void container(PacketBuffer b, int count, PacketBuffer children) {
		b.putByte((byte) 2);
		element(b, 0, 176, 220, 0x1, 0, 0, 0);
		body(b, count, children);
	}

	/** Container.readFields after the element: scroll step 20, no bands, then the children */
	private static void body(PacketBuffer b, int count, PacketBuffer children) {
		b.putShort((short) 20);
		b.putByte((byte) 1);
		b.putByte((byte) 0);
		b.putShort((short) count);
		children.flip();
		b.putBuffer(children);
	}

	/**
	 * A TextItem: focusable, with this key; editable fields get '#' as their delete key.
	 */
	static void field(PacketBuffer b, int y, int key, int item, int flags2, int maxLength, int max, int min) {
		b.putByte((byte) 3);
		element(b, y, 176, 20, 0x101, 0, key, 0);
		text(b, "");
		b.putByte((byte) item);
		b.putShort((short) flags2);
		if ((flags2 & 2) == 0) {
			if ((flags2 & 8) != 0) {
				b.putByte((byte) '#');
				b.putString("Clear");
			}
			b.putShort((short) maxLength);
		}
		if ((flags2 & 0x40) != 0) {
			b.putShort((short) max);
			b.putShort((short) min);
		}
	}

	static PacketBuffer screen(int id, int flags, int count, PacketBuffer children, int[] keys, byte[][] commands) {
		return screen(id, flags, count, children, keys, new int[0], commands);
	}

	/**
	 * Message 11 (flags 8: keep it cached; 0x100: header bit 1, a screen pushed over the one below; 0x400: header
	 * bit 4, the screens below stay visible under it) with a screen of
	 * 176x220 around the given children (count of them), keys bound by the condition
	 * table {key, command id, ...} and the repeat table (the dependent one) to the commands {id, type, data...};
	 * soft key i runs command 60 + i.
	 */
	static PacketBuffer screen(int id, int flags, int count, PacketBuffer children, int[] keys, int[] repeats,
			byte[][] commands, String... softKeys) {
		PacketBuffer b = new PacketBuffer();
		b.putInt(id);
		b.putByte((byte) 0);
		b.putBoolean(false);
		b.putInt(flags & 0xFF);
		element(b, 0, 176, 220, 0, 0, 0, 0);
		body(b, count, children);
		b.putByte((byte) (flags >> 8));
		b.putShort((short) 0);
		b.putShort((short) (keys.length / 2));
		for (int i = 0; i < keys.length; i++)
			b.putShort((short) keys[i]);
		b.putShort((short) (repeats.length / 2));
		for (int i = 0; i < repeats.length; i++)
			b.putShort((short) repeats[i]);
		b.putByte((byte) commands.length);
		for (int i = 0; i < commands.length; i++)
			b.putBytes(commands[i], 0, commands[i].length);
		b.putShort((short) softKeys.length);
		for (int i = 0; i < softKeys.length; i++) {
			b.putShort((short) (60 + i));
			b.putByte((byte) 0);
			b.putString(softKeys[i]);
		}
		b.flip();
		return b;
	}

	/** A command of a screen's table: its id, its type (one with fixed-length data) and the data as ints */
	static byte[] command(int id, int type, int... data) {
		PacketBuffer b = new PacketBuffer();
		b.putShort((short) id);
		b.putByte((byte) type);
		for (int i = 0; i < data.length; i++)
			b.putInt(data[i]);
		b.flip();
		return b.remainingBytes();
	}

	/** A command whose type takes length-prefixed data */
	static byte[] command(int id, int type, PacketBuffer data) {
		data.flip();
		PacketBuffer b = new PacketBuffer();
		b.putShort((short) id);
		b.putByte((byte) type);
		b.putByte((byte) data.remaining());
		b.putBuffer(data);
		b.flip();
		return b.remainingBytes();
	}

	static PacketBuffer longs(long a, long b) {
		PacketBuffer p = new PacketBuffer();
		p.putLong(a);
		p.putLong(b);
		p.flip();
		return p;
	}

	/** Message 2: show this screen, no transition */
	static PacketBuffer show(int id) {
		PacketBuffer p = new PacketBuffer();
		p.putInt(id);
		p.putByte((byte) 0);
		p.flip();
		return p;
	}

	static PacketBuffer ints(int... values) {
		PacketBuffer b = new PacketBuffer();
		for (int i = 0; i < values.length; i++)
			b.putInt(values[i]);
		b.flip();
		return b;
	}
}
