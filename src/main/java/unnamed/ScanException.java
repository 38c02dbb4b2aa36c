package unnamed;

/**
 * Thrown when a folder of a synchronisation cannot be read: it is missing,
 * not a folder, or its listing failed.
 */
public class ScanException extends SyncException {

	/**
	 * Only a message is kept, so the folder and the reason must be in the text.
	 */
	public ScanException(String message) {
		super(message);
	}
}
