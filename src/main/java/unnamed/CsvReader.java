package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the rows of a CSV file written by {@link CsvWriter}: fields
 * separated by commas, a field that holds a comma or a quote is quoted and
 * its quotes doubled. A quoted field may run over several lines.
 */
public class CsvReader
{
	private final BufferedReader reader;
	private final DelimitedParser parser = new DelimitedParser();

	public CsvReader(Reader reader)
	{
		// A reader that is already buffered is used as it is rather than wrapped again.
		this.reader = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);
	}

	/**
	 * The fields of the next row, or null at the end of the file.
	 */
	public String[] readRow() throws IOException
	{
		String line = this.reader.readLine();
		if (line == null) {
			return null;
		}
		StringBuilder row = new StringBuilder(line);
		// Lines are joined while the quote count is odd. The line break readLine removed comes
		// back as '\n', so CRLF inside a field turns into LF.
		while (isQuoteOpen(row)) {
			String next = this.reader.readLine();
			if (next == null) {
				// At end of file an unclosed quote is parsed as it stands and runs to the end of
				// the row.
				break;
			}
			row.append('\n').append(next);
		}
		return this.parser.split(row.toString());
	}

	public void close() throws IOException
	{
		this.reader.close();
	}

	/** True when the row ends inside a quoted field (an odd number of quotes). */
	private static boolean isQuoteOpen(CharSequence row)
	{
		int quotes = 0;
		for (int i = 0; i < row.length(); i++) {
			if (row.charAt(i) == '"') {
				quotes++;
			}
		}
		// A doubled quote adds two and keeps the parity. For example, a,"b""c" has four quotes and
		// counts as closed.
		return (quotes & 1) != 0;
	}
}
