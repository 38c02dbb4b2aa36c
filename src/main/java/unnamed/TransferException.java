package unnamed;

/**
 * Thrown when a transfer, traversal or other long operation is stopped,
 * mostly because the user cancelled it.
 */
public class TransferException extends ServiceException {

	/**
	 * The default message, for a cancel that gives no reason.
	 */
	public TransferException() {
		super("Operation aborted");
	}

	public TransferException(String message) {
		super(message);
	}
}
