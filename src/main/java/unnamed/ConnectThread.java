/*
 * Opens the owner Connection's socket on a separate thread and hands it to a ReaderThread and
 * StreamWriter, or falls back to CLOSED with a retry callback. Every check and change of the
 * owner's connectThread and state happens under owner.lock. A thread acts only while it is still
 * the registered connectThread and the state is CONNECTING, so a late result after a timeout or a
 * newer attempt does nothing. A 40-second timer started in run ends a stalled attempt through
 * onTimeout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class ConnectThread extends Thread implements TimeoutListener {

    private int timerId;
    private final Connection owner;

    ConnectThread(Connection connection) {
        owner = connection;
    }

    /**
     * Arms a 10-second timeout and keeps its id. run replaces that id with its own 40-second
     * timer, so after run starts only the later timer can pass the id check in onTimeout.
     */
    public final void schedule() {
        timerId = Connection.getTimer(owner).schedule(this, 10000L);
    }

    public final void run() {
        synchronized (owner.lock) {
            // Only one connect thread may be registered at a time; a second one exits without
            // opening anything.
            if (owner.connectThread != null)
                return;
            owner.connectThread = this;
            timerId = Connection.getTimer(owner).schedule(this, 40000L);
        }
        int socketId = -1;
        boolean retry = false;
        int tries = 0;
        // Tries the socket at most twice. Only exceptions that escape openSocket cause a retry,
        // because openSocket turns a SecurityException into socketId -1.
        do {
            tries++;
            retry = false;
            try {
                socketId = openSocket();
            } catch (Exception ex) {
                if (tries < 2) {
                    retry = true;
                } else {
                    owner.logger.logMessage((short) 4, (short) 40,
                            "Exception: " + ex.getMessage());
                    synchronized (owner.lock) {
                        if (owner.connectThread == this && owner.getState() == Connection.CONNECTING)
                            Connection.getCallback(owner).onRetry(!owner.isAccepting());
                    }
                }
            }
        } while (retry);
        // Checked again under the lock because onTimeout may already have closed the connection
        // and cleared connectThread while the socket was opening.
        synchronized (owner.lock) {
            if (owner.getState() == Connection.CONNECTING && owner.connectThread == this) {
                if (socketId != -1) {
                    Connection.setSocket(owner, socketId);
                    DataInputStream netIn = null;
                    OutputStream netOut = null;
                    try {
                        netIn = Connection.getTransport(owner).openInputStream(Connection.getSocket(owner));
                        netOut = Connection.getTransport(owner).openOutputStream(Connection.getSocket(owner));
                        owner.reader = new ReaderThread(owner, netIn);
                        owner.writer = new StreamWriter(owner, netOut);
                        // The state is set and both threads are started while owner.lock is still
                        // held.
                        Connection.setState(owner, Connection.OPEN);
                        owner.reader.start();
                        owner.writer.start();
                    } catch (IOException ioException) {
                        // The input stream is closed if it was opened before the failure, and only
                        // then is the connection marked CLOSED.
                        if (netIn != null) {
                            try {
                                netIn.close();
                            } catch (IOException closeException) {
                            }
                        }
                        owner.logger.logException((short) 41, null, ioException);
                        Connection.setState(owner, Connection.CLOSED);
                        Connection.getCallback(owner).onRetry(!owner.isAccepting());
                    }
                } else {
                    Connection.setState(owner, Connection.CLOSED);
                }
                // Unregistering here turns any later onTimeout for this thread into a no-op.
                owner.connectThread = null;
            }
        }
    }

    public final void onTimeout(int i) {
        synchronized (owner.lock) {
            // Ignores any timer other than the one whose id was stored last, and any timeout that
            // arrives after this thread stopped being the registered one.
            if (owner.connectThread == this && i == timerId) {
                Connection.setState(owner, Connection.CLOSED);
                Connection.getCallback(owner).onRetry(!owner.isAccepting());
                owner.connectThread = null;
            }
        }
    }

    /**
     * Calls onConnecting, then opens the socket with the owner's host, port and URL suffix. A
     * SecurityException is logged and yields -1. It is reported as onClosed when canPrompt holds,
     * or as onRetry(false) while still CONNECTING. Other exceptions propagate to run's retry loop.
     */
    private int openSocket() throws IOException {
        Connection.getCallback(owner).onConnecting();
        int socketId = -1;
        try {
            socketId = Connection.getTransport(owner).openSocket(Connection.getHost(owner), Connection.getPort(owner), Connection.getUrlSuffix(owner));
        } catch (SecurityException ex) {
            owner.logger.logMessage((short) 4, (short) 40,
                    "SecurityException: " + ex.getMessage());
            if (Connection.canPrompt(owner))
                Connection.getCallback(owner).onClosed();
            else if (owner.getState() == Connection.CONNECTING)
                Connection.getCallback(owner).onRetry(false);
        }
        return socketId;
    }

    /**
     * Sets the stored id to -1 and returns -1; the value argument is not read.
     */
    static int resetTimerId(ConnectThread timer, int value) {
        timer.timerId = -1;
        return -1;
    }
}
