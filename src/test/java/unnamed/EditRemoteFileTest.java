package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Editing a remote file (FilePanel.editItem): the queue downloads it to a
 * temporary copy, the editor of the options opens it, and once the copy
 * changes the registry's poll (FileRegistry.checkModified) queues the upload
 * back. Against Apache FtpServer on a loopback port, in the program's window.
 */
class EditRemoteFileTest
{
	@TempDir
	static Path tmp;

	private static FtpServer server;
	private static Listener listener;
	private static Path home;

	@BeforeAll
	static void startServer() throws Exception
	{
		// The program's window and options must be up before any panel can edit.
		ProgramWindow.start(tmp);
		home = Files.createDirectories(tmp.resolve("home"));
		Files.createDirectories(home.resolve("pub"));
		// ASCII, so the bytes compare exactly with the expected text below.
		Files.write(home.resolve("pub/notes.txt"), "remote text".getBytes(StandardCharsets.US_ASCII));

		FtpTestServer ftp = new FtpTestServer(tmp, "alice", "s3cret", home);
		server = ftp.server;
		listener = ftp.listener;
	}

	@AfterAll
	static void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	static Site site() throws Exception
	{
		// The port the listener actually bound.
		return FtpTestServer.site("edit-test", Site.PROTOCOL_STANDARD, listener.getPort(), "alice", "s3cret");
	}

	@Test
	void editedCopyIsUploadedBack() throws Exception
	{
		FtpFile remote = FtpFile.ofSite(site(), "/pub/notes.txt");
		File local = Files.createDirectories(tmp.resolve("local")).toFile();
		FileBrowserPanel panel = ProgramWindow.openLocal(local);
		// editItem is called on the event thread, like the panel's own actions.
		SwingUtilities.invokeAndWait(() -> panel.editItem(remote));

		Path uploaded = home.resolve("pub/notes.txt");
		ProgramWindow.waitUntil(() -> {
			try
			{
				// This matches only once the upload has carried the edited copy back over the
				// remote file.
				return new String(Files.readAllBytes(uploaded), StandardCharsets.US_ASCII).equals("remote text edited");
			}
			catch (Exception e)
			{
				// The file may be mid-write during the upload; a failed read counts as not yet.
				return false;
			}
		}, 30000, "the edited copy uploaded");
		// the editor was given the temporary copy, not the remote path
		String opened = new String(Files.readAllBytes(ProgramWindow.editorLog.toPath()), StandardCharsets.UTF_8).trim();
		// Named after notes and .txt, but outside the server's home.
		assertTrue(opened.matches(".*notes.*\\.txt") && !opened.startsWith(home.toString()), opened);
	}
}
