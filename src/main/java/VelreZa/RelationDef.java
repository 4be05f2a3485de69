/*
 * Stores a relation's type and its subject names in order, tests a presence pattern against the
 * type, and renders the rule either as short text or as a relVal XML element.
 * Segment.checkRelation builds the present array in the same order as the names, so index i of
 * that array always refers to getName(i).
 */
package VelreZa;

import java.util.Vector;

/**
 * A cross-field rule (relVal) over named elements. Value types are the X12 syntax notes:
 * 1 paired, 2 required, 3 exclusion, 4 conditional, 5 list conditional.
 */
class RelationDef {
    private int valueType;
    private Vector names = new Vector();

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public void addName(String name) {
        // Names are trimmed on entry, so " N103" and "N103" stand for the same subject.
        names.add(name.trim());
    }

    public int getNameCount() {
        return names.size();
    }

    public String getName(int index) {
        return (String) names.get(index);
    }

    /**
     * present[i] tells whether the element named i holds a value. An unknown type is satisfied.
     */
    public boolean isSatisfied(boolean[] present) {
        // Examples: type 1 with {true,false} counts 1 of 2 and fails; type 4 with
        // {true,true,false} fails because the first is set but not all; type 5 with
        // {true,false,true} passes, its count of 2 being the first plus one more.
        int count = 0;
        for (boolean p : present) {
            count += p ? 1 : 0;
        }
        boolean first = present.length > 0 && present[0];
        switch (valueType) {
        case 1:
            return count == 0 || count == present.length;
        case 2:
            return count > 0;
        case 3:
            return count <= 1;
        case 4:
            return !first || count == present.length;
        case 5:
            return !first || count > 1;
        default:
            return true;
        }
    }

    /**
     * The rule as an X12 syntax note would name it, such as "P(N103,N104)".
     */
    public String describe() {
        // Types 1 to 5 take one letter from "PRECL", so type 4 gives "C"; any other type is
        // written as its number. The Vector's "[a, b]" form becomes "(a,b)".
        String kind = valueType >= 1 && valueType <= 5 ? "PRECL".substring(valueType - 1, valueType) : "" + valueType;
        return kind + names.toString().replace('[', '(').replace(']', ')').replace(" ", "");
    }

    public XmlNode buildTree() {
        Vector attributes = new Vector();
        attributes.add(NodeFactory.newIntAttribute("valType", valueType));
        attributes.add(NodeFactory.newAttribute("subjects", String.join(",", names)));
        return NodeFactory.newNode("relVal", attributes, "");
    }
}
