package unnamed;

/**
 * How file contents are transferred: unchanged (BINARY), or as text with the
 * line separators converted (ASCII).
 */
public enum TransferType
{
	ASCII("ASCII"),
	BINARY("BINARY");

	/**
	 * The log text, kept apart from name().
	 */
	private final String label;

	private TransferType(String label)
	{
		this.label = label;
	}

	/**
	 * The name shown in the session log.
	 */
	public String getLabel()
	{
		return this.label;
	}
}
