/*
 * Runs EdiParser over Recorder.X12, one interchange whose one functional group holds two 850
 * transactions, and compares the Recorder's events, raw segments and warnings with fixed lists.
 * parseFrom feeds the same text as a string, a file in the temporary directory or an ASCII stream,
 * so every source must give identical events. Other tests cover the node tree built by parse (path
 * selection, XML output, completeness checks), the config settings, and encoding and delimiter
 * changes made during a parse.
 */
package VelreZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X12ParserTest {
    /**
     * Each event is its name followed by the values passed to the callback. EndTransaction ends
     * with the SE counts 5 and 3, and EndFunctionalGroup with a GE count of 2 transactions. With
     * no schema loaded, a ResolveSchema precedes each StartTransaction.
     */
    static final List<String> EVENTS = List.of("StartInterchange ISA 000000001", "StartFunctionalGroup GS 1",
            "ResolveSchema 850 004010", "StartTransaction ST 0001 850", "Segment BEG 00*SA*PO123**20210101",
            "Segment N1 BY*ACME", "Segment PO1 1*10*EA*9.95**VP*ABC", "EndTransaction SE 0001 5",
            "ResolveSchema 850 004010", "StartTransaction ST 0002 850", "Segment BEG 00*SA*PO124**20210102",
            "EndTransaction SE 0002 3", "EndFunctionalGroup GE 1 2", "EndInterchange IEA 000000001");

    @TempDir
    Path dir;

    // reads the text from a string (source 0), a file (1) or a stream (2)
    EdiParser parseFrom(int source, String text, Recorder recorder) throws Exception {
        EdiParser parser = new EdiParser(recorder, null);
        if (source == 0) {
            parser.setInputString(text);
        } else if (source == 1) {
            // Files.writeString returns the path it wrote, so the name goes straight to
            // setInputFileName.
            parser.setInputFileName(Files.writeString(dir.resolve("in.x12"), text).toString());
        } else {
            parser.setInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        }
        parser.parse();
        return parser;
    }

    @Test
    void readsEveryEventFromAStringAFileAndAStream() throws Exception {
        for (int source = 0; source < 3; source++) {
            Recorder recorder = new Recorder();
            EdiParser parser = parseFrom(source, Recorder.X12, recorder);
            assertEquals(EVENTS, recorder.events);
            // Each raw entry is a segment's full text including its ~ terminator but not the
            // newline after it, which is what splitting X12 on newlines gives.
            assertEquals(Arrays.asList(Recorder.X12.split("\n")), recorder.raw);
            assertEquals(List.of(), recorder.warnings);
            // Passes only because every envelope was closed; verifyCompleteNamesWhatIsLeftOpen
            // shows the failures.
            parser.verifyComplete();
        }
    }

    @Test
    void readsSegmentsEndedByLineBreaksWhenTheIsaHasNoTerminator() throws Exception {
        EdiParser withTerminator = Recorder.parse(new Recorder(), 0, Recorder.X12);
        for (String lineBreak : new String[] {"\n", "\r\n"}) {
            for (int source = 0; source < 3; source++) {
                Recorder recorder = new Recorder();
                // Replacing "~\n" removes every terminator, including the ISA's last character, so
                // the line break, in LF or CRLF form, is the only segment end.
                EdiParser parser = parseFrom(source, Recorder.X12.replace("~\n", lineBreak), recorder);
                assertEquals(EVENTS, recorder.events);
                // Raw segments then have no terminator and, for CRLF, no CR either. The XML tree
                // must equal the one built from the ~-terminated text.
                assertEquals(Arrays.asList(Recorder.X12.replace("~", "").split("\n")), recorder.raw);
                assertEquals(List.of(), recorder.warnings);
                assertEquals(withTerminator.getXml(), parser.getXml());
                parser.verifyComplete();
            }
        }
    }

    @Test
    void warnsOfWrongCountsControlNumbersAndDates() {
        Recorder recorder = new Recorder();
        // Puts four faults in one input: SE says 4 where 5 segments are counted, GE says 3 for 2
        // transactions, IEA carries 000000009 against the ISA's 000000001, and the ISA date 2101AB
        // is not numeric.
        Recorder.parse(recorder, 0, Recorder.X12.replace("SE*5*0001", "SE*4*0001").replace("IEA*1*000000001", "IEA*1*000000009")
                .replace("GE*2*1", "GE*3*1").replace("*210101*1200*", "*2101AB*1200*"));
        // Warnings do not stop the parse, and the last event still carries the control number as
        // read.
        assertEquals("EndInterchange IEA 000000009", recorder.events.get(recorder.events.size() - 1));
        assertTrue(recorder.warnings.contains("12 ISA ISA09 contains invalid date."), recorder.warnings.toString());
        assertTrue(recorder.warnings.contains("1 SE SE01 has an invalid total count number. Actual count was 5"));
        assertTrue(recorder.warnings.contains("2 GE GE01 has an invalid total count number. Actual count was 2"));
        assertTrue(recorder.warnings.contains("4 IEA IEA02 has an invalid control number. Expected value was: 000000001"));
    }

    @Test
    void checksEnvelopeValuesAgainstTheirDefinitions() {
        Recorder recorder = new Recorder();
        // GS01 is emptied (code 10), GS04 20210230 is 30 February, GS05 2561 has hour 25 and
        // minute 61, and GS07 XXX is too long.
        Recorder.parse(recorder, 0, Recorder.X12.replace("GS*PO*SENDER*RECEIVER*20210101*1200*1*X*", "GS**SENDER*RECEIVER*20210230*2561*1*XXX*"));
        assertEquals(List.of("10 GS GS01 is missing.", "12 GS GS04 contains an invalid date.", "12 GS GS05 contains an invalid time.",
                "11 GS GS07 is too long."), recorder.warnings);
        Recorder numbers = new Recorder();
        // GS06 and GE02 both become 1A. They still match each other, so only the two numeric
        // checks warn.
        Recorder.parse(numbers, 0, Recorder.X12.replace("GE*2*1", "GE*2*1A").replace("*1*X*", "*1A*X*"));
        assertEquals(List.of("11 GS GS06 must be numeric.", "11 GE GE02 must be numeric."), numbers.warnings);
    }

    @Test
    void selectsNodesOfTheTreeByPath() {
        EdiParser parser = Recorder.parse(new Recorder(), 0, Recorder.X12);
        assertEquals(0, parser.getVersion());
        parser.setXPath("/Interchange/FunctionalGroup/TransactionSet[2]/BEG");
        assertEquals("BEG", parser.getSelectedValue());
        assertEquals("BEG", parser.getSelectedName());
        assertEquals("850", parser.getSelectedText());
        assertEquals(7, parser.getSelectedType());
        Vector attributes = parser.getSelectedAttributes();
        // Attributes are named by tag plus a two-digit position. The empty BEG04 between ** stays
        // as an empty string, so later positions do not shift.
        String[] values = {"00", "SA", "PO124", "", "20210102"};
        assertEquals(values.length, attributes.size());
        for (int i = 0; i < values.length; i++) {
            assertEquals("BEG0" + (i + 1), ((Attribute) attributes.get(i)).getName());
            assertEquals(values[i], ((Attribute) attributes.get(i)).getValue());
        }

        // .. goes up to the transaction set, whose value is its ST tag and whose type is 3. The
        // bare [1] then picks its first child, BEG.
        parser.setXPath("..");
        assertEquals("ST", parser.getSelectedValue());
        assertEquals(3, parser.getSelectedType());
        parser.setXPath("[1]");
        assertEquals("BEG", parser.getSelectedValue());
        parser.config("ResolveXPathOnSet=true");
        parser.setXPath("/Interchange/FunctionalGroup/TransactionSet[1]/N1");
        // With ResolveXPathOnSet on, getCurrentXPath gives every step with an index, filling in
        // [1] where the path left it out.
        assertEquals("/Interchange[1]/FunctionalGroup[1]/TransactionSet[1]/N1[1]", parser.getCurrentXPath());

        // Code 1012 is expected for a path that selects nothing, and the earlier selection, N1,
        // must survive the failed call.
        EdiException error = assertThrows(EdiException.class, () -> parser.setXPath("/Interchange/Nothing"));
        assertEquals(1012, error.getCode());
        assertEquals("N1", parser.getSelectedValue());
        assertTrue(parser.hasPath("/Interchange/FunctionalGroup/TransactionSet[2]"));
        assertFalse(parser.hasPath("/Interchange/FunctionalGroup/TransactionSet[3]"));
        assertTrue(parser.isSelectable("/Interchange/FunctionalGroup"));
        // Paths must start at the root Interchange; /FunctionalGroup skips it.
        assertFalse(parser.isSelectable("/FunctionalGroup"));
        assertEquals("true", parser.config("HasXPath=/Interchange/FunctionalGroup"));

        // The XML indents two spaces per level and writes each segment as its tag plus positional
        // attributes. A segment with no children closes with />, and lines end in CRLF. PrintXML
        // returns the same text.
        String xml = parser.getXml();
        assertTrue(xml.contains("    <TransactionSet tag=\"ST\" ST01=\"850\" ST02=\"0002\">\r\n"
                + "      <BEG tag=\"BEG\" BEG01=\"00\" BEG02=\"SA\" BEG03=\"PO124\" BEG04=\"\" BEG05=\"20210102\"/>\r\n"), xml);
        assertEquals(xml, parser.config("PrintXML"));

        // Swapping ACME for A&B <"C"> checks that &, <, " and > are escaped inside attribute
        // values.
        EdiParser marks = Recorder.parse(new Recorder(), 0, Recorder.X12.replace("ACME", "A&B <\"C\">"));
        assertTrue(marks.getXml().contains("<N1 tag=\"N1\" N101=\"BY\" N102=\"A&amp;B &lt;&quot;C&quot;&gt;\"/>"), marks.getXml());
    }

    @Test
    void withoutATreeTheSelectedTypeIsTheCurrentSegments() {
        List<Integer> types = new Vector<>();
        EdiParser[] parser = new EdiParser[1];
        // The overrides skip super, so nothing is recorded. They only read the selected type while
        // the end events are running.
        Recorder recorder = new Recorder() {
            @Override
            public void fireEndTransaction(String tag, String controlNumber, int count, String fullSegment) {
                types.add(parser[0].getSelectedType());
            }

            @Override
            public void fireEndInterchange(String tag, String controlNumber, String fullSegment) {
                types.add(parser[0].getSelectedType());
            }
        };
        parser[0] = new EdiParser(recorder, null);
        parser[0].setVersion(3);
        parser[0].setInputString(Recorder.X12);
        parser[0].parse();
        // Expects 11 at each of the two SE segments and 5 at IEA when setVersion(3) is in force.
        assertEquals(List.of(11, 11, 5), types);
    }

    @Test
    void verifyCompleteNamesWhatIsLeftOpen() {
        // indexOf("SE*3") finds the second transaction's SE, so head leaves transaction 0002 open
        // (1015). Appending SE*3*00 with no terminator gives 1014 instead.
        String head = Recorder.X12.substring(0, Recorder.X12.indexOf("SE*3"));
        EdiParser open = Recorder.parse(new Recorder(), 0, head);
        assertEquals(1015, assertThrows(EdiException.class, open::verifyComplete).getCode());
        EdiParser cut = Recorder.parse(new Recorder(), 0, head + "SE*3*00");
        assertEquals(1014, assertThrows(EdiException.class, cut::verifyComplete).getCode());
    }

    @Test
    void everySettingAnswersAndUnknownNamesThrow() {
        // A parser without a Recorder can still be configured and, in later tests, parse.
        EdiParser parser = new EdiParser(null, null);
        String[] names = {"Encoding", "CrossFieldValidationEnabled", "ResolveXPathOnSet", "ElementDelimiter", "SegmentDelimiter",
            "ComponentDelimiter", "ReleaseChar", "ConvertToXML", "AllowShortISA", "AllowTrailingSeparator", "UseSchemaId",
            "PreserveWhitespace", "PrintXML"};
        // The defaults are ASCII, * for elements, ~ for segments, > for components and a NUL
        // release char. ConvertToXML and PrintXML answer with empty text when nothing has been
        // parsed.
        String[] answers = {"ASCII", "false", "false", "*", "~", ">", "\0", "", "false", "false", "false", "false", ""};
        for (int i = 0; i < names.length; i++) {
            assertEquals(answers[i], parser.config(names[i]), names[i]);
        }
        String[] settings = {"CrossFieldValidationEnabled", "ResolveXPathOnSet", "AllowShortISA", "AllowTrailingSeparator",
            "UseSchemaId", "PreserveWhitespace"};
        for (String name : settings) {
            parser.config(name + "=true");
            // Reading a setting back ignores the case of its name.
            assertEquals("true", parser.config(name.toLowerCase()), name);
        }
        parser.config("Encoding=UTF-8");
        assertEquals("UTF-8", parser.config("Encoding"));
        assertThrows(EdiException.class, () -> parser.config("NoSuchSetting"));
    }

    @Test
    void theEncodingDecodesFilesAndStreams() {
        // É becomes two UTF-8 bytes. Decoding as ASCII must not give É back, while decoding as
        // UTF-8 must.
        byte[] bytes = Recorder.X12.replace("ACME", "ACMÉ").getBytes(StandardCharsets.UTF_8);
        for (String encoding : new String[] {"ASCII", "UTF-8"}) {
            EdiParser parser = new EdiParser(null, null);
            parser.config("Encoding=" + encoding);
            parser.setInputStream(new ByteArrayInputStream(bytes));
            parser.parse();
            parser.setXPath("/Interchange/FunctionalGroup/TransactionSet/N1");
            // Attribute 1 is N102, the name field that holds ACMÉ.
            String name = ((Attribute) parser.getSelectedAttributes().get(1)).getValue();
            if (encoding.equals("ASCII")) {
                assertNotEquals("ACMÉ", name);
            } else {
                assertEquals("ACMÉ", name);
            }
        }
    }

    @Test
    void delimitersChangeOnlyOnceTheInterchangeIsOpen() {
        EdiParser idle = new EdiParser(null, null);
        // Code 1100 is expected when a delimiter is set before any interchange is open.
        assertEquals(1100, assertThrows(EdiException.class, () -> idle.config("ElementDelimiter=|")).getCode());

        EdiParser[] parser = new EdiParser[1];
        Recorder recorder = new Recorder() {
            @Override
            public void fireStartInterchange(String tag, String controlNumber, String fullSegment) {
                super.fireStartInterchange(tag, controlNumber, fullSegment);
                // The change is made in the StartInterchange callback after the ISA has been read
                // with *. The text from GS on uses |, and the setting keeps its new value after
                // the parse.
                parser[0].config("ElementDelimiter=|");
            }
        };
        parser[0] = new EdiParser(recorder, null);
        int body = Recorder.X12.indexOf("GS");
        parser[0].setInputString(Recorder.X12.substring(0, body) + Recorder.X12.substring(body).replace('*', '|'));
        parser[0].parse();
        assertTrue(recorder.events.contains("Segment BEG 00|SA|PO123||20210101"), recorder.events.toString());
        assertEquals("|", parser[0].config("ElementDelimiter"));
        assertEquals("EndInterchange IEA 000000001", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    void readsAShortIsaOnlyWhenAllowed() {
        // This ISA has empty fields and unpadded ids, so it is shorter than the full form in X12.
        // Parsing it must throw unless AllowShortISA is set, and then give the same events as the
        // full ISA.
        String shortIsa = "ISA*00**00**ZZ*SENDER*ZZ*RECEIVER*210101*1200*U*00401*000000001*0*P*>~\n"
                + Recorder.X12.substring(Recorder.X12.indexOf("GS"));
        EdiParser strict = new EdiParser(null, null);
        strict.setInputStream(new ByteArrayInputStream(shortIsa.getBytes(StandardCharsets.US_ASCII)));
        assertThrows(EdiException.class, strict::parse);

        Recorder recorder = new Recorder();
        EdiParser parser = new EdiParser(recorder, null);
        parser.config("AllowShortISA=true");
        parser.setInputStream(new ByteArrayInputStream(shortIsa.getBytes(StandardCharsets.US_ASCII)));
        parser.parse();
        assertEquals(EVENTS, recorder.events);
    }

    @Test
    void aTrailingSeparatorAddsAnElementUnlessAllowed() {
        // N1 gets an extra * before ~. By default that makes a third, empty element;
        // AllowTrailingSeparator drops it and leaves BY and ACME.
        String text = Recorder.X12.replace("N1*BY*ACME~", "N1*BY*ACME*~");
        for (boolean allowed : new boolean[] {false, true}) {
            EdiParser parser = new EdiParser(null, null);
            parser.config("AllowTrailingSeparator=" + allowed);
            parser.setInputString(text);
            parser.parse();
            parser.setXPath("/Interchange/FunctionalGroup/TransactionSet/N1");
            assertEquals(allowed ? 2 : 3, parser.getSelectedAttributes().size());
        }
    }
}
