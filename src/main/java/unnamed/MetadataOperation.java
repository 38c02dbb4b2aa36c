/*
 * Updates the metadata of a MetadataItem's source by applying an OverwriteCommand built from the
 * job's two metadata maps. It also splits a job into one child MetadataItem per listed entry. It
 * is the only operation among these that reports isMetadata as true, and its canRun returns false.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Update metadata operation for one item
 */
public final class MetadataOperation implements QueueOperation{
	
	public final boolean canRun(TransferJob TransferJob){
		return false;
	}
	
	public final boolean isMetadata(){
		return true;
	}
	
	public final boolean isReady(TransferJob TransferJob ){
		// Readiness equals the job's recursive flag; a job that is not a MetadataItem makes this
		// cast throw.
		return ((MetadataItem) TransferJob).recursive;
	}
	
	public final void validate(TransferJob TransferJob){
		if(!(TransferJob instanceof MetadataItem)){
			TransferJob.errorMessage = "The queue item is not a"
					+ " metadata item";
			TransferJob.status = 4;
		}
	}
	
	public final void execute(TransferJob TransferJob, RemoteSession session)
			throws ServiceException, IOException{
		MetadataItem metadataItem = (MetadataItem) TransferJob;
		MetadataUpdater updater = new MetadataUpdater();
		Map responseMetadata = metadataItem.responseMetadata;
		OverwriteCommand command = new OverwriteCommand(
				responseMetadata,
				metadataItem.metadata, updater, false, false);
		// Only the session field of the context is filled in before the command runs on the
		// source.
		SyncContext context = new SyncContext(null);
		context.session = session;
		command.apply(metadataItem.source, context);
	}
	
	public final void executeSplit(TransferJob TransferJob,
			RemoteSession remoteSession, RemoteSession secondSession,
			FileEntry[] filesToTransfer, QueueModel queueModel)
			throws ServiceException, IOException {
		MetadataItem metadataItem;
		metadataItem = (MetadataItem) TransferJob;
		List childJobs = new ArrayList(filesToTransfer.length);
		
		ContentView sourceSink = TransferJob.sourceSink;
		ContentView targetSink = TransferJob.targetSink;
		for(int i = 0; i < filesToTransfer.length; i++){
			MetadataItem childItem = new MetadataItem();
			childItem.source = filesToTransfer[i];
			childItem.sourceSink = sourceSink;
			childItem.metadata.putAll(metadataItem.metadata);
			childItem.responseMetadata.putAll(metadataItem.responseMetadata);
			childItem.recursive = metadataItem.recursive;
			childItem.overwriteMode = metadataItem.overwriteMode;
			childJobs.add(childItem);
		}
		// Unlike the delete and rename splits, the parent is replaced by its children alone, and
		// no tasks are created here.
		queueModel.replaceItem(TransferJob, childJobs.toArray());
	}
}
