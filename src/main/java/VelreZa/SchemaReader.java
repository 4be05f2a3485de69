/*
 * Parses an XML schema from text or a stream with SaxBuilder and turns the resulting XmlNode tree
 * into a DocumentNode of definitions. Each child of the root becomes a segment or loop definition
 * through buildNode; loops recurse through buildNode again. Segments hold simple (sde) or
 * composite (cde) elements plus relVal relations, and composites hold simple elements plus
 * relations. Attributes are found by exact, case-sensitive name and numeric ones are converted
 * with EdiUtils.toInt.
 */
package VelreZa;

import java.io.InputStream;
import java.util.Vector;

public class SchemaReader implements EdiMarker {
    public DocumentNode parse(String text) throws EdiException {
        // Both overloads differ only in the input source; the document is built from the parser's
        // root once parsing has finished.
        SaxBuilder parser = new SaxBuilder(null, new Object());
        parser.parseText(text);
        return buildDocument(parser.root);
    }

    public DocumentNode parse(InputStream in) throws EdiException {
        SaxBuilder parser = new SaxBuilder(null, new Object());
        parser.parseStream(in);
        return buildDocument(parser.root);
    }
    
    private DocumentNode buildDocument(XmlNode root) {
        DocumentNode node = new DocumentNode();

        // Root attributes that are absent come back from attributeValue as null and are passed on
        // as null.
        node.setName(attributeValue(root, "name"));
        node.setDocType(attributeValue(root, "docType"));
        node.setSpecName(attributeValue(root, "specName"));
        node.setVersion(attributeValue(root, "version"));
       
        for (XmlNode child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            // A child whose tag is neither seg nor loop makes buildNode return null, and that null
            // is passed to addChild.
            node.addChild(buildNode(child));
        }

        return node;
    }

    private NodeDef buildNode(XmlNode element) {
        String name = element.getName();

        // Tag matching is exact and case-sensitive; any other tag gives null.
        if ("seg".equals(name)) {
            return buildSegment(element);
        } else if ("loop".equals(name)) {
            return buildLoop(element);
        } else
            return null;
    }

    private NodeDef buildSegment(XmlNode element) {
        EdiSegmentTable seg = new EdiSegmentTable();

        seg.setName(attributeValue(element, "name"));
        seg.setTag(attributeValue(element, "tag"));
        seg.setMinOccurs(intAttributeValue(element, "minOccurs"));
        seg.setMaxOccurs(intAttributeValue(element, "maxOccurs"));

        for (XmlNode sub = element.getFirstChild(); sub != null; sub=sub.getNextSibling()) {
            // relVal children become relations; every other child goes through buildElement, which
            // returns null for tags other than sde and cde.
            if ("relVal".equals(sub.getName()))
                seg.addRelation(buildRelation(sub));
            else
                seg.addElement(buildElement(sub));
        }

        return seg;
    }

    private RelationDef buildRelation(XmlNode element) {
        RelationDef relation = new RelationDef();

        relation.setValueType(intAttributeValue(element, "valType"));
        String qualifier = attributeValue(element, "qualifier");
        // An absent or empty qualifier is skipped; when present it is added before any of the
        // subjects.
        if (qualifier != null && qualifier.length() > 0)
            relation.addName(qualifier);
        // The subjects attribute is tokenized with a comma as the delimiter, and each token is
        // added as a further name in order.
        DelimiterTokenizer subjects = new DelimiterTokenizer(attributeValue(element, "subjects"), ",");
        while (subjects.hasMoreTokens()) {
            relation.addName(subjects.nextToken());
        }

        return relation;
    }

    private DataElementDef buildElement(XmlNode element) {
        String name = element.getName();

        if ("sde".equals(name)) {
            return buildSimpleElement(element);
        } else if ("cde".equals(name)) {
            return buildComposite(element);
        } else
            return null;
    }

    private EdiElement buildSimpleElement(XmlNode element) {
        EdiElement elem = new EdiElement();

        elem.setName(attributeValue(element, "name"));
        elem.setType(intAttributeValue(element, "type"));
        elem.setMinOccurs(intAttributeValue(element, "minOccurs"));
        elem.setMaxOccurs(intAttributeValue(element, "maxOccurs"));
        elem.setMinLength(intAttributeValue(element, "minLen"));
        elem.setMaxLength(intAttributeValue(element, "maxLen"));
        // The enum attribute is stored as its raw string.
        elem.setEnumeration(attributeValue(element, "enum"));

        return elem;
    }

    private EdiSegmentDef buildComposite(XmlNode element) {
        EdiSegmentDef def = new EdiSegmentDef();

        def.setName(attributeValue(element, "name"));
        def.setMinOccurs(intAttributeValue(element, "minOccurs"));
        def.setMaxOccurs(intAttributeValue(element, "maxOccurs"));

        for (XmlNode sub = element.getFirstChild(); sub != null; sub=sub.getNextSibling()) {
            // Besides relations, a composite only takes simple elements: every child that is not
            // relVal is built as an sde, whatever its tag.
            if ("relVal".equals(sub.getName()))
                def.addRelation(buildRelation(sub));
            else
                def.addElement(buildSimpleElement(sub));
        }

        return def;
    }

    private NodeDef buildLoop(XmlNode element) {
        LoopDef def = new LoopDef();

        def.setName(attributeValue(element, "name"));
        def.setMinOccurs(intAttributeValue(element, "minOccurs"));
        def.setMaxOccurs(intAttributeValue(element, "maxOccurs"));

        for (XmlNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Each child goes back through buildNode, so seg and loop tags may nest inside loops
            // to any depth.
            def.addChild(buildNode(child));
        }

        return def;
    }

    /**
     * Linear search of the node's attribute vector; the first exact name match wins, and null is
     * returned when none matches.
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
        // Converts the string that attributeValue finds, which is null when the attribute is
        // absent.
        return EdiUtils.toInt(attributeValue(node, name));
    }

}
