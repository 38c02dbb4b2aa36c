/*
 * Deletes a job's source, remotely through the session or locally, and can expand one job into a
 * child delete job per listed entry. Children share the parent's source view and overwrite mode.
 * Files are queued as separate tasks, directories share one task, and the parent stays in the
 * queue after its children.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Delete operation for one item
 */
public final class DeleteOperation implements QueueOperation {
	/**
	 * Check if a queue operation can be run with the specified file
	 */
	public final boolean canRun(TransferJob transferJob) {
		FileEntry fileEntry;
		Site site = (Site)(fileEntry = transferJob.source).getSite();
		// Only object-store, FTP-family and SFTP sites accept this operation; any other site
		// returns false.
		if((site.isObjectStore()) || (site.isFtpFamily()) ||
				(site.protocolType == Site.PROTOCOL_SFTP_SSH)){
			return true;
		}
		return false;
	}
	
	public final boolean isMetadata() {
		return false;
	}
	
	public final void validate(TransferJob transferJob) {
		
	}
	
	public final boolean isReady(TransferJob jobItem){
		return true;
	}
	
	public final void execute(TransferJob jobItem, RemoteSession session)
			throws ServiceException, IOException{
		if(jobItem.source.isRemote()){
			session.deleteFile((FtpFile)jobItem.source);
		}
		else{
			// A local delete that reports false becomes an IOException naming the display path.
			if(!jobItem.source.delete()){
				throw new IOException("Failed to delete "
						+ jobItem.source.getDisplayPath());
			}
		}
	}
	
	public final void executeSplit(TransferJob jobItem,
			RemoteSession remoteSession,
			RemoteSession secondSession,
			FileEntry[] files,QueueModel queueModel)
			throws ServiceException, IOException{
		List childJobs = new ArrayList(files.length + 1);
		ContentView sourceSink = jobItem.sourceSink;
		ContentView targetSink = jobItem.targetSink;
		
		for(int i = 0; i < files.length; i++){
			TransferJob childJob = new TransferJob();
			childJob.source = files[i];
			childJob.sourceSink = sourceSink;
			childJob.type = 2;
			childJob.overwriteMode = jobItem.overwriteMode;
			childJobs.add(childJob);
		}
		
		// With no entries listed, the parent is deleted at once and dropped from the queue instead
		// of being replaced.
		if(childJobs.size() == 0){
			execute(jobItem, remoteSession);
			queueModel.removeItem(jobItem, false, null);
			return;
		}
		
		List tmpList = new ArrayList(childJobs.size());
		
		
		// Example: entries a.txt, dir1, b.txt yield tasks [a.txt] and [b.txt] in this loop, then
		// one task [dir1] below.
		for(int i = 0; i < childJobs.size(); i++){
			TransferJob currentJob = (TransferJob)childJobs.get(i);
			if(currentJob.source.isDirectory()){
				tmpList.add(currentJob);
			}
			else{
				queueModel.index.createTask(jobItem, childJobs.subList(i, i + 1), true);
			}
		}
		
		if(tmpList.size() > 0){
			queueModel.index.createTask(jobItem, tmpList, true);
		}
		// The parent is appended last, so the queue shows the children followed by the parent in
		// its place.
		jobItem.status = 2;
		childJobs.add(jobItem);
		queueModel.replaceItem(jobItem, childJobs.toArray());
	}
}
