/*
 * Callbacks for tag start and end, text, comments and errors.
 */
package VelreZa;

public interface EdiTextHandler {
   void onTagStart(String name);

   void onTagEnd(String name);

   void onError(int code, String message);

   void onText(String text);

   void onComment(String text);
}
