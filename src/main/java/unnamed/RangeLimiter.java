package unnamed;

/**
 * The state of one transfer as the copy loops see it (TransferUtils,
 * ProgressInputStream): how much may still be written when only a range of
 * a file is transferred, whether the user cancelled, and the position
 * reached. TransferState is the implementation.
 */
public interface RangeLimiter
{
	/**
	 * How many of the next <code>max</code> bytes may be written when
	 * <code>position</code> bytes of the range are already written.
	 */
	public long remaining(long position, long max);

	/**
	 * Limits the transfer to <code>range</code> (inclusive, in bytes of the
	 * file), of which the part before <code>start</code> is already there;
	 * null means the whole file.
	 */
	public void setRange(ArchiveInfo range, long start);

	/**
	 * Removes the range limit.
	 */
	public void clearRange();

	/**
	 * Polled by the copy loops; the request stays set until resume() clears it, and advance throws
	 * TransferException meanwhile.
	 */
	public boolean isCancelled();

	/**
	 * Clears a cancel request.
	 */
	public void resume();

	/**
	 * Reports the position reached.
	 *
	 * @return true when the end of the range is reached
	 * @throws TransferException if the transfer was cancelled
	 */
	public boolean advance(long position) throws TransferException;
}
