package unnamed;

import java.io.File;

/**
 * Folders the program keeps its own working files in, under the
 * application data folder.
 */
public final class Workspace
{
	/** Sub-folder of the application data folder for Glacier inventories. */
	public static final String INVENTORY_DIR = "inventory";

	private Workspace()
	{
	}

	/**
	 * The folder the Glacier vault inventories of a host are downloaded to,
	 * created when missing; null when it cannot be created.
	 */
	public static File getInventoryFolder(String host)
	{
		File base = AppPaths.getAppDataDir();
		if (base == null)
			return null;
		// Each host has its own sub-folder of inventory; a null host is treated as an empty name.
		File folder = new File(new File(base, INVENTORY_DIR), FileNames.toSafeName(host == null ? "" : host));
		// An existing folder is reused; null is also returned when mkdirs fails.
		if (!folder.isDirectory() && !folder.mkdirs())
			return null;
		return folder;
	}
}
