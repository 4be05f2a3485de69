/*
 * Growable stack of names, each paired with an int counter that push starts at 0. setCount and
 * increment change only the top entry's counter, while get reads any entry by index from the
 * bottom.
 */
package VelreZa;

class NameStack {
   private String[] names = new String[16];
   private int[] counts = new int[16];
   private int capacity = 16;
   private int count = 0;
   private int limit = 0;

   public void push(String name) {
      // Both parallel arrays grow together before the write, keeping names and counts the same
      // length.
      if (this.count == this.capacity) {
         this.capacity *= 2;
         String[] grownNames = new String[this.capacity];
         System.arraycopy(this.names, 0, grownNames, 0, this.count);
         this.names = grownNames;
         int[] grownCounts = new int[this.capacity];
         System.arraycopy(this.counts, 0, grownCounts, 0, this.count);
         this.counts = grownCounts;
      }

      this.names[this.count] = name;
      this.counts[this.count] = 0;
      ++this.count;
   }

   public void pop() {
      // Only lowers count; the next push overwrites that slot and resets its counter.
      --this.count;
   }

   public void setLimit(int limit) {
      this.limit = limit;
   }

   public String peek() {
      return this.names[this.count - 1];
   }

   public String get(int index) {
      return this.names[index];
   }

   public void setCount(int value) {
      this.counts[this.count - 1] = value;
   }

   public void increment() {
      this.counts[this.count - 1]++;
   }

   public int size() {
      return this.count;
   }
}
