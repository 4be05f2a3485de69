/*
 * Holds one definition item: a name, a separator character, occurrence bounds, free info text and
 * an optional list of child definitions that addChild builds up.
 */
package VelreZa;

import java.util.Vector;

class ElementDef implements EdiMarker {
    private String name;        // name of the item
    /**
     * Holds the NUL character until setSeparator is called.
     */
    private char separator = '\0';
    /**
     * Both bounds default to 1, so an item whose bounds are never set occurs exactly once.
     */
    private int minOccurs = 1;  // min number times this item can appear
    private int maxOccurs = 1;  // max number of times this item can appear
    private String info;        // user info on this item
    private Vector children = null;

    public String getName() {
        return this.name;
    }

    public void setName(String val) {
        this.name = val;
    }

    public char getSeparator() {
        return this.separator;
    }

    public void setSeparator(char val) {
        this.separator = val;
    }

    public int getMinOccurs() {
        return this.minOccurs;
    }

    public void setMinOccurs(int val) {
        this.minOccurs = val;
    }

    public int getMaxOccurs() {
        return this.maxOccurs;
    }

    public void setMaxOccurs(int val) {
        this.maxOccurs = val;
    }

    public String getInfo() {
        return this.info;
    }

    public void setInfo(String val) {
        this.info = val;
    }

    public String getDescription() {
        // Never returns null: a missing info comes back as an empty string.
        return info != null ? info : "";
    }

    public boolean isComposite() {
        // Composite means having at least one child; a created but empty children vector still
        // counts as not composite.
        return hasChildren();
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public Vector getChildren() {
        return children;
    }

    public void addChild(ElementDef child) {
        // The vector is created on the first addChild, so getChildren returns null until then.
        if (children == null)
            children = new Vector();

        children.add(child);
        // Adding a child replaces info with an empty string, dropping any info set before; a
        // setInfo after the last addChild still applies.
        info = "";
    }
}
