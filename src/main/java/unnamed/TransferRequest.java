/*
 * Collects the object paths of the remote files met during a walk, then asks CloudFront to
 * invalidate them in each chosen distribution. FileEntry.traverse calls apply(FileEntry,
 * SyncContext) for each entry. That method skips local entries and folders, opens the context's
 * session at the first file, and adds the file's key to the paths list. apply(SyncContext) then
 * sends that list over the same session.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.model.cloudfront.Distribution;

/**
 * A CloudFront invalidation of the selected objects: the walk collects the
 * object paths of the files (those below the selected folders too), and
 * apply(SyncContext) sends them to each distribution chosen.
 */
public final class TransferRequest implements TraversalOptions {

	private final List<Distribution> distributions;

	private final List<String> paths = new ArrayList<String>();

	public TransferRequest(List<Distribution> distributions) {
		this.distributions = distributions;
	}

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
		return false;
	}

	@Override
	public final boolean useCache() {
		return true;
	}

	@Override
	public final boolean isInvalidateCache() {
		return false;
	}

	@Override
	public final void apply(FileEntry entry, SyncContext context) throws IOException, ServiceException {
		if (!entry.isRemote() || entry.isDirectory()) {
			return;
		}
		// Only the first collected file opens a session; later files reuse it, and
		// apply(SyncContext) needs it to reach the S3 client.
		if (context.session == null) {
			context.setStartFile((FtpFile) entry);
		}
		String key = AbstractFileSystem.getObjectKey(entry.getPath());
		if (key != null && key.length() > 0) {
			// Invalidation paths start with a slash: a key "img/a.png" is stored as "/img/a.png",
			// and an empty key adds nothing.
			this.paths.add(key.startsWith("/") ? key : "/" + key);
		}
	}

	@Override
	public final void apply(SyncContext context) throws IOException, ServiceException {
		try {
			if (this.paths.isEmpty() || this.distributions == null) {
				return;
			}
			if (context.session == null || !(context.session.client instanceof S3Session)) {
				throw new ServiceException("CloudFront invalidation needs an S3 site");
			}
			context.session.connect();
			S3Session s3 = (S3Session) context.session.client;
			String[] objects = this.paths.toArray(new String[this.paths.size()]);
			for (Distribution distribution : this.distributions) {
				String callerReference = String.valueOf(System.currentTimeMillis());
				s3.invalidate(distribution.getId(), objects, callerReference);
				context.report(Translations.getMessage("CloudFront Invalidate") + " " + distribution.getId()
						+ ": " + objects.length);
			}
		} finally {
			// Runs even when nothing was sent or an invalidation throws, so the session opened by
			// setStartFile is released.
			context.finish();
		}
	}
}
