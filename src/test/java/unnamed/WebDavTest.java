/*
 * Starts an embedded Tomcat with its WebdavServlet over a temporary folder, on a loopback port
 * picked by the system, with BASIC login for one user, and drives it through RemoteSession and
 * FtpFile. Server, port, folder and site are set up once in startServer and shared by every test,
 * so each test uses its own file names in the same folder. Each test opens a session with open and
 * releases it in a finally block. Results are checked by reading the served folder directly on
 * disk rather than through the client.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;


import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WebDAV jobs through RemoteSession and FtpFile, against Tomcat's
 * WebdavServlet (with locking and BASIC login) on a free loopback port.
 */
class WebDavTest
{
	private static final String USER = "alice";
	private static final String PASSWORD = "s3cret";

	/**
	 * JUnit fills this static field with one temporary directory for the whole class: it holds the
	 * served folder, Tomcat's base directory and the local files used for upload and download.
	 */
	@TempDir
	static Path tmp;

	private static Path root;
	private static Tomcat tomcat;
	private static int port;
	private static Site site;

	@BeforeAll
	static void startServer() throws Exception
	{
		// The context below serves this folder as its document base, so a file at
		// root.resolve("x") is the remote path "/x".
		root = Files.createDirectories(tmp.resolve("dav"));
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createDirectories(tmp.resolve("tomcat")).toString());
		Connector connector = new Connector();
		// Port 0 lets the system choose a free port; the real one can be read only after start,
		// which happens further down.
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);

		Context context = tomcat.addContext("", root.toString());
		Wrapper dav = Tomcat.addServlet(context, "webdav", new WebdavServlet());
		// With "readonly" false the servlet accepts writing methods such as PUT, MKCOL, MOVE,
		// DELETE and LOCK; by default it refuses them.
		dav.addInitParameter("readonly", "false");
		dav.addInitParameter("listings", "true");
		context.addServletMappingDecoded("/*", "webdav");

		tomcat.addUser(USER, PASSWORD);
		tomcat.addRole(USER, "dav");
		LoginConfig login = new LoginConfig();
		login.setAuthMethod("BASIC");
		login.setRealmName("webdav");
		context.setLoginConfig(login);
		SecurityCollection all = new SecurityCollection();
		all.addPattern("/*");
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addAuthRole("dav");
		constraint.addCollection(all);
		context.addConstraint(constraint);
		context.addSecurityRole("dav");
		// A context made with addContext gets no authenticator from its LoginConfig alone, so the
		// BASIC valve is added here by hand.
		context.getPipeline().addValve(new BasicAuthenticator());

		tomcat.start();
		port = connector.getLocalPort();
		// siteFor reads the static port, so the site can only be built once the connector has
		// started.
		site = siteFor(PASSWORD);
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		// tomcat stays null if creating the folder before it failed, and then there is nothing to
		// stop.
		if (tomcat != null)
		{
			tomcat.stop();
			tomcat.destroy();
		}
	}

	/** A WebDAV site made in the Site Manager with the login password. */
	private static Site siteFor(String password) throws Exception
	{
		return SiteManager.newSite(Site.PROTOCOL_WEBDAV, "webdav-test", port, USER, password, form -> {
		});
	}

	private static RemoteSession open(Site s) throws Exception
	{
		RemoteSession session = RemoteSession.open(FtpFile.ofSite(s, "/"), null);
		assertNotNull(session);
		try
		{
			session.connect();
		}
		catch (Exception e)
		{
			// A session whose connect fails is released here before the exception goes on, since
			// the caller never receives it to release.
			RemoteSession.release(session, false);
			throw e;
		}
		return session;
	}

	/**
	 * Gives null when no entry has the name, so a test then fails on a null dereference rather
	 * than on an assertion.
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

	@Test
	void connectAndList() throws Exception
	{
		Files.write(root.resolve("hello.txt"), "hello".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(root.resolve("docs"));

		RemoteSession session = open(site);
		try
		{
			assertEquals("/", session.currentPath);
			FileEntry[] entries = FtpFile.ofSite(site, "/").listFiles(true, false, session);
			FtpFile hello = find(entries, "hello.txt");
			assertTrue(hello.isFile());
			// The file was written with the 5 bytes of "hello", so the listing must report a size
			// of 5.
			assertEquals(5, hello.getSize());
			assertEquals("/hello.txt", hello.getPath());
			assertTrue(find(entries, "docs").isDirectory());
		}
		finally
		{
			RemoteSession.release(session, false);
		}

		// the site's password is what logs in, also as the next start reads it
		RemoteSession.release(open(SiteManager.reload(site.getId())), false);
		Site wrong = siteFor("wrong");
		RemoteSession refused = RemoteSession.open(FtpFile.ofSite(wrong, "/"), null);
		try
		{
			// A wrong password makes Tomcat answer 401, and the session is expected to turn that
			// into a ServiceException when connecting.
			assertThrows(ServiceException.class, refused::connect);
		}
		finally
		{
			RemoteSession.release(refused, false);
		}
	}

	@Test
	void uploadAndDownload() throws Exception
	{
		byte[] data = new byte[300000];
		// A fixed seed gives the same 300000 bytes on every run.
		new Random(6).nextBytes(data);
		Path local = Files.write(tmp.resolve("upload.bin"), data);
		Path back = tmp.resolve("download.bin");

		RemoteSession session = open(site);
		try
		{
			FileEntry source = FileEntry.fromFile(local.toFile());
			session.client.put(source, "/upload.bin", false, new ContentSpec(source, null, null));
			// The upload is checked against the bytes on the server's disk, not against a listing.
			assertArrayEquals(data, Files.readAllBytes(root.resolve("upload.bin")));

			session.client.get(back.toString(), "/upload.bin", new DownloadOptions());
			assertArrayEquals(data, Files.readAllBytes(back));
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void makeRenameAndDeleteFolder() throws Exception
	{
		RemoteSession session = open(site);
		try
		{
			FtpFile folder = FtpFile.ofSite(site, "/made");
			assertTrue(folder.applyOperation(new CreateOptions(), session));
			assertTrue(Files.isDirectory(root.resolve("made")));

			FtpFile renamed = FtpFile.ofSite(site, "/renamed");
			assertTrue(folder.rename(renamed, session));
			assertFalse(Files.exists(root.resolve("made")));
			assertTrue(Files.isDirectory(root.resolve("renamed")));

			renamed.setType((short) 2);
			assertTrue(renamed.delete(session));
			assertFalse(Files.exists(root.resolve("renamed")));
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void lockShowAndUnlock() throws Exception
	{
		Files.write(root.resolve("report.txt"), "draft".getBytes(StandardCharsets.UTF_8));
		final List<String> log = new ArrayList<String>();
		StepListener listener = new StepListener()
		{
			public void notifyInfo(String message) { log.add(message); }
			public void notifyWarning(String message) { log.add(message); }
			public void notifyError(String message) { log.add(message); }
			public void notifyDebug(String message) { log.add(message); }
		};

		RemoteSession session = open(site);
		try
		{
			session.setListener(listener);
			S3ObjectService dav = (S3ObjectService) session.client;

			// as LockTask passes what LockDialog set: a week ahead, exclusive, the site's user
			int seconds = 7 * 24 * 3600 - 60;
			// Each option travels as one string with its letter prefix, here "-t604740",
			// "-sexclusive" and "-oalice".
			String token = dav.lock("/report.txt", "-t" + seconds, "-sexclusive", "-o" + USER);
			assertNotNull(token);
			// 423 (Locked) shows that a properly logged-in request without the lock token is
			// refused while the exclusive lock holds.
			assertEquals(423, putOutsideTheSession("/report.txt"));

			// the session holding the lock still writes the file
			FileEntry draft = FileEntry.fromFile(Files.write(tmp.resolve("draft.txt"), "final".getBytes(StandardCharsets.UTF_8)).toFile());
			session.client.put(draft, "/report.txt", false, new ContentSpec(draft, null, null));
			assertEquals("final", new String(Files.readAllBytes(root.resolve("report.txt")), StandardCharsets.UTF_8));

			// Show Locks
			log.clear();
			dav.removeLock("/report.txt");
			String shown = String.join("\n", log);
			assertTrue(shown.contains("scope exclusive"), shown);
			assertTrue(shown.contains("owner " + USER), shown);
			assertTrue(shown.contains("timeout Second-"), shown);
			assertTrue(shown.contains(token), shown);

			// the listing shows the lock's owner, which Unlock (UnlockTask) hands back
			FtpFile file = find(FtpFile.ofSite(site, "/").listFiles(true, false, session), "report.txt");
			assertEquals(USER, file.getOwner());
			dav.unlock(file.getPath(), file.getOwner());

			log.clear();
			dav.removeLock("/report.txt");
			assertTrue(String.join("\n", log).contains("No locks"), String.join("\n", log));
			// Once unlocked, an outside PUT is accepted; it is 204 rather than 201 because
			// report.txt already exists.
			assertEquals(204, putOutsideTheSession("/report.txt"));
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	/**
	 * A PUT by another client, which holds no lock token: the HTTP status.
	 */
	private static int putOutsideTheSession(String path) throws Exception
	{
		// A separate connection that bypasses RemoteSession, so it carries no lock token from the
		// session.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		// The Basic header is sent up front, so the request is authorised without first getting a
		// 401 challenge.
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = connection.getOutputStream())
		{
			out.write("other".getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		connection.disconnect();
		return code;
	}
}
