/*
 * Contract for receivers that register type codes and handle packet buffers.
 */
package unnamed;

public interface NetworkListener {
    void registerTypes(IntList intList);
    void onPacket(int input, PacketBuffer buffer);
}
