/*
 * Wraps JSch to expose an SFTP session through the CopyTarget operations. connect builds a Session
 * from the Site given to setConnectionInfo, applying known hosts, an optional key identity,
 * cipher, compression and proxy settings, then opens one sftp channel that the later file,
 * directory and stat calls share. Each remote operation first calls checkState(true), which treats
 * a non-null session as connected, logs its command through logMessage, and sends any failure to
 * handleError, which logs it and rethrows it. Transfers share the mutable transferMode, resume and
 * progress fields, and exec and copy open separate exec channels on the same session. SftpUserInfo
 * answers JSch's authentication prompts from stored credentials or Swing dialogs.
 */
package unnamed;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jets3t.service.multi.DownloadPackage;

/**
 * An SFTP client
 * 
 */
public class SftpClient implements CopyTarget {
	/**
	 * Static logger, also used by the inner TransferMonitor to report a cancelled upload.
	 */
	private static final Log log = LogFactory.getLog(SftpClient.class);

	/**
	 * One JSch instance per client; connect sets its known-hosts file and adds any key identity on
	 * it before creating the session.
	 */
	private final JSch jsch;
	/**
	 * A non-null session is the only thing isConnected checks; connect sets it, and disconnect and
	 * a failed connect set it back to null.
	 */
	private Session session = null;
	/**
	 * Assigned only after the session and the channel have both connected; disconnect leaves the
	 * field as is, so checkState is what guards its use.
	 */
	private ChannelSftp sftpChannel = null;

	// Connection properties
	private long timeout = 60000L;
	/**
	 * When true, autoDetectTransferType may switch transferMode from the remote file name before
	 * each put and get, and the switch stays in effect for later transfers.
	 */
	private boolean autoDetect = true;
	/**
	 * Read by put, get and resume; autoDetectTransferType can overwrite what setTransferMode
	 * stored.
	 */
	private TransferType transferMode = TransferType.BINARY;
	/**
	 * One-shot flag set by resume(); put reads it to pick the write mode and clears it in its
	 * finally block, and get passes it to TransferUtils for the offset and output stream.
	 */
	private boolean resume = false;
	/**
	 * In ASCII downloads, each occurrence of these bytes in the remote data is replaced with the
	 * platform line separator.
	 */
	private String lineSeparator = "\n";

	/**
	 * Supplies host, user, port, password, key file, proxy and timestamp preference to connect; it
	 * must be set before connect runs.
	 */
	private Site connectionInfo = null;
	/**
	 * Receives command, result and warning lines from logMessage, logError, exec and SftpUserInfo;
	 * may be null, and every use checks for that.
	 */
	private StepListener listener = null;

	/**
	 * Progress state of the current transfer.
	 */
	private TransferState progress = new TransferState();

	/**
	 * Creates a new SftpClient instance.
	 * 
	 */
	public SftpClient() {
		jsch = new JSch();
	}

	/**
	 * Every path ends in a throw, so code after a handleError call in the callers never runs.
	 * ServiceException and IOException are rethrown unchanged, and everything else, JSch and SFTP
	 * errors included, is wrapped in a ServiceException carrying the human-readable message.
	 */
	private void handleError(Exception e) throws ServiceException, IOException {
		log.error(e.getMessage(), e);

		// extract human-readable message
		String errorMessage = DialogUtils.getErrorMessage(e);
		logError(errorMessage);

		if (e instanceof JSchException) {
			throw new ServiceException(errorMessage, e);
		} else if (e instanceof ServiceException) {
			throw (ServiceException) e;
		} else if (e instanceof IOException) {
			throw (IOException) e;
		} else if (e instanceof SftpException) {
			throw new ServiceException(errorMessage, e);
		}
		throw new ServiceException(errorMessage, e);
	}

	/**
	 * Gets the timeout in milliseconds.
	 * 
	 */
	@Override
	public final int getTimeout() {
		// Narrows the stored long; values set through setTimeout came from an int, so they fit.
		return (int) timeout;
	}

	/**
	 * See {@link #getTimeout()}
	 * 
	 */
	@Override
	public final void setTimeout(int timeout) throws IOException, ServiceException {
		try {
			// The field is stored first, so it keeps the new value even if pushing it to the live
			// session fails.
			this.timeout = timeout;
			if (session != null) {
				session.setTimeout(timeout);
			}
		} catch (final JSchException e) {
			handleError(new ServiceException("Failed to set the timeout", e));
		}
	}

	/**
	 * Sets the progress listener used when performing a file transfer.
	 * The resolution is ignored.
	 * 
	 */
	@Override
	public final void setProgressListener(TransferListener progress, long resolution) {
		// Replaces the listener on the shared TransferState, so both uploads and downloads report
		// to it.
		this.progress.listener = progress;
	}

	/**
	 * Sets the progress listener used when performing a file transfer.
	 * 
	 */
	@Override
	public final void setProgressListener(TransferListener progress) {
		this.progress.listener = progress;
	}

	/**
	 * Sets the auto detection of BINARY / ASCII transfer mode.
	 * 
	 */
	@Override
	public final void setAutoDetect(boolean autoDetect) {
		this.autoDetect = autoDetect;
	}

	/**
	 * Connects to the server.
	 * 
	 */
	@Override
	public final void connect() throws IOException, ServiceException {

		// Refuses a second connect while a session is still set.
		checkState(false);

		String hostname = null;
		String username = null;
		int port = -1;

		// Verify parameters
 
		if (ArgValues.isBlank(hostname = getConnectionInfo().getHostname())) {
			// handleError throws, so a blank hostname or username stops connect before any network
			// work.
			handleError(new ServiceException("Hostname is empty."));
		}
		username = getConnectionInfo().getUsername();
		port = getConnectionInfo().getPort();
		if (ArgValues.isBlank(username)) {
			handleError(new ServiceException("username is empty"));
		}

		try {
			// load the known hosts file
			String knownHostsPath = AppPaths.getKnownHostsFile().getAbsolutePath();
			// JSch checks the server's host key against this file; for an unknown key it can ask
			// SftpUserInfo.promptYesNo.
			jsch.setKnownHosts(knownHostsPath);
			
			// add the private key identity
			if (getConnectionInfo().sshKeyFile != null && !ArgValues.isBlank(getConnectionInfo().sshKeyFile)) {
				// With a key file set, the site password is used as the key passphrase, encoded as
				// UTF-8; a null password adds the key with no passphrase.
				String keyFile = getConnectionInfo().sshKeyFile;
				String keyPassword = getConnectionInfo().getPassword();
				byte[] passphrase = null;
				if (keyPassword != null) {
					passphrase = keyPassword.getBytes(StandardCharsets.UTF_8);
				}
				// After addIdentity returns, the local byte copy is zeroed; the password String
				// itself is still held by the Site and SftpUserInfo.
				jsch.addIdentity(keyFile, passphrase);
				if (passphrase != null) {
					// wipe the passphrase bytes
					Arrays.fill(passphrase, (byte) 0);
				}
			}
			if (hostname == null) {
				throw new JSchException("host must not be null.");
			}
			// Port comes straight from the site; the user info must be attached before
			// session.connect so authentication can call back into it.
			session = jsch.getSession(username, hostname, port);
			SftpUserInfo userdata = new SftpUserInfo(this.getConnectionInfo());
			session.setUserInfo(userdata);

			GlobalOptions globalOptions = GlobalOptions.getInstance();
			if (globalOptions.sshEnabled) {
				// The cipher names are joined with commas and applied to both directions, e.g.
				// ["aes128-ctr", "aes256-ctr"] becomes "aes128-ctr,aes256-ctr".
				String ciphers = String.join(",", GlobalOptions.getInstance().sshCiphers);
				session.setConfig("cipher.s2c", ciphers);
				session.setConfig("cipher.c2s", ciphers);
			}

			if (getConnectionInfo().isPreserveTimestamps()) {
				// enable compression if preserve times is true
				session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
				session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
				session.setConfig("compression_level", "9");
			}

			// proxy types: 2 = HTTP, 4 = SOCKS5, 3 = SOCKS4
			ProxyEntry proxy = getConnectionInfo().getProxy();
			// Any proxy type other than 2, 3 or 4 leaves the session connecting directly.
			if (proxy.getType() == 2) {
				ProxyHTTP proxyHTTP = new ProxyHTTP(proxy.getHost(), proxy.getPort());
				if (!ArgValues.isBlank(proxy.getUser())) {
					String proxyUserName = proxy.getUser();
					String proxyPassword = proxy.getPassword();
					proxyHTTP.setUserPasswd(proxyUserName, proxyPassword);
				}
				session.setProxy(proxyHTTP);
			} else if (proxy.getType() == 4) {
				ProxySOCKS5 proxyHTTP = new ProxySOCKS5(proxy.getHost(), proxy.getPort());
				if (!ArgValues.isBlank(proxy.getUser())) {
					String proxyUserName = proxy.getUser();
					String proxyPassword = proxy.getPassword();
					proxyHTTP.setUserPasswd(proxyUserName, proxyPassword);
				}
				session.setProxy(proxyHTTP);
			} else if (proxy.getType() == 3) {
				ProxySOCKS4 proxyHTTP = new ProxySOCKS4(proxy.getHost(), proxy.getPort());
				if (!ArgValues.isBlank(proxy.getUser())) {
					String proxyUserName = proxy.getUser();
					proxy.getPassword();
					// SOCKS4 carries only a user id, so the password is passed as null.
					proxyHTTP.setUserPasswd(proxyUserName, null);
				}
				session.setProxy(proxyHTTP);
			}

			// Does the TCP connection, key exchange and authentication, and calls the SftpUserInfo
			// prompts as needed.
			session.connect();

			Channel channel = session.openChannel("sftp");
			// A timeout of 0 means the channel connect waits without a time limit.
			channel.connect(0);
			sftpChannel = (ChannelSftp) channel;

		} catch (final Exception e) {
			// a failed login leaves the client unconnected, so it can try again
			if (session != null) {
				// Failures from any step after getSession, including opening the channel, drop the
				// session, so isConnected reports false and connect can be called again.
				session.disconnect();
				session = null;
			}
			handleError(e);
		}
	}

	/**
	 * Connected means only that the session field is non-null; passing false checks the opposite
	 * state before connect.
	 */
	private void checkState(boolean expectConnected) throws ServiceException {

		if (expectConnected && !this.isConnected()) {
			throw new ServiceException("The SFTP client has not yet connected to the server.  The requested action cannot be performed until after a connection has been established.");
		}

		if (!expectConnected && this.isConnected()) {
			throw new ServiceException("The SFTP client has already been connected to the server.  The requested action must be performed before a connection is established.");
		}

	}

	/**
	 * Queries the file size.
	 * 
	 */
	@Override
	public final long getSize(String path) throws IOException, ServiceException {
		checkState(true);
		try {
			logMessage("STAT " + path, true);
			SftpATTRS stat = sftpChannel.stat(path);
			logMessage("Succeeded", false);
			return stat.getSize();
		} catch (SftpException e) {
			handleError(e);
		}
		// Never reached, because handleError throws on every path.
		return -1;
	}

	/**
	 * Sets the transfer mode.
	 * 
	 */
	@Override
	public final void setTransferMode(TransferType mode) throws IOException,
			ServiceException {
		// Takes effect for the next put or get unless auto-detection overrides it.
		this.transferMode = mode;
	}

	/**
	 * Sets the information required for connection.
	 * 
	 */
	@Override
	public final void setConnectionInfo(Site site) throws IOException,
			ServiceException {
		this.connectionInfo = site;
	}

	/**
	 * Retrieves the stored context data.
	 * 
	 */
	@Override
	public final Site getConnectionInfo() {
		return this.connectionInfo;
	}

	/**
	 * Requests that the next transfer continues an interrupted one.
	 * 
	 */
	@Override
	public final void resume() throws ServiceException {

		// Checks the mode at the time of the call; get separately refuses a non-zero offset in
		// ASCII mode.
		if (this.transferMode.equals(TransferType.ASCII)) {
			throw new ServiceException(
				"Resume only supported for BINARY transfers");
		}
		this.resume = true;
	}

	/**
	 * Cancels ongoing transfer.
	 * 
	 */
	@Override
	public final void cancelTransfer() {
		log.debug("cancel Transfer performed");
		// Marks the shared TransferState; a running upload notices it when TransferMonitor.count
		// next calls advance.
		progress.cancel();
	}

	/**
	 * With auto-detection on, an ASCII-filter name switches BINARY to ASCII, and a BINARY-filter
	 * name switches ASCII to BINARY; a name matching neither filter keeps the current mode.
	 */
	private void autoDetectTransferType(String filename) throws IOException,
			ServiceException {

		if (this.autoDetect) {

			if (FilterSets.ASCII.matches(filename)) {

				if (TransferType.BINARY.equals(this.transferMode)) {
					this.transferMode = TransferType.ASCII;
					log
						.debug("Autodetect on - changed transfer type to ASCII");
					// The early return skips the binary check, so a name that matches both filters
					// while in BINARY ends up ASCII.
					return;
				}
			}

			if (FilterSets.BINARY.matches(filename)) {
				if (TransferType.ASCII.equals(this.transferMode)) {
					this.transferMode = TransferType.BINARY;
					log
						.debug("Autodetect on - changed transfer type to binary");
				}
			}
		}
	}

	/**
	 * Uploads the specified file to the remote server.
	 * 
	 */
	@Override
	public final UploadResult2 put(FileEntry file, String remote, boolean append,
			ContentSpec contentSpec) throws IOException, ServiceException {

		checkState(true);

		if (ArgValues.isBlank(remote)) {
			throw new ServiceException("Remote file path should not be empty");
		}

		// Detection uses the remote path, not the local file's name.
		autoDetectTransferType(remote);

		logMessage("PUT to " + remote + ", MODE:" + this.transferMode.getLabel(), true);

		InputStream in = null;
		try {
			in = file.openInputStream();

			int mode = 0; // overwrite

			// With append requested, only a prior resume() turns the mode into 1; otherwise it
			// stays 2 and the put is refused, so append succeeds only as a resume.
			if (append) { // the user specified the mode for an 'append'
				mode = 2; // append

				if (this.resume) {
					mode = 1; // resume
				}

				if (mode == 2) {
					throw new ServiceException("Invalid append mode for put");
				}
			}

			// In resume mode JSch reads the remote file's size and skips that many bytes of the
			// input before writing; a new TransferMonitor resets the shared progress state first.
			sftpChannel.put(in, remote,
				new SftpClient.TransferMonitor(this.progress), mode);

			logMessage("Succeeded", false);
			return null;
		} catch (Exception e) {
			handleError(e);
			return null;
		} finally {
			// Runs on success and on failure, so one resume() call covers at most one put.
			this.resume = false;

			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** 
	 * Monitors the progress of a data transfer.
	 *
	 */
	final class TransferMonitor implements SftpProgressMonitor {

		/**
		 * The client's shared progress state, which the listener and cancelTransfer also reach.
		 */
		private final TransferState progressListener;

		/**
		 * Running total of bytes, since JSch reports only the amount moved since the previous
		 * callback.
		 */
		private long transferred = 0;

		/**
		 * Creates a new TransferMonitor instance.
		 *
		 */
		public TransferMonitor(TransferState progressListener) {
			this.progressListener = progressListener;

			if (this.progressListener != null) {
				// Resets the shared state when the monitor is built, before JSch starts the
				// transfer.
				this.progressListener.reset();
			}
		}

		/**
		 * Start of the data transfer; the progress is reported from count.
		 */
		@Override
		public final void init(int op, String src, String dest, long max) {
			// The expected size given in max is not used; only the running count is reported.
			this.transferred = 0;
		}

		/**
		 * End of the data transfer.
		 */
		@Override
		public final void end() {

			if (this.progressListener != null) {
				// Sets the shared state's limit to Long.MAX_VALUE when JSch reports the end of the
				// transfer.
				this.progressListener.limit = Long.MAX_VALUE;
			}
		}

		/**
		 * This is called as data are transferred.
		 *
		 */
		@Override
		public final boolean count(long value) {
			// For example, callbacks of 32768, 32768 and 1000 report totals of 32768, 65536 and
			// 66536.
			this.transferred += value;

			if (this.progressListener != null) {

				try {
					this.progressListener.advance(this.transferred);
				} catch (final TransferException e) {
					SftpClient.log.info("User canceled");
					// Returning false tells JSch to stop the transfer.
					return false;
				}
			}

			return true;
		}

	}

	/**
	 * Downloads the specified file from the remote server.
	 * 
	 */
	@Override
	public final DownloadPackage get(String local, String remote, DownloadOptions options)
			throws IOException, ServiceException {

		checkState(true);

		final File localFile = new File(local);
		// A path naming an existing directory is rejected before anything is opened.
		if (localFile.isDirectory()) {
			throw new IOException("Local file cannot be a directory");
		}

		autoDetectTransferType(remote);

		logMessage("GET " + remote + ", MODE:" + this.transferMode.getLabel(), true);

		InputStream in = null;
		OutputStream out = null;

		try {
			// The remote stream is opened at this offset, so a resumed download starts reading
			// where the local data stops.
			long offset = TransferUtils.getResumeOffset(localFile, resume,
					options);

			in = sftpChannel.get(remote, null, offset);

			// The output stream is opened after the remote stream, so a failed remote open leaves
			// the local file untouched.
			out = TransferUtils.openOutputStream(localFile, resume);

			boolean ascii = transferMode == TransferType.ASCII;

			// A non-zero offset fails here, after both streams are open; the finally block still
			// closes them.
			if (ascii) {
				if (offset != 0) {
					throw new ServiceException("ASCII type transfer doesn't support resume.");
				}
				if (progress != null) {
					// ASCII copies pass no range, because replacing separators changes byte
					// counts.
					progress.setRange(null, offset);
				}
				// Both separators are converted with the default charset; with "\n" mapped to
				// "\r\n", each LF byte in the stream is written as CR LF.
				TransferUtils.copyWithReplacement(in, out, lineSeparator.getBytes(),
					Platform.SYSTEM_LINE_SEPARATOR.getBytes(), progress);
			} else {
				if (progress != null) {
					// Binary copies honour the byte range from the download options together with
					// the resume offset.
					progress.setRange(options.range, offset);
				}
				TransferUtils.copyStream(in, out, progress);
			}

			logMessage("Succeeded", false);

		} catch (Exception e) {
			handleError(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		// Returns null instead of a DownloadPackage; failures surface only as exceptions.
		return null;
	}

	/**
	 * Fetches a list of files contained within a specified directory.
	 * 
	 */
	@Override
	public final FtpFile[] listFiles(String dirPath)
			throws IOException, ServiceException, ParseException {

		checkState(true);

		// Returns the raw LsEntry objects; a failed listing throws through handleError.
		List files = listEntries(dirPath);

		List result = new ArrayList();

		// Convert entries in server specific files
		for (int i = 0; i < files.size(); i++) {
			ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) files.get(i);
			if (entry.getFilename().equals(".") || entry.getFilename().equals("..")) {
				// Don't need to list these.
				continue;
			}

			SftpATTRS attrs = entry.getAttrs();
			// SFTP mtime is in seconds as an int; multiplying by 1000L widens to long before
			// scaling, so 60 becomes 60000 ms with no int overflow.
			Date mtime = new Date(attrs.getMTime() * 1000L);
			// file type codes: 1 = file, 2 = directory, 3 = link
			short fcode = 0;
			// Checked in this order; entries that are none of the three, such as sockets or
			// devices, keep code 0.
			if (attrs.isReg()) {
				fcode = 1;
			} else if (attrs.isDir()) {
				fcode = 2;
			} else if (attrs.isLink()) {
				fcode = 3;
			}
			FtpFile file = FtpFile.create(fcode, entry.getLongname(), entry.getFilename(),
				attrs.getSize(), mtime);

			// Group and owner are numeric ids turned into text, not names.
			file.setGroup(String.valueOf(attrs.getGId()));
			file.setOwner(String.valueOf(attrs.getUId()));
			if (fcode == 3) {
				try {
					// A link whose target can't be read is logged, and the entry is still listed
					// without a link name.
					file.setLinkName(sftpChannel
						.readlink(file.getDisplayPath()));
				} catch (final SftpException e) {
					// Broken sym link
					final String errorMessage = "Failed to parse the link for file "
							+ file.getDisplayPath();
					logError(errorMessage);
					log.warn(errorMessage, e);
				}
			}
			// Permission text in ls style, such as "-rw-r--r--".
			file.setPermissions(attrs.getPermissionsString());

			result.add(file);
		}

		FtpFile[] ftpFiles = new FtpFile[result.size()];
		result.toArray(ftpFiles);
		return ftpFiles;
	}

	/**
	 * Fetches a list of file names contained within a specified directory.
	 * 
	 */
	@Override
	public final String[] listNames(String dirPath, boolean listHidden)
			throws IOException, ServiceException {

		checkState(true);

		List files = listEntries(dirPath);

		List names = new ArrayList();

		for (int i = 0; i < files.size(); i++) {
			ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) files.get(i);
			String name = entry.getFilename();
			// With listHidden false, names such as ".profile" are skipped; "." and ".." are always
			// skipped.
			if (name.equals(".") || name.equals("..") || (!listHidden && name.startsWith("."))) {
				continue;
			}
			names.add(name);
		}

		String[] fileNames = new String[names.size()];
		names.toArray(fileNames);
		return fileNames;
	}

	/**
	 * Lists the raw entries of a remote directory.
	 */
	@SuppressWarnings("unchecked")
	private List listEntries(String dirPath) throws IOException,
			ServiceException {
		logMessage("List " + dirPath, true);

		List entries = new ArrayList();

		try {
			Vector vector = new Vector();
			// LsEntryCollector is handed the channel and fills the vector as JSch delivers
			// entries.
			sftpChannel.ls(dirPath, new LsEntryCollector(sftpChannel, vector));
			// Copied into a new list, so callers get an ArrayList rather than the Vector.
			entries.addAll(vector);
			logMessage("Succeeded", false);
		} catch (SftpException e) {
			handleError(e);
		}

		return entries;
	}

	/**
	 * Deletes a specified file from the remote server.
	 * 
	 */
	@Override
	public final void delete(String filePath) throws IOException,
			ServiceException {

		checkState(true);

		try {
			logMessage("DELETE " + filePath, true);
			sftpChannel.rm(filePath);
			logMessage("Succeeded", false);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Renames the specified file on the remote server.
	 * 
	 */
	@Override
	public final void rename(String fromName, String toName)
			throws IOException, ServiceException {

		checkState(true);

		try {
			logMessage("RENAME " + fromName + " to " + toName, true);
			sftpChannel.rename(fromName, toName);
			logMessage("Succeeded", false);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Removes a specified directory from the remote server.
	 * 
	 */
	@Override
	public final void rmdir(String path) throws IOException, ServiceException {

		checkState(true);

		try {
			logMessage("RMDIR " + path, true);
			sftpChannel.rmdir(path);
			logMessage("Succeeded", false);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Creates a directory on the remote server.
	 * 
	 */
	@Override
	public final void mkdir(String targetDir, CreateOptions options)
			throws IOException, ServiceException {

		checkState(true);

		try {
			logMessage("MKDIR " + targetDir, true);
			// If the chmod that follows fails, the new directory stays in place and the error is
			// still raised.
			sftpChannel.mkdir(targetDir);
			if (options != null && options.permission instanceof UnixPermissions) {
				// the folder's mode, set after it is made
				final UnixPermissions permission = (UnixPermissions) options.permission;
				logMessage("CHMOD " + permission.toOctalString() + " " + targetDir, true);
				// The mode is set only when the options carry UnixPermissions; other permission
				// types are ignored.
				sftpChannel.chmod(permission.getMode(), targetDir);
			}
			logMessage("Succeeded", false);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Changes the current working directory to the specified one.
	 * 
	 */
	@Override
	public final void changeDirectory(String path) throws IOException,
			ServiceException {

		checkState(true);

		try {
			logMessage("CD " + path, true);
			// Changes the channel's working directory, which later relative paths on the same
			// channel resolve against.
			sftpChannel.cd(path);
			logMessage("Succeeded", false);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Fetches the current working directory from the remote server.
	 * 
	 */
	@Override
	public final String printWorkingDirectory() throws IOException,
			ServiceException {

		checkState(true);

		String directory = null;

		try {
			logMessage("PWD", true);
			directory = sftpChannel.pwd();
			logMessage(directory, false);
		} catch (final Exception e) {
			handleError(e);
		}
		return directory;
	}

	/**
	 * Disconnects from the server.
	 * 
	 */
	@Override
	public final void disconnect() throws IOException, ServiceException {
		// Throws ServiceException when called while not connected, so calling it twice fails.
		// Disconnecting the session also closes its channels.
		checkState(true);
		session.disconnect();
		session = null;
	}

	/**
	 * Ensures that the control connection is active/alive.
	 * 
	 */
	@Override
	public final void ping() throws IOException, ServiceException {
		checkState(true);
		try {
			// A pwd round trip shows whether the channel still answers.
			sftpChannel.pwd();
		} catch (final Exception e) {
			handleError(e);
		}
	}

	/**
	 * Defines the listener that will receive information about the commands
	 * being executed.
	 * 
	 */
	@Override
	public final void setListener(StepListener listener) {
		this.listener = listener;
	}

	/**
	 * Closes the client connection
	 * 
	 */
	@Override
	public final void close() throws IOException, ServiceException {
		// Cancels first so a running transfer stops, then disconnects; disconnect throws if no
		// session is open.
		cancelTransfer();
		disconnect();
	}

	/**
	 * Executes a command on the remote server.
	 * 
	 */
	@Override
	public final String exec(String command) throws ServiceException,
			IOException {

		checkState(true);

		Channel channel = null;
		BufferedReader inReader = null, errReader = null;

		try {
			String line = null;

			channel = session.openChannel("exec");

			// The command gets no standard input.
			channel.setInputStream(null);
			// Both stream getters are called before channel.connect so the output is captured from
			// the start.
			InputStream inStream = new WrappedInputStream(channel.getInputStream());
			InputStream errStream = new WrappedInputStream(((ChannelExec) channel).getErrStream());

			inReader = new BufferedReader(new InputStreamReader(inStream));
			errReader = new BufferedReader(new InputStreamReader(errStream));

			if (listener != null) {
				listener.notifyInfo(command);
			}

			((ChannelExec) channel).setCommand(command);

			channel.connect(0);

			// Standard output is read to its end before standard error is read; stdout lines go to
			// notifyError and stderr lines to notifyWarning.
			while ((line = inReader.readLine()) != null) {
				if (listener != null) {
					listener.notifyError(line);
				}
			}

			while ((line = errReader.readLine()) != null) {
				if (listener != null) {
					listener.notifyWarning(line);
				}
			}

			if (listener != null) {
				listener.notifyDebug("Finished execute command: " + command);
			}

			// Returns the fixed text "Succeeded" once both streams end; the finally block still
			// closes the channel and readers.
			return "Succeeded";
		} catch (Exception e) {
			handleError(e);
		} finally {
			if (channel != null) {
				channel.disconnect();
			}

			if (inReader != null) {
				try {
					inReader.close();
				} catch (Exception e) {
				}
			}

			if (errReader != null) {
				try {
					errReader.close();
				} catch (Exception e) {
				}
			}
		}
		// Never reached, because the try returns and handleError throws.
		return null;
	}

	/**
	 * Copies a file from this client to another
	 * 
	 */
	@Override
	public final void copy(String sourcePath, CopyTarget targetClient,
			String targetPath, boolean move, long chunkSize,
			Permission fileAttributes) throws IOException, ServiceException {

		// Only another SftpClient is accepted; a null target fails the instanceof test as well.
		if (targetClient == null || !(targetClient instanceof SftpClient)) {
			throw new ServiceException("Operation not supported.");

		}

		// command = scp -p -- 'sourceFile' 'targetUser@targetHost:targetFile'

		logMessage("COPY " + sourcePath + " to " + targetPath, true);

		Channel channel = null;
		BufferedReader inReader = null, errReader = null;

		final Site targetInfo = targetClient.getConnectionInfo();
		// For source /a/b.txt, user u, host h and target /c, this builds: scp -p -- '/a/b.txt'
		// 'u@h:/c'; -p keeps times and modes, and -- ends option parsing.
		String command = "scp -p -- " + shellQuote(sourcePath) + " "
				+ shellQuote(targetInfo.getUsername() + "@" + targetInfo.getHostname()
				+ ":" + targetPath);

		try {
			channel = session.openChannel("exec");

			// The target site's password text is fed to the remote command as its standard input.
			channel.setInputStream(new StringInputStream(targetInfo
				.getPasswordText()));
			InputStream inStream = new WrappedInputStream(channel.getInputStream());
			InputStream errStream = new WrappedInputStream(((ChannelExec) channel).getErrStream());

			inReader = new BufferedReader(new InputStreamReader(inStream));
			errReader = new BufferedReader(new InputStreamReader(errStream));

			logMessage(command, true);

			((ChannelExec) channel).setCommand(command);

			// Runs scp on this client's server; its stdout lines are logged as results and its
			// stderr lines as errors.
			channel.connect(0);

			String line = null;
			while ((line = inReader.readLine()) != null) {
				logMessage(line, false);
			}

			while ((line = errReader.readLine()) != null) {
				logError(line);
			}

		} catch (Exception e) {
			handleError(e);
		} finally {
			if (channel != null) {
				channel.disconnect();
			}

			if (inReader != null) {
				try {
					inReader.close();
				} catch (Exception e) {
				}
			}

			if (errReader != null) {
				try {
					errReader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Quotes a value as a single argument for a POSIX shell.
	 */
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and writes each inner quote as '\'' so the shell sees
		// one argument; it's becomes 'it'\''s', and a null value becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Tells if a continuation of an interrupted file transfer has been
	 * requested.
	 * 
	 */
	@Override
	public final boolean isResume() {
		return this.resume;
	}

	/**
	 * Resets to false the "resume" property (which tells if a continuation of
	 * an interrupted file transfer has been requested).
	 */
	@Override
	public final void resetResume() {

		this.resume = false;
	}

	/**
	 * Tells if the client is connected to the remote server.
	 * 
	 */
	@Override
	public final boolean isConnected() {

		return session != null ? true : false;
	}

	/**
	 * Performs the required steps to terminate the connection with the remote
	 * server.
	 * 
	 */
	@Override
	public final void shutdown() throws IOException, ServiceException {

		// Same as disconnect, including the error when not connected.
		disconnect();
	}

	/**
	 * Gets a list of the roots in the filesystem.
	 * 
	 */
	@Override
	public final String[] getRoots() throws IOException, ServiceException {
		// not supported in this implementation
		return null;
	}

	/**
	 * Sets the modification timestamp of a file.
	 * 
	 */
	@Override
	public final void setModificationTime(String file, Date time)
			throws IOException, ServiceException {

		checkState(true);

		try {
			logMessage("MTIME " + file, true);
			// SFTP takes whole seconds as an int, so milliseconds are divided and truncated, e.g.
			// 1500 ms becomes 1.
			sftpChannel.setMtime(file, (int) (time.getTime() / 1000L));
			logMessage("Succeeded", false);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Performs chmod operation on the SFTP server.
	 * 
	 */
	@Override
	public final void chmod(String file, Permission permissions)
			throws IOException, ServiceException {

		checkState(true);

		try {
			// A permission that isn't UnixPermissions fails this cast and goes to the general
			// catch.
			final UnixPermissions permission = (UnixPermissions) permissions;
			logMessage("CHMOD " + permission.toOctalString() + " " + file,
				true);
			sftpChannel.chmod(permission.getMode(), file);
			logMessage("Succeeded", false);
		} catch (NumberFormatException e) {
			// Number parsing errors from the octal conversion are reported with an example of the
			// expected format.
			handleError(new ServiceException(
				"Permission must be digit octal number e.g. 0022", e));
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Gets the file attributes.
	 * 
	 */
	@Override
	public final Permission getFileAttributes(String file) throws IOException,
			ServiceException {

		checkState(true);

		UnixPermissions permissions = null;

		try {
			logMessage("STAT " + file, true);
			// The permission object is built from the ls-style string of the remote stat.
			permissions = new UnixPermissions(sftpChannel.stat(file).getPermissionsString());
			logMessage("Succeeded", false);
		} catch (final Exception e) {
			handleError(e);
		}
		return permissions;
	}

	/**
	 * Verifies if the client is not connected
	 * 
	 */
	@Override
	public final void verifyNotConnected(String host) throws ServiceException {
		// The host argument is not used; only the connection state is checked.
		checkState(false);
	}

	/**
	 * Commands are logged with true and go to notifyInfo; results are logged with false and go to
	 * notifyError.
	 */
	private void logMessage(String message, boolean appendNewLine) {
		log.info(message);
		if (listener != null) {
			if (appendNewLine) {
				listener.notifyInfo(message);
			} else {
				listener.notifyError(message);
			}
		}
	}

	/**
	 * Warnings go to the log at warn level and to the listener as warnings.
	 */
	private void logError(String message) {
		log.warn(message);
		if (listener != null) {
			listener.notifyWarning(message);
		}

	}

	/**
	 * The set of characters used to separate lines in text files.
	 * 
	 */
	@Override
	public final void setLineSeparator(String s) {
		// Only ASCII downloads use this, as the bytes searched for in the remote stream.
		this.lineSeparator = s;
	}

	/**
	 * SFTP User Info class
	 * 
	 * 
	 */
	public final class SftpUserInfo implements UIKeyboardInteractive,
			UserInfo {
		/**
		 * Starts as the site password, which connect also uses as the key passphrase;
		 * promptPassphrase can replace it.
		 */
		private String passphrase;

		/**
		 * Starts as the site password text; promptPassword can replace it with what the user
		 * types.
		 */
		private String password;

		/**
		 * Lets only the first single-prompt keyboard-interactive round be answered automatically.
		 */
		private int promptCount = 0;

		/**
		 * Kept for the object's lifetime, so a second prompt dialog shows the text typed the first
		 * time.
		 */
		private final JTextField passphraseField = new JPasswordField(20);
		private final JTextField passwordField = new JPasswordField(20);
		/**
		 * Shared constraints that promptKeyboardInteractive changes in place while laying out each
		 * panel.
		 */
		private GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
		private Container panel;

		/**
		 * Creates a new SftpUserInfo instance.
		 * 
		 */
		public SftpUserInfo(Site loginInfo) {
			passphrase = loginInfo.getPassword();
			password = loginInfo.getPasswordText();
		}

		/**
		 * Gets the passphrase
		 * 
		 */
		@Override
		public final String getPassphrase() {

			return passphrase;
		}

		/**
		 * Shows a warning and asks the user for a yes/no answer
		 * 
		 */
		@Override
		public final boolean promptYesNo(String prompt) {

			final Object[] options = {Translations.getMessage("Yes"), Translations.getMessage("No")};
			// Yes is option index 0, which equals YES_OPTION; No or closing the dialog returns
			// false.
			final int answer = JOptionPane.showOptionDialog(null, prompt,
					"Warning", JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			if (answer == JOptionPane.YES_OPTION) {
				return true;
			}

			return false;
		}

		/**
		 * Gets the password
		 * 
		 */
		@Override
		public final String getPassword() {

			return password;
		}

		/**
		 * Asks the user for the password unless one is already known
		 * 
		 */
		@Override
		public final boolean promptPassword(String prompt) {

			// A stored non-blank password is accepted without a dialog, and JSch then reads it
			// through getPassword.
			if (!ArgValues.isBlank(password)) {
				return true;
			}

			final Object[] options = {passwordField};
			final int answer = JOptionPane.showConfirmDialog(null, options,
					prompt, JOptionPane.OK_CANCEL_OPTION);
			if (answer == JOptionPane.OK_OPTION) {
				password = passwordField.getText();
				return true;
			}

			return false;
		}

		/**
		 * Asks the user for the passphrase unless one is already known
		 * 
		 */
		@Override
		public final boolean promptPassphrase(String prompt) {

			// Same rule as promptPassword: a known passphrase skips the dialog.
			if (!ArgValues.isBlank(passphrase)) {
				return true;
			}

			final Object[] options = {passphraseField};
			final int answer = JOptionPane.showConfirmDialog(null, options,
					prompt, JOptionPane.OK_CANCEL_OPTION);
			if (answer == JOptionPane.OK_OPTION) {
				passphrase = passphraseField.getText();
				return true;
			}

			return false;
		}

		/**
		 * Passes an informational message to the listener
		 * 
		 */
		@Override
		public final void showMessage(String message) {

			if (listener != null) {
				listener.notifyDebug(message);
			}
		}

		/**
		 * SSH Keyboard interactive.
		 * 
		 */
		@Override
		public final String[] promptKeyboardInteractive(String destination,
				String name, String instruction, String[] prompt, boolean[] echo) {
			// On the first round with exactly one prompt, a stored password is sent as the answer.
			// The counter goes up even with no password, so every later round shows the dialog.
			if (promptCount == 0 && prompt.length == 1) {
				// we might be trying as a password, check if we have the
				// password
				promptCount++;
				if (!ArgValues.isBlank(password)) {
					String[] response = new String[prompt.length];
					response[0] = password;
					return response;
				}
			}

			// Builds an instruction row spanning the panel, then one label and one field per
			// prompt.
			panel = new JPanel();
			panel.setLayout(new GridBagLayout());

			gbc.weightx = 1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.gridx = 0;
			panel.add(new JLabel(instruction), gbc);
			gbc.gridy++;

			gbc.gridwidth = GridBagConstraints.RELATIVE;

			JTextField[] texts = new JTextField[prompt.length];
			for (int i = 0; i < prompt.length; i++) {
				gbc.fill = GridBagConstraints.NONE;
				gbc.gridx = 0;
				gbc.weightx = 1;
				panel.add(new JLabel(prompt[i]), gbc);

				gbc.gridx = 1;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weighty = 1;
				// Prompts that the server marks not to echo get a masked password field.
				if (echo[i]) {
					texts[i] = new JTextField(20);
				} else {
					texts[i] = new JPasswordField(20);
				}
				panel.add(texts[i], gbc);
				gbc.gridy++;
			}

			if (JOptionPane.showConfirmDialog(null, panel, destination + ": "
					+ name, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
				String[] response = new String[prompt.length];
				for (int i = 0; i < prompt.length; i++) {
					response[i] = texts[i].getText();
				}
				return response;
			} else {
				// A null answer tells JSch the user cancelled keyboard-interactive login.
				return null; // cancel
			}
		}
	}

}
