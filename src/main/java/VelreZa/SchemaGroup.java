/*
 * Named, described group of SchemaNode items kept in order in a Vector, with a separate Hashtable
 * that lookup reads through CacheUtil.get.
 */
package VelreZa;

import java.util.Hashtable;
import java.util.Vector;

class SchemaGroup implements EdiMarker {
   private String name;
   private String description;
   private Vector items;
   private Hashtable table;

   public SchemaGroup() {
      this.name = this.description = "";
      this.items = new Vector<>();
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public SchemaNode getItem(int index) {
      return (SchemaNode)this.items.get(index);
   }

   public int getItemCount() {
      return this.items.size();
   }

   /**
    * Stores the caller's Vector itself, so later changes to it show through getItem and
    * getItemCount.
    */
   public void setItems(Vector items) {
      this.items = items;
   }

   public void setTable(Hashtable table) {
      // Until this is called, table is null.
      this.table = table;
   }

   public SchemaNode lookup(String key) {
      return (SchemaNode)CacheUtil.get(this.table, key);
   }
}
