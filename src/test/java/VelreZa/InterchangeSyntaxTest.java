/*
 * Checks syntax 4 reading of fixed 128-character records from a file. Without a schema, each
 * record becomes one Segment inside synthesized IXS/TXS envelopes. With a schema, records split
 * into fields and a message ends after its last defined record.
 */
package VelreZa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InterchangeSyntaxTest {
    /**
     * In the first record, 511 is the tag and 01 the version. It is followed by 23 X characters
     * and then 00850, which becomes the transaction control number.
     */
    static final String RECORDS = record("51101" + "X".repeat(23) + "00850REST") + "\n" + record("51201LINE1") + "\n"
            + record("51201LINE2") + "\n" + record("51901TRAILER") + "\n";
    /**
     * The field lengths of every segment add up to 128, for example 3+2+5+118 for 512, matching
     * the record width.
     */
    static final String SCHEMA = "<ts name=\"Order\" docType=\"511\" version=\"01\">"
            + "<seg name=\"511\"><sde name=\"RecType\" type=\"3\" maxLen=\"3\"/><sde name=\"Ver\" type=\"3\" maxLen=\"2\"/>"
            + "<sde name=\"Rest\" type=\"3\" maxLen=\"123\"/></seg>"
            + "<seg name=\"512\" maxOccurs=\"9\"><sde name=\"RecType\" type=\"3\" maxLen=\"3\"/><sde name=\"Ver\" type=\"3\" maxLen=\"2\"/>"
            + "<sde name=\"Item\" type=\"3\" maxLen=\"5\"/><sde name=\"Rest\" type=\"3\" maxLen=\"118\"/></seg>"
            + "<seg name=\"519\" minOccurs=\"0\"><sde name=\"RecType\" type=\"3\" maxLen=\"3\"/><sde name=\"Rest\" type=\"3\" maxLen=\"125\"/></seg>"
            + "</ts>";

    @TempDir
    Path dir;

    static String record(String text) {
        // %-128s pads the text on the right with spaces to 128 characters.
        return String.format("%-128s", text);
    }

    void read(EdiParser parser, String records) throws Exception {
        Path file = dir.resolve("records.txt");
        Files.writeString(file, records);
        parser.selectSyntax(4);
        parser.setInputFileName(file.toString());
        parser.parse();
    }

    @Test
    void synthesizesTheEnvelopeAroundTheRecords() throws Exception {
        Recorder recorder = new Recorder();
        EdiParser parser = new EdiParser(recorder, null);
        read(parser, RECORDS);
        // Without a schema, each Segment event carries its full padded record. TXE's control
        // number is empty and its count is 0.
        assertEquals(List.of("StartInterchange IXS ", "ResolveSchema 511 01", "StartTransaction TXS 00850 511",
                "Segment 511 " + record("51101" + "X".repeat(23) + "00850REST"), "Segment 512 " + record("51201LINE1"),
                "Segment 512 " + record("51201LINE2"), "Segment 519 " + record("51901TRAILER"), "EndTransaction TXE  0",
                "EndInterchange IXE "), recorder.events);
        parser.verifyComplete();
    }

    @Test
    void aSchemaSplitsTheRecordsAndEndsTheMessageAtItsLastRecord() throws Exception {
        Path schema = dir.resolve("511.xml");
        Files.writeString(schema, SCHEMA);
        Recorder recorder = new Recorder();
        EdiParser parser = new EdiParser(recorder, null);
        parser.loadSchema(schema.toString());
        read(parser, RECORDS + RECORDS);
        assertEquals(List.of(), recorder.warnings);
        assertEquals(2, recorder.events.stream().filter(e -> e.startsWith("EndTransaction TXE")).count());
        // The first TXE appears at position 6, before any event from the second copy of the
        // records.
        assertEquals(6, recorder.events.indexOf("EndTransaction TXE  0"));

        // The third segment of the second message is the 512 record holding LINE2.
        parser.setXPath("/Interchange/TransactionSet[2]/[3]");
        List<Attribute> fields = parser.getSelectedAttributes();
        assertEquals(4, fields.size());
        assertEquals("512", fields.get(0).getValue());
        assertEquals("01", fields.get(1).getValue());
        assertEquals("LINE2", fields.get(2).getValue());
        // Rest has 118 characters because 128 minus the 3, 2 and 5 of the earlier fields leaves
        // 118.
        assertEquals(118, fields.get(3).getValue().length());
    }
}
