/*
 * Runnable that places locks on the selected rows of the file table on WebDAV sites. It needs a
 * selection and a current directory, shows LockDialog, and on confirmation locks each selected
 * path through the session's client. Timeout, scope and optional owner are passed as option
 * strings. The session lock and the cursor are restored in finally.
 */
package unnamed;

import java.io.IOException;

final class LockTask implements Runnable
{

	private RemoteDirectoryModel controller;

	LockTask(RemoteDirectoryModel x)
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
			// Any other protocol ends the task before a dialog is shown.
			if (!(s.protocolType == Site.PROTOCOL_WEBDAV  || s.protocolType == Site.PROTOCOL_WEBDAV_HTTPS ))
			{
				return;
			}
			
			LockDialog dlg = new LockDialog(AppResources.getInstance().mainFrame, dir);
			dlg.setVisible(true);
			
			if (dlg.confirmed)
			{
				RemoteSession session = this.controller.lockOrCreateSession(dir, this.controller.browser);
				if (session != null)
				{
					this.controller.browser.setCursor(AppResources.hourglassCursor);
					// A non-positive expiration falls back to 120, e.g. 0 gives "-t120" and 300
					// gives "-t300".
					String timeout = new StringBuilder().append( "-t").append(dlg.expirationSeconds > 0 ? dlg.expirationSeconds : 120).toString();
					String scope = new StringBuilder().append("-s").append(dlg.scope).toString();
					String owner = null;
					// A null or empty owner sends a null owner argument instead of an "-o" option.
					if (dlg.owner != null && !dlg.owner.equals(""))
						owner = new StringBuilder().append("-o").append(dlg.owner).toString();
					try
					{
						// Rows are read from the table by index at lock time; an exception ends
						// the loop, so later rows are not locked.
						for (int i = 0; i < rs.length; i++)
						{
							FtpFile rn = (FtpFile) this.controller.browser.fileTable.getValueAt(rs[i], 0);
							((S3ObjectService) session.client).lock(rn.getPath(), timeout, scope, owner);
						}
					}
						catch (ServiceException e) {}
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
}
