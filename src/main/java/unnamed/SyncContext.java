package unnamed;

/**
 * The state of one walk over a tree of files (FileEntry.traverse): the
 * progress listener told of every entry and error, the remote session the
 * entries are read with, and for a move the destination (FileVisitor.Entry).
 */
public final class SyncContext
{
	/**
	 * Observer of the walk into and out of folders.
	 */
	public interface Listener
	{
		public void onEntry(FileEntry folder);

		public void onExit();

		public void skipFile(FileEntry entry);
	}

	/**
	 * The session used for remote entries. setStartFile opens one when none
	 * is given; finish releases it.
	 */
	public RemoteSession session = null;

	/**
	 * The destination of the entry being moved.
	 */
	public FileVisitor.Entry entry = null;

	/**
	 * Optional observer of the walk.
	 */
	public Listener listener = null;

	private final ProgressListener progress;
	private final ContentView view;
	private boolean ownSession = false;

	public SyncContext(ProgressListener progress)
	{
		this(progress, null);
	}

	public SyncContext(ProgressListener progress, ContentView view)
	{
		this.progress = progress;
		this.view = view;
	}

	/**
	 * Sets the first entry of the walk; for a remote entry, opens the session
	 * of its site unless one is set.
	 */
	public void setStartFile(FtpFile start)
	{
		// A session already set is kept and never owned; a null start does nothing.
		if (this.session != null || start == null)
		{
			return;
		}
		try
		{
			this.session = RemoteSession.open(start, this.view);
			// Owned only when this call opened it, so finish never releases a session it was
			// given.
			this.ownSession = (this.session != null);
		}
		catch (Exception e)
		{
			FileEntry.log.error(e.getMessage(), e);
			// A failed open is reported to the progress listener instead of thrown, and the
			// session stays null.
			onError(start, e);
		}
	}

	/**
	 * Tells the progress listener that <code>item</code> is being processed.
	 *
	 * @throws TransferException if the user cancelled the operation
	 */
	public void visit(FileEntry item) throws TransferException
	{
		if (this.progress != null)
		{
			this.progress.onItem(item);
		}
	}

	/**
	 * Tells the progress listener that processing <code>item</code> failed.
	 */
	public void onError(FileEntry item, Exception error)
	{
		if (this.progress != null)
		{
			this.progress.onError(item, error);
		}
	}

	/**
	 * Shows a message in the progress listener.
	 */
	public void report(String message)
	{
		if (this.progress != null)
		{
			this.progress.log(message);
		}
	}

	/**
	 * Ends the walk: releases the session opened by setStartFile.
	 */
	public void finish()
	{
		// Releases only the session this context opened.
		if (this.ownSession && this.session != null)
		{
			RemoteSession.release(this.session, false);
		}
		// Cleared so a second finish releases nothing again.
		if (this.ownSession)
		{
			this.session = null;
			this.ownSession = false;
		}
	}
}
