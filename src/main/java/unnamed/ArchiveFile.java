/*
 * Wraps a de.schlichtherle.io File so that plain paths and paths inside ZIP or TAR archives can be
 * handled as one kind of FileEntry. Most members just forward to the wrapped file. The `path`
 * field holds a display path; constructors or resolveChild set it, or getDisplayPath fills it in
 * later. listFiles builds each child through resolveChild, and traverse walks the tree through
 * listFiles. openChannel gives an archive entry a temporary copy, and EntryChannel copies that
 * copy back when it is closed. Static helpers sort names by suffix and set library-wide lenient
 * and unmount behaviour.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Date;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

public final class ArchiveFile extends FileEntry
{

   public File file = null;

   /**
    * A pipe-separated list with no leading dots, unlike the two arrays below.
    */
   public static final String ALL_SUFFIXES = "ear|jar|war|zip|tar|tgz|tar.gz|tbz2|tar.bz2|tar.bzip2";

   /**
    * The pipe is escaped because split takes a regex. The dot in each suffix means "a.jar" matches
    * but "ajar" does not.
    */
   private static String[] ZIP_SUFFIXES = ".ear|.jar|.war|.zip".split("\\|");
   private static String[] TAR_SUFFIXES = ".tar|.tgz|.tar.gz|.tbz2|.tar.bz2|.tar.bzip2".split("\\|");

   private ArchiveFile(String parmArchivePath)
   {
      super();
      this.resolved = true;
      // ArchiveDetector.ALL makes any known archive suffix inside the path count as an archive. If
      // canonicalisation fails, the raw argument is kept as the path.
      this.file = new File(parmArchivePath, ArchiveDetector.ALL);
      try
      {
         this.path = this.file.getCanonicalPath();
      }
      catch (IOException ioe)
      {
         this.path = parmArchivePath;
      }
   }

   private ArchiveFile(File parmArchive)
   {
      super();
      // Keeps the caller's File with whatever detector it was built with. If canonicalisation
      // fails, the absolute path is used instead.
      this.resolved = true;
      this.file = parmArchive;
      try
      {
         this.path = parmArchive.getCanonicalPath();
      }
      catch (IOException ioe)
      {
         this.path = parmArchive.getAbsolutePath();
      }
   }

   private ArchiveFile(File parent, String parmChild, ArchiveDetector parmMode)
   {
      super();
      this.resolved = true;
      // Leaves `path` unset; resolveChild sets it, or getDisplayPath fills it in on first use.
      this.file = new File(parent, parmChild, parmMode);
   }

   @Override
   public final int hashCode()
   {
      if (this.file == null)
      {
         throw new NullPathException();
      }
      return this.file.hashCode();
   }

   @Override
   public final boolean applyOperation(CreateOptions parmOptions, RemoteSession parmCache)
   {
      // Makes only the last directory level, and ignores the options and session;
      // createDirectories makes missing parents too.
      return this.file.mkdir();
   }

   @Override
   public final boolean createDirectories()
   {
      return this.file.mkdirs();
   }

   @Override
   public final boolean isLink()
   {
      return false;
   }

   @Override
   public final void traverse(TraversalOptions parmOptions, int parmDepth, SyncContext parmContext) throws TransferException
   {
      if (this.file == null)
      {
         throw new NullPathException();
      }
      // Non-recursive options return here, before apply, so not even this entry gets the
      // operation.
      if (!parmOptions.isRecursive())
      {
         return;
      }
      // Depth is raised before the test. With maxDepth 2 and a call at depth 0, this entry
      // descends (1 < 2), but its children reach 2 and are only applied, not descended.
      parmDepth++;
      if (parmDepth < parmOptions.getMaxDepth())
      {
         // A plain file with an archive name is rebuilt with ArchiveDetector.ALL, so the next
         // isDirectory call reports true and its contents get walked.
         if ((!this.isDirectory()) && (parmOptions.isRecursive()) && (isArchiveName(this.getName())))
         {
            this.file = new File(this.file.getAbsolutePath(), ArchiveDetector.ALL);
         }
         if (this.isDirectory())
         {
            FileEntry[] childEntries = this.listFiles();
            if (childEntries != null)
            {
               // The directory is visited before its children, but its own apply step runs only
               // after all children have finished.
               parmContext.visit(this);
               for (int i = 0; i < childEntries.length; i++)
               {
                  childEntries[i].traverse(parmOptions, parmDepth, parmContext);
               }
            }
         }
      }
      try
      {
         // Each failure is passed to the context first, then rethrown as TransferException with
         // only the message. It propagates up and stops the rest of the walk.
         parmOptions.apply(this, parmContext);
      }
      catch (ServiceException se)
      {
         parmContext.onError(this, se);
         throw new TransferException(se.getMessage());
      }
      catch (IOException ioe)
      {
         parmContext.onError(this, ioe);
         throw new TransferException(ioe.getMessage());
      }
   }

   @Override
   public final String[] list()
   {
      return this.file.list();
   }

   @Override
   public final FileEntry[] listFiles()
   {
      String[] children = this.file.list();
      if (children == null)
      {
         // A null listing, such as for a non-directory, becomes an empty array, so callers never
         // get null.
         return new FileEntry[0];
      }
      FileEntry[] ces = new FileEntry[children.length];
      for (int i = 0; i < children.length; i++)
      {
         // The cache flag is false, so each child is built under this entry's File with
         // ArchiveDetector.NULL.
         ces[i] = ArchiveFile.resolveChild(this, children[i], false);
      }
      return ces;
   }

   @Override
   public final String getCanonicalPath() throws IOException
   {
      return this.file.getCanonicalPath();
   }

   @Override
   public final String getName()
   {
      return this.file.getName();
   }

   @Override
   public final boolean delete() throws TransferException
   {
      // Passes a null session; the session is not used.
      return this.delete(null);
   }

   @Override
   public final boolean delete(RemoteSession parmCache) throws TransferException
   {
      if (this.file == null)
      {
         throw new NullPathException();
      }
      return this.file.delete();
   }

   @Override
   public final boolean createNewFile() throws IOException
   {
      return this.file.createNewFile();
   }

   @Override
   public final boolean rename(FileEntry parmSource, RemoteSession parmCache)
   {
      // Only archive sources are accepted. The cast relies on isArchive meaning the source is an
      // ArchiveFile. This entry's file is renamed to the source's file.
      if (!parmSource.isArchive())
      {
         return false;
      }
      return this.file.renameTo(((ArchiveFile) parmSource).file);
   }

   @Override
   public final boolean exists()
   {
      return this.file.exists();
   }
   
   public static void enableStrictMode() throws IOException
   {
      // A static switch on the library, so it changes every File, not just this entry.
      File.setLenient(false);
   }
   
   public static void disableStrictMode() throws IOException
   {
      File.setLenient(true);
   }

   /**
    * Writes all changed archives back to disk and releases them.
    */
   public static void unmountAll() throws IOException
   {
      File.umount();
   }

   @Override
   public final FileEntry getParentFile()
   {
      String parentPath = this.file.getParent();
      // A null parent means this entry is at the root.
      if (parentPath == null)
      {
         return null;
      }
      FileEntry parent = null;
      // A parent that cannot be looked up or does not exist falls back to an ArchiveFile.
      if ((parent = FileEntry.fromPath(parentPath)) == null || ! parent.exists())
      {
         parent = ArchiveFile.fromPath(parentPath);
      } else
      {
         File arch = new File(parentPath);
         // An existing parent that the library's default detector sees as an archive is swapped
         // for an ArchiveFile wrapper.
         if ( arch.isArchive() ) {
            parent = new ArchiveFile(arch);
         }
         
      }
      return parent;
   }

   @Override
   public final long getSize()
   {
      return this.file.length();
   }

   @Override
   public final Date getLastModified()
   {
      return new Date(this.file.lastModified());
   }

   @Override
   public final boolean isDirectory()
   {
      return this.file.isDirectory();
   }

   @Override
   public final String getAbsolutePath()
   {
      return this.file.getAbsolutePath();
   }

   @Override
   public final boolean canWrite()
   {
      return this.file.canWrite();
   }

   @Override
   public final boolean canRead()
   {
      return this.file.canRead();
   }

   @Override
   public final String getDisplayPath()
   {
      // Computed once and cached. Later changes to the file on disk do not refresh it.
      if (this.path == null)
      {
         try
         {
            this.path = this.file.getCanonicalPath();
         }
         catch (IOException ioe)
         {
            this.path = this.file.getAbsolutePath();
         }
      }
      return this.path;
   }

   @Override
   public final boolean isFile()
   {
      return this.file.isFile();
   }

   @Override
   public final boolean isHidden()
   {
      return this.file.isHidden();
   }

   @Override
   public final InputStream openInputStream() throws FileNotFoundException
   {
      return new FileInputStream(this.file);
   }

   @Override
   public final OutputStream openOutputStream() throws FileNotFoundException
   {
      return new FileOutputStream(this.file);
   }

   @Override
   public final OutputStream openOutputStream(boolean parmAppend) throws FileNotFoundException
   {
      return new FileOutputStream(this.file, parmAppend);
   }

   @Override
   public final FileChannel openChannel(String mode) throws FileNotFoundException
   {
      if (this.file == null)
      {
         throw new NullPathException();
      }
      // A plain file, not inside an archive, is opened directly, so no copying happens.
      if (!this.file.isEntry())
      {
         return (new RandomAccessFile(this.file, mode)).getChannel();
      }
      // an entry inside an archive has no file of its own: work on a copy
      try
      {
         // The temp file is also marked to be deleted on exit, in case the channel is never
         // closed.
         java.io.File temp = java.io.File.createTempFile("entry", ".tmp");
         temp.deleteOnExit();
         // A mode such as "rw" marks the copy for write-back. With "r", the entry is null and
         // close only deletes the temp file.
         boolean write = mode.indexOf('w') >= 0;
         // A missing entry starts as an empty temp file. If the copy fails, the temp file is
         // removed before the error is thrown.
         if (this.file.exists() && !this.file.copyTo(temp))
         {
            temp.delete();
            throw new FileNotFoundException("Cannot read " + this.path);
         }
         return new EntryChannel(new RandomAccessFile(temp, mode).getChannel(), temp, write ? this.file : null);
      }
      catch (FileNotFoundException e)
      {
         throw e;
      }
      catch (IOException e)
      {
         throw new FileNotFoundException(e.getMessage());
      }
   }

   /**
    * A channel on the temporary copy of an archive entry; when closed, a
    * written copy goes back into the archive.
    */
   private static final class EntryChannel extends FileChannel
   {
      /**
       * Every read, write, map and lock call goes to this channel on the temp copy.
       */
      private final FileChannel channel;
      private final java.io.File temp;
      /**
       * Null when there is no write-back; otherwise the archive entry that receives the temp
       * contents on close.
       */
      private final File entry;

      EntryChannel(FileChannel channel, java.io.File temp, File entry)
      {
         this.channel = channel;
         this.temp = temp;
         this.entry = entry;
      }

      @Override
      public int read(java.nio.ByteBuffer dst) throws IOException { return channel.read(dst); }

      @Override
      public long read(java.nio.ByteBuffer[] dsts, int offset, int length) throws IOException { return channel.read(dsts, offset, length); }

      @Override
      public int write(java.nio.ByteBuffer src) throws IOException { return channel.write(src); }

      @Override
      public long write(java.nio.ByteBuffer[] srcs, int offset, int length) throws IOException { return channel.write(srcs, offset, length); }

      @Override
      public long position() throws IOException { return channel.position(); }

      @Override
      public FileChannel position(long newPosition) throws IOException { channel.position(newPosition); return this; }

      @Override
      public long size() throws IOException { return channel.size(); }

      @Override
      public FileChannel truncate(long size) throws IOException { channel.truncate(size); return this; }

      @Override
      public void force(boolean metaData) throws IOException { channel.force(metaData); }

      @Override
      public long transferTo(long position, long count, java.nio.channels.WritableByteChannel target) throws IOException { return channel.transferTo(position, count, target); }

      @Override
      public long transferFrom(java.nio.channels.ReadableByteChannel src, long position, long count) throws IOException { return channel.transferFrom(src, position, count); }

      @Override
      public int read(java.nio.ByteBuffer dst, long position) throws IOException { return channel.read(dst, position); }

      @Override
      public int write(java.nio.ByteBuffer src, long position) throws IOException { return channel.write(src, position); }

      @Override
      public java.nio.MappedByteBuffer map(MapMode mode, long position, long size) throws IOException { return channel.map(mode, position, size); }

      @Override
      public java.nio.channels.FileLock lock(long position, long size, boolean shared) throws IOException { return channel.lock(position, size, shared); }

      @Override
      public java.nio.channels.FileLock tryLock(long position, long size, boolean shared) throws IOException { return channel.tryLock(position, size, shared); }

      @Override
      protected void implCloseChannel() throws IOException
      {
         try
         {
            // The temp channel is closed before copyFrom, so the bytes are on disk when they are
            // copied back. The finally block deletes the temp file even if the copy fails.
            channel.close();
            if (entry != null && !entry.copyFrom(temp))
            {
               throw new IOException("Cannot write " + entry.getPath());
            }
         }
         finally
         {
            temp.delete();
         }
      }
   }

   public static boolean isZip(String parmName)
   {
      if (parmName == null)
      {
         return false;
      }
      // Lowercasing makes this test case-insensitive, so "A.JAR" matches. isArchiveName is
      // case-sensitive and would not match it.
      String lower = parmName.toLowerCase();
      for (int i = 0; i < ZIP_SUFFIXES.length; i++)
      {
         if (lower.endsWith(ZIP_SUFFIXES[i]))
         {
            return true;
         }
      }
      return false;
   }

   public static boolean isArchiveName(String parmName)
   {
      if (parmName == null)
      {
         return false;
      }
      for (int i = 0; i < ZIP_SUFFIXES.length; i++)
      {
         if (parmName.endsWith(ZIP_SUFFIXES[i]))
         {
            return true;
         }
      }
      // TAR suffixes count only while the global doubleClickTarSupport option is on; ZIP suffixes
      // always count.
      GlobalOptions opts = GlobalOptions.getInstance();
      if (opts.doubleClickTarSupport)
      {
         for (int i = 0; i < TAR_SUFFIXES.length; i++)
         {
            if (parmName.endsWith(TAR_SUFFIXES[i]))
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Resolve the given child against the given parent. An absolute child, or
    * any child when cache use is allowed, gets an entry built from its
    * normalized path.
    * 
    * @param parmParent parent directory
    * @param parmChild sub directory or filename
    * @param parmCacheAllow whether the entry may be built from the normalized path
    * @return the FileEntry representative of the given parameters
    */
   public static ArchiveFile resolveChild(ArchiveFile parmParent, String parmChild, boolean parmCacheAllow)
   {
      // The separator comes from the registry; only its first character is passed to joinPath.
      String pathSep = HandlerRegistry.getInstance().getPathSeparator();
      String newPath = null;
      boolean isAbs = false;

      // An absolute child ignores the parent completely.
      if (ArgValues.isAbsolutePath(parmChild))
      {
         newPath = FileEntry.normalizePath(parmChild, pathSep);
         isAbs = true;
      } else
      {
         newPath = FileEntry.normalizePath( FileEntry.joinPath(parmParent.getDisplayPath(), parmChild, pathSep.charAt(0) ), pathSep );
      }
      // When normalising gives null, the result falls back to the separator on its own, which is
      // the root.
      if (newPath == null)
      {
         newPath = pathSep;
      }
      ArchiveFile entry;
      if (isAbs || parmCacheAllow)
      {
         // Built from the path string with ArchiveDetector.ALL, so the stored path is canonical.
         entry = new ArchiveFile(newPath);
      } else
      {
         // ArchiveDetector.NULL means the child name is not treated as an archive. The stored path
         // is the joined, normalised path, not the canonical one.
         entry = new ArchiveFile(parmParent.file, parmChild, ArchiveDetector.NULL);
         entry.setPath(newPath);
      }
      return entry;
   }

   public static ArchiveFile fromPath(String parmPath)
   {
      String pathSep = HandlerRegistry.getInstance().getPathSeparator();
      // The path is normalised first, then built with ArchiveDetector.ALL, so any archive suffix
      // in it is detected.
      ArchiveFile entry = new ArchiveFile(FileEntry.normalizePath(parmPath, pathSep));
      return entry;
   }
}
