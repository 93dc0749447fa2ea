/*
 * Keeps small typed settings in an IntHashMap keyed by int and persists them as a client record.
 * The constructor prefers the v02 record. If that record is absent or unreadable, it seeds the map
 * from the optional stream, overlays entries from the older v01 record, and writes the result back
 * as v02. Getters return a value only when it has the requested type, and setters save only when
 * the value changes. Every map access outside construction locks on the map.
 */
package unnamed;

import com.brileza.client.ClientMain;

import java.io.IOException;
import java.io.InputStream;

public final class PropertyStore {
  private final IntHashMap properties = new IntHashMap();
  private final ClientMain client;
  private final Logger log;

  public PropertyStore(ClientMain client, InputStream input, Logger log) {
    this.client = client;
    this.log = log;

    // Entries parsed from a v02 record before a failure stay in the map; the later loads put over
    // them for any keys they share.
    if (!loadV2(properties)) {
      if (input != null) {
        loadFromStream(properties, input);
      }

      loadV1();
      save();
    }
  }

  /**
   * Returns null both for a missing key and for a value of another type; the other getters follow
   * the same rule.
   */
  public final Integer getInteger(int key) {
    synchronized (properties) {
      Object value = properties.get(key);

      if (value instanceof Integer) {
        return (Integer) value;
      }

      return null;
    }
  }

  public final Long getLong(int key) {
    synchronized (properties) {
      Object value = properties.get(key);

      if (value instanceof Long) {
        return (Long) value;
      }

      return null;
    }
  }

  public final String getString(int key) {
    synchronized (properties) {
      Object obj = properties.get(key);

      if (obj instanceof String) {
        return (String) obj;
      }

      return null;
    }
  }

  public final String[] getStringArray(int key) {
    synchronized (properties) {
      Object obj = properties.get(key);

      if (obj instanceof String[]) {
        return (String[]) obj;
      }

      return null;
    }
  }

  /**
   * Returns true without saving when the stored Long already equals val; otherwise it returns the
   * result of save. The nested getLong locks the same monitor again, which Java allows because
   * monitors are reentrant.
   */
  public final boolean setLong(int key, long val) {
    synchronized (properties) {
      Long current = getLong(key);

      if ((current == null) || (current.longValue() != val)) {
        properties.put(key, new Long(val));
        return save();
      }

      return true;
    }
  }

  /**
   * val must not be null. With no current value the put would throw IllegalArgumentException, and
   * with one, equals(null) is false and the same put follows.
   */
  public final boolean setString(int key, String val) {
    synchronized (properties) {
      String current = getString(key);

      if ((current == null) || (!current.equals(val))) {
        properties.put(key, val);
        return save();
      }

      return true;
    }
  }

  /**
   * Decodes one tagged value: 1 is a Long, 2 a String, 3 an Integer, and 4 a String array with a
   * 16-bit count. The array elements are read from the last index down, matching the order save
   * writes them. Any other tag returns null without reading further.
   */
  private static Object readValue(PacketBuffer dataIn) {
    byte option = dataIn.readByte();

    if (option == 1) {
      return new Long(dataIn.readLong());
    } else if (option == 2) {
      return dataIn.readString();
    } else if (option == 3) {
      return new Integer(dataIn.readInt());
    } else if (option == 4) {
      String[] temp = new String[dataIn.readShort()];

      for (int i = temp.length; --i >= 0;) {
        temp[i] = dataIn.readString();
      }

      return temp;
    }

    return null;
  }

  /**
   * Migrates the v01 record, whose keys are strings. Five known names map to the ints 1 to 5, and
   * entries with other names are dropped after their values are read. Any exception ends the
   * migration and is logged; entries put before it remain.
   */
  private void loadV1() {
    byte[] data = client.loadRecord("PropertiesStore_v01");

    if (data == null) {
      return;
    }

    try {
      PacketBuffer dataIn = new PacketBuffer(data);

      while (dataIn.remaining() > 0) {
        String key = dataIn.readString();
        Object value = readValue(dataIn);
        String tmp = key;
        int tmpKey = -1;

        if (key.equals("httpcont")) {
          tmpKey = 1;
        } else if (tmp.equals("bbext")) {
          tmpKey = 2;
        } else if (tmp.equals("cid")) {
          tmpKey = 3;
        } else if (tmp.equals("flags")) {
          tmpKey = 4;
        } else if (tmp.equals("platinf")) {
          tmpKey = 5;
        }

        if (tmpKey != -1) {
          properties.put(tmpKey, value);
        }
      }
    } catch (Exception e) {
      log.logException((short) 118, null, e);
    }
  }

  /**
   * Reads default entries from the stream; the loop needs more than one byte left because each
   * entry starts with a 2-byte key. Parse errors and read errors are logged with different codes,
   * and both return false.
   */
  private boolean loadFromStream(IntHashMap properties, InputStream input) {
    try {
      PacketBuffer data = ResourceCache.readStream(input);

      try {
        while (data.remaining() > 1) {
          int key = data.readShort();
          Object value = readValue(data);

          if (value != null) {
            properties.put(key, value);
          }
        }

        return true;
      } catch (Exception e) {
        log.logException((short) 119, null, e);
        return false;
      }
    } catch (IOException e) {
      log.logException((short) 120, null, e);
      return false;
    }
  }

  /**
   * On any parse exception the v02 record is deleted and false is returned, so the constructor
   * rebuilds the map and saves a fresh record.
   */
  private boolean loadV2(IntHashMap properties) {
    byte[] data = client.loadRecord("PropertiesStore_v02");

    if (data != null) {
      try {
        PacketBuffer dataIn = new PacketBuffer(data);

        while (dataIn.remaining() > 0) {
          // Keys are read as signed shorts, so only keys from -32768 to 32767 round-trip through
          // save; 40000, cast to short on save, comes back as -25536.
          int key = (int) dataIn.readShort();
          Object value = readValue(dataIn);

          if (value != null) {
            properties.put(key, value);
          }
        }

        return true;
      } catch (Exception e) {
        client.deleteRecord("PropertiesStore_v02");
        return false;
      }
    }

    return false;
  }

  /**
   * Writes every entry as a 2-byte key, a tag byte and the payload, in reverse of the order keys
   * returns. Each stored value comes from readValue or a setter, so it matches one of the four
   * branches.
   */
  private boolean save() {
    PacketBuffer buf = new PacketBuffer();
    int pos = buf.getPosition();
    int[] keys = properties.keys();

    for (int i = keys.length; --i >= 0;) {
      buf.putShort((short) keys[i]);
      Object value = properties.get(keys[i]);

      if (value instanceof Long) {
        buf.putByte((byte) 1);
        buf.putLong(((Long) value).longValue());
      } else if (value instanceof String) {
        buf.putByte((byte) 2);
        buf.putString((String) value);
      } else if (value instanceof Integer) {
        buf.putByte((byte) 3);
        buf.putInt(((Integer) value).intValue());
      } else if (value instanceof String[]) {
        buf.putByte((byte) 4);
        String[] temp = (String[]) value;

        buf.putShort((short) temp.length);

        for (int t = temp.length; --t >= 0;) {
          buf.putString(temp[t]);
        }
      }
    }

    int size = buf.getPosition() - pos;
    // flip sets position to 0 and the limit to the written length, so saveRecord receives exactly
    // the encoded bytes.
    buf.flip();
    return client.saveRecord("PropertiesStore_v02", buf);
  }
}
