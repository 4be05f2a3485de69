/*
 * Drives an EdiScanner over an input string and turns its callbacks into XML text. convert picks
 * the reading syntax from the target format, builds a fresh converter and scanner, and feeds every
 * character. The callbacks then append to the shared output buffer. Envelope segments are written
 * under the converter's container tags, segments go straight through writeSegment, and loop names
 * are kept on a stack so each closing tag matches its opening one.
 */
package VelreZa;

import java.util.Vector;

/**
 * The EDI-to-XML translator component. It reads EDI text with the syntax of its target format
 * and writes every interchange, group, transaction, loop and segment with
 * EdiXmlConverter.writeSegment, the converter holding the delimiters of the text read.
 */
class XmlTranslator extends BaseComponent implements EdiCallback {
    private static final String NEWLINE = "\r\n";
    // the syntax read for each target format: 0 EDIFACT, 1 X12, 2 TRADACOMS, 3 fixed records, 4 HL7
    private static final int[] FORMAT_SYNTAX = {1, 0, 3, 4, 5};
    private String inputString = "";
    private int targetFormat = 1;
    private int sourceMode;
    private EdiScanner scanner;
    private EdiXmlConverter converter;
    private StringBuffer output = new StringBuffer();
    private Vector loops = new Vector();

    XmlTranslator(Object parent, Object eh) {
        super(eh);
    }

    public void setInputString(String inputString) {
        this.inputString = inputString;
    }

    public void setTargetFormat(int targetFormat) {
        this.targetFormat = targetFormat;
    }

    /**
     * 0 reads EDI text and writes XML, the one mode there is.
     */
    public void setSourceMode(int sourceMode) {
        this.sourceMode = sourceMode;
    }

    public String getOutputString() {
        return output.toString();
    }

    public void convert() throws EdiException {
        // The syntax must be selected first, because both the converter and the scanner are
        // configured from it below.
        selectSyntax(FORMAT_SYNTAX[targetFormat]);
        converter = new EdiXmlConverter();
        converter.selectSyntax(getSyntaxType());
        scanner = new EdiScanner(this);
        scanner.reset();
        scanner.setSyntax(getSyntax());
        // Clearing the output and the loop stack lets convert be called again without appending to
        // an earlier result.
        output.setLength(0);
        loops.clear();
        scanner.begin();
        for (int i = 0; i < inputString.length(); i++) {
            scanner.process(inputString.charAt(i));
        }
        scanner.finish();
    }

    // writes an envelope segment under the converter's container tag
    private void write(Segment segment, String containerTag) {
        String tag = segment.getTag();
        // The tag is swapped only for the write and then restored, so the segment still carries
        // its own tag after this call.
        segment.setTag(containerTag);
        converter.writeSegment(segment, NEWLINE, false, false, output);
        segment.setTag(tag);
        output.append(NEWLINE);
    }

    public void startInterchange(Segment segment) {
        // The delimiters are copied at each interchange start, so the XML records the delimiters
        // in effect for that interchange.
        converter.copyDelimiters(getSyntax().getDelimiters());
        write(segment, converter.getInterchangeTag());
    }

    public void endInterchange(Segment segment) {
        write(segment, converter.getInterchangeTrailerTag());
    }

    public void startGroup(Segment segment) {
        write(segment, converter.getGroupTag());
    }

    public void endGroup(Segment segment) {
        write(segment, converter.getGroupTrailerTag());
    }

    public void startTransaction(Segment segment) {
        write(segment, converter.getMessageTag());
    }

    public void endTransaction(Segment segment) {
        write(segment, converter.getMessageTrailerTag());
    }

    public void startLoop(String name) {
        // The name is pushed so endLoop can close the innermost open loop.
        loops.add(name);
        output.append('<').append(name).append(" type=\"Loop\">").append(NEWLINE);
    }

    public void endLoop() {
        // This pops the most recent loop name. A call with no open loop throws from Vector.remove.
        output.append("</").append(loops.remove(loops.size() - 1)).append('>').append(NEWLINE);
    }

    public void onSegment(Segment segment) {
        converter.writeSegment(segment, NEWLINE, false, false, output);
        output.append(NEWLINE);
    }

    public void onSegmentTag(String tag) {
    }

    public void onSegmentRaw(Segment segment) {
    }

    public void onSchemaSpec(EdiSyntaxBase syntax, String messageType) {
        // The schema chosen by message type goes to the scanner so it can use it for the
        // transaction's segments.
        scanner.setSchema(getSchema(messageType));
    }
}
