/*
 * Converts between an XML rendering of an EDI interchange and Segment objects, acting as its own
 * syntax while handing control-number, header and trailer work to a delegate syntax chosen from
 * the interchange header element. On input, parseSegment is fed buffered XML text and returns null
 * until that text forms a complete unit. It then reads Interchange, FunctionalGroup, TX-
 * transaction, loop, trailer or plain segment elements, updating shared counters and the loop
 * stack. Closing tags come back from the parser as EdiException code 201 and are turned into
 * trailers built from those counters. On output, writeSegment emits the matching XML and leaves
 * openTransactionTag set between a message header and its trailer, so segments must be written in
 * document order.
 */
package VelreZa;

import java.util.Vector;

/**
 * Extends EdiSyntaxBase so it can stand where a syntax is expected. Most overrides forward to the
 * delegate when one is set; otherwise they return empty strings or null, or fall back to the base
 * behaviour.
 */
class EdiXmlConverter extends EdiSyntaxBase {
    /**
     * Syntax picked by selectSyntax. It is null until an Interchange header is recognised, and is
     * set back to null by an unknown header; while it is null the forwarding methods do nothing.
     */
    private EdiSyntaxBase delegate;
    /**
     * Counts body segments since the last transaction or group header. The transaction trailer is
     * given this count plus 2, so three body segments yield 5.
     */
    private int segmentCount;
    /**
     * Counts transactions since the last group header and is reset by Interchange and
     * FunctionalGroup headers. It goes to the group trailer, and to the interchange trailer when
     * no group was opened.
     */
    private int transactionCount;
    /**
     * Counts groups since the last interchange header; while it is zero, the interchange trailer
     * counts transactions instead.
     */
    private int groupCount;
    /**
     * Latest header of each level, kept so that the trailer built for the matching closing tag can
     * be written against it.
     */
    private Segment interchangeSegment;
    private Segment groupSegment;
    private Segment transactionSegment;
    /**
     * Explicit trailer element read before its closing tag. takeSegment hands it out only if its
     * tag matches the trailer wanted, and every new header or body segment clears it.
     */
    private Segment pendingSegment;
    /**
     * Name of the TX- element opened by writeSegment for the current message header, or empty; the
     * message trailer closes it.
     */
    private String openTransactionTag;
    private boolean hasDelimiters;
    /**
     * When non-empty, parseSegment parses this text in place of the buffered data and takes its
     * first node as the interchange Meta element; groupPath and transactionPath do the same for
     * their levels. A non-empty path also lets a bare opening tag of that level count as a
     * complete unit.
     */
    private String interchangePath = "";
    private String groupPath = "";
    private String transactionPath = "";
    /**
     * Handed to each X12Parser created by selectSyntax.
     */
    private boolean strictMode;
    /**
     * 0 writes definition descriptions as desc attributes and 1 writes them as XML comments before
     * the element; any other value writes neither. Mode 1 also looks up code descriptions.
     */
    private int outputMode;
    /**
     * Passed to setTrim on each element and component before its value is read for output.
     */
    private boolean trimValues;
    private boolean keepSpaces;
    /**
     * Names of open loop elements, innermost last; a closing tag pops one only when it matches the
     * top name.
     */
    private Vector loopStack;
    
    /**
     * Starts in strict mode with no delegate and the generic tag set, so the first recognised
     * Interchange element decides the real syntax.
     */
    public EdiXmlConverter() {
        this.loopStack = new Vector();
        // The tag set must exist before any is*Tag or get*Tag check made during parsing or
        // writing.
        this.initSegmentTags();
        this.segmentCount = 0;
        this.transactionCount = 0;
        this.groupCount = 0;
        this.hasDelimiters = false;
        this.strictMode = true;
        this.outputMode = 0;
        this.trimValues = false;
        this.keepSpaces = false;
    }
    
    /**
     * Same start as the default constructor, except for the strict mode given.
     */
    public EdiXmlConverter(final boolean strictMode) {
        this.loopStack = new Vector();
        this.initSegmentTags();
        this.segmentCount = 0;
        this.transactionCount = 0;
        this.groupCount = 0;
        this.hasDelimiters = false;
        this.strictMode = strictMode;
        this.outputMode = 0;
        this.trimValues = false;
        this.keepSpaces = false;
    }
    
    /**
     * Only X12 delegates created by later selectSyntax calls pick this up; an existing delegate is
     * not updated here.
     */
    public void setStrictMode(final boolean strictMode) {
        this.strictMode = strictMode;
    }
    
    @Override
    public void setValidating(final boolean validating) {
        // A value is propagated only when it changes, and the delegate is kept in step so both
        // report the same validation setting.
        if (validating != this.isValidating()) {
            super.setValidating(validating);
            if (this.delegate != null) {
                this.delegate.setValidating(validating);
            }
        }
    }
    
    public void setOutputMode(final int outputMode) {
        this.outputMode = outputMode;
    }
    
    public void setTrimValues(final boolean trimValues) {
        this.trimValues = trimValues;
    }
    
    public void setKeepSpaces(final boolean keepSpaces) {
        this.keepSpaces = keepSpaces;
    }
    
    public void setInterchangePath(final String interchangePath) {
        this.interchangePath = interchangePath;
    }
    
    public void setGroupPath(final String groupPath) {
        this.groupPath = groupPath;
    }
    
    public void setTransactionPath(final String transactionPath) {
        this.transactionPath = transactionPath;
    }
    
    /**
     * True after the last Interchange element parsed had a Delimiters attribute whose unescaped
     * value was at least five characters long.
     */
    public boolean hasDelimiters() {
        return this.hasDelimiters;
    }
    
    /**
     * Only a delegate reporting syntax number 1 is cast to EdiSyntaxV3 and receives the level;
     * otherwise the call does nothing.
     */
    public void setSyntaxVersion(final int versionLevel) {
        if (this.delegate != null && this.delegate.getSyntaxNumber() == 1) {
            ((EdiSyntaxV3)this.delegate).setVersionLevel(versionLevel);
        }
    }
    
    public int getSyntaxVersion() {
        // The result is 1 unless the delegate reports syntax number 1 and so has its own level.
        int versionLevel = 1;
        if (this.delegate != null && this.delegate.getSyntaxNumber() == 1) {
            versionLevel = ((EdiSyntaxV3)this.delegate).getVersionLevel();
        }
        return versionLevel;
    }
    
    public void setSyntaxSpec(final String controllingAgency) {
        if (this.delegate != null && this.delegate.getSyntaxNumber() == 1) {
            ((EdiSyntaxV3)this.delegate).setControllingAgency(controllingAgency);
        }
    }
    
    @Override
    public int getSyntaxNumber() {
        // The converter's own number; getParentSyntax exposes the delegate and its real syntax.
        return 2;
    }
    
    @Override
    public void setDefaultDelimiters(final Delimiters syntaxDelimiters) {
        // The XML form carries no delimiters of its own, so every default is the null character;
        // real ones come only from a Delimiters attribute read by parseSegment.
        syntaxDelimiters.setElementSeparator('\0');
        syntaxDelimiters.setSegmentTerminator('\0');
        syntaxDelimiters.setComponentSeparator('\0');
        syntaxDelimiters.setRepetitionSeparator('\0');
        syntaxDelimiters.setReleaseCharacter('\0');
    }
    
    @Override
    public String getInterchangeControlNumber(final Segment ediSegment) {
        // Control numbers and the message type come from the delegate; without one each of these
        // is an empty string.
        return this.delegate != null ? this.delegate.getInterchangeControlNumber(ediSegment) : "";
    }
    
    @Override
    public String getGroupControlNumber(final Segment ediSegment) {
        return this.delegate != null ? this.delegate.getGroupControlNumber(ediSegment) : "";
    }
    
    @Override
    public String getControlNumber(final Segment ediSegment) {
        return this.delegate != null ? this.delegate.getControlNumber(ediSegment) : "";
    }
    
    @Override
    public String getMessageType(final Segment ediSegment) {
        return this.delegate != null ? this.delegate.getMessageType(ediSegment) : "";
    }
    
    @Override
    public String getStandardVersion() {
        return this.delegate != null ? this.delegate.getStandardVersion() : super.getStandardVersion();
    }
    
    /**
     * Both the delegate and the base keep the standard version.
     */
    @Override
    protected void setStandardVersion(final String standardVersion) {
        if (this.delegate != null) {
            this.delegate.setStandardVersion(standardVersion);
        }
        super.setStandardVersion(standardVersion);
    }
    
    @Override
    public EdiSegmentTable getSegmentTable(final String name) {
        // Without a delegate there are no segment tables, so null is returned.
        return this.delegate != null ? this.delegate.getSegmentTable(name) : null;
    }
    
    @Override
    public String getTrailerControlNumber(final Segment ediSegment) {
        return this.delegate != null ? this.delegate.getTrailerControlNumber(ediSegment) : super.getTrailerControlNumber(ediSegment);
    }
    
    @Override
    public boolean hasTrailerControlNumber() {
        return this.delegate != null ? this.delegate.hasTrailerControlNumber() : super.hasTrailerControlNumber();
    }
    
    @Override
    public EdiSyntaxBase getParentSyntax() {
        // May be null before an interchange is read or after an unknown header.
        return this.delegate;
    }
    
    @Override
    public void processMessageHeader(final Segment ediSegment) {
        if (this.delegate != null) {
            this.delegate.processMessageHeader(ediSegment);
        }
    }
    
    @Override
    public Segment parseHeader(final String data) throws EdiException {
        // parseHeader ignores the handled flag and gives no error slot, so an invalid type value
        // yields null with no message.
        final boolean[] handled = new boolean[1];
        return this.parseSegment(data, handled, null);
    }
    
    @Override
    public String buildUna() {
        // No UNA prefix is written, because delimiters travel in the Delimiters attribute of the
        // Interchange element instead.
        return "";
    }
    
    @Override
    public void addInterchangeHeader(final Segment ediSegment) {
        // The delegate fills the header first; the tag is set afterwards, so this converter's
        // interchange tag wins and writeSegment later recognises the segment.
        if (this.delegate != null) {
            this.delegate.addInterchangeHeader(ediSegment);
        }
        ediSegment.setTag(this.getInterchangeTag());
    }
    
    @Override
    public void addGroupHeader(final Segment ediSegment) {
        // Same order as the interchange header: the delegate's work first, then this converter's
        // group tag.
        if (this.delegate != null) {
            this.delegate.addGroupHeader(ediSegment);
        }
        ediSegment.setTag(this.getGroupTag());
    }
    
    @Override
    public void writeMessageHeader(final DocumentNode documentNode, final String name, final Segment ediSegment) {
        // Same order: the delegate writes first, then the tag is replaced by this converter's
        // message tag.
        if (this.delegate != null) {
            this.delegate.writeMessageHeader(documentNode, name, ediSegment);
        }
        ediSegment.setTag(this.getMessageTag());
    }
    
    @Override
    public void validateControlNumber(final Segment ediSegment) {
    }
    
    @Override
    public void writeInterchangeTrailer(final Segment header, final Segment trailer, final int count) {
        // The delegate fills counts and control numbers, then the tag becomes this converter's
        // trailer tag, which writeSegment turns into a closing tag.
        if (this.delegate != null) {
            this.delegate.writeInterchangeTrailer(header, trailer, count);
        }
        trailer.setTag(this.getInterchangeTrailerTag());
    }
    
    @Override
    public void writeGroupTrailer(final Segment header, final Segment trailer, final int count) {
        if (this.delegate != null) {
            this.delegate.writeGroupTrailer(header, trailer, count);
        }
        trailer.setTag(this.getGroupTrailerTag());
    }
    
    @Override
    public void writeMessageTrailer(final DocumentNode documentNode, final Segment header, final Segment trailer, final int count) {
        if (this.delegate != null) {
            this.delegate.writeMessageTrailer(documentNode, header, trailer, count);
        }
        trailer.setTag(this.getMessageTrailerTag());
    }
    
    /**
     * Replaces the delegate by number: 0 gives X12Parser, 1 EdiSyntaxV3, 3 BatchSyntax, 4
     * InterchangeSyntax, 5 FileHeaderSyntax, and any other value none. Only the first two get the
     * current validating flag, and the X12 delegate also has length validation turned off.
     */
    public void selectSyntax(final int syntax) {
        if (syntax == 0) {
            this.delegate = new X12Parser(this.strictMode);
            this.delegate.setValidating(this.isValidating());
            ((X12Parser)this.delegate).setValidateLengths(false);
        }
        else if (syntax == 1) {
            this.delegate = new EdiSyntaxV3();
            this.delegate.setValidating(this.isValidating());
        }
        else if (syntax == 3) {
            this.delegate = new BatchSyntax();
        }
        else if (syntax == 4) {
            this.delegate = new InterchangeSyntax();
        }
        else if (syntax == 5) {
            this.delegate = new FileHeaderSyntax();
        }
        else {
            this.delegate = null;
        }
    }
    
    /**
     * Called with text buffered from the XML stream. It returns null while no complete unit is
     * present, and otherwise a header, body segment or trailer. handled[0] is set when the text
     * was used without producing a segment (a loop opened or closed, or an explicit trailer held
     * back). errorMessage, if given, receives a message for an unknown type attribute.
     */
    public Segment parseSegment(final String data, final boolean[] handled, final String[] errorMessage) {
        Segment result = null;
        handled[0] = false;
        boolean ready = false;
        // True when the current delegate has no group header; then an Interchange element may lack
        // a Meta child, and its opening tag alone counts as a complete unit.
        final boolean noInterchangeMeta = this.delegate != null && !this.delegate.hasGroupHeader();
        // skip leading XML comments
        int index = data.indexOf("<");
        // index ends on the first '<' that does not open a comment, or is -1 when none remains,
        // which leaves the text not ready.
        while (index >= 0 && data.length() > index + 3 && data.charAt(index + 1) == '!' && data.charAt(index + 2) == '-' && data.charAt(index + 3) == '-') {
            index = data.indexOf("<", index + 4);
        }
        // decide whether the buffered text forms a complete unit to parse
        if (index >= 0 && data.length() > index + 2) {
            // A leading '</' means the buffer holds only a closing tag; it is parsed at once so
            // that the resulting exception can produce a trailer or pop a loop.
            if (data.charAt(index + 1) == '/') {
                ready = true;
            }
            else {
                // Otherwise the unit is ready when the last closing tag repeats the first opening
                // name; for example '<N1><N101>X</N101></N1>' ends with N1 and starts with N1.
                final int closeStart = data.lastIndexOf("</");
                final int closeEnd = data.lastIndexOf(">");
                if (closeStart > index && closeEnd > closeStart) {
                    final String closeName = data.substring(closeStart + 2, closeEnd);
                    ready = data.substring(index + 1, index + 1 + closeName.length()).equals(closeName);
                    // Checking for '>' keeps a span that covers more than one tag from being taken
                    // as a name. A closing Meta or container tag also completes the unit even when
                    // the first tag differs.
                    if (!ready && closeName.indexOf('>') < 0) {
                        final String localName = this.stripPrefix(closeName);
                        ready = (localName.equals("Meta") || localName.equals("TransactionSet") || localName.equals("FunctionalGroup") || localName.equals("Interchange"));
                    }
                }
                else if (closeEnd > index) {
                    // With no closing tag, an opening tag is enough only for a loop, or for a
                    // level whose path is set, or for an Interchange without Meta. Spaces are
                    // stripped from the attributes so that type = "Loop" still matches. When
                    // attributes exist, only the type decides, so '<LoopA type="Segment">' is not
                    // ready.
                    String tagName = data.substring(index + 1, data.indexOf('>', index + 1));
                    String attributes = "";
                    final int spaceIndex = tagName.indexOf(" ");
                    if (spaceIndex > 0) {
                        attributes = tagName.substring(spaceIndex + 1).replace(" ", "");
                        tagName = tagName.substring(0, spaceIndex);
                    }
                    ready = (attributes.length() > 0) ? attributes.contains("type=\"Loop\"") : tagName.contains("Loop");
                    if (!ready && ((this.transactionPath.length() > 0 && tagName.equals("TransactionSet")) || (this.groupPath.length() > 0 && tagName.equals("FunctionalGroup")) || ((this.interchangePath.length() > 0 || noInterchangeMeta) && tagName.equals("Interchange")))) {
                        ready = true;
                    }
                }
            }
        }
        // Null with handled[0] false signals that no unit is complete yet.
        if (!ready) {
            return null;
        }
        // A fresh reader is used per call; the source is preserved so Meta content can be cut out
        // verbatim and re-parsed by readSegment.
        final SaxBuilder reader = new SaxBuilder(null, new Object());
        try {
            reader.setPreserveSource(true);
            reader.setKeepSpaces(this.keepSpaces);
            reader.parse(data);
            final XmlNode root = reader.getRoot();
            if (root == null) {
                return null;
            }
            final String rootName = this.stripPrefix(root.getName());
            // The type attribute, empty when absent, chooses between transaction, loop and segment
            // handling below.
            final String type = this.findAttribute(root, "type");
            if (rootName.equals("Interchange")) {
                this.hasDelimiters = false;
                // Delimiters are taken only when they are the root's single attribute. The value
                // is unescaped and prefixed with UNA for EdiSyntaxV3.parseUnaString, matching the
                // five or six characters writeDelimiters produces, which gives 8 or 9 characters.
                if (root.attributes.size() == 1 && ((Attribute)root.attributes.get(0)).getName().equals("Delimiters")) {
                    final String una = "UNA" + unescapeXml(((Attribute)root.attributes.get(0)).getValue());
                    if (una.length() >= 8) {
                        final Delimiters delimiters = this.getDelimiters();
                        EdiSyntaxV3.parseUnaString(una, delimiters);
                        this.copyDelimiters(delimiters);
                        this.hasDelimiters = true;
                    }
                }
                XmlNode metaNode;
                // Without an interchange path the Meta element is the root's first child; with
                // one, the path text is parsed by the same reader and its first node is used.
                if (this.interchangePath.length() <= 0) {
                    metaNode = root.getChild(0);
                }
                else {
                    reader.reset();
                    reader.parse(this.interchangePath);
                    metaNode = reader.selectNode("/[1]");
                }
                String metaContent = "";
                // A missing, empty or non-Meta node is accepted only when the current delegate has
                // no group header. The converter then adopts that delegate's tags and builds the
                // header from empty content.
                if (metaNode == null || metaNode.end <= metaNode.start || !this.stripPrefix(metaNode.getName()).equals("Meta")) {
                    if (!noInterchangeMeta) {
                        return null;
                    }
                    this.segmentTags = this.delegate.segmentTags;
                }
                else {
                    metaContent = reader.getSource(metaNode.contentStart, metaNode.contentEnd);
                    final XmlNode headerNode = metaNode.getChild(0);
                    String headerTag;
                    // A Meta with no header element is accepted only when the current delegate
                    // reports syntax number 5; the header is then taken as FHS.
                    if (headerNode == null) {
                        if (this.delegate == null || this.delegate.getSyntaxNumber() != 5) {
                            return null;
                        }
                        headerTag = "FHS";
                    }
                    else {
                        headerTag = this.stripPrefix(headerNode.getName());
                    }
                    // The header element's name picks the delegate by prefix, for example a name
                    // starting ISA gives selectSyntax(0). The converter then takes the delegate's
                    // segment tags, so header and trailer checks follow that syntax.
                    if (headerTag.startsWith("ISA")) {
                        this.selectSyntax(0);
                        this.segmentTags = this.delegate.segmentTags;
                        // Delimiters read from the attribute are copied with the release character
                        // cleared for this syntax.
                        if (this.hasDelimiters) {
                            final Delimiters syntaxDelimiters = new Delimiters();
                            syntaxDelimiters.copyFrom(this.getDelimiters());
                            syntaxDelimiters.setReleaseCharacter('\0');
                            this.copyDelimiters(syntaxDelimiters);
                        }
                    }
                    else if (headerTag.startsWith("UNB")) {
                        this.selectSyntax(1);
                        this.segmentTags = this.delegate.segmentTags;
                    }
                    else if (headerTag.startsWith("STX")) {
                        this.selectSyntax(3);
                        this.segmentTags = this.delegate.segmentTags;
                    }
                    else if (headerTag.startsWith("FHS")) {
                        this.selectSyntax(5);
                        this.segmentTags = this.delegate.segmentTags;
                    }
                    else {
                        this.selectSyntax(-1);
                    }
                    // The element is rejected when no delegate was chosen or when the delegate's
                    // interchange tag is not a prefix of the header name.
                    if (this.delegate == null || !headerTag.startsWith(this.delegate.getInterchangeTag())) {
                        return null;
                    }
                }
                // The Meta content is wrapped in the delegate's interchange tag so readSegment
                // returns a segment with that tag; with tag T and content C the text becomes
                // '<T>C</T>'.
                final String headerXml = "<" + this.delegate.getInterchangeTag() + ">" + metaContent + "</" + this.delegate.getInterchangeTag() + ">";
                this.interchangeSegment = this.readSegment(headerXml);
                this.pendingSegment = null;
                // For an EdiSyntaxV3 delegate, the second component of a composite first element
                // sets the controlling agency after normalising, unless it is blank.
                if (this.delegate instanceof EdiSyntaxV3) {
                    final Element firstElement = this.interchangeSegment.getElement(0);
                    if (firstElement != null && firstElement.isComposite()) {
                        final String agency = firstElement.getComponent(1).getValue();
                        if (!agency.isBlank()) {
                            ((EdiSyntaxV3)this.delegate).setControllingAgency(EdiUtils.normalize(agency));
                        }
                    }
                }
                result = this.interchangeSegment;
                // A new interchange restarts all three counters.
                this.groupCount = this.transactionCount = this.segmentCount = 0;
            }
            else if (rootName.equals("FunctionalGroup")) {
                XmlNode metaNode;
                // Same Meta lookup as for the interchange, using groupPath.
                if (this.groupPath.length() <= 0) {
                    metaNode = root.getChild(0);
                }
                else {
                    reader.reset();
                    reader.parse(this.groupPath);
                    metaNode = reader.selectNode("/[1]");
                }
                if (metaNode == null || metaNode.end <= metaNode.start || !this.stripPrefix(metaNode.getName()).equals("Meta")) {
                    return null;
                }
                final String metaContent = reader.getSource(metaNode.contentStart, metaNode.contentEnd);
                final XmlNode headerNode = metaNode.getChild(0);
                if (headerNode == null) {
                    return null;
                }
                // The delegate is not chosen again here; the header name must start with the
                // existing delegate's group tag.
                if (this.delegate == null || !this.stripPrefix(headerNode.getName()).startsWith(this.delegate.getGroupTag())) {
                    return null;
                }
                final String headerXml = "<" + this.delegate.getGroupTag() + ">" + metaContent + "</" + this.delegate.getGroupTag() + ">";
                this.groupSegment = this.readSegment(headerXml);
                this.pendingSegment = null;
                // A group header restarts segment and transaction counting and adds one to the
                // group count.
                this.segmentCount = 0;
                result = this.groupSegment;
                ++this.groupCount;
                this.transactionCount = 0;
            }
            else if (rootName.startsWith("TX-") && "TransactionSet".equalsIgnoreCase(type)) {
                XmlNode metaNode;
                if (this.transactionPath.length() <= 0) {
                    metaNode = root.getChild(0);
                }
                else {
                    reader.reset();
                    reader.parse(this.transactionPath);
                    metaNode = reader.selectNode("/[1]");
                }
                if (metaNode == null || metaNode.end <= metaNode.start || !this.stripPrefix(metaNode.getName()).equals("Meta")) {
                    return null;
                }
                final String metaContent = reader.getSource(metaNode.contentStart, metaNode.contentEnd);
                // No header element is required inside this Meta; its whole content becomes the
                // message header under the delegate's message tag.
                if (this.delegate == null) {
                    return null;
                }
                final String headerXml = "<" + this.delegate.getMessageTag() + ">" + metaContent + "</" + this.delegate.getMessageTag() + ">";
                this.transactionSegment = this.readSegment(headerXml);
                this.pendingSegment = null;
                this.segmentCount = 0;
                result = this.transactionSegment;
                ++this.transactionCount;
            }
            else if ("Loop".equalsIgnoreCase(type) || (EdiUtils.isEmpty(type) && rootName.contains("Loop"))) {
                // A loop opening produces no segment; its name is pushed so the matching closing
                // tag can pop it.
                this.loopStack.add(rootName);
                handled[0] = true;
            }
            else if (rootName.equals(this.getMessageTrailerTag()) || rootName.equals(this.getGroupTrailerTag()) || rootName.equals(this.getInterchangeTrailerTag())) {
                // keep explicit trailers until the closing tag arrives
                this.pendingSegment = this.readSegment(data);
                // The held trailer is returned later by the closing-tag branch through
                // takeSegment, so only handled is set here and the result stays null.
                handled[0] = true;
            }
            else if (root.end > root.start && (EdiUtils.isEmpty(type) || "Segment".equalsIgnoreCase(type))) {
                this.pendingSegment = null;
                result = this.readSegment(data);
                ++this.segmentCount;
            }
            else if (EdiUtils.isEmpty(type) || "TransactionSet".equalsIgnoreCase(type) || "Segment".equalsIgnoreCase(type)) {
                result = null;
            }
            else {
                if (errorMessage != null && errorMessage.length > 0) {
                    errorMessage[0] = "Invalid type value (" + type + "), it must be " + "TransactionSet" + ", " + "Loop" + ", or " + "Segment" + ".";
                }
                result = null;
            }
        }
        catch (EdiException ex) {
            // Parse failures give null except for the closing-tag case below.
            result = null;
            // 201: only a closing tag was read, so emit the matching trailer
            if (ex.getCode() == 201) {
                if (this.delegate != null) {
                    final int closeStart = data.lastIndexOf("</");
                    final int closeEnd = data.lastIndexOf(">");
                    if (closeStart >= 0 && closeEnd > closeStart) {
                        // The name of the last closing tag, with any prefix removed, picks which
                        // trailer to build.
                        final String closeName = this.stripPrefix(data.substring(closeStart + 2, closeEnd).trim());
                        final String closeTag = "/" + closeName;
                        if (closeTag.equals("/Interchange")) {
                            final Segment trailer = this.takeSegment(this.getInterchangeTrailerTag());
                            // The count is the group count, or the transaction count when no group
                            // was opened; for example 0 groups and 3 transactions passes 3.
                            this.delegate.writeInterchangeTrailer(this.interchangeSegment, trailer, (this.groupCount == 0) ? this.transactionCount : this.groupCount);
                            result = trailer;
                        }
                        else if (closeTag.equals("/FunctionalGroup")) {
                            final Segment trailer = this.takeSegment(this.getGroupTrailerTag());
                            this.delegate.writeGroupTrailer(this.groupSegment, trailer, this.transactionCount);
                            result = trailer;
                        }
                        else if (closeTag.equals("/TransactionSet")) {
                            final Segment trailer = this.takeSegment(this.getMessageTrailerTag());
                            // There is no document node, and the count is the body segments plus
                            // 2, so 3 body segments pass 5.
                            this.delegate.writeMessageTrailer(null, this.transactionSegment, trailer, this.segmentCount + 2);
                            result = trailer;
                        }
                        else if (this.loopStack.size() > 0 && closeName.equals(this.loopStack.lastElement())) {
                            this.loopStack.removeElementAt(this.loopStack.size() - 1);
                            handled[0] = true;
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Appends the XML for one segment to sb. Headers open their container and a Meta wrapper, body
     * segments become type="Segment" elements, and trailers close what their header opened.
     * allElements writes every defined element rather than only the used ones; codeValues writes
     * known codes as Code/Value pairs.
     */
    public void writeSegment(final Segment ediSegment, final String newline, final boolean allElements, final boolean codeValues, final StringBuffer sb) {
        boolean inMeta = false;
        final String tag = ediSegment.getTag();
        String elementTag = tag;
        if (!this.isInterchangeTrailerTag(tag) && !this.isGroupTrailerTag(tag)) {
            if (this.isMessageTrailerTag(tag)) {
                // The message trailer first closes the TX- element opened by its header, then
                // closes the transaction container in the same way as the other trailers.
                if (this.openTransactionTag.length() > 0) {
                    sb.append("</");
                    sb.append(this.openTransactionTag);
                    sb.append('>');
                    sb.append(newline);
                }
                this.openTransactionTag = "";
                sb.append('<');
                sb.append(tag);
                sb.append('>');
                return;
            }
            if (this.isInterchangeTag(tag)) {
                sb.append('<');
                sb.append(tag);
                // Delimiters and namespace declarations go on the opening Interchange tag.
                this.writeDelimiters(sb);
                if (!EdiUtils.isEmpty(this.getVendorUrl())) {
                    sb.append(" xmlns=\"");
                    sb.append(this.getVendorUrl());
                    sb.append("\"");
                }
                sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
                // A delegate without group headers gets no Meta wrapper or header content, which
                // is the form parseSegment accepts as an Interchange without Meta.
                if (this.delegate != null && !this.delegate.hasGroupHeader()) {
                    return;
                }
                sb.append(newline);
                sb.append('<');
                sb.append("Meta");
                sb.append('>');
                sb.append(newline);
                inMeta = true;
            }
            else if (this.isGroupTag(tag)) {
                sb.append('<');
                sb.append(tag);
                sb.append('>');
                sb.append(newline);
                sb.append('<');
                sb.append("Meta");
                sb.append('>');
                sb.append(newline);
                inMeta = true;
            }
            else if (this.isMessageTag(tag)) {
                sb.append('<');
                sb.append(tag);
                sb.append('>');
                sb.append(newline);
                // The TX- name comes from the nearest document node above the segment's
                // definition, or is TX-NoSchema without one; it stays open until the message
                // trailer.
                this.openTransactionTag = findSchemaTag(ediSegment.getDefinition());
                if (this.openTransactionTag.length() > 0) {
                    sb.append('<');
                    sb.append(this.openTransactionTag);
                    sb.append(" ");
                    sb.append("type");
                    sb.append("=\"");
                    sb.append("TransactionSet");
                    sb.append("\">");
                    sb.append(newline);
                }
                sb.append('<');
                sb.append("Meta");
                sb.append('>');
                sb.append(newline);
                inMeta = true;
            }
            else {
                final EdiSegmentTable definition = ediSegment.getDefinition();
                if (definition != null && this.outputMode == 1) {
                    this.writeComment(definition.getDescription(), newline, sb);
                }
                // When toTagName changes the tag, the original tag is kept in SegmentName so
                // readSegment can restore it.
                elementTag = EdiUtils.toTagName(tag, 'S');
                if (EdiUtils.isEmpty(ediSegment.getSegmentName()) && !elementTag.equals(tag)) {
                    ediSegment.setSegmentName(tag);
                }
                sb.append('<');
                sb.append(elementTag);
                sb.append(" ");
                sb.append("type");
                sb.append("=\"");
                sb.append("Segment");
                sb.append("\"");
                if (!EdiUtils.isEmpty(ediSegment.getSegmentName())) {
                    sb.append(" ");
                    sb.append("SegmentName");
                    sb.append("=\"");
                    sb.append(ediSegment.getSegmentName());
                    sb.append("\"");
                }
                if (definition != null && this.outputMode == 0) {
                    this.writeDescAttribute(definition.getDescription(), sb);
                }
                sb.append('>');
                sb.append(newline);
            }
            // lastName is shared across this segment's elements so that writeElement and
            // writeComposite can mark a same-named neighbour with repeat="false".
            final String[] lastName = new String[1];
            // allElements chooses every defined element over only the used ones; repeats below
            // follow the same choice.
            final int elementCount = allElements ? ediSegment.getElementCount() : ediSegment.getUsedElementCount();
            for (int e = 0; e < elementCount; ++e) {
                final Element element = ediSegment.getElement(e);
                final int repeatCount = allElements ? element.getRepeatCount() : element.getUsedRepeatCount();
                if (element.isComposite()) {
                    // An element with no repeats is still written once, with position -1 meaning
                    // its current value is used without selecting a repeat.
                    if (repeatCount > 0) {
                        for (int r = 0; r < repeatCount; ++r) {
                            this.writeComposite(sb, element, r, newline, lastName, allElements, codeValues);
                        }
                    }
                    else {
                        this.writeComposite(sb, element, -1, newline, lastName, allElements, codeValues);
                    }
                }
                else if (repeatCount > 0) {
                    for (int r = 0; r < repeatCount; ++r) {
                        this.writeElement(sb, element, r, newline, lastName, codeValues);
                    }
                }
                else {
                    this.writeElement(sb, element, -1, newline, lastName, codeValues);
                }
            }
            // Headers close only Meta and leave their container open for the body; body segments
            // close their own element.
            if (inMeta) {
                sb.append("</");
                sb.append("Meta");
                sb.append('>');
            }
            else {
                sb.append("</");
                sb.append(elementTag);
                sb.append('>');
            }
        }
        else {
            // Trailer tags start with '/', so writing '<' plus the tag closes the container; with
            // the initial tag set, '/FunctionalGroup' gives '</FunctionalGroup>'.
            sb.append('<');
            sb.append(tag);
            sb.append('>');
        }
    }
    
    /**
     * Hands out the held trailer only when its tag equals the one wanted, otherwise a fresh
     * segment with that tag. In both cases the held one is dropped, so it is used at most once.
     */
    private Segment takeSegment(final String tag) {
        Segment pendingSegment = this.pendingSegment;
        this.pendingSegment = null;
        if (pendingSegment == null || !tag.equals(pendingSegment.getTag())) {
            pendingSegment = new Segment();
            pendingSegment.setTag(tag);
        }
        return pendingSegment;
    }
    
    /**
     * Generic tag set used until a delegate is chosen: three container names, then their closing
     * forms in reverse order at positions 3 to 5, each made by a leading '/'.
     */
    private void initSegmentTags() {
        this.segmentTags = new String[6];
        this.segmentTags[0] = "Interchange";
        this.segmentTags[1] = "FunctionalGroup";
        this.segmentTags[2] = "TransactionSet";
        this.segmentTags[3] = "/" + this.segmentTags[2];
        this.segmentTags[4] = "/" + this.segmentTags[1];
        this.segmentTags[5] = "/" + this.segmentTags[0];
    }
    
    /**
     * Nothing is written for null or empty text; suffix is the newline, or empty for code values.
     */
    private void writeComment(final String text, final String suffix, final StringBuffer sb) {
        if (text != null && text.length() > 0) {
            sb.append("<!--");
            escapeXml(text, sb);
            sb.append("-->");
            sb.append(suffix);
        }
    }
    
    /**
     * In mode 1 the description also appears as a comment. With asElements the value becomes a
     * Code element followed by a Value element; the code arrives already escaped and the
     * description is escaped here. Otherwise only the code is appended.
     */
    private void writeCodeValue(final String code, final String description, final boolean asElements, final StringBuffer sb) {
        if (this.outputMode == 1) {
            this.writeComment(description, "", sb);
        }
        if (asElements) {
            sb.append("<");
            sb.append("Code");
            sb.append(">");
            sb.append(code);
            sb.append("</");
            sb.append("Code");
            sb.append("><");
            sb.append("Value");
            sb.append(">");
            escapeXml(description, sb);
            sb.append("</");
            sb.append("Value");
            sb.append(">");
        }
        else {
            sb.append(code);
        }
    }
    
    private void writeDescAttribute(final String description, final StringBuffer sb) {
        if (description != null && description.length() > 0) {
            sb.append(" ");
            sb.append("desc");
            sb.append("=\"");
            escapeXml(description, sb);
            sb.append("\"");
        }
    }
    
    /**
     * Matches the exact name, prefix included; the empty string is returned when no attribute
     * matches, which looks the same as an empty value.
     */
    private String findAttribute(final XmlNode xmlNode, final String name) {
        for (int i = 0; i < xmlNode.attributes.size(); ++i) {
            final Attribute attribute = (Attribute)xmlNode.attributes.elementAt(i);
            if (attribute.getName().equals(name)) {
                return attribute.getValue();
            }
        }
        return "";
    }
    
    /**
     * Builds a Segment from one XML element. The tag comes from the root name, or from its
     * SegmentName attribute when present, and each child becomes an element, with nesting read up
     * to two levels below it.
     */
    private Segment readSegment(final String xml) {
        final Segment ediSegment = new Segment();
        final SaxBuilder reader = new SaxBuilder(null, new Object());
        final String xpath = "/[1]";
        reader.setPreserveSource(true);
        reader.setKeepSpaces(this.keepSpaces);
        reader.parse(xml);
        reader.moveTo(xpath);
        ediSegment.setTag(this.stripPrefix(reader.getCurrentName()));
        final String segmentName = reader.getAttribute("SegmentName");
        if (!EdiUtils.isEmpty(segmentName)) {
            ediSegment.setTag(segmentName);
        }
        final int childCount = reader.getChildCount();
        Element lastElement = null;
        String lastName = "";
        boolean lastComposite = false;
        boolean isNew = true;
        // Children are numbered from 1 in the selectNode path.
        for (int i = 1; i <= childCount; ++i) {
            final XmlNode node = reader.selectNode(xpath + "/[" + i + "]");
            final String name = this.stripPrefix(node.getName());
            // A child counts as a composite when typed so or when it has children of its own.
            final boolean isComposite = "Composite".equalsIgnoreCase(this.findAttribute(node, "type")) || node.getChildCount() > 0;
            final boolean noRepeat = "false".equalsIgnoreCase(this.findAttribute(node, "repeat"));
            Element element;
            // consecutive elements with the same name form repetitions
            if (noRepeat || lastElement == null || !lastName.equals(name) || lastComposite != isComposite) {
                element = new Element();
                element.setName(name);
                lastElement = element;
                lastName = name;
                lastComposite = isComposite;
                isNew = true;
            }
            else {
                element = lastElement;
                element.addRepeat();
                isNew = false;
            }
            if (isComposite) {
                for (int c = 0; c < node.getChildCount(); ++c) {
                    final XmlNode child = node.getChild(c);
                    final String childName = this.stripPrefix(child.getName());
                    final EdiSimpleElement component = new EdiSimpleElement();
                    component.setName(childName);
                    if ("Composite".equalsIgnoreCase(this.findAttribute(child, "type")) || child.getChildCount() > 0) {
                        // Sub-components take their text directly, so nesting below this level is
                        // not built into further elements.
                        for (int s = 0; s < child.getChildCount(); ++s) {
                            final XmlNode sub = child.getChild(s);
                            final EdiSimpleElement subComponent = new EdiSimpleElement();
                            subComponent.setName(this.stripPrefix(sub.getName()));
                            subComponent.setValue(sub.getText());
                            component.addComponent(subComponent);
                        }
                    }
                    else {
                        component.setValue(child.getText());
                    }
                    element.addComponent(component);
                }
            }
            else {
                element.setValue(node.getText());
            }
            // A repeat belongs to an element already added, so only new elements are appended to
            // the segment.
            if (isNew) {
                ediSegment.addElement(element);
            }
        }
        return ediSegment;
    }
    
    /**
     * Writes one simple element, or repeat pos of it, on its own line. Empty values become
     * self-closing, with xsi:nil when the definition is mandatory with a positive minimum length,
     * and known codes may be rewritten by writeCodeValue.
     */
    private void writeElement(final StringBuffer sb, final Element element, final int pos, final String newline, final String[] lastName, final boolean codeValues) {
        if (pos != -1) {
            element.selectRepeat(pos);
        }
        final EdiElement ediElement = (EdiElement)element.getDefinition();
        if (ediElement != null && this.outputMode == 1) {
            this.writeComment(ediElement.getDescription(), newline, sb);
        }
        element.setTrim(this.trimValues);
        final String name = EdiUtils.toElementName(element.getName());
        sb.append("<");
        sb.append(name);
        // A name equal to the previous element's gets repeat="false" only on its first repeat. Two
        // separate elements named N write the second as <N repeat="false">, while later repeats of
        // one element stay plain so readSegment merges them back.
        if (!name.equals(lastName[0])) {
            lastName[0] = name;
        }
        else if (pos == -1 || pos == 0) {
            sb.append(" ");
            sb.append("repeat");
            sb.append("=\"");
            sb.append("false");
            sb.append("\"");
        }
        if (ediElement != null && this.outputMode == 0) {
            this.writeDescAttribute(ediElement.getDescription(), sb);
        }
        StringBuffer valueBuffer = new StringBuffer();
        // The escaped value goes into its own buffer so it can be tested for emptiness and handed
        // to writeCodeValue.
        escapeXml(element.getValue(), valueBuffer);
        if (valueBuffer.length() <= 0) {
            sb.append((ediElement != null && ediElement.isMandatory() && ediElement.getMinLength() > 0) ? " xsi:nil=\"true\"/>" : "/>");
        }
        else {
            sb.append(">");
            if (ediElement != null && (this.outputMode == 1 || codeValues) && !ediElement.isComposite()) {
                // The description is looked up with the raw value, not the escaped one.
                final String description = ediElement.getCodeDescription(element.getValue());
                if (!EdiUtils.isEmpty(description)) {
                    this.writeCodeValue(valueBuffer.toString(), description, codeValues, sb);
                    // A null buffer marks the value as already written by writeCodeValue.
                    valueBuffer = null;
                }
            }
            if (valueBuffer != null) {
                sb.append(valueBuffer.toString());
            }
            sb.append("</");
            sb.append(name);
            sb.append(">");
        }
        sb.append(newline);
    }
    
    /**
     * Writes a type="Composite" wrapper and then one child per component. Unnamed components are
     * named from the composite name and their 1-based position, so the second unnamed component of
     * C becomes C.2.
     */
    private void writeComposite(final StringBuffer sb, final Element element, final int pos, final String newline, final String[] lastName, final boolean allElements, final boolean codeValues) {
        final ElementDef definition = element.getDefinition();
        element.setTrim(this.trimValues);
        final String name = EdiUtils.toElementName(element.getName());
        if (definition != null && this.outputMode == 1) {
            this.writeComment(definition.getDescription(), newline, sb);
        }
        sb.append("<");
        sb.append(name);
        sb.append(" ");
        sb.append("type");
        sb.append("=\"");
        sb.append("Composite");
        sb.append("\"");
        if (!name.equals(lastName[0])) {
            lastName[0] = name;
        }
        else if (pos == -1 || pos == 0) {
            sb.append(" ");
            sb.append("repeat");
            sb.append("=\"");
            sb.append("false");
            sb.append("\"");
        }
        if (definition != null && this.outputMode == 0) {
            this.writeDescAttribute(definition.getDescription(), sb);
        }
        sb.append(">");
        sb.append(newline);
        // The repeat is selected before any component is read.
        if (pos != -1) {
            element.selectRepeat(pos);
        }
        for (int componentCount = allElements ? element.getComponentCount() : element.getUsedComponentCount(), i = 0; i < componentCount; ++i) {
            final EdiSimpleElement component = element.getComponent(i);
            component.setTrim(this.trimValues);
            String componentName = EdiUtils.toElementName(component.getName());
            if (componentName.length() <= 0) {
                componentName = name + "." + (i + 1);
            }
            final ElementDef componentDef = component.getDefinition();
            final boolean isComposite = componentDef != null && componentDef.isComposite();
            if (componentDef != null && this.outputMode == 1) {
                this.writeComment(componentDef.getDescription(), newline, sb);
            }
            sb.append("<");
            sb.append(componentName);
            if (componentDef != null && this.outputMode == 0) {
                this.writeDescAttribute(componentDef.getDescription(), sb);
            }
            // A component whose definition is composite is written as a nested wrapper holding its
            // sub-components instead of a value.
            if (isComposite) {
                sb.append(" ");
                sb.append("type");
                sb.append("=\"");
                sb.append("Composite");
                sb.append("\"");
            }
            sb.append(">");
            StringBuffer valueBuffer = new StringBuffer();
            if (!isComposite) {
                escapeXml(component.getValue(), valueBuffer);
                if (componentDef != null && (this.outputMode == 1 || codeValues)) {
                    final String description = ((EdiElement)componentDef).getCodeDescription(component.getValue());
                    if (!EdiUtils.isEmpty(description)) {
                        this.writeCodeValue(valueBuffer.toString(), description, codeValues, sb);
                        valueBuffer = null;
                    }
                }
            }
            else {
                final int subCount = allElements ? component.getComponentCount() : component.getUsedComponentCount();
                // A newline follows the opening tag only when sub-components follow, so an empty
                // nested composite stays on one line.
                if (subCount > 0) {
                    sb.append(newline);
                }
                for (int j = 0; j < subCount; ++j) {
                    final EdiSimpleElement sub = component.getComponent(j);
                    sub.setTrim(this.trimValues);
                    String subName = EdiUtils.toElementName(sub.getName());
                    if (subName.length() <= 0) {
                        subName = componentName + "." + (j + 1);
                    }
                    final EdiElement subDef = (EdiElement)sub.getDefinition();
                    if (subDef != null && this.outputMode == 1) {
                        this.writeComment(subDef.getDescription(), newline, sb);
                    }
                    sb.append("<");
                    sb.append(subName);
                    if (subDef != null && this.outputMode == 0) {
                        this.writeDescAttribute(subDef.getDescription(), sb);
                    }
                    sb.append(">");
                    StringBuffer subBuffer = new StringBuffer();
                    escapeXml(sub.getValue(), subBuffer);
                    if (subDef != null && (this.outputMode == 1 || codeValues)) {
                        final String description = subDef.getCodeDescription(sub.getValue());
                        if (!EdiUtils.isEmpty(description)) {
                            this.writeCodeValue(subBuffer.toString(), description, codeValues, sb);
                            subBuffer = null;
                        }
                    }
                    if (subBuffer != null) {
                        sb.append(subBuffer.toString());
                    }
                    sb.append("</");
                    sb.append(subName);
                    sb.append(">");
                    sb.append(newline);
                }
            }
            if (valueBuffer != null) {
                sb.append(valueBuffer.toString());
            }
            sb.append("</");
            sb.append(componentName);
            sb.append(">");
            sb.append(newline);
        }
        sb.append("</");
        sb.append(name);
        sb.append(">");
        sb.append(newline);
    }
    
    // writes the delimiters as a UNA-style attribute
    private void writeDelimiters(final StringBuffer sb) {
        final Delimiters delimiters = this.getDelimiters();
        if (delimiters != null && !delimiters.isUnset()) {
            // The order is component, element, '.', release, repetition and, when set, terminator.
            // A delegate of syntax number 0 gets a space for release, and an unset repetition
            // separator becomes a space. For example ':' '+' release '?' with no repetition and
            // terminator '~' gives ":+.? ~".
            final char releaseCharacter = (this.delegate.getSyntaxNumber() == 0) ? ' ' : delimiters.getReleaseCharacter();
            char repetitionSeparator = delimiters.getRepetitionSeparator();
            if (repetitionSeparator == '\0') {
                repetitionSeparator = ' ';
            }
            String delimiterText = "" + delimiters.getComponentSeparator() + delimiters.getElementSeparator() + '.' + releaseCharacter + repetitionSeparator;
            final char segmentTerminator = delimiters.getSegmentTerminator();
            if (segmentTerminator != '\0') {
                delimiterText += segmentTerminator;
            }
            sb.append(" ");
            sb.append("Delimiters");
            sb.append("=\"");
            escapeXml(delimiterText, sb);
            sb.append("\"");
        }
    }
    
    /**
     * Walks up the definition's parents to the first node of type 0, which is used as the document
     * node whose key names the TX- element.
     */
    private String findSchemaTag(NodeDef node) {
        while (node != null) {
            if (node.getNodeType() == 0) {
                return transactionTypeName((DocumentNode)node);
            }
            node = node.getParent();
        }
        return "TX-NoSchema";
    }
    
    /**
     * Drops a namespace prefix; a colon at index 0 leaves the name unchanged.
     */
    private String stripPrefix(final String name) {
        final int index = name.indexOf(':');
        if (index > 0) {
            return name.substring(index + 1);
        }
        return name;
    }
    
    /**
     * Copies text to sb with the five predefined XML entities replaced, appending each unchanged
     * run in one piece; for example a<b becomes a&lt;b.
     */
    static void escapeXml(final String text, final StringBuffer sb) {
        int i = 0;
        int start = 0;
        final int length = text.length();
        for (i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            if (ch == '<') {
                if (i > start) {
                    sb.append(text.substring(start, i));
                }
                sb.append("&lt;");
                start = i + 1;
            }
            else if (ch == '>') {
                if (i > start) {
                    sb.append(text.substring(start, i));
                }
                sb.append("&gt;");
                start = i + 1;
            }
            else if (ch == '&') {
                if (i > start) {
                    sb.append(text.substring(start, i));
                }
                sb.append("&amp;");
                start = i + 1;
            }
            else if (ch == '\'') {
                if (i > start) {
                    sb.append(text.substring(start, i));
                }
                sb.append("&apos;");
                start = i + 1;
            }
            else if (ch == '\"') {
                if (i > start) {
                    sb.append(text.substring(start, i));
                }
                sb.append("&quot;");
                start = i + 1;
            }
        }
        // A start still at 0 means nothing was escaped, so the whole text is appended; otherwise
        // only the tail after the last replaced character is.
        if (start == 0) {
            sb.append(text);
        }
        else if (i > start) {
            sb.append(text.substring(start, i));
        }
    }
    
    /**
     * Reverses escapeXml for the same five entities only. Any other '&' sequence is copied
     * unchanged, and text containing none of them is returned as the same string; for example
     * &lt;: becomes <:.
     */
    private static String unescapeXml(final String text) {
        final StringBuffer sb = new StringBuffer();
        int i = 0;
        int start = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '&') {
                final int index = text.indexOf(";", i);
                if (index > i) {
                    final String entity = text.substring(i, index + 1);
                    if (entity.equals("&lt;")) {
                        if (i > start) {
                            sb.append(text.substring(start, i));
                        }
                        sb.append("<");
                        start = i = index + 1;
                        continue;
                    }
                    if (entity.equals("&gt;")) {
                        if (i > start) {
                            sb.append(text.substring(start, i));
                        }
                        sb.append(">");
                        start = i = index + 1;
                        continue;
                    }
                    if (entity.equals("&amp;")) {
                        if (i > start) {
                            sb.append(text.substring(start, i));
                        }
                        sb.append("&");
                        start = i = index + 1;
                        continue;
                    }
                    if (entity.equals("&apos;")) {
                        if (i > start) {
                            sb.append(text.substring(start, i));
                        }
                        sb.append("'");
                        start = i = index + 1;
                        continue;
                    }
                    if (entity.equals("&quot;")) {
                        if (i > start) {
                            sb.append(text.substring(start, i));
                        }
                        sb.append("\"");
                        start = i = index + 1;
                        continue;
                    }
                }
            }
            ++i;
        }
        if (start == 0) {
            return text;
        }
        if (i > start) {
            sb.append(text.substring(start, i));
        }
        return sb.toString();
    }
    
    /**
     * Name of the XML element that wraps a transaction; key ABC gives TX-ABC.
     */
    public static String transactionTypeName(final DocumentNode documentNode) {
        return "TX-" + documentNode.getKey();
    }
}
