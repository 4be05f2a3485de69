/*
 * Splits a string into tokens separated by any character from a delimiter set, in the manner of
 * StringTokenizer, and also serves as an Enumeration. hasMoreTokens skips delimiters from the
 * current position and caches where the next token starts. nextToken uses that cached start if one
 * is present, then scans to the next delimiter and advances past the token. maxDelimiterChar lets
 * any character above every delimiter count as a token character without searching the set.
 */
package VelreZa;

import java.util.Enumeration;

class DelimiterTokenizer implements Enumeration {

    private int currentPosition;

    private char maxDelimiterChar;

    private String input;

    private String delimiters;

    private boolean skipDelimiters = true;

    private boolean returnDelimiters;

    /**
     * A value of -1 means no start is cached; hasMoreTokens sets it and nextToken clears it.
     */
    private int cachedStart;

    private int length;

    private boolean hasCachedStart;

    DelimiterTokenizer() {
        reset();
    }

    public void reset() {
        input = "";
        currentPosition = 0;
        cachedStart = -1;
        hasCachedStart = false;
        length = 0;

        delimiters = " \t\n\r\f";
        returnDelimiters = false;
        skipDelimiters = true;
    }

    public String nextString() {
        return nextToken();
    }

    private void computeMaxDelimiter() {
        // With delimiters "+:" the maximum is ':', so any letter, which sorts above ':', is
        // classed as a token character at once.
        char maxDelimChar = 0;
        if (delimiters == null) {
            maxDelimiterChar = 0;
            return;
        }
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            if (maxDelimChar < c) {
                maxDelimChar = c;
            }
        }
        maxDelimiterChar = maxDelimChar;
    }

    DelimiterTokenizer(String str, String delim, boolean returnDelims) {
        currentPosition = 0;
        cachedStart = -1;
        hasCachedStart = false;

        input = str;
        length = str.length();
        delimiters = delim;
        returnDelimiters = returnDelims;
        computeMaxDelimiter();
        skipDelimiters = true;
    }

    DelimiterTokenizer(final String str, final String delim) {
        this(str, delim, false);
    }

    private int skipDelimitersFrom(int start) {
        if (delimiters == null) {
            delimiters = "";
        }
        int position = start;
        if (!skipDelimiters) {
            return position;
        }
        // With returnDelimiters set this loop does not run, so delimiters stay in place for
        // scanToken to return as tokens.
        while (!returnDelimiters && position < length) {
            final char c = input.charAt(position);
            if ((c > maxDelimiterChar) || (delimiters.indexOf(c) < 0)) {
                break;
            }
            position++;
        }
        return position;
    }

    private int scanToken(final int start) {
        int position = start;
        while (position < length) {
            final char c = input.charAt(position);
            if ((c <= maxDelimiterChar) && (delimiters.indexOf(c) >= 0)) {
                break;
            }
            position++;
        }
        // An empty scan means the token starts on a delimiter, which then becomes a one-character
        // token. For "a,b" with delimiter "," this yields "a", "," and "b".
        if (returnDelimiters && (start == position)) {
            final char c = input.charAt(position);
            if ((c <= maxDelimiterChar) && (delimiters.indexOf(c) >= 0)) {
                position++;
            }
        }
        return position;
    }

    public boolean hasMoreTokens() {
        cachedStart = skipDelimitersFrom(currentPosition);
        return (cachedStart < length);
    }

    public String nextToken() {

        // With no cached start, delimiters are skipped here from the current position.
        currentPosition = ((cachedStart < 0) || hasCachedStart) ? skipDelimitersFrom(currentPosition) : cachedStart;

        hasCachedStart = false;
        cachedStart = -1;

        // When no token remains, this returns "" instead of throwing, so callers must test
        // hasMoreTokens or check for an empty result.
        if (currentPosition >= length) {
            return "";
        }

        final int start = currentPosition;
        currentPosition = scanToken(currentPosition);
        String result;
        if (!skipDelimiters) {
            // With skipping off, the closing delimiter is consumed with the token but left out of
            // the returned text.
            currentPosition++;
            result = input.substring(start, currentPosition - 1);
        } else {
            result = input.substring(start, currentPosition);
        }
        return result;
    }

    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    public Object nextElement() {
        return nextToken();
    }
}
