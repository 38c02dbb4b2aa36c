package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.FromNetASCIIInputStream;
import org.apache.commons.net.io.ToNetASCIIOutputStream;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.jets3t.service.multi.DownloadPackage;

/**
 * The FTP and FTPS client (protocol types 1-4) on Apache commons-net.
 * <p>
 * Plain FTP uses FTPClient; implicit SSL, explicit SSL (AUTH SSL) and
 * explicit TLS (AUTH TLS) use FTPSClient with the SSL context of
 * TlsSocketFactory (GlobalOptions.getSslInterface), so client certificates
 * and the trusted servers of KeystoreLoader apply. The commands and replies
 * go to the session log, the TLS handshake through SslHandshakeListener.
 * File data travels on the data sockets commons-net opens (passive or
 * active, protected or not), wrapped in a SocketConnection and, for MODE Z,
 * a DeflatingStreamWrapper.
 * <p>
 * The settings of the site (the FTP and security tabs of Protocols): connection mode
 * (Site.connectionMode: 0 global, 1 PASV, 2 PORT), server type, server encoding,
 * transfer mode, anti-idle, "Secure File Transfers" (secureFileTransfers) and
 * "Secure File List" (secureFileListing) as PROT P or C, CCC (clearCommandChannel), "Substitute
 * PASV IP" (substitutePasvIp), "Send LIST -al" (sendListAl), "Use Relative
 * Path" (useRelativePaths), account (ftpAccount), commands after login (postLoginCommands),
 * server time-zone offset (timeZoneHours, timeZoneMinutes), data
 * compression (isPreserveTimestamps, MODE Z), SSL FXP (isSslEnabled) and the
 * proxy (HTTP and SOCKS through java.net, FTP proxies by OPEN or SITE).
 */
public class FtpClient extends AbstractFileSystem {
	private static final Log log = LogFactory.getLog(FtpClient.class);

	/** How long the control connection may stay idle before anti-idle sends NOOP. */
	public static final long ANTI_IDLE_INTERVAL = 60000L;

	/** The commons-net client while connected. */
	private FTPClient ftp = null;

	/** Progress state of the current transfer. */
	private final TransferState progress = new TransferState();

	/** The data socket of the transfer under way (closed by cancelTransfer). */
	private volatile Socket dataSocket = null;

	private boolean autoDetect = true;
	private TransferType transferMode = TransferType.BINARY;

	/** The TYPE last sent, or null. */
	private TransferType currentType = null;

	/** The PROT last sent (C or P), or null. */
	private String protection = null;

	/** Whether MODE Z is to be used for file transfers, and whether it is on. */
	private boolean modeZ = false;
	/**
	 * compressing is the MODE last sent. modeZ says whether transfers should use MODE Z, and it is
	 * cleared when the server refuses.
	 */
	private boolean compressing = false;

	/** The listing time shift of the server time zone, in milliseconds. */
	private long timeOffset = 0L;

	/**
	 * Runs once a period; sendAntiIdle decides whether a NOOP is actually due.
	 */
	private final PeriodicTask antiIdle = new PeriodicTask() {
		{
			action = FtpClient.this::sendAntiIdle;
			setPeriod(ANTI_IDLE_INTERVAL);
		}
	};
	/**
	 * Volatile because the command listener writes it and the anti-idle timer reads it from
	 * another thread.
	 */
	private volatile long lastCommandTime = 0L;

	/**
	 * Writes the commands and replies to the session log.
	 */
	private final ProtocolCommandListener commandLogger = new ProtocolCommandListener() {
		@Override
		public void protocolCommandSent(ProtocolCommandEvent event) {
			lastCommandTime = System.currentTimeMillis();
			String message = event.getMessage().trim();
			// The PASS argument never reaches the log.
			if ("PASS".equalsIgnoreCase(event.getCommand())) {
				message = "PASS *****";
			}
			logMessage("---> " + message, true);
		}

		@Override
		public void protocolReplyReceived(ProtocolCommandEvent event) {
			// A multi-line reply is logged one line at a time, and empty lines are dropped.
			for (String line : event.getMessage().split("\r?\n")) {
				if (line.length() > 0) {
					logMessage(line, false);
				}
			}
		}
	};

	public FtpClient() {
	}

	// ----------------------------------------------------------------------------------------------
	// Settings

	@Override
	public final void setTimeout(int timeout) throws IOException, ServiceException {
		super.setTimeout(timeout);
		if (isConnected()) {
			// A connected client takes the new timeout at once; otherwise connect applies
			// getTimeout.
			ftp.setSoTimeout(timeout);
			ftp.setDataTimeout(Duration.ofMillis(timeout));
		}
	}

	@Override
	public final void setProgressListener(TransferListener listener, long resolution) {
		this.progress.listener = listener;
	}

	@Override
	public final void setProgressListener(TransferListener listener) {
		this.progress.listener = listener;
	}

	@Override
	public final void setAutoDetect(boolean autoDetect) {
		this.autoDetect = autoDetect;
	}

	@Override
	public final void setTransferMode(TransferType mode) throws IOException, ServiceException {
		this.transferMode = mode;
	}

	/**
	 * Takes the site and its transfer mode: 1 auto detect, 2 binary,
	 * 3 ASCII (Site.getReadBufferSize, 0 the global setting: auto detect).
	 */
	@Override
	public final void setConnectionInfo(Site site) throws IOException, ServiceException {
		super.setConnectionInfo(site);
		if (site == null) {
			return;
		}
		// Any value other than 2 or 3, including 0 for the global setting, means auto detect with
		// binary as the fallback.
		switch (site.getDataTransferMode()) {
		case 2:
			this.autoDetect = false;
			this.transferMode = TransferType.BINARY;
			break;
		case 3:
			this.autoDetect = false;
			this.transferMode = TransferType.ASCII;
			break;
		default:
			this.autoDetect = true;
			this.transferMode = TransferType.BINARY;
			break;
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Connection

	/**
	 * Connects, secures the connection for FTPS, logs in and applies the
	 * settings of the site.
	 */
	@Override
	public final synchronized void connect() throws IOException, ServiceException {
		checkState(false);

		Site site = getConnectionInfo();
		if (site == null) {
			throw new ServiceException("There is no site to connect to.");
		}
		String host = site.getHostname();
		if (ArgValues.isBlank(host)) {
			handleError(new ServiceException("Hostname is empty."));
		}
		host = host.trim();
		int port = site.getPort();
		if (port <= 0) {
			// A port of 0 or below means the default: the implicit-SSL port for implicit FTPS,
			// else the FTP port.
			port = (site.protocolType == Site.PROTOCOL_SSL_IMPLICIT) ? Site.PORT_FTPS : Site.PORT_FTP;
		}

		ProxyEntry proxy = findProxy(site);
		// Type 1 (or no proxy) connects directly. Types 2-4 go through a java.net proxy, and 5 and
		// 6 are FTP proxies addressed by OPEN or SITE.
		int proxyType = (proxy == null) ? 1 : proxy.getType();

		try {
			this.ftp = createClient(site);
			// A new session starts with the server's defaults, so the TYPE, PROT and MODE
			// remembered from the last session no longer hold.
			this.currentType = null;
			this.protection = null;
			this.modeZ = false;
			this.compressing = false;
			this.timeOffset = serverTimeOffset(site);

			ftp.addProtocolCommandListener(commandLogger);
			ftp.setConnectTimeout(getTimeout());
			ftp.setDefaultTimeout(getTimeout());
			ftp.setDataTimeout(Duration.ofMillis(getTimeout()));
			ftp.setControlEncoding(getEncoding(site));
			FTPClientConfig config = serverConfig(site);
			if (config != null) {
				ftp.configure(config);
			}

			String connectHost = host;
			int connectPort = port;
			if (proxyType == 5 || proxyType == 6) {
				if (ftp instanceof FTPSClient) {
					throw new ServiceException("FTP proxies (OPEN, SITE) are not supported for FTPS.");
				}
				// With an FTP proxy the control connection goes to the proxy; the real host and
				// port are sent later by proxyLogin.
				connectHost = proxy.getHost();
				connectPort = (proxy.getPort() > 0) ? proxy.getPort() : Site.PORT_FTP;
			} else if (proxyType >= 2 && proxyType <= 4) {
				ftp.setProxy(GlobalOptions.toNetProxy(proxy));
				if (!ArgValues.isBlank(proxy.getUser())) {
					logWarning("The proxy user name is not sent: the proxy " + proxy.getHost()
							+ " must accept the connection without it.");
				}
			}

			logInfo(Translations.getMessage("Connecting to") + " " + connectHost + ":" + connectPort);
			ftp.connect(connectHost, connectPort);
			// connect returns on any greeting, so a greeting that is not 2xx counts as a refusal.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw new ServiceException(replyText());
			}
			// The socket timeout can be set only once the control socket exists.
			ftp.setSoTimeout(getTimeout());

			if (proxyType == 5 || proxyType == 6) {
				// Login to the proxy and OPEN or SITE must come first; USER and PASS then reach
				// the site through the proxy.
				proxyLogin(proxy, proxyType, host, port);
			}
			login(site);
			afterLogin(site);
			this.lastCommandTime = System.currentTimeMillis();
			if (site.sendAntiIdle) {
				antiIdle.start();
			}
		} catch (Exception e) {
			// Any failure drops the half-open connection, so a later connect starts from scratch.
			closeConnection();
			handleError(e);
		}
	}

	/**
	 * FTPClient for plain FTP, FTPSClient for the SSL and TLS types.
	 */
	private FTPClient createClient(Site site) {
		switch (site.protocolType) {
		case Site.PROTOCOL_SSL_IMPLICIT:
		case Site.PROTOCOL_SSL_EXPLICIT:
		case Site.PROTOCOL_TLS_EXPLICIT:
			SSLContext context = GlobalOptions.getInstance().getSslInterface().getSslContext(site);
			SecureFtp secure = new SecureFtp(site.protocolType == Site.PROTOCOL_SSL_IMPLICIT, context);
			// Explicit SSL sends AUTH SSL and explicit TLS sends AUTH TLS. Implicit FTPS sends no
			// AUTH.
			secure.setAuthValue(site.protocolType == Site.PROTOCOL_SSL_EXPLICIT ? "SSL" : "TLS");

			GlobalOptions options = GlobalOptions.getInstance();
			if (options.sslTlsProtocolsEnabled && !options.sslTlsProtocols.isEmpty()) {
				secure.setEnabledProtocols(options.sslTlsProtocols.toArray(new String[0]));
			}
			if (options.sslTlsEnabled && !options.sslTlsCiphers.isEmpty()) {
				secure.setEnabledCipherSuites(options.sslTlsCiphers.toArray(new String[0]));
			}
			// Verification mode 2 accepts a name mismatch only for hosts on the allowed list;
			// other hosts still get the standard check.
			if (options.getVerifyServerCerts() == 2) {
				// hosts the user allows despite a name mismatch (Extra Allowed Hostnames)
				secure.setHostnameVerifier((host, ssl) -> TlsSocketFactory.isAllowedHost(host)
						|| new DefaultHostnameVerifier().verify(host, ssl));
			}
			return secure;
		default:
			return new PlainFtp();
		}
	}

	/**
	 * The proxy of the site (its own, else the global one), or null for a
	 * direct connection.
	 */
	private static ProxyEntry findProxy(Site site) {
		GlobalOptions options = GlobalOptions.getInstance();
		String name = ArgValues.isBlank(site.proxyName) ? options.getDefaultProxyName() : site.proxyName;
		ProxyEntry proxy = options.findProxyEntry(name);
		// A proxy of type 1 or below, or one without a host, counts as no proxy.
		if (proxy == null || proxy.getType() <= 1 || ArgValues.isBlank(proxy.getHost())) {
			return null;
		}
		return proxy;
	}

	/**
	 * Logs in to an FTP proxy (when it wants a login) and asks it for the
	 * site: "OPEN host" (type 5) or "SITE host" (type 6).
	 */
	private void proxyLogin(ProxyEntry proxy, int proxyType, String host, int port)
			throws IOException, ServiceException {
		if (!ArgValues.isBlank(proxy.getUser())) {
			if (!ftp.login(proxy.getUser(), proxy.getPassword() == null ? "" : proxy.getPassword())) {
				throw new ServiceException("Proxy login failed: " + replyText());
			}
		}
		// The port is added only when it is not the FTP default, for example "host:2121".
		String target = (port == Site.PORT_FTP) ? host : host + ":" + port;
		int reply = ftp.sendCommand((proxyType == 5) ? "OPEN" : "SITE", target);
		// Only 4xx and 5xx replies fail; preliminary and intermediate replies are accepted.
		if (FTPReply.isNegativeTransient(reply) || FTPReply.isNegativePermanent(reply)) {
			throw new ServiceException("The proxy cannot open " + target + ": " + replyText());
		}
	}

	/**
	 * USER, PASS (and ACCT with the account of the site).
	 */
	private void login(Site site) throws IOException, ServiceException {
		// A blank user name logs in anonymously, and a blank anonymous password becomes
		// "anonymous@".
		boolean anonymous = site.anonymousLogin || ArgValues.isBlank(site.getUsername());
		String user = anonymous ? Site.ANONYMOUS : site.getUsername();
		String password = site.getPasswordText();
		if (anonymous && ArgValues.isBlank(password)) {
			password = "anonymous@";
		}
		String account = site.ftpAccount;
		boolean loggedIn;
		if (ArgValues.isBlank(account)) {
			loggedIn = ftp.login(user, password);
		} else {
			// With an account, commons-net sends ACCT when the reply to PASS asks for it.
			loggedIn = ftp.login(user, password, account.trim());
		}
		if (!loggedIn) {
			throw new ServiceException("Login failed: " + replyText());
		}
	}

	/**
	 * PBSZ/PROT and CCC for FTPS, passive or active mode, UTF-8, MODE Z,
	 * the listing options and the commands after login.
	 */
	private void afterLogin(Site site) throws IOException, ServiceException {
		if (ftp instanceof FTPSClient) {
			FTPSClient secure = (FTPSClient) ftp;
			// FTPS needs PBSZ 0 before PROT.
			secure.execPBSZ(0);
			setProtection(site.secureFileTransfers);
			// A refused CCC is only a warning, and the session carries on encrypted.
			if (site.clearCommandChannel) {
				try {
					secure.execCCC();
					logInfo("The command channel is not encrypted any more (CCC).");
				} catch (IOException e) {
					logWarning("CCC refused, the command channel stays encrypted: " + String.valueOf(e.getMessage()).trim());
				}
			}
		}

		restoreDataMode();
		// EPSV first, PASV when the server refuses it
		ftp.setUseEPSVwithIPv4(true);
		if (site.substitutePasvIp) {
			// "Substitute PASV IP with Server IP"
			final String serverHost = site.getHostname().trim();
			// Replaces the address in the PASV reply with the site's host name, for servers that
			// report an address the client cannot reach.
			ftp.setPassiveNatWorkaroundStrategy(new FTPClient.HostnameResolver() {
				@Override
				public String resolve(String hostname) throws UnknownHostException {
					return serverHost;
				}
			});
		} else {
			ftp.setPassiveNatWorkaroundStrategy(null);
		}
		// With "Send LIST -al", LIST sends -a so that hidden entries show.
		ftp.setListHiddenFiles(site.sendListAl);

		// OPTS UTF8 ON is sent only when names are encoded as UTF-8 and the server lists UTF8 in
		// FEAT.
		if ("UTF-8".equalsIgnoreCase(ftp.getControlEncoding()) && ftp.hasFeature("UTF8")) {
			ftp.sendCommand("OPTS UTF8 ON");
		}

		// MODE Z follows the site's isPreserveTimestamps setting, and only if FEAT lists MODE Z.
		if (site.isPreserveTimestamps()) {
			if (ftp.hasFeature("MODE", "Z")) {
				this.modeZ = true;
			} else {
				logWarning("The server does not offer data compression (MODE Z).");
			}
		}

		// Sends a known TYPE so that currentType matches the server from the start.
		setType(TransferType.BINARY);

		// commands after login
		if (!ArgValues.isBlank(site.postLoginCommands)) {
			for (String command : site.postLoginCommands.split("\r?\n")) {
				if (command.trim().length() == 0) {
					continue;
				}
				int reply = ftp.sendCommand(command.trim());
				// A failing command after login only warns, and the session stays usable.
				if (!FTPReply.isPositiveCompletion(reply) && !FTPReply.isPositiveIntermediate(reply)) {
					logWarning(command.trim() + ": " + replyText());
				}
			}
		}
	}

	/**
	 * The encoding of names on the server: the site's, else the global one.
	 */
	private static String getEncoding(Site site) {
		String encoding = site.getEncoding().trim();
		if (encoding.length() == 0) {
			encoding = GlobalOptions.getInstance().commandEncoding;
		}
		// When both the site and the global encoding are blank, UTF-8 is used.
		return ArgValues.isBlank(encoding) ? "UTF-8" : encoding;
	}

	/**
	 * The listing style of the server type chosen (Site.serverType), or
	 * null for AUTO (commons-net asks the server with SYST).
	 */
	private static FTPClientConfig serverConfig(Site site) {
		// AUTO and any unknown name return null.
		String type = (site.serverType == null) ? "AUTO" : site.serverType.trim().toUpperCase();
		String key;
		if (type.equals("UNIX")) {
			key = FTPClientConfig.SYST_UNIX;
		} else if (type.equals("WINDOWS")) {
			key = FTPClientConfig.SYST_NT;
		} else if (type.equals("VMS")) {
			key = FTPClientConfig.SYST_VMS;
		} else if (type.equals("OS/2")) {
			key = FTPClientConfig.SYST_OS2;
		} else if (type.equals("OS/400")) {
			key = FTPClientConfig.SYST_OS400;
		} else if (type.equals("AS/400")) {
			key = FTPClientConfig.SYST_AS400;
		} else if (type.equals("MVS")) {
			key = FTPClientConfig.SYST_MVS;
		} else if (type.equals("NETWARE")) {
			key = FTPClientConfig.SYST_NETWARE;
		} else {
			return null;
		}
		return new FTPClientConfig(key);
	}

	/**
	 * The server time-zone offset of the site (Site.timeZoneHours,
	 * Site.timeZoneMinutes): how far the server's clock is ahead of ours.
	 */
	private static long serverTimeOffset(Site site) {
		// The minutes take the sign of the hours. For example, -5 h 30 min gives -330 min, which
		// is -19,800,000 ms. With 0 hours the minutes count as positive.
		long minutes = site.timeZoneHours * 60L + (site.timeZoneHours < 0 ? -site.timeZoneMinutes : site.timeZoneMinutes);
		return minutes * 60000L;
	}

	/**
	 * Sends NOOP when no command went out for the anti-idle interval.
	 */
	private void sendAntiIdle() {
		// Checked first without the lock so that the timer does not wait behind a long transfer.
		// It is checked again under the lock, because a command may have gone out while waiting.
		if (System.currentTimeMillis() - this.lastCommandTime < ANTI_IDLE_INTERVAL) {
			return;
		}
		synchronized (this) {
			if (!isConnected() || System.currentTimeMillis() - this.lastCommandTime < ANTI_IDLE_INTERVAL) {
				return;
			}
			try {
				ftp.sendNoOp();
			} catch (IOException e) {
				log.debug("Anti-idle NOOP failed: " + e.getMessage());
			}
		}
	}

	@Override
	public final boolean isConnected() {
		// Reads the field once, because closeConnection may clear it from another thread.
		FTPClient client = this.ftp;
		return client != null && client.isConnected();
	}

	/**
	 * Logs out (QUIT) and closes the connection.
	 */
	@Override
	public final synchronized void disconnect() throws IOException, ServiceException {
		antiIdle.stop();
		if (isConnected()) {
			try {
				ftp.logout();
			} catch (IOException e) {
				log.debug("QUIT failed: " + e.getMessage());
			}
		}
		closeConnection();
	}

	private void closeConnection() {
		antiIdle.stop();
		FTPClient client = this.ftp;
		// Cleared before disconnecting, so isConnected is false even if disconnect throws.
		this.ftp = null;
		if (client != null && client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
				log.debug("Disconnect failed: " + e.getMessage());
			}
		}
	}

	@Override
	public final void close() throws IOException, ServiceException {
		// Cancels first without the lock, so a running transfer ends and disconnect can take the
		// lock.
		cancelTransfer();
		disconnect();
	}

	@Override
	public final void shutdown() throws IOException, ServiceException {
		disconnect();
	}

	/**
	 * Sends NOOP; throws when the connection is lost.
	 */
	@Override
	public final synchronized void ping() throws IOException, ServiceException {
		checkState(true);
		try {
			if (!ftp.sendNoOp()) {
				throw new ServiceException(replyText());
			}
		} catch (IOException e) {
			closeConnection();
			handleError(e);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Transfers

	@Override
	public final void cancelTransfer() {
		log.debug("cancel Transfer performed");
		// Not synchronized, because it must work while put or get hold the lock. Closing the data
		// socket makes the blocked copy fail.
		progress.cancel();
		Socket socket = this.dataSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// the transfer ends anyway
			}
		}
	}

	/**
	 * Uploads a file: STOR, APPE (append) or REST and STOR (resume, from
	 * the size of the remote file).
	 */
	@Override
	public final synchronized UploadResult2 put(FileEntry file, String remote, boolean append, ContentSpec spec)
			throws IOException, ServiceException {
		checkState(true);
		if (ArgValues.isBlank(remote)) {
			throw new ServiceException("Remote file path should not be empty");
		}

		InputStream in = null;
		Connection data = null;
		try {
			TransferType type = chooseType(remote);
			boolean ascii = type == TransferType.ASCII;
			long offset = 0;
			// Resume sends REST with the remote size; append without resume uses APPE.
			if (append && this.resume) {
				if (ascii) {
					// ASCII conversion changes line-end lengths, so a remote byte offset does not
					// match a local one.
					throw new ServiceException("ASCII type transfer doesn't support resume.");
				}
				setType(type);
				offset = remoteSize(remote);
			}

			prepareTransfer(type);
			in = new BufferedInputStream(file.openInputStream());
			// Moves the local stream to the same offset the server resumes from.
			skipFully(in, offset);

			String command = "STOR";
			if (offset > 0) {
				// commons-net sends REST just before the next transfer command.
				ftp.setRestartOffset(offset);
			} else if (append && !this.resume) {
				command = "APPE";
			}
			data = openData(command, remote);
			OutputStream out = data.getOutputStream();
			if (ascii) {
				out = new ToNetASCIIOutputStream(out);
			}
			out = new BufferedOutputStream(out);

			progress.reset();
			try {
				TransferUtils.copyStream(in, out, progress);
				// Closing the stream flushes the buffers; the server sees the end of the file only
				// when the data connection closes.
				out.close();
			} catch (TransferException e) {
				// On cancel the data connection is dropped and its reply is read.
				abortData(data);
				data = null;
				throw e;
			}
			data.close();
			data = null;
			finishTransfer();
		} catch (Exception e) {
			handleError(e);
		} finally {
			// Resume applies to one transfer only. The data socket is forgotten so that
			// cancelTransfer cannot close a later one.
			this.resume = false;
			this.dataSocket = null;
			closeQuietly(data);
			IoUtils.closeQuietly(in);
		}
		return null;
	}

	/**
	 * Downloads a file (its range, where the options give one) with RETR,
	 * after REST when resuming or starting inside the file.
	 */
	@Override
	public final synchronized DownloadPackage get(String local, String remote, DownloadOptions options)
			throws IOException, ServiceException {
		checkState(true);

		File localFile = new File(local);
		if (localFile.isDirectory()) {
			throw new IOException("Local file cannot be a directory");
		}

		OutputStream out = null;
		Connection data = null;
		try {
			TransferType type = chooseType(remote);
			boolean ascii = type == TransferType.ASCII;
			long offset = TransferUtils.getResumeOffset(localFile, this.resume, options);
			// ASCII transfers must start at offset 0.
			if (ascii && offset != 0) {
				throw new ServiceException("ASCII type transfer doesn't support resume.");
			}

			prepareTransfer(type);
			if (offset > 0) {
				ftp.setRestartOffset(offset);
			}
			data = openData("RETR", remote);
			InputStream in = data.getInputStream();
			if (ascii) {
				in = new FromNetASCIIInputStream(in);
			}
			in = new BufferedInputStream(in);
			out = new BufferedOutputStream(TransferUtils.openOutputStream(localFile, this.resume));

			progress.reset();
			progress.setRange((options == null) ? null : options.range, offset);
			try {
				TransferUtils.copyStream(in, out, progress);
			} catch (TransferException e) {
				abortData(data);
				data = null;
				throw e;
			}
			boolean partial = options != null && options.range != null;
			if (partial) {
				// the end of the range may come before the end of the file
				abortData(data);
				data = null;
			} else {
				data.close();
				data = null;
				finishTransfer();
			}
			// On success out is closed only after the data connection has ended; on failure
			// finally closes it.
			out.close();
		} catch (Exception e) {
			handleError(e);
		} finally {
			this.resume = false;
			this.dataSocket = null;
			closeQuietly(data);
			IoUtils.closeQuietly(out);
		}
		return null;
	}

	/**
	 * The transfer type of a file: by its name (FilterSets) when auto
	 * detection is on, else the mode set.
	 */
	private TransferType chooseType(String remote) {
		if (this.autoDetect) {
			// Only the name after the last '/' is matched; a path without '/' is used whole.
			String name = remote.substring(remote.lastIndexOf('/') + 1);
			if (FileAssociations.isAscii(name)) {
				return TransferType.ASCII;
			}
			return TransferType.BINARY;
		}
		return this.transferMode;
	}

	/**
	 * TYPE, PROT (Secure File Transfers) and MODE before a transfer.
	 */
	private void prepareTransfer(TransferType type) throws IOException, ServiceException {
		setType(type);
		// PROT is sent only when it differs from the one last sent.
		setProtection(getConnectionInfo().secureFileTransfers);
		setCompression(this.modeZ);
	}

	/**
	 * PROT and MODE S before a listing (Secure File List).
	 */
	private void prepareListing() throws IOException, ServiceException {
		setProtection(getConnectionInfo().secureFileListing);
		setCompression(false);
	}

	private void setType(TransferType type) throws IOException, ServiceException {
		// TYPE is sent only on a change; connect clears currentType.
		if (type == this.currentType) {
			return;
		}
		int fileType = (type == TransferType.ASCII) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
		if (!ftp.setFileType(fileType)) {
			throw new ServiceException(replyText());
		}
		this.currentType = type;
	}

	/**
	 * PROT P (private) or PROT C (clear) for the next data connections, on
	 * FTPS only.
	 */
	private void setProtection(boolean secure) throws IOException {
		if (!(ftp instanceof FTPSClient)) {
			return;
		}
		String prot = secure ? "P" : "C";
		if (!prot.equals(this.protection)) {
			((FTPSClient) ftp).execPROT(prot);
			this.protection = prot;
		}
	}

	/**
	 * MODE Z or MODE S for the next data connections. Sent with mode(), so
	 * that commons-net leaves the data sockets alone: the client deflates
	 * and inflates file data itself (DeflatingStreamWrapper), and lists in
	 * MODE S.
	 */
	private void setCompression(boolean compress) throws IOException {
		if (compress == this.compressing) {
			return;
		}
		// A refused MODE Z turns compression off for the rest of the session. A refused MODE S
		// cannot be worked around, so it fails.
		if (FTPReply.isPositiveCompletion(ftp.mode(compress ? FTP.DEFLATE_TRANSFER_MODE : FTP.STREAM_TRANSFER_MODE))) {
			this.compressing = compress;
		} else if (compress) {
			logWarning("MODE Z refused: " + replyText());
			this.modeZ = false;
		} else {
			throw new IOException(replyText());
		}
	}

	/**
	 * Sends a transfer command and opens its data connection (MODE Z
	 * deflated).
	 */
	private Connection openData(String command, String path) throws IOException, ServiceException {
		// Both client classes implement DataSockets.
		Socket socket = ((DataSockets) ftp).openDataSocket(command, path);
		if (socket == null) {
			throw new ServiceException(replyText());
		}
		// Kept so that cancelTransfer can close it from another thread.
		this.dataSocket = socket;
		Connection data = new SocketConnection(socket);
		data.setTimeout(getTimeout());
		if (this.compressing) {
			data = new DeflatingStreamWrapper(data);
		}
		return data;
	}

	/**
	 * Reads the reply that ends a transfer; throws unless it succeeded.
	 */
	private void finishTransfer() throws IOException, ServiceException {
		if (!ftp.completePendingCommand()) {
			throw new ServiceException(replyText());
		}
	}

	/**
	 * Closes a data connection before its end and reads the server's reply
	 * (226 or 426), so that the control connection stays in step.
	 */
	private void abortData(Connection data) {
		closeQuietly(data);
		try {
			ftp.completePendingCommand();
		} catch (IOException e) {
			log.debug("No reply after the aborted transfer: " + e.getMessage());
		}
	}

	private static void closeQuietly(Connection data) {
		if (data != null) {
			try {
				data.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * skip may return 0 before the end of the stream. One read then tells a short skip from the
	 * end of the file.
	 */
	private static void skipFully(InputStream in, long count) throws IOException {
		long left = count;
		while (left > 0) {
			long skipped = in.skip(left);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new IOException("The local file is shorter than the remote one");
				}
				skipped = 1;
			}
			left -= skipped;
		}
	}

	/**
	 * The size of a remote file by SIZE, 0 when the server cannot tell.
	 */
	private long remoteSize(String path) throws IOException {
		String size = ftp.getSize(path);
		if (size != null) {
			try {
				return Long.parseLong(size.trim());
			} catch (NumberFormatException e) {
				log.debug("Bad SIZE reply: " + size);
			}
		}
		return 0;
	}

	@Override
	public final synchronized long getSize(String path) throws IOException, ServiceException {
		checkState(true);
		try {
			setType(TransferType.BINARY);
			String size = ftp.getSize(path);
			if (size != null) {
				// When SIZE is refused, for example for folders, the entry is looked up in the
				// listing of its parent.
				return Long.parseLong(size.trim());
			}
			FtpFile entry = findEntry(path);
			if (entry == null) {
				throw new ServiceException(path + ": not found");
			}
			return entry.getSize();
		} catch (Exception e) {
			handleError(e);
		}
		return -1;
	}

	@Override
	public final synchronized void copy(String sourcePath, CopyTarget target, String targetPath, boolean move,
			long size, Permission permission) throws IOException, ServiceException {
		if (!(target instanceof FtpClient)) {
			throw new ServiceException("Operation not supported.");
		}
		FtpClient other = (FtpClient) target;
		checkState(true);
		other.checkState(true);
		transferTo(other, sourcePath, targetPath);
		if (move) {
			delete(sourcePath);
		}
		if (permission != null) {
			other.chmod(targetPath, permission);
		}
	}

	/**
	 * Server-to-server copy (FXP): the target listens (PASV), the source
	 * sends to it (PORT, RETR). With SSL FXP both data channels are private
	 * and the source acts as the TLS client (SSCN ON); else they are clear.
	 */
	private void transferTo(FtpClient other, String sourcePath, String targetPath)
			throws IOException, ServiceException {
		// Both clients are locked while their control connections are used together.
		synchronized (other) {
			logMessage("COPY " + sourcePath + " to " + other.getConnectionInfo().getHostname() + ":" + targetPath,
					true);
			try {
				boolean bothSecure = this.ftp instanceof FTPSClient && other.ftp instanceof FTPSClient;
				boolean secure = bothSecure && getConnectionInfo().isSslEnabled();
				setType(TransferType.BINARY);
				other.setType(TransferType.BINARY);
				setProtection(secure);
				other.setProtection(secure);
				setCompression(false);
				other.setCompression(false);
				// SSCN ON makes the source the TLS client of the data connection and the passive
				// target its server.
				if (secure && !FTPReply.isPositiveCompletion(ftp.sendCommand("SSCN", "ON"))) {
					throw new ServiceException("SSL FXP: " + replyText());
				}

				// The target listens, and its PASV address goes to the source by PORT.
				if (!other.ftp.enterRemotePassiveMode()) {
					throw new ServiceException(other.replyText());
				}
				InetAddress address = InetAddress.getByName(other.ftp.getPassiveHost());
				if (!ftp.enterRemoteActiveMode(address, other.ftp.getPassivePort())) {
					throw new ServiceException(replyText());
				}
				// STOR goes out first so that the target is waiting when the source connects for
				// RETR.
				if (!other.ftp.remoteStore(targetPath)) {
					throw new ServiceException(other.replyText());
				}
				if (!ftp.remoteRetrieve(sourcePath)) {
					// A failed RETR leaves the target's STOR pending, so ABOR ends it.
					other.ftp.abort();
					throw new ServiceException(replyText());
				}
				// Both final replies are read before either is checked, so neither control
				// connection is left with an unread reply.
				boolean sent = ftp.completePendingCommand();
				boolean stored = other.ftp.completePendingCommand();
				if (!sent) {
					throw new ServiceException(replyText());
				}
				if (!stored) {
					throw new ServiceException(other.replyText());
				}
			} catch (Exception e) {
				handleError(e);
			} finally {
				// back to the data connections of each site's own mode
				restoreDataMode();
				other.restoreDataMode();
			}
		}
	}

	/**
	 * Passive or active data connections as the site says (Site.connectionMode:
	 * 0 the global setting, 1 PASV, 2 PORT).
	 */
	private void restoreDataMode() {
		if (!isConnected()) {
			return;
		}
		// Mode 0, the global setting, counts as passive here.
		if (getConnectionInfo().getConnectionMode() == 2) {
			ftp.enterLocalActiveMode();
		} else {
			ftp.enterLocalPassiveMode();
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Files and folders

	/**
	 * The entries of a folder by LIST (with -a for "Send LIST -al"); with
	 * "Use Relative Path" the folder is entered first and listed without a
	 * path.
	 */
	@Override
	public final synchronized FtpFile[] listFiles(String dirPath)
			throws IOException, ServiceException, ParseException {
		checkState(true);
		List<FtpFile> result = new ArrayList<FtpFile>();
		try {
			FTPFile[] files = listEntries(dirPath);
			for (FTPFile file : files) {
				// Null and nameless entries are skipped, and "." and ".." are not children.
				if (file == null || file.getName() == null) {
					continue;
				}
				String name = file.getName();
				if (name.equals(".") || name.equals("..")) {
					continue;
				}
				result.add(toFtpFile(file));
			}
		} catch (Exception e) {
			handleError(e);
		}
		return result.toArray(new FtpFile[result.size()]);
	}

	private FTPFile[] listEntries(String dirPath) throws IOException, ServiceException {
		prepareListing();
		FTPFile[] files;
		if (getConnectionInfo().useRelativePaths && !ArgValues.isBlank(dirPath)) {
			// The working folder is restored afterwards; failing to return only warns.
			String previous = ftp.printWorkingDirectory();
			if (!ftp.changeWorkingDirectory(dirPath)) {
				throw new ServiceException(replyText());
			}
			files = ftp.listFiles();
			// A refused LIST yields an empty array, so the reply code tells a failure from an
			// empty folder.
			checkListReply();
			if (previous != null && !ftp.changeWorkingDirectory(previous)) {
				logWarning(replyText());
			}
		} else {
			files = ftp.listFiles(dirPath);
			checkListReply();
		}
		return (files == null) ? new FTPFile[0] : files;
	}

	private void checkListReply() throws ServiceException {
		int reply = ftp.getReplyCode();
		if (FTPReply.isNegativePermanent(reply) || FTPReply.isNegativeTransient(reply)) {
			throw new ServiceException(replyText());
		}
	}

	/**
	 * A listed entry as an FtpFile (type 1 file, 2 folder, 3 link), its
	 * time moved by the server time-zone offset.
	 */
	private FtpFile toFtpFile(FTPFile file) {
		short type;
		char typeChar;
		if (file.isDirectory()) {
			type = 2;
			typeChar = 'd';
		} else if (file.isSymbolicLink()) {
			type = 3;
			typeChar = 'l';
		} else {
			type = 1;
			typeChar = '-';
		}
		Date modified = null;
		Calendar timestamp = file.getTimestamp();
		if (timestamp != null) {
			// Server times are moved back by the offset. For example, with the server 2 hours
			// ahead, 14:00 in the listing becomes 12:00.
			modified = new Date(timestamp.getTimeInMillis() - this.timeOffset);
		}
		FtpFile entry = FtpFile.create(type, file.getLink(), file.getName(), file.getSize(), modified);
		if (file.getUser() != null) {
			entry.setOwner(file.getUser());
		}
		if (file.getGroup() != null) {
			entry.setGroup(file.getGroup());
		}
		String permissions = permissionString(file);
		if (permissions != null) {
			// The type letter goes before the nine mode letters, for example "drwxr-xr-x".
			entry.setPermissions(typeChar + permissions);
		}
		return entry;
	}

	/**
	 * "rwxr-xr-x" from a listing that gives permissions, else null.
	 */
	private static String permissionString(FTPFile file) {
		StringBuilder sb = new StringBuilder(9);
		boolean any = false;
		int[] access = { FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS };
		int[] rights = { FTPFile.READ_PERMISSION, FTPFile.WRITE_PERMISSION, FTPFile.EXECUTE_PERMISSION };
		char[] letters = { 'r', 'w', 'x' };
		for (int a : access) {
			for (int r = 0; r < rights.length; r++) {
				boolean has = file.hasPermission(a, rights[r]);
				any |= has;
				sb.append(has ? letters[r] : '-');
			}
		}
		// A listing without permissions has no bits set, so null is returned; a real mode 000 also
		// gives null.
		return any ? sb.toString() : null;
	}

	/**
	 * The entry of a path in the listing of its folder, or null.
	 */
	private FtpFile findEntry(String path) throws IOException, ServiceException {
		String p = normalizePath(path);
		// A trailing '/' is dropped. For example, "/a/b/" looks for "b" in "/a", and "/x" looks
		// for "x" in "/".
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		int i = p.lastIndexOf('/');
		String parent = (i <= 0) ? "/" : p.substring(0, i);
		String name = p.substring(i + 1);
		for (FTPFile file : listEntries(parent)) {
			if (file != null && name.equals(file.getName())) {
				return toFtpFile(file);
			}
		}
		return null;
	}

	/**
	 * The listing of a folder as the server sends it (LIST, with -a for
	 * "Send LIST -al"), for the raw directory view; null lists the working
	 * folder.
	 */
	public final synchronized String getRawListing(String dirPath) throws IOException, ServiceException {
		checkState(true);
		Socket socket = null;
		try {
			prepareListing();
			String arg = dirPath;
			if (getConnectionInfo().sendListAl) {
				// Without "Send LIST -al" the path goes as it is, and a null path sends LIST
				// without an argument.
				arg = (dirPath == null) ? "-a" : "-a " + dirPath;
			}
			socket = ((DataSockets) ftp).openDataSocket("LIST", arg);
			if (socket == null) {
				throw new ServiceException(replyText());
			}
			socket.setSoTimeout(getTimeout());
			ByteArrayOutputStream listing = new ByteArrayOutputStream();
			TransferUtils.copyStream(socket.getInputStream(), listing, null);
			socket.close();
			socket = null;
			finishTransfer();
			// Decoded with the control encoding, the encoding of names.
			return listing.toString(ftp.getControlEncoding());
		} catch (Exception e) {
			handleError(e);
		} finally {
			IoUtils.closeQuietly(socket);
		}
		return null;
	}

	@Override
	public final synchronized String[] listNames(String dirPath, boolean listHidden)
			throws IOException, ServiceException {
		checkState(true);
		try {
			prepareListing();
			ftp.setListHiddenFiles(listHidden);
			String[] names = ftp.listNames(dirPath);
			checkListReply();
			return (names == null) ? new String[0] : names;
		} catch (Exception e) {
			handleError(e);
		} finally {
			if (isConnected()) {
				// Restores the site's -a setting, which listFiles relies on.
				ftp.setListHiddenFiles(getConnectionInfo().sendListAl);
			}
		}
		return null;
	}

	@Override
	public final synchronized void delete(String path) throws IOException, ServiceException {
		checkState(true);
		try {
			if (!ftp.deleteFile(path)) {
				throw new ServiceException(replyText());
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public final synchronized void rename(String fromPath, String toPath) throws IOException, ServiceException {
		checkState(true);
		try {
			if (!ftp.rename(fromPath, toPath)) {
				throw new ServiceException(replyText());
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public final synchronized void rmdir(String path) throws IOException, ServiceException {
		checkState(true);
		try {
			if (!ftp.removeDirectory(path)) {
				throw new ServiceException(replyText());
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * MKD, then SITE CHMOD with the permission of the options (if any).
	 */
	@Override
	public final synchronized void mkdir(String path, CreateOptions options) throws IOException, ServiceException {
		checkState(true);
		try {
			if (!ftp.makeDirectory(path)) {
				throw new ServiceException(replyText());
			}
		} catch (Exception e) {
			handleError(e);
		}
		// Only Unix permissions are applied after MKD; any other kind is left out.
		if (options != null && options.permission instanceof UnixPermissions) {
			chmod(path, options.permission);
		}
	}

	@Override
	public final synchronized void changeDirectory(String path) throws IOException, ServiceException {
		checkState(true);
		try {
			if (!ftp.changeWorkingDirectory(path)) {
				throw new ServiceException(replyText());
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public final synchronized String printWorkingDirectory() throws IOException, ServiceException {
		checkState(true);
		try {
			String dir = ftp.printWorkingDirectory();
			if (dir == null) {
				throw new ServiceException(replyText());
			}
			return dir;
		} catch (Exception e) {
			handleError(e);
		}
		return null;
	}

	/**
	 * MFMT with the time in UTC.
	 */
	@Override
	public final synchronized void setModificationTime(String path, Date time) throws IOException, ServiceException {
		checkState(true);
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			// MFMT takes UTC, so the server time-zone offset of listings does not apply here.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (!ftp.setModificationTime(path, format.format(time))) {
				throw new ServiceException(replyText());
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * SITE CHMOD with the octal mode.
	 */
	@Override
	public final synchronized void chmod(String path, Permission permission) throws IOException, ServiceException {
		checkState(true);
		if (!(permission instanceof UnixPermissions)) {
			throw new ServiceException("Operation not supported.");
		}
		try {
			String mode = ((UnixPermissions) permission).toOctalString();
			if (!ftp.sendSiteCommand("CHMOD " + mode + " " + path)) {
				throw new ServiceException(replyText());
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * The mode bits of a file from the listing of its folder.
	 */
	@Override
	public final synchronized Permission getFileAttributes(String path) throws IOException, ServiceException {
		checkState(true);
		try {
			FtpFile entry = findEntry(path);
			if (entry == null) {
				throw new ServiceException(path + ": not found");
			}
			if (entry.getPermissions() != null) {
				return new UnixPermissions(entry.getPermissions());
			}
		} catch (Exception e) {
			handleError(e);
		}
		return null;
	}

	/**
	 * Sends a raw command and returns the reply; a refused command (4xx,
	 * 5xx) is thrown with its reply.
	 */
	@Override
	public final synchronized String exec(String command) throws ServiceException, IOException {
		checkState(true);
		try {
			// Preliminary and intermediate replies count as success and are returned.
			int reply = ftp.sendCommand(command.trim());
			String text = replyText();
			if (FTPReply.isNegativeTransient(reply) || FTPReply.isNegativePermanent(reply)) {
				throw new ServiceException(text);
			}
			return text;
		} catch (Exception e) {
			handleError(e);
		}
		return null;
	}

	// ----------------------------------------------------------------------------------------------
	// Helpers

	/**
	 * The last reply of the server, without the line ends.
	 */
	private String replyText() {
		FTPClient client = this.ftp;
		String reply = (client == null) ? null : client.getReplyString();
		return (reply == null) ? "No reply from the server" : reply.trim();
	}

	/**
	 * Writes a message of the client (not a command or reply) to the
	 * session log.
	 */
	private void logInfo(String message) {
		log.info(message);
		if (this.stepListener != null) {
			this.stepListener.notifyDebug(message);
		}
	}

	/**
	 * Logs the TLS handshake of the control connection.
	 */
	private void handshakeCompleted(SSLSocket socket) {
		new SslHandshakeListener(this.stepListener, getConnectionInfo())
				.handshakeCompleted(new HandshakeCompletedEvent(socket, socket.getSession()));
	}

	/**
	 * Gives the client the data sockets commons-net opens for a command.
	 */
	interface DataSockets {
		public Socket openDataSocket(String command, String arg) throws IOException;
	}

	/**
	 * Plain FTP.
	 */
	static final class PlainFtp extends FTPClient implements DataSockets {
		@Override
		public Socket openDataSocket(String command, String arg) throws IOException {
			// _openDataConnection_ is protected in commons-net; this exposes the raw data socket
			// to the client.
			return _openDataConnection_(command, arg);
		}
	}

	/**
	 * Implicit or explicit FTPS; logs the handshake of the control
	 * connection.
	 */
	final class SecureFtp extends FTPSClient implements DataSockets {
		SecureFtp(boolean implicit, SSLContext context) {
			super(implicit, context);
		}

		@Override
		protected void _connectAction_() throws IOException {
			super._connectAction_();
			// The control socket is an SSLSocket once the handshake of connect (implicit) or AUTH
			// (explicit) is done.
			if (_socket_ instanceof SSLSocket) {
				handshakeCompleted((SSLSocket) _socket_);
			}
		}

		@Override
		public Socket openDataSocket(String command, String arg) throws IOException {
			return _openDataConnection_(command, arg);
		}
	}
}
