package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jets3t.service.multi.DownloadPackage;
import org.w3c.dom.Element;

import com.github.sardine.DavResource;
import com.github.sardine.impl.SardineException;
import com.github.sardine.impl.SardineImpl;
import com.github.sardine.impl.SardineRedirectStrategy;
import com.github.sardine.impl.handler.LockResponseHandler;
import com.github.sardine.impl.handler.MultiStatusResponseHandler;
import com.github.sardine.impl.methods.HttpLock;
import com.github.sardine.impl.methods.HttpPropFind;
import com.github.sardine.model.Activelock;
import com.github.sardine.model.Exclusive;
import com.github.sardine.model.Getcontentlength;
import com.github.sardine.model.Getcontenttype;
import com.github.sardine.model.Getlastmodified;
import com.github.sardine.model.Lockdiscovery;
import com.github.sardine.model.Lockinfo;
import com.github.sardine.model.Lockscope;
import com.github.sardine.model.Locktype;
import com.github.sardine.model.Multistatus;
import com.github.sardine.model.Owner;
import com.github.sardine.model.Prop;
import com.github.sardine.model.Propfind;
import com.github.sardine.model.Propstat;
import com.github.sardine.model.Resourcetype;
import com.github.sardine.model.Response;
import com.github.sardine.model.Shared;
import com.github.sardine.model.Write;
import com.github.sardine.util.SardineUtil;

/**
 * The WebDAV client (Site protocol types 6 and 7, WebDAV over HTTP and
 * HTTPS), on sardine: folders are listed with PROPFIND, files sent with PUT
 * and fetched with GET, folders made with MKCOL, renamed with MOVE and
 * deleted with DELETE. The file panel's Lock, Unlock and Show Locks actions
 * use lock, unlock and removeLock.
 * <p>
 * From the site: the host and port, the user and password, the start folder
 * (its remote path), whether uploads send "Expect: 100-continue"
 * (sendExpectContinue, the "Send 100-Continue" setting) and its proxy. Paths are
 * the paths of the server's URLs; relative ones are in the working folder.
 */
public final class S3ObjectService extends AbstractFileSystem
{
	/**
	 * The body type of the LOCK and PROPFIND requests DavClient builds.
	 */
	private static final ContentType XML = ContentType.create("text/xml", "UTF-8");

	/** The HTTP client; null when not connected. */
	private DavClient dav = null;

	private String scheme = null;
	private String host = null;
	/**
	 * Set by connect before the client is built; url() makes every request URL from these three,
	 * and the credentials are scoped to host and port.
	 */
	private int port = -1;

	/** The state of the transfer under way. */
	private final TransferState transfer = new TransferState();

	/** The tokens of the locks taken in this session, by path. */
	private final Map<String, String> lockTokens = new HashMap<String, String>();

	// ----------------------------------------------------------------------------------------------
	// Connection

	/**
	 * Connects to the site's server and reads its start folder (the site's
	 * remote path, else "/"), which checks the login.
	 */
	@Override
	public void connect() throws IOException, ServiceException
	{
		// connect is the only method here that passes false; every other operation passes true.
		checkState(false);
		Site site = getConnectionInfo();
		if (site == null)
		{
			handleError(new ServiceException("No site to connect to."));
		}
		String hostname = hostOf(site.getHostname());
		if (ArgValues.isBlank(hostname))
		{
			handleError(new ServiceException("Hostname is empty."));
		}

		// Only the WebDAV-over-HTTPS type uses https; any other protocol type is plain http.
		boolean https = site.protocolType == Site.PROTOCOL_WEBDAV_HTTPS;
		this.scheme = https ? "https" : "http";
		this.host = hostname;
		this.port = site.getPort();
		// A positive port from getDefaultPortFor replaces the site's port; only when both are zero
		// or less does the scheme's standard port apply.
		int suggested = Site.getDefaultPortFor(site.protocolType, this.port);
		if (suggested > 0)
		{
			this.port = suggested;
		}
		if (this.port <= 0)
		{
			this.port = https ? Site.PORT_HTTPS : Site.PORT_HTTP;
		}

		// A blank remote path starts at the root.
		String start = ArgValues.isBlank(site.path) ? "/" : site.path;
		DavClient client = null;
		try
		{
			// The client stays local until its first PROPFIND succeeds, so a failed connect leaves
			// dav null and isConnected false.
			client = new DavClient(createBuilder(site));
			logMessage("CONNECT " + url("/"), true);
			String folder = folderPath(normalizePath(start));
			logMessage("PROPFIND " + folder, true);
			// This PROPFIND also checks the login: a refused login or a missing folder comes back
			// as a SardineException.
			DavResource resource = client.stat(url(folder));
			if (!resource.isDirectory())
			{
				throw new ServiceException(folder + " is not a folder.");
			}
			this.dav = client;
			setWorkingDirectory(folder);
			logMessage("Connected", false);
		}
		catch (Exception e)
		{
			// Only a client that was never assigned to dav is shut down here; once assigned,
			// disconnect owns it.
			if (client != null && this.dav == null)
			{
				client.shutdown();
			}
			handleError(e);
		}
	}

	/**
	 * The HTTP client of a site: timeouts, 100-continue, credentials and
	 * proxy.
	 */
	private HttpClientBuilder createBuilder(Site site)
	{
		// put() asks for 100-continue itself when the site wants it
		RequestConfig.Builder config = RequestConfig.custom()
				.setExpectContinueEnabled(false)
				.setConnectTimeout(getTimeout())
				.setSocketTimeout(getTimeout());
		CredentialsProvider credentials = new BasicCredentialsProvider();
		String user = site.getUsername();
		// No credentials for a blank user, or for the anonymous user on an anonymous login. They
		// answer only for this.host and this.port, so both must be set before this is called.
		if (!ArgValues.isBlank(user) && !(site.anonymousLogin && Site.ANONYMOUS.equals(user)))
		{
			credentials.setCredentials(new AuthScope(this.host, this.port),
					new UsernamePasswordCredentials(user, site.getPasswordText()));
		}

		// proxy types: 2 = HTTP, 3 = SOCKS4, 4 = SOCKS5; the FTP proxies do not apply
		Proxy socks = null;
		ProxyEntry proxy = proxyOf(site);
		// A proxy with a blank host or a port of zero or less is ignored.
		if (proxy != null && !ArgValues.isBlank(proxy.getHost()) && proxy.getPort() > 0)
		{
			if (proxy.getType() == 2)
			{
				// The HTTP proxy goes on every request; its login shares the provider, scoped to
				// the proxy's host and port.
				config.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
				if (!ArgValues.isBlank(proxy.getUser()))
				{
					credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
							new UsernamePasswordCredentials(proxy.getUser(), proxy.getPassword()));
				}
			}
			else if (proxy.getType() == 3 || proxy.getType() == 4)
			{
				// InetSocketAddress looks the proxy host up here, once per client.
				socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxy.getHost(), proxy.getPort()));
			}
		}

		final Proxy socksProxy = socks;
		ConnectionSocketFactory plain = PlainConnectionSocketFactory.getSocketFactory();
		ConnectionSocketFactory secure = SSLConnectionSocketFactory.getSystemSocketFactory();
		// With SOCKS, both factories hand the connection manager an unconnected Socket routed
		// through the proxy; the secure one then layers TLS on it with the default hostname
		// verifier.
		if (socksProxy != null)
		{
			plain = new PlainConnectionSocketFactory()
			{
				@Override
				public Socket createSocket(HttpContext context)
				{
					return new Socket(socksProxy);
				}
			};
			secure = new SSLConnectionSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault(),
					SSLConnectionSocketFactory.getDefaultHostnameVerifier())
			{
				@Override
				public Socket createSocket(HttpContext context)
				{
					return new Socket(socksProxy);
				}
			};
		}
		// The keys must match the schemes url() produces.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", plain).register("https", secure).build();

		return HttpClients.custom()
				.setConnectionManager(new PoolingHttpClientConnectionManager(registry))
				.setDefaultRequestConfig(config.build())
				.setDefaultCredentialsProvider(credentials)
				.setRedirectStrategy(new SardineRedirectStrategy());
	}

	/**
	 * The proxy chosen for a site (its own, else the default one), or null.
	 */
	private static ProxyEntry proxyOf(Site site)
	{
		GlobalOptions options = GlobalOptions.getInstance();
		// A site without a proxy name takes the default one; findProxyEntry may give null, which
		// createBuilder checks.
		String name = ArgValues.isBlank(site.proxyName) ? options.getDefaultProxyName() : site.proxyName;
		return options.findProxyEntry(name);
	}

	/**
	 * The host of a host field that may hold a URL ("https://host/path").
	 */
	private static String hostOf(String hostname)
	{
		if (hostname == null)
		{
			return null;
		}
		String text = hostname.trim();
		int i = text.indexOf("://");
		if (i >= 0)
		{
			text = text.substring(i + 3);
		}
		i = text.indexOf('/');
		return (i >= 0) ? text.substring(0, i) : text;
	}

	/**
	 * As AbstractFileSystem's, with an error status of the server thrown as a
	 * ServiceException that names it.
	 */
	@Override
	protected void handleError(Exception e) throws IOException, ServiceException
	{
		// A server error becomes "The server answered 404 Not Found."; a code without an English
		// reason phrase gives just "The server answered 599.". The full exception goes only to the
		// debug log.
		if (e instanceof SardineException)
		{
			int code = ((SardineException) e).getStatusCode();
			String reason = EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.ENGLISH);
			log.debug(e.getMessage(), e);
			super.handleError(new ServiceException("The server answered " + code
					+ ((reason == null) ? "" : " " + reason) + "."));
		}
		super.handleError(e);
	}

	@Override
	public boolean isConnected()
	{
		return this.dav != null;
	}

	@Override
	public void disconnect() throws IOException, ServiceException
	{
		checkState(true);
		logMessage("DISCONNECT", true);
		// dav is cleared and the tokens forgotten before shutdown, which only logs its own errors,
		// so the service ends disconnected.
		DavClient client = this.dav;
		this.dav = null;
		this.lockTokens.clear();
		client.shutdown();
	}

	@Override
	public void close() throws IOException, ServiceException
	{
		// Any transfer is cancelled first; disconnect runs only when connected, since it
		// dereferences dav.
		cancelTransfer();
		if (isConnected())
		{
			disconnect();
		}
	}

	@Override
	public void shutdown() throws IOException, ServiceException
	{
		close();
	}

	/**
	 * Reads the working folder, which tells whether the server still answers.
	 */
	@Override
	public void ping() throws IOException, ServiceException
	{
		checkState(true);
		try
		{
			// Any failure, such as a dropped login, goes through handleError as for other
			// requests.
			this.dav.stat(url(this.currentPath));
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Folders

	@Override
	public void changeDirectory(String path) throws IOException, ServiceException
	{
		checkState(true);
		// folderPath keeps the working folder ending in "/", which resolve relies on when
		// appending relative paths.
		String folder = folderPath(resolve(path));
		try
		{
			logMessage("PROPFIND " + folder, true);
			if (!this.dav.stat(url(folder)).isDirectory())
			{
				throw new ServiceException(folder + " is not a folder.");
			}
			setWorkingDirectory(folder);
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public String printWorkingDirectory() throws IOException, ServiceException
	{
		checkState(true);
		// Shown without the trailing "/", except for the root.
		return filePath(this.currentPath);
	}

	/**
	 * The entries of a folder; the owner of a locked file is the owner of its
	 * lock (Unlock hands it back to unlock).
	 */
	@Override
	public FtpFile[] listFiles(String dirPath) throws IOException, ServiceException, ParseException
	{
		checkState(true);
		String folder = folderPath(resolve(dirPath));
		List<FtpFile> files = new ArrayList<FtpFile>();
		try
		{
			logMessage("PROPFIND " + folder, true);
			// Depth 1 returns the folder itself and its direct children, with their lock
			// discovery.
			Multistatus status = this.dav.propfind(url(folder), "1", listingProperties());
			for (Response response : status.getResponse())
			{
				DavResource resource = new DavResource(response);
				// Both sides go through filePath because servers name the folder with or without
				// its trailing "/"; entries without a name are skipped as well.
				if (filePath(resource.getPath()).equals(filePath(folder)) || ArgValues.isBlank(resource.getName()))
				{
					continue; // the folder itself
				}
				boolean directory = resource.isDirectory();
				Long length = resource.getContentLength();
				// The creation date stands in when the server sends no last-modified date.
				Date modified = (resource.getModified() != null) ? resource.getModified() : resource.getCreation();
				// Type 2 is a folder, 1 a file; folders and files without a content length get
				// size 0.
				FtpFile file = FtpFile.create(directory ? (short) 2 : (short) 1, null, resource.getName(),
						(directory || length == null) ? 0L : length.longValue(), modified);
				List<Activelock> locks = locksOf(response);
				if (!locks.isEmpty())
				{
					// Only the first active lock's owner is shown, as unlock matches it against.
					file.setOwner(ownerOf(locks.get(0)));
				}
				files.add(file);
			}
			logMessage(files.size() + " entries", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
		return files.toArray(new FtpFile[files.size()]);
	}

	@Override
	public String[] listNames(String dirPath, boolean listHidden) throws IOException, ServiceException
	{
		FtpFile[] files;
		try
		{
			files = listFiles(dirPath);
		}
		catch (ParseException e)
		{
			// A ParseException from the listing is rethrown as a ServiceException with the same
			// message.
			throw new ServiceException(e.getMessage(), e);
		}
		List<String> names = new ArrayList<String>();
		for (FtpFile file : files)
		{
			// Hidden means a name starting with '.'.
			if (listHidden || !file.getName().startsWith("."))
			{
				names.add(file.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Makes a folder (MKCOL); a folder has no permissions on WebDAV.
	 */
	@Override
	public void mkdir(String path, CreateOptions options) throws IOException, ServiceException
	{
		checkState(true);
		// The trailing "/" makes the MKCOL target a folder; options are not used.
		String folder = folderPath(resolve(path));
		try
		{
			logMessage("MKCOL " + folder, true);
			this.dav.createDirectory(url(folder));
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Deletes a folder, which must be empty (DELETE takes a folder with all
	 * it holds).
	 */
	@Override
	public void rmdir(String path) throws IOException, ServiceException
	{
		checkState(true);
		String folder = folderPath(resolve(path));
		try
		{
			logMessage("DELETE " + folder, true);
			// Any response but the folder itself means it has children, and the DELETE below would
			// remove them with it, so it is refused first.
			Multistatus status = this.dav.propfind(url(folder), "1", listingProperties());
			for (Response response : status.getResponse())
			{
				if (!filePath(new DavResource(response).getPath()).equals(filePath(folder)))
				{
					throw new ServiceException("The folder " + folder + " is not empty.");
				}
			}
			// The If header is added only when this session holds a lock on the folder.
			this.dav.delete(url(folder), ifHeader(folder));
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Files

	@Override
	public void setProgressListener(TransferListener progress, long resolution)
	{
		// resolution is not used; progress is whatever TransferState reports.
		this.transfer.listener = progress;
	}

	@Override
	public void setProgressListener(TransferListener progress)
	{
		this.transfer.listener = progress;
	}

	@Override
	public void cancelTransfer()
	{
		this.transfer.cancel();
	}

	@Override
	public long getSize(String path) throws IOException, ServiceException
	{
		checkState(true);
		String file = resolve(path);
		try
		{
			logMessage("PROPFIND " + file, true);
			Long length = this.dav.stat(url(file)).getContentLength();
			logMessage("Succeeded", false);
			// A missing content length, as for folders, gives -1.
			return (length == null) ? -1L : length.longValue();
		}
		catch (Exception e)
		{
			handleError(e);
			return -1L;
		}
	}

	/**
	 * Uploads a file (PUT). WebDAV cannot append, so a resumed upload sends
	 * the whole file again.
	 */
	@Override
	public UploadResult2 put(FileEntry file, String remote, boolean append, ContentSpec spec)
			throws IOException, ServiceException
	{
		checkState(true);
		if (ArgValues.isBlank(remote))
		{
			// A blank remote path is refused before any request is sent.
			throw new ServiceException("Remote file path should not be empty");
		}
		String path = resolve(remote);
		logMessage("PUT " + path, true);
		if (append)
		{
			// Only a warning: the PUT below replaces the whole file.
			logWarning("WebDAV cannot append to a file: sending the whole of " + file.getName());
		}
		InputStream in = null;
		try
		{
			// Reset before the stream is wrapped, so progress counts from zero for this file.
			this.transfer.reset();
			in = new ProgressInputStream(file.openInputStream(), this.transfer);
			long size = file.getSize();
			// A negative size is passed as -1, the unknown length, which HttpClient sends chunked.
			HttpEntity entity = new InputStreamEntity(in, (size >= 0) ? size : -1L,
					ContentType.APPLICATION_OCTET_STREAM);
			// Copied into a HashMap because ifHeader returns an immutable map.
			Map<String, String> headers = new HashMap<String, String>(ifHeader(path));
			if (getConnectionInfo().sendExpectContinue)
			{
				// Added per request, since the default request config turns 100-continue off.
				headers.put("Expect", "100-continue");
			}
			this.dav.put(url(path), entity, toHeaders(headers));
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
		finally
		{
			// The resume flag holds for one transfer only and is cleared whether or not it
			// succeeded.
			this.resume = false;
			IoUtils.closeQuietly(in);
		}
		return null;
	}

	/**
	 * Downloads a file (GET), of the range asked for, continuing the local
	 * file when resumed.
	 */
	@Override
	public DownloadPackage get(String local, String remote, DownloadOptions options)
			throws IOException, ServiceException
	{
		checkState(true);
		File localFile = new File(local);
		if (localFile.isDirectory())
		{
			throw new IOException("Local file cannot be a directory");
		}
		String path = resolve(remote);
		logMessage("GET " + path, true);
		HttpGet request = null;
		boolean complete = false;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			long offset = TransferUtils.getResumeOffset(localFile, this.resume, options);
			Long end = (options == null) ? null : options.getRangeEnd();
			request = new HttpGet(url(path));
			// The end is inclusive: offset 1000, end 1999 sends "bytes=1000-1999"; offset 1000
			// with no end sends "bytes=1000-"; offset 0 with end 499 sends "bytes=0-499".
			if (offset > 0 || end != null)
			{
				request.addHeader("Range", "bytes=" + offset + "-" + ((end == null) ? "" : end.toString()));
			}
			HttpResponse response = this.dav.send(request);
			int code = response.getStatusLine().getStatusCode();
			// The body of an error answer is read off, then the status is thrown as a
			// SardineException so handleError names it.
			if (code < 200 || code >= 300)
			{
				EntityUtils.consumeQuietly(response.getEntity());
				throw new SardineException("Unexpected response", code, response.getStatusLine().getReasonPhrase());
			}
			in = response.getEntity().getContent();
			// A 200 to a ranged request carries the whole file, so the first offset bytes are
			// skipped to line up with the local file.
			if (code != 206 && offset > 0)
			{
				// the server sent the whole file
				long skipped = 0;
				while (skipped < offset)
				{
					long n = in.skip(offset - skipped);
					// A skip of zero or less is taken as the end of the remote file.
					if (n <= 0)
					{
						throw new IOException("The file on the server is shorter than the part fetched.");
					}
					skipped += n;
				}
			}
			// The local file is opened only after the status is checked and the stream is lined
			// up.
			out = TransferUtils.openOutputStream(localFile, this.resume);
			this.transfer.setRange((options == null) ? null : options.range, offset);
			TransferUtils.copyStream(in, out, this.transfer);
			complete = true;
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
		finally
		{
			this.resume = false;
			// An unfinished request is aborted so its connection is dropped rather than reused
			// with unread data.
			if (request != null && !complete)
			{
				request.abort();
			}
			IoUtils.closeQuietly(in);
			IoUtils.closeQuietly(out);
		}
		return null;
	}

	@Override
	public void delete(String path) throws IOException, ServiceException
	{
		checkState(true);
		String file = resolve(path);
		try
		{
			logMessage("DELETE " + file, true);
			this.dav.delete(url(file), ifHeader(file));
			// The session token is forgotten only after the DELETE succeeded.
			this.lockTokens.remove(file);
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Renames or moves a file or folder (MOVE); an existing target is kept.
	 */
	@Override
	public void rename(String fromPath, String toPath) throws IOException, ServiceException
	{
		checkState(true);
		String from = filePath(resolve(fromPath));
		String to = filePath(resolve(toPath));
		try
		{
			logMessage("MOVE " + from + " to " + to, true);
			// Overwrite is off, so an existing target makes the server refuse the MOVE; the If
			// header is that of the source's lock.
			this.dav.move(url(from), url(to), false, ifHeader(from));
			this.lockTokens.remove(from);
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Copies or moves a file on the server (COPY, MOVE) when the target is a
	 * WebDAV client of the same server.
	 */
	@Override
	public void copy(String sourcePath, CopyTarget target, String targetPath, boolean move, long size,
			Permission permission) throws IOException, ServiceException
	{
		checkState(true);
		// Only a connected WebDAV client with the same root URL (scheme, host and port) can take
		// the copy on the server.
		if (!(target instanceof S3ObjectService) || !target.isConnected()
				|| !url("/").equals(((S3ObjectService) target).url("/")))
		{
			throw new ServiceException("Operation not supported.");
		}
		String from = filePath(resolve(sourcePath));
		String to = filePath(((S3ObjectService) target).resolve(targetPath));
		try
		{
			logMessage((move ? "MOVE " : "COPY ") + from + " to " + to, true);
			if (move)
			{
				// Unlike rename, this MOVE and the COPY below overwrite an existing target.
				this.dav.move(url(from), url(to), true, ifHeader(from));
			}
			else
			{
				// The COPY carries no If header.
				this.dav.copy(url(from), url(to), true, Collections.<String, String> emptyMap());
			}
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * WebDAV runs no commands.
	 */
	@Override
	public String exec(String command) throws ServiceException, IOException
	{
		throw new ServiceException("WebDAV servers do not run commands.");
	}

	/**
	 * The server keeps the modification time (a protected property).
	 */
	@Override
	public void setModificationTime(String path, Date time) throws IOException, ServiceException
	{
		throw new ServiceException("WebDAV cannot set the modification time of a file.");
	}

	@Override
	public void chmod(String path, Permission permission) throws IOException, ServiceException
	{
		throw new ServiceException("Operation not supported.");
	}

	/**
	 * WebDAV files have no permissions: null.
	 */
	@Override
	public Permission getFileAttributes(String path) throws IOException, ServiceException
	{
		return null;
	}

	// ----------------------------------------------------------------------------------------------
	// Locks

	/**
	 * Locks a file for writing (LOCK).
	 *
	 * @param timeout "-t" and the seconds the lock lasts ("-tinfinite" for no end)
	 * @param scope "-sexclusive" or "-sshared"
	 * @param owner "-o" and the owner written into the lock, or null
	 * @return the lock token
	 */
	public String lock(String path, String timeout, String scope, String owner) throws IOException, ServiceException
	{
		checkState(true);
		String file = resolve(path);
		// Options are taken with or without their flag: "-t120" and "120" both give "120"; "-t"
		// alone gives null.
		String seconds = optionValue(timeout, "-t");
		String scopeName = optionValue(scope, "-s");
		String ownerName = optionValue(owner, "-o");
		int duration = -1;
		// A missing or "infinite" timeout (any case) leaves -1, sent as an infinite lock.
		if (seconds != null && !seconds.equalsIgnoreCase("infinite"))
		{
			try
			{
				// "0" or a negative number also asks for an infinite lock, as DavClient.lock sends
				// a timeout only above zero.
				duration = Integer.parseInt(seconds.trim());
			}
			catch (NumberFormatException e)
			{
				throw new ServiceException("Invalid lock timeout: " + seconds);
			}
		}
		// Anything but "shared" (any case, spaces trimmed), null included, asks for an exclusive
		// lock.
		boolean exclusive = scopeName == null || !scopeName.trim().equalsIgnoreCase("shared");
		String token = null;
		try
		{
			logMessage("LOCK " + file + " (" + (exclusive ? "exclusive" : "shared")
					+ ((ownerName == null) ? "" : ", owner " + ownerName)
					+ ", timeout " + ((duration > 0) ? duration + " s" : "infinite") + ")", true);
			token = this.dav.lock(url(file), exclusive, ownerName, duration);
			// Kept by resolved path so ifHeader and unlock can send it later in this session.
			this.lockTokens.put(file, token);
			logMessage("Locked: " + token, false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
		return token;
	}

	/**
	 * Unlocks a file (UNLOCK): the locks of <code>owner</code> (a lock owner
	 * or token), or all its locks when owner is empty; else the lock taken in
	 * this session.
	 */
	public void unlock(String path, String owner) throws IOException, ServiceException
	{
		checkState(true);
		String file = resolve(path);
		try
		{
			logMessage("UNLOCK " + file, true);
			List<String> tokens = new ArrayList<String>();
			for (Activelock lock : activeLocks(file))
			{
				String token = tokenOf(lock);
				// A blank owner takes every lock with a token; otherwise a lock matches when owner
				// equals its token exactly, or equals its owner text once trimmed.
				if (token != null && (ArgValues.isBlank(owner) || owner.equals(token)
						|| owner.trim().equals(ownerOf(lock))))
				{
					tokens.add(token);
				}
			}
			// When the server lists no matching lock, the token taken in this session is tried.
			if (tokens.isEmpty() && this.lockTokens.containsKey(file))
			{
				tokens.add(this.lockTokens.get(file));
			}
			if (tokens.isEmpty())
			{
				throw new ServiceException("No lock" + (ArgValues.isBlank(owner) ? "" : " of " + owner) + " on " + file);
			}
			// A failed UNLOCK stops here, leaving the later tokens and the session token in place.
			for (String token : tokens)
			{
				this.dav.unlock(url(file), token);
				logMessage("Unlocked: " + token, false);
			}
			// The session token is dropped only once every UNLOCK succeeded.
			this.lockTokens.remove(file);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Shows the active locks of a file (the "Show Locks" action): writes the
	 * scope, owner, timeout and token of each to the session log.
	 */
	public void removeLock(String path) throws IOException, ServiceException
	{
		checkState(true);
		String file = resolve(path);
		try
		{
			logMessage("PROPFIND " + file + " (lockdiscovery)", true);
			List<Activelock> locks = activeLocks(file);
			if (locks.isEmpty())
			{
				logMessage("No locks on " + file, false);
			}
			for (Activelock lock : locks)
			{
				String scope = "";
				if (lock.getLockscope() != null)
				{
					// Shared when a shared element is present, else exclusive; "" when the lock
					// names no scope.
					scope = (lock.getLockscope().getShared() != null) ? "shared" : "exclusive";
				}
				logMessage("Lock on " + file + ": scope " + scope + ", owner " + ownerOf(lock) + ", timeout "
						+ lock.getTimeout() + ", token " + tokenOf(lock), false);
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private List<Activelock> activeLocks(String path) throws IOException
	{
		Prop prop = new Prop();
		prop.setLockdiscovery(new Lockdiscovery());
		Propfind body = new Propfind();
		body.setProp(prop);
		// Depth 0: the locks of this file or folder only, not of what a folder holds.
		Multistatus status = this.dav.propfind(url(path), "0", body);
		List<Activelock> locks = new ArrayList<Activelock>();
		for (Response response : status.getResponse())
		{
			locks.addAll(locksOf(response));
		}
		return locks;
	}

	/**
	 * The active locks in a PROPFIND response.
	 */
	private static List<Activelock> locksOf(Response response)
	{
		List<Activelock> locks = new ArrayList<Activelock>();
		for (Propstat propstat : response.getPropstat())
		{
			Prop prop = propstat.getProp();
			if (prop != null && prop.getLockdiscovery() != null
					&& (propstat.getStatus() == null || propstat.getStatus().contains(" 200")))
			{
				locks.addAll(prop.getLockdiscovery().getActivelock());
			}
		}
		return locks;
	}

	/**
	 * The owner of a lock as text ("" if it has none).
	 */
	private static String ownerOf(Activelock lock)
	{
		Owner owner = lock.getOwner();
		if (owner == null)
		{
			return "";
		}
		StringBuilder text = new StringBuilder();
		// Owner content mixes text and XML elements; the text of all of them is joined.
		for (Object content : owner.getContent())
		{
			if (content instanceof Element)
			{
				text.append(((Element) content).getTextContent());
			}
			else if (content != null)
			{
				text.append(content.toString());
			}
		}
		// With no text, the owner's href stands in.
		if (text.toString().trim().length() == 0 && owner.getHref() != null)
		{
			return owner.getHref().trim();
		}
		return text.toString().trim();
	}

	private static String tokenOf(Activelock lock)
	{
		// A lock without a token gives null, so unlock skips it; only the first href is used.
		if (lock.getLocktoken() == null || lock.getLocktoken().getHref().isEmpty())
		{
			return null;
		}
		return lock.getLocktoken().getHref().get(0).trim();
	}

	/**
	 * The value of an option of the lock callers ("-t120" → "120"), or null.
	 */
	private static String optionValue(String option, String flag)
	{
		if (option == null)
		{
			return null;
		}
		// The flag is stripped only as a prefix: "-sshared" gives "shared"; an empty result gives
		// null.
		String value = option.startsWith(flag) ? option.substring(flag.length()) : option;
		return (value.length() == 0) ? null : value;
	}

	/**
	 * The If header that lets a request change a file locked in this session.
	 */
	private Map<String, String> ifHeader(String path)
	{
		// Looked up by the path without its trailing "/"; a token T is sent as the untagged list
		// "(<T>)".
		String token = this.lockTokens.get(filePath(path));
		if (token == null)
		{
			return Collections.<String, String> emptyMap();
		}
		return Collections.singletonMap("If", "(<" + token + ">)");
	}

	private static List<org.apache.http.Header> toHeaders(Map<String, String> headers)
	{
		List<org.apache.http.Header> list = new ArrayList<org.apache.http.Header>();
		for (Map.Entry<String, String> header : headers.entrySet())
		{
			list.add(new BasicHeader(header.getKey(), header.getValue()));
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------
	// Paths

	/**
	 * An absolute clean path: relative paths are in the working folder.
	 */
	private String resolve(String path)
	{
		// A blank path means the working folder.
		if (ArgValues.isBlank(path))
		{
			return this.currentPath;
		}
		// Backslashes become '/', so "docs\a.txt" in "/home/" resolves to "/home/docs/a.txt".
		String p = path.replace('\\', '/');
		// The working folder always ends in "/": with "/docs/", "a.txt" becomes "/docs/a.txt".
		return normalizePath(p.startsWith("/") ? p : this.currentPath + p);
	}

	/**
	 * A path without its trailing "/" (except the root).
	 */
	private static String filePath(String path)
	{
		String p = normalizePath(path);
		// "/docs/" gives "/docs"; "/" stays "/".
		return (p.length() > 1 && p.endsWith("/")) ? p.substring(0, p.length() - 1) : p;
	}

	/**
	 * A path with a trailing "/", as folders are named.
	 */
	private static String folderPath(String path)
	{
		String p = normalizePath(path);
		// "/docs" gives "/docs/".
		return p.endsWith("/") ? p : p + "/";
	}

	/**
	 * The URL of a path on the server (its characters escaped).
	 */
	private String url(String path) throws IOException
	{
		try
		{
			// The multi-argument URI constructor quotes characters a path may not hold and
			// toASCIIString encodes non-ASCII ones: "/my docs/" becomes "/my%20docs/".
			return new URI(this.scheme, null, this.host, this.port, path, null, null).toASCIIString();
		}
		catch (URISyntaxException e)
		{
			// A path no URI can hold fails as an IOException, which handleError reports.
			throw new IOException("Invalid path " + path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The properties a listing reads.
	 */
	private static Propfind listingProperties()
	{
		// A new body per call; lockdiscovery is included so listings show lock owners.
		Prop prop = new Prop();
		prop.setResourcetype(new Resourcetype());
		prop.setGetcontentlength(new Getcontentlength());
		prop.setGetlastmodified(new Getlastmodified());
		prop.setGetcontenttype(new Getcontenttype());
		prop.setLockdiscovery(new Lockdiscovery());
		Propfind body = new Propfind();
		body.setProp(prop);
		return body;
	}

	// ----------------------------------------------------------------------------------------------

	/**
	 * sardine with the requests it lacks: LOCK with scope, owner and timeout,
	 * PROPFIND of chosen properties returning the whole answer, and a GET
	 * whose status is seen.
	 */
	private static final class DavClient extends SardineImpl
	{
		DavClient(HttpClientBuilder builder)
		{
			super(builder);
			// sardine runs each request in a context of its own under this one: a
			// shared cache keeps the login answered once for the next requests
			this.context.setAuthCache(new BasicAuthCache());
		}

		/**
		 * Takes a write lock; a timeout of 0 or less asks for no end.
		 *
		 * @return the lock token
		 */
		String lock(String url, boolean exclusive, String owner, int timeout) throws IOException
		{
			Lockscope scope = new Lockscope();
			if (exclusive)
			{
				scope.setExclusive(new Exclusive());
			}
			else
			{
				scope.setShared(new Shared());
			}
			Locktype type = new Locktype();
			type.setWrite(new Write());
			Lockinfo body = new Lockinfo();
			body.setLockscope(scope);
			body.setLocktype(type);
			if (owner != null)
			{
				Owner lockOwner = new Owner();
				lockOwner.getContent().add(owner);
				body.setOwner(lockOwner);
			}
			HttpLock request = new HttpLock(url);
			// The timeout is in seconds; zero or less asks for an infinite lock.
			if (timeout > 0)
			{
				request.setTimeout(timeout);
			}
			else
			{
				request.setInfinite();
			}
			request.setEntity(new StringEntity(SardineUtil.toXml(body), XML));
			// LockResponseHandler gives the token of the new lock.
			return execute(request, new LockResponseHandler());
		}

		Multistatus propfind(String url, String depth, Propfind body) throws IOException
		{
			HttpPropFind request = new HttpPropFind(url);
			// Depth is "0" for the resource alone or "1" for a folder and its children.
			request.setDepth(depth);
			request.setEntity(new StringEntity(SardineUtil.toXml(body), XML));
			return execute(request, new MultiStatusResponseHandler());
		}

		/**
		 * The properties of one file or folder.
		 */
		DavResource stat(String url) throws IOException
		{
			List<Response> responses = propfind(url, "0", listingProperties()).getResponse();
			// An empty answer is reported as 404 Not Found.
			if (responses.isEmpty())
			{
				throw new SardineException("No properties for " + url, 404, "Not Found");
			}
			try
			{
				// Asked with depth 0, the first response is the resource itself.
				return new DavResource(responses.get(0));
			}
			catch (URISyntaxException e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}

		HttpResponse send(HttpGet request) throws IOException
		{
			// The response is returned whatever its status; the caller reads the body or aborts
			// the request.
			return execute(request);
		}

		@Override
		public void shutdown()
		{
			// An IOException on closing is only logged, so disconnect and the cleanup in connect
			// do not fail on it.
			try
			{
				super.shutdown();
			}
			catch (IOException e)
			{
				log.debug("Closing the HTTP client: " + e.getMessage());
			}
		}
	}
}
