package unnamed;

/**
 * Callbacks from ServerConnection. setState calls onDisconnected, onConnecting and onReady while
 * it holds its state lock.
 */
public interface ConnectionListener {
  /**
   * Connecting to the server.
   */
  void onConnecting();

  /**
   * Connection to the server closed.
   */
  void onDisconnected();

  /**
   * Connection threads started.
   */
  void onReady();

  void onClosed();

  /**
   * Connection dropped; the flag is set when nothing is pending.
   */
  void onRetry(boolean flag);

  void onResume();

  /**
   * Message received.
   */
  void onMessage(int id, PacketBuffer packet);

  void onTimer();

  void onPingReply();
}
