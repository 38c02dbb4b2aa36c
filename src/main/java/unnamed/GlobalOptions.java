/*
 * Keeps all program-wide settings in one shared instance, stores them as a properties file in the
 * config folder, and manages the licence text, which lives in its own file beside it. loadOptions
 * fills the instance from disk through readFrom and validates the licence with LicenseInfo;
 * saveOptions writes both files back through writeTo. The get helpers fall back to the field's
 * current value when a key is missing or cannot be parsed. register and releaseLicense send HTTP
 * GET requests through requestLicenseServer, which routes them through the default proxy entry. A
 * file lock in the config folder lets only one running process hold that folder at a time.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The program's options, one instance, saved as a properties file in the
 * config folder ({@link #OPTIONS_FILE}); the licence text is kept beside it in
 * {@link AppPaths#LICENSE_FILE}.
 * <p>
 * Registration and release talk to the licence server at
 * {@link #getLicenseServerUrl()}, which the system property
 * {@link #LICENSE_SERVER_PROPERTY} can point elsewhere (e.g. a local stand-in).
 */
public class GlobalOptions
{
	private static Log log = LogFactory.getLog(GlobalOptions.class);

	/**
	 * File name inside AppPaths.getConfigDir(); loadOptions treats its absence as a first run.
	 */
	public static final String OPTIONS_FILE = "options.prop";
	/**
	 * checkNoExistingInstance holds an exclusive lock on this file for the life of the process.
	 */
	public static final String INSTANCE_LOCK_FILE = "instance.lock";

	/** System property with the base URL of the licence server (default: the home page). */
	public static final String LICENSE_SERVER_PROPERTY = "dalrinex.licenseServer";
	/**
	 * Appended to getLicenseServerUrl(); both pages get the query parameters ver and code.
	 */
	public static final String REGISTER_PAGE = "register.php";
	public static final String RELEASE_PAGE = "release.php";

	/**
	 * Sent as ver with every licence request, and stored in licenseVersion after a registration
	 * succeeds.
	 */
	private static final String PRODUCT_VERSION = "1.99.4";
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout, so a request can wait
	 * up to 30 seconds in each phase.
	 */
	private static final int LICENSE_SERVER_TIMEOUT = 30000;
	/**
	 * 65536 bytes; requestLicenseServer gives up and returns null as soon as the reply body grows
	 * past this.
	 */
	private static final int MAX_REPLY_LENGTH = 64 * 1024;

	/** Name of the proxy entry that means a direct connection. */
	public static final String NO_PROXY_NAME = "None";

	/**
	 * getThreadColor cycles through these by index modulo 8, so thread 9 gets the same entry as
	 * thread 1.
	 */
	private static final Color[] THREAD_COLORS = {
		new Color(0xC6DBFF), new Color(0xC8F0C8), new Color(0xFFE0B8), new Color(0xE2CCFF),
		new Color(0xFFF5B0), new Color(0xC0F0F0), new Color(0xFFC8DC), new Color(0xDCDCDC)
	};

	/**
	 * Created lazily by getInstance. resetInstance replaces it, so callers that kept the old
	 * reference go on reading the old options.
	 */
	private static GlobalOptions instance = null;
	/**
	 * These hold the open channel and its lock while the process runs. Both are null before
	 * checkNoExistingInstance succeeds and after releaseInstanceLock.
	 */
	private static FileChannel instanceChannel = null;
	private static FileLock instanceLock = null;

	// ---- product and licence
	/** Product key: cipher key of saved passwords and default master/keystore password (not saved). */
	public String productName = AppPaths.DALRINEX_CONFIG_FORMAL_NAME;
	/** The user chose the free version on first start. */
	public boolean liteVersion = false;
	/** Licence text installed (saved in the licence file). */
	public String licenseCode = "";
	/**
	 * Set to PRODUCT_VERSION by register, cleared by releaseLicense, and saved with the options.
	 */
	public String licenseVersion = "";
	/**
	 * Stored in the options file as a decimal long; unreadable text falls back to the current
	 * value.
	 */
	public long lastEvalRequestTime = 0L;
	/** Version for which the upgrade prompt is hidden. */
	public String hidePromptVersion = "";
	/** No options were saved before this start (not saved). */
	public boolean firstRun = true;

	// ---- main window
	public boolean viewQuickConnectBar = true;
	public boolean viewCommandLine = false;
	public boolean viewMessagePanel = true;
	public boolean viewQueuePanel = true;
	/** 3: queue below the file panels, otherwise above. */
	public int viewQueuePanelVPos = 3;
	/** Side of the thread tabs in the queue panel (SwingConstants.LEFT or RIGHT). */
	public int queueTabPosition = SwingConstants.RIGHT;
	/**
	 * A SwingConstants value, saved as its int code.
	 */
	public int tabPlacement = SwingConstants.TOP;
	/** Tab title: 0 folder name, 1 site name. */
	public int tabTitleContent = 0;
	public boolean showLeftPane = true;
	public boolean showMenuBar = true;
	public boolean loadTabs = true;
	public boolean largeIcons = false;
	public boolean fileSystemIcon = true;
	/** Show the tool bar of the file panels. */
	public boolean showFileToolBar = true;
	/** Show the thread tabs beside the queue. */
	public boolean showThreadTabs = true;
	public boolean queueRestoreDialog = true;
	public boolean queueShowCrashed = true;

	// ---- fonts and colours (RGB)
	public String tablesFontName = "Dialog";
	public int tablesFontSize = 12;
	public String logFontName = "Monospaced";
	public int logFontSize = 12;
	public int tableBackgroundColor = 0xFFFFFF;
	public int tableZebraBackgroundColor = 0xEEF3FA;
	public int tableLinkArchiveColor = 0x0000C0;
	public int logBackgroundColor = 0xFFFFFF;
	public int logCommandColor = 0x0000C0;
	public int logLeftReplyColor = 0x006400;
	public int logRightReplyColor = 0x800080;
	public int logInfoColor = 0x000000;
	public int logErrorColor = 0xCC0000;
	/** Colour of odd table rows, made from tableZebraBackgroundColor (not saved). */
	public Color spareColor = null;
	/**
	 * getDateFormat joins this pattern with timePattern by a space, giving "yyyy/MM/dd HH:mm:ss"
	 * with the defaults.
	 */
	public String datePattern = "yyyy/MM/dd";
	public String timePattern = "HH:mm:ss";

	// ---- browsing
	/** Double click on a local file: 0 transfer, 1 download, 3 open. */
	public int doubleClickLocal = 0;
	/** Double click on a remote file: 1 transfer. */
	public int doubleClickRemote = 1;
	public boolean doubleClickTarSupport = true;
	public boolean showLocalHiddenFiles = false;
	public boolean showRemoteHiddenFiles = true;
	/** After a drop: 1 start the queue. */
	public int behaviorDragPane = 1;
	public String viewEncoding = "UTF-8";
	public String editorCommand = "";
	public String editorArguments = "";
	/**
	 * These four are reached only through getters; they are saved as plain strings.
	 */
	private String shellCommand = "";
	private String shellArguments = "";
	/**
	 * An empty string means unset; the getters return null for it.
	 */
	private String defaultDownloadPath = "";
	private String tempFileFolder = "";
	/**
	 * setHistoryNumber keeps this between 10 and 200, both when the user sets it and when it is
	 * loaded.
	 */
	private int historyNumber = 50;

	// ---- transfers
	public int concurrentConnections = 2;
	/** [queue type][conflict type] index into AppResources.FILE_EXIST_STRINGS; 0 default. */
	public int[][] fileExistsOptions = new int[3][4];
	public int fileExistsMetadata = 0;
	public boolean autoRefreshDir = true;
	public boolean soundEnabled = false;
	public boolean triggerEnabled = false;
	/** {name, value}: completion sound, command to run, its folder. */
	public String[][] soundSettings = { { "sound", "" }, { "command", "" }, { "directory", "" } };
	public boolean transferToBundle = false;
	public boolean enableMultiDownload = true;
	/**
	 * 16L << 20 is 16,777,216 bytes, that is 16 MiB per part; it is saved as a long.
	 */
	private long multiDownloadPartSize = 16L << 20;
	public boolean obeyGlacierRate = false;
	/** Glacier retrieval limit in MB per hour. */
	public int glacierRetrievalRate = 1024;
	/**
	 * Read back through getConnectRetryDelay, in seconds; connectRetryCount below is read through
	 * getConnectRetryCount.
	 */
	private int connectRetryDelay = 10;
	private int connectRetryCount = 3;

	// ---- site defaults
	public boolean antiIdleSend = false;
	public String commandEncoding = "UTF-8";
	public int connectionMode = 0;
	public int maxLoginsPerSite = 0;
	public int downloadCaseConversion = 0;
	public int transferMode = 0;
	/**
	 * Saved as an int; readFrom casts it back to short, so an edited value outside the short range
	 * wraps (70000 becomes 4464).
	 */
	public short permissionInheritance = 0;

	// ---- proxies
	/** Proxy servers; the first is the direct connection "None". */
	public List<ProxyEntry> proxyEntries = new ArrayList<ProxyEntry>();
	/**
	 * setDefaultProxyName maps null or empty to NO_PROXY_NAME, but readFrom assigns the saved text
	 * directly. A name with no matching entry makes requestLicenseServer use the system proxy
	 * settings.
	 */
	private String defaultProxyName = NO_PROXY_NAME;

	// ---- security
	/** Use the custom client certificate store at getCertStoreFolder(). */
	public boolean certStoreLocation = false;
	private String certStoreFolder = "";
	/**
	 * Saved encrypted; getKeyStorePassword uses it only when the custom store is selected and the
	 * password is not empty.
	 */
	private String keyStorePassword = "";
	/** Server certificates: 2 also verifies the host name. */
	private int verifyServerCerts = 1;
	/**
	 * Static and created lazily under the class lock, so it is shared by every GlobalOptions
	 * instance and is not replaced by resetInstance.
	 */
	private static SslInterface sslInterface = null;
	public boolean sslTlsProtocolsEnabled = false;
	/**
	 * Saved as one comma-joined string, so an item that itself contains a comma comes back split
	 * into two items after a save and load.
	 */
	public List<String> sslTlsProtocols = new ArrayList<String>();
	public boolean sslTlsEnabled = false;
	public List<String> sslTlsCiphers = new ArrayList<String>();
	public boolean sshEnabled = false;
	public List<String> sshCiphers = new ArrayList<String>();
	/** The SSH ciphers the SFTP client offers. */
	public List<String> defaultSshCiphers = Arrays.asList(
		"aes128-ctr", "aes192-ctr", "aes256-ctr", "aes128-gcm@openssh.com", "aes256-gcm@openssh.com",
		"chacha20-poly1305@openssh.com", "aes128-cbc", "aes192-cbc", "aes256-cbc", "3des-ctr", "3des-cbc",
		"blowfish-cbc");

	// ---- ident server
	public boolean identServerEnabled = false;
	/**
	 * 113 is the standard ident port.
	 */
	public int identServerPort = 113;
	public String identServerUserId = "";
	public String identServerSystem = "UNIX";

	/** SMTP settings of the e-mail notification */
	public EmailSettings mailSettings = new EmailSettings();

	/**
	 * Seeds the list with the direct-connection entry of type 1, which toNetProxy maps to
	 * Proxy.NO_PROXY. readFrom replaces the whole list when proxy.count is above zero, so that
	 * entry remains only if it was saved.
	 */
	public GlobalOptions()
	{
		ProxyEntry none = new ProxyEntry();
		none.setName(NO_PROXY_NAME);
		none.setType(1);
		proxyEntries.add(none);
	}

	/**
	 * Shares the class monitor with the other static synchronized methods. On first use it only
	 * creates defaults; loadOptions must run to fill the instance from disk.
	 */
	public static synchronized GlobalOptions getInstance()
	{
		if (instance == null)
		{
			instance = new GlobalOptions();
		}
		return instance;
	}

	/**
	 * Back to the default options (nothing is read or written).
	 */
	public static synchronized void resetInstance()
	{
		// Touches only the options object. LicenseInfo, the instance lock and the shared SSL layer
		// keep their state.
		instance = new GlobalOptions();
	}

	/**
	 * Reads the saved options into the instance and installs the saved licence
	 * if it is valid.
	 */
	public static synchronized void loadOptions()
	{
		// Loads into the existing instance, so any field without a key in the file keeps its
		// current value.
		GlobalOptions options = getInstance();
		File file = getOptionsFile();
		// firstRun is true exactly when no options file exists; in that case no properties are
		// read.
		options.firstRun = !file.exists();
		if (!options.firstRun)
		{
			Properties props = new Properties();
			InputStream in = null;
			try
			{
				in = new FileInputStream(file);
				// Properties.load reads the whole file before readFrom runs, so a read error
				// leaves every field unchanged.
				props.load(in);
				options.readFrom(props);
			}
			catch (IOException e)
			{
				log.error("Failed to load options from " + file, e);
			}
			finally
			{
				// Runs after both a successful and a failed load, closing the stream.
				IoUtils.closeQuietly(in);
			}
		}

		// The licence is read separately from the options and trimmed. A missing file leaves
		// licenseCode as it was, which is "" on a fresh instance.
		File licenseFile = new File(AppPaths.getConfigDir(), AppPaths.LICENSE_FILE);
		if (licenseFile.exists())
		{
			try
			{
				options.licenseCode = new String(Files.readAllBytes(licenseFile.toPath()), StandardCharsets.UTF_8).trim();
			}
			catch (IOException e)
			{
				log.error("Failed to read the license file " + licenseFile, e);
			}
		}
		// LicenseInfo.load also runs for an empty code. The warning is logged only when non-empty
		// text fails to validate.
		if (!LicenseInfo.getInstance().load(options.licenseCode) && options.licenseCode.length() > 0)
		{
			log.warn("The installed license is not valid");
		}
	}

	/**
	 * Writes the options and the licence text to the config folder.
	 */
	public synchronized void saveOptions()
	{
		// The options are written first and the licence after. An error in one step is logged and
		// does not stop the other.
		File file = getOptionsFile();
		Properties props = new Properties();
		writeTo(props);
		try
		{
			new ConfigProperties(props).storeTo(file, AppPaths.PROD_CONFIG_FORMAL_NAME + " options");
		}
		catch (IOException e)
		{
			log.error("Failed to save options to " + file, e);
		}

		File licenseFile = new File(AppPaths.getConfigDir(), AppPaths.LICENSE_FILE);
		try
		{
			// With no licence the file is deleted, so the next loadOptions finds none; otherwise
			// licenseCode is written as UTF-8.
			if (getLicenseKey().length() == 0)
				Files.deleteIfExists(licenseFile.toPath());
			else
				Files.write(licenseFile.toPath(), licenseCode.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			log.error("Failed to save the license file " + licenseFile, e);
		}
	}

	/**
	 * Returns only the path; the file may not exist yet.
	 */
	public static File getOptionsFile()
	{
		return new File(AppPaths.getConfigDir(), OPTIONS_FILE);
	}

	/**
	 * Locks the config folder for this process; false when another running
	 * instance holds it.
	 */
	public static synchronized boolean checkNoExistingInstance()
	{
		// If this process already holds a valid lock, it reports success without locking again.
		if (instanceLock != null && instanceLock.isValid())
			return true;
		File file = new File(AppPaths.getConfigDir(), INSTANCE_LOCK_FILE);
		FileChannel channel = null;
		try
		{
			// Mode "rw" creates the lock file when it is missing.
			channel = new RandomAccessFile(file, "rw").getChannel();
			// tryLock returns null when another process holds the lock; the channel is then closed
			// and a running instance is reported.
			FileLock lock = channel.tryLock();
			if (lock == null)
			{
				channel.close();
				return false;
			}
			// The channel is kept open because closing it would also release the lock.
			instanceChannel = channel;
			instanceLock = lock;
			return true;
		}
		catch (OverlappingFileLockException e)
		{
			IoUtils.closeQuietly(channel);
			return false;
		}
		catch (IOException e)
		{
			// no lock to be had (e.g. read-only folder): do not block the start
			log.warn("Cannot lock " + file + ": " + e.getMessage());
			IoUtils.closeQuietly(channel);
			return true;
		}
	}

	/**
	 * Releases the config folder lock taken by {@link #checkNoExistingInstance()}
	 * (on exit), so another instance may start.
	 */
	public static synchronized void releaseInstanceLock()
	{
		try
		{
			// The lock is released only while still valid. The fields are cleared and the channel
			// is closed even if release failed; closing the channel also drops the lock.
			if (instanceLock != null && instanceLock.isValid())
				instanceLock.release();
		}
		catch (IOException e)
		{
			log.warn("Cannot release the instance lock: " + e.getMessage());
		}
		instanceLock = null;
		IoUtils.closeQuietly(instanceChannel);
		instanceChannel = null;
	}

	// ---- licence

	/**
	 * The installed licence text, "" when there is none.
	 */
	public String getLicenseKey()
	{
		// Maps a null licenseCode to "", so callers can test length() directly.
		return licenseCode == null ? "" : licenseCode;
	}

	/**
	 * Sends the registration code to the licence server and installs the
	 * licence it answers with. A refusal, an unreachable server or a licence
	 * that does not validate leave the product unregistered.
	 */
	public boolean register(String code)
	{
		// Null or blank input sends no request and returns false.
		String text = code == null ? "" : code.trim();
		if (text.length() == 0)
			return false;

		String reply;
		try
		{
			// Both values are URL-encoded as UTF-8; for example, the code "AB 12" is sent as
			// "AB+12".
			reply = requestLicenseServer(REGISTER_PAGE, "ver=" + urlEncode(PRODUCT_VERSION) + "&code=" + urlEncode(text));
		}
		catch (IOException e)
		{
			log.warn("License server not reachable: " + e.getMessage());
			return false;
		}
		// A null reply covers a non-2xx status and a body over MAX_REPLY_LENGTH.
		if (reply == null || reply.trim().length() == 0)
			return false;

		String license = reply.trim();
		// After a failed load, the previous licenseCode is loaded again so LicenseInfo reflects
		// the licence that was already installed.
		if (!LicenseInfo.getInstance().load(license))
		{
			// keep whatever licence was in force before
			LicenseInfo.getInstance().load(licenseCode);
			return false;
		}
		// The fields change and both files are saved only after the reply validates.
		licenseCode = license;
		licenseVersion = PRODUCT_VERSION;
		saveOptions();
		return true;
	}

	/**
	 * Tells the licence server the licence is released and removes it here.
	 */
	public void releaseLicense()
	{
		// The server is told only when a licence is installed. The local removal below happens
		// whatever the server answers, and also when it cannot be reached.
		String license = getLicenseKey();
		if (license.length() > 0)
		{
			try
			{
				requestLicenseServer(RELEASE_PAGE, "ver=" + urlEncode(PRODUCT_VERSION) + "&code=" + urlEncode(license));
			}
			catch (IOException e)
			{
				log.warn("License server not reachable: " + e.getMessage());
			}
		}
		licenseCode = "";
		licenseVersion = "";
		// saveOptions then deletes the licence file, because getLicenseKey() is now empty.
		LicenseInfo.getInstance().clear();
		saveOptions();
	}

	/**
	 * Base URL of the licence and evaluation requests, ending with "/".
	 */
	public static String getLicenseServerUrl()
	{
		// The property is read on every call, so it can change while the program runs. A blank
		// value selects AppResources.HOME_PAGE, and a base without a trailing "/" gets one
		// appended.
		String url = System.getProperty(LICENSE_SERVER_PROPERTY);
		if (url == null || url.trim().length() == 0)
			url = AppResources.HOME_PAGE;
		url = url.trim();
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * GET page?query on the licence server; the body of a 2xx answer, else null.
	 */
	private static String requestLicenseServer(String page, String query) throws IOException
	{
		// The URL is the base, then the page, then "?" and the already-encoded query.
		URL url = new URL(getLicenseServerUrl() + page + "?" + query);
		GlobalOptions options = getInstance();
		// An unknown default name gives a null entry, so toNetProxy returns null and
		// openConnection() uses the JVM's own proxy settings.
		Proxy proxy = toNetProxy(options.findProxyEntry(options.getDefaultProxyName()));
		HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		connection.setConnectTimeout(LICENSE_SERVER_TIMEOUT);
		connection.setReadTimeout(LICENSE_SERVER_TIMEOUT);
		// Redirects are not followed, so a 3xx answer falls into the non-2xx branch and yields
		// null.
		connection.setInstanceFollowRedirects(false);
		try
		{
			// getResponseCode sends the request and waits for the status line.
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300)
			{
				log.info("License server answered " + status);
				return null;
			}
			InputStream in = connection.getInputStream();
			try
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				// Reads in 4 KiB chunks and checks the size after each write. A body of exactly
				// 65536 bytes is accepted; one more byte returns null.
				while ((read = in.read(buffer)) >= 0)
				{
					body.write(buffer, 0, read);
					if (body.size() > MAX_REPLY_LENGTH)
						return null;
				}
				return new String(body.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			// Runs on every exit path, including the null returns and thrown exceptions.
			connection.disconnect();
		}
	}

	/**
	 * The java.net proxy for a proxy entry: direct for "None", HTTP or SOCKS;
	 * null (system settings) for other types.
	 */
	public static Proxy toNetProxy(ProxyEntry entry)
	{
		if (entry == null)
			return null;
		// Type 1 is direct, 2 is HTTP, and 3 and 4 are both SOCKS. Any other type returns null. A
		// port outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException.
		switch (entry.getType())
		{
			case 1:
				return Proxy.NO_PROXY;
			case 2:
				return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(entry.getHost(), entry.getPort()));
			case 3:
			case 4:
				return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(entry.getHost(), entry.getPort()));
			default:
				return null;
		}
	}

	private static String urlEncode(String text)
	{
		try
		{
			// Every Java runtime must support UTF-8, so the checked exception is only wrapped
			// unchecked.
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---- getters

	/**
	 * Number of transfer threads; 1 without a licence.
	 */
	public int getConcurrentConnections()
	{
		// Without a registered licence the setting is ignored. When registered, values below 1
		// become 1, for example 0 gives 1.
		if (!LicenseInfo.getInstance().registered)
			return 1;
		return Math.max(1, concurrentConnections);
	}

	public int getFileExistsOption(int queueType, int conflictType)
	{
		// Indexes are not checked; parseMatrix keeps the 3 by 4 shape, so indexes outside it throw
		// ArrayIndexOutOfBoundsException.
		return fileExistsOptions[queueType][conflictType];
	}

	public Font getTablesFont()
	{
		return new Font(tablesFontName, Font.PLAIN, tablesFontSize);
	}

	public Font getLogFont()
	{
		return new Font(logFontName, Font.PLAIN, logFontSize);
	}

	public String getLogFontName()
	{
		return logFontName;
	}

	public int getLogFontSize()
	{
		return logFontSize;
	}

	public Color getTableBackgroundColor()
	{
		// Color(int) uses the low 24 bits as RGB and is fully opaque.
		return new Color(tableBackgroundColor);
	}

	public Color getTableLinkArchiveColor()
	{
		return new Color(tableLinkArchiveColor);
	}

	public Color getLogBackgroundColor()
	{
		return new Color(logBackgroundColor);
	}

	/**
	 * Colour that marks the work of a transfer thread.
	 */
	public Color getThreadColor(int threadIndex)
	{
		// A negative index means no thread and gets the plain table background.
		if (threadIndex < 0)
			return getTableBackgroundColor();
		return THREAD_COLORS[threadIndex % THREAD_COLORS.length];
	}

	/**
	 * Date and time format for lists.
	 */
	public DateFormat getDateFormat()
	{
		// A new instance on each call, because SimpleDateFormat is not thread-safe. An invalid
		// saved pattern throws IllegalArgumentException here.
		return new SimpleDateFormat(datePattern + " " + timePattern);
	}

	/**
	 * Date-only format for date fields.
	 */
	public DateFormat getDefaultDateFormat()
	{
		return new SimpleDateFormat(datePattern);
	}

	public int getHistoryNumber()
	{
		return historyNumber;
	}

	/**
	 * Number of transfer logs kept (10 to 200).
	 */
	public void setHistoryNumber(int number)
	{
		// For example, 5 becomes 10, 500 becomes 200, and 50 stays 50.
		historyNumber = Math.max(10, Math.min(200, number));
	}

	public String getEditorCommand()
	{
		return editorCommand;
	}

	public String getEditorArguments()
	{
		return editorArguments;
	}

	public String getShellCommand()
	{
		return shellCommand;
	}

	public String getShellArguments()
	{
		return shellArguments;
	}

	/**
	 * Folder for downloads, null if none is set.
	 */
	public String getDefaultDownloadPath()
	{
		return emptyToNull(defaultDownloadPath);
	}

	/**
	 * Folder for temporary files, null if none is set (see computeTempFolder()).
	 */
	public String getTempFileFolder()
	{
		return emptyToNull(tempFileFolder);
	}

	/**
	 * The system's folder for temporary files.
	 */
	public static String computeTempFolder()
	{
		// Ignores tempFileFolder; it is the fallback when getTempFileFolder() returns null.
		return AppPaths.getTmpDir().getAbsolutePath();
	}

	public long getMultiDownloadPartSize()
	{
		return multiDownloadPartSize;
	}

	/**
	 * Seconds to wait before reconnecting.
	 */
	public int getConnectRetryDelay()
	{
		return connectRetryDelay;
	}

	/**
	 * Attempts before a transfer fails.
	 */
	public int getConnectRetryCount()
	{
		return connectRetryCount;
	}

	public ProxyEntry findProxyEntry(String name)
	{
		// A null name gives null. Matching is exact and case-sensitive, and with duplicate names
		// the first entry in list order wins.
		if (name == null)
			return null;
		for (ProxyEntry entry : proxyEntries)
		{
			if (name.equals(entry.getName()))
				return entry;
		}
		return null;
	}

	public String getDefaultProxyName()
	{
		return defaultProxyName;
	}

	/**
	 * Chooses the proxy used by sites set to the global setting.
	 */
	public void setDefaultProxyName(String name)
	{
		// An empty or null name becomes "None", the direct connection.
		defaultProxyName = (name == null || name.length() == 0) ? NO_PROXY_NAME : name;
	}

	/**
	 * Folder of the custom client certificate store.
	 */
	public String getCertStoreFolder()
	{
		return certStoreFolder;
	}

	/**
	 * Password of the client certificate store: the custom store's, else the default.
	 */
	public String getKeyStorePassword()
	{
		// Otherwise falls back to productName, the same text that serves as the cipher key for
		// saved passwords.
		if (certStoreLocation && keyStorePassword.length() > 0)
			return keyStorePassword;
		return productName;
	}

	public int getVerifyServerCerts()
	{
		return verifyServerCerts;
	}

	/**
	 * The SSL/TLS layer of the FTPS connections (one for the program).
	 */
	public SslInterface getSslInterface()
	{
		// Locks the class monitor, the same one the static synchronized methods use, so only one
		// SSL layer is ever created.
		synchronized (GlobalOptions.class)
		{
			if (sslInterface == null)
				sslInterface = new TlsSocketFactory();
			return sslInterface;
		}
	}

	public String getIdentServerUserId()
	{
		// An empty id falls back to the system property user.name, or "user" when that is not set.
		if (identServerUserId == null || identServerUserId.length() == 0)
			return System.getProperty("user.name", "user");
		return identServerUserId;
	}

	public String getIdentServerSystem()
	{
		if (identServerSystem == null || identServerSystem.length() == 0)
			return "UNIX";
		return identServerSystem;
	}

	// ---- persistence

	private void writeTo(Properties p)
	{
		// licenseCode, productName, firstRun and spareColor are not written; the licence goes to
		// its own file in saveOptions.
		putBoolean(p, "liteVersion", liteVersion);
		p.setProperty("licenseVersion", licenseVersion);
		p.setProperty("lastEvalRequestTime", String.valueOf(lastEvalRequestTime));
		p.setProperty("hidePromptVersion", hidePromptVersion);

		putBoolean(p, "viewQuickConnectBar", viewQuickConnectBar);
		putBoolean(p, "viewCommandLine", viewCommandLine);
		putBoolean(p, "viewMessagePanel", viewMessagePanel);
		putBoolean(p, "viewQueuePanel", viewQueuePanel);
		putInt(p, "viewQueuePanelVPos", viewQueuePanelVPos);
		putInt(p, "queueTabPosition", queueTabPosition);
		putInt(p, "tabPlacement", tabPlacement);
		putInt(p, "tabTitleContent", tabTitleContent);
		putBoolean(p, "showLeftPane", showLeftPane);
		putBoolean(p, "showMenuBar", showMenuBar);
		putBoolean(p, "loadTabs", loadTabs);
		putBoolean(p, "largeIcons", largeIcons);
		putBoolean(p, "fileSystemIcon", fileSystemIcon);
		putBoolean(p, "showFileToolBar", showFileToolBar);
		putBoolean(p, "showThreadTabs", showThreadTabs);
		putBoolean(p, "queueRestoreDialog", queueRestoreDialog);
		putBoolean(p, "queueShowCrashed", queueShowCrashed);

		p.setProperty("tablesFontName", tablesFontName);
		putInt(p, "tablesFontSize", tablesFontSize);
		p.setProperty("logFontName", logFontName);
		putInt(p, "logFontSize", logFontSize);
		putColor(p, "tableBackgroundColor", tableBackgroundColor);
		putColor(p, "tableZebraBackgroundColor", tableZebraBackgroundColor);
		putColor(p, "tableLinkArchiveColor", tableLinkArchiveColor);
		putColor(p, "logBackgroundColor", logBackgroundColor);
		putColor(p, "logCommandColor", logCommandColor);
		putColor(p, "logLeftReplyColor", logLeftReplyColor);
		putColor(p, "logRightReplyColor", logRightReplyColor);
		putColor(p, "logInfoColor", logInfoColor);
		putColor(p, "logErrorColor", logErrorColor);
		p.setProperty("datePattern", datePattern);
		p.setProperty("timePattern", timePattern);

		putInt(p, "doubleClickLocal", doubleClickLocal);
		putInt(p, "doubleClickRemote", doubleClickRemote);
		putBoolean(p, "doubleClickTarSupport", doubleClickTarSupport);
		putBoolean(p, "showLocalHiddenFiles", showLocalHiddenFiles);
		putBoolean(p, "showRemoteHiddenFiles", showRemoteHiddenFiles);
		putInt(p, "behaviorDragPane", behaviorDragPane);
		p.setProperty("viewEncoding", viewEncoding);
		p.setProperty("editorCommand", editorCommand);
		p.setProperty("editorArguments", editorArguments);
		p.setProperty("shellCommand", shellCommand);
		p.setProperty("shellArguments", shellArguments);
		p.setProperty("defaultDownloadPath", defaultDownloadPath);
		p.setProperty("tempFileFolder", tempFileFolder);
		putInt(p, "historyNumber", historyNumber);

		putInt(p, "concurrentConnections", concurrentConnections);
		// With the default 3 by 4 zeros this writes "0,0,0,0;0,0,0,0;0,0,0,0".
		p.setProperty("fileExistsOptions", formatMatrix(fileExistsOptions));
		putInt(p, "fileExistsMetadata", fileExistsMetadata);
		putBoolean(p, "autoRefreshDir", autoRefreshDir);
		putBoolean(p, "soundEnabled", soundEnabled);
		putBoolean(p, "triggerEnabled", triggerEnabled);
		// The keys take their suffix from the first cell, for example "soundSettings.sound".
		for (int i = 0; i < soundSettings.length; i++)
		{
			p.setProperty("soundSettings." + soundSettings[i][0], soundSettings[i][1]);
		}
		putBoolean(p, "transferToBundle", transferToBundle);
		putBoolean(p, "enableMultiDownload", enableMultiDownload);
		p.setProperty("multiDownloadPartSize", String.valueOf(multiDownloadPartSize));
		putBoolean(p, "obeyGlacierRate", obeyGlacierRate);
		putInt(p, "glacierRetrievalRate", glacierRetrievalRate);
		putInt(p, "connectRetryDelay", connectRetryDelay);
		putInt(p, "connectRetryCount", connectRetryCount);

		putBoolean(p, "antiIdleSend", antiIdleSend);
		p.setProperty("commandEncoding", commandEncoding);
		putInt(p, "connectionMode", connectionMode);
		putInt(p, "maxLoginsPerSite", maxLoginsPerSite);
		putInt(p, "downloadCaseConversion", downloadCaseConversion);
		putInt(p, "transferMode", transferMode);
		putInt(p, "permissionInheritance", permissionInheritance);

		p.setProperty("defaultProxyName", defaultProxyName);
		// The count is written first, then keys proxy.0.name, proxy.0.type and so on; readFrom
		// walks the same indexes.
		putInt(p, "proxy.count", proxyEntries.size());
		for (int i = 0; i < proxyEntries.size(); i++)
		{
			ProxyEntry entry = proxyEntries.get(i);
			String key = "proxy." + i + ".";
			p.setProperty(key + "name", nullToEmpty(entry.getName()));
			putInt(p, key + "type", entry.getType());
			p.setProperty(key + "host", nullToEmpty(entry.getHost()));
			putInt(p, key + "port", entry.getPort());
			p.setProperty(key + "user", nullToEmpty(entry.getUser()));
			// Encrypted with productName as the key; an empty password is saved as "".
			p.setProperty(key + "password", encryptPassword(entry.getPassword()));
			p.setProperty(key + "domain", nullToEmpty(entry.getDomain()));
		}

		putBoolean(p, "certStoreLocation", certStoreLocation);
		p.setProperty("certStoreFolder", certStoreFolder);
		p.setProperty("keyStorePassword", encryptPassword(keyStorePassword));
		putInt(p, "verifyServerCerts", verifyServerCerts);
		putBoolean(p, "sslTlsProtocolsEnabled", sslTlsProtocolsEnabled);
		p.setProperty("sslTlsProtocols", formatList(sslTlsProtocols));
		putBoolean(p, "sslTlsEnabled", sslTlsEnabled);
		p.setProperty("sslTlsCiphers", formatList(sslTlsCiphers));
		putBoolean(p, "sshEnabled", sshEnabled);
		p.setProperty("sshCiphers", formatList(sshCiphers));

		putBoolean(p, "identServerEnabled", identServerEnabled);
		putInt(p, "identServerPort", identServerPort);
		p.setProperty("identServerUserId", identServerUserId);
		p.setProperty("identServerSystem", identServerSystem);

		p.setProperty("mail.from", nullToEmpty(mailSettings.from));
		p.setProperty("mail.to", nullToEmpty(mailSettings.to));
		p.setProperty("mail.subject", nullToEmpty(mailSettings.subject));
		p.setProperty("mail.host", nullToEmpty(mailSettings.host));
		putInt(p, "mail.port", mailSettings.port);
		putBoolean(p, "mail.tls", mailSettings.tls);
		putBoolean(p, "mail.starttls", mailSettings.starttls);
		putBoolean(p, "mail.auth", mailSettings.auth);
		p.setProperty("mail.username", nullToEmpty(mailSettings.username));
		p.setProperty("mail.password", encryptPassword(mailSettings.password));
	}

	private void readFrom(Properties p)
	{
		liteVersion = getBoolean(p, "liteVersion", liteVersion);
		licenseVersion = p.getProperty("licenseVersion", licenseVersion);
		lastEvalRequestTime = getLong(p, "lastEvalRequestTime", lastEvalRequestTime);
		hidePromptVersion = p.getProperty("hidePromptVersion", hidePromptVersion);

		viewQuickConnectBar = getBoolean(p, "viewQuickConnectBar", viewQuickConnectBar);
		viewCommandLine = getBoolean(p, "viewCommandLine", viewCommandLine);
		viewMessagePanel = getBoolean(p, "viewMessagePanel", viewMessagePanel);
		viewQueuePanel = getBoolean(p, "viewQueuePanel", viewQueuePanel);
		viewQueuePanelVPos = getInt(p, "viewQueuePanelVPos", viewQueuePanelVPos);
		queueTabPosition = getInt(p, "queueTabPosition", queueTabPosition);
		tabPlacement = getInt(p, "tabPlacement", tabPlacement);
		tabTitleContent = getInt(p, "tabTitleContent", tabTitleContent);
		showLeftPane = getBoolean(p, "showLeftPane", showLeftPane);
		showMenuBar = getBoolean(p, "showMenuBar", showMenuBar);
		loadTabs = getBoolean(p, "loadTabs", loadTabs);
		largeIcons = getBoolean(p, "largeIcons", largeIcons);
		fileSystemIcon = getBoolean(p, "fileSystemIcon", fileSystemIcon);
		showFileToolBar = getBoolean(p, "showFileToolBar", showFileToolBar);
		showThreadTabs = getBoolean(p, "showThreadTabs", showThreadTabs);
		queueRestoreDialog = getBoolean(p, "queueRestoreDialog", queueRestoreDialog);
		queueShowCrashed = getBoolean(p, "queueShowCrashed", queueShowCrashed);

		tablesFontName = p.getProperty("tablesFontName", tablesFontName);
		tablesFontSize = getInt(p, "tablesFontSize", tablesFontSize);
		logFontName = p.getProperty("logFontName", logFontName);
		logFontSize = getInt(p, "logFontSize", logFontSize);
		tableBackgroundColor = getColor(p, "tableBackgroundColor", tableBackgroundColor);
		tableZebraBackgroundColor = getColor(p, "tableZebraBackgroundColor", tableZebraBackgroundColor);
		tableLinkArchiveColor = getColor(p, "tableLinkArchiveColor", tableLinkArchiveColor);
		logBackgroundColor = getColor(p, "logBackgroundColor", logBackgroundColor);
		logCommandColor = getColor(p, "logCommandColor", logCommandColor);
		logLeftReplyColor = getColor(p, "logLeftReplyColor", logLeftReplyColor);
		logRightReplyColor = getColor(p, "logRightReplyColor", logRightReplyColor);
		logInfoColor = getColor(p, "logInfoColor", logInfoColor);
		logErrorColor = getColor(p, "logErrorColor", logErrorColor);
		datePattern = p.getProperty("datePattern", datePattern);
		timePattern = p.getProperty("timePattern", timePattern);

		doubleClickLocal = getInt(p, "doubleClickLocal", doubleClickLocal);
		doubleClickRemote = getInt(p, "doubleClickRemote", doubleClickRemote);
		doubleClickTarSupport = getBoolean(p, "doubleClickTarSupport", doubleClickTarSupport);
		showLocalHiddenFiles = getBoolean(p, "showLocalHiddenFiles", showLocalHiddenFiles);
		showRemoteHiddenFiles = getBoolean(p, "showRemoteHiddenFiles", showRemoteHiddenFiles);
		behaviorDragPane = getInt(p, "behaviorDragPane", behaviorDragPane);
		viewEncoding = p.getProperty("viewEncoding", viewEncoding);
		editorCommand = p.getProperty("editorCommand", editorCommand);
		editorArguments = p.getProperty("editorArguments", editorArguments);
		shellCommand = p.getProperty("shellCommand", shellCommand);
		shellArguments = p.getProperty("shellArguments", shellArguments);
		defaultDownloadPath = p.getProperty("defaultDownloadPath", defaultDownloadPath);
		tempFileFolder = p.getProperty("tempFileFolder", tempFileFolder);
		// Goes through the setter so the 10 to 200 clamp also applies to edited files.
		setHistoryNumber(getInt(p, "historyNumber", historyNumber));

		concurrentConnections = getInt(p, "concurrentConnections", concurrentConnections);
		fileExistsOptions = parseMatrix(p.getProperty("fileExistsOptions"), fileExistsOptions);
		fileExistsMetadata = getInt(p, "fileExistsMetadata", fileExistsMetadata);
		autoRefreshDir = getBoolean(p, "autoRefreshDir", autoRefreshDir);
		soundEnabled = getBoolean(p, "soundEnabled", soundEnabled);
		triggerEnabled = getBoolean(p, "triggerEnabled", triggerEnabled);
		for (int i = 0; i < soundSettings.length; i++)
		{
			// The value is looked up under the key name held in the first cell, so the names in
			// soundSettings must match between saves.
			soundSettings[i][1] = p.getProperty("soundSettings." + soundSettings[i][0], soundSettings[i][1]);
		}
		transferToBundle = getBoolean(p, "transferToBundle", transferToBundle);
		enableMultiDownload = getBoolean(p, "enableMultiDownload", enableMultiDownload);
		multiDownloadPartSize = getLong(p, "multiDownloadPartSize", multiDownloadPartSize);
		obeyGlacierRate = getBoolean(p, "obeyGlacierRate", obeyGlacierRate);
		glacierRetrievalRate = getInt(p, "glacierRetrievalRate", glacierRetrievalRate);
		connectRetryDelay = getInt(p, "connectRetryDelay", connectRetryDelay);
		connectRetryCount = getInt(p, "connectRetryCount", connectRetryCount);

		antiIdleSend = getBoolean(p, "antiIdleSend", antiIdleSend);
		commandEncoding = p.getProperty("commandEncoding", commandEncoding);
		connectionMode = getInt(p, "connectionMode", connectionMode);
		maxLoginsPerSite = getInt(p, "maxLoginsPerSite", maxLoginsPerSite);
		downloadCaseConversion = getInt(p, "downloadCaseConversion", downloadCaseConversion);
		transferMode = getInt(p, "transferMode", transferMode);
		permissionInheritance = (short) getInt(p, "permissionInheritance", permissionInheritance);

		defaultProxyName = p.getProperty("defaultProxyName", defaultProxyName);
		// A missing count reads as -1. A missing or zero count keeps the current list, including
		// the "None" entry from the constructor.
		int proxyCount = getInt(p, "proxy.count", -1);
		if (proxyCount > 0)
		{
			List<ProxyEntry> entries = new ArrayList<ProxyEntry>();
			for (int i = 0; i < proxyCount; i++)
			{
				String key = "proxy." + i + ".";
				ProxyEntry entry = new ProxyEntry();
				entry.setName(p.getProperty(key + "name", ""));
				// A missing type defaults to 1, the direct connection.
				entry.setType(getInt(p, key + "type", 1));
				// The "" that writeTo stores for null fields comes back as null here.
				entry.setHost(emptyToNull(p.getProperty(key + "host")));
				entry.setPort(getInt(p, key + "port", 0));
				entry.setUser(emptyToNull(p.getProperty(key + "user")));
				entry.setPassword(emptyToNull(decryptPassword(p.getProperty(key + "password"))));
				entry.setDomain(emptyToNull(p.getProperty(key + "domain")));
				entries.add(entry);
			}
			proxyEntries = entries;
		}

		certStoreLocation = getBoolean(p, "certStoreLocation", certStoreLocation);
		certStoreFolder = p.getProperty("certStoreFolder", certStoreFolder);
		// decryptPassword returns "" for a missing key, so unlike the other fields this one does
		// not keep its current value.
		keyStorePassword = decryptPassword(p.getProperty("keyStorePassword"));
		verifyServerCerts = getInt(p, "verifyServerCerts", verifyServerCerts);
		sslTlsProtocolsEnabled = getBoolean(p, "sslTlsProtocolsEnabled", sslTlsProtocolsEnabled);
		sslTlsProtocols = parseList(p.getProperty("sslTlsProtocols"), sslTlsProtocols);
		sslTlsEnabled = getBoolean(p, "sslTlsEnabled", sslTlsEnabled);
		sslTlsCiphers = parseList(p.getProperty("sslTlsCiphers"), sslTlsCiphers);
		sshEnabled = getBoolean(p, "sshEnabled", sshEnabled);
		sshCiphers = parseList(p.getProperty("sshCiphers"), sshCiphers);

		identServerEnabled = getBoolean(p, "identServerEnabled", identServerEnabled);
		identServerPort = getInt(p, "identServerPort", identServerPort);
		identServerUserId = p.getProperty("identServerUserId", identServerUserId);
		identServerSystem = p.getProperty("identServerSystem", identServerSystem);

		// Starts from a fresh EmailSettings, so missing keys take its defaults rather than the
		// values currently in mailSettings.
		EmailSettings mail = new EmailSettings();
		mail.from = p.getProperty("mail.from", mail.from);
		mail.to = p.getProperty("mail.to", mail.to);
		mail.subject = p.getProperty("mail.subject", mail.subject);
		mail.host = p.getProperty("mail.host", mail.host);
		mail.port = getInt(p, "mail.port", mail.port);
		mail.tls = getBoolean(p, "mail.tls", mail.tls);
		mail.starttls = getBoolean(p, "mail.starttls", mail.starttls);
		mail.auth = getBoolean(p, "mail.auth", mail.auth);
		mail.username = p.getProperty("mail.username", mail.username);
		// The password is decrypted only when its key is present.
		if (p.getProperty("mail.password") != null)
			mail.password = nullToEmpty(decryptPassword(p.getProperty("mail.password")));
		mailSettings = mail;
	}

	private static void putBoolean(Properties p, String key, boolean value)
	{
		p.setProperty(key, String.valueOf(value));
	}

	private static void putInt(Properties p, String key, int value)
	{
		p.setProperty(key, String.valueOf(value));
	}

	private static void putColor(Properties p, String key, int rgb)
	{
		// Masking drops any bits above RGB; for example, 0x12 is written as "#000012".
		p.setProperty(key, String.format("#%06X", rgb & 0xFFFFFF));
	}

	private static boolean getBoolean(Properties p, String key, boolean def)
	{
		String value = p.getProperty(key);
		// Boolean.parseBoolean treats anything other than "true", in any case, as false.
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	private static int getInt(Properties p, String key, int def)
	{
		return ArgValues.parseInt(p.getProperty(key), def);
	}

	private static long getLong(Properties p, String key, long def)
	{
		return ArgValues.parseLong(p.getProperty(key), def);
	}

	private static int getColor(Properties p, String key, int def)
	{
		String value = p.getProperty(key);
		try
		{
			// The "#" is removed and the rest is parsed as hex, so "#0000C0" gives 192. Text that
			// does not parse returns def.
			return value == null ? def : Integer.parseInt(value.trim().replace("#", ""), 16);
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/** Rows separated by ';', cells by ','. */
	private static String formatMatrix(int[][] matrix)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < matrix.length; i++)
		{
			if (i > 0)
				text.append(';');
			for (int j = 0; j < matrix[i].length; j++)
			{
				if (j > 0)
					text.append(',');
				text.append(matrix[i][j]);
			}
		}
		return text.toString();
	}

	private static int[][] parseMatrix(String text, int[][] def)
	{
		if (text == null)
			return def;
		// The shape is taken from def. Missing rows or cells stay 0 and extra ones are ignored.
		// Any bad number returns def whole; an empty string fails on its single empty cell and
		// also returns def.
		int[][] matrix = new int[def.length][def[0].length];
		String[] rows = text.split(";");
		try
		{
			for (int i = 0; i < rows.length && i < matrix.length; i++)
			{
				String[] cells = rows[i].split(",");
				for (int j = 0; j < cells.length && j < matrix[i].length; j++)
				{
					matrix[i][j] = Integer.parseInt(cells[j].trim());
				}
			}
		}
		catch (NumberFormatException e)
		{
			return def;
		}
		return matrix;
	}

	private static String formatList(List<String> list)
	{
		// An empty list gives "".
		StringBuilder text = new StringBuilder();
		for (String item : list)
		{
			if (text.length() > 0)
				text.append(',');
			text.append(item);
		}
		return text.toString();
	}

	private static List<String> parseList(String text, List<String> def)
	{
		if (text == null)
			return def;
		List<String> list = new ArrayList<String>();
		// Blank items are dropped. For example, " TLSv1.2, ,TLSv1.3" gives [TLSv1.2, TLSv1.3], and
		// "" gives an empty list rather than def.
		for (String item : text.split(","))
		{
			if (item.trim().length() > 0)
				list.add(item.trim());
		}
		return list;
	}

	/** Saved passwords are encrypted like the sites' ones. */
	private String encryptPassword(String password)
	{
		// When encryption fails, "" is saved, and the next load reads the password back as empty.
		if (password == null || password.length() == 0)
			return "";
		try
		{
			return CryptoUtil.getCipher(productName).encrypt(password);
		}
		catch (CryptoUtil.CipherException e)
		{
			log.error("Failed to encrypt a password", e);
			return "";
		}
	}

	private String decryptPassword(String text)
	{
		if (text == null || text.length() == 0)
			return "";
		try
		{
			// Uses productName as the key, so text written under a different productName cannot be
			// read back; a failure is logged and gives "".
			return CryptoUtil.getCipher(productName).decrypt(text);
		}
		catch (CryptoUtil.CipherException e)
		{
			log.error("Failed to decrypt a password", e);
			return "";
		}
	}

	private static String emptyToNull(String text)
	{
		return (text == null || text.length() == 0) ? null : text;
	}

	private static String nullToEmpty(String text)
	{
		return text == null ? "" : text;
	}
}
