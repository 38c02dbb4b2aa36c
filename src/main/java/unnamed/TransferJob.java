/*
 * Represents one queued transfer or file operation. It holds the source and target entries, a
 * status, progress counters and a few rarely used extras, and it works out its direction from the
 * extension type or from which ends are remote. createJob splits a comma-separated key=value
 * option string into a map, uses createJobOfType to pick a subclass, and then applyOptions copies
 * the map into fields; getOptionsString writes those fields back in the same format. getSource and
 * getTarget swap in the temp file when isSourceReady holds. getTotalSize and getProgress feed
 * progress display, getLogLine and getCsvHeader build CSV rows through one shared writer, and
 * tryLock and unlock keep two threads from taking the same job.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jets3t.service.multi.DownloadPackage;

/**
 * Several methods cast this to a subclass according to type (GlacierRetrievalTask,
 * MultiUploadPartItem, CommandOption), so a job's type and its runtime class must match as
 * createJobOfType pairs them; setting type by hand to one of those values on a plain instance
 * makes those casts throw.
 */
public class TransferJob {

	static Log log = LogFactory.getLog(TransferJob.class);

  public static final String INNER_DELIM = ";";
  //status
  public static final short STATUS_TRANSFERING = 1;
  public static final short STATUS_QUEUING = 2;
  public static final short STATUS_FAIL = 4;
  public static final short STATUS_SUCCESS = 6;

  /**
   * Results of getJobDirection. Several extension types map straight to one of these, and the rest
   * depend on which ends are remote; DIRECTION_ERROR is returned when an end is null or when a
   * remote source goes to an archive target.
   */
  public static final short DIRECTION_DOWNLOAD = 0;
  public static final short DIRECTION_UPLOAD = 1;
  public static final short DIRECTION_LOCAL = 2;
  public static final short DIRECTION_FXP = 3;
  public static final short DIRECTION_SYNC = 4;
  public static final short DIRECTION_DELETE = 5;
  public static final short DIRECTION_CHMOD = 6;
  public static final short DIRECTION_METADATA = 8;
  public static final short DIRECTION_SEND_COMMAND = 9;
  public static final short DIRECTION_COMPUTE_CHECKSUM = 10;
  public static final short DIRECTION_MAKE_DIR = 11;
  public static final short DIRECTION_MFMT = 12;
  public static final short DIRECTION_ERROR = -1;

  /**
   * Short keys of the comma-separated option string. In this class applyOptions reads ov, et, ln,
   * tf, tid, omd, tmv, the schedule group and ri, and createJob reads to and et to choose the
   * class to build.
   */
  public static final String OPTION_OVERWRITE = "ov";
  public static final String OPTION_CAT = "cat";
  public static final String OPTION_LINK_NAME = "ln";
  public static final String OPTION_TEMP_FILE = "tf";
  public static final String OPTION_EXTENSION_TYPE = "et";

  public static final String OPTION_ORIGIN_FILE_MD5 = "omd";
  public static final String OPTION_TO_MOVE = "tmv";

  /**
   * si, st, sre and sit are read only when se parses as true; otherwise applyOptions ignores the
   * whole group.
   */
  public static final String OPTION_SCHEDULE_ENABLE = "se";
  public static final String OPTION_SCHEDULE_TIME = "st";
  public static final String OPTION_SCHEDULE_INTERVAL = "si";
  public static final String OPTION_SCHEDULE_REPEAT_ENABLE = "sre";
  public static final String OPTION_SCHEDULE_INTERVAL_TYPE = "sit";

  public static final String OPTION_INCLUDE_SUB_DIR = "isd";
  public static final String OPTION_FOLLOW_SYM_LINKS = "fsl";
  public static final String OPTION_IS_CASE_SENSITIVE = "ics";
  public static final String OPTION_ASYMMETRIC_MIRROR = "am";
  public static final String OPTION_MIRROR_DIR = "md";
  public static final String OPTION_DELETE_UNNECESSARY = "du";
  public static final String OPTION_COMPARE_CONTENT = "cc";
  public static final String OPTION_IGNORE_DATE = "id";
  public static final String OPTION_OVERWRITE_WHEN_MIRROR = "owm";

  public static final String OPTION_INCLUDE_MASK = "im";
  public static final String OPTION_EXCLUDE_MASK = "em";
  public static final String OPTION_IS_FILTER_LAST_MODIFIED = "ifl";
  public static final String OPTION_LAST_MODIFIED_INTERVAL_COUNT = "lic";
  public static final String OPTION_LAST_MODIFIED_INTERVAL_TYPE = "lit";

  public static final String OPTION_SYNC_LOCAL_FXP = "lfxp";
  
  public static final String OPTION_CHMOD_PERMISSION = "chp";
  public static final String OPTION_S3_PERMISSION = "s3p";
  public static final String OPTION_GS_PERMISSION = "gsp";
  public static final String OPTION_JCLOUD_PERMISSION = "jcp";
  public static final String OPTION_PERMISSION_OWNERID = "poi";
  public static final String OPTION_PERMISSION_OWNERDISP = "pod";
  public static final String OPTION_PERMISSION_INHERITANCE = "pi";
  public static final String OPTION_RECURSIVE = "rec";
  public static final String OPTION_COMMAND = "cmd";
  public static final String OPTION_MFMT = "mfmt";

  public static final String OPTION_MULTI_UPLOAD_PART_INDEX = "mupi";
  public static final String OPTION_MULTI_UPLOAD_PART_SIZE = "mups";
  public static final String OPTION_MULTI_UPLOAD_FILE_LENGTH = "mul";
  public static final String OPTION_MULTI_UPLOAD_STEP = "mus";
  public static final String OPTION_MULTI_UPLOAD_ID = "mui";
  public static final String OPTION_MULTI_UPLOAD_CHECKSUM = "muc";

  public static final String OPTION_METADATA_KEY = "mk";
  public static final String OPTION_METADATA_VALUE = "mv";
  public static final String OPTION_METADATA_REMOVE_KEY = "mrk";
  public static final String OPTION_METADATA_REMOVE_VALUE = "mrv";

  public static final String OPTION_GLACIER_JOB_ID = "gjid";
  public static final String OPTION_GLACIER_JOB_STATUS_CODE = "gjsc";
  public static final String OPTION_GLACIER_JOB_CREATION_DATE = "gjcd";
  public static final String OPTION_GLACIER_INVENTORY_RETRIEVAL = "gir";
  public static final String OPTION_GLACIER_LAST_CHECK_DATE = "glcd";
  public static final String OPTION_GLACIER_RETRIEVAL_TIER = "grt";

  public static final String OPTION_MULTI_DOWNLOAD_PART_SIZE = "mdps";
  public static final String OPTION_MULTI_DOWNLOAD_FILE_LENGTH = "mdl";

  public static final String OPTION_RANGE_INFO = "ri";
  
  public static final String OPTION_TASK_ID = "tid";
  public static final String OPTION_TASK_OPERATION = "to";
  public static final String OPTION_TASK_TOTAL_ITEM_NUMBER = "ttn";
  public static final String OPTION_TASK_TOTAL_CHILD_ITEM_NUMBER = "tcn";
  public static final String OPTION_TASK_STRONG_DEPENDENCY = "tsd";
  public static final String OPTION_TASK_OPERATION_DEPENDENCY = "tod";

  /**
   * Values kept in the type field. createJobOfType picks the subclass from them, and
   * getJobDirection maps some straight to a direction. getOptionsString writes et only when type
   * is above zero, so EXTENSION_TYPE_UNKNOWN is never written out.
   */
  public static final short EXTENSION_TYPE_UNKNOWN = 0;
  public static final short EXTENSION_SYNC = 1;
  public static final short EXTENSION_TYPE_DELETE = 2;
  public static final short EXTENSION_TYPE_VIEW = 3;
  public static final short EXTENSION_TYPE_EDIT = 4;
  public static final short EXTENSION_SITES_BACKUP = 5;
  public static final short EXTENSION_TYPE_DIFF = 6;
  public static final short EXTENSION_TYPE_CHMOD = 7;
  public static final short EXTENSION_TYPE_MOVE_TO = 8;
  public static final short EXTENSION_METADATA = 9;
  public static final short EXTENSION_SEND_COMMAND = 10;
  public static final short EXTENSION_MFMT = 11;
  public static final short EXTENSION_MULTI_UPLOAD_CHILD = 12;
  public static final short EXTENSION_MULTI_UPLOAD_PARENT = 13;
  public static final short EXTENSION_GLACIER_DOWNLOAD = 14;
  public static final short EXTENSION_COMPUTE_CHECKSUM = 15;
  public static final short EXTENSION_LOCAL_FXP = 16;
  public static final short EXTENSION_MULTI_DOWNLOAD_PARENT = 17;
  public static final short EXTENSION_TYPE_MKDIR = 18;

  /**
   * Values of a Glacier task's statusCode, which getDescription names; createJobOfType turns
   * POOLING back into NOT_STARTED when it builds such a task.
   */
  public static final short GLACIER_STATUS_UNKNOWN = 0;
  public static final short GLACIER_STATUS_NOT_STARTED = 1;
  public static final short GLACIER_STATUS_INPROGRESS = 2;
  public static final short GLACIER_STATUS_SUCCEEDED = 3;
  public static final short GLACIER_STATUS_FAILED = 4;
  public static final short GLACIER_STATUS_POOLING = 5;

  /**
   * Indexes into the array of LOG_COL_MAX cells that getCsvHeader and getLogLine fill, so
   * LOG_COL_MAX must stay one above the highest column index.
   */
  public static final short LOG_COL_DIRECTION = 0;
  public static final short LOG_COL_TIMESTAMP = 1;
  public static final short LOG_COL_SRC_SITE = 2;
  public static final short LOG_COL_SRC_PATH = 3;
  public static final short LOG_COL_TGT_SITE = 4;
  public static final short LOG_COL_TGT_PATH = 5;
  public static final short LOG_COL_LENGTH = 6;
  public static final short LOG_COL_METADATA = 7;
  public static final short LOG_COL_MAX = 8;

  public static final String LOG_COL_HEADER_DIRECTION = "Direction";
  public static final String LOG_COL_HEADER_TIMESTAMP = "Timestamp";
  public static final String LOG_COL_HEADER_SRC_SITE = "Source Site";
  public static final String LOG_COL_HEADER_SRC_PATH = "Source Path";
  public static final String LOG_COL_HEADER_TGT_SITE = "Target Site";
  public static final String LOG_COL_HEADER_TGT_PATH = "Target Path";
  public static final String LOG_COL_HEADER_LENGTH = "File Length";
  public static final String LOG_COL_HEADER_METADATA = "Metadata";

  /**
   * First characters of the direction column in getLogLine. Each is followed by the protocol code
   * of the involved site, or by LOG_SITE_UNKNOWN when that end has no Site.
   */
  public static final String LOG_DIRECTION_UPLOAD = "^";
  public static final String LOG_DIRECTION_DOWNLOAD = "v";
  public static final String LOG_DIRECTION_DELETE = "d";
  public static final String LOG_DIRECTION_MKDIR = "m";
  public static final String LOG_DIRECTION_FXP = "x";
  public static final String LOG_DIRECTION_MOVE_TO = "r";
  public static final String LOG_DIRECTION_LOCAL_TRANSFER = "l";
  public static final String LOG_DIRECTION_SYNC = "s";

  public static final String LOG_SITE_UNKNOWN = "?";

  /**
   * createCipher attaches an AES cipher only to local paths ending in .aes in any letter case;
   * createTempFile uses the .tmp suffix.
   */
  public static final String LOCAL_ENCRYPTION_FILENAME_EXTENSION = ".aes";
  public static final String LOCAL_TMP_FILENAME_EXTENSION = ".tmp";

  /**
   * One writer is shared by every job and by the static getCsvHeader.
   */
  public static CsvWriter csvLineBuilder = new CsvWriter();
  public FileEntry source = null;
  public FileEntry target = null;
  /**
   * New jobs start as queued; createJob overwrites this with the status it is given.
   */
  public short status = STATUS_QUEUING;
  /**
   * Counts calls to updateProgress and is compared with the involved site's getMaxUploads to
   * decide when the job is marked failed.
   */
  int attempts = 0;

  /**
   * The cast gives -32768, which getThreadName treats as neither a pool index nor -1 or -2, so
   * until a thread is assigned the name is the unknown-thread text.
   */
  short threadIndex = (short) 0x8000;

  /**
   * updateTransferred keeps transferredBytes equal to baseOffset plus the last reported count, and
   * keeps lastReportedBytes so it can add only the newest step to activeTime.
   */
  long baseOffset = 0;
  long transferredBytes = 0;
  long lastReportedBytes = 0;
  /**
   * getProgress returns this ratio unchanged only for jobs with no source that are not multipart
   * upload parts.
   */
  double progressRatio = 0;
  long elapsedMillis = 0;
  long startTime = 0;
  public String errorMessage = "";
  String remotePath = "";
  String remoteName = "";
  String targetPath = "";
  String sourceName = "";
  String targetName = "";
  int index = -1;
  private long activeTime = 0;
  public short overwriteMode = 0;

  /**
   * Holds the temp file (credentials), move flag (done), schedule (session), byte range (info) and
   * origin MD5 (path). ensureJobInfo creates it only when a non-null or true value is stored,
   * except that setRange always creates it, and each getter returns null or false while it is
   * absent.
   */
  private TransferEntry jobInfo = null;
  /**
   * The value is 0, the same as EXTENSION_TYPE_UNKNOWN, so getJobDirection decides by the two ends
   * until a type is set.
   */
  public short type = DIRECTION_DOWNLOAD;
  public ContentView sourceSink = null;
  public ContentView targetSink = null;
  /**
   * A null value means the job belongs to no group task; findTask, isQueueFree and the multipart
   * branches look the group up by this id in the queue's index.
   */
  Integer taskId = null;
  /**
   * Read and written only inside the synchronized tryLock and unlock.
   */
  boolean locked = false;
  boolean paused = false;
  /** Put before the other items of its enqueue (QueueModel.appendItems). */
  boolean highPriority = false;

  public final void setHighPriority(boolean highPriority) {
    this.highPriority = highPriority;
  }


  /**
   * Passing null clears a stored temp file but never creates the holder object just to store null.
   */
  public final void setTempFile(FileEntry tempFile) {
    if (tempFile == null) {
      if (jobInfo != null) {
        jobInfo.credentials = null;
      }
    }
    else {
      ensureJobInfo().credentials = tempFile;
    }
  }

  public final FileEntry getTempFile() {
    if (jobInfo == null) {
      return null;
    }
    return jobInfo.credentials;
  }

  /**
   * Initialize temp file according to source file.
   */
  public final FileEntry createTempFile() {
    // The folder set in the global options comes first; computeTempFolder is the fallback when
    // none is set.
    FileEntry tempFileEntry = null;
    String ext = LOCAL_TMP_FILENAME_EXTENSION;
    try {
      String parentFolder = GlobalOptions.getInstance().getTempFileFolder();
      if (parentFolder == null) {
       GlobalOptions.getInstance();
       parentFolder = GlobalOptions.computeTempFolder();
      }
      // Creates a new, uniquely named empty file with the .tmp suffix in that folder.
      File file = File.createTempFile("dalrinex", ext, new File(parentFolder));
      tempFileEntry = FileEntry.fromFile(file);
    }
    catch (Exception e) {
    	// The fallback is the source's display path plus .tmp, for example /docs/a.txt becomes
    	// /docs/a.txt.tmp.
    	log.error("Failed to create file in tmp folder, try to use the same folder. " + e.getMessage());
    	tempFileEntry = FileEntry.fromPath(source.getDisplayPath() + ext);
    	boolean success = false;
			try {
				success = tempFileEntry.createNewFile();
			} catch (IOException e1) {
				log.error(e1);
				AppResources.getInstance().createSourcePanel((ContentView) null).notifyDebug("Failed to create temp file: " + e1.getMessage() + 
						"; Please go Tools -> Global Options -> General -> Temp File Folder to choose a proper folder to put DalriNex's temp files.");
			}
    	// If createNewFile reports false or throws, the method returns null and no temp file is
    	// stored.
    	if (!success) {
    		tempFileEntry = null;
    	}
    }
    // A failed attempt leaves any earlier temp file in place, because null is never passed on to
    // setTempFile here.
    if (tempFileEntry != null) {
      setTempFile(tempFileEntry);
    }
    return tempFileEntry;
  }

  public final boolean isSourceReady() {
    // Upload checks the target site and download checks the source site. Either counts as ready
    // when that site auto-saves keys or uses object storage and preserves timestamps; every other
    // direction is not ready.
    short direction = getJobDirection();
  	if (direction == DIRECTION_UPLOAD) {
  		Site targetSite = (Site) target.getSite();
      if (targetSite != null && (targetSite.isAutoSaveKeys() || 
      		      												(targetSite.usesObjectStorage() && targetSite.isPreserveTimestamps()))) {
        return true;
      }
  	}
  	else if (direction == DIRECTION_DOWNLOAD) {
  		// A ranged download never goes through the temp file.
  		if (getRange() != null) {
  			return false;
  		}
  		
  		Site sourceSite = (Site) source.getSite();
      if (sourceSite != null) {
        // A Glacier retrieval whose ready flag is set reports not ready, whatever its site
        // settings.
        if (this instanceof GlacierRetrievalTask && ((GlacierRetrievalTask) this).ready) { 
          return false;
        }
        else if (sourceSite.isAutoSaveKeys() || 
        				 (sourceSite.usesObjectStorage() && sourceSite.isPreserveTimestamps())) {
          return true;
        }
      }
  	}
    return false;
  }

  /**
   * Prepare the cipher defined in source.
   * @return DownloadPackage
   */
  public static DownloadPackage createCipher(Site site, String localPath) {
    // For a .aes path the cipher uses the site's passphrase with the default algorithm and
    // version; any failure is logged and rethrown as IllegalStateException. Other paths get a
    // package with no cipher, and site is not used for them.
    if (localPath.toLowerCase().endsWith(LOCAL_ENCRYPTION_FILENAME_EXTENSION)) {
      try {
        AesCipher cipher = new AesCipher(site.getPassphrase(),
            Site.getDefaultEncryptionAlgorithm(), Site.getDefaultVersion(),
            256);
        return new DownloadPackage(null, new File(localPath), false, cipher);
      }
      catch (Exception ex) {
        log.error(ex, ex);
        throw new IllegalStateException("Cipher could not be created for " + localPath, ex);
      }
    }
    return new DownloadPackage(null, new File(localPath), false, null);
  }

  public final FileEntry getSource() {
    // When ready, the temp file stands in for the source for uploads and downloads alike.
    return isSourceReady() ? getTempFile() : source;
  }

  public final FileEntry getTarget() {
    // For an upload only the source is replaced and the remote target stays; for a ready download
    // the local target is replaced by the temp file.
    return isSourceReady() && getJobDirection() != DIRECTION_UPLOAD ? getTempFile() : target;
  }

	public final GroupTransfer findTask(QueueModel queue) {
	  // Without a task id the queue index is not consulted at all.
	  if (taskId == null) {
			return null;
		}
		GroupTransfer task = queue.index.getTask(taskId);
		return task;
	}

	private TransferEntry ensureJobInfo() {
    if (jobInfo == null) {
    	jobInfo = new TransferEntry();
    }
    return jobInfo;
  }

  public final void setMove(boolean osMove) {
    // Setting false with no holder does nothing, so isMove keeps returning false without
    // allocating.
    if (!osMove) {
      if (jobInfo != null) {
        jobInfo.done = osMove;
      }
    }
    else {
      ensureJobInfo().done = osMove;
    }
  }

  public final boolean isMove() {
    if (jobInfo == null) {
      return false;
    }
    return jobInfo.done;
  }

  public final void setSchedule(Schedule session) {
    if (session == null) {
      if (jobInfo != null) {
        jobInfo.session = null;
      }
    }
    else  {
      ensureJobInfo().session = session;
    }
  }

  public final Schedule getSchedule() {
    if (jobInfo == null) {
      return null;
    }
    return jobInfo.session;
  }

  public final void setRange(ArchiveInfo range) {
    // Unlike the other setters, this creates the holder even when range is null.
    ensureJobInfo().info = range;
  }

  public final ArchiveInfo getRange() {
    if (jobInfo == null) {
      return null;
    }
    return jobInfo.info;
  }

  public final void setOriginMd5(String originMd5) {
    if (originMd5 == null) {
      if (jobInfo != null) {
        jobInfo.path = null;
      }
    }
    else {
      ensureJobInfo().path = originMd5;
    }
  }

  public final String getOriginMd5() {
    if (jobInfo == null) {
      return null;
    }
    return jobInfo.path;
  }

  public final boolean isSyncType() {
    return type == TransferJob.EXTENSION_SYNC;
  }
  
  public final boolean isResumable() {
  	// A Glacier download skips every check and is resumable only when its source size is nonzero.
  	// A LOCAL_FXP job also needs a non-null remote source on a Glacier site, and every other type
  	// is never resumable.
  	if (type != EXTENSION_GLACIER_DOWNLOAD) {
  		if (type != EXTENSION_LOCAL_FXP) {
  			return false;
  		}
  		if (source == null) {
  			return false;
  		}
  		if (source.isRemote() == false) {
  			return false;
  		}
  		if (((Site) source.getSite()).isGlacier() == false) {
  			return false;
  		}
  	}
  	return source.getSize() != 0;
  }

  public final boolean isContentType() {
    // These four types act on file content or site data rather than being plain copies.
    return type == TransferJob.EXTENSION_TYPE_VIEW ||
        type == TransferJob.EXTENSION_TYPE_EDIT ||
        type == TransferJob.EXTENSION_TYPE_DIFF ||
        type == TransferJob.EXTENSION_SITES_BACKUP;
  }

  public final boolean isDeleteType() {
    return type == TransferJob.EXTENSION_TYPE_DELETE;
  }

  public static String getThreadName(int index) {
    // Pool indexes are shown from 1, so index 0 gives the thread message followed by 1. -1 and -2
    // map to the local and assistant thread strings and any other negative value to the
    // unknown-thread string, all from resources/bundle/strings.
    String name = "";
    if (index >= 0) {
      name += Translations.getMessage("thread") + " " + (index + 1);
    }
    else if (index == -1){
    	name += ResourceBundle.getBundle("resources/bundle/strings").getString("local_transfer_thread");
    }
    else if (index == -2) {
    	name += ResourceBundle.getBundle("resources/bundle/strings").getString("assistent_transfer_thread");
    }
    else {
    	name += ResourceBundle.getBundle("resources/bundle/strings").getString("unknown_transfer_thread");
    }
    return name;
  }

  public final String getStatusText() {
    switch (status) {
      case STATUS_TRANSFERING:
        return Translations.getMessage("Processing by") + " " + getThreadName(threadIndex);
      case STATUS_QUEUING:
      	// A queued job with a schedule shows its start time in the globally set date format
      	// instead of the plain queuing text.
      	Schedule session = getSchedule();
      	if (session != null) {
      		return Translations.getMessage("Start on") + " " + GlobalOptions.getInstance().getDateFormat().format(new Date(session.startTime));
      	}
        return Translations.getMessage("Queuing");
      case STATUS_FAIL:
        return Translations.getMessage("Failed");
      default:
        return "";
    }
  }

  public final void updateProgress(int fileSize) {
    // Each call counts one attempt. The involved site's login time is recorded, and once attempts
    // reach its getMaxUploads the job is marked failed; for example a limit of 3 fails the job on
    // the third call.
    ++attempts;

    long currentTime = System.currentTimeMillis();
    switch (getJobDirection()) {
      case DIRECTION_DOWNLOAD:
        Site site = (Site) source.getSite();
        site.recordLogin(currentTime);
        if (attempts >= site.getMaxUploads()) {
          status = TransferJob.STATUS_FAIL;
        }
        break;
      case DIRECTION_UPLOAD:
    		// A multipart upload part uses the site of its parent job's target, found through the
    		// group task, and records no login time; with no task or no parent nothing is checked.
    		if (type == EXTENSION_MULTI_UPLOAD_CHILD) {
    			AppResources appResources = AppResources.getInstance();
    			QueueModel model = appResources.filePanel;
    			GroupTransfer task = model.index.getTask(taskId);
    			TransferJob parent = null;
    			if (task != null && task.parent != null) {
    				parent = task.parent;
    				site = (Site) parent.target.getSite();
    				if (site != null && attempts >= site.getMaxUploads()) {
    					status = TransferJob.STATUS_FAIL;
    				}
    			}
    		}
    		else {
    			site = (Site) target.getSite();
    			site.recordLogin(currentTime);
    			if (attempts >= site.getMaxUploads()) {
    				status = TransferJob.STATUS_FAIL;
    			}
    		}
        break;
      // FXP checks both sites with the same attempt count, so the lower of the two limits decides.
      case DIRECTION_FXP:
        site = (Site) target.getSite();
        site.recordLogin(currentTime);
        if (attempts >= site.getMaxUploads()) {
          status = TransferJob.STATUS_FAIL;
        }
        site = (Site) source.getSite();
        site.recordLogin(currentTime);
        if (attempts >= site.getMaxUploads()) {
          status = TransferJob.STATUS_FAIL;
        }
        break;
      default: break;
    }
  }

  public static String getCsvHeader() {
    // Each header sits at its column's index, so the header and the data rows line up.
    String[] headerLine = new String[LOG_COL_MAX];
    headerLine[LOG_COL_DIRECTION] = LOG_COL_HEADER_DIRECTION;
    headerLine[LOG_COL_TIMESTAMP] = LOG_COL_HEADER_TIMESTAMP;
    headerLine[LOG_COL_SRC_SITE] = LOG_COL_HEADER_SRC_SITE;
    headerLine[LOG_COL_SRC_PATH] = LOG_COL_HEADER_SRC_PATH;
    headerLine[LOG_COL_TGT_SITE] = LOG_COL_HEADER_TGT_SITE;
    headerLine[LOG_COL_TGT_PATH] = LOG_COL_HEADER_TGT_PATH;
    headerLine[LOG_COL_LENGTH] = LOG_COL_HEADER_LENGTH;
    headerLine[LOG_COL_METADATA] = LOG_COL_HEADER_METADATA;
    return csvLineBuilder.formatLine(headerLine);
  }

  public final String getLogLine(UploadResult2 error) {
    String[] logLine = new String[LOG_COL_MAX];
    // Every cell starts as an empty string so that the += appends below never add the text "null"
    // to a column that was not set.
    for (int index = 0; index < logLine.length; index++) {
      logLine[index] = "";
    }
    try {
      // Only the timestamp is filled before the direction switch; the direction column decides at
      // the end whether a row is produced.
      logLine[LOG_COL_TIMESTAMP] = DateFormats.formatDate(new Date());

      // Only download, upload, local, FXP and sync produce a row. The other directions leave the
      // direction column empty, and the check after the switch turns that into null.
      switch (getJobDirection()) {
        case DIRECTION_DOWNLOAD:
          // The direction cell is the marker plus the site's protocol code, for example v followed
          // by the code, or v? when the source has no Site.
          logLine[LOG_COL_DIRECTION] += LOG_DIRECTION_DOWNLOAD;
          if (source != null && source.getSite() != null && source.getSite() instanceof Site) {
            Site site = (Site) source.getSite();
            logLine[LOG_COL_DIRECTION] += site.getProtocolCode();
          }
          else {
            logLine[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
          }

          if (source != null && source.getSite() != null) {
            logLine[LOG_COL_SRC_SITE] = source.getSite().getName();
          }

          if (source != null) {
            logLine[LOG_COL_SRC_PATH] = source.getDisplayPath();
          }

          logLine[LOG_COL_TGT_SITE] = "";
          if (target != null) {
            logLine[LOG_COL_TGT_PATH] = target.getDisplayPath();
            logLine[LOG_COL_LENGTH] = Long.toString(target.getSize());
          }
          break;
        case DIRECTION_UPLOAD:
        	// Multipart upload parts are not logged one by one.
        	if (type == EXTENSION_MULTI_UPLOAD_CHILD) {
        		return null;
        	}
        	else {
        		logLine[LOG_COL_DIRECTION] += LOG_DIRECTION_UPLOAD;
        		if (target != null && target.getSite() != null && target.getSite() instanceof Site) {
        			Site site = (Site) target.getSite();
        			logLine[LOG_COL_DIRECTION] += site.getProtocolCode();

        			// Metadata is added only when the target is a Site.
        			logLine[LOG_COL_METADATA] += DownloadHandlerFactory.buildJobMetadata(this, error);
        		}
        		else {
        			logLine[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
        		}

        		logLine[LOG_COL_SRC_SITE] = "";
        		logLine[LOG_COL_SRC_PATH] = source.getDisplayPath();

        		if (target != null && target.getSite() != null) {
        			logLine[LOG_COL_TGT_SITE] = target.getSite().getName();
        		}

        		if (target != null) {
        			logLine[LOG_COL_TGT_PATH] = target.getDisplayPath();
        			logLine[LOG_COL_LENGTH] = Long.toString(target.getSize());
        		}
        	}
        	break;
        case DIRECTION_LOCAL:
          logLine[LOG_COL_DIRECTION] += LOG_DIRECTION_LOCAL_TRANSFER;
          if (source != null) {
            logLine[LOG_COL_SRC_PATH] = source.getDisplayPath();
          }

          if (target != null) {
            logLine[LOG_COL_TGT_PATH] = target.getDisplayPath();
            logLine[LOG_COL_LENGTH] = Long.toString(target.getSize());
          }
          break;
        case DIRECTION_FXP:
        	// MOVE_TO rows start with r and other FXP rows with x, followed by the source protocol
        	// code and then the target protocol code.
        	if (type == EXTENSION_TYPE_MOVE_TO) {
        		logLine[LOG_COL_DIRECTION] += LOG_DIRECTION_MOVE_TO;
        	}
        	else {
        		logLine[LOG_COL_DIRECTION] += LOG_DIRECTION_FXP;
        	}
        	
          if (source != null && source.getSite() != null && source.getSite() instanceof Site) {
            Site site = (Site) source.getSite();
            logLine[LOG_COL_DIRECTION] += site.getProtocolCode();
          }
          else {
            logLine[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
          }

          if (target != null && target.getSite() != null && target.getSite() instanceof Site) {
            Site site = (Site) target.getSite();
            logLine[LOG_COL_DIRECTION] += site.getProtocolCode();

						logLine[LOG_COL_METADATA] += DownloadHandlerFactory.buildJobMetadata(this, error);
          }
          else {
            logLine[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
          }         

          if (source != null &&  source.getSite() != null) {
            logLine[LOG_COL_SRC_SITE] = source.getSite().getName();
          }

          if (source != null) {
            logLine[LOG_COL_SRC_PATH] = source.getDisplayPath();
          }

          if (target != null && target.getSite() != null) {
            logLine[LOG_COL_TGT_SITE] = target.getSite().getName();
          }

          if (target != null) {
            logLine[LOG_COL_TGT_PATH] = target.getDisplayPath();
            logLine[LOG_COL_LENGTH] = Long.toString(target.getSize());
          }
          break;
        case DIRECTION_SYNC:
          logLine[LOG_COL_DIRECTION] += LOG_DIRECTION_SYNC;
          if (source != null && source.getSite() != null && source.getSite() instanceof Site) {
            logLine[LOG_COL_SRC_SITE] = source.getSite().getName();
          }
          if (source != null) {
            logLine[LOG_COL_SRC_PATH] = source.getDisplayPath();
          }

          if (target != null && target.getSite() != null && target.getSite() instanceof Site) {
            logLine[LOG_COL_TGT_SITE] = target.getSite().getName();
          }
          if (target != null) {
            logLine[LOG_COL_TGT_PATH] = target.getDisplayPath();
          }
          break;
        default: break;
      }

      // A null return means no log row should be written; exceptions also give null after being
      // logged.
      if (logLine[LOG_COL_DIRECTION].equals("")) {
        return null;
      }

      return csvLineBuilder.formatLine(logLine);
    }
    catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      return null;
    }
  }

  public final synchronized boolean tryLock(boolean judgeQueue) {
    // A second tryLock on a job that is already locked fails until unlock runs.
    if (locked) {
      log.debug("Already locked on queue item.");
      return false;
    }
    
    // The dependency check runs only when the caller asks for it and the job belongs to a group
    // task.
    if (judgeQueue && taskId != null && !isQueueFree()) {
    	return false;
    }
    
    // The assignment both sets the flag and returns true.
    return locked = true;
  }

  public final synchronized void unlock() {
    locked = false;
  }

  private synchronized boolean isQueueFree() {
  	//deleting or moving a folder does not wait for other tasks
  	if ((type == EXTENSION_TYPE_DELETE || type == EXTENSION_TYPE_MOVE_TO) && source != null && source.isDirectory()) {
  		// A directory delete or move goes ahead without waiting for other tasks of its group.
  		return true;
  	}
  	
  	//Skip if there is tasks waiting in the queue
    AppResources appResources = AppResources.getInstance();
    QueueModel model = appResources.filePanel;
  	// Any runnable dependency of this task in the queue index holds the job back.
  	if (model.index.hasRunnableDependency(taskId)) {
      return false;
    }
  	
    return true;
  }
  
  public final long getTotalSize(QueueModel model) {
    // -1 means the total is unknown. A remote source whose FtpFile type is 0 and any directory
    // give -1; otherwise a byte range gives the range length and a plain file gives its size.
    if (source != null) {
      if (source.isRemote() && ((FtpFile) source).getType() == 0) {
        return -1;
      }

      if (source.isDirectory()) {
        return -1;
      }

      return getRange() != null ? getRange().getLength() : source.getSize();
    }
    else if (type == EXTENSION_MULTI_UPLOAD_CHILD) {
    	// A multipart part's size comes from its parent MultiUploadItem through the group task;
    	// without a task, a parent or a matching part index the result is -1.
    	if (taskId != null) {
    		GroupTransfer task = model.index.getTask(taskId);
        if (task != null && task.parent != null) {
        	if (task.parent instanceof MultiUploadItem) {
        		MultiUploadItem multiUpload = (MultiUploadItem) task.parent;
        		MultiUploadPartItem partItem = (MultiUploadPartItem) this;
        		long fileSize =  multiUpload.fileSize;
      			long partSize = multiUpload.partSize;
      			// Ceiling division, so partSize must be positive. For example fileSize 10 and
      			// partSize 4 give 3 parts.
      			long total = fileSize / partSize + (fileSize % partSize > 0 ? 1 : 0);
      			// Continuing that example, parts 0 and 1 return 4 and the last part, index 2,
      			// returns the remainder 2.
      			if (partItem.partIndex < total - 1 && partItem.partIndex >= 0) {
      				return partSize;
      			}
      			else if (partItem.partIndex == total - 1) {
      				//the last part is a full part when the file size is a multiple of the part size
      				long remainder = fileSize % partSize;
      				// With fileSize 8 and partSize 4 the remainder is 0, so the last part, index
      				// 1, returns the full 4.
      				return remainder > 0 ? remainder : partSize;
      			}
      		}
        }
    	}
    }
    else if (type == EXTENSION_COMPUTE_CHECKSUM) {
    	// A checksum job has no source of its own and reports the size of its group parent's
    	// source.
    	if (taskId != null) {
    		GroupTransfer task = model.index.getTask(taskId);
        if (task != null && task.parent != null) {
        	if (task.parent.source != null) {
        		return task.parent.source.getSize();	
        	}
        }
    	}
    }
    
    return -1;
  }

  public double getProgress(QueueModel model) {
    // With a source, the ratio is transferredBytes over getTotalSize; for example 512 of 2048
    // bytes gives 0.25.
    if (source != null) {
      if (source.isRemote()) {
        if (((FtpFile) source).getType() == 0) {
          return 0;
        }
        // A Glacier download whose ready flag is set reports no progress.
        if (type == EXTENSION_GLACIER_DOWNLOAD && ((GlacierRetrievalTask) this).ready) {
          return 0;
        }
      }

      if (source.isDirectory()) {
        return 0;
      }

      long size;
      // A total of zero or less, which includes the -1 for unknown size, gives 0 rather than
      // dividing.
      if ((size = getTotalSize(model)) <= 0) {
      	log.warn("Size is small or equal to zero!");
      	return 0;
      }
      return (double) transferredBytes / size;
    }

    // Multipart parts have no source, so their total comes from the parent through the queue
    // model.
    if (type == EXTENSION_MULTI_UPLOAD_CHILD) {
      long size;
      if ((size = getTotalSize(model)) < 0) {
      	log.warn("Size is small than zero");
      	return 0;
      }
      return (double) transferredBytes / size;
    }
    
    // Any other sourceless job reports whatever ratio was last stored in progressRatio.
    return progressRatio;
	}

	public void closeTempFile() {
    FileEntry entry = getTempFile();
    if (entry != null) {
      try {
        // Delete errors are swallowed, and the reference is cleared whether or not the file was
        // removed.
        entry.delete();
      }
      catch (TransferException ex) {
      }

      setTempFile(null);
    }
  }

  public final String getDescription() {
    String desc = "";
    if ("false".equals("true")) {
    	desc += "taskId=" + taskId + "; ";
    }
    // Each direction gets a translated summary; if a needed site is missing, a fixed English
    // message is used instead.
    switch (getJobDirection()) {
      case DIRECTION_DOWNLOAD:
        if (source == null || source.getSite() == null) {
          desc += "Download site is not defined";
        }
        else {
	  				if (isMove()) { 
	  					desc += Translations.getMessage("Download/Move from") + " " + source.getSite().getName();
	  				}
	  				else {
	  					desc += Translations.getMessage("Download from") + " " + source.getSite().getName();
	  				}
		  			
		  			// Ranged downloads add the range text after the site name.
		  			if (getRange() != null) {
		  				desc += "; range=" + getRange().toRangeString();
		  			}
		  			
		  			// Glacier downloads add the tier, the status code name and the creation and
		  			// last-check dates when they are present.
		  			if (type == EXTENSION_GLACIER_DOWNLOAD) {
		  				GlacierRetrievalTask task = (GlacierRetrievalTask) this;
			  			desc += "; tier=" + task.getTierName();
			  			desc += "; statusCode=";
			  			switch (task.statusCode) {
			  				case GLACIER_STATUS_INPROGRESS:
			  					desc += "InProgress";
			  					break;
			  				case GLACIER_STATUS_SUCCEEDED:
			  					desc += "Succeeded";
			  					break;
			  				case GLACIER_STATUS_FAILED:
			  					desc += "Failed";
			  					break;
			  				case GLACIER_STATUS_NOT_STARTED:
			  					desc += "NotStarted";
			  					break;
			  				case GLACIER_STATUS_POOLING:
			  					desc += "Pooling";
			  					break;
			  				case GLACIER_STATUS_UNKNOWN:
			  					desc += "Unknown";
			  					break;
			  				default:
			  					desc += "N/A";
			  					break;
			  			}
			  			if (task.creationDate != null) { 
			  				desc += "; jobCreation=" + task.creationDate.toString();
			  			}
			  			if (task.completionDate != null) {
			  				desc += "; lastCheckDate=" + task.completionDate.toString();
			  			}
		  			}
	  			}
        break;
      case DIRECTION_UPLOAD:
      	// A multipart part is described by its part index alone.
      	if (type == EXTENSION_MULTI_UPLOAD_CHILD) {
      		MultiUploadPartItem partItem = (MultiUploadPartItem) this;
      		desc += "Multipart upload part " + partItem.partIndex;
      	}
      	else {
	        if (target == null || target.getSite() == null) {
	          desc += "Upload site is not defined";
	        }
	        else {
	        	if (isMove()) { 
	        		desc += Translations.getMessage("Upload/Move to") + " " + target.getSite().getName(); 
	        	}
	        	else {
	        		desc += Translations.getMessage("Upload to") + " " + target.getSite().getName();
	        	}
	        }
      	}
        break;
      case DIRECTION_LOCAL:
        // Whether each end is an archive decides among the four local wordings, and a move adds
        // /Move afterwards.
        if (source.isArchive() && target.isArchive()) {
          desc += Translations.getMessage("Direct archive copy");
        }
        else if (source.isArchive() && !target.isArchive()){
          desc += Translations.getMessage("Extract from archive");
        }
        else if (!source.isArchive() && target.isArchive()) {
          desc += Translations.getMessage("Compress to archive");
        }
        else {
          desc += Translations.getMessage("Local copy");
        }

        if (isMove()) {  
        	desc += "/" + Translations.getMessage("Move");
        }
        break;
      case DIRECTION_FXP:
        if (source == null || source.getSite() == null) {
          desc += "Fxp source site is not defined";
        }
        else { 
        	if (target == null || target.getSite() == null) {
	          desc += "Fxp target site is not defined";
	        }
	        else {
	        	// MOVE_TO and LOCAL_FXP have their own wording; any other FXP names both sites.
	        	if (type == EXTENSION_TYPE_MOVE_TO) {
	        		desc += Translations.getMessage("Move to") + target.getSite().getName();
	        	}
	        	else if (type == EXTENSION_LOCAL_FXP) {
	        		if (isMove()) {
			  				desc += Translations.getMessage("Site-local-site/Move");
			  			}
			  			else {
			  				desc += Translations.getMessage("Site-local-site");
			  			}
	        	}
	        	else {
		  			if (isMove()) {
		  				desc += Translations.getFormattedMessage("FXP/Move from site1 to site2", source.getSite().getName(), target.getSite().getName());
		  			}
		  			else {
		  				desc += Translations.getFormattedMessage("FXP from site1 to site2", source.getSite().getName(), target.getSite().getName());
		  			}
	        	}
	        }
        }
        break;
      case DIRECTION_SYNC:
        if (source == null || source.getSite() == null) {
          desc += "Synchronization source site is not defined";
        }
        else { 
        	if (target == null || target.getSite() == null) {
	          desc += "Synchronization target site is not defined";
	        }
	        else {
	          desc += Translations.getMessage("Synchronize between") + " " + source.getSite().getName() + " and " + target.getSite().getName();
	        }
        }
        break;
      case DIRECTION_DELETE:
        if (source == null || source.getSite() == null) {
          desc += "Delete file's site is not defined";
        }
        else {
          desc += Translations.getMessage("Delete from") + " " + source.getSite().getName();
        }
        break;
      case DIRECTION_CHMOD:
        if (source == null || source.getSite() == null) {
          desc += "CHMOD source site is not defined";
        }
        else {
          desc += Translations.getMessage("CHMOD at") + " " + source.getSite().getName();
        }
        break;
      case DIRECTION_METADATA:
        if (source == null || source.getSite() == null) {
          desc += "Change metadata's source site is not defined";
        }
        else {
          desc += Translations.getMessage("Change metadata at") + " " + source.getSite().getName();
        }
        break;
      case DIRECTION_SEND_COMMAND:
        if (source == null || source.getSite() == null) {
          desc += "Send command's source site is not defined";
        }
        else {
          desc += Translations.getMessage("Send command") + " \"" +
              ((CommandOption) this).command + "\" " + Translations.getMessage("at") +
              " " + source.getSite().getName();
        }
        break;
      case DIRECTION_COMPUTE_CHECKSUM:
        desc += Translations.getMessage("Compute checksum");
        break;
      case DIRECTION_MAKE_DIR:
        if (source == null || source.getSite() == null) {
          desc += "MKDIR's source site is not defined";
        }
        else {
          desc += Translations.getFormattedMessage("MKDIR_at", source.getSite().getName());
        }
        break;
      case DIRECTION_MFMT:
        if (source == null || source.getSite() == null) {
          desc += "MFMT source site is not defined";
        }
        else {
          desc += Translations.getMessage("MFMT at") + " " + source.getSite().getName();
        }
        break;
      default: break;
    }
    return desc;
  }

  public static TransferJob createJob(short status, FileEntry source, FileEntry target, long initialOffset, String optionString) {
  	HashMap map = null;
    // A null option string gives a plain TransferJob with no options applied.
    if (optionString != null) {
  		// Pairs are split on commas. A token with no '=' or with '=' as its first character is
  		// dropped. Keys are trimmed but values are not, and a later duplicate key replaces an
  		// earlier one.
  		StringTokenizer st = new StringTokenizer(optionString, ",");
      if (st.hasMoreTokens()) {
        map = new HashMap();
          while (st.hasMoreTokens()) {
          	//"k1=v1", may be mal-formed.
          	String nextToken = st.nextToken();
    				int eqPos = nextToken.indexOf('=');
    				if (eqPos > 0) {
    					String key = nextToken.substring(0, eqPos).trim();
    					String value = nextToken.substring(eqPos + 1);
    					// Tokens are joined back with commas until the trimmed value ends in a
    					// quote and holds an even number of quotes. For example tf="a,""b"""
    					// splits into "a and ""b""", which join again to a value with six quotes.
    					if (value.startsWith("\"")) {
    						//quoted values may contain commas, so join tokens until the quotes are balanced
    						while(st.hasMoreTokens()) {
    							String trimmed = value.trim();
    							if(trimmed.endsWith("\"")) {
    								int count = 0;
    								for (int i = 0; i < value.length(); i++) {
    									if (value.charAt(i) == '"') {
    										count++;
    									}
    								}
    								
    								if(count % 2 == 0) {
    									break;
    								}
    								
    								value = value + "," + st.nextToken();
    							}
    							else {
    								value = value + "," + st.nextToken();
    							}
    						}
    						
    						// Continuing the example, the outer quotes are stripped to give
    						// a,""b"", and each doubled quote becomes one, giving a,"b".
    						String trimmed = value.trim();
    						//remove the beginning one and the ending one.
    						String pathValue = trimmed.substring(1);
    						if (pathValue.endsWith("\"")) {
    							pathValue = pathValue.substring(0, pathValue.length() - 1);	
    						}
    						value = pathValue.replaceAll("\"\"", "\"");
    					}
    					
    					if (value != null && key != null) {
    						map.put(key, value);
    					}
    				}
          }
      }
    }

    TransferJob job = null;
    // A map that came out empty because no token held a valid pair still gives a plain
    // TransferJob.
    if (map != null) {
      // A true to value builds a GroupTransfer. If to is missing or false, et chooses the class
      // and type; with neither key a plain TransferJob is built.
      if (map.containsKey(OPTION_TASK_OPERATION) && ArgValues.parseBoolean((String) map.get(OPTION_TASK_OPERATION), false)) {
        boolean isGroup = ArgValues.parseBoolean((String) map.get(OPTION_TASK_OPERATION), false);
        if (isGroup) {
          job = new GroupTransfer();
        }
      }
      else if (map.containsKey(OPTION_EXTENSION_TYPE)) {
        short type = ArgValues.parseShort((String) map.get(OPTION_EXTENSION_TYPE), EXTENSION_TYPE_UNKNOWN);
        job = TransferJob.createJobOfType(type);
      }
      else {
        job = new TransferJob();
      }
    }
    else {
      job = new TransferJob();
    }
    
    // Source and target must be set before applyOptions, which reads the source to apply a link
    // name.
    job.status = status;
    // baseOffset is still 0 here, so transferredBytes and lastReportedBytes both become
    // initialOffset.
    job.updateTransferred(initialOffset);
    job.source = source;
    job.target = target;
    if (map != null) {
      job.applyOptions(map);
    }
    
    
    return job;
  }

  public static TransferJob createJobOfType(short type) {
    TransferJob job = null;
    // Any type without its own subclass, unknown values included, gets a plain TransferJob.
    switch (type) {
      case EXTENSION_SYNC:
      	job = new ProcessingOption();
        break;
      case EXTENSION_SITES_BACKUP:
      	TransferJob backupJob = new CategoryOption();
      	job = backupJob;
        break;
      case EXTENSION_TYPE_CHMOD:
        PermissionSpec chmodSpec = new PermissionSpec();
        job = chmodSpec;
        break;
      case EXTENSION_METADATA:
      	MetadataItem metadataItem = new MetadataItem();
      	job = metadataItem;
      	break;
      case EXTENSION_SEND_COMMAND:
      	job = new CommandOption();
      	break;
      case EXTENSION_MFMT:
      	job = new ModifiedTimeItem();
      	break;
      case EXTENSION_MULTI_UPLOAD_CHILD:
      	job = new MultiUploadPartItem();
      	break;
      case EXTENSION_MULTI_UPLOAD_PARENT:
      	job = new MultiUploadItem();
      	break;
      case EXTENSION_GLACIER_DOWNLOAD:
      	job = new GlacierRetrievalTask();
      	GlacierRetrievalTask task = (GlacierRetrievalTask) job;
      	// A freshly built Glacier task never starts out in the POOLING state.
      	if (task.statusCode == GLACIER_STATUS_POOLING) {
      		task.statusCode = GLACIER_STATUS_NOT_STARTED;
      	}
      	break;
      case EXTENSION_LOCAL_FXP:
      	job = new GlacierArchiveTask();
      	break;
      case EXTENSION_MULTI_DOWNLOAD_PARENT:
      	job = new MultiDownloadItem();
      	break;
      default:
      	job = new TransferJob();
      	break;
    }
    // Set after construction, so the requested type overrides any default the subclass sets.
    job.type = type;
    return job;
  }

  protected void applyOptions(HashMap map) {
    short ov = 0;
    // The short variable ov is reused below for the extension type as well.
    if (map.containsKey(OPTION_OVERWRITE)) {
      ov = ArgValues.parseShort((String) map.get(OPTION_OVERWRITE), (short) 0);
      this.overwriteMode = ov;
    }
    //overwrite and ov both mean overwrite mode.
    if (map.containsKey("overwrite")) {
      // Read after ov, so when both keys are present this value wins.
      ov = ArgValues.parseShort((String) map.get("overwrite"), (short) 0);
      overwriteMode = ov;
    }

    if (map.containsKey(OPTION_EXTENSION_TYPE)) {
      ov = ArgValues.parseShort((String) map.get(OPTION_EXTENSION_TYPE), (short) 0);
      type = ov;
    }

    // The link name is applied only when the source is a remote link, so a job with no source
    // ignores the key.
    if (map.containsKey(OPTION_LINK_NAME)) {
      if (source != null && source.isRemote() && source.isLink()) {
        ((FtpFile) source).setLinkName((String) map.get(OPTION_LINK_NAME));
      }
    }

    if (map.containsKey(OPTION_TEMP_FILE)) {
      String tmpFile = (String) map.get(OPTION_TEMP_FILE);
      setTempFile(FileEntry.fromPath(tmpFile));
    }

    if (map.containsKey(OPTION_TASK_ID)) {
    	// A negative or unparsable id leaves taskId unchanged.
    	int taskId = ArgValues.parseInt((String) map.get(OPTION_TASK_ID), -1);
    	if (taskId >= 0) {
        this.taskId = new Integer(taskId);
      }
    }

    if (map.containsKey(OPTION_ORIGIN_FILE_MD5)) {
      setOriginMd5((String) map.get(OPTION_ORIGIN_FILE_MD5));
    }

    if (map.containsKey(OPTION_TO_MOVE)) {
      setMove(ArgValues.parseBoolean((String) map.get(OPTION_TO_MOVE), false));
    }

    if (map.containsKey(OPTION_SCHEDULE_ENABLE)) {
      boolean enabled = ArgValues.parseBoolean((String) map.get(OPTION_SCHEDULE_ENABLE), false);
      // Missing schedule values default to -1 for the interval and start time and to 1 for the
      // interval type; the repeat flag stays at whatever Schedule starts with.
      if (enabled) {
        Schedule session = new Schedule();
        if (map.containsKey(OPTION_SCHEDULE_INTERVAL)) {
          int interval = ArgValues.parseInt((String) map.get(OPTION_SCHEDULE_INTERVAL), -1);
          session.interval = interval;
        }
        if (map.containsKey(OPTION_SCHEDULE_TIME)) {
          long startTime = ArgValues.parseLong((String) map.get(OPTION_SCHEDULE_TIME), -1L);
          session.startTime = startTime;
        }
        if (map.containsKey(OPTION_SCHEDULE_REPEAT_ENABLE)) {
          boolean repeat = ArgValues.parseBoolean((String) map.get(OPTION_SCHEDULE_REPEAT_ENABLE), false);
          session.enabled = repeat;
        }
        if (map.containsKey(OPTION_SCHEDULE_INTERVAL_TYPE)) {
          int type = ArgValues.parseInt((String) map.get(OPTION_SCHEDULE_INTERVAL_TYPE),
              1);
          session.intervalType = type;
        }
        setSchedule(session);
      }
    }

    if (map.containsKey(OPTION_RANGE_INFO)) {
      String rangeSpec = (String) map.get(OPTION_RANGE_INFO);
      rangeSpec = ArgValues.parseString(rangeSpec, null);
      try {
        ArchiveInfo range = new ArchiveInfo(rangeSpec);
        setRange(range);
      }
      catch (Exception ex) {
        // A range that cannot be parsed does not throw; the job is marked failed and keeps the
        // exception message.
        status = TransferJob.STATUS_FAIL;
        errorMessage = ex.getMessage();
      }
    }

  }

  public String getOptionsString() {
    // Builds the string that createJob parses back into this job.
    String options = "";

    if (source != null && source.isRemote() && source.isLink()) {
    	String linkName = ((FtpFile) source).getLinkName();
      if (linkName != null) {
        if (options.length() > 0) {
          options += ",";
        }

        // The link name and temp path are quoted with inner quotes doubled, which is the escaping
        // createJob undoes.
        linkName = linkName.replaceAll("\"", "\"\"");
        linkName = "\"" + linkName + "\"";
        options += OPTION_LINK_NAME + "=" + linkName;
      }
    }

    if (getTempFile() != null) {
      String temp = getTempFile().getDisplayPath();
      if (options.length() > 0) {
        options += ",";
      }
      
      temp = temp.replaceAll("\"", "\"\"");
      temp = "\"" + temp + "\"";
      options += OPTION_TEMP_FILE + "=" + temp;
    }

    // Only overwrite modes 1 to 3 and 5 are written; any other mode reads back as 0.
    if ((overwriteMode > 0 && overwriteMode <= 3) || overwriteMode == 5) {
      if (options.length() > 0) {
        options += ",";
      }
      options += OPTION_OVERWRITE + "=" + overwriteMode;
    }

    // An unknown type of 0 is left out, which matches the default after reading the string back.
    if (type > 0) {
      if (options.length() > 0) {
        options += ",";
      }
      options += OPTION_EXTENSION_TYPE + "=" + type;
    }
    
    if (getSchedule() != null) {
      if (options.length() > 0) {
        options += ",";
      }
      Schedule session = getSchedule();
      String timeOption = "";
    	// The schedule is written only when the start time or interval is positive, and repeat
    	// settings only when repeat is enabled. A non-repeating schedule therefore reads back with
    	// interval -1.
    	if (session.startTime > 0 || session.interval > 0) {
	    	if (timeOption.length() > 0) {
	        timeOption += ",";
	      }
	    	timeOption += "se=T";
	    	timeOption += "," + OPTION_SCHEDULE_TIME + "=" + session.startTime;
	    	if (session.enabled) {
	    		timeOption += "," + OPTION_SCHEDULE_INTERVAL + "=" + session.interval;
	    		timeOption += "," + OPTION_SCHEDULE_REPEAT_ENABLE + "=" + (session.enabled ? "T" : "F");
	    		timeOption += "," + OPTION_SCHEDULE_INTERVAL_TYPE + "=" + session.intervalType;
	    	}
    	}
    	options += timeOption;
    }

    if (getOriginMd5() != null) {
      if (options.length() > 0) {
        options += ",";
      }
      // The MD5 and the range text are written unquoted, so they read back intact only if they
      // contain no comma and do not start with a quote.
      options += OPTION_ORIGIN_FILE_MD5 + "=" + getOriginMd5();
    }

    if (isMove()) {
      if (options.length() > 0) {
        options += ",";
      }

      options += OPTION_TO_MOVE + "=T";
    }

    if (taskId != null) {
      if (options.length() > 0) {
        options += ",";
      }
      options += OPTION_TASK_ID + "=" + taskId;
    }
    
    if (getRange() != null) {
      if (options.length() > 0) {
        options += ",";
      }
      options += OPTION_RANGE_INFO + "=" + getRange().toRangeString();
    }

    return options;
  }

  public final short getJobDirection() {
  	// Types with a fixed meaning map straight to their direction; the listed cases and any unknown
  	// type fall through to the check on which ends are remote.
  	switch (type) {
  		case EXTENSION_SYNC:
  			return DIRECTION_SYNC;
  		case EXTENSION_COMPUTE_CHECKSUM:
  			return DIRECTION_COMPUTE_CHECKSUM;
  		case EXTENSION_SEND_COMMAND:
  			return DIRECTION_SEND_COMMAND;
  		case EXTENSION_MFMT:
  			return DIRECTION_MFMT;
  		case EXTENSION_TYPE_CHMOD:
  			return DIRECTION_CHMOD;
  		case EXTENSION_TYPE_DELETE:
  			return DIRECTION_DELETE;
  		case EXTENSION_METADATA:
  			return DIRECTION_METADATA;
  		case EXTENSION_MULTI_UPLOAD_CHILD:
  		case EXTENSION_MULTI_UPLOAD_PARENT:
  			return DIRECTION_UPLOAD;
  		case EXTENSION_MULTI_DOWNLOAD_PARENT:
  			return DIRECTION_DOWNLOAD;
  		case TransferJob.EXTENSION_TYPE_MKDIR:
  			return TransferJob.DIRECTION_MAKE_DIR;
      case EXTENSION_TYPE_VIEW:
      case EXTENSION_TYPE_EDIT:
      case EXTENSION_TYPE_MOVE_TO:
      case EXTENSION_TYPE_DIFF:
      case EXTENSION_SITES_BACKUP:
      case EXTENSION_GLACIER_DOWNLOAD:
      case EXTENSION_LOCAL_FXP:
  		default:
  			// Local to remote is UPLOAD, remote to local is DOWNLOAD, remote to remote is FXP and
  			// local to local is LOCAL. A remote source going to an archive target is the one
  			// remote-to-local case that gives ERROR.
  			if (source != null && target != null) {
  				if (source.isRemote() == false && target.isRemote() == true) {
  					return DIRECTION_UPLOAD;
  				}
  				else if (source.isRemote() == true && target.isRemote() == false) {
  					if (target.isArchive()) {
    	    		return DIRECTION_ERROR; 
    	    	}
  					return DIRECTION_DOWNLOAD;  
  				}
  				else if (source.isRemote() == true && target.isRemote() == true) {
  					return DIRECTION_FXP;  
  				}
  				else {
  					return DIRECTION_LOCAL;  
  				}
  			}
  			else {
  	    	// A null end is logged and reported as DIRECTION_ERROR instead of throwing.
  	    	log.error("getJobDirection on type " + type + " failed: " +
  	    			(source == null ? "source is null;" : "") +
  	    			(target == null ? "target is null;" : ""));
  	    	return DIRECTION_ERROR; 
  	    }
  	}
  }

  public final void updateTransferred(long transferred) {
    // transferred counts bytes since baseOffset. With baseOffset 1000, reports of 200 and then 500
    // set transferredBytes to 1200 and then 1500.
    transferredBytes = baseOffset + transferred;
    // Only the growth since the last report is added, +200 and then +300 in that example; a
    // smaller report than before lowers activeTime.
    activeTime += transferred - lastReportedBytes;
    lastReportedBytes = transferred;
  }
}
