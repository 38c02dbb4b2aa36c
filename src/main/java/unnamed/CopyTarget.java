package unnamed;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.jets3t.service.multi.DownloadPackage;

/**
 * The protocol client contract: what RemoteSession asks of every client
 * (FTP, SftpClient, the WebDAV client, S3Session, GlacierBlobStore,
 * BlobStoreFileSystem and CloudFilesStorageService). Paths are remote paths;
 * for the object stores the first element of a path is the bucket
 * (container, vault).
 */
public interface CopyTarget
{
	/** The connect and read timeout, in milliseconds. */
	public int getTimeout();

	/**
	 * Milliseconds, as returned by getTimeout.
	 */
	public void setTimeout(int timeout) throws IOException, ServiceException;

	/** Sets the listener told of the bytes transferred; the resolution may be ignored. */
	public void setProgressListener(TransferListener progress, long resolution);

	/**
	 * Sets the progress listener without giving a resolution.
	 */
	public void setProgressListener(TransferListener progress);

	/** Chooses ASCII or BINARY per file from its name (FilterSets). */
	public void setAutoDetect(boolean autoDetect);

	/** Connects and logs in with the settings given to setConnectionInfo. */
	public void connect() throws IOException, ServiceException;

	/**
	 * The size of the remote file in bytes.
	 */
	public long getSize(String path) throws IOException, ServiceException;

	/**
	 * ASCII or BINARY for the following transfers. With auto-detect on, the type is chosen per
	 * file from its name.
	 */
	public void setTransferMode(TransferType mode) throws IOException, ServiceException;

	/** The site to connect to. */
	public void setConnectionInfo(Site site) throws IOException, ServiceException;

	/**
	 * The site last given to setConnectionInfo.
	 */
	public Site getConnectionInfo();

	/** Makes the next transfer continue an interrupted one. */
	public void resume() throws ServiceException;

	/** Cancels the transfer under way. */
	public void cancelTransfer();

	/**
	 * Uploads <code>file</code> to the remote path (appending to it when
	 * <code>append</code> is set and the client can).
	 *
	 * @return the id the store gave the new object, or null
	 */
	public UploadResult2 put(FileEntry file, String remote, boolean append, ContentSpec spec)
			throws IOException, ServiceException;

	/**
	 * Downloads the remote file to the local path.
	 *
	 * @return how to decode the file (gzip, encryption), or null
	 */
	public DownloadPackage get(String local, String remote, DownloadOptions options)
			throws IOException, ServiceException;

	/** The entries of a remote folder (without "." and ".."). */
	public FtpFile[] listFiles(String dirPath) throws IOException, ServiceException, ParseException;

	/**
	 * The names in a remote folder. listHidden asks for hidden entries as well.
	 */
	public String[] listNames(String dirPath, boolean listHidden) throws IOException, ServiceException;

	/** Deletes a file. */
	public void delete(String path) throws IOException, ServiceException;

	/**
	 * Both are remote paths; for the object stores the bucket comes first.
	 */
	public void rename(String fromPath, String toPath) throws IOException, ServiceException;

	/** Deletes an (empty) folder. */
	public void rmdir(String path) throws IOException, ServiceException;

	/**
	 * Creates a folder. The options carry its permission and, for a new S3 bucket, its name and
	 * location.
	 */
	public void mkdir(String path, CreateOptions options) throws IOException, ServiceException;

	/** Changes the working folder. */
	public void changeDirectory(String path) throws IOException, ServiceException;

	/** The working folder. */
	public String printWorkingDirectory() throws IOException, ServiceException;

	/** Closes the connection. */
	public void disconnect() throws IOException, ServiceException;

	/** Keeps the connection alive (or finds that it is lost). */
	public void ping() throws IOException, ServiceException;

	/** Sets the session log the client writes its commands and replies to. */
	public void setListener(StepListener listener);

	/** Cancels the transfer under way and closes the connection. */
	public void close() throws IOException, ServiceException;

	/** Runs a raw command ("del path" on the object stores). */
	public String exec(String command) throws ServiceException, IOException;

	/**
	 * Copies a file to another client without downloading it, where both
	 * clients are of a kind that can.
	 */
	public void copy(String sourcePath, CopyTarget target, String targetPath, boolean move,
			long size, Permission permission) throws IOException, ServiceException;

	/**
	 * True when the next transfer is set to continue an interrupted one.
	 */
	public boolean isResume();

	/**
	 * Clears the state set by resume.
	 */
	public void resetResume();

	public boolean isConnected();

	/** Ends the connection for good. */
	public void shutdown() throws IOException, ServiceException;

	/** The roots of the remote file system, or null if the client cannot tell. */
	public String[] getRoots() throws IOException, ServiceException;

	/**
	 * Sets the modification time of a remote file.
	 */
	public void setModificationTime(String path, Date time) throws IOException, ServiceException;

	/** Sets the permission (mode bits, access control list, blob access) of a file. */
	public void chmod(String path, Permission permission) throws IOException, ServiceException;

	/**
	 * The permission of a remote file, in the form chmod takes.
	 */
	public Permission getFileAttributes(String path) throws IOException, ServiceException;

	/** Throws if the client is connected already. */
	public void verifyNotConnected(String host) throws ServiceException;

	/** The line separator of text files on the server. */
	public void setLineSeparator(String separator);
}
