/*
 * Runnable that fetches a bucket's policy text through a locked session and then opens
 * BucketPolicyDialog to show it. The session is released and the cursor reset in finally before
 * the dialog opens, so no session lock is held while the dialog is shown. A failed session lookup
 * is reported as a warning, and a failed fetch shows an error dialog and ends the task.
 */
package unnamed;

import javax.swing.JOptionPane;

final class BucketPolicyTask implements Runnable
{

	private FtpFile node;
	private String bucketName;
	private RemoteDirectoryModel controller;

	BucketPolicyTask(RemoteDirectoryModel x, FtpFile node, String bucketName)
	{
		super();
		this.controller = x;
		this.node = node;
		this.bucketName = bucketName;
	}

	@Override
	public final void run()
	{
		RemoteSession session = this.controller.lockOrCreateSession(this.node, this.controller.browser);
		if (session == null)
		{
			String error = "Failed to get a session connection to retrieve bucket policy";
			// The warning goes to a source panel created with no content view.
			AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(error);
			RemoteDirectoryModel.log.warn(error);
			this.controller.browser.setCursor(AppResources.normalCursor);
			return;
		}
		String policy = null;
		try
		{
			this.controller.browser.setCursor(AppResources.hourglassCursor);
			policy = session.getBucketPolicy(bucketName);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(AppResources.getInstance().mainFrame, 
				e.getMessage(), 
				Translations.getMessage("Error"), 
				JOptionPane.WARNING_MESSAGE);
			// Returning inside catch still runs the finally block, so the lock is released even
			// though no dialog appears.
			return;
		}
		finally
		{
			this.controller.unlockSession();
			this.controller.browser.setCursor(AppResources.normalCursor);
		}
		// policy is passed on as getBucketPolicy returned it, null included.
		BucketPolicyDialog dialog = new BucketPolicyDialog(AppResources.getInstance().mainFrame, bucketName, policy, this.node, this.controller.browser);
		dialog.setVisible(true);
	}
}
