/*
 * Starts or finds a moto Glacier endpoint once for the class and drives vault, archive, multipart,
 * inventory and retrieval operations through sessions opened for Glacier sites. Results are
 * checked against the service's own API and against the DumpCache catalogue. Sessions a test opens
 * are recorded in `opened` and released after it. Retrieval tests hand their session back to the
 * pool so the shared GlacierJobWorker can use it, push the task through the queue until it
 * succeeds, then open a new session to download with the job id. The panel, queue and worker are
 * static and shared by every test, so tasks are added and removed under the queue's lock.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.jets3t.service.model.MultipartCompleted;
import org.jets3t.service.model.MultipartUpload;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.glacier.AbstractAmazonGlacier;
import com.amazonaws.services.glacier.AmazonGlacier;
import com.amazonaws.services.glacier.TreeHashGenerator;
import com.amazonaws.services.glacier.model.AbortMultipartUploadRequest;
import com.amazonaws.services.glacier.model.AbortMultipartUploadResult;
import com.amazonaws.services.glacier.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.glacier.model.CompleteMultipartUploadResult;
import com.amazonaws.services.glacier.model.CreateVaultRequest;
import com.amazonaws.services.glacier.model.DescribeJobRequest;
import com.amazonaws.services.glacier.model.DescribeVaultOutput;
import com.amazonaws.services.glacier.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.glacier.model.InitiateMultipartUploadResult;
import com.amazonaws.services.glacier.model.ListVaultsRequest;
import com.amazonaws.services.glacier.model.ListVaultsResult;
import com.amazonaws.services.glacier.model.UploadArchiveRequest;
import com.amazonaws.services.glacier.model.UploadArchiveResult;
import com.amazonaws.services.glacier.model.UploadMultipartPartRequest;
import com.amazonaws.services.glacier.model.UploadMultipartPartResult;

/**
 * The Glacier jobs through RemoteSession (opened from a Site and an FtpFile),
 * GlacierBlobStore, the local catalogue (DumpCache), GlacierJobWorker and
 * the queue's enqueue (QueuePanel),
 * against the moto server on a loopback port. The port comes from the system
 * property <code>glacier.test.port</code> or the environment variable
 * <code>MOTO_PORT</code> (.ci/run starts moto and sets it); without
 * either the test starts <code>python3 -m moto.server</code> itself on a free
 * port. moto has no multipart upload: that job runs through a stand-in of the
 * service's four multipart calls that checks the tree hashes as the service
 * does and hands the joined archive to moto.
 */
class GlacierTest
{
	/**
	 * JUnit makes one directory for the whole class because the field is static. It holds the
	 * config folder, the moto log, generated local files and download targets.
	 */
	@TempDir
	static Path scratch;

	/**
	 * Stays null when a port was configured from outside, so stopServer only destroys a server
	 * this class started itself.
	 */
	private static Process moto = null;
	private static int port;
	private static QueuePanel panel;
	private static QueueModel queue;
	private static GlacierJobWorker worker;

	/**
	 * Per-test list, since JUnit creates a new instance for each test method; closeSessions
	 * releases every entry.
	 */
	private final List<RemoteSession> opened = new ArrayList<RemoteSession>();
	/**
	 * A fixed seed makes the generated file contents the same on every run, given the same order
	 * of localFile calls.
	 */
	private final Random random = new Random(11);

	@BeforeAll
	static void startServer() throws Exception
	{
		// Set before anything reads configuration, so the catalogue and options files land in the
		// scratch folder.
		AppPaths.setConfigDir(Files.createDirectories(scratch.resolve("config")).toString());
		// The system property wins; MOTO_PORT is only its default. A blank value of either counts
		// as unset.
		String configured = System.getProperty("glacier.test.port", System.getenv("MOTO_PORT"));
		if (configured != null && configured.trim().length() > 0)
		{
			port = Integer.parseInt(configured.trim());
		}
		else
		{
			// Binding port 0 on loopback lets the OS pick a free port. try-with-resources closes
			// the socket so moto can bind the same number.
			try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
			{
				port = socket.getLocalPort();
			}
			// moto's standard output and errors are merged into moto.log in the scratch folder.
			moto = new ProcessBuilder("python3", "-m", "moto.server", "-H", "127.0.0.1", "-p", Integer.toString(port))
					.redirectErrorStream(true).redirectOutput(scratch.resolve("moto.log").toFile()).start();
		}
		// The port is polled for up to 30 seconds, whether moto was started here or outside.
		long deadline = System.currentTimeMillis() + 30000;
		while (true)
		{
			try (Socket socket = new Socket())
			{
				// A successful connect within 1 second means something is listening; the loop then
				// ends.
				socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				break;
			}
			catch (IOException e)
			{
				// Fails early if the moto process this class started has already exited, instead
				// of waiting out the deadline.
				if (System.currentTimeMillis() > deadline || (moto != null && !moto.isAlive()))
				{
					fail("No moto server on port " + port + " (set glacier.test.port or MOTO_PORT, or install moto)");
				}
				Thread.sleep(200);
			}
		}

		AppResources.loadTexts();
		panel = new QueuePanel(null);
		queue = panel.queueModel;
		// a worker left by an earlier test (with another queue, or stopped with its window) is replaced
		java.lang.reflect.Field instance = GlacierJobWorker.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static `instance` field lets the getInstance call below build a new worker
		// bound to this test's queue.
		instance.set(null, null);
		AppResources.getInstance().enabled = true;
		worker = GlacierJobWorker.getInstance(queue);
		// The worker only runs while `stopped` is false; stopServer sets it back to true.
		worker.stopped = false;
	}

	@AfterAll
	static void stopServer()
	{
		if (worker != null)
		{
			worker.stopped = true;
		}
		if (moto != null)
		{
			moto.destroy();
		}
	}

	@AfterEach
	void closeSessions()
	{
		for (RemoteSession session : this.opened)
		{
			// The false flag differs from runWithWorker's release(session, true), which hands the
			// session back to the pool.
			RemoteSession.release(session, false);
		}
	}

	private static Site site(String name)
	{
		Site site = new Site();
		// Glacier protocol on the loopback moto port, with fixed credentials for every site built
		// here.
		site.protocolType = Site.PROTOCOL_GLACIER;
		site.setName(name);
		site.hostname = "127.0.0.1";
		site.setPort(port);
		site.setUsername("AKIDGLACIERTEST");
		site.setLoginPassword("glacier-secret");
		return site;
	}

	private RemoteSession open(String name) throws Exception
	{
		RemoteSession session = RemoteSession.open(FtpFile.ofSite(site(name), "/"), null);
		assertNotNull(session);
		// Every Glacier site must yield a GlacierBlobStore client; store() relies on this cast.
		assertTrue(session.client instanceof GlacierBlobStore);
		// Recorded before connect, so the session is still released if connect throws.
		this.opened.add(session);
		session.connect();
		return session;
	}

	/**
	 * Hands the session back to the pool (as the file panel does after each
	 * operation) so the worker can use it, and takes it again.
	 */
	private RemoteSession runWithWorker(RemoteSession session, GlacierRetrievalTask task) throws Exception
	{
		RemoteSession.release(session, true);
		// The worker owns the session from here, so closeSessions must not release it a second
		// time.
		this.opened.remove(session);
		runJob(task);
		// Opens a session for the same site again after the job is done; it is recorded so it gets
		// released.
		RemoteSession again = RemoteSession.open(FtpFile.ofSite(session.site, "/"), null);
		assertNotNull(again);
		this.opened.add(again);
		again.connect();
		return again;
	}

	private static GlacierBlobStore store(RemoteSession session)
	{
		return (GlacierBlobStore) session.client;
	}

	private File localFile(String name, int size) throws IOException
	{
		// Fills the file with `size` pseudo-random bytes from the seeded generator.
		byte[] data = new byte[size];
		this.random.nextBytes(data);
		Path file = scratch.resolve(name);
		Files.write(file, data);
		return file.toFile();
	}

	private static List<String> names(FileEntry[] entries)
	{
		List<String> names = new ArrayList<String>();
		for (FileEntry entry : entries)
		{
			names.add(entry.getName());
		}
		return names;
	}

	private static List<String> vaultNames(List<DescribeVaultOutput> vaults)
	{
		List<String> names = new ArrayList<String>();
		for (DescribeVaultOutput vault : vaults)
		{
			names.add(vault.getVaultName());
		}
		return names;
	}

	private FileEntry[] list(RemoteSession session, String path)
	{
		FileEntry[] entries = session.listDirectory(FtpFile.ofSite(session.site, path), false);
		assertNotNull(entries, "listing of " + path);
		return entries;
	}

	/** Runs the worker until the job of the task has succeeded. */
	private static void runJob(GlacierRetrievalTask task) throws InterruptedException
	{
		// The worker reads the same list, so additions and removals happen under its lock.
		synchronized (queue)
		{
			queue.items.add(task);
		}
		long deadline = System.currentTimeMillis() + 60000;
		// Loops until statusCode reaches 3. It fails after 60 seconds, or as soon as status
		// becomes 4, and removes the task first so the queue stays clean.
		while (task.statusCode != 3)
		{
			if (System.currentTimeMillis() > deadline || task.status == 4)
			{
				synchronized (queue)
				{
					queue.items.remove(task);
				}
				fail("the job did not succeed: " + task.errorMessage);
			}
			// Once the worker has a job id and statusCode is 2, the creation date is moved back 6
			// hours (6 × 3600 × 1000 = 21,600,000 ms) and the completion date cleared. The next
			// check then finds the job due.
			if (task.jobId != null && task.statusCode == 2)
			{
				// as if the tier's waiting time had passed
				task.creationDate = new Date(System.currentTimeMillis() - 6L * 3600 * 1000);
				task.completionDate = null;
			}
			// Re-enqueued every 500 ms so the worker looks at the task again after each change.
			worker.enqueue(task);
			Thread.sleep(500);
		}
		synchronized (queue)
		{
			// Removed on success too, so later tests start with an empty queue;
			// enqueueAsksTheTierOnce asserts zero items.
			queue.items.remove(task);
		}
	}

	@Test
	void listVaults() throws Exception
	{
		RemoteSession session = open("glacier list");
		// The vault is made directly through the API with account "-", bypassing the store. The
		// listings below must therefore get it from the service.
		store(session).apiClient.createVault(new CreateVaultRequest().withAccountId("-").withVaultName("listed-vault"));

		assertTrue(vaultNames(store(session).listVaults(true)).contains("listed-vault"));
		// Vaults appear as folders in the root listing.
		assertTrue(names(list(session, "/")).contains("listed-vault"));
	}

	@Test
	void createVault() throws Exception
	{
		RemoteSession session = open("glacier mkdir");
		// mkdir at the top level creates a vault; the raw API listing confirms it exists in the
		// service.
		session.client.mkdir("/made-vault", null);

		ListVaultsResult vaults = store(session).apiClient.listVaults(new ListVaultsRequest().withAccountId("-"));
		assertTrue(vaultNames(vaults.getVaultList()).contains("made-vault"));
		assertTrue(names(list(session, "/")).contains("made-vault"));

		// a folder below the vault is a one-byte placeholder archive in the catalogue
		session.client.mkdir("/made-vault/folder", null);
		assertTrue(names(list(session, "/made-vault")).contains("folder"));
	}

	@Test
	void uploadArchive() throws Exception
	{
		RemoteSession session = open("glacier upload");
		session.client.mkdir("/upload-vault", null);
		// 1536 × 1024 = 1,572,864 bytes.
		File local = localFile("upload.bin", 1536 * 1024);

		UploadResult2 result = session.client.put(FileEntry.fromFile(local), "/upload-vault/dir/upload.bin", false,
				new ContentSpec(FileEntry.fromFile(local), null, null));
		assertNotNull(result.archiveId);

		// The catalogue is keyed by site, endpoint, vault name and the path inside the vault
		// ("dir/upload.bin").
		ObjectEntry entry = DumpCache.getInstance().getEntry(session.site, session.site.getEndpoint(), "upload-vault", "dir/upload.bin");
		assertNotNull(entry);
		assertEquals(result.archiveId, entry.archiveId);
		// The catalogue keeps the archive's tree hash, which must equal the hash computed from the
		// local file.
		assertEquals(TreeHashGenerator.calculateTreeHash(local), entry.treeHash);

		// "dir" exists only as part of the archive's path, yet it is listed as a folder of the
		// vault.
		assertTrue(names(list(session, "/upload-vault")).contains("dir"));
		FileEntry[] files = list(session, "/upload-vault/dir");
		assertEquals(List.of("upload.bin"), names(files));
		assertEquals(local.length(), files[0].getSize());
		// the listing the file panel shows (CacheManager)
		assertEquals(1, GlacierBlobStore.listEntries(session.site, "/upload-vault/dir").size());
	}

	@Test
	void uploadMultipart() throws Exception
	{
		RemoteSession session = open("glacier multipart");
		session.client.mkdir("/multipart-vault", null);
		// Replacing apiClient routes all of this session's Glacier calls through the checking
		// service.
		CheckingGlacier service = new CheckingGlacier(store(session).apiClient);
		store(session).apiClient = service;
		// 2.5 × 1,048,576 = 2,621,440 bytes: two full parts plus a last part of 524,288 bytes, so
		// partCount is 3.
		long partSize = 1024 * 1024;
		File local = localFile("multipart.bin", (int) (2.5 * partSize));
		FileEntry file = FileEntry.fromFile(local);

		MultipartUpload upload = store(session).startMultipartUpload(file, "/multipart-vault/multipart.bin",
				new ContentSpec(file, null, null), partSize);
		int parts = AbstractFileSystem.partCount(local.length(), partSize);
		assertEquals(3, parts);
		// Parts go up in reverse order. CheckingGlacier keys them by start offset, so they are
		// still joined in file order.
		for (int i = parts - 1; i >= 0; i--)
		{
			// Each part's etag must be the tree hash of exactly its byte range: offset i ×
			// partSize, length from partLength.
			assertEquals(TreeHashGenerator.calculateTreeHash(new ChunkBody(local, i * partSize, AbstractFileSystem.partLength(local.length(), partSize, i))),
					store(session).uploadPart(upload, file, i, partSize).getEtag());
		}
		MultipartCompleted completed = store(session).completeMultipartUpload(upload, local.length(), null);

		// The checksum sent at completion must be the tree hash of the whole file, not of any
		// single part.
		assertEquals(TreeHashGenerator.calculateTreeHash(local), service.completedTreeHash);
		assertArrayEquals(Files.readAllBytes(local.toPath()), service.joined);
		ObjectEntry entry = DumpCache.getInstance().getEntry(session.site, session.site.getEndpoint(), "multipart-vault", "multipart.bin");
		assertNotNull(entry);
		// The archive id from completion is what the catalogue records.
		assertEquals(completed.getEtag(), entry.archiveId);
		assertTrue(names(list(session, "/multipart-vault")).contains("multipart.bin"));
	}

	@Test
	void deleteArchiveAndVault() throws Exception
	{
		RemoteSession session = open("glacier delete");
		session.client.mkdir("/delete-vault", null);
		File local = localFile("delete.bin", 1000);
		session.client.put(FileEntry.fromFile(local), "/delete-vault/delete.bin", false, new ContentSpec(FileEntry.fromFile(local), null, null));
		assertTrue(names(list(session, "/delete-vault")).contains("delete.bin"));

		session.client.delete("/delete-vault/delete.bin");
		// After delete the archive is gone from the listing; the vault can then be removed with
		// rmdir.
		assertFalse(names(list(session, "/delete-vault")).contains("delete.bin"));

		session.client.rmdir("/delete-vault");
		assertFalse(vaultNames(store(session).listVaults(true)).contains("delete-vault"));
	}

	@Test
	void inventory() throws Exception
	{
		RemoteSession session = open("glacier inventory");
		session.client.mkdir("/inventory-vault", null);
		// an archive the catalogue does not know yet (sent by another client)
		byte[] other = "made elsewhere".getBytes("UTF-8");
		// The description is built the way the program describes its own uploads, so the catalogue
		// can later map the archive to elsewhere/other.txt. The 10-byte local file only feeds this
		// metadata.
		String description = DownloadHandlerFactory.buildUploadMetadata("/inventory-vault/elsewhere/other.txt",
				FileEntry.fromFile(localFile("other.txt", 10)), session.site, true);
		UploadArchiveResult sent = store(session).apiClient.uploadArchive(new UploadArchiveRequest().withAccountId("-")
				.withVaultName("inventory-vault").withArchiveDescription(description)
				.withChecksum(TreeHashGenerator.calculateTreeHash(new ByteArrayInputStream(other)))
				.withBody(new ByteArrayInputStream(other)).withContentLength(Long.valueOf(other.length)));
		// The catalogue has no entry yet, so the listing does not show the archive's folder.
		assertFalse(names(list(session, "/inventory-vault")).contains("elsewhere"));

		// requested as the file panel does, run by the worker, downloaded as the queue does
		File target = scratch.resolve("inventory-vault.json").toFile();
		GlacierRetrievalTask task = new GlacierRetrievalTask();
		// The source is a vault, not an archive, so the task asks for the vault's inventory.
		task.source = FtpFile.ofSite(session.site, "/inventory-vault");
		task.target = FileEntry.fromFile(target);
		task.ready = true;
		task.statusCode = 1;
		session = runWithWorker(session, task);
		DownloadOptions options = new DownloadOptions();
		options.jobId = task.jobId;
		// The job id tells get which finished job's output to download into the target file.
		session.client.get(target.getAbsolutePath(), "/inventory-vault", options);

		// The inventory downloaded to the target must list the archive sent directly above.
		assertTrue(new String(Files.readAllBytes(target.toPath()), "UTF-8").contains(sent.getArchiveId()));
		// After the inventory download the catalogue knows the outside archive, so its folder now
		// shows in the listing.
		assertTrue(names(list(session, "/inventory-vault")).contains("elsewhere"));
		ObjectEntry entry = DumpCache.getInstance().getEntry(session.site, session.site.getEndpoint(), "inventory-vault", "elsewhere/other.txt");
		assertNotNull(entry);
		assertEquals(sent.getArchiveId(), entry.archiveId);
	}

	@Test
	void retrieveArchive() throws Exception
	{
		RemoteSession session = open("glacier retrieve");
		session.client.mkdir("/retrieve-vault", null);
		File local = localFile("retrieve.bin", 300 * 1024);
		session.client.put(FileEntry.fromFile(local), "/retrieve-vault/retrieve.bin", false, new ContentSpec(FileEntry.fromFile(local), null, null));

		File target = scratch.resolve("retrieved.bin").toFile();
		GlacierRetrievalTask task = new GlacierRetrievalTask();
		task.source = FtpFile.ofSite(session.site, "/retrieve-vault/retrieve.bin");
		task.target = FileEntry.fromFile(target);
		// The tier is set here directly; in enqueueAsksTheTierOnce it comes from the dialog
		// instead.
		task.tier = GlacierRetrievalTask.TIER_EXPEDITED;
		// runWithWorker releases the upload session and returns a new one for the download.
		RemoteSession download = runWithWorker(session, task);

		DownloadOptions options = new DownloadOptions();
		options.jobId = task.jobId;
		download.client.get(target.getAbsolutePath(), "/retrieve-vault/retrieve.bin", options);
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(target.toPath()));
	}

	@Test
	void enqueueAsksTheTierOnce() throws Exception
	{
		RemoteSession session = open("glacier tier");
		session.client.mkdir("/tier-vault", null);
		for (String name : new String[] { "a.bin", "b.bin" })
		{
			File local = localFile(name, 2000);
			session.client.put(FileEntry.fromFile(local), "/tier-vault/" + name, false, new ContentSpec(FileEntry.fromFile(local), null, null));
		}
		FileEntry[] archives = list(session, "/tier-vault");
		// Exactly the two archives uploaded above, so enqueue gets both at once.
		assertEquals(2, archives.length);
		// the worker takes the site's session from the pool
		RemoteSession.release(session, true);
		this.opened.remove(session);
		// The target is a local directory the retrieved archives would go to.
		FileEntry target = FileEntry.fromFile(Files.createDirectories(scratch.resolve("tier")).toFile());

		// TransferCopy of the two archives, as the file panel enqueues them: one prompt; Cancel enqueues nothing
		List<TransferJob> jobs = new ArrayList<TransferJob>();
		try (DialogAnswers answers = new DialogAnswers())
		{
			// The handler returns false for any window other than the retrieval dialog.
			answers.on(w -> {
				if (!(w instanceof RetrieveConfirmationDialog))
					return false;
				DialogAnswers.click(w, Translations.getMessage("Cancel"));
				return true;
			});
			// Cancel makes enqueue throw TransferException and leaves the queue empty.
			assertThrows(TransferException.class, () -> panel.enqueue(archives, null, target, null, (short) 0, null, false));
			assertEquals(0, queue.items.size());

			answers.on(w -> {
				if (!(w instanceof RetrieveConfirmationDialog))
					return false;
				// Picks the tier option first, then confirms with Retrieve.
				DialogAnswers.click(w, Translations.getMessage("Expedited (1-5 minutes)"));
				DialogAnswers.click(w, Translations.getMessage("Retrieve"));
				return true;
			});
			panel.enqueue(archives, null, target, null, (short) 0, null, false);
			// DialogAnswers counts every dialog since it opened: one from the cancelled call and
			// one from this call. Each call prompted once for both archives.
			assertEquals(2, answers.opened.stream().filter(w -> w instanceof RetrieveConfirmationDialog).count());
			synchronized (queue)
			{
				// Copied under the lock so the finally block can remove exactly these jobs.
				jobs.addAll(queue.items);
			}
		}
		// The jobs are removed even if an assertion fails, so the shared queue is clean for other
		// tests.
		try
		{
			// the worker starts both retrievals with the chosen tier
			assertEquals(2, jobs.size());
			session = open("glacier tier check");
			for (TransferJob job : jobs)
			{
				GlacierRetrievalTask task = (GlacierRetrievalTask) job;
				// Waits up to 30 seconds for the worker to start each retrieval and store its job
				// id.
				ProgramWindow.waitUntil(() -> task.jobId != null, 30000, "the retrieval job of " + task.source.getName());
				// The service's record of each job must carry the tier chosen in the dialog.
				assertEquals("Expedited", store(session).apiClient.describeJob(new DescribeJobRequest().withAccountId("-")
						.withVaultName("tier-vault").withJobId(task.jobId)).getTier());
			}
		}
		finally
		{
			synchronized (queue)
			{
				queue.items.removeAll(jobs);
			}
		}
	}

	/**
	 * The service with the multipart calls moto lacks: each part's tree hash
	 * is checked against its bytes, the archive's against the joined parts,
	 * which then go to moto as one archive.
	 */
	static final class CheckingGlacier extends AbstractAmazonGlacier
	{
		/**
		 * The moto client. Only uploadArchive, listVaults and shutdown are passed through to it;
		 * the multipart calls are answered here.
		 */
		private final AmazonGlacier service;
		/**
		 * Holds each upload's description, and its size gives the next upload id. Entries are
		 * never removed, so ids do not repeat.
		 */
		private final Map<String, String> descriptions = new HashMap<String, String>();
		/**
		 * Each upload's parts keyed by start offset. TreeMap keeps ascending offsets, so the join
		 * order does not depend on upload order.
		 */
		private final Map<String, TreeMap<Long, byte[]>> parts = new HashMap<String, TreeMap<Long, byte[]>>();
		/**
		 * Set only after a completion passes both checks; the multipart test reads these two
		 * fields.
		 */
		String completedTreeHash = null;
		byte[] joined = null;

		CheckingGlacier(AmazonGlacier service)
		{
			this.service = service;
		}

		@Override
		public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request)
		{
			// Ids run "upload-1", "upload-2", and so on.
			String uploadId = "upload-" + (this.descriptions.size() + 1);
			this.descriptions.put(uploadId, request.getArchiveDescription());
			this.parts.put(uploadId, new TreeMap<Long, byte[]>());
			return new InitiateMultipartUploadResult().withUploadId(uploadId);
		}

		@Override
		public UploadMultipartPartResult uploadMultipartPart(UploadMultipartPartRequest request)
		{
			try
			{
				byte[] data = request.getBody().readAllBytes();
				// A part is refused when its stated checksum differs from the tree hash of the
				// bytes received.
				if (!TreeHashGenerator.calculateTreeHash(new ByteArrayInputStream(data)).equals(request.getChecksum()))
				{
					throw new AmazonServiceException("InvalidParameterValueException: part tree hash");
				}
				String range = request.getRange();
				long start = Long.parseLong(range.substring("bytes ".length(), range.indexOf('-')));
				this.parts.get(request.getUploadId()).put(Long.valueOf(start), data);
				return new UploadMultipartPartResult().withChecksum(request.getChecksum());
			}
			catch (IOException e)
			{
				// Read failures surface as a service exception, the same type as the checksum
				// refusal.
				throw new AmazonServiceException(e.getMessage());
			}
		}

		@Override
		public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request)
		{
			java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
			// The upload's parts are removed as they are joined, in ascending offset order.
			for (byte[] part : this.parts.remove(request.getUploadId()).values())
			{
				all.write(part, 0, part.length);
			}
			byte[] data = all.toByteArray();
			String treeHash = TreeHashGenerator.calculateTreeHash(new ByteArrayInputStream(data));
			// Both the tree hash of the joined bytes and the archive size sent as a string must
			// match.
			if (!treeHash.equals(request.getChecksum()) || data.length != Long.parseLong(request.getArchiveSize()))
			{
				throw new AmazonServiceException("InvalidParameterValueException: archive tree hash or size");
			}
			this.completedTreeHash = request.getChecksum();
			this.joined = data;
			// The joined bytes go to moto as a single archive with the description given at
			// initiation. moto supplies the archive id and location returned to the caller.
			UploadArchiveResult result = this.service.uploadArchive(new UploadArchiveRequest().withAccountId("-")
					.withVaultName(request.getVaultName()).withArchiveDescription(this.descriptions.get(request.getUploadId()))
					.withChecksum(treeHash).withBody(new ByteArrayInputStream(data)).withContentLength(Long.valueOf(data.length)));
			return new CompleteMultipartUploadResult().withArchiveId(result.getArchiveId()).withChecksum(treeHash)
					.withLocation(result.getLocation());
		}

		@Override
		public AbortMultipartUploadResult abortMultipartUpload(AbortMultipartUploadRequest request)
		{
			// Abort drops the parts but keeps the description, so upload ids keep counting up.
			this.parts.remove(request.getUploadId());
			return new AbortMultipartUploadResult();
		}

		@Override
		public UploadArchiveResult uploadArchive(UploadArchiveRequest request)
		{
			return this.service.uploadArchive(request);
		}

		@Override
		public ListVaultsResult listVaults(ListVaultsRequest request)
		{
			return this.service.listVaults(request);
		}

		@Override
		public void shutdown()
		{
			this.service.shutdown();
		}
	}
}
