/*
 * Orders FileEntry objects: nulls first, files before directories, then by the field sortKey
 * selects (1 size, 2 extension, 3 last-modified date, 4 owner, 5 link name, otherwise name),
 * reversed when ascending is false. Ties on size or date, and owner or link sorts of entries not
 * both remote, fall back to a name comparison through the default-locale Collator.
 */
package unnamed;

import java.text.Collator;
import java.util.Comparator;

/**
 * Comparator which determines file sorting behavior
 */
public final class FileComparator implements Comparator {
	public int sortKey = 0;
	public boolean ascending = true;

	private Collator collator = null;


	public FileComparator(int sortKey, boolean ascending) {
		this.sortKey = sortKey;
		this.ascending = ascending;
		collator = Collator.getInstance();
	}


	public final int compare(Object obj1, Object obj2) {
		if (obj1 == null) {
			if (obj2 == null) {
				return 0;
			}

			return -1;
		}

		if (obj2 == null) {
			return 1;
		}

		return compareBy((FileEntry) obj1, (FileEntry) obj2, sortKey);
	}


	private int compareBy(FileEntry i, FileEntry j, int sortKey) {
		// Looping lets a case set sortKey to 0 and break out of the switch to retry by name; two
		// files of 100 bytes each end up ordered by name.
		while (true) {
			if ((i == null) && (j == null)) {
				return 0;
			}

			if (i == null) {
				return -1;
			}

			if (j == null) {
				return 1;
			}

			// files always come before directories

			if (i.isFile() && !j.isFile()) {
				// This rule and the null checks ignore ascending.
				return -1;
			}

			if (!i.isFile() && j.isFile()) {
				return 1;
			}

			int result;
			String s, s2;

			switch (sortKey) {
				case 1:
					if (i.getSize() == j.getSize()) {
						sortKey = 0; // fall back to name based if same
						// file size
					}

					else if (i.getSize() > j.getSize()) {
						return ascending ? 1 : -1;
					}

					else {
						return ascending ? -1 : 1;
					}

					break;

				case 2: {
					// When either entry lacks its own sort key, extensions are compared with the
					// Collator, a missing one first; otherwise NameSorter's keys decide.
					if (!i.hasSortKey() || !j.hasSortKey()) {
						// use collator - file cannot generate its own sort key
						s = NameSorter.getExtension(i.getName());
						s2 = NameSorter.getExtension(j.getName());
						result = (s == null) ? ((s2 == null) ? 0 : -1)
								: ((s2 == null) ? 1 : collator.compare(s, s2));

						return ascending ? result : -result;
					}

					NameSorter h = AppResources.getInstance().getChooserHelper();
					result = h.getSortKey(i).compareTo(h.getSortKey(j));

					return ascending ? result : -result;
				}

				case 3:
					// == compares references, so only the same object or two nulls fall back to
					// name; a null date sorts first regardless of ascending.
					if (i.getLastModified() == j.getLastModified()) {
						sortKey = 0; // fall back to name based if same
						// date
					}

					else if (i.getLastModified() != null) {
						if (j.getLastModified() == null) {
							return 1;
						}

						result = i.getLastModified().compareTo(j.getLastModified());

						return ascending ? result : -result;
					} else if (j.getLastModified() == null) {
						return 0;
					}

					else {
						return -1;
					}

					break;

				case 4:
					if (!i.isRemote() || !j.isRemote()) {
						sortKey = 0;

						break;
					}

					s = i.getOwner();
					s2 = j.getOwner();
					result = (s == null) ? ((s2 == null) ? 0 : -1)
							: ((s2 == null) ? 1 : collator.compare(s, s2));

					return ascending ? result : -result;

				case 5:
					if (!i.isRemote() || !j.isRemote()) {
						sortKey = 0;

						break;
					}

					s = i.getLinkName();
					s2 = j.getLinkName();
					result = (s == null) ? ((s2 == null) ? 0 : -1)
							: ((s2 == null) ? 1 : collator.compare(s, s2));

					return ascending ? result : -result;

				default:
					s = i.getName();
					s2 = j.getName();
					result = collator.compare(s, s2);

					return ascending ? result : -result;
			}
		}
	}
}
