package unnamed;

public interface Channel
{
   boolean isReady();

   void connect();

   void disconnect();

   void send(PacketBuffer packet, byte opcode);

   boolean isClosed();

   void flush();

   void open();

   void reset();

   void start();

   void stop();

   void close();

   void signal(boolean read);
}
