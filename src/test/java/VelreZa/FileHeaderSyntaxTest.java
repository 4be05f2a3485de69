/*
 * Checks syntax 5 reading of HL7 from a byte stream. A message ends where the next MSH starts or
 * where the input ends. FHS/FTS and MSE events are synthesized when absent, while explicit FHS and
 * BHS headers produce interchange and group events.
 */
package VelreZa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class FileHeaderSyntaxTest {
    /**
     * The segments are separated by CR. The last PID has no trailing CR, so the end of input must
     * close the second message.
     */
    static final String HL7 = "MSH|^~\\&|SENDAPP|SENDFAC|RECAPP|RECFAC|20210101120000||ADT^A01|MSG00001|P|2.5\r"
            + "EVN|A01|20210101120000\rPID|1||12345^^^HOSP||DOE^JOHN\r"
            + "MSH|^~\\&|SENDAPP|SENDFAC|RECAPP|RECFAC|20210101120500||ADT^A08|MSG00002|P|2.5\r"
            + "PID|1||12345^^^HOSP||DOE^JANE";

    static Recorder read(EdiParser[] parser, String text) {
        Recorder recorder = new Recorder();
        parser[0] = new EdiParser(recorder, null);
        parser[0].selectSyntax(5);
        parser[0].setInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        parser[0].parse();
        return recorder;
    }

    @Test
    void readsMessagesThatEndWhenTheNextStartsOrTheInputEnds() {
        EdiParser[] parser = new EdiParser[1];
        Recorder recorder = read(parser, HL7);
        // MSE counts 3 for MSH, EVN and PID, then 2 for the second message. ADT and 2.5 come from
        // each MSH's message type and version fields.
        assertEquals(List.of("StartInterchange FHS ", "ResolveSchema ADT 2.5", "StartTransaction MSH MSG00001 ADT",
                "Segment EVN A01|20210101120000", "Segment PID 1||12345^^^HOSP||DOE^JOHN", "EndTransaction MSE  3",
                "ResolveSchema ADT 2.5", "StartTransaction MSH MSG00002 ADT", "Segment PID 1||12345^^^HOSP||DOE^JANE",
                "EndTransaction MSE  2", "EndInterchange FTS "), recorder.events);
        assertEquals(List.of(), recorder.warnings);
        parser[0].verifyComplete();

        parser[0].setXPath("/Interchange/TransactionSet[1]");
        // In source this is Java-escaped; the value is ^~\& with one backslash.
        assertEquals("^~\\&", ((Attribute) parser[0].getSelectedAttributes().get(0)).getValue());
        parser[0].setXPath("PID");
        // The PID fields are 1, empty, 12345^^^HOSP, empty and DOE^JOHN, so the name is at index
        // 4.
        Element name = (Element) parser[0].getSelectedAttributes().get(4);
        assertEquals("DOE", name.getComponent(0).getValue());
        assertEquals("JOHN", name.getComponent(1).getValue());
    }

    @Test
    void takesTheSeparatorFromEachHeader() {
        EdiParser[] parser = new EdiParser[1];
        // Every '|' becomes '#', and the events match once translated, so the separator is read
        // from each header.
        Recorder recorder = read(parser, HL7.replace('|', '#'));
        assertEquals(read(parser, HL7).events.toString().replace('|', '#'), recorder.events.toString());
    }

    @Test
    void batchAndFileHeadersGiveInterchangeAndGroupEvents() {
        EdiParser[] parser = new EdiParser[1];
        // The indexOf call from 5 finds the second MSH, keeping a single message between BHS and
        // BTS|2.
        Recorder recorder = read(parser, "FHS|^~\\&|A|B|C|D|20210101||||F1\rBHS|^~\\&|A|B|C|D|20210101||||B1\r"
                + HL7.substring(0, HL7.indexOf("MSH", 5)) + "BTS|2\rFTS|1\r");
        assertEquals(List.of("StartInterchange FHS F1", "StartFunctionalGroup BHS B1", "ResolveSchema ADT 2.5",
                "StartTransaction MSH MSG00001 ADT", "Segment EVN A01|20210101120000", "Segment PID 1||12345^^^HOSP||DOE^JOHN",
                "EndTransaction MSE  3", "EndFunctionalGroup BTS  2", "EndInterchange FTS "), recorder.events);
        // BTS claims 2 messages but the batch holds 1, so a warning is raised with code 2.
        assertEquals(List.of("2 BTS BTS01 has an invalid total count number. Actual count was 1"), recorder.warnings);
        parser[0].verifyComplete();
    }
}
