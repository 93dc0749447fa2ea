package unnamed;

final class HuffmanDecoder2 {
  private static int[] negativeMasks = new int[]{0, -1, -3, -7, -15, -31, -63, -127, -255, -511, -1023, -2047, -4095, -8191, -16383,
          -32767};
  private static int[] powersOfTwo = new int[]{0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
  private int bitCount;
  private int bitBuffer;
  private int[] codeValues;
  private byte[] codeLengths;
  private int[] dcPredictor;
  private final HuffmanTable[] dcDecoders;
  private final HuffmanTable[] dcTables;
  private final boolean[] storeAc;
  private final HuffmanTable[] acDecoders;
  private final HuffmanTable[] acTables;
  private final boolean[] storeDc;
  private final boolean[][] tableLoaded;
  private int restartRemaining;

  HuffmanDecoder2() {
   this.codeValues = new int[257];
   this.codeLengths = new byte[257];
   this.dcPredictor = new int[4];
   this.dcDecoders = new HuffmanTable[10];
   this.dcTables = new HuffmanTable[4];
   this.storeAc = new boolean[10];
   this.acDecoders = new HuffmanTable[10];
   this.acTables = new HuffmanTable[4];
   this.storeDc = new boolean[10];
   this.tableLoaded = new boolean[3][4];
  }

  final void decodeMcu(Frame2 ctx, short[][] frames) {
   if(ctx.restartInterval != 0 && this.restartRemaining == 0) {
    Frame2 ctx_ = ctx;
    HuffmanDecoder2 self = this;

    ctx_.loader.bytesConsumed += bitCount / 8;
    bitCount = 0;
    boolean resynced;
    if(!ctx_.loader.resync(ctx_)) {
     resynced = false;
    } else {
     for(int i = 0; i < ctx_.componentCount; ++i) {
      self.dcPredictor[i] = 0;
     }

     self.restartRemaining = ctx_.restartInterval;
     resynced = true;
    }

    if(!resynced) {
     throw new IllegalStateException("restart marker needed");
    }
   }

   int numScanComponents = ctx.scanComponentCount;
   int[] zigzag = JpegConstants.ZIGZAG;

   for(int i = 0; i < numScanComponents; ++i) {
    short[] block = frames[i];
    HuffmanTable firstTable = this.acDecoders[i];
    HuffmanTable restTable = this.dcDecoders[i];
    int diff;
    decodeFirst: {
     if(bitCount < 8) {
      // refill the bit buffer
      fillBitBuffer(ctx);

      if(bitCount < 8) {
       diff = decodeSmallCode(ctx, firstTable);
       break decodeFirst;
      }
     }

     // fast path: look up the next 8 bits
     int index = bitBuffer >> bitCount - 8 & 255;
     int length;
     if((length = firstTable.lookupCodes[index]) != 0) {
      bitCount -= length;
      diff = firstTable.lookupLengths[index];
     } else {
      diff = decodeSymbol(ctx, firstTable);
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
         symbol = decodeSmallCode(ctx, restTable);
         break decodeStored;
        }
       }

       int index = bitBuffer >> bitCount - 8 & 255;
       int length;
       if((length = restTable.lookupCodes[index]) != 0) {
        bitCount -= length;
        symbol = restTable.lookupLengths[index];
       } else {
        symbol = decodeSymbol(ctx, restTable);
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
         symbol = decodeSmallCode(ctx, restTable);
         break decodeSkipped;
        }
       }

       int index = bitBuffer >> bitCount - 8 & 255;
       int length;
       if((length = restTable.lookupCodes[index]) != 0) {
        bitCount -= length;
        symbol = restTable.lookupLengths[index];
       } else {
        symbol = decodeSymbol(ctx, restTable);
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

  final void initScan(Frame2 ctx) {
   // reset the loaded flags of both table kinds from the third row
   System.arraycopy(this.tableLoaded[2], 0, this.tableLoaded[0], 0, 4);
   System.arraycopy(this.tableLoaded[2], 0, this.tableLoaded[1], 0, 4);

   for(int i = 0; i < ctx.componentCount; ++i) {
    ComponentInfo component = ctx.components[i];
    int tableId = component.acTableId;
    this.buildHuffmanTable(ctx, true, tableId);
    this.buildHuffmanTable(ctx, false, component.dcTableId);
    this.dcPredictor[i] = 0;
   }

   for(int i = ctx.scanComponentCount - 1; i >= 0; --i) {
    ComponentInfo component = ctx.components[ctx.componentIndices[i]];
    this.acDecoders[i] = this.acTables[component.acTableId];
    this.dcDecoders[i] = this.dcTables[component.dcTableId];
    if(component.storesDc) {
     this.storeDc[i] = true;
     this.storeAc[i] = component.acCodeCount > 1;
    } else {
     this.storeDc[i] = this.storeAc[i] = false;
    }
   }

   bitCount = 0;
   bitBuffer = 0;
   this.restartRemaining = ctx.restartInterval;
  }


  private void fillBitBuffer(Frame2 ctx) {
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

  private int readBits(Frame2 ctx, int n) {
   if(bitCount < n) {
    fillBitBuffer(ctx);
    if(n > bitCount) {
     throw new IllegalStateException("insufficient data");
    }
   }

   bitCount -= n;
   return bitBuffer >> bitCount & (1 << n) - 1;
  }

  private int decodeSymbol(Frame2 ctx, HuffmanTable table) {
   int retval = decodeHuffman(ctx, table, 9);
   if(retval < 0) {
    throw new IllegalStateException("huffDecode value");
   } else {
    return retval;
   }
  }

  private int decodeSmallCode(Frame2 ctx, HuffmanTable interleavedDecoder) {
   int retval = decodeHuffman(ctx, interleavedDecoder, 1);
   if(retval < 0) {
    throw new IllegalStateException("huffDecode value");
   } else {
    return retval;
   }
  }

  private int decodeHuffman(Frame2 ctx, HuffmanTable tables, int bit) {
   int[] valueOffsets = tables.valueOffsets;
   int code = readBits(ctx, bit);

   while(code > valueOffsets[bit]) {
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
    return tables.scanner.values[code + tables.maxCodes[bit]];
   }
  }

  private void buildHuffmanTable(Frame2 ctx, boolean isDc, int index) {
   if(!this.tableLoaded[isDc?0:1][index]) {
    this.tableLoaded[isDc?0:1][index] = true;
    byte[] huff_code_size = this.codeLengths;
    int[] huff_code = this.codeValues;

    if(index >= 0 && index < 4) {
     // huff_tables
     HuffmanDecoder table = isDc? ctx.dcHuffmanTables[index] : ctx.acHuffmanTables[index];
     if(table == null) {
      throw new IllegalArgumentException("no huff table: " + index);
     }

      HuffmanTable codeTables = isDc ? this.acTables[index] : this.dcTables[index];
      if(codeTables == null) {
       codeTables = new HuffmanTable();
       (isDc ? this.acTables : this.dcTables)[index] = codeTables;
      }

      HuffmanDecoder scanner = table;
      codeTables.scanner = table;
      int totalCodes = 0;
      short[] counts = scanner.counts;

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
      int[] maxCodes = codeTables.maxCodes;
      int[] valueOffsets = codeTables.valueOffsets;

      for(int k = 1; k <= 16; ++k) {
       if(counts[k] != 0) {
        maxCodes[k] = p - huff_code[p];
        p += counts[k];
        valueOffsets[k] = huff_code[p - 1];
       } else {
        valueOffsets[k] = -1;
       }
      }

      valueOffsets[17] = 1048575;
      int[] lookupCodes = codeTables.lookupCodes;
      int length = codeTables.lookupCodes.length;

      int k;
      for(k = 0; k < length; ++k) {
       lookupCodes[k] = 0;
      }

      // 8-bit lookup table for short codes
      p = 0;
      short[] values = scanner.values;
      short[] lookupValues = codeTables.lookupLengths;

      for(k = 1; k <= 8; ++k) {
       code = 1;

       while(code <= counts[k]) {
        int x = huff_code[p] << 8 - k;
        int y = 1 << 8 - k;

        while(y > 0) {
         lookupCodes[x] = k;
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
        int value = scanner.values[k];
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
