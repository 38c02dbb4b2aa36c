/*
 * Holds the transfer queue as the row list of a Swing table, where every cell of a row returns the
 * same TransferJob. Jobs arrive through the add, prepend, append, insert and replace methods or by
 * parsing a tab-separated queue file. They leave through removal, deletion by row or status, or
 * removal of items whose lock can be taken; deletions also pull in other items of the same group
 * tasks kept in the TaskTableModel. Finished-job lines collect in a pending list that flushLog
 * appends to a dated CSV report. A periodic tick recomputes remaining bytes, active thread labels
 * and speed from the bytes counted by addTransferred and pushes them to application panels.
 * Sorting and reloading mark selected rows through each job's paused flag and reselect them from
 * those flags afterwards.
 */
package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueModel
  extends DefaultTableModel
{
  static Log log = LogFactory.getLog(QueueModel.class);
  /**
   * Table panel this model feeds; null when built with the no-argument constructor, and each
   * method that uses it checks for null first.
   */
  private QueuePanel view = null;
  /**
   * recalcStats stops scanning once this many items with a status other than 4 have been counted,
   * so a long queue costs bounded work per tick.
   */
  public static int MAX_CALCULATION_LIMIT = 15000;
  /**
   * Minimum number of milliseconds between two stat refreshes in tick; calls closer together than
   * this do nothing.
   */
  public static long UPDATE_INTERVAL = 1000L;
  public static long UPDATE_BYTES_INTERVAL = 4096L;
  /**
   * Row order of the table: row n of the view is items.get(n). Group tasks read from a queue file
   * go into index instead and never appear here.
   */
  List<TransferJob> items = new ArrayList();
  /**
   * Time in milliseconds of the last stat refresh; it starts at 0, so the first tick always runs.
   */
  long lastUpdate = 0L;
  /**
   * Bumped each time a refresh is scheduled after a load or move; RefreshTask receives it but does
   * not keep it.
   */
  private long version = 0L;
  private Comparator sorter = null;
  /**
   * Incremented for each sort started and passed to SortTask, which does not keep it.
   */
  private long workToken = 0L;
  /**
   * Thread running the latest SortTask; startSorting interrupts it before starting another.
   */
  private Thread worker = null;
  private long totalTransferred = 0L;
  /**
   * Bytes reported by addTransferred since the last refresh; tick turns it into the current speed
   * and then zeroes it.
   */
  private long bytesSinceUpdate;
  long downloadTimer = 0L;
  long uploadTimer = 0L;
  long resetTimer = 0L;
  /**
   * Exponential moving average of speed in bytes per second, updated once per tick.
   */
  private double averageRate = 0.0D;
  /**
   * recalcStats fills this with the sum of bytes still to transfer over counted items, and tick
   * publishes it as the navigation panel's total.
   */
  private long elapsedSinceUpdate = 0L;
  /**
   * Number of items counted by the last recalcStats pass, which stops at MAX_CALCULATION_LIMIT.
   */
  private long calcCount = 0L;
  /**
   * Lines added since the last successful flush; flushLog resets it through resetLogCount.
   */
  int logCount = 0;
  /**
   * CSV lines waiting for flushLog; they stay here whenever writing fails.
   */
  private List pendingLog = new ArrayList();
  /**
   * Group tasks by id plus the id remapping used while loading; clearQueue replaces it with a
   * fresh instance.
   */
  public TaskTableModel index = new TaskTableModel();
  /**
   * Direction codes for moveSelected, matching the cases of its switch.
   */
  public static final int MOVE_UP = 0;
  public static final int MOVE_DOWN = 1;
  public static final int MOVE_TOP = 2;
  public static final int MOVE_BOTTOM = 3;
  
  /**
   * Runs the no-argument constructor first, then binds the panel.
   */
  public QueueModel(QueuePanel view)
  {
    this();
    this.view = view;
  }
  
  public QueueModel()
  {
    new CsvWriter(';');
  }
  
  /**
   * Orders thread labels by ascending targetId, which recalcStats sets to the row index, with null
   * entries first; row indexes are non-negative, so the subtraction cannot overflow.
   */
  private Comparator priorityComparator = new Comparator()
  {
    public final int compare(Object o1, Object o2)
    {
      if ((o1 == null) && (o2 != null)) {
        return -1;
      }
      if ((o1 != null) && (o2 == null)) {
        return 1;
      }
      if ((o1 == null) && (o2 == null)) {
        return 0;
      }
      ThreadItem item1 = (ThreadItem)o1;
      ThreadItem item2 = (ThreadItem)o2;
      return item1.targetId - item2.targetId;
    }
  };
  
  /**
   * Comparator behind column sorting of TransferJob rows. Null rows sort after all jobs in either
   * direction, because the null checks run before the ascending flag is applied. Columns other
   * than 0, 1, 2, 3, 4, 9 and 10 compare as equal, and since Collections.sort is stable, sorting
   * by such a column leaves the row order unchanged.
   */
  final class RowComparator
    implements Comparator
  {
    private int column = 0;
    private boolean ascending = true;
    /**
     * Locale-sensitive comparison used for source names and descriptions; target names in column 9
     * use plain String order instead.
     */
    private Collator collator = Collator.getInstance();
    
    RowComparator(int column, boolean ascending)
    {
      this.column = column;
      this.ascending = ascending;
    }
    
    private static int compareInts(int i1, int i2)
    {
      if (i1 > i2) {
        return 1;
      }
      return i1 == i2 ? 0 : -1;
    }
    
    public final int compare(Object o1, Object o2)
    {
      if (o1 == null)
      {
        if (o2 == null) {
          return 0;
        }
        return 1;
      }
      if (o2 == null) {
        return -1;
      }
      TransferJob obj1 = (TransferJob)o1;
      TransferJob obj2 = (TransferJob)o2;
      int result = 0;
      switch (this.column)
      {
      case 0: 
        // Status is negated before the direction is applied, so an ascending sort puts higher
        // codes on top: statuses 2 and 4 give compareInts of -1, negated to 1, so 4 sorts before
        // 2.
        result = -compareInts(obj1.status, obj2.status);
        if (this.ascending) {
          return result;
        }
        return -result;
      case 1: 
        result = compareInts(obj1.getJobDirection(), obj2.getJobDirection());
        if (this.ascending) {
          return result;
        }
        return -result;
      case 2: 
        result = this.collator.compare(obj1.source
          .getName(), obj2.source.getName());
        if (this.ascending) {
          return result;
        }
        return -result;
      case 9: 
        result = obj1.target.getName().compareTo(obj2.target.getName());
        if (this.ascending) {
          return result;
        }
        return -result;
      case 3: 
        long len1 = obj1.source.getSize();
        long len2 = obj2.source.getSize();
        result = len1 > len2 ? 1 : len1 == len2 ? 0 : -1;
        if (this.ascending) {
          return result;
        }
        return -result;
      case 4: 
        double p1 = obj1.getProgress(QueueModel.this);
        double p2 = obj2.getProgress(QueueModel.this);
        result = p1 > p2 ? 1 : p1 == p2 ? 0 : -1;
        if (this.ascending) {
          return result;
        }
        return -result;
      
      case 10: 
        result = this.collator.compare(obj1.getDescription(), obj2.getDescription());
        if (this.ascending) {
          return result;
        }
        return -result;
      }
      return 0;
    }
  }
  
  /**
   * Returns a copy of the pending lines, so callers can walk it while later lines are added to the
   * original.
   */
  public final synchronized List copyPendingLog()
  {
    ArrayList list = new ArrayList();
    list.addAll(this.pendingLog);
    return list;
  }
  
  /**
   * Removes every item whose lock can be taken right now and releases it from its task; items
   * whose lock is held elsewhere stay. After a removal i is stepped back, so the item that shifted
   * into slot i is still checked. One data-changed event covers all removals.
   */
  public final synchronized void removeCompleted()
  {
    int i = 0;
    while (i < this.items.size())
    {
      TransferJob item = (TransferJob)this.items.get(i);
      if (item.tryLock(false))
      {
        this.items.remove(i);
        this.index.releaseTask(item);
        i--;
      }
      i++;
    }
    fireTableDataChanged();
  }
  
  /**
   * Returns the DumpCache start time in milliseconds rather than reading the system clock.
   */
  public static long now()
  {
    return DumpCache.getInstance().getStartTime().getTime();
  }
  
  /**
   * Report path for this run: the reports directory plus the formatted start date and .log.csv, so
   * every flush of one run appends to the same file. Returns null when AppPaths gives no reports
   * directory.
   */
  public static File getLogFile()
  {
    File fLogDir = AppPaths.getReportsDir();
    if (fLogDir == null) {
      return null;
    }
    Date d = DumpCache.getInstance().getStartTime();
    String logName = DateFormats.formatDate(d) + ".log.csv";
    return new File(fLogDir, logName);
  }
  
  /**
   * Appends all pending lines to the report in UTF-8. Nothing happens when there are no lines or
   * no report path. The list is cleared only after a successful flush, so on any I/O error the
   * lines stay pending and the next call writes them again.
   */
  public final synchronized void flushLog()
  {
    if (this.pendingLog.size() <= 0) {
      return;
    }
    File log = getLogFile();
    if (log == null) {
      return;
    }
    BufferedWriter buffer = null;
    try
    {
      String newLineStr = System.getProperty("line.separator");
      buffer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8"));
      // A new or empty report gets the CSV header first; opening the stream in append mode has
      // already created a missing file, so its length reads 0 here.
      if (log.length() == 0L)
      {
        buffer.write(TransferJob.getCsvHeader());
        buffer.write(newLineStr);
      }
      for (int index = 0; index < this.pendingLog.size(); index++)
      {
        buffer.write((String)this.pendingLog.get(index));
        buffer.write(newLineStr);
      }
      buffer.flush();
      this.pendingLog.clear();
      resetLogCount();
    }
    catch (FileNotFoundException e)
    {
      return;
    }
    catch (IOException e) {}finally
    {
      if (buffer != null) {
        try
        {
          buffer.close();
        }
        catch (IOException localIOException1) {}
      }
    }
  }
  
  /**
   * One log line per queued item, built with no reason, in row order.
   */
  public final List<String> getItemLabels()
  {
    List labels = new ArrayList();
    for (int index = 0; index < this.items.size(); index++) {
      labels.add(((TransferJob)this.items.get(index))
        .getLogLine(null));
    }
    return labels;
  }
  
  /**
   * Writes one queue-file line of nine tab-separated fields: status, file type, source site code,
   * source path, source size, transferred bytes, target site code, target path and options, ended
   * by a newline.
   */
  private static void writeTaskLine(TransferJob item, Writer buffer)
    throws IOException
  {
    String line = "";
    line = line + item.status;
    line = line + "\t";
    FileEntry source = item.source;
    // Only FTP sources carry a type; every other source writes 0.
    short fileType = 0;
    if ((source != null) && ((source instanceof FtpFile))) {
      fileType = ((FtpFile)source).getType();
    }
    line = line + fileType;
    line = line + "\t";
    // site column: -1 local, -2 archive, -3 none, otherwise the site id
    if (source == null)
    {
      line = line + "-3";
      line = line + "\t";
      // StringTokenizer in loadQueue merges adjacent tabs, so an empty field would shift every
      // later column; the single space keeps the field count at nine when there is no source.
      line = line + " ";
      line = line + "\t";
      line = line + "0";
      line = line + "\t";
      line = line + "0";
      line = line + "\t";
    }
    else
    {
      if (source.getSite() == null) {
        line = line + "-1";
      } else if (source.isGlacier()) {
        line = line + "-2";
      } else {
        line = line + source.getSite().getId();
      }
      line = line + "\t";
      line = line + source.getAbsolutePath();
      line = line + "\t";
      line = line + source.getSize();
      line = line + "\t";
      line = line + item.transferredBytes;
      line = line + "\t";
    }
    FileEntry target = item.target;
    if (target == null) {
      line = line + "-3";
    } else if (target.isGlacier()) {
      line = line + "-2";
    } else {
      line = line + target.getSite().getId();
    }
    line = line + "\t";
    if (target == null) {
      line = line + " ";
    } else {
      line = line + target.getAbsolutePath();
    }
    line = line + "\t";
    line = line + item.getOptionsString();
    // Lines end in \n on every platform, which BufferedReader.readLine in loadQueue accepts.
    buffer.write(line + "\n");
  }
  
  /**
   * Closes the temporary file of every item; the items stay queued.
   */
  public final synchronized void clearMarks()
  {
    for (int index = 0; index < this.items.size(); index++)
    {
      TransferJob item = (TransferJob)this.items.get(index);
      item.closeTempFile();
    }
  }
  
  /**
   * Writes group tasks from index before plain items, so on reading back each task exists before
   * the items that reference it and loadQueue need not create placeholder tasks. The stream is
   * closed even when a write fails, and the exception still reaches the caller.
   */
  public final synchronized void saveQueue(FileEntry file)
    throws FileNotFoundException, IOException
  {
    BufferedWriter buffer = new BufferedWriter(new OutputStreamWriter(file
      .openOutputStream(), "UTF-8"));
    try
    {
      for (TransferJob item : this.index.tasks.values()) {
        writeTaskLine(item, buffer);
      }
      for (int index = 0; index < this.items.size(); index++)
      {
        TransferJob item = (TransferJob)this.items.get(index);
        writeTaskLine(item, buffer);
      }
      buffer.flush();
      log.debug("Queue saved");
    }
    finally
    {
      buffer.close();
    }
  }
  
  /**
   * Reads a queue file line by line and adds its jobs after the existing ones. The current
   * selection is first recorded in paused flags, so the refresh scheduled at the end can reselect
   * it. With retainIds false the id remapping from earlier loads is dropped; with it true,
   * resumable items are also handed to GlacierJobWorker.
   */
  public final synchronized void loadQueue(FileEntry file, boolean retainIds)
    throws FileNotFoundException, IOException
  {
    unmarkAll();
    markSelectedRows();
    if (!retainIds) {
      this.index.remappedIds.clear();
    }
    BufferedReader buffer;
    try
    {
      buffer = new BufferedReader(new InputStreamReader(file
        .openInputStream(), "UTF-8"));
    }
    catch (FileNotFoundException e)
    {
      // A missing file is only logged; the load ends without adding items or scheduling a refresh.
      log.error(e);
      return;
    }
    try
    {
      String line;
      while ((line = buffer.readLine()) != null)
      {
        StringTokenizer token = new StringTokenizer(line, "\t");
        try
        {
          String tmp = token.nextToken();
          int statusCode = ArgValues.parseInt(tmp, 4);
          
          // 1 loads as 2, 2 and 4 are kept, anything else becomes 4
          switch (statusCode)
          {
          case 1: 
            statusCode = 2;
            break;
          case 2: 
          case 4: 
            break;
          default: 
            statusCode = 4;
          }
          short status = (short)statusCode;
          int typeCode = ArgValues.parseInt(token.nextToken(), 0);
          short fileType = 0;
          // Type codes outside 0 to 3 load as 0.
          if ((typeCode >= 0) && (typeCode <= 3)) {
            fileType = (short)typeCode;
          }
          String siteID = token.nextToken();
          String sourcePath = token.nextToken();
          long size;
          FileEntry source;
          // Source site code: 0 builds a local entry, -2 an archive entry, -3 no source, and any
          // other value is looked up as a site.
          if (siteID.equals("0"))
          {
            source = FileEntry.fromPath(sourcePath);
          }
          else
          {
            if (siteID.equals("-2"))
            {
              source = ArchiveFile.fromPath(sourcePath);
            }
            else
            {
              if (siteID.equals("-3"))
              {
                source = null;
              }
              else
              {
                Site site = AppResources.getInstance().findSite(siteID);
                source = FtpFile.ofSite(site, sourcePath);
                // If the site found has id -1, the job loads with status 4.
                if (site.getId().equals("-1")) {
                  status = 4;
                }
                ((FtpFile)source).setType(fileType);
              }
            }
          }
          // The size field only reaches FTP sources; local and archive entries ignore it.
          size = ArgValues.parseLong(token.nextToken(), -1L);
          if ((source instanceof FtpFile)) {
            ((FtpFile)source).setSize(size);
          }
          // The sixth field is read as lastModified and passed to createJob.
          long lastModified = ArgValues.parseLong(token.nextToken(), 0L);
          
          // For the target, a site with id -1 does not set the status here; it sets this flag,
          // which later forces status 4 for most job types.
          boolean isOfflineServer = false;
          siteID = token.nextToken();
          String targetPath = token.nextToken();
          FileEntry target;
          if (siteID.equals("0")) {
            target = FileEntry.fromPath(targetPath);
          } else if (siteID.equals("-2")) {
            target = ArchiveFile.fromPath(targetPath);
          } else if (siteID.equals("-3")) {
            target = null;
          } else {
            Site site = AppResources.getInstance().findSite(siteID);
            target = FtpFile.ofSite(site, targetPath);
            if (site.getId().equals("-1")) {
              isOfflineServer = true;
            }
          }
          // The options field may be missing, so lines with eight fields still load.
          String customOptions = null;
          if (token.hasMoreTokens()) {
            customOptions = token.nextToken();
          }
          TransferJob item = 
            TransferJob.createJob(status, source, target, lastModified, customOptions);
          // Group tasks go only into index, never into the visible rows.
          if ((item instanceof GroupTransfer))
          {
            this.index.addTask((GroupTransfer)item);
          }
          else
          {
            // A member item's task id is first translated through remappedIds, then the item joins
            // that task; when no such task is known yet, an empty placeholder with the same id is
            // created and logged.
            if (item.taskId != null)
            {
              Integer mappedId = ((Integer)this.index.remappedIds
                .get(item.taskId));
              if (mappedId != null) {
                item.taskId = mappedId;
              }
              GroupTransfer task = 
                (GroupTransfer)this.index.tasks.get(item.taskId);
              if (task == null)
              {
                task = new GroupTransfer();
                task.taskId = item.taskId;
                this.index.addTask(task);
                log.info("Task item cannot be found");
              }
              task.doneCount += 1;
              // For types 13 and 16 the item becomes parent of the first task its own task depends
              // on, which deleteWithDependents later follows.
              if (item.type == 13)
              {
                List dependsOn = task.targetIds;
                if (dependsOn.size() > 0)
                {
                  Integer depId = (Integer)dependsOn.get(0);
                  GroupTransfer depTask = 
                    (GroupTransfer)this.index.tasks.get(depId);
                  if (depTask != null) {
                    depTask.parent = item;
                  }
                }
              }
              else if (item.type == 16)
              {
                List dependsOn = task.targetIds;
                if (dependsOn.size() > 0)
                {
                  Integer depId = (Integer)dependsOn.get(0);
                  GroupTransfer depTask = 
                    (GroupTransfer)this.index.tasks.get(depId);
                  if (depTask != null) {
                    depTask.parent = item;
                  }
                }
              }
            }
            // Jobs aimed at a site with id -1 load as status 4 unless they are delete jobs or of
            // type 7, 9 or 10.
            if ((isOfflineServer) && (!item.isDeleteType()) && 
              (item.type != 7) && 
              (item.type != 9) && 
              (item.type != 10)) {
              item.status = 4;
            }
            this.items.add(item);
            if ((retainIds) && (item.isResumable()))
            {
              GlacierJobWorker worker = GlacierJobWorker.getInstance(this);
              worker.enqueue(item);
            }
          }
        }
        catch (NoSuchElementException e)
        {
          // A line with too few fields is logged and skipped; the lines after it still load.
          log.error("item token numbers are not correct!");
        }
      }
    }
    finally
    {
      buffer.close();
      // Disables any refresh still waiting on the event thread and posts a new one, which fires a
      // data change and reselects the marked rows.
      clearPendingRefresh();
      scheduleRefresh(new RefreshTask(this.version += 1L));
    }
  }
  
  /**
   * Removes every item and task (a queue being restored replaces the queue).
   */
  public final synchronized void clearQueue()
  {
    this.items.clear();
    this.index = new TaskTableModel();
    fireTableDataChanged();
  }
  
  /**
   * Appends transfers in order and reports the new range: 5 existing rows plus 3 added fire an
   * insert of rows 5 to 7.
   */
  public final synchronized void addItems(List transfers)
  {
    this.items.addAll(transfers);
    fireTableRowsInserted(this.items.size() - transfers.size(), this.items
      .size() - 1);
  }
  
  /**
   * Inserts at the front walking the array backwards, so array order is kept: [a, b] ends as a at
   * row 0 and b at row 1.
   */
  public final synchronized void prependItems(Object[] transfers)
  {
    for (int index = transfers.length - 1; index >= 0; index--) {
      this.items.add(0, (TransferJob)transfers[index]);
    }
    fireTableRowsInserted(0, transfers.length - 1);
  }
  
  /**
   * Appends transfers with priority jobs ahead of the rest, each group keeping its array order.
   * Walking backwards, priority items go to insertPos and raise offset, others go after them at
   * insertPos + offset. Example with 10 rows and [A, P, B] where only P is priority: B at 10, P at
   * 10 with offset 1, A at 11, giving P, A, B. Null items and items without a source count as
   * non-priority.
   */
  public final synchronized void appendItems(Object[] transfers)
  {
    int insertPos = this.items.size();
    int offset = 0;
    for (int i = transfers.length - 1; i >= 0; i--)
    {
      TransferJob item = (TransferJob)transfers[i];
      if ((item == null) || (item.source == null) || 
        (!item.highPriority && !FilterSets.PRIORITY.matches(item.source.getName())))
      {
        this.items.add(insertPos + offset, item);
      }
      else
      {
        this.items.add(insertPos, item);
        offset++;
      }
      // Resumable jobs are also queued with GlacierJobWorker.
      if ((item != null) && (item.isResumable()))
      {
        GlacierJobWorker worker = GlacierJobWorker.getInstance(this);
        worker.enqueue(item);
      }
    }
    fireTableRowsInserted(this.items.size() - transfers.length, this.items
      .size() - 1);
  }
  
  /**
   * Inserts transfers before targetItem, or after it when after is true; targetItem is found by
   * identity, and nothing happens when it is not queued. Priority jobs go first, as in
   * appendItems. Null entries are skipped, and entries without a source are added only for types
   * 12 and 15.
   */
  public final synchronized void insertItemsAfter(TransferJob targetItem, boolean after, Object[] transfers)
  {
    int offset = after ? 1 : 0;
    for (int i = 0; i < this.items.size(); i++) {
      if (targetItem == (TransferJob)this.items.get(i))
      {
        int offset2 = 0;
        for (int j = transfers.length - 1; j >= 0; j--)
        {
          TransferJob item = (TransferJob)transfers[j];
          if (item != null) {
            if (item.source == null)
            {
              if ((item.type == 12) || (item.type == 15)) {
                this.items.add(i + offset, item);
              }
            }
            else
            {
              // A remote link source on a site with resolveLinks set is replaced by the entry
              // FtpFile.resolve returns for its display path under its parent directory.
              if ((item.source.isRemote()) && (item.source.isLink()))
              {
                FtpFile file = (FtpFile)item.source;
                Site site = (Site)file.getSite();
                if ((site != null) && (site.resolveLinks))
                {
                  FtpFile parent = (FtpFile)file.getParentFile();
                  if (parent != null)
                  {
                    FtpFile linkFile = FtpFile.resolve(parent, file
                      .getDisplayPath());
                    item.source = linkFile;
                  }
                }
              }
              if (!FilterSets.PRIORITY.matches(item.source.getName()))
              {
                this.items.add(i + offset + offset2, item);
              }
              else
              {
                this.items.add(i + offset, item);
                offset2++;
              }
            }
          }
        }
        fireTableRowsInserted(i + offset, i + transfers.length - 1 + offset);
        return;
      }
    }
  }
  
  /**
   * Swaps targetItem, found by identity, for newItems at the same row, with priority jobs first as
   * in appendItems. Entries that are null or have no source are dropped, and resumable ones are
   * queued with GlacierJobWorker. Nothing happens when targetItem is not queued.
   */
  public final synchronized void replaceItem(TransferJob targetItem, Object[] newItems)
  {
    for (int i = 0; i < this.items.size(); i++) {
      if (targetItem == (TransferJob)this.items.get(i))
      {
        this.items.remove(i);
        fireTableRowsDeleted(i, i);
        int offset = 0;
        for (int j = newItems.length - 1; j >= 0; j--)
        {
          TransferJob item = (TransferJob)newItems[j];
          if ((item != null) && (item.source != null))
          {
            if ((item.source.isRemote()) && (item.source.isLink()))
            {
              FtpFile file = (FtpFile)item.source;
              Site site = (Site)file.getSite();
              if ((site != null) && (site.resolveLinks))
              {
                FtpFile parent = (FtpFile)file.getParentFile();
                if (parent != null)
                {
                  FtpFile linkFile = FtpFile.resolve(parent, file
                    .getDisplayPath());
                  item.source = linkFile;
                }
              }
            }
            if (!FilterSets.PRIORITY.matches(item.source.getName()))
            {
              this.items.add(i + offset, item);
            }
            else
            {
              this.items.add(i, item);
              offset++;
            }
            if (item.isResumable())
            {
              GlacierJobWorker worker = GlacierJobWorker.getInstance(this);
              worker.enqueue(item);
            }
          }
        }
        fireTableRowsInserted(i, i + newItems.length - 1);
        return;
      }
    }
  }
  
  /**
   * Moves the selected rows one step or to an end, keeping their order. sel must be ascending, as
   * JTable.getSelectedRows returns it, since every case relies on that. The items are marked
   * through paused, so the refresh at the end reselects them at their new rows.
   */
  public final synchronized void moveSelected(int[] sel, int direction)
  {
    if (sel.length <= 0) {
      return;
    }
    unmarkAll();
    for (int i = 0; i < sel.length; i++)
    {
      TransferJob item = (TransferJob)this.items.get(sel[i]);
      if (item != null) {
        item.paused = true;
      }
    }
    int offset;
    switch (direction)
    {
    case 0: 
      for (offset = 0; offset < sel.length; offset++) {
        // A row already packed at the top stays: with sel [0, 3] row 0 stays and row 3 moves to 2;
        // with [1, 2] row 1 moves to 0 first, then row 2 to 1.
        if (sel[offset] != offset)
        {
          TransferJob item = (TransferJob)this.items.remove(sel[offset]);
          this.items.add(sel[offset] - 1, item);
        }
      }
      break;
    case 1: 
      for (offset = sel.length - 1; offset >= 0; offset--) {
        // Walks from the bottom, and a row already packed at the end stays: with 5 rows and sel
        // [3, 4], 4 equals 5 - 1 and 3 equals 5 - 2, so nothing moves.
        if (sel[offset] != this.items.size() - (sel.length - offset))
        {
          TransferJob item = (TransferJob)this.items.remove(sel[offset]);
          this.items.add(sel[offset] + 1, item);
        }
      }
      break;
    case 2: 
    {
      TransferJob[] selectedItems = new TransferJob[sel.length];
      // Removing from the highest index down keeps the lower indexes in sel valid.
      for (offset = sel.length - 1; offset >= 0; offset--) {
        selectedItems[offset] = (TransferJob)this.items.remove(sel[offset]);
      }
      // Inserting at 0 from the last item back leaves the moved items in their former order.
      for (offset = selectedItems.length - 1; offset >= 0; offset--) {
        this.items.add(0, selectedItems[offset]);
      }
      break;
    }
    case 3: 
    {
      TransferJob[] selectedItems = new TransferJob[sel.length];
      for (offset = sel.length - 1; offset >= 0; offset--) {
        selectedItems[offset] = (TransferJob)this.items.remove(sel[offset]);
      }
      for (int i = 0; i < selectedItems.length; i++) {
        this.items.add(selectedItems[i]);
      }
      break;
    }
    }
    clearPendingRefresh();
    scheduleRefresh(new RefreshTask(this.version += 1L));
  }
  
  /**
   * Moves listed rows whose status is fromStatus to newStatus. Rows whose lock is held elsewhere
   * are skipped and reported once through a debug notice. Each listed row is also marked paused. A
   * change from 4 to 2 resets attempts, and type 14 retrieval jobs call ensureJobInfo first.
   */
  public final synchronized void changeStatus(int[] rows, short fromStatus, short newStatus)
  {
    boolean hasLockedItem = false;
    for (int i = 0; i < rows.length; i++) {
      if (i < this.items.size())
      {
        TransferJob item = (TransferJob)this.items.get(rows[i]);
        item.paused = true;
        if (item.tryLock(false))
        {
          if (item.status == fromStatus)
          {
            item.status = newStatus;
            if ((newStatus == 2) && (fromStatus == 4))
            {
              if (item.type == 14)
              {
                GlacierRetrievalTask retrTask = (GlacierRetrievalTask)item;
                retrTask.ensureJobInfo();
              }
              item.attempts = 0;
            }
            fireTableRowsUpdated(rows[i], rows[i]);
          }
          // The item lock is held only for the status check and change.
          item.unlock();
        }
        else if (item.status == fromStatus)
        {
          hasLockedItem = true;
        }
      }
    }
    if (hasLockedItem) {
      AppResources.getInstance()
      
        .createSourcePanel(null).notifyDebug(
        
        "Failed to change status of some selected items, which are locked.");
    }
  }
  
  /**
   * Works like changeStatus over every row, but attempts are reset and ensureJobInfo is called on
   * each matching row whatever the two statuses are, and no paused marks are set.
   */
  public final synchronized void changeStatusAll(short fromStatus, short newStatus)
  {
    boolean hasLockedItem = false;
    for (int i = 0; i < this.items.size(); i++)
    {
      TransferJob item = (TransferJob)this.items.get(i);
      if (item.tryLock(false))
      {
        if (item.status == fromStatus)
        {
          if (item.type == 14)
          {
            GlacierRetrievalTask retrTask = (GlacierRetrievalTask)item;
            retrTask.ensureJobInfo();
          }
          item.attempts = 0;
          item.status = newStatus;
          fireTableRowsUpdated(i, i);
        }
        item.unlock();
      }
      else if (item.status == fromStatus)
      {
        hasLockedItem = true;
      }
    }
    if (hasLockedItem) {
      AppResources.getInstance()
      
        .createSourcePanel(null).notifyDebug(
        
        "Failed to change status of some selected items, which are locked.");
    }
  }
  
  /**
   * Queues a line for flushLog and feeds its parsed form into DumpCache; a line DumpCache cannot
   * parse is still queued.
   */
  public final synchronized void addLogLine(String line)
  {
    this.logCount += 1;
    this.pendingLog.add(line);
    DumpCache cache = DumpCache.getInstance();
    DumpCache.LogEntry entry = cache.parseLogLine(line);
    if (entry != null) {
      DumpCache.applyLogEntry(entry, cache.getOrCreateVolume(entry.path));
    }
  }
  
  public final synchronized void resetLogCount()
  {
    this.logCount = 0;
  }
  
  /**
   * Removes item, found by identity, closes its temp file, releases it from its task and logs its
   * line with the given reason. History is recorded only when the job did not fail and a log line
   * exists. When the item is not queued, a debug notice and a warning carry its log line.
   */
  public final synchronized void removeItem(TransferJob item, boolean failed, UploadResult2 reason)
  {
    boolean hasItem = false;
    for (int i = 0; i < this.items.size(); i++) {
      if (item == (TransferJob)this.items.get(i))
      {
        removeAt(i);
        this.index.releaseTask(item);
        
        String str = item.getLogLine(reason);
        if (str != null)
        {
          addLogLine(str);
          if (!failed) {
            HistoryWriter.record(item, this.history);
          }
        }
        fireTableRowsDeleted(i, i);
        hasItem = true;
        break;
      }
    }
    if (!hasItem)
    {
      String msg = item.getLogLine(reason);
      AppResources.getInstance().createSourcePanel(null)
        .notifyDebug("Failed to delete the queue item: " + msg);
      log.warn("Failed to deleted the queue item: " + msg);
    }
  }
  
  /**
   * Deletes every row with status iStatus, walking backwards so removals do not shift rows still
   * to visit. Items of related tasks go in a second pass, and locked items are only reported.
   */
  public final synchronized void deleteByStatus(int iStatus)
  {
    Set deleteIds = new HashSet();
    List lockedItems = new ArrayList();
    for (int i = this.items.size() - 1; i >= 0; i--)
    {
      TransferJob item = (TransferJob)this.items.get(i);
      if (item.status == iStatus) {
        if (item.tryLock(false))
        {
          deleteWithDependents(item, i, deleteIds);
          item.unlock();
        }
        else
        {
          lockedItems.add(item);
        }
      }
    }
    deleteTasksMatching(deleteIds, lockedItems);
    if (lockedItems.size() > 0) {
      AppResources.getInstance()
      
        .createSourcePanel(null)
        .notifyDebug(
        "Failed to delete the selected item(s) because of locking.");
    }
  }
  
  /**
   * Deletes the given rows from last to first, so earlier indexes stay valid as long as rows is
   * ascending. Items of related tasks follow, as in deleteByStatus.
   */
  public final synchronized void deleteSelected(int[] rows)
  {
    Set deleteIds = new HashSet();
    List lockedItems = new ArrayList();
    for (int i = rows.length - 1; i >= 0; i--)
    {
      TransferJob item = (TransferJob)this.items.get(rows[i]);
      if (item.tryLock(false))
      {
        deleteWithDependents(item, rows[i], deleteIds);
        item.unlock();
      }
      else
      {
        lockedItems.add(item);
      }
    }
    deleteTasksMatching(deleteIds, lockedItems);
    if (lockedItems.size() > 0) {
      AppResources.getInstance()
      
        .createSourcePanel(null)
        .notifyDebug(
        "Failed to delete the selected item(s) because of locking.");
    }
  }
  
  /**
   * Removes a row and closes that job's temp file.
   */
  private synchronized void removeAt(int index)
  {
    TransferJob removedJob = (TransferJob)this.items.remove(index);
    removedJob.closeTempFile();
  }
  
  /**
   * Collects the ids of tasks to delete with item: its own task, that task's targetIds and, when
   * the task's parent is a type 16 job with a task, every target of that group plus their own
   * targets, two levels deep. The item is then removed unless the multi-upload rule keeps it. Both
   * callers already hold the item's lock.
   */
  private void deleteWithDependents(TransferJob item, int index, Set<Integer> deleteIds)
  {
    boolean deleteTask = true;
    if (item.taskId != null)
    {
      deleteIds.add(item.taskId);
      GroupTransfer task = this.index.getTask(item.taskId);
      if (task != null)
      {
        deleteIds.addAll(task.targetIds);
        TransferJob parent = task.parent;
        Integer parentTaskId;
        if ((parent != null) && (parent.type == 16) && 
          ((parentTaskId = ((TransferJob)parent).taskId) != null))
        {
          GroupTransfer groupTask = this.index.getTask(parentTaskId);
          if (groupTask != null) {
            for (Integer id : groupTask.targetIds)
            {
              deleteIds.add(id);
              if (id != null)
              {
                GroupTransfer subTask = this.index.getTask(id);
                if (subTask != null) {
                  deleteIds.addAll(subTask.targetIds);
                }
              }
            }
          }
        }
      }
    }
    // a running multi-part upload is marked instead of being removed
    switch (item.type)
    {
    case 12: 
      if (item.taskId != null)
      {
        GroupTransfer task = this.index.getTask(item.taskId);
        if ((task != null) && (task.parent != null))
        {
          // The task's parent is taken to be a MultiUploadItem; when its step is not 0 it is set
          // to 3 and this part stays queued.
          MultiUploadItem upload = (MultiUploadItem)task.parent;
          if (upload.step != 0)
          {
            upload.step = 3;
            deleteTask = false;
          }
        }
      }
      break;
    case 13: 
      MultiUploadItem upload = (MultiUploadItem)item;
      if (upload.step != 0)
      {
        upload.step = 3;
        deleteTask = false;
      }
      break;
    }
    if (deleteTask)
    {
      removeAt(index);
      this.index.releaseTask(item);
      fireTableRowsDeleted(index, index);
    }
  }
  
  /**
   * Second pass that removes every row whose task id was collected, from the end backwards; rows
   * whose lock is busy are added to lockedItems for the caller's notice.
   */
  private void deleteTasksMatching(Set<Integer> deleteIds, List<TransferJob> lockedItems)
  {
    if (deleteIds.size() > 0) {
      for (int i = this.items.size() - 1; i >= 0; i--)
      {
        TransferJob item = (TransferJob)this.items.get(i);
        if ((item.taskId != null) && (deleteIds.contains(item.taskId))) {
          if (item.tryLock(false))
          {
            this.index.releaseTask(item);
            removeAt(i);
            fireTableRowsDeleted(i, i);
          }
          else
          {
            lockedItems.add(item);
          }
        }
      }
    }
  }
  
  /**
   * Starts a sort by column: records the selection in paused flags, asks the table to sort itself
   * when QueueTable.isSorting() allows it, then interrupts any earlier sort thread and runs a new
   * SortTask on its own thread.
   */
  public final synchronized void startSorting(int iColumn, boolean ascending)
  {
    unmarkAll();
    markSelectedRows();
    this.sorter = new RowComparator(iColumn, ascending);
    if (this.view != null)
    {
      if (QueueTable.isSorting()) {
        this.view.queueTable.sortByColumn(iColumn, ascending);
      }
    }
    if (this.worker != null) {
      this.worker.interrupt();
    }
    this.workToken += 1L;
    this.worker = new Thread(new SortTask(this.sorter, this.workToken));
    this.worker.start();
  }
  
  /**
   * Marks selected table rows by setting paused, so restoreSelection can find them after rows
   * move; indexes past the end of items are skipped.
   */
  private synchronized void markSelectedRows()
  {
    if (this.view == null) {
      return;
    }
    int[] rows = this.view.queueTable.getSelectedRows();
    for (int i = 0; i < rows.length; i++)
    {
      if (rows[i] >= this.items.size()) {
        continue;
      }
      TransferJob item = (TransferJob)this.items.get(rows[i]);
      if (item != null) {
        item.paused = true;
      }
    }
  }
  
  /**
   * Clears every paused mark, so only the current selection is marked next.
   */
  private synchronized void unmarkAll()
  {
    for (TransferJob item : this.items) {
      item.paused = false;
    }
  }
  
  /**
   * Reselects each run of consecutive paused items as one interval: paused rows 2, 3 and 6 give
   * intervals 2 to 3 and 6 to 6.
   */
  public final synchronized void restoreSelection()
  {
    int startRow = -1;
    int endRow = -1;
    for (int i = 0; i < this.items.size(); i++)
    {
      TransferJob item = (TransferJob)this.items.get(i);
      if (item != null) {
        if (item.paused)
        {
          if (startRow >= 0) {
            endRow++;
          } else {
            startRow = endRow = i;
          }
        }
        else if ((startRow >= 0) && (this.view != null))
        {
          this.view.queueTable.addRowSelectionInterval(startRow, endRow);
          startRow = -1;
        }
      }
    }
    if ((startRow >= 0) && (this.view != null)) {
      this.view.queueTable.addRowSelectionInterval(startRow, endRow);
    }
  }
  
  /**
   * Fires an update for each row from the top to the bottom edge of the visible area, then
   * refreshes the panel's action states. No rows are fired when either edge has no row under it.
   */
  public final void repaintVisible()
  {
    if (this.view != null)
    {
      Rectangle r = this.view.queueTable.getVisibleRect();
      Point p = r.getLocation();
      int iStart = this.view.queueTable.rowAtPoint(p);
      if (iStart >= 0)
      {
        // Moves the point to the last visible pixel line to find the bottom row.
        p.setLocation(p.getX(), p.getY() + r.getHeight() - 1.0D);
        int iEnd = this.view.queueTable.rowAtPoint(p);
        if (iEnd >= 0) {
          for (int iRow = iStart; (iRow <= iEnd) && (iRow < this.items.size()); iRow++)
          {
            this.items.get(iRow);
            fireTableRowsUpdated(iRow, iRow);
          }
        }
      }
      this.view.updateActionStates();
    }
  }
  
  /**
   * Sorts items under the model lock on the sort thread, then fires a full data change and
   * reselects the marked rows.
   */
  final class SortTask
    implements Runnable
  {
    private Comparator sortList = null;
    private boolean active = true;
    
    SortTask(Comparator list, long token)
    {
      this.sortList = list;
    }
    
    public final void run()
    {
      if ((QueueModel.this.items == null) || (!this.active)) {
        return;
      }
      synchronized (QueueModel.this)
      {
        Collections.sort(QueueModel.this.items, this.sortList);
      }
      fireTableDataChanged();
      restoreSelection();
    }
  }
  
  /**
   * Rebuilds per-pass stats. Each locked item with threadIndex of -1 or more gets a label holding
   * its row, description and status text. Each item whose status is not 4 is counted and, when
   * unscheduled and outside types 17, 12, 2, 9, 11, 10 and 7, adds its bytes still to transfer.
   * Scanning stops once calcCount reaches MAX_CALCULATION_LIMIT.
   */
  private synchronized void recalcStats()
  {
    this.elapsedSinceUpdate = 0L;
    this.calcCount = 0L;
    Vector threadLabels = new Vector();
    for (int i = 0; (i < this.items.size()) && (this.calcCount < MAX_CALCULATION_LIMIT); i++)
    {
      TransferJob item = (TransferJob)this.items.get(i);
      if (item.locked)
      {
        short threadIndex = item.threadIndex;
        if (threadIndex >= -1)
        {
          ThreadItem labelItem = new ThreadItem();
          labelItem.targetId = i;
          labelItem.tooltip = (item.getDescription() + "; " + item.getStatusText());
          labelItem.threadIndex = threadIndex;
          threadLabels.add(labelItem);
        }
      }
      if (item.status != 4) {
        if ((item.getSchedule() == null) && 
          (item.type != 17) && (item.type != 12) && (item.type != 2) && (item.type != 9) && (item.type != 11) && (item.type != 10) && (item.type != 7))
        {
          this.calcCount += 1L;
          long current = item.getTotalSize(this);
          // Items whose total size is negative add no bytes; a total of 1000 with 400 transferred
          // adds 600.
          if (current >= 0L) {
            this.elapsedSinceUpdate += current - item.transferredBytes;
          }
        }
        else
        {
          this.calcCount += 1L;
        }
      }
    }
    Collections.sort(threadLabels, this.priorityComparator);
    updateView(threadLabels);
  }
  
  /**
   * Clears tab tooltips 1 up to the connection count, then sets one per label at threadIndex + 1,
   * so a label with threadIndex -1 lands on tab 0. It then hands the label list to the queue panel
   * and repaints it; without a transfer panel it returns before any of that.
   */
  public final void updateView(Vector threadLabels)
  {
    addTransferred(0L);
    for (int i = 0; i < GlobalOptions.getInstance().getConcurrentConnections(); i++)
    {
      if (AppResources.getInstance().transferPanel == null) {
        return;
      }
      AppResources.getInstance().transferPanel.setTabTooltip(i + 1, "");
    }
    if (threadLabels != null) {
      for (int i = 0; i < threadLabels.size(); i++)
      {
        ThreadItem item = (ThreadItem)threadLabels.get(i);
        AppResources.getInstance().transferPanel
          .setTabTooltip(item.threadIndex + 1, item.tooltip);
      }
    }
    AppResources.getInstance().queuePanel
      .items = threadLabels;
    AppResources.getInstance().queuePanel.repaint();
  }
  
  /**
   * Direction 0 clears the download timer, 1 the upload timer; other values do nothing.
   */
  void resetTimer(int direction)
  {
    if (direction == 0) {
      this.downloadTimer = 0L;
    } else if (direction == 1) {
      this.uploadTimer = 0L;
    }
  }
  
  /**
   * Passes the current clock to tick, which limits itself to one refresh per UPDATE_INTERVAL.
   */
  public final synchronized void updateTimers()
  {
    tick(System.currentTimeMillis());
  }
  
  /**
   * Deferred table refresh posted to the event thread; clearing enabled turns an instance still in
   * the queue into a no-op, so only the newest refresh fires.
   */
  final class RefreshTask
    implements Runnable
  {
    boolean enabled = true;
    
    RefreshTask(long token) {}
    
    public final void run()
    {
      if (this.enabled)
      {
        QueueModel.this.fireTableDataChanged();
        QueueModel.this.restoreSelection();
      }
    }
  }
  
  /**
   * Keeps the task, so a later clearPendingRefresh can disable it before it runs.
   */
  private void scheduleRefresh(Runnable task)
  {
    this.refreshTask = ((RefreshTask)task);
    SwingUtilities.invokeLater(task);
  }
  
  /**
   * Disables the last scheduled refresh if it has not run yet; one that already ran is unaffected.
   */
  private void clearPendingRefresh()
  {
    if (this.refreshTask != null) {
      this.refreshTask.enabled = false;
    }
  }
  
  /**
   * Stats that removeItem records successful removals into through HistoryWriter.
   */
  public TransferStats history = new TransferStats();
  public List<String> labels = new ArrayList();
  private RefreshTask refreshTask = null;
  
  /**
   * At most once per UPDATE_INTERVAL, repaints visible rows, recomputes stats, derives speed and
   * pushes the figures to the navigation panel. Speed is bytes per millisecond times 1000: 8192
   * bytes over 2000 ms give 4096 bytes per second.
   */
  private synchronized void tick(long time)
  {
    if (time - this.lastUpdate > UPDATE_INTERVAL)
    {
      repaintVisible();
      recalcStats();
      // This local shadows the field of the same name; the field set by recalcStats is what goes
      // to totalBytes below.
      long elapsedSinceUpdate = time - lastUpdate;
      lastUpdate = time;
      double currSpeed = 0.0D;
      if (elapsedSinceUpdate >= 0L) {
        currSpeed = (double)bytesSinceUpdate / elapsedSinceUpdate * 1000.0D;
      }
      // Exponential average weighting the new speed at 2 percent: an average of 1000 and a speed
      // of 2000 give 1020.
      averageRate = (0.98D * averageRate + currSpeed * 0.02D);
      if (AppResources.getInstance().navigationPanel != null)
      {
        AppResources.getInstance().navigationPanel.totalBytes = this.elapsedSinceUpdate;
        AppResources.getInstance().navigationPanel.itemCount = calcCount;
        items.size();
        AppResources.getInstance().navigationPanel.currentSpeed = currSpeed;
        AppResources.getInstance().navigationPanel.rate = averageRate;
        AppResources.getInstance().navigationPanel.lastUpdate += bytesSinceUpdate;
        AppResources.getInstance().navigationPanel.refreshStats();
      }
      bytesSinceUpdate = 0L;
    }
  }
  
  /**
   * Locks the list itself while reading its size; a null list reports no rows.
   */
  public int getRowCount()
  {
    if (this.items == null) {
      return 0;
    }
    int iCount = 0;
    synchronized (this.items)
    {
      iCount = this.items.size();
    }
    return iCount;
  }
  
  public int getColumnCount()
  {
    return AppResources.queueColumnNames.length;
  }
  
  public String getColumnName(int columnIndex)
  {
    return AppResources.queueColumnNames[columnIndex];
  }
  
  /**
   * Every column's class is TransferJob, matching getValueAt, which returns the whole job whatever
   * the column.
   */
  public Class getColumnClass(int columnIndex)
  {
    return TransferJob.class;
  }
  
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    return false;
  }
  
  /**
   * Returns the job at rowIndex for any column, or null with an error log when the row is past the
   * end.
   */
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (this.items == null) {
      return null;
    }
    synchronized (this.items)
    {
      if (rowIndex >= this.items.size())
      {
        log.error("The rowIndex is outrange in getValueAt, rowIndex = " + rowIndex);
        return null;
      }
      return this.items.get(rowIndex);
    }
  }
  
  /**
   * Counts bytes into both the running total and the per-interval counter that tick converts to
   * speed and then clears.
   */
  public final void addTransferred(long len)
  {
    this.totalTransferred += len;
    this.bytesSinceUpdate += len;
  }
}
