/*
 * Creates LoopState cursors that share this factory, so every child cursor builds its own children
 * through it.
 */
package VelreZa;

/**
 * Makes the cursors with which the scanner walks a schema.
 */
class LoopFactory {

    /**
     * A cursor over the children of node, standing at the child with the given index.
     */
    public LoopState create(LoopState parent, NodeDef node, int index) {
        return new LoopState(this, parent, node, index);
    }
}
