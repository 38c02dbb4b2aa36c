/*
 * Builds a config folder whose sites.xml holds two categories, loads the bookmark store, and adds
 * a category holding an FTP site on a local Apache FtpServer. It wires a QueuePanel and its
 * workers in as the main window's queue and presses OK in BookmarkDialog twice: first to commit
 * the category to the sync file on the server, then to retrieve that file into a new category.
 * Each step ends by polling files or the store until the queue's work shows. The server and
 * workers are static so the @AfterAll method can stop them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.SAXParserFactory;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Online bookmarks (Sites > Online Bookmarks, Pro-labelled): BookmarkDialog
 * commits a category to SiteSync.xml on an FTP site through the transfer
 * queue, and retrieves it into another category. The dialog is driven
 * directly (its OK button), without a licence, against Apache FtpServer on
 * a loopback port.
 */
class OnlineBookmarksTest
{
	@TempDir
	static Path tmp;

	private static FtpServer server;
	private static WorkerManager workers;

	/**
	 * Sets the thread count to 0 and retires both workers so that no queue thread outlives the
	 * class.
	 */
	@AfterAll
	static void stop()
	{
		if (server != null)
		{
			server.stop();
		}
		if (workers != null)
		{
			workers.setThreadCount(0, null);
			workers.getPrimaryWorker().setState(QueueExecutor.STATE_RETIRE, true);
			workers.getSecondaryWorker().setState(QueueExecutor.STATE_RETIRE, true);
		}
	}

	/**
	 * The given folder becomes the FTP user's root; the server's port is returned.
	 */
	private static int startServer(Path home) throws Exception
	{
		FtpTestServer ftp = new FtpTestServer(tmp, "alice", "s3cret", home);
		server = ftp.server;
		Listener listener = ftp.listener;
		return listener.getPort();
	}

	/**
	 * Compares user objects by identity, breadth first from the store's root; returns null when
	 * none matches.
	 */
	private static DefaultMutableTreeNode nodeOf(BookmarkStore2 store, Object userObject)
	{
		Enumeration<?> e = ((DefaultMutableTreeNode) store.getRoot()).breadthFirstEnumeration();
		while (e.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() == userObject)
			{
				return node;
			}
		}
		return null;
	}

	private static BookmarkFolder addCategory(BookmarkStore2 store, String name, String id)
	{
		BookmarkFolder category = BookmarkFolderFactory.create();
		category.setName(name);
		category.setId(id);
		// The new category goes under the node of the store's site category.
		store.addCategory(nodeOf(store, store.getSiteCategory()), category);
		return category;
	}

	/** Presses OK in the dialog, as the user does after choosing site, path and category. */
	private static void pressOk(boolean commit) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				// Built with a null owner; the dialog takes its site, path and category from
				// BookmarkStore.
				BookmarkDialog dialog = new BookmarkDialog(null, commit);
				Field ok = BookmarkDialog.class.getDeclaredField("okButton");
				ok.setAccessible(true);
				((JButton) ok.get(dialog)).doClick();
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
		});
	}

	private static void await(String what, BooleanSupplier condition) throws Exception
	{
		// Waits up to 30 seconds for the condition; the text names what was awaited in the
		// failure.
		ProgramWindow.waitUntil(condition, 30000, what);
	}

	/**
	 * Gives an empty string on any read error, so a missing or busy file just keeps the await
	 * polling.
	 */
	private static String read(Path file)
	{
		try
		{
			return Files.readString(file);
		}
		catch (IOException e)
		{
			return "";
		}
	}

	@Test
	void commitAndRetrieve() throws Exception
	{
		Path config = Files.createDirectories(tmp.resolve("config"));
		AppPaths.setConfigDir(config.toString());
		SAXParserFactory parsers = SAXParserFactory.newInstance();
		// External general entities are turned off for the XML reader the program uses.
		parsers.setFeature("http://xml.org/sax/features/external-general-entities", false);
		AppResources.xmlReader = parsers.newSAXParser().getXMLReader();
		Files.write(config.resolve("sites.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<bookmarks version=\"1\"><category name=\"Quick\" id=\"Quick\"/>"
				+ "<category name=\"Site\" id=\"Site\"/></bookmarks>\n").getBytes(StandardCharsets.UTF_8));
		// The site manager and both stores are reset so they read the new config folder and
		// sites.xml.
		SiteManager.restart();
		AppResources.resetInstance();
		BookmarkStore.resetInstance();
		BookmarkStore2 store = BookmarkStore2.getInstance();
		assertTrue(store.load());
		store.ensureRoot();

		Path home = Files.createDirectories(tmp.resolve("home").resolve("shared"));
		// The FTP root is the parent of shared, so the remote path /shared maps to that folder.
		int port = startServer(home.getParent());
		BookmarkFolder work = addCategory(store, "Work", "100");
		Site ftp = FtpTestServer.site("Share", 1, port, "alice", "s3cret");
		store.addSite(nodeOf(store, work), ftp);
		store.save(true);

		// the queue of the main window, as ThreadPanel sets it up
		AppResources.loadTexts();
		QueuePanel queue = new QueuePanel(null);
		AppResources.getInstance().bookmarkTree = queue;
		AppResources.getInstance().filePanel = queue.queueModel;
		workers = queue.queueController;
		// The queue runs as many workers as the options allow.
		workers.setThreadCount(GlobalOptions.getInstance().getConcurrentConnections(), null);

		// commit: the dialog opens on the site, path and category last used
		BookmarkStore.getInstance().siteId = ftp.getId();
		BookmarkStore.getInstance().remotePath = "/shared";
		BookmarkStore.getInstance().bookmarksCategory = work.getId();
		pressOk(true);
		Path remote = home.resolve(BookmarkDialog.SYNC_FILE);
		// The closing tag is awaited, not just the file, so a half-written upload is not read.
		await("the upload of " + remote, () -> Files.exists(remote) && read(remote).contains("</bookmarks>"));
		assertTrue(Files.readString(remote).contains("name=\"Share\""));
		// The site's password must not appear in plain text in the uploaded file.
		assertFalse(Files.readString(remote).contains("s3cret"), "password stays encrypted");

		// retrieve into another category: the download is imported there
		Files.delete(config.resolve(BookmarkDialog.SYNC_FILE));
		BookmarkFolder restored = addCategory(store, "Restored", "200");
		BookmarkStore.getInstance().bookmarksCategory = restored.getId();
		pressOk(false);
		await("the import into " + restored.getName(), () -> !restored.getSites().isEmpty());
		// the worker saves sites.xml after the import, into the config folder the test deletes
		await("the retrieval done", () -> queue.queueModel.items.isEmpty());
		SiteEntry entry = (SiteEntry) restored.getSites().get(0);
		assertEquals("Share", entry.getName());
		// The password survives the round trip and decrypts to the original.
		assertEquals("s3cret", Site.createFromSite(entry).getPasswordText());
	}
}
