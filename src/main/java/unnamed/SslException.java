package unnamed;

/**
 * The SSL context cannot be set up (an algorithm is missing or a key or
 * certificate store cannot be used).
 */
public class SslException extends RuntimeException {

	public SslException(String message) {
		super(message);
	}

	/**
	 * Keeps the error that stopped the context setup as the cause.
	 */
	public SslException(String message, Throwable cause) {
		super(message, cause);
	}
}
