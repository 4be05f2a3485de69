/*
 * Turns the data, composite and segment elements of a schema document into TreeNode definition
 * trees and hands them to a SchemaBuilder. startElement creates a TreeNode for each of these tags,
 * fills it from the element's attributes, and saves the previous parent on parentDefs; endElement
 * undoes that step. On close, a labelled data or composite definition goes to the builder through
 * addElementDefinition, and an unlabelled one becomes a child of its enclosing definition. Each
 * closing segment goes to addSegmentDefinition. A stack of depth codes (1 data, 2 composite, 3
 * segment) records what is open, and reset clears all this state and seeds the stack with 0.
 */
package VelreZa;

import java.util.Vector;

class SchemaHandler extends SaxBuilder {
    private SchemaBuilder handler;
    private Vector depthStack;
    private TreeNode currentDef;
    private TreeNode parentDef;
    private Vector parentDefs;

    public SchemaHandler(SchemaBuilder handler) {
        super(null, new Object());
        depthStack = new Vector();
        parentDefs = new Vector();
        this.handler = handler;
        currentDef = null;
        parentDef = null;
    }

    public void reset(String blankValue) {
        depthStack.clear();
        parentDefs.clear();
        // Depth 0 marks the top level, which is the only depth at which a segment start is
        // accepted.
        pushDepth(0); // initial load depth
        currentDef = null;
        parentDef = null;
        
        clearState();
        setStrictParsing(false);
        setDefaultValue(blankValue);
    }
    
    /**
     * Returns 0 on an empty stack, so a handler that was never reset still reads as top level.
     */
    public int peekDepth() {
        if (depthStack.size() == 0)
            return 0;
        else
            return ((Integer) depthStack.get(depthStack.size()-1)).intValue();
    }

    public void pushDepth(int depth) {
        depthStack.add(new Integer(depth));
    }

    public void popDepth() {
        // Popping an empty stack does nothing instead of throwing.
        if (depthStack.size() > 0)
            depthStack.setSize(depthStack.size()-1);
    }

    /**
     * Copies the recognised attributes of the element being started, from the inherited attributes
     * vector, into currentDef; names are matched with hasName and unknown names are ignored.
     * Numeric values go through EdiUtils.toInt. Example: maxOccurs="unbounded" sets max count -1,
     * and maxOccurs="5" sets 5.
     */
    private void applyAttributes() {
        for (int i=0; i<attributes.size(); ++i) {
            Attribute attr = (Attribute) attributes.get(i);
            
            if (attr.hasName("name")) {
                currentDef.setLabel(attr.getValue());
            } else if (attr.hasName("info")) {
                currentDef.setInfo(attr.getValue());
            } else if (attr.hasName("type")) {
                currentDef.setType(attr.getValue());
            } else if (attr.hasName("minLength")) {
                currentDef.setMinLength(EdiUtils.toInt(attr.getValue()));
            } else if (attr.hasName("maxLength")) {
                currentDef.setMaxLength(EdiUtils.toInt(attr.getValue()));
            } else if (attr.hasName("ref")) {
                currentDef.setRef(attr.getValue());
            } else if (attr.hasName("nodeName")) {
                currentDef.setNodeName(attr.getValue());
            } else if (attr.hasName("mergedEntries")) {
                currentDef.setMergedEntries(EdiUtils.toInt(attr.getValue()));
            } else if (attr.hasName("minOccurs")) {
                currentDef.setMinCount(EdiUtils.toInt(attr.getValue()));
            } else if (attr.hasName("maxOccurs")) {
                String maxOccurs = attr.getValue();
                
                // The unbounded keyword is matched in any letter case and stored as -1.
                if (maxOccurs.equalsIgnoreCase("unbounded"))
                    currentDef.setMaxCount(-1);
                else
                    currentDef.setMaxCount(EdiUtils.toInt(maxOccurs));
            }
        }
    }

    @Override
    public void startElement(String namespace, String localName, String rawName, boolean hasAttributes) {
        // Matching is on the lower-cased local name, here and in endElement, so that pushes and
        // pops pair up.
        int parentDepth = peekDepth();
        String lowerName = localName.toLowerCase();

        // data and composite nest the same way: the old parent is saved, the current definition
        // becomes the parent, and a fresh TreeNode becomes current.
        if (lowerName.equals("data")) {
            parentDefs.add(parentDef);
            parentDef = currentDef;
            currentDef = new TreeNode();
            pushDepth(1);
            applyAttributes();
        } else if (lowerName.equals("composite")) {
            parentDefs.add(parentDef);
            parentDef = currentDef;
            currentDef = new TreeNode();
            pushDepth(2);
            applyAttributes();
        } else if (lowerName.equals("segment")) {
            // A segment starts a fresh tree with no parent, and only at depth 0; at any other
            // depth its start tag is ignored.
            if (parentDepth == 0) {
                parentDef = null;
                currentDef = new TreeNode();
                // Code 3 on top means a segment is open, so a segment tag inside it is not
                // started.
                pushDepth(3);
                applyAttributes();
            }
        }
    }

    @Override
    public void endElement(String namespace, String localName, String rawName, boolean hasAttributes) {
        String lowerName = localName.toLowerCase();
        if (lowerName.equals("data")) {
            // A null currentDef means no definition is open, and the close is ignored.
            if (currentDef != null) {
                // labelled definitions go to the handler, unlabelled ones to the parent
                if (!EdiUtils.isEmpty(currentDef.getLabel()))
                    handler.addElementDefinition(currentDef);
                else
                    parentDef.addChild(currentDef);

                // parentDef goes back to the definition that enclosed the new currentDef.
                currentDef = parentDef;
                // Restores the parent saved by the matching start. Example: segment S holding
                // composite C holding data D. At D's start parentDefs is [null, S], parentDef C;
                // at D's end C gets D, current becomes C, parentDef S, parentDefs [null]. At C's
                // end S gets C, current becomes S, parentDef null, parentDefs empty, ready for the
                // segment close.
                parentDef = (TreeNode) parentDefs.remove(parentDefs.size() - 1);
                popDepth();
            }
        } else if (lowerName.equals("composite")) {
            if (currentDef != null) {
                // labelled definitions go to the handler, unlabelled ones to the parent
                if (!EdiUtils.isEmpty(currentDef.getLabel()))
                    handler.addElementDefinition(currentDef);
                else
                    parentDef.addChild(currentDef);

                currentDef = parentDef;
                parentDef = (TreeNode) parentDefs.remove(parentDefs.size() - 1);
                popDepth();
            }
        } else if (lowerName.equals("segment")) {
            // Passes the whole tree built under the segment, then clears both definitions so the
            // next segment starts fresh.
            handler.addSegmentDefinition(currentDef);
            popDepth();
            parentDef = null;
            currentDef = null;
        }
    }
}
