/*
 * Runs the Swift client end to end against SwiftStubServer, which is started once for the class on
 * a loopback port and stopped after all tests. Each test makes a new site through SiteManager,
 * opens a RemoteSession on its root and works through FtpFile, the session and its client. The
 * tests cover creating containers and folders, uploading and downloading, multipart upload,
 * copying, renaming, deleting, metadata and container read access. Results are checked directly in
 * the server's in-memory containers and objects, not only through the client. Containers appear as
 * top-level directories and objects as paths below them. Each test that opens a session releases
 * it in finally.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.jclouds.blobstore.domain.ContainerAccess;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.internal.MutableStorageMetadataImpl;
import org.jets3t.service.model.MultipartUpload;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import swiftstub.SwiftStubServer;

/**
 * The OpenStack Swift / Cloud Files client (CloudFilesStorageService on
 * jclouds "openstack-swift", protocol type 15) through the session pool
 * (RemoteSession) and the remote file model (FtpFile), against the in-memory
 * Swift and Keystone stand-in (stubs/swiftstub/SwiftStubServer) on a loopback
 * port. Each site is made in the Site Manager: the protocol chosen, and the
 * provider, the Keystone endpoint and the region typed in its property box.
 */
class SwiftTest
{
	/**
	 * These credentials are given to the server and typed into each site, the user name as
	 * tenant:user.
	 */
	private static final String TENANT = "test";
	private static final String USER = "tester";
	private static final String PASSWORD = "testing";

	@TempDir
	static Path tmp;

	private static SwiftStubServer stub;
	/**
	 * Gives each site a unique label: swift-test-1, swift-test-2 and so on.
	 */
	private static int siteCount = 0;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Set before any site is made, so the Site Manager saves sites.xml into the temporary
		// folder.
		AppPaths.setConfigDir(tmp.resolve("config").toString());
		stub = new SwiftStubServer(TENANT, USER, PASSWORD);
		stub.start();
	}

	@AfterAll
	static void stopServer()
	{
		// stub is null if the server's constructor threw, and then there is nothing to stop.
		if (stub != null)
		{
			stub.stop();
		}
	}

	/**
	 * A Swift site made in the Site Manager: a new site (FTP), the protocol
	 * chosen, the fields and the property box typed, then saved.
	 */
	private static Site site() throws Exception
	{
		// The protocol is chosen first because the form changes with it; the property box must be
		// visible before it is typed into.
		Site site = SiteManager.newSite(form -> {
			SiteManager.protocol(form, Site.PROTOCOL_OPENSTACK_SWIFT_HTTPS);
			assertTrue(DialogAnswers.<JScrollPane>field(form, "propertyScroll").isVisible(), "property box shown");
			SiteManager.type(form, "labelField", "swift-test-" + (++siteCount));
			SiteManager.type(form, "userNameField", TENANT + ":" + USER);
			SiteManager.type(form, "passwordField", PASSWORD);
			// Three property lines: the jclouds provider, the server's authentication URL as
			// endpoint, and the server's region.
			SiteManager.type(form, "propertyArea", "provider=openstack-swift\n"
					+ "jclouds.endpoint=" + stub.getAuthUrl() + "\n"
					+ "jclouds.region=" + SwiftStubServer.REGION + "\n");
		});
		// The saved site must still have the Swift protocol after Apply and reload by id.
		assertEquals(Site.PROTOCOL_OPENSTACK_SWIFT_HTTPS, site.protocolType);
		return site;
	}

	/** Swift hides the S3 fields of the Site Manager; choosing S3 again shows them. */
	@Test
	void s3FieldsShownAgainAfterSwift() throws Exception
	{
		// The site made here is not used; only the form's field visibility after switching from
		// Swift back to S3 is checked.
		SiteManager.newSite(form -> {
			SiteManager.protocol(form, Site.PROTOCOL_OPENSTACK_SWIFT_HTTPS);
			SiteManager.protocol(form, Site.PROTOCOL_S3_HTTPS);
			assertTrue(DialogAnswers.<JComboBox<?>>field(form, "storageClassCombo").isVisible(), "storage class shown");
			assertTrue(DialogAnswers.<JLabel>field(form, "hostLabel").isVisible(), "host label shown");
		});
	}

	private static RemoteSession open(Site site) throws Exception
	{
		// Opens a session on the site's root path, checks that the pool picked the Swift client,
		// and connects before handing the session back.
		RemoteSession session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		assertNotNull(session);
		assertTrue(session.client instanceof CloudFilesStorageService);
		session.connect();
		return session;
	}

	/**
	 * Returns null when no entry has that name; a null array fails at once.
	 */
	private static FtpFile find(FileEntry[] entries, String name)
	{
		assertNotNull(entries);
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
	 * A seeded Random gives the same bytes on every run, and each test uses its own seed.
	 */
	private static File localFile(String name, int size, int seed) throws Exception
	{
		byte[] content = new byte[size];
		new Random(seed).nextBytes(content);
		File file = tmp.resolve(name).toFile();
		Files.write(file.toPath(), content);
		return file;
	}

	private static void upload(RemoteSession session, File local, String path) throws Exception
	{
		FileEntry source = FileEntry.fromFile(local);
		session.client.put(source, path, false, new ContentSpec(source, null, null));
	}

	/** An anonymous GET (no token); the status code. */
	private static int anonymousGet(String container, String name) throws Exception
	{
		// A plain request with no auth token, so the status shows only whether the container's
		// read ACL lets anyone read the object.
		HttpURLConnection connection = (HttpURLConnection) new URL(stub.getStorageUrl() + "/" + container + "/"
				+ name).openConnection();
		try
		{
			int status = connection.getResponseCode();
			// The body is read only on 200; other statuses are returned without reading.
			if (status == 200)
			{
				try (InputStream in = connection.getInputStream())
				{
					in.readAllBytes();
				}
			}
			return status;
		}
		finally
		{
			connection.disconnect();
		}
	}

	@Test
	void connectAndListContainers() throws Exception
	{
		Site site = site();
		RemoteSession session = open(site);
		try
		{
			assertTrue(session.isConnected());
			assertEquals("/", session.currentPath);
			// A path directly under the root creates a container.
			assertTrue(FtpFile.ofSite(site, "/alpha").applyOperation(new CreateOptions(), session));
			assertTrue(FtpFile.ofSite(site, "/beta").applyOperation(new CreateOptions(), session));

			FileEntry[] containers = FtpFile.ofSite(site, "/").listFiles(true, true, session);
			FtpFile alpha = find(containers, "alpha");
			assertNotNull(alpha, "alpha listed");
			assertTrue(alpha.isDirectory());
			assertNotNull(find(containers, "beta"), "beta listed");
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void createContainerAndFolder() throws Exception
	{
		Site site = site();
		RemoteSession session = open(site);
		try
		{
			assertTrue(FtpFile.ofSite(site, "/docs").applyOperation(new CreateOptions(), session));
			assertNotNull(stub.getContainer("docs"));
			// A folder inside a container is stored as an object whose name ends with a slash.
			assertTrue(FtpFile.ofSite(site, "/docs/reports").applyOperation(new CreateOptions(), session));
			assertNotNull(stub.getObject("docs", "reports/"), "folder placeholder");

			FtpFile reports = find(FtpFile.ofSite(site, "/docs").listFiles(true, true, session), "reports");
			assertNotNull(reports, "reports listed");
			assertTrue(reports.isDirectory());
			// Listing the empty folder gives no entries, so its placeholder object is not listed
			// as a child of itself.
			assertEquals(0, FtpFile.ofSite(site, "/docs/reports").listFiles(true, true, session).length);
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void uploadAndDownload() throws Exception
	{
		File local = localFile("upload.bin", 300000, 15);
		byte[] content = Files.readAllBytes(local.toPath());
		File back = tmp.resolve("download.bin").toFile();

		Site site = site();
		RemoteSession session = open(site);
		try
		{
			assertTrue(FtpFile.ofSite(site, "/data").applyOperation(new CreateOptions(), session));
			upload(session, local, "/data/blob.bin");
			assertArrayEquals(content, stub.getObject("data", "blob.bin").data);
			// The client's size for the object must match the 300000 bytes uploaded.
			assertEquals(content.length, session.client.getSize("/data/blob.bin"));

			FtpFile listed = find(FtpFile.ofSite(site, "/data").listFiles(true, true, session), "blob.bin");
			assertNotNull(listed);
			assertTrue(listed.isFile());
			assertEquals(content.length, listed.getSize());

			// get writes the object to the local path; the bytes must equal the upload.
			assertNotNull(session.client.get(back.getPath(), "/data/blob.bin", new DownloadOptions()));
			assertArrayEquals(content, Files.readAllBytes(back.toPath()));
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void multipartUpload() throws Exception
	{
		File local = localFile("large.bin", 300000, 16);
		byte[] content = Files.readAllBytes(local.toPath());
		// With 128 KiB parts (131072 bytes), 300000 bytes split into 131072 + 131072 + 37856,
		// hence three parts.
		long partSize = 128 * 1024;
		File back = tmp.resolve("large-back.bin").toFile();

		Site site = site();
		RemoteSession session = open(site);
		try
		{
			assertTrue(FtpFile.ofSite(site, "/big").applyOperation(new CreateOptions(), session));
			FileSystemAccess store = (FileSystemAccess) session.client;
			FileEntry source = FileEntry.fromFile(local);
			FtpFile target = FtpFile.ofSite(site, "/big/large.bin");

			// as the queue does: start, each part with a handle from the saved id, complete
			MultipartUpload upload = store.startMultipartUpload(source, target.getPath(),
					new ContentSpec(source, null, null), partSize);
			// Only the upload id is kept; each part and the completion get a new handle made from
			// the id and the target.
			String uploadId = upload.getUploadId();
			int count = AbstractFileSystem.partCount(content.length, partSize);
			assertEquals(3, count);
			for (int i = 0; i < count; i++)
			{
				assertNotNull(store.uploadPart(store.createUploadHandle(uploadId, target), source, i, partSize));
			}
			assertNotNull(store.completeMultipartUpload(store.createUploadHandle(uploadId, target),
					content.length, null));
			// The finished object is made of three segments, one per part.
			assertEquals(3, stub.getObject("big", "large.bin").segments.size());

			// Downloading the segmented object must give back the original bytes in order.
			session.client.get(back.getPath(), "/big/large.bin", new DownloadOptions());
			assertArrayEquals(content, Files.readAllBytes(back.toPath()));

			// an aborted upload leaves no parts
			MultipartUpload aborted = store.startMultipartUpload(source, "/big/aborted.bin",
					new ContentSpec(source, null, null), partSize);
			store.uploadPart(store.createUploadHandle(aborted.getUploadId(), target), source, 0, partSize);
			// An uploaded part is stored in the container under the upload id followed by
			// /00000000 for part 0; abort must remove it.
			assertNotNull(stub.getObject("big", aborted.getUploadId() + "/00000000"));
			store.abortMultipartUpload(store.createUploadHandle(aborted.getUploadId(), target));
			assertNull(stub.getObject("big", aborted.getUploadId() + "/00000000"));
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void copyRenameAndDelete() throws Exception
	{
		File local = localFile("a.txt", 5000, 17);
		byte[] content = Files.readAllBytes(local.toPath());

		Site site = site();
		RemoteSession session = open(site);
		try
		{
			assertTrue(FtpFile.ofSite(site, "/files").applyOperation(new CreateOptions(), session));
			upload(session, local, "/files/a.txt");

			// Copies within the same client; b.txt must hold the same bytes as a.txt.
			session.client.copy("/files/a.txt", session.client, "/files/b.txt", false, content.length, null);
			assertArrayEquals(content, stub.getObject("files", "b.txt").data);

			// Rename moves the object: a.txt is gone and c.txt holds its bytes.
			assertTrue(FtpFile.ofSite(site, "/files/a.txt").rename(FtpFile.ofSite(site, "/files/c.txt"), session));
			assertNull(stub.getObject("files", "a.txt"));
			assertArrayEquals(content, stub.getObject("files", "c.txt").data);

			// One listing is taken and both its entries are deleted, leaving the folder empty.
			FileEntry[] entries = FtpFile.ofSite(site, "/files").listFiles(true, true, session);
			assertTrue(find(entries, "b.txt").delete(session));
			assertTrue(find(entries, "c.txt").delete(session));
			assertEquals(0, FtpFile.ofSite(site, "/files").listFiles(true, true, session).length);

			// The container itself is deleted through its entry in the root listing.
			assertTrue(find(FtpFile.ofSite(site, "/").listFiles(true, true, session), "files").delete(session));
			assertNull(stub.getContainer("files"));
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void metadataAndPublicAccess() throws Exception
	{
		File local = localFile("index.html", 1200, 18);

		Site site = site();
		RemoteSession session = open(site);
		try
		{
			FtpFile web = FtpFile.ofSite(site, "/web");
			assertTrue(web.applyOperation(new CreateOptions(), session));
			upload(session, local, "/web/index.html");
			// The client is cast to Resource for the metadata updates.
			Resource resource = (Resource) session.client;

			// object metadata
			StorageMetadata details = session.getMetadata("/web/index.html");
			// The ETag reported in the object's user metadata must equal the one the server
			// stored.
			assertEquals(stub.getObject("web", "index.html").etag, details.getUserMetadata().get("ETag"));
			// One update object is reused: first for the object's metadata, then for the
			// container's.
			MutableStorageMetadataImpl update = new MutableStorageMetadataImpl();
			update.setUserMetadata(Collections.singletonMap("color", "blue"));
			resource.updateMetadata("/web/index.html", update);
			assertEquals("blue", session.getMetadata("/web/index.html").getUserMetadata().get("color"));

			// container metadata
			update.setUserMetadata(Collections.singletonMap("owner", "qa"));
			resource.updateBucketMetadata("/web", update);
			assertEquals("qa", session.statMetadata("/web").getUserMetadata().get("owner"));

			// public access of the container
			assertEquals(401, anonymousGet("web", "index.html"));
			session.setPermission(web, new BlobPermission(ContainerAccess.PUBLIC_READ));
			// Public read sets the container read ACL to ".r:*,.rlistings"; private clears it to
			// null, and the objects stay in place.
			assertEquals(".r:*,.rlistings", stub.getContainer("web").readAcl);
			assertEquals(200, anonymousGet("web", "index.html"));
			session.setPermission(web, new BlobPermission(ContainerAccess.PRIVATE));
			assertNull(stub.getContainer("web").readAcl);
			assertEquals(401, anonymousGet("web", "index.html"));
			assertFalse(stub.getContainer("web").objects.isEmpty());
		}
		finally
		{
			RemoteSession.release(session, false);
		}
	}
}
