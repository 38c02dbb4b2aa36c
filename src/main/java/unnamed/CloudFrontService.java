package unnamed;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpRequestBase;
import org.jets3t.service.CloudFrontServiceException;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.security.ProviderCredentials;

/**
 * jets3t's CloudFront service, which builds every request on the fixed
 * address {@link #ENDPOINT}: where the jets3t property (or, failing that,
 * the system property) {@value #ENDPOINT_PROPERTY} names another endpoint,
 * e.g. <code>http://127.0.0.1:8080/</code>, the requests go there instead.
 */
public class CloudFrontService extends org.jets3t.service.CloudFrontService {

	/** The setting naming the CloudFront endpoint. */
	public static final String ENDPOINT_PROPERTY = "cloudfront-service.endpoint";

	public CloudFrontService(ProviderCredentials credentials, String applicationDescription,
			CredentialsProvider credentialsProvider, Jets3tProperties properties)
			throws CloudFrontServiceException {
		super(credentials, applicationDescription, credentialsProvider, properties);
	}

	/** Sends the request to the endpoint of the setting, if there is one. */
	@Override
	protected HttpResponse performRestRequest(HttpRequestBase request, int expectedResponseCode)
			throws CloudFrontServiceException {
		// The system property is the fallback; a jets3t property of the same name wins whenever
		// jets3t properties are set.
		String endpoint = System.getProperty(ENDPOINT_PROPERTY);
		if (jets3tProperties != null) {
			endpoint = jets3tProperties.getStringProperty(ENDPOINT_PROPERTY, endpoint);
		}
		String uri = request.getURI().toString();
		// Only request URIs built on ENDPOINT are rewritten. A missing or blank setting leaves the
		// request as it is.
		if (endpoint != null && endpoint.trim().length() > 0 && uri.startsWith(ENDPOINT)) {
			endpoint = endpoint.trim();
			if (!endpoint.endsWith("/")) {
				endpoint += "/";
			}
			// The path and query after ENDPOINT are kept and put after the new endpoint.
			request.setURI(URI.create(endpoint + uri.substring(ENDPOINT.length())));
		}
		return super.performRestRequest(request, expectedResponseCode);
	}
}
