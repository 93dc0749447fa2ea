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
      while(this.pipe.writer == this.writer && this.pipe.isOpen()) {
         synchronized(this.pipe.queueLock) {
            if (this.pipe.isIdle()) {
               try {
                  this.pipe.queueLock.wait();
               } catch (InterruptedException e) {
               }
            }
         }

         if (this.pipe.writer != this.writer || !this.pipe.isOpen() || this.pipe.isIdle()) {
            continue;
         }

         PacketBuffer packet;
         while((packet = this.pipe.poll(Integer.MAX_VALUE)) != null) {
            try {
               this.out.write(packet.getData(), packet.getPosition(), packet.remaining());
               this.out.flush();
            } catch (IOException e) {
               if (this.pipe.writer == this.writer && this.pipe.isOpen()) {
                  Connection.abortWrite(this.pipe);
                  String reason = e instanceof InterruptedIOException ? "INTERRUPTED" : "";
                  this.pipe.logger.logException((short)65, reason, e);
               }
               continue outer;
            } catch (Throwable t) {
               continue outer;
            }
         }

         synchronized(this.pipe.waitLock) {
            this.pipe.waitLock.notifyAll();
         }
      }

      try {
         this.out.close();
      } catch (IOException e) {
      }

   }
}
