/*
 * Backs a Swing list of a remote directory: entries are split into directories, which are shown
 * first, and files, which are shown after them, and both are limited by the browser's filter. A
 * FileLoadThread lists the current directory through the model's single RemoteSession slot and
 * posts a ContentsUpdateTask to the event dispatch thread. That task sorts the array, rebuilds the
 * two lists and fires a change. A generation counter, bumped by reload, displayFiles and
 * clearFiles, turns any update from an older request into a no-op, and pendingTasks lets queued
 * updates be cancelled. Connect retries and raw commands share the same session slot, taken with
 * lockOrCreateSession and freed with unlockSession, so only one of them holds it at a time. Moves
 * and transfers run on their own threads with a SyncContext and then return the browser to the
 * directory they started from.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * List model that presents the files of a remote directory.
 */
public class RemoteDirectoryModel extends AbstractListModel
                                  implements PropertyChangeListener {
    static Log log = LogFactory.getLog(RemoteDirectoryModel.class);
    RemoteDirectoryPanel browser = null;

    /**
     * Cached entries of the current directory, in listing order or sorted in place by an update or
     * sort thread. fileList and directoryList are derived from this array by rebuildFileLists, and
     * those two lists are what the list model shows. It starts as an empty array, not null.
     */
    private FileEntry[] files = new FtpFile[] {};
    private FileLoadThread loadThread = null;
    SortFilesThread sortThread = null;
    SearchFilesThread searchThread = null;
    /**
     * Entries that passed the browser's filter and are not directories; getElementAt places them
     * after every directory.
     */
    private Vector fileList = new Vector(); // Final File list to be viewed
    Vector directoryList = new Vector(); // Final Directory List to be viewed
    /**
     * Sum of getSize over fileList only; directories add nothing, and a rebuild starts it again
     * from zero.
     */
    long totalSize = 0;

    /**
     * Incremented by reload, displayFiles and clearFiles. Each ContentsUpdateTask carries the
     * value current when its request was made and does nothing once the counter has moved on, so
     * only the newest request replaces the cache.
     */
    private int generation = 0;
    int pendingCount = 0;
    int anchor = 0;
    public Comparator comparator = null;
    /**
     * Connect in progress, if any. abortConnect flags it as cancelled, and the thread clears this
     * field on exit only if it still points at itself.
     */
    ConnectThread connectThread = null;
    /**
     * The one session this model hands out. Non-null means it is in use, and no second caller gets
     * a session until unlockSession sets this back to null.
     */
    RemoteSession session = null;
    /**
     * Content updates queued by postTask, kept so that cancelTasks can invalidate the ones that
     * have not run yet.
     */
    Vector pendingTasks = new Vector(10);

    public RemoteDirectoryModel(RemoteDirectoryPanel browser, Comparator comparator) {
        this.browser = browser;
        this.comparator = comparator;
        // Starts a background load at once; if the browser has no current directory yet, reload
        // returns and the list stays empty.
        reload(false);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String prop = evt.getPropertyName();
        // Property names are compared exactly, case included. Any one of these five starts a
        // fresh, non-forced load, and every other event is ignored.
        if (prop.equals("directoryChanged") ||
            prop.equals("fileViewChanged")  ||
            prop.equals("fileFilterChanged") ||
            prop.equals("FileHidingChanged") ||
            prop.equals("fileSelectionChanged"))
        {
            reload(false);
        }
    }

    /**
     * Convert the cached files to filtered file lists for UI display.
     */
    public final void rebuildFileLists() {
        // A null cache leaves the previous lists and total untouched.
        if (files == null) {
            log.error("File cache is null");
            return;
        }

        // New vectors are created instead of clearing the old ones, so a reference taken to the
        // previous lists keeps its old contents.
        fileList = new Vector();
        directoryList = new Vector();
        totalSize = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i] == null) {
                log.error("getSearchFilesWithoutThread error: File in File cache is null");
                continue;
            }
            //the site of file null
            if (files[i].getSite() == null) {
                // A missing site is only logged; the entry is still filtered and listed.
                log.error("Site is null in getSearchFilesWithoutThread, file: "+files[i].getPath());
            }
            //Don't add files which are not belong to file filters
            if (!browser.matchesFilter(files[i].getPath())) {
                continue;
            }

            // Example: entries dir a, file b of 10 bytes and file c of 5 bytes, all passing the
            // filter, give directoryList [a], fileList [b, c] and totalSize 15.
            if (files[i].isDirectory()) {
                directoryList.add(files[i]);
            }
            else {
                totalSize += files[i].getSize();
                fileList.add(files[i]);
            }
        }
        log.debug("Search time in doChangeContents thread: " + ArgValues.elapsedMillis());
    }

    /**
     * Counts only non-directory entries from the last rebuild, not the raw cache.
     */
    public final long getFileCount() {
        return fileList.size();
    }

    /**
     * A true argument is handed to listFiles as its first flag; cd-free raw "ls" or "list"
     * commands and refreshes after raw commands pass true, property changes pass false.
     */
    public final void reload(boolean _forcereload) {
        FtpFile currentDir = (FtpFile)browser.currentDir;
        if (currentDir == null) {
            return;
        }

        // Interrupting the previous loader makes it skip posting if it sees the flag after
        // listing. Bumping the generation also turns any update it already posted into a no-op.
        if (loadThread != null) {
            loadThread.interrupt();
        }
        ++generation;
        // The load thread keeps this generation number, tying its eventual ContentsUpdateTask to
        // this request.
        loadThread = new FileLoadThread(currentDir, generation, _forcereload);
        loadThread.start();
    }

    public final void refreshView() {
        // With an empty list this fires for the range 0 to -1.
        fireContentsChanged(this, 0, getSize() - 1);
    }


    public int getSize() {
        // Only the cache is tested for null; the count itself comes from the derived lists, so it
        // reflects the last rebuild.
        if (files == null) {
            return 0;
        }
        else {
            return fileList.size() + directoryList.size();
        }
    }

    public Object getElementAt(int index) {

        // Directories occupy the first indices and files follow. Example: with 3 directories and 5
        // files, index 2 gives directoryList[2] and index 4 gives fileList[1].
        if (index >= directoryList.size()) {
            return fileList.get(index-directoryList.size());
        }
        else {
            return directoryList.get(index);
        }
    }

    /**
     * Synchronized so two threads cannot both take the session. A busy session makes the caller
     * get null at once instead of waiting, so every caller must check for null.
     */
    public final synchronized RemoteSession lockSession(FtpFile owner, ContentView view) {
        if (session != null) {
            log.warn("Cannot lock the session. Current session is still in use.");
            return null;
        }
        session = RemoteSession.open(owner, view);
        return session;
    }

    /**
     * Makes the same test and the same RemoteSession.open call as lockSession; this is the variant
     * every caller in this class uses.
     */
    public final synchronized RemoteSession lockOrCreateSession(FtpFile owner, ContentView view) {
        if (session != null) {
            log.warn("Cannot lock the session. Current session is still in use.");
            return null;
        }
        session = RemoteSession.open(owner, view);
        return session;
    }

    /**
     * Closes the held session, detaches its view and frees the slot. Calling it when nothing is
     * held only logs at debug level, so a repeated unlock produces only that log line.
     */
    public final synchronized void unlockSession() {
        if (session != null) {
            session.close();
            session.setView(null);
            session = null;
        }
        else {
            log.debug("Try to unlock a free null session");
        }
    }

    /**
     * Only sets flags. The ConnectThread sees cancelled at its next loop check, while waiting
     * between attempts, or in the finally block of an attempt, where it releases the session and
     * stops. A connect that is absent or already cancelled is left alone.
     */
    public final void abortConnect() {
        if (connectThread != null && !connectThread.cancelled) {
            ConnectThread connect = connectThread;
            connect.cancelled = true;
            if (connect.ftpSession != null) {
                StepListener listener = AppResources.getInstance().createSourcePanel(connect.listener);
                // the thread's reconnect flag is set for a first connect (see navigateTo)
                if (connect.reconnect) {
                    listener.notifyDebug("Connect aborted");
                }
                else {
                    listener.notifyDebug("Reconnect aborted");
                }
                connect.ftpSession.setView(null);
            }
        }
    }


    /**
     * Runs on a new background thread and returns at once; each source is traversed with a moving
     * FileVisitor toward the destination at the same index.
     */
    public final void moveFiles(final List sources, final List destinations) {
        runInBackground(new Runnable() {
            public final void run() {
                // An empty source list does nothing at all, not even show the dialog.
                if (sources.size() > 0) {
                    ProgressListener progress = new ProgressDialog((AppResources.getInstance()).mainFrame,
                                                                   (Translations.getMessage("Move to")),
                                                                   (Translations.getMessage("Move")));
                    ((ProgressDialog)progress).setExpanded(false, true);
                    ((ProgressDialog)progress).setVisible(true);
                    // The directory shown when the move began, used afterwards to drop its cache
                    // entry and to return to it.
                    FtpFile startDir = (FtpFile)browser.currentDir;
                    SyncContext context = new SyncContext(progress, browser);
                    FtpFile currentFile = (FtpFile)sources.get(0);
                    context.setStartFile(currentFile);
                    // The site of the first source decides the visitor's object-store mode for
                    // every pair.
                    final Site site = (Site)currentFile.getSite();
                    final FileVisitor moveVisitor = new FileVisitor(site.isObjectStore());
                    boolean success = false;
                    try {
                        // Sources and destinations pair by index, and entries beyond the shorter
                        // list are ignored. Example: three sources and two destinations move only
                        // the first two.
                        for (int i = 0; i < sources.size() && i < destinations.size(); i++) {
                            FtpFile destination = (FtpFile)destinations.get(i);
                            FileVisitor.Entry okEntry = moveVisitor.new Entry(destination);
                            context.entry = okEntry;
                            FtpFile source = (FtpFile)sources.get(i);
                            source.traverse(moveVisitor, 0, context);
                        }
                        // Reached only when every pair traversed without an exception.
                        success = true;
                    }
                    catch (TransferException te) {
                        // A TransferException ends the whole move and is logged and shown as a
                        // debug message, with success left false. Other exceptions leave run after
                        // the finally block, so the cache removal and view update below are
                        // skipped.
                        log.info(te.getMessage());
                        StepListener sl = (AppResources.getInstance()).createSourcePanel(null);
                        sl.notifyDebug(te.getMessage());
                    }
                    finally {
                        // Runs on every exit so the context is finished and the progress listener
                        // learns the outcome.
                        context.finish();
                        progress.onFinished(success);
                    }
                    CacheManager.getInstance().removeEntry(startDir);
                    // If the user navigated away during the move, the browser is sent back to the
                    // start directory; otherwise the current listing is reloaded in place.
                    if (!startDir.equals(browser.currentDir)) {
                        browser.setCurrentDirectory(startDir);
                    }
                    else {
                        reload(false);
                    }
                }
            }
        });
    }

    /**
     * Same as startTransferWithOptions with no refresh of the start directory afterwards.
     */
    public final void startTransfer(List<FileEntry> files,
                                    TraversalOptions operation,
                                    ProgressListener progressListener,
                                    boolean closeProgressDialogAtEnd)
    {
        startTransferWithOptions(files, operation, progressListener, closeProgressDialogAtEnd, false);
    }

    public final void startTransferWithOptions(List<FileEntry> files,
                                               TraversalOptions operation,
                                               ProgressListener progressListener,
                                               boolean closeProgressDialogAtEnd,
                                               boolean needRefreshAtEnd)
    {
        // The fourth argument reaches FileOperationThread as its recursive flag. True traverses
        // each given entry directly, while false first detects its type and expands directories
        // one level. The transfer runs on its own thread, so this method returns at once.
        FileOperationThread operationThread = new FileOperationThread(files,
                                                                      operation,
                                                                      progressListener,
                                                                      closeProgressDialogAtEnd,
                                                                      needRefreshAtEnd);
        operationThread.start();
    }

    public final void displayFiles(FileEntry[] directory, FtpFile currentDir,
                                   boolean _forcereload, boolean _useCurrentList) {
        // A null listing leaves the browser and cache unchanged.
        if (directory == null) {
            //The file list are canceled to obtain
            return;
        }

        browser.changeDirectory(currentDir, false);

        // Bumping the generation and cancelling queued updates makes this listing win over any
        // load still in flight; the posted update is applied without sorting.
        ++generation;
        cancelTasks(pendingTasks);
        postTask(new ContentsUpdateTask(directory, 0,
                                        files, 0, generation, false));
    }

    /**
     * Replaces the cache with an empty listing through the same queued path. The new generation
     * makes earlier queued updates no-ops even though they are not cancelled here.
     */
    public final void clearFiles() {
        ++generation;
        postTask(new ContentsUpdateTask(new FileEntry[] {}, 0,
                                        files, 0, generation, false));
    }

    /**
     * Sends a typed command to the server, except for directory changes and listings, which are
     * handled locally.
     */
    public final void sendRawCommand(final String pathOrCommand, final boolean refresh) {
        final FileEntry currentDir = browser.currentDir;
        // Does nothing without a current directory or when the browser is not remote.
        if (currentDir == null || !browser.isRemote()) {
            return;
        }

        final Site site = (Site)currentDir.getSite();
        // Splits on spaces only. Example: "cd  /pub/docs" gives command "cd" and remotePath
        // "/pub/docs" after trimming. An empty or all-space string yields no token and does
        // nothing.
        StringTokenizer tokenizer = new StringTokenizer(pathOrCommand, " ");
        if (tokenizer.hasMoreTokens()) {
            String command = tokenizer.nextToken();
            String remotePath = pathOrCommand.substring(command.length()).trim();
            // cd and CWD match in any case and only navigate the browser to the path resolved
            // against the current directory; nothing is sent.
            if (command.equalsIgnoreCase("cd") || command.equalsIgnoreCase("CWD")) {
                FtpFile file = FtpFile.resolve((FtpFile)currentDir, remotePath);
                browser.setCurrentDirectory(file);
                return;
            }

            // "ls" must be lower case, while "list" matches in any case. For any protocol but SFTP
            // either one triggers a forced reload instead of being sent.
            if (site.protocolType != Site.PROTOCOL_SFTP_SSH && 
            		(command.equals("ls") || command.equalsIgnoreCase("list")) ) {
                reload(true);
                return;
            }

            // Every other command is sent from a new background thread, with the hourglass cursor
            // shown while it runs.
            runInBackground(new Runnable() {
                public final void run() {
                    browser.setCursor(AppResources.hourglassCursor);
                    // If the model's session is busy, the command is dropped with a warning and
                    // the cursor is restored.
                    RemoteSession session = lockOrCreateSession((FtpFile)currentDir, browser);
                    if (session == null) {
                        log.warn("Failed to get session in sending raw command");
                        browser.setCursor(AppResources.normalCursor);
                        return;
                    }

                    try {
                        // relative names are the tab's folder's
                        session.sendCwd(currentDir.getPath());
                        // The whole original string is sent, not just the first token.
                        session.execute(pathOrCommand);
                        // A refresh frees the session before reloading, because the load thread
                        // needs the same slot.
                        if (refresh) {
                            unlockSession();
                            reload(true);
                        }
                    }
                    catch (ServiceException se) {
                        // Failures are shown as warnings in the source panel when one is
                        // available; the finally block still unlocks the session and restores the
                        // cursor.
                        TextPaneLogger logger = (AppResources.getInstance()).createSourcePanel(browser);
                        if (logger != null) {
                            logger.notifyWarning(se.getMessage());
                        }
                        return;
                    }
                    catch (IOException ioe) {
                        TextPaneLogger logger = (AppResources.getInstance()).createSourcePanel(browser);
                        if (logger != null) {
                            logger.notifyWarning(ioe.getMessage());
                        }
                        return;
                    }
                    finally {
                        unlockSession();
                        browser.setCursor(AppResources.normalCursor);
                    }
                }
            });
        }
    }

    /**
     * A FTP connection session for the FTP file to initialize.
     */
    final class ConnectThread extends Thread {
        /**
         * The directory to open; after a successful reconnect with a blank site path and a root
         * display path, it is replaced by the session's current path.
         */
        private FtpFile remoteFile = null;
        /**
         * Session used by the current attempt; abortConnect reads it from another thread.
         */
        RemoteSession ftpSession = null;
        ContentView listener = null;
        /**
         * Set by abortConnect and checked in the loop condition, before and during the waits, and
         * in the finally block of each attempt.
         */
        boolean cancelled = false;
        private boolean reconnect = false;
        private RemoteDirectoryModel owner;

        public ConnectThread(FtpFile remoteFile, ContentView listener, boolean reconnect) {
            super();
            owner = RemoteDirectoryModel.this;
            this.listener = listener;
            this.remoteFile = remoteFile;
            this.reconnect = reconnect;
        }

        /**
         * Waits on this thread object for up to one second. It can return sooner if notified, and
         * an interrupt ends the retry loop through the caller's catch.
         */
        private synchronized void waitBeforeRetry() throws java.lang.InterruptedException {
            wait(1000L);
        }

        public final void run() {
            boolean shouldRetry = true;
            Site site = (Site)remoteFile.getSite();
            if ((AppResources.getInstance()).createSourcePanel(null) != null) {
                (AppResources.getInstance()).createSourcePanel(null).notifyDebug(
                        Translations.getMessage("Prepare connection to") + " " + site.getDisplayName());
            }
            // Makes up to site.getMaxUploads() attempts while the application stays enabled and
            // the connect is not cancelled. Example: a value of 3 allows attempts 1, 2 and 3, with
            // the waits below between them.
            for (int retryTimes = 1;
                 AppResources.getInstance().enabled && !cancelled && retryTimes <= site.getMaxUploads();
                 ++retryTimes)
            {
                // If the model's session is already taken, the else branch ends the loop without
                // retrying.
                ftpSession = owner.lockOrCreateSession(remoteFile, listener);
                if (ftpSession != null) {
                    try {
                        ftpSession.connect();
                        if (reconnect && ftpSession.isConnected() && site.path.trim().equals("")) {
                            // the site's empty remote path, or the root: the session's start directory
                            if (remoteFile.getDisplayPath().equals("/") || remoteFile.getDisplayPath().equals("")) {
                                remoteFile = FtpFile.resolve(remoteFile, ftpSession.currentPath);
                            }
                        }
                        // Reached only when connect returns without throwing, whether or not the
                        // session ended up connected.
                        remoteFile.setType((short) 2);
                    }
                    catch (TransferException te) {
                        // No further attempts are made. A false shouldRetry silences the reconnect
                        // notice in finally, and break leaves the loop once finally has run.
                        shouldRetry = false;
                        if (ftpSession.stepListener != null) {
                            ftpSession.stepListener.notifyWarning(te.getMessage());
                        }
                        log.info(te.getMessage());
                        break;
                    }
                    catch (ServiceException e) {
                        // ServiceException and the generic Exception below fall through to the
                        // wait and another attempt.
                        if (ftpSession.stepListener != null) {
                            ftpSession.stepListener.notifyWarning(e.getMessage());
                        }
                        log.error(e);
                    }
                    catch (IllegalArgumentException e) {
                        if (ftpSession.stepListener != null) {
                            ftpSession.stepListener.notifyWarning(e.getMessage());
                        }
                        log.error(e);
                        // An IllegalArgumentException also ends the loop, but unlike a
                        // TransferException it still allows the reconnect notice.
                        break;
                    }
                    catch (Exception e) {
                        if (ftpSession.stepListener != null) {
                            ftpSession.stepListener.notifyWarning(e.getMessage());
                        }
                        log.error(e.getMessage(), e);
                    }
                    finally {
                        // The notice is given only when the attempt did not leave the session
                        // connected and the connect was not cancelled.
                        if (!cancelled && !ftpSession.isConnected()) {
                            // Announce the next reconnect attempt.
                            if (shouldRetry && ftpSession.stepListener != null) {
                                ftpSession.stepListener.notifyDebug("Reconnect #" + retryTimes + " to " +
                                                              site.getDisplayName() + " in " +
                                                              site.getMaxDownloads() + " seconds.");
                            }
                        }
                        // The session slot is freed after every attempt, successful or not, so
                        // other model operations can lock it.
                        owner.unlockSession();
                        if (cancelled) {
                            // A cancelled attempt hands its session to RemoteSession.release
                            // before leaving the loop; a break here overrides any break or
                            // fall-through from the catch blocks.
                            RemoteSession.release(ftpSession, false);
                            // A cancelled connect ends the retry loop, whatever was thrown.
                            break;
                        }
                    }

                    // On success the browser shows the directory and marks itself connected,
                    // unless the connect was cancelled; either way no more attempts follow.
                    if (ftpSession.isConnected()) {
                        if (!cancelled) {
                            ((RemoteDirectoryPanel)listener).changeDirectory(remoteFile, true);
                            ((RemoteDirectoryPanel)listener).setConnected(true);
                        }
                        break; // exit retry loop
                    }

                    try {
                        if (!cancelled) {
                            // Waits site.getMaxDownloads() times, checking for cancellation before
                            // each wait. Example: a value of 5 gives up to five one-second waits
                            // before the next attempt.
                            for (int secs = 0; (secs < site.getMaxDownloads()) && !cancelled; ++secs) {
                                waitBeforeRetry();
                            }
                        }
                        else {
                            break;
                        }
                    }
                    catch (InterruptedException e) {
                        log.info("Reconnect interrupted");
                        break;
                    }
                }
                else {
                    break;
                }
            }

            // Clears the model's reference only if a newer ConnectThread has not replaced it.
            if (owner.connectThread == this) {
                owner.connectThread = null;
            }
        }
    }

    /**
     * Refresh the cache in background thread.
     */
    final class FileLoadThread extends Thread {
        private FtpFile directory = null;
        /**
         * Generation the load was started for; the update it posts is ignored once reload,
         * displayFiles or clearFiles has moved the model on.
         */
        private int generation;
        private boolean refresh = false;
        private RemoteDirectoryModel owner;

        public FileLoadThread(FtpFile file, int nextGen, boolean refresh) {
            super("Basic L&F File Loading Thread");
            owner = RemoteDirectoryModel.this;
            directory = file;
            generation = nextGen;
            this.refresh = refresh;
            // One below the inherited priority, but never under 1. Example: an inherited 5 gives
            // 4, and an inherited 1 stays 1.
            setPriority(getPriority() - 1 > 0 ? getPriority() - 1 : 1);
        }

        public final void run() {
            FileEntry[] list = null;

            browser.setCursor(AppResources.hourglassCursor);

            // A busy session ends the load without posting anything, so the browser keeps showing
            // the previous listing.
            RemoteSession session = owner.lockOrCreateSession(directory, browser);
            if (session == null) {
                log.warn("Cannot get session instance, probably other ftp commands is underway.");
                browser.setCursor(AppResources.normalCursor);
                return;
            }

            try {
                // The refresh flag from reload is passed straight to listFiles.
                list = directory.listFiles(refresh, false, session);
            }
            catch (RuntimeException | Error e) {
                // interrupted by a newer load (e.g. while writing the log): drop the session
                log.warn("Listing stopped: " + e.getMessage());
                list = null;
            }
            // A failed listing becomes an empty one, so the view is cleared rather than left
            // showing the previous directory. The session is handed to RemoteSession.release
            // before the slot is freed.
            if (list == null) {
                list = new FileEntry[]{};
                RemoteSession.release(session, false);
            }
            owner.unlockSession();
            // A loader interrupted by a newer reload stops here and posts nothing.
            if (isInterrupted()) {
                return;
            }
            FileEntry[] fullList = list;
            log.debug("File list time: " + ArgValues.elapsedMillis());

            if (fullList != null) {
                // The update is queued with sorting on, so the model's comparator orders the array
                // on the event dispatch thread before the lists are rebuilt.
                owner.postTask(new ContentsUpdateTask(fullList, 0, files, 0, generation, true));
            }
            else {
                browser.setCursor(AppResources.normalCursor);
            }

            // An interrupt arriving after the post cancels every queued update, including the one
            // just posted.
            if (isInterrupted()) {
                cancelTasks(pendingTasks);
            }

            Site site = (Site)directory.getSite();
            // Only for an S3 site at its root (no parent) with an empty listing, where a modal
            // dialog lists possible causes.
            if (site != null && site.isS3() == true && directory.getParentFile() == null && list.length == 0) {
                String message = "" + Translations.getMessage("No bucket is found in your account. This may be caused by any of the following reason");
                message += "\n  " + Translations.getMessage("1. You have no permission to list buckets.");
                message += "\n  " + Translations.getMessage("2. Username or password is not correct.");
                message += "\n  " + Translations.getMessage("3. Network connection error.");
                message += "\n  " + Translations.getMessage("4. You have not created any buckets before. Press New Folder to create the bucket.");
                JOptionPane.showMessageDialog((AppResources.getInstance()).mainFrame,
                                              message,
                                              Translations.getMessage("Info"),
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Replaces the cached file list on the event dispatch thread.
     */
    final class ContentsUpdateTask implements Runnable {
        private FileEntry[] files;
        /**
         * Cleared by cancel; a task that is cancelled before it runs does nothing.
         */
        private boolean valid;
        private boolean sort;
        private int generation;
        private RemoteDirectoryModel owner;

        public ContentsUpdateTask(FileEntry[] files, int bOff,
                                  FileEntry[] oldFiles, int oldSize,
                                  int generation, boolean _sort) {
            owner = RemoteDirectoryModel.this;
            valid = true;
            sort = false;
            this.files = files;
            this.generation = generation;
            this.sort = _sort;
        }

        /**
         * Synchronized with run, so a cancel either lands before run checks the flag or waits
         * until run has finished.
         */
        final synchronized void cancel() {
            valid = false;
        }

        public final synchronized void run() {
            // Example: reload makes generation 5 and its loader carries 5; if displayFiles then
            // makes it 6, the loader's task with 5 returns here without touching the cache.
            if (owner.generation != generation || !valid) {
                return;
            }

            synchronized (owner.files) {
                owner.files = files;
                // Sorts the array just installed, which is the array the loader or caller passed
                // in, in place.
                if (sort) {
                    Comparator c = owner.comparator;
                    owner.browser.setCursor(AppResources.hourglassCursor);
                    owner.totalSize = 0;
                    if (owner.files != null && owner.comparator != null) {
                        synchronized (owner.files) {
                            Arrays.sort(owner.files, owner.comparator);
                        }
                    }
                    log.debug("Sort time in do change contents thread: "
                                + ArgValues.elapsedMillis());
                }

                // The lists must be rebuilt from the new cache before the change is fired, or the
                // view would read the old lists.
                owner.rebuildFileLists();
                owner.browser.setCursor(AppResources.normalCursor);
                log.debug("Fire contents changed in the Remote directory model's run");
                owner.refreshView();
            }
        }
    }

    /**
     * Progress dialog over the main frame with the translated invalidate caption as its title,
     * built with setExpanded(false, true) like the move dialog.
     */
    final class InvalidateDialog extends ProgressDialog
                                 implements ProgressListener
    {
        public InvalidateDialog() {
            super((AppResources.getInstance()).mainFrame,
                  Translations.getMessage("CloudFront Invalidate"),
                  Translations.getMessage("CloudFront Invalidate"));
            setExpanded(false, true);
        }
    }

    /**
     * Calculate the final files in background thread.
     */
    final class SearchFilesThread extends Thread {
        private RemoteDirectoryModel owner;

        public SearchFilesThread(int dummy) {
            super("GetSearchFilesThread");
            owner = RemoteDirectoryModel.this;
        }

        /**
         * Like rebuildFileLists, it splits filtered entries into directory and file lists, but
         * totalSize is left as it was; a change for the whole list is fired after the lock is
         * released.
         */
        public final void run() {
            synchronized (owner.files) {
                owner.browser.setCursor(AppResources.hourglassCursor);
                owner.fileList = new Vector();
                owner.directoryList = new Vector();
                for (int i = 0; i < owner.files.length; i++) {
                    if (!owner.browser.matchesFilter(owner.files[i].getPath())) {
                        continue;
                    }

                    if (owner.files[i].isDirectory())
                        owner.directoryList.add(owner.files[i]);
                    else
                        owner.fileList.add(owner.files[i]);
                }
                owner.browser.setCursor(AppResources.normalCursor);
            }
            owner.refreshView();
        }
    }

    /**
     * Background worker thread to sort the files.
     */
    final class SortFilesThread extends Thread {
        /**
         * The comparator given to the constructor, used instead of the model's comparator field.
         */
        private Comparator comparator = null;
        private RemoteDirectoryModel owner;

        public SortFilesThread(Comparator c, int dummy) {
            super("SortFilesThread");
            owner = RemoteDirectoryModel.this;
            new Vector(10);
            comparator = c;
            // One below the inherited priority, never under 1.
            setPriority(getPriority() - 1 > 0 ? getPriority() - 1 : 1);
        }

        /**
         * Sorts the cache in place. If interrupted afterwards, the reordered array stays but the
         * lists are not rebuilt and no change is fired.
         */
        public final void run() {
            synchronized (owner.files) {
                owner.browser.setCursor(AppResources.hourglassCursor);
                if (owner.files != null && comparator != null) {
                    Arrays.sort(owner.files, comparator);
                }

                if (isInterrupted()) {
                    owner.browser.setCursor(AppResources.normalCursor);
                    return;
                }
                owner.rebuildFileLists();
                owner.browser.setCursor(AppResources.normalCursor);
            }
            owner.refreshView();
        }
    }

    final class CallbackThread extends Thread {
        private Callback callback = null;
        private FtpFile file = null;
        private FtpFile uploadFile = null;

        public CallbackThread(Callback callback, FtpFile file, FtpFile uploadFile) {
            this.callback = callback;
            this.file = file;
            this.uploadFile = null;
        }

        /**
         * Only file is passed to the callback.
         */
        public final void run() {
            callback.accept(file);
        }
    }

    final class FileOperationThread extends Thread {
        private List<FileEntry> files = null;
        private TraversalOptions action = null;
        private ProgressListener progress = null;
        /**
         * True traverses each given entry directly; false detects its type first and expands
         * directories one level.
         */
        private boolean recursive = false;
        /**
         * When true, the start directory's cache entry is removed at the end and the directory is
         * reloaded if still shown.
         */
        private boolean refreshAfter = false;
        private RemoteDirectoryModel owner;

        public FileOperationThread(List<FileEntry> files,
                                   TraversalOptions action,
                                   ProgressListener progress,
                                   boolean recursive, boolean refreshAfter)
        {
            super();
            owner = RemoteDirectoryModel.this;
            this.files = files;
            this.action = action;
            this.progress = progress;
            this.recursive = recursive;
            this.refreshAfter = refreshAfter;
        }

        /**
         * Traverses the given entries with the action, then applies the action once to the whole
         * context, reporting the outcome to progress.
         */
        public final void run() {
            boolean success = false;
            FtpFile startDir = (FtpFile)owner.browser.currentDir;
            SyncContext context = new SyncContext(progress, owner.browser);
            try {
                // An empty list throws here; the generic catch reports it at debug level and
                // onFinished receives false.
                FtpFile currentFile = (FtpFile)files.get(0);
                context.setStartFile(currentFile);
                for (int i = 0; i < files.size(); i++) {
                    FtpFile file = (FtpFile)files.get(i);
                    if (!recursive) {
                        // Detect the entry type first, retrying on failure
                        FileEntry[] subfiles = null;
                        success = false;
                        int tryCounts = 0;
                        // Only success or an exception thrown out of the loop ends it. Any failure
                        // other than TransferException is passed to the context, and then the
                        // first entry's retry is called with the rising attempt count.
                        while (!success) {
                            try {
                                context.visit(file);
                                file.detectType(context.session);
                                success = true;
                            }
                            catch (TransferException te) {
                                // A TransferException aborts the whole operation rather than being
                                // retried.
                                throw te;
                            }
                            catch (Exception e) {
                                log.error(e.getMessage(), e);
                                context.onError(null, e);
                                ((FtpFile)files.get(0)).retry(e.getMessage(), tryCounts, context);
                            }
                            ++tryCounts;
                        }

                        if (file.isDirectory()) {
                            subfiles = null;
                            tryCounts = 0;
                            success = false;
                            while (!success) {
                                try {
                                    context.visit(file);
                                    // A null listing is turned into a ServiceException, so it goes
                                    // through the same retry path as a thrown error.
                                    subfiles = file.listFiles(true, true, context.session);
                                    if (subfiles == null) {
                                        throw new ServiceException("Failed to retrieve directory "+file.getDisplayPath());
                                    }
                                    success = true;
                                }
                                catch (TransferException te) {
                                    throw te;
                                }
                                catch (Exception e) {
                                    StepListener listener = context.session.stepListener;
                                    log.error( e.getMessage(), e);
                                    if (listener != null) {
                                        listener.notifyWarning(e.getMessage());
                                    }
                                    context.onError(null, e);
                                    ((FtpFile)files.get(0)).retry(e.getMessage(), tryCounts, context);
                                }
                                ++tryCounts;
                            }
                            // Each child is traversed at depth 1; the directory itself is not
                            // traversed.
                            for(int x = 0; x< subfiles.length; x++) {
                                subfiles[x].traverse(action, 1, context);
                            }
                        }
                        else {
                            // A plain file given directly is traversed at depth 0.
                            file.traverse(action, 0, context);
                        }
                    }
                    else {
                        file.traverse(action, 0, context);
                    }
                }

                success = false;
                int tryCounts = 0;
                // After all entries have been traversed, the action is applied once with a null
                // visit, retried the same way.
                while (!success) {
                    try {
                        context.visit((FileEntry)null);
                        action.apply(context);
                        success = true;
                    }
                    catch (TransferException te) {
                        throw te;
                    }
                    catch (Exception e) {
                        context.onError(null, e);
                        ((FtpFile)files.get(0)).retry(e.getMessage(), tryCounts, context);
                    }
                    ++tryCounts;
                }
                // The dialog is disposed only on this normal path; when an exception escapes, only
                // onFinished in finally is told.
                if (progress instanceof ProgressDialog) {
                    ((ProgressDialog)progress).dispose();
                }
            }
            catch (TransferException te) {
                // Each failure is reported to the source panel: PatternSyntaxException as a
                // warning, TransferException and everything else as a debug message.
                log.info(te.getMessage());
                StepListener sl = (AppResources.getInstance()).createSourcePanel(null);
                sl.notifyDebug(te.getMessage());
            }
            catch (PatternSyntaxException pse) {
                log.warn(pse.getMessage());
                StepListener sl = (AppResources.getInstance()).createSourcePanel(null);
                sl.notifyWarning(pse.getMessage());
            }
            catch (Exception e) {
                log.info(e.getMessage());
                StepListener sl = (AppResources.getInstance()).createSourcePanel(null);
                sl.notifyDebug(e.getMessage());
            }
            finally {
                // Runs on every exit so the context is finished and the progress listener learns
                // the outcome.
                context.finish();
                progress.onFinished(success);
            }

            // The cache entry is dropped first, so the reload or the return below shows a fresh
            // listing.
            if (refreshAfter) {
                // Invalidate the contents of current cache
                CacheManager.getInstance().removeEntry(startDir);
                if (startDir.equals(owner.browser.currentDir)) {
                    owner.reload(false);
                    return;
                }
            }
            // Without refreshAfter, or when the user has moved elsewhere, the browser is set back
            // to the start directory.
            owner.browser.setCurrentDirectory(startDir);
        }
    }

    interface Callback {
        void accept(FtpFile file);
    }

    /**
     * Starts a new thread for each call; nothing keeps track of it or waits for it.
     */
    public static void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Records the task for cancelTasks, then queues it on the event dispatch thread. A cancelled
     * task still runs later, but its valid check makes it do nothing.
     */
    public final void postTask(Runnable r) {
        pendingTasks.addElement(r);
        SwingUtilities.invokeLater(r);
    }

    /**
     * Cancels and removes elements from the front until the vector is empty. Every element is cast
     * to ContentsUpdateTask, so postTask must only be given such tasks.
     */
    public static void cancelTasks(Vector tasks) {
        while (tasks.size() > 0) {
            ((ContentsUpdateTask)tasks.elementAt(0)).cancel();
            tasks.remove(0);
        }
    }
}
