/*
 * Wraps each line of a delimiter-free text in a Segment that holds a single raw Element.
 * processChar fills the inherited raw buffer and reports the tag early. endSegment builds and
 * emits the segment when a line break arrives.
 */
package VelreZa;

/**
 * Reads records that have no delimiters (syntax 4): one record a line, its first three
 * characters its tag, its whole text in one raw element that the syntax splits by its fields.
 */
class SyntaxAwareParser extends EdiInterchangeParser {
    private static final int TAG_LENGTH = 3;

    public SyntaxAwareParser(EdiSyntaxBase syntax) {
        setDelimiters(syntax.getDelimiters());
    }

    @Override
    public void processChar(char ch) throws EdiException {
        // A CR LF pair calls endSegment twice. The second call finds an empty buffer and returns
        // at the length check, so no empty record is emitted.
        if (ch == '\r' || ch == '\n') {
            endSegment();
            return;
        }
        raw.append(ch);
        // This is true only at the third character of the buffer, so the callback sees the tag
        // once, before the rest of the line is read.
        if (raw.length() == TAG_LENGTH) {
            tag = raw.toString();
            if (callback != null) {
                callback.onSegmentTag(tag);
            }
        }
    }

    @Override
    protected void endSegment() throws EdiException {
        if (raw.length() == 0) {
            return;
        }
        String record = raw.toString();
        // A line shorter than three characters sets no tag, so its whole text serves as the
        // segment's tag.
        String name = tag != null ? tag : record;
        endLine();
        Segment result = new Segment();
        result.setTag(name);
        result.setElementText(record);
        Element element = new Element();
        element.setValue(record);
        element.setRawData(record);
        result.addElement(element);
        result.setDefinition(segmentDef);
        emit(result);
    }
}
