/*
 * Splits delimited EDI text into Segment objects one character at a time. processChar collects the
 * raw text. The first element or tag separator fixes the tag and tells the callback, which may
 * call setSegmentDef before the segment ends. A terminator (or a line break when there is none)
 * closes the segment, and readElements then splits its body into elements, repeats and components,
 * using the current Delimiters and that definition. emit stores the segment and gives it to the
 * callback. processXmlChar is a second input path, where an EdiXmlConverter builds the segments
 * from XML-form EDI.
 */
package VelreZa;

import java.util.Vector;

/**
 * Reads segments from delimited EDI text. It is fed one character at a time (processChar), or a
 * whole header at once (setText, parse, getSegment). The callback hears of each tag as soon as it
 * is read, so it can answer with the segment's definition, and then of each complete segment.
 */
class EdiInterchangeParser {
    protected EdiCallback callback;
    /**
     * Read by setRepeat to decide composites and component names. endLine does not clear it, so it
     * carries over to the next segment unless the callback replaces it; reset clears it.
     */
    protected EdiSegmentTable segmentDef;
    /**
     * The current segment's characters, release characters included and the terminator left out.
     */
    protected StringBuffer raw = new StringBuffer();
    protected String tag;
    /**
     * The index in raw just past the first separator. 0 means no separator has been seen, so the
     * segment has no body.
     */
    private int bodyStart;
    /**
     * setDelimiters stores the caller's object itself, so later changes to that object take effect
     * here at once.
     */
    private Delimiters delimiters = new Delimiters();
    private boolean allowTrailingSeparator;
    /**
     * Set right after a release character, so that the next character is stored without being read
     * as a delimiter.
     */
    private boolean released;
    private String text = "";
    private Segment segment;
    /**
     * Holds the XML text gathered by processXmlChar until a run of tags is used or dropped.
     */
    private StringBuffer xml = new StringBuffer();

    public void setCallback(EdiCallback callback) {
        this.callback = callback;
    }

    public void setDelimiters(Delimiters delimiters) {
        this.delimiters = delimiters;
    }

    public void setSegmentDef(EdiSegmentTable segmentDef) {
        this.segmentDef = segmentDef;
    }

    /**
     * With this on, an element separator just before the terminator adds no empty element.
     */
    public void setAllowTrailingSeparator(boolean allowTrailingSeparator) {
        this.allowTrailingSeparator = allowTrailingSeparator;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Reads the text given to setText; the last segment does not need its terminator.
     */
    public void parse() throws EdiException {
        // parse does not call reset, so state left over from earlier input carries into this text.
        for (int i = 0; i < text.length(); i++) {
            processChar(text.charAt(i));
        }
        flush();
    }

    public Segment getSegment() {
        return segment;
    }

    public void reset() {
        // endLine comes first, so a partly read segment is dropped rather than emitted.
        endLine();
        segment = null;
        segmentDef = null;
        text = "";
        xml.setLength(0);
    }

    /**
     * Drops what was read of the current segment.
     */
    public void endLine() {
        raw.setLength(0);
        tag = null;
        bodyStart = 0;
        released = false;
    }

    /**
     * Ends a last segment that has no terminator.
     */
    public void flush() throws EdiException {
        if (raw.length() > 0) {
            endSegment();
        }
    }

    public void processChar(char ch) throws EdiException {
        if (released) {
            // The escaped character is kept even if it is a terminator or whitespace. The release
            // character before it is already in raw, so readElements sees the pair.
            raw.append(ch);
            released = false;
            return;
        }
        // with no terminator character a line break ends the segment; the LF of CR LF is then
        // skipped as the whitespace before the next one
        if (delimiters.isSegmentTerminator(ch) || (delimiters.getSegmentTerminator() == '\0' && (ch == '\r' || ch == '\n'))) {
            // The second character of CR LF comes here with an empty buffer, and endSegment
            // returns without emitting anything.
            endSegment();
            return;
        }
        // line breaks and spaces between segments are not part of either
        if (raw.length() == 0 && Character.isWhitespace(ch)) {
            // Only leading whitespace is dropped; once a character is kept, spaces inside the
            // segment stay.
            return;
        }
        raw.append(ch);
        if (delimiters.isReleaseCharacter(ch)) {
            released = true;
        } else if (tag == null && ch != '\0' && (ch == delimiters.getElementSeparator() || ch == delimiters.getTagSeparator())) {
            bodyStart = raw.length();
            // The callback hears the tag before the body is read, so a definition it sets now is
            // used when the elements are split.
            readTag(raw.substring(0, bodyStart - 1));
        }
    }

    private void readTag(String text) {
        tag = text.trim();
        if (callback != null) {
            callback.onSegmentTag(tag);
        }
    }

    protected void endSegment() throws EdiException {
        if (raw.length() == 0) {
            return;
        }
        // Taken before endLine resets bodyStart. Null when no separator was seen: a lone "XYZ"
        // becomes a segment tagged "XYZ" with no elements.
        String body = bodyStart > 0 ? raw.substring(bodyStart) : null;
        if (tag == null) {
            // A segment with no separator is all tag, and the callback still hears of it before
            // the segment is built.
            readTag(raw.toString());
        }
        String name = tag;
        // The line state is cleared before any callback runs during emit, so the next character
        // starts a fresh segment; segmentDef survives and is used below.
        endLine();
        Segment result = new Segment();
        result.setTag(name);
        result.setDefinition(segmentDef);
        if (body != null) {
            // At most one trailing separator is cut, and only when it is not escaped. With '*' and
            // '?', the body "01*02*" becomes "01*02", while "01*02?*" keeps its escaped '*'.
            if (allowTrailingSeparator && body.length() > 0 && body.charAt(body.length() - 1) == delimiters.getElementSeparator()
                    && !(body.length() > 1 && delimiters.isReleaseCharacter(body.charAt(body.length() - 2)))) {
                body = body.substring(0, body.length() - 1);
            }
            // The element text is stored after the trailing separator is cut, with its escapes
            // still in place.
            result.setElementText(body);
            readElements(result, body);
        }
        emit(result);
    }

    protected void emit(Segment result) throws EdiException {
        // Stored before the callbacks run, so getSegment already returns this segment inside them.
        segment = result;
        if (callback != null) {
            // onSegmentRaw always comes before onSegment.
            callback.onSegmentRaw(result);
            callback.onSegment(result);
        }
    }

    /**
     * Splits the text after the tag into elements, repeats and components. A released character
     * is taken as it is. An element is split into components where a separator stands, or always
     * when its definition is a composite.
     */
    private void readElements(Segment result, String body) {
        char elementSeparator = delimiters.getElementSeparator();
        char repetitionSeparator = delimiters.getRepetitionSeparator();
        char componentSeparator = delimiters.getComponentSeparator();
        Element element = new Element();
        StringBuffer elementRaw = new StringBuffer();
        StringBuffer repeatRaw = new StringBuffer();
        StringBuffer value = new StringBuffer();
        Vector parts = new Vector();
        // The loop runs one step past the end and treats that step as an element separator, so the
        // last element is always closed, and an empty body still yields one empty element.
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : elementSeparator;
            // The escaped character goes into the value; both characters go into the raw texts. A
            // release character at the very end has nothing to escape and is kept as an ordinary
            // character.
            if (i < body.length() && delimiters.isReleaseCharacter(c) && i + 1 < body.length()) {
                i++;
                value.append(body.charAt(i));
                repeatRaw.append(c).append(body.charAt(i));
                elementRaw.append(c).append(body.charAt(i));
            } else if (i == body.length() || (c != '\0' && c == elementSeparator)) {
                // With '*' and ':', the body "A:B*C" gives a first element with components "A" and
                // "B", and a second element with value "C".
                parts.add(value.toString());
                setRepeat(result, element, parts, repeatRaw.toString());
                element.setRawData(elementRaw.toString());
                // The element is turned back to its first repeat before it is added.
                element.selectRepeat(0);
                result.addElement(element);
                // A new Element is made for each element; the added one is never reused.
                element = new Element();
                elementRaw.setLength(0);
                repeatRaw.setLength(0);
                value.setLength(0);
                parts.clear();
            } else if (c != '\0' && c == repetitionSeparator) {
                // The current repeat is closed and a new one is started. The separator goes into
                // the element's raw text, but not into the next repeat's: "X^Y" with '^' gives
                // repeats "X" and "Y" and raw "X^Y".
                parts.add(value.toString());
                setRepeat(result, element, parts, repeatRaw.toString());
                element.addRepeat();
                elementRaw.append(c);
                repeatRaw.setLength(0);
                value.setLength(0);
                parts.clear();
            } else {
                if (c != '\0' && c == componentSeparator) {
                    // The component separator closes a part; it stays in the raw texts but not in
                    // the value.
                    parts.add(value.toString());
                    value.setLength(0);
                } else {
                    value.append(c);
                }
                repeatRaw.append(c);
                elementRaw.append(c);
            }
        }
    }

    private void setRepeat(Segment result, Element element, Vector parts, String repeatRaw) {
        // The element being built has not been added yet, so getElementCount is its index. The
        // lookup gives null past the end of the definition.
        DataElementDef def = segmentDef == null ? null : segmentDef.getElement(result.getElementCount());
        // For a composite, or whenever separators split the text, the value is the repeat's raw
        // text with separators and escapes, and the parts become components. So a composite
        // definition turns even a plain "A" into one component.
        if (parts.size() > 1 || (def != null && def.isComposite())) {
            element.setValue(repeatRaw);
            for (int p = 0; p < parts.size(); p++) {
                EdiSimpleElement component = new EdiSimpleElement();
                // Names come only from a composite definition. Parts beyond its components, or
                // without a name, get "".
                EdiElement componentDef = def instanceof EdiSegmentDef ? ((EdiSegmentDef) def).getComponent(p) : null;
                component.setName(componentDef == null || componentDef.getName() == null ? "" : componentDef.getName());
                component.setValue((String) parts.get(p));
                element.addComponent(component);
            }
        } else {
            // Every caller adds the pending value to parts first, so parts.get(0) always exists,
            // and the value is the unescaped text.
            element.setValue((String) parts.get(0));
        }
    }

    /**
     * XML-form EDI: hands each complete run of tags to the converter. A segment it gives is
     * reported like one read from EDI text; a handled run is dropped; any other run waits for
     * more text. A lone start tag of the transaction container is dropped, since the transaction
     * is read from its TX- child.
     */
    public void processXmlChar(char ch, EdiXmlConverter converter) throws EdiException {
        xml.append(ch);
        // A conversion is tried only when a '>' closes a tag, so the characters in between are
        // just collected.
        if (ch != '>') {
            return;
        }
        String data = xml.toString();
        // Surrounding whitespace is ignored, but only the bare start tag is matched, not one with
        // attributes.
        if (data.trim().equals("<TransactionSet>")) {
            xml.setLength(0);
            return;
        }
        // One-element arrays serve as out-parameters, which parseSegment can fill with the handled
        // flag and an error text.
        boolean[] handled = new boolean[1];
        String[] error = new String[1];
        Segment result = converter.parseSegment(data, handled, error);
        if (error[0] != null) {
            // An error becomes code 1099, and the collected text is not cleared.
            throw new EdiException(1099, error[0]);
        }
        if (result != null) {
            xml.setLength(0);
            // The text is rebuilt with the converter's delimiters, not this parser's, so the
            // segment carries element text like one read from EDI text.
            result.setElementText(elementText(result, converter.getDelimiters()));
            emit(result);
        } else if (handled[0]) {
            // In the remaining case the buffer is kept, and later characters extend the run until
            // it converts.
            xml.setLength(0);
        }
    }

    /**
     * The elements of a segment read from XML, written back with the interchange's separators.
     */
    private static String elementText(Segment result, Delimiters delims) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < result.getUsedElementCount(); i++) {
            Element element = result.getElement(i);
            if (i > 0) {
                sb.append(delims.getElementSeparator());
            }
            // An element with no repeats is still written once.
            int repeats = Math.max(element.getRepeatCount(), 1);
            for (int r = 0; r < repeats; r++) {
                element.selectRepeat(r);
                if (r > 0) {
                    sb.append(delims.getRepetitionSeparator());
                }
                // A repeat without components writes its value; otherwise its components are
                // joined. With '^' and ':', repeats "A" and "B"+"C" give "A^B:C".
                if (element.getComponentCount() == 0) {
                    sb.append(element.getValue());
                }
                for (int c = 0; c < element.getComponentCount(); c++) {
                    // Values are written as stored; no release characters are added.
                    sb.append(c > 0 ? "" + delims.getComponentSeparator() : "").append(element.getComponent(c).getValue());
                }
            }
            // Restores the first repeat, so the element reads as it did before the rebuild.
            element.selectRepeat(0);
        }
        return sb.toString();
    }
}
