package unnamed;

/**
 * What a client's get(local, remote, options) is to fetch: the byte range of
 * the file (null for all of it) and, for Glacier, the retrieval job whose
 * output is downloaded.
 */
public final class DownloadOptions
{
	/** The inclusive byte range to fetch, or null for the whole file. */
	public ArchiveInfo range = null;

	/** The Glacier retrieval job, or null. */
	public String jobId = null;

	public DownloadOptions()
	{
	}

	public DownloadOptions(ArchiveInfo range)
	{
		this.range = range;
	}

	/**
	 * The first byte of the range, or null.
	 */
	public Long getRangeStart()
	{
		// Null from any of the three getters means the whole file is fetched.
		return (this.range == null) ? null : this.range.start;
	}

	/**
	 * The last byte of the range (inclusive), or null.
	 */
	public Long getRangeEnd()
	{
		// Inclusive, as the range field states.
		return (this.range == null) ? null : this.range.end;
	}

	/**
	 * The number of bytes of the range, or null for the whole file.
	 */
	public Long getLength()
	{
		return (this.range == null) ? null : this.range.getLength();
	}
}
