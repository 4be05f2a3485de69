/*
 * Holds one schema entry: a code, title, hint and text value, an optional flag, minimum and
 * maximum counts, an index and a level, plus ordered lists of attributes and child nodes. The
 * constructor starts it as required with minCount 1, maxCount -1, level 1 and index 0. Child and
 * attribute getters return null for out-of-range indexes instead of throwing.
 */
package VelreZa;

import java.util.Vector;

class SchemaNode implements EdiMarker {
   private String code;
   private String title;
   private String hint;
   private boolean optional;
   private int minCount;
   private int index;
   private int maxCount;
   private int level;
   private String value;
   private Vector attributes;
   private Vector children;

   public SchemaNode() {
      this.code = this.title = this.hint = "";
      this.value = "";
      this.attributes = new Vector<>();
      this.children = new Vector<>();
      this.index = 0;
      this.maxCount = -1;
      this.optional = false;
      this.minCount = 1;
      this.level = 1;
   }

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getCode() {
      return this.code;
   }

   public void setCode(String code) {
      this.code = code;
   }

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getHint() {
      return this.hint;
   }

   public void setHint(String hint) {
      this.hint = hint;
   }

   public boolean isOptional() {
      return this.optional;
   }

   /**
    * Trims and lower-cases first, so " Yes " sets true. Only 1, yes, true, 0, no and false are
    * accepted; any other text throws EdiException 202 and leaves the flag as it was, and null text
    * fails at trim.
    */
   public void setOptional(String text) {
      String normalized = text.trim().toLowerCase();
      if (!normalized.equals("1") && !normalized.equals("yes") && !normalized.equals("true")) {
         if (!normalized.equals("0") && !normalized.equals("no") && !normalized.equals("false")) {
            throw new EdiException(202, "Error parsing boolean value.");
         } else {
            this.optional = false;
         }
      } else {
         this.optional = true;
      }
   }

   public int getMinCount() {
      return this.minCount;
   }

   public void setMinCount(int minCount) {
      this.minCount = minCount;
   }

   public int getIndex() {
      return this.index;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public int getMaxCount() {
      return this.maxCount;
   }

   public void setMaxCount(int maxCount) {
      this.maxCount = maxCount;
   }

   public int getLevel() {
      return this.level;
   }

   public void setLevel(int level) {
      this.level = level;
   }

   public boolean hasChildren() {
      return this.children.size() > 0;
   }

   public int getChildCount() {
      return this.children.size();
   }

   public SchemaNode getChild(int index) {
      return index >= 0 && index < this.children.size() ? (SchemaNode)this.children.get(index) : null;
   }

   public void addChild(SchemaNode child) {
      this.children.add(child);
      // Adding a child clears the node's text value, which stays empty until setValue is called
      // again.
      this.value = "";
   }

   public void addAttribute(Attribute attribute) {
      this.attributes.add(attribute);
   }

   public int getAttributeCount() {
      return this.attributes.size();
   }

   public Attribute getAttribute(int index) {
      return index >= 0 && index < this.attributes.size() ? (Attribute)this.attributes.get(index) : null;
   }
}
