/*
 * Forms the tree of envelopes, loops and segments. Each node links to its parent, its first and
 * last child and both siblings, and insertChild keeps those links consistent. getPath and findPath
 * turn nodes into slash paths and back, each step indexed among same-named siblings from 1. A
 * segment node takes its name from its segment, so names there depend on the schema.
 */
package VelreZa;

/**
 * A node of the tree that EdiParser builds: a segment (type 1), loop (2), interchange (3),
 * functional group (4) or transaction set (5). Envelope and segment nodes carry their segment.
 */
class EdiNode {
    private int type;
    private String name;
    private Segment segment;
    private EdiNode parent;
    private EdiNode firstChild;
    private EdiNode lastChild;
    private EdiNode previousSibling;
    private EdiNode nextSibling;

    EdiNode() {
    }

    EdiNode(int type, String name, Segment segment) {
        this.type = type;
        this.name = name;
        this.segment = segment;
    }

    public int getType() {
        return type;
    }

    /**
     * A segment node answers with the segment's name, which may come from the schema.
     */
    public String getName() {
        // A type 1 node has to carry a segment, or this throws NullPointerException.
        return type == 1 ? segment.getName() : name;
    }

    /**
     * The tag of the node's segment; "" for a loop.
     */
    public String getValue() {
        // Envelope nodes carry their segment too, so they also answer with its tag.
        return segment == null ? "" : segment.getTag();
    }

    public Segment getSegment() {
        return segment;
    }

    public EdiNode getParent() {
        return parent;
    }

    public EdiNode getFirstChild() {
        return firstChild;
    }

    public EdiNode getNextSibling() {
        return nextSibling;
    }

    public void appendChild(EdiNode child) {
        insertChild(child, 0);
    }

    /**
     * Inserts the child so that offsetFromEnd of the present children stay after it: 0 appends.
     */
    public void insertChild(EdiNode child, int offsetFromEnd) {
        // Walks back from the last child offsetFromEnd times. With children A, B, C and offset 1,
        // previous is B and next is C, so the child goes between them. An offset beyond the child
        // count puts it first.
        EdiNode previous = lastChild;
        EdiNode next = null;
        for (int i = 0; i < offsetFromEnd && previous != null; i++) {
            next = previous;
            previous = previous.previousSibling;
        }
        // The child's links are overwritten without detaching it from any former parent, so it
        // should not already be in a tree.
        child.parent = this;
        child.previousSibling = previous;
        child.nextSibling = next;
        if (previous == null) {
            firstChild = child;
        } else {
            previous.nextSibling = child;
        }
        if (next == null) {
            lastChild = child;
        } else {
            next.previousSibling = child;
        }
    }

    /**
     * The root is level 0, its interchanges 1, and so on down.
     */
    public int getLevel() {
        // Counted by walking the parent chain, so the cost grows with depth.
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean matchesName(String name) {
        return name.equals(getName());
    }

    /**
     * The absolute path of the node, each step indexed among its same-named siblings.
     */
    public String getPath() {
        if (parent == null) {
            return "/";
        }
        int index = 1;
        // Counts the earlier siblings with the same name, so the second N1 under a loop gets [2].
        for (EdiNode sibling = previousSibling; sibling != null; sibling = sibling.previousSibling) {
            if (sibling.matchesName(getName())) {
                index++;
            }
        }
        String base = parent.getPath();
        // Under the root, the slash check avoids "//": "/Interchange[1]", then
        // "/Interchange[1]/FunctionalGroup[1]".
        return base + (base.endsWith("/") ? "" : "/") + getName() + "[" + index + "]";
    }

    /**
     * Follows the steps of a path from this node: "name", "name[n]" (the n-th child of that
     * name, from 1), "[n]" (the n-th child), "." and "..". An absolute path's first step must
     * name this node. Null when a step matches nothing.
     */
    public EdiNode findPath(DelimiterTokenizer steps, boolean absolute) {
        EdiNode node = this;
        // For an absolute path the first step is consumed and compared with this node's own name,
        // not with a child's.
        if (absolute && !matchesName(steps.nextToken())) {
            return null;
        }
        // Stops at the first step that matches nothing and returns null.
        while (node != null && steps.hasMoreTokens()) {
            node = node.step(steps.nextToken().trim());
        }
        return node;
    }

    private EdiNode step(String step) {
        if (step.equals(".")) {
            return this;
        }
        if (step.equals("..")) {
            // ".." from the root gives null.
            return parent;
        }
        String stepName = step;
        int index = 1;
        int bracket = step.indexOf('[');
        if (bracket >= 0 && step.endsWith("]")) {
            stepName = step.substring(0, bracket);
            // "N1[2]" gives the name "N1" and index 2. "[3]" gives an empty name, so any child
            // counts. A step without brackets takes the first match.
            index = EdiUtils.toInt(step.substring(bracket + 1, step.length() - 1));
        }
        for (EdiNode child = firstChild; child != null; child = child.nextSibling) {
            // The pre-decrement picks the index-th match. An index of 0 or less never reaches
            // zero, so it finds nothing.
            if ((stepName.length() == 0 || child.matchesName(stepName)) && --index == 0) {
                return child;
            }
        }
        return null;
    }
}
