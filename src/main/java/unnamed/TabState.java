package unnamed;

/**
 * The saved state of one file-panel tab, restored on the next start:
 * the site ("0" the local computer, "-1" a remote tab without a site),
 * the folder shown and the sort order.
 */
public class TabState
{
	/** Id of the site shown, "0" local, "-1" not connected. */
	public String siteId;
	/** Folder shown in the tab, or null. */
	public String remotePath;
	/** Sorted column (see {@link FileComparator}). */
	public int sortField;
	public boolean ascending;

	public TabState(String siteId, String remotePath, int sortField, boolean ascending)
	{
		this.siteId = siteId;
		this.remotePath = remotePath;
		this.sortField = sortField;
		this.ascending = ascending;
	}

	public String toString()
	{
		// Debug text such as "0:/home (1 asc)"; a null folder prints as "null".
		return siteId + ":" + remotePath + " (" + sortField + (ascending ? " asc)" : " desc)");
	}
}
