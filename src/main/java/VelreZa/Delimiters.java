/*
 * Holds the six separator characters of an interchange, where '\0' stands for an unused one. The
 * two predicates never match '\0', so an unset delimiter can't be mistaken for a NUL in the data.
 */
package VelreZa;

/**
 * The separator characters of one interchange. '\0' means the character is not used.
 */
class Delimiters {
    private char elementSeparator;
    private char segmentTerminator;
    private char componentSeparator;
    private char repetitionSeparator;
    private char releaseCharacter;
    private char tagSeparator;

    public char getElementSeparator() {
        return elementSeparator;
    }

    public void setElementSeparator(char c) {
        elementSeparator = c;
    }

    public char getSegmentTerminator() {
        return segmentTerminator;
    }

    public void setSegmentTerminator(char c) {
        segmentTerminator = c;
    }

    public char getComponentSeparator() {
        return componentSeparator;
    }

    public void setComponentSeparator(char c) {
        componentSeparator = c;
    }

    public char getRepetitionSeparator() {
        return repetitionSeparator;
    }

    public void setRepetitionSeparator(char c) {
        repetitionSeparator = c;
    }

    public char getReleaseCharacter() {
        return releaseCharacter;
    }

    public void setReleaseCharacter(char c) {
        releaseCharacter = c;
    }

    /**
     * Ends the tag in syntaxes that write "TAG=" (TRADACOMS); '\0' elsewhere.
     */
    public char getTagSeparator() {
        return tagSeparator;
    }

    public void setTagSeparator(char c) {
        tagSeparator = c;
    }

    public boolean isSegmentTerminator(char c) {
        // With no terminator set this is always false, and the scanner then ends segments at CR or
        // LF instead.
        return c != '\0' && c == segmentTerminator;
    }

    public boolean isReleaseCharacter(char c) {
        // With no release character set, no character escapes the one after it.
        return c != '\0' && c == releaseCharacter;
    }

    public void copyFrom(Delimiters other) {
        // All six fields are copied, so later changes on either object do not affect the other.
        elementSeparator = other.elementSeparator;
        segmentTerminator = other.segmentTerminator;
        componentSeparator = other.componentSeparator;
        repetitionSeparator = other.repetitionSeparator;
        releaseCharacter = other.releaseCharacter;
        tagSeparator = other.tagSeparator;
    }

    /**
     * True while no element separator, terminator or component separator is known.
     */
    public boolean isUnset() {
        // The repetition, release and tag separators are not consulted, so a set holding only
        // those still counts as unset.
        return elementSeparator == '\0' && segmentTerminator == '\0' && componentSeparator == '\0';
    }
}
