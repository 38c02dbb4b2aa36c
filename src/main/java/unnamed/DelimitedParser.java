package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a line written by {@link CsvWriter}: fields separated by a delimiter, a field that holds
 * the delimiter or a quote is quoted and its quotes doubled.
 */
public class DelimitedParser {

	/** The default delimiter. */
	public static final char DEFAULT_DELIMITER = ',';

	private static final char QUOTE = '"';

	private final char delimiter;

	public DelimitedParser() {
		this(DEFAULT_DELIMITER);
	}

	public DelimitedParser(char delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * Returns the fields of the line, or null for a null line.
	 */
	public String[] split(String line) {
		if (line == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				// Inside quotes, a doubled quote gives one literal quote and the second one is
				// skipped.
				if (c == QUOTE && i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
					sb.append(QUOTE);
					i++;
				} else if (c == QUOTE) {
					quoted = false;
				} else {
					sb.append(c);
				}
			} else if (c == QUOTE) {
				quoted = true;
			} else if (c == delimiter) {
				fields.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// The last field is always added. An empty line gives one empty field, and "a," gives "a"
		// and "".
		fields.add(sb.toString());
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * Returns the bytes as upper-case hex, a space after every group of the given number of bytes.
	 */
	public static String toDelimitedHex(byte[] bytes, int group) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// group must be positive; 0 throws ArithmeticException once there is a second byte.
			// With a group of 2, the bytes 1, 2, 3 give "0102 03".
			if (i > 0 && i % group == 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
