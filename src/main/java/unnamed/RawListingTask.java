/*
 * Runnable that fetches the server's raw directory listing for a node and logs it under a header
 * line naming the node. The same text goes to the session's step listener as debug output, and
 * errors go to it as warnings. Cursor and session lock are restored in finally.
 */
package unnamed;

final class RawListingTask implements Runnable
{

	private FtpFile node;
	private RemoteDirectoryModel controller;

	RawListingTask(RemoteDirectoryModel x, FtpFile node)
	{
		super();
		this.controller = x;
		this.node = node;
	}

	@Override
	public final void run()
	{
		this.controller.browser.setCursor(AppResources.hourglassCursor);
		RemoteSession session = this.controller.lockOrCreateSession(this.node, this.controller.browser);
		if (session == null)
			return;
		try
		{
			// null is passed when the node is already the session's current directory; otherwise
			// its full path is sent.
			String listing = session.getRawListing(this.node.getPath().equals(session.currentPath) ? null : this.node.getPath());
			String msg = new StringBuilder().append("Raw Directory Content for \"").append(this.node.toString()).append("\"").append(System.getProperty("line.separator")).append(listing).toString();
			RemoteDirectoryModel.log.info(msg);
			if (session.stepListener != null)
				session.stepListener.notifyDebug(msg);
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
		}
	}
}
