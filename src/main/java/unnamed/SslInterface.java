package unnamed;

import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * The SSL/TLS layer of the FTPS connections (TlsSocketFactory, handed out by
 * GlobalOptions.getSslInterface): the SSL context with the client
 * certificates and the trusted servers, socket wrapping, and what the
 * cipher and protocol dialogs offer.
 */
public interface SslInterface {

	/**
	 * The SSL context for a site: "SSL" for the SSL protocol types
	 * (implicit, explicit SSL), else "TLS".
	 */
	public SSLContext getSslContext(Site site);

	/**
	 * Wraps a connected socket in SSL/TLS as a client, with the protocols
	 * and ciphers chosen in the options.
	 */
	public Socket wrapSocket(Site site, Socket socket, boolean autoClose) throws Exception;

	/** The cipher suites the SSL layer supports. */
	public String[] getSupportedCipherSuites();

	/** The SSL/TLS protocols the SSL layer supports, or null if unknown. */
	public String[] getProtocols();
}
