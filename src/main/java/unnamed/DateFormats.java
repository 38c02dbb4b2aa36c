package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date stamps and byte encodings written to logs, dump files, file names and
 * object metadata. All stamps are UTC.
 * <ul>
 * <li>compact stamp "yyyyMMdd'T'HHmmss'Z'" (16 characters, safe in file names):
 * log and dump files, archive descriptions;</li>
 * <li>ISO 8601 "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'": object metadata and inventories.</li>
 * </ul>
 */
public final class DateFormats
{
	/** Pattern of the compact stamp */
	public static final String COMPACT_PATTERN = "yyyyMMdd'T'HHmmss'Z'";

	/** Pattern written for ISO 8601 dates */
	public static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static final String[] ISO8601_PARSE_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		COMPACT_PATTERN
	};

	private DateFormats()
	{
	}

	/**
	 * A new formatter is made for each call because a shared SimpleDateFormat is not thread safe.
	 */
	private static SimpleDateFormat utcFormat(String pattern)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Non-lenient parsing makes out-of-range fields such as month 13 throw instead of rolling
		// over.
		f.setLenient(false);
		return f;
	}

	/**
	 * Formats a date as the compact stamp, e.g. "20240131T235959Z".
	 */
	public static String formatDate(Date date)
	{
		return utcFormat(COMPACT_PATTERN).format(date);
	}

	/**
	 * Parses a compact stamp written by {@link #formatDate(Date)}.
	 *
	 * @throws ParseException if the text is not a complete compact stamp
	 */
	public static Date parseDate(String text) throws ParseException
	{
		if (text == null)
			throw new ParseException("No date", 0);
		String s = text.trim();
		// parse(String) ignores trailing text, so the exact length of 16 makes the whole text
		// match the stamp.
		if (s.length() != 16)
			throw new ParseException("Not a compact date: " + text, 0);
		return utcFormat(COMPACT_PATTERN).parse(s);
	}

	/**
	 * Formats a date as ISO 8601 with milliseconds, e.g. "2024-01-31T23:59:59.000Z".
	 */
	public static String formatIso8601(Date date)
	{
		return utcFormat(ISO8601_PATTERN).format(date);
	}

	/**
	 * Parses an ISO 8601 date: with or without milliseconds, with "Z" or an offset
	 * (no zone means UTC); the compact stamp is accepted too.
	 *
	 * @throws ParseException if no form matches the whole text
	 */
	public static Date parseIso8601(String text) throws ParseException
	{
		if (text == null)
			throw new ParseException("No date", 0);
		String s = text.trim();
		// XXX accepts "Z" or an offset such as "+02:00". The forms without a zone are read in the
		// formatter's UTC.
		for (int i = 0; i < ISO8601_PARSE_PATTERNS.length; i++)
		{
			SimpleDateFormat f = utcFormat(ISO8601_PARSE_PATTERNS[i]);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			Date d = f.parse(s, pos);
			// A form counts only when it uses up the whole text. For example,
			// "2024-01-31T23:59:59Z" fails the first form and is taken by the second.
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		throw new ParseException("Not an ISO 8601 date: " + text, 0);
	}

	/**
	 * Encodes bytes as Base64.
	 */
	public static String encodeBase64(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decodes Base64 text.
	 *
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public static byte[] decodeBytes(String text)
	{
		// A null text throws NullPointerException.
		return Base64.getDecoder().decode(text.trim());
	}

	/**
	 * Writes bytes as lower case hex digits.
	 */
	public static String toHex(byte[] bytes)
	{
		return HexCodec.encode(bytes);
	}

	/**
	 * Reads the stream to its end and returns the MD5 digest of its bytes.
	 * The stream is left open.
	 *
	 * @param limiter checked for a cancel request between reads (may be null)
	 * @throws InterruptedIOException if the limiter is cancelled
	 */
	public static byte[] computeMd5(InputStream in, RangeLimiter limiter) throws IOException
	{
		MessageDigest md5;
		try
		{
			// Every Java platform provides MD5; the catch only turns the checked exception into an
			// IOException.
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		byte[] buffer = new byte[16384];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			// Cancellation is checked after each read returns, so a read that blocks is not cut
			// short.
			if (limiter != null && limiter.isCancelled())
				throw new InterruptedIOException("Operation aborted");
			md5.update(buffer, 0, n);
		}
		return md5.digest();
	}
}
