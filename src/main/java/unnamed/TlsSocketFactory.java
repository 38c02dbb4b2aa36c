/*
 * Supplies SSLContexts and SSL sockets. Contexts are created once per protocol name, SSL or TLS,
 * and kept in a static cache shared by every instance until clearContextCache. Each context gets
 * key and trust managers from the keystore configuration when one exists. Sockets are opened over
 * a new connection, layered over an existing one, or wrapped from a plain socket. createSocket2
 * and wrapSocket then apply the global protocol and cipher options and, under strict verification,
 * check the host against the certificate.
 */
package unnamed;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * <code>TlsSocketFactory</code> is responsible for creating HTTP/S socket.
 */
public class TlsSocketFactory implements SslInterface {

	/**
	 * Passed to SSLContext.getInstance and also used as cache keys.
	 */
	public static final String SECURE_TYPE_SSL = "SSL";
	public static final String SECURE_TYPE_TLS = "TLS";

	/**
	 * A default logger.
	 */
	private static final Log log =
		LogFactory.getLog(TlsSocketFactory.class);

	/**
     * The secure random pattern generator for SSL handshaking.
     */
    private SecureRandom secureRandom = null;

    /**
     * Cache for SSL context.
     */
    private static Hashtable contextCache = new Hashtable();

	/**
     * Create an instance of <code>TlsSocketFactory</code>.
     */
    public TlsSocketFactory() {
    }

	/**
     * Creates an SSL context.
     */
    private SSLContext createContext(String secureType) {
        // Without a keystore configuration the managers stay null, and SSLContext.init then uses
        // the platform defaults. Both failures are logged and rethrown as SslException, which
        // needs no throws clause.
        SSLContext context = null;
        try {
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;

            KeystoreLoader keystoreLoader = KeystoreLoader.getConfig();
            if (keystoreLoader != null) {
				keyManagers = keystoreLoader.keyManagers;
				trustManagers = keystoreLoader.trustManagers;
            }
            context = SSLContext.getInstance(secureType);
            context.init(keyManagers, trustManagers, getSecureRandom());
        } catch (NoSuchAlgorithmException nsae) {
        	log.error(nsae.getMessage(), nsae);
            throw new SslException(
                "Unsupported algorithm exception: " + nsae.getMessage()
            );
        } catch (GeneralSecurityException xe) {
        	log.error(xe.getMessage(), xe);
            throw new SslException(
                "Key management exception: " + xe.getMessage()
            );
        }
        return context;
    }

    /**
     * Get the context.
     */
    private SSLContext getContext(String secureType) {
        // Created on first use per name and reused afterwards, so keystore changes apply only
        // after clearContextCache.
        SSLContext sslContext = (SSLContext) contextCache.get(secureType);
        if (sslContext != null) {
            return sslContext;
        }
        else {
            sslContext = createContext(secureType);
            contextCache.put(secureType, sslContext);
            return sslContext;
        }
    }

	/**
     * The context for a site: SSL for the SSL protocol types, else TLS.
     */
    public final SSLContext getSslContext(Site site) {
        if (site != null && (site.protocolType == Site.PROTOCOL_SSL_EXPLICIT || site.protocolType == Site.PROTOCOL_SSL_IMPLICIT)) {
            return getContext(SECURE_TYPE_SSL);
        }
        return getContext(SECURE_TYPE_TLS);
    }

	/**
     * Clear context cache.
     */
    public static void clearContextCache() {
        contextCache.clear();
    }

	/**
     * Get supported ciphers.
     */
    public final String[] getSupportedCipherSuites() {
        // Always reports the TLS context's suites, whatever a site's protocol type.
        SSLContext context = getContext(SECURE_TYPE_TLS);
        return context.getSocketFactory().getSupportedCipherSuites();
    }

	public final String[] getProtocols() {
        String[] protocols = null;
        SSLSocket socket = null;
        try {
            // The socket is never connected; it exists only to ask for supported protocols and is
            // closed in finally. An IOException yields null.
            SSLContext context = getContext(SECURE_TYPE_TLS);
            SSLSocketFactory factory = context.getSocketFactory();
            socket = (SSLSocket) factory.createSocket();
            protocols = socket.getSupportedProtocols();
        } catch (IOException e) {
            protocols = null;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }
        return protocols;
    }

	/**
     * Get a secure random generator.
     */
    public final SecureRandom getSecureRandom() {
        // Created once per instance; nextInt makes the default SecureRandom seed itself now rather
        // than during the first handshake. Because contexts are cached statically, only an
        // instance that creates a context supplies its generator.
        if (secureRandom == null) {
            secureRandom =
                new SecureRandom(new byte[] { 25, 13, 32, 5 });
            secureRandom.nextInt();
            secureRandom = new SecureRandom();
            secureRandom.nextInt();
            if (AppResources.getInstance().createSourcePanel(null) != null) {
                AppResources.getInstance().createSourcePanel(null).notifyDebug(
                	Translations.getMessage(
						"Secure random seed initialized"
					) + "."
                );
            }
        }
        return secureRandom;
    }

	/**
     * Attempts to get a new socket connection to the given host within the given
     * time limit.
     */
    public final Socket createSocket2(
		String host, int port, InetAddress localAddress, int localPort, int timeout
	) throws IOException, UnknownHostException, ConnectException {

        //load if not existing
        SSLSocketFactory factory = getContext(SECURE_TYPE_TLS).getSocketFactory();
        SSLSocket socket;

        // With no timeout the factory connects directly. Otherwise the socket is bound to the
        // local address and connected with the timeout in milliseconds. The local port is 0 in
        // both paths, so the system picks one.
        if (timeout == 0) {
			socket =
                (SSLSocket) factory.createSocket(host, port, localAddress, 0);
        }
		else {
            socket = (SSLSocket) factory.createSocket();
            InetSocketAddress localaddr = new InetSocketAddress(localAddress, 0);
            InetSocketAddress remoteaddr = new InetSocketAddress(host, port);
			socket.bind(localaddr);
            socket.connect(remoteaddr, timeout);
        }

		// Configuration comes first because getSession in the host check starts the handshake, and
		// protocol and cipher settings only affect a handshake not yet begun.
		configureSocket(socket);
		applyHostVerifier(host, socket);

        return socket;
    }

	/**
     * Creates an HTTP/S socket connected to the given host.
     */
    public final Socket createSocket3(
		String host, int port, InetAddress clientHost, int clientPort
	) throws IOException, UnknownHostException {
        SSLSocketFactory factory =
            getContext(SECURE_TYPE_TLS).getSocketFactory();
        // The factory socket is returned as is, with no configureSocket or host check.
        return factory.createSocket(host, port, clientHost, clientPort);
    }

	/**
     * Gets a layered socket connection.
     */
    public final Socket createLayeredSocket(
		Socket socket, String host, int port, boolean autoClose
	)throws IOException, UnknownHostException {
        SSLSocketFactory factory =
            getContext(SECURE_TYPE_TLS).getSocketFactory();
        // With autoClose true, closing the returned socket also closes the underlying one.
        return factory.createSocket(socket, host, port, true);
    }

	public final Socket wrapSocket(
		Site site, Socket socket, boolean autoClose
	) throws Exception {
        // An existing SSLSocket is returned without configuration or host check. Otherwise the
        // context follows the site protocol, as in getSslContext.
        if (socket instanceof SSLSocket) {
            return socket;
        } else {
			if (site == null) {
				throw new IOException("Ftp Site is null");
			}

            String secureType = SECURE_TYPE_TLS;

            if (site.protocolType == Site.PROTOCOL_SSL_EXPLICIT || site.protocolType == Site.PROTOCOL_SSL_IMPLICIT ) {
                secureType = SECURE_TYPE_SSL;
            }

            SSLContext context = getContext(secureType);
            SSLSocketFactory factory = context.getSocketFactory();
			// The host name comes from the peer address, so getHostName may do a reverse DNS
			// lookup when the socket was opened by address.
			String host = socket.getInetAddress().getHostName();
            int port = socket.getLocalPort();

			SSLSocket sslSocket =
				(SSLSocket) factory.createSocket(socket, host, port, true);
			// if this is a server socket, set this to false
            sslSocket.setUseClientMode(true);

			configureSocket(sslSocket);
			applyHostVerifier(host, sslSocket);

			return sslSocket;
        }
    }

	private static void configureSocket(SSLSocket socket) {
		if (socket == null) {
			return;
		}

		// When its option is on, each global list replaces the socket's enabled protocols or
		// cipher suites. With the cipher option off, the current suites are set again unchanged.
		if (GlobalOptions.getInstance().sslTlsProtocolsEnabled) {
			List<String> tmp = GlobalOptions.getInstance().sslTlsProtocols;
			String[] protocols = new String[tmp.size()];
			socket.setEnabledProtocols(tmp.toArray(protocols));
		}

		String[] cipherSuites;
		if (GlobalOptions.getInstance().sslTlsEnabled) {
			List<String> customCipherSuites = GlobalOptions.getInstance().sslTlsCiphers;
			cipherSuites = new String[customCipherSuites.size()];
			for (int i = 0; i < customCipherSuites.size(); ++i) {
				cipherSuites[i] = customCipherSuites.get(i);
			}
		} else {
			cipherSuites = socket.getEnabledCipherSuites();
		}

		socket.setEnabledCipherSuites(cipherSuites);
	}

	/**
	 * Whether the user accepts <code>host</code> despite a certificate name
	 * mismatch (Extra Allowed Hostnames).
	 */
	static boolean isAllowedHost(String host) {
		// Compares case-insensitively against each entry after trimming it. A null host or a null
		// list gives false.
		List hosts = FileAssociations.getAllowedHosts();
		for (int i = 0; hosts != null && i < hosts.size(); i++) {
			if (host != null && host.equalsIgnoreCase(((String) hosts.get(i)).trim())) {
				return true;
			}
		}
		return false;
	}

	private static void applyHostVerifier(String host, SSLSocket socket)
		throws IOException
	{
		// Only mode 2 checks the name: the host passes when it is on the allowed list or
		// DefaultHostnameVerifier matches it to the session certificate. Any other mode skips the
		// check.
		int verifyServerCerts = GlobalOptions.getInstance().getVerifyServerCerts();
		switch (verifyServerCerts) {
			// 2: strict host verification
			case 2:
				if (!isAllowedHost(host) && !new DefaultHostnameVerifier().verify(host, socket.getSession())) {
					throw new SSLPeerUnverifiedException("The certificate does not match the host " + host);
				}
				break;
			default:
				break;
		}
	}
}
