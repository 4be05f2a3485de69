/*
 * Defines a composite element. Its components are EdiElement children, added either whole or
 * unnamed through addComponent, and read back by index. Relations are kept apart from the
 * components, and buildTree writes both into a "cde" node, components first.
 */
package VelreZa;

import java.util.Vector;

/**
 * A composite element definition: its components are simple element definitions, kept as the
 * children of ElementDef, and it may carry cross-field relations among them.
 */
class EdiSegmentDef extends DataElementDef {
    private Vector relations = new Vector();

    public void addElement(EdiElement component) {
        addChild(component);
    }

    /**
     * Adds an unnamed component.
     */
    void addComponent(int type, int minLength, int maxLength, boolean optional) {
        // Unnamed components give readElements components named "".
        addChild(new EdiElement(type, minLength, maxLength, optional));
    }

    public int getComponentCount() {
        // hasChildren guards the count, so a composite without components reports 0.
        return hasChildren() ? getChildren().size() : 0;
    }

    public EdiElement getComponent(int index) {
        // An index past the end gives null rather than throwing; a negative index is not guarded.
        return index < getComponentCount() ? (EdiElement) getChildren().get(index) : null;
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

    @Override
    public XmlNode buildTree() {
        XmlNode node = NodeFactory.newNode("cde", NodeDef.occursAttributes(getName(), getMinOccurs(), getMaxOccurs()), "");
        for (int i = 0; i < getComponentCount(); i++) {
            node.addChild(getComponent(i).buildTree());
        }
        for (int i = 0; i < relations.size(); i++) {
            node.addChild(getRelation(i).buildTree());
        }
        return node;
    }
}
