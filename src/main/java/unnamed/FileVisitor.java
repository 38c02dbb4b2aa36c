package unnamed;

import java.io.IOException;

/**
 * Moves remote entries within their site (RemoteDirectoryModel.moveFiles).
 * The destination of each moved entry is set in SyncContext.entry before the
 * entry is traversed. On an object store (S3, Glacier, Swift...) folders do
 * not exist as such, so every object below a folder is moved; elsewhere the
 * folder is renamed as a whole.
 */
public final class FileVisitor implements TraversalOptions
{
	/**
	 * The destination of one moved entry. The first entry the walk applies to
	 * is the moved entry itself; the entries below it keep their path
	 * relative to it.
	 */
	public final class Entry
	{
		public final FtpFile destination;
		private FileEntry source = null;

		public Entry(FtpFile destination)
		{
			this.destination = destination;
		}

		FileEntry targetOf(FileEntry file)
		{
			// The first entry applied is the moved entry itself. It fixes the source path and goes
			// to the destination unchanged.
			if (this.source == null)
			{
				this.source = file;
				return this.destination;
			}
			// Later entries lie below the source, so its path is their prefix. For example, source
			// /a, file /a/b/c and destination /x resolve "/b/c" against /x.
			String relative = file.getPath().substring(this.source.getPath().length());
			return FileEntry.resolve(this.destination, relative);
		}
	}

	private final boolean objectStore;

	public FileVisitor(boolean objectStore)
	{
		this.objectStore = objectStore;
	}

	@Override
	public final int getMaxDepth()
	{
		// On an object store every object is moved one by one, so the whole tree is walked.
		// Elsewhere only the top entry is renamed, which carries its contents along.
		return this.objectStore ? Integer.MAX_VALUE : 1;
	}

	@Override
	public final boolean isRecursive()
	{
		return this.objectStore;
	}

	@Override
	public final boolean isRetryEnabled()
	{
		// the moved entry is applied first, so that Entry learns its source
		return true;
	}

	@Override
	public final boolean useCache()
	{
		// Listings are read fresh and invalidated afterwards, because moving changes them.
		return false;
	}

	@Override
	public final boolean isInvalidateCache()
	{
		return true;
	}

	@Override
	public final void apply(FileEntry file, SyncContext context) throws IOException, ServiceException
	{
		// context.entry must be set before the walk; without it no target can be computed.
		if (context.entry == null)
		{
			throw new ServiceException("No destination for " + file.getPath());
		}
		FileEntry target = context.entry.targetOf(file);
		if (!file.rename(target, context.session))
		{
			throw new ServiceException("Failed to move " + file.getPath() + " to " + target.getPath());
		}
		context.report(Translations.getMessage("ok") + " " + file.getPath() + " -> " + target.getPath());
	}

	@Override
	public final void apply(SyncContext context)
	{
	}
}
