package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ResourceBundle;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transfer queue (QueuePanel, QueueModel, WorkerManager, QueueExecutor)
 * between the local disk and Apache FtpServer on a loopback port: items are
 * queued as the file panels queue them and run by the queue's workers.
 */
class QueueTest
{
	@TempDir
	static Path tmp;

	private static Path home;
	private static FtpServer server;
	private static Listener listener;
	private static int siteCount = 0;

	private QueuePanel panel;
	private QueuePanel mainQueue;
	private Site site;
	private Path local;

	@BeforeAll
	static void startServer() throws Exception
	{
		AppPaths.setConfigDir(tmp.resolve("config").toString());
		AppResources.loadTexts();
		if (AppResources.FILE_EXIST_STRINGS == null)
		{
			// as MainContainer sets them
			AppResources.FILE_EXIST_STRING_USE_SITE = "Use Site Rules";
			AppResources.FILE_EXIST_STRINGS = new String[] { "Ask", "Overwrite", "Skip", "Resume", "Rename",
					"Overwrite once" };
		}
		home = Files.createDirectories(tmp.resolve("home"));

		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(Files.createFile(tmp.resolve("users.properties")).toFile());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("bob");
		user.setPassword("pw");
		user.setHomeDirectory(home.toString());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		userManager.save(user);
		// a user whose transfers take long enough to pause or abort them
		BaseUser slow = new BaseUser(user);
		slow.setName("slow");
		List<Authority> slowAuthorities = new ArrayList<Authority>(authorities);
		slowAuthorities.add(new TransferRatePermission(200000, 200000));
		slow.setAuthorities(slowAuthorities);
		userManager.save(slow);

		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassiveExternalAddress("127.0.0.1");
		ListenerFactory factory = new ListenerFactory();
		factory.setServerAddress("127.0.0.1");
		factory.setPort(0);
		factory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		listener = factory.createListener();

		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.setUserManager(userManager);
		// the workers keep their sessions open: more than the default 10 logins
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setMaxLogins(100);
		serverFactory.setConnectionConfig(connections.createConnectionConfig());
		serverFactory.addListener("default", listener);
		server = serverFactory.createServer();
		server.start();
	}

	@AfterAll
	static void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	@BeforeEach
	void newQueue() throws Exception
	{
		site = FtpTestServer.site("queue-test-" + (++siteCount), Site.PROTOCOL_STANDARD,
				listener.getPort(), "bob", "pw");
		// a saved site, as the site manager keeps it
		AppResources.getInstance().bookmarkMap.put(site.getId(), site);
		local = Files.createDirectories(tmp.resolve("local-" + siteCount));
		Files.createDirectories(home.resolve("q" + siteCount));
		// the queue of the main window, as ThreadPanel joins it (the program's own is put back after)
		mainQueue = AppResources.getInstance().bookmarkTree;
		panel = new QueuePanel(null);
		AppResources.getInstance().bookmarkTree = panel;
		AppResources.getInstance().filePanel = panel.queueModel;
		panel.queueController.setThreadCount(2, null);
	}

	@AfterEach
	void stopQueue()
	{
		panel.queueController.setThreadCount(0, null);
		AppResources.getInstance().bookmarkTree = mainQueue;
		AppResources.getInstance().filePanel = mainQueue == null ? null : mainQueue.queueModel;
	}

	private FtpFile remote(String name)
	{
		return FtpFile.ofSite(site, "/q" + siteCount + (name.isEmpty() ? "" : "/" + name));
	}

	private Path remotePath(String name)
	{
		return home.resolve("q" + siteCount + "/" + name);
	}

	private static byte[] write(Path file, int size) throws Exception
	{
		byte[] content = new byte[size];
		new Random(size).nextBytes(content);
		Files.write(file, content);
		return content;
	}

	private static void await(BooleanSupplier condition) throws Exception
	{
		ProgramWindow.waitUntil(condition, 20000, "the queue");
	}

	private void awaitEmpty() throws Exception
	{
		// under the queue's lock: a folder replaced by its entries is out of the list for a moment
		await(() -> {
			synchronized (panel.queueModel)
			{
				return panel.queueModel.getRowCount() == 0;
			}
		});
	}

	@Test
	void downloadAndUploadRunToCompletion() throws Exception
	{
		byte[] down = write(remotePath("down.bin"), 300000);
		byte[] up = write(local.resolve("up.bin"), 200000);

		panel.enqueue(new FileEntry[] { remote("down.bin") }, null, FileEntry.fromFile(local.toFile()), null,
				(short) 0, null, false);
		panel.enqueue(new FileEntry[] { FileEntry.fromFile(local.resolve("up.bin").toFile()) }, null, remote(""),
				null, (short) 0, null, false);
		assertEquals(2, panel.queueModel.getRowCount());
		panel.startQueue();
		awaitEmpty();

		assertArrayEquals(down, Files.readAllBytes(local.resolve("down.bin")));
		assertArrayEquals(up, Files.readAllBytes(remotePath("up.bin")));
		TransferStats history = panel.queueModel.history;
		assertEquals(300000, history.getCount(TransferStats.DOWNLOAD_BYTES));
		assertEquals(200000, history.getCount(TransferStats.UPLOAD_BYTES));
	}

	@Test
	void pauseFinishesTheItemAndAbortStopsIt() throws Exception
	{
		site.setUsername("slow");
		panel.queueController.setThreadCount(1, null);
		write(remotePath("one.bin"), 300000);
		byte[] two = write(remotePath("two.bin"), 400000);
		panel.enqueue(new FileEntry[] { remote("one.bin"), remote("two.bin") }, null,
				FileEntry.fromFile(local.toFile()), null, (short) 0, null, false);
		TransferJob first = panel.queueModel.items.get(0);
		TransferJob second = panel.queueModel.items.get(1);

		// pause: the running item is finished, the next one waits
		panel.startQueue();
		await(() -> first.status == TransferJob.STATUS_TRANSFERING && first.transferredBytes > 0);
		panel.pauseQueue();
		await(() -> panel.queueController.status == 2);
		assertEquals(300000, Files.size(local.resolve("one.bin")));
		assertEquals(1, panel.queueModel.getRowCount());
		assertEquals(TransferJob.STATUS_QUEUING, second.status);

		// abort: the running item stops part way and stays queued
		panel.startQueue();
		await(() -> second.status == TransferJob.STATUS_TRANSFERING && second.transferredBytes > 0);
		panel.abortQueue();
		await(() -> second.status == TransferJob.STATUS_QUEUING && !second.locked);
		assertEquals(1, panel.queueModel.getRowCount());
		assertTrue(Files.size(local.resolve("two.bin")) < two.length);
		assertEquals(2, panel.queueController.status);

		// started again with "resume" (the item's overwrite choice), on a fresh connection
		second.overwriteMode = 3;
		panel.startQueue();
		awaitEmpty();
		assertArrayEquals(two, Files.readAllBytes(local.resolve("two.bin")));
	}

	/**
	 * Answers the overwrite prompt, once it shows, with the button labelled
	 * by <code>key</code>.
	 */
	private static Thread answer(String key)
	{
		String label = ResourceBundle.getBundle("resources/bundle/strings").getString(key);
		Thread thread = new Thread(() -> {
			try
			{
				while (true)
				{
					for (Window window : Window.getWindows())
					{
						if (window instanceof OverwriteDialog && window.isVisible())
						{
							AbstractButton button = find(window, label);
							SwingUtilities.invokeLater(button::doClick);
							return;
						}
					}
					Thread.sleep(50);
				}
			}
			catch (InterruptedException e)
			{
				// the test is over
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static AbstractButton find(Container container, String label)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof AbstractButton && label.equals(((AbstractButton) component).getText()))
			{
				return (AbstractButton) component;
			}
			if (component instanceof Container)
			{
				AbstractButton button = find((Container) component, label);
				if (button != null)
				{
					return button;
				}
			}
		}
		return null;
	}

	/**
	 * Downloads <code>name</code> over the local file of that name,
	 * answering the prompt with <code>key</code> (none: the rule decides).
	 */
	private void downloadOver(String name, String key) throws Exception
	{
		Thread answering = key == null ? null : answer(key);
		panel.enqueue(new FileEntry[] { remote(name) }, null, FileEntry.fromFile(local.toFile()), null, (short) 0,
				null, false);
		panel.startQueue();
		awaitEmpty();
		if (answering != null)
		{
			answering.join(5000);
			assertTrue(!answering.isAlive(), "the prompt was answered");
		}
	}

	@Test
	void overwritePromptChoicesAndSiteRule() throws Exception
	{
		byte[] content = write(remotePath("o.bin"), 100000);
		for (String name : new String[] { "r.bin", "n.bin", "s.bin", "k.bin" })
		{
			Files.write(remotePath(name), content);
		}
		byte[] old = write(local.resolve("o.bin"), 1000);
		Files.write(local.resolve("n.bin"), old);
		Files.write(local.resolve("s.bin"), old);
		Files.write(local.resolve("k.bin"), old);
		Files.write(local.resolve("r.bin"), java.util.Arrays.copyOf(content, 40000));

		downloadOver("o.bin", "Overwrite");
		assertArrayEquals(content, Files.readAllBytes(local.resolve("o.bin")));
		downloadOver("r.bin", "Resume");
		assertArrayEquals(content, Files.readAllBytes(local.resolve("r.bin")));
		downloadOver("n.bin", "Rename");
		assertArrayEquals(old, Files.readAllBytes(local.resolve("n.bin")));
		assertArrayEquals(content, Files.readAllBytes(local.resolve("n(1).bin")));
		downloadOver("s.bin", "Skip");
		assertArrayEquals(old, Files.readAllBytes(local.resolve("s.bin")));

		// the site's own rule (Site Overwrite Rules) answers without a prompt
		site.useGlobalRules = false;
		site.transferRules[AppResources.SIZE_SMALLER][TransferJob.DIRECTION_DOWNLOAD] = 2;
		downloadOver("k.bin", null);
		assertArrayEquals(old, Files.readAllBytes(local.resolve("k.bin")));
		site.transferRules[AppResources.SIZE_SMALLER][TransferJob.DIRECTION_DOWNLOAD] = 1;
		downloadOver("k.bin", null);
		assertArrayEquals(content, Files.readAllBytes(local.resolve("k.bin")));
	}

	/** A private member of a dialog, for the tests that fill in a dialog without showing it. */
	private static Object member(Object owner, String name) throws Exception
	{
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void click(Object dialog, String button) throws Exception
	{
		JButton target = (JButton) member(dialog, button);
		SwingUtilities.invokeAndWait(target::doClick);
	}

	private TransferJob queueUpload(String name, int size) throws Exception
	{
		write(local.resolve(name), size);
		panel.enqueue(new FileEntry[] { FileEntry.fromFile(local.resolve(name).toFile()) }, null, remote(""), null,
				(short) 0, null, false);
		return panel.queueModel.items.get(panel.queueModel.items.size() - 1);
	}

	/** Selects a row on the event thread, after the table took the queue's last change (which clears a selection). */
	private void select(int row) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> panel.queueTable.setRowSelectionInterval(row, row));
	}

	@Test
	void editPropertiesMoveFailResetDeleteAndRetry() throws Exception
	{
		TransferJob one = queueUpload("one.bin", 1000);
		TransferJob two = queueUpload("two.bin", 2000);
		TransferJob three = queueUpload("three.bin", 3000);

		// properties: three items of 6000 bytes queued
		QueuePropertiesDialog properties = new QueuePropertiesDialog(null, true, panel);
		javax.swing.table.TableModel stats = ((JTable) member(properties, "queueTable")).getModel();
		await(() -> stats.getRowCount() > 0);
		assertEquals("3", stats.getValueAt(1, 1));
		assertEquals(IndexFormatter.formatSize(6000), stats.getValueAt(1, 3));
		properties.dispose();

		// move the last item to the top, the new first one down
		select(2);
		panel.moveTopAction.actionPerformed(null);
		assertEquals(java.util.Arrays.asList(three, one, two), panel.queueModel.items);
		select(1);
		panel.moveDownAction.actionPerformed(null);
		assertEquals(java.util.Arrays.asList(three, two, one), panel.queueModel.items);

		// edit: the target of "one" gets another name
		QueueItemEditDialog edit = new QueueItemEditDialog(null, panel, new TransferJob[] { one }, panel.queueModel);
		((JTextComponent) member(edit, "targetNameField")).setText("edited.bin");
		click(edit, "okButton");
		assertEquals("edited.bin", one.target.getName());
		// edit: the target folder of "two" alone, its name kept
		edit = new QueueItemEditDialog(null, panel, new TransferJob[] { two }, panel.queueModel);
		((JTextComponent) member(edit, "targetPathField")).setText(remote("moved").getPath());
		click(edit, "okButton");
		assertEquals(remote("moved/two.bin").getPath(), two.target.getPath());

		// mark failed and reset; delete the failed ones
		select(1);
		panel.markFailedAction.actionPerformed(null);
		assertEquals(TransferJob.STATUS_FAIL, two.status);
		panel.resetSelectionAction.actionPerformed(null);
		assertEquals(TransferJob.STATUS_QUEUING, two.status);
		panel.markFailedAction.actionPerformed(null);
		panel.queueModel.deleteByStatus(TransferJob.STATUS_FAIL);
		assertEquals(java.util.Arrays.asList(three, one), panel.queueModel.items);

		// a download that fails (no such file, one attempt per site), retried once the file is there
		site.maxTransfers = 1;
		panel.enqueue(new FileEntry[] { remote("late.bin") }, null, FileEntry.fromFile(local.toFile()), null,
				(short) 0, null, false);
		TransferJob late = panel.queueModel.items.get(2);
		panel.startQueue();
		await(() -> late.status == TransferJob.STATUS_FAIL && panel.queueModel.getRowCount() == 1);
		byte[] content = write(remotePath("late.bin"), 5000);
		panel.resetAllFailedAction.actionPerformed(null);
		panel.startQueue();
		awaitEmpty();
		assertArrayEquals(content, Files.readAllBytes(local.resolve("late.bin")));
		assertEquals(1000, Files.size(remotePath("edited.bin")));
		assertEquals(3000, Files.size(remotePath("three.bin")));
		assertTrue(!Files.exists(remotePath("two.bin")));
	}

	@Test
	void sortingAColumnWhileItemsAreQueued() throws Exception
	{
		// the sort runs on its own thread while a batch is still being queued
		List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (e instanceof java.util.ConcurrentModificationException)
				errors.add(e);
		});
		try
		{
			Thread batch = new Thread(() -> {
				try
				{
					for (int i = 0; i < 300; i++)
						queueUpload("f" + i + ".bin", 10);
				}
				catch (Exception e)
				{
					errors.add(e);
				}
			});
			batch.start();
			while (batch.isAlive())
			{
				panel.queueModel.startSorting(2, false);
				Thread.sleep(5);
			}
			panel.queueModel.startSorting(2, true);
			List<TransferJob> items = panel.queueModel.items;
			await(() -> items.get(0).source.getName().equals("f0.bin") && items.get(299).source.getName().equals("f99.bin"));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(new ArrayList<Throwable>(), errors);
		assertEquals(300, panel.queueModel.getRowCount());
	}

	@Test
	void saveAndLoadQueueFileAndRestoreAutoSavedQueue() throws Exception
	{
		// Save Queue, then -load queue_file: MainFrameWindow loads the file and starts the queue
		queueUpload("saved.bin", 1500);
		File file = tmp.resolve("saved-" + siteCount + "." + QueuePanel.QUEUE_POSTFIX).toFile();
		panel.queueModel.saveQueue(FileEntry.fromFile(file));
		panel.queueModel.clearQueue();
		panel.loadQueue(FileEntry.fromFile(file));
		assertEquals(1, panel.queueModel.getRowCount());
		panel.startQueue();
		awaitEmpty();
		assertEquals(1500, Files.size(remotePath("saved.bin")));

		// the queue saved on exit, restored through the Restore Queue dialog
		panel.pauseQueue();
		queueUpload("restored.bin", 2500);
		panel.autoSaveQueue(false);
		panel.queueModel.clearQueue();
		RestoreQueueDialog[] restore = new RestoreQueueDialog[1];
		SwingUtilities.invokeAndWait(() -> restore[0] = new RestoreQueueDialog(panel));
		JList<?> files = (JList<?>) member(restore[0], "queueList");
		await(() -> files.getModel().getSize() > 0 && files.getSelectedIndex() == 0);
		click(restore[0], "restoreButton");
		assertEquals(1, panel.queueModel.getRowCount());
		panel.startQueue();
		awaitEmpty();
		assertEquals(2500, Files.size(remotePath("restored.bin")));
	}

	@Test
	void itemsQueuedAfterAFinishedRunWaitForStart() throws Exception
	{
		// two transfer threads (BeforeEach): a run ends, the queue goes idle
		queueUpload("first.bin", 800);
		panel.startQueue();
		awaitEmpty();
		await(() -> panel.queueController.status == 2);

		TransferJob later = queueUpload("later.bin", 900);
		// longer than an idle worker's look at the queue
		Thread.sleep(3000);
		assertEquals(TransferJob.STATUS_QUEUING, later.status);
		assertTrue(!Files.exists(remotePath("later.bin")), "not before Start");
		panel.startQueue();
		awaitEmpty();
		assertEquals(900, Files.size(remotePath("later.bin")));
	}

	@Test
	void scheduledItemStartsAtItsTimeAndRepeats() throws Exception
	{
		TransferJob job = queueUpload("timed.bin", 700);
		Schedule schedule = new Schedule();
		schedule.startTime = System.currentTimeMillis() + 1500;
		schedule.enabled = true;
		schedule.interval = 1;
		schedule.intervalType = -1;
		job.setSchedule(schedule);
		panel.startQueue();
		Thread.sleep(700);
		assertTrue(!Files.exists(remotePath("timed.bin")), "not before its time");
		await(() -> Files.exists(remotePath("timed.bin")) && panel.queueModel.items.get(0) != job);
		// the next run is queued a minute later
		TransferJob next = panel.queueModel.items.get(0);
		assertEquals(schedule.startTime + 60000, next.getSchedule().startTime);
		assertEquals(TransferJob.STATUS_QUEUING, next.status);
	}

	@Test
	void batchDownloadOfUrls() throws Exception
	{
		byte[] a = write(remotePath("a.bin"), 1200);
		byte[] b = write(remotePath("b.bin"), 3400);
		AddBatchDownloadDialog dialog = new AddBatchDownloadDialog(null);
		java.lang.reflect.Field field = AddBatchDownloadDialog.class.getDeclaredField("site");
		field.setAccessible(true);
		field.set(dialog, site);
		((JTextComponent) member(dialog, "urlTextArea")).setText("ftp://127.0.0.1:" + listener.getPort() + "/q"
				+ siteCount + "/a.bin\n/q" + siteCount + "/b.bin\n");
		((JTextComponent) member(dialog, "destinationPathField")).setText(local.toString());
		click(dialog, "okButton");
		assertEquals(2, panel.queueModel.getRowCount());
		panel.startQueue();
		awaitEmpty();
		assertArrayEquals(a, Files.readAllBytes(local.resolve("a.bin")));
		assertArrayEquals(b, Files.readAllBytes(local.resolve("b.bin")));
	}

	@Test
	void movingAFolderRemovesTheEmptiedSource() throws Exception
	{
		Path folder = Files.createDirectories(local.resolve("moved/sub"));
		write(folder.resolve("x.bin"), 100);
		write(local.resolve("moved/y.bin"), 200);
		FileEntry source = FileEntry.fromFile(local.resolve("moved").toFile());
		panel.enqueue(new FileEntry[] { source }, null, remote(""), null, (short) 0, null, false);
		panel.queueModel.items.get(0).setMove(true);
		panel.startQueue();
		awaitEmpty();
		assertEquals(100, Files.size(remotePath("moved/sub/x.bin")));
		assertEquals(200, Files.size(remotePath("moved/y.bin")));
		assertTrue(!Files.exists(local.resolve("moved")), "the source folder is gone");
	}
}
