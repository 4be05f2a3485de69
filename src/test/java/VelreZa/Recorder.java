/*
 * Records parser callbacks as strings the tests compare against. Envelope and segment events also
 * store their trimmed raw segment. parse builds, runs and returns a parser fed from a string.
 */
package VelreZa;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener that writes each event as one line: name and arguments, the raw segment apart.
 */
class Recorder implements EdiListener {
    /**
     * This is an X12 sample with two 850 transactions in one group. SE counts 5 and 3, GE counts 2
     * transactions, and IEA counts 1 group. ISA ends with '>' as the component separator and '~'
     * as the terminator.
     */
    static final String X12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *210101*1200*U*00401*000000001*0*P*>~\n"
            + "GS*PO*SENDER*RECEIVER*20210101*1200*1*X*004010~\n"
            + "ST*850*0001~\nBEG*00*SA*PO123**20210101~\nN1*BY*ACME~\nPO1*1*10*EA*9.95**VP*ABC~\nSE*5*0001~\n"
            + "ST*850*0002~\nBEG*00*SA*PO124**20210102~\nSE*3*0002~\n"
            + "GE*2*1~\nIEA*1*000000001~\n";

    final List<String> events = new ArrayList<>();
    /**
     * Only add fills this list, so its indexes diverge from events whenever an error, schema or
     * loop event occurs.
     */
    final List<String> raw = new ArrayList<>();
    final List<String> warnings = new ArrayList<>();

    private void add(String event, String rawSegment) {
        events.add(event);
        // trim drops the line break that follows each segment in the samples.
        raw.add(rawSegment.trim());
    }

    static EdiParser parse(Recorder recorder, int syntax, String text) {
        EdiParser parser = new EdiParser(recorder, null);
        parser.selectSyntax(syntax);
        parser.setInputString(text);
        parser.parse();
        return parser;
    }

    public void fireError(int code, String description) {
        // The description is dropped; only the code is kept.
        events.add("Error " + code);
    }

    public void fireWarning(int code, String message, int segmentNumber, String segmentTag, String errorCode,
            String segmentErrorCode, String elementErrorCode, int elementPosition) {
        // The segment number, error codes and element position are ignored, giving for example "1
        // MTR MTR01 has an invalid total count number…".
        warnings.add(code + " " + segmentTag + " " + message);
    }

    public void fireResolveSchema(String transactionCode, String standardVersion) {
        events.add("ResolveSchema " + transactionCode + " " + standardVersion);
    }

    public void fireStartInterchange(String tag, String controlNumber, String fullSegment) {
        // An empty control number leaves a trailing space, as in "StartInterchange STX ".
        add("StartInterchange " + tag + " " + controlNumber, fullSegment);
    }

    public void fireStartFunctionalGroup(String tag, String controlNumber, String fullSegment) {
        add("StartFunctionalGroup " + tag + " " + controlNumber, fullSegment);
    }

    public void fireStartTransaction(String tag, String controlNumber, String code, String fullSegment) {
        add("StartTransaction " + tag + " " + controlNumber + " " + code, fullSegment);
    }

    public void fireStartLoop(String name) {
        events.add("StartLoop " + name);
    }

    public void fireEndLoop() {
        events.add("EndLoop");
    }

    public void fireEndTransaction(String tag, String controlNumber, int count, String fullSegment) {
        // An empty control number gives two spaces before the count, as in "EndTransaction MTR
        // 3".
        add("EndTransaction " + tag + " " + controlNumber + " " + count, fullSegment);
    }

    public void fireEndFunctionalGroup(String tag, String controlNumber, int count, String fullSegment) {
        add("EndFunctionalGroup " + tag + " " + controlNumber + " " + count, fullSegment);
    }

    public void fireEndInterchange(String tag, String controlNumber, String fullSegment) {
        add("EndInterchange " + tag + " " + controlNumber, fullSegment);
    }

    public void fireSegment(String tag, String name, String elements, String fullSegment) {
        // The name argument is not kept; only the tag and the element text are recorded.
        add("Segment " + tag + " " + elements, fullSegment);
    }
}
