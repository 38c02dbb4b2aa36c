/*
 * Adapts an already connected socket to Connection by wrapping it once, at construction, through
 * the global SSL interface with the site settings; every later call goes to the wrapped socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketConnector implements Connection {
	private static final Log LOGGER = LogFactory.getLog(SocketConnector.class);

	private Socket socket = null;

	/**
	 * Any wrap failure is rethrown unchanged, and the given socket is left open for the caller to
	 * close.
	 */
	protected SocketConnector(final Socket socket, final Site site) throws Exception {
		try {
			this.socket = GlobalOptions.getInstance().getSslInterface().wrapSocket(site, socket, true);
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public final void setTimeout(final int to) throws IOException {
		// Applies to the wrapped socket, not the one passed in.
		socket.setSoTimeout(to);
	}

	@Override
	public final int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public final void close() throws IOException {
		socket.close();
	}
}
