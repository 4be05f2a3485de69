/*
 * Holds what every component shares: the syntax chosen by selectSyntax, the schemas loaded by
 * loadSchema and found by document type, and a config() hook that subclasses fill in. The scanner
 * reports problems through warn, which forwards them to fireWarning. The event methods do nothing
 * here, and subclasses override them. selectSyntax has to run before any call that reads the
 * syntax.
 */
package VelreZa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * What the components share: the selected syntax, the loaded schemas, config() settings, and the
 * warning hand-over from the scanner to the fire* events.
 */
abstract class BaseComponent implements EdiWarningHandler {
    /**
     * Null until selectSyntax runs, so getDelimiters and getStandardVersion throw
     * NullPointerException before that.
     */
    private EdiSyntaxBase syntax;
    private int syntaxType;
    /**
     * Keyed by document type, with "" for a schema that has none. setSchemas can replace the whole
     * table, and CacheUtil.get copes with a null one.
     */
    private Hashtable schemas = new Hashtable();
    private ParseOptions options = new ParseOptions();

    /**
     * Selects no syntax: a subclass calls selectSyntax once its own parts exist.
     */
    protected BaseComponent(Object eh) {
    }

    /**
     * 0 X12, 1 EDIFACT, 2 XML-form EDI, 3 TRADACOMS, 4 fixed records, 5 HL7.
     */
    public void selectSyntax(int type) {
        switch (type) {
        case 1:
            syntax = new EdiSyntaxV3();
            break;
        case 2:
            syntax = new EdiXmlConverter();
            break;
        case 3:
            syntax = new BatchSyntax();
            break;
        case 4:
            syntax = new InterchangeSyntax();
            break;
        case 5:
            syntax = new FileHeaderSyntax();
            break;
        default:
            // Any number outside 1 to 5, negatives included, is stored as 0, so getSyntaxType
            // agrees with the X12 syntax that is actually created. For example, 9 gives type 0.
            type = 0;
            syntax = new X12Parser();
        }
        syntaxType = type;
    }

    EdiSyntaxBase getSyntax() {
        return syntax;
    }

    int getSyntaxType() {
        return syntaxType;
    }

    Delimiters getDelimiters() {
        return syntax.getDelimiters();
    }

    /**
     * Answers "Name" with the setting's value and sets "Name=value".
     */
    public String config(String request) throws EdiException {
        // The request is parsed into a Property and handed to accessProperty, which a subclass
        // overrides to know its settings.
        return accessProperty(new Property(request));
    }

    protected String accessProperty(Property p) throws EdiException {
        // The base knows no setting, so every request fails with 1100 unless a subclass answers
        // it.
        throw new EdiException(1100, "Unknown configuration setting: " + p.getName() + ".");
    }

    /**
     * The first character of the value; '\0' for an empty value.
     */
    protected char getCharValue(Property p) {
        String value = p.getText();
        // An empty text gives '\0', and a longer one gives only its first character.
        return value.length() == 0 ? '\0' : value.charAt(0);
    }

    /**
     * These event methods do nothing here; a subclass overrides them to pass the events on.
     */
    public void fireError(int code, String description) {
    }

    public void fireWarning(int code, String message, int segmentNumber, String segmentTag, String errorCode, String segmentErrorCode, String elementErrorCode, int elementPosition) {
    }

    public void warn(int code, String message, int segmentNumber, String segmentTag, String errorCode, String segmentErrorCode, String elementErrorCode, int elementPosition) {
        // The scanner's entry point: every argument is passed on unchanged, so overriding
        // fireWarning is enough to receive warnings.
        fireWarning(code, message, segmentNumber, segmentTag, errorCode, segmentErrorCode, elementErrorCode, elementPosition);
    }

    /**
     * Lets waiting AWT events run during a long parse.
     */
    protected void doEvents(int mode) {
        // The mode argument is not used; events are pumped only while the option is on.
        if (options.isEventPumping()) {
            EventPump.pumpEvents(options);
        }
    }

    Hashtable getSchemas() {
        return schemas;
    }

    void setSchemas(Hashtable schemas) {
        this.schemas = schemas;
    }

    /**
     * The loaded schema whose document type is the message type, or null.
     */
    DocumentNode getSchema(String messageType) {
        // Null when the message type is null or no schema was loaded under it.
        return (DocumentNode) CacheUtil.get(schemas, messageType);
    }

    /**
     * Reads a schema file and keeps it under its document type.
     */
    public void loadSchema(String file) throws EdiException {
        // try-with-resources closes the stream even when reading the schema fails.
        try (InputStream in = new FileInputStream(file)) {
            DocumentNode schema = new SchemaReader().parse(in);
            // A later schema with the same document type replaces the earlier one.
            schemas.put(schema.getDocType() == null ? "" : schema.getDocType(), schema);
        } catch (IOException e) {
            // Only I/O failures are wrapped, as code 303. An EdiException thrown while the schema
            // is read passes through unchanged, because it is unchecked.
            throw new EdiException(e, 303, "Could not read schema file: " + EdiException.describe(e));
        }
    }

    /**
     * The standard version of the message being read, which the ResolveSchema event hands on.
     */
    String getStandardVersion() {
        return syntax.getStandardVersion();
    }
}
