/*
 * An unchecked exception that carries a numeric code next to its message, with a helper that turns
 * any Throwable into text for a message.
 */
package VelreZa;

/**
 * The error every part of the engine throws. It is unchecked, and its numeric code tells callers
 * what failed, for example 1012 for an XPath that selects nothing.
 */
public class EdiException extends RuntimeException {
    private final int code;

    public EdiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public EdiException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The message of the error, or its class name when it has none.
     */
    public static String describe(Throwable error) {
        // A FileNotFoundException with a message gives that message, and a NullPointerException
        // without one gives "java.lang.NullPointerException".
        String message = error.getMessage();
        return message != null ? message : error.getClass().getName();
    }
}
