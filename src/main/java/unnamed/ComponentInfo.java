package unnamed;

final class ComponentInfo {
   int dcTableId;
   int hSampling;
   int vSampling;
   boolean storesDc;
   int acTableId;
   int acCodeCount;
   int[] coeffs;
   int blockWidth;
   int blockHeight;
   int mcuX;
   int mcuY;
   int pixelWidth;
   int pixelHeight;
   int dataOffset;
   int dataLength;
   int scanIndex;
   int[] indices;
   int restartIndex;
   int scanStart;
   int scanEnd;

   ComponentInfo() {
      this.coeffs = new int[64];
   }
}
