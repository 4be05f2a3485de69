/*
 * Runs the parser from the command line and prints what it reports: the listener callbacks each
 * print one line per event, and the built tree is printed as XML once parsing ends. main creates
 * an EdiParser with this class as its listener, chooses the syntax from the optional second
 * argument (0 when it is absent), names the input file, and parses. The event lines therefore come
 * out in the order the parser raises them, and the XML follows them.
 */
import VelreZa.EdiListener;
import VelreZa.EdiParser;

/**
 * Parses an EDI file and prints each event on a line, then the tree as XML.
 * Run after "mvn -B verify": java -cp target/classes examples/ParseEdi.java <file> [syntax]
 * Syntax: 0 X12 (default), 1 EDIFACT, 2 XML-form EDI, 3 TRADACOMS, 4 fixed records, 5 HL7.
 */
public class ParseEdi implements EdiListener {

    public static void main(String[] args) {
        // Without a file argument it prints the usage line and exits with status 2, before any
        // parser is built.
        if (args.length < 1) {
            System.err.println("usage: java -cp target/classes examples/ParseEdi.java <file> [syntax]");
            System.exit(2);
        }
        // Every fire* method below receives its calls from this parser; the second constructor
        // argument is left null.
        EdiParser parser = new EdiParser(new ParseEdi(), null);
        // A non-numeric syntax argument makes Integer.parseInt throw NumberFormatException. A
        // number outside 1 to 5 falls back to X12 in selectSyntax, so for example "9" parses as
        // X12.
        parser.selectSyntax(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        parser.setInputFileName(args[0]);
        parser.parse();
        // getXml is read only after parse returns, so it holds the tree of the whole file.
        System.out.println(parser.getXml());
    }

    public void fireError(int code, String description) {
        System.out.println("Error " + code + ": " + description);
    }

    public void fireWarning(int code, String message, int segmentNumber, String segmentTag, String errorCode,
            String segmentErrorCode, String elementErrorCode, int elementPosition) {
        // Only the code, segment number, tag and message are printed; the error-code fields and
        // the element position are ignored.
        System.out.println("Warning " + code + " at segment " + segmentNumber + " (" + segmentTag + "): " + message);
    }

    public void fireResolveSchema(String transactionCode, String standardVersion) {
        System.out.println("ResolveSchema " + transactionCode + " " + standardVersion);
    }

    public void fireStartInterchange(String tag, String controlNumber, String fullSegment) {
        System.out.println("StartInterchange " + tag + " " + controlNumber);
    }

    public void fireStartFunctionalGroup(String tag, String controlNumber, String fullSegment) {
        System.out.println("StartFunctionalGroup " + tag + " " + controlNumber);
    }

    public void fireStartTransaction(String tag, String controlNumber, String code, String fullSegment) {
        System.out.println("StartTransaction " + tag + " " + controlNumber + " " + code);
    }

    public void fireStartLoop(String name) {
        System.out.println("StartLoop " + name);
    }

    public void fireEndLoop() {
        System.out.println("EndLoop");
    }

    public void fireEndTransaction(String tag, String controlNumber, int count, String fullSegment) {
        System.out.println("EndTransaction " + tag + " " + controlNumber + " " + count);
    }

    public void fireEndFunctionalGroup(String tag, String controlNumber, int count, String fullSegment) {
        System.out.println("EndFunctionalGroup " + tag + " " + controlNumber + " " + count);
    }

    public void fireEndInterchange(String tag, String controlNumber, String fullSegment) {
        System.out.println("EndInterchange " + tag + " " + controlNumber);
    }

    public void fireSegment(String tag, String name, String elements, String fullSegment) {
        // The name and the full segment text are not printed, only the tag and the element text as
        // the parser hands them over.
        System.out.println("Segment " + tag + " " + elements);
    }
}
