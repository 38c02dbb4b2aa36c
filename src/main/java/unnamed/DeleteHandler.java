package unnamed;

import java.io.IOException;

/**
 * Deletes a tree of files (RemoteDirectoryModel.startTransferWithOptions,
 * FileListModel.runOperation): the entries of a folder first, then the
 * folder. Remote entries are deleted through the session of the walk.
 */
public final class DeleteHandler implements TraversalOptions {

	@Override
	public final int getMaxDepth() {
		return Integer.MAX_VALUE;
	}

	@Override
	public final boolean isRecursive() {
		return true;
	}

	@Override
	public final boolean isRetryEnabled() {
		// children before their folder
		return false;
	}

	@Override
	public final boolean useCache() {
		return false;
	}

	@Override
	public final boolean isInvalidateCache() {
		return true;
	}

	@Override
	public final void apply(FileEntry entry, SyncContext context) throws IOException, ServiceException {
		if (entry.isRemote()) {
			// With no session yet, the entry goes to setStartFile. If the session is still null
			// after that, the delete fails.
			if (context.session == null) {
				context.setStartFile((FtpFile) entry);
			}
			RemoteSession session = context.session;
			if (session == null) {
				throw new ServiceException("No session to delete " + entry.getDisplayPath());
			}
			// Without delete permission the entry is skipped and reported, and the walk goes on.
			if (!session.deleteAllowed) {
				context.report(Translations.getMessage("Skip") + " " + entry.getDisplayPath());
				return;
			}
			session.deleteFile((FtpFile) entry);
		} else if (!entry.delete()) {
			throw new IOException("Failed to delete " + entry.getDisplayPath());
		}
		// Reported only after the delete succeeded.
		context.report(Translations.getMessage("Delete") + " " + entry.getDisplayPath());
	}

	@Override
	public final void apply(SyncContext context) {
		context.finish();
	}
}
