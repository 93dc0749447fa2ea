/*
 * Reads packets, each a short length then that many bytes, from a stream on its own thread and
 * hands each to the owning connection until the connection closes or stops naming this thread as
 * its reader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

final class ReaderThread extends Thread {

  private final DataInputStream stream;
  private final Connection owner;


  public ReaderThread(Connection connection, DataInputStream dataInputStream) {
    this.owner = connection;
    this.stream = dataInputStream;
  }

  public final void run() {
    Thread thread = Thread.currentThread();
    try {
      while (owner.reader == thread && owner.isOpen()) {
        short length;
        // A length above 15000 ends the loop through the IOException path.
        if ((length = stream.readShort()) > 15000) {
          throw new IOException("MTL:" + length);
        }
        byte[] data;
        if ((data = owner.session.allocate(length)) == null) {
          throw new IOException("E204");
        }
        stream.readFully(data);
        try {
          PacketBuffer buf = new PacketBuffer(data);
          owner.onPacket(buf);
        } catch (Throwable e) {
          owner.logger.logException((short) 42, Integer.toString(data[0]), e);
          owner.disconnect(true);
        }
      }
    } catch (Exception e) {
      // Read failures are reported only while this thread is still the current reader of an open
      // connection.
      if (owner.reader == thread && owner.isOpen()) {
        Connection.onReadFailure(owner);
        String s = e instanceof InterruptedIOException ? "INTERRUPTED" : "";
        owner.logger.logMessage((short) 4, (short) 43,
            e + ": " + e.getMessage() + s);
      }
    } catch (Throwable e) {
      // do nothing
    }
    try {
      stream.close();
    } catch (IOException e) {
      // do nothing
    }
  }
}
