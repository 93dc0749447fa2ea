package unnamed;

final class FrameDecoder {
   private final short[][] cache;
   private int pass;

   public FrameDecoder() {
      this.cache = new short[11][64];
   }

   public final void reset() {
      this.pass = 0;
   }

   final int decodeBlocks(JpegDecoder frame, byte[][][] planes) {
      int lastRow = frame.mcusPerRow - 1;
      int lastMcuRow = frame.mcuRows - 1;
      short[][] blocks = this.cache;
      // the last cache slot stays zeroed and is used to clear the others
      short[] blank = blocks[10];
      int blockCount = frame.blocksPerMcu;
      int componentCount = frame.componentCount;
      int passes = this.pass;
      int mcuRow = frame.mcuRow;
      FastIdct idct = frame.idct;
      HuffmanDecoder huffman = frame.huffman;

      for(int passIndex = 0; passIndex < passes; ++passIndex) {
         for(int row = 0; row <= lastRow; ++row) {
            for(int block = 0; block < blockCount; ++block) {
               System.arraycopy(blank, 0, blocks[block], 0, 64);
            }

            huffman.decodeMcu(frame, blocks);
            int blockIndex = 0;

            for(int index = 0; index < componentCount; ++index) {
               ComponentInfo component;
               int width = (component = frame.components[index]).lastRowHeight;
               int stride = component.dctScaledSize;
               int rows = component.mcuWidth;
               int columns = component.mcuHeight;
               if (!component.needed) {
                  blockIndex += component.mcuBlocks;
               } else {
                  int rowCount = row < lastRow ? rows : component.lastColWidth;
                  byte[][] plane = planes[component.componentIndex];
                  int x = passIndex * stride;
                  int y = row * component.mcuSampleWidth;

                  for(int column = 0; column < columns; ++column) {
                     if (mcuRow < lastMcuRow || passIndex + column < width) {
                        int offset = y;

                        for(int r = 0; r < rowCount; ++r) {
                           idct.transformBlocks(frame, component, blocks[blockIndex + r], plane, x, offset);
                           offset += stride;
                        }
                     }

                     blockIndex += rows;
                     x += stride;
                  }
               }
            }
         }
      }

      ++frame.decodedPasses;
      if (++frame.mcuRow < frame.mcuRows) {
         this.updateState(frame);
         return 3;
      } else {
         frame.finish();
         return 4;
      }
   }

   final void startFrame(JpegDecoder frame) {
      frame.mcuRow = 0;
      this.updateState(frame);
   }

   private void updateState(JpegDecoder frame) {
      if (frame.componentCount > 1) {
         this.pass = 1;
      } else if (frame.mcuRow < frame.mcuRows - 1) {
         this.pass = frame.components[0].vSampling;
      } else {
         this.pass = frame.components[0].lastRowHeight;
      }

   }
}
