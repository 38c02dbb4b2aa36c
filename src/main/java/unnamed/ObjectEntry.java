package unnamed;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * One archive of the local Glacier catalogue (DumpCache): its key in the
 * vault, size, dates, archive id and the metadata of its description.
 */
public class ObjectEntry
{
	/** The object key in the vault ("dir/file", "dir/" for a folder placeholder). */
	public String key = null;

	/** The size of the archive, in bytes. */
	public long size = 0L;

	/** The length the description gives (0 for an empty file sent as one byte), or -1. */
	public long length = -1L;

	/** The modification time of the source file, or null. */
	public Date lastModified = null;

	/** When the archive was created in the vault (from an inventory), or null. */
	public Date creationDate = null;

	/** The Glacier archive id, or null when not known. */
	public String archiveId = null;

	/**
	 * No accessor exists for this field; it is read and written directly, like the other public
	 * fields.
	 */
	public String eTag = null;

	/** The SHA-256 tree hash of the archive (from an inventory), or null. */
	public String treeHash = null;

	/** Where the entry comes from: 0 from this session, 1 loaded from a dump. */
	public int status = 0;

	/**
	 * A TreeMap keeps the names sorted. Putting a name that is already there replaces its value.
	 */
	private final Map<String, Object> metadata = new TreeMap<String, Object>();

	public ObjectEntry()
	{
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return this.key;
	}

	/**
	 * The metadata of the archive description (name=value pairs), sorted by
	 * name.
	 */
	public Map<String, Object> getMetadata()
	{
		// Returns the live map, not a copy, so changes made through it change this entry.
		return this.metadata;
	}

	public void putMetadata(String name, Object value)
	{
		this.metadata.put(name, value);
	}

	@Override
	public String toString()
	{
		// A null key or archive id prints as "null".
		return this.key + " (" + this.size + " bytes, archiveId=" + this.archiveId + ")";
	}
}
