/*
 * Starts an SFTP server on a loopback port whose root is a temporary folder, and drives the
 * program's Properties dialog to change permissions. A second test does the same for an S3
 * object's ACL. `applyProperties` returns as soon as OK is pressed and the change runs later in
 * the queue, so each test polls the real result (the file mode on disk, or the object's permission
 * string) instead of asserting at once. Both tests share the window that `ProgramWindow.start`
 * builds in the setup.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.util.Collections;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Permissions changed in the Properties dialog of the program's window and
 * applied by the queue (CHMOD items, ChmodHandler): Unix permissions of an
 * SFTP folder applied to its subfolders (MINA SSHD on a loopback port), and
 * the ACL of an S3 object (moto, as S3SessionTest).
 */
class PermissionsTest
{
	@TempDir
	static Path tmp;

	private static SshServer server;
	private static Path root;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Runs before the known-hosts file is written below, because it points the program's
		// config directory at the window's config folder.
		ProgramWindow.start(tmp);
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
		root = Files.createDirectories(tmp.resolve("root"));
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; `server.getPort()` reads it after start, for
		// the known-hosts line and the site.
		server.setPort(0);
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey.ser"));
		hostKeys.setAlgorithm(KeyUtils.EC_ALGORITHM);
		server.setKeyPairProvider(hostKeys);
		server.setPasswordAuthenticator((user, password, session) -> "dave".equals(user) && "dave-secret".equals(password));
		// The SFTP path "/" maps to `root`, so the remote "/perm" is `root/perm` on disk and its
		// modes can be read directly.
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
		// the host key, accepted beforehand
		KeyPair hostKey = hostKeys.loadKeys(null).iterator().next();
		// Because the port is not 22, the host is written in the bracketed "[host]:port" form of a
		// known_hosts line. `Files.write` truncates, so this is the file's only entry.
		String line = "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n";
		Files.write(AppPaths.getKnownHostsFile().toPath(), line.getBytes(StandardCharsets.US_ASCII));
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		// Null when setup failed before the server was created.
		if (server != null)
		{
			server.stop(true);
		}
	}

	/**
	 * Opens the Properties dialog on <code>entry</code> (not shown: its
	 * permission tab loads as when shown), lets <code>edit</code> change the
	 * permission panel and presses OK, which queues and starts the items.
	 */
	private static void applyProperties(FileEntry entry, Consumer<PermissionPanel> edit) throws Exception
	{
		FileBrowserPanel panel = ProgramWindow.openLocal(tmp.toFile());
		PropertiesDialog[] dialog = new PropertiesDialog[1];
		// The one-element array carries the dialog out of the lambda, which cannot assign a local
		// variable.
		SwingUtilities.invokeAndWait(() -> dialog[0] = new PropertiesDialog(panel, Collections.singletonList(entry), false));
		// The permission panel appears only once the tab has loaded, hence the wait of up to 15 s.
		ProgramWindow.waitUntil(() -> ProgramWindow.find(dialog[0].getContentPane(), PermissionPanel.class, null) != null,
				15000, "the permission of " + entry.getPath());
		// Editing and pressing OK run in one event-thread task, so nothing can run between them.
		SwingUtilities.invokeAndWait(() -> {
			edit.accept(ProgramWindow.find(dialog[0].getContentPane(), PermissionPanel.class, null));
			ProgramWindow.find(dialog[0].getContentPane(), JButton.class, Translations.getMessage("OK")).doClick();
		});
	}

	@Test
	void unixPermissionsAppliedToSubfolders() throws Exception
	{
		Files.createDirectories(root.resolve("perm/sub"));
		Files.write(root.resolve("perm/a.txt"), "a".getBytes(StandardCharsets.US_ASCII));
		Files.write(root.resolve("perm/sub/b.txt"), "b".getBytes(StandardCharsets.US_ASCII));
		Site site = new Site();
		site.protocolType = Site.PROTOCOL_SFTP_SSH;
		site.setName("chmod test");
		site.hostname = "127.0.0.1";
		site.setPort(server.getPort());
		site.setUsername("dave");
		site.setLoginPassword("dave-secret");
		FtpFile folder = FtpFile.ofSite(site, "/perm");
		// 2 is the type the tests give folders; the S3 object below gets 1.
		folder.setType((short) 2);

		applyProperties(folder, permissions -> {
			JTextField octal = ProgramWindow.find(permissions, JTextField.class, null);
			octal.setText("750");
			// `setText` fires no key event, so a key release is sent to each listener by hand, as
			// typing would.
			for (KeyListener listener : octal.getKeyListeners())
			{
				listener.keyReleased(new KeyEvent(octal, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_0, '0'));
			}
			// Applies the mode to everything under the folder, not only to the folder itself.
			permissions.subfolderBox.setSelected(true);
		});
		// 750 means owner 7 = rwx, group 5 = r-x, others 0 = ---, hence "rwxr-x---". Each path
		// gets its own 20 s wait, so the order of the list does not matter.
		for (String path : new String[] { "perm/sub/b.txt", "perm/a.txt", "perm/sub", "perm" })
		{
			Path file = root.resolve(path);
			ProgramWindow.waitUntil(() -> {
				try
				{
					return "rwxr-x---".equals(PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
				}
				catch (Exception e)
				{
					// An error while reading the mode counts as "not yet" and the poll continues.
					return false;
				}
			}, 20000, "rwxr-x--- on " + path);
		}
	}

	@Test
	void s3AclGivesEverybodyRead() throws Exception
	{
		Site site = S3TestServer.site("acl-test");
		RemoteSession session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		try
		{
			session.connect();
			// Uses the low 24 bits of `nanoTime` in hex, for example 0x1a2b3c gives "acl-1a2b3c",
			// so reruns rarely reuse a bucket name.
			String bucket = "acl-" + Long.toHexString(System.nanoTime() & 0xffffffL);
			FtpFile bucketDir = FtpFile.ofSite(site, "/" + bucket);
			bucketDir.setType((short) 2);
			// `CreateOptions` on the folder entry makes the bucket.
			session.applyOptions(bucketDir, new CreateOptions());
			Path local = Files.write(tmp.resolve("acl.txt"), "acl".getBytes(StandardCharsets.US_ASCII));
			String path = "/" + bucket + "/acl.txt";
			session.client.put(FileEntry.fromFile(local.toFile()), path, false,
					new ContentSpec(FileEntry.fromFile(local.toFile()), null, null));
			FtpFile object = FtpFile.ofSite(site, path);
			object.setType((short) 1);

			// everybody ("Public", row 2) may read (column 2)
			applyProperties(object, permissions -> permissions.tableModel.setValueAt(Boolean.TRUE, 2, 2));
			ProgramWindow.waitUntil(() -> {
				try
				{
					// Owner read/write plus read for everybody is "rw----r--".
					return "rw----r--".equals(session.client.getFileAttributes(path).toPermissionString());
				}
				catch (Exception e)
				{
					return false;
				}
			}, 20000, "the changed ACL");
		}
		finally
		{
			// In `finally`, so the session is released even when a wait times out.
			RemoteSession.release(session, false);
		}
	}
}
