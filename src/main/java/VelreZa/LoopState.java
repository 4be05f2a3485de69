/*
 * Walks a schema tree as a chain of cursors: each cursor points into one container's child list,
 * firstChild creates the child cursor through the factory with this one as parent, and the scanner
 * climbs back up through getParent. matches compares a segment's tag with the current child's
 * start tag, found by going down through loops to the first segment. The count, together with
 * maxOccurs, decides when a loop's first segment starts a new occurrence instead. moveNext resets
 * the count, so counts belong to one child position.
 */
package VelreZa;

/**
 * A cursor over the children of one schema node (the document or a loop). It stands at one child
 * and counts how often that child has occurred there; the parent cursor stands at the loop this
 * one walks.
 */
class LoopState {
    private final LoopFactory factory;
    private final LoopState parent;
    private final NodeDef container;
    /**
     * Position in the container's child list.
     */
    private int index;
    /**
     * Occurrences of the child at index; moveNext sets it back to 0.
     */
    private int count;

    LoopState(LoopFactory factory, LoopState parent, NodeDef container, int index) {
        this.factory = factory;
        this.parent = parent;
        this.container = container;
        this.index = index;
    }

    private NodeDef current() {
        return container.getNode(index);
    }

    /**
     * The tag of the first segment of a node: its own for a segment, its first segment's for a
     * loop.
     */
    private static String startTag(NodeDef node) {
        // Node type 1 marks a segment, so loops are followed through their first child until a
        // segment is reached, giving null if getNode yields null on the way.
        while (node != null && node.getNodeType() != 1) {
            node = node.getNode(0);
        }
        return node == null ? null : node.getTag();
    }

    public LoopState getParent() {
        return parent;
    }

    /**
     * True when the segment is the current child, or starts the loop that is the current child.
     * The first child of a loop that has used up its maximum does not match while the loop may
     * occur again: the segment starts the loop's next occurrence.
     */
    public boolean matches(Segment segment) {
        String tag = startTag(current());
        // With the first child at maxOccurs 1 and already counted once, and a parent loop at
        // maxOccurs 10 and count 3, this gives false, so the segment is free to start the parent
        // loop's next occurrence.
        return tag != null && tag.equals(segment.getTag())
                && !(index == 0 && isLoop() && getMaxRepeat() > 0 && count >= getMaxRepeat()
                        && (parent.getMaxRepeat() <= 0 || parent.count < parent.getMaxRepeat()));
    }

    /**
     * True when the current child is a loop, whose children may be searched for a segment.
     */
    public boolean isRepeatable() {
        // Decides by child count, not node type, so any child that has children can be searched.
        return current() != null && current().getNodeCount() > 0;
    }

    public boolean isLoopStart() {
        return current() != null && current().getNodeType() == 2;
    }

    /**
     * True when this cursor walks a loop.
     */
    public boolean isLoop() {
        return container.getNodeType() == 2;
    }

    /**
     * True when this cursor walks a node below the document that is not a loop.
     */
    public boolean isNested() {
        // The document cursor has no parent, so only cursors below it can answer true.
        return parent != null && !isLoop();
    }

    public String getLoopName() {
        return current().getName();
    }

    public String getGroupName() {
        return current().getLogicalName();
    }

    /**
     * The most occurrences the current child may have; 0 or less means no limit.
     */
    public int getMaxRepeat() {
        return current().getMaxOccurs();
    }

    public int getRepeatCount() {
        return count;
    }

    public void incrementCount() {
        count++;
    }

    /**
     * The message header has been read as the current child's first occurrence.
     */
    public void markStarted() {
        // Sets the count rather than adding one, so the header counts exactly once.
        count = 1;
    }

    /**
     * Moves to the next child; false, and no move, when there is none.
     */
    public boolean moveNext() {
        // The index stays on the last child when there is no next one, so current() remains valid.
        if (index + 1 >= container.getNodeCount()) {
            return false;
        }
        index++;
        // The new child has not occurred yet.
        count = 0;
        return true;
    }

    /**
     * A cursor over the current child's children, at its first.
     */
    public LoopState firstChild() {
        // The new cursor shares this factory and has this cursor as its parent.
        return factory.create(this, current(), 0);
    }

    public EdiSegmentTable getSegmentDef() {
        return container.getGroup(index);
    }

    /**
     * A segment that stands for the first segment of the current child.
     */
    public Segment getStartSegment() {
        Segment segment = new Segment();
        segment.setTag(startTag(current()));
        return segment;
    }

    /**
     * Warns when the current child is mandatory and has not occurred; segment is the one that was
     * read instead.
     */
    public void reportMissing(EdiWarningHandler warnings, int number, Segment segment) {
        NodeDef node = current();
        // Reports only a mandatory child with no occurrence; a count between 1 and minOccurs is
        // not reported here.
        if (warnings != null && node != null && count == 0 && node.getMinOccurs() > 0) {
            String what = node.getNodeType() == 2 ? "loop " + node.getName() : "segment " + startTag(node);
            warnings.warn(13, "Mandatory " + what + " is missing before " + segment.getTag() + ".", number, segment.getTag(), "000", "3", "0", 0);
        }
    }

    /**
     * Warns when the current child has occurred more often than its maximum.
     */
    public void checkSegment(EdiWarningHandler warnings, int number, String tag) {
        NodeDef node = current();
        // A maxOccurs of 2 warns once the count reaches 3; a limit of 0 or less never warns.
        if (warnings != null && node != null && node.getMaxOccurs() > 0 && count > node.getMaxOccurs()) {
            warnings.warn(14, "Segment " + tag + " occurs more than " + node.getMaxOccurs() + " times.", number, tag, "000", "5", "0", 0);
        }
    }
}
