package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the object store clients (S3Session, GlacierBlobStore,
 * BlobStoreFileSystem and CloudFilesStorageService): the site, the session
 * log, the working folder, and the path helpers. In an object store path
 * "/bucket/dir/file" the first element is the bucket (container, vault) and
 * the rest, "dir/file", is the object key; a key ending in "/" names a
 * folder placeholder.
 */
public abstract class AbstractFileSystem implements CopyTarget
{
	protected static final Log log = LogFactory.getLog(AbstractFileSystem.class);

	/** The site connected to. */
	protected Site site = null;

	/** The session log, or null. */
	protected StepListener stepListener = null;

	/** The working folder; always ends with "/". */
	protected String currentPath = "/";

	/**
	 * Whether changing into a folder without a placeholder object warns and
	 * creates the placeholder.
	 */
	protected boolean folderPlaceholders = false;

	/** Whether the next transfer continues an interrupted one (see resume()). */
	protected boolean resume = false;

	private int timeout = 60000;
	/**
	 * This, transferMode and lineSeparator are stored here but read by none of the methods of this
	 * class.
	 */
	private boolean autoDetect = false;
	private TransferType transferMode = TransferType.BINARY;
	private String lineSeparator = "\n";

	// ----------------------------------------------------------------------------------------------
	// Members of CopyTarget that are the same for every object store

	@Override
	public int getTimeout()
	{
		return this.timeout;
	}

	@Override
	public void setTimeout(int timeout) throws IOException, ServiceException
	{
		this.timeout = timeout;
	}

	/**
	 * Objects are always transferred unchanged; the setting is kept only.
	 */
	@Override
	public void setAutoDetect(boolean autoDetect)
	{
		this.autoDetect = autoDetect;
	}

	/**
	 * Objects are always transferred unchanged; the setting is kept only.
	 */
	@Override
	public void setTransferMode(TransferType mode) throws IOException, ServiceException
	{
		this.transferMode = mode;
	}

	@Override
	public void setConnectionInfo(Site site) throws IOException, ServiceException
	{
		this.site = site;
	}

	@Override
	public Site getConnectionInfo()
	{
		return this.site;
	}

	@Override
	public void resume() throws ServiceException
	{
		this.resume = true;
	}

	@Override
	public boolean isResume()
	{
		return this.resume;
	}

	@Override
	public void resetResume()
	{
		this.resume = false;
	}

	@Override
	public void setListener(StepListener listener)
	{
		this.stepListener = listener;
	}

	/**
	 * An object store has one root, holding the buckets.
	 */
	@Override
	public String[] getRoots() throws IOException, ServiceException
	{
		return new String[] { "/" };
	}

	@Override
	public void verifyNotConnected(String host) throws ServiceException
	{
		// Throws when a connection is already open.
		checkState(false);
	}

	@Override
	public void setLineSeparator(String separator)
	{
		this.lineSeparator = separator;
	}

	// ----------------------------------------------------------------------------------------------
	// Helpers of the subclasses

	/**
	 * Throws unless the client is connected (<code>expectConnected</code>)
	 * or not connected (<code>!expectConnected</code>, before connecting).
	 */
	protected void checkState(boolean expectConnected) throws ServiceException
	{
		if (expectConnected && !isConnected())
		{
			throw new ServiceException("Not connected to the server.");
		}
		if (!expectConnected && isConnected())
		{
			throw new ServiceException("Already connected to the server.");
		}
	}

	/**
	 * Writes to the session log: a command (<code>command</code> set) or a
	 * reply.
	 */
	protected void logMessage(String message, boolean command)
	{
		log.info(message);
		if (this.stepListener != null)
		{
			if (command)
			{
				this.stepListener.notifyInfo(message);
			}
			else
			{
				this.stepListener.notifyError(message);
			}
		}
	}

	/**
	 * Writes a warning or error to the session log.
	 */
	protected void logWarning(String message)
	{
		log.warn(message);
		if (this.stepListener != null)
		{
			this.stepListener.notifyWarning(message);
		}
	}

	/**
	 * Logs a failed operation and throws it on as an IOException or a
	 * ServiceException (a TransferException when cancelled); never returns.
	 */
	protected void handleError(Exception e) throws IOException, ServiceException
	{
		// The full stack trace goes to the program log; the session log gets only the short
		// message.
		log.error(e.getMessage(), e);

		String message = DialogUtils.getErrorMessage(e);
		logWarning(message);

		// ServiceException and IOException keep their own type; anything else is wrapped with the
		// original as cause.
		if (e instanceof ServiceException)
		{
			throw (ServiceException) e;
		}
		if (e instanceof IOException)
		{
			throw (IOException) e;
		}
		throw new ServiceException(message, e);
	}

	/**
	 * Makes <code>path</code> the working folder.
	 */
	protected void setWorkingDirectory(String path)
	{
		String dir = normalizePath(path);
		// normalizePath keeps a trailing "/" only when given one, so it is added here; the root
		// stays "/".
		if (!dir.endsWith("/"))
		{
			dir += "/";
		}
		this.currentPath = dir;
	}

	// ----------------------------------------------------------------------------------------------
	// Path helpers

	/**
	 * Makes a path absolute and clean: "/" separators, no empty, "." or ".."
	 * elements. A trailing "/" (a folder) is kept.
	 */
	public static String normalizePath(String path)
	{
		// No path means the root.
		if (path == null)
		{
			return "/";
		}
		// Backslashes become "/" so Windows style paths split the same way.
		String p = path.replace('\\', '/');
		// Taken before the split, which drops empty trailing elements.
		boolean folder = p.endsWith("/");
		List<String> elements = new ArrayList<String>();
		for (String element : p.split("/"))
		{
			if (element.length() == 0 || element.equals("."))
			{
				continue;
			}
			if (element.equals(".."))
			{
				// ".." above the root is dropped: "/../a" gives "/a". Example: "a\b/./c/../d/"
				// gives "/a/b/d/".
				if (!elements.isEmpty())
				{
					elements.remove(elements.size() - 1);
				}
				continue;
			}
			elements.add(element);
		}
		// Nothing left means the root, e.g. "/./", "//" or "".
		if (elements.isEmpty())
		{
			return "/";
		}
		StringBuilder result = new StringBuilder(p.length() + 1);
		for (String element : elements)
		{
			result.append('/').append(element);
		}
		if (folder)
		{
			result.append('/');
		}
		return result.toString();
	}

	/**
	 * True for the root, which holds the buckets (and for no path at all).
	 */
	public static boolean isRootPath(String path)
	{
		return path == null || normalizePath(path).equals("/");
	}

	/**
	 * The bucket (container, vault) of a path, or null for the root.
	 */
	public static String getBucketName(String path)
	{
		if (isRootPath(path))
		{
			return null;
		}
		// A normalized path other than the root starts with "/", so this drops just that.
		// "/bucket/dir/file" gives "bucket".
		String p = normalizePath(path).substring(1);
		int i = p.indexOf('/');
		return (i < 0) ? p : p.substring(0, i);
	}

	/**
	 * The object key of a path (what follows the bucket), or null when the
	 * path is the root or a bucket.
	 */
	public static String getObjectKey(String path)
	{
		if (isRootPath(path))
		{
			return null;
		}
		String p = normalizePath(path).substring(1);
		int i = p.indexOf('/');
		// "/bucket" and "/bucket/" have no key; "/bucket/dir/" gives "dir/", a folder placeholder
		// key.
		if (i < 0 || i == p.length() - 1)
		{
			return null;
		}
		return p.substring(i + 1);
	}

	/**
	 * An object key or key prefix as stored: no leading "/", no empty
	 * elements; "" for the top of a bucket.
	 */
	public static String toBlobKey(String key)
	{
		if (key == null)
		{
			return "";
		}
		String k = key.replace('\\', '/');
		// Repeated, since one replace turns "///" into "//". Example: "\a//b/" gives "a/b/"; the
		// trailing "/" stays, and "." and ".." are not resolved.
		while (k.contains("//"))
		{
			k = k.replace("//", "/");
		}
		while (k.startsWith("/"))
		{
			k = k.substring(1);
		}
		return k;
	}

	/**
	 * True for the name of a folder: a folder placeholder key ("dir/" or the
	 * "dir_$folder$" of older tools, empty) or a common prefix of a listing.
	 */
	public static boolean isFolderName(String name, long size)
	{
		if (name == null)
		{
			return false;
		}
		// A name ending in "/" is a folder whatever its size; a "_$folder$" name only when empty.
		return name.endsWith("/") || (name.endsWith("_$folder$") && size <= 0);
	}

	/**
	 * Escapes an object key for the metadata and catalogue lines (key=...;):
	 * each element URL-encoded, the "/" kept.
	 */
	public static String escapeKey(String key)
	{
		if (key == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder(key.length() + 16);
		// The limit -1 keeps trailing empty elements, so "dir/" ends in "/" again and "a//b" keeps
		// both separators.
		String[] elements = key.split("/", -1);
		for (int i = 0; i < elements.length; i++)
		{
			if (i > 0)
			{
				result.append('/');
			}
			try
			{
				// URLEncoder writes a blank as "+", turned into "%20" because decodeName reads "+"
				// literally. Example: "my dir/a+b" gives "my%20dir/a%2Bb".
				result.append(URLEncoder.encode(elements[i], "UTF-8").replace("+", "%20"));
			}
			catch (UnsupportedEncodingException e)
			{
				result.append(elements[i]);
			}
		}
		return result.toString();
	}

	/**
	 * Reads back a key written by escapeKey; null if there is none or it is
	 * not a valid escape.
	 */
	public static String decodeName(String escaped)
	{
		// A blank string gives null; a key escaped by escapeKey holds no raw blanks.
		if (ArgValues.isBlank(escaped))
		{
			return null;
		}
		try
		{
			// A raw "+" is read as a plus sign, not as a blank.
			return URLDecoder.decode(escaped.replace("+", "%2B"), "UTF-8");
		}
		catch (IllegalArgumentException e)
		{
			log.warn("Invalid escaped name: " + escaped);
			return null;
		}
		catch (UnsupportedEncodingException e)
		{
			return escaped;
		}
	}

	/**
	 * The number of parts of <code>partSize</code> bytes a file of
	 * <code>size</code> bytes is sent in (at least one).
	 */
	public static int partCount(long size, long partSize)
	{
		// An empty file, an unknown size or no part size still makes one part.
		if (size <= 0 || partSize <= 0)
		{
			return 1;
		}
		// Rounded up: 10 bytes in parts of 4 gives 3 parts.
		return (int) ((size + partSize - 1) / partSize);
	}

	/**
	 * The length of part <code>part</code> (from 0) of a file of
	 * <code>size</code> bytes sent in parts of <code>partSize</code> bytes.
	 */
	public static long partLength(long size, long partSize, int part)
	{
		// Computed as long, since partSize is long. Size 10, part size 4: parts 0, 1 and 2 are 4,
		// 4 and 2 bytes, part 3 is 0.
		long start = part * partSize;
		if (start >= size)
		{
			return 0;
		}
		return Math.min(partSize, size - start);
	}

	/**
	 * A copy of an object's metadata that can be changed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map copyMetadata(Map metadata)
	{
		// A shallow copy: the map is new, the values are shared. Null gives an empty map.
		return (metadata == null) ? new HashMap() : new HashMap(metadata);
	}
}
