/*
 * Resolves and lazily creates the per-user configuration directory and the files and subfolders
 * kept in it, and sets up logging and security providers at startup. getConfigDir and
 * getAppDataDir run initDirs on first use, which picks the config directory from a fixed order of
 * candidates. Every other getter builds on getConfigDir, so they all share the cached static File
 * fields. setConfigDir replaces the config directory and clears the cached subfolders and policy
 * file, so they are rebuilt beneath the new one. Missing files are created on demand, some of them
 * with default content.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AppPaths
{
	private static Log log = LogFactory.getLog(AppPaths.class);

	public static final int PROD_TYPE_DALRINEX = 1;
	public static final int PROD_TYPE_CROSSBACKUP = 2;
	public static final int PROD_TYPE_DEBUGGING_PROXY = 3;
	
	public static final String DALRINEX_CONFIG_FORMAL_NAME = "DalriNex";
	public static final String CROSSBACKP_CONFIG_FORMAL_NAME = "CrossBackup";
	public static final String DEBUGGING_PROXY_FORMAL_NAME = "DebuggingProxy";
	
	public static int PROD_TYPE = PROD_TYPE_DALRINEX;
	public static String PROD_CONFIG_DIR_NAME =  "." + DALRINEX_CONFIG_FORMAL_NAME.toLowerCase();
	public static String PROD_CONFIG_FORMAL_NAME = DALRINEX_CONFIG_FORMAL_NAME;
	
	public static final String LOG_CONFIG_FILE = "logging.prop";
	public static final String LICENSE_FILE = "dalrinex.lic";
	public static String DEPRECATED_LOG_FILE_NAME = "%h/." + "dalrinex" + "/log%u.txt";
	public static final String POLICY_FILE_NAME = "policy.xml";

	public static final String HTML_TEMPLATE_FILE = "html.template";

	public static final String USER_DIR = "user.dir";
	public static final String PROP_TMP_DIR = "java.io.tmpdir";
	public static final String TMP_DIR = "tmp";
	public static final String MAC_APP_STORE_DALRINEX_PRO_HOME_LIBRARY_PATH = "/Library/Containers/com.examplesoft.dalrinex/Data/Library/";
	public static final String CROSSFT_MAC_LIBRARY_PATH = "/Library/Application Support/ExampleSoft/DalriNex";

	public static final String KEYSTORE_TYPE = "JKS";
	public static final String CACERTS = "cacerts";
	public static final String CLIENT_CERTS = "clientcerts";
	public static final String KNOWN_HOSTS = "known_hosts";
	public static final String FAVICON_DIR = "favicon";
	public static final String REPORTS_DIR = "reports";
	public static final String CACHE_DIR = "cache";
	public static final String BACKUP_PROFILE_DIR = "profile";

	public static final String SYNC_LOG_EXT = ".sync";

	public static final int DEPRECATED_LOG_FILE_LIMIT = 50000;
	public static final int LOG_FILE_LIMIT = 500000;
	public static final int LOG_FILE_COUNT = 5;
	public static final String LOG_LEVEL = "INFO";
	public static final String LOG_HANDLERS = "java.util.logging.FileHandler";
	public static final String LOG_FORMATTER = "java.util.logging.SimpleFormatter";

	// Directories
	private static File appDataDir, configDir, tmpDir, faviconDir, reportsDir, cacheDir;
	/**
	 * Cached after the first getPolicyFile call and cleared by setConfigDir.
	 */
	private static File policyFile;

	public static boolean hasMacAppStoreDalriNexPro = false;
	
	public static boolean consoleMode = false;
	
	public static void setProductType(int ptype)
	{
		PROD_TYPE = PROD_TYPE_DALRINEX;
		PROD_CONFIG_FORMAL_NAME = DALRINEX_CONFIG_FORMAL_NAME;
		// The dir name is rebuilt from the formal name as a leading dot plus the lowercased name,
		// so a formal name of Abc gives .abc.
		PROD_CONFIG_DIR_NAME =  "." + PROD_CONFIG_FORMAL_NAME.toLowerCase();
	}
	
	/**
	 * Must run once the config directory can be resolved, because getLogConfigFile goes through
	 * getConfigDir and writes a default logging.prop if none exists. Read and I/O failures are
	 * only printed, and startup continues.
	 */
	public static void initLoggingAndSecurity() {
		// Configure logging
		try {
			LogManager.getLogManager().readConfiguration(new FileInputStream(getLogConfigFile()));
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// Set the System Property for the use of Mac AWT File dialog
		System.setProperty("apple.awt.fileDialogForDirectories", "true");

		// Registers Bouncy Castle as an extra JCE provider, then logs the name and version of
		// every installed provider.
		Security.addProvider(new BouncyCastleProvider());
		for (Provider p : Security.getProviders()) {
			log.info("Security Provider Name: " + p.getName() + " Version: " + p.getVersion());
		}
	}
	
	public static boolean isConsoleMode()
	{
		return consoleMode;
	}
	
	public static void enableConsoleMode(boolean console)
	{
		consoleMode = console;
	}

	/**
	 * Throws IllegalArgumentException if the path cannot be created or written. The derived
	 * folders and the policy file are nulled so their getters recreate them under the new
	 * directory. initDirs then only fills appDataDir, because configDir is already set.
	 */
	public static void setConfigDir(String dir)
	{
		configDir = ensureDirectory(new File(dir));
		policyFile = null;
		// the folders inside the config dir follow it
		faviconDir = reportsDir = cacheDir = null;
		initDirs();
	}

	/**
	 * Chooses configDir in this order: an existing writable product folder in the working
	 * directory; on macOS, a container location derived from the home path; an existing writable
	 * product folder in the home directory; on macOS, the platform sandbox Library folder; finally
	 * the home-directory product folder, created if absent. Later steps run only while configDir
	 * is still null, except the macOS container checks, which override the working-directory
	 * choice.
	 */
	private static void initDirs()
	{
		// appDataDir is the user's home directory
		if (null == appDataDir)
		{
			appDataDir = new File(Platform.getHomeDir());
		}
		if (null == configDir)
		{
			File appDir = new File(System.getProperty(USER_DIR));
			// Init config dir with app dir
			File configDir1 = new File(appDir,PROD_CONFIG_DIR_NAME);
			if (configDir1.canWrite() && configDir1.exists())
				configDir = ensureDirectory(configDir1);

			// If we are sandboxed - then the config dir overrides the app dir !
			if (Platform.isMacOs())
			{
				String appDataBase = appDataDir.getAbsolutePath();
				if ("false".equals("true"))
				{
					Platform.setSandboxed(true);
					hasMacAppStoreDalriNexPro = true;
				}
				else
				{
					Platform.setSandboxed(false);
				}

				// A home path ending in /Data is the container root, so the config goes under its
				// Library subfolder. A path ending in /Data/Library already is that folder.
				if (appDataBase.endsWith("/Data"))
				{
					// Sandboxed
					File configDir2 = new File(appDataDir, "/Library/" + PROD_CONFIG_DIR_NAME);
					configDir = ensureDirectory(configDir2);
				}
				else if (appDataBase.endsWith("/Data/Library"))
				{
					// Sandboxed
					File configDir3 = new File(appDataDir, PROD_CONFIG_DIR_NAME);
					configDir = ensureDirectory(configDir3);
				}
			}

			// Init configDir with user's homeDir
			File configDir4 = new File(appDataDir,PROD_CONFIG_DIR_NAME);
			if ((configDir == null) && configDir4.canWrite() && configDir4.exists())
				configDir = ensureDirectory(configDir4);

			if (Platform.isMacOs())
			{
				if (configDir == null)
				{
					if (Platform.getSandboxDir() != null)
					{
						String sandboxDir = Platform.getSandboxDir();
						// The sandbox path is normalised the same way: a trailing /Data gets
						// /Library appended.
						if (sandboxDir.endsWith("/Data"))
						{
							sandboxDir += "/Library";
						}
						
						File sandboxLibraryDir = new File(sandboxDir);
						if(sandboxLibraryDir.exists())
						{
							configDir = ensureDirectory(new File(sandboxLibraryDir,PROD_CONFIG_DIR_NAME));
						}
						else
						{
							System.err.println("Sandbox's Library folder does not exist.");
						}
					}
				}
				else if (PROD_TYPE == PROD_TYPE_DALRINEX)
				{
					// Config dir is already initialized - only record whether the Mac App Store config directory exists too
					File macAppStoreConfigDir = new File(appDataDir, MAC_APP_STORE_DALRINEX_PRO_HOME_LIBRARY_PATH);
					// Only records whether the container config folder also exists; the chosen
					// configDir is kept.
					File configDirMacAppStore = new File(macAppStoreConfigDir, PROD_CONFIG_DIR_NAME);

					if (configDirMacAppStore.exists())
					{
						hasMacAppStoreDalriNexPro = true;
					}
				}
			}
			// Default to user's home directory
			if (null == configDir)
				configDir = ensureDirectory(new File(appDataDir,PROD_CONFIG_DIR_NAME));
		}
	}

	/**
	 * Also creates missing parent directories. It prints to stderr and throws
	 * IllegalArgumentException when the path is still not a directory or is not writable, so
	 * callers either get a usable directory or an exception.
	 */
	private static File ensureDirectory(File dir)
	{
		if (!dir.isDirectory())
		{
			dir.mkdirs();
			if (!dir.isDirectory())
			{
				String msg = "Unable to create directory "+dir;
				System.err.println(msg);
				throw new IllegalArgumentException(msg);
			}

		}
		if (!dir.canWrite())
		{
			String msg = "The directory "+dir+" is not writable";
			System.err.println(msg);
			throw new IllegalArgumentException(msg);
		}
		return dir;
	}

	/**
	 * For the trust store, returns cacerts in the config dir. Otherwise it returns the given path
	 * when custom is true, else clientcerts in the config dir. A non-custom file that does not
	 * exist is created as an empty JKS keystore protected by password. Failures are logged and the
	 * file is still returned. Custom paths are returned without being checked or created.
	 */
	public static File getKeyStoreFile(boolean truststore,
			boolean custom,
			String path,
			String password)
	{
		File config = getConfigDir();
		File file = null;
		if(truststore)
		{
			if(config != null)
				file = new File(config, CACERTS);
			else
				log.error(AppPaths.PROD_CONFIG_FORMAL_NAME + " Config Home doesn't exist");
		}
		else
		{
			if(custom)
			{
				file = new File(path);
			}
			else
			{
				file = new File(config, CLIENT_CERTS);
			}
		}

		if(!custom && file != null && !file.exists())
		{
			try
			{
				// createNewFile leaves an empty file, and the empty store loaded from null is then
				// written over it, so a file exists even if storing fails.
				file.createNewFile();
				KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE);
				store.load(null,password.toCharArray());
				store.store(new FileOutputStream(file), password.toCharArray());
			} catch (Exception e)
			{
				log.error(e);
				System.out.println(e);
			}
		}

		return file;
	}

	/**
	 * Returns known_hosts in the config dir, creating it empty if needed. Returns null only when
	 * no config dir is available; creation errors propagate as IOException.
	 */
	public static File getKnownHostsFile() throws IOException
	{
		File config = getConfigDir();
		if(config != null)
		{
			File file = new File(config, KNOWN_HOSTS);
			if(!file.exists())
			{
				file.createNewFile();
			}
			return file;
		}
		return null;
	}

	/**
	 * When logging.prop is missing, writes a default java.util.logging configuration: one
	 * FileHandler at INFO, writing log%u.txt in the config dir and rotating through 5 files of up
	 * to 500000 bytes each. The file is returned even if writing failed.
	 */
	public static File getLogConfigFile()
	{
		File config = getConfigDir();
		if(config != null)
		{
			File file = new File(config, LOG_CONFIG_FILE);

			if (!file.exists())
			{
				Properties logProps = new Properties();
				ConfigProperties props = new ConfigProperties(logProps);
				props.setOption("handlers", LOG_HANDLERS);
				props.setOption(".level", LOG_LEVEL);
				// FileHandler expands %u to a unique number, so concurrent instances write to
				// log0.txt, log1.txt and so on.
				props.setOption(LOG_HANDLERS + ".pattern", config.getAbsolutePath() + "/log%u.txt");
				props.setOption(LOG_HANDLERS + ".count", String.valueOf(LOG_FILE_COUNT));
				props.setOption(LOG_HANDLERS + ".limit", String.valueOf(LOG_FILE_LIMIT));
				props.setOption(LOG_HANDLERS + ".formatter", LOG_FORMATTER);
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(file);
					props.store(fos, "Log Configuration, see JDK1.4 logger properties for help");
				} catch (Exception ex)
				{
					log.error(ex.getMessage(), ex);
				} finally
				{
					if (fos != null)
					{
						try
						{
							fos.close();
						} catch (IOException e2) {				}
					}
				}
			}
			return file;
		}
		return null;
	}

	/**
	 * An empty policy.xml is created if missing; creation errors are only logged and the File is
	 * still cached and returned.
	 */
	public static File getPolicyFile()
	{
		if (null == policyFile)
		{
			policyFile = new File(getConfigDir(), POLICY_FILE_NAME);
			if (!policyFile.exists())
			{
				try
				{
					policyFile.createNewFile();
				}
				catch (IOException ex)
				{
					log.error(ex.getMessage(), ex);
				}
			}
		}
		return policyFile;
	}

	/**
	 * Copies the bundled resources/html.template byte by byte into the config dir, but only when
	 * the file is newly created here. If the resource is absent the new file stays empty, and I/O
	 * errors are ignored.
	 */
	public static File getHtmlTemplateFile()
	{
		File templateFile = null;
		File config = getConfigDir();
		if (config != null)
		{
			templateFile = new File(getConfigDir(), HTML_TEMPLATE_FILE);

			if (!templateFile.exists())
			{
				InputStream in = null;
				OutputStream out = null;
				try {
					if (templateFile.createNewFile())
					{
						out = new FileOutputStream(templateFile);
						in = AppPaths.class.getClassLoader().getResourceAsStream("resources/"+HTML_TEMPLATE_FILE);

						if (in != null)
						{
							int b;
							while ( (b=in.read()) != -1) {
								out.write(b);
							}
						}
					}
				}
				catch (IOException e) {
				}
				finally {
					if (in != null) {
						try {
							in.close();
						}
						catch (IOException io2) {
						}
					}
					if (out != null) {
						try {
							out.close();
						}
						catch (IOException io2) {
						}
					}
				}
			}
		}
		return templateFile;
	}

	public static File getFaviconDir()
	{
		if (faviconDir == null)
		{
			File config = AppPaths.getConfigDir();
			if (config != null)
			{
				faviconDir = ensureDirectory(new File(config, FAVICON_DIR));
			}
			else
				return null;
		}
		return faviconDir;
	}

	public static File getReportsDir()
	{
		if (reportsDir == null)
		{
			File config = AppPaths.getConfigDir();
			if (config != null)
			{
				reportsDir = ensureDirectory(new File(config, REPORTS_DIR));
			}
			else
				return null;
		}
		return reportsDir;
	}

	/**
	 * The cache root is created once and cached. A null or empty child returns the root; otherwise
	 * the named subfolder is created if needed on every call and is not cached.
	 */
	public static File getCacheDir(String child)
	{
		if (cacheDir == null)
		{
			File config = AppPaths.getConfigDir();
			if (config != null)
			{
				cacheDir = ensureDirectory(new File(config, CACHE_DIR));
			}
			else
				return null;
		}
		if (cacheDir != null)
		{
			if (child == null || child.equals(""))
				return cacheDir;
			File cache = ensureDirectory(new File(cacheDir.getAbsoluteFile(), child));
			return cache;
		}
		return null;
	}

	/**
	 * Uses the java.io.tmpdir system property, cached after the first call.
	 */
	public static File getTmpDir()
	{
		if (tmpDir == null)
		{
			tmpDir = new File(System.getProperty(PROP_TMP_DIR));
			if (tmpDir == null)
			{
				System.err.println("Please define " + "java.io.tmpdir" + " environment to specify temporary directory.");
				tmpDir = ensureDirectory(new File(appDataDir, TMP_DIR));
			}
		}
		return tmpDir;
	}

	/**
	 * Entry point for lazy initialisation: the first call runs initDirs, and later calls return
	 * the cached directory.
	 */
	public static File getConfigDir()
	{
		if (configDir == null)
		{
			initDirs();
		}
		return configDir;
	}

	public static File getAppDataDir()
	{
		if (appDataDir == null)
		{
			initDirs();
		}
		return appDataDir;
	}

}
