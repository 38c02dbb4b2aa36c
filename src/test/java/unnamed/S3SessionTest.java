/*
 * Opens one pooled session in @BeforeAll, checks that the pool picked the S3 client, connects it,
 * and creates a bucket with a random suffix for this run. Each test writes objects under a key
 * prefix of its own in that bucket, so tests can run in any order without seeing one another's
 * objects. The tests check results through the session's listings, getTypeOf and downloads, or
 * through a plain HTTP request. The helpers build FtpFile targets typed as file (1) or folder (2),
 * and they write and read local copies in the class's scratch folder. The session goes back to the
 * pool in @AfterAll.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.swing.table.TableModel;

import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.S3Bucket;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The S3 client (S3Session, protocol types 8-11) through the session pool
 * (RemoteSession) and the remote file model (FtpFile), against the moto
 * server on a loopback port. .ci/run starts moto and passes its port in the
 * system property "s3.test.port" (or the environment variable
 * S3_TEST_PORT); the default is 5000. Without a server the tests are
 * skipped, except under CI, where they fail.
 */
class S3SessionTest
{
	/**
	 * One scratch folder for the class. It holds the config folder, the files to upload and the
	 * downloads.
	 */
	@TempDir
	static Path tmp;

	private static Site site;
	private static RemoteSession session;
	private static String bucket;

	@BeforeAll
	static void openSession() throws Exception
	{
		// Points the program's config folder at scratch space before any site is made.
		AppPaths.setConfigDir(tmp.resolve("config").toString());
		site = S3TestServer.site("s3-test");

		session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		assertNotNull(session);
		assertInstanceOf(S3Session.class, session.client);
		// Connected explicitly before the bucket is created, and kept connected for every test.
		session.connect();

		// Masking to 32 bits gives at most 8 hex digits, so each run gets a fresh bucket.
		bucket = "dalrinex-" + Long.toHexString(new Random().nextLong() & 0xffffffffL);
		assertTrue(session.applyOptions(folder("/" + bucket), new CreateOptions()));
	}

	@AfterAll
	static void closeSession()
	{
		// session is null when S3TestServer.site skipped the class.
		if (session != null)
		{
			RemoteSession.release(session, false);
		}
	}

	private static FtpFile folder(String path)
	{
		FtpFile dir = FtpFile.ofSite(site, path);
		dir.setType((short) 2);
		return dir;
	}

	private static FtpFile file(String path)
	{
		FtpFile file = FtpFile.ofSite(site, path);
		file.setType((short) 1);
		return file;
	}

	private static FileEntry local(String name, byte[] content) throws Exception
	{
		File file = tmp.resolve(name).toFile();
		Files.write(file.toPath(), content);
		return FileEntry.fromFile(file);
	}

	/** Uploads <code>content</code> as the object <code>key</code> of the test bucket. */
	private static String upload(String key, byte[] content) throws Exception
	{
		// Slashes become underscores, so a nested key maps to one flat local file; for example,
		// "list/sub/two.txt" becomes "list_sub_two.txt".
		FileEntry source = local(key.replace('/', '_'), content);
		String path = "/" + bucket + "/" + key;
		session.client.put(source, path, false, new ContentSpec(source, null, null));
		return path;
	}

	private static byte[] download(String path) throws Exception
	{
		// Each call downloads to a new random name, so downloads in one test do not overwrite each
		// other.
		File target = tmp.resolve("download-" + new Random().nextInt(1000000)).toFile();
		session.client.get(target.getPath(), path, new DownloadOptions());
		return Files.readAllBytes(target.toPath());
	}

	/**
	 * Returns null when the listing is null or has no entry with that name. The entries of a
	 * remote listing are cast to FtpFile.
	 */
	private static FtpFile find(FileEntry[] entries, String name)
	{
		if (entries != null)
		{
			for (FileEntry entry : entries)
			{
				if (name.equals(entry.getName()))
				{
					return (FtpFile) entry;
				}
			}
		}
		return null;
	}

	private static byte[] random(int size)
	{
		byte[] content = new byte[size];
		// The size is the seed, so the same size always gives the same bytes; random(200000) is
		// identical on every run.
		new Random(size).nextBytes(content);
		return content;
	}

	@Test
	void listsBucketsAndObjects() throws Exception
	{
		upload("list/one.txt", "one".getBytes(StandardCharsets.UTF_8));
		upload("list/sub/two.txt", "two".getBytes(StandardCharsets.UTF_8));

		// a bucket of another account, mounted in the site settings
		String mounted = bucket + "-mounted";
		// The bucket is added only to the site's settings, not created on the server. The listing
		// of "/" must still show it.
		site.getSettings().put(mounted, new S3Bucket(mounted));

		FileEntry[] buckets = session.listDirectory(folder("/"), false);
		FtpFile mine = find(buckets, bucket);
		assertNotNull(mine, "the bucket is listed");
		assertTrue(mine.isDirectory());
		assertNotNull(find(buckets, mounted), "the mounted bucket is listed");
		// Removed at once, so later listings of "/" in other tests do not include it.
		site.getSettings().remove(mounted);

		FileEntry[] entries = session.listDirectory(folder("/" + bucket + "/list"), false);
		FtpFile one = find(entries, "one.txt");
		assertNotNull(one);
		// "one" is 3 bytes long.
		assertEquals(3, one.getSize());
		assertEquals("/" + bucket + "/list/one.txt", one.getPath());
		// Only the key "list/sub/two.txt" exists, yet the listing must show the shared prefix
		// "sub" as a folder.
		FtpFile sub = find(entries, "sub");
		assertNotNull(sub);
		assertTrue(sub.isDirectory());
	}

	@Test
	void createsBucketAndFolder() throws Exception
	{
		String other = bucket + "-new";
		assertTrue(session.applyOptions(folder("/" + other), new CreateOptions()));
		// 2 is the type of a folder. At the top level, that folder is the bucket just made.
		assertEquals(2, session.getTypeOf("/" + other));

		// Inside a bucket, a folder is made with null options.
		assertTrue(session.applyOptions(folder("/" + other + "/docs"), null));
		assertEquals(2, session.getTypeOf("/" + other + "/docs"));
		assertNotNull(find(session.listDirectory(folder("/" + other), false), "docs"));
	}

	@Test
	void uploadsAndDownloads() throws Exception
	{
		// 200000 bytes, which is too large to fit in one small buffer.
		byte[] content = random(200000);
		String path = upload("data/blob.bin", content);
		assertEquals(content.length, session.client.getSize(path));
		assertArrayEquals(content, download(path));
	}

	@Test
	void uploadsInParts() throws Exception
	{
		long partSize = 5L * 1024 * 1024;
		// The part size is 5 MiB (5242880 bytes). Adding 4321 bytes gives 5247201 bytes, which is
		// one full part plus a last part of 4321 bytes.
		byte[] content = random((int) partSize + 4321);
		FileEntry source = local("big.bin", content);
		String path = "/" + bucket + "/big.bin";

		FileSystemAccess parts = (FileSystemAccess) session.client;
		MultipartUpload upload = parts.startMultipartUpload(source, path, new ContentSpec(source, null, null),
				partSize);
		assertNotNull(upload.getUploadId());
		int count = AbstractFileSystem.partCount(content.length, partSize);
		// Two parts, as traced above: 5247201 divided by 5242880, rounded up.
		assertEquals(2, count);
		for (int i = 0; i < count; i++)
		{
			// Each part is sent with its index and the full part size, and the last part comes out
			// shorter.
			assertNotNull(parts.uploadPart(upload, source, i, partSize));
		}
		// Completing the upload needs the total length of the content.
		assertNotNull(parts.completeMultipartUpload(upload, content.length, null));

		assertArrayEquals(content, download(path));
	}

	@Test
	void copiesAndRenames() throws Exception
	{
		byte[] content = "copy me".getBytes(StandardCharsets.UTF_8);
		String source = upload("copy/source.txt", content);
		String copy = "/" + bucket + "/copy/copy.txt";
		String renamed = "/" + bucket + "/copy/renamed.txt";

		// Source and target use the same client, so this copies within the server.
		session.client.copy(source, session.client, copy, false, content.length, null);
		assertArrayEquals(content, download(copy));

		// After the rename, the listing must hold the source and the new name but not the old one.
		// The download checks that the renamed object kept its bytes.
		session.renamePath(copy, renamed);
		FileEntry[] entries = session.listDirectory(folder("/" + bucket + "/copy"), false);
		assertNotNull(find(entries, "source.txt"));
		assertNotNull(find(entries, "renamed.txt"));
		assertNull(find(entries, "copy.txt"));
		assertArrayEquals(content, download(renamed));
	}

	@Test
	void deletes() throws Exception
	{
		String path = upload("gone/file.txt", "x".getBytes(StandardCharsets.UTF_8));
		// getTypeOf gives 1 for a file here, and 0 once the object is gone.
		assertEquals(1, session.getTypeOf(path));

		session.deleteFile(file(path));
		assertEquals(0, session.getTypeOf(path));
	}

	@Test
	void readsAndChangesAcl() throws Exception
	{
		String path = upload("acl/file.txt", "acl".getBytes(StandardCharsets.UTF_8));

		Permission read = session.client.getFileAttributes(path);
		AccessControlList acl = assertInstanceOf(AccessControlList.class, read);
		assertNotNull(acl.getOwner());
		// A new object's ACL starts as owner-only.
		assertEquals("rw-------", acl.toPermissionString());

		// give everybody (row 2, "Public") read access (column 2)
		TableModel table = acl.createTableModel();
		// The table model writes through to acl itself. The same object is then sent, and the
		// server reports "rw----r--", with read access in the last group.
		table.setValueAt(Boolean.TRUE, 2, 2);
		session.setPermission(file(path), acl);

		Permission changed = session.client.getFileAttributes(path);
		assertEquals("rw----r--", changed.toPermissionString());
	}

	@Test
	void readsAndSetsMetadata() throws Exception
	{
		String path = upload("meta/file.txt", "meta".getBytes(StandardCharsets.UTF_8));
		FtpFile file = file(path);

		MetadataUpdater updater = new MetadataUpdater();
		Map metadata = updater.getMetadata(session, file);
		assertNotNull(metadata);
		assertNotNull(metadata.get("origin-date-iso8601"), metadata.toString());

		// A copy is changed, so the map that getMetadata returned stays as it was.
		Map<String, String> changed = new HashMap<String, String>(metadata);
		changed.put("color", "blue");
		changed.put("Content-Type", "text/plain");
		updater.store(session, file, changed);

		Map after = session.getMetadata(path).getUserMetadata();
		assertEquals("blue", after.get("color"));
		assertEquals("text/plain", after.get("Content-Type"));
		// Storing metadata must leave the object's content unchanged.
		assertArrayEquals("meta".getBytes(StandardCharsets.UTF_8), download(path));
	}

	@Test
	void presignedUrlFetchesTheObject() throws Exception
	{
		byte[] content = "signed".getBytes(StandardCharsets.UTF_8);
		upload("signed/file.txt", content);

		S3Session s3 = (S3Session) session.client;
		// The expiry is 600000 ms, which is 10 minutes after now.
		String url = s3.createSignedUrl(bucket, "signed/file.txt", new Date(System.currentTimeMillis() + 600000L),
				false);
		assertNotNull(url);
		// The URL must point at the loopback test server and port, and it must carry a signature.
		assertTrue(url.startsWith("http://127.0.0.1:" + site.getPort() + "/"), url);
		assertTrue(url.contains("Signature="), url);

		// The request carries no credentials, so a 200 response shows that the server accepts the
		// signature in the URL.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream())
		{
			in.transferTo(body);
		}
		assertArrayEquals(content, body.toByteArray());
	}
}
