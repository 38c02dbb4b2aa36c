package unnamed;

/**
 * Finds a plain text in lines, with or without regard to case.
 */
public final class LineMatcher
{
	private final String text;
	private final boolean caseSensitive;

	public LineMatcher(String text, boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
		// The text must not be null. Without case it is lowered once here, and regionMatches
		// compares it character by character.
		this.text = caseSensitive ? text : text.toLowerCase();
	}

	/**
	 * Returns the index of the first place in line where the text stands, or -1.
	 */
	public int indexOfMatch(String line)
	{
		if (line == null)
			return -1;
		if (caseSensitive)
			return line.indexOf(text);
		// compare region by region: lower-casing the whole line may change its length
		for (int i = 0; i <= line.length() - text.length(); i++)
		{
			if (line.regionMatches(true, i, text, 0, text.length()))
				return i;
		}
		return -1;
	}
}
