/*
 * Renames a remote job source to its target through FtpFile.rename, and can expand a rename into
 * one child rename per listed entry. Each child's target is resolved from the parent's target and
 * the entry name. Children are queued as delete children are: each file gets its own task, and all
 * directories share one task.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rename operation for one item
 */
public final class RenameOperation implements QueueOperation {
	
	/**
	 * Check if a queue operation can be run with the specified file
	 */
	public final boolean canRun(TransferJob transferJob) {
		FileEntry fileEntry;
		// Only object-store sites accept the rename operation.
		if(((Site)(fileEntry = transferJob.source).getSite()).isObjectStore()){
			return true;
		}
		return false;
	}
	
	public final boolean isMetadata(){
		return false;
	}
	
	public final void validate(TransferJob transferJob){
		FileEntry fileEntry;
		// Local sources are never rejected here; only a remote source on a Glacier site gets the
		// error.
		if((fileEntry = transferJob.source).isRemote() &&
				((Site)fileEntry.getSite()).isGlacier()){
			transferJob.errorMessage = "Amazon Glacier site does not allow"
					+ " the rename operation";
			transferJob.status = 4;
		}
	}
	
	public final boolean isReady(TransferJob jobItem){
		return true;
	}
	
	public final void execute(TransferJob jobItem, RemoteSession session)
			throws ServiceException, IOException{
		FtpFile source;
		// execute takes the source as an FtpFile; a false result from rename becomes a
		// ServiceException.
		if(!(source = (FtpFile)jobItem.source).rename(jobItem.target, session)){
			throw new ServiceException("Failed to rename "
					+ source.getDisplayPath());
		}
	}
	
	public final void executeSplit(TransferJob jobItem,
			RemoteSession remoteSession,
			RemoteSession secondSession,
			FileEntry[] splitFileList,
			QueueModel queueModel) 
			throws ServiceException, IOException {
		FtpFile source, target;
		(source = (FtpFile) jobItem.source).getSite();
		target = (FtpFile) jobItem.target;
		
		List childJobs = new ArrayList(splitFileList.length + 1);
		
		// The listed array is read while holding its monitor, so code that also locks it cannot
		// change it mid-loop.
		synchronized(splitFileList){
			ContentView sourceSink = jobItem.sourceSink;
			ContentView targetSink = jobItem.targetSink;
			
			for( int i = 0; i < splitFileList.length; i++){
				FtpFile fileEntry = (FtpFile) splitFileList[i];
				TransferJob childJob = new TransferJob();
				childJob.source = fileEntry;
				childJob.sourceSink = sourceSink;
				childJob.type = 8;
				FtpFile child;
				(child = FtpFile.resolve(target, splitFileList[i].getName()))
					.setType(fileEntry.getType());
				child.setSize(fileEntry.getSize());
				child.setLastModified(fileEntry.getLastModified());
				childJob.target = child;
				childJobs.add(childJob);
			}
		}
		
		// With no entries, the rename runs directly and the parent leaves the queue.
		if(childJobs.size() == 0){
			execute(jobItem, remoteSession);
			queueModel.removeItem(jobItem, false, null);
			return;
		}
		
		List tmpList = new ArrayList(childJobs.size());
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
		jobItem.status = 2;
		childJobs.add(jobItem);
		queueModel.replaceItem(jobItem, childJobs.toArray());
	}
}
