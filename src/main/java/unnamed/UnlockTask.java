/*
 * Runnable that unlocks every selected row of the file table on a WebDAV site. The protocol is
 * checked against the current directory's site, and the session is taken for that directory. Each
 * file is unlocked by path, with the owner read from its own entry. Session lock and cursor are
 * restored in finally.
 */
package unnamed;

import java.io.IOException;

final class UnlockTask implements Runnable
{

	private RemoteDirectoryModel controller;

	UnlockTask(RemoteDirectoryModel x)
	{
		super();
		this.controller = x;
	}

	@Override
	public final void run()
	{
		int[] rs = this.controller.browser.fileTable.getSelectedRows();
		FtpFile dir = (FtpFile) this.controller.browser.currentDir;
		if (rs.length > 0 && dir != null)
		{
			// only protocol types 6 and 7 are supported
			Site s = (Site) dir.getSite();
			if (!(s.protocolType == Site.PROTOCOL_WEBDAV  || s.protocolType == Site.PROTOCOL_WEBDAV_HTTPS ))
			{
				return;
			}
			
			RemoteSession session = this.controller.lockOrCreateSession(dir, this.controller.browser);
			if (session != null)
			{
				this.controller.browser.setCursor(AppResources.hourglassCursor);
				try
				{
					for (int i = 0; i < rs.length; i++)
					{
						FtpFile rn = (FtpFile) this.controller.browser.fileTable.getValueAt(rs[i], 0);
						// Each row supplies its own owner, so rows with different owners are each
						// unlocked with their own value.
						String owner = rn.getOwner();
						((S3ObjectService) session.client).unlock(rn.getPath(), owner);
					}
				}
				catch (ServiceException e) { }
				catch (IOException e)	{ }
				finally
				{
					this.controller.unlockSession();
					this.controller.browser.setCursor(AppResources.normalCursor);
				}
				}
			}
	}
}
