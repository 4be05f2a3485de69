/*
 * Forms the base of one EDI syntax: subclasses fill segmentTags in their constructors and supply
 * the syntax-specific lookups, while this class answers the tag tests, builds the delimiters from
 * the subclass defaults on first use, keeps the current standard version and writes trailers. A
 * trailer gets the segment count in element 0 and, in element 1, the control number read from the
 * header through the subclass's getters, so the header passed in must be the one that the trailer
 * closes. The has... methods answer true here and are overridden by syntaxes that lack an envelope
 * level.
 */
package VelreZa;

/**
 * The rules of one EDI syntax: its six envelope tags, its delimiters, where its headers keep
 * control numbers and message types, and how it writes synthesized headers and trailers.
 */
abstract class EdiSyntaxBase {
    // interchange, group, message, message trailer, group trailer, interchange trailer
    protected String[] segmentTags = {"", "", "", "", "", ""};
    /**
     * Null until getDelimiters first creates it.
     */
    private Delimiters delimiters;
    private String standardVersion = "";
    private boolean validating;

    public abstract int getSyntaxNumber();

    public abstract void setDefaultDelimiters(Delimiters delims);

    public abstract String getInterchangeControlNumber(Segment segment);

    public abstract String getGroupControlNumber(Segment segment);

    public abstract String getControlNumber(Segment segment);

    public abstract String getMessageType(Segment segment);

    public abstract void processMessageHeader(Segment segment);

    public abstract Segment parseHeader(String text) throws EdiException;

    public abstract EdiSegmentTable getSegmentTable(String tag);

    public abstract String buildUna();

    public abstract void addInterchangeHeader(Segment segment);

    public abstract void addGroupHeader(Segment segment);

    public abstract void writeMessageHeader(DocumentNode document, String messageType, Segment segment);

    public abstract void validateControlNumber(Segment segment);

    public String getInterchangeTag() {
        return segmentTags[0];
    }

    public String getGroupTag() {
        return segmentTags[1];
    }

    public String getMessageTag() {
        return segmentTags[2];
    }

    public String getMessageTrailerTag() {
        return segmentTags[3];
    }

    public String getGroupTrailerTag() {
        return segmentTags[4];
    }

    public String getInterchangeTrailerTag() {
        return segmentTags[5];
    }

    // an empty slot matches no tag
    private boolean isTag(int slot, String tag) {
        // Without the emptiness check, an empty tag string would match a slot that a syntax leaves
        // as "".
        return !EdiUtils.isEmpty(segmentTags[slot]) && segmentTags[slot].equals(tag);
    }

    public boolean isInterchangeTag(String tag) {
        return isTag(0, tag);
    }

    public boolean isGroupTag(String tag) {
        return isTag(1, tag);
    }

    public boolean isMessageTag(String tag) {
        return isTag(2, tag);
    }

    public boolean isMessageTrailerTag(String tag) {
        return isTag(3, tag);
    }

    public boolean isGroupTrailerTag(String tag) {
        return isTag(4, tag);
    }

    public boolean isInterchangeTrailerTag(String tag) {
        return isTag(5, tag);
    }

    public boolean hasInterchangeHeader() {
        return true;
    }

    public boolean hasGroupHeader() {
        return true;
    }

    public boolean hasMessageHeader() {
        return true;
    }

    public boolean hasGroupTrailer() {
        return true;
    }

    public boolean hasInterchangeTrailer() {
        return true;
    }

    /**
     * True when trailers carry the control number of their header.
     */
    public boolean hasTrailerControlNumber() {
        return true;
    }

    /**
     * The syntax's delimiters, starting from its defaults.
     */
    public Delimiters getDelimiters() {
        // Built on first use rather than in the constructor, because setDefaultDelimiters is
        // abstract and may read subclass fields, which are not yet set while the base constructor
        // runs.
        if (delimiters == null) {
            delimiters = new Delimiters();
            setDefaultDelimiters(delimiters);
        }
        return delimiters;
    }

    public void copyDelimiters(Delimiters delims) {
        // Works on the instance that getDelimiters returns, creating it with the defaults first if
        // needed.
        getDelimiters().copyFrom(delims);
    }

    /**
     * The standard version of the current message (GS08, UNH02, MHD02, MSH-12, the TXS version).
     */
    public String getStandardVersion() {
        return standardVersion;
    }

    protected void setStandardVersion(String standardVersion) {
        this.standardVersion = standardVersion;
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    public EdiSyntaxBase getParentSyntax() {
        return null;
    }

    /**
     * Above 0 for syntaxes whose records are read by position, not by delimiters.
     */
    public int getMaxRepeat() {
        return 0;
    }

    /**
     * The namespace of the XML that the converter writes; "" writes none.
     */
    public String getVendorUrl() {
        return "";
    }

    public void appendRepeated(int count, char c, StringBuffer sb) {
        // Appends nothing when count is zero or negative.
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
    }

    /**
     * The control number of a trailer, its second element.
     */
    public String getTrailerControlNumber(Segment segment) {
        // A trailer without a second element raises error 1011 instead of giving an empty control
        // number.
        if (!segment.hasValue(1)) {
            throw EdiUtils.missingValue(segment.getNumber(), "Control Number");
        }
        return segment.getValue(1);
    }

    public void writeMessageTrailer(DocumentNode document, Segment header, Segment trailer, int count) {
        // The number comes from the header, not the trailer, so the written trailer echoes its
        // header's control number.
        writeTrailer(trailer, count, getControlNumber(header));
    }

    public void writeGroupTrailer(Segment header, Segment trailer, int count) {
        writeTrailer(trailer, count, getGroupControlNumber(header));
    }

    public void writeInterchangeTrailer(Segment header, Segment trailer, int count) {
        writeTrailer(trailer, count, getInterchangeControlNumber(header));
    }

    // the count in the first element, the header's control number in the second
    private static void writeTrailer(Segment trailer, int count, String controlNumber) {
        // The count is written as decimal text: a message of 12 segments gives "12".
        trailer.setValue(0, "" + count);
        trailer.setValue(1, controlNumber);
    }
}
