package VelreZa;

import java.io.InputStream;
import java.util.Vector;

/**
 * Builds a DocumentNode tree from schema XML: "seg" and "loop" children of the root, nested loops,
 * "sde" and "cde" elements, and "relVal" relations.
 */
public class SchemaReader implements EdiMarker {
    public DocumentNode parse(String text) throws EdiException {
        SaxBuilder parser = new SaxBuilder(null, new Object());
        parser.parseText(text);
        DocumentNode node = buildDocument(parser.root);

        return node;
    }

    public DocumentNode parse(InputStream reader) throws EdiException {
        SaxBuilder parser = new SaxBuilder(null, new Object());
        parser.parseStream(reader);
        DocumentNode node = buildDocument(parser.root);

        return node;
    }
    
    private DocumentNode buildDocument(XmlNode root) {
        DocumentNode node = new DocumentNode();

        // A missing root attribute is passed on as null.
        node.setName(attributeValue(root, "name"));
        node.setDocType(attributeValue(root, "docType"));
        node.setSpecName(attributeValue(root, "specName"));
        node.setVersion(attributeValue(root, "version"));
       
        for (XmlNode tmp = root.getFirstChild(); tmp != null; tmp = tmp.getNextSibling()) {
            NodeDef def = buildNode(tmp);

            node.addChild(def);
        }

        return node;
    }

    private NodeDef buildNode(XmlNode tmp) {
        String name = tmp.getName();

        // Tag names are case-sensitive. Any other tag gives null, which the caller passes to
        // addChild as it is.
        if ("seg".equals(name)) {
            return buildSegment(tmp);
        } else if ("loop".equals(name)) {
            return buildLoop(tmp);
        } else
            return null;
    }

    private NodeDef buildSegment(XmlNode tmp) {
        EdiSegmentTable seg = new EdiSegmentTable();

        seg.setName(attributeValue(tmp, "name"));
        seg.setTag(attributeValue(tmp, "tag"));
        seg.setMinOccurs(intAttributeValue(tmp, "minOccurs"));
        seg.setMaxOccurs(intAttributeValue(tmp, "maxOccurs"));

        // Children named "relVal" become relations; all others go through buildElement, which
        // gives null for tags other than "sde" and "cde".
        for (XmlNode sub = tmp.getFirstChild(); sub != null; sub=sub.getNextSibling()) {
            if ("relVal".equals(sub.getName()))
                seg.addRelation(buildRelation(sub));
            else
                seg.addElement(buildElement(sub));
        }

        return seg;
    }

    private RelationDef buildRelation(XmlNode tmp) {
        RelationDef relation = new RelationDef();

        relation.setValueType(intAttributeValue(tmp, "valType"));
        String tmpString = attributeValue(tmp, "qualifier");
        // A non-empty qualifier becomes the first name, and the subject names follow in their
        // comma-separated order.
        if (tmpString != null && tmpString.length() > 0)
            relation.addName(tmpString);
        DelimiterTokenizer subjects = new DelimiterTokenizer(attributeValue(tmp, "subjects"), ",");
        while (subjects.hasMoreTokens()) {
            relation.addName(subjects.nextToken());
        }

        return relation;
    }

    private DataElementDef buildElement(XmlNode tmp) {
        String name = tmp.getName();

        if ("sde".equals(name)) {
            return buildSimpleElement(tmp);
        } else if ("cde".equals(name)) {
            return buildComposite(tmp);
        } else
            return null;
    }

    private EdiElement buildSimpleElement(XmlNode tmp) {
        EdiElement elem = new EdiElement();

        elem.setName(attributeValue(tmp, "name"));
        elem.setType(intAttributeValue(tmp, "type"));
        elem.setMinOccurs(intAttributeValue(tmp, "minOccurs"));
        elem.setMaxOccurs(intAttributeValue(tmp, "maxOccurs"));
        elem.setMinLength(intAttributeValue(tmp, "minLen"));
        elem.setMaxLength(intAttributeValue(tmp, "maxLen"));
        elem.setEnumeration(attributeValue(tmp, "enum"));

        return elem;
    }

    private EdiSegmentDef buildComposite(XmlNode tmp) {
        EdiSegmentDef def = new EdiSegmentDef();

        def.setName(attributeValue(tmp, "name"));
        def.setMinOccurs(intAttributeValue(tmp, "minOccurs"));
        def.setMaxOccurs(intAttributeValue(tmp, "maxOccurs"));

        // Inside a composite, every child other than "relVal" is read as a simple element,
        // whatever its tag.
        for (XmlNode sub = tmp.getFirstChild(); sub != null; sub=sub.getNextSibling()) {
            if ("relVal".equals(sub.getName()))
                def.addRelation(buildRelation(sub));
            else
                def.addElement(buildSimpleElement(sub));
        }

        return def;
    }

    private NodeDef buildLoop(XmlNode tmp) {
        LoopDef def = new LoopDef();

        def.setName(attributeValue(tmp, "name"));
        def.setMinOccurs(intAttributeValue(tmp, "minOccurs"));
        def.setMaxOccurs(intAttributeValue(tmp, "maxOccurs"));

        // Loops recurse through buildNode, so loops can nest to any depth.
        for (XmlNode tmp2 = tmp.getFirstChild(); tmp2 != null; tmp2 = tmp2.getNextSibling()) {
            NodeDef def2 = buildNode(tmp2);

            def.addChild(def2);
        }

        return def;
    }

    /**
     * The first attribute whose name matches exactly wins; the result is null when there is none.
     */
    private String attributeValue(XmlNode node, String name) {
        Vector v = node.attributes;
        Attribute a;

        for (int i=0; i<v.size(); ++i) {
            a = (Attribute) v.elementAt(i);

            if (a.getName().equals(name))
                return a.getValue();
        }

        return null;
    }

    private int intAttributeValue(XmlNode node, String name) {
        String s = attributeValue(node, name);

        return EdiUtils.toInt(s);
    }

}
