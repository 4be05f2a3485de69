/*
 * Base of the element definitions inside a segment: whether an element is mandatory comes from its
 * minimum occurrence, and each subclass renders itself as a schema XML node.
 */
package VelreZa;

/**
 * An element definition inside a segment definition: a simple element or a composite.
 */
abstract class DataElementDef extends ElementDef {

    /**
     * An element with a minimum occurrence of 0 is optional (conditional).
     */
    public boolean isMandatory() {
        return getMinOccurs() > 0;
    }

    public abstract XmlNode buildTree();
}
