package unnamed;

/**
 * Checked exception for a remote operation that failed: a session, storage
 * or protocol error reported back to the panel or the queue.
 */
public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}

	/**
	 * Keeps the lower-level error as the cause, with its stack trace.
	 */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
