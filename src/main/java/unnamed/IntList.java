/*
 * Growable list of primitive ints in an array that grows by 75 percent when full; the valid values
 * are always the first size slots.
 */
package unnamed;

public final class IntList {
   private static final int[] EMPTY_DATA = new int[0];
   private int[] elements;
   private final int growthPercent;
   private int size;

   public IntList() {
      // Starts with room for ten values.
      this(10, 75);
   }

   public IntList(int capacity) {
         this(0, 75);
      }

   private IntList(int capacity, int growth) {
         this.elements = capacity == 0?EMPTY_DATA:new int[capacity];
         this.growthPercent = 75;
      }

   public final void add(int object) {
      int[] newElements;
      if(this.size >= this.elements.length) {
         // Computed in long so the 75 percent step cannot overflow int; for example, 10 slots grow
         // to 17.
         long newLength = (long)this.elements.length + (long)this.elements.length * (long)this.growthPercent / 100L;

         // For lengths 0 and 1 the formula adds nothing, so step by one: 0 becomes 1, and 1
         // becomes 2.
         if(newLength == this.elements.length) {
            ++newLength;
         }

         if(newLength > 2147483647L) {
            throw new ArrayIndexOutOfBoundsException();
         }

         newElements = new int[(int)newLength];
         System.arraycopy(this.elements, 0, newElements, 0, this.size);
         this.elements = newElements;
      }

      this.elements[this.size] = object;
      ++this.size;
   }

   public final void clear() {
      // Keeps the array, so its capacity is reused by later adds.
      this.size = 0;
   }

   public final int get(int index) {
      // Checked against size rather than array length, so spare slots cannot be read.
      if(index >= 0 && index < this.size) {
         return this.elements[index];
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   public final int removeAt(int index) {
      if(index >= 0 && index < this.size) {
         int value = this.elements[index];

         // Shifts each later value left one place, so the cost grows with the number of values
         // after index.
         for(int i = index + 1; i < this.size; ++i) {
            this.elements[i - 1] = this.elements[i];
         }

         --this.size;
         return value;
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   public final int size() {
      return this.size;
   }
}
