package unnamed;

/**
 * Thrown when a file entry has no path (or no underlying file) where one is required.
 */
public class NullPathException extends RuntimeException {

	/**
	 * The message is fixed, so the exception does not carry the entry or path that was missing.
	 */
	public NullPathException() {
		super("Path is null");
	}
}
