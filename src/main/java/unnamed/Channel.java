package unnamed;

public interface Channel
{
   boolean isReady();

   void connect();

   void disconnect();

   void send(PacketBuffer packet, byte opcode);

   boolean isAccepting();

   void closeNow();

   void sessionOpened();

   void rearmTimeout();

   void sendClose();

   void disarmTimeout();

   void close();

   void signal(boolean read);
}
