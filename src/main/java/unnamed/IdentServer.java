package unnamed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An ident server (RFC 1413): answers every query "port , port" with the
 * configured user id and system (Tools > Ident Server). It starts listening
 * when it is created and stops when {@link #serverSocket} is closed.
 */
public class IdentServer implements Runnable, Closeable
{
	private static Log log = LogFactory.getLog(IdentServer.class);

	/** Milliseconds a client may take to send its query. */
	public static final int QUERY_TIMEOUT = 30000;

	/**
	 * These fields are volatile because close() runs on another thread than the accept loop.
	 */
	public volatile boolean stopped = false;
	public volatile ServerSocket serverSocket = null;

	private final String userId;
	private final String system;
	private final int port;

	public IdentServer(String userId, int port, String system)
	{
		this.userId = userId;
		this.port = port;
		this.system = system;
		try
		{
			serverSocket = new ServerSocket(port);
		}
		catch (IOException e)
		{
			// A failed bind leaves the server stopped and starts no thread; callers can see this
			// through stopped.
			stopped = true;
			log.error("Ident server cannot listen on port " + port + ": " + e.getMessage());
			return;
		}
		// The server is registered before its thread starts; run() removes it when the loop ends.
		BackgroundTasks.add(this);
		Thread thread = new Thread(this, "Ident server " + port);
		// A daemon thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run()
	{
		log.info("Ident server listening on port " + port);
		ServerSocket server;
		// The field is read once per pass, since close() may set it to null between the check and
		// accept().
		while (!stopped && (server = serverSocket) != null)
		{
			try
			{
				Socket client = server.accept();
				// Clients are served one at a time; the next accept waits until answer() returns.
				answer(client);
			}
			catch (IOException e)
			{
				// After close(), accept() throws, and this ends the loop without a warning.
				if (!stopped && serverSocket != null && !serverSocket.isClosed())
					log.warn("Ident server: " + e.getMessage());
				else
					break;
			}
		}
		BackgroundTasks.remove(this);
		log.info("Ident server stopped");
	}

	/**
	 * Answers the queries of one connection, one line each.
	 */
	private void answer(Socket client)
	{
		try
		{
			// A client that sends nothing can hold the server for at most 30 seconds per read.
			client.setSoTimeout(QUERY_TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = client.getOutputStream();
			String line;
			while ((line = in.readLine()) != null)
			{
				out.write((reply(line) + "\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
		catch (IOException e)
		{
			log.debug("Ident query: " + e.getMessage());
		}
		finally
		{
			try
			{
				client.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * The reply to one query line: "p1 , p2 : USERID : system : user", or an
	 * ERROR reply when the ports are not valid.
	 */
	public final String reply(String query)
	{
		// For example, " 6193, 23 " gives "6193 , 23 : USERID : system : user".
		String[] ports = query.trim().split("\\s*,\\s*");
		if (ports.length != 2)
			return query.trim() + " : ERROR : UNKNOWN-ERROR";
		try
		{
			int serverPort = Integer.parseInt(ports[0]);
			int clientPort = Integer.parseInt(ports[1]);
			String pair = serverPort + " , " + clientPort;
			// 0 and values above 65535 are not valid ports.
			if (serverPort < 1 || serverPort > 65535 || clientPort < 1 || clientPort > 65535)
				return pair + " : ERROR : INVALID-PORT";
			return pair + " : USERID : " + system + " : " + userId;
		}
		catch (NumberFormatException e)
		{
			return query.trim() + " : ERROR : INVALID-PORT";
		}
	}

	/**
	 * Stops listening.
	 */
	@Override
	public void close() throws IOException
	{
		stopped = true;
		ServerSocket server = serverSocket;
		serverSocket = null;
		if (server != null)
			server.close();
	}
}
