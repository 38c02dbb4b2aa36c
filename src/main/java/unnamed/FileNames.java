package unnamed;

import java.io.File;

/**
 * Local file names made from remote names.
 */
public final class FileNames
{
	/** Characters that cannot stand in a file name on one of the platforms. */
	private static final String INVALID_CHARS = "\\/:*?\"<>|";

	private FileNames()
	{
	}

	/**
	 * Returns the name with every character that cannot stand in a local
	 * file name replaced by '_'; an empty name becomes "_".
	 */
	public static String toSafeName(String name)
	{
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Characters below 32 and those in INVALID_CHARS become '_'. For example, "a:b?.txt"
			// becomes "a_b_.txt".
			sb.append(c < 32 || INVALID_CHARS.indexOf(c) >= 0 ? '_' : c);
		}
		String safe = sb.toString().trim();
		// Empty, "." and ".." would name the folder itself or its parent, so they become "_", "_."
		// and "_..".
		if (safe.length() == 0 || safe.equals(".") || safe.equals(".."))
			safe = "_" + safe;
		return safe;
	}

	/**
	 * The file named after <code>name</code> (made safe) in the folder.
	 */
	public static File resolve(File folder, String name)
	{
		return new File(folder, toSafeName(name));
	}
}
