package licensestub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the maker's licence and version server, for the tests and for
 * trying the program here: the real one cannot be reached. It listens on a
 * loopback port and answers only the pages the program asks for:
 * <ul>
 * <li><code>geteval.php</code> (evaluation licence), <code>register.php</code>
 * (registration code) and <code>release.php</code> (release a licence): always
 * refused with 403 and a short text. It never hands out a licence: no key is
 * made here, so nothing passes the program's licence check;</li>
 * <li><code>v.php</code> (update check): answers the version given to the
 * constructor, as plain text.</li>
 * </ul>
 * Point the program at it with the system properties
 * <code>dalrinex.licenseServer=</code>{@link #getBaseUrl()} and
 * <code>dalrinex.updateUrl=</code>{@link #getVersionUrl()}. The request lines
 * it got are kept in {@link #getRequests()}.
 */
public final class LicenseStubServer
{
	/** The answer to every licence request. */
	public static final String REFUSAL = "ERROR: request refused";

	private final String latestVersion;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	/**
	 * @param latestVersion what the version page answers
	 */
	public LicenseStubServer(String latestVersion)
	{
		this.latestVersion = latestVersion;
	}

	/** Starts listening on the port (0: a free one) of 127.0.0.1. */
	public void start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try
			{
				handle(exchange);
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The base URL of the licence pages, ending with "/". */
	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The URL of the version page. */
	public String getVersionUrl()
	{
		return getBaseUrl() + "v.php";
	}

	/** The path and query of each request so far ("/geteval.php?ver=..."). */
	public List<String> getRequests()
	{
		synchronized (requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestURI().getRawPath()
			+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
		if (path.endsWith("/v.php"))
			send(exchange, 200, latestVersion);
		else if (path.endsWith("/geteval.php") || path.endsWith("/register.php") || path.endsWith("/release.php"))
			send(exchange, 403, REFUSAL);
		else
			send(exchange, 404, "not found");
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Runs the stand-in: args are the port (default 0: a free one) and the
	 * version the update check gets (default 2.0.0).
	 */
	public static void main(String[] args) throws Exception
	{
		LicenseStubServer stub = new LicenseStubServer(args.length > 1 ? args[1] : "2.0.0");
		stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("-Ddalrinex.licenseServer=" + stub.getBaseUrl() + " -Ddalrinex.updateUrl=" + stub.getVersionUrl());
	}
}
