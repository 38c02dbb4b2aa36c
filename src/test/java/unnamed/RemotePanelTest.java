/*
 * Tests the right-hand remote panel of the program window against an FTP test server whose user
 * home is a folder under the shared temp directory. Each test builds its files on the server's
 * disk, points the panel at them and runs the panel's actions. Actions that open dialogs are
 * started with invokeLater, so this thread stays free while DialogAnswers handlers fill in and
 * close those dialogs. Results are checked by polling the server's folders and the panel's table.
 * The server, site and panel are static and shared by all tests. The show, refresh and idle
 * helpers retry until the panel is free, because the panel refuses new requests while it still
 * holds a session.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A remote file panel of the program's window connected to an FTP site
 * (Apache FtpServer on a loopback port) and driven through its own actions:
 * browsing, new folder, rename and delete (with the confirmation), move
 * within the site, a raw command and the raw listing, synchronized browsing
 * with the local panel, and a drop from the local panel queuing an upload.
 */
class RemotePanelTest
{
	/**
	 * One directory for the whole class: it holds the program's files, the server's home and the
	 * local folders used by the drop and sync tests.
	 */
	@TempDir
	static Path tmp;

	private static FtpServer server;
	private static Listener listener;
	/**
	 * Server root for the test user; serverNames maps a panel path such as "/raw" to home/raw.
	 */
	private static Path home;
	/**
	 * The site the panel is expected to show; showing compares against it by identity, so a site
	 * opened by another test never counts.
	 */
	private static Site site;
	private static RemoteDirectoryPanel remote;

	@BeforeAll
	static void startServer() throws Exception
	{
		// The window must exist before the tab below is opened and before AppResources' panels are
		// read.
		ProgramWindow.start(tmp);
		home = Files.createDirectories(tmp.resolve("home"));

		FtpTestServer ftp = new FtpTestServer(tmp, "alice", "s3cret", home);
		server = ftp.server;
		listener = ftp.listener;

		// Uses the port the listener reports, with the same credentials the server was given.
		site = FtpTestServer.site("panel-test", Site.PROTOCOL_STANDARD, listener.getPort(), "alice", "s3cret");
		// invokeAndWait, so the tab exists before rightSite is read on the next line.
		SwingUtilities.invokeAndWait(() -> ProgramWindow.container.openTab(true, false, null, null, false));
		remote = (RemoteDirectoryPanel) AppResources.getInstance().rightSite;
	}

	@AfterAll
	static void stopServer()
	{
		// Null checks cover a setup that failed partway; the panel's session is released before
		// the server stops.
		if (remote != null)
			remote.directoryModel.unlockSession();
		if (server != null)
			server.stop();
	}

	/** A fresh folder on the server with a.txt, b.txt and sub/inner.txt, shown in the remote panel. */
	private static Path folder(String name) throws Exception
	{
		// Each test passes its own name, so tests do not disturb each other's files in the shared
		// home.
		Path dir = Files.createDirectories(home.resolve(name));
		Files.write(dir.resolve("a.txt"), "alpha".getBytes(StandardCharsets.US_ASCII));
		Files.write(dir.resolve("b.txt"), "beta".getBytes(StandardCharsets.US_ASCII));
		Files.createDirectories(dir.resolve("sub"));
		Files.write(dir.resolve("sub/inner.txt"), "in".getBytes(StandardCharsets.US_ASCII));
		show("/" + name);
		return dir;
	}

	private static void show(String path) throws Exception
	{
		// a panel still busy with the last listing refuses to go: go again, as a user would
		for (int i = 0; i < 10 && !showing(path); i++)
		{
			// Each try waits until the panel is idle, asks for the path and polls every 50 ms for
			// up to 1.5 s; after 10 failed tries the assertion below reports the failure.
			idle();
			SwingUtilities.invokeAndWait(() -> remote.navigateTo(FtpFile.ofSite(site, path), false));
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end && !showing(path))
				Thread.sleep(50);
		}
		assertEquals(path, remote.currentDir.getPath());
		// The panel may show the new path before its listing matches the server, so the rows are
		// listed again and compared.
		refresh();
	}

	/** Whether the panel shows the path on the test's site (not on a site another test opened). */
	private static boolean showing(String path)
	{
		return remote.currentDir != null && path.equals(remote.currentDir.getPath()) && remote.currentDir.getSite() == site;
	}

	/** Waits while the panel holds its session (busy connecting or listing). */
	private static void idle() throws Exception
	{
		// A null session means the panel is neither connecting nor listing; the test fails after
		// 15 s.
		ProgramWindow.waitUntil(() -> remote.directoryModel.session == null, 15000, "the panel to be idle");
	}

	/** Lists the current folder again and waits for it to match the server's. */
	private static void refresh() throws Exception
	{
		// a refresh while the panel still lists is refused: refresh again, as a user would
		String path = remote.currentDir.getPath();
		// Stops as soon as the sorted table names equal the sorted names on the server's disk, so
		// refreshing a current listing costs nothing.
		for (int i = 0; i < 10 && !names(remote).equals(serverNames(path)); i++)
		{
			idle();
			SwingUtilities.invokeAndWait(() -> remote.getRefreshAction().actionPerformed(null));
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end && !names(remote).equals(serverNames(path)))
				Thread.sleep(50);
		}
		assertEquals(serverNames(path), names(remote));
	}

	private static List<String> serverNames(String path)
	{
		List<String> names = new ArrayList<String>();
		// substring(1) drops the leading slash: "/raw" resolves to home/raw, and "/" resolves to
		// home itself. list() returns null for a missing folder, which gives an empty list.
		String[] list = home.resolve(path.substring(1)).toFile().list();
		if (list != null)
			names.addAll(List.of(list));
		// Both sides are sorted in natural order, so the comparison ignores the order of the rows.
		names.sort(null);
		return names;
	}

	private static List<String> names(FilePanel panel)
	{
		// The table is read on the event thread, since listings change it there.
		return ProgramWindow.onEdt(() -> tableNames(panel));
	}

	private static List<String> tableNames(FilePanel panel)
	{
		List<String> names = new ArrayList<String>();
		// Row 0 is skipped, and only FileEntry values count, so other rows are left out of the
		// comparison.
		for (int r = 1; r < panel.fileTable.getRowCount(); r++)
		{
			Object value = panel.fileTable.getValueAt(r, 0);
			if (value instanceof FileEntry)
				names.add(((FileEntry) value).getName());
		}
		names.sort(null);
		return names;
	}

	private static void select(FilePanel panel, String name) throws Exception
	{
		// Waiting for idle first keeps a listing in progress from replacing the rows after the
		// selection.
		idle();
		ProgramWindow.select(panel, name);
	}

	private static Predicate<Window> input(String text)
	{
		// Returns false for windows without a JOptionPane; otherwise it sets the typed value and
		// answers OK.
		return w -> {
			JOptionPane pane = DialogAnswers.find(w, JOptionPane.class, p -> true);
			if (pane == null)
				return false;
			pane.setInputValue(text);
			pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			return true;
		};
	}

	private static void waitForQueue() throws Exception
	{
		// The queue's items are read under the queue's own lock, since queue threads change them.
		QueueModel queue = AppResources.getInstance().filePanel;
		ProgramWindow.waitUntil(() -> {
			synchronized (queue)
			{
				return queue.items.isEmpty();
			}
		}, 30000, "the queue to finish");
	}

	/** The text of the window's logs: the console and the queue threads' logs. */
	private static String console()
	{
		// Walks the content pane recursively and joins the text of every JTextPane found.
		StringBuilder text = new StringBuilder();
		collectLogs(ProgramWindow.frame.getContentPane(), text);
		return text.toString();
	}

	private static void collectLogs(java.awt.Container root, StringBuilder text)
	{
		for (java.awt.Component c : root.getComponents())
		{
			if (c instanceof javax.swing.JTextPane)
			{
				javax.swing.text.Document doc = ((javax.swing.JTextPane) c).getDocument();
				try
				{
					text.append(doc.getText(0, doc.getLength()));
				}
				catch (Exception e)
				{
					// Reading from 0 to the document's length is always in range, so a failure
					// here is unexpected and fails the test.
					throw new AssertionError(e);
				}
			}
			else if (c instanceof java.awt.Container)
			{
				collectLogs((java.awt.Container) c, text);
			}
		}
	}

	/** The bookmark menu's Edit opens the Site Manager on the panel's site at its Bookmarks tab. */
	@Test
	void editBookmarksOpensTheBookmarksTab() throws Exception
	{
		folder("marks");
		try (DialogAnswers answers = new DialogAnswers())
		{
			// invokeLater leaves this thread free to await the dialog the action opens.
			SwingUtilities.invokeLater(() -> remote.new EditBookmarkAction().actionPerformed(null));
			BookmarkManagerDialog dialog = (BookmarkManagerDialog) answers.await(w -> w instanceof BookmarkManagerDialog);
			JTabbedPane tabs = dialog.getSiteTree().tabbedPane;
			// Compared with the translated title, so the check holds in any language.
			assertEquals(Translations.getMessage("Bookmarks"), ProgramWindow.onEdt(() -> tabs.getTitleAt(tabs.getSelectedIndex())));
		}
	}

	@Test
	void connectAndBrowse() throws Exception
	{
		folder("browse");
		assertEquals(List.of("a.txt", "b.txt", "sub"), names(remote));
		select(remote, "sub");
		// the Enter key
		SwingUtilities.invokeAndWait(() -> remote.fileTable.dispatchEvent(new KeyEvent(remote.fileTable,
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		// The Enter key opens the selected folder; the table then lists only its single file.
		ProgramWindow.waitUntil(() -> names(remote).equals(List.of("inner.txt")), 15000, "the sub folder");
		SwingUtilities.invokeAndWait(() -> remote.getUpAction().actionPerformed(null));
		ProgramWindow.waitUntil(() -> names(remote).equals(List.of("a.txt", "b.txt", "sub")), 15000, "the parent folder");
		assertTrue(remote.isConnected());
	}

	@Test
	void newFolderRenameThroughQueueAndDelete() throws Exception
	{
		Path dir = folder("edit");
		try (DialogAnswers answers = new DialogAnswers())
		{
			// The handler is registered before the action starts, so the name prompt is answered
			// when it appears.
			answers.on(input("made"));
			idle();
			SwingUtilities.invokeLater(() -> remote.getNewFolderAction().actionPerformed(null));
			ProgramWindow.waitUntil(() -> Files.isDirectory(dir.resolve("made")), 15000, "the new folder");

			// rename through the queue
			refresh();
			select(remote, "a.txt");
			answers.on(input("renamed.txt"));
			// The rename is only queued; nothing changes on the server until the queue is started
			// below.
			SwingUtilities.invokeLater(() -> remote.new RenameAction(true).actionPerformed(null));
			// Waiting for the answer ensures the rename is queued before the queue starts.
			ProgramWindow.waitUntil(answers::allAnswered, 10000, "the new name asked");
			SwingUtilities.invokeAndWait(() -> AppResources.getInstance().bookmarkTree.startQueue());
			ProgramWindow.waitUntil(() -> Files.exists(dir.resolve("renamed.txt")), 30000, "the renamed file");
			assertFalse(Files.exists(dir.resolve("a.txt")));
			// Waiting for an empty queue keeps the next steps from racing with it.
			waitForQueue();

			// delete: "No" keeps the folder, "Yes" deletes it with its content
			refresh();
			select(remote, "sub");
			// "No" first: after a short pause the folder and its file must still exist.
			answers.on(w -> DialogAnswers.answer(w, JOptionPane.NO_OPTION));
			SwingUtilities.invokeLater(() -> remote.new DeleteAction(false).actionPerformed(null));
			ProgramWindow.waitUntil(answers::allAnswered, 10000, "the confirmation");
			// Gives a wrongly run delete time to happen before the check.
			Thread.sleep(300);
			assertTrue(Files.exists(dir.resolve("sub/inner.txt")));
			answers.on(w -> DialogAnswers.answer(w, JOptionPane.YES_OPTION));
			SwingUtilities.invokeLater(() -> remote.new DeleteAction(false).actionPerformed(null));
			ProgramWindow.waitUntil(() -> !Files.exists(dir.resolve("sub")), 15000, "the deleted folder");
			// A negative row means the name is no longer in the panel's listing.
			ProgramWindow.waitUntil(() -> ProgramWindow.row(remote, "sub") < 0, 15000, "the listing without it");
		}
	}

	@Test
	void moveWithinSite() throws Exception
	{
		Path dir = folder("move");
		select(remote, "b.txt");
		try (DialogAnswers answers = new DialogAnswers())
		{
			// Types the target folder into the combo box's editor and presses the dialog's "ok"
			// button.
			answers.on(w -> {
				if (!(w instanceof ArchivePromptDialog))
					return false;
				JComboBox<?> combo = DialogAnswers.find((ArchivePromptDialog) w, JComboBox.class, c -> true);
				combo.getEditor().setItem("/move/sub");
				DialogAnswers.click((ArchivePromptDialog) w, "ok");
				return true;
			});
			SwingUtilities.invokeLater(() -> remote.new MoveWithinSiteAction(false).actionPerformed(null));
			// The move happens on the server, so b.txt leaves /move and appears in /move/sub.
			ProgramWindow.waitUntil(() -> Files.exists(dir.resolve("sub/b.txt")), 15000, "the moved file");
			assertFalse(Files.exists(dir.resolve("b.txt")));
		}
	}

	@Test
	void rawCommandAndRawListing() throws Exception
	{
		folder("raw");
		// asked while the panel still lists, it is refused: ask again, as a user would
		String raw = "(?s).*Raw Directory Content for \"/raw\".*b\\.txt.*";
		// Up to five tries of 3 s each, polling every 100 ms.
		for (int i = 0; i < 5 && !console().matches(raw); i++)
		{
			idle();
			SwingUtilities.invokeAndWait(() -> remote.showRawDirectory());
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end && !console().matches(raw))
				Thread.sleep(100);
		}
		assertTrue(console().matches(raw), "the raw listing in the console");

		try (DialogAnswers answers = new DialogAnswers())
		{
			// HELP RNTO makes the server describe the RNTO command, which gives a reply that is
			// easy to find in the console.
			answers.on(input("HELP RNTO"));
			SwingUtilities.invokeLater(() -> remote.new SendCommandAction().actionPerformed(null));
			ProgramWindow.waitUntil(answers::allAnswered, 10000, "the command asked");
			// The command runs through the queue, so the queue is started and then drained.
			SwingUtilities.invokeAndWait(() -> AppResources.getInstance().bookmarkTree.startQueue());
			waitForQueue();
			// the server's reply shows in the console
			ProgramWindow.waitUntil(() -> console().contains("Syntax: RNTO"), 15000, "the reply in the console");
		}
	}

	@Test
	void synchronizedBrowsing() throws Exception
	{
		folder("sync");
		// Creates localsync/sync/sub and goes up two parents, so root is localsync.
		File root = Files.createDirectories(tmp.resolve("localsync/sync/sub")).toFile().getParentFile().getParentFile();
		File local = new File(root, "sync");
		// Browsing starts from the site root, one level above /sync.
		show("/");
		FileBrowserPanel left = ProgramWindow.openLocal(root);
		// The remote panel is made active before sync is turned on.
		SwingUtilities.invokeAndWait(() -> AppResources.getInstance().setActiveSite(remote));
		SwingUtilities.invokeAndWait(() -> remote.toggleSyncBrowsing());
		try
		{
			assertTrue(remote.isSyncBrowsing() && left.isSyncBrowsing());
			// from the root, then one level below it
			select(remote, "sync");
			SwingUtilities.invokeAndWait(() -> remote.enterSelected());
			ProgramWindow.waitUntil(() -> "/sync".equals(remote.currentDir.getPath()), 15000, "the remote sync folder");
			// The local panel follows by selecting the local folder of the same name.
			ProgramWindow.waitUntil(() -> local.equals(left.getSelectedItem().getFile()), 15000,
					"the local panel following from the root");
			select(remote, "sub");
			SwingUtilities.invokeAndWait(() -> remote.enterSelected());
			ProgramWindow.waitUntil(() -> "/sync/sub".equals(remote.currentDir.getPath()), 15000, "the remote sub folder");
			ProgramWindow.waitUntil(() -> new File(local, "sub").equals(left.getSelectedItem().getFile()), 15000,
					"the local panel following");
		}
		finally
		{
			// In finally, so a failure here does not leave the panels following each other in
			// later tests.
			SwingUtilities.invokeAndWait(() -> remote.stopSyncBrowsing());
		}
	}

	@Test
	void dropFromLocalPanelQueuesUpload() throws Exception
	{
		Path dir = folder("drop");
		File local = Files.createDirectories(tmp.resolve("localdrop")).toFile();
		Files.write(new File(local, "up.txt").toPath(), "upload me".getBytes(StandardCharsets.US_ASCII));
		drop(local, "up.txt");
		ProgramWindow.waitUntil(() -> Files.exists(dir.resolve("up.txt")), 30000, "the uploaded file");
		waitForQueue();
		// The upload's content must arrive byte for byte.
		assertEquals("upload me", new String(Files.readAllBytes(dir.resolve("up.txt")), StandardCharsets.US_ASCII));
	}

	/** Drops the file of a local folder, selected in the local panel, on the remote panel. */
	private static void drop(File local, String name) throws Exception
	{
		// The local panel is opened on the folder and the file is selected, so the drag carries
		// that file.
		FileBrowserPanel left = ProgramWindow.openLocal(local);
		select(left, name);
		SwingUtilities.invokeAndWait(() -> {
			TableTransferHandler from = (TableTransferHandler) left.fileTable.getTransferHandler();
			TableTransferHandler to = (TableTransferHandler) remote.fileTable.getTransferHandler();
			Transferable dragged = from.createTransferable(left.fileTable);
			// The drop is simulated with the two tables' transfer handlers; importData returns
			// true when the drop is accepted.
			assertTrue(to.importData(remote.fileTable, dragged));
		});
	}

	@Test
	void emptyRemotePathUploadRenamedOverExistingFile() throws Exception
	{
		// A file with the same name as the upload already exists in the home root.
		Files.write(home.resolve("same.txt"), "old".getBytes(StandardCharsets.US_ASCII));
		File local = Files.createDirectories(tmp.resolve("localsame")).toFile();
		Files.write(new File(local, "same.txt").toPath(), "new".getBytes(StandardCharsets.US_ASCII));
		// A new site with no remote path set, so navigating to it opens the login folder.
		Site fresh = SiteManager.newSite(Site.PROTOCOL_STANDARD, "panel-new", listener.getPort(), "alice", "s3cret", form -> {
		});
		assertEquals("", fresh.path);
		idle();
		SwingUtilities.invokeAndWait(() -> remote.navigateTo(FtpFile.ofSite(fresh, fresh.path), false));
		// The existing file in the listing shows that the panel reached the login folder.
		ProgramWindow.waitUntil(() -> ProgramWindow.row(remote, "same.txt") >= 0, 15000, "the login folder");
		try (DialogAnswers answers = new DialogAnswers())
		{
			answers.on(w -> {
				if (!(w instanceof OverwriteDialog))
					return false;
				// Chooses Rename when asked whether to overwrite the existing file.
				DialogAnswers.click(w, Translations.getMessage("Rename"));
				return true;
			});
			drop(local, "same.txt");
			// The renamed upload gets "(1)" before the extension.
			ProgramWindow.waitUntil(() -> Files.exists(home.resolve("same(1).txt")), 30000, "the renamed upload");
			waitForQueue();
		}
		// The uploaded content ends up in the renamed file, and the existing file keeps its old
		// content.
		assertEquals("new", new String(Files.readAllBytes(home.resolve("same(1).txt")), StandardCharsets.US_ASCII));
		assertEquals("old", new String(Files.readAllBytes(home.resolve("same.txt")), StandardCharsets.US_ASCII));
	}
}
