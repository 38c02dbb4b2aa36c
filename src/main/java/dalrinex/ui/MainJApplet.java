package dalrinex.ui;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

import resources.images.ImageLoader;

import unnamed.AppPaths;
import unnamed.AppResources;
import unnamed.FtpFile;
import unnamed.GlobalOptions;
import unnamed.LaunchParams;
import unnamed.LicenseInfo;
import unnamed.LogSetup;
import unnamed.SplashScreen;
import unnamed.Translations;

/**
 * Applet entry point. Settings come from applet parameters instead of a command line, so there is
 * no configDir, help, queue-file or no-restore handling.
 */
public class MainJApplet extends JApplet {

	/**
	 * log
	 */
	private static Log log = LogFactory.getLog(MainJApplet.class);
	
	/**
	 * Starts true and turns false only when the splash icon is missing.
	 */
	public static boolean splashSuccess = true;
	
	private MainContainer container = null;

	/**
	 * initialize applet process
	 */
	@Override
	public void init() {
		
		AppPaths.setProductType(AppPaths.PROD_TYPE_DALRINEX);
		AppPaths.initLoggingAndSecurity();
		
		// show splash
		ImageIcon splash = (ImageIcon)ImageLoader.installIcon("splash.png");
		if (splash != null) {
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
		
		// check for another running instance
		if (!GlobalOptions.checkNoExistingInstance()) {
			// Another instance only triggers a warning. Both singletons are reset and startup
			// continues.
			System.out.println("Warning: Other DalriNex instance is running!");
			GlobalOptions.resetInstance();
			AppResources.resetInstance();
		}
				
		// extend license seed
		LicenseInfo.getInstance().seed += "john.doe";
		
		// set product name
		GlobalOptions.getInstance().productName = GlobalOptions.getInstance().productName + "changeit";
		
		if (splashSuccess) {
			SplashScreen.getInstance().setStatus(Translations.getMessage("Parse command arguments..."));
		}
		
		// launch param
		LaunchParams params = new LaunchParams();
			
		// check sessionName
		getParameter("key");
		// getParameter returns null for an absent parameter, so unlike the frame, every
		// LaunchParams field is overwritten, with null when not supplied.
		AppResources.getInstance().sessionName = getParameter("key");
	
		// check layoutMode
		params.layoutMode = getParameter("layoutMode");
		
		// check displayMenu
		params.showMenu = getParameter("showMenu");
		
		// check displayToolbar
		params.showToolbar = getParameter("showToolbar");
		
		// check protocol
		params.protocol = getParameter("protocol");
		
		// check host
		params.host = getParameter("host");

		// check port
		params.port = getParameter("port");

		// check user
		params.user = getParameter("user");

		// check pass
		params.pass = getParameter("pass");

		// check remotePath
		params.remotePath = getParameter("remotePath");

		// check passive
		params.passive = getParameter("passive");
		
		// check proxyHost
		params.proxyHost = getParameter("proxyHost");
		
		// check proxyPort
		params.proxyPort = getParameter("proxyPort");
		
		// check proxyUser
		params.proxyUser = getParameter("proxyUser");
		
		// check proxyPass
		params.proxyPass = getParameter("proxyPass");
				
		// HTTP proxy's Windows domain
		params.proxyDomain = getParameter("proxyDomain");
		
		// store the code base host
		URL url = getCodeBase();
		if (url != null) {
			// Records the code base host in LicenseInfo. It is skipped when the code base is
			// unavailable.
			LicenseInfo.getInstance().host = url.getHost();
			url.getHost();
		}
					
		// Options are loaded before the container is built.
		try {
			// load configurations
			GlobalOptions.loadOptions();
						
			// create mainwindow
			container = new MainContainer(this, getContentPane(), params);
						
			// ******************** Now application ready to run ********************
			
			// destroy splash
			if (splashSuccess) {
				SplashScreen.getInstance().close();
			}
			
			// show mainWindow, laid out before the tabs read the pane sizes
			setVisible(true);
			validate();
			
			// restore tabs, on the event thread: after the applet's own layout events
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Uses this applet's own container field.
					container.restoreTabs();
				}
			});
						
			// check queue file
			if (GlobalOptions.getInstance().queueRestoreDialog) {
				// With no no-restore switch, the loaded option alone decides whether the scan
				// runs.
				AppResources.getInstance().mainContainer.queueStatusPanel.threadView.startScan(false);
			}
			
			// open site browser tab
			if (params.site != null) {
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
		catch (Exception e) {
			// Errors are only logged. The applet stays loaded and nothing exits.
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * destroy applet
	 */
	@Override
	public void destroy() {
		// container is null when init failed before building it. Exit-command errors are logged so
		// super.destroy still runs.
		if (container != null) {
			try {
				container.doExitCommand(true);
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		System.out.println("Destroyed");
		super.destroy();
	}	
}
