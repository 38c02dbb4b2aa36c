/*
 * Closes the file held by a queue job, through the session when the source is remote and on the
 * entry itself when it is local. The gating methods return false, and splitting does nothing.
 */
package unnamed;

import java.io.IOException;

public final class CloseOperation implements QueueOperation {
	public final boolean canRun(TransferJob transferJob){
		return false;
	}
	
	public final boolean isMetadata(){
		return false;
	}
	
	public final void validate(TransferJob transferJob){
		return;
	}
	
	public final boolean isReady(TransferJob transferJob){
		return false;
	}
	
	public final void execute(TransferJob jobItem, RemoteSession session)
			throws ServiceException, IOException{
		if(jobItem.source.isRemote()){
			// A remote source must be an FtpFile, or this cast throws.
			session.closeFile((FtpFile)jobItem.source, null);
		}
		else{
			jobItem.source.close();
		}
	}
	
	public final void executeSplit(TransferJob jobItem,
			RemoteSession remoteSession,
			RemoteSession secondSession,
			FileEntry[] splitFileList,
			QueueModel queueModel) 
			throws ServiceException, IOException{
		return;
	}
}
