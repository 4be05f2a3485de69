/*
 * Turns a character stream into EDI structure events and validation warnings. While state is 0,
 * process hands each character to scanChar, which gathers the header segment by rules chosen from
 * the syntax number. After that, characters go to interchangeParser, which calls back into this
 * object with tags, raw segments and finished segments. handleSegment numbers each segment and
 * sorts it by tag into interchange, group, message or data. It also builds headers and trailers
 * the syntax leaves out, checks trailer counts and control numbers, and forwards events to the
 * outer callback. setSyntax must come before begin, process or finish, because all three read the
 * syntax.
 */
package VelreZa;

class EdiScanner implements EdiCallback {
   /**
    * Holds only the header segment scanned in state 0; rawBuffer holds every character since the
    * last handled segment and feeds getBufferedText and synthesized message headers.
    */
   private StringBuffer segmentBuffer = new StringBuffer();
   private StringBuffer rawBuffer = new StringBuffer();
   /**
    * An interchange trailer sets this back to 0, and so does an FHS, BHS or MSH tag under syntax
    * 5, so the next header is scanned again.
    */
   private int state;
   /**
    * Running segment number; only the constructor and reset clear it, so numbers keep rising
    * across interchanges.
    */
   private int segmentCount;
   private boolean unaChecked;
   private boolean inInterchange;
   private boolean inMessage;
   // [0] segments in the message, [1] messages in the group, [2] groups in the interchange
   private int[] counters;
   private String interchangeControl;
   private String groupControl;
   private String messageControl;
   private boolean crossFieldValidation;
   private boolean allowShortIsa;
   private boolean keepSpaces;
   private boolean allowTrailingSeparator;
   private EdiSyntaxBase syntax;
   private DocumentNode schema;
   private EdiInterchangeParser interchangeParser;
   /**
    * Current node in the loop tree built from schema; null without a schema, or after resolveLoop
    * climbs past the root, which stops loop tracking until the next schema spec.
    */
   private LoopState loop;
   private EdiWarningHandler warnings;
   private EdiCallback callback;
   private LoopFactory loopFactory;
   private Segment scratch;
   /**
    * Zero turns off count, control number, definition, element and loop-position checks, but
    * header error warnings are still sent. The constructor leaves it at 0, and reset sets it to 1.
    */
   private int outputMode;

   public EdiScanner(EdiCallback callback) {
      this.interchangeParser = new EdiInterchangeParser();
      this.loopFactory = new LoopFactory();
      this.scratch = new Segment();
      this.counters = new int[3];
      this.callback = callback;
      this.interchangeParser.setCallback(this);
      this.syntax = null;
      this.warnings = null;
      this.schema = null;
      this.state = 0;
      this.segmentCount = 0;
      this.unaChecked = false;
      this.inInterchange = false;
      this.inMessage = false;
      this.crossFieldValidation = false;
      this.allowShortIsa = false;
      this.keepSpaces = true;
      this.loop = null;
      this.clearCounter(0);
      this.clearCounter(1);
      this.clearCounter(2);
   }

   public boolean isUnaChecked() {
      return this.unaChecked;
   }

   public void setUnaChecked(boolean unaChecked) {
      this.unaChecked = unaChecked;
   }

   /**
    * Builds a new parser on each call, a SyntaxAwareParser when getMaxRepeat is positive, so
    * nothing held by the old parser carries over; the callback link and the trailing-separator
    * flag are set again on the new one.
    */
   public void setSyntax(EdiSyntaxBase syntax) {
      this.syntax = syntax;
      if (this.hasRepeatingSegments()) {
         this.interchangeParser = new SyntaxAwareParser(this.syntax);
      } else {
         this.interchangeParser = new EdiInterchangeParser();
      }

      this.interchangeParser.setCallback(this);
      this.interchangeParser.setAllowTrailingSeparator(this.allowTrailingSeparator);
   }

   public void setSchema(DocumentNode schema) {
      this.schema = schema;
   }

   public void setWarnings(EdiWarningHandler warnings) {
      this.warnings = warnings;
   }

   public boolean isCrossFieldValidation() {
      return this.crossFieldValidation;
   }

   public void setCrossFieldValidation(boolean crossFieldValidation) {
      this.crossFieldValidation = crossFieldValidation;
   }

   public boolean isAllowShortIsa() {
      return this.allowShortIsa;
   }

   public void setAllowShortIsa(boolean allowShortIsa) {
      this.allowShortIsa = allowShortIsa;
   }

   public boolean isAllowTrailingSeparator() {
      return this.allowTrailingSeparator;
   }

   public void setAllowTrailingSeparator(boolean allowTrailingSeparator) {
      this.allowTrailingSeparator = allowTrailingSeparator;
      this.interchangeParser.setAllowTrailingSeparator(allowTrailingSeparator);
   }

   public boolean isKeepSpaces() {
      return this.keepSpaces;
   }

   public void setKeepSpaces(boolean keepSpaces) {
      this.keepSpaces = keepSpaces;
   }

   /**
    * Text read since the last handled segment, since handleSegment clears the buffer at its end.
    */
   public String getBufferedText() {
      return this.rawBuffer.length() > 0 ? this.rawBuffer.toString() : "";
   }

   public int getOutputMode() {
      return this.outputMode;
   }

   public void setOutputMode(int outputMode) {
      this.outputMode = outputMode;
   }

   /**
    * Besides position, counters, buffers, control numbers and schema, this also turns off
    * crossFieldValidation and allowShortIsa and sets outputMode to 1. syntax, warnings, callback,
    * keepSpaces and allowTrailingSeparator are kept.
    */
   public void reset() {
      this.schema = null;
      this.state = 0;
      this.segmentCount = 0;
      this.unaChecked = false;
      this.inInterchange = false;
      this.inMessage = false;
      this.crossFieldValidation = false;
      this.allowShortIsa = false;
      this.loop = null;
      this.outputMode = 1;
      this.interchangeParser.reset();
      this.segmentBuffer.setLength(0);
      this.rawBuffer.setLength(0);
      this.clearCounter(0);
      this.clearCounter(1);
      this.clearCounter(2);
      this.interchangeControl = this.groupControl = this.messageControl = "";
   }

   /**
    * When hasGroupHeader is false, header scanning is skipped: the syntax builds an interchange
    * header, it is handled at once, and process sends every later character to the parser.
    */
   public void begin() throws EdiException {
      if (this.state == 0 && !this.syntax.hasGroupHeader()) {
         this.sendInterchangeHeader();
         this.state = 1;
      }
   }

   /**
    * Flushes the parser first, so its last segment is handled before a closing segment is added.
    * Then it adds at most one trailer, an interchange or a message trailer, chosen by the same
    * syntax flags handleSegment uses.
    */
   public void finish() throws EdiException {
      this.interchangeParser.flush();
      if (this.inInterchange && !this.syntax.hasMessageHeader()) {
         this.sendInterchangeTrailer();
      } else if (this.inMessage && !this.syntax.hasInterchangeTrailer()) {
         this.sendMessageTrailer();
      }

   }

   public void process(char ch) throws EdiException {
      // Appended before dispatch, so a segment's raw text includes the character that ends it.
      this.rawBuffer.append(ch);
      // state 0: reading the interchange header, state 1: reading the body
      switch(this.state) {
      case 0:
         if (this.scanChar(ch)) {
            this.state = 1;
         }
         break;
      case 1:
         int syntaxNumber = this.syntax.getSyntaxNumber();
         if (syntaxNumber == 2) {
            this.interchangeParser.processXmlChar(ch, (EdiXmlConverter)this.syntax);
         } else {
            this.interchangeParser.processChar(ch);
         }
      }

   }

   /**
    * Returns true once the header segment is complete and handled, which moves process to state 1.
    * Whitespace and a byte order mark are skipped only while the buffer is empty.
    */
   public boolean scanChar(char ch) throws EdiException {
      if (this.segmentBuffer.length() == 0) {
         if (Character.isWhitespace(ch) || ch == '\ufeff') {
            return false;
         }
      }

      this.segmentBuffer.append(ch);
      int syntaxNumber = this.syntax.getSyntaxNumber();
      if (syntaxNumber == 0) {
         // Syntax 0 ends the header by length at 106 buffered characters. This test runs before
         // the line-break test, so a break in that last position stays in the header text.
         if (this.segmentBuffer.length() >= 106) {
            this.emitSegment();
            this.segmentBuffer.setLength(0);
            return true;
         }

         // With short ISAs allowed, a line break ends the header early. The break is removed
         // before parsing, and the X12Parser is set lenient.
         if (this.isAllowShortIsa() && (ch == '\r' || ch == '\n')) {
            ((X12Parser)this.syntax).setLenient(true);

            this.segmentBuffer.setLength(this.segmentBuffer.length() - 1);
            this.emitSegment();
            this.segmentBuffer.setLength(0);
            return true;
         }
      } else {
         int position;
         if (syntaxNumber == 1) {
            if (!this.unaChecked) {
               // The UNA check waits for exactly nine characters. If they start with UNA they are
               // parsed as a header and dropped; otherwise they stay buffered as the start of the
               // next header. The ninth character is never tested as a terminator.
               if (this.segmentBuffer.length() == 9) {
                  position = this.segmentBuffer.indexOf("UNA");
                  if (position == 0) {
                     this.syntax.parseHeader(this.segmentBuffer.toString());
                     this.segmentBuffer.setLength(0);
                  }

                  this.unaChecked = true;
               }

               return false;
            }

            Delimiters delimiters = this.syntax.getDelimiters();
            position = this.segmentBuffer.length();
            // ch sits at position-1, so position-2 is the character before it, and a terminator
            // right after a release character is data. A terminator that is the first character
            // still ends the segment.
            if (delimiters.isSegmentTerminator(ch) && (position < 2 || !delimiters.isReleaseCharacter(this.segmentBuffer.charAt(position - 2)))) {
               Segment segment = this.syntax.parseHeader(this.segmentBuffer.toString());
               this.handleSegment(segment);
               // Delimiters are copied to the parser only after the header is parsed and handled,
               // so body parsing uses what the syntax reports after this header.
               this.interchangeParser.setDelimiters(this.syntax.getDelimiters());
               this.segmentBuffer.setLength(0);
               return true;
            }
         } else {
            if (syntaxNumber == 3) {
               position = this.segmentBuffer.length();
               char last = position < 2 ? '\0' : this.segmentBuffer.charAt(position - 2);
               Delimiters delimiters = this.syntax.getDelimiters();
               // Unlike syntax 1, a terminator needs a character before it; last is '\0' when the
               // terminator is alone in the buffer.
               if (delimiters.isSegmentTerminator(ch) && last != '\0' && !delimiters.isReleaseCharacter(last)) {
                  Segment segment = this.syntax.parseHeader(this.segmentBuffer.toString());
                  this.handleSegment(segment);
                  this.interchangeParser.setDelimiters(this.syntax.getDelimiters());
                  this.segmentBuffer.setLength(0);
                  return true;
               }
            } else if (syntaxNumber == 5) {
               // The carriage return stays in the parsed text. If no interchange is open and the
               // tag is not an interchange tag, a built interchange header is handled first and
               // takes the lower segment number.
               if (ch == '\r') {
                  Segment segment = this.syntax.parseHeader(this.segmentBuffer.toString());
                  if (!this.inInterchange && !this.syntax.isInterchangeTag(segment.getTag())) {
                     this.sendInterchangeHeader();
                  }

                  this.handleSegment(segment);
                  this.interchangeParser.setDelimiters(this.syntax.getDelimiters());
                  this.interchangeParser.endLine();
                  this.segmentBuffer.setLength(0);
                  return true;
               }
            } else if (ch == '>') {
               Segment segment = this.syntax.parseHeader(this.segmentBuffer.toString());
               if (segment != null) {
                  this.setUnaChecked(((EdiXmlConverter)this.syntax).hasDelimiters());
                  this.handleSegment(segment);
                  this.segmentBuffer.setLength(0);
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Used by both syntax 0 exits; the caller clears the buffer afterwards.
    */
   private void emitSegment() throws EdiException {
      Segment segment = this.syntax.parseHeader(this.segmentBuffer.toString());
      this.handleSegment(segment);
      this.interchangeParser.setDelimiters(this.syntax.getDelimiters());
   }

   /**
    * Clears schema before announcing the message type, so onSchemaSpec builds a loop tree only if
    * schema is set again during the outer callback, for example through setSchema.
    */
   private void selectMessageSchema(Segment segment) {
      this.schema = null;
      String messageType = this.syntax.getMessageType(segment);
      this.onSchemaSpec(this.syntax, messageType);
   }

   /**
    * Walks the loop tree from the current node until a node matches segment. A repeatable node
    * that does not match is first searched child by child, so a new repetition can start.
    * Otherwise the walk goes to the next sibling; when siblings run out it closes loops and climbs
    * to the parent. Climbing past the root leaves loop null and returns with no definition set.
    */
   private void resolveLoop(Segment segment) {
      if (this.loop == null) {
         return;
      }

      LoopState child = null;

      while(!this.loop.matches(segment)) {
         // A getMaxRepeat of zero or less means no limit; once the limit is reached, the children
         // are not searched.
         if (this.loop.isRepeatable() && (this.loop.getMaxRepeat() <= 0 || this.loop.getRepeatCount() < this.loop.getMaxRepeat())) {
            child = this.loop.firstChild();

            while(!child.matches(segment)) {
               if (!child.moveNext()) {
                  child = null;
                  break;
               }
            }

            if (child != null) {
               break;
            }
         }

         // A node passed over goes to reportMissing with the number this segment will get; nested
         // nodes are not reported.
         if (!this.loop.isNested() && this.getOutputMode() != 0) {
            this.loop.reportMissing(this.warnings, this.segmentCount + 1, segment);
         }

         if (!this.loop.moveNext()) {
            if (this.loop.isLoop() || this.loop.isNested()) {
               this.endLoop();
            }

            this.loop = this.loop.getParent();
            if (this.loop == null) {
               return;
            }
         }
      }

      // A match on a loop start or repeatable node opens a repetition: startLoop gets the loop or
      // group name, the count rises, and the walk descends to the matched child or the first
      // child, whose definition is then used.
      if (this.loop.isLoopStart() || this.loop.isRepeatable()) {
         this.startLoop(this.loop.isLoopStart() ? this.loop.getLoopName() : this.loop.getGroupName());
         this.loop.incrementCount();
         if (this.getOutputMode() != 0) {
            this.loop.reportMissing(this.warnings, this.segmentCount + 1, this.loop.getStartSegment());
         }

         if (child == null) {
            this.loop = this.loop.firstChild();
         } else {
            this.loop = child;
         }
      }

      EdiSegmentTable definition = this.loop.getSegmentDef();
      int number = segment.getNumber();
      // The number is set to segmentCount+1 only for validation and then restored; it is the number
      // handleSegment will assign next.
      segment.setNumber(this.segmentCount + 1);
      if (!this.hasRepeatingSegments() && this.getOutputMode() != 0) {
         segment.validateDefinition(definition, this.warnings);
      }

      segment.setDefinition(definition);
      segment.setNumber(number);
      // Counts the match on the node the segment landed on; for a new repetition the parent was
      // counted too.
      this.loop.incrementCount();
   }

   /**
    * Handles segments from the parser, from header scanning and from synthesis, and calls itself
    * to insert headers and trailers. A null segment is ignored.
    */
   private void handleSegment(Segment segment) {
      if (segment != null) {
         // segmentCount counts every handled segment, synthesized ones included, starting from 1.
         segment.setNumber(++this.segmentCount);

         try {
            // A definition already set by loop resolution is kept.
            if (segment.getDefinition() == null) {
               segment.setDefinition(this.syntax.getSegmentTable(segment.getTag()));
            }

            this.syntax.processMessageHeader(segment);
         } catch (EdiException error) {
            if (error.getCode() == 1101 && this.warnings != null) {
               this.warnings.warn(10, EdiException.describe(error), segment.getNumber(), segment.getTag(), "024", "8", "1", segment.getElementCount() + 1);
            } else if (error.getCode() == 1103 && this.warnings != null) {
               this.warnings.warn(12, EdiException.describe(error), segment.getNumber(), segment.getTag(), "014", "8", "8", segment.getElementCount() + 1);
            } else {
               if (error.getCode() != 1104 || this.warnings == null) {
                  if (error.getCode() == 1102) {
                     try {
                        if (this.warnings != null) {
                           this.warnings.warn(10, EdiException.describe(error), segment.getNumber(), segment.getTag(), "022", "8", "1", segment.getElementCount() + 1);
                        }

                        this.startInterchange(segment);
                     } catch (Exception ignored) {
                     }
                  }
                  // EdiException leaves a method with no throws clause, so it is unchecked; it
                  // ends this segment's handling here.
                  throw error;
               }

               this.warnings.warn(12, EdiException.describe(error), segment.getNumber(), segment.getTag(), "015", "8", "9", segment.getElementCount() + 1);
            }
         }

         String tag = segment.getTag();
         if (this.syntax.isInterchangeTag(tag)) {
            // A second interchange header while one is open first gets a trailer for the previous
            // interchange, unless the syntax has message headers.
            if (this.inInterchange && !this.syntax.hasMessageHeader()) {
               this.sendInterchangeTrailer();
            }

            this.inInterchange = true;
            this.startInterchange(segment);
            this.clearCounter(2);
            this.clearCounter(1);
            this.interchangeControl = this.syntax.getInterchangeControlNumber(segment);
         } else if (this.syntax.isInterchangeTrailerTag(tag)) {
            if (this.inMessage && !this.syntax.hasInterchangeTrailer()) {
               this.sendMessageTrailer();
            }

            this.inInterchange = false;
            this.endInterchange(segment);
            if (this.getOutputMode() != 0) {
               // The trailer's count is checked against the group counter, index 2, and its
               // control number against the one stored from the header.
               this.validateTotalCount(3, segment, 2);
               this.validateControlNumber(4, segment, this.interchangeControl);
            }

            this.interchangeControl = this.groupControl = this.messageControl = "";
            this.state = 0;
         } else if (this.syntax.isGroupTag(tag)) {
            this.startGroup(segment);
            this.clearCounter(1);
            this.incrementCounter(2);
            this.groupControl = "";

            try {
               this.groupControl = this.syntax.getGroupControlNumber(segment);
            } catch (EdiException error) {
               // Only error 1011 is downgraded; groupControl then stays empty for the trailer
               // comparison.
               if (error.getCode() != 1011) {
                  throw error;
               }

               if (this.warnings != null) {
                  this.warnings.warn(10, EdiException.describe(error), segment.getNumber(), segment.getTag(), "024", "8", "1", segment.getElementCount() + 1);
               }
            }
         } else if (this.syntax.isGroupTrailerTag(tag)) {
            if (this.inMessage && !this.syntax.hasInterchangeTrailer()) {
               this.sendMessageTrailer();
            }

            this.endGroup(segment);
            if (this.getOutputMode() != 0) {
               this.validateTotalCount(2, segment, 1);
               this.validateControlNumber(5, segment, this.groupControl);
            }
         } else if (this.syntax.isMessageTag(tag)) {
            if (this.inMessage && !this.syntax.hasInterchangeTrailer()) {
               this.sendMessageTrailer();
            }

            this.inMessage = true;
            this.selectMessageSchema(segment);
            // A header with no definition of its own takes the definition of the node loopFactory
            // just created.
            if (this.loop != null && segment.getDefinition() == null) {
               segment.setDefinition(this.loop.getSegmentDef());
               this.loop.markStarted();
            }

            this.startTransaction(segment);
            this.clearCounter(0);
            this.incrementCounter(1);
            // Checks use the parent syntax when there is one. With a group trailer, the header
            // counts as segment 1, so header plus two data segments reach 3 before the trailer.
            EdiSyntaxBase rules = this.syntax.getParentSyntax() != null ? this.syntax.getParentSyntax() : this.syntax;
            if (rules.hasGroupTrailer()) {
               this.incrementCounter(0);
            }

            this.messageControl = this.syntax.getControlNumber(segment);
            // A message before any group header counts as one group, so the interchange trailer's
            // group count is at least 1.
            if (this.getCounter(2) == 0) {
               this.incrementCounter(2);
            }
         } else if (this.syntax.isMessageTrailerTag(tag)) {
            // Closes every open loop or nested node with endLoop, climbing until a plain node or
            // null.
            while(this.loop != null && (this.loop.isLoop() || this.loop.isNested())) {
               this.endLoop();
               this.loop = this.loop.getParent();
            }

            this.inMessage = false;
            this.endTransaction(segment);
            // When both flags hold, header and trailer are both counted: header, two data segments
            // and trailer give 4.
            if (this.syntax.hasInterchangeTrailer()) {
               this.incrementCounter(0);
            }

            if (this.getOutputMode() != 0) {
               this.validateTotalCount(1, segment, 0);
               this.validateControlNumber(6, segment, this.messageControl);
            }
         } else {
            // Data outside a message, in a syntax without group trailers, first gets a message
            // header built from the raw text so far; that nested call clears rawBuffer. The data
            // segment is then resolved against the new loop tree when one exists.
            if (!this.inMessage && !this.syntax.hasGroupTrailer()) {
               Segment header = new Segment();
               header.setValue(0, this.rawBuffer.toString());
               this.syntax.writeMessageHeader(null, segment.getTag(), header);
               header.setTag(this.syntax.getMessageTag());
               this.handleSegment(header);
               if (this.loop != null && segment.getDefinition() == null) {
                  this.resolveLoop(segment);
                  this.syntax.processMessageHeader(segment);
               }
            }

            this.incrementCounter(0);
            this.notifySegment(segment);
            if (this.loop != null && this.getOutputMode() != 0) {
               // With repeating segments, resolveLoop skipped definition validation, so it runs
               // here.
               if (this.hasRepeatingSegments() && segment.getDefinition() != null) {
                  segment.validateDefinition(segment.getDefinition(), this.warnings);
               }

               this.loop.checkSegment(this.warnings, segment.getNumber(), segment.getTag());
            }

            // Without an interchange trailer in the syntax, the message closes after a segment
            // whose tag equals the schema's last node. The schema must have more than two nodes,
            // and that node must be of type 1 with minOccurs of zero or less.
            if (this.inMessage && !this.syntax.hasInterchangeTrailer() && this.schema != null && this.schema.getNodeCount() > 2) {
               NodeDef lastNode = this.schema.getNode(this.schema.getNodeCount() - 1);
               if (lastNode.getNodeType() == 1 && lastNode.getMinOccurs() <= 0) {
                  String lastTag = lastNode.getTag();
                  if (tag.equals(lastTag)) {
                     this.sendMessageTrailer();
                  }
               }
            }
         }

         if (this.getOutputMode() != 0) {
            segment.checkElements(this.warnings, this.keepSpaces);
            if (this.crossFieldValidation) {
               segment.validateElements(this.warnings);
            }
         }

         this.rawBuffer.setLength(0);
      }
   }

   private void incrementCounter(int index) {
      this.counters[index]++;
   }

   private void clearCounter(int index) {
      this.counters[index] = 0;
   }

   private int getCounter(int index) {
      return this.counters[index];
   }

   /**
    * Compares the first element, read as an int, with the counter; a trailer with no elements is
    * not checked. An element of 5 against 4 counted segments warns "Actual count was 4".
    */
   private void validateTotalCount(int code, Segment segment, int counterIndex) {
      if (segment.getElementCount() <= 0) {
         return;
      }

      Attribute countElement = segment.getElement(0);
      if (countElement.getIntValue() != this.getCounter(counterIndex)) {
         this.reportError(code, segment, countElement.getName() + " has an invalid total count number. Actual count was " + this.getCounter(counterIndex), "000", "8", "7");
      }

   }

   private void validateControlNumber(int code, Segment segment, String expected) {
      // Skipped unless the governing syntax has trailer control numbers. If reading the actual
      // value fails, it stays empty, and a mismatch is reported unless expected is also empty.
      EdiSyntaxBase rules = this.syntax.getParentSyntax() != null ? this.syntax.getParentSyntax() : this.syntax;
      if (!rules.hasTrailerControlNumber()) {
         return;
      } else {
         String actual = "";
         Attribute controlElement = null;

         try {
            actual = this.syntax.getTrailerControlNumber(segment);
            controlElement = segment.getElement(1);
         } catch (Exception ignored) {
         }

         if (!expected.equals(actual)) {
            String label;
            if (controlElement == null) {
               label = segment.getName();
            } else {
               label = controlElement.getName();
            }

            String errorCode;
            // Interchange mismatches, code 4, carry 001; group and message mismatches carry 000.
            if (code == 4) {
               errorCode = "001";
            } else {
               errorCode = "000";
            }

            this.reportError(code, segment, label + " has an invalid control number. Expected value was: " + expected, errorCode, "8", "7");
         }
      }
   }

   private void reportError(int code, Segment segment, String message, String errorCode, String segmentErrorCode, String elementErrorCode) {
      if (this.warnings != null) {
         this.warnings.warn(code, message, segment.getNumber(), segment.getTag(), errorCode, segmentErrorCode, elementErrorCode, 0);
      }

   }

   /**
    * Picks the parser class in setSyntax and decides whether definition validation runs in
    * resolveLoop or in handleSegment.
    */
   private boolean hasRepeatingSegments() {
      return this.syntax != null && this.syntax.getMaxRepeat() > 0;
   }

   /**
    * Built trailers go through handleSegment like read ones, so they get numbers, events and count
    * checks.
    */
   private void sendMessageTrailer() {
      Segment trailer = new Segment();
      this.syntax.writeMessageTrailer(null, trailer, trailer, this.getCounter(0));
      trailer.setTag(this.syntax.getMessageTrailerTag());
      this.handleSegment(trailer);
   }

   private void sendInterchangeHeader() {
      Segment header = new Segment();
      this.syntax.addInterchangeHeader(header);
      header.setTag(this.syntax.getInterchangeTag());
      this.handleSegment(header);
   }

   private void sendInterchangeTrailer() {
      Segment trailer = new Segment();
      this.syntax.writeInterchangeTrailer(trailer, trailer, this.getCounter(2) == 0 ? this.getCounter(1) : this.getCounter(2));
      trailer.setTag(this.syntax.getInterchangeTrailerTag());
      this.handleSegment(trailer);
   }

   /**
    * These forwarders drop the event when no callback is set; counters and checks still run.
    */
   public void startInterchange(Segment segment) {
      if (this.callback != null) {
         this.callback.startInterchange(segment);
      }

   }

   public void endInterchange(Segment segment) {
      if (this.callback != null) {
         this.callback.endInterchange(segment);
      }

   }

   public void startGroup(Segment segment) {
      if (this.callback != null) {
         this.callback.startGroup(segment);
      }

   }

   public void endGroup(Segment segment) {
      if (this.callback != null) {
         this.callback.endGroup(segment);
      }

   }

   public void startTransaction(Segment segment) {
      if (this.callback != null) {
         this.callback.startTransaction(segment);
      }

   }

   public void endTransaction(Segment segment) {
      if (this.callback != null) {
         this.callback.endTransaction(segment);
      }

   }

   public void startLoop(String name) {
      if (this.callback != null) {
         this.callback.startLoop(name);
      }

   }

   public void endLoop() {
      if (this.callback != null) {
         this.callback.endLoop();
      }

   }

   public void notifySegment(Segment segment) {
      if (this.callback != null) {
         this.callback.onSegment(segment);
      }

   }

   public void onSegment(Segment segment) {
      this.handleSegment(segment);
   }

   public void onSegmentTag(String tag) {
      // Chooses the definition the parser gets for the tag just read: the syntax table entry, else
      // the loop node the tag resolves to when a loop tree exists and repeats are allowed, else
      // none.
      if (this.syntax.getSyntaxNumber() == 5) {
         // header segments restart header scanning
         if ("FHS".equals(tag) || "BHS".equals(tag) || "MSH".equals(tag)) {
            // The buffers are reset to hold only the tag and element separator, and state goes to
            // 0, so scanChar completes this as a fresh interchange header.
            Delimiters delimiters = this.syntax.getDelimiters();
            this.rawBuffer.setLength(0);
            this.segmentBuffer.setLength(0);
            this.segmentBuffer.append(tag);
            this.segmentBuffer.append(delimiters.getElementSeparator());
            this.state = 0;
            return;
         }

         EdiSegmentTable definition = this.syntax.getSegmentTable(tag);
         if (definition != null) {
            this.interchangeParser.setSegmentDef(definition);
         } else if (this.loop != null && this.syntax.getMaxRepeat() > 0) {
            // scratch stands in for the segment not yet parsed, so resolveLoop can move the loop
            // position and emit loop events early.
            this.scratch.initDefinition(null);
            this.scratch.setTag(tag);
            this.resolveLoop(this.scratch);
            this.interchangeParser.setSegmentDef(this.scratch.getDefinition());
         } else {
            this.interchangeParser.setSegmentDef(null);
         }
      } else {
         EdiSegmentTable definition = this.syntax.getSegmentTable(tag);
         if (definition != null) {
            this.interchangeParser.setSegmentDef(definition);
         } else if (this.loop != null && this.syntax.getMaxRepeat() > 0) {
            this.scratch.initDefinition(null);
            this.scratch.setTag(tag);
            this.resolveLoop(this.scratch);
            this.interchangeParser.setSegmentDef(this.scratch.getDefinition());
         } else {
            this.interchangeParser.setSegmentDef(null);
         }
      }

   }

   /**
    * Segments that already have a table definition leave the loop position unchanged.
    */
   public void onSegmentRaw(Segment segment) {
      if (segment.getDefinition() == null) {
         this.resolveLoop(segment);
      }

   }

   public void onSchemaSpec(EdiSyntaxBase syntax, String messageType) {
      if (this.callback != null) {
         this.callback.onSchemaSpec(syntax, messageType);
      }

      this.loop = null;
      if (this.schema != null) {
         this.loop = this.loopFactory.create(null, this.schema, 0);
         // handleSegment sets inMessage before selectMessageSchema, so this runs only when the
         // spec comes from another caller outside a message; it places the tree on the message
         // type.
         if (!this.inMessage && !this.syntax.hasGroupTrailer()) {
            this.scratch.initDefinition(null);
            this.scratch.setTag(messageType);
            this.resolveLoop(this.scratch);
            this.interchangeParser.setSegmentDef(this.scratch.getDefinition());
         }
      }

   }
}
