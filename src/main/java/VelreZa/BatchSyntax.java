/*
 * Describes an EDI syntax whose tags are STX, BAT, MHD, MTR, EOB and END, with '+', '\'', ':', '?'
 * and '=' as default delimiters. The constructor builds a fixed segment table for each of STX,
 * BAT, EOB and END. getSegmentTable hands those tables out by tag, and the header methods attach
 * them to segments as definitions. parseHeader accepts only text that starts with STX and runs the
 * shared parser with the STX table and the current delimiters. Interchange, group and trailer
 * control numbers come back empty; the message control number is element 0.
 */
package VelreZa;

class BatchSyntax extends EdiSyntaxBase {

    /**
     * One parser instance serves every parseHeader call on this object, so parseSegments resets it
     * before each use.
     */
    private EdiInterchangeParser parser = new EdiInterchangeParser();
    private EdiSegmentTable stxGroup = new EdiSegmentTable();
    private EdiSegmentTable batGroup = new EdiSegmentTable();
    private EdiSegmentTable eobGroup = new EdiSegmentTable();
    private EdiSegmentTable endGroup = new EdiSegmentTable();

    public BatchSyntax() {
        parser.setCallback(null);
        // MHD and MTR are listed as tags but get no table, so getSegmentTable returns null for
        // them.
        segmentTags = new String[]{"STX", "BAT", "MHD", "MTR", "EOB", "END"};
        configureGroup("STX", stxGroup);
        configureGroup("BAT", batGroup);
        configureGroup("EOB", eobGroup);
        configureGroup("END", endGroup);
    }

    @Override
    public int getSyntaxNumber() {
        return 3;
    }

    @Override
    public void setDefaultDelimiters(Delimiters delims) {
        delims.setElementSeparator('+');
        delims.setSegmentTerminator('\'');
        delims.setComponentSeparator(':');
        delims.setRepetitionSeparator('\0');
        delims.setReleaseCharacter('?');
        delims.setTagSeparator('=');
    }

    @Override
    public String getInterchangeControlNumber(Segment segment) {
        return "";
    }

    @Override
    public String getGroupControlNumber(Segment segment) {
        return "";
    }

    @Override
    public String getControlNumber(Segment segment) {
        return segment.getValue(0);
    }

    @Override
    public String getMessageType(Segment segment) {
        Element element = segment.getElement(1);
        // The type is the first component when element 1 has components, otherwise its whole
        // value; for "ABC:2" this gives "ABC".
        return (element.getComponentCount() > 0) ? element.getComponent(0).getValue() : element.getValue();
    }

    @Override
    public void processMessageHeader(Segment segment) {
        // Only MHD carries a standard version, in the second component of element 1. Other
        // segments, or an MHD with fewer than two components, leave it unchanged.
        if ("MHD".equals(segment.getName())) {
            Element element = segment.getElement(1);
            if (element.getComponentCount() >= 2) {
                setStandardVersion(element.getComponent(1).getValue());
            }
        }
    }

    @Override
    public String buildUna() {
        return "";
    }

    @Override
    public Segment parseHeader(String text) throws EdiException {
        return parseSegments(text);
    }

    @Override
    public EdiSegmentTable getSegmentTable(String segName) {
        // Any other tag, including MHD, MTR or null, falls through and returns null, so callers
        // must check the result.
        EdiSegmentTable group = null;
        if ("STX".equals(segName)) {
            group = stxGroup;
        } else if ("BAT".equals(segName)) {
            group = batGroup;
        } else if ("EOB".equals(segName)) {
            group = eobGroup;
        } else if ("END".equals(segName)) {
            group = endGroup;
        }
        return group;
    }

    @Override
    public String getTrailerControlNumber(Segment segment) {
        return "";
    }

    @Override
    public boolean hasTrailerControlNumber() {
        return false;
    }

    @Override
    public void addInterchangeHeader(Segment segment) {
        segment.setDefinition(getSegmentTable("STX"));
    }

    @Override
    public void addGroupHeader(Segment segment) {
        segment.setDefinition(getSegmentTable("BAT"));
    }

    @Override
    public void writeMessageHeader(DocumentNode document, String messageName, Segment segment) {
        // With a document, the header takes its layout from the document's first group; without
        // one it is only renamed to MHD.
        if (document != null) {
            segment.setDefinition(document.getGroup(0));
        } else {
            segment.setName("MHD");
        }
    }

    @Override
    public void validateControlNumber(Segment segment) {
    }

    private Segment parseSegments(String text) throws EdiException {
        // Must start with STX
        if (!text.startsWith("STX")) {
            // The check is literal and case-sensitive, so leading whitespace or any other prefix
            // before STX fails with code 1099.
            throw new EdiException(1099, "Could not locate STX segment. Make sure the Encoding set matches the document encoding.");
        }

        // Get the delimiters
        Delimiters delims = getDelimiters();

        // Resetting first clears state left by an earlier parse before the delimiters and STX
        // table for this run are set.
        parser.reset();
        parser.setDelimiters(delims);
        
        parser.setSegmentDef(getSegmentTable("STX"));
        parser.setText(text);
        parser.parse();
        return parser.getSegment();
    }

    // Defines the fixed element layout of the given control segment.
    private void configureGroup(String groupName, EdiSegmentTable group) {
        group.setName(groupName);
        group.setLogicalName(groupName);

        if ("STX".equals(groupName)) {
            group.addComposite("STX1", false);
            // getComposite looks composites up by the position they were added in, so each
            // addComposite must come right before the index that fetches it; reordering these
            // blocks attaches components to the wrong composite.
            EdiSegmentDef composite = group.getComposite(0);
            composite.addComponent(1, 0, -1, false);
            composite.addComponent(3, 1, 1, false);

            group.addComposite("STX2", false);
            composite = group.getComposite(1);
            composite.addComponent(3, 0, -1, true);
            composite.addComponent(3, 0, -1, true);

            group.addComposite("STX3", false);
            composite = group.getComposite(2);
            composite.addComponent(3, 0, -1, false);
            composite.addComponent(3, 0, -1, true);

            group.addComposite("STX4", false);
            composite = group.getComposite(3);
            composite.addComponent(5, 6, 6, false);
            composite.addComponent(6, 6, 6, true);

            // The four plain fields follow the four composites, in order.
            group.addFlaggedField("STX5", 3, 0, -1, false);
            group.addFlaggedField("STX6", 3, 0, -1, true);
            group.addFlaggedField("STX7", 3, 0, -1, true);
            group.addFlaggedField("STX8", 3, 1, 1, true);
        } else if ("BAT".equals(groupName)) {
            // no fields
        } else if ("EOB".equals(groupName)) {
            // no fields
        } else if ("END".equals(groupName)) {
            // END gets one field, while the BAT and EOB tables carry only their names.
            group.addField("END1", 4, 1, 5);
        }
    }
}
