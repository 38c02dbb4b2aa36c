/*
 * Copies bytes between file entries and streams, and recomputes part checksums for multi-part
 * uploads. copyFile and copyFiles open FileChannel objects through FileEntry.openChannel and move
 * data with transferTo in slices of at most maxCount bytes, calling fileListener.onItem before
 * each slice. copyStream runs a buffered read/write loop that can first skip a resume offset. The
 * fields cancelled, resuming, progressListener and fileListener are shared by every method of one
 * instance, so one Combiner drives one transfer at a time. copyFile and copyStream clear cancelled
 * on entry; copyFiles does not.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Combiner
{
  static Log log=LogFactory.getLog(Combiner.class);

  
  //max count is 1M
  public static final int maxCount=0x100000;
  
  
  /**
   * When true, the next copyStream call skips offset bytes of the source before copying.
   * copyStream sets it back to false in its finally block, so it applies to one call only.
   */
  boolean 				        resuming=false;
	/**
	 * Receives cumulative byte counts from copyFile and copyStream; null turns progress reporting
	 * off.
	 */
	TransferListener progressListener=null;

	/**
	 * copyStream reports only after more than this many bytes since the last report. With full 64
	 * KB reads, four reads make exactly 262144, which is not greater, so the report comes on the
	 * fifth read.
	 */
	private long    progressInterval=1024*256;//show progress every 256 KB transferred
	
	
	/**
	 * Clears only the two flags; the listeners stay attached.
	 */
	public final void reset()
	{
		cancelled=false;
		resuming=false;
	}
	
  
  
  public static final int transferBufferSize=1024*64;
	/**
	 * Polled at each slice or buffer boundary to stop a copy. The checksum listener in
	 * verifyChecksums also reads it.
	 */
	public boolean 			    cancelled=false;
	
	
	
	//single file
	public final void copyFile(
			final FileEntry target,
			FileEntry		currentItem,
			boolean		 	append
			)throws FileNotFoundException,IOException,TransferException
	{
			// Any cancel requested before this call is discarded here.
			cancelled=false;	

			FileChannel targetChannel=null;
			
			
			// Opened before the try, so if openChannel throws there is nothing to close.
			targetChannel=target.openChannel("rw");					
			
			try
			{
		
				
					
					FileChannel sourceChannel=null;
					try
					{
					    sourceChannel=currentItem.openChannel("r");
					      
					      // Moves the target to its current end so the new bytes land after the
					      // data already there.
					      if(append){
					    	  long newOffset=0;
					    	  newOffset=targetChannel.size();
					    	  sourceChannel=sourceChannel.position(newOffset);
					    	  targetChannel=targetChannel.position(newOffset);		    	  
					      }
					      
					      // transferTo may move fewer than maxCount bytes, so the loop repeats
					      // until sent reaches the source size or a cancel. A 2.5 MB source needs
					      // at least three calls of up to 1048576 bytes.
					      long srcChannelSize=sourceChannel.size();
                long sent=0;
                while(sent<srcChannelSize&&!cancelled)
                {		
                  // onItem runs before every slice, not once per file, and a TransferException
                  // from it aborts the copy through the finally blocks.
                  if(fileListener!=null)fileListener.onItem(currentItem);//begin

                  sent+=sourceChannel.transferTo(sent,maxCount,targetChannel);
                  
                  if(progressListener!=null)
                    progressListener.onProgress(sent);
                  
                }
            
					}finally{
					    if(sourceChannel!=null) sourceChannel.close();
					}				
			
			}finally
			{
					if(targetChannel!=null) targetChannel.close();
			}
	
	}
	
	
	public final void copyStream(
	    OutputStream destStream,
	    InputStream 	sourceStream,
	    long          offset
	    )
	    throws IOException
	  {
	    // Closing this wrapper in the finally block flushes the buffered bytes and closes
	    // destStream too.
	    OutputStream out = new BufferedOutputStream(destStream);
	    BufferedInputStream in=null;
	   
	    // Errors from the copy and from each close are recorded rather than thrown at once, so
	    // both streams still get closed. The last one recorded is rethrown, so a close failure
	    // replaces an earlier copy error.
	    IOException lastEx=null;
	    long totalProgress=0;
	      
	    cancelled=false;
	    
	    try {
	      try 
	      {
	        in= new BufferedInputStream(new DataInputStream(sourceStream));

	        
	        long resumeTransferSize=0;
	        
	        int numRead;
	        byte[] buf = new byte[transferBufferSize];

	        // skip may return 0 before the end of the stream, so a single read tells end of stream
	        // apart from a stall and counts as one skipped byte. With offset 100 and a skip
	        // returning 0, one byte is read and 99 remain. The EOFException is caught below and
	        // rethrown after cleanup.
	        if(resuming)
	        {
	          long toSkip=offset;
	          while(toSkip>0)
	          {
	            long skipped=in.skip(toSkip);
	            if(skipped<=0)
	            {
	              if(in.read()<0)
	                throw new EOFException("End of stream before resume offset "+offset);
	              skipped=1;
	            }
	            toSkip-=skipped;
	          }
	        }
	        
	        //buffered
	        while ((numRead = in.read(buf, 0, buf.length)) >= 0&&!cancelled) 
	        {
	            out.write(buf, 0, numRead);
	            
	            
              // Bytes are counted only when a listener is set, so without one the closing debug
              // log reports 0.
              if(progressListener!=null)
              {
                totalProgress+=numRead;
                resumeTransferSize+=numRead;
                if(resumeTransferSize>progressInterval) //minimum progressInterval bytes before display progress
                {
                  progressListener.onProgress(totalProgress);//pass the total sum, to display.
                  resumeTransferSize=0;
                }
              }
              
          }
	        
	      } catch (IOException e) 
	      { 
	        // Logged and kept; it is rethrown only after both streams are closed.
	        log.info(e.getMessage());
	        lastEx=e;
	      }
	    } catch(final Throwable t)
	    {
	      throw t;
	    }
	    finally
	    {
	      resuming=false;
        if (in != null){ try{in.close();}catch(IOException e){log.info(e.getMessage());lastEx=e;}}
        if (out != null){ try{out.close();}catch(IOException e){log.info(e.getMessage());lastEx=e;}}
	    
        if(lastEx!=null)throw lastEx;
        
        // The final report always carries the full total, even when fewer than progressInterval
        // bytes arrived since the last one. It is skipped when an exception was rethrown above.
        if(progressListener!=null)
          progressListener.onProgress(totalProgress);
        
        log.debug("Transferred "+totalProgress+" bytes on file client.");
      }
	  }
	
	
	
	//appending files
	//each file is appended in same order as of that in array
	//useful if source items are several files and target item is a single file
	//"append" is a flag to indicate whether the target file
	//is an existing file (must then seek to end of file)
	//or a new file 
	public final void copyFiles(
	    final List<FileEntry> sourceList,
	    FileEntry           targetItem,
	    boolean				      append,
	    boolean 			deleteSourceOnSuccess
	)
	throws FileNotFoundException,IOException,TransferException{
	
	    FileChannel targetChannel=null;

	    // A remote target that is being overwritten is closed first, then reopened below.
	    if(!append)
	    {
	        //overwrite current item
	        if(targetItem.isRemote())
	        {
	          targetItem.close();
	          // no stream
	        }
	    }
	    
	    targetChannel=targetItem.openChannel("rw");
	    

	    
	    try
	    {
            //seek to end for existing file
            if(append)
            {
            	// Existing content is kept and the new files follow it.
            	long size=targetChannel.size();
            	targetChannel=targetChannel.position(size);
            }
      
      // Sources are copied in list order, each one completely before the next.
      for(int i=0;i<sourceList.size();i++)
      {
        FileChannel sourceChannel=sourceList.get(i).openChannel("r");
        try
        {	            	            
              long offset=0;
              long size=sourceChannel.size();
              while (offset < size)
              {
                //cancelling stops the whole combine, remaining files are skipped
                if(cancelled)
                  return;
                if(fileListener!=null)fileListener.onItem(sourceList.get(i));
                // transferTo reads the source at an absolute offset, and each write advances the
                // target position, so the files land back to back. A 3 MB file followed by a 2 MB
                // file puts the second one at byte 3145728 of a new target.
                offset += sourceChannel.transferTo(offset, maxCount, targetChannel);
              }
       
              
        }finally{
              if(sourceChannel!=null) sourceChannel.close(); 
        }
        
      	if(fileListener!=null)fileListener.log(Translations.getMessage("ok")+":"+sourceList.get(i).getPath());
      }
      
        // Sources are deleted only after every file has been copied. A cancel returns early from
        // the loop above, so nothing is deleted then.
        if(deleteSourceOnSuccess)
        {
        	for(int i=0;i<sourceList.size();i++)
        		sourceList.get(i).delete();
        }
      
	    }finally{
	       if(targetChannel!=null) targetChannel.close();
	    }
	}
	
	
	public ProgressListener fileListener=null;
	
	/**
	 * Does nothing unless the job has a taskId, the task is found, its parent is a MultiUploadItem
	 * and that parent has a source.
	 */
	public final void verifyChecksums(
	    final TransferJob job,
	    TaskTableModel taskModel,
	    long           maxItemSize
	    )
	throws IOException,ServiceException
	{

	  GroupTransfer task=null;
	  
	  if(job.taskId!=null)
	  {
	    task=taskModel.getTask(job.taskId);
	  }
	  
	  if(task!=null)
	  {
	    if(task.parent!=null)
	    {
	      if(task.parent instanceof MultiUploadItem)
	      {
	        TransferJob item=task.parent;
	        if(item.source!=null)
	        {                         
	          try 
	          {
	            
	            MultiUploadItem thisItem=(MultiUploadItem)task.parent;
    	        if(thisItem==null)
    	          throw new IOException("Parent Item is null");
    	        
    	        //always recompute the chunk size for multi-upload chunk, at least 256 MB.
    	        maxItemSize=Math.max(thisItem.partSize,256*1024*1024L);
    	        
    	        // The part count comes from the file size and the recomputed part size.
    	        int noOfChunks=AbstractFileSystem.partCount(thisItem.fileSize, maxItemSize);
    	        
    	        
      	      // Parts are walked from last to first. With 3 parts the indexes are 2, 1, 0, and the
      	      // ratio goes 1/3, 2/3, then 1.
      	      for(int index=noOfChunks-1;index>=0;index--)
      	      {
              
                // Only onItem is used in this walk, and it turns a cancel into a
                // TransferException.
                thisItem.computePartChecksums(index, maxItemSize, false, new ProgressListener(){
                  
                  @Override
                  public final void onItem(FileEntry currentItem)throws TransferException {
                    if(cancelled)throw new TransferException();
                  }

                  @Override
                  public final void onSkipped(FileEntry targetItem){
                    throw new UnsupportedOperationException("Not supported yet.");
                  }

                  @Override
                  public final void onError(FileEntry item, Exception ex){
                    throw new UnsupportedOperationException("Not supported yet.");
                  }

                  @Override
                  public final void log(final String msg){
                    throw new UnsupportedOperationException("Not supported yet.");
                  }

                  @Override
                  public final void onFinished(final boolean done){
                    throw new UnsupportedOperationException("Not supported yet.");
                  }

                });

                if(noOfChunks>0)
                {
                  
                  double ratio=(double)(noOfChunks-index)/(double)noOfChunks;
                  //update job progress ratio
                  job.progressRatio=ratio;
                
                System.out.println("Checksum process: "+(double)(noOfChunks-index)/(double)noOfChunks);
                }
    	        
      	      }
      	        
      	       
               
    	      }catch(TransferException ex)
    	      {
    	        throw ex;
    	      }
    	      catch(IOException ioe)            
    	      {
    	        throw ioe;
    	      }
    	      catch(NoSuchAlgorithmException ex)
    	      {
    	        // The missing-algorithm error is wrapped in a ServiceException, keeping its
    	        // message.
    	        throw new ServiceException("NoSuchAlgorithmException: "+ex.getMessage());
    	      }
	        }
	      }
      }
    }
	}

}
