/*
 * Defines a simple element: a type code, length bounds, and a code list parsed from the schema's
 * enum text. setEnumeration splits that text into codes and optional descriptions. isValidCode and
 * getCodeDescription answer from the parsed list, and buildTree writes the definition back as an
 * "sde" node.
 */
package VelreZa;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple element definition. Types: 1 ID, 3 AN, 4 N, 5 DT, 6 TM. A maximum length of 0 or less
 * means no limit. The code list is the comma-separated enum of the schema; an entry may give a
 * description after '=' ("00=Original").
 */
class EdiElement extends DataElementDef {
    private int type;
    private int minLength;
    private int maxLength;
    private String enumeration;
    /**
     * The codes keep schema order, and only entries written with '=' also get a description.
     */
    private Vector codes = new Vector();
    private Hashtable descriptions = new Hashtable();

    public EdiElement() {
    }

    EdiElement(int type, int minLength, int maxLength, boolean optional) {
        this.type = type;
        this.minLength = minLength;
        this.maxLength = maxLength;
        setMinOccurs(optional ? 0 : 1);
    }

    public String getFieldName() {
        return getName();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setEnumeration(String enumeration) {
        this.enumeration = enumeration;
        codes.clear();
        descriptions.clear();
        // A null enumeration leaves both tables empty, so any value then passes isValidCode.
        DelimiterTokenizer entries = new DelimiterTokenizer(enumeration == null ? "" : enumeration, ",");
        while (entries.hasMoreTokens()) {
            // Entries are trimmed, so "00=Original, 01" gives the codes "00" and "01", and only
            // "00" has a description, "Original".
            String entry = entries.nextToken().trim();
            int equals = entry.indexOf('=');
            String code = equals < 0 ? entry : entry.substring(0, equals).trim();
            codes.add(code);
            if (equals >= 0) {
                // A repeated code is listed twice in codes, and its later description replaces the
                // earlier one.
                descriptions.put(code, entry.substring(equals + 1).trim());
            }
        }
    }

    /**
     * Any value is valid when there is no code list.
     */
    public boolean isValidCode(String value) {
        // The match is exact and case-sensitive, and the value is not trimmed first.
        return codes.isEmpty() || codes.contains(value);
    }

    public String getCodeDescription(String code) {
        String description = (String) CacheUtil.get(descriptions, code);
        // Gives "" for an unknown code, for a code listed without a description, and for a null
        // code.
        return description != null ? description : "";
    }

    @Override
    public XmlNode buildTree() {
        Vector attributes = NodeDef.occursAttributes(getName(), getMinOccurs(), getMaxOccurs());
        // Inserting at index 1 puts the type right after the first attribute from
        // occursAttributes; the lengths and the enum go at the end.
        attributes.add(1, NodeFactory.newIntAttribute("type", type));
        attributes.add(NodeFactory.newIntAttribute("minLen", minLength));
        attributes.add(NodeFactory.newIntAttribute("maxLen", maxLength));
        // The enum attribute holds the original text as it was set, not the parsed codes.
        if (enumeration != null) {
            attributes.add(NodeFactory.newAttribute("enum", enumeration));
        }
        return NodeFactory.newNode("sde", attributes, "");
    }
}
