package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a file sent as a request body (a multipart upload part or a
 * checksum chunk): the <code>length</code> bytes from <code>offset</code>.
 * reset() goes back to the start of the part, so the part can be read twice
 * (once for its checksum, once to send it).
 */
public final class ChunkBody extends InputStream
{
	private final InputStream in;
	private final long offset;
	private final long length;

	/** Bytes of the part not read yet. */
	private long remaining;

	/** Bytes of the part read when mark was called. */
	private long marked = 0;

	/**
	 * A part of a stream positioned at the start of the file (as
	 * FileEntry.openInputStream returns it). The stream is closed with this one.
	 */
	public ChunkBody(InputStream in, long offset, long length) throws IOException
	{
		this.in = in;
		this.offset = offset;
		this.length = length;
		// The stream is skipped to the start of the part before the mark is set, so reset comes
		// back to the part's first byte.
		skipFully(offset);
		// FileInputStream does not support mark; reset moves its channel instead.
		if (!(in instanceof FileInputStream) && in.markSupported())
		{
			// The read limit is capped to int range: a 5 GB part marks with Integer.MAX_VALUE.
			in.mark(length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) length);
		}
		this.remaining = length;
	}

	/**
	 * A part of a local file.
	 */
	public ChunkBody(File file, long offset, long length) throws IOException
	{
		this(new FileInputStream(file), offset, length);
	}

	private void skipFully(long count) throws IOException
	{
		while (count > 0)
		{
			long skipped = this.in.skip(count);
			// skip may return 0 before the end of the file. A single read tells the end (-1, an
			// error) apart from a stall (one byte consumed).
			if (skipped <= 0)
			{
				if (this.in.read() < 0)
				{
					throw new IOException("The part starts after the end of the file");
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}

	public long getLength()
	{
		return this.length;
	}

	@Override
	public int read() throws IOException
	{
		if (this.remaining <= 0)
		{
			return -1;
		}
		int b = this.in.read();
		if (b >= 0)
		{
			this.remaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (this.remaining <= 0)
		{
			return -1;
		}
		// Never reads past the part. With a buffer of 8192 and 100 bytes left, at most 100 bytes
		// are read.
		int n = this.in.read(b, off, (int) Math.min(len, this.remaining));
		if (n > 0)
		{
			this.remaining -= n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long skipped = this.in.skip(Math.min(n, this.remaining));
		if (skipped > 0)
		{
			this.remaining -= skipped;
		}
		return skipped;
	}

	@Override
	public int available() throws IOException
	{
		// Never reports more than the bytes left in the part.
		return (int) Math.min(this.in.available(), this.remaining);
	}

	@Override
	public boolean markSupported()
	{
		// True for FileInputStream even though it has no mark of its own, because reset
		// repositions its channel.
		return (this.in instanceof FileInputStream) || this.in.markSupported();
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		// marked counts the bytes of the part already read. With length 1000 and 600 remaining,
		// marked is 400 and reset seeks to offset + 400.
		this.marked = this.length - this.remaining;
		if (!(this.in instanceof FileInputStream))
		{
			this.in.mark(readlimit);
		}
	}

	/**
	 * Goes back to the mark, by default the start of the part.
	 */
	@Override
	public synchronized void reset() throws IOException
	{
		if (this.in instanceof FileInputStream)
		{
			((FileInputStream) this.in).getChannel().position(this.offset + this.marked);
		}
		else
		{
			this.in.reset();
		}
		// Restores the count from the mark: 1000 - 400 gives 600 bytes left.
		this.remaining = this.length - this.marked;
	}

	@Override
	public void close() throws IOException
	{
		this.in.close();
	}
}
