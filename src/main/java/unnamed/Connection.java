package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An FTP data connection: the socket a listing or a file travels on, opened
 * by the client (passive, SocketConnector), accepted from the server
 * (active, ServerSocketConnector), or wrapped (SocketConnection,
 * DeflatingStreamWrapper for MODE Z).
 */
public interface Connection {

	/** The read timeout of the connection, in milliseconds. */
	public void setTimeout(int timeout) throws IOException;

	/** The local port of the connection. */
	public int getLocalPort();

	/**
	 * The streams the listing or file data is read from or written to.
	 */
	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void close() throws IOException;
}
