package unnamed;

final class CacheEntry {
  byte type;
  final int id;
  final boolean persistent;

  boolean flagged = false;
  int size;
  byte[] data;
  CacheEntry next = null;
  CacheEntry prev = null;
  final Component owner;

  CacheEntry(byte type, int id, Component owner, int size, byte[] data, int flags) {
    this.type = type;
    this.id = id;
    this.owner = owner;
    this.size = size;
    this.data = data;
    this.persistent = (flags & 4) > 0;
  }

  static CacheEntry createDefault() {
    return new CacheEntry((byte) 2, 0, null, 30, null, 0);
  }
}
