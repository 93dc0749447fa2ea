package unnamed;

final class TaskRunner implements Runnable {
  private final ClientSession owner;

  public TaskRunner(ClientSession owner) {
    this.owner = owner;
    ClientSession.setCloseRequested(owner, true);
  }

  public final void run() {
    ClientSession.protocolOf(owner).connect();
    ClientSession.setCloseRequested(owner, false);
  }
}
