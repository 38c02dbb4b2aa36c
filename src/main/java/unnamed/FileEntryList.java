package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of file entries, the payload of a drag and drop between file
 * tables.
 */
public class FileEntryList extends ArrayList<FileEntry>
{
	private static final long serialVersionUID = 1L;

	public FileEntryList()
	{
	}

	/**
	 * Copies the given entries in the collection's iteration order.
	 */
	public FileEntryList(Collection<? extends FileEntry> entries)
	{
		super(entries);
	}
}
