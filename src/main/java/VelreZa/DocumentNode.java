/*
 * Root of a document definition tree, with node type 0, holding a spec name, a version and a
 * document type. findGroup resolves a slash-separated path one level at a time through findNode.
 * It casts the match to EdiSegmentTable only when the node type is 1, and otherwise returns null.
 * buildTree emits a "ts" XmlNode with four attributes and the appended children, and createNode
 * places that tree as the root of a standalone SaxBuilder.
 */
package VelreZa;

import java.util.Vector;

public class DocumentNode extends NodeDef {

    private String specName = "";
    private String version = "";
    private String docType = "";

    public DocumentNode() {
        super.setNodeType(0);
    }

    public String getKey() {
        // Version and type are joined with a hyphen, so version "2" with type "INV" gives "2-INV",
        // and a new node gives "-".
        return (version + '-' + docType);
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(final String docType) {
        this.docType = docType;
    }

    public String getSpecName() {
        return specName;
    }

    public void setSpecName(final String specName) {
        this.specName = specName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public EdiSegmentTable findGroup(final String path) {
        EdiSegmentTable group = null;
        NodeDef node = DocumentNode.findNode(this, path);
        if ((node != null) && (node.getNodeType() == 1)) {
            group = (EdiSegmentTable) node;
        }
        return group;
    }

    public SaxBuilder createNode() {
        SaxBuilder newDoc = new SaxBuilder(null, new Object());
        newDoc.setStandalone(true);
        newDoc.root = buildTree();
        return newDoc;
    }

    @Override
    public XmlNode buildTree() {
        Vector attributes = new Vector();
        attributes.add(NodeFactory.newAttribute("name", getLogicalName()));
        attributes.add(NodeFactory.newAttribute("docType", getDocType()));
        attributes.add(NodeFactory.newAttribute("specName", getSpecName()));
        attributes.add(NodeFactory.newAttribute("version", getVersion()));
        XmlNode node = NodeFactory.newNode("ts", attributes, "");
        appendChildren(node);
        return node;
    }


    private static String stripLeadingSlash(String path) {
        // Only one leading slash is stripped. "//a" becomes "/a", and its slash at index 0 does
        // not split it, so "/a" is matched as a whole name.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    private static NodeDef findNode(NodeDef node, String path) {
        path = stripLeadingSlash(path);
        String localName = path;
        String remaining = null;
        int slash = path.indexOf('/');
        // "seg/elem/x" splits into "seg" and "elem/x". A trailing slash, as in "seg/", leaves ""
        // as the rest, which then must match a child with an empty name.
        if (slash > 0) {
            localName = localName.substring(0, slash);
            remaining = path.substring(slash + 1);
        }

        NodeDef child = null;

        // Search for a matching logicalName
        for (int i = 0; i < node.getChildCount(); i++) {
            child = node.getChild(i);
            if (localName.equals(child.getLogicalName())) {
                break;
            } else {
                // Clearing child on each miss means a loop that finds nothing ends with null.
                child = null;
            }
        }

        // Search for a matching name
        if (child == null) {
            for (int i = 0; i < node.getChildCount(); i++) {
                child = node.getChild(i);
                if (localName.equals(child.getName())) {
                    break;
                } else {
                    child = null;
                }
            }
        }

        // Return any match that was found
        if (child == null) {
            return null;
        } else if (remaining == null) {
            return child;
        } else {
            // Recursion descends one path segment per call, and a miss at any level returns null
            // for the whole path.
            return findNode(child, remaining);
        }
    }
}
