package unnamed;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The keyboard shortcuts of the actions, by action command name.
 * <p>
 * Built-in defaults can be changed in the profile file {@link #FILE_NAME} in the
 * config folder: one "command=keystroke" per line in {@link KeyStroke#getKeyStroke(String)}
 * syntax, where "menu" stands for the platform's shortcut key (Ctrl, or Command on Mac);
 * an empty value removes the shortcut.
 */
public final class ProfileKeyBindings
{
	private static Log log = LogFactory.getLog(ProfileKeyBindings.class);

	/** Name of the profile file in the config folder */
	public static final String FILE_NAME = "keys.properties";

	/**
	 * These apply unless the profile file sets the same command. toKeyStroke replaces "menu" with
	 * the platform shortcut mask.
	 */
	private static final String[][] DEFAULTS = {
		{ "copy", "menu C" },
		{ "cut", "menu X" },
		{ "paste", "menu V" },
		{ "select_all", "menu A" },
		{ "delete", "DELETE" },
		{ "rename", "F2" },
		{ "view", "F3" },
		{ "edit", "F4" },
		{ "refresh", "F5" },
		{ "new_folder", "F7" },
		{ "properties", "alt ENTER" },
		{ "enter_pressed", "ENTER" },
		{ "change_to_parent_directory", "BACK_SPACE" },
		{ "help_contents", "F1" },
		{ "find", "menu F" },
		{ "navigate_to_line", "menu L" },
		{ "site_manager", "menu S" },
		{ "tab", "menu T" },
		{ "close_tab", "menu W" },
		{ "exit", "menu Q" },
		{ "zoom_in", "menu EQUALS" },
		{ "zoom_out", "menu MINUS" },
		{ "next_image", "PAGE_DOWN" },
		{ "previous_image", "PAGE_UP" },
	};

	/**
	 * Loaded on the first lookup and then kept; later edits to the file are not read again.
	 */
	private static Map<String, String> bindings = null;

	private ProfileKeyBindings()
	{
	}

	/**
	 * Returns the shortcut of an action command, or null if it has none.
	 */
	public static synchronized KeyStroke getKeyStroke(String command)
	{
		if (command == null)
			return null;
		if (bindings == null)
			bindings = load();
		String text = bindings.get(command);
		// An empty value in the file overrides a default and removes that shortcut.
		if (text == null || text.trim().length() == 0)
			return null;
		return toKeyStroke(text.trim());
	}

	/**
	 * Turns "menu X" style text into a key stroke; null if malformed.
	 */
	static KeyStroke toKeyStroke(String text)
	{
		boolean menu = false;
		StringBuilder rest = new StringBuilder();
		// "menu shift Z" becomes "shift Z" with the menu mask added. The word "menu" may stand
		// anywhere in the text.
		for (String part : text.split("\\s+"))
		{
			if (part.equals("menu"))
			{
				menu = true;
				continue;
			}
			if (rest.length() > 0)
				rest.append(' ');
			rest.append(part);
		}
		KeyStroke ks = KeyStroke.getKeyStroke(rest.toString());
		if (ks == null || !menu)
			return ks;
		// KeyStroke.getKeyStroke(String) does not know "menu", so the stroke is rebuilt with the
		// mask added and the release flag kept.
		return KeyStroke.getKeyStroke(ks.getKeyCode(), ks.getModifiers() | menuMask(), ks.isOnKeyRelease());
	}

	private static int menuMask()
	{
		if (!GraphicsEnvironment.isHeadless())
		{
			try
			{
				// If this throws, the code falls back to the platform guess below.
				return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
			}
			catch (Exception e)
			{
				// fall through to the platform guess
			}
		}
		return Platform.isMacOs() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
	}

	private static Map<String, String> load()
	{
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < DEFAULTS.length; i++)
			map.put(DEFAULTS[i][0], DEFAULTS[i][1]);
		File dir = AppPaths.getConfigDir();
		File file = dir == null ? null : new File(dir, FILE_NAME);
		if (file != null && file.isFile())
		{
			InputStream in = null;
			try
			{
				in = new FileInputStream(file);
				Properties props = new Properties();
				props.load(in);
				// Keys are trimmed here, but values are kept as written; getKeyStroke trims them.
				for (String key : props.stringPropertyNames())
					map.put(key.trim(), props.getProperty(key));
			}
			catch (Exception e)
			{
				// props.load fails before anything from the file is put, so only the defaults
				// remain.
				log.warn("Cannot read " + file + ": " + e.getMessage());
			}
			finally
			{
				IoUtils.closeQuietly(in);
			}
		}
		return map;
	}
}
