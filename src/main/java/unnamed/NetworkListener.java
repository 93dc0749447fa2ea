package unnamed;

public interface NetworkListener {
    void onReply(IntList intList);
    void onPacket(int input, PacketBuffer buffer);
}
