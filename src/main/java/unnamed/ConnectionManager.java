/*
 * Opens HTTP and socket connections through the MIDP Connector and hands callers a small integer
 * id in place of the connection object; later calls pass that id back to read, write, set HTTP
 * fields or close. allocate reserves a slot under the lock before the connection exists. The open
 * methods store the connection in that slot on success and release it on the failures they catch.
 * isOpen looks only at the stored connection, so a slot that is reserved but not yet filled counts
 * as closed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Keeps a small table of open connections addressed by id
 */
public final class ConnectionManager
{
    /**
     * Used only by openSocket, to report why a socket failed to open.
     */
    private final Logger logger;

    /** Guards id allocation and release */
    private final Object lock = new Object();

    /** Which ids are taken */
    private final boolean[] inUse = new boolean[5];

    /** Registry of currently open connections */
    private final StreamConnection[] connections = new StreamConnection[5];

    public ConnectionManager(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * An id that isOpen rejects is ignored. The finally block releases the slot even when close
     * throws, because the return inside the catch does not skip it.
     */
    public final void close(int connId)
    {
        if(this.isOpen(connId))
            try
            {
                this.connections[connId].close();
            }
            catch (IOException e)
            {
                // errors on close are ignored
                return;
            }
            finally
            {
                this.release(connId);
            }
    }

    public final int getResponseCode(int connId) throws IOException
    {
        return this.getHttp(connId).getResponseCode();
    }

    /**
     * Clears both the stored connection and the reservation under the lock. It does not close
     * anything, so callers either close first or call it for a slot that never got a connection.
     */
    private void release(int connId)
    {
        synchronized (this.lock)
        {
            this.connections[connId] = null;
            this.inUse[connId] = false;
        }
    }

    /**
     * Reserves and returns the lowest free id, or -1 when all five are taken; for example, with
     * ids 0 and 1 in use it marks and returns 2. The firstFree test in the loop condition stops
     * the scan after the first hit, so only one slot is claimed per call.
     */
    private int allocate()
    {
        synchronized(this.lock)
        {
            int firstFree = -1;
            int count = this.inUse.length;
            for(int index=0; index < count && firstFree < 0; ++index)
                if (!this.inUse[index])
                {
                    this.inUse[index] = true;
                    firstFree = index;
                }

            return firstFree;
        }
    }

    public final long getLength(int connId) throws IOException
    {
        return this.getHttp(connId).getLength();
    }

    /**
     * Works for both HTTP and socket ids; an unknown or released id raises IOException rather than
     * reaching a null entry.
     */
    public final DataInputStream openInputStream(int connId) throws IOException
    {
        if(this.isOpen(connId))
            return this.connections[connId].openDataInputStream();
        else
            throw new IOException("CONN_MAN");
    }

    /**
     * The scheme and uri are joined with nothing in between, so scheme has to carry its own
     * separator. On IOException or SecurityException the reserved id is released before
     * rethrowing, so it can be reused.
     */
    public final int openHttp(String scheme, String uri) throws IOException
    {
        HttpConnection connection = null;

        int id = this.allocate();
        if (id < 0)
            throw new IOException("CONN_MAN");

        try
        {
            connection = (HttpConnection)Connector.open(scheme + uri, Connector.READ_WRITE);
            this.connections[id] = connection;
        }
        catch (IOException e)
        {
            this.release(id);
            throw e;
        }
        catch (SecurityException e)
        {
            this.release(id);
            throw e;
        }

        return id;
    }

    public final OutputStream openOutputStream(int connId) throws IOException
    {
        if(this.isOpen(connId))
            return this.connections[connId].openOutputStream();
        else
            throw new IOException("CONN_MAN");
    }

    public final int openSocket(String addr, int port, String deviceParams) throws IOException
    {
        StreamConnection stream;

        int id = this.allocate();
        if (id < 0)
            throw new IOException("CONN_MAN");

        // deviceParams is appended to the socket URL as is
        try
        {
        if((stream = (StreamConnection)Connector.open("socket://" + addr + ":" + port + deviceParams, Connector.READ_WRITE, true)) == null)
        {
            this.release(id);
            return -1;
        }

        this.connections[id] = stream;
        }
        catch (IllegalArgumentException iae)
        {
            this.release(id);
            this.logger.logMessage((short) 4, (short) 40, "IllegalArgumentException: " + iae.getMessage());
            throw iae;
        }
        catch(InterruptedIOException ee)
        {
            this.release(id);
            this.logger.logMessage((short) 4, (short) 40, "InterruptedIOException: " + ee.getMessage());
            throw ee;
        }
        catch(IOException ee)
        {
            this.release(id);
            this.logger.logMessage((short) 4, (short) 40, "IOException: " + ee.getMessage());
            throw ee;
        }
        catch(SecurityException e)
        {
            this.release(id);
            throw e;
        }

        return id;
    }

    /**
     * The bounds test keeps a bad id from indexing past the arrays: negative ids, ids of 5 or
     * more, and slots never filled or already released all read as closed.
     */
    private boolean isOpen(int connId)
    {
        if (connId < 0 || connId >= this.connections.length || this.connections[connId] == null)
        {
            return false;
        }

        return true;
    }

    public final void setPostMethod(int connId) throws IOException
    {
        this.getHttp(connId).setRequestMethod(HttpConnection.POST);
    }

    public final void setHeader(int connId, String key, String value) throws IOException
    {
        this.getHttp(connId).setRequestProperty(key, value);
    }

    /**
     * Throws the same CONN_MAN IOException for an unknown id and for an id holding a plain socket.
     * This keeps getResponseCode, getLength, setPostMethod and setHeader from casting a socket.
     */
    private HttpConnection getHttp(int connId) throws IOException
    {
        HttpConnection http = null;
        if(this.isOpen(connId) && this.connections[connId] instanceof HttpConnection)
            http = (HttpConnection)this.connections[connId];
        else throw new IOException("CONN_MAN");

        return http;
    }
}
