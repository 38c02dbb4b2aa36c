package unnamed;

/**
 * The start parameters given on the command line or as applet parameters: a site to open
 * and how the window is laid out. Values are kept as given; {@link #init()} applies them.
 */
public class LaunchParams {

	/** Protocol names the -protocol option takes, in the order of the Site protocol types. */
	public static final String[] PROTOCOL_NAMES = { "FTP", "FTPS/Implicit", "FTPS/SSL", "FTPS/TLS", "SFTP/SSH",
			"WebDav", "WebDav/HTTPS", "S3", "S3/HTTPS" };

	/** Proxy type names the -proxyType option takes, in the order of the ProxyEntry types from HTTP on. */
	public static final String[] PROXY_TYPE_NAMES = { "HTTP", "SOCK4", "SOCK5", "FTP_OPEN", "FTP_SITE" };

	public String host;
	public String port;
	public String user;
	public String pass;
	public String remotePath;
	public String protocol;
	public String account;
	public String passive;
	public String checkUpdate;
	public String proxyHost;
	public String proxyPort;
	public String proxyType;
	public String proxyUser;
	public String proxyPass;
	public String proxyDomain;
	public String layoutMode;
	public String showMenu;
	public String showToolbar;

	/** The site built from the parameters, or null when no host is given. */
	public Site site;

	/**
	 * Applies the layout parameters to the options and builds the site to open.
	 */
	public void init() {
		GlobalOptions options = GlobalOptions.getInstance();
		options.showMenuBar = ArgValues.parseBoolean(showMenu, options.showMenuBar);
		options.viewQuickConnectBar = ArgValues.parseBoolean(showToolbar, options.viewQuickConnectBar);
		if (layoutMode != null) {
			// Only "mini" hides the left pane; any other value shows it.
			options.showLeftPane = !"mini".equalsIgnoreCase(layoutMode.trim());
		}
		// Without a host only the layout is applied and site stays null.
		if (ArgValues.isBlank(host)) {
			return;
		}
		site = new Site();
		// Protocol types start at 1 while the name table starts at 0; an unknown or missing name
		// gives FTP.
		site.protocolType = indexOf(PROTOCOL_NAMES, protocol, 0) + 1;
		site.hostname = host.trim();
		site.setName(site.hostname);
		// A missing or unparsable port falls back to the protocol's default port.
		site.setPort(ArgValues.parseInt(port, defaultPort(site.protocolType)));
		// No user means an anonymous login under the ANONYMOUS name.
		site.setUsername(ArgValues.isBlank(user) ? Site.ANONYMOUS : user);
		site.anonymousLogin = ArgValues.isBlank(user);
		site.setLoginPassword(pass == null ? "" : pass);
		site.path = remotePath == null ? "" : remotePath;
		// the FTP account field
		site.ftpAccount = account == null ? "" : account;
		// connection mode: 0 global setting, 1 PASV, 2 PORT
		if (passive != null) {
			// Any given value fixes the mode: true-like gives PASV (1), false-like PORT (2), with
			// true as the fallback.
			site.connectionMode = ArgValues.parseBoolean(passive, true) ? 1 : 2;
		}
		if (!ArgValues.isBlank(proxyHost)) {
			ProxyEntry proxy = new ProxyEntry();
			proxy.setName(proxyHost + ":" + proxyPort);
			// ProxyEntry types from HTTP on start at 2, so index 0 gives 2; an unknown name gives
			// HTTP.
			proxy.setType(indexOf(PROXY_TYPE_NAMES, proxyType, 0) + 2);
			proxy.setHost(proxyHost.trim());
			proxy.setPort(ArgValues.parseInt(proxyPort, 0));
			proxy.setUser(proxyUser);
			proxy.setPassword(proxyPass);
			proxy.setDomain(proxyDomain);
			// Added once per name; an existing entry of that name is kept as it is and used.
			if (options.findProxyEntry(proxy.getName()) == null) {
				options.proxyEntries.add(proxy);
			}
			site.proxyName = proxy.getName();
		}
		site.initDefaults();
	}

	private static int indexOf(String[] names, String name, int fallback) {
		for (int i = 0; name != null && i < names.length; i++) {
			// Case and surrounding blanks are ignored.
			if (names[i].equalsIgnoreCase(name.trim())) {
				return i;
			}
		}
		return fallback;
	}

	private static int defaultPort(int protocolType) {
		switch (protocolType) {
			case Site.PROTOCOL_SSL_IMPLICIT:
				return Site.PORT_FTPS;
			case Site.PROTOCOL_SFTP_SSH:
				return Site.PORT_SSH;
			case Site.PROTOCOL_WEBDAV:
			case Site.PROTOCOL_S3:
				return Site.PORT_HTTP;
			case Site.PROTOCOL_WEBDAV_HTTPS:
			case Site.PROTOCOL_S3_HTTPS:
				return Site.PORT_HTTPS;
			default:
				return Site.PORT_FTP;
		}
	}
}
