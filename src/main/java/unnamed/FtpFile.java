/*
 * Models one entry on a remote site, either an FTP-style server or an object store, by its path, a
 * short type code and listing attributes, and carries out remote actions through the RemoteSession
 * passed to each call. The type code drives the checks below: 1 is a file, 2 a directory, 3 a link
 * and 0 is unknown until probeType or detectType asks the session. Listings come from CacheManager
 * unless forced, and traverse walks the tree recursively, applying TraversalOptions to each entry.
 * After a failure, traverse calls retry, which waits and then either allows another attempt or
 * throws. Serialization keeps only the site id, path and type, and rebuilds the site from
 * AppResources when read back.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jclouds.blobstore.domain.StorageMetadata;

public final class FtpFile extends FileEntry implements Serializable {

	/**
	 * These codes share the short type field, but the tests below compare against the literal
	 * values 0 to 3; markAsLink, for example, stores S3, whose value 3 is what isLink accepts.
	 */
	public static final int UNKNOWN = -1;
	public static final int WINDOWS = 0;
	public static final int UNIX = 1;
	public static final int VMS = 2;
	public static final int S3 = 3;
	public static final int GS = 4;
	public static final int GLACIER = 5;
	public static final int MVS = 6;
	public static final int NETWARE = 7;
	public static final int OS400 = 8;

	/**
	 * When set, overrides the name that the superclass derives.
	 */
	private String name;
	/**
	 * Any leading space is dropped the first time getDisplayPath reads it.
	 */
	private String displayPath;
	private String owner;

	/**
	 * Takes precedence over linkTarget in getLinkName.
	 */
	private String linkName;
	
	private Date lastModified;
	

	private String permissions;
	
	 private String group;
	 
	 /**
	  * Copied by copyFrom and create, and handed down to the parent built in getParentFile.
	  */
	 private String linkTarget;

	private static SimpleDateFormat updatedDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
	
	/**
	 * Writes three values in a fixed order (site id, path, type), and readObject must read them
	 * back in that same order; no other field is written.
	 */
	private void writeObject(
		      ObjectOutputStream oos)
		    throws IOException {
		FtpFile f = (FtpFile)this;
		oos.writeObject(f.getSite().getId());
		oos.writeObject(((FileEntry)f).getPath());
		oos.writeInt(f.type);
	}
		
	/**
	 * Looks up the site by the stored id, so the restored entry shares the live Site from
	 * AppResources, and its path is re-normalized with that site's separator. The int that was
	 * written is narrowed back to short.
	 */
	private void readObject(
		      ObjectInputStream ois)
		    throws IOException, ClassNotFoundException {
		String siteName = ((String) ois.readObject());
		String fullPath = (String) ois.readObject();
		int type = (int) ois.readInt();
		
		 Site site = AppResources.getInstance().findSite(siteName);
		 this.initialized = true;
		 this.site = site;
		 this.path = FtpFile.normalizePath(fullPath, site.getPathSeparator());
		 ((FtpFile)this).type = (short)type;
	}

	@Override
	public final String getLinkName() {
		return (this.linkName != null) ? this.linkName : this.linkTarget;
	}

	public final void setPermissions(String perms) {
		this.permissions = perms;
	}

	public final String getPermissions() {
		return this.permissions;
	}

	public final void setGroup(String str) {
		this.group = str;
	}

	public final String getGroup() {
		return this.group;
	}

	@Override
	public final Date getLastModified() {
		return this.lastModified;
	}

	@Override
	public final String getOwner() {
		return this.owner;
	}

	@Override
	public final long getSize() {
		return this.size;
	}

	@Override
	public final String getName() {
		return (this.name != null) ? this.name : super.getName();
	}

	/**
	 * Strips one leading space per call and keeps the result, so " /a" becomes "/a", while "  /a"
	 * needs two calls. When no display path is set, the plain path is returned.
	 */
	public final String getDisplayPath() {
		if (this.displayPath != null && this.displayPath.startsWith(" ")) {
			this.displayPath = this.displayPath.substring(1);
		}
		return (this.displayPath != null) ? this.displayPath : getPath();
	}

	public final void setLinkName(String name) {
		this.linkName = name;
	}

	/**
	 * Passing false leaves the current type unchanged rather than clearing a link.
	 */
	public final void markAsLink(boolean flag) {
		if (flag) {
			this.type = S3;
		}
	}

	public final void setDisplayPath(String name) {
		this.displayPath = name;
	}

	public final void setOwner(String owner) {
		this.owner = owner;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setType(short type) {
		this.type = type;
	}

	public final short getType() {
		return this.type;
	}

	public final void setSize(long size) {
		this.size = size;
	}

	/**
	 * Every constructor chains here, so each instance starts with initialized set.
	 */
	protected FtpFile() {
		this.initialized = true;
	}

	/**
	 * A null site is only logged and is still stored.
	 */
	private FtpFile(Site site) {
		this();
		if (site == null) {
			log.error("#13 Site is null in FtpFilex's constructor!");
		}
		this.site = site;
	}

	private FtpFile(Site site, String path) {
		this(site);
		this.site = site;
		this.path = path;
	}
	


	public static FtpFile fromUrl(String url) {
		FtpFile entry = new FtpFile();
		entry.setSite(new Site());
		if (entry.parseUrlWithPrefix(url, "ftp://")) {
			return entry;
		} else {
			return null;
		}
	}
	

	/**
	 * Copies only type, link target, size and modification date; name, owner, path and site stay
	 * as they were.
	 */
	public final void copyFrom(FtpFile file) {
		this.type = file.type;
		this.linkTarget = file.linkTarget;
		this.size = file.size;
		this.lastModified = file.lastModified;
	}

	/**
	 * Builds an entry on fd's site. Backslashes are turned into '/'. An absolute path is taken as
	 * given, and a relative one is joined under fd's path, so fd at /home/u with "docs\a"
	 * normalizes the join of /home/u and docs/a. If normalizing yields null, the path falls back
	 * to "/".
	 */
	public static FtpFile resolve(FtpFile fd, String newPath) {
		FtpFile f = new FtpFile((Site) fd.site);
		newPath = newPath.replace('\\', '/');
		if (ArgValues.isBlank(newPath)) {
			f.path = FtpFile.normalizePath(newPath, "/");
		} else {
			// an absolute path is taken as it is, a relative one under fd
			f.path = FtpFile.normalizePath(newPath.startsWith("/") ? newPath : FtpFile.joinPath(fd.getPath(), newPath, '/'), "/");
			
		}
		if (f.path == null) {
			f.path = "/";
		}
		return f;
	}

	/**
	 * The name is stored as the path and no site is set; relocateUnder later attaches the entry to
	 * its directory.
	 */
	public static FtpFile create(short type, String linkTarget, String name, long size, Date lastModified) {
		FtpFile f = new FtpFile();

		f.type = type;
		f.path = name;
		f.linkTarget = linkTarget;
		f.size = size;
		f.lastModified = lastModified;

		return f;

	}
	
	
	/**
	 * Does nothing once a site is set, so it can run only once per entry. It tests for an absolute
	 * path using the directory site's separator, but joins with '/'.
	 */
	public final void relocateUnder(FtpFile directory) {
		if (this.site != null) return;
		if (directory != null) {
			setSite(directory.getSite());
			if (!this.path.startsWith(directory.getSite().getPathSeparator()))
				this.path = FtpFile.joinPath(directory.getPath(), this.path, '/');
		} else {
			System.out.println("Null Directory");
		}

	}

	public static FtpFile ofSite(Site site, String path) {
		FtpFile f = new FtpFile(site);
		f.path = path;
		return f;
	}

	/**
	 * The root is always "/" typed as a directory (2) on the same site.
	 */
	@Override
	public final FileEntry getRoot() {
		FtpFile root = new FtpFile((Site) site);
		root.path = "/";
		root.type = 2;
		return root;
	}

	@Override
	public final String getSeparator() {
		return "/";
	}

	@Override
	public final char getSeparatorChar() {
		return '/';
	}

	/**
	 * Cuts the path at its last '/': "/a/b" gives "/a", "/a" gives "/", and "/" or a path without
	 * any '/' gives null. The parent is typed as a directory and inherits this entry's link
	 * target. A null site is reported but does not stop the parent from being built.
	 */
	@Override
	public final FileEntry getParentFile() {
		if (getPath() == null || path.equals("/")) {
			return null;
		}
		int i = path.lastIndexOf('/');
		if (i < 0)
			return null;

		// root dir
		String near;
		
		if (i == 0)
			near = "/";
		else
			near = path.substring(0, i);
		if (site == null) {
			Asserts.reportBugMessage("******* Site is null in getParentFile, current path: " + path);
		}
		FtpFile parentFileFd = new FtpFile((Site) site, near);
		parentFileFd.type = 2;
		parentFileFd.linkTarget = linkTarget;
		return parentFileFd;
	}

	@Override
	public final boolean isDirectory() {
		if (this.type == 2) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean isFile() {
		if (this.type == 1) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean isLink() {
		if (this.type == 3) {
			return true;
		}
		return false;
	}

	/** A site path of unknown type (not yet listed) is taken as a folder. */
	@Override
	public final boolean isBrowsable() {
		return !isFile();
	}

	/**
	 * Uses the cached listing unless force is set or the site is Glacier. Otherwise it asks the
	 * session, telling it to force a fresh listing when this path equals the session's current
	 * directory. This method does not write the result back into the cache.
	 */
	public final FileEntry[] listFiles(boolean force, boolean dirList, RemoteSession session) {
		if (session == null)
			throw new UnsupportedOperationException("Session is null.");
		boolean forceListing = getPath().equals(session.currentPath);
		
		if (!force && ! ((Site) this.getSite()).isGlacier() ) {
			List<FileEntry> cachedInfo = CacheManager.getInstance().getListing(this);
			if (cachedInfo != null) {
				if (session.stepListener != null) {
					session.stepListener.notifyInfo("---> LIST (cached)");
				}
				log.debug("Get Cached info in getDirectoryListing for directory " + this.getPath());
				return cachedInfo.toArray(new FileEntry[0]);
			}
		}

		FileEntry[] list = session.listDirectory(this, forceListing);
		
		
		return list;
	}

	@Override
	public final boolean rename(FileEntry newPath, RemoteSession session) throws TransferException {
		if (newPath == null) {
			log.error("New file name is null");
			return false;
		}

		if (!(newPath instanceof FtpFile)) {
			log.error("New file name is not FtpFilex!");
			return false;
		}
		boolean ret = true;

		FtpFile to = (FtpFile) newPath;
		try {
			String oldPath = null;
			String newPathName = null;
			if (((Site) getSite()).isObjectStore()) {
				if (this.isDirectory()) {
					oldPath = this.getPath();
					newPathName = to.getPath();
					if (!oldPath.endsWith(site.getPathSeparator())) {
						oldPath = oldPath + site.getPathSeparator();
					}
					if (!newPathName.endsWith(site.getPathSeparator())) {
						newPathName = newPathName + site.getPathSeparator();
					}
					session.renamePath(oldPath, newPathName);
				} else {
					session.renamePath(this.getPath(), to.getPath());
				}
			} else {

				FileEntry oldDirFd = this.getParentFile();
				FileEntry newDirFd = to.getParentFile();
				if ((oldDirFd == null && newDirFd == null) || (oldDirFd != null && oldDirFd.equals(newDirFd))) {
					session.renamePath(this.getName(), to.getName());
				} else {
					session.renamePath(this.getPath(), to.getPath());
				}
			}
		} catch (IOException ex) {
			log.error(ex);
			ret = false;
		} catch (ServiceException ex) {
			log.error(ex);
			ret = false;
		}
		return ret;
	}

	@Override
	public final String getUrl(boolean removePassword, boolean isFile) {
		String url;
		url = ((Site) site).buildUrl(false, true);

		if (this.path != null) {
			url += this.path;
		}
		return url;
	}

	@Override
	public final void traverse(TraversalOptions options, int depth, SyncContext context)
			throws TransferException {

		context.visit((FileEntry) this);
		boolean handled = false;
		if (options.isRetryEnabled()) {
			boolean completed = false;
			int retryCount = 0;
			while(!completed) {
				try {
					options.apply(this, context);
					handled = true;
					completed = true;	
				} catch (ServiceException ex) {
					completed = true;
					log.error(ex.getMessage(), ex);
					context.onError(this, ex);
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
					context.onError(this, ex);
					this.retry(ex.getMessage(), retryCount, context);
				} 
				retryCount++;
			}
		}
		depth += 1;
		if (depth < options.getMaxDepth()) {

			if (isDirectory()) {
				List<FileEntry> fileEntries = null;
				// A cache hit skips the change of directory and the remote listing entirely.
				if (options.useCache()) {
					fileEntries = CacheManager.getInstance().getListing(this);
				}
				if (fileEntries != null) {
					for (int i=0; i< fileEntries.size(); i++) {
						FtpFile entry = (FtpFile) fileEntries.get(i);
						if (context.listener != null) {
							context.listener.onEntry(entry);
						}
						entry.traverse(options, depth, context);
						if (context.listener != null) {
							context.listener.onExit();
						}
					}
				} else {
					boolean completed = false;
					int retryCount = 0;
					while(!completed) {
						try {
							// Any failure inside this block, including the ServiceExceptions
							// thrown below, lands in the generic catch and is retried.
							// TransferException is rethrown instead so that a spent retry budget
							// stops the walk.
							context.visit((FileEntry) this);
							if (context.session != null) {
								String path = this.getPath();
								boolean changeDir;
									changeDir = this.changeDirectory(path, context.session);
								if (changeDir) {
									FileEntry[] files = this.listFiles(false, true, context.session);
									if (files != null) {
										for (int i = 0; i < files.length; i++) {
											FileEntry entry = files[i];
											if (context.listener != null) {
												context.listener.onEntry(entry);
											}
											entry.traverse(options, depth, context);
											if (context.listener != null) {
												context.listener.onExit();
											}
										}
									} else {
										throw new ServiceException("Failed to retrieve directory " + this.getPath());
									}
								} else {
									throw new ServiceException("Failed to change to directory " + this.getPath());
								}
							} else {
								throw new ServiceException("Session is null");
							}
							completed = true;
						} catch (TransferException ex) {
							throw ex;
						} catch ( Exception ex ) {
							log.error(ex.getMessage(), ex);
							context.onError(this, ex);
							this.retry(ex.getMessage(), retryCount, context);
						}
						retryCount++;
					}
				}
			}
		}
	
		// Runs after the children are walked, so a fresh listing is not evicted before it is used.
		if (options.isInvalidateCache()) {
			CacheManager.getInstance().removeEntry(this);
		}
		if (!handled) {
		
			boolean completed = false;
			int retryCount = 0;
			while(!completed) {
				try {
					
					context.visit((FileEntry) this);
					
					options.apply(this, context);
					completed = true;
				} catch (TransferException ex) {
					throw ex;
				} catch (Exception ex) {
					context.onError(this, ex);
					this.retry(ex.getMessage(), retryCount, context);
				}
				retryCount++;
			}
		} 
	}

	
	/**
	 * Throws once retryCount reaches the site's getMaxUploads: with 3, counts 0 to 2 wait and the
	 * fourth failure throws. Otherwise it waits getConnectRetryDelay seconds in one-second steps,
	 * calling context.visit before each step and once more at the end. An interrupt ends the wait
	 * silently, so the caller retries at once.
	 */
	public final void retry(String message, int retryCount, SyncContext context) throws TransferException {
		try {
			
			FtpFile fs = (FtpFile)this;
			Site site = (Site)fs.getSite();
			if (site == null) {
				throw new TransferException("Site is null, cannot retry");
			}
			
			if (!(retryCount < site.getMaxUploads())) {
				throw new TransferException("Retry count exceeded");
			}
			if (context.session != null)	{
				if (context.session.stepListener != null) {
					context.session.stepListener.notifyWarning(message);
					context.session.stepListener.notifyDebug("Reconnect in " + GlobalOptions.getInstance().getConnectRetryDelay() + " seconds");
				}
			}

			for (int i = 0; i < GlobalOptions.getInstance().getConnectRetryDelay(); i++) {
				context.visit((FileEntry) this);
				synchronized (this) {
					this.wait(1000);
				}
			}
			context.visit(this);
		} catch (InterruptedException ex) {

		}	

	}

	@Override
	public final boolean createNewFile() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * A null session returns false, while a session that forbids deletion throws. Remote IO or
	 * service errors are logged and give false.
	 */
	@Override
	public final boolean delete(RemoteSession session) throws TransferException {
		if (session == null) {
			log.error("Session is null!");
			return false;
		}
		if (!session.deleteAllowed)
			throw new TransferException("Delete canceled");
		boolean ret2 = false;
		try {
			session.deleteFile(this);
			ret2 = true;
		} catch (IOException ex) {
			log.error(ex.getMessage());
		} catch (ServiceException ex) {
			log.error(ex.getMessage());
		}
		return ret2;
	}

	/**
	 * Makes sure the parent exists first. If changing into it fails, the same operation is applied
	 * to the parent, which recurses up toward the root, and the change is tried again; it returns
	 * false if it still fails. For /a/b/c with /a missing, /a is handled, then /a/b, then c.
	 */
	@Override
	public final boolean applyOperation(CreateOptions options, RemoteSession session) {
		if (session == null)
			throw new UnsupportedOperationException("Session is null.");
		FtpFile dir = (FtpFile) this.getParentFile();
		if (dir != null) {
			if (!dir.changeDirectory(dir.getPath(), session)) {
				dir.applyOperation(options, session);
				if (!dir.changeDirectory(dir.getPath(), session)) {
					return false;
				}
			}
		}

		if (session != null) {
			return session.applyOptions(this, options);
		} else {
			log.error("Session is null!");
			return false;
		}
	}

	@Override
	public final boolean setLastModified(Date lastModified) {
        this.lastModified = lastModified;
        
        return true;
    }


	/**
	 * Hashes by path alone, and a null path throws NullPathException instead of hashing.
	 */
	@Override
	public final int hashCode() {
		String path = this.getPath();
		if (path == null) {
			throw new NullPathException();
		}
		return path.hashCode();
	}


	/**
	 * Skips the CWD command when an absolute path already equals the session's current path. After
	 * a successful CWD, an absolute path replaces currentPath and a relative one is joined onto
	 * it. Errors are logged and return false, leaving currentPath untouched because sendCwd fails
	 * before the update.
	 */
	public final boolean changeDirectory(String path, RemoteSession session) {
		if (session == null)
			throw new UnsupportedOperationException("Session is null.");

		boolean changed = false;
		try {
			if ((path.startsWith(this.getSite().getPathSeparator())) && (path.equals(session.currentPath))) {
					changed = true;
			} else {
				session.sendCwd(path);
				if (path.startsWith(this.getSite().getPathSeparator())) {
					session.currentPath = path;
				} else {
					session.currentPath = FileEntry.joinPath(session.currentPath, path, this.getSite().getPathSeparator().charAt(0));
				}
				changed = true;
			}
			
		} catch (ServiceException ex) {
			log.warn(ex);
		} catch (IOException ex) {
			log.warn(ex);
		}

		return changed;
	}

	/**
	 * Acts only while the type is 0. On object stores, a path with an object key counts as a
	 * directory if metadata exists for the path plus "/", and a bare bucket counts as one if
	 * statMetadata finds it. If nothing is found the type stays 0, and a path with no bucket
	 * throws. Other sites ask the session for the type code.
	 */
	public final void probeType(RemoteSession session) throws IOException, ServiceException  {
		if (this.type == WINDOWS) {

			if (session == null)
				throw new UnsupportedOperationException("Session is null.");
			
			StorageMetadata gsObjectListing = null;
			if (((Site) this.getSite()).isObjectStore()) {
				String bucket = AbstractFileSystem.getBucketName(this.getPath());
				String prefix = AbstractFileSystem.getObjectKey(this.getPath());
				if (bucket != null) {
					if (prefix != null) {

						try {
							gsObjectListing = session.getMetadata(this.getPath() + "/");
						} catch (IOException ex) {
							log.error(ex.getMessage());
							throw ex;
						} catch (ServiceException ex) {
							log.error(ex.getMessage());
							throw ex;
						}

						if (gsObjectListing != null) {
							this.type = 2;
						} 
					} else {
						StorageMetadata object = session.statMetadata(this.getPath());
						if (object != null) {
							this.type = 2;
						}	
					}
				} else {
					throw new ServiceException("Bucket name is null in path " + this.getPath());
				}
			} else {
				this.type = (short) session.getTypeOf(this.getPath());
			}
		}
		
	}
	
	/**
	 * Like probeType, but it first looks up the exact key: finding it marks a file (1). Exceptions
	 * from that first lookup are only logged and treated as not found, so the "/" lookup still
	 * runs.
	 */
	public final void detectType(RemoteSession session) throws IOException, ServiceException {
		if (this.type == WINDOWS) {

			if (session == null)
				throw new UnsupportedOperationException("Session is null.");
			
			StorageMetadata gsObjectListing = null;
			if (((Site) this.getSite()).isObjectStore()) {
				String bucket = AbstractFileSystem.getBucketName(this.getPath());
				String prefix = AbstractFileSystem.getObjectKey(this.getPath());
				if (bucket != null) {
					if (prefix != null) {

						StorageMetadata object = null;
						try {
							object = session.getMetadata(this.getPath());
						} catch ( Exception ex) {
							log.error(ex.getMessage());
						}

						if (object == null) {
							try {
								gsObjectListing = session.getMetadata(this.getPath() + "/");
							} catch (IOException ex) {
								log.error(ex.getMessage());
								throw ex;
							} catch (ServiceException ex) {
								log.error(ex.getMessage());
								throw ex;
							}

							if (gsObjectListing != null) {
								this.type = 2;
							} 
						} else {
							this.type = 1;
						}

					} else {
						StorageMetadata object = session.statMetadata(this.getPath());
						if (object != null) {
							this.type = 2;
						}	
					}
				} else {
					throw new ServiceException("Bucket name is null in path " + this.getPath());
				}
			} else {
				this.type = (short) session.getTypeOf(this.getPath());
			}
		}

	}
	
	


	/**
	 * Only codes 1, 2 and 3 count as existing; 0 and any other value give false.
	 */
	@Override
	public final boolean exists() {
		if (this.type == 0) return false;
		else if (this.type == 2) return true;
		else if (this.type == 1) return true;
		else if (this.type == 3) return true;

		return false;

	}

	@Override
	public final boolean canRead() {
		return true;
	}

	@Override
	public final boolean canWrite() {
		return true;
	}

	

}
