/*
 * Holds one parsed segment. It names its elements and links them to the element definitions of its
 * segment table as they are added, or when the tag or definition changes. A reused segment is
 * cleared with initDefinition and refilled through addElement or setValue. Three checks then
 * report through warn: validateDefinition compares element counts with the table, checkElements
 * tests each value, and validateElements applies the relation rules, each naming the element's
 * 1-based position.
 */
package VelreZa;

import java.util.Vector;

/**
 * One EDI segment: its tag, its elements, and the definition it was read against. The checks
 * that the scanner runs on each segment report through an EdiWarningHandler with X12 997 style
 * segment and element error codes.
 */
class Segment {
    private String tag = "";
    private String name;
    private String segmentName;
    private String elementText;
    private int number;
    private boolean selected;
    private Vector elements = new Vector();
    private EdiSegmentTable definition;

    public String getTag() {
        return tag;
    }

    /**
     * Elements that have no name yet take their position name under the new tag.
     */
    public void setTag(String tag) {
        // Only elements that are still unnamed are renamed; those already named under the old tag
        // keep those names.
        this.tag = tag;
        for (int i = 0; i < elements.size(); i++) {
            if (EdiUtils.isEmpty(getElement(i).getName())) {
                getElement(i).setName(elementName(i));
            }
        }
    }

    /**
     * The name set explicitly, else the definition's, else the tag.
     */
    public String getName() {
        if (!EdiUtils.isEmpty(name)) {
            return name;
        }
        if (definition != null && !EdiUtils.isEmpty(definition.getName())) {
            return definition.getName();
        }
        return tag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void select() {
        selected = true;
    }

    /**
     * The text of the elements as read, after the tag and its separator.
     */
    public String getElementText() {
        return elementText != null ? elementText : "";
    }

    public void setElementText(String elementText) {
        this.elementText = elementText;
    }

    public EdiSegmentTable getDefinition() {
        return definition;
    }

    /**
     * Also gives each element the definition that stands at its position.
     */
    public void setDefinition(EdiSegmentTable definition) {
        // Elements are linked by position, so element i gets the table's definition i; a null
        // table unlinks every element.
        this.definition = definition;
        for (int i = 0; i < elements.size(); i++) {
            getElement(i).setDefinition(definition == null ? null : definition.getElement(i));
        }
    }

    /**
     * Readies a reused segment: no elements, no name, the given definition.
     */
    public void initDefinition(EdiSegmentTable definition) {
        // The element list, name and element text are cleared, while tag, number and segment name
        // are left as they were.
        elements.clear();
        name = null;
        elementText = null;
        this.definition = definition;
    }

    public int getElementCount() {
        return elements.size();
    }

    /**
     * The elements up to the last one that holds a value.
     */
    public int getUsedElementCount() {
        // Trailing blanks are not counted. Example: values "A", "", "" give 1; an element whose
        // value is empty but that has a used component still counts.
        int count = elements.size();
        while (count > 0 && isBlank(getElement(count - 1))) {
            count--;
        }
        return count;
    }

    public Element getElement(int index) {
        return index >= 0 && index < elements.size() ? (Element) elements.get(index) : null;
    }

    /**
     * An unnamed element is named by the definition, else by its position under the tag.
     */
    public void addElement(Element element) {
        // The index is taken before adding, so it is this element's 0-based position both for
        // naming and for picking its definition.
        int index = elements.size();
        elements.add(element);
        if (EdiUtils.isEmpty(element.getName())) {
            element.setName(elementName(index));
        }
        if (definition != null && element.getDefinition() == null) {
            element.setDefinition(definition.getElement(index));
        }
    }

    /**
     * Returns the segment's own element Vector, so changes made to it change the segment.
     */
    public Vector getAttributeList() {
        return elements;
    }

    /**
     * "" when the element is missing.
     */
    public String getValue(int index) {
        Element element = getElement(index);
        return element == null || element.getValue() == null ? "" : element.getValue();
    }

    /**
     * Adds empty elements up to the index as needed.
     */
    public void setValue(int index, String value) {
        // Example: on an empty segment tagged N1 whose definition gives no names, setValue(3, "X")
        // adds four elements named N101 to N104 and sets the last one.
        while (elements.size() <= index) {
            addElement(new Element());
        }
        getElement(index).setValue(value);
    }

    public boolean hasValue(int index) {
        return getValue(index).length() > 0;
    }

    private String elementName(int index) {
        // A definition name wins; otherwise the name is the tag plus a two-digit 1-based position,
        // so tag N1 gives N101 at index 0 and N110 at index 9.
        DataElementDef def = definition == null ? null : definition.getElement(index);
        if (def != null && !EdiUtils.isEmpty(def.getName())) {
            return def.getName();
        }
        if (EdiUtils.isEmpty(tag)) {
            return "";
        }
        return tag + (index < 9 ? "0" : "") + (index + 1);
    }

    private static boolean isBlank(EdiSimpleElement element) {
        return EdiUtils.isEmpty(element.getValue()) && element.getUsedComponentCount() == 0;
    }

    /**
     * Checks the segment against the definition it matched: every mandatory element must stand in
     * it, and it may not hold more elements than the definition has.
     */
    public void validateDefinition(EdiSegmentTable def, EdiWarningHandler warnings) {
        if (def == null || warnings == null) {
            return;
        }
        // Only positions past the last element read are checked here; a mandatory element that is
        // present but blank is left to checkElements.
        for (int i = getElementCount(); i < def.getElementCount(); i++) {
            if (def.getElement(i).isMandatory()) {
                warnings.warn(10, def.getElement(i).getName() + " is missing.", number, tag, "000", "8", "1", i + 1);
            }
        }
        // Uses the used count, so trailing empty elements past the definition's end raise nothing.
        // Example: a 5-element definition with 7 used elements warns at position 6, the first one
        // past the definition.
        int used = getUsedElementCount();
        if (used > def.getElementCount()) {
            warnings.warn(16, "Segment " + tag + " has " + used + " elements; its definition allows " + def.getElementCount() + ".",
                    number, tag, "000", "8", "3", def.getElementCount() + 1);
        }
    }

    /**
     * Checks each value against its element definition: presence, length, type and code list.
     */
    public void checkElements(EdiWarningHandler warnings, boolean keepSpaces) {
        if (definition == null || warnings == null) {
            return;
        }
        // Stops at the shorter of the two lists; elements past the definition fall to
        // validateDefinition's count check.
        for (int i = 0; i < definition.getElementCount() && i < getElementCount(); i++) {
            DataElementDef def = definition.getElement(i);
            Element element = getElement(i);
            if (isBlank(element)) {
                if (def.isMandatory()) {
                    warnings.warn(10, def.getName() + " is missing.", number, tag, "000", "8", "1", i + 1);
                }
            } else if (def instanceof EdiSegmentDef) {
                EdiSegmentDef composite = (EdiSegmentDef) def;
                for (int c = 0; c < composite.getComponentCount(); c++) {
                    EdiSimpleElement component = element.getComponent(c);
                    // With no component object at c, the first component falls back to the
                    // element's own value and later ones count as empty. Labels join the element
                    // name and the 1-based component number, such as NAME-2.
                    String value = component == null ? (c == 0 ? element.getValue() : "") : component.getValue();
                    checkValue(warnings, composite.getComponent(c), def.getName() + "-" + (c + 1), value, keepSpaces, i + 1);
                }
            } else {
                checkValue(warnings, (EdiElement) def, def.getName(), element.getValue(), keepSpaces, i + 1);
            }
        }
    }

    private void checkValue(EdiWarningHandler warnings, EdiElement def, String label, String value, boolean keepSpaces, int position) {
        if (!keepSpaces) {
            // Only trailing spaces are stripped, so leading ones still count toward length and
            // type.
            value = value.stripTrailing();
        }
        String problem = null;
        String code = null;
        // The tests run in this order and only the first failure is reported, so a value that is
        // both too long and not numeric warns only as too long. Example: "12345" against a maximum
        // of 4 gives code "5".
        if (value.length() == 0) {
            if (def.isMandatory()) {
                problem = " is missing.";
                code = "1";
            }
        } else if (value.length() < def.getMinLength()) {
            problem = " is too short.";
            code = "4";
        } else if (def.getMaxLength() > 0 && value.length() > def.getMaxLength()) {
            problem = " is too long.";
            code = "5";
        } else if (def.getType() == 4 && !EdiUtils.isNumeric(value.startsWith("-") ? value.substring(1) : value)) {
            problem = " must be numeric.";
            code = "6";
        } else if (def.getType() == 5 && !(EdiUtils.isNumeric(value)
                && EdiUtils.isValidDateTime(value, value.length() == 8 ? "yyyyMMdd" : "yyMMdd"))) {
            problem = " contains an invalid date.";
            code = "8";
        } else if (def.getType() == 6 && !isTime(value)) {
            problem = " contains an invalid time.";
            code = "9";
        } else if (!def.isValidCode(value)) {
            problem = " has a value that is not in its code list.";
            code = "7";
        }
        if (problem != null) {
            // Date and time problems, codes "8" and "9", are sent as warning 12, and all others as
            // 11.
            warnings.warn("8".equals(code) || "9".equals(code) ? 12 : 11, label + problem, number, tag, "000", "8", code, position);
        }
    }

    /**
     * HHmm, or HHmmss followed by up to two decimal digits of seconds.
     */
    private static boolean isTime(String value) {
        // Lengths 4, 6, 7 and 8 pass this test, and 5 is rejected. Only the first 4 or 6 digits
        // are checked as a clock time, so "12304599" is checked as "123045" and its last two
        // digits need only be numeric.
        int length = value.length() >= 6 ? 6 : 4;
        return EdiUtils.isNumeric(value) && value.length() >= 4 && value.length() != 5 && value.length() <= 8
                && EdiUtils.isValidDateTime(value.substring(0, length), "HHmmss".substring(0, length));
    }

    /**
     * Checks the cross-field rules (relVal) of the definition and of its composites.
     */
    public void validateElements(EdiWarningHandler warnings) {
        if (definition == null || warnings == null) {
            return;
        }
        for (int r = 0; r < definition.getRelationCount(); r++) {
            // Segment-level rules pass no composite and position 0; the composite rules below pass
            // the composite element and its 1-based position.
            checkRelation(warnings, definition.getRelation(r), null, 0);
        }
        for (int i = 0; i < getElementCount() && i < definition.getElementCount(); i++) {
            if (definition.getElement(i) instanceof EdiSegmentDef) {
                EdiSegmentDef composite = (EdiSegmentDef) definition.getElement(i);
                for (int r = 0; r < composite.getRelationCount(); r++) {
                    checkRelation(warnings, composite.getRelation(r), getElement(i), i + 1);
                }
            }
        }
    }

    /**
     * Names a relation's subjects by definition name or position name: among the elements, or
     * among the components of the given composite.
     */
    private void checkRelation(EdiWarningHandler warnings, RelationDef relation, Element composite, int position) {
        boolean[] present = new boolean[relation.getNameCount()];
        for (int n = 0; n < present.length; n++) {
            String subject = relation.getName(n);
            int count = composite == null ? getElementCount() : composite.getComponentCount();
            for (int i = 0; i < count; i++) {
                EdiSimpleElement item = composite == null ? getElement(i) : composite.getComponent(i);
                ElementDef def = item.getDefinition();
                // When several items match a subject, the last one decides; a subject that matches
                // none stays false and counts as absent.
                if (subject.equals(item.getName()) || (def != null && subject.equals(def.getName()))) {
                    present[n] = !isBlank(item);
                }
            }
        }
        if (!relation.isSatisfied(present)) {
            // Exclusion rules (type 3) report code "10", and every other type reports code "2".
            warnings.warn(15, "Segment " + tag + " breaks the rule " + relation.describe() + ".", number, tag, "000", "8",
                    relation.getValueType() == 3 ? "10" : "2", position);
        }
    }
}
