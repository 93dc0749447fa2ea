package unnamed;

/**
 * Numbers outgoing packets and keeps them for resending until they are acknowledged, and hands incoming packets to
 * the listener in the order of their sequence numbers.
 */
public abstract class StreamBuffer implements Channel {

	private static final int SEQUENCE_INITIAL = 0, SEQUENCE_MAX = 62_000, KEEPALIVE = 39, UPDATE = 32;
	private static final int ACK_IGNORED = 0x0000FFFF;

	protected final Logger input;
	protected final ClientSession output;
	protected final Object waitLock = new Object();
	protected final Object queueLock = new Object();
	protected final ClientSession peer;

	/**
	 * The connection listener.
	 */
	private final ConnectionListener sink;

	/**
	 * Set when an update packet is to be sent on the next poll.
	 */
	private boolean focused = false;

	/**
	 * Incoming packets that wait for their predecessors, by distance from the expected sequence number.
	 */
	private final PacketBuffer[] pending = new PacketBuffer[20];
	private final int[] positions = new int[20];
	private int sequence = SEQUENCE_INITIAL;
	private boolean ended = false;
	private final Object seqLock = new Object();
	private int sequence2 = 1;
	private final ObjectList queue = new ObjectList();
	private final IntList offsets = new IntList();
	private int head = -1;
	private boolean needsFlush = false;
	private int pending2 = 0;

	protected StreamBuffer(Logger input, ClientSession output, ClientSession peer, ConnectionListener sink) {
		this.input = input;
		this.output = output;
		this.peer = peer;
		this.sink = sink;
	}

	/**
	 * Drops the queued packets that the peer has acknowledged up to the given sequence number.
	 */
	private void onTimeout(int key) {
		boolean parsing;
		synchronized (queueLock) {
			parsing = head >= 0;
			while (!queue.isEmpty() && (offsets.get(0) <= key && offsets.get(0) + SEQUENCE_MAX / 31 >= key
				  || offsets.get(0) >= key + SEQUENCE_MAX / 31)) {
				queue.removeAt(0);
				offsets.removeAt(0);
				head--;
			}
			if (parsing && !queue.isEmpty() && head < 0) {
				head = Math.max(head, 0);
			}
		}
	}

	@Override
	public final void send(PacketBuffer packet, byte cmd) {
		if (isWritable() || peer.isCloseRequested()) {
			packet.flip();
			enqueue(packet, cmd);
		}
	}

	@Override
	@SuppressWarnings("squid:S2445")
	public final void close() {
		synchronized (queueLock) {
			focused = needsFlush = false;
			queue.clear();
			offsets.clear();
			head = -1;
			for (int i = 0; i < 20; i++) {
				pending[i] = null;
			}
			pending2 = 0;
			synchronized (seqLock) {
				sequence2 = 1;
				sequence = SEQUENCE_INITIAL;
			}
		}
	}

	@Override
	public final void signal(boolean read) {
		synchronized (queueLock) {
			if (read) {
				needsFlush = true;
			}
			if (!queue.isEmpty()) {
				head = 0;
			}
			queueLock.notifyAll();
		}
	}

	protected abstract boolean isWritable();

	protected abstract long getTimeout();

	/**
	 * Requests an update packet on the next poll.
	 */
	protected final void requestFlush() {
		synchronized (queueLock) {
			focused = true;
		}
	}

	protected final PacketBuffer poll(int buf) {
		synchronized (queueLock) {
			if (needsFlush) {
				PacketBuffer b;
				if ((b = createPacket((byte) KEEPALIVE)).remaining() > buf) {
					return null;
				}
				needsFlush = false;
				return b;
			}
			if (head < 0) {
				if (focused) {
					PacketBuffer b = createPacket((byte) UPDATE);
					focused = false;
					return b;
				}
				return null;
			}
			focused = false;
			PacketBuffer b;
			if ((b = (PacketBuffer) queue.get(head)).remaining() > buf) {
				return null;
			}
			if (offsets.get(head) == 0) {
				queue.removeAt(head);
				offsets.removeAt(head);
			} else {
				head++;
			}
			if (queue.size() <= head) {
				head = -1;
			}
			return b;
		}
	}

	protected final boolean isIdle() {
		synchronized (queueLock) {
			return head < 0 && !focused && !needsFlush;
		}
	}

	protected final boolean hasPending() {
		synchronized (queueLock) {
			return head >= 0;
		}
	}

	protected final void enqueue(PacketBuffer buf, byte cmd) {
		int key = stamp(buf, cmd);
		boolean found = cmd == 10;
		synchronized (queueLock) {
			if (ended) {
				return;
			}
			ended = found;
			if (queue.size() >= 100) {
				onTimeout(offsets.get(0));
			}
			queue.add(buf);
			offsets.add(key);
			if (head < 0) {
				head = queue.size() - 1;
				queueLock.notify();
			}
		}
	}

	protected final void awaitData() {
		synchronized (waitLock) {
			boolean token;
			synchronized (queueLock) {
				token = queue.isEmpty();
			}
			if (!token) {
				try {
					waitLock.wait(getTimeout());
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	final void onPacket(PacketBuffer in) {
		boolean atEnd;
		byte command = in.readByte();
		if (atEnd = insertOrdered(command, in.readInt(), in)) {
			sink.onMessage(command, in);
			return;
		}
		int n = 0;
		PacketBuffer b;
		while (n < pending.length && (b = pending[n]) != null) {
			pending2 -= b.getCapacity();
			sink.onMessage(positions[n++], b);
		}
		synchronized (seqLock) {
			if (n != 0) {
				System.arraycopy(pending, n, pending, 0, pending.length - n);
				System.arraycopy(positions, n, positions, 0, positions.length - n);
				for (int i = pending.length - n, to = pending.length; i < to; i++) {
					pending[i] = null;
				}
				sequence += n;
			}
			if (sequence >= SEQUENCE_MAX) {
				sequence -= SEQUENCE_MAX - 1;
			}
		}
	}

	private PacketBuffer createPacket(byte cmd) {
		PacketBuffer buf = new PacketBuffer(40);
		peer.writeHeader(cmd, buf);
		buf.flip();
		stamp(buf, cmd);
		return buf;
	}

	private int nextSequence(boolean consume) {
		synchronized (seqLock) {
			int sq;
			if (consume) {
				if (sequence2 >= SEQUENCE_MAX) {
					sequence2 = 1;
				}
				sq = sequence2++;
			} else {
				sq = 0;
			}
			return sequence << 16 & ~0x0000FFFF | sq;
		}
	}

	/**
	 * Writes the length and the sequence number into the packet header and returns the sequence number.
	 */
	private int stamp(PacketBuffer buf, byte cmd) {
		short length = (short) (buf.remaining() - 2);
		int offset = buf.getPosition();
		buf.putShort(length);
		boolean focus = cmd != KEEPALIVE && cmd != UPDATE;
		if (cmd == 1) {
			buf.readByte();
			buf.readInt();
			buf.readLong();
			buf.readLong();
			buf.readInt();
			buf.readShort();
			buf.readLong();
		} else {
			buf.readByte();
			buf.readLong();
		}
		int sq = nextSequence(focus);
		buf.putInt(sq);
		buf.setPosition(offset);
		return sq & ACK_IGNORED;
	}

	/**
	 * Returns true if the packet carries no sequence number and can be handed on directly; otherwise stores it
	 * at its place among the pending packets.
	 */
	private boolean insertOrdered(int command, int sq, PacketBuffer buf) {
		int seq = sq & ACK_IGNORED;
		int ack = sq >> 16 & ACK_IGNORED;
		onTimeout(ack);
		boolean over;
		synchronized (seqLock) {
			int slot, next = sequence == SEQUENCE_MAX - 1 ? 1 : sequence + 1;
			if (seq == 0) {
				return true;
			}
			if (next == seq) {
				pending[0] = buf;
				positions[0] = command;
				pending2 += buf.getCapacity();
				return false;
			} else {
				slot = seq >= next ? seq - next
					  : next - seq > SEQUENCE_MAX / 31 ? SEQUENCE_MAX - 1 - next + seq
					  : -1;
			}
			over = slot >= pending.length || pending2 + buf.getCapacity() > 70_000;
			if (!over) {
				if (slot >= 0 && pending[slot] == null) {
					pending[slot] = buf;
					positions[slot] = command;
					pending2 += buf.getCapacity();
				}
			}
		}
		// asks for a resend outside seqLock: signal takes queueLock, which poll and close hold while taking seqLock
		if (over)
			signal(true);
		return false;
	}
}
