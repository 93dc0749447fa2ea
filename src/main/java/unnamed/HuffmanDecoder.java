package unnamed;

final class HuffmanDecoder {
  private static int[] negativeMasks = new int[]{0, -1, -3, -7, -15, -31, -63, -127, -255, -511, -1023, -2047, -4095, -8191, -16383,
          -32767};
  private static int[] powersOfTwo = new int[]{0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
  private int bitCount;
  private int bitBuffer;
  private int[] codeValues;
  private byte[] codeLengths;
  private int[] dcPredictor;
  private final HuffmanTable[] acDecoders;
  private final HuffmanTable[] acTables;
  private final boolean[] storeAc;
  private final HuffmanTable[] dcDecoders;
  private final HuffmanTable[] dcTables;
  private final boolean[] storeDc;
  private final boolean[][] tableLoaded;
  private int restartRemaining;

  HuffmanDecoder() {
   this.codeValues = new int[257];
   this.codeLengths = new byte[257];
   this.dcPredictor = new int[4];
   this.acDecoders = new HuffmanTable[10];
   this.acTables = new HuffmanTable[4];
   this.storeAc = new boolean[10];
   this.dcDecoders = new HuffmanTable[10];
   this.dcTables = new HuffmanTable[4];
   this.storeDc = new boolean[10];
   this.tableLoaded = new boolean[3][4];
  }

  final void decodeMcu(JpegDecoder ctx, short[][] blocks) {
   if(ctx.restartInterval != 0 && this.restartRemaining == 0) {
    ctx.loader.bytesConsumed += bitCount / 8;
    bitCount = 0;
    boolean resynced;
    if(!ctx.loader.resync(ctx)) {
     resynced = false;
    } else {
     for(int i = 0; i < ctx.componentCount; ++i) {
      this.dcPredictor[i] = 0;
     }

     this.restartRemaining = ctx.restartInterval;
     resynced = true;
    }

    if(!resynced) {
     throw new IllegalStateException("restart marker needed");
    }
   }

   int blockCount = ctx.blocksInMcu;
   int[] zigzag = JpegConstants.ZIGZAG;

   for(int i = 0; i < blockCount; ++i) {
    short[] block = blocks[i];
    HuffmanTable dcTable = this.dcDecoders[i];
    HuffmanTable acTable = this.acDecoders[i];
    int diff;
    decodeDc: {
     if(bitCount < 8) {
      // refill the bit buffer
      fillBitBuffer(ctx);

      if(bitCount < 8) {
       diff = decodeSmallCode(ctx, dcTable);
       break decodeDc;
      }
     }

     // fast path: look up the next 8 bits
     int index = bitBuffer >> bitCount - 8 & 255;
     int length;
     if((length = dcTable.lookupLengths[index]) != 0) {
      bitCount -= length;
      diff = dcTable.lookupSymbols[index];
     } else {
      diff = decodeSymbol(ctx, dcTable);
     }
    }

    if(diff != 0) {
     int bits = readBits(ctx, diff);
     diff = bits < powersOfTwo[diff]? bits + negativeMasks[diff] : bits;
    }

    if(this.storeDc[i]) {
     int component = ctx.componentIndices[i];
     int value = diff + this.dcPredictor[component];
     this.dcPredictor[component] = value;
     block[0] = (short)value;
    }

    if(this.storeAc[i]) {
     for(int k = 1; k < 64; ++k) {
      int symbol;
      decodeStored: {
       if(bitCount < 8) {
        fillBitBuffer(ctx);
        if(bitCount < 8) {
         symbol = decodeSmallCode(ctx, acTable);
         break decodeStored;
        }
       }

       int index = bitBuffer >> bitCount - 8 & 255;
       int length;
       if((length = acTable.lookupLengths[index]) != 0) {
        bitCount -= length;
        symbol = acTable.lookupSymbols[index];
       } else {
        symbol = decodeSymbol(ctx, acTable);
       }
      }

      int run = symbol >> 4;
      int size;
      if((size = symbol & 15) != 0) {
       k += run;
       int bits = readBits(ctx, size);
       int value = bits < powersOfTwo[size]?bits + negativeMasks[size]:bits;
       block[zigzag[k]] = (short)value;
      } else {
       if(run != 15) {
        break;
       }

       k += 15;
      }
     }
    } else {
     // coefficients are decoded only to advance the bit stream
     for(int k = 1; k < 64; ++k) {
      int symbol;
      decodeSkipped: {
       if(bitCount < 8) {
        fillBitBuffer(ctx);
        if(bitCount < 8) {
         symbol = decodeSmallCode(ctx, acTable);
         break decodeSkipped;
        }
       }

       int index = bitBuffer >> bitCount - 8 & 255;
       int length;
       if((length = acTable.lookupLengths[index]) != 0) {
        bitCount -= length;
        symbol = acTable.lookupSymbols[index];
       } else {
        symbol = decodeSymbol(ctx, acTable);
       }
      }

      int run = symbol >> 4;
      int size;
      if((size = symbol & 15) != 0) {
       k += run;

       if(bitCount < size) {
        fillBitBuffer(ctx);
        if(size > bitCount) {
         throw new IllegalStateException("insufficient data");
        }
       }

       bitCount -= size;
      } else {
       if(run != 15) {
        break;
       }

       k += 15;
      }
     }
    }
   }

   --this.restartRemaining;
  }

  final void initScan(JpegDecoder ctx) {
   // reset the loaded flags of both table kinds from the third row
   System.arraycopy(this.tableLoaded[2], 0, this.tableLoaded[0], 0, 4);
   System.arraycopy(this.tableLoaded[2], 0, this.tableLoaded[1], 0, 4);

   for(int i = 0; i < ctx.componentCount; ++i) {
    ComponentInfo component = ctx.components[i];
    int tableId = component.dcTableId;
    this.buildHuffmanTable(ctx, true, tableId);
    this.buildHuffmanTable(ctx, false, component.acTableId);
    this.dcPredictor[i] = 0;
   }

   for(int i = ctx.blocksInMcu - 1; i >= 0; --i) {
    ComponentInfo component = ctx.components[ctx.componentIndices[i]];
    this.dcDecoders[i] = this.dcTables[component.dcTableId];
    this.acDecoders[i] = this.acTables[component.acTableId];
    if(component.needed) {
     this.storeDc[i] = true;
     this.storeAc[i] = component.dctScaledSize > 1;
    } else {
     this.storeDc[i] = this.storeAc[i] = false;
    }
   }

   bitCount = 0;
   bitBuffer = 0;
   this.restartRemaining = ctx.restartInterval;
  }


  private void fillBitBuffer(JpegDecoder ctx) {
   if(ctx.pendingMarker == 0) {
    while(bitCount < 25) {
     int value = 255 & ctx.data[ctx.dataPos++];
     if(value == 255) {
      do {
       int nextMarker = 255 & ctx.data[ctx.dataPos++];
       if(nextMarker == 255) {
        continue;
       }

       if(nextMarker != 0) {
        ctx.pendingMarker = nextMarker;
        return;
       }

       value = 255;
       break;
      } while(true);
     }

      bitBuffer = bitBuffer << 8 | value & 255;
     bitCount += 8;
    }

   }
  }

  private int readBits(JpegDecoder ctx, int n) {
   if(bitCount < n) {
    fillBitBuffer(ctx);
    if(n > bitCount) {
     throw new IllegalStateException("insufficient data");
    }
   }

   bitCount -= n;
   return bitBuffer >> bitCount & (1 << n) - 1;
  }

  private int decodeSymbol(JpegDecoder ctx, HuffmanTable table) {
   int retval = decodeHuffman(ctx, table, 9);
   if(retval < 0) {
    throw new IllegalStateException("huffDecode value");
   } else {
    return retval;
   }
  }

  private int decodeSmallCode(JpegDecoder ctx, HuffmanTable interleavedDecoder) {
   int retval = decodeHuffman(ctx, interleavedDecoder, 1);
   if(retval < 0) {
    throw new IllegalStateException("huffDecode value");
   } else {
    return retval;
   }
  }

  private int decodeHuffman(JpegDecoder ctx, HuffmanTable tables, int bit) {
   int[] maxCodes = tables.maxCodes;
   int code = readBits(ctx, bit);

   while(code > maxCodes[bit]) {
    if(bitCount == 0) {
     fillBitBuffer(ctx);
    }

    if(bitCount == 0) {
     throw new IllegalStateException("insufficient data");
    }

    --bitCount;
    code <<= 1;
    code |= bitBuffer >> bitCount & 1;
    ++bit;
   }

   if(bit > 16) {
    ctx.logger.logMessage((short)3, (short)90, "huff bad code");
    return 0;
   } else {
    return tables.spec.values[code + tables.valueOffsets[bit]];
   }
  }

  private void buildHuffmanTable(JpegDecoder ctx, boolean isDc, int index) {
   if(!this.tableLoaded[isDc?0:1][index]) {
    this.tableLoaded[isDc?0:1][index] = true;
    byte[] huff_code_size = this.codeLengths;
    int[] huff_code = this.codeValues;

    if(index >= 0 && index < 4) {
     // huff_tables
     HuffmanSpec table = isDc? ctx.dcHuffmanTables[index] : ctx.acHuffmanTables[index];
     if(table == null) {
      throw new IllegalArgumentException("no huff table: " + index);
     }

      HuffmanTable codeTables = isDc ? this.dcTables[index] : this.acTables[index];
      if(codeTables == null) {
       codeTables = new HuffmanTable();
       (isDc ? this.dcTables : this.acTables)[index] = codeTables;
      }

      codeTables.spec = table;
      int totalCodes = 0;
      short[] counts = table.counts;

      // build code_size table
      for(int k = 1; k <= 16; ++k) {
       int count = counts[k];
       if(count < 0 || totalCodes + count > 256) {
        throw new IllegalArgumentException("bad huff table"); // too many codes
       }

       while(count-- != 0) {
        huff_code_size[totalCodes++] = (byte)k;
       }
      }
      huff_code_size[totalCodes] = 0;
      int code = 0; // current Huffman code
      int size = (int)huff_code_size[0]; // current code length
      int p = 0; // symbol index

      while(huff_code_size[p] != 0) {
       while(huff_code_size[p] == (byte)size) {
        huff_code[p++] = code;
        code++;
       }

       if(code >= 1 << size) {
        throw new IllegalArgumentException("bad huff table");
       }

       code <<= 1;
       ++size;
      }

      p = 0;
      int[] valueOffsets = codeTables.valueOffsets;
      int[] maxCodes = codeTables.maxCodes;

      for(int k = 1; k <= 16; ++k) {
       if(counts[k] != 0) {
        valueOffsets[k] = p - huff_code[p];
        p += counts[k];
        maxCodes[k] = huff_code[p - 1];
       } else {
        maxCodes[k] = -1;
       }
      }

      maxCodes[17] = 1048575;
      int[] lookupLengths = codeTables.lookupLengths;
      int length = codeTables.lookupLengths.length;

      int k;
      for(k = 0; k < length; ++k) {
       lookupLengths[k] = 0;
      }

      // 8-bit lookup table for short codes
      p = 0;
      short[] values = table.values;
      short[] lookupValues = codeTables.lookupSymbols;

      for(k = 1; k <= 8; ++k) {
       code = 1;

       while(code <= counts[k]) {
        int x = huff_code[p] << 8 - k;
        int y = 1 << 8 - k;

        while(y > 0) {
         lookupLengths[x] = k;
         lookupValues[x] = values[p];
         --y;
         ++x;
        }
          code++;
          p++;
       }
      }

      if(isDc) {
       for(k = 0; k < totalCodes; ++k) {
        int value = table.values[k];
        if(value < 0 || value > 15) {
         throw new IllegalArgumentException("bad huff table");
        }
       }
      }

      return;
    } else {
     throw new IllegalArgumentException("no huff table");
    }
   }
  }
}
