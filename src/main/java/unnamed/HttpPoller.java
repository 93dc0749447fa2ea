package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class HttpPoller extends Thread {
  private boolean running;
  private long connectStartTime;
  private long lastFlushTime;
  private final ServerConnection connection;

  HttpPoller(ServerConnection connection) {
      this.connection = connection;
      this.running = true;
      this.connectStartTime = 0L;
      this.lastFlushTime = 0L;
  }

  public final boolean isConnectTimedOut(long timeout) {
      synchronized(this) {
         return this.connectStartTime != 0L && this.connectStartTime + timeout < System.currentTimeMillis();
      }
  }

  public final void run() {
      ObjectList chunks = new ObjectList();

      while(ServerConnection.isActiveState(this.connection) && this.running) {
         synchronized(this.connection.queueLock) {
            if(this.connection.isIdle()) {
               try {
                  if(ServerConnection.isSecondPollerDisabled(this.connection)) {
                     this.connection.queueLock.wait(ServerConnection.getPollDelay(this.connection));
                  } else if(ServerConnection.getBusyPollers(this.connection) != 0 || !this.connection.sessionOpen) {
                     this.connection.queueLock.wait();
                  }
               } catch (InterruptedException interrupted) {
                  continue;
               }

               if(this.connection.sessionOpen && !ServerConnection.isClosingState(this.connection)) {
                  this.connection.requestUpdate();
               }
            }

            ServerConnection.incrementBusyPollers(this.connection);
         }

         int total = 0;
         int notifyWaiters = 0;
         synchronized(ServerConnection.getWakeLock(this.connection)) {
            if(ServerConnection.isWaiting(this.connection)) {
               try {
                  Thread.sleep(Math.max(0L, ServerConnection.getDeadline(this.connection) - System.currentTimeMillis()));
                  ServerConnection.clearWaiting(this.connection, false);
               } catch (InterruptedException interrupted) {
                  continue;
               }
            }

            chunks.clear();
            for (PacketBuffer packet = this.connection.poll(65000); packet != null; packet = this.connection.poll(65000 - total)) {
               total += packet.remaining();
               chunks.add(packet);
            }

            if(this.connection.isIdle())
               try {
                  Thread.sleep(30L);
                  for (PacketBuffer packet = this.connection.poll(65000 - total); packet != null;  packet = this.connection.poll(65000 - total)) {
                     total += packet.remaining();
                     chunks.add(packet);
                  }
               }catch (InterruptedException e) {}

            if(this.connection.isIdle()) {
               notifyWaiters = 1;
            }
         }

         if(total > 0) {
            boolean failed = true;
            int nextId = 0;

            try {
               boolean needsPoll = false;
               if(ServerConnection.isSecondPollerDisabled(this.connection)) {
                  PacketBuffer first = (PacketBuffer) chunks.get(0);

                  if(chunks.size() != 1 || first.getData()[first.getPosition() + 2] != 32) {
                     needsPoll = true;
                  }
               }

               if(!ServerConnection.isTimedOut(this.connection) && !ServerConnection.isSecondPollerDisabled(this.connection)) {
                  synchronized(ServerConnection.getPendingLock(this.connection)) {
                    this.lastFlushTime = System.currentTimeMillis();
                  }
               }

               nextId = ServerConnection.getNextId(this.connection);
               int requestId = this.sendChunks(chunks, total, ServerConnection.getUrl(this.connection), nextId);

               if(!ServerConnection.isTimedOut(this.connection) && !ServerConnection.isSecondPollerDisabled(this.connection)) {
                  synchronized(ServerConnection.getPendingLock(this.connection)) {
                     this.lastFlushTime = 0L;
                     boolean stalled = false;

                     synchronized(ServerConnection.getThreadLock(this.connection)) {
                        if(
                                // a reader busy for more than 15s counts as stalled
                                (ServerConnection.getPoller(this.connection) != null && ServerConnection.getPoller(this.connection).lastFlushTime != 0L && System.currentTimeMillis() - ServerConnection.getPoller(this.connection).lastFlushTime > 15000L || ServerConnection.getSecondPoller(this.connection) != null && ServerConnection.getSecondPoller(this.connection).lastFlushTime != 0L && System.currentTimeMillis() - ServerConnection.getSecondPoller(this.connection).lastFlushTime > 15000L)
                        ) {
                           stalled = true;
                        }
                     }

                     if(stalled) {
                        ServerConnection.closeSecondPoller(this.connection);
                        this.connection.logger.logCode((short)4, (short)88);
                     }
                  }
               }

               failed = false;
               boolean hasData = this.readResponse(requestId);

               if(ServerConnection.isSecondPollerDisabled(this.connection)) {
                  ServerConnection.setPollDelay(this.connection, hasData || needsPoll);
               }

               synchronized(ServerConnection.getWakeLock(this.connection)) {
                  ServerConnection.markStarted(this.connection, true);
                  ServerConnection.resetRetryCount(this.connection, 0);
               }
            } catch (SecurityException e) {
               ServerConnection.resetState(this.connection, 0);
               ServerConnection.getCallback(this.connection).onClosed();
            } catch (Throwable e) {
               synchronized(ServerConnection.getWakeLock(this.connection)) {
                  try {
                     this.connection.logger.logMessage((short) 4, (short) 97, nextId + "," + ServerConnection.getRetryCount(this.connection) + "," + e.getMessage() + ",T:" + e);
                  } catch (Throwable ignored) {
                  }
                  ServerConnection.recordFailure(this.connection);
                  failed = true;
               }
            }

            synchronized(ServerConnection.getWakeLock(this.connection)) {
               if(failed) {
                  this.connection.signal(this.connection.sessionOpen);
                  notifyWaiters = 0;
               }
            }
         }

         ServerConnection.decrementBusyPollers(this.connection);
         if(notifyWaiters != 0) {
            synchronized(this.connection.waitLock) {
               this.connection.waitLock.notifyAll();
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
     int status = ServerConnection.getTransport(this.connection).getResponseCode(requestId);
     switch(status) {
      case 200:
       input = ServerConnection.getTransport(this.connection).openInputStream(requestId);
       long unread = length = ServerConnection.getTransport(this.connection).getLength(requestId);

       // each packet is prefixed by its size as a short
       while(unread >= 2L) {
        short size = input.readShort();
        byte[] data = this.connection.session.allocate(size);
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

            if((flags & 8) != 0 && !ServerConnection.isSecondPollerDisabled(this.connection)) {
                ServerConnection.closeSecondPoller(this.connection);
            }
            if((flags & 4) != 0) { // check if timeout flag is turned on
                ServerConnection.markTimedOut(this.connection, true);
            }

            if((flags & 2) != 0) { // if reset flag is turned on
                ServerConnection.resetState(this.connection, 0);

                ServerConnection.getCallback(this.connection).onRetry(!this.connection.sessionOpen);
            }
        }

        packet.setPosition(position);
        this.connection.onPacket(packet);
        unread -= size + 2;
       }

       input.close();
       if(unread != 0L) {
        throw new IOException("E201");
       }
       break;
      case 404:
       this.connection.sessionOpen = false;
       ServerConnection.getCallback(this.connection).onResume();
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
    ServerConnection.getTransport(this.connection).close(requestId);
   }

   return length != 0L;
  }

  // send data to server
  private int sendChunks(ObjectList chunks, int length, String url, int id) throws IOException {
   int handle = -1;
   OutputStream output = null;

   try {
     synchronized(this) {
      this.connectStartTime = System.currentTimeMillis();
     }

     ServerConnection.getCallback(this.connection).onTimer();
     String requestUrl = url + (ServerConnection.isSecondPollerDisabled(this.connection)?"p/":"") + id;
     handle = ServerConnection.getTransport(this.connection).openHttp(requestUrl, ServerConnection.getUrlSuffix(this.connection));

     synchronized(this) {
      this.connectStartTime = 0L;
     }

     ServerConnection.getTransport(this.connection).setPostMethod(handle);
     ServerConnection.getTransport(this.connection).setHeader(handle, "Content-Type", ServerConnection.getContentType(this.connection));
     ServerConnection.getTransport(this.connection).setHeader(handle, "Connection", "keep-alive");
     ServerConnection.getTransport(this.connection).setHeader(handle, "Content-Length", String.valueOf(length));
     output = ServerConnection.getTransport(this.connection).openOutputStream(handle);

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
       ServerConnection.getTransport(this.connection).close(handle);
      } catch (Throwable ignored) {
      }
     }

     throw new IOException("E203" + e);
    }
  }
}
