package unnamed;

import java.io.IOException;

import org.jets3t.service.model.MultipartCompleted;
import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;

/**
 * Multipart upload, for the clients of stores that take a large file in
 * parts (S3, Glacier, the jclouds blob stores). The queue starts the upload,
 * sends the parts (possibly in several threads, across restarts: the upload
 * id is saved with the queue) and completes or aborts it.
 */
public interface FileSystemAccess
{
	/**
	 * The handle of an upload started before (its id saved with the queue)
	 * for the remote file <code>target</code>.
	 */
	public MultipartUpload createUploadHandle(String uploadId, FileEntry target);

	/**
	 * Starts the upload of <code>file</code> to the remote path in parts of
	 * <code>partSize</code> bytes.
	 */
	public MultipartUpload startMultipartUpload(FileEntry file, String path, ContentSpec spec, long partSize)
			throws IOException, ServiceException;

	/**
	 * Sends part <code>partNumber</code> (from 0) of <code>file</code>.
	 */
	public MultipartPart uploadPart(MultipartUpload upload, FileEntry file, int partNumber, long partSize)
			throws IOException, ServiceException;

	/**
	 * Joins the parts sent into the object.
	 *
	 * @param size the size of the whole file
	 * @param checksum the checksum of the whole file where the store wants one (Glacier)
	 */
	public MultipartCompleted completeMultipartUpload(MultipartUpload upload, long size, String checksum)
			throws IOException, ServiceException;

	/**
	 * Gives up an upload started by startMultipartUpload or restored by createUploadHandle instead
	 * of completing it. The same handle ends it either way. Once aborted, the queue should not
	 * send more parts for it or complete it.
	 */
	public void abortMultipartUpload(MultipartUpload upload) throws IOException, ServiceException;
}
