/*
 * Wraps a listening server socket as a Connection that accepts its one peer lazily. The first
 * request for either stream blocks in accept, wraps the accepted socket through the global SSL
 * interface with the site settings, and reuses it afterwards. A timeout set before that applies to
 * the accept wait and to the accepted socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Encapsulates a server socket and the socket accepted within it.
 * 
 */
public final class ServerSocketConnector implements Connection {
	private ServerSocket server = null;
	private Socket socket = null;
	private Site settings = null;

	protected ServerSocketConnector(final ServerSocket server, final Site settings) {
		this.server = server;
		this.settings = settings;
	}

	@Override
	public final void setTimeout(final int to) throws IOException {
		server.setSoTimeout(to);
		if (socket != null) {
			socket.setSoTimeout(to);
		}
	}

	@Override
	public final int getLocalPort() {
		return server.getLocalPort();
	}

	private void acceptIfNeeded() throws IOException {
		if (socket == null) {
			final Socket accepted = server.accept();
			// Copies the listener's timeout so a timeout set before accept also limits reads on
			// the new socket.
			accepted.setSoTimeout(server.getSoTimeout());
			try {
				socket = GlobalOptions.getInstance().getSslInterface().wrapSocket(settings, accepted, true);
			} catch (Exception e) {
				// Closing here keeps a failed peer from leaking; socket stays null, so the next
				// stream request accepts again.
				accepted.close();
				throw new IOException(e.getMessage());
			}
		}
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		acceptIfNeeded();
		return socket.getOutputStream();
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		acceptIfNeeded();
		return socket.getInputStream();
	}

	@Override
	public final void close() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		// The listener is closed even when no peer was ever accepted.
		server.close();
	}
}
