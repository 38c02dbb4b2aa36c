package unnamed;

/**
 * Formats values into CSV lines.
 */
public final class CsvWriter {

    /** Initial capacity of the line builder. */
    public static final int INITIAL_STRING_SIZE = 256;

    /** The default separator to use if none is supplied to the constructor. */
    public static final char DEFAULT_SEPARATOR = ',';

    /**
     * Default quote character to use if none is supplied to the constructor.
     */
    public static final char DEFAULT_QUOTE_CHARACTER = '"';

    // The character used for separating fields.
    private char separator = ',';

    // The character used for escaping quotes.
    private char quote = '"';

    // Char representing the line terminator.
    private String lineTerminator = "";

    public CsvWriter() {
        this(DEFAULT_SEPARATOR);
    }

    public CsvWriter(char separator) {
        this(separator, DEFAULT_QUOTE_CHARACTER);
    }

    /**
     * quotechar is not stored; the quote is always DEFAULT_QUOTE_CHARACTER.
     */
    private CsvWriter(char separator, char quotechar) {
        this.separator = separator;
        this.quote = DEFAULT_QUOTE_CHARACTER;
    }

    /**
     * Joins the values into one line, quoting those that need it.
     *
     * @param values The values to be escaped if needed.
     */
    public final String formatLine(String[] values) {

        // A null value still produces its separator, so {"a", null, "b"} gives "a,,b".
        StringBuilder sb = new StringBuilder(INITIAL_STRING_SIZE);

        for (int i = 0; i < values.length; i++) {

            if (i != 0) {
                sb.append(separator);
            }

            String nextElement = values[i];
            if (nextElement == null) {
                continue;
            }
            
            // Quoting is triggered only by the quote or the separator. Line breaks inside a value
            // do not trigger it.
            boolean amplia = (nextElement.indexOf(quote) != -1 ||
            		nextElement.indexOf(separator) != -1);
            
            if (amplia) {
                sb.append(quote);
                for (int j = 0; j < nextElement.length(); j++) {
                    char nextCharArr = nextElement.charAt(j);
                    if (nextCharArr == quote) {
                        // Quotes inside a value are doubled: say "hi" becomes "say ""hi""".
                        sb.append(quote).append(nextCharArr);
                    } else {
                        sb.append(nextCharArr);
                    }
                }
                sb.append(quote);
            } else {
                sb.append(nextElement);
            }
        }

        // lineTerminator is empty, so the line has no trailing newline.
        sb.append(lineTerminator);
        return sb.toString();
    }
}
