package unnamed;

/**
 * Receives the progress of a file transfer: the number of bytes of the file
 * transferred so far. The queue and the progress dialogs implement it; a
 * client reports to it through its TransferState.
 */
public interface TransferListener
{
	/**
	 * The transfer reached <code>position</code> bytes.
	 */
	public void onProgress(long position);
}
