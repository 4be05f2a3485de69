/*
 * Handles HL7 envelopes: parseHeader reads the field separator and encoding characters from the
 * header text itself, updates the shared delimiters, and tokenizes the header with the field
 * separator alone. Element indexes sit two below the HL7 field numbers, so MSH-10 is element 8 and
 * MSH-12 element 10. The encoding string from the last parsed header is reused when headers are
 * synthesized, and trailers get counts only.
 */
package VelreZa;

/**
 * Syntax number 5, HL7: segments end at a carriage return, and each header (FHS, BHS, MSH) names
 * the field separator and the encoding characters right after its tag. MSH starts a message; with
 * no message trailer segment, a message ends when the next one starts or the input ends, and its
 * trailer is synthesized under the tag MSE. Escape sequences are left as written.
 */
class FileHeaderSyntax extends EdiSyntaxBase {
    private EdiInterchangeParser tokenizer = new EdiInterchangeParser();
    // component, repetition, escape and subcomponent characters, as MSH-2 gives them
    private String encoding = "^~\\&";

    public FileHeaderSyntax() {
        segmentTags = new String[]{"FHS", "BHS", "MSH", "MSE", "BTS", "FTS"};
    }

    @Override
    public int getSyntaxNumber() {
        return 5;
    }

    @Override
    public void setDefaultDelimiters(Delimiters delims) {
        delims.setElementSeparator('|');
        delims.setSegmentTerminator('\r');
        delims.setComponentSeparator('^');
        delims.setRepetitionSeparator('~');
        // '\0' marks the release and tag characters as not used.
        delims.setReleaseCharacter('\0');
        delims.setTagSeparator('\0');
    }

    // no message trailer, so messages end implicitly
    @Override
    public boolean hasMessageHeader() {
        return false;
    }

    @Override
    public boolean hasInterchangeTrailer() {
        return false;
    }

    // trailers carry counts, not control numbers
    @Override
    public boolean hasTrailerControlNumber() {
        return false;
    }

    @Override
    public String getTrailerControlNumber(Segment segment) {
        // Empty because trailers here hold no control number.
        return "";
    }

    /**
     * FHS-11 and BHS-11, the file and batch control ids.
     */
    @Override
    public String getInterchangeControlNumber(Segment segment) {
        // Element 9 is field 11, given the shift of two.
        return segment.getValue(9);
    }

    @Override
    public String getGroupControlNumber(Segment segment) {
        return segment.getValue(9);
    }

    /**
     * MSH-10, the message control id.
     */
    @Override
    public String getControlNumber(Segment segment) {
        return segment.getValue(8);
    }

    /**
     * The message code of MSH-9 ("ADT" of "ADT^A01").
     */
    @Override
    public String getMessageType(Segment segment) {
        String type = segment.getValue(7);
        // Uses the component separator from the last parsed header; a value without one is
        // returned whole.
        int component = type.indexOf(getDelimiters().getComponentSeparator());
        return component < 0 ? type : type.substring(0, component);
    }

    /**
     * MSH-12 is the version of the message.
     */
    @Override
    public void processMessageHeader(Segment segment) {
        if ("MSH".equals(segment.getTag())) {
            // MSH-12 "2.5" becomes the standard version "2.5".
            setStandardVersion(segment.getValue(10));
        }
    }

    /**
     * Takes the field separator and encoding characters from the header, then splits the header on
     * the field separator alone, so that its fields stay whole. Element 0 is the encoding
     * characters (MSH-2), element n the field MSH-(n+2).
     */
    @Override
    public Segment parseHeader(String text) throws EdiException {
        // Trimming drops a leading line break, so the tag starts at index 0 and the separator
        // stands at index 3.
        text = text.trim();
        // Four characters are the fewest that can hold a three-letter tag and a separator.
        if (text.length() < 4) {
            throw new EdiException(1003, "Did not find an HL7 header segment");
        }
        Delimiters delims = getDelimiters();
        char separator = text.charAt(3);
        // Without a second separator, the encoding characters run to the end of the header.
        int end = text.indexOf(separator, 4);
        // "MSH|^~\&|APP" gives the separator '|' and the encoding "^~\&".
        encoding = text.substring(4, end < 0 ? text.length() : end);
        delims.setElementSeparator(separator);
        // Only the first two encoding characters become delimiters; the escape and subcomponent
        // characters stay only in encoding.
        delims.setComponentSeparator(encoding.length() > 0 ? encoding.charAt(0) : '\0');
        delims.setRepetitionSeparator(encoding.length() > 1 ? encoding.charAt(1) : '\0');

        // Fresh delimiters with no component or repetition separator, so fields such as the
        // encoding characters are not split.
        Delimiters headerDelims = new Delimiters();
        headerDelims.setElementSeparator(separator);
        tokenizer.reset();
        tokenizer.setDelimiters(headerDelims);
        tokenizer.setText(text);
        tokenizer.parse();
        return tokenizer.getSegment();
    }

    @Override
    public EdiSegmentTable getSegmentTable(String tag) {
        return null;
    }

    @Override
    public String buildUna() {
        return "";
    }

    /**
     * A synthesized FHS carries the encoding characters in use.
     */
    @Override
    public void addInterchangeHeader(Segment segment) {
        // Element 0 holds MSH-2, FHS-2 or BHS-2; the tag of FHS and BHS is left to the caller.
        segment.setValue(0, encoding);
    }

    @Override
    public void addGroupHeader(Segment segment) {
        addInterchangeHeader(segment);
    }

    @Override
    public void writeMessageHeader(DocumentNode document, String messageType, Segment segment) {
        addInterchangeHeader(segment);
        segment.setTag("MSH");
        segment.setValue(7, messageType);
        // MSH-9 is element 7 and MSH-12 is element 10.
        segment.setValue(10, document == null ? getStandardVersion() : document.getVersion());
    }

    @Override
    public void validateControlNumber(Segment segment) {
        // Only MSH is checked, for its control id in element 8 (MSH-10).
        if (isMessageTag(segment.getTag()) && !segment.hasValue(8)) {
            throw EdiUtils.missingValue(segment.getNumber(), "Control Number");
        }
    }

    /**
     * The trailer holds the message's segment count.
     */
    @Override
    public void writeMessageTrailer(DocumentNode document, Segment header, Segment trailer, int count) {
        // Writes the count into element 0 and nothing else.
        trailer.setValue(0, "" + count);
    }

    @Override
    public void writeGroupTrailer(Segment header, Segment trailer, int count) {
        trailer.setValue(0, "" + count);
    }

    @Override
    public void writeInterchangeTrailer(Segment header, Segment trailer, int count) {
        trailer.setValue(0, "" + count);
    }
}
