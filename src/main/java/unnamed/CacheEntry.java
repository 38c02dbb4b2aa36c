package unnamed;

import java.util.List;

/**
 * A folder listing kept by CacheManager: the folder, its entries and the
 * time the listing was read.
 */
public final class CacheEntry
{
	public FileEntry file;
	public List<FileEntry> listing;
	public long timestamp;

	public CacheEntry(FileEntry file, List<FileEntry> listing, long timestamp)
	{
		this.file = file;
		this.listing = listing;
		this.timestamp = timestamp;
	}

	/**
	 * Replaces the folder only. The listing and the timestamp stay as they are.
	 */
	public void setFile(FileEntry file)
	{
		this.file = file;
	}
}
