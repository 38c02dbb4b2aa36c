/*
 * Base for parsers that turn one listing line into an FtpFile: subclasses implement parse and
 * setLocale, and may override accepts and isSupported, both of which answer false by default. The
 * enabled flag starts false and changes only through setEnabled. Shared helpers strip leading
 * whitespace and split a line into non-empty tokens, cut either on whitespace or on one chosen
 * character.
 */
package unnamed;

import java.text.ParseException;
import java.util.Locale;

public abstract class AbstractStringParser {
    /**
   * Flag parser enable/disablement.
   */
    protected boolean enabled = false;

    /**
   * Parse a string and return a FtpFile.
   */
    public abstract FtpFile parse(String line) throws ParseException;

    /**
   * Set locale for parsing the string.
   */
    public abstract void setLocale(Locale locale);

    /**
   * Enable or disable this parser.
   */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
   * Does this parser support the given tokens. False by default.
   */
    public boolean accepts(String[] tokens) {
        return false;
    }

    /**
   * Is this parser supported. False by default.
   */
    public boolean isSupported() {
        return false;
    }

    /**
   * remove the spaces in the beginning.
   */
    protected static String trimLeading(String str) {
        // Characters are dropped only until the first non-whitespace one; after that every
        // character is kept, inner and trailing spaces included. For example "  ab c " gives "ab c
        // ", and an all-whitespace or empty string gives "".
        StringBuffer sb = new StringBuffer();
        boolean nonSpaceFound = false;
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (nonSpaceFound | !Character.isWhitespace(c)) {
                nonSpaceFound = true;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
   * Standard token parser.
   */
    protected final String[] splitWhitespace(String str) {
        return this.splitBy(str, new WhitespaceDelimiter());
    }

    protected final String[] split(String str, char ch) {
        return this.splitBy(str, new CharDelimiter(ch));
    }

    /**
     * Runs of delimiters act as one, and leading or trailing delimiters add nothing, so no empty
     * token is ever produced. For example "a,,b," split on ',' gives ["a", "b"], and "  x  y"
     * split on whitespace gives ["x", "y"].
     */
    private static String[] splitBy(String str, Delimiter del) {
        // The scratch array holds up to 100 tokens; the result is trimmed to the real count
        // further down.
        String[] tmpToken = new String[100];
        int cnt = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (del.isDelimiter(c)) {
                if (sb.length() <= 0) continue;
                tmpToken[cnt++] = sb.toString();
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        // The last token has no delimiter after it, so it is flushed here once the loop ends.
        if (sb.length() > 0) {
            tmpToken[cnt++] = sb.toString();
        }
        String[] token = new String[cnt];
        System.arraycopy(tmpToken, 0, token, 0, cnt);
        return token;
    }

    interface Delimiter {
        public boolean isDelimiter(char ch);
    }

    final class WhitespaceDelimiter
    implements Delimiter {
        @Override
        public final boolean isDelimiter(char ch) {
            if (Character.isWhitespace(ch)) {
                return true;
            }
            return false;
        }
    }

    final class CharDelimiter
    implements Delimiter {
        private char delChar;

        CharDelimiter(char ch) {
            this.delChar = ch;
        }

        @Override
        public final boolean isDelimiter(char ch) {
            if (ch == this.delChar) {
                return true;
            }
            return false;
        }
    }

}
