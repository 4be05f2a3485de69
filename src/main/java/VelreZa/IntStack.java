/*
 * Growable int stack backed by an array; pop and peek need size() above zero.
 */
package VelreZa;

class IntStack {
   private int[] values = new int[16];
   private int capacity = 16;
   private int count = 0;

   public void clear() {
      this.count = 0;
   }

   public void push(int value) {
      // Doubles right after a push fills the last slot, so a free slot always remains: the 16th
      // push makes capacity 32.
      this.values[this.count++] = value;
      if (this.count == this.capacity) {
         this.capacity *= 2;
         int[] grown = new int[this.capacity];
         System.arraycopy(this.values, 0, grown, 0, this.count);
         this.values = grown;
      }

   }

   public int pop() {
      return this.values[--this.count];
   }

   public int peek() {
      return this.values[this.count - 1];
   }

   public int size() {
      return this.count;
   }
}
