package unnamed;

/**
 * Receives the session log of a connection: the commands sent, the replies
 * and errors received, and other messages. The methods keep the names of
 * the log levels the console uses for them.
 */
public interface StepListener {

	/** A command sent to the server (a leading "---> " marks it). */
	public void notifyInfo(String message);

	/** An error received or met. */
	public void notifyWarning(String message);

	/** A reply received from the server. */
	public void notifyError(String message);

	/** Any other message. */
	public void notifyDebug(String message);
}
