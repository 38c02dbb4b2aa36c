/*
 * Applies the modified time carried by a ModifiedTimeItem job to its source, through the session
 * when remote and on the entry itself when local. canRun and isReady always return false, and
 * executeSplit does nothing.
 */
package unnamed;

import java.io.IOException;

/**
 * Sets the last modified time of one item.
 */
public final class DownloadOperation implements QueueOperation {
		
	/**
	 * Check if a queue operation can be run with the specified file
	 */
	public final boolean canRun(TransferJob jobItem) {
		return false;
	}
	
	public final boolean isMetadata(){
		return false;
	}
	
	public final void validate(TransferJob jobItem) {
		return;
	}
	
	public final boolean isReady(TransferJob jobItem) {
		return false;
	}
	
	public final void execute(TransferJob jobItem, RemoteSession session)
			throws ServiceException, IOException{
		// The job must be a ModifiedTimeItem, otherwise this cast throws ClassCastException.
		ModifiedTimeItem modifiedTimeItem = (ModifiedTimeItem) jobItem;
		
		if(jobItem.source.isRemote()){
			session.setLastModified((FtpFile)jobItem.source,
									modifiedTimeItem.modifiedTime);
		}
		else{
			jobItem.source.setLastModified(modifiedTimeItem.modifiedTime);
		}
	}
	
	public final void executeSplit(TransferJob jobItem, RemoteSession remoteSession,
			RemoteSession secondSession, FileEntry[] splitFileList,
			QueueModel queueModel ) throws ServiceException, IOException{
		return;
	}
}
