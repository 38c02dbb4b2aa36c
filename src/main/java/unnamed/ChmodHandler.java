/*
 * Queue operation for CHMOD items: it checks that an item is a PermissionSpec of inheritance type
 * 5, applies its permission to the source file through the remote session, and expands a folder
 * item into one item per entry. The entry items copy the original permission settings, and the
 * folder's own item is queued after them with recursion turned off.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;

public final class ChmodHandler implements QueueOperation {
   @Override
   public final void validate(TransferJob job) {
      // A failed check sets status 4 and a message; a valid item leaves both untouched.
      if (job instanceof PermissionSpec) {
         PermissionSpec spec = (PermissionSpec)job;
         if (spec.pageIndex == 5) {
            return;
         }

         job.errorMessage = "Unsupported permission inheritance type: " + spec.pageIndex;
      } else {
         job.errorMessage = "The item is not a CHMOD item";
      }

      job.status = 4;
   }

   @Override
   public final boolean canRun(TransferJob job) {
      return false;
   }

   @Override
   public final void execute(TransferJob job, RemoteSession session) throws ServiceException, IOException {
      // Repeats the type check because this path throws instead of marking the item.
      PermissionSpec spec = (PermissionSpec)job;
      if (spec.pageIndex != 5) {
         throw new ServiceException("Unsupported permission inheritance type: " + spec.pageIndex);
      } else {
         Permission permission;
         if ((permission = spec.permission) == null) {
            throw new ServiceException("Permission is null");
         } else {
            FtpFile file = (FtpFile)job.source;
            session.setPermission(file, permission);
         }
      }
   }

   @Override
   public final void executeSplit(TransferJob job, RemoteSession sourceSession, RemoteSession targetSession, FileEntry[] files, QueueModel queue) throws ServiceException, IOException {
      // Each entry item also gets type 7 and keeps the recursive flag of the original.
      ArrayList splitJobs = new ArrayList(files.length);
      PermissionSpec spec = (PermissionSpec)job;
      ContentView sourceSink = job.sourceSink;
      ContentView targetSink = job.targetSink;

      // one CHMOD item per file, sharing the settings of the original item
      for(int i = 0; i < files.length; ++i) {
         PermissionSpec split = new PermissionSpec();
         split.source = files[i];
         split.sourceSink = sourceSink;
         split.type = 7;
         split.permission = spec.permission;
         split.pageIndex = spec.pageIndex;
         split.recursive = spec.recursive;
         split.overwriteMode = spec.overwriteMode;
         splitJobs.add(split);
      }

      // the folder itself, once its entries are done
      PermissionSpec folder = new PermissionSpec();
      folder.source = job.source;
      folder.sourceSink = sourceSink;
      folder.permission = spec.permission;
      folder.pageIndex = spec.pageIndex;
      folder.recursive = false;
      folder.overwriteMode = spec.overwriteMode;
      splitJobs.add(folder);

      // The original item is replaced in the queue by the entry items followed by the folder item;
      // with no entries, only the folder item remains.
      queue.replaceItem(job, splitJobs.toArray());
   }

   @Override
   public final boolean isReady(TransferJob job) {
      return ((PermissionSpec)job).recursive;
   }

   @Override
   public final boolean isMetadata() {
      return true;
   }
}
