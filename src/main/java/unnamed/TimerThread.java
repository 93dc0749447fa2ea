package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class TimerThread extends Thread implements TimeoutListener {

    private int timerId;
    private final Connection owner;

    private TimerThread(Connection connection, byte marker) {
        owner = connection;
    }

    public final void schedule() {
        timerId = Connection.getTimer(owner).schedule(this, 10000L);
    }

    public final void run() {
        synchronized (owner.lock) {
            if (owner.connectThread != null)
                return;
            owner.connectThread = this;
            timerId = Connection.getTimer(owner).schedule(this, 40000L);
        }
        int sockethandle = -1;
        boolean retry = false;
        int tries = 0;
        do {
            tries++;
            retry = false;
            try {
                sockethandle = connect();
            } catch (Exception ex) {
                if (tries < 2) {
                    retry = true;
                } else {
                    owner.logger.logMessage((short) 4, (short) 40,
                            (new StringBuffer()).append("Exception: ").append(ex.getMessage()).toString());
                    synchronized (owner.lock) {
                        if (owner.connectThread == this && owner.getState() == 1)
                            Connection.getCallback(owner).onRetry(!owner.isClosed());
                    }
                }
            }
        } while (retry);
        synchronized (owner.lock) {
            if (owner.getState() == 1 && owner.connectThread == this) {
                if (sockethandle != -1) {
                    Connection.setSocket(owner, sockethandle);
                    DataInputStream netIn = null;
                    OutputStream netOut = null;
                    try {
                        netIn = Connection.getTransport(owner).openInputStream(Connection.getSocket(owner));
                        netOut = Connection.getTransport(owner).openOutputStream(Connection.getSocket(owner));
                        owner.reader = new ReaderThread(owner, netIn);
                        owner.writer = new StreamWriter(owner, netOut);
                        Connection.setState(owner, 2);
                        owner.reader.start();
                        owner.writer.start();
                    } catch (IOException ioException) {
                        if (netIn != null) {
                            try {
                                netIn.close();
                            } catch (IOException closeException) {
                            }
                        }
                        owner.logger.logException((short) 41, null, ioException);
                        Connection.setState(owner, 0);
                        Connection.getCallback(owner).onRetry(!owner.isClosed());
                    }
                } else {
                    Connection.setState(owner, 0);
                }
                owner.connectThread = null;
            }
        }
    }

    public final void onTimeout(int i) {
        synchronized (owner.lock) {
            if (owner.connectThread == this && i == timerId) {
                Connection.setState(owner, 0);
                Connection.getCallback(owner).onRetry(!owner.isClosed());
                owner.connectThread = null;
            }
        }
    }

    private int connect() throws IOException {
        Connection.getCallback(owner).onConnecting();
        int sockethandle = -1;
        try {
            sockethandle = Connection.getTransport(owner).openSocket(Connection.getHost(owner), Connection.getPort(owner), Connection.getMode(owner));
        } catch (SecurityException ex) {
            owner.logger.logMessage((short) 4, (short) 40,
                    (new StringBuffer()).append("SecurityException: ").append(ex.getMessage()).toString());
            if (Connection.canPrompt(owner))
                Connection.getCallback(owner).onClosed();
            else if (owner.getState() == 1)
                Connection.getCallback(owner).onRetry(false);
        }
        return sockethandle;
    }

    static int resetTimerId(TimerThread timer, int value) {
        timer.timerId = -1;
        return -1;
    }

    TimerThread(Connection connection) {
        this(connection, (byte) 0);
    }
}
