/*
 * Starts the program window once, then uses one shared pooled S3 session to make two buckets with
 * a random suffix and upload one object, and opens a tab whose right-hand panel every test then
 * drives. Each test starts Swing actions on the event thread, answers the dialogs they open
 * through DialogAnswers, and then polls the server through the shared session until the change
 * shows. All the tests share one panel, so a test waits for that panel to hold no session before
 * it navigates. The @BeforeAll method must finish before any test reads the static fields.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jets3t.service.model.StorageBucketLoggingStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The properties of S3 entries in a remote panel of the program's window
 * (moto on MOTO_PORT, as S3SessionTest): the ACL and metadata editors of an
 * object, applied through the queue, and the access log of a bucket (its
 * "Log Setting" tab), applied at once.
 */
class S3PanelTest
{
	/**
	 * JUnit makes one folder for the whole class. It serves as the program's home folder and holds
	 * the local file that is uploaded.
	 */
	@TempDir
	static Path tmp;

	private static Site site;
	private static RemoteSession session;
	private static String bucket;
	private static String logs;
	/**
	 * The right-hand panel of the tab opened in open(). Its current folder carries over from one
	 * test to the next, so each test navigates where it needs to be.
	 */
	private static RemoteDirectoryPanel remote;

	@BeforeAll
	static void open() throws Exception
	{
		// Runs first, because the tab and AppResources read further down need a running window.
		ProgramWindow.start(tmp);
		site = S3TestServer.site("s3-panel");
		session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		// Masking with 0xffffffffL keeps the low 32 bits, so the suffix has at most 8 hex digits
		// (for example, nextLong() == -1 gives "ffffffff"). Each run therefore gets bucket names
		// of its own.
		String id = Long.toHexString(new Random().nextLong() & 0xffffffffL);
		bucket = "panel-" + id;
		logs = "logs-" + id;
		// Creating a folder at the top level of the path makes a bucket. The log bucket is made
		// the same way so that the logging tab has a target it can pick.
		assertTrue(session.applyOptions(folder("/" + bucket), new CreateOptions()));
		assertTrue(session.applyOptions(folder("/" + logs), new CreateOptions()));
		File local = tmp.resolve("x.txt").toFile();
		Files.write(local.toPath(), "x".getBytes("US-ASCII"));
		FileEntry source = FileEntry.fromFile(local);
		// The one object that the ACL and metadata test selects and edits.
		session.client.put(source, "/" + bucket + "/x.txt", false, new ContentSpec(source, null, null));

		// invokeAndWait makes sure the tab exists before rightSite is read on the next line.
		SwingUtilities.invokeAndWait(() -> ProgramWindow.container.openTab(true, false, null, null, false));
		remote = (RemoteDirectoryPanel) AppResources.getInstance().rightSite;
	}

	@AfterAll
	static void close()
	{
		// session stays null when S3TestServer.site skipped the class because no server answered.
		if (session != null)
			RemoteSession.release(session, false);
	}

	/**
	 * Type 2 is the value getTypeOf reports for folders in S3SessionTest. With it, applyOptions
	 * and navigateTo treat the path as a folder.
	 */
	private static FtpFile folder(String path)
	{
		FtpFile dir = FtpFile.ofSite(site, path);
		dir.setType((short) 2);
		return dir;
	}

	/** Shows the folder in the panel and selects the entry. */
	private static void select(String dir, String name) throws Exception
	{
		// Up to 10 rounds, for as long as the panel shows no folder, shows another folder, or
		// lacks the entry. Each round navigates again and then polls for the row for up to 2 s, so
		// a listing that arrives late is retried instead of failing at once.
		for (int i = 0; i < 10 && (remote.currentDir == null || !dir.equals(remote.currentDir.getPath()) || ProgramWindow.row(remote, name) < 0); i++)
		{
			// Navigating is only started once the directory model holds no session, which is the
			// state these tests treat as an idle panel.
			ProgramWindow.waitUntil(() -> remote.directoryModel.session == null, 15000, "the panel to be idle");
			SwingUtilities.invokeAndWait(() -> remote.navigateTo(folder(dir), false));
			long end = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < end && ProgramWindow.row(remote, name) < 0)
				Thread.sleep(50);
		}
		// Runs after the loop even when 10 rounds did not show the row, so a missing entry fails
		// here in select.
		ProgramWindow.select(remote, name);
	}

	@Test
	void aclAndMetadataEditors() throws Exception
	{
		FtpFile object = FtpFile.ofSite(site, "/" + bucket + "/x.txt");
		object.setType((short) 1);
		// The server's ACL before the edit, compared at the end to prove that the editor changed
		// something.
		String before = session.getPermissionsFor(object).toHeaderString();
		select("/" + bucket, "x.txt");
		try (DialogAnswers answers = new DialogAnswers())
		{
			// metadata: "+" in the metadata dialog, a key and value, OK
			answers.on(w -> {
				// Each handler returns false for windows it does not handle, so the other handler
				// can take them.
				if (!(w instanceof MetadataDialog))
					return false;
				DialogAnswers.click((MetadataDialog) w, "+");
				DialogAnswers.click((MetadataDialog) w, "ok");
				return true;
			});
			answers.on(w -> {
				if (!(w instanceof KeyValueDialog))
					return false;
				((KeyValueDialog) w).setKey("x-amz-meta-colour");
				((KeyValueDialog) w).setValue("blue");
				DialogAnswers.click((KeyValueDialog) w, "ok");
				return true;
			});
			// invokeLater rather than invokeAndWait leaves this thread free to wait for the dialog
			// that the action opens.
			SwingUtilities.invokeLater(() -> remote.new PropertiesAction(false).actionPerformed(null));
			PropertiesDialog dialog = ProgramWindow.waitForWindow(PropertiesDialog.class, 10000);
			// the ACL editor: the owner loses WRITE_ACP (last column)
			ProgramWindow.waitUntil(() -> DialogAnswers.find(dialog, PermissionPanel.class, p -> true) != null, 15000, "the ACL editor");
			PermissionPanel acl = DialogAnswers.find(dialog, PermissionPanel.class, p -> true);
			SwingUtilities.invokeAndWait(() -> {
				JTable table = acl.table;
				table.setValueAt(Boolean.FALSE, 0, table.getColumnCount() - 1);
				// The "Set Metadata" button is on the second tab, so that tab is selected before
				// the click.
				dialog.tabbedPane.setSelectedIndex(1);
				DialogAnswers.click(dialog, Translations.getMessage("Set Metadata"));
			});
			// Once both handlers have run, the metadata edit is in the dialog, and the edited ACL
			// can be read.
			ProgramWindow.waitUntil(answers::allAnswered, 10000, "the metadata dialogs");
			// The ACL in the form the server must end up with, read from the editor's target
			// before OK hands the work to the queue.
			String edited = acl.target.toHeaderString();
			SwingUtilities.invokeAndWait(() -> DialogAnswers.click(dialog, Translations.getMessage("OK")));

			// The work runs through the queue, so the test polls for up to 30 s. Any exception
			// while reading counts as not applied yet.
			ProgramWindow.waitUntil(() -> {
				try
				{
					return session.getPermissionsFor(object).toHeaderString().equals(edited)
							&& String.valueOf(session.getMetadata(object.getPath()).getUserMetadata()).contains("blue");
				}
				catch (Exception e)
				{
					return false;
				}
			}, 30000, "the ACL and metadata applied");
			// Without this check, an edit that changed nothing would let the wait above pass at
			// once.
			assertNotEquals(before, edited);
		}
	}

	@Test
	void newFolderAtTopOfEmptyRemotePathMakesBucket() throws Exception
	{
		// A second site on the same port whose remote path stays empty. The panel must list the
		// account's buckets for it.
		Site fresh = SiteManager.newSite(Site.PROTOCOL_S3, "s3-new", site.getPort(), "testing", "testing", form -> {
		});
		assertEquals("", fresh.path);
		String made = "made-" + Long.toHexString(new Random().nextLong() & 0xffffffffL);
		ProgramWindow.waitUntil(() -> remote.directoryModel.session == null, 15000, "the panel to be idle");
		SwingUtilities.invokeAndWait(() -> remote.navigateTo(FtpFile.ofSite(fresh, fresh.path), false));
		// Seeing the shared bucket in the list proves that the empty path opened the top level,
		// where a new folder is a bucket.
		ProgramWindow.waitUntil(() -> ProgramWindow.row(remote, bucket) >= 0, 20000, "the bucket list");
		try (DialogAnswers answers = new DialogAnswers())
		{
			answers.on(w -> {
				if (!(w instanceof BucketDialog))
					return false;
				// The only text field of the bucket dialog is given the random name before OK.
				DialogAnswers.find((BucketDialog) w, JTextField.class, f -> true).setText(made);
				DialogAnswers.click((BucketDialog) w, Translations.getMessage("OK"));
				return true;
			});
			ProgramWindow.waitUntil(() -> remote.directoryModel.session == null, 15000, "the panel to be idle");
			SwingUtilities.invokeLater(() -> remote.getNewFolderAction().actionPerformed(null));
			ProgramWindow.waitUntil(() -> {
				// Checked through the shared session instead of the panel, so the test does not
				// depend on the panel refreshing.
				for (FileEntry entry : folder("/").listFiles(true, false, session))
					if (made.equals(entry.getName()))
						return true;
				return false;
			}, 20000, "the new bucket listed");
		}
	}

	@Test
	void bucketLoggingTab() throws Exception
	{
		// The tab at index 2 is only expected when the site shows the logging panel.
		assertTrue(site.showBucketLoggingPanel);
		select("/", bucket);
		SwingUtilities.invokeLater(() -> remote.new OptionAction("Log Setting", false, 2).actionPerformed(null));
		PropertiesDialog dialog = ProgramWindow.waitForWindow(PropertiesDialog.class, 10000);
		try
		{
			assertEquals(2, dialog.tabbedPane.getSelectedIndex());
			// The panel is read by field name and only exists after the dialog has built it, so
			// the test waits up to 15 s.
			ProgramWindow.waitUntil(() -> DialogAnswers.field(dialog, "loggingPanel") != null, 15000, "the logging panel");
			LoggingSettingsPanel panel = DialogAnswers.field(dialog, "loggingPanel");
			SwingUtilities.invokeAndWait(() -> {
				((JCheckBox) panel.loggingCheckBox).setSelected(true);
				panel.bucketComboBox.setSelectedItem(logs);
				panel.prefixField.setText("access/");
				// All three settings and the OK click happen in one event-thread task, so OK sees
				// all of them.
				DialogAnswers.click(dialog, Translations.getMessage("OK"));
			});
			// Polls the bucket's logging status until enabled, target bucket and prefix all match.
			// A read that throws counts as not set yet.
			ProgramWindow.waitUntil(() -> {
				try
				{
					StorageBucketLoggingStatus status = session.getBucketLogging(bucket);
					return status.isLoggingEnabled() && logs.equals(status.getTargetBucketName())
							&& "access/".equals(status.getLogfilePrefix());
				}
				catch (Exception e)
				{
					return false;
				}
			}, 20000, "the bucket's access log set");
		}
		finally
		{
			// Disposed in finally, so a failed assertion does not leave the dialog open over the
			// window the other tests share.
			SwingUtilities.invokeAndWait(() -> dialog.dispose());
		}
	}
}
