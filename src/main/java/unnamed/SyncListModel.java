package unnamed;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A ListModel containing the rows in a synchronization JDialog. Implements a
 * filter using a separate thread. Usage: 
 *   1) call setPairs,
 *   2) optionally call setFilter.
 *  After updating the filter criteria or the list contents, only create a
 * new filter thread when the model contents need to be updated - filtering
 * the list is done in a separate thread so that user interaction in the 
 * calling dialog window is not blocked.
 * To check the updated model contents, call getSize() and getElementAt(i). 
 * Calling refresh() notifies the list component by calling
 * fireContentsChanged(this, 0, getSize() - 1), hence refreshing all rows.<br>
 * To include the updated model contents into the synchronization dialog result, 
 * call buildRows(SyncJob).
 */
public class SyncListModel extends AbstractListModel {


    /**
     * Models a filter action for the sync dialog. Only one filter is
     * applied at a time, as the data structures used are not thread-safe.
     */
    final class FilterThread extends Thread {
        /**
         * Explicit reference to the enclosing model, used by run() to create the filter and hand
         * it over.
         */
        private SyncListModel owner;
        
        FilterThread() {
            super();
            // Set value to allow referring to outer class 
            this.owner = SyncListModel.this;
        } 
        
        /**
         * restartFilter is synchronized and runs the whole filter while holding the lock, so this
         * thread waits until any filter already running on another thread has returned.
         */
        public final void run() {
            SyncFilter filter = this.owner.new SyncFilter();
            this.owner.restartFilter(filter);
        }
    }

    
    /**
     * Models a filter action for the synchronization dialog. It must
     * be possible to prematurely end a filter action by a condition set
     * from another thread - hence, create an innner class.
     */
    final class SyncFilter {
        /**
         * Set by restartFilter when a newer filter replaces this one, and checked on every pass of
         * both loops in applyFilter.
         */
        boolean cancelled;
        private SyncListModel owner;
        
        SyncFilter() {
            super();
            
            // Set value to allow referring to outer class 
            this.owner = SyncListModel.this;
            this.cancelled = false;
        }
        
        /**
         * Applies the given filter criteria to the list pairs. The filter
         * is interruptible: other threads may set the cancelled flag,
         * which ends the loops in this filter. 
         */
        public final void applyFilter() {
            // Both base directories are needed later to build the separator text, so without them
            // the visible rows are left as they were.
            if (this.owner.leftDir == null) {
                log.error("Left directory is null in sync filter");
                return;
            }
            if (this.owner.rightDir == null) {
                log.error("Right directory is null in sync filter");
                return;
            }
                
            
            // Sort
            if (!this.owner.sorted)
            {
                // The comparator reads its settings from the model at sort time. The pairs list is
                // sorted in place, and only once per setPairs call.
                this.owner.pairComparator.settings = this.owner.syncSettings;
                Collections.sort(this.owner.pairs, this.owner.pairComparator);
                this.owner.sorted = true;
            }
            
            // Now apply the filter criteria
            this.owner.rows = new ArrayList();
            // New lists are built instead of clearing the old ones, so getSize and getElementAt
            // keep reading the previous shownRows until the swap at the end.
            this.owner.separators = new ArrayList();
            
            // Counters always describe the latest filter run; applyCounts adjusts them afterwards.
            this.owner.countPending = 0;
            this.owner.countSelected = 0;
            this.owner.countRightOnly = 0;
            this.owner.countLeftOnly = 0;
            this.owner.countDeleted = 0;
            this.owner.countDifferent = 0;
            this.owner.countEqual = 0;

            // Stop when a cancel of this filter has been requested.
            for (int i = 0; !this.cancelled && i < this.owner.pairs.size(); i++) {
                SyncPair p = (SyncPair)this.owner.pairs.get(i);

                // Filter by date
                if (this.owner.minModifiedTime > 0 &&
                        ((p.leftFile == null || 
                         p.leftFile.getLastModified().getTime() < this.owner.minModifiedTime) &&
                        (p.rightFile == null ||
                         p.rightFile.getLastModified().getTime() < this.owner.minModifiedTime)))
                {
                    // A pair is dropped only when every existing side is older than
                    // minModifiedTime; a value of zero or less disables this check. With a minimum
                    // of 1000, left 500 and right missing is dropped, but left 500 and right 1500
                    // is kept.
                    continue;
                }

                // Left only?
                if (p.direction == 1 && !this.owner.hideLeftOnly) {
                    // Left-only rows count as selected; right-only rows count as pending.
                    this.owner.rows.add(p);
                    this.owner.countSelected++;
                    this.owner.countLeftOnly++;
                }
                
                // Delete?
                if (p.direction == 4 
                        && this.owner.syncSettings != null) {
                    // How a delete counts depends on the mirror direction: direction 1 follows
                    // hideLeftOnly and counts as selected, and direction 2 follows hideRightOnly
                    // and counts as pending. Any other direction, or null syncSettings, never
                    // shows delete rows.
                    if (this.owner.syncSettings.mirrorDirection == 1) {
                        if (!this.owner.hideLeftOnly) {
                            this.owner.rows.add(p);
                            this.owner.countSelected++;
                            this.owner.countDeleted++;
                        }
                    }
                    else if (this.owner.syncSettings.mirrorDirection == 2) {
                        if (!this.owner.hideRightOnly) {
                            this.owner.rows.add(p);
                            this.owner.countPending++;
                            this.owner.countDeleted++;
                        }
                    }
                }
                
                // Hidden?
                if (p.direction == -1 &&
                        (!this.owner.hideLeftOnly || !this.owner.hideRightOnly)) {
                    // Hidden pairs are shown when either side is visible and have no counter of
                    // their own.
                    this.owner.rows.add(p);
                    if (!this.owner.hideLeftOnly)
                        this.owner.countSelected++;
                    else if (!this.owner.hideRightOnly)
                        this.owner.countPending++;
                }
                
                // Right only?
                if (p.direction == 2 && !this.owner.hideRightOnly) {
                    this.owner.rows.add(p);
                    this.owner.countPending++;
                    this.owner.countRightOnly++;
                }

                // Equal?
                if (p.direction == 0 && !this.owner.hideEqual) {
                    // Equal and different rows count as both pending and selected.
                    this.owner.rows.add(p);
                    this.owner.countPending++;
                    this.owner.countSelected++;
                    this.owner.countEqual++;
                }

                // Different?
                if (p.direction == 3 && !this.owner.hideDifferent) {
                    this.owner.rows.add(p);
                    this.owner.countPending++;
                    this.owner.countSelected++;
                    this.owner.countDifferent++;
                }
            }

            // Add separators 
            int rowCounter = 0;
            // The first row gets a separator of its own when its path has a directory part,
            // because the loop below only adds separators between rows.
            if (this.owner.rows.size() > 0) {
                SyncPair p = (SyncPair)this.owner.rows.get(rowCounter);
                String s = null;
                
                FileEntry dataItem = p.leftFile;
                int offset = this.owner.leftStart;
                if (dataItem == null) {
                    dataItem = p.rightFile;
                    offset = this.owner.rightStart ;
                }
                
                // Get the relative directory by removing the current directory. Assume
                // that the last item on the relative directory is the file or
                // subdirectory name.
                String relDir = dataItem.getPath().substring(offset);
                // Only pos > 0 yields a separator. With '/' as separator, a relative path
                // "/sub/a.txt" gives leftDir's path + "/sub", while "/a.txt" (pos 0) or "a.txt"
                // (pos -1) gives none.
                int pos = relDir.lastIndexOf(dataItem.getSite().getPathSeparator());
                if (pos > 0) {
                    // We have a substring representing a relative directory.
                    s = relDir.substring(0, pos);
                    s = this.owner.leftDir.getPath() + s;
                    // The right side's separator chars are turned into the left side's, so every
                    // separator reads as a left-side path whichever side the entry came from.
                    s = s.replace(this.owner.rightDir.getSeparatorChar(), this.owner.leftDir.getSeparatorChar());
                }
                
                if (s != null) {
                    // Inserting shifts the pair to rowCounter + 1. The increment steps past the
                    // string, so the cast below always lands on a SyncPair.
                    this.owner.rows.add(rowCounter, s);
                    this.owner.separators.add(s);
                    rowCounter++;
                }
            }
            
            // Stop when a cancel of this filter has been requested.
            for (; !this.cancelled && rowCounter < this.owner.rows.size(); rowCounter++) {
                SyncPair p = (SyncPair)this.owner.rows.get(rowCounter);
                
                // comparePairs compares directory parts only, so a separator is inserted only
                // where the directory changes between neighbouring rows.
                if (rowCounter + 1 < this.owner.rows.size()) {
                    SyncPair pNext = (SyncPair)this.owner.rows.get(rowCounter + 1);
                    if (this.owner.comparePairs(p, pNext) != 0) {
                        // The paths are different, so add separator line
                        String s = null;
                        
                        FileEntry dataItem = pNext.leftFile;
                        int offset = this.owner.leftStart;
                        if (dataItem == null) {
                            dataItem = pNext.rightFile;
                            offset = this.owner.rightStart ;
                        }
                        
                        // Get the relative directory by removing the current directory. Assume
                        // that the last item on the relative directory is the file or
                        // subdirectory name.
                        String relDir = dataItem.getPath().substring(offset);
                        int pos = relDir.lastIndexOf(dataItem.getSite().getPathSeparator());
                        if (pos > 0) {
                            // We have a substring representing a relative directory.
                            s = relDir.substring(0, pos);
                            s = this.owner.leftDir.getPath() + s;
                            s = s.replace(this.owner.rightDir.getSeparatorChar(), this.owner.leftDir.getSeparatorChar());
                        }
                        
                        if (s != null) {
                            // The separator goes before pNext. The extra increment plus the loop
                            // increment move the index onto pNext.
                            this.owner.rows.add(rowCounter + 1, s);
                            this.owner.separators.add(s);
                            rowCounter++;
                        }
                    }
                }
            }
            // Assigning the volatile reference makes all new rows visible to readers at once. No
            // listener is notified here; callers use refresh().
            this.owner.shownRows = this.owner.rows;
        }
    }

   
    
    /**
     * Compares a pair of rows in the syncronize dialog. Enables sorting
     * on file path as well as file name.
     */
    final class PairComparator implements Comparator {
        // The current synchronization job to obtain the left and right paths.   
        SyncJob settings;
        private SyncListModel owner;
        
        public PairComparator() {
            super();
            
            // Set value for referring to outer class
            this.owner = SyncListModel.this;
            this.settings = null;
        }

        /**
         * Order: nulls last, then by relative directory, then directories before files, then by
         * full relative path.
         */
        public final int compare(Object o1, Object o2) {
            // Null objects sort after existing objects.
            if (o1 == null)
                if (o2 == null)
                    return 0;
                else
                    return 1;
            else
                if (o2 == null)
                    return -1;
          
            // A pair must hold a left or right file, otherwise getPath below throws a
            // NullPointerException.
            SyncPair pair1 = (SyncPair)o1;
            SyncPair pair2 = (SyncPair)o2;
            
            // Obtain the pair data items; use the right item when the left
            // one is missing.
            FileEntry item1 = null;
            FileEntry item2 = null;
            // leftStart and rightStart are the offsets for item1 and item2, each taken from the
            // side its entry came from.
            int leftStart = this.owner.leftStart;
            int rightStart = this.owner.rightStart;
            item1 = pair1.leftFile;
            if (item1 == null) {
                item1 = pair1.rightFile;
                leftStart = this.owner.rightStart;
            }
                
            item2 = pair2.leftFile;
            if (item2 == null) {
                item2 = pair2.rightFile;
            } else
                rightStart = this.owner.leftStart;
            

            // General comparison. Will first compare by relative directory name.
            String s1 = item1.getPath();
            String s2 = item2.getPath();
            
            // Get the paths relative to the base directories from both
            // entries.
            if (leftStart > 0) {
                // Stripping the base path and mapping separators to SyncJob.uniqueSep lets entries
                // from two different sites compare as like paths. An offset of 0 leaves the path
                // unchanged, separators included.
                s1 = s1.substring(leftStart);
                s1 = ArgValues.replace(s1, item1.getSeparator(), 
                        SyncJob.uniqueSep);
            }
            if (rightStart > 0) {
                s2 = s2.substring(rightStart);
                s2 = ArgValues.replace(s2, item2.getSeparator(), 
                        SyncJob.uniqueSep);
            }
            
            String dir1 = "";
            String dir2 = "";
            
            // Strip the name to get the directory part.
            int pos1 = s1.lastIndexOf(SyncJob.uniqueSep);
            if (pos1 >= 0)
                dir1 = s1.substring(0, pos1);
            int pos2 = s2.lastIndexOf(SyncJob.uniqueSep);
            if (pos2 >= 0)
                dir2 = s2.substring(0, pos2);
            
            // Comparing directories first keeps each directory's entries together, which the
            // separator pass in SyncFilter depends on. For example, "a/z.txt" sorts before
            // "b/a.txt".
            int ret = this.owner.collator.compare(dir1, dir2);
            
            if (ret == 0) {
                // Directories come before files; otherwise compare on the full names.
                if (item1.isDirectory() && !item2.isDirectory())
                    ret = -1;
                else if (!item1.isDirectory() && item2.isDirectory())
                    ret = 1;
                else {
                    ret = this.owner.collator.compare(s1, s2);
                }
            }
            
            return ret;
        }
    }
    
    private static Log log = 
        LogFactory.getLog(SyncListModel.class);
    
    
    // Locale-specific compare - used to compare strings without 
    // having to be careful about different languages. 
    Collator collator;
    
    
    // Comparator class for sorting list items
    PairComparator pairComparator;

    // Original data, aquired from directory listing
    List<SyncPair> pairs;
    
    // Data converted to displayable sorted and filtered list entries
    List<Object> rows;
    
    // Completely built rows, as read by getSize and getElementAt
    private volatile List<Object> shownRows;
    /**
     * Cleared by setPairs and set once applyFilter has sorted the pairs.
     */
    boolean sorted;
    
    // Left item start position
    public int leftStart;
    
    // Right item start position
    public int rightStart;
    
    
    // Various action counters
    long countPending;
    long countSelected;
    public long countRightOnly;
    public long countLeftOnly;
    public long countDeleted;
    public long countDifferent;
    public long countEqual;
    public FileEntry leftDir;
    public FileEntry rightDir;
    
    // Filter criteria
    boolean hideLeftOnly;
    boolean hideRightOnly;
    boolean hideEqual;
    boolean hideDifferent;
    /**
     * Milliseconds, compared with getLastModified().getTime(); -1 by default, and zero or less
     * means no date filter.
     */
    long minModifiedTime;
    
    // Contains separator entries for displaying synchro pairs
    List<String> separators;
    
    // Other parameters
    public SyncJob syncSettings;

    // System time at which this model was created.
    long startTime;
    
    /**
     * The filters that are currently being applied by the model.
     * (@see SyncFilter)
     */
    private final List<SyncFilter> pendingFilters;
    
    
    public SyncListModel() {
        super();
        this.collator = Collator.getInstance();
        this.pairComparator = new PairComparator();
        
        this.pendingFilters = new ArrayList<SyncFilter>();
        
        this.pairs = new ArrayList();
        this.rows = new ArrayList();
        // Readers start with the same empty list as rows, so getSize is 0 before any filter runs.
        this.shownRows = this.rows;
        this.sorted = false;
        
        this.countPending = 0;
        this.countSelected = 0;
        this.countRightOnly = 0;
        this.countLeftOnly = 0;
        this.countDeleted = 0;
        this.countDifferent = 0;
        this.countEqual = 0;
        
        this.leftDir = null;
        this.rightDir = null;
        
        // Filter criteria
        this.hideLeftOnly = false;
        this.hideRightOnly = false;
        this.hideEqual = false;
        this.hideDifferent = false;
        this.minModifiedTime = -1;
        
        this.separators = null;
        this.syncSettings = null;
        this.startTime = System.currentTimeMillis();
    }


    /**
     * Type codes match SyncPair.direction values; other codes, such as -1, change nothing.
     */
    private void addCount ( byte type, int difference) {
        switch ( type) {
            case 0:
                this.countEqual += difference;
                break;
            case 1:
                this.countLeftOnly += difference;
                break;
            case 2:
                this.countRightOnly += difference;
                break;
            case 3:
                this.countDifferent += difference;
                break;
            case 4:
                this.countDeleted += difference;
                break;
        }
    }
    /**
     * Applies the change to the counts.
     * @param oldType The old type of SyncPair overwritten by the added entry.
     * @param newType The new type of added SyncPair
     */
    public final void applyCounts ( byte oldType, byte newType ) {
        addCount ( oldType, -1);
        addCount ( newType, 1);
    }


    /**
     * Verbose mode needs syncSettings to be set. A mirror direction other than 0, 1 or 2 prints no
     * arrow.
     */
    public final String describe ( boolean verbose) {
        StringBuffer s = new StringBuffer();
        
        // Insert "from" and "to" if in verbose mode
        if (verbose) {
            s.append((this.syncSettings.leftItem == null) ?"?" :
                this.syncSettings.leftItem.getSite().getHostname() + ':'
                        + this.syncSettings.leftItem.getPath());
            
            switch(this.syncSettings.mirrorDirection) {
                case 0:
                    s.append(" <=> ");
                    break;
                case 1:
                    s.append(" <== ");
                    break;
                case 2:
                    s.append(" ==> ");
                    break;
            }
            
            s.append((this.syncSettings.rightItem == null) ? "?" : 
                this.syncSettings.rightItem.getSite().getHostname() + ':'
                        + this.syncSettings.rightItem.getPath());
            s.append("\n");
        }
        
        s.append("<=: ").append(this.countLeftOnly)
        .append(", =>: ").append(this.countRightOnly)
        .append(", Delete: ").append(this.countDeleted)
        .append(", !=: ").append(this.countDifferent)
        .append(", ==: ").append(this.countEqual);
        return s.toString();
    }
    
    
    public int getSize() {
    	// The volatile field is read once, so the size check and the read use the same list even
    	// if a filter swaps it meanwhile.
    	List<Object> current = this.shownRows;
    	if ( current != null)
            return current.size();
    	else
            return 0;
    }

    
    public Object getElementAt(int index) {
        List<Object> current = this.shownRows;
        if (current != null && index >= 0 && index < current.size())
            return current.get(index);
        else
            return null;
    }
    
    
    /**
     * No filter runs here. The list is kept by reference and later sorted in place, and the next
     * setFilter call refilters even if its criteria have not changed.
     */
    public final void setPairs ( List<SyncPair> pairs ) {
        this.pairs = pairs;
        this.sorted = false;
    }

    
    /**
     * Only a changed criterion or unsorted pairs trigger a run. forceReset runs the filter on the
     * caller's thread and blocks it; otherwise each call starts a new thread.
     */
    public final void setFilter ( boolean hideLeftOnly, boolean hideRightOnly,
            boolean hideEqual, boolean hideDifferent, long minModifiedTime,
            boolean forceReset) {
        
        boolean reset = false;
        
        if (this.hideLeftOnly != hideLeftOnly) {
            this.hideLeftOnly = hideLeftOnly;
            reset = true;
        }
        if (this.hideRightOnly != hideRightOnly) {
            this.hideRightOnly = hideRightOnly;
            reset = true;
        }
        if (this.hideEqual != hideEqual) {
            this.hideEqual = hideEqual;
            reset = true;
        }
        if (this.hideDifferent != hideDifferent) {
            this.hideDifferent = hideDifferent;
            reset = true;
        }
        if (this.minModifiedTime != minModifiedTime) {
            this.minModifiedTime = minModifiedTime;
            reset = true;
        }
        // Criteria are stored even when there are no pairs yet, so the next run uses them.
        if (this.pairs == null) {
            return;
        } else if (reset || !this.sorted) {
            if (forceReset) {
                // Execute the filter synchronously.
                SyncFilter filter = new SyncFilter ();
                this.restartFilter (filter);
            } else {
                // Apply the filter in a separate thread.
                FilterThread filterApplier = new FilterThread ();
                filterApplier.start();
            }
        }
    }
    
    
    /**
     * Stops any current filter threads, and starts a new one using the given
     * filter implementation. Note that a running filter thread will be 
     * interrupted in an unnatural way: The filtered output after calling this
     * method will be unpredictable.
     * @param filter The filter implementation to be used
     */
    private synchronized void restartFilter ( SyncFilter filter ) {
        int index = 0;
        
        // Stop any running filters
        while (index < this.pendingFilters.size()) {
            // Each removal shifts the list, so index stays 0 until the list is empty.
            SyncFilter otherFilter = this.pendingFilters.get(index);
            otherFilter.cancelled = true;
            
            // Remove from the list
            this.pendingFilters.remove(index);
        }
        
        // Now add the new filter to the pending filters list
        this.pendingFilters.add(filter);
        
        // Apply the filter
        filter.applyFilter();
    }

    /**
     * Compares the relative directories of two pairs with the collator.
     * Returns a negative value, zero or a positive value.
     */
    protected final int comparePairs(SyncPair o1, SyncPair o2) {
        // Same directory extraction as PairComparator.compare, but without the
        // directory-before-file and name ordering; 0 means both rows share a directory.
        SyncPair pair1 = (SyncPair)o1;
        SyncPair pair2 = (SyncPair)o2;
        
        int ret;
        
        // Use the right item when the left one is missing.
        FileEntry item1 = null;
        FileEntry item2 = null;
        int leftStart = this.leftStart;
        int rightStart = this.rightStart;
        item1 = pair1.leftFile;
        if (item1 == null) {
            item1 = pair1.rightFile;
            leftStart = this.rightStart;
        }
            
        item2 = pair2.leftFile;
        if (item2 == null) {
            item2 = pair2.rightFile;
        } else
            rightStart = this.leftStart;
        
        String s1 = item1.getPath();
        String s2 = item2.getPath();
        
        // Get the paths relative to the base directories from both entries.
        if (leftStart > 0) {
            s1 = s1.substring(leftStart);
            s1 = ArgValues.replace(s1, item1.getSeparator(), 
                    SyncJob.uniqueSep);
        }
        if (rightStart > 0) {
            s2 = s2.substring(rightStart);
            s2 = ArgValues.replace(s2, item2.getSeparator(), 
                    SyncJob.uniqueSep);
        }
        
        // Now we will compare the strings lexicographically
        String dir1 = "";
        String dir2 = "";
        
        // Strip of the name of the file
        int pos1 = s1.lastIndexOf(SyncJob.uniqueSep);
        if (pos1 >= 0)
            dir1 = s1.substring(0, pos1);
        int pos2 = s2.lastIndexOf(SyncJob.uniqueSep);
        if (pos2 >= 0)
            dir2 = s2.substring(0, pos2);
        
        ret = this.collator.compare(dir1, dir2);
        
        return ret;
    }
    
    
    /**
     * Builds the transfer jobs for the current rows of the model.
     * 
     * @param job
     *            The synchronize job providing the left and right base items
     * @return TransferJob[] The job rows
     * @throws TransferException
     *             Thrown when the job could not be built successfully
     */
    public final TransferJob[] buildRows(SyncJob job) throws TransferException {
        // Only the rows currently shown are used: separator strings are skipped, and directions 0,
        // 3 and -1 yield no job.
        List jobs = new ArrayList();
        TransferJob j;
        CopyOptions2 options = new CopyOptions2();
        // useSiteLocal is set only when both sides are remote and lock files are excluded.
        boolean excludeLockFilesRemote = 
            job.leftItem.isRemote() 
            && job.rightItem.isRemote()
            && job.lockFileExcluded;
        options.asked = true;
        options.useSiteLocal = excludeLockFilesRemote;
        
        for (int i = 0; i < this.getSize(); i++) {
            if (!(this.getElementAt(i) instanceof SyncPair))
                continue;
            
            SyncPair p = (SyncPair)this.getElementAt(i);
            
            switch(p.direction) {
                case 1:
                    // Direction 1 takes rightFile and targets the same relative path under
                    // job.leftItem.
                    if (p.rightFile == null)
                        log.error("SyncPair's data is null");
                    else {
                        if (p.rightFile.isDirectory()) {
                            // Special case: recursive transfer of a directory
                            // in the synchronize dialog.
                            j = new TransferJob();
                            // Directories become a type 18 job with only the source set.
                            j.type = (short) 18;
                            j.source = 
                                FileEntry.resolve(job.leftItem, 
                                        ArgValues.getRelativePath(job.rightItem, p.rightFile));
                        }
                        else {
                            j = QueueExecutor.createTask(p.rightFile, null, FileEntry.resolve(
                                    job.leftItem, ArgValues.getRelativePath(job.rightItem, p.rightFile)), 
                                    null /* No destination filter needed */,
                                    options);
                        }
                        j.overwriteMode = (short) 1;
                        jobs.add(j);
                        
                    }
                    break;
                case 2:
                	// Direction 2 mirrors case 1, copying leftFile to the same relative path under
                	// job.rightItem.
                	if (p.leftFile == null)
                		log.error("SyncPair's data is null");
                	else {
                		if (p.leftFile.isDirectory()) {
                			// Special case: recursive transfer of a directory
                			// in the synchronize dialog.
                			j = new TransferJob();
                			j.type = (short) 18;
                			j.source = 
                				FileEntry.resolve(job.rightItem, 
                						ArgValues.getRelativePath(job.leftItem, p.leftFile));
                		}
                		else {
                        j = QueueExecutor.createTask(p.leftFile, null, FileEntry.resolve(
                        		job.rightItem, ArgValues.getRelativePath(job.leftItem, p.leftFile)), 
                                null, /* No destination filter needed */
                                options);
                		}
                        j.overwriteMode = (short) 1;
                        jobs.add(j);
                	}
                    break;
                case 4:
                    j = new TransferJob();
                    
                    // Delete whichever of the two files exists
                    if (p.leftFile != null 
                            && p.rightFile == null) {
                        j.source = p.leftFile;
                    }
                    else if (p.leftFile == null 
                            && p.rightFile != null){
                        j.source = p.rightFile;
                    }
                    else {
                        log.error("Invalid SyncPair data for delete: "
                                + "Left file: " + p.leftFile + ", right file: "
                                + p.rightFile);
                        break;
                    }
                    
                    j.overwriteMode = (short) 1;
                    j.type = (short) 2;
                    jobs.add(j);
                    break;
            }
        }
        
        // Return the results
        TransferJob[] ret = new TransferJob[jobs.size()];
        jobs.toArray(ret);
        return ret;
    }


    /**
     * Tells the model that all contents have changed and should be refreshed.
     */
    public final void refresh() {
        // With no rows this fires the range 0 to -1.
        fireContentsChanged(this, 0, getSize() - 1);
    }

}
