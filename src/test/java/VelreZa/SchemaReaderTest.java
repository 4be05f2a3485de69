/*
 * Checks that an X12 purchase-order schema written as XML is read into a DocumentNode and then
 * steers an EdiParser. schemaFile writes SCHEMA to the temporary directory, and the schema is
 * loaded either before parse or from inside the resolve-schema callback. Each test compares the
 * events and warnings a Recorder collects with expected lists, and loopEvents first condenses the
 * events so that loop boundaries can be compared. Two further tests feed SchemaHandler directly
 * and check RelationDef's five relation kinds against a truth table.
 */
package VelreZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaReaderTest {
    /**
     * Describes one 850 transaction set: ST, BEG, an optional N1 loop of up to 200 occurrences
     * holding N1 and up to two N3, a mandatory PO1 loop whose PO1 holds the composite C001, and
     * SE. Its version and docType give the key 004010-850 checked below. The enum on PurposeCode
     * lists the codes 00 and 05, and relVal valType 1 ties N103 and N104 together.
     */
    static final String SCHEMA = "<ts name=\"PurchaseOrder\" docType=\"850\" specName=\"X12\" version=\"004010\">\n"
            + "<seg name=\"ST\" tag=\"ST\" minOccurs=\"1\" maxOccurs=\"1\">"
            + "<sde name=\"ST01\" type=\"1\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"3\" maxLen=\"3\"/>"
            + "<sde name=\"ST02\" type=\"3\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"4\" maxLen=\"9\"/></seg>\n"
            + "<seg name=\"BeginningSegment\" tag=\"BEG\" minOccurs=\"1\" maxOccurs=\"1\">"
            + "<sde name=\"PurposeCode\" type=\"1\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"2\" maxLen=\"2\" enum=\"00=Original,05=Replace\"/>"
            + "<sde name=\"TypeCode\" type=\"1\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"2\" maxLen=\"2\"/>"
            + "<sde name=\"OrderNumber\" type=\"3\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"22\"/>"
            + "<sde name=\"Release\" type=\"3\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"30\"/>"
            + "<sde name=\"OrderDate\" type=\"5\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"8\" maxLen=\"8\"/></seg>\n"
            + "<loop name=\"N1Loop1\" minOccurs=\"0\" maxOccurs=\"200\">"
            + "<seg name=\"N1\" tag=\"N1\" minOccurs=\"1\" maxOccurs=\"1\">"
            + "<sde name=\"N101\" type=\"1\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"2\" maxLen=\"3\"/>"
            + "<sde name=\"N102\" type=\"3\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"60\"/>"
            + "<sde name=\"N103\" type=\"1\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"2\"/>"
            + "<sde name=\"N104\" type=\"3\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"2\" maxLen=\"80\"/>"
            + "<relVal valType=\"1\" subjects=\"N103,N104\"/></seg>"
            + "<seg name=\"N3\" tag=\"N3\" minOccurs=\"0\" maxOccurs=\"2\">"
            + "<sde name=\"N301\" type=\"3\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"55\"/></seg></loop>\n"
            + "<loop name=\"PO1Loop1\" minOccurs=\"1\" maxOccurs=\"100000\">"
            + "<seg name=\"PO1\" tag=\"PO1\" minOccurs=\"1\" maxOccurs=\"1\">"
            + "<sde name=\"PO101\" type=\"3\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"20\"/>"
            + "<cde name=\"C001\" minOccurs=\"0\" maxOccurs=\"1\">"
            + "<sde name=\"C00101\" type=\"4\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"15\"/></cde>"
            + "<sde name=\"PO103\" type=\"1\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"2\" maxLen=\"2\"/>"
            + "<sde name=\"PO104\" type=\"3\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"17\"/>"
            + "<sde name=\"PO105\" type=\"1\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"2\" maxLen=\"2\"/>"
            + "<sde name=\"PO106\" type=\"1\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"2\" maxLen=\"2\"/>"
            + "<sde name=\"PO107\" type=\"3\" minOccurs=\"0\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"48\"/></seg></loop>\n"
            + "<seg name=\"SE\" tag=\"SE\" minOccurs=\"1\" maxOccurs=\"1\">"
            + "<sde name=\"SE01\" type=\"4\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"1\" maxLen=\"10\"/>"
            + "<sde name=\"SE02\" type=\"3\" minOccurs=\"1\" maxOccurs=\"1\" minLen=\"4\" maxLen=\"9\"/></seg>\n</ts>";
    /**
     * Adds a PO1 line to the second transaction of Recorder.X12 and raises its SE count from 3 to
     * 4, so both transactions carry the mandatory PO1 loop. The replace changes nothing unless the
     * second SE reads exactly SE*3*0002.
     */
    static final String ORDERS = Recorder.X12.replace("SE*3*0002", "PO1*1*5*EA*1.00**VP*XYZ~\nSE*4*0002");

    @TempDir
    Path dir;

    /**
     * Files.writeString creates or truncates 850.xml and returns its path, so a test may call this
     * more than once and still get one current file.
     */
    Path schemaFile() throws Exception {
        return Files.writeString(dir.resolve("850.xml"), SCHEMA);
    }

    /**
     * The schema must give the same DocumentNode whether it is parsed from a String or from a
     * UTF-8 byte stream.
     */
    @Test
    void readsTheSchemaFromTextAndStreamAndGivesItBackAsXml() {
        DocumentNode fromText = new SchemaReader().parse(SCHEMA);
        DocumentNode schema = new SchemaReader().parse(new ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8)));
        for (DocumentNode document : new DocumentNode[] {fromText, schema}) {
            assertEquals("PurchaseOrder", document.getName());
            assertEquals("X12", document.getSpecName());
            // The key joins version and docType with a hyphen: 004010 and 850 give 004010-850.
            assertEquals("004010-850", document.getKey());
        }
        // findGroup takes loop names separated by slashes and ending in a segment name, with or
        // without a leading slash. A path that stops at a loop (N1Loop1) or names an absent
        // segment (N9) gives null.
        assertEquals("N1", schema.findGroup("N1Loop1/N1").getTag());
        // PO1 counts seven elements because the composite C001 counts as one, alongside PO101 and
        // PO103 to PO107.
        assertEquals(7, schema.findGroup("/PO1Loop1/PO1").getElementCount());
        assertNull(schema.findGroup("N1Loop1"));
        assertNull(schema.findGroup("N1Loop1/N9"));

        // SaxBuilder reads the raw schema text into an XmlNode tree, and createNode must rebuild
        // that same tree from the parsed DocumentNode.
        SaxBuilder read = new SaxBuilder(null, null);
        read.parse(SCHEMA);
        assertSameTree(read.getRoot(), schema.createNode().getRoot());
    }

    /**
     * Compares recursively: names, each attribute of expected with the same value on actual, then
     * the child count and the children in order. Attributes found only on actual go unnoticed,
     * since only expected's attributes are walked.
     */
    static void assertSameTree(XmlNode expected, XmlNode actual) {
        assertEquals(expected.getName(), actual.getName());
        for (Object a : expected.attributes) {
            Attribute attribute = (Attribute) a;
            assertEquals(attribute.getValue(), actual.getAttribute(attribute.getName()), expected.getName() + "@" + attribute.getName());
        }
        assertEquals(expected.getChildCount(), actual.getChildCount(), expected.getName());
        for (int i = 0; i < expected.getChildCount(); i++) {
            assertSameTree(expected.getChild(i), actual.getChild(i));
        }
    }

    /**
     * Drops every Start event except StartLoop and cuts the rest to their first word, except
     * Segment events, which keep their tag. For "Segment BEG 00*SA*...", indexOf(' ', 8) searches
     * past "Segment " and finds the space at index 11, giving "Segment BEG".
     */
    static List<String> loopEvents(List<String> events) {
        List<String> kept = new ArrayList<>();
        for (String event : events) {
            if (!event.startsWith("Start") || event.startsWith("StartLoop")) {
                kept.add(event.startsWith("Segment") ? event.substring(0, event.indexOf(' ', 8)) : event.split(" ")[0]);
            }
        }
        return kept;
    }

    @Test
    void reportsLoopsWithASchemaLoadedOnResolveSchemaOrBefore() throws Exception {
        Path file = schemaFile();
        // A one-element array lets the anonymous Recorder reach the parser, which can only be
        // built after the Recorder because its constructor takes it.
        EdiParser[] parser = new EdiParser[1];
        Recorder recorder = new Recorder() {
            @Override
            public void fireResolveSchema(String transactionCode, String standardVersion) {
                super.fireResolveSchema(transactionCode, standardVersion);
                // The schema is loaded while the first ResolveSchema is being handled. The
                // expected events show that it already applies to that transaction and that no
                // ResolveSchema follows for the second one.
                parser[0].loadSchema(file.toString());
            }
        };
        parser[0] = new EdiParser(recorder, null);
        parser[0].setInputString(ORDERS);
        parser[0].parse();
        assertEquals(List.of("ResolveSchema", "Segment BEG", "StartLoop", "Segment N1", "EndLoop", "StartLoop", "Segment PO1",
                "EndLoop", "EndTransaction", "Segment BEG", "StartLoop", "Segment PO1", "EndLoop", "EndTransaction",
                "EndFunctionalGroup", "EndInterchange"), loopEvents(recorder.events));
        // Index 5 follows StartInterchange, StartFunctionalGroup, ResolveSchema, StartTransaction
        // and Segment BEG. Index 8 follows Segment N1 and EndLoop.
        assertEquals("StartLoop N1Loop1", recorder.events.get(5));
        assertEquals("StartLoop PO1Loop1", recorder.events.get(8));
        assertEquals(List.of(), recorder.warnings);

        Recorder preloaded = new Recorder();
        EdiParser before = new EdiParser(preloaded, null);
        before.loadSchema(file.toString());
        before.setInputString(ORDERS);
        before.parse();
        // With the schema loaded before parse, no ResolveSchema event occurs at all. The events
        // from StartTransaction on (index 3 in the callback run, index 2 here) must therefore
        // match one for one.
        assertEquals(recorder.events.subList(3, recorder.events.size()), preloaded.events.subList(2, preloaded.events.size()));

        // The transaction index starts at 1. Type 8 is a loop node, where X12ParserTest sees 7 for
        // a segment and 3 for a transaction set.
        before.setXPath("/Interchange/FunctionalGroup/TransactionSet[1]/N1Loop1");
        assertEquals(8, before.getSelectedType());
        // The relative path climbs from the loop to the transaction set and then names BEG by its
        // schema name. The selected value stays the tag BEG.
        before.setXPath("../BeginningSegment");
        assertEquals("BEG", before.getSelectedValue());
        assertEquals("BEG01", ((Attribute) before.getSelectedAttributes().get(0)).getName());
        // UseSchemaId switches attribute names from positional BEG01 to the schema's sde names,
        // and the already selected node answers with the new names without being selected again.
        before.config("UseSchemaId=true");
        assertEquals("PurposeCode", ((Attribute) before.getSelectedAttributes().get(0)).getName());

        // ConvertToXML returns the given text as CRLF-separated XML. There, a transaction set is
        // named TX-version-docType and loops take their schema names with type Loop.
        String xml = before.config("ConvertToXML=" + ORDERS);
        assertTrue(xml.contains("<TX-004010-850 type=\"TransactionSet\">"), xml);
        assertTrue(xml.contains("<N1Loop1 type=\"Loop\">\r\n<N1 type=\"Segment\""), xml);
        assertTrue(xml.contains("</PO1>\r\n</PO1Loop1>\r\n</TX-004010-850>"), xml);
    }

    @Test
    void aLoopsFirstSegmentComingAgainStartsTheLoopsNextOccurrence() throws Exception {
        // Three N1 segments in a row: because N1 starts N1Loop1, each one closes the current
        // occurrence and opens a new one, and the two PO1 segments do the same. Counting ST, BEG,
        // three N1, two PO1 and SE gives SE*8, or SE*9 with a repeated BEG.
        String body = "BEG*00*SA*PO123**20210101~\nN1*BY*ACME~\nN1*ST*ACME WAREHOUSE~\nN1*SE*SELLER~\n"
                + "PO1*1*10*EA*9.95**VP*ABC~\nPO1*2*5*EA*1.00**VP*DEF~\n";
        // The head is everything before the first BEG, that is the ISA, GS and ST segments. The
        // tail closes a group of one transaction.
        String head = Recorder.X12.substring(0, Recorder.X12.indexOf("BEG"));
        String tail = "GE*1*1~\nIEA*1*000000001~\n";
        for (boolean secondBeg : new boolean[] {false, true}) {
            Recorder recorder = new Recorder();
            EdiParser parser = new EdiParser(recorder, null);
            parser.loadSchema(schemaFile().toString());
            parser.setInputString(head + (secondBeg ? "BEG*00*SA*PO123**20210101~\n" + body + "SE*9*0001~\n" : body + "SE*8*0001~\n") + tail);
            parser.parse();
            List<String> loops = new ArrayList<>();
            for (String event : recorder.events) {
                if (event.startsWith("StartLoop") || event.startsWith("EndLoop") || event.startsWith("Segment N1") || event.startsWith("Segment PO1")) {
                    // Keeps the event name and, for StartLoop and segments, the second word (the
                    // loop name or the tag). EndLoop is reduced to its name.
                    loops.add(event.split(" ")[0] + (event.startsWith("End") ? "" : " " + event.split(" ")[1]));
                }
            }
            List<String> n1 = List.of("StartLoop N1Loop1", "Segment N1", "EndLoop");
            List<String> po1 = List.of("StartLoop PO1Loop1", "Segment PO1", "EndLoop");
            List<String> expected = new ArrayList<>();
            List.of(n1, n1, n1, po1, po1).forEach(expected::addAll);
            assertEquals(expected, loops);
            // A warning reads as a code, the segment tag and a message. A second BEG, beyond
            // maxOccurs 1, gives code 14 but leaves the loop events unchanged.
            assertEquals(secondBeg ? List.of("14 BEG Segment BEG occurs more than 1 times.") : List.of(), recorder.warnings);
            // hasPath counts loop occurrences from 1: three N1Loop1 and two PO1Loop1 exist, and
            // the next index does not.
            assertTrue(parser.hasPath("/Interchange/FunctionalGroup/TransactionSet/N1Loop1[3]"));
            assertFalse(parser.hasPath("/Interchange/FunctionalGroup/TransactionSet/N1Loop1[4]"));
            assertTrue(parser.hasPath("/Interchange/FunctionalGroup/TransactionSet/PO1Loop1[2]"));
            assertFalse(parser.hasPath("/Interchange/FunctionalGroup/TransactionSet/PO1Loop1[3]"));
        }
    }

    @Test
    void warnsOfMissingSegmentsAndBadValues() throws Exception {
        Recorder recorder = new Recorder();
        EdiParser parser = new EdiParser(recorder, null);
        parser.loadSchema(schemaFile().toString());
        // Puts four faults in one input. The first BEG is removed, with its SE lowered from 5 to 4
        // so the count stays right. ST02 and SE02 of the second transaction become 02, below
        // minLen 4, and its PurposeCode becomes 99, outside the 00/05 list.
        parser.setInputString(ORDERS.replace("BEG*00*SA*PO123**20210101~\n", "").replace("SE*5*0001", "SE*4*0001")
                .replace("*0002~", "*02~").replace("BEG*00*SA*PO124", "BEG*99*SA*PO124"));
        parser.parse();
        // The missing mandatory BEG gets code 13 and is reported at the next segment, N1. Length
        // and code-list faults get code 11, and the warnings come in input order.
        assertEquals(List.of("13 N1 Mandatory segment BEG is missing before N1.", "11 ST ST02 is too short.",
                "11 BEG PurposeCode has a value that is not in its code list.", "11 SE SE02 is too short."), recorder.warnings);
    }

    @Test
    void crossFieldRulesWarnOnlyWhenEnabled() throws Exception {
        Path file = schemaFile();
        for (boolean enabled : new boolean[] {false, true}) {
            Recorder recorder = new Recorder();
            EdiParser parser = new EdiParser(recorder, null);
            parser.loadSchema(file.toString());
            parser.config("CrossFieldValidationEnabled=" + enabled);
            // N1 gains N103=92 without N104, which breaks the paired rule from relVal valType 1.
            // Code 15 is expected only when CrossFieldValidationEnabled is true.
            parser.setInputStream(new ByteArrayInputStream(ORDERS.replace("N1*BY*ACME", "N1*BY*ACME*92").getBytes(StandardCharsets.US_ASCII)));
            parser.parse();
            assertEquals(enabled ? List.of("15 N1 Segment N1 breaks the rule P(N103,N104).") : List.of(), recorder.warnings);
        }
    }

    @Test
    void anUnlabelledCompositeStaysInItsSegment() {
        List<TreeNode> segments = new ArrayList<>();
        // This builder drops element definitions and keeps segment definitions. The markup uses
        // the segment, composite and data tags rather than SCHEMA's seg, cde and sde.
        SchemaHandler handler = new SchemaHandler(new SchemaBuilder() {
            public void addElementDefinition(TreeNode definition) {
            }

            public void addSegmentDefinition(TreeNode definition) {
                segments.add(definition);
            }
        });
        handler.reset("");
        handler.parse("<segment name=\"N1\"><composite><data/></composite><data/></segment>");
        // The nameless composite must stay inside N1 holding its data element, not become a
        // definition of its own. N1 therefore ends with two children, and the first of them has
        // one child.
        assertEquals(1, segments.size());
        assertEquals("N1", segments.get(0).getLabel());
        assertEquals(2, segments.get(0).getChildren().size());
        assertEquals(1, ((TreeNode) segments.get(0).getChildren().get(0)).getChildren().size());
    }

    @Test
    void relationKindsFollowTheX12SyntaxNotes() {
        // Each case says which of three elements are present, and satisfied[type - 1][c] is the
        // expected answer. Type 4 with {true,false,false} fails because the first element lacks
        // the others. With {false,true,true} the first is absent, so the rule holds.
        boolean[][] cases = {{false, false, false}, {true, false, false}, {true, true, false}, {true, true, true}, {false, true, true}};
        boolean[][] satisfied = {
            {true, false, false, true, false}, // 1 paired: none or all
            {false, true, true, true, true}, // 2 required: at least one
            {true, true, false, false, false}, // 3 exclusion: at most one
            {true, false, false, true, true}, // 4 conditional: the first needs all the others
            {true, false, true, true, true}}; // 5 list conditional: the first needs one of the others
        for (int type = 1; type <= 5; type++) {
            RelationDef relation = new RelationDef();
            relation.setValueType(type);
            for (int c = 0; c < cases.length; c++) {
                assertEquals(satisfied[type - 1][c], relation.isSatisfied(cases[c]), "type " + type + " case " + c);
            }
        }
    }
}
