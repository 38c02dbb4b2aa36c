package unnamed;

/**
 * Checked exception for a folder synchronisation that cannot go on.
 */
public class SyncException extends Exception {

	/**
	 * Only a message; ScanException narrows it to folders that cannot be read.
	 */
	public SyncException(String message) {
		super(message);
	}
}
