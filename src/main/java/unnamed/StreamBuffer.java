/*
 * Stamps each outgoing packet with a send number in the low 16 bits of its sequence field and the
 * current receive sequence, as an acknowledgement, in the high 16 bits. Numbered packets stay in a
 * queue that poll walks through by sendIndex until an incoming acknowledgement drops them.
 * Incoming numbered packets are parked in the pending array by their distance from the next
 * expected number, and onPacket hands the run starting at slot 0 to the listener. queueLock guards
 * the queue and flags, seqLock guards the counters, and close takes seqLock inside queueLock.
 */
package unnamed;

/**
 * Numbers outgoing packets and keeps them for resending until they are acknowledged, and hands incoming packets to
 * the listener in the order of their sequence numbers.
 */
public abstract class StreamBuffer implements Channel {

	/**
	 * Send numbers run from 1 to 61999 and then wrap to 1; SEQUENCE_MAX / 31, which is 2000, is
	 * the window used to tell wrapped numbers from old ones.
	 */
	private static final int SEQUENCE_INITIAL = 0, SEQUENCE_MAX = 62_000, KEEPALIVE = 39, UPDATE = 32;
	private static final int SEQUENCE_MASK = 0x0000FFFF;

	protected final Logger logger;
	protected final ClientSession session;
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
	private boolean updateRequested = false;

	/**
	 * Incoming packets that wait for their predecessors, by distance from the expected sequence number.
	 */
	private final PacketBuffer[] pending = new PacketBuffer[20];
	private final int[] pendingCommands = new int[20];
	private int sequence = SEQUENCE_INITIAL;
	private boolean closeQueued = false;
	private final Object seqLock = new Object();
	private int sendSequence = 1;
	private final ObjectList queue = new ObjectList();
	private final IntList queuedSequences = new IntList();
	private int sendIndex = -1;
	private boolean keepAliveRequested = false;
	private int pendingBytes = 0;

	protected StreamBuffer(Logger logger, ClientSession session, ClientSession peer, ConnectionListener sink) {
		this.logger = logger;
		this.session = session;
		this.peer = peer;
		this.sink = sink;
	}

	/**
	 * Drops the queued packets that the peer has acknowledged up to the given sequence number.
	 */
	private void dropAcknowledged(int key) {
		boolean parsing;
		synchronized (queueLock) {
			parsing = sendIndex >= 0;
			// A head entry counts as acknowledged if it is at most key and within 2000 of it, or
			// at least 2000 above key because the numbers have wrapped; with key 10, heads 5 and
			// 61990 are dropped and head 15 stops the loop.
			while (!queue.isEmpty() && (queuedSequences.get(0) <= key && queuedSequences.get(0) + SEQUENCE_MAX / 31 >= key
				  || queuedSequences.get(0) >= key + SEQUENCE_MAX / 31)) {
				queue.removeAt(0);
				queuedSequences.removeAt(0);
				// Keeps sendIndex on the same packet after the head is removed.
				sendIndex--;
			}
			// If sending was under way and the cursor fell below the head, sending restarts at the
			// head.
			if (parsing && !queue.isEmpty() && sendIndex < 0) {
				sendIndex = Math.max(sendIndex, 0);
			}
		}
	}

	@Override
	public final void send(PacketBuffer packet, byte cmd) {
		if (isWritable() || peer.isReconnectPending()) {
			// Flips the buffer so that stamp reads the header from its start.
			packet.flip();
			enqueue(packet, cmd);
		}
	}

	@Override
	@SuppressWarnings("squid:S2445")
	public final void close() {
		synchronized (queueLock) {
			updateRequested = keepAliveRequested = false;
			queue.clear();
			queuedSequences.clear();
			sendIndex = -1;
			for (int i = 0; i < 20; i++) {
				pending[i] = null;
			}
			pendingBytes = 0;
			synchronized (seqLock) {
				sendSequence = 1;
				sequence = SEQUENCE_INITIAL;
			}
		}
	}

	@Override
	public final void signal(boolean keepAlive) {
		synchronized (queueLock) {
			if (keepAlive) {
				keepAliveRequested = true;
			}
			if (!queue.isEmpty()) {
				// Rewinds to the head so every unacknowledged packet is sent again.
				sendIndex = 0;
			}
			queueLock.notifyAll();
		}
	}

	protected abstract boolean isWritable();

	protected abstract long getTimeout();

	/**
	 * Requests an update packet on the next poll.
	 */
	protected final void requestUpdate() {
		synchronized (queueLock) {
			updateRequested = true;
		}
	}

	protected final PacketBuffer poll(int maxBytes) {
		synchronized (queueLock) {
			// A keepalive goes before anything else; if it does not fit in maxBytes, null is
			// returned and the request stays set.
			if (keepAliveRequested) {
				PacketBuffer b;
				if ((b = createPacket((byte) KEEPALIVE)).remaining() > maxBytes) {
					return null;
				}
				keepAliveRequested = false;
				return b;
			}
			if (sendIndex < 0) {
				if (updateRequested) {
					PacketBuffer b = createPacket((byte) UPDATE);
					updateRequested = false;
					return b;
				}
				return null;
			}
			updateRequested = false;
			PacketBuffer b;
			if ((b = (PacketBuffer) queue.get(sendIndex)).remaining() > maxBytes) {
				return null;
			}
			// Entries with send number 0 are never acknowledged, so they are removed once sent;
			// numbered ones stay for resending.
			if (queuedSequences.get(sendIndex) == 0) {
				queue.removeAt(sendIndex);
				queuedSequences.removeAt(sendIndex);
			} else {
				sendIndex++;
			}
			// Running past the end sets -1, meaning nothing is left to send.
			if (queue.size() <= sendIndex) {
				sendIndex = -1;
			}
			return b;
		}
	}

	protected final boolean isIdle() {
		synchronized (queueLock) {
			return sendIndex < 0 && !updateRequested && !keepAliveRequested;
		}
	}

	protected final boolean hasPending() {
		synchronized (queueLock) {
			return sendIndex >= 0;
		}
	}

	protected final void enqueue(PacketBuffer buf, byte cmd) {
		int key = stamp(buf, cmd);
		boolean found = cmd == 10;
		synchronized (queueLock) {
			if (closeQueued) {
				return;
			}
			// Once command 10 is queued, every later enqueue is ignored.
			closeQueued = found;
			if (queue.size() >= 100) {
				// The head meets its own key, so at least one entry is dropped to bound the queue.
				dropAcknowledged(queuedSequences.get(0));
			}
			queue.add(buf);
			queuedSequences.add(key);
			// Starts sending at the new entry when nothing was being sent, and wakes one thread
			// waiting on queueLock.
			if (sendIndex < 0) {
				sendIndex = queue.size() - 1;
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
			// Waits up to getTimeout() only while the queue holds packets; with an empty queue it
			// returns at once.
			if (!token) {
				try {
					waitLock.wait(getTimeout());
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	final void onPacket(PacketBuffer in) {
				byte command = in.readByte();
		// The int holds the sender's number in its low half and the peer's acknowledgement in its
		// high half.
		if (insertOrdered(command, in.readInt(), in)) {
			sink.onMessage(command, in);
			return;
		}
		// Delivers consecutive pending packets from slot 0; with sequence 4 and packets 5 and 6 in
		// slots 0 and 1, both go out, the rest shift down two slots and sequence becomes 6.
		int n = 0;
		PacketBuffer b;
		while (n < pending.length && (b = pending[n]) != null) {
			pendingBytes -= b.getCapacity();
			sink.onMessage(pendingCommands[n++], b);
		}
		synchronized (seqLock) {
			if (n != 0) {
				System.arraycopy(pending, n, pending, 0, pending.length - n);
				System.arraycopy(pendingCommands, n, pendingCommands, 0, pendingCommands.length - n);
				for (int i = pending.length - n, to = pending.length; i < to; i++) {
					pending[i] = null;
				}
				sequence += n;
			}
			// Wraps the receive sequence; 62000 becomes 1.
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
				if (sendSequence >= SEQUENCE_MAX) {
					sendSequence = 1;
				}
				sq = sendSequence++;
			} else {
				sq = 0;
			}
			// Puts the receive sequence in the high half as the acknowledgement.
			return sequence << 16 & ~SEQUENCE_MASK | sq;
		}
	}

	/**
	 * Writes the length and the sequence number into the packet header and returns the sequence number.
	 */
	private int stamp(PacketBuffer buf, byte cmd) {
		// The length excludes the two length bytes themselves.
		short length = (short) (buf.remaining() - 2);
		int offset = buf.getPosition();
		buf.putShort(length);
		boolean numbered = cmd != KEEPALIVE && cmd != UPDATE;
		// Reads past the header fields, which are longer for command 1, to reach the sequence int,
		// then restores the position so the packet is sent from its start.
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
		int sq = nextSequence(numbered);
		buf.putInt(sq);
		buf.setPosition(offset);
		return sq & SEQUENCE_MASK;
	}

	/**
	 * Returns true if the packet carries no sequence number and can be handed on directly; otherwise stores it
	 * at its place among the pending packets.
	 */
	private boolean insertOrdered(int command, int sq, PacketBuffer buf) {
		int seq = sq & SEQUENCE_MASK;
		int ack = sq >> 16 & SEQUENCE_MASK;
		dropAcknowledged(ack);
		boolean over;
		synchronized (seqLock) {
			int slot, next = sequence == SEQUENCE_MAX - 1 ? 1 : sequence + 1;
			if (seq == 0) {
				return true;
			}
			if (next == seq) {
				pending[0] = buf;
				pendingCommands[0] = command;
				pendingBytes += buf.getCapacity();
				return false;
			} else {
				// With next 10, seq 13 gets slot 3 and seq 5 gets -1, so it is dropped as old; seq
				// more than 2000 below next is treated as wrapped ahead.
				slot = seq >= next ? seq - next
					  : next - seq > SEQUENCE_MAX / 31 ? SEQUENCE_MAX - 1 - next + seq
					  : -1;
			}
			// Beyond 20 slots or 70000 buffered bytes the packet is not kept and a resend is
			// requested; a slot that is already filled keeps its packet.
			over = slot >= pending.length || pendingBytes + buf.getCapacity() > 70_000;
			if (!over) {
				if (slot >= 0 && pending[slot] == null) {
					pending[slot] = buf;
					pendingCommands[slot] = command;
					pendingBytes += buf.getCapacity();
				}
			}
		}
		// asks for a resend outside seqLock: signal takes queueLock, which poll and close hold while taking seqLock
		if (over)
			signal(true);
		return false;
	}
}
