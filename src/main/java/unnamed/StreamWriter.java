package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class StreamWriter extends Thread {
   private final Connection pipe;
   private final OutputStream out;
   private Thread writer;

   public StreamWriter(Connection pipe, OutputStream out) {
      this.pipe = pipe;
      this.out = out;
   }

   public final void run() {
      this.writer = Thread.currentThread();

      outer:
      while(this.pipe.ioThread == this.writer && this.pipe.isRunning()) {
         synchronized(this.pipe.ioLock) {
            if (this.pipe.isPaused()) {
               try {
                  this.pipe.ioLock.wait();
               } catch (InterruptedException e) {
               }
            }
         }

         if (this.pipe.ioThread != this.writer || !this.pipe.isRunning() || this.pipe.isPaused()) {
            continue;
         }

         PacketBuffer packet;
         while((packet = this.pipe.pollPacket(Integer.MAX_VALUE)) != null) {
            try {
               this.out.write(packet.getData(), packet.getPosition(), packet.remaining());
               this.out.flush();
            } catch (IOException e) {
               if (this.pipe.ioThread == this.writer && this.pipe.isRunning()) {
                  Connection.abortWrite(this.pipe);
                  String reason = e instanceof InterruptedIOException ? "INTERRUPTED" : "";
                  this.pipe.logger.logException((short)65, reason, e);
               }
               continue outer;
            } catch (Throwable t) {
               continue outer;
            }
         }

         synchronized(this.pipe.writeLock) {
            this.pipe.writeLock.notifyAll();
         }
      }

      try {
         this.out.close();
      } catch (IOException e) {
      }

   }
}
