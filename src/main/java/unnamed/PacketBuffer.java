package unnamed;

/**
 * Big-endian buffer with position and limit. autoGrow is always true, so every put and skip
 * enlarges the array when needed.
 */
public final class PacketBuffer {
  /**
   * Minimum default capacity of buffers
   */
  private static final int DEFAULT_CAPACITY = 20;
  private static final Class bufferClass = new PacketBuffer().getClass();

  private byte[] data;
  private int position = 0, limit;
  private boolean autoGrow = true;

  /**
   * Creates a new buffer with default capacity.
   */
  public PacketBuffer() {
    this(DEFAULT_CAPACITY);
  }

  /**
   * Creates a message buffer with the specified capacity.
   */
  public PacketBuffer(int size) {
    this(new byte[size]);
  }

  /**
   * Creates a message buffer from the specified byte array.
   */
  public PacketBuffer(byte[] data) {
    this(data, 0);
  }

  private PacketBuffer(byte[] data, int position) {
    this.data = data;
    // The limit starts at the full array length. Call flip after writing so that readers see only
    // the written bytes.
    limit = this.data.length;
    setPosition(position);
  }

  /**
   * Guarantees that the contents are not <code>null</code>. If the string is <code>null</code>, an empty string is
   * returned instead.
   */
  public static String nullToEmpty(String str) {
    if (str == null) {
      return "";
    }

    return str;
  }

  /**
   * Returns a 32-bit integer from a big endian array with offset.
   */
  public static int readIntAt(byte[] data, int offset) {
    // For example, bytes 01 02 03 04 give 0x01020304.
    return (unsignedShortAt(data, offset) << 16) + unsignedShortAt(data, offset + 2);
  }

  /**
   * Returns a 16-bit integer from a big endian array with offset.
   */
  public static short readShortAt(byte[] data, int offset) {
    return (short) ((unsignedByteAt(data, offset) << 8) + unsignedByteAt(data, offset + 1));
  }

  private static short unsignedByteAt(byte[] data, int offset) {
    // Masking stops bytes of 0x80 and above from sign-extending before they are shifted.
    return (short) (data[offset] & 0xFF);
  }

  private static int unsignedShortAt(byte[] data, int offset) {
    return readShortAt(data, offset) & 0xFFFF;
  }

  /**
   * Returns a direct reference to the contained byte array. If the buffer has been modified, the returned array may be
   * larger than necessary but will always contain enough information.
   */
  public final byte[] getData() {
    return data;
  }

  /**
   * Returns the capacity of this buffer.
   */
  public final int getCapacity() {
    return data.length;
  }

  /**
   * Ensures that this buffer contains enough space.
   */
  public final void ensureCapacity(int capacity) {
    if (position + capacity > data.length) {
      // Grows to the larger of the needed size and 1.75 times the old length. A 20-byte buffer
      // needing 25 becomes max(25, 35) = 35. The limit moves to the new end, discarding any
      // earlier flip.
      int size = Math.max(position + capacity, data.length * 175 / 100);
      byte[] temp = data;
      data = new byte[size];
      System.arraycopy(temp, 0, data, 0, temp.length);
      limit = data.length;
    }
  }

  /**
   * Sets the limit to the position and the position to 0.
   */
  public final void flip() {
    limit = position;
    position = 0;
  }

  /**
   * Reads data into the specified byte array.
   */
  public final void readBytes(byte[] bytes) {
    readBytesRange(bytes, 0, bytes.length);
  }

  /**
   * Reads data into an array, starting at the specified offset and reading the specified amount of bytes.
   */
  public final void readBytesRange(byte[] bytes, int srcPosition, int length) {
    // The check is against the limit, not the array length.
    if (remaining() < length) {
      throw new IllegalStateException("buffer underflow");
    }

    System.arraycopy(data, position, bytes, srcPosition, length);
    skip(length);
  }

  /**
   * Returns the boolean that is read from the message buffer.
   */
  public final boolean readBoolean() {
    return readByte() != 0;
  }

  /**
   * Returns the byte that is read from the message buffer.
   */
  public final byte readByte() {
    if (position >= limit) {
      throw new IllegalStateException("buffer underflow");
    }

    return data[position++];
  }

  /**
   * Returns the 32-bit integer that is read from the message buffer.
   */
  public final int readInt() {
    // Each half is masked to 16 bits so that a negative low half cannot borrow from the high half.
    // FF FF FF FF gives -1.
    return ((readShort() & 0xFFFF) << 16) + (readShort() & 0xFFFF);
  }

  /**
   * Returns the 64-bit integer that is read from the message buffer.
   */
  public final long readLong() {
    // The unsigned read stops the high word from sign-extending across all 64 bits.
    return (readUnsignedInt() << 32) + readUnsignedInt();
  }

  /**
   * Returns the 16-bit integer that is read from the message buffer.
   */
  public final short readShort() {
    // For example, 80 01 gives (short) 0x8001 = -32767.
    return (short) ((readUnsignedByte() << 8) + readUnsignedByte());
  }

  /**
   * Reads a string body with its length header.
   */
  public final String readString() {
    PacketBuffer dataIn = this;
    // The prefix is an unsigned 16-bit byte count, at most 65535, followed by UTF-8 bytes that are
    // decoded directly from the backing array.
    int textLength = dataIn.readUnsignedShort();

    // Checked before decoding, so a truncated body throws instead of reading past the limit.
    if (textLength > dataIn.remaining()) {
      throw new IllegalStateException("buffer underflow");
    }

    if (textLength == 0) {
      return "";
    } else if (dataIn.getClass() == bufferClass) {
      PacketBuffer messageBuffer = (PacketBuffer) dataIn;
      String r = decodeUtf8(messageBuffer.data, messageBuffer.position, textLength);
      messageBuffer.skip(textLength);
      return r;
    } else {
      byte[] temp = new byte[textLength];
      dataIn.readBytes(temp);
      return decodeUtf8(temp, 0, temp.length);
    }
  }

  public final short readUnsignedByte() {
    return (short) (readByte() & 0xFF);
  }

  /**
   * Returns the unsigned 32-bit integer that is read from the message buffer.
   */
  private long readUnsignedInt() {
    return readInt() & 0xFFFFFFFFL;
  }

  public final int readUnsignedShort() {
    return readShort() & 0xFFFF;
  }

  /**
   * Returns the current position in the buffer.
   */
  public final int getPosition() {
    return position;
  }

  /**
   * Sets the current position.
   */
  public final void setPosition(int position) {
    // A position equal to the limit is allowed and means nothing remains.
    if ((position < 0) || (position > limit)) {
      throw new IllegalArgumentException("Illegal position");
    }

    this.position = position;
  }

  /**
   * Writes the remaining data of the specified buffer into this buffer.
   */
  public final void putBuffer(PacketBuffer src) {
    int length = src.remaining();

    if (src.getClass() == bufferClass) {
      PacketBuffer messageBuffer = src;
      this.putBytes(messageBuffer.data, messageBuffer.position, length);
      messageBuffer.skip(length);
    } else {
      byte[] temp = new byte[length];
      src.readBytes(temp);
      putBytes(temp, 0, temp.length);
    }
  }

  /**
   * Writes data from the specified array, starting at the specified offset and writing the specified amount of bytes.
   */
  public final void putBytes(byte[] bytes, int srcPosition, int length) {
    // The buffer grows first, so this overflow only happens when the limit sits below the array
    // end, for example after flip.
    ensureWritable(length);

    if (remaining() < length) {
      throw new IllegalStateException("buffer overflow");
    }

    System.arraycopy(bytes, srcPosition, data, position, length);
    skip(length);
  }

  /**
   * Writes the specified boolean to the buffer.
   */
  public final void putBoolean(boolean val) {
    putByte((byte) (val ? 1 : 0));
  }

  /**
   * Writes the specified byte to the buffer.
   */
  public final void putByte(byte val) {
    ensureWritable(1);

    if (position >= limit) {
      throw new IllegalStateException("buffer overflow");
    }

    this.data[position++] = val;
  }

  /**
   * Writes the specified 32-bit integer to the buffer.
   */
  public final void putInt(int val) {
    ensureWritable(4);

    // This condition means fewer than 4 bytes are left before the limit.
    if (position + 3 >= limit) {
      throw new IllegalStateException("buffer overflow");
    }

    // Most significant byte first: 0x01020304 is written as 01 02 03 04.
    data[position++] = (byte) (val >>> 24);
    data[position++] = (byte) (val >> 16);
    data[position++] = (byte) (val >> 8);
    data[position++] = (byte) (val);
  }

  /**
   * Writes the specified 64-bit integer to the buffer.
   */
  public final void putLong(long val) {
    ensureWritable(8);

    if (position + 7 >= limit) {
      throw new IllegalStateException("buffer overflow");
    }

    // High word then low word, matching readLong.
    putInt((int) (val >> 32));
    putInt((int) val);
  }

  /**
   * Writes the specified 16-bit integer to the buffer.
   */
  public final void putShort(short val) {
    ensureWritable(2);

    if (position + 1 >= limit) {
      throw new IllegalStateException("buffer overflow");
    }

    data[position++] = (byte) (val >> 8);
    data[position++] = (byte) (val);
  }

  /**
   * Writes the string to the message with a length header.
   */
  public final void putString(String str) {
    PacketBuffer dataOut = this;
    // Four bytes per char is an upper bound; the encodings below use at most three.
    byte[] utf8 = new byte[str.length() << 2];
    char ch = 0;
    int length = 0;

    for (int i = 0, s = str.length(); i < s; i++) {
      ch = str.charAt(i);

      if ((ch >= 0x0000) && (ch < 0x0080)) {
        utf8[length++] = (byte) ch;
        continue;
      }

      // For example, U+00E9 is written as C3 A9.
      if ((ch > 0x007F) && (ch < 0x0800)) {
        utf8[length++] = (byte) (0xC0 | (0x1F & (ch >>> 6)));
        utf8[length++] = (byte) (0x80 | (0x3F & ch));
        continue;
      }

      // Surrogate halves fall in this range and are each written as three bytes.
      if ((ch > 0x07FF) && (ch < 0x10000)) {
        utf8[length++] = (byte) (0xE0 | (0x0F & (ch >>> 12)));
        utf8[length++] = (byte) (0x80 | (0x3F & (ch >>> 6)));
        utf8[length++] = (byte) (0x80 | (0x3F & ch));
        continue;
      }

      if ((ch > 0xFFFF) && (ch < 0xFFFFF)) {
        // UTF-8 4-byte no need to support
        utf8[length++] = 0x3F; // ?
        continue;
      }
    }

    // The limit is in encoded bytes, not chars: 30000 three-byte chars make 90000 bytes and are
    // rejected.
    if (length > 0xFFFF) {
      throw new IllegalArgumentException("string too long");
    }

    // Lengths from 0x8000 to 0xFFFF turn negative here, but readString reads the prefix as
    // unsigned.
    dataOut.putShort((short) length);
    dataOut.putBytes(utf8, 0, length);
  }

  /**
   * Returns the number of bytes that can be read/written until the limit is reached.
   */
  public final int remaining() {
    return limit - position;
  }

  /**
   * Skips a specified amount of bytes.
   */
  public final void skip(int length) {
    // While writing, skipping can enlarge the buffer to reserve space. setPosition still rejects a
    // negative or past-limit result.
    ensureWritable(length);
    setPosition(position + length);
  }

  /**
   * Returns a new array containing the remaining bytes from this buffer.
   */
  public final byte[] remainingBytes() {
    // Copies the bytes; the position does not move.
    byte[] result = new byte[remaining()];
    System.arraycopy(data, position, result, 0, remaining());
    return result;
  }

  private void ensureWritable(int length) {
    if (autoGrow) {
      ensureCapacity(length);
    }
  }

  /**
   * Decodes 1- to 3-byte sequences. A 4-byte lead skips its three continuation bytes and gives
   * '?', as does any other lead byte. The output never has more chars than input bytes, so len
   * chars are enough.
   */
  private static String decodeUtf8(byte[] bytearr, int pos, int len) {
    char[] out = new char[len];
    int i1 = pos, i2 = 0;
    int c1;
    final int endIndex = pos + len;

    while (i1 < endIndex) {
      c1 = bytearr[i1++] & 0xff;

      if ((c1 & 0x80) == 0) {
        out[i2++] = (char) c1;
      } else if ((c1 & 0xE0) == 0xC0) {
        out[i2++] = (char) ((c1 & 0x1F) << 6 | (bytearr[i1++] & 0x3F));
      } else if ((c1 & 0xF0) == 0xE0) {
        out[i2++] = (char) ((c1 & 0x0F) << 12 | (bytearr[i1++] & 0x3F) << 6 | (bytearr[i1++] & 0x3F));
      } else {
        if ((c1 & 0xF8) == 0xF0) {
          // 4 bytes of UTF-8 not needed
          i1 += 3;
        }

        out[i2++] = '?';
      }
    }

    return new String(out, 0, i2);
  }
}
