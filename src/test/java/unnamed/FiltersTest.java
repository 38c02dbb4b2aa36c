package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Filters dialog (skip by extension, file and folder pattern) and the
 * Extra Allowed Hostnames dialog: entries added and saved to assoc.prop, then
 * applied: a folder copied through the queue leaves the skipped entries out,
 * and an FTPS server whose certificate names another host is accepted under
 * strict host checking once its host is allowed.
 */
class FiltersTest
{
	/**
	 * Both tests start the program window on this shared folder.
	 */
	@TempDir
	static Path tmp;

	/**
	 * Adds <code>entry</code> on tab <code>tab</code> of the dialog (its
	 * text field and "+" button).
	 */
	private static void add(FilterDialog dialog, int tab, String entry)
	{
		// Each tab used must hold an ExtensionListPanel; any other component fails the cast.
		Component panel = ProgramWindow.find(dialog.getContentPane(), JTabbedPane.class, null).getComponentAt(tab);
		ProgramWindow.find((ExtensionListPanel) panel, JTextField.class, null).setText(entry);
		ProgramWindow.find((ExtensionListPanel) panel, JButton.class, "+").doClick();
	}

	private static String saved() throws Exception
	{
		// ISO-8859-1 maps every byte to one character, so decoding never fails and ASCII entries
		// can be searched.
		return new String(Files.readAllBytes(new File(AppPaths.getConfigDir(), FileAssociations.FILE_ASSOCIATION_FILE_NAME)
				.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	void skipFiltersLeaveEntriesOutOfFolderCopy() throws Exception
	{
		ProgramWindow.start(tmp);
		SwingUtilities.invokeAndWait(() -> {
			FilterDialog dialog = new FilterDialog(ProgramWindow.frame, 0);
			// These match the names created below: b.bak by extension, ~lock by file pattern and
			// the cache folder by folder pattern.
			add(dialog, 2, "bak");
			add(dialog, 3, "~.*");
			add(dialog, 4, "cache");
			ProgramWindow.find(dialog.getContentPane(), JButton.class, Translations.getMessage("ok")).doClick();
		});
		// Only the folder entry is checked as proof that the dialog saved; the message shows the
		// whole file.
		assertTrue(saved().contains("cache"), saved());

		File source = Files.createDirectories(tmp.resolve("work/project")).toFile();
		// Only a.txt and keep/y.txt should reach the copy; the other three match a skip entry.
		for (String name : new String[] { "a.txt", "b.bak", "~lock", "cache/x.txt", "keep/y.txt" })
		{
			File file = new File(source, name);
			// This creates the cache and keep subfolders for the nested names.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), name.getBytes(StandardCharsets.US_ASCII));
		}
		File target = Files.createDirectories(tmp.resolve("target")).toFile();
		ProgramWindow.openOther(target);
		FileBrowserPanel left = ProgramWindow.openLocal(source.getParentFile());
		SwingUtilities.invokeAndWait(() -> {
			// The copy is expected under target/project, so row 1 of this listing must be the
			// project folder.
			left.fileTable.setRowSelectionInterval(1, 1);
			left.new TransferAction().actionPerformed(null);
		});
		File copy = new File(target, "project");
		// The wait is for the two files that should arrive.
		ProgramWindow.waitUntil(() -> new File(copy, "keep/y.txt").isFile() && new File(copy, "a.txt").isFile(), 20000,
				"the folder copy");
		// The queue must be empty before absence is checked, or a skipped entry could simply not
		// be copied yet.
		ProgramWindow.waitForQueue();
		assertFalse(new File(copy, "b.bak").exists());
		assertFalse(new File(copy, "~lock").exists());
		assertFalse(new File(copy, "cache").exists());
	}

	@Test
	void allowedHostPassesStrictHostCheck() throws Exception
	{
		ProgramWindow.start(tmp);
		// a certificate for another host name, trusted
		File keystore = tmp.resolve("server.jks").toFile();
		FtpTestServer.keytool("-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname",
				"CN=files.example.test", "-keystore", keystore.getPath());
		// Trusting the certificate leaves the host name as the only reason to refuse.
		KeystoreLoader.addTrustedCertificate(FtpTestServer.certificate(keystore, "ftp"));

		Listener listener = FtpTestServer.listener(FtpTestServer.ssl(keystore).createSslConfiguration(), false);
		FtpServer server = new FtpTestServer(tmp, "alice", "s3cret", Files.createDirectories(tmp.resolve("home")),
				listener).server;

		// strict host checking (the option "verify the server certificate and its host name")
		File options = new File(AppPaths.getConfigDir(), GlobalOptions.OPTIONS_FILE);
		// The original bytes are kept for restoring in the finally block.
		byte[] original = Files.readAllBytes(options.toPath());
		Files.write(options.toPath(), (new String(original, StandardCharsets.UTF_8) + "verifyServerCerts=2\n")
				.getBytes(StandardCharsets.UTF_8));
		// Options are reloaded so the appended setting takes effect.
		GlobalOptions.loadOptions();
		try
		{
			Site site = FtpTestServer.site("allowed-host-test", Site.PROTOCOL_TLS_EXPLICIT,
					listener.getPort(), "alice", "s3cret");

			RemoteSession refused = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
			try
			{
				// Under strict checking the mismatched host makes connect throw.
				assertThrows(Exception.class, refused::connect);
			}
			finally
			{
				RemoteSession.release(refused, false);
			}

			SwingUtilities.invokeAndWait(() -> {
				FilterDialog dialog = new FilterDialog(ProgramWindow.frame, 1);
				add(dialog, 0, "127.0.0.1");
				ProgramWindow.find(dialog.getContentPane(), JButton.class, Translations.getMessage("ok")).doClick();
			});
			assertTrue(saved().contains("127.0.0.1"), saved());
			// This is a fresh session on the same site, now with the host allowed.
			RemoteSession allowed = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
			try
			{
				allowed.connect();
				assertTrue(allowed.isConnected());
			}
			finally
			{
				RemoteSession.release(allowed, false);
			}
		}
		finally
		{
			// Restoring and reloading the options keeps strict checking from leaking into later
			// tests.
			Files.write(options.toPath(), original);
			GlobalOptions.loadOptions();
			server.stop();
		}
	}
}
