/*
 * Makes tree nodes in three ways: by type alone (type 6 gives the root, any other an unnamed
 * node), with a segment (named from NAMES by type), or with a loop name.
 */
package VelreZa;

/**
 * Makes the nodes of EdiParser's tree. Envelope nodes are named after their level: Interchange,
 * FunctionalGroup, TransactionSet.
 */
class EdiNodeFactory {
    /**
     * Indexed by node type: only types 3 to 5 get a name, and lower types get "".
     */
    private static final String[] NAMES = {"", "", "", "Interchange", "FunctionalGroup", "TransactionSet"};

    public EdiNode createNode(int type) {
        return type == 6 ? new RootNode() : new EdiNode(type, "", null);
    }

    public EdiNode createNode(int type, Segment segment) {
        // The type indexes NAMES, so it must be 0 to 5; anything else throws
        // ArrayIndexOutOfBoundsException.
        return new EdiNode(type, NAMES[type], segment);
    }

    /**
     * A loop node, named after the loop.
     */
    public EdiNode createNode(int type, String name) {
        return new EdiNode(type, name, null);
    }
}
