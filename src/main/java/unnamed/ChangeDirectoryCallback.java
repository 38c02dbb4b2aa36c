/*
 * Callback the model invokes to move the browser into a remote directory. It locks a session for
 * the node and sends either a relative or an absolute change-directory. On success it resolves the
 * session's new path into an FtpFile and hands it to the browser. On failure it either re-enters
 * the current directory on the same site, or clears the file list and fires a directoryChanged
 * event.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.io.IOException;

final class ChangeDirectoryCallback implements RemoteDirectoryModel.Callback
{
	private RemoteDirectoryModel controller;
	ChangeDirectoryCallback(RemoteDirectoryModel x)
	{
		super();
		this.controller = x;
	}
	@Override
	public final void accept(FtpFile nd)
	{
		this.controller.browser.setCursor(AppResources.hourglassCursor);
		RemoteSession session = this.controller.lockOrCreateSession(nd, this.controller.browser);
		if (session == null)
		{
			RemoteDirectoryModel.log.warn("Failed to get session in chdir");
			this.controller.browser.setCursor(AppResources.normalCursor);
			return;
		}
		String cd;
		FtpFile parent = (FtpFile) nd.getParentFile();
		// A bare name is sent only when the node's parent is the directory the browser shows and
		// the session is already there; e.g. parent /data with the session at /data sends just the
		// child's name, otherwise the canonical path is sent.
		if (parent != null && parent.equals(this.controller.browser.currentDir) && parent.getPath().equals(session.currentPath))
			cd = nd.getName();
		else
		{
			try
			{
				cd = nd.getCanonicalPath();
			}
			catch (IOException e)
			{
				RemoteDirectoryModel.log.error(e.getMessage());
				// Falls back to the plain name when the canonical path cannot be computed.
				cd = nd.getName();
			}
		}
		boolean cc = nd.changeDirectory(cd, session);
		if (cc)
		{
			// The session's path after the change is read before the lock is released.
			String p = session.currentPath;
			this.controller.unlockSession();
			this.controller.browser.setCursor(AppResources.normalCursor);
			if (p != null)
			{
				FtpFile pf = FtpFile.resolve(nd, p);
				pf.setType((short) 2);
				this.controller.browser.changeDirectory(pf, true);
			}
		}
		else
		{
			this.controller.unlockSession();
			this.controller.browser.setCursor(AppResources.normalCursor);
			// Sites are compared by id; only a failed target on the site already shown makes the
			// browser re-enter its current directory.
			if (this.controller.browser.currentDir != null && this.controller.browser.currentDir.getSite().getId().equals(nd.getSite().getId()))
			{
				// same site: change back to the current directory
				this.controller.browser.changeDirectory((FtpFile) this.controller.browser.currentDir, false);
			} else
			{
				// Different site or no current directory: the listing is cleared and listeners get
				// the current directory as old value and the failed node as new value.
				this.controller.clearFiles();
				this.controller.browser.onDirectoryChanged(new PropertyChangeEvent(this.controller.browser, "directoryChanged", this.controller.browser.currentDir, nd));
			}
		}
	}
}
