/*
 * Starts the desktop client: main resets application state, registers every command-line option,
 * parses the arguments into a LaunchParams and static resource fields, then builds and shows the
 * frame. The static options object is shared with launchJavaws, which prints usage for -h or when
 * parsing cannot recover. The order matters: the config dir is set right after parsing, the splash
 * is shown, the XML reader is created, and options are reset and loaded before the frame exists.
 * Tabs, the queue and a site tab are touched only after the frame is visible.
 */
package dalrinex.ui;

import dalrinex.common.Commander;

import java.lang.reflect.Constructor;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

import resources.images.ImageLoader;

import unnamed.AppPaths;
import unnamed.AppResources;
import unnamed.ArgValues;
import unnamed.BookmarkDialog;
import unnamed.BookmarkStore;
import unnamed.CrashReportDialog;
import unnamed.DialogUtils;
import unnamed.FileEntry;
import unnamed.FtpFile;
import unnamed.GlobalOptions;
import unnamed.LaunchParams;
import unnamed.LicenseInfo;
import unnamed.LogSetup;
import unnamed.Platform;
import unnamed.SplashScreen;
import unnamed.Translations;

/**
 * Top-level window holding the MainContainer; the constructor is private, so instances come only
 * from main.
 */
public class MainFrameWindow extends JFrame {

	/**
	 * logger
	 */
	private static Log log = LogFactory.getLog(MainFrameWindow.class);
	
	/**
	 * Option names are used both to register the options and to look them up with hasOption and
	 * getOptionValues, so renaming one changes the accepted command-line flag.
	 */
	public static final String ARG_JNLP_CLIENT = "jnlp_client";
	
	public static final String ARG_JNLP_SERVER = "jnlp_server";
	
	public static final String ARG_LOAD = "load";
		
	public static final String ARG_NO_RESTORE = "no_restore";
	
	public static final String ARG_SHOW_SITE_MANAGER = "show_site_manager";

	public static final String ARG_HELP = "help";
			
	/**
	 * True only when splash.png loaded; every later splash status update and close is guarded by
	 * it.
	 */
	public static boolean splashSuccess = false;

	/**
	 * Built by the constructor from this frame's content pane and handed to the macOS handler.
	 */
	private MainContainer container = null;
	
	/**
	 * Static so launchJavaws can print usage from it; null until main fills it.
	 */
	public static Options options = null;
	
	/**
	 * main entry
	 * @param args command line arguments
	 */
	public static void main(String[] args) throws ParseException {
		try {
			// init application paths
			AppPaths.setProductType(AppPaths.PROD_TYPE_DALRINEX);
			// Runs before the config dir option is read and before any reset or loading below.
			AppPaths.initLoggingAndSecurity();
			
			// reset application resources
			AppResources.resetInstance();
			
			options = new Options();
			// Added first so the configDir lookup after parsing finds it.
			options.addOption(Commander.configDirOption());
						
			// hasOptionalArg lets -jnlp_client appear with no value; the URL is then stored only
			// if ArgValues.join returns non-null.
			options.addOption(OptionBuilder.withArgName("jnlp_client_url")
                    .withLongOpt(ARG_JNLP_CLIENT)
                    .withDescription("Client's jnlp")
                    .hasOptionalArg()
                    .create(ARG_JNLP_CLIENT));
			
			options.addOption(OptionBuilder.withArgName("jnlp_server_url")
                    .withLongOpt(ARG_JNLP_SERVER)
                    .withDescription("Server's jnlp")
                    .hasOptionalArg()
                    .create(ARG_JNLP_SERVER));
						
			// Plain flags with short names n and h; the help lookup later uses "h", which matches
			// --help too because both names belong to one option.
			options.addOption("n", ARG_NO_RESTORE, false, "Do not show queue restore dialog");
			options.addOption("h", ARG_HELP, false, "Show command line options");
			options.addOption(OptionBuilder.withArgName("queue_file")
                    .withLongOpt(ARG_LOAD)
                    .withDescription("[Pro only] Load the queue file and start transfer")
                    .hasOptionalArg()
                    .create(ARG_LOAD));
						
			options.addOption(OptionBuilder.withArgName("key")
                    .withLongOpt("key")
                    .withDescription("License Key")
                    .hasOptionalArg()
                    .create("key"));
			
			// Options built with hasArg require a value: a trailing "-host" with nothing after it
			// makes the parse fail.
			options.addOption(OptionBuilder.withArgName("host")
                    .withLongOpt("host")
                    .withDescription("FTP host name")
                    .hasArg()
                    .create("host"));

			options.addOption(OptionBuilder.withArgName("port")
                    .withLongOpt("port")
                    .withDescription("FTP port")
                    .hasArg()
                    .create("port"));

			options.addOption(OptionBuilder.withArgName("user")
                    .withLongOpt("user")
                    .withDescription("FTP user name")
                    .hasArg()
                    .create("user"));

			options.addOption(OptionBuilder.withArgName("pass")
                    .withLongOpt("pass")
                    .withDescription("FTP password")
                    .hasArg()
                    .create("pass"));

			options.addOption(OptionBuilder.withArgName("remotePath")
                    .withLongOpt("remotePath")
                    .withDescription("Remote path")
                    .hasArg()
                    .create("remotePath"));

			options.addOption(OptionBuilder.withArgName("account")
                    .withLongOpt("account")
                    .withDescription("FTP account name in FTP protocol, or the Windows Domain name in WebDav protocol")
                    .hasArg()
                    .create("account"));
			
			options.addOption(OptionBuilder.withArgName("checkUpdate")
                    .withLongOpt("checkUpdate")
                    .withDescription("Check Update when program starts (true or false)")
                    .hasArg()
                    .create("checkUpdate"));
			
			options.addOption(OptionBuilder.withArgName("passive")
                    .withLongOpt("passive")
                    .withDescription("FTP Passive mode (true or false)")
                    .hasArg()
                    .create("passive"));
			
			options.addOption(OptionBuilder.withArgName("protocol")
                    .withLongOpt("protocol")
                    .withDescription("Protocol type (FTP, FTPS/Implicit, FTPS/SSL, FTPS/TLS, SFTP/SSH, WebDav, WebDav/HTTPS, S3, or S3/HTTPS)")
                    .hasArg()
                    .create("protocol"));
			
			options.addOption(OptionBuilder.withArgName("proxyHost")
                    .withLongOpt("proxyHost")
                    .withDescription("Proxy host")
                    .hasArg()
                    .create("proxyHost"));
			
			options.addOption(OptionBuilder.withArgName("proxyPort")
                    .withLongOpt("proxyPort")
                    .withDescription("Proxy port")
                    .hasArg()
                    .create("proxyPort"));
			
			options.addOption(OptionBuilder.withArgName("proxyType")
                    .withLongOpt("proxyType")
                    .withDescription("Proxy type (HTTP, SOCK4, SOCK5, FTP_OPEN, FTP_SITE)")
                    .hasArg()
                    .create("proxyType"));
			
			options.addOption(OptionBuilder.withArgName("proxyUser")
                    .withLongOpt("proxyUser")
                    .withDescription("Proxy user")
                    .hasArg()
                    .create("proxyUser"));
			
			options.addOption(OptionBuilder.withArgName("proxyPass")
                    .withLongOpt("proxyPass")
                    .withDescription("Proxy password")
                    .hasArg()
                    .create("proxyPass"));
			
			options.addOption(OptionBuilder.withArgName("proxyDomain")
	                .withLongOpt("proxyDomain")
	                .withDescription("HTTP proxy's Windows domain")
	                .hasArg()
	                .create("proxyDomain"));
			
			options.addOption(OptionBuilder.withArgName("layoutMode")
                    .withLongOpt("layoutMode")
                    .withDescription("Layout mode of the application (full or mini)")
                    .hasArg()
                    .create("layoutMode"));
			
			options.addOption(OptionBuilder.withArgName("showMenu")
                    .withLongOpt("showMenu")
                    .withDescription("Display menu or not(true or false)")
                    .hasArg()
                    .create("showMenu"));
			
			options.addOption(OptionBuilder.withArgName("showToolbar")
                    .withLongOpt("showToolbar")
                    .withDescription("Display toolbar or not(true or false)")
                    .hasArg()
                    .create("showToolbar"));
			
			// Filled only from options present on the command line; fields for absent options keep
			// whatever LaunchParams starts with.
			LaunchParams params = new LaunchParams();
			
			CommandLineParser parser = new DefaultParser();
					
			CommandLine commandLine = null;
			
			try {
				// A ParseException here, e.g. "-port" given with no value, is not fatal.
				commandLine = parser.parse(options, args);
			}
			catch (ParseException e) {
				// use default configDir, remove any input value
				System.out.println("Failed to parse command line option: " + e.getMessage());
				// The fallback parses an empty array, so every option is dropped, configDir
				// included; a failure here reaches the outer ParseException handler.
				commandLine = parser.parse(options, new String[] {});
			}
			
			// check configDir option
			if (commandLine.hasOption("configDir")) {
				// Set before the splash, the resets and GlobalOptions.loadOptions run.
				AppPaths.setConfigDir(Commander.joinArgValues(commandLine, "configDir"));
			}
			
			// show splash
			ImageIcon splash = (ImageIcon)ImageLoader.installIcon("splash.png");
			// Without the image the app still starts, just with no splash.
			if (splash != null) {
				splashSuccess = true;
				SplashScreen.getInstance().showSplash(splash.getImage());
			}
			else {
				splashSuccess = false;
			}
			
			// create xmlReader
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// If any of these calls fails, the error is only logged and startup goes on
				// without assigning xmlReader.
				AppResources.xmlReader = factory.newSAXParser().getXMLReader();
			}
			catch (FactoryConfigurationError e) {
				log.error(e);
			}
			catch (SAXException e) {
				log.error(e);
			}
			catch (ParserConfigurationException e) {
				log.error(e);
			}
			
			// reset global options and the saved window state
			GlobalOptions.resetInstance();
			// Reset here, after the config dir and XML reader are set up and before options are
			// loaded and the frame is built.
			BookmarkStore.resetInstance();
			
			// extend license seed
			LicenseInfo.getInstance().seed += "john.doe";
			
			// set product name
			GlobalOptions.getInstance().productName = GlobalOptions.getInstance().productName + "changeit";
			
			if (splashSuccess) {
				// The status text is passed through Translations before it is shown.
				SplashScreen.getInstance().setStatus(Translations.getMessage("Parse command arguments..."));
			}
			
			boolean noArgument = true;
			
			// check jnlp_client
			if (commandLine.hasOption(ARG_JNLP_CLIENT)) {
				String[] vals = commandLine.getOptionValues(ARG_JNLP_CLIENT);
				
				String url = ArgValues.join(vals);
				// A value-less -jnlp_server or -jnlp_client leaves the stored URL untouched when
				// join gives null.
				if (url != null) {
					AppResources.getInstance().clientJnlpUrl = url;						
					noArgument = false;
				}
			}

			// check jnlp_server
			if (commandLine.hasOption(ARG_JNLP_SERVER)) {
				String[] vals = commandLine.getOptionValues(ARG_JNLP_SERVER);
				
				String url = ArgValues.join(vals);
				if (url != null) {
					AppResources.getInstance().serverJnlpUrl = url;						
					noArgument = false;
				}
			}

			// check no_restore
			boolean showRestoreQueueDialog = true;
			if (commandLine.hasOption(ARG_NO_RESTORE)) {
				// Only recorded here; it takes effect after options are loaded, when it clears
				// queueRestoreDialog.
				showRestoreQueueDialog = false;		
				noArgument = false;
			}

			// check load file
			String queueLoadFile = null;
			if (commandLine.hasOption(ARG_LOAD)) {
				String[] vals = commandLine.getOptionValues(ARG_LOAD);
				
				// The joined path is used later only if it is non-null; otherwise the
				// restore-dialog branch runs.
				queueLoadFile = ArgValues.join(vals);
				System.out.println("Inputed queue file: " + queueLoadFile);
				noArgument = false;
			}

			// check help option
			boolean helpRequired = false;
			if (commandLine.hasOption("h")) {
				helpRequired = true;
			}			
						
			// check licence key
			if (commandLine.hasOption("key")) {
				commandLine.getOptionValue("key");
			  
				// The key value is stored as AppResources' sessionName.
				AppResources.getInstance().sessionName = commandLine.getOptionValue("key");
			}
			
			// check host
			if (commandLine.hasOption("host")) {
				// Each value is copied as a raw string; this method does not check port numbers or
				// true/false values.
				params.host = commandLine.getOptionValue("host");
			}

			// check port
			if (commandLine.hasOption("port")) {
				params.port = commandLine.getOptionValue("port");
			}

			// check user
			if (commandLine.hasOption("user")) {
				params.user = commandLine.getOptionValue("user");
			}

			// check pass
			if (commandLine.hasOption("pass")) {
				params.pass = commandLine.getOptionValue("pass");
			}

			// check remotePath
			if (commandLine.hasOption("remotePath")) {
				params.remotePath = commandLine.getOptionValue("remotePath");
			}
			
			// check protocol
			if (commandLine.hasOption("protocol")) {
				params.protocol = commandLine.getOptionValue("protocol");
			}
						
			// check account
			if (commandLine.hasOption("account")) {
				params.account = commandLine.getOptionValue("account");
			}
			
			// check checkUpdate
			if (commandLine.hasOption("checkUpdate")) {
				params.checkUpdate = commandLine.getOptionValue("checkUpdate");
			}
			
			// check passive
			if (commandLine.hasOption("passive")) {
				params.passive = commandLine.getOptionValue("passive");
			}
			
			// check proxyHost
			if (commandLine.hasOption("proxyHost")) {
				params.proxyHost = commandLine.getOptionValue("proxyHost");
			}
			
			// check proxyPort
			if (commandLine.hasOption("proxyPort")) {
				params.proxyPort = commandLine.getOptionValue("proxyPort");
			}
			
			// check proxyUser
			if (commandLine.hasOption("proxyUser")) {
				params.proxyUser = commandLine.getOptionValue("proxyUser");
			}
			
			// check proxyPass
			if (commandLine.hasOption("proxyPass")) {
				params.proxyPass = commandLine.getOptionValue("proxyPass");
			}
			
			// check proxyType
			if (commandLine.hasOption("proxyType")) {
				params.proxyType = commandLine.getOptionValue("proxyType");
			}
			
			// check proxyDomain for HTTP Proxy
			if (commandLine.hasOption("proxyDomain")) {
				params.proxyDomain = commandLine.getOptionValue("proxyDomain");
			}
			
			// check layoutMode
			if (commandLine.hasOption("layoutMode")) {
				params.layoutMode = commandLine.getOptionValue("layoutMode");
			}
			
			// check showMenu
			if (commandLine.hasOption("showMenu")) {
				params.showMenu = commandLine.getOptionValue("showMenu");
			}
			
			// check showToolbar
			if (commandLine.hasOption("showToolbar")) {
				params.showToolbar = commandLine.getOptionValue("showToolbar");
			}
						
			// only -h prints the usage
			if (helpRequired) {
				// Usage is printed after all parsing and returns before options load or any window
				// exists; the splash is closed first so it does not stay on screen.
				launchJavaws();
				if (splashSuccess) {
					SplashScreen.getInstance().close();
				}
				return;
			}

			// load configurations
			GlobalOptions.loadOptions();
			
			// create mainwindow
			MainFrameWindow mainWindow = new MainFrameWindow(params);
						
			// ******************** Now application ready to run ********************
			
			// destroy splash
			if (splashSuccess) {
				SplashScreen.getInstance().close();
			}
			
			// Centred before it is shown, so it first appears in its final position.
			DialogUtils.center(mainWindow);
			
			// show mainWindow
			mainWindow.setVisible(true);
			
			// restore tabs, on the event thread: after the shown window's own layout events
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// invokeAndWait blocks main until this finishes, so the queue and bookmark
					// steps below see the restored tabs.
					AppResources.getInstance().mainContainer.restoreTabs();
				}
			});
			
			// retrieve the online bookmarks if asked to on start
			if (BookmarkStore.getInstance().isAutoRetrieve()) {
				// Runs only when the bookmark store's auto-retrieve setting is on, and only after
				// the window is visible.
				BookmarkDialog.runSync();
			}
			
			// load queue
			if (queueLoadFile != null) {
				// An explicit queue file takes precedence: it is loaded and started at once, and
				// the restore check in the else branch is skipped.
				FileEntry fe = FileEntry.fromPath(queueLoadFile);
				
				AppResources.getInstance().mainContainer.queueStatusPanel.threadView.loadQueue(fe);
				AppResources.getInstance().mainContainer.queueStatusPanel.threadView.startQueue();
			}
			else {
				// check queue file
				if (!showRestoreQueueDialog) {
					// Overrides the value just loaded by loadOptions for this run, so -n
					// suppresses the restore scan.
					GlobalOptions.getInstance().queueRestoreDialog = false;
				}
				
				if (GlobalOptions.getInstance().queueRestoreDialog) {
					// Scans for a saved queue only when the restore option is still on.
					AppResources.getInstance().mainContainer.queueStatusPanel.threadView.startScan(false);
				}
			}
			
			// open site browser tab
			if (params.site != null) {
				// Opens a browser tab for the site carried in params, if one is set, using that
				// site's path; the tab is opened on the event thread and main waits for it.
				final FtpFile fd = FtpFile.ofSite(params.site, params.site.path);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						AppResources.getInstance().mainContainer.openTab(true, false, fd, null, true);
					}
				});
			}
			
			// log
			LogSetup.init(1);

		}
		catch (ParseException e) {
			// The only ParseException that can arrive here comes from the fallback parse, so usage
			// is printed instead of starting.
			log.error(e.getMessage(), e);
			launchJavaws();
		}
		catch (Exception e) {
			// Any other startup failure is logged, shown in a crash report dialog, and the process
			// then exits with status -1.
			log.error(e.getMessage(), e);
			
			CrashReportDialog dlg = new CrashReportDialog("support@company.example", e);
			dlg.setVisible(true);
			System.exit(-1);
		}
	}
	
	/**
	 * constructor
	 */
	private MainFrameWindow(LaunchParams params) {
		try {
			// Exceptions while building the container are logged and swallowed, so main still
			// centres and shows the frame.
			container = new MainContainer(this, getContentPane(), params);
		
			// Only macOS goes on to the platform handler.
			if (!Platform.isMacOs()) {
				return;
			}
			try {
				Class[] cArg = new Class[1];
				cArg[0] = MainContainer.class;
				Object[] args = new Object[1];
				// The handler class is looked up by name at run time and given the container
				// through its one-argument constructor; on other platforms it is never loaded.
				Class clazz = Class.forName("resources.misc.MacOSHandler");
				Constructor ctr = clazz.getConstructor(cArg);
				args[0] = container;
				ctr.newInstance(args);
			}
			catch (Exception e) {
				// Any failure, such as the class or constructor not being found, is only printed,
				// and the frame still works without the handler.
				System.out.println(e.getMessage());
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

		}
	}
		
	/**
	 * prints the command line usage
	 */
	private static void launchJavaws() {
		// Prints the options as usage for "javaws" followed by the client JNLP URL; true asks
		// HelpFormatter to generate the usage line from the options.
		HelpFormatter printer = new HelpFormatter();
		printer.printHelp("javaws " + AppResources.getInstance().clientJnlpUrl, 
				options, true);
		
	}
	
}
