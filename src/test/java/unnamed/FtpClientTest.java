/*
 * Starts one Apache FtpServer before all tests, with plain, explicit-TLS and implicit-SSL
 * listeners over one user's home folder holding pub/readme.txt. The server's self-made certificate
 * is added to the program's trust store so logins ask no questions. Each test makes a new site
 * through site(), takes a session from RemoteSession.open, connects, and releases the session in a
 * finally block. Tests check listings, transfers, folder operations, session reuse up to the
 * site's login limit, and failed logins. RecordingLog collects the client's messages so protocol
 * lines can be checked and the password can be shown to stay out of them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP and FTPS client (FtpClient, protocol types 1-4) through the session
 * pool (RemoteSession) and the remote file model (FtpFile), against Apache
 * FtpServer on loopback ports: a plain listener, one with explicit TLS
 * (AUTH TLS) and one with implicit SSL. The server's certificate is made by
 * keytool and put in the program's trust store (what "Accept Always" does).
 */
class FtpClientTest
{
	private static final String USER = "alice";
	private static final String PASSWORD = "s3cret";

	@TempDir
	static Path tmp;

	private static Path home;
	private static FtpServer server;
	private static Listener plain;
	private static Listener explicit;
	private static Listener implicit;
	/**
	 * This numbers site names, so every call to site() makes a site of a new name.
	 */
	private static int siteCount = 0;

	@BeforeAll
	static void startServer() throws Exception
	{
		// The configuration folder is set first, before the trust store and sites are written
		// below.
		AppPaths.setConfigDir(tmp.resolve("config").toString());

		// the server's key, and its certificate in the program's trust store
		File keystore = tmp.resolve("server.jks").toFile();
		FtpTestServer.keytool("-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname",
				"CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keystore.getPath());
		KeystoreLoader.addTrustedCertificate(FtpTestServer.certificate(keystore, "ftp"));

		// the user's files
		home = Files.createDirectories(tmp.resolve("home"));
		Files.createDirectories(home.resolve("pub"));
		// "Hello FTP\n" is 10 bytes, the size connectAndList expects.
		Files.write(home.resolve("pub/readme.txt"), "Hello FTP\n".getBytes(StandardCharsets.US_ASCII));

		// One SSL configuration serves both TLS listeners.
		SslConfiguration sslConfiguration = FtpTestServer.ssl(keystore).createSslConfiguration();
		plain = FtpTestServer.listener(null, false);
		explicit = FtpTestServer.listener(sslConfiguration, false);
		implicit = FtpTestServer.listener(sslConfiguration, true);
		// The plain listener comes first and so becomes the server's default listener.
		server = new FtpTestServer(tmp, USER, PASSWORD, home, plain, explicit, implicit).server;
	}

	@AfterAll
	static void stopServer()
	{
		// The server is null if setup failed before creating it.
		if (server != null)
		{
			server.stop();
		}
	}

	/**
	 * A site as the site manager saves it.
	 */
	private static Site site(int protocolType, Listener listener, String password) throws Exception
	{
		// Pre-increment makes the first name ftp-test-1.
		return FtpTestServer.site("ftp-test-" + (++siteCount), protocolType, listener.getPort(), USER, password);
	}

	private static RemoteSession open(Site site, StepListener log) throws Exception
	{
		RemoteSession session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		// open returns null when all the site's logins are out, as the session limit test shows.
		assertNotNull(session);
		if (log != null)
		{
			// The listener is attached before connect so handshake messages are recorded.
			session.setListener(log);
		}
		session.connect();
		return session;
	}

	/**
	 * Returns null when no entry has the name; the cast assumes entries of an FTP listing.
	 */
	private static FtpFile find(FileEntry[] entries, String name)
	{
		for (FileEntry entry : entries)
		{
			if (name.equals(entry.getName()))
			{
				return (FtpFile) entry;
			}
		}
		return null;
	}

	/**
	 * Connects to the site, lists /pub, and checks what the listing says of
	 * readme.txt.
	 */
	private static void connectAndList(Site site, StepListener log) throws Exception
	{
		RemoteSession session = open(site, log);
		try
		{
			assertTrue(session.isConnected());
			FileEntry[] entries = FtpFile.ofSite(site, "/pub").listFiles(true, true, session);
			assertNotNull(entries);
			FtpFile readme = find(entries, "readme.txt");
			assertNotNull(readme, "readme.txt listed");
			assertTrue(readme.isFile());
			assertEquals(10, readme.getSize());
			assertEquals("/pub/readme.txt", readme.getPath());
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void sessionsAreHandedOutUpToTheSiteLimitAndReused() throws Exception
	{
		Site site = site(Site.PROTOCOL_STANDARD, plain, PASSWORD);
		// With one login allowed, a second open must return null while the first is held.
		site.maxLogins = 1;
		RemoteSession first = open(site, null);
		try
		{
			// the site's only login is out
			assertEquals(null, RemoteSession.open(FtpFile.ofSite(site, "/"), null));
		}
		finally
		{
			// Releasing with true keeps the session connected for reuse, as the checks below show.
			RemoteSession.release(first, true);
		}
		// taken back connected, and handed out again
		RemoteSession again = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		// Identity comparison shows the pooled object itself was handed out again.
		assertTrue(again == first && again.isConnected());
		RemoteSession.release(again, false);
	}

	@Test
	void connectAndListOverFtp() throws Exception
	{
		connectAndList(site(Site.PROTOCOL_STANDARD, plain, PASSWORD), null);
	}

	@Test
	void connectAndListOverExplicitFtps() throws Exception
	{
		RecordingLog log = new RecordingLog();
		connectAndList(site(Site.PROTOCOL_TLS_EXPLICIT, explicit, PASSWORD), log);
		// AUTH TLS upgrades the control connection, and PROT P (RFC 4217) protects the data
		// connections.
		assertTrue(log.contains("---> AUTH TLS"), log.lines.toString());
		assertTrue(log.contains("---> PROT P"), log.lines.toString());
		assertTrue(log.contains("Encrypting session using cipher"), log.lines.toString());
		// The log must not contain the password, whatever the TLS steps log.
		assertFalse(log.contains(PASSWORD), "the password is not logged");
	}

	@Test
	void connectAndListOverImplicitFtps() throws Exception
	{
		RecordingLog log = new RecordingLog();
		connectAndList(site(Site.PROTOCOL_SSL_IMPLICIT, implicit, PASSWORD), log);
		// Implicit SSL starts encrypted, so no AUTH command is sent.
		assertFalse(log.contains("---> AUTH"), log.lines.toString());
		assertTrue(log.contains("Encrypting session using cipher"), log.lines.toString());
	}

	@Test
	void uploadAndDownload() throws Exception
	{
		// The 300000 random bytes use a fixed seed.
		byte[] content = new byte[300000];
		new Random(6).nextBytes(content);
		File local = tmp.resolve("upload.bin").toFile();
		Files.write(local.toPath(), content);
		File back = tmp.resolve("download.bin").toFile();

		Site site = site(Site.PROTOCOL_TLS_EXPLICIT, explicit, PASSWORD);
		RemoteSession session = open(site, null);
		try
		{
			session.client.put(FileEntry.fromFile(local), "/pub/data.bin", false, null);
			// The upload is checked directly on the server's disk, then by the size the server
			// reports.
			assertArrayEquals(content, Files.readAllBytes(home.resolve("pub/data.bin")));
			assertEquals(content.length, session.client.getSize("/pub/data.bin"));

			session.client.get(back.getPath(), "/pub/data.bin", new DownloadOptions());
			assertArrayEquals(content, Files.readAllBytes(back.toPath()));
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void makeRenameAndDeleteFolder() throws Exception
	{
		Site site = site(Site.PROTOCOL_STANDARD, plain, PASSWORD);
		RemoteSession session = open(site, null);
		try
		{
			FtpFile folder = FtpFile.ofSite(site, "/pub/new");
			assertTrue(folder.applyOperation(new CreateOptions(), session));
			assertTrue(Files.isDirectory(home.resolve("pub/new")));

			FtpFile renamed = FtpFile.ofSite(site, "/pub/renamed");
			// The rename is checked on disk: the old folder is gone and the new one exists.
			assertTrue(folder.rename(renamed, session));
			assertFalse(Files.exists(home.resolve("pub/new")));
			assertTrue(Files.isDirectory(home.resolve("pub/renamed")));

			// A fresh listing supplies an entry typed as a directory before it is deleted.
			FtpFile listed = find(FtpFile.ofSite(site, "/pub").listFiles(true, true, session), "renamed");
			assertNotNull(listed);
			assertTrue(listed.isDirectory());
			assertTrue(listed.delete(session));
			assertFalse(Files.exists(home.resolve("pub/renamed")));
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void wrongPasswordIsAnError() throws Exception
	{
		Site site = site(Site.PROTOCOL_STANDARD, plain, "wrong");
		RemoteSession session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		assertNotNull(session);
		try
		{
			// The preemptive timeout fails the test instead of hanging if a wrong password leaves
			// connect waiting.
			ServiceException e = assertTimeoutPreemptively(Duration.ofSeconds(30),
					() -> assertThrows(ServiceException.class, session::connect));
			assertTrue(e.getMessage().contains("Login failed"), e.getMessage());
			assertFalse(session.isConnected());
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	/**
	 * A session log that keeps its lines.
	 */
	static final class RecordingLog implements StepListener
	{
		/**
		 * Logging may come from other threads; iteration must hold the list's lock, as contains()
		 * and the cipher reader elsewhere do.
		 */
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void notifyInfo(String message)
		{
			lines.add(message);
		}

		@Override
		public void notifyWarning(String message)
		{
			lines.add(message);
		}

		@Override
		public void notifyError(String message)
		{
			lines.add(message);
		}

		@Override
		public void notifyDebug(String message)
		{
			lines.add(message);
		}

		boolean contains(String text)
		{
			synchronized (lines)
			{
				for (String line : lines)
				{
					if (line.contains(text))
					{
						return true;
					}
				}
			}
			return false;
		}
	}
}
