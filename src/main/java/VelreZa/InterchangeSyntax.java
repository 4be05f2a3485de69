package VelreZa;

/**
 * Syntax number 4. It reports no interchange, group or message header and no trailers, and every
 * delimiter is set to char 0.
 */
class InterchangeSyntax extends EdiSyntaxBase {

    private EdiSegmentTable interchangeStart = new EdiSegmentTable();
    private EdiSegmentTable transactionStart = new EdiSegmentTable();
    private EdiSegmentTable transactionEnd = new EdiSegmentTable();
    private EdiSegmentTable interchangeEnd = new EdiSegmentTable();

    public InterchangeSyntax() {
        initNames();
        initGroups();
    }

    @Override
    public int getSyntaxNumber() {
        return 4;
    }

    @Override
    public void setDefaultDelimiters(Delimiters delims) {
        delims.setElementSeparator('\0');
        delims.setSegmentTerminator('\0');
        delims.setComponentSeparator('\0');
        delims.setRepetitionSeparator('\0');
        delims.setReleaseCharacter('\0');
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
        // The control number is the third element.
        return segment.getValue(2);
    }

    @Override
    public String getTrailerControlNumber(Segment segment) {
        return "";
    }

    @Override
    public String getMessageType(Segment segment) {
        return segment.getElement(0).getValue();
    }

    @Override
    public void processMessageHeader(Segment segment) {
        // TXS supplies the standard version from element 1, and TXE clears it, so the value holds
        // only between the two.
        if ("TXS".equals(segment.getName())) {
            setStandardVersion(segment.getElement(1).getValue());
        } else if ("TXE".equals(segment.getName())) {
            setStandardVersion("");
        } else if ("IXS".equals(segment.getName()) || "TXE".equals(segment.getName())) {
            // nothing to split for these segments
        } else {
            EdiSegmentTable definition = segment.getDefinition();
            // a single raw element is split into the fixed-length fields of the table
            if (definition != null && segment.getElementCount() == 1 && definition.getFieldCount() > 1) {
                String remaining = segment.getElement(0).getRawData();
                for (int i = 0; i < definition.getFieldCount(); i++) {
                    EdiElement field = (EdiElement) definition.getField(i);
                    // Missing elements are appended one at a time, because the count equals i
                    // exactly when element i doesn't exist yet.
                    if (segment.getElementCount() == i) {
                        segment.addElement(new Element());
                    }
                    //prefetch the element to set the value
                    Element element = segment.getElement(i);
                    String value;
                    // Text longer than the field is cut at its max length and the rest carries on
                    // to the next field. Text left after the last field is dropped.
                    if (remaining.length() > field.getMaxLength()) {
                        value = remaining.substring(0, field.getMaxLength());
                        remaining = remaining.substring(field.getMaxLength());
                    } else {
                        //pad the field with spaces
                        StringBuffer sb = new StringBuffer(remaining);
                        // Once the text is used up, later fields become all spaces of their max
                        // length.
                        appendRepeated(field.getMaxLength() - remaining.length(), ' ', sb);
                        value = sb.toString();
                        remaining = "";
                    }
                    //write the fetched element with the value
                    element.setValue(value);

                }
            }

        }
    }

    @Override
    public boolean hasInterchangeHeader() {
        return false;
    }

    @Override
    public boolean hasGroupHeader() {
        return false;
    }

    @Override
    public boolean hasMessageHeader() {
        return false;
    }

    @Override
    public boolean hasGroupTrailer() {
        return false;
    }

    @Override
    public boolean hasInterchangeTrailer() {
        return false;
    }

    @Override
    public boolean hasTrailerControlNumber() {
        return false;
    }

    @Override
    public int getMaxRepeat() {
        return 3;
    }

    @Override
    public Segment parseHeader(String text) throws EdiException {
        // header parsing is not supported for this syntax
        return null;
    }

    @Override
    public EdiSegmentTable getSegmentTable(String segName) {
        EdiSegmentTable table = null;
        if ("IXS".equals(segName)) {
            table = interchangeStart;
        } else if ("TXS".equals(segName)) {
            table = transactionStart;
        } else if ("TXE".equals(segName)) {
            table = transactionEnd;
        } else if ("IXE".equals(segName)) {
            table = interchangeEnd;
        }
        return table;
    }

    @Override
    public String buildUna() {
        return "";
    }

    @Override
    public void addInterchangeHeader(Segment segment) {
        segment.setDefinition(interchangeStart);
    }

    @Override
    public void addGroupHeader(Segment segment) {
        // no group header
    }

    @Override
    public void writeMessageHeader(DocumentNode document, String messageName, Segment messageHeader) {
        // A single element means a header-only record. After any leading CR and LF, characters 3
        // and 4 are the standard version and characters 28 to 32 are the document type. The type
        // is read only when at least 33 characters follow the line breaks.
        if (messageHeader.getElementCount() == 1) {//this is a header only tx
            Element element = messageHeader.getElement(0);
            String documentType = "";
            String elementData = element.getRawData();
            // skip leading line breaks
            int offset = 0;
            while (offset < elementData.length() && (elementData.charAt(offset) == '\r' || elementData.charAt(offset) == '\n')) {
                offset++;
            }
            // set the version
            int elementDataLength = offset + 3 + 2;
            if (offset >= 0 && elementData.length() >= elementDataLength) {
                setStandardVersion(elementData.substring(offset + 3, offset + 3 + 2));
                elementDataLength = offset + 33;
                if (elementData.length() >= elementDataLength) {
                    documentType = elementData.substring(offset + 28, offset + 28 + 5);
                }
            }
            messageHeader.setValue(0, messageName);
            // If the record was too short to carry a version, the version held before this call is
            // written.
            messageHeader.setValue(1, getStandardVersion());
            messageHeader.setValue(2, documentType);
        } else {
            messageHeader.setDefinition(transactionStart);
        }
        // Both branches attach the document to the one shared TXS table, so the latest message's
        // document replaces the previous one.
        transactionStart.setDocument(document);
    }

    @Override
    public void writeMessageTrailer(DocumentNode document, Segment messageHeader, Segment trailer, int segmentCount) {
        trailer.setDefinition(transactionEnd);
    }

    @Override
    public void writeInterchangeTrailer(Segment interchangeHeader, Segment trailer, int messageCount) {
        trailer.setDefinition(interchangeEnd);
    }

    @Override
    public void validateControlNumber(Segment segment) {
        // no control number validation in the interchange
    }

    private void initNames() {
        // The empty entries hold the group header and group trailer slots, since this syntax has
        // neither.
        segmentTags = new String[]{"IXS", "", "TXS", "TXE", "", "IXE",};
    }

    private void initGroups() {
        // Tables are cleared first, so running initGroups again doesn't add the fields a second
        // time.
        interchangeStart.clear();
        transactionStart.clear();
        transactionEnd.clear();
        interchangeEnd.clear();

        configureGroup("IXS", interchangeStart);
        configureGroup("TXS", transactionStart);
        configureGroup("TXE", transactionEnd);
        configureGroup("IXE", interchangeEnd);
    }

    // Defines the fixed field layout of the given control segment.
    private void configureGroup(String groupName, EdiSegmentTable group) {
        group.setName(groupName);
        group.setLogicalName(groupName);

        if ("TXS".equals(groupName)) {
            group.addDescribedField("Type", 4, 3, 3, true, "Message Type");
            group.addDescribedField("Version", 4, 2, 2, true, "Version Number");
            group.addDescribedField("CtrlNum", 4, 5, 5, true, "Control Number");
        } else if ("TXE".equals(groupName)) {
            group.addDescribedField("", 4, 1, 10, false, "Number of Included Segments");
            group.addDescribedField("", 4, 1, 5, false, "Number of Included Functional Groups");
        }
    }
}
