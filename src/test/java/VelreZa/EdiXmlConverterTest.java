/*
 * Checks conversion of X12 and EDIFACT to XML through config("ConvertToXML=…"). It reads that XML
 * back with syntax 2 into the same events. It also covers repeats, composites, a changed
 * Delimiters attribute, partial input and an unknown type attribute.
 */
package VelreZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class EdiXmlConverterTest {

    /**
     * With a null listener the parser only returns the converted XML string.
     */
    static String convert(int syntax, String edi) {
        EdiParser parser = new EdiParser(null, null);
        parser.selectSyntax(syntax);
        return parser.config("ConvertToXML=" + edi);
    }

    /**
     * The one-slot array hands the parser back to the caller for XPath queries after the parse.
     */
    static Recorder readXml(String xml, EdiParser[] parser) {
        Recorder recorder = new Recorder();
        parser[0] = new EdiParser(recorder, null);
        parser[0].config("PreserveWhitespace=true");
        parser[0].selectSyntax(2);
        parser[0].setInputString(xml);
        parser[0].parse();
        return recorder;
    }

    @Test
    void convertsX12ToXml() {
        String xml = convert(0, Recorder.X12);
        // The delimiters come out entity-escaped in the attribute, so the component separator '>'
        // appears as &gt;.
        assertTrue(xml.startsWith("<Interchange Delimiters=\"&gt;*.  ~\""), xml);
        assertTrue(Pattern.compile("<Meta>\r\n<ISA01[^>]*>00</ISA01>\r\n").matcher(xml).find(), xml);
        assertTrue(Pattern.compile("<ISA16[^>]*>&gt;</ISA16>\r\n</Meta>\r\n<FunctionalGroup>\r\n<Meta>\r\n").matcher(xml).find(), xml);
        // No schema is loaded, so the transaction element is named TX-NoSchema.
        assertTrue(xml.contains("</Meta>\r\n<TransactionSet>\r\n<TX-NoSchema type=\"TransactionSet\">\r\n<Meta>\r\n<ST01>850</ST01>"), xml);
        // The empty BEG04 field is written as a self-closing element.
        assertTrue(xml.contains("<BEG type=\"Segment\">\r\n<BEG01>00</BEG01>\r\n<BEG02>SA</BEG02>\r\n<BEG03>PO123</BEG03>\r\n<BEG04/>"), xml);
        assertTrue(xml.endsWith("</TX-NoSchema>\r\n</TransactionSet>\r\n</FunctionalGroup>\r\n</Interchange>\r\n"), xml);
        // Splitting on a token that does not end the string gives one more piece than there are
        // occurrences. The two transactions give 3 pieces, so the count is 2.
        assertEquals(2, xml.split("<TransactionSet>").length - 1);
        assertEquals(2, xml.split("</TransactionSet>").length - 1);
    }

    @Test
    void convertsEdifactCompositesToXml() {
        String xml = convert(1, EdiSyntaxV3Test.EDIFACT);
        assertTrue(xml.startsWith("<Interchange Delimiters=\":+.? &apos;\""), xml);
        assertTrue(xml.contains("<DTM01 type=\"Composite\">\r\n<DTM01.1>137</DTM01.1>\r\n<DTM01.2>20210101</DTM01.2>\r\n"
                + "<DTM01.3>102</DTM01.3>\r\n</DTM01>"), xml);
        // The released plus appears as a plain '+' in the XML value.
        assertTrue(xml.contains("<BGM02>PO123+1</BGM02>"), xml);
    }

    @Test
    void readsTheXmlItWritesBackIntoTheSameEvents() {
        EdiParser[] parser = new EdiParser[1];
        // A leading XML declaration and comment do not change the events read.
        Recorder x12 = readXml("<?xml version=\"1.0\"?>\n<!-- an order -->\n" + convert(0, Recorder.X12), parser);
        assertEquals(X12ParserTest.EVENTS, x12.events);
        assertEquals(List.of(), x12.warnings);
        parser[0].setXPath("/Interchange/FunctionalGroup/TransactionSet[2]/BEG");
        assertEquals("PO124", ((Attribute) parser[0].getSelectedAttributes().get(2)).getValue());

        Recorder edifact = readXml(convert(1, EdiSyntaxV3Test.EDIFACT), parser);
        // Reading the XML back loses only the release character, because the XML holds plain
        // values.
        assertEquals(EdiSyntaxV3Test.EVENTS.toString().replace("PO123?+1", "PO123+1"), edifact.events.toString());
    }

    @Test
    void readsRepeatsCompositesAndTheDelimitersAttribute() {
        // The fifth UNA position becomes '*', so the repeated BGM03 joins as 9*8. repeat="false"
        // keeps the second BGM04 as its own element. DTM01 loses its type attribute yet is still
        // read as a composite.
        String xml = convert(1, EdiSyntaxV3Test.EDIFACT).replace(":+.? &apos;", ":+.?*&apos;")
                .replace("<BGM03>9</BGM03>", "<BGM03>9</BGM03><BGM03>8</BGM03><BGM04>x</BGM04><BGM04 repeat=\"false\">y</BGM04>")
                .replace("<DTM01 type=\"Composite\">", "<DTM01>");
        EdiParser[] parser = new EdiParser[1];
        Recorder recorder = readXml(xml, parser);
        assertTrue(recorder.events.contains("Segment BGM 220+PO123+1+9*8+x+y"), recorder.events.toString());
        parser[0].setXPath("/Interchange/TransactionSet/BGM");
        List<Element> elements = parser[0].getSelectedAttributes();
        // The five elements are 220, PO123+1, 9*8, x and y. The third has two repeats, and its
        // value is the first, 9.
        assertEquals(5, elements.size());
        assertEquals(2, elements.get(2).getRepeatCount());
        assertEquals("9", elements.get(2).getValue());
        parser[0].setXPath("../DTM");
        assertEquals("20210101", ((Element) parser[0].getSelectedAttributes().get(0)).getComponent(1).getValue());
    }

    @Test
    void aBufferThatHoldsNoWholeUnitWaitsForMoreText() {
        for (String data : new String[] {"<Interchange>", "  <"}) {
            boolean[] handled = new boolean[1];
            // An opening tag with no content, or a bare '<', is no whole unit. The result is null
            // and handled stays false.
            assertNull(new EdiXmlConverter().parseSegment(data, handled, new String[1]), data);
            assertFalse(handled[0], data);
        }
    }

    @Test
    void anElementOfAnUnknownTypeStopsTheParse() {
        // Only TransactionSet, Loop and Segment are accepted, so Bogus raises an EdiException.
        String xml = convert(0, Recorder.X12).replace("<N1 type=\"Segment\">", "<N1 type=\"Bogus\">");
        EdiException error = assertThrows(EdiException.class, () -> readXml(xml, new EdiParser[1]));
        assertEquals("Invalid type value (Bogus), it must be TransactionSet, Loop, or Segment.", error.getMessage());
    }
}
