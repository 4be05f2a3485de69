/*
 * Two callbacks, one per definition kind, each handed a TreeNode.
 */
package VelreZa;

/**
 * Receives the definitions that SchemaHandler reads.
 */
interface SchemaBuilder {
    void addElementDefinition(TreeNode definition);

    void addSegmentDefinition(TreeNode definition);
}
