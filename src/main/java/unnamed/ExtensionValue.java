package unnamed;

/**
 * The readable form of one certificate extension.
 */
public interface ExtensionValue {
	/**
	 * Fills this object from the decoded extension value; any failure goes to the caller.
	 */
	public void parse(DerValue value) throws Exception;
}
