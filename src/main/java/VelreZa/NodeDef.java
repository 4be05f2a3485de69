/*
 * Models one node of a schema tree whose parent and child links are made through addChild, which
 * sets the child's parent before storing it. Reads go through getChild, which returns null for an
 * index out of range. getNode and getNodeCount are the same reads under other names, and getGroup
 * narrows them to EdiSegmentTable children. Serialization recurses: each subclass's buildTree
 * makes its own XML element and calls appendChildren, which calls buildTree on every child in
 * order, using occursAttributes for the shared attributes.
 */
package VelreZa;

import java.util.Vector;

/**
 * A node of a schema: the document (type 0), a segment definition (type 1) or a loop (type 2).
 * Children are kept in schema order.
 */
public abstract class NodeDef {
    private String name;
    private String logicalName;
    private String tag;
    private int nodeType;
    /**
     * Both occurrence bounds default to 1, so a node added without setting them is expected
     * exactly once.
     */
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private NodeDef parent;
    /**
     * Raw Vector of NodeDef; getChild casts each entry back, so only NodeDef objects may be stored
     * here.
     */
    private Vector children = new Vector();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name when no logical name was set.
     */
    public String getLogicalName() {
        return logicalName != null ? logicalName : name;
    }

    public void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

    /**
     * The name when no tag was set.
     */
    public String getTag() {
        return tag != null ? tag : name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return "";
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    /**
     * 0 or less means no limit.
     */
    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public NodeDef getParent() {
        return parent;
    }

    /**
     * Package-private; addChild is the shown caller, keeping the parent link in step with the
     * child list.
     */
    void setParent(NodeDef parent) {
        this.parent = parent;
    }

    /**
     * A null child (an unknown schema tag) is skipped.
     */
    public void addChild(NodeDef child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public NodeDef getChild(int index) {
        // Negative or too-large indexes give null rather than an exception, so callers must test
        // the result.
        return index >= 0 && index < children.size() ? (NodeDef) children.get(index) : null;
    }

    public int getNodeCount() {
        return getChildCount();
    }

    public NodeDef getNode(int index) {
        return getChild(index);
    }

    /**
     * The child at the index when it is a segment definition, else null.
     */
    public EdiSegmentTable getGroup(int index) {
        NodeDef node = getChild(index);
        return node instanceof EdiSegmentTable ? (EdiSegmentTable) node : null;
    }

    /**
     * This node as a schema XML element, with its children below it.
     */
    public abstract XmlNode buildTree();

    /**
     * A child's buildTree recurses into its own children, so one call on the root serializes the
     * whole subtree in schema order.
     */
    void appendChildren(XmlNode node) {
        for (int i = 0; i < getChildCount(); i++) {
            node.addChild(getChild(i).buildTree());
        }
    }

    /**
     * The attribute order is name, minOccurs, maxOccurs, and the bounds are written as given, so a
     * maxOccurs of 0 or less appears as that number.
     */
    static Vector occursAttributes(String name, int minOccurs, int maxOccurs) {
        Vector attributes = new Vector();
        attributes.add(NodeFactory.newAttribute("name", name));
        attributes.add(NodeFactory.newIntAttribute("minOccurs", minOccurs));
        attributes.add(NodeFactory.newIntAttribute("maxOccurs", maxOccurs));
        return attributes;
    }
}
