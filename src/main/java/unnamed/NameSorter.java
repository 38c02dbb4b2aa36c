package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * File name parts (extension, base name) and the icons and type descriptions
 * shown for files, folders and sites. Icons of local files come from the
 * system (through the file chooser); other files get the system icon of
 * their extension, cached.
 */
public final class NameSorter
{
	/**
	 * May be null. Icons and descriptions then come only from the defaults and the extension.
	 */
	private final JFileChooser chooser;

	/** Icons by lower case extension */
	private final Map<String, Icon> iconCache = new HashMap<String, Icon>();

	/** Type descriptions by lower case extension */
	private final Map<String, String> typeCache = new HashMap<String, String>();

	public NameSorter(JFileChooser chooser)
	{
		this.chooser = chooser;
	}

	/**
	 * Returns the extension of a file name or path without the dot, or null if
	 * it has none (a leading dot of a hidden file is not an extension).
	 */
	public static String getExtension(String name)
	{
		if (name == null)
			return null;
		String base = baseName(name);
		int dot = base.lastIndexOf('.');
		// No dot, a leading dot (".profile") or a trailing dot ("file.") all mean no extension.
		if (dot <= 0 || dot == base.length() - 1)
			return null;
		return base.substring(dot + 1);
	}

	/**
	 * Returns the name without its extension (and without the dot).
	 */
	public static String stripExtension(String name)
	{
		String ext = getExtension(name);
		if (ext == null)
			return name;
		// Cuts from the full path, so "a/b.txt" gives "a/b".
		return name.substring(0, name.length() - ext.length() - 1);
	}

	/**
	 * Returns the file name of a path without folders and extension
	 * ("/a/b/1370000000000.queue" gives "1370000000000").
	 */
	public static String normalizePath(String path)
	{
		if (path == null)
			return null;
		return stripExtension(baseName(path));
	}

	private static String baseName(String path)
	{
		// Takes both separators into account, so "C:\x\y.txt" and "/x/y.txt" both give "y.txt".
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return sep >= 0 ? path.substring(sep + 1) : path;
	}

	/**
	 * Returns the icon of a file or folder.
	 */
	public Icon getIcon(FileEntry entry)
	{
		if (entry == null)
			return getDefaultFileIcon();
		if (entry.isDirectory())
			return getFolderIcon();
		// An existing local file is asked for its own icon, and that icon is not cached.
		File local = localFile(entry);
		if (local != null && chooser != null)
		{
			Icon icon = chooser.getIcon(local);
			if (icon != null)
				return icon;
		}
		return getIconForName(entry.getName());
	}

	/**
	 * Returns the icon for a file of this name (by its extension).
	 */
	public synchronized Icon getIconForName(String name)
	{
		String ext = getExtension(name);
		if (ext == null)
			return getDefaultFileIcon();
		// Keys are lowered with a fixed locale, so "JPG" and "jpg" share one entry whatever the
		// default locale.
		String key = ext.toLowerCase(Locale.ENGLISH);
		// containsKey also keeps a cached null from being looked up again.
		if (iconCache.containsKey(key))
			return iconCache.get(key);
		Icon icon = null;
		// One empty sample file per extension lets the system answer for types that have no local
		// file.
		File sample = sampleFile(key);
		if (sample != null && chooser != null)
			icon = chooser.getIcon(sample);
		if (icon == null)
			icon = getDefaultFileIcon();
		iconCache.put(key, icon);
		return icon;
	}

	/**
	 * Returns the icon of a folder.
	 */
	public Icon getFolderIcon()
	{
		Icon icon = UIManager.getIcon("FileView.directoryIcon");
		return icon != null ? icon : AppResources.directoryIcon;
	}

	/**
	 * Returns the icon of a file of unknown type.
	 */
	public Icon getDefaultFileIcon()
	{
		Icon icon = UIManager.getIcon("FileView.fileIcon");
		return icon != null ? icon : AppResources.fileIcon;
	}

	/**
	 * Returns the icon of a site's protocol.
	 */
	public Icon getSiteIcon(Site site)
	{
		Icon icon = null;
		if (site != null)
		{
			switch (site.protocolType)
			{
			case Site.PROTOCOL_SSL_IMPLICIT:
			case Site.PROTOCOL_SSL_EXPLICIT:
			case Site.PROTOCOL_TLS_EXPLICIT:
			case Site.PROTOCOL_SFTP_SSH:
				icon = AppResources.protocolSFTP;
				break;
			case Site.PROTOCOL_WEBDAV:
			case Site.PROTOCOL_WEBDAV_HTTPS:
				icon = AppResources.protocolWebDav;
				break;
			case Site.PROTOCOL_S3:
			case Site.PROTOCOL_S3_HTTPS:
				icon = AppResources.protocolS3;
				break;
			case Site.PROTOCOL_GS:
			case Site.PROTOCOL_GS_HTTPS:
				icon = AppResources.protocolGS;
				break;
			case Site.PROTOCOL_GLACIER:
			case Site.PROTOCOL_GLACIER_HTTPS:
				icon = AppResources.protocolGlacier;
				break;
			default:
				// Every other protocol type, plain FTP included, gets the FTP icon.
				icon = AppResources.protocolFTP;
			}
		}
		// A null site or a missing protocol icon falls back to the generic bookmark icon.
		return icon != null ? icon : AppResources.bookmarksGenericIcon;
	}

	/**
	 * Returns the type description shown in the "Type" column.
	 */
	public synchronized String getFileTypeDescription(FileEntry entry)
	{
		if (entry == null)
			return "";
		if (entry.isDirectory())
			return AppResources.directoryDescriptionText != null ? AppResources.directoryDescriptionText : "Folder";
		File local = localFile(entry);
		if (local != null && chooser != null)
		{
			String desc = chooser.getTypeDescription(local);
			if (desc != null)
				return desc;
		}
		String ext = getExtension(entry.getName());
		if (ext == null)
			return AppResources.fileDescriptionText != null ? AppResources.fileDescriptionText : "File";
		String key = ext.toLowerCase(Locale.ENGLISH);
		String desc = typeCache.get(key);
		if (desc == null)
		{
			File sample = sampleFile(key);
			if (sample != null && chooser != null)
				desc = chooser.getTypeDescription(sample);
			// Without a system description, "pdf" becomes "PDF File".
			if (desc == null || desc.length() == 0)
				desc = ext.toUpperCase(Locale.ENGLISH) + " " + (AppResources.fileDescriptionText != null ? AppResources.fileDescriptionText : "File");
			typeCache.put(key, desc);
		}
		return desc;
	}

	/**
	 * Returns the key that sorts entries by type: folders first, then by type
	 * description and extension.
	 */
	public String getSortKey(FileEntry entry)
	{
		// "" sorts before every file key, since those all start with "1".
		if (entry.isDirectory())
			return "";
		String ext = getExtension(entry.getName());
		// "\0" ends the description before the extension. For example "1text document\0txt" sorts
		// first by description, then by extension.
		return "1" + getFileTypeDescription(entry).toLowerCase(Locale.ENGLISH) + "\0" + (ext == null ? "" : ext.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Forgets the cached icons and type descriptions.
	 */
	public synchronized void clearCache()
	{
		iconCache.clear();
		typeCache.clear();
	}

	private static File localFile(FileEntry entry)
	{
		if (!entry.isLocal())
			return null;
		File f = entry.getFile();
		// A local entry whose file does not exist is handled like a remote one, by its extension.
		return f != null && f.exists() ? f : null;
	}

	/**
	 * An empty file with the extension in the temp folder, for asking the system
	 * about that type.
	 */
	private static File sampleFile(String ext)
	{
		try
		{
			// The folder is made when missing. Any failure gives null, and callers then use the
			// default icon or description.
			File dir = new File(System.getProperty("java.io.tmpdir"), "dalrinex-types");
			if (!dir.isDirectory() && !dir.mkdirs())
				return null;
			File f = new File(dir, "sample." + ext);
			// An existing sample file is reused.
			if (!f.exists() && !f.createNewFile())
				return null;
			return f;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
