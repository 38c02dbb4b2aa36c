package unnamed;

/**
 * Adds a finished queue item to the transfer statistics of the session
 * (QueuePropertiesDialog shows them).
 */
public final class HistoryWriter {

	private HistoryWriter() {
	}

	/**
	 * Counts the file transferred by <code>job</code> in <code>stats</code>.
	 * Items that move no file (delete, chmod, command, ...) count as API
	 * calls.
	 */
	public static void record(TransferJob job, TransferStats stats) {
		if (job == null || stats == null) {
			return;
		}
		// Locking on stats keeps the counts of one session consistent when several transfer
		// threads finish at once.
		synchronized (stats) {
			switch (job.getJobDirection()) {
			case TransferJob.DIRECTION_DOWNLOAD:
				// A job without the recorded path adds nothing, not even an API call.
				if (job.target != null) {
					stats.recordDownload(job.target);
					stats.addCount(TransferStats.DOWNLOAD_BYTES, job.transferredBytes);
					stats.addCount(TransferStats.TOTAL_BYTES, job.transferredBytes);
				}
				break;
			case TransferJob.DIRECTION_UPLOAD:
				if (job.source != null) {
					stats.recordUpload(job.source);
					stats.addCount(TransferStats.UPLOAD_BYTES, job.transferredBytes);
					stats.addCount(TransferStats.TOTAL_BYTES, job.transferredBytes);
				}
				break;
			// An FXP transfer counts its bytes on both sides but only once in the total.
			case TransferJob.DIRECTION_FXP:
				if (job.source != null && job.target != null) {
					stats.recordFxpDownload(job.source);
					stats.addCount(TransferStats.FXP_DOWNLOAD_BYTES, job.transferredBytes);
					stats.recordFxpUpload(job.target);
					stats.addCount(TransferStats.FXP_UPLOAD_BYTES, job.transferredBytes);
					stats.addCount(TransferStats.TOTAL_BYTES, job.transferredBytes);
				}
				break;
			case TransferJob.DIRECTION_LOCAL:
				if (job.source != null) {
					stats.recordLocalTransfer(job.source);
					stats.addCount(TransferStats.LOCAL_TRANSFER_BYTES, job.transferredBytes);
					stats.addCount(TransferStats.TOTAL_BYTES, job.transferredBytes);
				}
				break;
			default:
				// Any other direction counts one call and no bytes.
				stats.addCount(TransferStats.API_NUM, 1L);
				break;
			}
		}
	}
}
