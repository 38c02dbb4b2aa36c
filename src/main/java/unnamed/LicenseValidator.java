package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks licence texts and makes the digests used for licences and for the
 * site manager's master password.
 * <p>
 * A licence text is a block of "Field: value" lines:
 * <pre>
 * Name: holder name or organisation
 * Email: holder e-mail
 * Type: licence type (0 single user, 1 multi user, 2 site, 3 enterprise evaluation,
 *       4 enterprise, 5 and 10 time limited)
 * Expires: expiry time in ms, or "never"; for types 1, 2 and 4 the number of users
 * Host: optional, the only host (applet code base) the licence is for
 * Signature: encode(digest(seed + body))
 * </pre>
 * where body is the fields above the signature, each as "Field: value\n", in
 * that order, and seed is {@link LicenseInfo#seed}. Lines before "Name" and
 * after the signature (headers, blank lines) are ignored.
 */
public final class LicenseValidator
{
	public static final String FIELD_NAME = "Name";
	public static final String FIELD_EMAIL = "Email";
	public static final String FIELD_TYPE = "Type";
	public static final String FIELD_EXPIRES = "Expires";
	public static final String FIELD_HOST = "Host";
	public static final String FIELD_SIGNATURE = "Signature";

	/** Value of Expires for a licence without end. */
	public static final String NEVER = "never";

	private static final String DIGEST_ALGORITHM = "SHA-256";
	private static final int MAX_LICENSE_LENGTH = 16 * 1024;

	private LicenseValidator()
	{
	}

	/**
	 * Whether the text is a licence that is signed for this product's seed,
	 * of a known type, not expired and, if it names a host, for this host.
	 */
	public static boolean isValid(String text)
	{
		return verify(text) != null;
	}

	/**
	 * Checks a licence text and returns its fields (Name, Email, Type, Expires
	 * and Host if present), or null when the licence is not valid.
	 */
	public static Map<String, String> verify(String text)
	{
		// Empty or oversized text is rejected before parsing. The limit is 16 * 1024 = 16384
		// characters.
		if (text == null || text.length() == 0 || text.length() > MAX_LICENSE_LENGTH)
			return null;

		Map<String, String> fields = parse(text);
		if (fields == null)
			return null;

		// The signature is taken out of the map, so the body below leaves it out and callers get
		// only the signed fields.
		String signature = fields.remove(FIELD_SIGNATURE);
		if (signature == null)
			return null;

		// the signature covers the seed and every field in order
		StringBuilder body = new StringBuilder();
		// parse fills a LinkedHashMap, so the fields come back in licence order. Host is part of
		// the body only when it is present.
		for (Map.Entry<String, String> field : fields.entrySet())
		{
			body.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
		}
		byte[] expected = digest(LicenseInfo.getInstance().seed + body);
		byte[] actual;
		try
		{
			actual = Base64.getDecoder().decode(signature);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		// Takes the same time however early the bytes differ. A decoded value of the wrong length
		// also fails.
		if (!MessageDigest.isEqual(expected, actual))
			return null;

		if (!checkTerms(fields))
			return null;
		return fields;
	}

	/**
	 * Digest of the text's UTF-8 bytes.
	 */
	public static byte[] digest(String text)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
			// null is digested as the empty string.
			return md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			// every Java platform has SHA-256
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Text form (Base64) of a digest.
	 */
	public static String encode(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Reads the fields in the required order; null if one is missing, repeated,
	 * out of order or unknown.
	 */
	private static Map<String, String> parse(String text)
	{
		// This must follow the documented field order. Only Host may be left out.
		final String[] order = { FIELD_NAME, FIELD_EMAIL, FIELD_TYPE, FIELD_EXPIRES, FIELD_HOST, FIELD_SIGNATURE };
		Map<String, String> fields = new LinkedHashMap<String, String>();
		int next = 0;
		try
		{
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				int colon = line.indexOf(':');
				// A line with no colon, or one that starts with a colon, is not a field. Between
				// Name and Signature such a line makes the licence invalid unless it is blank.
				if (colon <= 0)
				{
					if (next > 0 && next < order.length && line.length() > 0)
						return null;
					continue;
				}
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (next == 0 && !FIELD_NAME.equals(key))
					continue;	// header lines before the licence
				if (next >= order.length)
					break;		// trailer after the signature
				// A skipped Host moves on, so Expires followed by Signature is accepted. Any other
				// mismatch returns null, and that includes unknown and repeated keys.
				while (next < order.length && !order[next].equals(key))
				{
					// only Host may be left out
					if (!FIELD_HOST.equals(order[next]))
						return null;
					next++;
				}
				if (next >= order.length)
					return null;
				fields.put(key, value);
				next++;
			}
		}
		catch (IOException e)
		{
			return null;
		}
		// Text that ends before Signature is rejected.
		if (next < order.length)
			return null;
		return fields;
	}

	/**
	 * Type, expiry and host of a signed licence.
	 */
	private static boolean checkTerms(Map<String, String> fields)
	{
		// parse has made sure every field but Host is present, so these gets are not null.
		if (fields.get(FIELD_NAME).length() == 0)
			return false;

		int type;
		long expires;
		try
		{
			type = Integer.parseInt(fields.get(FIELD_TYPE));
			String value = fields.get(FIELD_EXPIRES);
			// "never" in any case becomes Long.MAX_VALUE, which the current time never reaches.
			expires = NEVER.equalsIgnoreCase(value) ? Long.MAX_VALUE : Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		switch (type)
		{
			case 0:
			case 3:
			case 5:
			case 10:
				// time limited
				if (expires <= System.currentTimeMillis())
					return false;
				break;
			case 1:
			case 2:
			case 4:
				// Expires holds the number of users
				if (expires <= 0)
					return false;
				break;
			default:
				return false;
		}

		String host = fields.get(FIELD_HOST);
		// An absent Host allows every host. A present one must equal the current host, ignoring
		// case.
		if (host != null && !host.equalsIgnoreCase(LicenseInfo.getInstance().host))
			return false;
		return true;
	}
}
