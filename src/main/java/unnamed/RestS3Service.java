package unnamed;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.ProviderCredentials;

/**
 * The jets3t REST service of an S3 or Google Storage site, with what the
 * application adds: the endpoint taken from the site (host, port, HTTP or
 * HTTPS), the session log the requests are written to (see
 * HttpClientFactory), the state of the transfer under way (told of the bytes
 * sent, and cancelling it), and a way to drop what the service remembers of
 * the buckets' regions.
 */
@SuppressWarnings("deprecation")
public class RestS3Service extends org.jets3t.service.impl.rest.httpclient.RestS3Service {

	/** The site connected to. */
	public final Site site;

	/** The session log, or null. */
	public StepListener listener = null;

	/**
	 * The transfer the next upload belongs to: told of the bytes sent, and
	 * stops the upload when cancelled. Null for none.
	 */
	public TransferState transferState = null;

	/**
	 * Set to forget the regions learnt for the buckets before the next
	 * isBucketAvailable (a bucket that was moved or created again).
	 */
	public boolean forceRefresh = false;

	/**
	 * @param credentials the access key and secret (AWSDevPayCredentials for DevPay)
	 * @param applicationDescription sent in the User-Agent, or null
	 * @param credentialsProvider for proxy authentication, or null
	 * @param properties the jets3t settings (jets3t.properties)
	 * @param site the site; its host, port and protocol choose the endpoint
	 */
	public RestS3Service(ProviderCredentials credentials, String applicationDescription,
			CredentialsProvider credentialsProvider, Jets3tProperties properties, Site site)
			throws S3ServiceException {
		// forSite is static because the endpoint settings must be built before the superclass
		// constructor reads them.
		super(credentials, applicationDescription, credentialsProvider, forSite(properties, site));
		this.site = site;
		// Only an AbstractHttpClient takes a response interceptor; with any other client, header
		// names are left as the server sent them.
		if (getHttpClient() instanceof AbstractHttpClient) {
			((AbstractHttpClient) getHttpClient()).addResponseInterceptor(new HeaderNames());
		}
		// Without a site, the endpoint and the Requester Pays setting stay as in the properties.
		if (site != null) {
			// the "Requester Pays" option of the site
			setRequesterPaysEnabled(site.requesterPays);
		}
	}

	/**
	 * A copy of <code>properties</code> pointing at the site's endpoint. A
	 * host other than the provider's own one (Walrus, a private S3 server)
	 * is addressed with the bucket in the path, not in the host name.
	 */
	public static Jets3tProperties forSite(Jets3tProperties properties, Site site) {
		// Works on a fresh object, so the caller's properties are never modified.
		Jets3tProperties result = new Jets3tProperties();
		if (properties != null) {
			result.loadAndReplaceProperties(properties, Constants.JETS3T_PROPERTIES_FILENAME);
		}
		if (site == null) {
			return result;
		}

		boolean https = site.protocolType == Site.PROTOCOL_S3_HTTPS
				|| site.protocolType == Site.PROTOCOL_GS_HTTPS;
		// A missing host name is treated as empty.
		String host = (site.getHostname() == null) ? "" : site.getHostname().trim();
		// A non-null default host replaces what the user entered; with null, the entered host is
		// used as it is.
		String defaultHost = Site.getDefaultHost(site.protocolType, host);
		String endpoint = (defaultHost != null) ? defaultHost : host;

		int port = site.getPort();
		// A port not above zero, or the FTP or SSH port, counts as unset. For example, port 0 on
		// an HTTPS site becomes Site.PORT_HTTPS.
		if (port <= 0 || port == Site.PORT_FTP || port == Site.PORT_SSH) {
			port = https ? Site.PORT_HTTPS : Site.PORT_HTTP;
		}

		result.setProperty("s3service.s3-endpoint", endpoint);
		result.setProperty("s3service.https-only", String.valueOf(https));
		// Only the port key of the chosen scheme is set; the other keeps the copied value.
		result.setProperty(https ? "s3service.s3-endpoint-https-port" : "s3service.s3-endpoint-http-port",
				String.valueOf(port));
		if (defaultHost == null) {
			// Set only for other hosts; for the default host, the copied setting stays.
			result.setProperty("s3service.disable-dns-buckets", "true");
		}
		return result;
	}

	/**
	 * Gives the response headers jets3t reads by their exact name (dates,
	 * content type ...) that name: header names are case-insensitive, and
	 * some S3 compatible servers send them in lower case.
	 */
	private static final class HeaderNames implements HttpResponseInterceptor {

		private static final String[] NAMES = { "Last-Modified", "Date", "ETag", "Content-Type",
				"Content-Length", "Content-Encoding", "Content-Disposition", "Content-Language",
				"Content-MD5", "Cache-Control", "Expires" };

		@Override
		public void process(HttpResponse response, HttpContext context) {
			// The loop runs over the array returned by getAllHeaders, so removing and adding
			// headers inside it does not disturb the iteration.
			for (Header header : response.getAllHeaders()) {
				for (String name : NAMES) {
					// Headers already in the expected case are skipped. A renamed one is added
					// again at the end of the header list.
					if (name.equalsIgnoreCase(header.getName()) && !name.equals(header.getName())) {
						response.removeHeader(header);
						response.addHeader(name, header.getValue());
					}
				}
			}
		}
	}

	public void setListener(StepListener listener) {
		this.listener = listener;
	}

	public StepListener getListener() {
		return this.listener;
	}

	/**
	 * Whether the bucket exists and can be read; with forceRefresh set, the
	 * regions learnt for the buckets are forgotten first.
	 */
	public boolean isBucketAvailable(String bucketName) throws ServiceException {
		// The flag is cleared first, so one request to refresh empties the cache once.
		if (this.forceRefresh) {
			this.forceRefresh = false;
			if (getRegionEndpointCache() != null) {
				getRegionEndpointCache().clear();
			}
		}
		return isBucketAccessible(bucketName);
	}

	/**
	 * Sets the access control list of an object; a canned one (private,
	 * public-read ...) is sent as the header S3 takes for it.
	 */
	@Override
	public void putObjectAcl(String bucketName, String objectKey, AccessControlList acl)
			throws ServiceException {
		// A null ACL, or one that is not canned, goes through the superclass as a full ACL
		// document.
		if (acl != null && acl.isRESTHeaderACL()) {
			putCannedAcl(bucketName, objectKey, acl);
		}
		else {
			super.putObjectAcl(bucketName, objectKey, acl);
		}
	}

	/**
	 * Sets the access control list of a bucket; a canned one is sent as a
	 * header.
	 */
	@Override
	public void putBucketAcl(String bucketName, AccessControlList acl) throws ServiceException {
		if (acl != null && acl.isRESTHeaderACL()) {
			putCannedAcl(bucketName, null, acl);
		}
		else {
			super.putBucketAcl(bucketName, acl);
		}
	}

	private void putCannedAcl(String bucketName, String objectKey, AccessControlList acl)
			throws ServiceException {
		Map<String, Object> headers = new HashMap<String, Object>();
		// The header name carries the service's prefix, for example x-amz-acl when the prefix is
		// x-amz-.
		headers.put(getRestHeaderPrefix() + "acl", acl.getValueForRESTHeaderACL());
		Map<String, String> parameters = new HashMap<String, String>();
		// The empty acl parameter makes the PUT address the ACL subresource, not the object or
		// bucket itself. No body is sent.
		parameters.put("acl", "");
		performRestPut(bucketName, objectKey, headers, parameters, null, true);
	}

	@Override
	public S3Object putObject(String bucketName, S3Object object) throws S3ServiceException {
		// The stream must be wrapped before the upload starts, so the bytes are counted as they go
		// out.
		monitor(object);
		return super.putObject(bucketName, object);
	}

	@Override
	public MultipartPart multipartUploadPart(MultipartUpload upload, Integer partNumber,
			S3Object object) throws S3ServiceException {
		monitor(object);
		return super.multipartUploadPart(upload, partNumber, object);
	}

	/**
	 * Reports the bytes of the object's body to the transfer state as they
	 * are sent.
	 */
	private void monitor(S3Object object) throws S3ServiceException {
		// The field is read once, so a change to it during the call has no effect on this upload.
		TransferState state = this.transferState;
		if (state == null || object == null) {
			return;
		}
		try {
			InputStream in = object.getDataInputStream();
			// An object already wrapped is not wrapped again, so its bytes are not reported twice.
			if (in != null && !(in instanceof ProgressInputStream)) {
				object.setDataInputStream(new ProgressInputStream(in, state));
			}
		}
		catch (ServiceException e) {
			// Rethrown as S3ServiceException because that is the only checked exception putObject
			// and multipartUploadPart declare.
			throw new S3ServiceException(e.getMessage(), e);
		}
	}
}
