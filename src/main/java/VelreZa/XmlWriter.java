/*
 * Output interface for XML-style content: element open and close, attributes with an escape flag,
 * text, raw text, CDATA, comments, indented lines and name/value pairs.
 */
package VelreZa;

public interface XmlWriter {
   void writeOpen(String name);

   void writeClose(String name);

   void writeAttribute(String name, String namespace, String value, boolean escape);

   void writeText(String text);

   void writeLine(int indent, String text);

   void writeElements(String name, String[] values);

   void writeComment(String text);

   void writeRawText(String text);

   void writeCdata(String text);

   void writeValue(String name, String value);

   void writeTypedAttribute(String name, String type, String value, boolean escape);

   void writeNameValue(String name, String value);
}
