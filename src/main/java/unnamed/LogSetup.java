package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.LogManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets up java.util.logging from the profile's log configuration
 * ({@link AppPaths#getLogConfigFile()}, written with defaults when missing)
 * and applies later edits of that file.
 */
public final class LogSetup
{
	private static Log log = LogFactory.getLog(LogSetup.class);

	/** Start mode of the desktop program */
	public static final int MODE_DESKTOP = 1;

	private static int mode = 0;
	private static File configFile = null;
	private static long configStamp = 0;

	private LogSetup()
	{
	}

	/**
	 * Reads the log configuration of the profile.
	 *
	 * @param startMode how the program was started ({@link #MODE_DESKTOP})
	 */
	public static synchronized void init(int startMode)
	{
		mode = startMode;
		configFile = AppPaths.getLogConfigFile();
		// Resetting the stamp makes refresh read the file even if its time matches the last read.
		configStamp = 0;
		refresh();
		log.info("Logging set up (mode " + mode + ") from " + configFile);
	}

	/**
	 * Reads the log configuration again if its file changed since it was last read.
	 */
	public static synchronized void refresh()
	{
		// Without a file the current logging configuration stays as it is.
		if (configFile == null || !configFile.isFile())
			return;
		long stamp = configFile.lastModified();
		// An edit that keeps the same modification time is not picked up.
		if (stamp == configStamp)
			return;
		InputStream in = null;
		try
		{
			in = new FileInputStream(configFile);
			LogManager.getLogManager().readConfiguration(in);
			// The stamp is stored only after a successful read, so a failed read is tried again on
			// the next refresh.
			configStamp = stamp;
		}
		catch (Exception e)
		{
			log.warn("Cannot read log configuration " + configFile + ": " + e.getMessage());
		}
		finally
		{
			IoUtils.closeQuietly(in);
		}
	}
}
