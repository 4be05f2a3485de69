/*
 * Turns XML text into an XmlNode tree in one pass, then serves as a cursor over that tree. parse
 * clears all state first and walks the text tag by tag while open tracks the innermost unclosed
 * element. As it goes it records each node's start, content and end offsets and calls the
 * startElement and endElement hooks that subclasses override. Afterwards selectNode and moveTo
 * pick a node, and getCurrentName, getAttribute and getChildCount read whichever node moveTo chose
 * last.
 */
package VelreZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A small, tolerant XML reader that builds XmlNodes over a string or a stream. It skips the XML
 * declaration, comments and DOCTYPE, accepts elements that are never closed, keeps xmlns
 * declarations out of the attributes, and calls startElement and endElement for each element, with
 * the element's attributes in the attributes field. Text that holds only closing tags throws 201.
 */
public class SaxBuilder {
    /**
     * Holds the first top-level element only; a later top-level element is still parsed and
     * reported to the hooks, but it cannot be reached from here.
     */
    public XmlNode root;
    /**
     * Replaced by each new element's own attribute Vector just before startElement, so an override
     * reads that element's attributes.
     */
    protected Vector attributes = new Vector();
    private boolean preserveSource;
    private boolean keepSpaces;
    private boolean strictParsing;
    private boolean standalone;
    private String defaultValue = "";
    /**
     * Filled only when preserveSource is set; otherwise it stays empty and getSource returns an
     * empty string.
     */
    private String source = "";
    /**
     * Null until moveTo succeeds, and the readers below use it without a null check, so moveTo
     * must come first.
     */
    private XmlNode current;

    public SaxBuilder(Object parent, Object eh) {
    }

    /**
     * Keeps the text parsed, for getSource.
     */
    public void setPreserveSource(boolean preserveSource) {
        this.preserveSource = preserveSource;
    }

    /**
     * Without this, the text of each element is trimmed.
     */
    public void setKeepSpaces(boolean keepSpaces) {
        this.keepSpaces = keepSpaces;
    }

    /**
     * With this, text that ends inside an element throws 201.
     */
    public void setStrictParsing(boolean strictParsing) {
        this.strictParsing = strictParsing;
    }

    /**
     * The text given to elements that have neither text nor children.
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue == null ? "" : defaultValue;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public XmlNode getRoot() {
        return root;
    }

    public void reset() {
        root = null;
        current = null;
        source = "";
        attributes = new Vector();
    }

    public void clearState() {
        reset();
    }

    public void parseText(String text) throws EdiException {
        parse(text);
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8 whatever the XML declaration
     * names; a read failure becomes error 303.
     */
    public void parseStream(InputStream in) throws EdiException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            parse(bytes.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new EdiException(e, 303, "Could not read XML: " + EdiException.describe(e));
        }
    }

    public void parse(String text) throws EdiException {
        // Clearing first keeps a previous parse's root, cursor and source out of this one.
        reset();
        if (preserveSource) {
            source = text;
        }
        XmlNode open = null;
        boolean started = false;
        boolean closed = false;
        int i = 0;
        while (i < text.length()) {
            int lt = text.indexOf('<', i);
            if (lt < 0) {
                lt = text.length();
            }
            // Text between tags goes to the innermost open element with its entities decoded; text
            // before the first element, or after every element has closed, is dropped.
            if (open != null && lt > i) {
                open.appendText(decode(text.substring(i, lt)));
            }
            if (lt >= text.length()) {
                break;
            }
            // This test runs before the generic "<!" case because a CDATA section also starts with
            // "<!". Its content is added without entity decoding; 9 is the length of "<![CDATA[",
            // and a section that is never terminated runs to the end of the text.
            if (text.startsWith("<![CDATA[", lt)) {
                int e = text.indexOf("]]>", lt);
                e = e < 0 ? text.length() : e;
                if (open != null) {
                    open.appendText(text.substring(lt + 9, e));
                }
                i = e + 3;
                continue;
            }
            if (text.startsWith("<!--", lt) || text.startsWith("<?", lt) || text.startsWith("<!", lt)) {
                // "<!--" is tested before "<!" so that a comment ends at "-->" and not at the
                // first '>' inside it; a missing terminator skips the rest of the text.
                String close = text.startsWith("<!--", lt) ? "-->" : text.startsWith("<?", lt) ? "?>" : ">";
                int e = text.indexOf(close, lt + 2);
                i = e < 0 ? text.length() : e + close.length();
                continue;
            }
            int gt = findTagEnd(text, lt);
            // A tag with no closing '>' ends the scan, and whatever is still open is handled after
            // the loop.
            if (gt < 0) {
                break;
            }
            i = gt + 1;
            if (text.charAt(lt + 1) == '/') {
                closed = true;
                String name = text.substring(lt + 2, gt).trim();
                XmlNode node = open;
                // Walks outward to the nearest open element with the same name. Example: in
                // <a><b>x</a>, b is passed over and a is closed, so b is never finished and gets
                // no endElement. A closing tag that matches nothing is ignored but still counts as
                // seen.
                while (node != null && !node.getName().equals(name)) {
                    node = node.getParent();
                }
                if (node != null) {
                    node.contentEnd = lt;
                    node.end = gt + 1;
                    finish(node);
                    open = node.getParent();
                }
                continue;
            }
            // A '/' just before '>' marks a self-closing tag, and it is cut off so startTag never
            // reads it as part of an attribute.
            boolean empty = text.charAt(gt - 1) == '/';
            XmlNode node = startTag(text.substring(lt + 1, empty ? gt - 1 : gt), open, lt);
            node.contentStart = gt + 1;
            started = true;
            if (open != null) {
                open.addChild(node);
            } else if (root == null) {
                root = node;
            }
            attributes = node.attributes;
            // Fires before any child or text is read, so an override sees the element's name and
            // attributes but not its content.
            startElement(node.namespace, node.localName, node.getName(), attributes.size() > 0);
            if (empty) {
                node.contentEnd = gt + 1;
                node.end = gt + 1;
                finish(node);
            } else {
                open = node;
            }
        }
        // Empty text, or text holding only comments and declarations, passes this check and leaves
        // root null.
        if (!started && closed) {
            throw new EdiException(201, "The XML holds only closing tags.");
        }
        if (open != null && strictParsing) {
            throw new EdiException(201, "The XML ends inside element " + open.getName() + ".");
        }
        // Without strict parsing, each element still open, innermost first, takes the text's end
        // as its content end and has its text settled, but gets no endElement call.
        for (XmlNode node = open; node != null; node = node.getParent()) {
            node.contentEnd = text.length();
            settleText(node);
        }
    }

    private void finish(XmlNode node) {
        settleText(node);
        endElement(node.namespace, node.localName, node.getName(), node.attributes.size() > 0);
    }

    private void settleText(XmlNode node) {
        String text = keepSpaces ? node.getText() : node.getText().trim();
        // Example: with defaultValue "N/A", <a>  </a> trims to "" and becomes "N/A"; with
        // keepSpaces the two spaces are kept, so no default applies. An element with children
        // keeps its empty text.
        node.setText(text.length() == 0 && node.getChildCount() == 0 ? defaultValue : text);
    }

    // the '>' that ends the tag starting at lt, outside quoted values
    private static int findTagEnd(String text, int lt) {
        // Tracks the open quote so that a '>' inside an attribute value, as in <a t="x>y">, does
        // not end the tag.
        char quote = 0;
        for (int i = lt + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    private XmlNode startTag(String tag, XmlNode parent, int start) {
        int i = 0;
        while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) {
            i++;
        }
        // The element name runs to the first whitespace, and any prefix before ':' is split off
        // below; xmlns declarations are dropped, so no prefix is resolved here.
        String name = tag.substring(0, i);
        Vector attrs = new Vector();
        while (i < tag.length()) {
            while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            int nameStart = i;
            while (i < tag.length() && tag.charAt(i) != '=' && !Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            String attrName = tag.substring(nameStart, i);
            while (i < tag.length() && (Character.isWhitespace(tag.charAt(i)) || tag.charAt(i) == '=')) {
                i++;
            }
            String value = "";
            if (i < tag.length() && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
                int e = tag.indexOf(tag.charAt(i), i + 1);
                e = e < 0 ? tag.length() : e;
                value = tag.substring(i + 1, e);
                i = e + 1;
            }
            if (attrName.length() > 0 && !attrName.equals("xmlns") && !attrName.startsWith("xmlns:")) {
                int colon = attrName.indexOf(':');
                attrs.add(new Attribute(attrName, colon > 0 ? attrName.substring(0, colon) : "", "", decode(value)));
            }
        }
        int colon = name.indexOf(':');
        return new XmlNode(parent, "", colon > 0 ? name.substring(colon + 1) : name, colon > 0 ? name.substring(0, colon) : "",
                name, attrs, new Vector(), start, 0);
    }

    /**
     * Decodes the five named entities and numeric references; anything else stays as written.
     */
    private static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Each '&' is paired with the next ';'. When the span between them is not a known
            // entity, only the '&' is copied and scanning goes on from the next character.
            int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
            String entity = semi > i ? s.substring(i + 1, semi) : "";
            String decoded = null;
            if (entity.equals("lt")) {
                decoded = "<";
            } else if (entity.equals("gt")) {
                decoded = ">";
            } else if (entity.equals("amp")) {
                decoded = "&";
            } else if (entity.equals("apos")) {
                decoded = "'";
            } else if (entity.equals("quot")) {
                decoded = "\"";
            } else if (entity.matches("#[0-9]+|#x[0-9a-fA-F]+")) {
                // Example: "&#x41;" and "&#65;" both give "A". A reference too large for an int
                // throws NumberFormatException, and one beyond the Unicode range throws
                // IllegalArgumentException from Character.toChars.
                decoded = new String(Character.toChars(entity.charAt(1) == 'x'
                        ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1))));
            }
            if (decoded != null) {
                sb.append(decoded);
                // Jumping to the ';' lets the loop's increment step past the whole reference.
                i = semi;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    public String getSource(int start, int end) {
        // Both ends are clamped to the stored text. Example: with 10 characters kept, getSource(4,
        // 15) returns characters 4 to 9.
        return source.substring(Math.min(start, source.length()), Math.min(end, source.length()));
    }

    /**
     * Follows a path of steps from the document: "[n]" is the n-th child (from 1), "name" and
     * "name[n]" the first or n-th child of that name. "/[1]" is the root element.
     */
    public XmlNode selectNode(String path) {
        // A temporary parent holding root lets the first step select root like any other child.
        XmlNode document = new XmlNode(null, "", "", "", "", new Vector(), new Vector(), 0, 0);
        if (root != null) {
            document.children.add(root);
        }
        XmlNode node = document;
        DelimiterTokenizer steps = new DelimiterTokenizer(path, "/");
        while (node != null && steps.hasMoreTokens()) {
            String step = steps.nextToken();
            int bracket = step.indexOf('[');
            String name = bracket < 0 ? step : step.substring(0, bracket);
            // A step without brackets asks for the first match. Each matching child counts the
            // index down, and the child that brings it to zero is taken; an index of 0 or less
            // never reaches zero, so that step finds nothing.
            int index = bracket < 0 ? 1 : EdiUtils.toInt(step.substring(bracket + 1, step.length() - 1));
            XmlNode found = null;
            for (int i = 0; i < node.getChildCount() && found == null; i++) {
                XmlNode child = node.getChild(i);
                if ((name.length() == 0 || name.equals(child.getName())) && --index == 0) {
                    found = child;
                }
            }
            node = found;
        }
        // A path with no steps leaves the temporary document selected, which is reported as null.
        return node == document ? null : node;
    }

    /**
     * Makes the node at the path the current one; a path that selects nothing throws 1012.
     */
    public void moveTo(String path) throws EdiException {
        XmlNode node = selectNode(path);
        if (node == null) {
            throw new EdiException(1012, "Invalid XPath: " + path + ".");
        }
        current = node;
    }

    public String getCurrentName() {
        return current.getName();
    }

    public String getAttribute(String name) {
        return current.getAttribute(name);
    }

    public int getChildCount() {
        return current.getChildCount();
    }

    /**
     * Called at each start tag, with the element's attributes in the attributes field.
     */
    public void startElement(String namespace, String localName, String rawName, boolean hasAttributes) {
    }

    /**
     * Called when an element closes.
     */
    public void endElement(String namespace, String localName, String rawName, boolean hasAttributes) {
    }
}
