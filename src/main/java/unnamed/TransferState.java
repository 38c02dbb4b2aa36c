package unnamed;

/**
 * Maintains the current state of a single transfer.
 * 
 */
public final class TransferState implements RangeLimiter {
	/**
	 * Long.MAX_VALUE means no range limit.
	 */
	long limit = Long.MAX_VALUE;

	/** Told of the position reached (the queue item or a progress dialog). */
	TransferListener listener;

	private boolean cancelled = false;
	boolean reached = false;

	@Override
	public final long remaining(final long position, final long max) {
		// Never exceeds what is left of the range. For example, limit 100, position 40 and max
		// 4096 give 60.
		return Math.min(limit - position, max);
	}

	@Override
	public final void setRange(final ArchiveInfo info, final long start) {
		if (info != null) {
			// end is inclusive and positions count from start. For example, start 10 and end 19
			// give a limit of 10.
			this.limit = info.end - start + 1;
		} else {
			this.limit = Long.MAX_VALUE;
		}
	}

	@Override
	public final void clearRange() {
		this.limit = Long.MAX_VALUE;
	}

	@Override
	public final synchronized boolean isCancelled() {
		return cancelled;
	}

	public final synchronized void cancel() {
		cancelled = true;
	}

	@Override
	public final synchronized void resume() {
		cancelled = false;
	}

	/**
	 * Prepares for the next transfer: not cancelled and no range limit.
	 */
	public final synchronized void reset() {
		cancelled = false;
		limit = Long.MAX_VALUE;
		reached = false;
	}

	@Override
	public final boolean advance(final long position) throws TransferException {
		// Cancellation is checked before progress is reported, so a cancelled transfer reports no
		// further position.
		if (isCancelled()) {
			throw new TransferException();
		}
		if (listener != null) {
			listener.onProgress(position);
		}
		// Becomes true once the position reaches the limit. It stays false while the limit is
		// Long.MAX_VALUE.
		reached = position >= limit;
		return reached;
	}
}
