/*
 * Holds a single static check that rejects an element definition at the point it is added.
 */
package VelreZa;

/**
 * Checks definitions as they are added to a segment table.
 */
class SchemaChecks {

    /**
     * Throws 1099 for a definition without a name, or whose lengths cannot be met.
     */
    static void validateElement(int position, EdiElement element, String description) {
        String problem = null;
        if (EdiUtils.isEmpty(element.getName())) {
            problem = "has no name";
        } else if (element.getMinLength() < 0 || (element.getMaxLength() > 0 && element.getMinLength() > element.getMaxLength())) {
            problem = "has a minimum length above its maximum";
        }
        if (problem != null) {
            throw new EdiException(1099, "Element definition " + position + " (" + description + ") " + problem + ".");
        }
    }
}
