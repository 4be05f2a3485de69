/*
 * Drives an EDI scanner over a string, file or stream and turns its callbacks into listener
 * events. Unless the version is 3, it also builds a node tree of interchanges, groups,
 * transactions, loops and segments. Input goes one character at a time to EdiScanner, which calls
 * back startInterchange, startGroup, onSegment and the rest. Each callback updates openFlags,
 * moves the cursor through the tree and fires the matching event. After a file or stream parse the
 * root is selected, and path queries then walk the tree from the root or from the selected node.
 * When no tree is built, the selection accessors report the last segment the scanner delivered
 * instead.
 */
package VelreZa;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class EdiParser
  extends BaseComponent
  implements EdiCallback
{
  /**
   * Charset name used to decode file and stream input; it defaults to ASCII.
   */
  private String encoding;
  /**
   * Ranges from 0 to 3. It picks the child insertion offsets, and the value 3 turns tree building
   * off.
   */
  private int version;
  /**
   * Counts the characters fed to the scanner since the last reset. Repeated parseString calls keep
   * adding to it.
   */
  private long charCount;
  // bit 1: open interchange, bit 2: open functional group, bit 4: open transaction set
  private int openFlags;
  /**
   * When true, a successful selection stores the node's own resolved path in currentXPath instead
   * of the query text.
   */
  private boolean resolveXPathOnSet;
  /**
   * Set for the length of a parse; checkNotBusy rejects a second parse or a verifyComplete while
   * it is set.
   */
  private boolean busy;
  private String inputString;
  private String inputFileName;
  /**
   * Holds the last successfully selected path, or "" after a reset.
   */
  private String currentXPath;
  private EdiScanner scanner;
  /**
   * The segment from the most recent scanner callback; the selection accessors fall back to it
   * when no tree is built.
   */
  private Segment currentSegment;
  /**
   * Created on the first interchange of a parse; it stays null when no tree is built.
   */
  private EdiNode root;
  /**
   * Starting point for relative paths; it is null until a path is selected.
   */
  private EdiNode selectedNode;
  /**
   * The node that new children attach to while the tree is built; start and end callbacks move it
   * down and up.
   */
  private EdiNode cursor;
  private EdiNodeFactory nodeFactory = new EdiNodeFactory();
  private boolean useSchemaId;
  private boolean preserveWhitespace;
  /**
   * The short-ISA and cross-field flags are kept here so resetParseState can push them back into
   * the scanner after scanner.reset().
   */
  private boolean allowShortIsa;
  private boolean crossFieldValidation;
  private InputStream inputStream = null;
  /**
   * A shared empty result for getSelectedAttributes when the selection has no attributes.
   */
  private static Vector emptyVector = new Vector();
  private EdiListener listener;
  
  /**
   * The parent becomes the listener only if it implements EdiListener; otherwise every fire*
   * call does nothing.
   */
  public EdiParser(Object parent, Object eh)
  {
    super(eh);
    if (parent instanceof EdiListener) {
      this.listener = (EdiListener) parent;
    }
    // The scanner must exist before initialize runs, because resetParseState calls scanner.reset()
    // and pushes flags into it.
    this.scanner = new EdiScanner(this);
    this.scanner.setWarnings(this);
    initialize();
    // Installs syntax 0 in both the base component and the scanner. preserveWhitespace is already
    // false at this point.
    selectSyntax(0);
  }
  
  private void initialize()
  {
    // Unlike resetParseState, this also puts every configuration field back to its default, so
    // reset() discards the encoding, version and flag settings.
    this.version = 0;
    this.useSchemaId = false;
    this.preserveWhitespace = false;
    this.allowShortIsa = false;
    this.crossFieldValidation = false;
    this.inputStream = null;
    this.inputString = "";
    this.inputFileName = "";
    this.encoding = "ASCII";
    
    resetParseState();
  }
  
  /**
   * Clears per-parse state only; configuration fields are untouched. The short-ISA and
   * cross-field validation flags are pushed again after scanner.reset() so the scanner always
   * matches the fields.
   */
  private void resetParseState()
  {
    this.charCount = 0L;
    this.resolveXPathOnSet = false;
    this.busy = false;
    this.openFlags = 0;
    this.currentSegment = null;
    this.selectedNode = null;
    this.root = null;
    this.cursor = null;
    this.scanner.reset();
    this.currentXPath = "";
    this.scanner.setAllowShortIsa(this.allowShortIsa);
    this.scanner.setCrossFieldValidation(this.crossFieldValidation);
  }
  
  @Override
  public void selectSyntax(int type)
  {
    // After the base class switches syntax, the new syntax object is configured and then handed to
    // the scanner, so both use the same instance.
    super.selectSyntax(type);
    EdiSyntaxBase syn = getSyntax();
    // Only syntax number 2 is an EdiXmlConverter here, so it alone gets the whitespace flag.
    // preserveWhitespace therefore takes effect at the next selectSyntax call.
    if (syn.getSyntaxNumber() == 2) {
      ((EdiXmlConverter)syn).setKeepSpaces(this.preserveWhitespace);
    }
    this.scanner.setSyntax(getSyntax());
  }
  
  public String getEncoding()
  {
    return this.encoding;
  }
  
  public void setEncoding(String s)
  {
    this.encoding = s;
  }
  
  public int getVersion()
  {
    return this.version;
  }
  
  /**
   * Out-of-range values fall back to 3 rather than being rejected. For example, -1 or 7 both
   * become 3, which turns tree building off.
   */
  public void setVersion(int v)
  {
    this.version = v;
    if ((this.version < 0) || (this.version > 3)) {
      this.version = 3;
    }
  }
  
  public long getCharCount()
  {
    return this.charCount;
  }
  
  public String getInputString()
  {
    return this.inputString;
  }
  
  public void setInputString(String s)
  {
    this.inputString = s;
  }
  
  public String getInputFileName()
  {
    return this.inputFileName;
  }
  
  public void setInputFileName(String s)
  {
    this.inputFileName = s;
  }
  
  private boolean isResolveXPathOnSet()
  {
    return this.resolveXPathOnSet;
  }
  
  public void setResolveXPathOnSet(boolean b)
  {
    this.resolveXPathOnSet = b;
  }
  
  public String getPendingText()
  {
    return this.scanner.getBufferedText();
  }
  
  /**
   * Climbs from the selected node to the nearest transaction node (type 5) and returns its message
   * type. It returns "" when there is no selection or no transaction ancestor.
   */
  public String getSelectedText()
  {
    if (this.selectedNode != null)
    {
      EdiNode node = this.selectedNode;
      
      EdiSyntaxBase syntax = getSyntax();
      while (node != null)
      {
        if (node.getType() == 5) {
          return syntax.getMessageType(node.getSegment());
        }
        node = node.getParent();
      }
    }
    return "";
  }
  
  public String getSelectedName()
  {
    if (this.selectedNode != null) {
      return this.selectedNode.getName();
    }
    // With no tree, the last delivered segment stands in for the selection. With a tree but
    // nothing selected, the result is "".
    if ((!isBuildingTree()) && (this.currentSegment != null)) {
      return this.currentSegment.getName();
    }
    return "";
  }
  
  public int getSelectedOccurrence()
  {
    // A selected node that has no segment, such as the root or a loop, reports occurrence 0.
    if (this.selectedNode != null)
    {
      Segment segment = this.selectedNode.getSegment();
      if (segment != null) {
        return segment.getNumber();
      }
    }
    else if ((!isBuildingTree()) && (this.currentSegment != null))
    {
      return this.currentSegment.getNumber();
    }
    return 0;
  }
  
  public String getSelectedValue()
  {
    if (this.selectedNode != null) {
      return this.selectedNode.getValue();
    }
    if ((!isBuildingTree()) && (this.currentSegment != null)) {
      // Without a tree, the segment tag is reported as the value.
      return this.currentSegment.getTag();
    }
    return "";
  }
  
  public int getSelectedLevel()
  {
    if (this.selectedNode != null) {
      return this.selectedNode.getLevel();
    }
    return 0;
  }
  
  /**
   * Selected nodes and fallback segments use different code sets; see getNodeTypeCode and
   * getSegmentTypeCode.
   */
  public int getSelectedType()
  {
    if (this.selectedNode != null) {
      return getNodeTypeCode(this.selectedNode);
    }
    if ((!isBuildingTree()) && (this.currentSegment != null)) {
      return getSegmentTypeCode(this.currentSegment);
    }
    return 0;
  }
  
  public String getCurrentXPath()
  {
    return this.currentXPath;
  }
  
  /**
   * An empty path or "." leaves the selection unchanged. An unknown path raises 1012, and
   * selectNode raises 1013 when no tree exists.
   */
  public void setXPath(String path)
    throws EdiException
  {
    if ((path == null) || (path.length() == 0) || (path.equals("."))) {
      return;
    }
    if (!selectNode(path)) {
      throw new EdiException(1012, "Invalid XPath.");
    }
  }
  
  /**
   * Loops and the root have no segment, so they yield the empty vector. The current useSchemaId
   * value is stamped onto each returned attribute before it is returned.
   */
  public Vector getSelectedAttributes()
  {
    Vector attrs = null;
    if (getSelectedNode() != null) {
      attrs = getSelectedNode().getAttributeList();
    } else if ((!isBuildingTree()) && (this.currentSegment != null)) {
      attrs = this.currentSegment.getAttributeList();
    }
    if (attrs == null) {
      attrs = emptyVector;
    }
    for (int i = 0; i < attrs.size(); i++) {
      ((Attribute)attrs.elementAt(i)).setUseSchemaId(this.useSchemaId);
    }
    return attrs;
  }
  
  /**
   * Checks run innermost first, so an open transaction is reported before an open group or
   * interchange. Leftover buffered text is checked before any of them.
   */
  public void verifyComplete()
    throws EdiException
  {
    checkNotBusy();
    // Whitespace left after the last terminator does not count as an incomplete segment.
    if (this.scanner.getBufferedText().trim().length() > 0) {
      throw new EdiException(1014, "Document contains incomplete segments.");
    }
    if ((this.openFlags & 0x4) != 0) {
      throw new EdiException(1015, "Document contains an open transaction set.");
    }
    if ((this.openFlags & 0x2) != 0) {
      throw new EdiException(1015, "Document contains an open functional group.");
    }
    if ((this.openFlags & 0x1) != 0) {
      throw new EdiException(1015, "Document contains an open interchange.");
    }
  }
  
  public void setInputStream(InputStream s)
  {
    this.inputStream = s;
  }
  
  /**
   * A stream takes precedence over a file name, and a file name over the input string. Only the
   * string path skips resetParseState and the scanner's begin/finish calls.
   */
  public void parse()
    throws EdiException
  {
    if (this.inputStream != null) {
      parseStream(this.inputStream);
    } else if ((this.inputFileName != null) && (this.inputFileName.length() > 0)) {
      parseFile(this.inputFileName);
    } else {
      parseString(this.inputString);
    }
  }
  
  /**
   * This performs a full reset to defaults, configuration included.
   */
  public void reset()
  {
    initialize();
  }
  
  /**
   * Unlike hasPath, this returns false rather than throwing when no tree exists. A match also
   * becomes the new selection.
   */
  public boolean isSelectable(String path)
  {
    if ((path == null) || ("".equals(path)) || (".".equals(path))) {
      return false;
    }
    if (this.root == null) {
      return false;
    }
    return selectNode(path);
  }
  
  public boolean hasPath(String path)
    throws EdiException
  {
    return hasNode(path);
  }
  
  /**
   * The root element itself is not printed; each top-level child starts at indent level 0.
   */
  public String getXml()
  {
    String xml = "";
    if (this.root != null)
    {
      EdiNode node = this.root.getFirstChild();
      while (node != null)
      {
        xml = xml + buildXml(node, 0);
        node = node.getNextSibling();
      }
    }
    return xml;
  }
  
  @Override
  protected String accessProperty(Property p)
    throws EdiException
  {
    // Set forms fall through to the final return of "". Query forms return the value as text.
    if (p.matches("Encoding"))
    {
      if (p.isQuery()) {
        return getEncoding();
      }
      setEncoding(p.getValue());
    }
    else if (p.matches("CrossFieldValidationEnabled"))
    {
      if (p.isQuery()) {
        return "" + isCrossFieldValidation();
      }
      setCrossFieldValidation(p.getBoolean());
    }
    else if (p.matches("ResolveXPathOnSet"))
    {
      if (p.isQuery()) {
        return "" + isResolveXPathOnSet();
      }
      setResolveXPathOnSet(p.getBoolean());
    }
    else if (p.matches("ElementDelimiter"))
    {
      if (p.isQuery()) {
        return "" + getElementDelimiter();
      }
      // The delimiter setters throw 1100 unless an interchange is currently open.
      setElementDelimiter(getCharValue(p));
    }
    else if (p.matches("SegmentDelimiter"))
    {
      if (p.isQuery()) {
        return "" + getSegmentDelimiter();
      }
      setSegmentDelimiter(getCharValue(p));
    }
    else if (p.matches("ComponentDelimiter"))
    {
      if (p.isQuery()) {
        return "" + getComponentDelimiter();
      }
      setComponentDelimiter(getCharValue(p));
    }
    else if (p.matches("ReleaseChar"))
    {
      if (p.isQuery()) {
        return "" + getReleaseChar();
      }
      setReleaseChar(getCharValue(p));
    }
    else if (p.matches("ConvertToXML"))
    {
      if (p.isQuery()) {
        return "";
      }
      // The property's text is converted with the current schemas, and the result is returned even
      // though this is the set form.
      return convertSegmentToXml(p.getText());
    }
    else if ((p.matches("HasXPath")) && (!p.isQuery()))
    {
      // HasXPath answers only in its set form, where the property value carries the path to test.
      return "" + hasNode(p.getValue());
    }
    else if (((p.matches("PrintXElements")) || (p.matches("PrintXML"))) && (p.isQuery()))
    {
      return getXml();
    }
    else if (p.matches("AllowShortISA"))
    {
      if (p.isQuery()) {
        return "" + isAllowShortIsa();
      }
      setAllowShortIsa(p.getBoolean());
    }
    else if (p.matches("AllowTrailingSeparator"))
    {
      if (p.isQuery()) {
        return "" + isAllowTrailingSeparator();
      }
      setAllowTrailingSeparator(p.getBoolean());
    }
    else if (p.matches("UseSchemaId"))
    {
      if (p.isQuery()) {
        return "" + this.useSchemaId;
      }
      this.useSchemaId = p.getBoolean();
    }
    else if (p.matches("PreserveWhitespace"))
    {
      if (p.isQuery()) {
        return "" + this.preserveWhitespace;
      }
      // Only the field is updated; the syntax object receives it at the next selectSyntax.
      this.preserveWhitespace = p.getBoolean();
    }
    else
    {
      return super.accessProperty(p);
    }
    return "";
  }
  
  /**
   * Characters are appended to whatever the scanner has buffered from earlier calls. The busy flag
   * is cleared even if the scanner throws.
   */
  protected void parseString(String text)
    throws EdiException
  {
    checkNotBusy();
    this.busy = true;
    try
    {
      int m = text.length();
      for (int i = 0; i < m; i++)
      {
        this.scanner.process(text.charAt(i));
        this.charCount += 1L;
      }
    }
    finally
    {
      this.busy = false;
    }
  }
  
  protected void parseFile(String filename)
    throws EdiException
  {
    BufferedReader br = null;
    checkNotBusy();
    
    // Per-parse state is cleared before the busy flag is set, so the tree, selection and open
    // flags always start empty.
    resetParseState();
    this.busy = true;
    try
    {
      InputStream inStream = new FileInputStream(filename);
      br = ReaderFactory.createReader(inStream, this.encoding);
      
      // The file is read in chunks of at most 10000 characters. For example, 25000 characters
      // arrive as reads of 10000, 10000 and 5000 before read returns -1.
      char[] ca = new char[10000];
      int n = 0;
      
      this.scanner.begin();
      while ((n = br.read(ca, 0, ca.length)) > 0)
      {
        for (int i = 0; i < n; i++)
        {
          this.charCount += 1L;
          this.scanner.process(ca[i]);
        }
        // Called once per chunk, not once per character.
        doEvents(0);
      }
      this.scanner.finish();
      if (isBuildingTree()) {
        // After a complete parse the root becomes the selection, so relative paths resolve from
        // it.
        setXPath("/");
      }
    }
    catch (IOException e)
    {
      // Read failures are rethrown as code 303 with the cause kept.
      throw new EdiException(e, 303, "Could not parse EDI file: " + EdiException.describe(e));
    }
    finally
    {
      this.busy = false;
      // The reader is closed even when parsing fails, and a failure to close is ignored so the
      // original exception wins.
      if (br != null) {
        try
        {
          br.close();
        }
        catch (IOException ignored) {}
      }
    }
  }
  
  public void parseStream(InputStream strm)
    throws EdiException
  {
    checkNotBusy();
    resetParseState();
    this.busy = true;
    try
    {
      // Decoding uses the configured encoding. An unknown charset name fails here with
      // UnsupportedEncodingException.
      InputStreamReader in = new InputStreamReader(strm, this.encoding);
      char[] ca = new char[10000];
      int n = 0;
      this.scanner.begin();
      while ((n = in.read(ca, 0, ca.length)) > 0)
      {
        for (int i = 0; i < n; i++)
        {
          this.charCount += 1L;
          this.scanner.process(ca[i]);
        }
        doEvents(0);
      }
      this.scanner.finish();
      if (isBuildingTree()) {
        setXPath("/");
      }
    }
    catch (UnsupportedEncodingException e)
    {
      // UnsupportedEncodingException is a subclass of IOException, so this catch must come first.
      // Both map to code 303 without the file-error prefix.
      throw new EdiException(e, 303, EdiException.describe(e));
    }
    catch (IOException e)
    {
      throw new EdiException(e, 303, EdiException.describe(e));
    }
    finally
    {
      // Neither the reader nor the caller's stream is closed here; the caller keeps ownership of
      // the stream.
      this.busy = false;
    }
  }
  
  private char getComponentDelimiter()
  {
    return getDelimiters().getComponentSeparator();
  }
  
  /**
   * The open-interchange bit (0x1) is set by startInterchange and cleared by endInterchange.
   * Delimiters can change only between those two callbacks.
   */
  private void setComponentDelimiter(char delim)
  {
    if ((this.openFlags & 0x1) == 0) {
      throw new EdiException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
    }
    getDelimiters().setComponentSeparator(delim);
  }
  
  private char getElementDelimiter()
  {
    return getDelimiters().getElementSeparator();
  }
  
  private void setElementDelimiter(char delim)
  {
    if ((this.openFlags & 0x1) == 0) {
      throw new EdiException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
    }
    getDelimiters().setElementSeparator(delim);
  }
  
  private char getSegmentDelimiter()
  {
    return getDelimiters().getSegmentTerminator();
  }
  
  private void setSegmentDelimiter(char delim)
  {
    if ((this.openFlags & 0x1) == 0) {
      throw new EdiException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
    }
    getDelimiters().setSegmentTerminator(delim);
  }
  
  private char getReleaseChar()
  {
    return getDelimiters().getReleaseCharacter();
  }
  
  private void setReleaseChar(char delim)
  {
    if ((this.openFlags & 0x1) == 0) {
      throw new EdiException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
    }
    getDelimiters().setReleaseCharacter(delim);
  }
  
  /**
   * Returns the Segment behind the selection, or the last delivered segment when no tree is built.
   * It returns null for a selected root or loop.
   */
  protected Segment getSelectedNode()
  {
    if (this.selectedNode != null) {
      return this.selectedNode.getSegment();
    }
    if ((!isBuildingTree()) && (this.currentSegment != null)) {
      return this.currentSegment;
    }
    return null;
  }
  
  private boolean isCrossFieldValidation()
  {
    return this.scanner.isCrossFieldValidation();
  }
  
  protected void setCrossFieldValidation(boolean b)
  {
    this.crossFieldValidation = b;
    this.scanner.setCrossFieldValidation(b);
  }
  
  private boolean isAllowTrailingSeparator()
  {
    return this.scanner.isAllowTrailingSeparator();
  }
  
  protected void setAllowTrailingSeparator(boolean b)
  {
    this.scanner.setAllowTrailingSeparator(b);
  }
  
  private boolean isAllowShortIsa()
  {
    return this.scanner.isAllowShortIsa();
  }
  
  protected void setAllowShortIsa(boolean b)
  {
    this.allowShortIsa = b;
    this.scanner.setAllowShortIsa(b);
  }
  
  /**
   * The selection changes only on a match; a failed lookup keeps the previous node and path.
   */
  private boolean selectNode(String query)
    throws EdiException
  {
    if ((query == null) || (query.length() == 0) || (query.equals("."))) {
      return false;
    }
    if (this.root == null) {
      throw new EdiException(1013, "DOM tree unavailable (set BuildDOM and reparse).");
    }
    EdiNode cur = findNode(query);
    if (cur != null)
    {
      this.selectedNode = cur;
      Segment segment = this.selectedNode.getSegment();
      if (segment != null) {
        // The matched segment is told it was selected; nodes without a segment skip this step.
        segment.select();
      }
      this.currentXPath = query;
      // Example: selecting "GS" relative to a selected interchange stores "GS" unless resolution
      // is on, in which case the node's full getPath() result is stored.
      if (this.resolveXPathOnSet) {
        this.currentXPath = cur.getPath();
      }
      return true;
    }
    return false;
  }
  
  private boolean hasNode(String query)
    throws EdiException
  {
    if ((query == null) || (query.length() == 0) || (query.equals("."))) {
      return false;
    }
    if (this.root == null) {
      throw new EdiException(1013, "DOM tree unavailable (set BuildDOM and reparse).");
    }
    return findNode(query) != null;
  }
  
  /**
   * Version 2 gives offset 1; versions 0, 1 and 3 give 0. The result is passed to insertChild for
   * groups and transactions.
   */
  private int getStartOffset()
  {
    switch (getVersion())
    {
    case 2: 
      return 1;
    case 1: 
      return 0;
    }
    return 0;
  }
  
  /**
   * Versions 1 and 2 give offset 1; versions 0 and 3 give 0. The result is passed to insertChild
   * for interchanges under the root.
   */
  private int getEndOffset()
  {
    switch (getVersion())
    {
    case 1: 
    case 2: 
      return 1;
    case 0: 
      return 0;
    }
    return 0;
  }
  
  // version 3 parses without building the node tree
  private boolean isBuildingTree()
  {
    return getVersion() != 3;
  }
  
  /**
   * The seek helpers climb from the cursor past unclosed loops to the nearest ancestor of the
   * wanted type, or to null if there is none.
   */
  private void seekInterchangeEnd()
  {
    while ((this.cursor != null) && (this.cursor.getType() != 3)) {
      this.cursor = this.cursor.getParent();
    }
  }
  
  private void seekTransactionEnd()
  {
    while ((this.cursor != null) && (this.cursor.getType() != 5)) {
      this.cursor = this.cursor.getParent();
    }
  }
  
  private void seekGroupEnd()
  {
    while ((this.cursor != null) && (this.cursor.getType() != 4)) {
      this.cursor = this.cursor.getParent();
    }
  }
  
  private void checkNotBusy()
    throws EdiException
  {
    if (this.busy) {
      throw new EdiException(1100, "Component is busy.");
    }
  }
  
  /**
   * Parses the first element of the trailer as an int; a segment with no elements gives 0. The
   * result is the count argument of the end events.
   */
  private int getControlNumber(Segment s)
  {
    if (s.getElementCount() <= 0) {
      return 0;
    }
    return EdiUtils.toInt(s.getElement(0).getRawData());
  }
  
  /**
   * An absolute path starts at the root. A relative path starts at the selected node, or at the
   * root when nothing is selected.
   */
  private EdiNode findNode(String path)
  {
    boolean absolute = false;
    if (path.startsWith("/"))
    {
      absolute = true;
      // Example: "/ISA/GS" becomes "root/ISA/GS", so the first token names the root node, which
      // RootNode matches by the name root.
      path = "root" + path;
    }
    EdiNode cur = null;
    if ((absolute) || (this.selectedNode == null)) {
      cur = this.root;
    } else {
      cur = this.selectedNode;
    }
    DelimiterTokenizer st = new DelimiterTokenizer(path, "/");
    // If the path yields no tokens, the starting node itself is returned.
    if ((st.hasMoreTokens()) && 
      (cur != null)) {
      cur = cur.findPath(st, absolute);
    }
    return cur;
  }
  
  /**
   * Maps tree node types to reported codes: segment 1→7, interchange 3→1, group 4→2, transaction
   * 5→3, loop 2→8. Anything else, including the root (6), gives 0.
   */
  private int getNodeTypeCode(EdiNode node)
  {
    if (node.getType() == 1) {
      return 7;
    }
    if (node.getType() == 3) {
      return 1;
    }
    if (node.getType() == 4) {
      return 2;
    }
    if (node.getType() == 5) {
      return 3;
    }
    if (node.getType() == 2) {
      return 8;
    }
    return 0;
  }
  
  /**
   * Checks run in a fixed order, with the message trailer tested before the interchange trailer. A
   * tag matching none of them, or a missing syntax, gives 7.
   */
  private int getSegmentTypeCode(Segment seg)
  {
    String tag = seg.getTag();
    EdiSyntaxBase syn = getSyntax();
    if (syn == null) {
      return 7;
    }
    if (syn.isInterchangeTag(tag)) {
      return 4;
    }
    if (syn.isMessageTrailerTag(tag)) {
      return 11;
    }
    if (syn.isInterchangeTrailerTag(tag)) {
      return 5;
    }
    if (syn.isMessageTag(tag)) {
      return 10;
    }
    if (syn.isGroupTag(tag)) {
      return 6;
    }
    if (syn.isGroupTrailerTag(tag)) {
      return 9;
    }
    return 7;
  }
  
  /**
   * Uses a fresh XmlTranslator on each call, sharing this parser's schemas. Syntax types with no
   * branch below keep the translator's own target format and source mode.
   */
  private String convertSegmentToXml(String input)
  {
    XmlTranslator translator = new XmlTranslator(null, new Object());
    translator.setSchemas(getSchemas());
    translator.setInputString(input);
    // Syntax types 0, 1, 3, 4 and 5 map to target formats 1, 0, 2, 3 and 4, all with source mode
    // 0.
    if (getSyntaxType() == 0)
    {
      translator.setTargetFormat(1);
      translator.setSourceMode(0);
    }
    else if (getSyntaxType() == 1)
    {
      translator.setTargetFormat(0);
      translator.setSourceMode(0);
    }
    else if (getSyntaxType() == 3)
    {
      translator.setTargetFormat(2);
      translator.setSourceMode(0);
    }
    else if (getSyntaxType() == 4)
    {
      translator.setTargetFormat(3);
      translator.setSourceMode(0);
    }
    else if (getSyntaxType() == 5)
    {
      translator.setTargetFormat(4);
      translator.setSourceMode(0);
    }
    translator.convert();
    return translator.getOutputString();
  }
  
  /**
   * Indents two spaces per level and ends every line with CRLF. For example, a childless node at
   * level 1 with value "X" prints as two spaces, then the name, tag="X", its element attributes
   * and "/>".
   */
  private String buildXml(EdiNode node, int level)
  {
    StringBuffer xml = new StringBuffer();
    
    String indent = "";
    for (int i = 0; i < level; i++) {
      indent = indent + "  ";
    }
    xml.append(indent);
    xml.append("<");
    xml.append(node.getName());
    // The node value becomes a tag attribute only when it is non-empty. Element values are escaped
    // through EdiXmlConverter.escapeXml.
    if (!EdiUtils.isEmpty(node.getValue()))
    {
      xml.append(" tag=\"");
      xml.append(node.getValue());
      xml.append("\"");
    }
    Segment segment = node.getSegment();
    if (segment != null) {
      for (int i = 0; i < segment.getElementCount(); i++)
      {
        Attribute a = segment.getElement(i);
        xml.append(" ");
        xml.append(a.getName());
        xml.append("=\"");
        EdiXmlConverter.escapeXml(a.getValue(), xml);
        xml.append("\"");
      }
    }
    EdiNode child = node.getFirstChild();
    // A node without children is written as a self-closing element; otherwise its children follow
    // at level + 1 before the closing tag.
    if (child == null)
    {
      xml.append("/>\r\n");
    }
    else
    {
      xml.append(">\r\n");
      while (child != null)
      {
        xml.append(buildXml(child, level + 1));
        child = child.getNextSibling();
      }
      xml.append(indent);
      xml.append("</");
      xml.append(node.getName());
      xml.append(">\r\n");
    }
    return xml.toString();
  }
  
  /**
   * The root is created lazily on the first interchange, so every interchange in one parse hangs
   * under the same root. A failure while reading the control number only raises a warning, and the
   * event still fires with "".
   */
  public void startInterchange(Segment segment)
  {
    this.currentSegment = segment;
    // The open-interchange bit is set before the event fires, so a listener may change delimiters
    // inside StartInterchange.
    this.openFlags |= 0x1;
    if (isBuildingTree())
    {
      // The cursor is replaced outright, not descended into, so each interchange starts a fresh
      // insertion point.
      this.cursor = this.nodeFactory.createNode(3, segment);
      if (this.root == null) {
        this.root = this.nodeFactory.createNode(6);
      }
      this.root.insertChild(this.cursor, getEndOffset());
    }
    String controlNumber = "";
    EdiSyntaxBase syn = getSyntax();
    try
    {
      controlNumber = syn.getInterchangeControlNumber(segment);
    }
    catch (Exception e)
    {
      // The element position is reported as one past the last element, and the event still fires
      // with an empty control number.
      fireWarning(10, "IX Control Number is missing.", segment.getNumber(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1);
    }
    fireStartInterchange(segment.getTag(), controlNumber, this.scanner.getBufferedText());
  }
  
  public void endInterchange(Segment segment)
  {
    this.currentSegment = segment;
    // Clearing the bit ends the window in which delimiters can be changed.
    this.openFlags &= ~0x1;
    if (isBuildingTree())
    {
      // Climbs to the interchange node and then to its parent, the root, ready for the next
      // interchange.
      seekInterchangeEnd();
      this.cursor = this.cursor.getParent();
    }
    String controlNumber = "";
    EdiSyntaxBase syn = getSyntax();
    try
    {
      controlNumber = syn.getTrailerControlNumber(segment);
    }
    catch (EdiException ex)
    {
      fireWarning(10, "IX End Control Number is missing.", segment.getNumber(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1);
    }
    fireEndInterchange(segment.getTag(), controlNumber, this.scanner.getBufferedText());
  }
  
  public void startGroup(Segment segment)
  {
    this.currentSegment = segment;
    this.openFlags |= 0x2;
    if (isBuildingTree())
    {
      EdiNode cur = this.nodeFactory.createNode(4, segment);
      this.cursor.insertChild(cur, getStartOffset());
      this.cursor = cur;
    }
    String controlNumber = "";
    EdiSyntaxBase syn = getSyntax();
    try
    {
      controlNumber = syn.getGroupControlNumber(segment);
    }
    catch (EdiException ex)
    {
      // Only error 1011 is downgraded to a warning; any other EdiException propagates out of this
      // callback to the scanner.
      if (ex.getCode() != 1011) {
        throw ex;
      }
      fireWarning(10, EdiException.describe(ex), segment.getNumber(), segment.getTag(), "024", "8", "1", segment.getElementCount() + 1);
    }
    fireStartFunctionalGroup(segment.getTag(), controlNumber, this.scanner.getBufferedText());
  }
  
  public void endGroup(Segment segment)
  {
    this.currentSegment = segment;
    this.openFlags &= ~0x2;
    if (isBuildingTree())
    {
      seekGroupEnd();
      this.cursor = this.cursor.getParent();
    }
    String controlNumber = "";
    EdiSyntaxBase syn = getSyntax();
    try
    {
      controlNumber = syn.getTrailerControlNumber(segment);
    }
    catch (EdiException ex)
    {
      fireWarning(10, "GS End Control Number is missing.", segment.getNumber(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1);
    }
    // The event carries both the trailer's control number and the count parsed from its first
    // element.
    fireEndFunctionalGroup(segment.getTag(), controlNumber, getControlNumber(segment), this.scanner.getBufferedText());
  }
  
  public void startTransaction(Segment segment)
  {
    this.currentSegment = segment;
    this.openFlags |= 0x4;
    if (isBuildingTree())
    {
      EdiNode cur = this.nodeFactory.createNode(5, segment);
      this.cursor.insertChild(cur, getStartOffset());
      this.cursor = cur;
    }
    EdiSyntaxBase syn = getSyntax();
    
    // No exception is caught here, so a failure reading the control number or message type
    // propagates to the scanner.
    String controlNumber = syn.getControlNumber(segment);
    String msgType = syn.getMessageType(segment);
    fireStartTransaction(segment.getTag(), controlNumber, msgType, this.scanner.getBufferedText());
  }
  
  public void endTransaction(Segment segment)
  {
    this.currentSegment = segment;
    this.openFlags &= ~0x4;
    if (isBuildingTree())
    {
      // Closes any loops still open inside the transaction by climbing to the transaction node,
      // then steps to its parent group.
      seekTransactionEnd();
      this.cursor = this.cursor.getParent();
    }
    String controlNumber = "";
    EdiSyntaxBase syn = getSyntax();
    try
    {
      controlNumber = syn.getTrailerControlNumber(segment);
    }
    catch (EdiException ex)
    {
      fireWarning(10, "TX End Control Number is missing.", segment.getNumber(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1);
    }
    fireEndTransaction(segment.getTag(), controlNumber, getControlNumber(segment), this.scanner.getBufferedText());
  }
  
  /**
   * Loops are appended last under the cursor, whereas groups and transactions use offset
   * insertion. The loop node becomes the cursor until endLoop moves it up one level.
   */
  public void startLoop(String name)
  {
    if (isBuildingTree())
    {
      EdiNode cur = this.nodeFactory.createNode(2, name);
      // Loops always go after existing children, whereas groups and transactions are inserted at
      // an offset.
      this.cursor.appendChild(cur);
      this.cursor = cur;
    }
    fireStartLoop(name);
  }
  
  public void endLoop()
  {
    if (isBuildingTree()) {
      // Moves up exactly one level, so start and end loop calls must pair up for the cursor to
      // stay on its container.
      this.cursor = this.cursor.getParent();
    }
    fireEndLoop();
  }
  
  public void onSegment(Segment segment)
  {
    this.currentSegment = segment;
    if (isBuildingTree())
    {
      EdiNode cur = this.nodeFactory.createNode(1, segment);
      // Segments are leaf children of the cursor, and the cursor does not move.
      this.cursor.appendChild(cur);
    }
    fireSegment(segment.getTag(), segment.getName(), segment.getElementText(), this.scanner.getBufferedText());
  }
  
  public void onSegmentTag(String tag) {}
  
  public void onSegmentRaw(Segment segment) {}
  
  /**
   * Asks the listener to resolve a schema only when none is loaded for the message type, then
   * looks it up again. The scanner receives whatever that second lookup returns.
   */
  public void onSchemaSpec(EdiSyntaxBase syntax, String messageType)
  {
    DocumentNode schema = getSchema(messageType);
    if (schema == null)
    {
      fireResolveSchema(messageType, getStandardVersion());
      schema = getSchema(messageType);
    }
    this.scanner.setSchema(schema);
  }
  
  @Override
  public void fireError(int code, String description)
  {
    // This and every fire method below forward their arguments unchanged when a listener exists.
    if (this.listener != null) {
      this.listener.fireError(code, description);
    }
  }
  
  public void fireResolveSchema(String transactionCode, String standardVersion)
  {
    if (this.listener != null) {
      this.listener.fireResolveSchema(transactionCode, standardVersion);
    }
  }
  
  @Override
  public void fireWarning(int code, String message, int segmentNumber, String segmentTag, String errorCode, String segmentErrorCode, String elementErrorCode, int elementPosition)
  {
    if (this.listener != null) {
      this.listener.fireWarning(code, message, segmentNumber, segmentTag, errorCode, segmentErrorCode, elementErrorCode, elementPosition);
    }
  }
  
  public void fireStartInterchange(String tag, String controlNumber, String fullSegment)
  {
    if (this.listener != null) {
      this.listener.fireStartInterchange(tag, controlNumber, fullSegment);
    }
  }
  
  public void fireStartFunctionalGroup(String tag, String controlNumber, String fullSegment)
  {
    if (this.listener != null) {
      this.listener.fireStartFunctionalGroup(tag, controlNumber, fullSegment);
    }
  }
  
  public void fireStartTransaction(String tag, String controlNumber, String code, String fullSegment)
  {
    if (this.listener != null) {
      this.listener.fireStartTransaction(tag, controlNumber, code, fullSegment);
    }
  }
  
  public void fireStartLoop(String name)
  {
    if (this.listener != null) {
      this.listener.fireStartLoop(name);
    }
  }
  
  public void fireEndLoop()
  {
    if (this.listener != null) {
      this.listener.fireEndLoop();
    }
  }
  
  public void fireEndTransaction(String tag, String controlNumber, int count, String fullSegment)
  {
    if (this.listener != null) {
      this.listener.fireEndTransaction(tag, controlNumber, count, fullSegment);
    }
  }
  
  public void fireEndFunctionalGroup(String tag, String controlNumber, int count, String fullSegment)
  {
    if (this.listener != null) {
      this.listener.fireEndFunctionalGroup(tag, controlNumber, count, fullSegment);
    }
  }
  
  public void fireEndInterchange(String tag, String controlNumber, String fullSegment)
  {
    if (this.listener != null) {
      this.listener.fireEndInterchange(tag, controlNumber, fullSegment);
    }
  }
  
  public void fireSegment(String tag, String name, String elements, String fullSegment)
  {
    if (this.listener != null) {
      this.listener.fireSegment(tag, name, elements, fullSegment);
    }
  }
}
