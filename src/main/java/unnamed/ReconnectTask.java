package unnamed;

final class ReconnectTask implements Runnable {
  private final ClientSession owner;

  public ReconnectTask(ClientSession owner) {
    this.owner = owner;
    ClientSession.setReconnectPending(owner, true);
  }

  public final void run() {
    ClientSession.channelOf(owner).connect();
    ClientSession.setReconnectPending(owner, false);
  }
}
