/*
 * Static helpers that build Attribute and XmlNode objects, filling the other constructor slots
 * with empty strings; newIntAttribute stores the int as its decimal text.
 */
package VelreZa;

import java.util.Vector;

public class NodeFactory {
    public static Attribute newAttribute(String name, String value) {
        return new Attribute(name, "", "", value);
    }

    public static Attribute newIntAttribute(String name, int value) {
        return new Attribute(name, "", "", value + "");
    }

    public static XmlNode newNode(String tag, Vector attributes, String nodeType) {
        // The tag is passed in two constructor positions, with a fresh empty child vector and
        // zeros for the two trailing ints.
        XmlNode node = new XmlNode(null, "", tag, "", tag, attributes, new Vector(), 0, 0);
        node.nodeType = nodeType;
        return node;
    }
}
