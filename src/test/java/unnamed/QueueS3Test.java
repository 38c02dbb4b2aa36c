package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The multipart jobs of the transfer queue against S3 (moto, as in
 * S3SessionTest): a multipart upload (MultiUploadItem and its parts) and a
 * download split into ranged parts (MultiDownloadItem). Both are for
 * registered users, so the items are made as the executor makes them for
 * those users; no licence is involved.
 */
class QueueS3Test
{
	@TempDir
	static Path tmp;

	private static Site site;
	private static String bucket;
	private static QueuePanel panel;
	private static QueuePanel mainQueue;

	@BeforeAll
	static void setUp() throws Exception
	{
		AppPaths.setConfigDir(tmp.resolve("config").toString());
		AppResources.loadTexts();
		site = S3TestServer.site("queue-s3-test");
		// A fresh bucket per run, named from the low 32 bits of a random long in hex, e.g.
		// queue-1a2b3c4d.
		bucket = "queue-" + Long.toHexString(new Random().nextLong() & 0xffffffffL);
		RemoteSession session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		try
		{
			session.connect();
			// The bucket is created through the session, which is released in finally even when
			// connect or the create fails.
			assertTrue(session.applyOptions(FtpFile.ofSite(site, "/" + bucket), new CreateOptions()));
		}
		finally
		{
			RemoteSession.release(session, true);
		}

		// the queue of the main window, as ThreadPanel joins it (the program's own is put back after)
		mainQueue = AppResources.getInstance().bookmarkTree;
		panel = new QueuePanel(null);
		AppResources.getInstance().bookmarkTree = panel;
		AppResources.getInstance().filePanel = panel.queueModel;
		// Two workers on the test's own queue; stopQueue sets the count to 0 and puts the main
		// queue back.
		panel.queueController.setThreadCount(2, null);
	}

	@AfterAll
	static void stopQueue()
	{
		if (panel != null)
		{
			panel.queueController.setThreadCount(0, null);
			AppResources.getInstance().bookmarkTree = mainQueue;
			AppResources.getInstance().filePanel = mainQueue == null ? null : mainQueue.queueModel;
		}
	}

	private static void runQueue() throws Exception
	{
		panel.startQueue();
		long end = System.currentTimeMillis() + 60000;
		while (panel.queueModel.getRowCount() > 0)
		{
			// A snapshot array, as workers remove items while this loops; any failed item fails
			// the test at once with its error message.
			for (TransferJob job : panel.queueModel.items.toArray(new TransferJob[0]))
			{
				assertTrue(job.status != TransferJob.STATUS_FAIL, job.errorMessage);
			}
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	@Test
	void multipartUploadThenRangedMultipartDownload() throws Exception
	{
		// 17 MB (17,825,792 bytes) in 5 MB parts gives three full parts and a last one of 2 MB,
		// since S3 takes a part under 5 MB only as the last.
		byte[] content = new byte[17 << 20];
		new Random(17).nextBytes(content);
		File original = tmp.resolve("big.bin").toFile();
		Files.write(original.toPath(), content);
		FtpFile object = FtpFile.ofSite(site, "/" + bucket + "/big.bin");

		// the upload in 5 MB parts, made as QueueExecutor.createTask makes it
		MultiUploadItem upload = new MultiUploadItem();
		upload.source = FileEntry.fromFile(original);
		upload.target = object;
		upload.fileSize = content.length;
		upload.setPartSize(5 * MultiUploadItem.MB);
		upload.status = TransferJob.STATUS_QUEUING;
		panel.queueModel.appendItems(new Object[] { upload });
		runQueue();
		assertEquals(MultiUploadItem.STEP_UPLOAD_COMPLETE, upload.step);

		// the download split into ranged parts (MultiDownloadItem.shouldSplit), joined into the target
		File back = tmp.resolve("back.bin").toFile();
		TransferJob download = QueueExecutor.createTask(object, null, FileEntry.fromFile(back), null, (short) 0, false);
		object.setSize(content.length);
		object.setType((short) 1);
		panel.queueModel.appendItems(new Object[] { download });
		MultiDownloadItem.splitIntoParts(panel.queueModel, download);
		assertEquals(3, panel.queueModel.getRowCount());
		assertTrue(panel.queueModel.items.get(2).getRange() != null);
		runQueue();
		assertArrayEquals(content, Files.readAllBytes(back.toPath()));
		// Part files are named after the target (back.bin...); none may remain.
		File[] left = tmp.toFile().listFiles((dir, name) -> name.startsWith("back.bin") && !name.equals("back.bin"));
		assertEquals(0, left.length, "the parts are deleted");
		// At least the uploaded length must be counted as upload bytes.
		assertFalse(panel.queueModel.history.getCount(TransferStats.UPLOAD_BYTES) < content.length);
	}
}
