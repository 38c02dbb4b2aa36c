/*
 * Works out the sync actions between a left and a right directory tree, each of which may be local
 * or remote. Each runSync call scans one side through an inner SyncScanner, which lists
 * directories with retries and keeps the entries that pass the include rules and match no exclude
 * rule. The call that completes the second side has finishSync sort both lists and merge them by
 * root-relative name through FileNameComparator into SyncPair items, each computing its action
 * from this job's settings. The pairs go into a SyncListModel that is either shown in the dialog
 * or turned into rows for a queued job. The canceled flag is checked through onItem at scan steps
 * and retry waits, and the running flag decides whether rules match case-sensitively.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.blobstore.domain.StorageMetadata;

/**
 * Compares two directory trees and works out the sync actions between them.
 */
public class SyncJob implements ProgressListener
{
  private static Log logger = LogFactory.getLog(SyncJob.class);

  /**
   * Shared by itemComparator and FileNameComparator, so both order their keys by the default
   * locale's collation rules.
   */
  static final Collator collator = Collator.getInstance();

  /**
   * Stands in for each entry's own separator in comparison keys, so entries from sides with
   * different separators are keyed the same way.
   */
  public static final String uniqueSep = "\1";

  /**
   * Values of mirrorDirection; toOptionString writes md= only for the two one-way values.
   */
  public static final int MIRROR_BI_DIR = 0;
  public static final int RIGHT_TO_LEFT = 1;
  public static final int LEFT_TO_RIGHT = 2;

  /**
   * Values of historyUnit, mapped in finishSync to Calendar.DATE, HOUR and MINUTE for the history
   * cutoff.
   */
  public static final int INTERVAL_TYPE_DAY = 0;
  public static final int INTERVAL_TYPE_HOUR = 1;
  public static final int INTERVAL_TYPE_MIN = 2;

  /**
   * Orders one side's unmatched entries by full path before the merge in finishSync; null entries
   * sort after all others, and the separator is swapped for uniqueSep before collation.
   */
  private static Comparator itemComparator = new Comparator()
  {
    @Override
    public final int compare(Object o1, Object o2)
    {
      if (o1 == null)
      {
        if(o2 == null)
          return 0;
        return  1;
      }
      else if (o2 == null)
        return -1;

      FileEntry f1 = (FileEntry)o1;
      FileEntry f2 = (FileEntry)o2;

      String key1 = ArgValues.replace(f1.getPath(),f1.getSeparator(),uniqueSep);
      String key2 = ArgValues.replace(f2.getPath(), f2.getSeparator(),uniqueSep);

      return collator.compare(key1,key2);

    }

  };

  /**
   * When set and no TransferJob is given, this dialog supplies the result list and the four filter
   * toggles and receives the finished model; onItem also writes status text to it.
   */
  public SyncDialog listener = null;

  public boolean includeSubdirs = false;
  public int mirrorDirection = 0;//options:0:MIRROR_BI_DIR, 1:RIGHT_TO_LEFT, 2:LEFT_TO_RIGHT
  public boolean deleteOrphans = false;
  public boolean ignoreDuplicates = true;
  public boolean keepCompressed = false;
  public boolean preserveOwner = true;
  /**
   * FileNameComparator also passes this as convert's sameSite argument, so while it is set no
   * comparison key gets .aes added or removed.
   */
  public boolean lockFileExcluded = false;
  /**
   * Overwritten from the dialog toggles in finishSync when a listener runs the job; their
   * negations are passed to SyncListModel.setFilter.
   */
  public boolean updateLeft = true;
  public boolean updateRight = true;
  public boolean deleteLeft = true;
  public boolean deleteRight = true;
  /**
   * When set, finishSync passes now minus historyCount historyUnits to setFilter as a time cutoff;
   * otherwise the cutoff is 0.
   */
  public boolean limitHistory = false;
  public int historyCount = 1;
  public int historyUnit = INTERVAL_TYPE_DAY;
  public FileEntry leftItem = null;
  public FileEntry rightItem = null;

  /**
   * Kept in step with leftItem and rightItem by their setters from the remote site's
   * isAutoSaveKeys, and false for a non-remote entry; they decide the .aes handling in shouldSync
   * and FileNameComparator.
   */
  boolean leftHasFlag = false;
  boolean rightHasFlag = false;

  /**
   * Besides its getter, decides whether include and exclude rules match case-sensitively (true) or
   * on upper-cased paths, and toOptionString writes it as ics=T.
   */
  private boolean running = true;

  public boolean fullSyncLog = false;

  /**
   * Set by finishSync as each side's scan ends; the comparison runs only once both are true.
   */
  public boolean leftDone = false;
  public boolean rightDone = false;
  private List<SyncPair> items = null;

  /**
   * Read by onItem, the merge loop and CancelMonitor; runSync clears it and finishSync sets it
   * again once the result is published.
   */
  public boolean canceled = false;
  public boolean finished = false;

  /**
   * Comma-split rule lists from setIncludePatterns and setExcludePatterns; each scanner keeps its
   * own normalized copy.
   */
  public String[] includePatterns = null;

  public String[] excludePatterns = null;

  /**
   * Scanner from the latest run of each side; finishSync reads both unmatchedFiles lists, so each
   * side must have been scanned by runSync first.
   */
  private SyncScanner leftScan = null;

  private SyncScanner rightScan = null;

  /**
   * Passed to computeMd5 in computeChecksum, so hashing a local file can see this job's canceled
   * flag.
   */
  private CancelMonitor cancelMonitor = new CancelMonitor();

  /**
   * The copy shares listener, endpoints and pattern arrays with this job, but it has no scanners
   * or pairs and its done, canceled and finished flags are false; fields not assigned here keep
   * their initial values.
   */
  @Override
  public Object clone()
  {
    SyncJob other = new SyncJob();

    other.listener = listener;

    other.includeSubdirs = includeSubdirs;
    other.mirrorDirection = mirrorDirection;
    other.deleteOrphans = deleteOrphans;
    other.ignoreDuplicates = ignoreDuplicates;
    other.fullSyncLog = fullSyncLog;

    other.excludePatterns = excludePatterns;
    other.includePatterns = includePatterns;

    other.updateLeft = updateLeft;
    other.updateRight = updateRight;
    other.deleteLeft = deleteLeft;
    other.deleteRight = deleteRight;
    other.limitHistory = limitHistory;
    other.historyCount = historyCount;
    other.historyUnit = historyUnit;

    other.leftItem = leftItem;
    other.rightItem = rightItem;
    other.leftHasFlag = leftHasFlag;
    other.rightHasFlag = rightHasFlag;
    other.lockFileExcluded = lockFileExcluded;

    other.running = running;

    return other;
  }

  /**
   * Returns this for chaining; runSync clears the flag at start and finishSync sets it when the
   * result is published.
   */
  public final SyncJob setCanceled(boolean cancel)
  {
    if (cancel != canceled)
    {
      canceled = cancel;
    }

    return this;
  }

  /**
   * Cancel checkpoint, called at scan steps and retry waits: once the job is canceled it reports
   * this to the dialog and throws, which ends the scan or wait that called it; otherwise it shows
   * which entry is being read.
   */
  @Override
  public final void onItem(FileEntry name) throws TransferException
  {
    if (canceled)
    {
      if (listener != null)
      {
          listener.setStatus("User canceled");
      }
      throw new TransferException(Translations.getMessage("Sync operation aborted"));
    }
    if (name != null && listener != null)
      listener.setStatus("Reading " + name.getPath());
  }

  @Override
  public final void onSkipped(FileEntry name)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public final void log(String msg)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public final void onFinished(boolean result)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public final void onError(FileEntry name, Exception ex)
  {
      throw new UnsupportedOperationException("Not supported yet.");
  }

  public final synchronized boolean isRunning()
  {
    return running;
  }

  public final synchronized SyncJob setRunning(boolean run)
  {
    this.running = run;
    return this;
  }

  /**
   * Use this setter rather than assigning leftItem, so leftHasFlag follows the new entry; the flag
   * is recomputed on every call and is false unless the entry is remote.
   */
  public final SyncJob setLeftItem(FileEntry left)
  {
    this.leftItem = left;
    leftHasFlag = false;
    if (left != null && left.isRemote())
    {
      leftHasFlag = ((Site) left.getSite()).isAutoSaveKeys();
    }
    return this;
  }

  /**
   * Same as setLeftItem for the right side, keeping rightHasFlag in step.
   */
  public final SyncJob setRightItem(FileEntry right)
  {
    this.rightItem = right;
    rightHasFlag = false;
    if (right != null && right.isRemote())
    {
      rightHasFlag = ((Site) right.getSite()).isAutoSaveKeys();
    }
    return this;
  }

  /**
   * Any value other than the three constants is logged and leaves the current direction unchanged.
   */
  public final SyncJob setMirrorDirection(int direction)
  {
    if (direction == RIGHT_TO_LEFT || direction == LEFT_TO_RIGHT || direction == MIRROR_BI_DIR)
    {
      mirrorDirection = direction;
    }
    else
    logger.error("Mirror Direction Unknown, set as Bidirectional");
    return this;
  }

  /**
   * Only a side whose flag is set restricts anything. On such a side directories pass, and files
   * pass only when the display path ends in .aes in any letter case: "a.AES" passes, while
   * "notes.txt" and a two-character name fail. Every item of a side without the flag passes.
   */
  public final boolean shouldSync(FileEntry item, boolean isLeftItem)
  {
    String itemName = item.getDisplayPath();

    if ((isLeftItem && leftHasFlag)||(!isLeftItem && rightHasFlag))
    {
      if (item.isDirectory())
        return true;

      // A name shorter than four characters gets no suffix and is rejected, which also keeps
      // substring within range.
      String suffix = itemName.length() < 4 ? null : itemName.substring(itemName.length() - 4, itemName.length());
      if (suffix == null || suffix.compareToIgnoreCase(".aes") != 0)  //file is not encrypted file
        return false;
    }

      return true;
  }

  public final SyncJob setIncludePatterns(String pattern)
  {
    includePatterns = splitPatterns(pattern);
    return this;
  }

  public final String getIncludePatterns()
  {
    return joinPatterns(includePatterns);
  }

  public final SyncJob setExcludePatterns(String pattern)
  {
    excludePatterns = splitPatterns(pattern);
    return this;
  }

  public final String getExcludePatterns()
  {
    return joinPatterns(excludePatterns);
  }

  /**
   * Splits on commas, trims each piece and drops empty ones; null or blank input gives an empty
   * array, never null. For example " *.tmp, ,logs/ " yields {"*.tmp", "logs/"}.
   */
  private static String[] splitPatterns(String pattern)
  {
    if (pattern != null && !pattern.trim().equals(""))
    {
      StringTokenizer tok = new StringTokenizer(pattern, ",");
      Vector patterns = new Vector();
      while (tok.hasMoreTokens())
      {
        String pat = tok.nextToken().trim();
        if (!pat.equals(""))
        {
          patterns.add(pat);
        }
      }
      String[] patternList = new String[patterns.size()];
      patterns.toArray(patternList);
      return patternList;
    }
    else
      return new String[0];

  }


  /**
   * Reverses splitPatterns except for whitespace: entries are joined with bare commas, and null
   * gives the empty string, so {"*.tmp", "logs/"} becomes "*.tmp,logs/".
   */
  public static String joinPatterns(String[] patterns)
  {
    String result = "";
    if (patterns != null)
    {
      for (int i=0; i < patterns.length; i++)
      {
        result += patterns[i];
        if (i != patterns.length-1)
          result += ",";
      }
    }
    return result;
  }

  /**
   * Makes the comparison key of a file match the naming of the other side
   * when only one side is an encrypting site, whose files carry the ".aes"
   * suffix: the suffix is removed from a key of the encrypting side, or
   * added to a key of the plain side. Folders keep their names, and so do
   * two sides on the same site.
   *
   * @param key the key to convert
   * @param leftFile the left file compared
   * @param rightFile the right file compared
   * @param convertLeft true when the key is the left file's, false for the right file's
   * @throws IllegalArgumentException when a file of the encrypting side has no ".aes" suffix
   */
  static String convert(String key, FileEntry leftFile, FileEntry rightFile,
                        boolean leftRemote, boolean leftEncrypted, boolean rightRemote, boolean rightEncrypted,
                        boolean sameSite, boolean convertLeft)
  {
    FileEntry file = convertLeft ? leftFile : rightFile;
    if (sameSite || file == null || file.isDirectory())
      return key;
    // A side counts as encrypting only when it is remote and its flag is set.
    boolean ownEncrypted = convertLeft ? (leftRemote && leftEncrypted) : (rightRemote && rightEncrypted);
    boolean otherEncrypted = convertLeft ? (rightRemote && rightEncrypted) : (leftRemote && leftEncrypted);
    // When both sides or neither side encrypts, the names already use the same form.
    if (ownEncrypted == otherEncrypted)
      return key;
    if (ownEncrypted)
    {
      if (!key.toLowerCase().endsWith(".aes"))
        throw new IllegalArgumentException(file.getPath() + " is not an encrypted file name");
      // For example "report.txt.aes" becomes "report.txt"; on the plain side, the return below
      // turns "report.txt" into "report.txt.aes".
      return key.substring(0, key.length() - 4);
    }
    return key + ".aes";
  }

  /**
   * Builds comma-separated key=value entries, adding a comma only once something is written.
   * Patterns go through ArgValues.encodeValue, flags appear only when true, and md appears only
   * for a one-way direction. With the initial field values the result is "ics=T,id=T,owm=T".
   */
  public final String toOptionString()
  {
    String result = "";
    String pattern = joinPatterns(includePatterns);

    if (!pattern.equals(""))
    {
      pattern = ArgValues.encodeValue(pattern);
      result += "im=" + pattern;
    }

    pattern = getExcludePatterns();

    if (!pattern.equals(""))
    {
      pattern=ArgValues.encodeValue(pattern);
      if (result.length() > 0)
        result += ",";
      result+="em=" + pattern;
    }

    if (includeSubdirs)
    {
      if (result.length() > 0)
        result += ",";
      result += "isd=T";
    }
    if (fullSyncLog)
    {
      if (result.length() > 0)
        result += ",";
      result += "fsl=T";
    }
    if (isRunning())
    {
      if (result.length() > 0)
        result += ",";
      result += "ics=T";
    }
    if (mirrorDirection == RIGHT_TO_LEFT || mirrorDirection == LEFT_TO_RIGHT)
    {
      if (result.length() > 0)
        result += ",";
      result += "md=" + mirrorDirection;
    }
    if (deleteOrphans)
    {
      if (result.length() > 0)
        result += ",";
      result += "du=T";
    }
    if (ignoreDuplicates)
    {
      if (result.length() > 0)
        result += ",";
      result += "id=T";
    }
    if (keepCompressed)
    {
      if (result.length() > 0)
        result += ",";
      result += "cc=T";
    }
    if (preserveOwner)
    {
      if (result.length() > 0)
        result += ",";
      result += "owm=T";
    }
    if (limitHistory)
    {
      if (result.length() > 0)
        result += ",";
      // The history setting always writes three entries together; three hours gives
      // ifl=T,lic=3,lit=1.
      result += "ifl=T";
      result += ",";
      result += "lic=" + historyCount;
      result += ",";
      result += "lit=" + historyUnit;
    }
    if (lockFileExcluded)
    {
      if (result.length() > 0)
        result += ",";
      result += "lfxp=T";
    }

    return result;

  }

  /**
   * Scans one side per call, the left when isLeftItem is true, and then calls finishSync. Only the
   * call that completes the second side runs the comparison, so both sides need a run. Clearing
   * canceled here undoes the cancel that finishSync set after the previous result.
   */
  public final void runSync(boolean isLeftItem, FilePanel callback, TextPaneLogger messageHandler,
                            TransferJob job) throws ScanException, TransferException {

    this.setCanceled(false);

    finished = false;

    try
    {
        if (!isLeftItem)
        {
            // The scan starts with the side's separator as its path, so with separator "/" the
            // entry a.txt is matched against rules as "/a.txt".
            rightScan = new SyncScanner(callback, rightItem.getSeparator(), messageHandler);
            rightScan.setIncludeRules(includePatterns);
            rightScan.setExcludeRules(excludePatterns);
            rightScan.scanDirectory(rightItem, rightItem.getSeparator(), false);
            this.finishSync(isLeftItem, job, messageHandler);
            // Only a direct dialog run moves a remote panel to the scanned root; a queued job
            // leaves the panel as it is.
            if (job == null && callback != null && callback.isRemote())
                ((RemoteDirectoryPanel)callback).setCurrentDirectory((FtpFile)rightItem);
            return;
        }

        leftScan = new SyncScanner(callback, leftItem.getSeparator(), messageHandler);
        leftScan.setIncludeRules(includePatterns);
        leftScan.setExcludeRules(excludePatterns);
        leftScan.scanDirectory(leftItem, leftItem.getSeparator(), false);

        this.finishSync(isLeftItem, job, messageHandler);
        if (job != null || callback==null || !callback.isRemote()) return;

        ((RemoteDirectoryPanel)callback).setCurrentDirectory((FtpFile)leftItem);
    }
    catch (ScanException e)
    {
        // Scan failures are reported to the message handler and rethrown, so finishSync is not
        // reached for this side.
        if (messageHandler != null)
            messageHandler.notifyWarning(e.getMessage());
        throw e;

    }
  }

  /**
   * Synchronized because the two sides' runs call it separately. The first call only records its
   * side; the second, unless canceled, merges both lists and then builds, filters and publishes
   * the model.
   */
  private synchronized void finishSync( boolean isLeftItem, TransferJob job, StepListener messageHandler) throws TransferException
  {

      if (isLeftItem)
      {
          leftDone = true;
      }
      else
      {
          rightDone = true;

      }

      if (leftDone && rightDone && canceled == false)
      {
          // unmatchedFiles holds the entries that passed the include rules and matched no exclude
          // rule; the sorting below reorders the scanners' own lists.
          List leftSide = leftScan.unmatchedFiles;

          List rightSide = rightScan.unmatchedFiles;

          items = new ArrayList();
          // The offsets are the root path lengths, so names are compared relative to each root.
          FileNameComparator comparator = new FileNameComparator(leftItem.getPath().length(), rightItem.getPath().length());

          Collections.sort(leftSide, itemComparator);
          Collections.sort(rightSide, itemComparator);

          FileEntry rItem;

          int pos2 = 0;

          int flag = 0; // < 0: left item sorts first or no right item; 0: same name;
         // > 0: right item sorts first.

          for (int j = 0; canceled == false && j < leftSide.size(); j ++)
          {
              if (pos2 < rightSide.size())
              {
                  FileEntry lItem = (FileEntry)leftSide.get(j);
                  rItem = null;
                  if (pos2 < rightSide.size())
                      rItem = (FileEntry)rightSide.get(pos2);

                  // Emits every right entry that sorts before the current left one as right-only.
                  // When the right list runs out, rItem is null and flag keeps its last positive
                  // value, so the left entry falls into the left-only branch below. Example: left
                  // {a, c} and right {b, c, d} give a left-only, b right-only, c paired, then d
                  // right-only after the loop.
                  while (canceled == false && (flag = comparator.compare(lItem, rItem)) > 0)
                  {

                    SyncPair item = new SyncPair(null, rItem);
                    item.direction = item.computeAction(this, messageHandler);
                    this.items.add(item);
                    pos2 = pos2 + 1;
                    if (pos2 < rightSide.size())
                    {
                        rItem = (FileEntry)rightSide.get(pos2);
                    }
                    else
                    {
                        rItem = null;
                        break;
                    }


                  }

                  // Same relative name: two directories or two files are paired, while a directory
                  // facing a file of that name gives two one-sided pairs.
                  if (flag == 0){
                        if (lItem.isDirectory() && rItem.isDirectory())
                        {
                              SyncPair item = new SyncPair(lItem, rItem);
                              item.direction = item.computeAction(this, messageHandler);
                              this.items.add(item);
                        }
                        else if (!lItem.isDirectory() && !rItem.isDirectory())
                        {
                              SyncPair item = new SyncPair(lItem, rItem);
                              item.direction = item.computeAction(this, messageHandler);
                              this.items.add(item);
                         }
                        else
                        {
                            SyncPair item = new SyncPair(lItem, null);
                            item.direction = item.computeAction(this, messageHandler);
                            this.items.add(item);
                            item = new SyncPair(null, rItem);
                            item.direction = item.computeAction(this, messageHandler);
                            this.items.add(item);
                         }
                        // Consumes the matched right entry; the left index advances with the for
                        // loop.
                        pos2 = pos2 + 1;
                   }
                  else if (flag < 0 || rItem == null)
                  {
                        SyncPair item = new SyncPair(lItem, null);
                        item.direction = item.computeAction(this, messageHandler);
                        this.items.add(item);
                  }
              }
              else
              {
                  // The right side is used up, so every remaining left entry is left-only.
                  FileEntry lItem = (FileEntry)leftSide.get(j);
                  SyncPair item = new SyncPair(lItem, null);
                  item.direction = item.computeAction(this, messageHandler);
                  this.items.add(item);
              }

          }
          // Right entries that sort after the last left entry are right-only.
          if (pos2 < rightSide.size())
          {
              for (int index = pos2; index < rightSide.size(); index++)
              {
                  rItem = (FileEntry)rightSide.get(index);
                  SyncPair item = new SyncPair(null, rItem);
                  item.direction = item.computeAction(this, messageHandler);
                  this.items.add(item);
              }
          }

          SyncListModel model = null;
          // a queued run (job) builds its own rows, also when it was set up in the dialog
          if (listener != null && job == null)
          {
              model = listener.resultList;
              // The dialog's toggles overwrite the four update and delete settings for this run.
              this.updateLeft = listener.leftToggle.isSelected();
              this.updateRight = listener.rightToggle.isSelected();
              this.deleteLeft = listener.equalToggle.isSelected();
              this.deleteRight = listener.unequalToggle.isSelected();
          }
          else
              model = new SyncListModel();

          // The model gets the same root offsets as the comparator, and this job as its settings.
          model.leftStart = leftItem.getPath().length();
          model.rightStart = rightItem.getPath().length();
          model.leftDir = leftItem;
          model.rightDir = rightItem;
          model.setPairs(items);
          model.syncSettings = this;

          // Example: historyCount 3 with INTERVAL_TYPE_HOUR gives a cutoff three hours before now;
          // an unknown unit keeps Calendar.DATE, so it counts days.
          Calendar cal = null;
          if (this.limitHistory)
          {
              cal = new GregorianCalendar();
              cal.setTimeInMillis(System.currentTimeMillis());
              int timeUnit = Calendar.DATE;
              switch (this.historyUnit)
              {
                  case INTERVAL_TYPE_DAY:
                      timeUnit=Calendar.DATE;
                      break;
                  case INTERVAL_TYPE_HOUR:
                      timeUnit=Calendar.HOUR;
                      break;
                  case INTERVAL_TYPE_MIN:
                      timeUnit=Calendar.MINUTE;
              }
              cal.add(timeUnit, -1 * this.historyCount);
          }

          // Each setting is passed negated, with the cutoff in milliseconds, or 0 when history is
          // not limited.
          model.setFilter(!this.updateLeft,!this.updateRight,!this.deleteLeft,!this.deleteRight,
                        cal==null ? 0 : cal.getTimeInMillis(), true);

          // The action counts are read from the model after setFilter; the side totals count the
          // compared entries, not everything listed.
          String summary = "Summary for sync between " + leftItem.getDisplayPath() +
                  " and " + rightItem.getDisplayPath() + ":\n" +
                  "Num of original file(s) on left side: " + leftSide.size() +"\n" +
                  "Num of original file(s) on right side: " + rightSide.size() + "\n" +
                  "Sync actions: <=: " + model.countLeftOnly +", =>: " + model.countRightOnly + ", Delete: " + model.countDeleted
                  + ", !=: " + model.countDifferent + ", ==: " + model.countEqual;
          // The summary goes to the left scan's message handler, else to a source panel from
          // AppResources, else to the log and standard output.
          if (leftScan.callback != null)
              leftScan.callback.notifyDebug(summary);
          else if (AppResources.getInstance().createSourcePanel(null) != null)
              AppResources.getInstance().createSourcePanel(null).notifyDebug(summary);
          else
          {
              logger.info(summary);
              System.out.println(summary);
          }

          this.finished = true;
          // A queued job that is not canceled is replaced in the file panel by the rows the model
          // builds; a dialog run without a job refreshes and shows the model; with neither a
          // listener nor a job, the model is only built.
          if (this.listener == null || job != null)
          {
              if (job != null && !this.canceled)
              {
                  TransferJob[] jobs = null;
                  // From here on onItem throws for this job, so a retry wait in computeChecksum or
                  // getFileDate returns null instead of waiting.
                  this.setCanceled(true);
                  jobs = model.buildRows(this);
                  AppResources.getInstance().filePanel.replaceItem(job, jobs);
                  AppResources.getInstance().filePanel.labels.add(model.describe(true));
              }
          }
          else
          {
              this.setCanceled(true);
              model.refresh();
              listener.showResult(model);

          }

      }
  }

    /**
     * Compares a left entry (o1) with a right entry (o2) by root-relative path. The left root's
     * offset is always applied to o1, so the argument order matters. Nulls sort last, as in
     * itemComparator.
     */
    final class FileNameComparator implements Comparator
    {
        private int leftOffset;
        private int rightOffset;

        public FileNameComparator(int leftPos, int rightPos)
        {
            this.leftOffset = 0;
            this.rightOffset = 0;
            this.leftOffset = leftPos;
            this.rightOffset = rightPos;
        }

        @Override
        public final int compare(Object o1, Object o2)
        {
            if (o1 == null)
            {
                    if (o2 == null)
                            return 0;
                    return 1;
            }
            else if (o2 == null)
                    return -1;

            FileEntry item1 = (FileEntry)o1;
            FileEntry item2 = (FileEntry)o2;

            String path1 = item1.getPath();
            String path2 = item2.getPath();
            // An offset of 0 keeps the full path.
            if(this.leftOffset > 0)
              path1 = path1.substring(this.leftOffset);
            if(this.rightOffset > 0)
              path2 = path2.substring(this.rightOffset);


            String key1 = ArgValues.replace(path1, item1.getSeparator(),uniqueSep);
            String key2 = ArgValues.replace(path2, item2.getSeparator(), uniqueSep);

            // true: convert the left key, false: convert the right key
            boolean original = true;

            // Left to right: with a remote left and a local right, the right key is converted when
            // leftHasFlag is set, otherwise the left key; in all other layouts the left key.
            if (SyncJob.this.mirrorDirection == SyncJob.LEFT_TO_RIGHT)
            {
              if (SyncJob.this.leftItem.isRemote() && !SyncJob.this.rightItem.isRemote())
                original = !SyncJob.this.leftHasFlag;
              else
                original = true;
            }
            else if (SyncJob.this.mirrorDirection == SyncJob.RIGHT_TO_LEFT)
            {
              // Right to left: with a local left and a remote right, the left key is converted
              // when rightHasFlag is set, otherwise the right key; in all other layouts the right
              // key.
              if (!SyncJob.this.leftItem.isRemote() && SyncJob.this.rightItem.isRemote())
                original = SyncJob.this.rightHasFlag;
              else
                original = false;
            }
            else if (SyncJob.this.leftItem.isRemote())
            {
              if (!SyncJob.this.rightItem.isRemote())
                original = false;
              else if (SyncJob.this.lockFileExcluded && SyncJob.this.leftHasFlag && !SyncJob.this.rightHasFlag)
                original = false;
            }


            // A name on the encrypting side without .aes makes convert throw; the warning is
            // logged and both keys are compared unconverted.
            try
            {
                if (original)
                  key1 = convert(key1, item1, item2, SyncJob.this.leftItem.isRemote(), SyncJob.this.leftHasFlag, SyncJob.this.rightItem.isRemote(), SyncJob.this.rightHasFlag, SyncJob.this.lockFileExcluded, original);
                else
                  key2 = convert(key2, item1, item2, SyncJob.this.leftItem.isRemote(), SyncJob.this.leftHasFlag, SyncJob.this.rightItem.isRemote(), SyncJob.this.rightHasFlag, SyncJob.this.lockFileExcluded, original);
              }
            catch (IllegalArgumentException re)
            {
              SyncJob.logger.warn("SyncFilexComparator file name convert error: " + re.getMessage());
            }

            return collator.compare(key1, key2);
        }
    }

    /**
     * Walks one side's tree and sorts each accepted entry into matchedFiles or unmatchedFiles;
     * finishSync reads only unmatchedFiles. filterSet is the panel used to open remote sessions,
     * and basePath holds the side's separator rather than a directory.
     */
    final class SyncScanner
    {
      private FilePanel filterSet;

      private String basePath;

      /**
       * Message handler for session logs; finishSync also sends the summary here.
       */
      TextPaneLogger callback;

      private FileEntry root;

      private PathMatcher pathMatcher;

      private boolean allMatched;

      private Set seenPaths;
      /**
       * Exact rules without wildcards, upper-cased unless the job is running. As compilePatterns
       * fills them, excludeSet holds those from the include rules and includeSet those from the
       * exclude rules.
       */
      private Set excludeSet;
      private Set includeSet;

      // Rules split by compilePatterns(): wildcard patterns here, exact paths in the sets above.
      private String[] excludeCompiled;
      private String[] includeCompiled;
      /**
       * Set by the first compilePatterns call, so rules must be set before scanning; later changes
       * to includeRules or excludeRules are not picked up.
       */
      private boolean patternsReady;

      protected List<FileEntry> unmatchedFiles;
      /**
       * Entries that matched an exclude rule.
       */
      private List<FileEntry> matchedFiles;
      private List<FileEntry> dirs;
      private FilterSets[] filters = null;

      private String[] includeRules;
      private String[] excludeRules;

      /**
       * The fields get defaults first and then the arguments; the PathMatcher gets the separator,
       * and reset creates empty result lists.
       */
      public SyncScanner(FilePanel filterSet, String basePath, TextPaneLogger callback)
      {
        this.filterSet = null;
        this.basePath = null;
        this.callback = null;
        this.root = null;
        this.pathMatcher = null;
        this.allMatched = true;
        new HashMap();
        this.seenPaths = new HashSet();
        this.excludeSet = new HashSet();
        this.includeSet = new HashSet();
        this.patternsReady = false;
        this.filters = null;
        this.filterSet = filterSet;
        this.basePath = basePath;
        this.callback = callback;
        PathMatcher matcher = new PathMatcher();
        matcher.separator = basePath;
        this.pathMatcher = matcher;
        reset();
      }

      /**
       * Each rule is normalized to the scanner's separator; an absent or empty list becomes the
       * single rule "**", which matches every path.
       */
      public final synchronized void setIncludeRules(String[] patterns)
      {
        if (patterns == null || patterns.length == 0)
        {
          // no include mask: everything is included
          patterns = new String[] { "**" };
        }

        this.includeRules = new String[patterns.length];
        for (int i = 0; i < patterns.length; i++)
        {
          this.includeRules[i] = normalizePath(patterns[i]);
        }
      }

      /**
       * Unlike include rules, a null list stays null and an empty list stays empty, and in either
       * case nothing is excluded.
       */
      public final synchronized void setExcludeRules(String[] rules)
      {
        if(rules == null)
        {
          this.excludeRules = null;
          return;
        }
        this.excludeRules = new String[rules.length];
        for (int i = 0; i < rules.length; i++)
        {
          this.excludeRules[i] = normalizePath(rules[i]);
        }
      }

      private String normalizePath(String path)
      {
        String p = path.replace('/', this.basePath.charAt(0));
        p = p.replace('\\', this.basePath.charAt(0));
        // a rule ending in the separator also covers everything below that directory
        if(p.endsWith(this.basePath))
          p += "**";
        return p;
      }

      // Matches a path against a pattern segment by segment; "**" spans any number of segments.
      private boolean matchPath(String pattern, String path, boolean caseSensitive)
      {
        // Works inward from both ends. Fixed segments before the first "**" and after the last
        // "**" must match one to one, then each run of fixed segments between two "**" must occur,
        // in order, in what remains of the path.
        String[] patternParts = pathMatcher.tokenizePath(pattern);
        String[] pathParts = pathMatcher.tokenizePath(path);
        int patStart = 0;
        int patEnd = patternParts.length - 1;
        int pathStart = 0;
        int pathEnd = pathParts.length - 1;

        // match the segments before the first "**"
        while (patStart <= patEnd && pathStart <= pathEnd)
        {
          String part = patternParts[patStart];
          if (part.equals("**"))
            break;
          if (!PathMatcher.match(part, pathParts[pathStart], caseSensitive))
            return false;
          patStart++;
          pathStart++;
        }
        if (pathStart > pathEnd)
        {
          for (int i = patStart; i <= patEnd; i++)
          {
            if (!patternParts[i].equals("**"))
              return false;
          }
          return true;
        }
        // Pattern used up with path left over means no match, as with "a" against "a/b".
        if (patStart > patEnd)
          return false;

        // match the segments after the last "**"
        while (patStart <= patEnd && pathStart <= pathEnd)
        {
          String part = patternParts[patEnd];
          if (part.equals("**"))
            break;
          if (!PathMatcher.match(part, pathParts[pathEnd], caseSensitive))
            return false;
          patEnd--;
          pathEnd--;
        }
        if (pathStart > pathEnd)
        {
          for (int i = patStart; i <= patEnd; i++)
          {
            if (!patternParts[i].equals("**"))
              return false;
          }
          return true;
        }

        // match the parts between "**" entries
        while (patStart != patEnd && pathStart <= pathEnd)
        {
          int nextWildcard = -1;
          for (int i = patStart + 1; i <= patEnd; i++)
          {
            if (patternParts[i].equals("**"))
            {
              nextWildcard = i;
              break;
            }
          }
          // Two consecutive "**" act as one.
          if (nextWildcard == patStart + 1)
          {
            patStart++;
            continue;
          }
          int patLength = nextWildcard - patStart - 1;
          int pathLength = pathEnd - pathStart + 1;
          int foundAt = -1;
          // Slides the fixed run over the remaining path and takes the leftmost position where
          // every segment matches.
          search:
          for (int i = 0; i <= pathLength - patLength; i++)
          {
            for (int j = 0; j < patLength; j++)
            {
              if (!PathMatcher.match(patternParts[patStart + j + 1], pathParts[pathStart + i + j], caseSensitive))
                continue search;
            }
            foundAt = pathStart + i;
            break;
          }
          if (foundAt == -1)
            return false;
          patStart = nextWildcard;
          pathStart = foundAt + patLength;
        }

        for (int i = patStart; i <= patEnd; i++)
        {
          if (!patternParts[i].equals("**"))
            return false;
        }
        return true;
      }

      /**
       * Gives the scanner fresh, empty result lists and clears seenPaths; the constructor calls
       * it.
       */
      private synchronized void reset()
      {
        this.unmatchedFiles = new Vector();
        new Vector();
        this.matchedFiles = new Vector();
        this.dirs = new Vector();
        new Vector();
        new Vector();
        new Vector();
        new Vector();
        this.allMatched = false;
        this.seenPaths.clear();

      }

      /**
       * Split include/exclude rules into:
       *   - Exact paths (no '*' or '?') stored in excludeSet / includeSet for HashSet lookup.
       *   - Wildcard patterns (contain '*' or '?') stored in *Compiled arrays for segment-by-segment matching.
       * If a rule list has no exact path, its array keeps all rules.
       */
      private synchronized void compilePatterns()
      {
          if (patternsReady) return;
          excludeCompiled = buildPatterns(excludeSet, this.includeRules);
          includeCompiled = buildPatterns(includeSet, this.excludeRules);
          patternsReady = true;
      }

      /**
       * Returns the wildcard rules and adds the others to set; when no rule went into the set, the
       * input array itself is returned, and null gives an empty array. For example {"*.tmp",
       * "cache"} puts "cache" (or "CACHE" when not running) in the set and returns {"*.tmp"}.
       */
      private String[] buildPatterns(Set set, String[] patterns)
      {
          if (patterns == null)
              return new String[0];
          ArrayList list = new ArrayList(patterns.length);
          for (int i=0; i<patterns.length; i++)
          {
              boolean isPattern = (patterns[i].indexOf('*') != -1 || patterns[i].indexOf('?') != -1);
              if (!isPattern)
              {
                  set.add(SyncJob.this.isRunning() ? patterns[i] : patterns[i].toUpperCase());
              } else
              {
                  list.add(patterns[i]);
              }
          }
          if (set.size() == 0)
              return patterns;
          return (String[])list.toArray(new String[list.size()]);
      }

      /**
       * True when the path equals an exact include rule, compared in upper case when the job is
       * not running, or matches a wildcard include rule; with the default "**" rule every path is
       * included.
       */
      private boolean isIncluded( String path)
      {
        compilePatterns();

        // Check exact match via HashSet
        String key = SyncJob.this.isRunning() ? path : path.toUpperCase();
        if (excludeSet.contains(key))
            return true;
        // Check wildcard patterns
        for (int i = 0; i < excludeCompiled.length; i++) {
            if (matchPath(excludeCompiled[i], path, SyncJob.this.isRunning()))
                return true;
        }
        return false;
      }

      /**
       * Lists dir, remotely through a session with retries or locally through listFiles, and
       * classifies each accepted entry under path plus name; subdirectories are descended only
       * when includeSubdirs is set and isRestore is false.
       */
      protected final void scanDirectory(FileEntry dir, String path, boolean isRestore) throws ScanException {
        // A TransferException, which onItem throws once the job is canceled, ends this directory's
        // scan without an error; canceled stays set, so finishSync skips the comparison.
        try {
          if (dir == null)
          {
              throw new ScanException("dir must not be null.");
          }
          FileEntry[] list = null;
          if (dir.isRemote())
          {
              FtpFile newDir = (FtpFile)dir;
              int count = 0;
              Site site = (Site)newDir.getSite();
              String err = "";
              // At most getMaxUploads attempts. err is cleared at the start of each attempt and
              // set again only on failure, so a good listing ends the loop; when no attempt is
              // allowed, the list stays null and the scan fails below.
              while (err != null && count++ < site.getMaxUploads())
              {
                  err = null;
                  SyncJob.this.onItem(dir);
                  RemoteSession client = null;
                  if ((client = RemoteSession.open(newDir, filterSet)) != null)
                  {
                      if (callback != null)
                      {
                          CompositeListener logs = new CompositeListener();
                          logs.listeners.add(callback);
                          // The session's log also goes to a source panel when the panel can
                          // disconnect.
                          if (this.filterSet != null && this.filterSet.canDisconnect())
                              logs.listeners.add(AppResources.getInstance().createSourcePanel(this.filterSet));
                          client.setListener(logs);
                      }
                      try
                      {
                          // A cancel here detaches the logs and closes the session before passing
                          // the exception on.
                          SyncJob.this.onItem(dir);
                      }
                      catch (TransferException e)
                      {
                          if (callback != null)
                          {
                              client.setListener(null);
                          }
                          client.setView(null);
                          client.close();
                          throw e;
                      }
                      // A failed listing releases the session with false and drops the reference,
                      // so the cleanup below skips it.
                      if ((list = client.listDirectory(newDir, false)) == null)
                      {
                          SyncJob.logger.error("Failed to retrieve the directory content: " + newDir.getDisplayPath());
                          client.close();
                          RemoteSession.release(client, false);
                          client = null;
                      }
                      if (client != null)
                      {
                          if (callback != null)
                          {
                              client.setListener(null);
                          }
                          client.setView(null);
                          client.close();
                      }
                  }
                  // continue re-tests the loop condition, which ends the loop now that err is
                  // null.
                  if (list != null) continue;
                  // no session (the site's sessions are in use) or no listing: wait and try again
                  err = "Cannot list " + newDir.getDisplayPath();
                  try
                  {
                      // Waits getMaxDownloads seconds in one-second steps, checking for cancel
                      // each second; with 3 attempts and 5, that is at most three tries with a
                      // 5-second wait after each failure. An interrupt ends the rest of this wait.
                      for (int i = 0; i < site.getMaxDownloads(); i++)
                      {
                          SyncJob.this.onItem(dir);
                          synchronized (this)
                          {
                              this.wait(1000);
                          }
                      }
                  }
                  catch (InterruptedException e)
                  {
                  }
              }
          }
          else
          {
            if (!dir.isDirectory())
            {
                throw new ScanException(dir + " is not a directory!");
            }
            list = dir.listFiles();
          }
          // Covers a remote scan whose attempts all failed and a local listFiles that returned
          // null.
          if (list == null)
          {
              throw new ScanException("IO error scanning directory '" + dir.getPath() + "'");
          }
          // Links are left out unless fullSyncLog is set.
          if (!SyncJob.this.fullSyncLog)
          {
            Vector newList = new Vector();
            for (int i = 0; i < list.length; i++)
            {
              FileEntry entry = list[i];
              if (!entry.isLink())
                newList.addElement(list[i]);
            }
            list = new FileEntry[newList.size()];
            newList.toArray(list);
          }
          FileEntry f;
          for (int i = 0; i < list.length; i++)
          {
              String filePath = path + list[i].getName();
              f = list[i];
              if (f.isDirectory())
              {
                // Cancel checkpoint for each directory; files are classified without one.
                SyncJob.this.onItem(f);
                String dirPath = filePath + '/';  // append '/' to get the dir/**/* in filters
                // A directory becomes a sync entry itself only when subdirectories are included
                // and its path with '/' passes the include rules; whether it is descended does not
                // depend on the rules.
                if (SyncJob.this.includeSubdirs && isIncluded(dirPath))
                    this.classifyFile(dirPath, f);
                if (!isRestore && SyncJob.this.includeSubdirs)
                    scanDirectory(f, filePath + this.basePath, isRestore);
              }
              else if (isIncluded(filePath))
                classifyFile(filePath, f);
          }

        }
        catch (TransferException ex)
        {
        }
      }

      /**
       * Entries matching an exclude rule go to matchedFiles and all others to unmatchedFiles, the
       * list that is compared.
       */
      private void classifyFile(String filePath, FileEntry f)
      {
          List uniqueQueue = this.unmatchedFiles;
          List filesList = this.matchedFiles;
          boolean bok = false, match=false;
          {
              compilePatterns();
              // Exact rules are checked first, with the same letter-case rule as isIncluded;
              // wildcard rules are tried only when none matched.
              if (SyncJob.this.isRunning() ? includeSet.contains(filePath) : includeSet.contains(filePath.toUpperCase()))
                  bok = true;
              else
              {
                  for (int i = 0; i < includeCompiled.length; i++)
                  {
                      if (matchPath(includeCompiled[i], filePath, SyncJob.this.isRunning()))
                      {
                          bok = true;
                          break;
                      }
                  }
              }
              if (bok)
                {
                  filesList.add(f);

                }
                else
                {
                  match = true;
                  uniqueQueue.add(f);

                }
              this.allMatched = this.allMatched & match;
          }
      }
    }

    /**
     * RangeLimiter given to computeMd5: it reports this job's canceled flag and sets no range, so
     * advance returns false and the resume and range methods do nothing.
     */
    final class CancelMonitor implements RangeLimiter
    {
      @Override
      public final boolean isCancelled()
      {
        return SyncJob.this.canceled;
      }

      @Override
      public final boolean advance(long position)
      {
        return false;
      }

      @Override
      public final void resume() {
      }

      @Override
      public final void setRange(ArchiveInfo info, long length) {
      }

      @Override
      public final void clearRange()  {
      }

      @Override
      public final long remaining(long position, long max)
      {
        // no range limit: the whole file is read
        return max;
      }

    }

    /**
     * Returns a file's MD5 as a hex string, or null when it cannot be had. Local files are hashed
     * from their content, S3 and Google Storage entries return their stored group value, and other
     * remote files ask the server through remoteMd5 with the same retry and wait pattern as
     * scanDirectory.
     */
    public final String computeChecksum(FileEntry localFile, StepListener listener)
    {
      String checksum = null;
      if (localFile.isLocal())
      {
        InputStream inputStream = null;
        try
        {
          inputStream = new BufferedInputStream(localFile.openInputStream());
          checksum = DateFormats.toHex(DateFormats.computeMd5(inputStream,cancelMonitor));
        }
        catch (Exception e)
        {
          // Open, read and hash errors are only logged, and the result stays null.
          logger.error(e);
        }
        finally
        {
          if(inputStream != null)
            try
            {
              inputStream.close();
            }
            catch (IOException e)
            {
            }
        }
      }
      //for remote file
      else
      {
        Site remoteSite = (Site)localFile.getSite();
        FtpFile newDir = (FtpFile)localFile;
        if (remoteSite.isS3() || remoteSite.isGoogleStorage())
        {
          // No request is made; the entry's stored group value is taken as it is.
          checksum = ((FtpFile)localFile).getGroup();
        }
        else
        {
          int count = 0;
          // At most getMaxUploads attempts, stopping at the first non-null checksum.
          while (checksum == null && count++ < remoteSite.getMaxUploads())
          {
            RemoteSession client = null;
            try
            {
              if ((client = RemoteSession.open(newDir, null)) != null)
              {
                if (listener != null)
                  client.setListener(listener);
                checksum = remoteMd5(client, newDir);
              }
            }
            catch (Exception e)
            {
              // A failed session is closed and released with false, and the reference is cleared
              // so finally does not close it a second time.
              if (client != null)
              {
                client.close();
                RemoteSession.release(client, false);
              }
              client = null;
            }
            finally
            {
              if (client != null)
              {
                if (listener != null)
                  client.setListener(null);
                client.setView(null);
                client.close();
              }
            }
            // Waits getMaxDownloads seconds before the next try; a cancel seen by onItem returns
            // null at once.
            if (checksum == null)
            {
              try
              {
                for (int i = 0; i < remoteSite.getMaxDownloads(); i++)
                {
                  this.onItem(localFile);
                  synchronized (this)
                  {
                    this.wait(1000);
                  }
                }
              }
              catch (InterruptedException e)
              {

              }
              catch (TransferException e)
              {
                return null;
              }
            }
          }
        }
      }
      return checksum;
    }

    /**
     * Asks the server for the MD5 of a remote file: XMD5 on FTP sites,
     * md5sum through the shell on SFTP sites.
     *
     * @return the checksum in hex, or null when the reply holds none
     * @throws ServiceException when the site's protocol cannot tell
     */
    private static String remoteMd5(RemoteSession client, FtpFile file) throws IOException, ServiceException
    {
      int protocol = client.site.protocolType;
      // For SFTP, the path is wrapped in single quotes, with each inner quote written as '\'' so
      // the shell sees one word, and "--" keeps md5sum from reading a leading '-' as an option;
      // /a/it's.txt becomes '/a/it'\''s.txt'.
      String reply;
      // The whole numeric range from PROTOCOL_STANDARD to PROTOCOL_TLS_EXPLICIT uses the XMD5
      // command.
      if (protocol >= Site.PROTOCOL_STANDARD && protocol <= Site.PROTOCOL_TLS_EXPLICIT)
        reply = client.execute("XMD5 " + file.getPath());
      else if (protocol == Site.PROTOCOL_SFTP_SSH)
        reply = client.execute("md5sum -- '" + file.getPath().replace("'", "'\\''") + "'");
      else
        throw new ServiceException("Checksums are not available on this site.");
      if (reply == null)
        return null;
      // Takes the first whitespace-separated word of exactly 32 hex digits, lower-cased, so
      // "0123456789abcdef0123456789ABCDEF  /a/x" gives the all-lower-case form; a reply without
      // such a word yields null.
      StringTokenizer tok = new StringTokenizer(reply);
      while (tok.hasMoreTokens())
      {
        String word = tok.nextToken();
        if (word.length() == 32 && word.matches("[0-9a-fA-F]+"))
          return word.toLowerCase();
      }
      return null;
    }

    /**
     * Local entries and remote entries on sites other than S3 and Google Storage return their own
     * getLastModified. S3 and Google Storage entries fetch metadata by display path with the same
     * retry and wait pattern as computeChecksum, and a cancel during a wait returns null.
     */
    public final Date getFileDate(FileEntry remoteFile, StepListener listener)
    {
      Date modData = null;
      if (remoteFile.isLocal())
      {
        modData = remoteFile.getLastModified();
      }
      else
      {
        Site remoteSite = (Site)remoteFile.getSite();
        if (remoteSite.isS3() || remoteSite.isGoogleStorage())
        {
          FtpFile newDir = (FtpFile)remoteFile;
          int count = 0;
          while (modData == null && count++ < remoteSite.getMaxUploads())
          {
            RemoteSession client = null;
            try
            {
              if ((client = RemoteSession.open(newDir, null)) != null)
              {
                if (listener != null)
                  client.setListener(listener);

                // The date comes from the object's metadata, read through
                // TransferUtils.getLastModified.
                StorageMetadata metaData = client.getMetadata(newDir.getDisplayPath());
                modData = TransferUtils.getLastModified(metaData);

              }
            }
            catch (Exception e)
            {
              if (client != null)
              {
                client.close();
                RemoteSession.release(client, false);
              }
              client = null;
            }
            finally
            {
              if (client != null)
              {
                if (listener != null)
                  client.setListener(null);
                client.setView(null);
                client.close();
              }
            }
            if (modData == null)
            {
              try
              {
                for (int i = 0; i < remoteSite.getMaxDownloads(); i++)
                {
                  this.onItem(remoteFile);
                  synchronized (this)
                  {
                    this.wait(1000);
                  }
                }
              }
              catch (InterruptedException e)
              {

              }
              catch (TransferException e)
              {
                return null;
              }
            }
          }
        }
        else
          modData = remoteFile.getLastModified();
      }
      return modData;
    }
}
