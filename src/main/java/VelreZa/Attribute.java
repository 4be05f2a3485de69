/*
 * Holds a name and a value that can both be changed, with helpers that read the value as an int or
 * as its first character. The four-argument constructor keeps only the name and the value.
 */
package VelreZa;

/**
 * A name and a value: an XML attribute, and the base of the EDI element classes. The selected
 * segment's elements reach callers as Attributes.
 */
public class Attribute {
    private String name;
    private String value;
    /**
     * Package-private so that subclasses in this package can read it; Attribute itself only stores
     * it.
     */
    boolean useSchemaId;

    public Attribute() {
        // A new instance has an empty name and value, not null ones, so hasName and getCharValue
        // work on it at once.
        this("", "", "", "");
    }

    /**
     * The prefix and namespace of an XML attribute are not kept: its name holds the prefix.
     */
    public Attribute(String name, String prefix, String namespace, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean hasName(String name) {
        // The stored name is the receiver of equals, so a null stored name throws, while a null
        // argument just gives false.
        return getName().equals(name);
    }

    public int getIntValue() {
        return EdiUtils.toInt(getValue());
    }

    public char getCharValue() {
        String v = getValue();
        // Only the first character is returned, so "AB" gives 'A'. An empty value gives '\0'.
        return EdiUtils.isEmpty(v) ? '\0' : v.charAt(0);
    }

    /**
     * With this on, an element that has a schema definition answers getName with the schema's
     * name instead of its position name (BEG01).
     */
    public void setUseSchemaId(boolean useSchemaId) {
        this.useSchemaId = useSchemaId;
    }
}
