/*
 * Checks syntax 1 reading of EDIFACT: events, composites and release characters. It covers
 * delimiters taken from UNA or left at their defaults, and group events along with count and
 * control-number warnings.
 */
package VelreZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class EdiSyntaxV3Test {
    /**
     * The UNA string sets ':' as the component separator, '+' as the element separator, '.' as the
     * decimal mark, '?' as the release character and '\'' as the terminator. BGM carries a
     * released plus.
     */
    static final String EDIFACT = "UNA:+.? '\nUNB+UNOA:3+SENDER+RECEIVER+210101:1200+REF001'\nUNH+1+ORDERS:D:96A:UN'\n"
            + "BGM+220+PO123?+1+9'\nDTM+137:20210101:102'\nUNT+4+1'\nUNZ+1+REF001'\n";
    /**
     * The Segment event text keeps the release character, for example PO123?+1, while the parsed
     * element value drops it.
     */
    static final List<String> EVENTS = List.of("StartInterchange UNB REF001", "ResolveSchema ORDERS D96A",
            "StartTransaction UNH 1 ORDERS", "Segment BGM 220+PO123?+1+9", "Segment DTM 137:20210101:102",
            "EndTransaction UNT 1 4", "EndInterchange UNZ REF001");

    @Test
    void readsTheInterchangeWithItsReleaseCharacterAndComposites() {
        Recorder recorder = new Recorder();
        EdiParser parser = Recorder.parse(recorder, 1, EDIFACT);
        assertEquals(EVENTS, recorder.events);
        assertEquals(List.of(), recorder.warnings);
        parser.setXPath("/Interchange/TransactionSet/BGM");
        assertEquals("PO123+1", ((Attribute) parser.getSelectedAttributes().get(1)).getValue());
        // The path is relative, resolved from the BGM selected above.
        parser.setXPath("../DTM");
        Element dtm = (Element) parser.getSelectedAttributes().get(0);
        assertEquals(3, dtm.getComponentCount());
        assertEquals("137", dtm.getComponent(0).getValue());
        assertEquals("20210101", dtm.getComponent(1).getValue());
        assertEquals("102", dtm.getComponent(2).getValue());
        assertEquals("ORDERS", parser.getSelectedText());

        Recorder released = new Recorder();
        // The released apostrophe does not end UNB, so the events stay identical.
        EdiParser sender = Recorder.parse(released, 1, EDIFACT.replace("SENDER", "SEN?'DER"));
        assertEquals(EVENTS, released.events);
        sender.setXPath("/Interchange");
        assertEquals("SEN'DER", ((Attribute) sender.getSelectedAttributes().get(1)).getValue());
    }

    @Test
    void readsTheSameWithoutUnaAndWithOtherDelimiters() {
        Recorder recorder = new Recorder();
        // The first ten characters are the UNA line. The first interchange uses '*' and '"' as
        // declared by its own UNA; the second, with no UNA, is read with '+' and '\''.
        Recorder.parse(recorder, 1, "UNA:*.? \"" + EDIFACT.substring(10).replace('+', '*').replace('\'', '"') + EDIFACT.substring(10));
        assertEquals(EVENTS.toString().replace('+', '*'), recorder.events.subList(0, EVENTS.size()).toString());
        assertEquals(EVENTS, recorder.events.subList(EVENTS.size(), recorder.events.size()));
    }

    @Test
    void readsGroupsAndWarnsOfWrongCountsAndControlNumbers() {
        Recorder recorder = new Recorder();
        // Inserting UNG leaves the message at four segments (UNH, BGM, DTM, UNT), so UNT+5 is
        // wrong. UNZ's REF002 does not match UNB's REF001.
        Recorder.parse(recorder, 1, EDIFACT.replace("UNH", "UNG+ORDERS+S+R+210101:1200+G1+UN+D:96A'\nUNH")
                .replace("UNT+4+1'", "UNT+5+1'\nUNE+1+G1'").replace("UNZ+1+REF001", "UNZ+1+REF002"));
        assertEquals("StartFunctionalGroup UNG G1", recorder.events.get(1));
        assertTrue(recorder.events.contains("EndFunctionalGroup UNE G1 1"));
        assertEquals(List.of("1 UNT UNT01 has an invalid total count number. Actual count was 4",
                "4 UNZ UNZ02 has an invalid control number. Expected value was: REF001"), recorder.warnings);
    }
}
