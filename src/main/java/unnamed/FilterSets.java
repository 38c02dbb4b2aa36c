package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A set of file extensions, matched case-insensitively against file names,
 * and the sets the filter options keep: files to transfer in ASCII mode,
 * files to transfer first, and files to skip.
 */
public class FilterSets {

	/** Extensions of files transferred in ASCII mode. */
	public static FilterSets ASCII = create();

	/** Extensions of files transferred before the others. */
	public static FilterSets PRIORITY = create();

	/** Extensions of files skipped in transfers. */
	public static FilterSets SKIP = create();

	/** Files transferred in binary mode: all files that are not ASCII ones. */
	public static final FilterSets BINARY = new FilterSets() {
		@Override
		public boolean matches(String fileName) {
			// Null is neither ASCII nor binary. Every other name that is not ASCII is binary, so
			// BINARY needs no entries of its own.
			return fileName != null && !ASCII.matches(fileName);
		}
	};

	private final List<String> entries = new ArrayList<String>();

	public static FilterSets create() {
		return new FilterSets();
	}

	/** Adds an extension, without the dot. */
	public synchronized void add(String extension) {
		// Duplicates are compared case-sensitively here, although matching ignores case.
		if (extension != null && !entries.contains(extension)) {
			entries.add(extension);
		}
	}

	/** Whether the file name ends with "." and one of the extensions. */
	public synchronized boolean matches(String fileName) {
		if (fileName == null) {
			return false;
		}
		// Only the text after the last dot counts: "a.tar.gz" matches "gz", not "tar.gz". A name
		// without a dot never matches.
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String extension = fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
		for (String e : entries) {
			if (e.toLowerCase(Locale.ENGLISH).equals(extension)) {
				return true;
			}
		}
		return false;
	}

	/** The extensions, in the order added. */
	public synchronized List getEntries() {
		// Returns a copy, so callers may iterate over it while others add.
		return new ArrayList<String>(entries);
	}
}
