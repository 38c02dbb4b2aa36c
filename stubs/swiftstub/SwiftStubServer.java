/*
 * Serves an in-memory Swift account and a Keystone v2.0 token endpoint from one loopback
 * HttpServer context. handle checks the token, or a public read ACL, then routes by path depth to
 * the account, container or object handlers. Because handle is synchronized, the shared token set
 * and container map change only under the instance lock.
 */
package swiftstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for an OpenStack Swift object store with Keystone authentication,
 * for the tests of the Swift / Cloud Files client (CloudFilesStorageService on
 * jclouds "openstack-swift"): no Swift server can be run here. It keeps
 * everything in memory and listens on a free loopback port.
 * <p>
 * It answers only the calls jclouds makes for the client's jobs:
 * <ul>
 * <li>Keystone v2.0 password authentication (<code>POST /v2.0/tokens</code>,
 * the jclouds default), answering a token and a service catalog with one
 * "object-store" endpoint in region {@link #REGION};</li>
 * <li>the account: container listing (<code>GET ?format=json</code>), HEAD,
 * bulk delete (<code>DELETE ?bulk-delete</code>);</li>
 * <li>containers: PUT (create), HEAD, GET (object listing with prefix,
 * delimiter, marker, limit), POST (metadata and the read ACL that makes a
 * container public), DELETE (when empty);</li>
 * <li>objects: PUT (also server-side copy with <code>X-Copy-From</code> and
 * static large object manifests, <code>?multipart-manifest=put</code>),
 * GET (with a byte range), HEAD, POST (metadata), DELETE (also
 * <code>?multipart-manifest=delete</code>).</li>
 * </ul>
 * Objects of a container whose read ACL is public (".r:*") can be read
 * without a token, as on Swift.
 */
public final class SwiftStubServer
{
	/** The region of the object-store endpoint in the service catalog. */
	public static final String REGION = "RegionOne";

	private final String tenant;
	private final String user;
	private final String password;

	private final Set<String> tokens = new LinkedHashSet<String>();
	private final Map<String, Container> containers = new TreeMap<String, Container>();
	private HttpServer server;

	/** A container: its metadata, read ACL and objects (by name, sorted). */
	public static final class Container
	{
		public final Map<String, String> metadata = new LinkedHashMap<String, String>();
		public String readAcl = null;
		public final TreeMap<String, StoredObject> objects = new TreeMap<String, StoredObject>();
	}

	/** An object: data, content type, user metadata, and the segments of a manifest. */
	public static final class StoredObject
	{
		public byte[] data = new byte[0];
		public String contentType = "application/octet-stream";
		public String etag = "";
		public long lastModified = System.currentTimeMillis();
		public final Map<String, String> metadata = new LinkedHashMap<String, String>();
		/** "container/object" of each segment when this is a static large object. */
		public List<String> segments = null;
	}

	/**
	 * A server accepting the user <code>tenant:user</code> with the password given.
	 */
	public SwiftStubServer(String tenant, String user, String password)
	{
		this.tenant = tenant;
		this.user = user;
		this.password = password;
	}

	/** Starts listening on a free port of 127.0.0.1. */
	public void start() throws IOException
	{
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/", exchange -> {
			try
			{
				handle(exchange);
			}
			catch (Exception e)
			{
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			finally
			{
				exchange.close();
			}
		});
		this.server.start();
	}

	public void stop()
	{
		if (this.server != null)
		{
			this.server.stop(0);
		}
	}

	public int getPort()
	{
		return this.server.getAddress().getPort();
	}

	/** The Keystone endpoint (jclouds.endpoint). */
	public String getAuthUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/v2.0/";
	}

	/** The storage URL of the account, as in the service catalog. */
	public String getStorageUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/v1/AUTH_" + this.tenant;
	}

	/** A container as stored, or null. */
	public synchronized Container getContainer(String name)
	{
		return this.containers.get(name);
	}

	/** An object as stored, or null. */
	public synchronized StoredObject getObject(String container, String name)
	{
		Container c = this.containers.get(container);
		return (c == null) ? null : c.objects.get(name);
	}

	// ----------------------------------------------------------------------------------------------

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());

		if (path.equals("/v2.0/tokens") || path.equals("/v2.0/tokens/"))
		{
			authenticate(exchange, method, body);
			return;
		}

		String prefix = "/v1/AUTH_" + this.tenant;
		if (!path.equals(prefix) && !path.startsWith(prefix + "/"))
		{
			send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String rest = path.substring(prefix.length());
		while (rest.startsWith("/"))
		{
			rest = rest.substring(1);
		}
		String containerName = null;
		String objectName = null;
		if (rest.length() > 0)
		{
			int slash = rest.indexOf('/');
			containerName = decode(slash < 0 ? rest : rest.substring(0, slash), false);
			if (slash >= 0 && slash < rest.length() - 1)
			{
				objectName = decode(rest.substring(slash + 1), false);
			}
		}

		Headers in = exchange.getRequestHeaders();
		boolean authorized = this.tokens.contains(in.getFirst("X-Auth-Token"));
		if (!authorized)
		{
			// a public container's objects can be read anonymously
			Container c = (containerName == null) ? null : this.containers.get(containerName);
			boolean read = method.equals("GET") || method.equals("HEAD");
			// Anonymous access here covers only object GET and HEAD, so a container listing always
			// needs a token. Swift differs: ".rlistings" in the read ACL also opens the listing.
			if (!(read && objectName != null && c != null && c.readAcl != null && c.readAcl.contains(".r:*")))
			{
				send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}

		if (containerName == null)
		{
			account(exchange, method, query, body);
		}
		else if (objectName == null)
		{
			container(exchange, method, containerName, query);
		}
		else
		{
			object(exchange, method, containerName, objectName, query, body);
		}
	}

	private void authenticate(HttpExchange exchange, String method, byte[] body) throws IOException
	{
		String json = new String(body, StandardCharsets.UTF_8);
		String username = jsonString(json, "username");
		String secret = jsonString(json, "password");
		String tenantName = jsonString(json, "tenantName");
		// A request without tenantName still gets a scoped token with the full service catalog in
		// this stub. Keystone v2.0 differs: it answers an unscoped token without a service
		// catalog.
		if (!method.equals("POST") || !this.user.equals(username) || !this.password.equals(secret)
				|| (tenantName != null && !this.tenant.equals(tenantName)))
		{
			send(exchange, 401, "application/json",
					"{\"error\":{\"message\":\"Invalid user / password\",\"code\":401,\"title\":\"Unauthorized\"}}"
							.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		this.tokens.add(token);
		String url = getStorageUrl();
		// Tokens in this stub never expire and stay valid until the server stops. Keystone
		// differs: its tokens expire.
		String access = "{\"access\":{"
				+ "\"token\":{\"id\":\"" + token + "\",\"expires\":\"2099-01-01T00:00:00Z\","
				+ "\"tenant\":{\"id\":\"" + this.tenant + "\",\"name\":\"" + this.tenant + "\"}},"
				+ "\"serviceCatalog\":[{\"type\":\"object-store\",\"name\":\"swift\",\"endpoints\":[{"
				+ "\"id\":\"1\",\"region\":\"" + REGION + "\",\"tenantId\":\"" + this.tenant + "\","
				+ "\"publicURL\":\"" + url + "\",\"internalURL\":\"" + url + "\"}]}],"
				+ "\"user\":{\"id\":\"" + this.user + "\",\"name\":\"" + this.user + "\",\"roles\":[]}}}";
		send(exchange, 200, "application/json", access.getBytes(StandardCharsets.UTF_8));
	}

	private void account(HttpExchange exchange, String method, Map<String, String> query, byte[] body)
			throws IOException
	{
		// The listing is always JSON, whatever the format parameter says, and the object listing
		// in container does the same. Swift differs: it answers plain text, one name per line,
		// when no format is asked for.
		if (method.equals("GET"))
		{
			String prefix = query.getOrDefault("prefix", "");
			String marker = query.get("marker");
			int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10000;
			StringBuilder json = new StringBuilder("[");
			int count = 0;
			for (Map.Entry<String, Container> e : this.containers.entrySet())
			{
				if (!e.getKey().startsWith(prefix) || (marker != null && e.getKey().compareTo(marker) <= 0))
				{
					continue;
				}
				if (count++ >= limit)
				{
					break;
				}
				if (json.length() > 1)
				{
					json.append(',');
				}
				json.append("{\"name\":").append(quote(e.getKey())).append(",\"count\":")
						.append(e.getValue().objects.size()).append(",\"bytes\":").append(bytes(e.getValue()))
						.append('}');
			}
			json.append(']');
			accountHeaders(exchange);
			send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}
		else if (method.equals("HEAD"))
		{
			accountHeaders(exchange);
			send(exchange, 204, null, null);
		}
		else if (method.equals("DELETE") && query.containsKey("bulk-delete"))
		{
			int deleted = 0;
			int notFound = 0;
			for (String line : new String(body, StandardCharsets.UTF_8).split("\n"))
			{
				String name = decode(line.trim(), false);
				while (name.startsWith("/"))
				{
					name = name.substring(1);
				}
				if (name.length() == 0)
				{
					continue;
				}
				int slash = name.indexOf('/');
				Container c = this.containers.get(slash < 0 ? name : name.substring(0, slash));
				boolean removed;
				if (slash < 0)
				{
					removed = c != null && c.objects.isEmpty() && this.containers.remove(name) != null;
				}
				else
				{
					removed = c != null && c.objects.remove(name.substring(slash + 1)) != null;
				}
				if (removed)
				{
					deleted++;
				}
				else
				{
					notFound++;
				}
			}
			send(exchange, 200, "application/json", bulkResponse(deleted, notFound, "200 OK"));
		}
		else
		{
			send(exchange, 405, null, null);
		}
	}

	private void container(HttpExchange exchange, String method, String name, Map<String, String> query)
			throws IOException
	{
		Headers in = exchange.getRequestHeaders();
		Container c = this.containers.get(name);
		if (method.equals("PUT"))
		{
			boolean created = (c == null);
			if (created)
			{
				c = new Container();
				this.containers.put(name, c);
			}
			updateContainer(c, in);
			send(exchange, created ? 201 : 202, null, null);
			return;
		}
		if (c == null)
		{
			send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (method.equals("HEAD"))
		{
			containerHeaders(exchange, c);
			send(exchange, 204, null, null);
		}
		else if (method.equals("POST"))
		{
			updateContainer(c, in);
			send(exchange, 204, null, null);
		}
		else if (method.equals("DELETE"))
		{
			if (!c.objects.isEmpty())
			{
				send(exchange, 409, "text/plain", "Conflict".getBytes(StandardCharsets.UTF_8));
				return;
			}
			this.containers.remove(name);
			send(exchange, 204, null, null);
		}
		else if (method.equals("GET"))
		{
			containerHeaders(exchange, c);
			send(exchange, 200, "application/json; charset=utf-8",
					listObjects(c, query).getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			send(exchange, 405, null, null);
		}
	}

	/** The object listing of a container: prefix, delimiter, marker, end_marker and limit as on Swift. */
	private String listObjects(Container c, Map<String, String> query)
	{
		String prefix = query.getOrDefault("prefix", "");
		String delimiter = query.get("delimiter");
		String marker = query.get("marker");
		String endMarker = query.get("end_marker");
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10000;
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));

		StringBuilder json = new StringBuilder("[");
		Set<String> subdirs = new LinkedHashSet<String>();
		int count = 0;
		for (Map.Entry<String, StoredObject> e : c.objects.entrySet())
		{
			String name = e.getKey();
			if (!name.startsWith(prefix) || (marker != null && name.compareTo(marker) <= 0)
					|| (endMarker != null && name.compareTo(endMarker) >= 0))
			{
				continue;
			}
			String entry;
			if (delimiter != null && delimiter.length() > 0)
			{
				int i = name.indexOf(delimiter, prefix.length());
				if (i >= 0)
				{
					String subdir = name.substring(0, i + delimiter.length());
					if (!subdirs.add(subdir) || (marker != null && subdir.compareTo(marker) <= 0))
					{
						continue;
					}
					entry = "{\"subdir\":" + quote(subdir) + "}";
					if (count++ >= limit)
					{
						break;
					}
					json.append(json.length() > 1 ? "," : "").append(entry);
					continue;
				}
			}
			StoredObject o = e.getValue();
			entry = "{\"name\":" + quote(name) + ",\"hash\":" + quote(o.etag) + ",\"bytes\":" + o.data.length
					+ ",\"content_type\":" + quote(o.contentType) + ",\"last_modified\":"
					+ quote(iso.format(new Date(o.lastModified))) + "}";
			if (count++ >= limit)
			{
				break;
			}
			json.append(json.length() > 1 ? "," : "").append(entry);
		}
		return json.append(']').toString();
	}

	private void object(HttpExchange exchange, String method, String containerName, String name,
			Map<String, String> query, byte[] body) throws IOException
	{
		Headers in = exchange.getRequestHeaders();
		Container c = this.containers.get(containerName);
		if (c == null)
		{
			send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StoredObject o = c.objects.get(name);

		if (method.equals("PUT"))
		{
			StoredObject created = new StoredObject();
			String copyFrom = in.getFirst("X-Copy-From");
			if (copyFrom != null)
			{
				String source = decode(copyFrom, false);
				while (source.startsWith("/"))
				{
					source = source.substring(1);
				}
				StoredObject from = resolve(source);
				if (from == null)
				{
					send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				created.data = from.data;
				created.contentType = from.contentType;
				if (!"true".equalsIgnoreCase(in.getFirst("X-Fresh-Metadata")))
				{
					created.metadata.putAll(from.metadata);
				}
			}
			else if ("put".equals(query.get("multipart-manifest")))
			{
				if (!manifest(exchange, created, new String(body, StandardCharsets.UTF_8)))
				{
					return;
				}
			}
			else
			{
				created.data = body;
			}
			String contentType = in.getFirst("Content-Type");
			if (contentType != null && !contentType.startsWith("application/x-www-form-urlencoded"))
			{
				created.contentType = contentType;
			}
			putMetadata(created.metadata, in, "X-Object-Meta-", "X-Remove-Object-Meta-");
			if (created.segments == null)
			{
				created.etag = md5(created.data);
				String expected = in.getFirst("ETag");
				if (expected != null && !expected.replace("\"", "").equalsIgnoreCase(created.etag))
				{
					send(exchange, 422, "text/plain", "Unprocessable Entity".getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			c.objects.put(name, created);
			exchange.getResponseHeaders().set("ETag", created.segments == null ? created.etag
					: "\"" + created.etag + "\"");
			exchange.getResponseHeaders().set("Last-Modified", httpDate(created.lastModified));
			send(exchange, 201, null, null);
			return;
		}

		if (method.equals("DELETE") && "delete".equals(query.get("multipart-manifest")))
		{
			if (o == null)
			{
				send(exchange, 200, "application/json", bulkResponse(0, 1, "404 Not Found"));
				return;
			}
			int deleted = 1;
			c.objects.remove(name);
			if (o.segments != null)
			{
				for (String segment : o.segments)
				{
					int slash = segment.indexOf('/');
					Container sc = this.containers.get(segment.substring(0, slash));
					if (sc != null && sc.objects.remove(segment.substring(slash + 1)) != null)
					{
						deleted++;
					}
				}
			}
			send(exchange, 200, "application/json", bulkResponse(deleted, 0, "200 OK"));
			return;
		}

		if (o == null)
		{
			send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (method.equals("DELETE"))
		{
			c.objects.remove(name);
			send(exchange, 204, null, null);
		}
		else if (method.equals("POST"))
		{
			o.metadata.clear();
			putMetadata(o.metadata, in, "X-Object-Meta-", null);
			send(exchange, 202, null, null);
		}
		else if (method.equals("HEAD") || method.equals("GET"))
		{
			Headers out = exchange.getResponseHeaders();
			out.set("Content-Type", o.contentType);
			out.set("ETag", o.segments == null ? o.etag : "\"" + o.etag + "\"");
			out.set("Last-Modified", httpDate(o.lastModified));
			out.set("Accept-Ranges", "bytes");
			if (o.segments != null)
			{
				out.set("X-Static-Large-Object", "True");
			}
			for (Map.Entry<String, String> m : o.metadata.entrySet())
			{
				out.set("X-Object-Meta-" + m.getKey(), m.getValue());
			}
			long start = 0;
			long end = o.data.length - 1;
			int status = 200;
			String range = in.getFirst("Range");
			if (range != null && range.startsWith("bytes=") && o.data.length > 0)
			{
				// Only the first range of a multi-range header is served. Swift differs: it
				// answers several ranges as multipart/byteranges.
				String spec = range.substring(6).split(",")[0].trim();
				int dash = spec.indexOf('-');
				String first = spec.substring(0, dash);
				String last = spec.substring(dash + 1);
				if (first.isEmpty())
				{
					start = Math.max(0, o.data.length - Long.parseLong(last));
				}
				else
				{
					start = Long.parseLong(first);
					if (!last.isEmpty())
					{
						end = Math.min(end, Long.parseLong(last));
					}
				}
				if (start > end)
				{
					out.set("Content-Range", "bytes */" + o.data.length);
					send(exchange, 416, null, null);
					return;
				}
				out.set("Content-Range", "bytes " + start + "-" + end + "/" + o.data.length);
				status = 206;
			}
			byte[] data = new byte[(int) (end - start + 1)];
			System.arraycopy(o.data, (int) start, data, 0, data.length);
			if (method.equals("HEAD"))
			{
				out.set("Content-Length", Long.toString(data.length));
				exchange.sendResponseHeaders(status, -1);
			}
			else
			{
				exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
				try (OutputStream os = exchange.getResponseBody())
				{
					os.write(data);
				}
			}
		}
		else
		{
			send(exchange, 405, null, null);
		}
	}

	/**
	 * Joins the segments listed in a static large object manifest into the object.
	 */
	private boolean manifest(HttpExchange exchange, StoredObject created, String json) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		StringBuilder etags = new StringBuilder();
		List<String> segments = new ArrayList<String>();
		Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(json);
		while (m.find())
		{
			String entry = m.group();
			String path = jsonString(entry, "path");
			String etag = jsonString(entry, "etag");
			Matcher size = Pattern.compile("\"size_bytes\"\\s*:\\s*(\\d+)").matcher(entry);
			while (path != null && path.startsWith("/"))
			{
				path = path.substring(1);
			}
			StoredObject segment = (path == null) ? null : resolve(path);
			if (segment == null || (etag != null && !etag.isEmpty() && !etag.equalsIgnoreCase(segment.etag))
					|| (size.find() && Long.parseLong(size.group(1)) != segment.data.length))
			{
				send(exchange, 400, "text/plain", ("Invalid segment: " + path).getBytes(StandardCharsets.UTF_8));
				return false;
			}
			data.write(segment.data);
			etags.append(segment.etag);
			segments.add(path);
		}
		// The segments' bytes are copied in when the manifest is stored, so later changes to a
		// segment never show in the large object. Swift differs: it reads the segments on each
		// GET.
		created.data = data.toByteArray();
		created.segments = segments;
		created.etag = md5(etags.toString().getBytes(StandardCharsets.US_ASCII));
		return true;
	}

	/** The object at "container/name", or null. */
	private StoredObject resolve(String path)
	{
		int slash = path.indexOf('/');
		if (slash < 0)
		{
			return null;
		}
		Container c = this.containers.get(path.substring(0, slash));
		return (c == null) ? null : c.objects.get(path.substring(slash + 1));
	}

	private static void updateContainer(Container c, Headers in)
	{
		putMetadata(c.metadata, in, "X-Container-Meta-", "X-Remove-Container-Meta-");
		if (in.containsKey("X-Container-Read"))
		{
			String acl = in.getFirst("X-Container-Read");
			c.readAcl = (acl == null || acl.trim().isEmpty()) ? null : acl.trim();
		}
		if (in.containsKey("X-Remove-Container-Read"))
		{
			c.readAcl = null;
		}
	}

	private static void putMetadata(Map<String, String> metadata, Headers in, String prefix, String removePrefix)
	{
		for (Map.Entry<String, List<String>> h : in.entrySet())
		{
			String key = h.getKey();
			if (key.regionMatches(true, 0, prefix, 0, prefix.length()))
			{
				String name = key.substring(prefix.length()).toLowerCase(Locale.ENGLISH);
				String value = h.getValue().isEmpty() ? "" : h.getValue().get(0);
				if (value.isEmpty())
				{
					metadata.remove(name);
				}
				else
				{
					metadata.put(name, value);
				}
			}
			else if (removePrefix != null && key.regionMatches(true, 0, removePrefix, 0, removePrefix.length()))
			{
				metadata.remove(key.substring(removePrefix.length()).toLowerCase(Locale.ENGLISH));
			}
		}
	}

	private void accountHeaders(HttpExchange exchange)
	{
		long objects = 0;
		long bytes = 0;
		for (Container c : this.containers.values())
		{
			objects += c.objects.size();
			bytes += bytes(c);
		}
		Headers out = exchange.getResponseHeaders();
		out.set("X-Account-Container-Count", Integer.toString(this.containers.size()));
		out.set("X-Account-Object-Count", Long.toString(objects));
		out.set("X-Account-Bytes-Used", Long.toString(bytes));
	}

	private static void containerHeaders(HttpExchange exchange, Container c)
	{
		Headers out = exchange.getResponseHeaders();
		out.set("X-Container-Object-Count", Integer.toString(c.objects.size()));
		out.set("X-Container-Bytes-Used", Long.toString(bytes(c)));
		if (c.readAcl != null)
		{
			out.set("X-Container-Read", c.readAcl);
		}
		for (Map.Entry<String, String> m : c.metadata.entrySet())
		{
			out.set("X-Container-Meta-" + m.getKey(), m.getValue());
		}
	}

	private static long bytes(Container c)
	{
		long bytes = 0;
		for (StoredObject o : c.objects.values())
		{
			bytes += o.data.length;
		}
		return bytes;
	}

	private static byte[] bulkResponse(int deleted, int notFound, String status)
	{
		return ("{\"Response Status\":\"" + status + "\",\"Response Body\":\"\",\"Number Deleted\":" + deleted
				+ ",\"Number Not Found\":" + notFound + ",\"Errors\":[]}").getBytes(StandardCharsets.UTF_8);
	}

	// ----------------------------------------------------------------------------------------------

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		if (contentType != null)
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		if (body == null || body.length == 0 || exchange.getRequestMethod().equals("HEAD"))
		{
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String raw)
	{
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw == null)
		{
			return query;
		}
		for (String pair : raw.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq), true);
			query.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1), true));
		}
		return query;
	}

	/** Percent-decodes (UTF-8); '+' is a space only in a query. */
	private static String decode(String s, boolean plusIsSpace)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			if (ch == '%' && i + 2 < s.length())
			{
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else if (ch == '+' && plusIsSpace)
			{
				out.write(' ');
			}
			else
			{
				byte[] b = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The string value of a key in a small JSON text, or null. */
	private static String jsonString(String json, String key)
	{
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	private static String quote(String s)
	{
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray())
		{
			if (ch == '"' || ch == '\\')
			{
				b.append('\\').append(ch);
			}
			else if (ch < 0x20)
			{
				b.append(String.format("\\u%04x", (int) ch));
			}
			else
			{
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}

	private static String md5(byte[] data)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String httpDate(long time)
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	/** For trying by hand: java swiftstub.SwiftStubServer, then point a site at the printed endpoint. */
	public static void main(String[] args) throws Exception
	{
		SwiftStubServer stub = new SwiftStubServer("test", "tester", "testing");
		stub.start();
		System.out.println("Keystone endpoint " + stub.getAuthUrl() + " (user test:tester, password testing, region "
				+ REGION + ")");
	}
}
