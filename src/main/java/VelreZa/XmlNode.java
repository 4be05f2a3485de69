/*
 * Forms a mutable tree of parsed XML elements. Each node keeps its parent link, an ordered Vector
 * of children, its raw attribute list and its accumulated text. Navigation walks the parent's
 * children list, so sibling lookups depend on the child Vector staying in document order.
 */
package VelreZa;

import java.util.Vector;

/**
 * An element read by SaxBuilder. start and end bound the element in the source (end stays 0 while
 * it is not closed); contentStart and contentEnd bound what stands between its tags.
 */
public class XmlNode {
    public XmlNode parent;
    public String namespace;
    public String localName;
    public String prefix;
    public String name;
    public Vector attributes;
    public Vector children;
    /**
     * This starts as an empty string, not null, so callers can compare it without a null check.
     */
    public String nodeType = "";
    public int start;
    public int end;
    public int contentStart;
    public int contentEnd;
    /**
     * This is built up by appendText while character data arrives, and is replaced as a whole by
     * setText.
     */
    private StringBuffer text = new StringBuffer();

    public XmlNode(XmlNode parent, String namespace, String localName, String prefix, String name, Vector attributes,
            Vector children, int start, int end) {
        this.parent = parent;
        this.namespace = namespace;
        this.localName = localName;
        this.prefix = prefix;
        this.name = name;
        this.attributes = attributes;
        this.children = children;
        this.start = start;
        this.end = end;
    }

    /**
     * The name as written, prefix included.
     */
    public String getName() {
        return name;
    }

    public XmlNode getParent() {
        return parent;
    }

    public int getChildCount() {
        return children.size();
    }

    public XmlNode getChild(int index) {
        // An index that is negative or at or past the end gives null instead of an exception, so
        // getFirstChild on a leaf returns null.
        return index >= 0 && index < children.size() ? (XmlNode) children.get(index) : null;
    }

    public XmlNode getFirstChild() {
        return getChild(0);
    }

    public XmlNode getNextSibling() {
        // The next sibling is found by this node's position in the parent's list plus one. For the
        // last child that index equals the size, so the result is null.
        return parent == null ? null : parent.getChild(parent.children.indexOf(this) + 1);
    }

    public void addChild(XmlNode child) {
        // The parent link is set before insertion, so a node added here always points back to this
        // node.
        child.parent = this;
        children.add(child);
    }

    /**
     * The character data directly inside the element, entities decoded.
     */
    public String getText() {
        return text.toString();
    }

    void appendText(String s) {
        text.append(s);
    }

    void setText(String s) {
        text.setLength(0);
        text.append(s);
    }

    /**
     * The value of the attribute with this name as written, or null.
     */
    public String getAttribute(String attributeName) {
        // The scan is linear and the names must match exactly, case included. With duplicate names
        // the first attribute in list order wins.
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attribute = (Attribute) attributes.get(i);
            if (attribute.getName().equals(attributeName)) {
                return attribute.getValue();
            }
        }
        return null;
    }
}
