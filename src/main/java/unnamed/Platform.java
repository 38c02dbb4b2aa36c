package unnamed;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Operating system helpers: platform checks, the Mac sandbox state,
 * starting outside programs and opening URLs in the browser.
 */
public final class Platform
{
	private static Log log = LogFactory.getLog(Platform.class);

	/**
	 * Lower-cased with the English locale, so the startsWith checks do not depend on the default
	 * locale (in a Turkish locale "WINDOWS" would not lower-case to "windows").
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

	/** Line separator of this system */
	public static final String SYSTEM_LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	/** Name of the system file manager ("Reveal in ..."), or null if there is none */
	public static final String DEFAULT_FILE_MANAGER_NAME = OS_NAME.startsWith("mac") ? "Finder"
			: OS_NAME.startsWith("windows") ? "Explorer" : "File Manager";

	/** System property that turns off the first-run dialogs (automated runs) */
	public static final String SILENT_PROPERTY = "dalrinex.silent";

	/** System property that turns off the update check and registration menu */
	public static final String NO_UPDATE_PROPERTY = "dalrinex.noupdate";

	private static boolean sandboxed = false;

	private Platform()
	{
	}

	/**
	 * Returns true on Mac OS X.
	 */
	public static boolean isMacOs()
	{
		return OS_NAME.startsWith("mac");
	}

	/**
	 * Returns true on Windows.
	 */
	public static boolean isWindows()
	{
		return OS_NAME.startsWith("windows");
	}

	/**
	 * Returns true on Windows Vista or later (NT 6.x and up).
	 */
	public static boolean isWindows6()
	{
		if (!isWindows())
			return false;
		String version = System.getProperty("os.version", "0");
		int dot = version.indexOf('.');
		// Only the major number counts: "6.1" gives 6 and "10.0" gives 10. A value that does not
		// parse gives the default 0, which is false.
		return ArgValues.parseInt(dot > 0 ? version.substring(0, dot) : version, 0) >= 6;
	}

	/**
	 * Returns true when the program was started by Java Web Start.
	 */
	public static boolean isWebStart()
	{
		return System.getProperty("javawebstart.version") != null;
	}

	/**
	 * Returns true when the program runs in the Mac App Store sandbox.
	 */
	public static boolean isSandboxed()
	{
		return sandboxed;
	}

	/**
	 * Marks the program as running in the Mac App Store sandbox.
	 */
	public static void setSandboxed(boolean flag)
	{
		sandboxed = flag;
	}

	/**
	 * Returns the data folder of the Mac sandbox container, or null when not in a container.
	 */
	public static String getSandboxDir()
	{
		// Without this variable there is no container, so the result is null. Inside a container
		// the home folder is returned.
		if (System.getenv("APP_SANDBOX_CONTAINER_ID") == null)
			return null;
		return getHomeDir();
	}

	/**
	 * Returns the user's home folder.
	 */
	public static String getHomeDir()
	{
		return System.getProperty("user.home");
	}

	/**
	 * Returns the user's Library folder (Mac).
	 */
	public static String getLibraryDirectory()
	{
		return new File(getHomeDir(), "Library").getAbsolutePath();
	}

	/**
	 * Returns true when no first-run dialog may be shown: console mode, no display,
	 * or the system property {@link #SILENT_PROPERTY} set.
	 */
	public static boolean isSilentMode()
	{
		return AppPaths.isConsoleMode() || GraphicsEnvironment.isHeadless() || Boolean.getBoolean(SILENT_PROPERTY);
	}

	/**
	 * Returns true when the update check and the registration menu are not offered:
	 * store builds (sandbox) update through the store.
	 */
	public static boolean isUpdateDisabled()
	{
		return isSandboxed() || Boolean.getBoolean(NO_UPDATE_PROPERTY);
	}

	/**
	 * Returns true when this Java offers TLS 1.2.
	 */
	public static boolean isTls12Supported()
	{
		try
		{
			// Only checks whether TLS 1.2 is available; the context is not kept.
			SSLContext.getInstance("TLSv1.2");
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns true for a popup menu mouse event (right click, or control-click on Mac).
	 */
	public static boolean isPopupTrigger(MouseEvent e)
	{
		if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
			return true;
		// A control-click with the left button counts as a popup trigger on Mac even when the
		// event does not flag it as one.
		return isMacOs() && SwingUtilities.isLeftMouseButton(e) && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
	}

	/**
	 * Returns true for a plain primary button click (not a popup trigger).
	 */
	public static boolean isLeftClick(MouseEvent e)
	{
		return SwingUtilities.isLeftMouseButton(e) && !isPopupTrigger(e);
	}

	/**
	 * Opens the URL in the system browser.
	 *
	 * @return false if no browser could be started
	 */
	public static boolean openUrl(String url)
	{
		if (url == null || url.trim().equals(""))
			return false;
		try
		{
			// Desktop browsing is tried first. If it is unsupported or throws, the platform
			// command below is used.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url.trim()));
				return true;
			}
		}
		catch (Exception e)
		{
			log.debug("Desktop browse failed: " + e.getMessage());
		}
		String[] cmd;
		if (isMacOs())
			cmd = new String[] { "open", url.trim() };
		else if (isWindows())
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url.trim() };
		else
			cmd = new String[] { "xdg-open", url.trim() };
		try
		{
			// Returns true as soon as the process starts; whether a browser actually opened is not
			// checked.
			new ProcessBuilder(cmd).start();
			return true;
		}
		catch (IOException e)
		{
			log.error("Failed to open " + url + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Shows the file selected in the system file manager.
	 */
	public static void openInFileManager(File file) throws IOException
	{
		if (file == null)
			return;
		// The Mac and Windows commands select the file in the file manager. xdg-open can only open
		// a folder, so it gets the folder itself or the parent of the file.
		String[] cmd;
		if (isMacOs())
			cmd = new String[] { "open", "-R", file.getAbsolutePath() };
		else if (isWindows())
			cmd = new String[] { "explorer", "/select," + file.getAbsolutePath() };
		else
			cmd = new String[] { "xdg-open", (file.isDirectory() ? file : file.getAbsoluteFile().getParentFile()).getAbsolutePath() };
		new ProcessBuilder(cmd).start();
	}

	/**
	 * Starts an outside program.
	 *
	 * @param command the program (path or name on the PATH)
	 * @param arguments its arguments, separated by blanks; double quotes group words
	 * @param directory the working folder, or null for the current one
	 * @param env environment entries "name=value" added to this program's, or null
	 * @return the started process
	 */
	public static Process execute(String command, String arguments, File directory, String[] env) throws IOException
	{
		if (command == null || command.trim().equals(""))
			throw new IOException("No command");
		List<String> cmd = new ArrayList<String>();
		// The command is only trimmed, not split, so a program path with blanks stays one word.
		cmd.add(command.trim());
		cmd.addAll(splitArguments(arguments));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// A folder that does not exist is ignored, and the process starts in the current folder.
		if (directory != null && directory.isDirectory())
			pb.directory(directory);
		if (env != null)
		{
			for (int i = 0; i < env.length; i++)
			{
				// Entries with no '=' or with an empty name (a leading '=') are skipped. The value
				// may contain further '='.
				int eq = env[i] == null ? -1 : env[i].indexOf('=');
				if (eq > 0)
					pb.environment().put(env[i].substring(0, eq), env[i].substring(eq + 1));
			}
		}
		return pb.start();
	}

	/**
	 * Splits an argument line at blanks; double quotes keep blanks inside one argument.
	 */
	static List<String> splitArguments(String arguments)
	{
		List<String> args = new ArrayList<String>();
		if (arguments == null)
			return args;
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (int i = 0; i < arguments.length(); i++)
		{
			char c = arguments.charAt(i);
			if (c == '"')
			{
				// The quote characters are not kept. Because any is set, an empty pair "" still
				// gives an empty argument.
				quoted = !quoted;
				any = true;
			}
			else if (Character.isWhitespace(c) && !quoted)
			{
				// A run of blanks gives no empty arguments.
				if (any)
					args.add(cur.toString());
				cur.setLength(0);
				any = false;
			}
			else
			{
				cur.append(c);
				any = true;
			}
		}
		// An unclosed quote keeps the rest of the line, blanks included, as one argument. For
		// example, a "b c" d gives [a, b c, d].
		if (any)
			args.add(cur.toString());
		return args;
	}
}
