package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Folder synchronisation (SyncJob, SyncListModel, SyncPair) between a local
 * folder and an FTP site (Apache FtpServer on a loopback port), its jobs run
 * by the queue's own workers (QueueExecutor). Sync is a Pro feature: the
 * classes are called directly, no licence is used.
 */
class SyncTest
{
	@TempDir
	static Path tmp;

	private static FtpServer server;
	private static Site site;
	private static Path home;
	private static QueueModel queue;
	private static List<QueueExecutor> workers = new ArrayList<QueueExecutor>();

	@BeforeAll
	static void start() throws Exception
	{
		// Set first, so the reports and saved settings of these tests go under the temporary
		// folder.
		AppPaths.setConfigDir(tmp.resolve("config").toString());
		home = Files.createDirectories(tmp.resolve("home"));
		server = startFtp(tmp, home);
		site = ftpSite(server);

		// the queue as the program builds it, with a numbered and the primary (local) worker
		queue = new QueueModel();
		AppResources.getInstance().filePanel = queue;
		WorkerManager manager = new WorkerManager(queue);
		for (short index : new short[] { 0, -1 })
		{
			QueueExecutor worker = new QueueExecutor(manager, false, queue, null, index);
			worker.start();
			worker.resumeWorking();
			workers.add(worker);
		}
	}

	/** Starts Apache FtpServer on a free loopback port, for user bob with the given home folder. */
	static FtpServer startFtp(Path tmp, Path home) throws Exception
	{
		FtpServer server = new FtpTestServer(tmp, "bob", "pw", home).server;
		return server;
	}

	/** The site of that server, as the site manager saves it. */
	static Site ftpSite(FtpServer server) throws Exception
	{
		// The port is read back from the "default" listener, since the server takes a free port.
		return FtpTestServer.site("sync-test", Site.PROTOCOL_STANDARD,
				((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort(), "bob", "pw");
	}

	@AfterAll
	static void stop()
	{
		for (QueueExecutor worker : workers)
			worker.setState(QueueExecutor.STATE_RETIRE, true);
		if (server != null)
			server.stop();
	}

	private static void write(Path file, String text, long time) throws Exception
	{
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		// The times are set after writing, because writing stamps the file with the current time.
		Files.setLastModifiedTime(file, FileTime.fromMillis(time));
	}

	private static String read(Path file) throws Exception
	{
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/** Two folders: equal, left only, right only, newer on the left, newer on the right. */
	private static void fill(Path left, Path right) throws Exception
	{
		// old is 48 hours back and recent one minute back. That gap decides which side is newer,
		// and it puts old outside and recent inside a one-day age limit.
		long old = System.currentTimeMillis() - 3600000L * 48;
		long recent = System.currentTimeMillis() - 60000L;
		write(left.resolve("same.txt"), "same", old);
		write(right.resolve("same.txt"), "same", old);
		write(left.resolve("left.txt"), "left only", recent);
		write(right.resolve("right.txt"), "right only", recent);
		write(left.resolve("newer-left.txt"), "new left text", recent);
		write(right.resolve("newer-left.txt"), "old", old);
		write(left.resolve("newer-right.txt"), "old", old);
		write(right.resolve("newer-right.txt"), "new right text", recent);
		// skip.log exists only on the left. It is kept out by "*.log" in the two-way test and by
		// the "*.txt" include mask in the masks test.
		write(left.resolve("skip.log"), "log", recent);
	}

	private static SyncJob job(Path left, String remote)
	{
		SyncJob job = new SyncJob();
		job.setLeftItem(FileEntry.fromFile(left.toFile()));
		FtpFile right = FtpFile.ofSite(site, remote);
		right.setType((short) 2);
		job.setRightItem(right);
		return job;
	}

	/** Queues the sync as the dialog's Queue settings does. */
	private static ProcessingOption enqueue(SyncJob job, Schedule schedule)
	{
		ProcessingOption item = new ProcessingOption();
		item.options = job;
		item.source = job.leftItem;
		item.target = job.rightItem;
		if (schedule != null)
			item.setSchedule(schedule);
		queue.appendItems(new TaskOption[] { item });
		// Workers are woken so they take the new item at once.
		for (QueueExecutor worker : workers)
			worker.wakeUp();
		return item;
	}

	private static void runQueued(SyncJob job) throws Exception
	{
		enqueue(job, null);
		waitForQueue();
	}

	/** Waits until the workers have run every item of the queue. */
	private static void waitForQueue() throws Exception
	{
		for (QueueExecutor worker : workers)
			worker.wakeUp();
		// Polls every 100 ms for up to 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			// items is read under the queue's lock, as the workers change it.
			synchronized (queue)
			{
				if (queue.items.isEmpty())
					return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("queue not done: " + queue.items);
	}

	private static void waitForCopies(Path file) throws Exception
	{
		ProgramWindow.waitUntil(() -> Files.exists(file), 30000, file + " copied");
	}

	private static javax.swing.JButton findButton(java.awt.Container parent, javax.swing.Icon icon)
	{
		for (java.awt.Component child : parent.getComponents())
		{
			// Icons are matched by identity, so this only finds a button built from the same
			// instance AppResources loaded.
			if (child instanceof javax.swing.JButton && ((javax.swing.JButton) child).getIcon() == icon)
				return (javax.swing.JButton) child;
			if (child instanceof java.awt.Container)
			{
				javax.swing.JButton found = findButton((java.awt.Container) child, icon);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Opens the dialog on a queued sync (as the queue's Edit does) and runs
	 * its preview as Preview does: both sides scanned at once.
	 */
	private static SyncDialog preview(SyncJob sync) throws Exception
	{
		AppResources.loadIcons();
		ProcessingOption task = new ProcessingOption();
		task.options = sync;
		task.source = sync.leftItem;
		task.target = sync.rightItem;
		SyncDialog dialog = new SyncDialog(null, task, false);
		// The dialog is the listener so the scan results fill its list.
		sync.listener = dialog;
		dialog.syncJob = sync;
		List<Thread> sides = new ArrayList<Thread>();
		for (boolean left : new boolean[] { true, false })
		{
			sides.add(new Thread(() -> {
				try
				{
					sync.runSync(left, null, null, null);
				}
				catch (Exception e)
				{
					// A failing side is only printed; the test then fails on the counts it
					// expects.
					e.printStackTrace();
				}
			}));
		}
		for (Thread side : sides)
			side.start();
		// Each join waits at most 30 seconds.
		for (Thread side : sides)
			side.join(30000);
		return dialog;
	}

	@Test
	void twoWaySyncAndMirrorWithOrphans() throws Exception
	{
		Path left = Files.createDirectories(tmp.resolve("two-way"));
		Path right = home.resolve("two-way");
		fill(left, right);

		SyncJob sync = job(left, "/two-way");
		sync.setMirrorDirection(SyncJob.MIRROR_BI_DIR);
		sync.setExcludePatterns("*.log");
		runQueued(sync);
		assertEquals("left only", read(right.resolve("left.txt")));
		assertEquals("right only", read(left.resolve("right.txt")));
		assertEquals("new left text", read(right.resolve("newer-left.txt")));
		assertEquals("new right text", read(left.resolve("newer-right.txt")));
		assertFalse(Files.exists(right.resolve("skip.log")), "excluded by the mask");

		// mirror left to right, orphans deleted
		Files.delete(left.resolve("left.txt"));
		SyncJob mirror = job(left, "/two-way");
		mirror.setMirrorDirection(SyncJob.LEFT_TO_RIGHT);
		mirror.deleteOrphans = true;
		runQueued(mirror);
		assertFalse(Files.exists(right.resolve("left.txt")), "orphan deleted");
		// This mirror has no exclude mask, so skip.log is copied across this time.
		assertTrue(Files.exists(right.resolve("skip.log")));
	}

	/**
	 * The preview of the dialog (an item of the queue edited, as the queue's
	 * Edit does): rows and counts, a row set to do nothing, the jobs of Go,
	 * and the report of View report.
	 */
	@Test
	void previewInTheDialogThenGoAndReport() throws Exception
	{
		Path left = Files.createDirectories(tmp.resolve("preview"));
		Path right = home.resolve("preview");
		fill(left, right);
		SyncJob sync = job(left, "/preview");
		SyncDialog dialog = preview(sync);
		try
		{
			SyncListModel rows = dialog.resultList;
			// The counts are by the side a copy goes to, not by where a file exists. With no mask
			// set, left.txt, skip.log and newer-left.txt go right (3), right.txt and
			// newer-right.txt go left (2), and same.txt is equal (1).
			assertEquals(2, rows.countLeftOnly);
			assertEquals(3, rows.countRightOnly);
			assertEquals(1, rows.countEqual);
			int rightOnly = -1;
			for (int i = 0; i < rows.getSize(); i++)
			{
				Object row = rows.getElementAt(i);
				if (row instanceof SyncPair && ((SyncPair) row).leftFile == null)
					rightOnly = i;
			}
			assertEquals("right.txt", ((SyncPair) rows.getElementAt(rightOnly)).rightFile.getName());
			// the user sets right.txt to do nothing
			dialog.table.setRowSelectionInterval(rightOnly, rightOnly);
			dialog.applyDirection((byte) -1);
			// Setting right.txt to do nothing leaves newer-right.txt as the one row copied to the
			// left, so the count drops from 2 to 1.
			assertEquals(1, rows.countLeftOnly);
			// the => count button selects the rows copied to the right
			findButton(dialog, AppResources.dirRightIcon).doClick();
			assertEquals(3, dialog.table.getSelectedRowCount());
			for (int row : dialog.table.getSelectedRows())
				assertEquals(2, ((SyncPair) rows.getElementAt(row)).direction);

			// View report writes the report into the reports folder and opens it
			for (java.awt.Component item : dialog.popupMenu.getComponents())
				if (item instanceof javax.swing.JMenuItem
						&& ((javax.swing.JMenuItem) item).getAction() instanceof SyncDialog.ViewReportAction)
					((javax.swing.JMenuItem) item).doClick();
			// The report is named after the scan's startTime with a ".sync" extension.
			String report = read(AppPaths.getReportsDir().toPath().resolve(rows.startTime + ".sync"));
			assertTrue(report.contains("=> " + left.resolve("left.txt")), report);
			assertTrue(report.contains("NO /preview/right.txt"), report);

			// Go: the jobs of the rows are queued and run
			queue.appendItems(rows.buildRows(sync));
			waitForQueue();
			assertEquals("left only", read(right.resolve("left.txt")));
			assertEquals("new right text", read(left.resolve("newer-right.txt")));
			assertFalse(Files.exists(left.resolve("right.txt")), "row set to do nothing");
		}
		finally
		{
			dialog.dispose();
			// Any MainFrame left open by the preview is disposed so it does not outlast the test.
			for (java.awt.Frame frame : java.awt.Frame.getFrames())
				if (frame instanceof MainFrame)
					frame.dispose();
		}
	}

	/**
	 * Include and exclude masks and the age filter: only recent *.txt files
	 * other than same*.txt are copied, and left to right only.
	 */
	@Test
	void masksAndAgeFilter() throws Exception
	{
		Path left = Files.createDirectories(tmp.resolve("masks"));
		Path right = home.resolve("masks");
		fill(left, right);
		// Written 30 hours back: newer than same.txt but still outside the one-day limit set
		// below.
		write(left.resolve("old-left.txt"), "old", System.currentTimeMillis() - 3600000L * 30);
		SyncJob sync = job(left, "/masks");
		sync.setMirrorDirection(SyncJob.LEFT_TO_RIGHT);
		sync.setIncludePatterns("*.txt");
		// same.txt matches the include mask, but this exclude mask still drops it.
		sync.setExcludePatterns("same*");
		sync.limitHistory = true;
		sync.historyCount = 1;
		sync.historyUnit = SyncJob.INTERVAL_TYPE_DAY;
		runQueued(sync);
		assertEquals("left only", read(right.resolve("left.txt")));
		assertEquals("new left text", read(right.resolve("newer-left.txt")));
		assertFalse(Files.exists(right.resolve("skip.log")), "not in the include mask");
		assertFalse(Files.exists(right.resolve("old-left.txt")), "older than a day");
		assertFalse(Files.exists(left.resolve("right.txt")), "left to right only");
	}

	/** The queue's Edit locks the item; the dialog closed by its window frame, as by Close, unlocks it. */
	@Test
	void closingTheDialogUnlocksTheItem() throws Exception
	{
		AppResources.loadIcons();
		SyncJob sync = job(tmp, "/");
		ProcessingOption item = new ProcessingOption();
		item.options = sync;
		item.source = sync.leftItem;
		item.target = sync.rightItem;
		// The first tryLock takes the lock as Edit would; the second only succeeds if closing the
		// dialog released it.
		assertTrue(item.tryLock(false));
		SyncDialog dialog = new SyncDialog(null, item, false);
		// The event is dispatched on the event thread and waited for, so the unlock is done before
		// the second tryLock.
		javax.swing.SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(
				new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertTrue(item.tryLock(false), "unlocked");
	}

	/**
	 * A sync queued with a repeating schedule, then changed in the dialog
	 * (the queue's Edit, and OK): it waits for its start time, runs, and
	 * leaves its next run (with the same options) in the queue.
	 */
	@Test
	void scheduledSync() throws Exception
	{
		Path left = Files.createDirectories(tmp.resolve("scheduled"));
		Files.createDirectories(home.resolve("scheduled"));
		write(left.resolve("a.txt"), "a", System.currentTimeMillis());
		SyncJob sync = job(left, "/scheduled");
		Schedule schedule = new Schedule();
		schedule.enabled = true;
		// Starting 4 seconds ahead leaves time to check that nothing has been copied before the
		// start time.
		schedule.startTime = System.currentTimeMillis() + 4000;
		schedule.interval = 1;
		schedule.intervalType = 1;
		ProcessingOption item = enqueue(sync, schedule);

		AppResources.loadIcons();
		SyncDialog dialog = new SyncDialog(null, item, false);
		String leftToRight = java.util.ResourceBundle.getBundle("resources/bundle/strings").getString("Left_to_Right");
		ProgramWindow.find(dialog, javax.swing.JToggleButton.class, leftToRight).doClick();
		ProgramWindow.find(dialog, javax.swing.JButton.class, Translations.getMessage("ok")).doClick();
		// OK must write the chosen direction back into the queued item's options.
		assertEquals(SyncJob.LEFT_TO_RIGHT, item.options.mirrorDirection);

		assertFalse(Files.exists(home.resolve("scheduled/a.txt")), "not before its time");
		waitForCopies(home.resolve("scheduled/a.txt"));
		// left: the next run only
		long end = System.currentTimeMillis() + 30000;
		// The run item must leave the queue and only its next run may stay. This loop polls
		// without the lock, and the result is checked again under it below.
		while ((queue.items.size() != 1 || queue.items.contains(item)) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		synchronized (queue)
		{
			try
			{
				assertEquals(1, queue.items.size());
				ProcessingOption next = (ProcessingOption) queue.items.get(0);
				assertTrue(next.getSchedule().startTime > System.currentTimeMillis() + 3600000L);
				assertEquals(SyncJob.LEFT_TO_RIGHT, next.options.mirrorDirection);
			}
			finally
			{
				// Cleared even when an assertion fails, so the repeating run cannot fire during
				// later tests.
				queue.items.clear();
			}
		}
	}

	/**
	 * Both sides on one site that allows a single session: the side that
	 * finds the session busy waits and tries again.
	 */
	@Test
	void sameSiteWithOneSession() throws Exception
	{
		write(home.resolve("same-a/x.txt"), "x", System.currentTimeMillis());
		Files.createDirectories(home.resolve("same-b"));
		site.maxLogins = 1;
		site.maxConnections = 1;
		site.maxTransfers = 5;
		SyncDialog dialog = null;
		try
		{
			SyncJob sync = job(home.resolve("unused"), "/same-a");
			// The local folder given above is replaced here, so both sides are folders on the same
			// FTP site.
			sync.setLeftItem(sync.rightItem);
			FtpFile right = FtpFile.ofSite(site, "/same-b");
			right.setType((short) 2);
			sync.setRightItem(right);
			sync.lockFileExcluded = true;
			dialog = preview(sync);
			// x.txt is only on the left, so it is the one row copied to the right.
			assertEquals(1, dialog.resultList.countRightOnly);
		}
		finally
		{
			// site is shared by every test, so its session limits are put back here even if the
			// preview fails.
			site.maxLogins = 0;
			site.maxConnections = -1;
			site.maxTransfers = -1;
			if (dialog != null)
				dialog.dispose();
		}
	}

}
