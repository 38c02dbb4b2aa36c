/*
 * Adapts a java.net.Socket, given at construction, to the Connection interface by passing timeout,
 * local port, streams and close straight through to it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketConnection implements Connection {

    private Socket socket = null;

    protected SocketConnection(Socket socket) {
        this.socket = socket;
    }

    @Override
    public final void setTimeout(int timeout) throws IOException {
        // SO_TIMEOUT in milliseconds, bounding blocking reads on the input stream; 0 waits without
        // limit.
        socket.setSoTimeout(timeout);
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

} // SocketConnection
