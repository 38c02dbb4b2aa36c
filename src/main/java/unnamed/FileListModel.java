package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


/**
 * List model over the owner's current directory. Visible rows are the entries that pass the
 * owner's filter, directories first and then everything else. The files field holds the full
 * unfiltered listing, and several methods lock on the current files array.
 */
public class FileListModel extends AbstractListModel implements PropertyChangeListener {
    static Log LOG = LogFactory.getLog(FileListModel.class);
    FileBrowserPanel owner = null;
    FileEntry[] files = new FileEntry[]{};    // files in current dir
    private FileLoaderThread fileLoader = null;
    SortFilesThread sortThread = null;
    SearchFilesThread searchThread = null;
    Vector nonDirectoryItems = new Vector();
    Vector directoryItems = new Vector();
    long totalFileSize = 0;
    int loadGeneration = 0; // trick to cancel outdated tasks
    int sortGeneration = 0;

    int searchGeneration = 0;

    public Comparator comparator = null;
    Vector searchResultTasks = new Vector(10);

    public FileListModel(FileBrowserPanel fileBrowserPanel, Comparator fileComparator) {
        owner = fileBrowserPanel;
        comparator = fileComparator;
        reloadFiles();
    }

    /**
     * Any of these property changes triggers a full reload of the current directory.
     */
    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        // FileChooser currentDirectory change...
        if (prop == "directoryChanged" || prop == "fileViewChanged"
                || prop == "fileFilterChanged" || prop == "FileHidingChanged"
                || prop == "fileSelectionChanged") {
            reloadFiles();
        }
    }

    /**
     * Rebuilds both item vectors from files as new Vector objects instead of clearing the old
     * ones. totalFileSize counts only matching non-directory entries. The files field must be
     * non-null.
     */
    public final void applyFilter() {
        ArgValues.startTimer();
        nonDirectoryItems = new Vector();
        directoryItems = new Vector();
        totalFileSize = 0;

        for (int i = 0; i < files.length; i++) {
            if (owner.matchesFilter(files[i].getName())) {
                if (files[i].isDirectory()) {
                    directoryItems.add(files[i]);
                } else {
                    totalFileSize += files[i].getSize();
                    nonDirectoryItems.add(files[i]);
                }
            }
        }

        LOG.debug("Search time: " + ArgValues.elapsedMillis());
    }

    /**
     * Does nothing while the owner has no current directory.
     */
    public final void reloadFiles() {
        FileBrowserPanel fbPanel = owner;

        if (fbPanel.currentDirectory == null) {
            return;
        }

        // Stop the previous loader so it does not post results for an older listing.
        if (fileLoader != null) {
            fileLoader.interrupt();
        }

        // Bumping the generation makes any ApplyResultTask already queued by an older loader
        // return without touching the model.
        loadGeneration++;
        // Drop the cached listing for this path before it is listed again.
        CacheManager.getInstance().removeListing(fbPanel.currentDirectory.getPath());
        fileLoader = new FileLoaderThread(fbPanel.currentDirectory, loadGeneration);
        fileLoader.start();
    }


    /**
     * Holds the lock on the current listing while renaming. On success the new entry is recorded
     * as selected and the directory is reloaded. A failed rename or a TransferException returns
     * false.
     */
    public final boolean renameFile(FileEntry oldF, FileEntry newF) {
        synchronized (files) {
            try {
                if (oldF.rename(newF, null)) {
                    owner.getSelectedItems().put(newF, newF);
                    reloadFiles();
                    return true;
                }
            } catch (TransferException ex) {
                return false;
            }
        }
        return false;
    }

    public final void notifyChanged() {
        fireContentsChanged(this, 0, getSize() - 1);
    }

    /**
     * Zero while files is null. Otherwise this is the count of filtered items, not files.length.
     */
    public int getSize() {
        return files == null ? 0 : (nonDirectoryItems.size() + directoryItems.size());
    }

    /**
     * Rows from 0 to the directory count minus one map to directories, and the rest map to other
     * entries. With 3 directories and 5 files, index 4 returns nonDirectoryItems.get(1). Negative
     * indexes give null, and indexes at or past getSize() make Vector.get throw.
     */
    public Object getElementAt(int index) {
        if (index >= directoryItems.size()) {
            return nonDirectoryItems.get(index - directoryItems.size());
        } else if (index >= 0) {
            return directoryItems.get(index);
        } else {
            return null;
        }
    }

    /**
     * Each list element is a checksum list file, and verification runs on its own thread.
     */
    public final void verifyCrc(List files) {
        CrcVerifierThread vt = new CrcVerifierThread(files);
        vt.start();
    }

    public final void runOperationInThread(List<FileEntry> filez, TraversalOptions pOperation, ProgressListener pl) {
        OperationThread ot = new OperationThread(filez, pOperation, pl);
        ot.start();
    }

    /**
     * Traverses every entry from depth 0 into one SyncContext, then applies the operation once.
     * ServiceException and IOException are reported to the context with a null entry and rethrown
     * as TransferException. Every TransferException is logged, shown and rethrown. pl.onFinished
     * is always called, with true only when everything completed.
     */
    public static void runOperation(List<FileEntry> filez, TraversalOptions pOperation, ProgressListener pl) throws TransferException {
        boolean completed = false;
        try {
            try {
                SyncContext ctx = new SyncContext(pl);

                // 1. traverse the tree structure if the top level or any underlying directories
                for (int i = 0; i < filez.size(); i++) {
                    ((FileEntry) filez.get(i)).traverse(pOperation, 0, ctx);
                }

                try {
                    pOperation.apply(ctx);
                } catch (ServiceException e) {
                    LOG.error(e.getMessage(), e);
                    ctx.onError(null, e);
                    throw new TransferException(e.getMessage());
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    ctx.onError(null, e);
                    throw new TransferException(e.getMessage());
                }
             } catch (TransferException e) {
                 LOG.info(e.getMessage(), e);

                 final AppResources ar = AppResources.getInstance();
                 ar.createSourcePanel(null).notifyDebug(e.getMessage());

                  throw e;
             }
            completed = true;
        } finally {
            pl.onFinished(completed);
        }
    }

    /**
     * Every element must be an ApplyResultTask, or the cast fails.
     */
    public static void cancelAll(Vector tasks) {
        for (int i = 0; i < tasks.size(); i++) {
            ApplyResultTask task = (ApplyResultTask) tasks.elementAt(i);
            task.cancel();
        }
    }

    /**
     * Reads each checksum list and resolves each listed name against the list file's own folder.
     * It then compares the computed checksum with the stored one. One progress dialog is shared by
     * all lists.
     */
    final class CrcVerifierThread extends Thread {
        private List items = null;

        public CrcVerifierThread(List files) {
            items = files;
        }

        public final void run() {
            final ChecksumCalculator chk = new HexChecksumCalculator();
            chk.setAlgorithm("hexup");

            final AppResources ar = AppResources.getInstance();
            final ProgressDialog pDlg = new ProgressDialog(ar.mainFrame, Translations.getMessage("Verify CRC Checksums"),
                    Translations.getMessage("Verifying CRC for"));
            pDlg.setExpanded(true, true);
            pDlg.setVisible(true);
            chk.progressDialog = pDlg;

            for (int i = 0; i < items.size(); i++) {
                LineNumberReader reader = null;
                try {
                    final FileEntry checkSumFile = (FileEntry) items.get(i);
                    final FileEntry parentFolder = checkSumFile.getParentFile();
                    if (parentFolder == null) {
                        AppResources.getInstance().createSourcePanel(null).notifyWarning("Cannot find the parent dir for " + checkSumFile.getPath());
                        continue;
                    }

                    try {
                        final GlobalOptions options = GlobalOptions.getInstance();
                        reader = new LineNumberReader(new InputStreamReader(checkSumFile.openInputStream(), options.viewEncoding));
                    } catch (FileNotFoundException e) {
                        // A list file that cannot be opened is skipped without a message.
                        continue;
                    }

                    String line = null;
                    int okCount = 0, crcErrors = 0, ioErrors = 0, fileNotExistErrors = 0, filesChecked=0;
                    FileEntry currentTargetFile = null;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        // Lines starting with ';' are comments, like the header CrcWriterThread
                        // writes.
                        if (line.startsWith(";")) {
                            continue;
                        }

                      try {
                        // Split at the last space so names may contain spaces: "my file.txt 1A2B"
                        // gives file "my file.txt" and crc "1A2B". A line with no space is
                        // skipped.
                        final int delim = line.lastIndexOf(' ');
                        if (delim <= 0) {
                            continue;
                        }

                        final String crc = line.substring(delim + 1);
                        final String file = line.substring(0, delim);

                        currentTargetFile = FileEntry.resolve(parentFolder, file);
                        // Missing targets count as errors but not toward filesChecked, so the ok
                        // total is out of the files that exist.
                        if (currentTargetFile == null || !currentTargetFile.exists()) {
                            fileNotExistErrors++;
                            continue;
                        }
                        filesChecked++;
                        chk.compute(currentTargetFile, true);
                        final String checksum = chk.getResult();
                        // Checksums match regardless of letter case.
                        if (!checksum.equalsIgnoreCase(crc)) {
                            crcErrors++;
                            pDlg.log(Translations.getMessage("Error") + " " + currentTargetFile.getName());
                        } else {
                            okCount++;
                            pDlg.log(Translations.getMessage("ok") + " " + currentTargetFile.getName());
                        }
                      } catch (IOException ioe) {
                          ioErrors++;
                          if (currentTargetFile != null) {
                              pDlg.log(Translations.getMessage("Error") + " " + currentTargetFile.getName());
                          }
                      }  catch (TransferException e) {
                          // Cancelling ends only this list; its summary is still logged and the
                          // next list is processed.
                          AppResources.getInstance().createSourcePanel(null).notifyWarning(Translations.getMessage("User canceled"));
                          break;
                      }
                    }

                    pDlg.log(" ");
                    pDlg.log(Translations.getMessage("ok") + " " + okCount + "/" + filesChecked + ", " +
                             Translations.getMessage("Error") + " " + (crcErrors + ioErrors + fileNotExistErrors) + " " +
                             "(" + Translations.getMessage("CRC Error") + " " + crcErrors + ", " + Translations.getMessage("IO Error") + " " + ioErrors + ", " + Translations.getMessage("File Not Exist Error") + " " + fileNotExistErrors + ")");
                    // Any missing, unreadable or mismatched file marks this list as failed.
                    if (crcErrors + ioErrors + fileNotExistErrors > 0) {
                        pDlg.onFinished(false);
                    } else {
                        pDlg.onFinished(true);
                    }
                  } catch (IOException ioe) {
                      AppResources.getInstance().createSourcePanel(null).notifyWarning(ioe.getMessage());
                      LOG.error(ioe.getMessage());
                  } finally {
                      // Each list's reader is closed, even after errors.
                      try {
                          if (reader != null) {
                              reader.close();
                          }
                      } catch (IOException ex1) {}
                  }
            }
        }
    }


    final class FileLoaderThread extends Thread {
        private FileEntry directory = null;
        private int generation;
        private Vector pendingTasks = new Vector(10);

        public FileLoaderThread(FileEntry directory, int ng) {
            super("Basic L&F File Loading Thread");
            this.directory = directory;
            generation = ng;
            // Runs one step below the creating thread's priority, but never below 1.
            int priority = getPriority() - 1;
            if (priority > 0) {
                setPriority(priority);
            } else {
                setPriority(1);
            }
        }

        /**
         * Archives are listed through listFiles. Other directories go through the chooser's
         * FileSystemView, falling back to listFiles on any exception. Results are applied on the
         * Swing event thread.
         */
        public final void run() {
            owner.setCursor(AppResources.hourglassCursor);

            ArgValues.startTimer();

            FileEntry[] temp = null;
            if (!directory.isArchive()) {
                FileSystemView fsv = AppResources.getInstance().getFileChooser().getFileSystemView();
                try {
                    final GlobalOptions options = GlobalOptions.getInstance();

                    // Hidden files are included only when showLocalHiddenFiles is set.
                    File[] files = fsv.getFiles(directory.getFile(), !options.showLocalHiddenFiles);

                    // A newer reload interrupts this thread, which then posts nothing.
                    if (isInterrupted()) {
                        return;
                    }

                    temp = new FileEntry[files.length];
                    for (int i = 0; i < files.length; i++) {
                        temp[i] = FileEntry.fromFile(files[i]);
                    }
                } catch (Exception e) {
                    temp = directory.listFiles();
                }
            } else {
                temp = directory.listFiles();
            }

            LOG.debug("File list and Filex creation time: " + ArgValues.elapsedMillis());
            if (isInterrupted()) {
                return;
            }

            // A null listing posts nothing and only restores the cursor.
            if (temp != null && !(files.equals(temp))) {
                ApplyResultTask art = new ApplyResultTask(temp, 0, files, 0, generation, true);
                pendingTasks.addElement(art);
                SwingUtilities.invokeLater(art);
            } else {
                owner.setCursor(AppResources.normalCursor);
            }

            // If interrupted after posting, cancel the queued task; the generation check in
            // ApplyResultTask covers tasks that already ran.
            if (isInterrupted()) {
                cancelAll(pendingTasks);
            }
        }

        private static void cancelAll(Vector tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                ApplyResultTask task = (ApplyResultTask) tasks.elementAt(i);
                task.cancel();
            }
        }
    }

    /**
     * MUST BE EXECUTED IN THE AWT-EDIT-THREAD
     */
    final class ApplyResultTask implements Runnable {
        private FileEntry[] newFiles;
        private boolean active = true;
        private int generation;
        private boolean sortResults = true;

        /**
         * Only nf, generation and sortResults are kept; the other arguments are ignored.
         */
        public ApplyResultTask(FileEntry[] nf, int unusedCounterA, FileEntry[] of, int unusedCounterB, int generation, boolean sortResults) {
            this.newFiles = nf;
            this.generation = generation;
            this.sortResults = sortResults;
        }

        /**
         * Synchronized with run, so a cancel either lands before run starts or waits until it
         * finishes.
         */
        final synchronized void cancel() {
            active = false;
        }

        public final synchronized void run() {
            // For a stale generation or a cancelled task, leave the model as it is.
            if (loadGeneration != generation || !active) {
                return;
            }
            Object dest = files;

            // Locks the array being replaced, which is the same object other threads synchronize
            // on.
            synchronized (dest) {
              files = newFiles;

                // The comparator must be a FileComparator or null. With null, the list is neither
                // sorted nor refiltered, so the item vectors from the previous listing remain.
                FileComparator fc = (FileComparator) comparator;
                owner.setCursor(AppResources.hourglassCursor);

                if (files != null && fc != null) {
                    if (sortResults) {
                        Arrays.sort(files, fc);
                    }

                    applyFilter();
                }

                owner.setCursor(AppResources.normalCursor);
                notifyChanged();
            }
        }
    }


    /**
     * Runs callback.process(target) on a new thread. The third constructor argument is not stored.
     */
    final class CallbackThread extends Thread {
        private FileCallback callback = null;
        private FileEntry target = null;

        public CallbackThread(FileCallback callback, FileEntry target, FileEntry fe) {
            this.callback = callback;
            this.target = target;
        }

        public final void run() {
            callback.process(target);
        }
    }


    /**
     * Sorts files in place under its lock, then reapplies the filter. The generation argument is
     * not stored.
     */
    final class SortFilesThread extends Thread {
        private Comparator comparator = null;
        private Vector pendingTasks = new Vector(10);

        public SortFilesThread(Comparator comparator, int generation) {
            super("SortFilesThread");
            this.comparator = comparator;
            int priority = getPriority() - 1;
            if (priority > 0) setPriority(priority);
            else setPriority(1);
        }

        public final void run() {
            Object newDirs = files;
            Object dest = newDirs;

            synchronized (dest) {
        		owner.setCursor(AppResources.hourglassCursor);
        		if (files != null && comparator != null) {
            	  Arrays.sort(files, comparator);
        		}
        		if (isInterrupted()) return;
        		applyFilter();
        		owner.setCursor(AppResources.normalCursor);
            }
            notifyChanged();
        }
    }


    /**
     * Reapplies the filter without sorting. Unlike applyFilter, it leaves totalFileSize unchanged.
     */
    final class SearchFilesThread extends Thread {
    	public SearchFilesThread(int generation) {
            super("GetSearchFilesThread");
        }

        public final void run() {
    			synchronized (files) {
    				owner.setCursor(AppResources.hourglassCursor);
    				nonDirectoryItems = new Vector();
    				directoryItems = new Vector();

    				for (int i = 0; i < files.length; i++) {
    				  if (owner.matchesFilter(files[i].getName())) {
    					if (files[i].isDirectory()) {
    					  directoryItems.add(files[i]);
    					} else {
    					  nonDirectoryItems.add(files[i]);
    					}
    				  }
    				}
    				owner.setCursor(AppResources.normalCursor);
    			}
            notifyChanged();
       }
    }


    final class OperationThread extends Thread {
        private List<FileEntry> items = null;
        private TraversalOptions operation = null;
        private ProgressListener progressListener = null;

        public OperationThread(List<FileEntry> pFilez, TraversalOptions pOperation, ProgressListener pPl) {
            items = pFilez;
            operation = pOperation;
            progressListener = pPl;
        }

        /**
         * runOperation has already logged and shown the TransferException, so it is dropped here.
         */
        public final void run() {
            try {
                runOperation(items, operation, progressListener);
            } catch (TransferException e) {
            }
        }
    }

    /**
     * Writes one "name checksum" line per file in the same viewEncoding CrcVerifierThread reads
     * with, so that thread can check the result.
     */
    public final class CrcWriterThread extends Thread {
        private FileEntry crcFile = null;
        private List items = null;

        public CrcWriterThread(FileEntry crcFile, List items) {
            super();
            this.crcFile = crcFile;
            this.items = items;
        }

        public final void run() {
            final ChecksumCalculator chk = new HexChecksumCalculator();
            chk.setAlgorithm("hexup");

            final String newLn = System.getProperty("line.separator");
            final AppResources ar = AppResources.getInstance();
            ProgressDialog pDlg = new ProgressDialog(ar.mainFrame, Translations.getMessage("Create CRC Checksums"),
                    Translations.getMessage("Generating CRC for"));
            pDlg.setExpanded(true, true);
            pDlg.setVisible(true);
            chk.progressDialog = pDlg;

            BufferedOutputStream output = null;
            FileEntry file = null;
            try {
                OutputStream os = crcFile.openOutputStream();
                output = new BufferedOutputStream(os);
                final GlobalOptions options = GlobalOptions.getInstance();
                String charSet = options.viewEncoding;
                // Header lines start with ';' so the verifier skips them.
                String header1 = "; Generated by " + ar.appName + " 1.99.4" + newLn;
                output.write(header1.getBytes(charSet));
                String header2 = "; (Compatible: Total Commander 7)" + newLn;
                output.write(header2.getBytes(charSet));
                for (int i = 0; i < items.size(); i++) {
                    file = (FileEntry) items.get(i);
                    // Directories and the checksum file itself get no entry.
                    if (file.isDirectory() || file.equals(crcFile)) {
                        continue;
                    }
                    pDlg.log(file.getName());
                    chk.compute(file, true);
                    final String checksum = chk.getResult();
                    // Only the bare name is stored, and the verifier resolves it against the
                    // checksum file's folder.
                    String data = file.getName() + " " + checksum;
                    // No line separator follows the last item.
                    if (i < items.size() - 1)  {
                        data += newLn;
                    }
                    output.write(data.getBytes(charSet));
                    pDlg.updateLastLine(Translations.getMessage("ok") + " " + file.getName());
                }
                // The dialog closes only on success; on failure it stays open showing the error.
                pDlg.dispose();
                pDlg = null;
            } catch (IOException ioe) {
              ar.createSourcePanel(null).notifyWarning(ioe.getMessage());
              if (file != null) {
                  pDlg.updateLastLine(Translations.getMessage("Error") + " " + file.getName());
              }
              pDlg.onFinished(false);
            } catch (TransferException e) {
              ar.createSourcePanel(null).notifyWarning(e.getMessage());
              pDlg.onFinished(false);
            } finally {
              try {
                  if (output != null) {
                      output.close();
                  }
              } catch (IOException ex1) {}
            }

            // restore the current panel!
            reloadFiles();
        }
    }


    interface FileCallback {
        void process(FileEntry file);
    }

}
