/*
 * Contract for queue operations: validate may record an error on a job, canRun and isReady gate
 * it, execute runs one job, and executeSplit expands it into children.
 */
package unnamed;

import java.io.IOException;

/**
 * Specifies a queue operation
 */
public interface QueueOperation {
	void validate(TransferJob jobItem);

	boolean canRun(TransferJob jobItem);

	boolean isMetadata();

	boolean isReady(TransferJob jobItem);

	void execute(TransferJob jobItem, RemoteSession remoteSession)
			throws ServiceException, IOException;

	void executeSplit(TransferJob jobItem, RemoteSession remoteSession,
			RemoteSession secondSession, FileEntry[] fileList,
			QueueModel queueModel) throws ServiceException, IOException;
}
