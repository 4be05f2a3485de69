/*
 * Defines a segment: an ordered list of element definitions (simple or composite) and its
 * relations. The package-private add methods all build an EdiElement or EdiSegmentDef and funnel
 * into addElement, where optional maps to a minimum occurrence of 0. The scanner reads elements by
 * position through getElement, and buildTree writes the definition as a "seg" node with its tag.
 */
package VelreZa;

import java.util.Vector;

/**
 * The definition of a segment (schema node type 1): its elements in order, and its cross-field
 * relations. The boolean of the add methods marks an optional element.
 */
public class EdiSegmentTable extends NodeDef {
    private Vector elements = new Vector();
    private Vector relations = new Vector();

    public EdiSegmentTable() {
        // Node type 1 marks a segment definition in the schema.
        setNodeType(1);
    }

    public void clear() {
        // Clears only the elements and relations; the name, tag and the rest of NodeDef stay.
        elements.clear();
        relations.clear();
    }

    public int getElementCount() {
        return elements.size();
    }

    public DataElementDef getElement(int index) {
        // Out-of-range indexes give null, which readElements relies on for data elements beyond
        // the definition.
        return index >= 0 && index < elements.size() ? (DataElementDef) elements.get(index) : null;
    }

    /**
     * A null element (an unknown schema tag) is skipped.
     */
    public void addElement(DataElementDef element) {
        if (element != null) {
            elements.add(element);
        }
    }

    public int getFieldCount() {
        return getElementCount();
    }

    public DataElementDef getField(int index) {
        return getElement(index);
    }

    public EdiSegmentDef getComposite(int index) {
        // Gives null for an index out of range, but throws ClassCastException when the element
        // there is a simple one.
        return (EdiSegmentDef) getElement(index);
    }

    public void addRelation(RelationDef relation) {
        relations.add(relation);
    }

    public int getRelationCount() {
        return relations.size();
    }

    public RelationDef getRelation(int index) {
        return (RelationDef) relations.get(index);
    }

    void defineElement(String name, int type, int minLength, int maxLength, boolean optional, String description) {
        addDescribedField(name, type, minLength, maxLength, optional, description);
    }

    void addField(String name, int type, int minLength, int maxLength) {
        addDescribedField(name, type, minLength, maxLength, false, "");
    }

    void addFlaggedField(String name, int type, int minLength, int maxLength, boolean optional) {
        addDescribedField(name, type, minLength, maxLength, optional, "");
    }

    void addDescribedField(String name, int type, int minLength, int maxLength, boolean optional, String description) {
        // optional gives a minimum occurrence of 0, otherwise 1. addField, for example, adds a
        // mandatory element with an empty description.
        EdiElement element = new EdiElement(type, minLength, maxLength, optional);
        element.setName(name);
        element.setInfo(description);
        addElement(element);
    }

    /**
     * Adds a composite element; its components follow through getComposite(i).addComponent.
     */
    void addComposite(String name, boolean optional) {
        // The composite starts with no components; they are added afterwards through
        // getComposite(i).addComponent.
        EdiSegmentDef composite = new EdiSegmentDef();
        composite.setName(name);
        composite.setMinOccurs(optional ? 0 : 1);
        addElement(composite);
    }

    /**
     * A fixed table used as a message header hangs under the message's schema, so the message is
     * named after it.
     */
    void setDocument(DocumentNode document) {
        setParent(document);
    }

    @Override
    public XmlNode buildTree() {
        Vector attributes = occursAttributes(getName(), getMinOccurs(), getMaxOccurs());
        // The tag goes right after the first attribute from occursAttributes.
        attributes.add(1, NodeFactory.newAttribute("tag", getTag()));
        XmlNode node = NodeFactory.newNode("seg", attributes, "");
        for (int i = 0; i < elements.size(); i++) {
            // Elements are written before relations, in definition order.
            node.addChild(getElement(i).buildTree());
        }
        for (int i = 0; i < relations.size(); i++) {
            node.addChild(getRelation(i).buildTree());
        }
        return node;
    }
}
