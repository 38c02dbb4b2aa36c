package unnamed;

import java.io.IOException;

/**
 * An operation applied to every entry of a tree of files by
 * FileEntry.traverse (search, delete, move, chmod, metadata...). The walk
 * goes down to getMaxDepth() levels; apply(SyncContext) is called once when
 * the walk is over.
 */
public interface TraversalOptions
{
	/**
	 * The number of levels to walk; 1 applies the operation to the given
	 * entries only.
	 */
	public int getMaxDepth();

	/**
	 * Whether the walk goes into folders (and archives) at all.
	 */
	public boolean isRecursive();

	/**
	 * Whether the operation is applied to a folder before its children (and
	 * retried at once on an I/O error), otherwise after them.
	 */
	public boolean isRetryEnabled();

	/**
	 * Whether remote folders may be listed from the listing cache.
	 */
	public boolean useCache();

	/**
	 * Whether the cached listing of a remote folder is dropped once the
	 * folder is done.
	 */
	public boolean isInvalidateCache();

	/**
	 * Applies the operation to one entry.
	 */
	public void apply(FileEntry entry, SyncContext context) throws IOException, ServiceException;

	/**
	 * Called once after the walk.
	 */
	public void apply(SyncContext context) throws IOException, ServiceException;
}
