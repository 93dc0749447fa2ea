/*
 * Fills a 1408-byte table once: indices 256–511 get 0–255, 512–895 get -1, 1280–1407 copy 256–383,
 * and the rest stay zero.
 */
package unnamed;

final class RangeLimitTable {

  final byte[] table = new byte[1408];


  public RangeLimitTable() {
    for (int b1 = 0; b1 <= 255; b1++) {
      this.table[b1 + 256] = (byte) b1;
    }
    for (int b2 = 128; b2 < 512; b2++) {
      this.table[b2 + 384] = -1;
    }
    for (int b3 = 0; b3 < 128; b3++) {
      this.table[b3 + 1280] = this.table[b3 + 256];
    }
  }
}
