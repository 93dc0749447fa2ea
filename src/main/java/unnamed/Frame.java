package unnamed;

final class Frame {
  byte type;
  final int id;
  final boolean persistent;

  boolean flagged = false;
  int retries;
  byte[] data;
  Frame next = null;
  Frame prev = null;
  final Component owner;

  Frame(byte type, int id, Component owner, int retries, byte[] data, int flags) {
    this.type = type;
    this.id = id;
    this.owner = owner;
    this.retries = retries;
    this.data = data;
    this.persistent = (flags & 4) > 0;
  }

  static Frame createDefault() {
    return new Frame((byte) 2, 0, null, 30, null, 0);
  }
}
