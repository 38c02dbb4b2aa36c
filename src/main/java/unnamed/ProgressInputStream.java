/*
 * Counts the bytes that pass through a wrapped stream and, after each read or skip that moves
 * data, hands the running total to a RangeLimiter. An exception from the limiter surfaces as an
 * IOException from read or skip. mark and reset keep the count in step with the wrapped stream, so
 * bytes read again after a reset are not counted twice.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the bytes read from a stream (a request body being sent) to the
 * state of the transfer, and stops reading when the user cancels.
 */
public final class ProgressInputStream extends FilterInputStream
{
	private final RangeLimiter transfer;
	/**
	 * Total bytes consumed so far; it is passed to the limiter as an absolute position, not as a
	 * delta.
	 */
	private long position = 0;
	private long marked = 0;

	public ProgressInputStream(InputStream in, RangeLimiter transfer)
	{
		super(in);
		this.transfer = transfer;
	}

	private void advance(long count) throws IOException
	{
		this.position += count;
		if (this.transfer != null)
		{
			try
			{
				// Reads of 100 and then 50 bytes pass 100 and then 150.
				this.transfer.advance(this.position);
			}
			catch (TransferException e)
			{
				// Wrapping lets the TransferException leave through the IOException signature of
				// read and skip.
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		// A result of -1 at end of stream is not counted.
		if (b >= 0)
		{
			advance(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = super.read(b, off, len);
		if (n > 0)
		{
			advance(n);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long skipped = super.skip(n);
		if (skipped > 0)
		{
			advance(skipped);
		}
		return skipped;
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		super.mark(readlimit);
		this.marked = this.position;
	}

	@Override
	public synchronized void reset() throws IOException
	{
		super.reset();
		// Moves the count back to the mark, so re-read bytes climb to the same total again.
		this.position = this.marked;
	}
}
