/*
 * Checks that syntax 3 reads a TRADACOMS transmission into envelope and segment events, and that
 * XPath selects fields by element and component. It also checks that a wrong trailer count warns
 * while released characters keep their literal value.
 */
package VelreZa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class BatchSyntaxTest {
    /**
     * MHD opens the message and MTR closes it with count 3, which counts MHD, TYP and MTR.
     */
    static final String TRADACOMS = "STX=ANA:1+5000000000000:SENDER+5010000000000:RECEIVER+210101:120000+REF001'\n"
            + "MHD=1+ORDHDR:9'\nTYP=0430+NEW-ORDERS'\nMTR=3'\nEND=1'\n";

    @Test
    void readsTheTransmissionShapedByTheStxLayout() {
        Recorder recorder = new Recorder();
        EdiParser parser = Recorder.parse(recorder, 3, TRADACOMS);
        // STX and END carry no control number here, so their events end in a space. MTR's empty
        // control number gives a double space.
        assertEquals(List.of("StartInterchange STX ", "ResolveSchema ORDHDR 9", "StartTransaction MHD 1 ORDHDR",
                "Segment TYP 0430+NEW-ORDERS", "EndTransaction MTR  3", "EndInterchange END "), recorder.events);
        assertEquals(List.of(), recorder.warnings);

        parser.setXPath("/Interchange/TransactionSet/TYP");
        assertEquals("0430", ((Attribute) parser.getSelectedAttributes().get(0)).getValue());
        assertEquals("NEW-ORDERS", ((Attribute) parser.getSelectedAttributes().get(1)).getValue());
        parser.setXPath("/Interchange");
        List<Element> stx = parser.getSelectedAttributes();
        // STX holds five elements split on '+'. The first, ANA:1, is a composite whose components
        // are split on ':'.
        assertEquals(5, stx.size());
        assertEquals("STX1", stx.get(0).getName());
        assertEquals("ANA", stx.get(0).getComponent(0).getValue());
        assertEquals("1", stx.get(0).getComponent(1).getValue());
        assertEquals("SENDER", stx.get(1).getComponent(1).getValue());
        assertEquals("STX5", stx.get(4).getName());
        assertEquals("REF001", stx.get(4).getValue());
    }

    @Test
    void warnsOfAWrongCountAndKeepsReleasedCharacters() {
        Recorder recorder = new Recorder();
        // '?' releases the following apostrophe or plus. MTR=4 no longer matches the three
        // segments actually read.
        EdiParser parser = Recorder.parse(recorder, 3, TRADACOMS.replace("NEW-ORDERS", "NEW?'OR?+DERS").replace("MTR=3", "MTR=4")
                .replace(":SENDER", ":SEN?'DER"));
        // The warning line reads code, segment tag, then message, as Recorder formats it.
        assertEquals(List.of("1 MTR MTR01 has an invalid total count number. Actual count was 3"), recorder.warnings);
        assertEquals("StartInterchange STX ", recorder.events.get(0));
        assertEquals("ResolveSchema ORDHDR 9", recorder.events.get(1));
        parser.setXPath("/Interchange");
        assertEquals("SEN'DER", ((Element) parser.getSelectedAttributes().get(1)).getComponent(1).getValue());
        parser.setXPath("/Interchange/TransactionSet/TYP");
        assertEquals("NEW'OR+DERS", ((Attribute) parser.getSelectedAttributes().get(1)).getValue());
    }
}
