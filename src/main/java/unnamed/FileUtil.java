package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * File name helpers: zero-padded part numbers and path lists.
 */
public final class FileUtil
{
	private FileUtil()
	{
	}

	/**
	 * Writes a number with leading zeros to at least the given width ("007").
	 * Negative numbers keep their sign in front.
	 */
	public static String zeroPad(int value, int width)
	{
		// Widened to long before abs so that Integer.MIN_VALUE yields its digits instead of
		// staying negative. For example, zeroPad(-7, 3) gives "-007".
		String digits = String.valueOf(Math.abs((long) value));
		StringBuilder sb = new StringBuilder();
		if (value < 0)
			sb.append('-');
		for (int i = digits.length(); i < width; i++)
			sb.append('0');
		return sb.append(digits).toString();
	}

	/**
	 * Returns the file entries for a list of paths.
	 */
	public static List<FileEntry> toFileEntries(List<String> paths)
	{
		List<FileEntry> entries = new ArrayList<FileEntry>();
		// A null list of paths gives an empty list.
		if (paths == null)
			return entries;
		for (String path : paths)
			entries.add(FileEntry.fromPath(path));
		return entries;
	}
}
