package unnamed;

/**
 * Base of the checksum and message digest classes: data is fed in with the update methods,
 * the result is read as bytes or as a hex string.
 */
public abstract class DigestBase
{
	/** Hex digits in upper case ("hexup") or lower case ("hex") */
	private boolean upperCase = false;

	/** Starts a new computation. */
	public abstract void reset();

	/** Adds size bytes of in, starting at index. */
	public abstract void update(byte[] in, int index, int size);

	/** Adds one byte. */
	public abstract void updateByte(byte in);

	/** Adds the low eight bits of input as one byte. */
	public void update(int input)
	{
		// Only the low eight bits are used, e.g. 0x1FF is added as 0xFF.
		updateByte((byte) input);
	}

	/** Returns the value of the data added since the last reset. */
	public abstract byte[] getDigestBytes();

	/**
	 * Chooses how {@link #getHexString()} writes the value: "hex" (lower case) or "hexup" (upper case).
	 */
	public void setOutputFormat(String format)
	{
		// Case is ignored; any other value, null included, throws and keeps the current format.
		if ("hexup".equalsIgnoreCase(format))
			upperCase = true;
		else if ("hex".equalsIgnoreCase(format))
			upperCase = false;
		else
			throw new IllegalArgumentException("Unsupported output format: " + format);
	}

	/** Returns the value as a hex string, in the format chosen by {@link #setOutputFormat(String)}. */
	public String getHexString()
	{
		byte[] value = getDigestBytes();
		char[] digits = (upperCase ? "0123456789ABCDEF" : "0123456789abcdef").toCharArray();
		StringBuilder sb = new StringBuilder(value.length * 2);
		for (int i = 0; i < value.length; i++)
		{
			// >> sign-extends a negative byte, so both nibbles are masked to 0..15; 0xA5 gives
			// "a5".
			sb.append(digits[(value[i] >> 4) & 0x0f]);
			sb.append(digits[value[i] & 0x0f]);
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return getHexString();
	}
}
