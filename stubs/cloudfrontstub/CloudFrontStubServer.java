/*
 * Answers a subset of the CloudFront REST calls over HTTP on loopback, keeping distributions,
 * streaming distributions, origin access identities and invalidations in memory under one
 * synchronized handler. handle checks the signature and splits the path, then picks the store and
 * the action by method and path depth. Ids and ETags come from one shared counter.
 */
package cloudfrontstub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for Amazon CloudFront's REST API version 2012-05-05, for the
 * tests of the program's CloudFront jobs (S3Session and the distribution
 * dialogs on jets3t's CloudFrontService): no CloudFront can be had here. It
 * keeps everything in memory and listens on a free loopback port; the jets3t
 * property "cloudfront-service.endpoint" points the program at
 * {@link #getEndpoint()}.
 * <p>
 * It answers only the calls jets3t makes for the program's jobs, signed with
 * the account's key ("AWS key:HMAC-SHA1(Date)"):
 * <ul>
 * <li>download and streaming distributions (<code>/distribution</code>,
 * <code>/streaming-distribution</code>): list, create, get, get and put the
 * config (with the ETag in If-Match), delete (only a disabled one, as
 * CloudFront does); a change is deployed at once;</li>
 * <li>invalidations of a distribution: create, list, get;</li>
 * <li>origin access identities: list, create, get, get and put the config,
 * delete.</li>
 * </ul>
 * Configs are kept as sent and answered as they were stored.
 */
public final class CloudFrontStubServer
{
	private static final String PREFIX = "/2012-05-05/";
	private static final String XMLNS = "http://cloudfront.amazonaws.com/doc/2012-05-05/";

	private final String accessKey;
	private final String secretKey;
	private final Map<String, Item> distributions = new LinkedHashMap<String, Item>();
	private final Map<String, Item> streamingDistributions = new LinkedHashMap<String, Item>();
	private final Map<String, Item> identities = new LinkedHashMap<String, Item>();
	private int counter = 0;
	private HttpServer server;

	/** A distribution or origin access identity: its config as sent, and what CloudFront adds. */
	private static final class Item
	{
		String id;
		Element config;
		String etag;
		Date lastModified = new Date();
		String domainName;
		String canonicalUserId;
		final List<Item> invalidations = new ArrayList<Item>();
		String status;
	}

	/** A server accepting requests signed with the key pair given. */
	public CloudFrontStubServer(String accessKey, String secretKey)
	{
		this.accessKey = accessKey;
		this.secretKey = secretKey;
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
				error(exchange, 500, "InternalError", String.valueOf(e));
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

	/** The endpoint to set in "cloudfront-service.endpoint". */
	public String getEndpoint()
	{
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
	}

	/** The number of download (or streaming) distributions stored. */
	public synchronized int count(boolean streaming)
	{
		return (streaming ? this.streamingDistributions : this.distributions).size();
	}

	// ----------------------------------------------------------------------------------------------

	private synchronized void handle(HttpExchange exchange) throws Exception
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();

		if (!authorized(exchange))
		{
			error(exchange, 403, "SignatureDoesNotMatch", "The request signature does not match.");
			return;
		}
		if (!path.startsWith(PREFIX))
		{
			error(exchange, 404, "NoSuchResource", "Unknown path " + path);
			return;
		}
		String[] parts = path.substring(PREFIX.length()).split("/");

		if (parts[0].equals("distribution") || parts[0].equals("streaming-distribution"))
		{
			boolean streaming = parts[0].startsWith("streaming");
			Map<String, Item> store = streaming ? this.streamingDistributions : this.distributions;
			Item item = (parts.length > 1) ? store.get(parts[1]) : null;
			if (parts.length == 1 && method.equals("GET"))
			{
				send(exchange, 200, null, listDistributions(streaming, store));
			}
			else if (parts.length == 1 && method.equals("POST"))
			{
				item = new Item();
				item.id = (streaming ? "S" : "E") + nextId();
				// The config is stored without any validation, whereas CloudFront checks it and
				// rejects, for example, a repeated CallerReference.
				item.config = parse(body);
				item.etag = "E" + nextId();
				item.domainName = (streaming ? "s" : "d") + item.id.toLowerCase(Locale.ENGLISH) + ".cloudfront.net";
				store.put(item.id, item);
				exchange.getResponseHeaders().set("Location", getEndpoint() + path.substring(1) + "/" + item.id);
				send(exchange, 201, item.etag, distribution(streaming, item));
			}
			else if (item == null)
			{
				error(exchange, 404, streaming ? "NoSuchStreamingDistribution" : "NoSuchDistribution",
						"The specified distribution does not exist.");
			}
			else if (parts.length == 2 && method.equals("GET"))
			{
				send(exchange, 200, item.etag, distribution(streaming, item));
			}
			else if (parts.length == 2 && method.equals("DELETE"))
			{
				if (!item.etag.equals(exchange.getRequestHeaders().getFirst("If-Match")))
				{
					error(exchange, 412, "PreconditionFailed", "The If-Match version is missing or not valid.");
				}
				else if (enabled(item.config))
				{
					error(exchange, 409, "DistributionNotDisabled", "The distribution you are trying to delete has not been disabled.");
				}
				else
				{
					store.remove(item.id);
					send(exchange, 204, null, null);
				}
			}
			else if (parts.length == 3 && parts[2].equals("config") && method.equals("GET"))
			{
				send(exchange, 200, item.etag, xml(item.config));
			}
			else if (parts.length == 3 && parts[2].equals("config") && method.equals("PUT"))
			{
				if (!item.etag.equals(exchange.getRequestHeaders().getFirst("If-Match")))
				{
					error(exchange, 412, "PreconditionFailed", "The If-Match version is missing or not valid.");
					return;
				}
				item.config = parse(body);
				item.etag = "E" + nextId();
				item.lastModified = new Date();
				send(exchange, 200, item.etag, distribution(streaming, item));
			}
			else if (!streaming && parts.length >= 3 && parts[2].equals("invalidation"))
			{
				invalidation(exchange, method, parts, item, body);
			}
			else
			{
				error(exchange, 400, "InvalidRequest", method + " " + path);
			}
		}
		else if (parts.length >= 2 && parts[0].equals("origin-access-identity") && parts[1].equals("cloudfront"))
		{
			identity(exchange, method, parts, body);
		}
		else
		{
			error(exchange, 404, "NoSuchResource", "Unknown path " + path);
		}
	}

	private void invalidation(HttpExchange exchange, String method, String[] parts, Item distribution, byte[] body)
			throws Exception
	{
		if (parts.length == 3 && method.equals("POST"))
		{
			Item batch = new Item();
			batch.id = "I" + nextId();
			batch.config = parse(body);
			batch.status = "InProgress";
			distribution.invalidations.add(batch);
			exchange.getResponseHeaders().set("Location", getEndpoint() + exchange.getRequestURI().getPath().substring(1)
					+ "/" + batch.id);
			send(exchange, 201, null, invalidation(batch));
			// The create answer says InProgress, but the batch is marked Completed at once, so any
			// later get or list reports Completed; CloudFront keeps a batch in progress for a
			// while.
			batch.status = "Completed";
		}
		else if (parts.length == 3 && method.equals("GET"))
		{
			// Marker and MaxItems in the query are ignored and every batch is listed in one page,
			// whereas CloudFront pages the list.
			StringBuilder xml = new StringBuilder("<InvalidationList xmlns=\"" + XMLNS + "\"><Marker></Marker>"
					+ "<MaxItems>100</MaxItems><IsTruncated>false</IsTruncated><Quantity>"
					+ distribution.invalidations.size() + "</Quantity><Items>");
			for (Item batch : distribution.invalidations)
			{
				xml.append("<InvalidationSummary><Id>" + batch.id + "</Id><Status>" + batch.status
						+ "</Status></InvalidationSummary>");
			}
			send(exchange, 200, null, xml.append("</Items></InvalidationList>").toString());
		}
		else if (parts.length == 4 && method.equals("GET"))
		{
			for (Item batch : distribution.invalidations)
			{
				if (batch.id.equals(parts[3]))
				{
					send(exchange, 200, null, invalidation(batch));
					return;
				}
			}
			error(exchange, 404, "NoSuchInvalidation", "The specified invalidation does not exist.");
		}
		else
		{
			error(exchange, 400, "InvalidRequest", method + " invalidation");
		}
	}

	private void identity(HttpExchange exchange, String method, String[] parts, byte[] body) throws Exception
	{
		Item item = (parts.length > 2) ? this.identities.get(parts[2]) : null;
		if (parts.length == 2 && method.equals("GET"))
		{
			StringBuilder xml = new StringBuilder("<CloudFrontOriginAccessIdentityList xmlns=\"" + XMLNS
					+ "\"><Marker></Marker><MaxItems>100</MaxItems><IsTruncated>false</IsTruncated><Quantity>"
					+ this.identities.size() + "</Quantity><Items>");
			for (Item identity : this.identities.values())
			{
				xml.append("<CloudFrontOriginAccessIdentitySummary><Id>" + identity.id + "</Id><S3CanonicalUserId>"
						+ identity.canonicalUserId + "</S3CanonicalUserId><Comment>"
						+ escape(text(identity.config, "Comment")) + "</Comment></CloudFrontOriginAccessIdentitySummary>");
			}
			send(exchange, 200, null, xml.append("</Items></CloudFrontOriginAccessIdentityList>").toString());
		}
		else if (parts.length == 2 && method.equals("POST"))
		{
			item = new Item();
			item.id = "E" + nextId();
			item.config = parse(body);
			item.etag = "E" + nextId();
			item.canonicalUserId = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "");
			this.identities.put(item.id, item);
			exchange.getResponseHeaders().set("Location", getEndpoint() + "2012-05-05/origin-access-identity/cloudfront/"
					+ item.id);
			send(exchange, 201, item.etag, identity(item));
		}
		else if (item == null)
		{
			error(exchange, 404, "NoSuchCloudFrontOriginAccessIdentity",
					"The specified origin access identity does not exist.");
		}
		else if (parts.length == 3 && method.equals("GET"))
		{
			send(exchange, 200, item.etag, identity(item));
		}
		else if (parts.length == 3 && method.equals("DELETE"))
		{
			// Deletes without checking If-Match, whereas CloudFront requires the current ETag to
			// delete an origin access identity.
			this.identities.remove(item.id);
			send(exchange, 204, null, null);
		}
		else if (parts.length == 4 && parts[3].equals("config") && method.equals("GET"))
		{
			send(exchange, 200, item.etag, xml(item.config));
		}
		else if (parts.length == 4 && parts[3].equals("config") && method.equals("PUT"))
		{
			// Replaces the config without checking If-Match, whereas CloudFront refuses an update
			// that lacks the current ETag.
			item.config = parse(body);
			item.etag = "E" + nextId();
			send(exchange, 200, item.etag, identity(item));
		}
		else
		{
			error(exchange, 400, "InvalidRequest", method + " origin access identity");
		}
	}

	// ----------------------------------------------------------------------------------------------
	// answers

	private String distribution(boolean streaming, Item item) throws Exception
	{
		String root = streaming ? "StreamingDistribution" : "Distribution";
		return "<" + root + " xmlns=\"" + XMLNS + "\">" + head(streaming, item)
				+ "<ActiveTrustedSigners><Enabled>false</Enabled><Quantity>0</Quantity></ActiveTrustedSigners>"
				+ xml(item.config) + "</" + root + ">";
	}

	private String head(boolean streaming, Item item)
	{
		// Status is always Deployed here, whereas CloudFront reports InProgress after a create or
		// config change until the change has spread.
		return "<Id>" + item.id + "</Id><Status>Deployed</Status><LastModifiedTime>" + iso(item.lastModified)
				+ "</LastModifiedTime>"
				+ (streaming ? "" : "<InProgressInvalidationBatches>0</InProgressInvalidationBatches>")
				+ "<DomainName>" + item.domainName + "</DomainName>";
	}

	/** The list: each summary is the config without its caller reference, root object and logging. */
	private String listDistributions(boolean streaming, Map<String, Item> store) throws Exception
	{
		String root = streaming ? "StreamingDistributionList" : "DistributionList";
		String summary = streaming ? "StreamingDistributionSummary" : "DistributionSummary";
		StringBuilder xml = new StringBuilder("<" + root + " xmlns=\"" + XMLNS + "\"><Marker></Marker>"
				+ "<MaxItems>100</MaxItems><IsTruncated>false</IsTruncated><Quantity>" + store.size()
				+ "</Quantity><Items>");
		for (Item item : store.values())
		{
			xml.append("<" + summary + ">" + head(streaming, item));
			for (Node child = item.config.getFirstChild(); child != null; child = child.getNextSibling())
			{
				String name = child.getNodeName();
				if (child instanceof Element && !name.equals("CallerReference") && !name.equals("DefaultRootObject")
						&& !name.equals("Logging"))
				{
					xml.append(xml(child));
				}
			}
			xml.append("</" + summary + ">");
		}
		return xml.append("</Items></" + root + ">").toString();
	}

	private String invalidation(Item batch) throws Exception
	{
		return "<Invalidation xmlns=\"" + XMLNS + "\"><Id>" + batch.id + "</Id><Status>" + batch.status
				+ "</Status><CreateTime>" + iso(batch.lastModified) + "</CreateTime>" + xml(batch.config)
				+ "</Invalidation>";
	}

	private String identity(Item item) throws Exception
	{
		return "<CloudFrontOriginAccessIdentity xmlns=\"" + XMLNS + "\"><Id>" + item.id + "</Id><S3CanonicalUserId>"
				+ item.canonicalUserId + "</S3CanonicalUserId>" + xml(item.config) + "</CloudFrontOriginAccessIdentity>";
	}

	// ----------------------------------------------------------------------------------------------
	// helpers

	/** Checks "Authorization: AWS key:Base64(HMAC-SHA1(secret, Date))". */
	private boolean authorized(HttpExchange exchange) throws Exception
	{
		String date = exchange.getRequestHeaders().getFirst("Date");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (date == null || authorization == null)
		{
			return false;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(this.secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(date.getBytes(StandardCharsets.UTF_8)));
		return authorization.equals("AWS " + this.accessKey + ":" + signature);
	}

	private String nextId()
	{
		return String.format("%013X", ++this.counter + 0x1F00000000L);
	}

	private static boolean enabled(Element config)
	{
		return "true".equals(text(config, "Enabled"));
	}

	/** The text of the direct child <code>name</code> of <code>element</code>, or "". */
	private static String text(Element element, String name)
	{
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && child.getNodeName().equals(name))
			{
				return child.getTextContent().trim();
			}
		}
		return "";
	}

	private static Element parse(byte[] body) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try (InputStream in = new ByteArrayInputStream(body))
		{
			return factory.newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	private static String xml(Node node) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String iso(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException
	{
		send(exchange, status, null, "<ErrorResponse xmlns=\"" + XMLNS + "\"><Error><Type>Sender</Type><Code>" + code
				+ "</Code><Message>" + escape(message) + "</Message></Error><RequestId>" + UUID.randomUUID()
				+ "</RequestId></ErrorResponse>");
	}

	private static void send(HttpExchange exchange, int status, String etag, String xml) throws IOException
	{
		if (etag != null)
		{
			exchange.getResponseHeaders().set("ETag", etag);
		}
		if (xml == null)
		{
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** For trying by hand: java cloudfrontstub.CloudFrontStubServer, then set cloudfront-service.endpoint to the printed endpoint. */
	public static void main(String[] args) throws Exception
	{
		CloudFrontStubServer stub = new CloudFrontStubServer("testing", "secret");
		stub.start();
		System.out.println("CloudFront endpoint " + stub.getEndpoint() + " (access key testing, secret key secret)");
	}
}
