package unnamed;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the HTTP client of a storage service write each request line and
 * each response status to the session log of the service.
 */
public final class HttpClientFactory {

	private HttpClientFactory() {
	}

	/**
	 * Adds the logging to <code>client</code> (the client jets3t made) and
	 * returns it. Requests go to the log of <code>service</code> as it is
	 * at the time of the request.
	 */
	@SuppressWarnings("deprecation")
	public static HttpClient create(HttpClient client, RestS3Service service) {
		// Only AbstractHttpClient accepts interceptors; any other client is returned without
		// logging.
		if (client instanceof AbstractHttpClient) {
			// One object acts as both the request and the response interceptor.
			Logger logger = new Logger(service);
			((AbstractHttpClient) client).addRequestInterceptor(logger);
			((AbstractHttpClient) client).addResponseInterceptor(logger);
		}
		return client;
	}

	private static final class Logger implements HttpRequestInterceptor, HttpResponseInterceptor {

		private final RestS3Service service;

		Logger(RestS3Service service) {
			this.service = service;
		}

		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			// The listener is fetched on every request rather than at creation, so a listener set
			// later still receives lines. With no listener, nothing is logged.
			StepListener listener = this.service.getListener();
			if (listener != null) {
				listener.notifyDebug(request.getRequestLine().getMethod() + " "
						+ request.getRequestLine().getUri());
			}
		}

		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
			StepListener listener = this.service.getListener();
			if (listener != null) {
				// String.valueOf writes "null" when there is no status line.
				listener.notifyDebug(String.valueOf(response.getStatusLine()));
			}
		}
	}
}
