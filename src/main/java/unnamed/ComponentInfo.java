/*
 * Plain per-component record of sampling factors, table ids and block and MCU sizes, all
 * package-visible; only the 64-entry dequantTable is allocated up front.
 */
package unnamed;

final class ComponentInfo {
   int acTableId;
   int hSampling;
   int componentIndex;
   boolean needed;
   int dcTableId;
   int dctScaledSize;
   int[] dequantTable;
   int blockWidth;
   int blockHeight;
   int mcuX;
   int lastColWidth;
   int lastRowHeight;
   int mcuBlocks;
   int mcuHeight;
   int mcuSampleWidth;
   int mcuWidth;
   int[] quantTable;
   int restartIndex;
   int vSampling;
   int scanEnd;

   ComponentInfo() {
      this.dequantTable = new int[64];
   }
}
