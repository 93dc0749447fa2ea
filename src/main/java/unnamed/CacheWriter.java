package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class CacheWriter extends Thread {
  private boolean running;
  private long writeStartTime;
  private long lastFlushTime;
  private final ServerConnection loader;

  private CacheWriter(ServerConnection loader, byte ignored) {
      this.loader = loader;
      this.running = true;
      this.writeStartTime = 0L;
      this.lastFlushTime = 0L;
  }

  public final boolean isWriteTimedOut(long timeout) {
      synchronized(this) {
         return this.writeStartTime != 0L && this.writeStartTime + timeout < System.currentTimeMillis();
      }
  }

  public final void run() {
      ObjectList chunks = new ObjectList();

      while(ServerConnection.isActiveState(this.loader) && this.running) {
         synchronized(this.loader.queueLock) {
            if(this.loader.isIdle()) {
               try {
                  if(ServerConnection.isSecondReaderDisabled(this.loader)) {
                     this.loader.queueLock.wait(ServerConnection.getPollDelay(this.loader));
                  } else if(ServerConnection.getPendingCount(this.loader) != 0 || !this.loader.notified) {
                     this.loader.queueLock.wait();
                  }
               } catch (InterruptedException interrupted) {
                  continue;
               }

               if(this.loader.notified && !ServerConnection.isEstablished(this.loader)) {
                  this.loader.requestUpdate();
               }
            }

            ServerConnection.incrementPendingCount(this.loader);
         }

         int total = 0;
         int notifyWaiters = 0;
         synchronized(ServerConnection.getWakeLock(this.loader)) {
            if(ServerConnection.isWaiting(this.loader)) {
               try {
                  Thread.sleep(Math.max(0L, ServerConnection.getDeadline(this.loader) - System.currentTimeMillis()));
                  ServerConnection.clearWaiting(this.loader, false);
               } catch (InterruptedException interrupted) {
                  continue;
               }
            }

            chunks.clear();
            for (PacketBuffer packet = this.loader.poll(65000); packet != null; packet = this.loader.poll(65000 - total)) {
               total += packet.remaining();
               chunks.add(packet);
            }

            if(this.loader.isIdle())
               try {
                  Thread.sleep(30L);
                  for (PacketBuffer packet = this.loader.poll(65000 - total); packet != null;  packet = this.loader.poll(65000 - total)) {
                     total += packet.remaining();
                     chunks.add(packet);
                  }
               }catch (InterruptedException e) {}

            if(this.loader.isIdle()) {
               notifyWaiters = 1;
            }
         }

         if(total > 0) {
            boolean failed = true;
            int nextId = 0;

            try {
               boolean needsPoll = false;
               if(ServerConnection.isSecondReaderDisabled(this.loader)) {
                  PacketBuffer first = (PacketBuffer) chunks.get(0);

                  if(chunks.size() != 1 || first.getData()[first.getPosition() + 2] != 32) {
                     needsPoll = true;
                  }
               }

               if(!ServerConnection.isTimedOut(this.loader) && !ServerConnection.isSecondReaderDisabled(this.loader)) {
                  synchronized(ServerConnection.getPendingLock(this.loader)) {
                    this.lastFlushTime = System.currentTimeMillis();
                  }
               }

               nextId = ServerConnection.getNextId(this.loader);
               int requestId = this.sendChunks(chunks, total, ServerConnection.getUrl(this.loader), nextId);

               if(!ServerConnection.isTimedOut(this.loader) && !ServerConnection.isSecondReaderDisabled(this.loader)) {
                  synchronized(ServerConnection.getPendingLock(this.loader)) {
                     this.lastFlushTime = 0L;
                     boolean stalled = false;

                     synchronized(ServerConnection.getThreadLock(this.loader)) {
                        if(
                                // a reader busy for more than 15s counts as stalled
                                (ServerConnection.getReaderA(this.loader) != null && ServerConnection.getReaderA(this.loader).lastFlushTime != 0L && System.currentTimeMillis() - ServerConnection.getReaderA(this.loader).lastFlushTime > 15000L || ServerConnection.getReaderB(this.loader) != null && ServerConnection.getReaderB(this.loader).lastFlushTime != 0L && System.currentTimeMillis() - ServerConnection.getReaderB(this.loader).lastFlushTime > 15000L)
                        ) {
                           stalled = true;
                        }
                     }

                     if(stalled) {
                        ServerConnection.closeSecondReader(this.loader);
                        this.loader.logger.logCode((short)4, (short)88);
                     }
                  }
               }

               failed = false;
               boolean hasData = this.readResponse(requestId);

               if(ServerConnection.isSecondReaderDisabled(this.loader)) {
                  ServerConnection.setPollDelay(this.loader, hasData || needsPoll);
               }

               synchronized(ServerConnection.getWakeLock(this.loader)) {
                  ServerConnection.markStarted(this.loader, true);
                  ServerConnection.resetRetryCount(this.loader, 0);
               }
            } catch (SecurityException e) {
               ServerConnection.resetState(this.loader, 0);
               ServerConnection.getCallback(this.loader).onClosed();
            } catch (Throwable e) {
               synchronized(ServerConnection.getWakeLock(this.loader)) {
                  try {
                     this.loader.logger.logMessage((short) 4, (short) 97, nextId + "," + ServerConnection.getRetryCount(this.loader) + "," + e.getMessage() + ",T:" + e);
                  } catch (Throwable ignored) {
                  }
                  ServerConnection.onRetry(this.loader);
                  failed = true;
               }
            }

            synchronized(ServerConnection.getWakeLock(this.loader)) {
               if(failed) {
                  this.loader.signal(this.loader.notified);
                  notifyWaiters = 0;
               }
            }
         }

         ServerConnection.decrementPendingCount(this.loader);
         if(notifyWaiters != 0) {
            synchronized(this.loader.waitLock) {
               this.loader.waitLock.notifyAll();
            }
         }
      }

  }

  public final void requestStop() {
   this.running = false;
  }

  // recv + parse data from server
  private boolean readResponse(int requestId) throws IOException {
   DataInputStream input = null;
   long length = 0L;

   try {
    try {
     int status = ServerConnection.getListener(this.loader).getResponseCode(requestId);
     switch(status) {
      case 200:
       input = ServerConnection.getListener(this.loader).openInputStream(requestId);
       long unread = length = ServerConnection.getListener(this.loader).getLength(requestId);

       // each packet is prefixed by its size as a short
       while(unread >= 2L) {
        short size = input.readShort();
        byte[] data = this.loader.session.allocate(size);
        if(size > unread || data == null) {
         throw new IOException("E202");
        }

        input.readFully(data);
        PacketBuffer packet = new PacketBuffer(data);
        int position = packet.getPosition();

        // packet type 28 carries control flags
        if(packet.readByte() == 28) {
            packet.readInt();
            byte flags = packet.readByte();

            if((flags & 8) != 0 && !ServerConnection.isSecondReaderDisabled(this.loader)) {
                ServerConnection.closeSecondReader(this.loader);
            }
            if((flags & 4) != 0) { // check if timeout flag is turned on
                ServerConnection.markTimedOut(this.loader, true);
            }

            if((flags & 2) != 0) { // if reset flag is turned on
                ServerConnection.resetState(this.loader, 0);

                ServerConnection.getCallback(this.loader).onRetry(!this.loader.notified);
            }
        }

        packet.setPosition(position);
        this.loader.onPacket(packet);
        unread -= (long) (size + 2);
       }

       input.close();
       if(unread != 0L) {
        throw new IOException("E201");
       }
       break;
      case 404:
       this.loader.notified = false;
       ServerConnection.getCallback(this.loader).onResume();
       break;
      default:
       throw new IOException("ECODE: " + status);
     }
    } catch (Throwable e) {
     if(input != null) {
      try {
       input.close();
      } catch (Throwable ignored) {
      }
     }
     throw new IOException("E204" + e);
    }
   } finally {
    ServerConnection.getListener(this.loader).close(requestId);
   }

   return length != 0L;
  }

  // send data to server
  private int sendChunks(ObjectList chunks, int length, String url, int id) throws IOException {
   int handle = -1;
   OutputStream output = null;

   try {
     synchronized(this) {
      this.writeStartTime = System.currentTimeMillis();
     }

     ServerConnection.getCallback(this.loader).onTimer();
     String params = url + (ServerConnection.isSecondReaderDisabled(this.loader)?"p/":"") + id;
     handle = ServerConnection.getListener(this.loader).openHttp(params, ServerConnection.getHost(this.loader));

     synchronized(this) {
      this.writeStartTime = 0L;
     }

     ServerConnection.getListener(this.loader).setPostMethod(handle);
     ServerConnection.getListener(this.loader).setHeader(handle, "Content-Type", ServerConnection.getPath(this.loader));
     ServerConnection.getListener(this.loader).setHeader(handle, "Connection", "keep-alive");
     ServerConnection.getListener(this.loader).setHeader(handle, "Content-Length", String.valueOf(length));
     output = ServerConnection.getListener(this.loader).openOutputStream(handle);

      for(int i = 0; i < chunks.size(); ++i) {
       PacketBuffer packet = (PacketBuffer)chunks.get(i);
        output.write(packet.getData(), packet.getPosition(), packet.remaining());
      }

     output.close();
     return handle;
    } catch (SecurityException e) {
     throw e;
    } catch (Throwable e) {
     if(output != null) {
      try {
       output.close();
      } catch (Throwable ignored) {
      }
     }

     if(handle != -1) {
      try {
       ServerConnection.getListener(this.loader).close(handle);
      } catch (Throwable ignored) {
      }
     }

     throw new IOException("E203" + e);
    }
  }

  CacheWriter(ServerConnection ctx) {
   this(ctx, (byte) 0);
  }
}
