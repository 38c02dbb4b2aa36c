package unnamed;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jets3t.service.model.MultipartUpload;

/**
 * A worker thread of the transfer queue (see WorkerManager). While working
 * it takes the next queued item it may run (not locked, its dependencies
 * done, its schedule due), opens the sessions of its sites through
 * RemoteSession, asks the overwrite rules (OverwriteDialog), moves the bytes
 * through the client contract and removes the finished item from the queue;
 * failed items stay in the queue, marked failed once the site's attempts are
 * used up.
 * <p>
 * The numbered workers run any item; the primary worker (-1) runs the local
 * copies and the secondary worker (-2) the downloads for viewing and editing,
 * which it runs when woken even while the queue is stopped.
 */
public final class QueueExecutor extends Thread implements TransferListener {

	private static Log log = LogFactory.getLog(QueueExecutor.class);

	/** setState: stop working and abort the item being run. */
	public static final int STATE_QUIT = 1;
	/** setState: abort the item being run. */
	public static final int STATE_ABORT_ITEM = 6;
	/** setState: end the thread once the item being run is done. */
	public static final int STATE_RETIRE = 7;

	/** How long an idle worker waits before it looks at the queue again (scheduled items). */
	private static final long POLL_INTERVAL = 2000L;

	/** How long an item whose site session is in use is left for the other items. */
	private static final long BUSY_DELAY = 3000L;

	private final WorkerManager manager;
	private final boolean bundle;
	private final QueueModel queue;
	private final JTextPane logPane;

	/** The index of the worker: 0.. the numbered workers, -1 primary, -2 secondary. */
	public final short threadIndex;

	/** 2 when idle, 3 while running an item. */
	public volatile int status = 2;

	private volatile boolean working = false;
	private boolean retired = false;
	private boolean wakeUpRequested = false;
	private volatile boolean abortRequested = false;

	private volatile TransferJob current = null;
	private volatile RemoteSession sourceSession = null;
	private volatile RemoteSession targetSession = null;
	/**
	 * The last position given to onProgress, so only the growth is added to the queue total. It is
	 * reset per item and before the upload leg of a site to site copy.
	 */
	private long reportedPosition = 0;

	private RemoteDirectoryPanel bundledPanel = null;
	private boolean releaseRequested = false;

	private StepListener logger = null;

	/** Items left aside until the time given, because the session of their site was in use. */
	private final Map<TransferJob, Long> deferred = new IdentityHashMap<TransferJob, Long>();

	public QueueExecutor(WorkerManager manager, boolean bundle, QueueModel queue, JTextPane log,
			short threadIndex) {
		super(TransferJob.getThreadName(threadIndex));
		this.manager = manager;
		this.bundle = bundle;
		this.queue = queue;
		this.logPane = log;
		this.threadIndex = threadIndex;
		// An idle or waiting worker does not keep the JVM alive.
		setDaemon(true);
	}

	// ------------------------------------------------------------------------------------------
	// Control (called by WorkerManager, the queue panel and the file panels)

	/**
	 * Starts (or resumes) taking items from the queue.
	 */
	public final synchronized void resumeWorking() {
		this.working = true;
		notifyAll();
	}

	/**
	 * Stops taking items once the item being run is done.
	 */
	public final synchronized void stopWorking() {
		this.working = false;
		notifyAll();
	}

	/**
	 * Makes the worker look at the queue now.
	 */
	public final synchronized void wakeUp() {
		this.wakeUpRequested = true;
		notifyAll();
	}

	/**
	 * Sets the state of the worker: STATE_QUIT stops working (aborting the
	 * item being run when <code>forced</code>), STATE_ABORT_ITEM aborts the
	 * item being run, STATE_RETIRE ends the thread after the item being run.
	 */
	public final synchronized void setState(int state, boolean forced) {
		switch (state) {
		case STATE_QUIT:
			this.working = false;
			if (forced) {
				abortCurrent();
			}
			break;
		case STATE_ABORT_ITEM:
			abortCurrent();
			break;
		case STATE_RETIRE:
			this.retired = true;
			this.working = false;
			if (forced) {
				abortCurrent();
			}
			break;
		default:
			log.error("Unknown worker state " + state);
			break;
		}
		notifyAll();
	}

	/**
	 * Asks the worker to give back the file panel bundled with it
	 * (RemoteDirectoryPanel.unbundle).
	 */
	public final synchronized void release() {
		this.releaseRequested = true;
		notifyAll();
	}

	/**
	 * The flag is set before the clients are cancelled, so the copy loop and the checks after each
	 * transfer see it. With no item running there is nothing to abort.
	 */
	private void abortCurrent() {
		if (this.current == null) {
			return;
		}
		this.abortRequested = true;
		cancelTransfer(this.sourceSession);
		cancelTransfer(this.targetSession);
	}

	/**
	 * A failed cancel is only logged; the abort flag stays set.
	 */
	private static void cancelTransfer(RemoteSession session) {
		if (session != null) {
			try {
				session.client.cancelTransfer();
			} catch (Exception e) {
				log.debug("Cancel failed: " + e.getMessage());
			}
		}
	}

	@Override
	public String toString() {
		TransferJob job = this.current;
		String text = getName() + ": " + (this.status == 3 ? "transferring" : "idle")
				+ (this.working ? ", working" : ", stopped") + (this.retired ? ", retired" : "");
		if (job != null) {
			text += ", " + job.getDescription() + " " + describe(job);
		}
		return text;
	}

	// ------------------------------------------------------------------------------------------
	// The job factory

	/**
	 * Makes the queue item that copies <code>src</code> to <code>tgt</code>:
	 * a Glacier retrieval when the source is in a Glacier vault, a multipart
	 * upload for a large file sent to S3, Google Storage or Glacier when
	 * <code>multipart</code> allows it, else a plain transfer.
	 */
	public static TransferJob createTask(FileEntry src, ContentView srcSink, FileEntry tgt, ContentView tgtSink,
			short overwrite, boolean multipart) {
		TransferJob job;
		// A Glacier item becomes a retrieval only when it is fetched to a local target.
		if (src != null && src.isRemote() && src.getSite() instanceof Site && ((Site) src.getSite()).isGlacier()
				&& tgt != null && !tgt.isRemote()) {
			job = new GlacierRetrievalTask();
		} else if (multipart && isMultipartUpload(src, tgt)) {
			MultiUploadItem upload = new MultiUploadItem();
			upload.fileSize = src.getSize();
			upload.setPartSize(GlobalOptions.getInstance().getMultiDownloadPartSize());
			job = upload;
		} else {
			job = new TransferJob();
		}
		job.source = src;
		job.sourceSink = srcSink;
		job.target = tgt;
		job.targetSink = tgtSink;
		job.overwriteMode = overwrite;
		job.status = TransferJob.STATUS_QUEUING;
		return job;
	}

	/**
	 * Makes the queue item of an enqueue (QueuePanel.enqueue,
	 * SyncListModel.buildRows) with the settings of its options; a Glacier
	 * retrieval takes the tier the user chooses, asked once per enqueue.
	 *
	 * @throws TransferException when the user cancels the retrieval
	 */
	public static TransferJob createTask(FileEntry src, ContentView srcSink, FileEntry tgt, ContentView tgtSink,
			CopyOptions2 context) throws TransferException {
		if (context == null) {
			return createTask(src, srcSink, tgt, tgtSink, (short) 0, false);
		}
		// The multipart choice comes from context.asked.
		TransferJob job = createTask(src, srcSink, tgt, tgtSink, (short) 0, context.asked);
		if (job instanceof GlacierRetrievalTask) {
			// A null tier keeps the tier the retrieval starts with.
			Short tier = context.askSiteLocal(src);
			if (tier != null) {
				((GlacierRetrievalTask) job).tier = tier.shortValue();
			}
		}
		return job;
	}

	private static boolean isMultipartUpload(FileEntry src, FileEntry tgt) {
		// Multipart only for a local file outside an archive, sent to blob storage or Glacier,
		// with a registered licence, and strictly larger than the part size. With a 5 MB part
		// size, a file of exactly 5 MB goes as a plain transfer.
		if (src == null || tgt == null || src.isRemote() || src.isArchive() || !tgt.isRemote()) {
			return false;
		}
		if (!src.isFile() || !(tgt.getSite() instanceof Site)) {
			return false;
		}
		Site site = (Site) tgt.getSite();
		if (!(site.isBlobStorage() || site.isGlacier())) {
			return false;
		}
		if (!LicenseInfo.getInstance().registered) {
			return false;
		}
		return src.getSize() > GlobalOptions.getInstance().getMultiDownloadPartSize();
	}

	// ------------------------------------------------------------------------------------------
	// The work loop

	@Override
	public void run() {
		// The log pane logger is made on the worker thread, once.
		if (this.logPane != null) {
			this.logger = new TextPaneLogger(this.logPane);
		}
		while (true) {
			synchronized (this) {
				// A release is handled first, even for a retired or stopped worker.
				if (this.releaseRequested) {
					unbundle();
				}
				if (this.retired) {
					break;
				}
				// The secondary worker never waits for Start. The others wait without a timeout
				// until notified.
				if (!this.working && !isSecondary()) {
					this.status = 2;
					waitQuietly(0);
					continue;
				}
			}
			TransferJob job = takeNextJob();
			if (job == null) {
				this.status = 2;
				releaseSessions(true);
				onQueueChecked();
				synchronized (this) {
					// A wake-up that came in meanwhile skips the wait. The flag is cleared either
					// way.
					if (!this.wakeUpRequested && !this.retired) {
						waitQuietly(POLL_INTERVAL);
					}
					this.wakeUpRequested = false;
				}
				continue;
			}
			// Any Throwable counts as a failed attempt. finish always runs, so the item is never
			// left locked.
			try {
				process(job);
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
				failed(job, e);
			} finally {
				finish(job);
			}
			this.status = 2;
			this.queue.updateTimers();
			if (!this.working && !isSecondary()) {
				// paused or aborted: the last worker to stop sets the manager idle
				synchronized (this.manager) {
					if (this.manager.status == 1) {
						this.manager.setStatus(1);
					}
				}
			}
		}
		// On retirement the sessions are released for reuse and the bundled panel is given back.
		releaseSessions(true);
		synchronized (this) {
			unbundle();
		}
		this.status = 2;
	}

	private boolean isSecondary() {
		return this.threadIndex == -2;
	}

	private void waitQuietly(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
			// look again
		}
	}

	/**
	 * Whether this worker runs <code>job</code>.
	 */
	private boolean accepts(TransferJob job) {
		// Content items (viewing and editing) go to the secondary worker only; no other worker
		// takes them.
		if (isSecondary()) {
			return job.isContentType();
		}
		if (job.isContentType()) {
			return false;
		}
		boolean local = job.getJobDirection() == TransferJob.DIRECTION_LOCAL;
		// The primary worker takes only local copies. Numbered workers take the rest, and local
		// copies too in command line mode.
		if (this.threadIndex == -1) {
			return local;
		}
		return !local || AppPaths.isConsoleMode();
	}

	/**
	 * Locks and returns the first queued item this worker may run now.
	 */
	private TransferJob takeNextJob() {
		long now = System.currentTimeMillis();
		synchronized (this.queue) {
			// Deferrals whose time has passed are dropped before the scan.
			this.deferred.values().removeIf(until -> until.longValue() <= now);
			List<TransferJob> items = this.queue.items;
			for (int i = 0; i < items.size(); i++) {
				TransferJob job = items.get(i);
				// Skipped: items not queued, locked by another worker, or meant for another
				// worker.
				if (job == null || job.status != TransferJob.STATUS_QUEUING || job.locked || !accepts(job)) {
					continue;
				}
				Schedule schedule = job.getSchedule();
				// A scheduled item waits until its start time.
				if (schedule != null && schedule.startTime > now) {
					continue;
				}
				if (job.type == TransferJob.EXTENSION_GLACIER_DOWNLOAD
						&& ((GlacierRetrievalTask) job).statusCode != TransferJob.GLACIER_STATUS_SUCCEEDED) {
					// GlacierJobWorker makes the archive ready first
					continue;
				}
				Long until = this.deferred.get(job);
				if (until != null) {
					if (until.longValue() > now) {
						continue;
					}
					this.deferred.remove(job);
				}
				try {
					if (job.taskId != null && job.source != null && job.source.isDirectory()
							&& this.queue.index.hasRunnableDependency(job.taskId)) {
						// a folder waits for the items made for its entries
						continue;
					}
					// false: another worker holds the item.
					if (!job.tryLock(true)) {
						continue;
					}
				} catch (RuntimeException e) {
					log.error("Cannot lock " + job.getDescription() + ": " + e.getMessage());
					continue;
				}
				// Set while the queue lock is held, so no other worker can take the item between
				// the lock and the status change.
				job.status = TransferJob.STATUS_TRANSFERING;
				job.threadIndex = this.threadIndex;
				job.errorMessage = "";
				this.current = job;
				this.status = 3;
				this.abortRequested = false;
				this.reportedPosition = 0;
				return job;
			}
		}
		return null;
	}

	/**
	 * Called when no item could be taken: once nothing is left to run, the
	 * manager stops every worker and goes idle (in command line mode the
	 * worker stops and the queue shuts down).
	 */
	private void onQueueChecked() {
		// The secondary worker never ends the run. Any queued or running item keeps the run going.
		if (isSecondary() || hasPendingItems()) {
			return;
		}
		synchronized (this.manager) {
			if (this.manager.status == 2) {
				// not started yet, or idle already
				return;
			}
			synchronized (this) {
				this.working = false;
			}
			if (!AppPaths.isConsoleMode()) {
				// the run is over: every worker waits for Start again, not only the one that saw the end
				this.manager.stop();
				return;
			}
		}
		// Only a numbered worker shuts the command line queue down.
		if (this.threadIndex >= 0) {
			// the queue of the command line is done
			this.manager.shutdown(true);
		}
	}

	/**
	 * Whether the queue holds items still to run (queued or running).
	 */
	private boolean hasPendingItems() {
		synchronized (this.queue) {
			for (TransferJob job : this.queue.items) {
				// Content items do not keep the run going.
				if (job != null && !job.isContentType()
						&& (job.status == TransferJob.STATUS_QUEUING || job.status == TransferJob.STATUS_TRANSFERING)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ends the run of an item: an item still in the queue is unlocked, and
	 * queued again unless it failed.
	 */
	private void finish(TransferJob job) {
		// an aborted transfer leaves the connection out of step: it is dropped, not kept
		releaseSessions(!this.abortRequested);
		synchronized (this.queue) {
			// Only an item still marked as running goes back to queuing; success and failure are
			// kept.
			if (job.status == TransferJob.STATUS_TRANSFERING) {
				job.status = TransferJob.STATUS_QUEUING;
			}
			// (short) 0x8000 is -32768, which matches no worker index (0.., -1, -2).
			job.threadIndex = (short) 0x8000;
			job.unlock();
		}
		this.current = null;
		this.abortRequested = false;
		this.queue.repaintVisible();
	}

	// ------------------------------------------------------------------------------------------
	// Running one item

	private void process(TransferJob job) throws Exception {
		logInfo(Translations.getMessage("Processing by") + " " + getName() + ": " + job.getDescription() + " "
				+ describe(job));

		// a repeated item queues its next run
		Schedule schedule = job.getSchedule();
		// Only the first attempt queues the next run, so retries of the same run add no
		// duplicates.
		if (schedule != null && schedule.enabled && job.attempts == 0) {
			TransferJob next = Schedule.createNextRun(job, System.currentTimeMillis() + 1);
			if (next != null) {
				// the next run is an item of its own, outside the task of this one
				next.taskId = null;
				this.queue.insertItemsAfter(job, true, new Object[] { next });
			} else {
				logWarning(job.errorMessage);
			}
		}

		switch (job.type) {
		case TransferJob.EXTENSION_TYPE_DELETE:
			runOperation(job, new DeleteOperation());
			return;
		case TransferJob.EXTENSION_TYPE_MOVE_TO:
			runOperation(job, new RenameOperation());
			return;
		case TransferJob.EXTENSION_TYPE_CHMOD:
			runOperation(job, new ChmodHandler());
			return;
		case TransferJob.EXTENSION_METADATA:
			runOperation(job, new MetadataOperation());
			return;
		case TransferJob.EXTENSION_MFMT:
			runOperation(job, new DownloadOperation());
			return;
		case TransferJob.EXTENSION_SEND_COMMAND:
			runCommand((CommandOption) job);
			return;
		case TransferJob.EXTENSION_TYPE_MKDIR:
			runMakeDirectory(job);
			return;
		case TransferJob.EXTENSION_SYNC:
			runSync((ProcessingOption) job);
			return;
		case TransferJob.EXTENSION_MULTI_UPLOAD_PARENT:
			runMultiUpload((MultiUploadItem) job);
			return;
		case TransferJob.EXTENSION_MULTI_UPLOAD_CHILD:
			runUploadPart((MultiUploadPartItem) job);
			return;
		case TransferJob.EXTENSION_COMPUTE_CHECKSUM:
			runChecksum(job);
			return;
		case TransferJob.EXTENSION_MULTI_DOWNLOAD_PARENT:
			joinParts((MultiDownloadItem) job);
			return;
		default:
			transfer(job);
			return;
		}
	}

	/**
	 * Runs a QueueOperation (delete, move, chmod, metadata, MFMT) on the
	 * source of the item; a folder is split into items for its entries when
	 * the operation goes into folders.
	 */
	private void runOperation(TransferJob job, QueueOperation operation) throws Exception {
		operation.validate(job);
		// validate may mark the item failed; the operation is not run then.
		if (job.status == TransferJob.STATUS_FAIL) {
			logError(job.errorMessage);
			return;
		}
		FileEntry source = job.source;
		RemoteSession session = null;
		if (source.isRemote()) {
			session = openSource(job);
			if (session == null) {
				return;
			}
			((FtpFile) source).probeType(session);
		}
		if (source.isDirectory() && operation.isReady(job)
				&& (!source.isRemote() || operation.canRun(job) || operation.isMetadata())) {
			FileEntry[] entries = source.isRemote() ? ((FtpFile) source).listFiles(true, false, session)
					: source.listFiles();
			if (entries == null) {
				throw new IOException("Cannot list " + source.getDisplayPath());
			}
			// the item is replaced by items for its entries, or queued again behind them
			operation.executeSplit(job, session, null, entries, this.queue);
			return;
		}
		operation.execute(job, session);
		completed(job, null);
	}

	private void runCommand(CommandOption job) throws Exception {
		// A blank command fails the attempt.
		if (job.command == null || job.command.trim().length() == 0) {
			throw new ServiceException("No command to send");
		}
		// With no remote source, the command runs on this machine.
		if (job.source == null || !job.source.isRemote()) {
			Platform.execute(job.command, job.source == null ? null : job.source.getAbsolutePath(), null, null);
			completed(job, null);
			return;
		}
		RemoteSession session = openSource(job);
		if (session == null) {
			return;
		}
		if (job.source.isDirectory()) {
			session.sendCwd(job.source.getPath());
		}
		String reply = session.execute(job.command);
		if (reply != null && reply.length() > 0) {
			logInfo(reply);
		}
		completed(job, null);
	}

	private void runMakeDirectory(TransferJob job) throws Exception {
		FileEntry dir = job.source;
		if (dir.isRemote()) {
			RemoteSession session = openSource(job);
			if (session == null) {
				return;
			}
			// A type of 0 means nothing exists there. An existing folder counts as done without
			// being created again.
			if (session.getTypeOf(dir.getPath()) == 0 && !session.applyOptions((FtpFile) dir, null)) {
				throw new ServiceException("Failed to create " + dir.getDisplayPath());
			}
		} else if (!dir.exists() && !dir.createDirectories()) {
			throw new IOException("Failed to create " + dir.getDisplayPath());
		}
		completed(job, null);
	}

	/**
	 * Compares both sides of a queued synchronisation; the item is replaced
	 * by the transfers it needs (SyncJob.runSync).
	 */
	private void runSync(ProcessingOption job) throws Exception {
		SyncJob sync = job.options;
		if (sync == null) {
			throw new ServiceException("The synchronization item has no options");
		}
		if (job.source != null) {
			sync.setLeftItem(job.source);
		}
		if (job.target != null) {
			sync.setRightItem(job.target);
		}
		TextPaneLogger messages = (this.logger instanceof TextPaneLogger) ? (TextPaneLogger) this.logger
				: AppResources.getInstance().createSourcePanel((ContentView) null);
		sync.runSync(true, null, messages, job);
		sync.runSync(false, null, messages, job);
	}

	/**
	 * The steps of a multipart upload: start it and queue its parts, then,
	 * once the parts are sent, join them; or abort it.
	 */
	private void runMultiUpload(MultiUploadItem job) throws Exception {
		RemoteSession session = openTarget(job);
		if (session == null) {
			return;
		}
		FileSystemAccess store = multipartStore(session);
		String path = job.target.getPath();
		switch (job.step) {
		case MultiUploadItem.STEP_START_UPLOAD: {
			// A negative size means it is not known yet; it is taken from the source.
			if (job.fileSize < 0) {
				job.fileSize = job.source.getSize();
			}
			if (job.partSize <= 0) {
				job.setPartSize(GlobalOptions.getInstance().getMultiDownloadPartSize());
			}
			MultipartUpload upload = store.startMultipartUpload(job.source,
					path, new ContentSpec(job.source, job.getOriginMd5(), null), job.partSize);
			job.uploadId = upload.getUploadId();
			int count = AbstractFileSystem.partCount(job.fileSize, job.partSize);
			List<TransferJob> parts = new ArrayList<TransferJob>(count);
			for (int i = 0; i < count; i++) {
				MultiUploadPartItem part = new MultiUploadPartItem();
				part.partIndex = i;
				part.targetSink = job.targetSink;
				part.overwriteMode = job.overwriteMode;
				parts.add(part);
			}
			// The parts join the task of the upload before they are queued. The item itself stays
			// queued at the next step, so a later run completes the upload.
			this.queue.index.createTask(job, parts, false);
			job.step = MultiUploadItem.STEP_UPLOAD_PARTS;
			this.queue.insertItemsAfter(job, false, parts.toArray());
			logInfo("Multipart upload of " + count + " part(s) started: " + path);
			return;
		}
		case MultiUploadItem.STEP_UPLOAD_PARTS:
		case MultiUploadItem.STEP_UPLOAD_COMPLETE: {
			MultipartUpload upload = store.createUploadHandle(job.uploadId, job.target);
			// Glacier takes the tree hash of the whole file; other stores get no checksum.
			String checksum = ((Site) job.target.getSite()).isGlacier() ? job.getTreeHash() : null;
			// Set before the request, so a retry after a failure goes straight to completion
			// again.
			job.step = MultiUploadItem.STEP_UPLOAD_COMPLETE;
			store.completeMultipartUpload(upload, job.fileSize, checksum);
			job.updateTransferred(job.fileSize);
			completed(job, null);
			return;
		}
		case MultiUploadItem.STEP_ABORT_UPLOAD:
		default: {
			// An upload that was never started has nothing to abort remotely; the item is removed
			// either way.
			if (job.uploadId != null) {
				store.abortMultipartUpload(store.createUploadHandle(job.uploadId, job.target));
			}
			logInfo("Multipart upload aborted: " + path);
			this.queue.removeItem(job, true, null);
			return;
		}
		}
	}

	private void runUploadPart(MultiUploadPartItem part) throws Exception {
		MultiUploadItem upload = parentUpload(part);
		if (upload == null) {
			throw new ServiceException("The multipart upload of this part is not in the queue");
		}
		// Parts of an aborted upload are dropped without sending.
		if (upload.step == MultiUploadItem.STEP_ABORT_UPLOAD) {
			this.queue.removeItem(part, true, null);
			return;
		}
		// The session is opened for the target of the upload but kept as this worker's source
		// session.
		RemoteSession session = openSession(upload.target, part.targetSink, true);
		if (session == null) {
			return;
		}
		FileSystemAccess store = multipartStore(session);
		session.client.setProgressListener(this);
		MultipartUpload handle = store.createUploadHandle(upload.uploadId, upload.target);
		store.uploadPart(handle, upload.source, part.partIndex, upload.partSize);
		// The part counts as fully sent: its length, as given by partLength.
		part.updateTransferred(AbstractFileSystem.partLength(upload.fileSize, upload.partSize, part.partIndex));
		completed(part, null);
	}

	private void runChecksum(TransferJob job) throws Exception {
		MultiUploadItem upload = parentUpload(job);
		if (upload == null) {
			throw new ServiceException("The checksum item has no multipart upload");
		}
		// recomputes the checksums of the parts (tree hashes of 1 MB chunks)
		new Combiner().verifyChecksums(job, this.queue.index, upload.partSize);
		if (this.abortRequested) {
			throw new TransferException("Aborted");
		}
		completed(job, null);
	}

	private MultiUploadItem parentUpload(TransferJob part) {
		GroupTransfer task = part.findTask(this.queue);
		if (task != null && task.parent instanceof MultiUploadItem) {
			return (MultiUploadItem) task.parent;
		}
		return null;
	}

	private static FileSystemAccess multipartStore(RemoteSession session) throws ServiceException {
		if (!(session.client instanceof FileSystemAccess)) {
			throw new ServiceException("The site does not take multipart uploads");
		}
		return (FileSystemAccess) session.client;
	}

	/**
	 * Joins the parts of a multipart download into the target file.
	 */
	private void joinParts(MultiDownloadItem job) throws Exception {
		// Every part must be finished before they are joined.
		if (!job.isQueueFree()) {
			throw new TransferException("Some parts of the download are missing");
		}
		List<FileEntry> parts = job.getParts();
		prepareLocalParent(job.target);
		// decrypts an encrypted download while the parts are joined
		OutputStream out = job.ensureJobInfo().getOutputStream();
		long position = 0;
		try {
			byte[] buffer = new byte[TransferConstants.BLOCKSIZE];
			for (FileEntry part : parts) {
				InputStream in = part.openInputStream();
				try {
					// The position carries across parts, so progress covers the whole file.
					position = copy(in, out, buffer, position);
				} finally {
					in.close();
				}
			}
		} finally {
			out.close();
		}
		// The parts are deleted only after the whole output is written and closed. A failure
		// before that leaves them.
		for (FileEntry part : parts) {
			part.delete();
		}
		completed(job, null);
	}

	/**
	 * Copies the source of the item to its target: a download, an upload, a
	 * site to site copy or a local copy; a folder is replaced by items for
	 * its entries.
	 */
	private void transfer(TransferJob job) throws Exception {
		short direction = job.getJobDirection();
		if (direction == TransferJob.DIRECTION_ERROR) {
			job.status = TransferJob.STATUS_FAIL;
			job.errorMessage = job.target != null && job.target.isArchive()
					? "FTP download to the archive file is not allowed." : "The item has no source or target";
			logError(job.errorMessage);
			return;
		}
		FileEntry source = job.source;
		if (source.isRemote()) {
			if (openSource(job) == null) {
				return;
			}
			((FtpFile) source).probeType(this.sourceSession);
			if (source.isFile() && source.getSize() <= 0) {
				// queued without a listing (a loaded queue, a URL): the size for the overwrite rules and progress
				((FtpFile) source).setSize(this.sourceSession.client.getSize(source.getPath()));
			}
		}
		// When both ends are on one site, openTarget reuses the source session.
		if (job.target.isRemote() && openTarget(job) == null) {
			return;
		}
		// A folder is expanded only after both sessions are open, since expanding needs them.
		if (source.isDirectory()) {
			expandFolder(job);
			return;
		}

		long offset = 0;
		long existing = targetSize(job);
		int choice = resolveOverwrite(job, existing);
		switch (choice) {
		case -1:
			job.status = TransferJob.STATUS_FAIL;
			job.errorMessage = "Cancelled by the user";
			logWarning(job.errorMessage + ": " + describe(job));
			return;
		case 2:
			logInfo(Translations.getMessage("Skip") + " " + describe(job));
			this.queue.removeItem(job, true, null);
			return;
		case 3:
			// Resume from the size of the existing target. For example, 40 of 100 bytes resumes at
			// 40, while 100 of 100 is skipped as complete.
			offset = existing;
			long expected = source.getSize();
			if (job.getRange() != null && job.getRange().getLength() != null) {
				expected = job.getRange().getLength().longValue();
			}
			if (expected >= 0 && offset >= expected) {
				// complete already
				logInfo(Translations.getMessage("Skip") + " " + describe(job));
				this.queue.removeItem(job, true, null);
				return;
			}
			break;
		case 4:
			job.target = uniqueTarget(job);
			break;
		default:
			break;
		}

		// Only a fresh download is split into parts; a resumed one is not, and neither is one that
		// is already a multipart download.
		if (direction == TransferJob.DIRECTION_DOWNLOAD && offset == 0
				&& job.type != TransferJob.EXTENSION_MULTI_DOWNLOAD_PARENT && MultiDownloadItem.shouldSplit(job)) {
			MultiDownloadItem.splitIntoParts(this.queue, job);
			return;
		}

		job.baseOffset = offset;
		UploadResult2 result = null;
		switch (direction) {
		case TransferJob.DIRECTION_DOWNLOAD:
			download(job, this.sourceSession, job.target, offset);
			break;
		case TransferJob.DIRECTION_UPLOAD:
			result = upload(job, this.targetSession, job.source, offset);
			break;
		case TransferJob.DIRECTION_FXP:
			result = copyBetweenSites(job, offset);
			break;
		default:
			copyLocal(job, offset);
			break;
		}
		// A cancelled client may return normally, so the abort flag is checked again here.
		if (this.abortRequested) {
			throw new TransferException("Aborted");
		}
		// The source is deleted only after the copy succeeded.
		if (job.isMove()) {
			deleteSource(job);
		}
		completed(job, result);
		afterTransfer(job);
	}

	private void download(TransferJob job, RemoteSession session, FileEntry target, long offset) throws Exception {
		prepareLocalParent(target);
		DownloadOptions options = new DownloadOptions(job.getRange());
		if (job instanceof GlacierRetrievalTask) {
			options.jobId = ((GlacierRetrievalTask) job).jobId;
		}
		session.client.setProgressListener(this);
		// resume continues the existing target; resetResume starts the file over.
		if (offset > 0) {
			session.client.resume();
		} else {
			session.client.resetResume();
		}
		session.client.get(target.getAbsolutePath(), job.source.getPath(), options);
	}

	private UploadResult2 upload(TransferJob job, RemoteSession session, FileEntry source, long offset)
			throws Exception {
		session.client.setProgressListener(this);
		if (offset > 0) {
			session.client.resume();
		} else {
			session.client.resetResume();
		}
		UploadResult2 result = session.client.put(source, job.target.getPath(), offset > 0,
				new ContentSpec(source, job.getOriginMd5(), null));
		// The target entry now matches the uploaded file: type 1 and the source size.
		if (job.target instanceof FtpFile) {
			((FtpFile) job.target).setSize(source.getSize());
			((FtpFile) job.target).setType((short) 1);
		}
		return result;
	}

	/**
	 * A site to site copy: on the server when both ends are one site of an
	 * object store, else through a local temporary file.
	 */
	private UploadResult2 copyBetweenSites(TransferJob job, long offset) throws Exception {
		Site from = (Site) job.source.getSite();
		Site to = (Site) job.target.getSite();
		// One session on an object store: the server copies (or moves) directly. The move flag is
		// cleared so the source is not deleted again.
		if (this.sourceSession == this.targetSession && from.isObjectStore()) {
			this.sourceSession.client.setProgressListener(this);
			this.sourceSession.client.copy(job.source.getPath(), this.targetSession.client, job.target.getPath(),
					job.isMove(), job.source.getSize(), null);
			if (job.isMove()) {
				job.setMove(false);
			}
			return null;
		}
		FileEntry temp = job.getTempFile();
		if (temp == null) {
			temp = job.createTempFile();
		}
		if (temp == null) {
			throw new IOException("Cannot create a temporary file for the copy to " + to.getDisplayName());
		}
		try {
			// The temporary file is always downloaded whole; only the upload uses the resume
			// offset.
			download(job, this.sourceSession, temp, 0);
			if (this.abortRequested) {
				throw new TransferException("Aborted");
			}
			// The upload leg counts from 0 again, so the queue total gets the bytes of both legs.
			this.reportedPosition = 0;
			return upload(job, this.targetSession, temp, offset);
		} finally {
			// The temporary file is closed whatever happened.
			job.closeTempFile();
		}
	}

	private void copyLocal(TransferJob job, long offset) throws Exception {
		FileEntry source = job.source;
		FileEntry target = job.target;
		prepareLocalParent(target);
		InputStream in = source.openInputStream();
		try {
			long skipped = 0;
			// skip may move fewer bytes than asked, so it is repeated until the offset is reached
			// or nothing more is skipped.
			while (skipped < offset) {
				long n = in.skip(offset - skipped);
				if (n <= 0) {
					break;
				}
				skipped += n;
			}
			// Appends when resuming.
			OutputStream out = target.openOutputStream(offset > 0);
			try {
				// Progress counts the bytes of this run from 0, even when resuming.
				copy(in, out, new byte[TransferConstants.BLOCKSIZE], 0);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		// The timestamp is not set on archive entries; the archive is flushed instead.
		if (source.getLastModified() != null && !target.isArchive()) {
			target.setLastModified(source.getLastModified());
		}
		if (target.isArchive()) {
			// flush the archive
			TransferJob close = new TransferJob();
			close.source = target;
			new CloseOperation().execute(close, null);
		}
	}

	private void deleteSource(TransferJob job) throws Exception {
		if (job.source.isRemote()) {
			this.sourceSession.deleteFile((FtpFile) job.source);
		} else if (!job.source.delete()) {
			throw new IOException("Failed to delete " + job.source.getDisplayPath());
		}
	}

	/**
	 * Whether the skip filters (Filters dialog: extensions, file and folder
	 * patterns) leave <code>entry</code> out of a folder transfer.
	 */
	static boolean isSkipped(FileEntry entry) {
		String name = entry.getName();
		if (entry.isDirectory()) {
			return FileAssociations.matchesDirPattern(name);
		}
		return FileAssociations.isSkipped(name) || FileAssociations.matchesFilePattern(name);
	}

	/**
	 * Creates the target folder and replaces the item by items for the
	 * entries of the source folder.
	 */
	private void expandFolder(TransferJob job) throws Exception {
		FileEntry source = job.source;
		FileEntry target = job.target;
		if (target.isRemote()) {
			// The target folder is created only when nothing exists at its path.
			if (this.targetSession.getTypeOf(target.getPath()) == 0
					&& !this.targetSession.applyOptions((FtpFile) target, null)) {
				throw new ServiceException("Failed to create " + target.getDisplayPath());
			}
		} else if (!target.isArchive() && !target.exists() && !target.createDirectories()) {
			throw new IOException("Failed to create " + target.getDisplayPath());
		}
		FileEntry[] entries = source.isRemote() ? ((FtpFile) source).listFiles(true, false, this.sourceSession)
				: source.listFiles();
		if (entries == null) {
			throw new IOException("Cannot list " + source.getDisplayPath());
		}
		List<TransferJob> jobs = new ArrayList<TransferJob>(entries.length);
		for (int i = 0; i < entries.length; i++) {
			String name = entries[i].getName();
			if (isSkipped(entries[i])) {
				logInfo("Skipped by the filters: " + entries[i].getDisplayPath());
				continue;
			}
			FileEntry child;
			if (target.isRemote()) {
				child = FtpFile.resolve((FtpFile) target, name);
			} else if (target.isArchive()) {
				child = ArchiveFile.resolveChild((ArchiveFile) target, name, false);
			} else {
				child = FileEntry.resolve(target, name);
			}
			// Entries may go as multipart uploads.
			TransferJob entryJob = createTask(entries[i], job.sourceSink, child, job.targetSink, job.overwriteMode,
					true);
			entryJob.setMove(job.isMove());
			// The entries join the task of the folder.
			entryJob.taskId = job.taskId;
			jobs.add(entryJob);
		}
		logInfo(describe(job) + ": " + jobs.size() + " item(s)");
		if (jobs.isEmpty()) {
			if (job.isMove() && entries.length == 0) {
				// the entries are moved: the emptied folder goes too (one holding skipped entries stays)
				deleteSource(job);
			}
			completed(job, null);
			return;
		}
		if (job.isMove()) {
			// a moved folder is queued again behind its entries, to be deleted once they are moved
			this.queue.index.createTask(job, jobs, true);
			jobs.add(job);
			this.queue.replaceItem(job, jobs.toArray());
			return;
		}
		if (job.taskId != null) {
			// the entries take the place of the folder in its task
			GroupTransfer task = this.queue.index.getTask(job.taskId);
			if (task != null) {
				// The folder counted as one item of the task, so both counts grow by the entries
				// minus one. A folder of 3 entries adds 2.
				task.doneCount += jobs.size() - 1;
				task.totalCount += jobs.size() - 1;
			}
		}
		this.queue.replaceItem(job, jobs.toArray());
	}

	/**
	 * Opens what a download for viewing or editing fetched.
	 */
	private void afterTransfer(TransferJob job) {
		// Only local downloads are opened afterwards.
		if (job.getJobDirection() != TransferJob.DIRECTION_DOWNLOAD || job.target.isRemote()) {
			return;
		}
		final FileEntry file = job.target;
		if (job.type == TransferJob.EXTENSION_TYPE_EDIT) {
			// A registered association comes first; the editor command from the options is used
			// only if there is none.
			Association association = FileRegistry.acquire(file);
			if (association != null) {
				association.open(file);
				return;
			}
			String editor = GlobalOptions.getInstance().getEditorCommand();
			if (editor != null && editor.trim().length() > 0) {
				new Association("editor", editor, GlobalOptions.getInstance().getEditorArguments(), 0).open(file);
			}
		} else if (job instanceof CategoryOption) {
			final CategoryOption option = (CategoryOption) job;
			// Bookmarks and their store are updated on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					importSites(option, file);
				}
			});
		} else if (job.type == TransferJob.EXTENSION_TYPE_VIEW) {
			final ContentView view = job.sourceSink != null ? job.sourceSink : job.targetSink;
			if (view instanceof FilePanel) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						((FilePanel) view).viewItem(file);
					}
				});
			}
		}
	}

	/**
	 * Imports the site list a backup item fetched into its bookmark folder.
	 */
	private void importSites(CategoryOption option, FileEntry file) {
		AppResources resources = AppResources.getInstance();
		// Falls back to the "Site" folder when the item names none or the name is not a folder.
		Object folder = option.category == null ? null : resources.sessionTable.get(option.category);
		if (!(folder instanceof BookmarkFolder)) {
			folder = resources.sessionTable.get("Site");
		}
		if (!(folder instanceof BookmarkFolder)) {
			logWarning("No bookmark folder to import " + file.getDisplayPath() + " into");
			return;
		}
		int count = BookmarkStore2.getInstance().importBookmarks((BookmarkFolder) folder, file);
		BookmarkStore2.getInstance().save(true);
		logInfo(count + " site(s) imported from " + file.getDisplayPath());
	}

	// ------------------------------------------------------------------------------------------
	// Overwrite rules

	/**
	 * What to do when the target exists (<code>size</code>, from targetSize): 0 it does not exist,
	 * 1 overwrite, 2 skip, 3 resume, 4 rename, -1 the user cancelled.
	 */
	private int resolveOverwrite(final TransferJob job, long size) throws Exception {
		// No existing target, so there is nothing to decide.
		if (size < 0) {
			return 0;
		}
		int mode = job.overwriteMode;
		// Mode 5 always overwrites. Modes 1 to 4 are the answer itself, and the rules are not
		// asked.
		if (mode == 5) {
			return 1;
		}
		if (mode >= 1 && mode <= 4) {
			return mode;
		}
		short direction = job.getJobDirection();
		ActionHandler handler = ruleHolder(job, direction);
		// A rule of 0 means the user is asked.
		int sizeCompare = AppResources.compareSizes(job.source.getSize(), size);
		int rule = handler.getTransferRule(sizeCompare, direction);
		if (rule != 0) {
			return rule;
		}
		// With no screen to ask on, an existing target is skipped.
		if (AppPaths.isConsoleMode() || GraphicsEnvironment.isHeadless()) {
			logWarning("The target exists, skipped (no one to ask): " + describe(job));
			return 2;
		}
		final OverwriteDialog[] dialog = new OverwriteDialog[1];
		try {
			// The worker blocks until the dialog is closed.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					dialog[0] = OverwriteDialog.openSingle(job, false);
				}
			});
		} catch (InvocationTargetException e) {
			throw new ServiceException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		if (dialog[0] == null || dialog[0].result != JOptionPane.OK_OPTION) {
			return -1;
		}
		if (dialog[0].choice > 0) {
			return dialog[0].choice;
		}
		// an "... All" button set the rule of the site for this session
		rule = handler.getTransferRule(sizeCompare, direction);
		return rule != 0 ? rule : -1;
	}

	/**
	 * Rules come from the site downloaded from, the site written to for uploads and site to site
	 * copies, and the global registry for local copies.
	 */
	private static ActionHandler ruleHolder(TransferJob job, short direction) {
		switch (direction) {
		case TransferJob.DIRECTION_DOWNLOAD:
			return job.source.getSite();
		case TransferJob.DIRECTION_UPLOAD:
		case TransferJob.DIRECTION_FXP:
			return job.target.getSite();
		default:
			return HandlerRegistry.getInstance();
		}
	}

	/**
	 * The size of the existing target, -1 if there is none.
	 */
	private long targetSize(TransferJob job) throws Exception {
		FileEntry target = job.target;
		if (target.isRemote()) {
			int type;
			try {
				// A target folder that cannot be listed counts as no target yet.
				type = this.targetSession.getTypeOf(target.getPath());
			} catch (IOException e) {
				// the folder of the target cannot be listed: no target yet
				logDebug(e.getMessage());
				return -1;
			} catch (ServiceException e) {
				logDebug(e.getMessage());
				return -1;
			}
			if (type == 0) {
				return -1;
			}
			// The type and size found are stored on the target entry for the overwrite dialog and
			// progress.
			long size = this.targetSession.client.getSize(target.getPath());
			((FtpFile) target).setType((short) type);
			((FtpFile) target).setSize(size);
			return size;
		}
		if (!target.exists()) {
			return -1;
		}
		return target.getSize();
	}

	/**
	 * The target renamed to a name not taken yet: "name(1).ext", ...
	 */
	private FileEntry uniqueTarget(TransferJob job) throws Exception {
		FileEntry target = job.target;
		FileEntry parent = target.getParentFile();
		String name = target.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		// Tries "(1)" to "(9999)" before the last dot. "a.tar.gz" becomes "a.tar(1).gz"; ".bashrc"
		// (dot at 0) becomes ".bashrc(1)".
		for (int i = 1; i < 10000; i++) {
			String candidate = base + "(" + i + ")" + extension;
			FileEntry renamed;
			if (target.isRemote()) {
				renamed = FtpFile.resolve((FtpFile) parent, candidate);
				if (this.targetSession.getTypeOf(renamed.getPath()) == 0) {
					return renamed;
				}
			} else {
				renamed = target.isArchive() ? ArchiveFile.resolveChild((ArchiveFile) parent, candidate, false)
						: FileEntry.resolve(parent, candidate);
				if (!renamed.exists()) {
					return renamed;
				}
			}
		}
		throw new IOException("No free name for " + target.getDisplayPath());
	}

	// ------------------------------------------------------------------------------------------
	// Sessions

	private RemoteSession openSource(TransferJob job) throws Exception {
		return openSession(job.source, job.sourceSink, true);
	}

	private RemoteSession openTarget(TransferJob job) throws Exception {
		// One site, one session: the source session is shared as the target session.
		if (this.sourceSession != null && job.source != null && job.source.isRemote()
				&& job.source.getSite() == job.target.getSite()) {
			this.targetSession = this.sourceSession;
			return this.targetSession;
		}
		return openSession(job.target, job.targetSink, false);
	}

	/**
	 * Opens and connects the session of the site of <code>file</code>;
	 * null, with the item queued again, while the session is in use.
	 */
	private RemoteSession openSession(FileEntry file, ContentView view, boolean source) throws Exception {
		// null while the site's session is in use. The item goes back to queuing and is left aside
		// for BUSY_DELAY, so other items run meanwhile.
		RemoteSession session = RemoteSession.open((FtpFile) file, null);
		if (session == null) {
			TransferJob job = this.current;
			if (job != null) {
				job.status = TransferJob.STATUS_QUEUING;
				synchronized (this.queue) {
					this.deferred.put(job, Long.valueOf(System.currentTimeMillis() + BUSY_DELAY));
				}
			}
			logDebug("The session of " + ((Site) file.getSite()).getDisplayName() + " is in use; the item waits");
			return null;
		}
		// Kept before connecting, so releaseSessions frees the session even when connect throws.
		if (!source) {
			this.targetSession = session;
		} else {
			this.sourceSession = session;
		}
		bundleWith(view, session);
		session.setListener(sessionLogger());
		session.connect();
		return session;
	}

	/**
	 * The first worker, when transfers are bundled, shows its session in the
	 * remote file panel the item came from, while that panel has no session.
	 */
	private void bundleWith(ContentView view, RemoteSession session) {
		// At most one panel per worker, and only when bundling is on.
		if (!this.bundle || this.bundledPanel != null || !(view instanceof RemoteDirectoryPanel)) {
			return;
		}
		final RemoteDirectoryPanel panel = (RemoteDirectoryPanel) view;
		final boolean[] bundled = new boolean[1];
		try {
			// Waits for the panel's answer. A failure leaves the worker unbundled.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					bundled[0] = panel.bundle(QueueExecutor.this);
				}
			});
		} catch (Exception e) {
			log.debug("Bundling failed: " + e.getMessage());
		}
		if (bundled[0]) {
			this.bundledPanel = panel;
		}
	}

	private void unbundle() {
		// The request is cleared even when no panel is bundled.
		this.releaseRequested = false;
		final RemoteDirectoryPanel panel = this.bundledPanel;
		if (panel == null) {
			return;
		}
		this.bundledPanel = null;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				panel.unbundle(false);
			}
		});
	}

	private void releaseSessions(boolean keep) {
		RemoteSession source = this.sourceSession;
		RemoteSession target = this.targetSession;
		this.sourceSession = null;
		this.targetSession = null;
		if (source != null) {
			// The worker stops listening before the session goes back. A session shared by both
			// ends is released once.
			source.client.setProgressListener(null);
			RemoteSession.release(source, keep);
		}
		if (target != null && target != source) {
			target.client.setProgressListener(null);
			RemoteSession.release(target, keep);
		}
	}

	// ------------------------------------------------------------------------------------------
	// End of an item

	/**
	 * Removes the finished item from the queue (logged, counted in the
	 * history).
	 */
	private void completed(TransferJob job, UploadResult2 result) {
		job.status = TransferJob.STATUS_SUCCESS;
		this.queue.removeItem(job, false, result);
		logInfo(Translations.getMessage("ok") + " " + describe(job));
	}

	/**
	 * Counts a failed attempt: the item is queued again until the attempts
	 * of its site are used up, then marked failed. An aborted item stays as
	 * the abort left it.
	 */
	private void failed(TransferJob job, Throwable error) {
		String message = DialogUtils.getErrorMessage(error);
		job.errorMessage = message == null ? error.toString() : message;
		logError(job.errorMessage + ": " + describe(job));
		// An abort is not counted as an attempt: the item is queued again unless it was marked
		// failed.
		if (this.abortRequested) {
			if (job.status != TransferJob.STATUS_FAIL) {
				job.status = TransferJob.STATUS_QUEUING;
			}
			return;
		}
		short direction = job.getJobDirection();
		if (direction == TransferJob.DIRECTION_DOWNLOAD || direction == TransferJob.DIRECTION_UPLOAD
				|| direction == TransferJob.DIRECTION_FXP) {
			try {
				// For transfers, updateProgress(0) may throw, which marks the item failed. Other
				// items fail at once.
				job.updateProgress(0);
			} catch (Exception e) {
				job.status = TransferJob.STATUS_FAIL;
			}
		} else {
			job.status = TransferJob.STATUS_FAIL;
		}
		if (job.status != TransferJob.STATUS_FAIL) {
			job.status = TransferJob.STATUS_QUEUING;
			// The option is in seconds; for example, 30 waits 30000 ms. Any notifyAll (wake-up,
			// stop, state change) ends the wait early.
			long delay = GlobalOptions.getInstance().getConnectRetryDelay() * 1000L;
			logInfo("Retry in " + GlobalOptions.getInstance().getConnectRetryDelay() + "s");
			synchronized (this) {
				if (delay > 0 && !this.retired) {
					waitQuietly(delay);
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Progress

	/**
	 * Copies the stream to <code>out</code>, reporting the position counted on from
	 * <code>position</code>; stops with a TransferException when the item is aborted.
	 */
	private long copy(InputStream in, OutputStream out, byte[] buffer, long position)
			throws IOException, TransferException {
		int n;
		// Stops at end of stream. The abort is checked before each buffer is written.
		while ((n = in.read(buffer)) > 0) {
			if (this.abortRequested) {
				throw new TransferException("Aborted");
			}
			out.write(buffer, 0, n);
			position += n;
			onProgress(position);
		}
		return position;
	}

	/**
	 * Bytes transferred in the current item (TransferListener).
	 */
	@Override
	public void onProgress(long position) {
		TransferJob job = this.current;
		if (job == null) {
			return;
		}
		// Only growth is added to the queue total. A lower position (a restarted leg) adds nothing
		// but becomes the new baseline.
		long delta = position - this.reportedPosition;
		if (delta > 0) {
			this.queue.addTransferred(delta);
		}
		this.reportedPosition = position;
		job.updateTransferred(position);
		this.queue.updateTimers();
	}

	// ------------------------------------------------------------------------------------------
	// Logging

	private StepListener sessionLogger() {
		// The worker's own log pane is used unless transfers are bundled; otherwise a new source
		// panel logger is made.
		if (this.logger != null && !this.bundle) {
			return this.logger;
		}
		return AppResources.getInstance().createSourcePanel((ContentView) null);
	}

	private static String describe(TransferJob job) {
		String text = job.source != null ? job.source.getDisplayPath() : "";
		if (job.target != null) {
			text += " -> " + job.target.getDisplayPath();
		}
		return text;
	}

	private void logInfo(String message) {
		StepListener listener = sessionLogger();
		if (listener != null) {
			listener.notifyInfo(message);
		}
		log.info(getName() + ": " + message);
	}

	private void logWarning(String message) {
		StepListener listener = sessionLogger();
		if (listener != null) {
			listener.notifyWarning(message);
		}
		log.warn(getName() + ": " + message);
	}

	private void logError(String message) {
		StepListener listener = sessionLogger();
		if (listener != null) {
			listener.notifyError(message);
		}
		log.error(getName() + ": " + message);
	}

	private void logDebug(String message) {
		log.debug(getName() + ": " + message);
	}

	private static void prepareLocalParent(FileEntry target) {
		// Remote and archive targets have no local folder to create.
		if (target.isRemote() || target.isArchive()) {
			return;
		}
		File file = new File(target.getAbsolutePath());
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}
}
