/*
 * Runnable that applies a bucket logging setting through the remote session tied to the browser's
 * current directory. It shows the hourglass cursor, locks or creates a session through the model,
 * and calls setBucketLogging. A finally block then releases the session lock and restores the
 * normal cursor.
 */
package unnamed;

import java.io.IOException;

import org.jets3t.service.model.StorageBucketLoggingStatus;

final class BucketLoggingTask implements Runnable
{
	private String bucketName;
	private StorageBucketLoggingStatus loggingStatus;
	private boolean enabled;
	private RemoteDirectoryModel controller;

	BucketLoggingTask(RemoteDirectoryModel x, String bucketName, StorageBucketLoggingStatus loggingStatus, boolean enabled)
	{
		super();
		this.controller = x;
		this.bucketName = bucketName;
		this.loggingStatus = loggingStatus;
		this.enabled = enabled;
	}

	@Override
	public final void run()
	{
		// Without a browser or a current directory there is nothing to find a session for, so the
		// task ends before the cursor is changed.
		if (this.controller.browser == null || this.controller.browser.currentDir == null)
			return;
		this.controller.browser.setCursor(AppResources.hourglassCursor);
		RemoteSession session = this.controller.lockOrCreateSession((FtpFile) this.controller.browser.currentDir, this.controller.browser);
		// On this path unlockSession is not called; only the cursor is put back.
		if (session == null)
		{
			RemoteDirectoryModel.log.warn("Failed to get session in set bucket logging status");
			this.controller.browser.setCursor(AppResources.normalCursor);
			return;
		}
		try
		{
			session.setBucketLogging(bucketName, loggingStatus, enabled);
		}
		catch (ServiceException e)	{ }
		catch (IOException e)	{ }
		finally
		{
			// Runs after success and after either caught exception, so the lock from
			// lockOrCreateSession is released once on every path past the null check.
			this.controller.unlockSession();
			this.controller.browser.setCursor(AppResources.normalCursor);
		}
	}
}
