package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the output stream of a remote command (an SSH channel's stdout or
 * stderr). Reading after the channel closed its stream reads as the end of
 * the stream, not as an error.
 * 
 */
public final class WrappedInputStream extends FilterInputStream {

	/**
	 * Creates a stream reading from <code>in</code>.
	 * 
	 */
	public WrappedInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads one byte; -1 at the end or once the pipe is closed.
	 * 
	 */
	@Override
	public final int read() throws IOException {
		try {
			return super.read();
		} catch (IOException e) {
			// Only closed-pipe messages become end of stream; every other IOException still
			// reaches the caller.
			if (isClosedPipe(e)) {
				return -1;
			}
			throw e;
		}
	}

	/**
	 * Reads up to <code>len</code> bytes; -1 at the end or once the pipe is
	 * closed.
	 * 
	 */
	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		try {
			return super.read(b, off, len);
		} catch (IOException e) {
			if (isClosedPipe(e)) {
				return -1;
			}
			throw e;
		}
	}

	private static boolean isClosedPipe(IOException e) {
		String message = e.getMessage();
		// Matched by message prefix: java.io.PipedInputStream reports a closed or dead pipe only
		// through these messages.
		return message != null && (message.startsWith("Pipe closed") || message.startsWith("Write end dead")
				|| message.startsWith("Pipe broken"));
	}
}
