package unnamed;

/**
 * The settings shared by the jobs made in one enqueue (QueuePanel.enqueue,
 * SyncListModel.buildRows): whether source and target are on the same site,
 * and the overwrite mode and name case conversion given to each job.
 */
public final class TransferContext {

	/**
	 * Source and target are on the same remote site.
	 */
	public boolean sameSite = false;

	/**
	 * The jobs may be split into multipart uploads and downloads.
	 */
	public boolean ready = false;

	/**
	 * The overwrite mode of the jobs: 0 the site rules, 1 overwrite, 2 skip,
	 * 3 resume, 4 rename, 5 overwrite without asking.
	 */
	public short overwriteMode = 0;

	/**
	 * The case conversion of the target names: 0 none, 1 lowercase,
	 * 2 uppercase, 3 first letter uppercase.
	 */
	public int caseConversion = 0;

	/**
	 * @return the case conversion of the target names
	 */
	public int getMode() {
		return caseConversion;
	}
}
