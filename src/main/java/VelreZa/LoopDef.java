/*
 * Gives a schema loop node type 2, which LoopState tests, and builds it as a "loop" XML node with
 * name and occurrence attributes followed by its children.
 */
package VelreZa;

/**
 * A loop of a schema: a group of segments and loops that repeats as a whole, started by its
 * first segment.
 */
class LoopDef extends NodeDef {

    public LoopDef() {
        setNodeType(2);
    }

    @Override
    public XmlNode buildTree() {
        XmlNode node = NodeFactory.newNode("loop", occursAttributes(getName(), getMinOccurs(), getMaxOccurs()), "");
        appendChildren(node);
        return node;
    }
}
