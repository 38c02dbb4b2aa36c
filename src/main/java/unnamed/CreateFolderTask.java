/*
 * Runnable that creates a remote folder for a node using the session of the node's parent. It
 * first moves the session to the browser's current directory, then picks permissions by the site's
 * inheritance mode and applies name, location and permission through applyOptions. On success it
 * clears the table selection, stores the node in the parent's cache entry and reloads the listing.
 * Failures go to the session's step listener, and the finally block restores the cursor and
 * returns focus to the file table.
 */
package unnamed;

final class CreateFolderTask implements Runnable
{

	private FtpFile node;
	private CreateOptions options;
	private RemoteDirectoryModel controller;

	CreateFolderTask(RemoteDirectoryModel x, FtpFile node, CreateOptions options)
	{
		super();
		this.controller = x;
		this.node = node;
		this.options = options;
	}

	@Override
	public final void run()
	{
		this.controller.browser.setCursor(AppResources.hourglassCursor);
		boolean created = false;
		RemoteSession session = this.controller.lockOrCreateSession((FtpFile) node.getParentFile(), this.controller.browser);
		if (session == null)
		{
			RemoteDirectoryModel.log.warn("Failed to get session in creating a folder");
			this.controller.browser.setCursor(AppResources.normalCursor);
			return;
		}
		try
		{
			if (this.controller.browser.currentDir != null)
			{
				// If the session sits in another directory, a cwd followed by connect aligns it
				// with the folder the browser shows before the create.
				if (!this.controller.browser.currentDir.getPath().equals(session.currentPath))
				{
					session.sendCwd(this.controller.browser.currentDir.getPath());
					session.connect();
				}
			}
			Site s = (Site) node.getSite();
			Permission p = null;
			// Mode 4 takes the site's stored or default permissions, mode 2 reads the parent's
			// permissions through the session, and any other mode leaves p null.
			if (s.permissionInheritance == 4)
				p = s.getPermissionsOrDefault();
			else if (s.permissionInheritance == 2)
				p = session.getPermissionsFor(node.getParentFile());
			new CreateOptions();
			CreateOptions opts = new CreateOptions();
			// Only name and location come from the caller; the permission is always the one chosen
			// above, and with null options only the permission is set.
			if (options != null)
			{
				opts.name = options.name;
				opts.location = options.location;
			}
			opts.permission = p;
			if (session.applyOptions(node, opts))
			{
				this.controller.browser.fileTable.clearSelection();
				// The cached parent listing is updated, and the node becomes previousDir, only
				// when the parent has a cache entry.
				CacheEntry entry = CacheManager.getInstance().getCacheEntry(node.getParentFile());
				if (entry != null)
				{
					entry.setFile(node);
					this.controller.browser.previousDir = node;
				}
				created = true;
			}
			else
			{
				if (session.stepListener != null)
					session.stepListener.notifyWarning("Failed to create the directory");
			}
			if (created)
			{
				this.controller.unlockSession();
				this.controller.reload(false);
			}
		}
		catch (Exception e)
		{
			if (session.stepListener != null)
				session.stepListener.notifyWarning(e.getMessage());
		}
		finally
		{
			this.controller.browser.setCursor(AppResources.normalCursor);
			this.controller.unlockSession();
			this.controller.browser.fileTable.requestFocus();
		}
	}
}
