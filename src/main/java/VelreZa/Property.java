/*
 * Splits one request at its first '=' when constructed; any later '=' stays in the value.
 */
package VelreZa;

/**
 * One config() request: "Name" asks for a value, "Name=value" sets one.
 */
class Property {
    private final String name;
    private final String text;
    private final boolean query;

    /**
     * Example: "Timeout = 30" gives name "Timeout", text " 30" and value "30"; "Debug" is a query
     * with empty text, and "A=b=c" sets A to "b=c".
     */
    public Property(String request) {
        int equals = request.indexOf('=');
        query = equals < 0;
        name = (query ? request : request.substring(0, equals)).trim();
        text = query ? "" : request.substring(equals + 1);
    }

    /**
     * Names match in any case.
     */
    public boolean matches(String name) {
        return this.name.equalsIgnoreCase(name);
    }

    public String getName() {
        return name;
    }

    public boolean isQuery() {
        return query;
    }

    /**
     * The value as given, spaces and line breaks included.
     */
    public String getText() {
        return text;
    }

    public String getValue() {
        return text.trim();
    }

    /**
     * "true" in any case, or "1".
     */
    public boolean getBoolean() {
        // Anything else, such as "yes" or an empty value, gives false.
        return getValue().equalsIgnoreCase("true") || getValue().equals("1");
    }
}
