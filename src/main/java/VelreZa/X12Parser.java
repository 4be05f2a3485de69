/*
 * Supplies X12 envelope rules to EdiSyntaxBase: default delimiters, the element positions of
 * control numbers and message type, and definitions of the ISA, GS, GE and IEA segments built in
 * code. parseHeader tokenizes the raw ISA text with a private tokenizer, takes the element
 * separator and terminator from fixed character positions, then reads the component separator, the
 * version and, in strict mode, the repetition separator from the parsed elements and keeps them as
 * this syntax's delimiters. processMessageHeader checks ISA lengths, date and time and takes the
 * version from GS. The four tables are rebuilt whenever the validating flag changes.
 */
package VelreZa;

/**
 * X12 syntax rules: fixed definitions for ISA, GS, GE and IEA built in code, delimiter discovery
 * from the ISA header, and header checks. The envelope version is kept as the standard version.
 */
class X12Parser extends EdiSyntaxBase {
    /**
     * Reused by every parseHeader call and reset before each use.
     */
    private EdiInterchangeParser tokenizer;
    /**
     * Turns on reading the repetition separator from ISA11 for versions 404 and later.
     */
    private boolean strictMode;
    /**
     * Also see lenient, which only relaxes the minimum side of this check.
     */
    private boolean validateLengths;   // check ISA element lengths against their definitions
    private EdiSegmentTable isaDef;
    private EdiSegmentTable gsDef;
    private EdiSegmentTable geDef;
    private EdiSegmentTable ieaDef;
    private boolean lenient;           // skip the minimum length check

    /**
     * Both constructors set the same defaults apart from strictMode, and fill the four tables, so
     * getSegmentTable returns complete definitions right after construction.
     */
    public X12Parser() {
        tokenizer = new EdiInterchangeParser();
        isaDef = new EdiSegmentTable();
        gsDef = new EdiSegmentTable();
        geDef = new EdiSegmentTable();
        ieaDef = new EdiSegmentTable();

        strictMode = false;
        validateLengths = true;
        lenient = false;
        initSegmentIds();
        resetSegments();
    }

    public X12Parser(boolean strictMode) {
        tokenizer = new EdiInterchangeParser();
        isaDef = new EdiSegmentTable();
        gsDef = new EdiSegmentTable();
        geDef = new EdiSegmentTable();
        ieaDef = new EdiSegmentTable();

        this.strictMode = strictMode;
        validateLengths = true;
        lenient = false;
        initSegmentIds();
        resetSegments();
    }


    public void setStrictMode(boolean val) {
        strictMode = val;
    }

    public void setValidateLengths(boolean val) {
        validateLengths = val;
    }

    public void setLenient(boolean val) {
        lenient = val;
    }

    @Override
    public void setValidating(boolean val) {
        // addElementDef checks each definition only while validating, so the tables are rebuilt on
        // a real change to apply the new mode; setting the same value again does no work.
        if (val != isValidating()) {
            super.setValidating(val);
            resetSegments();
        }
    }

    @Override
    public int getSyntaxNumber() {
        return 0;
    }

    @Override
    public void setDefaultDelimiters(Delimiters delims) {
        // Defaults: asterisk between elements, tilde ending segments, greater-than between
        // components, caret between repetitions, and no release character.
        delims.setElementSeparator('*');
        delims.setSegmentTerminator('~');
        delims.setComponentSeparator('>');
        delims.setRepetitionSeparator('^');
        delims.setReleaseCharacter('\0');
    }
    
    @Override
    public String getInterchangeControlNumber(Segment segment) {
        // Indexes are zero-based, as the GS and ISA checks below show: 12 is ISA13, the
        // interchange control number.
        return segment.getValue(12);
    }
    
    @Override
    public String getGroupControlNumber(Segment segment) {
        // Index 5 is GS06, the group control number.
        return segment.getValue(5);
    }
    
    @Override
    public String getControlNumber(Segment segment) {
        // Index 1 is the second element of the message header; index 0, read by getMessageType, is
        // the element writeMessageHeader fills with the type.
        return segment.getValue(1);
    }
    
    @Override
    public String getMessageType(Segment segment) {
        return segment.getValue(0);
    }

    @Override
    public void processMessageHeader(Segment header) {
        if ("GS".equals(header.getTag())) {
            // GS needs at least 8 elements so that index 7 (GS08) exists; that value becomes the
            // standard version.
            if (header.getElementCount() <= 7)
                throw new EdiException(1101,
                        "Invalid segment: Missing elements in GS. Cannot parse version value.");

            setStandardVersion(header.getElement(7).getValue());
        }
        else if ("ISA".equals(header.getTag())) {
            // All 16 ISA elements must be present before any index below is read.
            if (header.getElementCount() < 16)
                throw new EdiException(1102,
                        "Invalid segment: Missing elements in ISA or ISA too short.");

            if (validateLengths) {
                for (int i=0; i<header.getElementCount(); ++i) {
                    Element elem = header.getElement(i);
                    EdiElement definition = (EdiElement) elem.getDefinition();

                    if (definition != null) {
                        String value = elem.getValue();

                        // Each element with a definition is checked against its length range;
                        // lenient drops only the minimum check. Example: ISA06 is defined 15 to
                        // 15, so a 14-character value fails unless lenient, and a 16-character
                        // value always fails.
                        if (value.length() > definition.getMaxLength() ||
                                (!lenient && value.length() < definition.getMinLength())) {
                            throw new EdiException(1099, "Value for field " + definition.getFieldName() + " has length ("
                                    + value.length() + ") outside of range [" + definition.getMinLength() + ","
                                    + definition.getMaxLength() + "].");
                        }
                    }
                }
            }

            // check that date and time are actual dates
            String val = header.getElement(8).getValue();
            // ISA09 must be exactly six digits that also form a valid yyMMdd date.
            if (val.length() != 6 || !EdiUtils.isNumeric(val) || !EdiUtils.isValidDateTime(val, "yyMMdd"))
                throw new EdiException(1103, "ISA09 contains invalid date.");

            val = header.getElement(9).getValue();
            // ISA10 must be exactly four digits that also form a valid HHmm time.
            if (val.length() != 4 || !EdiUtils.isNumeric(val) || !EdiUtils.isValidDateTime(val, "HHmm"))
                throw new EdiException(1104, "ISA10 contains invalid time.");
        }
    }

    @Override
    public boolean hasInterchangeHeader() {
        // Any non-empty version numerically 402 or higher reports an interchange header; an empty
        // version reports none.
        String version = getStandardVersion();

        if (EdiUtils.isEmpty(version)) return false;

        return EdiUtils.toInt(version) >= 402;
    }

    @Override
    public Segment parseHeader(String text) throws EdiException {
        // Reuse the tokenizer: reset it and feed it the header text.

        if (!text.startsWith("ISA"))
            throw new EdiException(1003,
                                   "Did not find ISA segment");
        else {
            // The element separator is the character right after the three-letter ISA tag.
            char separator = text.charAt(3);
            Delimiters delims = new Delimiters();
            // The last character of the text is taken as the segment terminator; a CR or LF there
            // is treated as no terminator.
            char terminator = text.charAt(text.length()-1);

            if (terminator == '\r' || terminator == '\n')
                terminator = '\0';

            // Starts from the current delimiters, then overrides the separator and terminator and
            // clears the component and repetition separators, which are only known once the header
            // has been parsed.
            delims.copyFrom(getDelimiters());
            delims.setElementSeparator(separator);
            delims.setSegmentTerminator(terminator);
            delims.setComponentSeparator('\0');
            delims.setRepetitionSeparator('\0');

            tokenizer.reset();
            tokenizer.setDelimiters(delims);
            tokenizer.setSegmentDef(getSegmentTable("ISA"));
            tokenizer.setText(text);
            // Tokenizes the header against the ISA definition so its elements are matched to ISA01
            // to ISA16.
            tokenizer.parse();
            
            // process the first ISA segment
            Segment header = tokenizer.getSegment();

            // get the component separator and repetition character from header
            if (header.getElementCount() >= 16) {
                // The last element (ISA16 when there are 16) holds the component separator; an
                // empty value gives the NUL character.
                String compSep = header.getElement(header.getElementCount()-1).getValue();
                delims.setComponentSeparator(compSep.length()>0? compSep.charAt(0) : '\0');
                // get the standard version (ISA12)
                setStandardVersion(header.getElement(11).getValue());

                // 401 is kept if the conversion throws, and being below 404 it leaves the
                // repetition separator cleared.
                int version = 401;

                try {
                    version = EdiUtils.toInt(getStandardVersion());
                } catch (Exception ignored) {
                }

                // Only strict mode with version 404 or later reads ISA11 (index 10) as the
                // repetition separator; a U there leaves it cleared, matching the U that
                // addInterchangeHeader writes.
                if (version >= 404 && strictMode) {
                    separator = header.getElement(10).getCharValue();

                    if (separator != 'U') {
                        delims.setRepetitionSeparator(separator);
                    }
                }

                // keep the delimiters read from the header in this syntax
                copyDelimiters(delims);
            } else {
                // short header
                header.setTag("ISA");
            }
            // For a short header the tag is forced to ISA and this syntax's delimiters are left
            // unchanged.
            return header;
        }
    }

    @Override
    public EdiSegmentTable getSegmentTable(String id) {
        // Only the four envelope tables exist; ST, SE and any other id return null.
        if ("ISA".equals(id))
            return isaDef;
        else if ("GS".equals(id))
            return gsDef;
        else if ("GE".equals(id))
            return geDef;
        else if ("IEA".equals(id))
            return ieaDef;
            
        return null;
    }

    @Override
    public String buildUna() {
        return "";
    }
    
    @Override
    public void addInterchangeHeader(Segment segment) {
        // ISA16 (index 15) gets the current component separator as a one-character string and
        // ISA11 (index 10) gets U.
        segment.setDefinition(getSegmentTable("ISA"));
        segment.setValue(15, "" + getDelimiters().getComponentSeparator());
        segment.setValue(10, "U");
    }

    @Override
    public void addGroupHeader(Segment segment) {
        segment.setDefinition(getSegmentTable("GS"));
        // GS08 (index 7) gets the standard version, the same position processMessageHeader reads
        // it from.
        segment.setValue(7, getStandardVersion());
    }
    
    @Override
    public void writeMessageHeader(DocumentNode node, String type, Segment segment) {
        if (node != null) {
            // With a document the definition comes from its first group; without one only the tag
            // is set to ST. Either way element 0 receives the message type.
            segment.setDefinition(node.getGroup(0));
        } else {
            segment.setTag("ST");
        }
        segment.setValue(0, type);
    }
    
    @Override
    public void validateControlNumber(Segment seg) {
        // process control segment
        if (isInterchangeTag(seg.getTag())) {
            // Indexes 12, 5 and 1 are the same positions the control number getters above read, so
            // a segment passing here yields a value there.
            if (!seg.hasValue(12))
                throw EdiUtils.missingValue(seg.getNumber(), "Control Number");
        }
        // process group segment
        else if (isGroupTag(seg.getTag())) {
            if (!seg.hasValue(5))
                throw EdiUtils.missingValue(seg.getNumber(), "Control Number");
        }
        // process message segment
        else if (isMessageTag(seg.getTag())) {
            if (!seg.hasValue(1))
                throw EdiUtils.missingValue(seg.getNumber(), "Control Number");
        }
    }

    private void setupSegmentDef(String segid, EdiSegmentTable def) {
        def.setName(segid);
        def.setTag(segid);

        if ("ISA".equals(segid)) {
            // Arguments after the name are a type code, minimum length, maximum length, repeating
            // flag and description. ISA fields are fixed width, so minimum equals maximum, which
            // the length check in processMessageHeader enforces.
            addElementDef(def, "ISA01", 1, 2, 2, false, "Authorization Information Qualifier");
            addElementDef(def, "ISA02", 3, 10, 10, false, "Authorization Information");
            addElementDef(def, "ISA03", 1, 2, 2, false, "Security Information Qualifer");
            addElementDef(def, "ISA04", 3, 10, 10, false, "Security Information");
            addElementDef(def, "ISA05", 1, 2, 2, false, "Interchange ID Qualifier");
            addElementDef(def, "ISA06", 1, 15, 15, false, "Interchange Sender ID");
            addElementDef(def, "ISA07", 1, 2, 2, false, "Interchange ID Qualifier");
            addElementDef(def, "ISA08", 1, 15, 15, false, "Interchange Receiver ID");
            addElementDef(def, "ISA09", 5, 6, 6, false, "Interchange Date");
            addElementDef(def, "ISA10", 6, 4, 4, false, "Interchange Time");
            addElementDef(def, "ISA11", 1, 1, 1, false, "Interchange Control Standards Identifier");
            addElementDef(def, "ISA12", 1, 5, 5, false, "Interchange Control Version Number Code");
            addElementDef(def, "ISA13", 4, 9, 9, false, "Inter Control Number");
            addElementDef(def, "ISA14", 1, 1, 1, false, "Acknowlegment Requested Code");
            addElementDef(def, "ISA15", 1, 1, 1, false, "Interchange Usage Indicator Code");
            addElementDef(def, "ISA16", 1, 1, 1, false, "Component Element Separator");
        }
        else if ("GS".equals(segid)) {
            // GS fields have ranges, e.g. GS02 accepts 2 to 15 characters.
            addElementDef(def, "GS01", 1, 2, 2, false, "Functional Identifier Code");
            addElementDef(def, "GS02", 1, 2, 15, false, "Application Sender's Code");
            addElementDef(def, "GS03", 1, 2, 15, false, "Application Receiver's Code");
            addElementDef(def, "GS04", 5, 8, 8, false, "Date");
            addElementDef(def, "GS05", 6, 4, 8, false, "Time");
            addElementDef(def, "GS06", 4, 1, 9, false, "Group Control Number");
            addElementDef(def, "GS07", 1, 1, 2, false, "Responsible Agency Code");
            addElementDef(def, "GS08", 1, 1, 12, false, "Version / Release / Industry Identifier Code");
        }
        else if ("GE".equals(segid)) {
            // Trailer fields carry counts and control numbers; IEA02 is fixed at 9 characters like
            // ISA13.
            addElementDef(def, "GE01", 4, 1, 6, false, "Number of Transaction Sets Included");
            addElementDef(def, "GE02", 4, 1, 9, false, "Group Control Number");
        }
        else if ("IEA".equals(segid)) {
            addElementDef(def, "IEA01", 4, 1, 5, false, "Number of Included Functional Groups");
            addElementDef(def, "IEA02", 4, 9, 9, false, "Interchange Control Number");
        }
    }

    private void addElementDef(EdiSegmentTable def, String name,
            int type, int min, int max, boolean repeating, String desc) {
        // The element is defined first; only while validating is the last element, the one just
        // added, checked.
        def.defineElement(name, type, min, max, repeating, desc);

        if (isValidating()) {
            SchemaChecks.validateElement(0, (EdiElement) def.getElement(def.getElementCount()-1), desc);
        }
    }

    private void initSegmentIds() {
        // ST and SE are listed here although no table is built for them.
        segmentTags = new String[] {
            "ISA",
            "GS",
            "ST",
            "SE",
            "GE",
            "IEA"
        };
    }

    private void resetSegments() {
        // Clearing first keeps each rebuild from appending a second set of elements to the same
        // tables.
        isaDef.clear();
        gsDef.clear();
        geDef.clear();
        ieaDef.clear();

        setupSegmentDef("ISA", isaDef);
        setupSegmentDef("GS", gsDef);
        setupSegmentDef("GE", geDef);
        setupSegmentDef("IEA", ieaDef);
    }

}
