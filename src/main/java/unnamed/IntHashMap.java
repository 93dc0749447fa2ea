/*
 * Maps int keys to non-null objects by separate chaining: each slot of table heads a singly linked
 * list of Node entries. get, put and remove pick a slot the same way, by clearing the key's sign
 * bit and then masking or taking the remainder. put grows the table through rehash once the fill
 * percentage passes the load factor. count tracks the number of linked nodes so keys can size its
 * result exactly. No method synchronizes, so callers that share a map must lock around it.
 */
package unnamed;

public final class IntHashMap {
  private Node[] table;
  private int count;
  private final int loadFactor;
  /**
   * Chooses mask indexing over modulo indexing; it is set once in the constructor and read by
   * every lookup and by rehash.
   */
  private final boolean powerOfTwo;

  /**
   * Initializes a new empty map with size of 16 elements.
   */
  public IntHashMap() {
    this(16, 75);
  }

  /**
   * Initializes a new empty map with size of 200 elements; the given size is ignored.
   */
  public IntHashMap(int size) {
    this(200, 75);
  }

  /**
   * Scales the requested size by 100/75 and finds the smallest power of two at or above it, then
   * allocates the scaled size itself, so powerOfTwo is true only when that size equals v. For the
   * default, 16 * 100 / 75 = 21 and v reaches 32; 32 != 21, so the table has 21 slots and uses
   * modulo. A request of 200 gives 266 slots.
   */
  private IntHashMap(int size, int fillRatio) {
    size = (size * 100) / 75;
    int v;

    for (v = 1; size > v; v <<= 1) {
      ;
    }

    powerOfTwo = v == size;
    table = new Node[size];
    loadFactor = 75;
    count = 0;
  }

  /**
   * Resets the maps contents.
   */
  public final void clear() {
    // Nulls every slot but keeps the current length, so a grown table stays grown.
    int length = table.length;

    for (int i = 0; i < length; i++) {
      table[i] = null;
    }

    count = 0;
  }

  /**
   * Returns the value for the specified key.
   */
  public final Object get(int key) {
    int idx;

    // Clearing the sign bit keeps the index non-negative; for example, key -1 becomes 2147483647,
    // and 2147483647 % 21 = 1.
    if (powerOfTwo) {
      idx = (key & 0x7fffffff) & (table.length - 1);
    } else {
      idx = (key & 0x7fffffff) % table.length;
    }

    Node e = table[idx];

    if (e == null) {
      return null;
    }

    do {
      if (e.key == key) {
        return e.value;
      }
    } while ((e = e.next) != null);

    return null;
  }

  /**
   * Returns an array of the keys in this map.
   */
  public final int[] keys() {
    // The array is sized from count, so count must equal the number of linked nodes; keys come out
    // in slot order, then in chain order.
    int[] keys = new int[count];
    int i = 0;

    for (int j = 0; j < table.length; j++) {
      Node node = table[j];

      while (node != null) {
        keys[i++] = node.key;
        node = node.next;
      }
    }

    return keys;
  }

  /**
   * Adds or replaces a value for the specified key. A value cannot be <code>null</code>.
   */
  public final Object put(int key, Object val) {
    if (val == null) {
      throw new IllegalArgumentException("Illegal null value or key: " + key);
    }

    // Checks the fill before inserting, even when the key already exists. With 21 slots and count
    // 16, 1600 / 21 = 76 > 75, so that put grows the table to 41 slots.
    if (((count * 100) / table.length) > loadFactor) {
      rehash();
    }

    int idx;

    if (powerOfTwo) {
      idx = (key & 0x7FFFFFFF) & (table.length - 1);
    } else {
      idx = (key & 0x7FFFFFFF) % table.length;
    }

    Node e = table[idx];

    // An empty slot takes the new node directly. Otherwise the loop replaces a matching key's
    // value and returns the old one, or appends a node after the chain tail tracked by pe.
    if (e == null) {
      e = new Node(key, val);
      table[idx] = e;
      count++;
      return null;
    } else {
      Node pe = null;

      do {
        if (e.key == key) {
          Object oldVal = e.value;
          e.value = val;
          return oldVal;
        }

        pe = e;
        e = e.next;
      } while (e != null);

      pe.next = new Node(key, val);
      count++;
      return null;
    }
  }

  /**
   * Removes the value from the map for the given key.
   */
  public final Object remove(int key) {
    int idx;

    if (powerOfTwo) {
      idx = (key & 0x7FFFFFFF) & (table.length - 1);
    } else {
      idx = (key & 0x7FFFFFFF) % table.length;
    }

    Node e = table[idx];

    if (e == null) {
      return null;
    } else {
      Node pe = null;

      do {
        if (e.key == key) {
          // Remove node
          if (pe == null) {
            table[idx] = e.next;
          } else {
            pe.next = e.next;
          }

          count--;
          return e.value;
        }

        pe = e;
        e = e.next;
      } while (e != null);

      return null;
    }
  }

  /**
   * Doubles the length, minus one in modulo mode (21 becomes 41), and relinks the existing nodes
   * rather than copying them. Each node is appended to the tail of its new chain, so nodes that
   * share a slot keep their relative order.
   */
  private void rehash() {
    int size;

    if (powerOfTwo) {
      size = table.length * 2;
    } else {
      size = table.length * 2 - 1;
    }

    Node[] temp = new Node[size];
    Node currNode, nextNode;
    int idx;

    for (int i = 0; i < table.length; i++) {
      nextNode = table[i];

      while ((currNode = nextNode) != null) {
        nextNode = currNode.next;

        if (powerOfTwo) {
          idx = (currNode.key & 0x7FFFFFFF) & (size - 1);
        } else {
          idx = (currNode.key & 0x7FFFFFFF) % size;
        }

        // New list
        currNode.next = null;
        Node n = temp[idx];

        if (n == null) {
          temp[idx] = currNode;
        } else {
          while (n.next != null) {
            n = n.next;
          }

          n.next = currNode;
        }
      }
    }

    table = temp;
  }
}
