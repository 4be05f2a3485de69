/*
 * Handles the EDIFACT envelope: parseHeader either takes a UNA service string into the delimiters
 * or tokenizes the UNB interchange header with the current delimiters, and processMessageHeader
 * updates state as headers and trailers go by. versionLevel, read from UNB01, decides whether the
 * default delimiters include a repetition separator, and it is written back into synthesized UNB
 * headers. UNH02 sets the standard version that is used when UNH is written without a document. A
 * UNA must therefore be parsed before the UNB it precedes, and the defaults come back at each UNZ.
 */
package VelreZa;

/**
 * Syntax number 1, EDIFACT: UNB/UNG/UNH/UNT/UNE/UNZ envelopes, delimiters from an optional UNA
 * service string (defaults + : ' ?), control numbers in UNB05, UNG05 and UNH01.
 */
class EdiSyntaxV3 extends EdiSyntaxBase {
    /**
     * Shared by every UNB parse and reset before each one.
     */
    private EdiInterchangeParser tokenizer = new EdiInterchangeParser();
    /**
     * Stays 3 until a UNB says otherwise.
     */
    private int versionLevel = 3;
    private String controllingAgency = "UN";

    public EdiSyntaxV3() {
        segmentTags = new String[]{"UNB", "UNG", "UNH", "UNT", "UNE", "UNZ"};
    }

    @Override
    public int getSyntaxNumber() {
        return 1;
    }

    /**
     * Syntax version 4 adds the repetition separator '*'.
     */
    @Override
    public void setDefaultDelimiters(Delimiters delims) {
        delims.setElementSeparator('+');
        delims.setSegmentTerminator('\'');
        delims.setComponentSeparator(':');
        // '\0' means there is no repetition separator below level 4.
        delims.setRepetitionSeparator(versionLevel >= 4 ? '*' : '\0');
        delims.setReleaseCharacter('?');
        delims.setTagSeparator('\0');
    }

    public int getVersionLevel() {
        return versionLevel;
    }

    public void setVersionLevel(int versionLevel) {
        this.versionLevel = versionLevel;
    }

    public void setControllingAgency(String controllingAgency) {
        this.controllingAgency = controllingAgency;
    }

    /**
     * Reads the UNA service string: component, element, decimal mark, release, repetition and,
     * when present, the terminator. A space means the character is not used.
     */
    public static void parseUnaString(String una, Delimiters delims) {
        // Index 3 is the first character after "UNA", so "UNA:+.? '" gives component ':', element
        // '+', release '?', no repetition separator and terminator '\''.
        delims.setComponentSeparator(unaChar(una, 3));
        delims.setElementSeparator(unaChar(una, 4));
        delims.setReleaseCharacter(unaChar(una, 6));
        delims.setRepetitionSeparator(unaChar(una, 7));
        // A string of only eight characters leaves the terminator that delims already holds.
        if (una.length() > 8) {
            delims.setSegmentTerminator(unaChar(una, 8));
        }
    }

    private static char unaChar(String una, int index) {
        // A position past the end counts as a space, and a space becomes '\0', the value that
        // marks a character as not used.
        char c = index < una.length() ? una.charAt(index) : ' ';
        return c == ' ' ? '\0' : c;
    }

    @Override
    public String getInterchangeControlNumber(Segment segment) {
        return segment.getValue(4);
    }

    @Override
    public String getGroupControlNumber(Segment segment) {
        return segment.getValue(4);
    }

    @Override
    public String getControlNumber(Segment segment) {
        return segment.getValue(0);
    }

    /**
     * The first component of UNH02 ("ORDERS" of "ORDERS:D:96A:UN").
     */
    @Override
    public String getMessageType(Segment segment) {
        Element element = segment.getElement(1);
        if (element == null) {
            return "";
        }
        // Without components, the whole value is the message type.
        return element.getComponentCount() > 0 ? element.getComponent(0).getValue() : element.getValue();
    }

    /**
     * UNB01 gives the syntax version level, UNH02 the message's version and release ("D96A").
     * After UNZ the delimiters are the defaults again, until the next UNA.
     */
    @Override
    public void processMessageHeader(Segment segment) {
        // UNB is read at its first element, every other tag at its second.
        Element element = segment.getElement("UNB".equals(segment.getTag()) ? 0 : 1);
        if ("UNB".equals(segment.getTag()) && element != null && element.getComponentCount() >= 2) {
            // UNB01 "UNOA:4" gives level 4; text that is not a number gives 0 through toInt.
            versionLevel = EdiUtils.toInt(element.getComponent(1).getValue());
        } else if ("UNH".equals(segment.getTag()) && element != null && element.getComponentCount() >= 3) {
            // UNH02 "ORDERS:D:96A:UN" gives the standard version "D96A".
            setStandardVersion(element.getComponent(1).getValue() + element.getComponent(2).getValue());
        } else if (isInterchangeTrailerTag(segment.getTag())) {
            // Resets the same Delimiters object in place, with the current versionLevel, so anyone
            // still holding it sees the defaults.
            setDefaultDelimiters(getDelimiters());
        }
    }

    /**
     * A UNA service string sets the delimiters and gives no segment.
     */
    @Override
    public Segment parseHeader(String text) throws EdiException {
        if (text.startsWith("UNA")) {
            // Parses into a copy seeded with the current delimiters, so that a terminator the UNA
            // leaves out keeps its value, and only then copies the result in.
            Delimiters delims = new Delimiters();
            delims.copyFrom(getDelimiters());
            parseUnaString(text, delims);
            copyDelimiters(delims);
            return null;
        }
        if (!text.startsWith("UNB")) {
            // Text that is neither UNA nor UNB cannot open an interchange.
            throw new EdiException(1003, "Did not find UNB segment");
        }
        // The tokenizer is shared, so the state from the previous header is cleared first.
        tokenizer.reset();
        tokenizer.setDelimiters(getDelimiters());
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
        Delimiters d = getDelimiters();
        // The decimal mark is always written as '.', and characters not in use as spaces, so that
        // parseUnaString reads the string back: the defaults at level 3 give "UNA:+.? '".
        return "UNA" + unaText(d.getComponentSeparator()) + unaText(d.getElementSeparator()) + '.'
                + unaText(d.getReleaseCharacter()) + unaText(d.getRepetitionSeparator()) + unaText(d.getSegmentTerminator());
    }

    private static char unaText(char c) {
        return c == '\0' ? ' ' : c;
    }

    @Override
    public void addInterchangeHeader(Segment segment) {
        segment.setTag("UNB");
        // With ':' and level 3 this writes "UNOA:3" into UNB01.
        segment.setValue(0, "UNOA" + getDelimiters().getComponentSeparator() + versionLevel);
    }

    @Override
    public void addGroupHeader(Segment segment) {
        segment.setTag("UNG");
    }

    /**
     * UNH02 is the message type with the version, release and agency of the schema.
     */
    @Override
    public void writeMessageHeader(DocumentNode document, String messageType, Segment segment) {
        segment.setTag("UNH");
        // Without a document, the version read from the last UNH is used.
        String version = document == null ? getStandardVersion() : document.getVersion();
        // The first character is the version and the rest is the release, so "D96A" gives "D" and
        // "96A" and UNH02 becomes "ORDERS:D:96A:UN"; an empty version gives "ORDERS:::UN".
        String release = version.length() > 1 ? version.substring(1) : "";
        char c = getDelimiters().getComponentSeparator();
        segment.setValue(1, messageType + c + (version.length() > 0 ? version.substring(0, 1) : "") + c + release + c + controllingAgency);
    }

    @Override
    public void validateControlNumber(Segment segment) {
        // UNB and UNG keep their control number in element 4 and UNH in element 0; other tags pass
        // unchecked.
        if ((isInterchangeTag(segment.getTag()) || isGroupTag(segment.getTag())) && !segment.hasValue(4)) {
            throw EdiUtils.missingValue(segment.getNumber(), "Control Number");
        } else if (isMessageTag(segment.getTag()) && !segment.hasValue(0)) {
            throw EdiUtils.missingValue(segment.getNumber(), "Control Number");
        }
    }
}
