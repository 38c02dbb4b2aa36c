/*
 * Starts one SSHD server for the class with three ways to log in. Its virtual file system is
 * rooted in a scratch folder, so the tests set up and check files directly on local disk. The
 * server's host key goes into known_hosts before any test runs. Each test makes its sites through
 * the Site Manager and opens sessions through open(), which records them so @AfterEach gives each
 * one back to the pool. A DialogAnswers handler cancels every window with a password field and
 * records it, so a test can assert that no login prompt appeared.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;

/**
 * The SFTP jobs through RemoteSession and FtpFile, against an Apache MINA
 * SSHD server on a loopback port: user "alice" logs in with her password
 * through keyboard-interactive (as on a server using PAM), user "dave" through
 * the plain password method only, user "bob" with a private key (made here,
 * kept encrypted with a passphrase). The server's host key is written to
 * known_hosts in a scratch config folder beforehand, as if the user had
 * accepted it once, so no dialog asks.
 */
class SftpClientTest
{
	/**
	 * These constants are used both by the server's authenticators and by the sites that log in.
	 */
	private static final String PASSWORD = "alice-secret";
	private static final String DAVE_PASSWORD = "dave-secret";
	private static final String KEY_PASSPHRASE = "bob key phrase";

	/**
	 * Holds the config folder, the server's root, the key files and the host key file.
	 */
	@TempDir
	static Path scratch;

	private static SshServer server;
	private static Path root;
	private static Path keyFile;
	/** Cancels every prompt for a password or a passphrase (each is kept in its opened list). */
	private static DialogAnswers prompts;
	/** The server's known_hosts line. */
	private static String hostLine;

	/**
	 * An instance field, so each test instance starts with an empty list and releases only what it
	 * opened.
	 */
	private final List<RemoteSession> opened = new ArrayList<RemoteSession>();

	@BeforeAll
	static void startServer() throws Exception
	{
		// the server's keys come from the JDK's providers: the classpath also
		// holds an old BouncyCastle (bcprov-jdk15on 1.52) that lacks curves
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
		// The config folder is set before getKnownHostsFile is used further down, so known_hosts
		// is written into scratch.
		Path config = Files.createDirectories(scratch.resolve("config"));
		AppPaths.setConfigDir(config.toString());
		root = Files.createDirectories(scratch.resolve("root"));

		// bob's key pair, made with jsch and written as OpenSSH files
		keyFile = scratch.resolve("id_rsa_bob");
		Path authorizedKeys = scratch.resolve("authorized_keys");
		// A 2048-bit RSA pair. The private key file is encrypted with the passphrase, and the
		// public key is written as an authorized_keys line with a comment.
		com.jcraft.jsch.KeyPair pair = com.jcraft.jsch.KeyPair.genKeyPair(new JSch(), com.jcraft.jsch.KeyPair.RSA, 2048);
		pair.writePrivateKey(keyFile.toString(), KEY_PASSPHRASE.getBytes(StandardCharsets.UTF_8));
		pair.writePublicKey(authorizedKeys.toString(), "bob@test");
		// Clears the key material held by the jsch pair, which is no longer needed after the files
		// are written.
		pair.dispose();

		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port. The real port is read with getPort() after
		// start().
		server.setPort(0);
		// The host key is generated with the EC algorithm and kept in hostkey.ser, which loadKeys
		// reads back further down.
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(scratch.resolve("hostkey.ser"));
		hostKeys.setAlgorithm(KeyUtils.EC_ALGORITHM);
		server.setKeyPairProvider(hostKeys);
		// The password method accepts two users, each with their own password. Every other user is
		// refused.
		server.setPasswordAuthenticator((user, password, session) -> ("alice".equals(user) && PASSWORD.equals(password))
				|| ("dave".equals(user) && DAVE_PASSWORD.equals(password)));
		server.setKeyboardInteractiveAuthenticator(new DefaultKeyboardInteractiveAuthenticator()
		{
			@Override
			public InteractiveChallenge generateChallenge(ServerSession session, String username, String lang,
					String subMethods) throws Exception
			{
				// "Password:" for alice; dave has the password method only
				return "alice".equals(username) ? super.generateChallenge(session, username, lang, subMethods) : null;
			}
		});
		// Key logins are accepted only for the user name "bob", with the keys listed in the
		// authorized_keys file.
		server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys)
		{
			@Override
			protected boolean isValidUsername(String username, ServerSession session)
			{
				return "bob".equals(username);
			}
		});
		// The remote "/" is the local root, so tests check results with root.resolve(...).
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Exec requests run as local shell processes, which execRunsCommand relies on.
		server.setCommandFactory(new ProcessShellCommandFactory());
		server.start();

		// the host key, accepted beforehand
		KeyPair hostKey = hostKeys.loadKeys(null).iterator().next();
		hostLine = "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n";
		Files.write(AppPaths.getKnownHostsFile().toPath(), hostLine.getBytes(StandardCharsets.US_ASCII));
		// answer only runs when a password field is found. The trailing && false makes the handler
		// return false in every case, including after it cancels.
		prompts = new DialogAnswers().on(window -> DialogAnswers.find(window, JPasswordField.class, field -> true) != null
				&& DialogAnswers.answer(window, JOptionPane.CANCEL_OPTION) && false);
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		// Stops answering prompts before the server is stopped at once.
		prompts.close();
		if (server != null)
		{
			server.stop(true);
		}
	}

	@AfterEach
	void releaseSessions()
	{
		// Each session that open() recorded in this test goes back to the pool.
		for (RemoteSession session : this.opened)
		{
			RemoteSession.release(session, false);
		}
	}

	/** An SFTP site made in the Site Manager: a login password, or a key file and its passphrase. */
	private static Site site(String user, String password, String key, String passphrase) throws Exception
	{
		// Fills the key file, the key passphrase and the encryption password as separate form
		// fields. The last check of the login test shows they stay apart.
		return SiteManager.newSite(Site.PROTOCOL_SFTP_SSH, "sftp " + user, server.getPort(), user, password, form -> {
			SiteManager.type(form, "keyFileField", key);
			SiteManager.type(form, "keyPassphraseField", passphrase);
			SiteManager.type(form, "encryptionPasswordField", "local encryption");
		});
	}

	private static Site site(String user, String password) throws Exception
	{
		// Empty key fields give a login by password only.
		return site(user, password, "", "");
	}

	private RemoteSession open(Site site)
	{
		RemoteSession session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		assertNotNull(session);
		// The pool must pick the SFTP client for this protocol.
		assertTrue(session.client instanceof SftpClient);
		this.opened.add(session);
		return session;
	}

	private static List<String> names(FileEntry[] entries)
	{
		List<String> names = new ArrayList<String>();
		for (FileEntry entry : entries)
		{
			names.add(entry.getName());
		}
		// Sorted, so the comparison does not depend on the order the server lists entries in.
		Collections.sort(names);
		return names;
	}

	@Test
	void passwordLoginListsFolder() throws Exception
	{
		// The folder is set up directly on disk under the server's root.
		Files.createDirectories(root.resolve("listed/sub"));
		Files.write(root.resolve("listed/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));

		RemoteSession session = open(site("alice", PASSWORD));
		session.connect();
		assertTrue(session.isConnected());

		FtpFile dir = FtpFile.ofSite(session.site, "/listed");
		FileEntry[] entries = dir.listFiles(true, false, session);
		assertNotNull(entries);
		// "hello" is 5 bytes, which is the size the loop checks for the file.
		assertEquals(List.of("a.txt", "sub"), names(entries));
		for (FileEntry entry : entries)
		{
			FtpFile file = (FtpFile) entry;
			assertEquals("/listed/" + file.getName(), file.getPath());
			if (file.getName().equals("sub"))
			{
				assertTrue(file.isDirectory());
			}
			else
			{
				assertTrue(file.isFile());
				assertEquals(5L, file.getSize());
			}
		}
	}

	@Test
	void emptyRemotePathListsStartFolder() throws Exception
	{
		Files.write(root.resolve("start.txt"), "at the start".getBytes(StandardCharsets.UTF_8));
		// The window is started with the scratch folder, which also resets where known_hosts
		// lives, so the host line is written there again.
		ProgramWindow.start(scratch);
		// the window's config folder knows the host key too
		Files.write(AppPaths.getKnownHostsFile().toPath(), hostLine.getBytes(StandardCharsets.US_ASCII),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		Site site = site("alice", PASSWORD);
		// An empty remote path. The panel must land on "/", as the assertion below checks.
		assertEquals("", site.path);

		// opened as the Site Manager's Connect opens it
		SwingUtilities.invokeAndWait(() -> ProgramWindow.container.openTab(true, false, null, null, false));
		RemoteDirectoryPanel remote = (RemoteDirectoryPanel) AppResources.getInstance().rightSite;
		SwingUtilities.invokeAndWait(() -> remote.navigateTo(FtpFile.ofSite(site, site.path), false));
		try
		{
			ProgramWindow.waitUntil(() -> ProgramWindow.row(remote, "start.txt") >= 0, 20000, "the start folder listed");
			assertEquals("/", remote.currentDir.getPath());
		}
		finally
		{
			// Disconnected in finally, so the shared window is left without a session even when
			// the wait fails.
			SwingUtilities.invokeAndWait(() -> remote.disconnect());
		}
	}

	@Test
	void savedPasswordAndKeyLoginWithoutPromptAlsoAfterRestart() throws Exception
	{
		Site alice = site("alice", PASSWORD);
		Site bob = site("bob", "", keyFile.toString(), KEY_PASSPHRASE);
		// Prompts recorded by earlier tests are cleared, so only logins in this test count.
		prompts.opened.clear();
		// Each user logs in twice: once with the site as made, and once with the site reloaded
		// from storage, as after a restart.
		for (Site site : List.of(alice, bob, SiteManager.reload(alice.getId()), SiteManager.reload(bob.getId())))
		{
			RemoteSession session = open(site);
			session.connect();
			assertTrue(session.isConnected());
			// The virtual file system puts the login folder at "/".
			assertEquals("/", session.currentPath);
		}
		assertTrue(prompts.opened.isEmpty(), "a login prompt was shown");
		// the key passphrase and the encryption password keep their own values
		assertEquals("local encryption", SiteManager.reload(bob.getId()).getPassphrase());
	}

	@Test
	void uploadAndDownloadKeepTheBytes() throws Exception
	{
		byte[] data = new byte[300000];
		// Seed 7 gives the same 300000 bytes on every run.
		new Random(7).nextBytes(data);
		File local = scratch.resolve("upload.bin").toFile();
		Files.write(local.toPath(), data);

		RemoteSession session = open(site("alice", PASSWORD));
		session.connect();
		FtpFile remote = FtpFile.ofSite(session.site, "/transfer.bin");
		// The last argument is null, because the SFTP put is given no content spec.
		session.client.put(FileEntry.fromFile(local), remote.getPath(), false, null);
		assertArrayEquals(data, Files.readAllBytes(root.resolve("transfer.bin")));
		assertEquals(data.length, session.client.getSize(remote.getPath()));
		session.setLastModified(remote, new Date(1500000000000L));
		// The time is read back from the local file, which shows that the server applied it.
		assertEquals(1500000000000L, Files.getLastModifiedTime(root.resolve("transfer.bin")).toMillis());

		File back = scratch.resolve("download.bin").toFile();
		session.client.get(back.getPath(), remote.getPath(), new DownloadOptions());
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	}

	@Test
	void mkdirRenameChmodDelete() throws Exception
	{
		RemoteSession session = open(site("alice", PASSWORD));
		session.connect();

		// make a folder with its mode
		FtpFile made = FtpFile.ofSite(session.site, "/made");
		CreateOptions options = new CreateOptions();
		// Octal 750 is rwxr-x---, the string checked below.
		options.permission = new UnixPermissions("750");
		assertTrue(made.applyOperation(options, session));
		assertTrue(Files.isDirectory(root.resolve("made")));
		assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(root.resolve("made"))));

		// rename it
		FtpFile renamed = FtpFile.ofSite(session.site, "/renamed");
		assertTrue(made.rename(renamed, session));
		assertFalse(Files.exists(root.resolve("made")));
		assertTrue(Files.isDirectory(root.resolve("renamed")));

		// change its mode, and read it back
		session.setPermission(renamed, new UnixPermissions("rwx------"));
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(root.resolve("renamed"))));
		FtpFile fresh = FtpFile.ofSite(session.site, "/renamed");
		assertEquals(0700, ((UnixPermissions) session.client.getFileAttributes(fresh.getPath())).getMode());

		// delete it, as a listed folder
		renamed.setType((short) 2);
		assertTrue(renamed.delete(session));
		assertFalse(Files.exists(root.resolve("renamed")));
	}

	@Test
	void execRunsCommand() throws Exception
	{
		RemoteSession session = open(site("alice", PASSWORD));
		session.connect();

		final List<String> replies = new ArrayList<String>();
		// The test expects the command's output to arrive through notifyError, the only method
		// here that records a message.
		session.setListener(new StepListener()
		{
			public void notifyInfo(String message)
			{
			}

			public void notifyWarning(String message)
			{
			}

			public void notifyError(String message)
			{
				replies.add(message);
			}

			public void notifyDebug(String message)
			{
			}
		});
		// execute reports "Succeeded", and the echoed text must be among the recorded messages.
		assertEquals("Succeeded", session.execute("echo hello-from-exec"));
		assertTrue(replies.contains("hello-from-exec"), replies.toString());
	}

	@Test
	void refusedLoginIsAnError() throws Exception
	{
		// the saved password is sent again until the server gives up (a
		// keyboard-interactive server would have the user type it again)
		RemoteSession session = open(site("dave", "wrong password"));
		// connect fails with a ServiceException whose message mentions authentication, and the
		// session stays disconnected.
		ServiceException e = assertThrows(ServiceException.class, session::connect);
		assertTrue(e.getMessage().toLowerCase().contains("auth"), e.getMessage());
		assertFalse(session.isConnected());
	}
}
