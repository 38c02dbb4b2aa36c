package unnamed;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jets3t.service.CloudFrontService;
import org.jets3t.service.CloudFrontServiceException;
import org.jets3t.service.model.LifecycleConfig;
import org.jets3t.service.model.StorageBucketLoggingStatus;
import org.jets3t.service.model.cloudfront.Distribution;
import org.jets3t.service.model.cloudfront.DistributionConfig;

/**
 * A connection to a remote site, and the pool that hands these out to the
 * file panels, the queue, synchronisation and the dialogs.
 * <p>
 * open(file, view) creates the protocol client for the site of
 * <code>file</code> (see createClient) or reuses the site's session when it
 * was handed back; a site has up to its maximum of logins (Site.getMaxLogins)
 * sessions, each handed out to one user at a time.
 * The client connects on connect() or on the first operation. close() hands
 * the session back for reuse; release(session, false) disconnects it and
 * drops it from the pool.
 * <p>
 * The operations work on remote paths through the client contract
 * (CopyTarget, and Resource for the metadata of the object stores); folder
 * listings also fill the CacheManager.
 */
public final class RemoteSession implements AutoCloseable
{
	private static final Log log = LogFactory.getLog(RemoteSession.class);

	/** The sessions of each site, handed out or not. */
	private static final Map<Site, List<RemoteSession>> pool = new IdentityHashMap<Site, List<RemoteSession>>();

	/** The site connected to. */
	public final Site site;

	/** The protocol client. */
	public final CopyTarget client;

	/** The working folder on the server; null until connected. */
	public String currentPath = null;

	/** The session log (the log pane of the view using the session), or null. */
	public StepListener stepListener = null;

	/** Cleared to refuse deletes (e.g. after "No to all"). */
	public boolean deleteAllowed = true;

	/**
	 * Read and written only while holding the pool lock.
	 */
	private boolean inUse = false;
	/**
	 * Set once, when the session leaves the pool, so a repeated release(session, false) neither
	 * removes nor disconnects it again.
	 */
	private boolean dropped = false;

	/**
	 * Sessions are made only by open, so each one starts in its site's pool list.
	 */
	private RemoteSession(Site site, CopyTarget client)
	{
		this.site = site;
		this.client = client;
	}

	// ----------------------------------------------------------------------------------------------
	// The pool

	/**
	 * Creates the protocol client for a site, set up with the site but not
	 * connected.
	 *
	 * @throws ServiceException if the site's protocol has no client
	 */
	public static CopyTarget createClient(Site site) throws ServiceException
	{
		CopyTarget client = null;

		// The clients by Site.protocolType: 1-4 the FTP/FTPS client, 5 SftpClient,
		// 6-7 S3ObjectService (WebDAV), 8-11 S3Session, 12-13 GlacierBlobStore,
		// 15 CloudFilesStorageService. Each protocol adds its case line here once
		// its client compiles, e.g.
		//   case Site.PROTOCOL_SFTP_SSH: client = new SftpClient(); break;
		switch (site.protocolType)
		{
		case Site.PROTOCOL_STANDARD:
		case Site.PROTOCOL_SSL_IMPLICIT:
		case Site.PROTOCOL_SSL_EXPLICIT:
		case Site.PROTOCOL_TLS_EXPLICIT:
			client = new FtpClient();
			break;
		case Site.PROTOCOL_SFTP_SSH:
			client = new SftpClient();
			break;
		case Site.PROTOCOL_WEBDAV:
		case Site.PROTOCOL_WEBDAV_HTTPS:
			client = new S3ObjectService();
			break;
		case Site.PROTOCOL_GLACIER:
		case Site.PROTOCOL_GLACIER_HTTPS:
			client = new GlacierBlobStore();
			break;
		case Site.PROTOCOL_S3:
		case Site.PROTOCOL_S3_HTTPS:
		case Site.PROTOCOL_GS:
		case Site.PROTOCOL_GS_HTTPS:
			client = new S3Session();
			break;
		case Site.PROTOCOL_OPENSTACK_SWIFT_HTTPS:
			client = new CloudFilesStorageService();
			break;
		case Site.PROTOCOL_MS_AZURE_HTTPS:
			throw new ServiceException("Microsoft Azure is not supported: there is no client for it");
		case Site.PROTOCOL_ATMOS_HTTPS:
			throw new ServiceException("Atmos is not supported: there is no client for it");
		default:
			break;
		}
		// Protocol types without a case leave client null and get this generic message.
		if (client == null)
		{
			throw new ServiceException("Protocol type " + site.protocolType + " is not supported");
		}

		try
		{
			client.setConnectionInfo(site);
		}
		catch (IOException e)
		{
			// Callers of createClient then deal with ServiceException only.
			throw new ServiceException(e.getMessage(), e);
		}
		return client;
	}

	/**
	 * Hands out an idle session of the site of <code>file</code>, creating
	 * one while the site has fewer than its maximum of logins, and shows its
	 * log in <code>view</code> (which may be null).
	 *
	 * @return the session, or null when all the site's sessions are in use
	 *         or its protocol has no client
	 */
	public static RemoteSession open(FtpFile file, ContentView view)
	{
		if (file == null || !(file.getSite() instanceof Site))
		{
			log.error("Cannot open a session: the file has no site");
			return null;
		}
		Site site = (Site) file.getSite();

		RemoteSession session = null;
		// Search, limit check and creation happen under one lock, so two threads can neither take
		// the same idle session nor both pass the login limit.
		synchronized (pool)
		{
			// The pool compares sites by identity, so only this Site instance finds these
			// sessions; an equal but distinct Site gets its own list and its own logins.
			List<RemoteSession> sessions = pool.computeIfAbsent(site, s -> new ArrayList<RemoteSession>());
			for (RemoteSession idle : sessions)
			{
				if (!idle.inUse)
				{
					session = idle;
					break;
				}
			}
			// The limit counts every pooled session, busy or idle: with getMaxLogins() of 2 and
			// two busy sessions, a third open returns null at once instead of waiting.
			if (session == null && sessions.size() >= site.getMaxLogins())
			{
				log.warn("The sessions of " + site.getDisplayName() + " are in use");
				return null;
			}
			if (session == null)
			{
				try
				{
					session = new RemoteSession(site, createClient(site));
				}
				catch (ServiceException e)
				{
					log.warn(e.getMessage());
					if (view != null)
					{
						// There is no session to carry a listener yet, so the warning goes
						// straight to the view's log pane.
						StepListener logger = AppResources.getInstance().createSourcePanel(view);
						if (logger != null)
						{
							logger.notifyWarning(e.getMessage());
						}
					}
					return null;
				}
				// Added only once createClient succeeded, so a failed creation takes no login
				// slot.
				sessions.add(session);
			}
			session.inUse = true;
		}
		// Outside the lock; inUse is already set, so no other open can hand this session out
		// meanwhile.
		session.setView(view);
		return session;
	}

	/**
	 * Takes a session back. With <code>keep</code> it stays connected and is
	 * handed out again by the next open for its site; otherwise it is
	 * disconnected and dropped from the pool.
	 */
	public static void release(RemoteSession session, boolean keep)
	{
		if (session == null)
		{
			return;
		}
		boolean disconnect = false;
		synchronized (pool)
		{
			// Cleared whether kept or not; a kept session is the first idle one the next open
			// finds.
			session.inUse = false;
			if (!keep && !session.dropped)
			{
				session.dropped = true;
				List<RemoteSession> sessions = pool.get(session.site);
				if (sessions != null)
				{
					sessions.remove(session);
				}
				disconnect = true;
			}
		}
		// Every release detaches the log, so the next user starts with the log of its own view.
		session.setView(null);
		// Disconnects after leaving the lock, so a slow server does not hold up open for every
		// site; a client that never connected is not closed.
		if (disconnect && session.client.isConnected())
		{
			try
			{
				session.client.close();
			}
			catch (Exception e)
			{
				// Only logged: the session is already out of the pool and is not reused.
				log.warn("Disconnect failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Hands the session back for reuse (release(this, true)).
	 */
	@Override
	public void close()
	{
		// With try-with-resources a session goes back to the pool still connected rather than
		// being disconnected.
		release(this, true);
	}

	/**
	 * The listing of a folder as an FTP server sends it (null: the working folder), for the raw directory view.
	 */
	public String getRawListing(String dirPath) throws IOException, ServiceException
	{
		if (!(client instanceof FtpClient))
		{
			throw new ServiceException("The raw directory listing is only available on FTP sites.");
		}
		return ((FtpClient) client).getRawListing(dirPath);
	}

	/**
	 * Closes what is held open for a remote file, as FileEntry.close does for a local one,
	 * and notes it in the given log (or the session's when null).
	 */
	public void closeFile(FtpFile file, StepListener listener) throws IOException
	{
		file.close();
		StepListener out = (listener != null) ? listener : stepListener;
		if (out != null)
		{
			out.notifyDebug("Closed " + file.getPath());
		}
	}

	/**
	 * Shows the session log in <code>view</code>; null stops logging.
	 */
	public void setView(ContentView view)
	{
		setListener((view == null) ? null : AppResources.getInstance().createSourcePanel(view));
	}

	/**
	 * Sets the session log.
	 */
	public void setListener(StepListener listener)
	{
		this.stepListener = listener;
		// The client gets the same listener, so its protocol messages appear in the same log.
		this.client.setListener(listener);
	}

	/**
	 * Records a change made on a Glacier site outside the queue (an archive
	 * deleted, a folder placeholder made) as a line of the transfer log, in
	 * the columns of TransferJob.getLogLine; the line also updates the
	 * Glacier catalogue (DumpCache), now and when the logs are replayed.
	 *
	 * @param type "d" (deleted) or "m" (folder made)
	 * @param path the remote path ("/vault/key")
	 * @param log whether the line goes to the transfer log too, else only to the catalogue
	 * @param properties the metadata column ("archiveid=...")
	 */
	public static void recordChange(String type, Site site, String path, boolean log, long size, String properties)
	{
		// Columns 4 and 5 stay empty; filling with "" keeps nulls out of the CSV line.
		String[] columns = new String[8];
		Arrays.fill(columns, "");
		columns[0] = type + site.getProtocolCode();
		columns[1] = DateFormats.formatDate(new Date());
		// An empty or missing site name falls back to the endpoint.
		columns[2] = (site.getName() != null && site.getName().length() > 0) ? site.getName() : site.getEndpoint();
		columns[3] = AbstractFileSystem.escapeKey(path);
		columns[6] = Long.toString(size);
		columns[7] = (properties == null) ? "" : properties;
		String line = new CsvWriter().formatLine(columns);

		// The parameter log hides the static logger here. With log false, or no file panel, the
		// line only updates the catalogue.
		QueueModel queue = log ? AppResources.getInstance().filePanel : null;
		if (queue != null)
		{
			// written to the log and applied to the catalogue
			queue.addLogLine(line);
		}
		else
		{
			DumpCache cache = DumpCache.getInstance();
			DumpCache.LogEntry entry = cache.parseLogLine(line);
			if (entry != null)
			{
				// A line the catalogue cannot parse is dropped without notice.
				DumpCache.applyLogEntry(entry, cache.getOrCreateVolume(entry.path));
			}
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Connection

	/**
	 * Connects and logs in, unless connected, and reads the working folder.
	 */
	public synchronized void connect() throws IOException, ServiceException
	{
		if (this.client.isConnected())
		{
			return;
		}
		// Set before connecting, so the login messages reach the session log.
		this.client.setListener(this.stepListener);
		this.client.connect();
		try
		{
			this.currentPath = this.client.printWorkingDirectory();
		}
		catch (Exception e)
		{
			// A server that cannot report its folder is still usable; currentPath falls back to
			// "/".
			log.debug("No working folder: " + e.getMessage());
		}
		if (this.currentPath == null)
		{
			this.currentPath = "/";
		}
	}

	public boolean isConnected()
	{
		return this.client.isConnected();
	}

	// ----------------------------------------------------------------------------------------------
	// Operations

	/**
	 * Lists a folder and keeps the listing in the CacheManager.
	 *
	 * @param current whether <code>dir</code> is the working folder
	 * @return the entries, or null if the folder cannot be listed
	 */
	public FileEntry[] listDirectory(FtpFile dir, boolean current)
	{
		// For the working folder the server's own path is listed, yet the entries are moved under
		// dir and cached for dir.
		String path = current && this.currentPath != null ? this.currentPath : dir.getPath();
		try
		{
			connect();
			FtpFile[] files = this.client.listFiles(path);
			if (files == null)
			{
				// A null listing is not cached, so the next call asks the server again.
				return null;
			}
			for (int i = 0; i < files.length; i++)
			{
				files[i].relocateUnder(dir);
			}
			CacheManager.getInstance().putListing(dir, files);
			return files;
		}
		catch (IOException e)
		{
			// Errors are reported, not thrown: callers see null both for an unlistable folder and
			// for a failure.
			reportError("LIST " + path, e);
		}
		catch (ServiceException e)
		{
			reportError("LIST " + path, e);
		}
		catch (ParseException e)
		{
			reportError("LIST " + path, e);
		}
		return null;
	}

	/**
	 * Changes the working folder on the server (FtpFile.changeDirectory keeps
	 * currentPath).
	 */
	public void sendCwd(String path) throws IOException, ServiceException
	{
		connect();
		this.client.changeDirectory(path);
	}

	/**
	 * Renames or moves a file or folder; relative names are in the working
	 * folder.
	 */
	public void renamePath(String from, String to) throws IOException, ServiceException
	{
		connect();
		this.client.rename(from, to);
	}

	/**
	 * Deletes a file, or an empty folder.
	 */
	public void deleteFile(FtpFile file) throws IOException, ServiceException
	{
		connect();
		FileEntry parent = file.getParentFile();
		if (file.isDirectory())
		{
			// a walk listed the folder from inside it: leave it first, as
			// some servers refuse to remove the working folder
			if (file.getPath().equals(this.currentPath) && parent != null)
			{
				this.client.changeDirectory(parent.getPath());
				// Keeps currentPath in step with the server after leaving the folder.
				this.currentPath = parent.getPath();
			}
			this.client.rmdir(file.getPath());
		}
		else
		{
			this.client.delete(file.getPath());
		}
		if (parent != null)
		{
			// Dropping the parent's cached listing makes the next listing reload it without the
			// deleted entry.
			CacheManager.getInstance().removeEntry(parent);
		}
	}

	/**
	 * Creates the folder <code>dir</code> with the options given.
	 *
	 * @return false if it cannot be created
	 */
	public boolean applyOptions(FtpFile dir, CreateOptions options)
	{
		try
		{
			connect();
			this.client.mkdir(dir.getPath(), options);
			FileEntry parent = dir.getParentFile();
			if (parent != null)
			{
				CacheManager.getInstance().removeEntry(parent);
			}
			return true;
		}
		catch (IOException e)
		{
			reportError("MKDIR " + dir.getPath(), e);
		}
		catch (ServiceException e)
		{
			reportError("MKDIR " + dir.getPath(), e);
		}
		return false;
	}

	/**
	 * Sets the permission of a file or folder.
	 */
	public void setPermission(FtpFile file, Permission permission) throws IOException, ServiceException
	{
		connect();
		this.client.chmod(file.getPath(), permission);
		// Caches the value just set, so getPermissionsFor needs no server round trip.
		CacheManager.getInstance().putFileInfo(file, permission);
	}

	/**
	 * The permission of a file or folder (kept in the CacheManager).
	 */
	public Permission getPermissionsFor(FileEntry file) throws IOException, ServiceException
	{
		Permission permission = CacheManager.getInstance().getFileInfo(file);
		if (permission == null)
		{
			connect();
			permission = this.client.getFileAttributes(file.getPath());
			// A null answer is not cached, so the server is asked again next time.
			if (permission != null)
			{
				CacheManager.getInstance().putFileInfo(file, permission);
			}
		}
		return permission;
	}

	/**
	 * Sets the modification time of a file on the server.
	 */
	public void setLastModified(FtpFile file, Date time) throws IOException, ServiceException
	{
		connect();
		this.client.setModificationTime(file.getPath(), time);
	}

	/**
	 * Runs a command typed by the user on the server.
	 */
	public String execute(String command) throws IOException, ServiceException
	{
		connect();
		return this.client.exec(command);
	}

	/**
	 * Whether <code>path</code> is a file (1), a folder (2) or a link (3);
	 * 0 if it is not found. Read from the listing of its parent.
	 */
	public int getTypeOf(String path) throws IOException, ServiceException
	{
		String p = AbstractFileSystem.normalizePath(path);
		// Strips one trailing slash but keeps the root: "/a/b/" becomes "/a/b", with parent "/a"
		// and name "b"; for "/a" the slash is at 0, so the parent is "/".
		if (p.endsWith("/") && p.length() > 1)
		{
			p = p.substring(0, p.length() - 1);
		}
		if (p.equals("/"))
		{
			// The root has no parent to list, so it counts as a folder without asking the server.
			return 2;
		}
		int i = p.lastIndexOf('/');
		String parent = (i == 0) ? "/" : p.substring(0, i);
		String name = p.substring(i + 1);

		connect();
		FtpFile[] files;
		try
		{
			files = this.client.listFiles(parent);
		}
		catch (ParseException e)
		{
			// Wrapped so callers catch only IOException and ServiceException.
			throw new ServiceException(e.getMessage(), e);
		}
		if (files != null)
		{
			for (int j = 0; j < files.length; j++)
			{
				if (name.equals(files[j].getName()))
				{
					return files[j].getType();
				}
			}
		}
		return 0;
	}

	/**
	 * The metadata of an object of an object store (of its folder
	 * placeholder for a path ending in "/").
	 */
	public StorageMetadata getMetadata(String path) throws IOException, ServiceException
	{
		connect();
		return resource().getDetails(path);
	}

	/**
	 * The metadata of the bucket (container, vault) of <code>path</code>.
	 */
	public StorageMetadata statMetadata(String path) throws IOException, ServiceException
	{
		connect();
		return resource().getBucketDetails(path);
	}

	/**
	 * The names of the buckets (containers, vaults) of the account, listed
	 * again when <code>refresh</code> is set.
	 */
	public String[] getBucketNames(boolean refresh) throws IOException, ServiceException
	{
		connect();
		return resource().getBucketNames(refresh);
	}

	/**
	 * Turns the access log of a bucket on or off.
	 */
	public void setBucketLogging(String bucketName, StorageBucketLoggingStatus status, boolean enable)
			throws IOException, ServiceException
	{
		connect();
		resource().setLoggingStatus(bucketName, status, enable);
	}

	/**
	 * The access log status of a bucket.
	 */
	public StorageBucketLoggingStatus getBucketLogging(String bucketName) throws IOException, ServiceException
	{
		connect();
		return resource().getLoggingStatus(bucketName);
	}

	// ----------------------------------------------------------------------------------------------
	// S3: CloudFront distributions, lifecycle rules and bucket policies (S3Session)

	/**
	 * The CloudFront service of the account of the site.
	 */
	public CloudFrontService getIdentityService() throws IOException, ServiceException
	{
		connect();
		try
		{
			return s3().getCloudFrontService();
		}
		catch (CloudFrontServiceException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * The download (or, with <code>streaming</code>, streaming)
	 * distributions of the account; of the bucket of <code>file</code> only
	 * when it is given.
	 */
	public Distribution[] listDistributions(boolean streaming, FtpFile file) throws IOException, ServiceException
	{
		connect();
		return s3().listDistributions(streaming, (file == null) ? null : file.getPath());
	}

	/**
	 * The configuration of one distribution.
	 */
	public DistributionConfig getDistributionConfig(boolean streaming, String id) throws IOException, ServiceException
	{
		connect();
		return s3().getDistributionConfig(streaming, id);
	}

	public Distribution createDistribution(DistributionConfig config) throws IOException, ServiceException
	{
		connect();
		return s3().createDistribution(config);
	}

	public DistributionConfig updateDistribution(String id, DistributionConfig config) throws IOException, ServiceException
	{
		connect();
		return s3().updateDistribution(id, config);
	}

	/**
	 * Deletes a distribution, disabling it first if it is enabled.
	 */
	public void deleteDistribution(Distribution distribution) throws IOException, ServiceException
	{
		connect();
		s3().deleteDistribution(distribution);
	}

	/**
	 * The lifecycle rules of the bucket of <code>file</code>, or null.
	 */
	public LifecycleConfig getLifecycle(FtpFile file) throws IOException, ServiceException
	{
		connect();
		return s3().getLifecycle(AbstractFileSystem.getBucketName(file.getPath()));
	}

	/**
	 * Saves the lifecycle rules of the bucket of <code>file</code>; no rules
	 * deletes them.
	 */
	public void saveLifecycle(FtpFile file, LifecycleConfig config) throws IOException, ServiceException
	{
		connect();
		s3().setLifecycle(AbstractFileSystem.getBucketName(file.getPath()), config);
	}

	public String getBucketPolicy(String bucketName) throws IOException, ServiceException
	{
		connect();
		return s3().getBucketPolicy(bucketName);
	}

	public void setBucketPolicy(String bucketName, String policy) throws IOException, ServiceException
	{
		connect();
		s3().setBucketPolicy(bucketName, policy);
	}

	public void deleteBucketPolicy(String bucketName) throws IOException, ServiceException
	{
		connect();
		s3().deleteBucketPolicy(bucketName);
	}

	private S3Session s3() throws ServiceException
	{
		// Google Storage sites also use S3Session, so they pass this check too.
		if (!(this.client instanceof S3Session))
		{
			throw new ServiceException("Operation not supported: the site is not an S3 or Google Storage site.");
		}
		return (S3Session) this.client;
	}

	private Resource resource() throws ServiceException
	{
		if (!(this.client instanceof Resource))
		{
			throw new ServiceException("Operation not supported.");
		}
		return (Resource) this.client;
	}

	private void reportError(String operation, Exception e)
	{
		// The full exception goes to the application log; the session log gets only the
		// user-facing message.
		log.error(operation + ": " + e.getMessage(), e);
		if (this.stepListener != null)
		{
			this.stepListener.notifyWarning(DialogUtils.getErrorMessage(e));
		}
	}
}
