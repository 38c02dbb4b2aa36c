package unnamed;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The key and trust managers of the SSL context (TlsSocketFactory).
 * <p>
 * Key managers: the private keys of the client certificate store (the
 * custom store of the options, else "clientcerts" in the config folder).
 * <p>
 * Trust: a server certificate is trusted when the JDK's certificate
 * authorities trust it, when it is in the trust store AppPaths names
 * ("cacerts" in the config folder, password the product name), or when the
 * user accepted it once in this run. Any other certificate is shown to the
 * user (CertificatePanel.confirm): "always" adds it to the trust store,
 * "once" trusts it until the program ends, "reject" fails the connection.
 * Without a screen it is refused. With server certificate checking off in
 * the options (verifyServerCerts 0) every certificate is accepted.
 */
public final class KeystoreLoader {
	private static final Log log = LogFactory.getLog(KeystoreLoader.class);

	/** The store type of the trust store and the client certificate store. */
	public static final String STORE_TYPE = AppPaths.KEYSTORE_TYPE;

	/** Certificates the user accepted once, until the program ends. */
	private static final Set<X509Certificate> acceptedOnce = new HashSet<X509Certificate>();

	/** Only one certificate question at a time. */
	private static final Object confirmLock = new Object();

	/** The client keys, or null for none. */
	public KeyManager[] keyManagers = null;

	/** The trust managers (one ServerTrustManager). */
	public TrustManager[] trustManagers = null;

	private KeystoreLoader() {
	}

	/**
	 * Loads the client certificate store and sets up the server trust.
	 */
	public static KeystoreLoader getConfig() throws GeneralSecurityException {
		KeystoreLoader config = new KeystoreLoader();
		config.keyManagers = loadKeyManagers();
		config.trustManagers = new TrustManager[] { new ServerTrustManager() };
		return config;
	}

	/**
	 * The key managers of the client certificate store, or null when it
	 * holds no private key or cannot be read.
	 */
	private static KeyManager[] loadKeyManagers() throws GeneralSecurityException {
		GlobalOptions options = GlobalOptions.getInstance();
		String password = options.getKeyStorePassword();
		File file = AppPaths.getKeyStoreFile(false, options.certStoreLocation,
				options.getCertStoreFolder(), password);
		// A missing or empty store file means no client certificate, not an error.
		if (file == null || !file.isFile() || file.length() == 0) {
			return null;
		}
		KeyStore store;
		try {
			store = loadStore(file, password);
		} catch (IOException e) {
			// A store that cannot be read, e.g. with a wrong password, is logged and treated as
			// having no client keys.
			log.warn("Cannot read the client certificate store " + file + ": " + e.getMessage());
			return null;
		}
		boolean hasKey = false;
		// A store holding only certificates gives no key managers, so no client certificate is
		// offered.
		for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
			if (store.isKeyEntry(aliases.nextElement())) {
				hasKey = true;
				break;
			}
		}
		if (!hasKey) {
			return null;
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Keys are recovered with the store password, so key entries must use that same password.
		factory.init(store, password.toCharArray());
		return factory.getKeyManagers();
	}

	private static KeyStore loadStore(File file, String password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance(STORE_TYPE);
		InputStream in = new FileInputStream(file);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	/**
	 * The trust store file of the servers accepted "always".
	 */
	public static File getTrustStoreFile() {
		GlobalOptions options = GlobalOptions.getInstance();
		return AppPaths.getKeyStoreFile(true, options.certStoreLocation, options.getCertStoreFolder(),
				options.productName);
	}

	/**
	 * The trust store, or an empty one when it does not exist yet.
	 */
	private static KeyStore loadTrustStore() throws IOException, GeneralSecurityException {
		File file = getTrustStoreFile();
		if (file != null && file.isFile() && file.length() > 0) {
			return loadStore(file, GlobalOptions.getInstance().productName);
		}
		KeyStore store = KeyStore.getInstance(STORE_TYPE);
		// Loading with null creates an empty store in memory; nothing is written until a
		// certificate is added.
		store.load(null, null);
		return store;
	}

	/**
	 * Adds a server certificate to the trust store.
	 */
	public static void addTrustedCertificate(X509Certificate cert) throws IOException, GeneralSecurityException {
		File file = getTrustStoreFile();
		if (file == null) {
			throw new IOException("There is no trust store");
		}
		// Held around read, add and write so concurrent additions do not overwrite each other's
		// entries.
		synchronized (confirmLock) {
			KeyStore store = loadTrustStore();
			// The alias is taken from the fingerprint, so adding the same certificate twice
			// replaces its own entry.
			store.setCertificateEntry(aliasOf(cert), cert);
			char[] password = GlobalOptions.getInstance().productName.toCharArray();
			OutputStream out = new FileOutputStream(file);
			try {
				store.store(out, password);
			} finally {
				out.close();
			}
		}
		log.info("Added to the trust store: " + cert.getSubjectX500Principal().getName());
	}

	/**
	 * A trust store alias: "server-" and the start of the SHA-256 fingerprint.
	 */
	private static String aliasOf(X509Certificate cert) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
		// Only the first 10 of the 32 digest bytes go into the alias.
		return "server-" + HexCodec.encode(Arrays.copyOf(digest, 10));
	}

	/**
	 * Whether the trust store holds the certificate itself or trusts its chain.
	 */
	private static boolean isInTrustStore(X509Certificate[] chain, String authType) {
		try {
			KeyStore store = loadTrustStore();
			// An empty store trusts nothing, so no trust manager is built for it.
			if (store.size() == 0) {
				return false;
			}
			// The server certificate itself being stored is enough, even if its chain would not
			// validate.
			if (store.getCertificateAlias(chain[0]) != null) {
				return true;
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(store);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					((X509TrustManager) manager).checkServerTrusted(chain, authType);
					return true;
				}
			}
		} catch (CertificateException e) {
			return false;
		} catch (Exception e) {
			// Read errors are logged and count as not trusted.
			log.warn("Cannot read the trust store: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Trusts what the JDK, the trust store or the user trusts (see the class
	 * comment).
	 */
	static final class ServerTrustManager implements X509TrustManager {
		private final X509TrustManager defaults;

		ServerTrustManager() throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null store selects the JDK's default certificate authorities.
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
					break;
				}
			}
			if (found == null) {
				throw new GeneralSecurityException("No X509 trust manager");
			}
			this.defaults = found;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			this.defaults.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (chain == null || chain.length == 0) {
				throw new CertificateException("The server sent no certificate");
			}
			// With checking off every non-empty chain is accepted without asking.
			if (GlobalOptions.getInstance().getVerifyServerCerts() == 0) {
				return;
			}
			CertificateException reason;
			try {
				// The JDK check runs first and outside the lock, so servers the JDK trusts never
				// wait behind a dialog.
				this.defaults.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				reason = e;
			}
			// Held across the lookups and the dialog, so parallel connections to one server ask
			// once; after an acceptance the next finds it in acceptedOnce.
			synchronized (confirmLock) {
				synchronized (acceptedOnce) {
					// The set compares certificates by their encoded form.
					if (acceptedOnce.contains(chain[0])) {
						return;
					}
				}
				if (isInTrustStore(chain, authType)) {
					return;
				}
				// Returns when the user accepts and throws otherwise.
				confirm(chain[0], reason);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return this.defaults.getAcceptedIssuers();
		}
	}

	/**
	 * Asks the user about an untrusted server certificate; returns if it is
	 * accepted and throws if not.
	 */
	private static void confirm(final X509Certificate cert, CertificateException reason) throws CertificateException {
		String subject = cert.getSubjectX500Principal().getName();
		// Without a display there is nobody to ask, so the certificate is refused.
		if (GraphicsEnvironment.isHeadless()) {
			throw new CertificateException("The server certificate is not trusted: " + subject, reason);
		}
		final String message = Translations.getMessage("The server certificate is not trusted.") + " "
				+ reason.getMessage();
		// Stays REJECT if the dialog ends without an answer.
		final int[] answer = { CertificatePanel.REJECT };
		Runnable ask = new Runnable() {
			@Override
			public void run() {
				Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
				answer[0] = CertificatePanel.confirm(owner, cert, message);
			}
		};
		try {
			// Asked directly on the event thread, since invokeAndWait throws when called from
			// there.
			if (SwingUtilities.isEventDispatchThread()) {
				ask.run();
			} else {
				SwingUtilities.invokeAndWait(ask);
			}
		} catch (Throwable e) {
			// also an AWTError when the display cannot be opened
			throw new CertificateException("The server certificate is not trusted: " + subject, e);
		}

		// ACCEPT_ALWAYS falls through, so a failed save still leaves the certificate trusted for
		// this run; any other answer rejects.
		switch (answer[0]) {
		case CertificatePanel.ACCEPT_ALWAYS:
			try {
				addTrustedCertificate(cert);
			} catch (Exception e) {
				log.warn("Cannot add the certificate to the trust store: " + e.getMessage());
			}
			// and for this run in any case
		case CertificatePanel.ACCEPT_ONCE:
			synchronized (acceptedOnce) {
				acceptedOnce.add(cert);
			}
			return;
		default:
			throw new CertificateException("The server certificate was rejected: " + subject, reason);
		}
	}
}
