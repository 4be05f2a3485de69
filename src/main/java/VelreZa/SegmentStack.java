package VelreZa;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one node list per open group, innermost last. Groups opened before any node arrives are
 * counted in deferredLevel and get a list only when a node comes.
 */
class SegmentStack {
    private List<List<EdiNode>> stack;
    private List<EdiNode> current;
    private int deferredLevel;
    
    public SegmentStack() {
        stack = new ArrayList<List<EdiNode>>();
        deferredLevel = 0;
    }
    
    public List<EdiNode> getCurrent() {
        return current;
    }
    
    public void clear() {
        stack.clear();
        current = null;
        deferredLevel = 0;
    }
    
    public void add(EdiNode node) {
        // no current group - start a new group list at the end of the stack
        if (current == null) {
            // pad the stack with nulls for groups that were started
            // without any nodes
            if (deferredLevel > 0) {
                // For N pending groups, N-1 nulls stand for the empty outer groups and the new
                // list belongs to the innermost. Two startGroup calls followed by add give one
                // null and one list.
                for (int i=0; i<deferredLevel-1; ++i)
                    stack.add(null);
                
                deferredLevel = 0;
            }
            
            current = new ArrayList<EdiNode>();
            stack.add(current);
        }
        current.add(node);
    }
    
    public void startGroup() {
        // the group list is created when the first node arrives
        current = null;
        deferredLevel++;
    }
    
    public void endGroup() {
        boolean add = false;
        // A pending group has no list, so closing it removes nothing. When the last pending group
        // closes, the previous list becomes current again.
        if (deferredLevel > 0) {
            deferredLevel--;
            
            if (deferredLevel == 0) {
                add = true;
            } else
                return; // early out - just drop nested structures.
        }
        
        int size = stack.size();
        
        if (!add && size > 0) {
            size--;
            stack.remove(size);
        }
            
        current = size > 0 ? stack.get(size-1) : null;
    }
    
    public EdiNode findElement(String name) {
        // The search starts at the innermost group and skips null placeholders; a null name
        // matches a node named "".
        for (int i=stack.size()-1; i>=0; --i) {
            List<EdiNode> group = stack.get(i);
            
            if (group == null) continue;
            
            // check name of element
            for (int k=0; k<group.size(); ++k) {
                EdiNode node = group.get(k);
                
                if (name == null)
                    name = "";
                
                if (name.equals(node.getName()))
                    return node;
            }
        }
        
        // didn't find anything
        return null;
    }
}
