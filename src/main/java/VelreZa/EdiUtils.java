/*
 * Gives stateless static helpers for empty and digit tests, int conversion with 0 as the fallback,
 * strict date and time checks, building the missing-value exception, and turning names into XML
 * element names.
 */
package VelreZa;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Value helpers shared by the syntaxes, the scanner, the schema reader and the XML converter.
 */
class EdiUtils {

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null, blank and non-numeric text all give 0.
     */
    static int toInt(String s) {
        // Blank text is caught before parseInt, and surrounding spaces are trimmed, so " 42 "
        // gives 42.
        if (s == null || s.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        // Character.isDigit also accepts non-ASCII Unicode digits, not only 0 to 9.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The whole value must match the pattern and name a real date or time: "210230" is not a
     * yyMMdd date.
     */
    static boolean isValidDateTime(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields instead of rolling them over into the next
        // month.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        // Comparing the parse position to the length rejects trailing text, which parse alone
        // would accept.
        return format.parse(value, position) != null && position.getIndex() == value.length();
    }

    static EdiException missingValue(int position, String name) {
        // Returns the exception with code 1011 and leaves the throwing to the caller.
        return new EdiException(1011, name + " is missing in segment " + position + ".");
    }

    static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Makes a valid XML element name: characters that may not stand in a name become '_', and a
     * name that may not start as it does gets the prefix. "1A B" with 'S' gives "S1A_B".
     */
    static String toTagName(String tag, char prefix) {
        if (isEmpty(tag)) {
            return "";
        }
        StringBuffer sb = new StringBuffer(tag.length() + 1);
        char first = tag.charAt(0);
        // Only a letter or an underscore may start the name; a digit, '-' or '.' may follow but
        // not lead.
        if (!Character.isLetter(first) && first != '_') {
            sb.append(prefix);
        }
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        return sb.toString();
    }

    static String toElementName(String name) {
        return toTagName(name, 'E');
    }
}
