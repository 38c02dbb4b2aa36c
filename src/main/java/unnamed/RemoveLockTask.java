/*
 * Runnable that removes the lock on the one selected file of the file table on WebDAV sites. It
 * reads the selected row, checks the file's site protocol, locks a session for that file and calls
 * removeLock with the file's path. The session and cursor are released in finally, and exceptions
 * are caught without a report.
 */
package unnamed;

import java.io.IOException;

final class RemoveLockTask implements Runnable
{

	private RemoteDirectoryModel controller;

	RemoveLockTask(RemoteDirectoryModel x)
	{
		super();
		this.controller = x;
	}

	@Override
	public final void run()
	{
		int r = this.controller.browser.fileTable.getSelectedRow();
			// r > 0 skips both an empty selection (-1) and row 0.
			if (r > 0)
			{
				FtpFile rn = (FtpFile) this.controller.browser.fileTable.getValueAt(r, 0);
				if (rn == null)
					return;
				// only protocol types 6 and 7 are supported
				Site s = (Site) rn.getSite();
				if (!(s.protocolType == Site.PROTOCOL_WEBDAV  || s.protocolType == Site.PROTOCOL_WEBDAV_HTTPS ))
				{
					return;
				}
				
				RemoteSession session = this.controller.lockOrCreateSession(rn, this.controller.browser);
				if (session != null)
				{
					this.controller.browser.setCursor(AppResources.hourglassCursor);
					try
					{
						((S3ObjectService) session.client).removeLock(rn.getPath());
					}
					catch (ServiceException e)	{ }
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
