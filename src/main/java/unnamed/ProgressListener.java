package unnamed;

/**
 * Follows an operation that walks a list of files (traversal, search,
 * synchronisation, checksums): told of each item, of skipped items and
 * errors, of messages, and of the end.
 */
public interface ProgressListener {

	/** An item is about to be processed; throw to stop the operation. */
	public void onItem(FileEntry item) throws TransferException;

	/** An item was skipped. */
	public void onSkipped(FileEntry item);

	/** A message to show to the user. */
	public void log(String message);

	/** The operation ended. */
	public void onFinished(boolean successful);

	/** Processing an item failed. */
	public void onError(FileEntry item, Exception error);
}
