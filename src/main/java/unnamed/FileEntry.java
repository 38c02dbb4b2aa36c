package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A file or folder shown in a panel, queued or transferred.
 * <p>
 * This class is itself the entry of the local disk: it wraps a
 * <code>java.io.File</code>. <code>FtpFile</code> is an entry of a remote site
 * (every protocol) and <code>ArchiveFile</code> an entry inside a zip or tar
 * archive; both override what differs. Two entries are equal when they are
 * of the same kind and have the same full path.
 */
public class FileEntry
{
	protected static Log log = LogFactory.getLog(FileEntry.class);

	/**
	 * The full path of the entry.
	 */
	protected String path;

	/**
	 * The host of the entry: the Site of a remote entry; null for the local
	 * computer (see getSite).
	 */
	protected ActionHandler site;

	/**
	 * Type of a listed remote entry: 0 unknown, 1 file, 2 folder, 3 link.
	 */
	protected short type;

	/**
	 * Size in bytes as listed (remote entries).
	 */
	protected long size;

	/**
	 * Set once the entry is built from a listing or a known path.
	 */
	protected boolean initialized;

	/**
	 * Set once the path is canonical.
	 */
	protected boolean resolved;

	/**
	 * Modification time recorded by updateLastModified, e.g. when a downloaded
	 * copy is handed to an external editor.
	 */
	public Date lastModifiedDate;

	/**
	 * The local file, null for remote and archive entries.
	 */
	private File localFile;

	/**
	 * The channel opened by openChannel, closed by close.
	 */
	private FileChannel channel;

	protected FileEntry()
	{
	}

	protected FileEntry(File file)
	{
		this.localFile = file;
		this.path = file.getPath();
		this.initialized = true;
		this.resolved = true;
	}

	/**
	 * The entry of a local file or folder; null for null.
	 */
	public static FileEntry fromFile(File file)
	{
		if (file == null)
		{
			return null;
		}
		// Made absolute, then "." and ".." are resolved as text without following links; an empty
		// result becomes the root separator.
		String p = normalizePath(file.getAbsolutePath(), File.separator);
		if (p == null)
		{
			p = File.separator;
		}
		return new FileEntry(new File(p));
	}

	/**
	 * The entry of a local path; null for a null or blank path.
	 */
	public static FileEntry fromPath(String path)
	{
		if (path == null || path.trim().length() == 0)
		{
			return null;
		}
		return fromFile(new File(path));
	}

	/**
	 * The entry named <code>child</code> (a name or a relative path; an
	 * absolute path is taken as it is) under the folder <code>parent</code>,
	 * of the same kind as the parent: remote, archive or local.
	 */
	public static FileEntry resolve(FileEntry parent, String child)
	{
		if (parent == null)
		{
			return fromPath(child);
		}
		if (child == null)
		{
			return parent;
		}
		// Remote and archive parents resolve children their own way.
		if (parent instanceof FtpFile)
		{
			return FtpFile.resolve((FtpFile) parent, child);
		}
		if (parent instanceof ArchiveFile)
		{
			return ArchiveFile.resolveChild((ArchiveFile) parent, child, false);
		}
		File f = new File(child);
		// An absolute child replaces the parent path.
		if (!f.isAbsolute())
		{
			f = new File(parent.getPath(), child);
		}
		return fromFile(f);
	}

	/**
	 * Removes empty and "." segments, applies ".." and drops a trailing
	 * separator. For the "\" separator, "/" is accepted as well and a UNC
	 * prefix or a drive root ("C:\") is kept.
	 *
	 * @return the normalized path, null for a null path or an empty result
	 */
	public static String normalizePath(String path, String separator)
	{
		if (path == null)
		{
			return null;
		}
		// With no separator given, "/" is used.
		if (separator == null || separator.length() == 0)
		{
			separator = "/";
		}
		String p = path;
		if (separator.equals("\\"))
		{
			p = p.replace('/', '\\');
		}
		String prefix = "";
		// A leading double separator is kept only for "\", for UNC paths; "//x" with "/" becomes
		// "/x".
		if (p.startsWith(separator + separator) && separator.equals("\\"))
		{
			prefix = separator + separator;
		}
		else if (p.startsWith(separator))
		{
			prefix = separator;
		}
		List<String> parts = new ArrayList<String>();
		int start = 0;
		// <= so the last segment after the final separator is read too; the loop ends once start
		// passes the end.
		while (start <= p.length())
		{
			int end = p.indexOf(separator, start);
			if (end < 0)
			{
				end = p.length();
			}
			String part = p.substring(start, end);
			if (part.length() == 0 || part.equals("."))
			{
				// skip
			}
			else if (part.equals(".."))
			{
				// ".." removes the previous segment unless that is itself "..".
				if (!parts.isEmpty() && !parts.get(parts.size() - 1).equals(".."))
				{
					parts.remove(parts.size() - 1);
				}
				else if (prefix.length() == 0)
				{
					parts.add(part);
				}
			}
			else
			{
				parts.add(part);
			}
			start = end + separator.length();
		}
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < parts.size(); i++)
		{
			if (i > 0)
			{
				sb.append(separator);
			}
			sb.append(parts.get(i));
		}
		// A lone drive gets its separator, so "C:\x\.." gives "C:\", the drive root.
		if (separator.equals("\\") && parts.size() == 1 && prefix.length() == 0 && sb.toString().endsWith(":"))
		{
			sb.append(separator);
		}
		// E.g. "." or "a/.." give null; "/" alone gives "/".
		if (sb.length() == 0)
		{
			return null;
		}
		return sb.toString();
	}

	/**
	 * Joins a folder path and a child name or relative path with one
	 * separator between them.
	 */
	public static String joinPath(String parent, String child, char separator)
	{
		if (parent == null || parent.length() == 0)
		{
			return child;
		}
		if (child == null || child.length() == 0)
		{
			return parent;
		}
		boolean parentEnds = parent.charAt(parent.length() - 1) == separator;
		boolean childStarts = child.charAt(0) == separator;
		// Only one of two adjacent separators is dropped: "a/" and "/b" give "a/b".
		if (parentEnds && childStarts)
		{
			return parent + child.substring(1);
		}
		if (parentEnds || childStarts)
		{
			return parent + child;
		}
		return parent + separator + child;
	}

	/**
	 * The local file of the entry, null for a remote entry.
	 */
	public File getFile()
	{
		return this.localFile;
	}

	/**
	 * Records the current modification time in lastModifiedDate.
	 */
	public void updateLastModified()
	{
		this.lastModifiedDate = getLastModified();
	}

	public String getName()
	{
		if (this.localFile != null)
		{
			String name = this.localFile.getName();
			// A root such as "/" or "C:\" has an empty file name, so the path is shown.
			return (name.length() == 0) ? this.path : name;
		}
		if (this.path == null)
		{
			return null;
		}
		String sep = getSeparator();
		String p = this.path;
		// A trailing separator is dropped unless the path is only the separator: "/dir/" gives
		// "dir", "/" stays "/".
		if (p.length() > sep.length() && p.endsWith(sep))
		{
			p = p.substring(0, p.length() - sep.length());
		}
		int i = p.lastIndexOf(sep);
		if (i < 0 || i + sep.length() >= p.length())
		{
			return p;
		}
		return p.substring(i + sep.length());
	}

	/**
	 * The full path of the entry.
	 */
	public String getPath()
	{
		return this.path;
	}

	protected void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * The path shown to the user and written to logs.
	 */
	public String getDisplayPath()
	{
		return getPath();
	}

	/**
	 * The name shown to the user: the name, or the path for a root.
	 */
	public String getDisplayName()
	{
		String name = getName();
		if (name == null || name.length() == 0)
		{
			return getDisplayPath();
		}
		return name;
	}

	public String getAbsolutePath()
	{
		return (this.localFile != null) ? this.localFile.getAbsolutePath() : getPath();
	}

	public String getCanonicalPath() throws IOException
	{
		return (this.localFile != null) ? this.localFile.getCanonicalPath() : getPath();
	}

	/**
	 * The folder holding this entry, null for a root.
	 */
	public FileEntry getParentFile()
	{
		// Remote and archive entries have no parent here, so isRoot() is true for them.
		if (this.localFile == null)
		{
			return null;
		}
		File parent = this.localFile.getParentFile();
		return (parent == null) ? null : fromFile(parent);
	}

	/**
	 * The root (file system root, or "/" of a site) above this entry.
	 */
	public FileEntry getRoot()
	{
		if (this.localFile == null)
		{
			return null;
		}
		File f = this.localFile;
		// Climbs to the file system root, e.g. "/" or "C:\".
		while (f.getParentFile() != null)
		{
			f = f.getParentFile();
		}
		return fromFile(f);
	}

	public boolean isRoot()
	{
		return getParentFile() == null;
	}

	public String getSeparator()
	{
		return File.separator;
	}

	public char getSeparatorChar()
	{
		return File.separatorChar;
	}

	/**
	 * The host of the entry: its Site, or the local computer.
	 */
	public ActionHandler getSite()
	{
		// A null site means the local computer.
		return (this.site != null) ? this.site : HandlerRegistry.getInstance();
	}

	public void setSite(ActionHandler site)
	{
		this.site = site;
	}

	/**
	 * The URL of the entry; a file: URL for a local entry.
	 *
	 * @param removePassword leave the password out of the URL
	 * @param isFile the entry is a file (no trailing separator)
	 */
	public String getUrl(boolean removePassword, boolean isFile)
	{
		if (this.localFile == null)
		{
			return getPath();
		}
		return this.localFile.toURI().toString();
	}

	/**
	 * Reads the site and the path from a URL such as ftp://user@host:21/dir.
	 * The entry must already have its (empty) Site.
	 *
	 * @return false if the URL cannot be read
	 */
	public boolean parseUrlWithPrefix(String url, String prefix)
	{
		if (url == null || !(this.site instanceof Site))
		{
			return false;
		}
		String u = url.trim();
		if (!u.toLowerCase().startsWith(prefix.toLowerCase()))
		{
			if (u.indexOf("://") >= 0)
			{
				return false;
			}
			u = prefix + u;
		}
		try
		{
			((Site) this.site).parseUrl(u);
		}
		catch (MalformedURLException e)
		{
			log.error(e.getMessage());
			return false;
		}
		// the path as written (Site.parseUrl lower-cases it)
		int hostStart = u.indexOf("://") + 3;
		int pathStart = u.indexOf('/', hostStart);
		// The path starts at the first "/" after the host; without one it is the root.
		String p = (pathStart < 0) ? "/" : u.substring(pathStart);
		this.path = normalizePath(p, "/");
		if (this.path == null)
		{
			this.path = "/";
		}
		return true;
	}

	public long getSize()
	{
		return (this.localFile != null) ? this.localFile.length() : this.size;
	}

	/**
	 * Whether the size is not known (e.g. a remote entry not listed yet).
	 */
	public boolean isSizeUnknown()
	{
		// Only remote entries can be negative; File.length() is 0 for a missing local file.
		return getSize() < 0;
	}

	public Date getLastModified()
	{
		if (this.localFile == null)
		{
			return null;
		}
		long time = this.localFile.lastModified();
		// File.lastModified() returns 0 for a missing file or an error.
		return (time == 0L) ? null : new Date(time);
	}

	public boolean setLastModified(Date lastModified)
	{
		if (this.localFile == null || lastModified == null)
		{
			return false;
		}
		return this.localFile.setLastModified(lastModified.getTime());
	}

	/**
	 * The user owning the file, null if unknown.
	 */
	public String getOwner()
	{
		if (this.localFile == null)
		{
			return null;
		}
		try
		{
			// NOFOLLOW_LINKS: the owner of a link itself, not of its target.
			return Files.getOwner(this.localFile.toPath(), LinkOption.NOFOLLOW_LINKS).getName();
		}
		catch (IOException | UnsupportedOperationException | SecurityException e)
		{
			return null;
		}
	}

	/**
	 * The permissions as a nine character string like rwxr-xr-x.
	 */
	public String getPermissions()
	{
		if (this.localFile == null)
		{
			return null;
		}
		Path p = this.localFile.toPath();
		try
		{
			return PosixFilePermissions.toString(Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS));
		}
		catch (IOException | UnsupportedOperationException | SecurityException e)
		{
			// Without POSIX attributes only the current user's access is shown, group and others
			// as dashes: a readable, writable file gives "rw-------".
			if (!this.localFile.exists())
			{
				return null;
			}
			return (this.localFile.canRead() ? "r" : "-") + (this.localFile.canWrite() ? "w" : "-")
				+ (this.localFile.canExecute() ? "x" : "-") + "------";
		}
	}

	/**
	 * The target of a link, null if the entry is not a link.
	 */
	public String getLinkName()
	{
		if (this.localFile == null || !isLink())
		{
			return null;
		}
		try
		{
			return Files.readSymbolicLink(this.localFile.toPath()).toString();
		}
		catch (IOException | UnsupportedOperationException | SecurityException e)
		{
			return null;
		}
	}

	/**
	 * A guess of the MIME type from the name.
	 */
	public String getMimeType()
	{
		String type = URLConnection.guessContentTypeFromName(getName());
		return (type != null) ? type : "application/octet-stream";
	}

	public boolean isDirectory()
	{
		return (this.localFile != null) && this.localFile.isDirectory();
	}

	public boolean isFile()
	{
		return (this.localFile != null) && this.localFile.isFile();
	}

	public boolean isLink()
	{
		return (this.localFile != null) && Files.isSymbolicLink(this.localFile.toPath());
	}

	public boolean isHidden()
	{
		return (this.localFile != null) && this.localFile.isHidden();
	}

	/**
	 * Whether the panel can open the entry as a folder.
	 */
	public boolean isBrowsable()
	{
		// A link counts as a folder even when it points to a file.
		return isDirectory() || isLink();
	}

	public boolean exists()
	{
		return (this.localFile != null) && this.localFile.exists();
	}

	public boolean canRead()
	{
		return (this.localFile != null) && this.localFile.canRead();
	}

	public boolean canWrite()
	{
		return (this.localFile != null) && this.localFile.canWrite();
	}

	/**
	 * Whether the entry is on a remote site.
	 */
	public boolean isRemote()
	{
		// Archive entries are not remote, so isLocal() is true for them.
		return this instanceof FtpFile;
	}

	/**
	 * Whether the entry is on this computer (a local file or an archive entry).
	 */
	public boolean isLocal()
	{
		return !isRemote();
	}

	/**
	 * Whether the entry lies inside an archive.
	 */
	public boolean isArchive()
	{
		return this instanceof ArchiveFile;
	}

	/**
	 * Whether the entry is on a Glacier site.
	 */
	public boolean isGlacier()
	{
		return getSite().isGlacier();
	}

	/**
	 * Whether a type sort key can be made for the entry (a local disk file).
	 */
	public boolean hasSortKey()
	{
		return this.localFile != null;
	}

	public boolean createNewFile() throws IOException
	{
		if (this.localFile == null)
		{
			throw new NullPathException();
		}
		return this.localFile.createNewFile();
	}

	/**
	 * Creates the folder and the missing folders above it.
	 */
	public boolean createDirectories()
	{
		// False when the folder already exists.
		return (this.localFile != null) && this.localFile.mkdirs();
	}

	/**
	 * Creates the folder. Local entries need neither options nor session.
	 */
	public boolean applyOperation(CreateOptions options, RemoteSession session)
	{
		return (this.localFile != null) && this.localFile.mkdir();
	}

	public boolean delete() throws TransferException
	{
		return delete(null);
	}

	/**
	 * Deletes the file or the (empty) folder.
	 */
	public boolean delete(RemoteSession session) throws TransferException
	{
		if (this.localFile == null)
		{
			throw new NullPathException();
		}
		return this.localFile.delete();
	}

	/**
	 * Renames or moves the entry to <code>target</code>, an entry of the same kind.
	 */
	public boolean rename(FileEntry target, RemoteSession session) throws TransferException
	{
		// Only a local disk target; archive entries are refused.
		if (this.localFile == null || target == null || target.getFile() == null || target.isArchive())
		{
			return false;
		}
		return this.localFile.renameTo(target.getFile());
	}

	/**
	 * Walks the tree below this entry and applies the operation to every
	 * entry: to a folder before its children if options.isRetryEnabled(),
	 * after them otherwise. An error stops the walk.
	 */
	public void traverse(TraversalOptions options, int depth, SyncContext context) throws TransferException
	{
		// Counted on entry; a folder handled after its children is counted again before that.
		context.visit(this);
		boolean handled = false;
		if (options.isRetryEnabled())
		{
			applyTo(options, context);
			handled = true;
		}
		// depth is raised before the check: starting at 0, maxDepth 1 handles only this entry and
		// maxDepth 2 adds one level of children.
		depth++;
		if (depth < options.getMaxDepth() && options.isRecursive() && isDirectory())
		{
			FileEntry[] children = listFiles();
			for (int i = 0; i < children.length; i++)
			{
				// An error in a child ends the walk and skips this folder's own post-order
				// operation.
				children[i].traverse(options, depth, context);
			}
		}
		if (!handled)
		{
			context.visit(this);
			applyTo(options, context);
		}
	}

	private void applyTo(TraversalOptions options, SyncContext context) throws TransferException
	{
		try
		{
			options.apply(this, context);
		}
		catch (TransferException e)
		{
			// Passed on unchanged and not reported to onError, unlike the errors below.
			throw e;
		}
		catch (ServiceException | IOException e)
		{
			log.error(e.getMessage(), e);
			context.onError(this, e);
			// Only the message is carried into the new exception.
			throw new TransferException(e.getMessage());
		}
	}

	/**
	 * The names of the entries in this folder, null if it cannot be read.
	 */
	public String[] list()
	{
		// Unlike listFiles(), this gives null for an unreadable or non-local folder.
		return (this.localFile != null) ? this.localFile.list() : null;
	}

	/**
	 * The entries of this folder; empty if it cannot be read.
	 */
	public FileEntry[] listFiles()
	{
		File[] files = (this.localFile != null) ? this.localFile.listFiles() : null;
		if (files == null)
		{
			return new FileEntry[0];
		}
		FileEntry[] entries = new FileEntry[files.length];
		for (int i = 0; i < files.length; i++)
		{
			entries[i] = fromFile(files[i]);
		}
		return entries;
	}

	/**
	 * The entries of this folder whose names the filter accepts.
	 */
	public FileEntry[] listFiles(FilenameFilter filter)
	{
		FileEntry[] all = listFiles();
		if (filter == null)
		{
			return all;
		}
		List<FileEntry> accepted = new ArrayList<FileEntry>();
		for (int i = 0; i < all.length; i++)
		{
			// The filter gets this folder's File, as FilenameFilter expects.
			if (filter.accept(getFile(), all[i].getName()))
			{
				accepted.add(all[i]);
			}
		}
		return accepted.toArray(new FileEntry[accepted.size()]);
	}

	public InputStream openInputStream() throws FileNotFoundException
	{
		if (this.localFile == null)
		{
			throw new NullPathException();
		}
		return new FileInputStream(this.localFile);
	}

	public OutputStream openOutputStream() throws FileNotFoundException
	{
		return openOutputStream(false);
	}

	public OutputStream openOutputStream(boolean append) throws FileNotFoundException
	{
		if (this.localFile == null)
		{
			throw new NullPathException();
		}
		return new FileOutputStream(this.localFile, append);
	}

	/**
	 * Opens a channel on the file; mode as for RandomAccessFile ("r", "rw").
	 * The channel is closed by close().
	 */
	public FileChannel openChannel(String mode) throws FileNotFoundException
	{
		if (this.localFile == null)
		{
			throw new NullPathException();
		}
		// Closing the channel also closes the RandomAccessFile; a second call replaces the field,
		// and close() then closes only the newer channel.
		this.channel = new RandomAccessFile(this.localFile, mode).getChannel();
		return this.channel;
	}

	/**
	 * Closes the channel opened by openChannel, if any.
	 */
	public void close() throws IOException
	{
		if (this.channel != null)
		{
			try
			{
				this.channel.close();
			}
			finally
			{
				// Cleared even if close fails, so a second close() does nothing.
				this.channel = null;
			}
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Exact class match: a local and a remote entry with the same path are not equal, and the
		// check stays symmetric for subclasses.
		if (o == null || o.getClass() != getClass())
		{
			return false;
		}
		String p = getPath();
		String q = ((FileEntry) o).getPath();
		return (p == null) ? (q == null) : p.equals(q);
	}

	@Override
	public int hashCode()
	{
		String p = getPath();
		// Based on the path alone, matching equals().
		return (p == null) ? 0 : p.hashCode();
	}

	@Override
	public String toString()
	{
		return getDisplayPath();
	}
}
