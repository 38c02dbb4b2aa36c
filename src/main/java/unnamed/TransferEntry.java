package unnamed;

/**
 * A single Session schedule entry.
 *
 */
public final class TransferEntry {
	
	/**
	 * Every field starts null or false and has package access.
	 */
	Schedule session = null;
	
	/**
	 * The path for which the schedule is applied.
	 */
	String path = null;

	FileEntry credentials = null;
	
	ArchiveInfo info = null;
	
	boolean done = false;
}
