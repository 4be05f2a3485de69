/*
 * Splits a dotted path into tokens and hands them out in order. setPath replaces the tokens and
 * rewinds; next returns null before any path is set or once the tokens run out.
 */
package VelreZa;

import java.util.Vector;

class PathTokenizer {
   private Vector<String> tokens = null;
   private int position = 0;

   public void setPath(String path) {
      this.tokens = tokenize(path);
      this.position = 0;
   }

   public String next() {
      return this.tokens != null && this.hasNext() ? this.tokens.get(this.position++) : null;
   }

   public boolean hasNext() {
      return this.tokens != null && this.position < this.tokens.size();
   }

   // splits on '.', keeps "[...]" index parts and ".." as separate tokens
   private static Vector<String> tokenize(String path) {
      Vector result = new Vector<>();
      int start = 0;
      int length = path.length();
      // Starts as a character no case matches, so a leading '.' is never read as "..".
      char previous = '0';
      if (length <= 0) {
         return result;
      } else {
         for(int i = 0; i < length; ++i) {
            char current = path.charAt(i);
            switch(current) {
            // Empty pieces are dropped, so "a..b" gives a, "..", b, and "b[2].c" gives b, [2], c.
            case '.':
               if (previous == '.') {
                  result.add("..");
               } else if (i - start > 0) {
                  result.add(path.substring(start, i));
               }

               start = i + 1;
               break;
            case '[':
               if (i - start > 0) {
                  result.add(path.substring(start, i));
               }

               start = i;
               break;
            case ']':
               // A quoted index such as x['k'] yields just k, without brackets or quotes, while
               // b[2] keeps "[2]".
               if (previous == '\'') {
                  result.add(path.substring(start + 2, i - 1));
               } else {
                  result.add(path.substring(start, i + 1));
               }

               start = i + 1;
            }

            previous = current;
         }

         if (start < length) {
            result.add(path.substring(start));
         }

         return result;
      }
   }
}
