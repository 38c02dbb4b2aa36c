/*
 * Exercises the main window's command bar: enter writes text into its combo box editor and hands a
 * synthetic Enter key press straight to the editor's key listeners. The FTP server, site and
 * window are started once and shared. The remote test lists /cmd in a right-hand tab, selects
 * b.txt and sends DELE %f, then checks the server's disk and the command history. The local test
 * runs touch in a local tab's folder, then cd sub, and checks which folder the panel shows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalrinex.ui.MainContainer;

/**
 * The command bar (CommandPanel) of the main window, as the program builds
 * it (ProgramWindow, free product): a raw command to the FTP site of the
 * active remote tab with %f replaced by the selected file, and on a local
 * tab an OS command and cd.
 */
class CommandPanelTest
{
	@TempDir
	static Path tmp;

	private static FtpServer server;
	private static Site site;
	private static Path home;
	private static MainContainer container;

	@BeforeAll
	static void start() throws Exception
	{
		// This folder is the FTP root, so remote paths map onto it.
		home = Files.createDirectories(tmp.resolve("home"));
		server = SyncTest.startFtp(tmp, home);
		site = SyncTest.ftpSite(server);
		container = ProgramWindow.start(tmp);
	}

	@AfterAll
	static void stop()
	{
		if (server != null)
			server.stop();
	}

	/** Types the command into the bar and presses Enter. */
	private static void enter(String command) throws Exception
	{
		CommandPanel bar = container.commandLinePanel;
		// The listeners are called directly on the event thread instead of posting an event, so
		// they have seen Enter before invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> {
			bar.commandBox.getEditor().setItem(command);
			Component editor = bar.commandBox.getEditor().getEditorComponent();
			KeyEvent enter = new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_ENTER, '\n');
			for (KeyListener listener : editor.getKeyListeners())
				listener.keyPressed(enter);
		});
	}

	@Test
	void rawCommandToTheSelectedRemoteFile() throws Exception
	{
		Files.createDirectories(home.resolve("cmd"));
		Files.write(home.resolve("cmd/a.txt"), "a".getBytes());
		Files.write(home.resolve("cmd/b.txt"), "b".getBytes());
		FtpFile dir = FtpFile.ofSite(site, "/cmd");
		dir.setType((short) 2);
		SwingUtilities.invokeAndWait(() -> container.openTab(true, false, dir, null, false));
		RemoteDirectoryPanel panel = (RemoteDirectoryPanel) AppResources.getInstance().rightSite;
		// Waits up to 20 s for three rows in the /cmd listing before selecting.
		ProgramWindow.waitUntil(() -> panel.fileTable.getRowCount() == 3, 20000, "/cmd listed");

		ProgramWindow.select(panel, "b.txt");
		// The bar sends its command to the active site, so the remote panel is made active after
		// the selection.
		AppResources.getInstance().setActiveSite(panel);
		enter("DELE %f");
		ProgramWindow.waitUntil(() -> !Files.exists(home.resolve("cmd/b.txt")), 20000, "the selected file deleted");
		assertTrue(Files.exists(home.resolve("cmd/a.txt")));
		// The history keeps the command with %f already replaced by the selected name.
		assertEquals("DELE b.txt", container.commandLinePanel.commandBox.getSelectedItem());
	}

	@Test
	void localCommandAndCd() throws Exception
	{
		Path local = Files.createDirectories(tmp.resolve("local/sub"));
		FileBrowserPanel panel = ProgramWindow.openLocal(local.getParent().toFile());

		enter("touch made-by-command.txt");
		ProgramWindow.waitUntil(() -> Files.exists(local.getParent().resolve("made-by-command.txt")), 20000,
				"run in the tab's folder");
		enter("cd sub");
		// cd is checked at once with no wait, unlike touch, whose file is polled for.
		assertEquals(local.toFile(), panel.currentDirectory.getFile());
		// touch ran in the parent folder, the tab's folder at that time, not in sub.
		assertFalse(Files.exists(local.resolve("made-by-command.txt")));
	}
}
