package unnamed;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;

public class S3Session extends AbstractFileSystem
		implements FileSystemAccess, CopyTarget, Resource
{
	private static Log	log	= LogFactory.getLog(S3Session.class);

	public static final String[]	PLACEHOLDER_OPTIONS				=
	{
		Translations.getMessage("Yes"),
		Translations.getMessage("Yes to All"),
		Translations.getMessage("No"),
		Translations.getMessage("No to All")
	};
	public static final int			PLACEHOLDER_OPTOIN_YES			= 0;
	public static final int			PLACEHOLDER_OPTION_YES_TO_ALL	= 1;
	public static final int			PLACEHOLDER_OPTION_NO			= 2;
	public static final int			PLACEHOLDER_OPTION_NO_TO_ALL	= 3;
	public static final long		MAX_MULTIPART_UPLOAD_PART_NUM	= 10000;

	// Available static Storage Classes
	public static final String STORAGE_CLASS_REDUCED_REDUNDANCY = "REDUCED_REDUNDANCY";
	public static final String STORAGE_CLASS_STANDARD           = "STANDARD";
	public static final String STORAGE_CLASS_GLACIER            = "GLACIER";
	public static final String STORAGE_INFREQUENT_ACCESS        = "STANDARD_INFREQUENT_ACCESS";
	public static final String STORAGE_ONE_ZONE_IN_FREQUENT_ACCESS = "ONE_ZONE_IN_FREQUENT_ACCESS";
	public static final String STORAGE_INTELLIGENT_TIERING         = "INTELLIGENT_TIERING";
	public static final String STORAGE_DEEP_ARCHIVE                = "DEEP_ARCHIVE";



	private TransferState transfer = new TransferState(); 

	// ----------------------------------------------------------------------------------------------
	// Variables

	/** Active connection to the server. */
	public RestS3Service service = null;

	/**
	 * Buckets known from the last bucket listing.
	 */
	private List<PlainBookmarkEntry> knownBuckets = new ArrayList<PlainBookmarkEntry>();

	/** Active connection for the AWS cloudfront API. */
	private IdentityService	identityService;

	// ----------------------------------------------------------------------------------------------
	// Transfer listener

	@Override
	public final void setProgressListener(TransferListener l, long offset)
	{
		transfer.listener = l;
	}

	@Override
	public final void setProgressListener(TransferListener l)
	{
		transfer.listener = l;
	}

	// ----------------------------------------------------------------------------------------------
	// Implementation of FileSystemAccess

	/** Connect to the server and login with given login name and password. */
	@Override
	public final void connect() throws IOException, ServiceException
	{
		checkState(false);

		AwsCredentials cred = null;

		String login = site.getLoginName();
		String password = site.getSecretKey();
		if (site.useAccelerate)
		{
			cred = new DevPayCredentials(login, password, site.kmsKeyId, site.bucketName);
			logMessage("USE DevPay token", false);
		}
		else
		{
			cred = new AwsCredentials(login, password);
		}

		try
		{
			// get jets3t configurations
			Jets3tProperties jets3tProperties =
					Jets3tProperties.getInstance(Hostnames.JETS3T_PROPERTIES_FILENAME);

			// create a connection to the Storage service
			service = new RestS3Service(cred, null, null, jets3tProperties, site);
			service.setListener(stepListener);
			service.setHttpClient(
					HttpClientFactory.create(service.getHttpClient(), stepListener));

			// set the default path
			setWorkingDirectory("/");
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public final long getSize(String path) throws IOException, ServiceException
	{
		path = normalizePath(path);

		try
		{
			logMessage("GET SIZE for " + path, true);

			String objectKey = getObjectKey(path);
			if (objectKey == null) throw new ServiceException("This is not a file");
			String bucketName = getBucketName(path);
			if (bucketName == null) throw new ServiceException("Bucket not found");

			S3Object details = service.getObject(bucketName, objectKey);
			logMessage("Succeeded", false);
			return details.getContentLength();
		}
		catch (StorageException e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		return -1;
	}

	@Override
	public final void cancelTransfer()
	{
		log.debug("cancel Transfer performed");
		transfer.cancel();
	}

	@Override
	public final UploadResult2 put(FileEntry source, String path, boolean appendTimestamp,
			ContentSpec info) throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			// get storage object information
			path = normalizePath(path);
			logMessage(
					"PUT  to " + path + (site.isGzipCompressed() ? ", GZip Compressed" : ""),
					true);

			String bucketPath = normalizePath(path);
			PlainBookmarkEntry entry = findBucket(bucketPath);
			if (entry == null)
			{
				throw new ServiceException("Bucket is not found: " + getBucketName(path));
			}
			String objectKey = getObjectKey(bucketPath);
			if (objectKey == null)
			{
				throw new ServiceException("Key is not found");
			}
			if (this.transfer != null)
			{
				this.transfer.reset();
			}

			// prepare to convert permission
			AccessControl permission = toAcl(info == null ? null : info.acl);
			service.transferState = this.transfer;

			Map<String, String> pathStyleCustomProp = null;
			if (site.isUsePathStyle())
			{
				pathStyleCustomProp = site.customProperties;
			}

			ObjectRequest req = (ObjectRequest)DownloadHandlerFactory.create(objectKey, source,
					info.file, info.md5Hash, site, false, pathStyleCustomProp, permission,
					this.transfer);
			req.setStorageClass(site.storageClass);
			applyRequestHeaders(site, req);

			service.upload(entry, req);

			logMessage("Succeeded", false);
			return null;
		}
		catch (Exception e)
		{
			handleError(e);
		}
		finally
		{
			resume = false;
		}

		// NOT EXPECTED TO BE CALLED
		return null;
	}

	@Override
	public final DownloadHandler get(String targetPath, String path, DownloadOptions options)
			throws IOException, ServiceException
	{
		checkState(true);

		OutputStream target = null;
		InputStream source = null;

		// supports timestamp preservation
		Date lastModified = null;
		File targetFile = null;
		DownloadHandler fileInfo = null;

		try
		{
			String targetFileName = targetPath;
			// get storage object information
			path = normalizePath(path);

			PlainBookmarkEntry entry = findBucket(path);
			if (entry == null)
			{
				throw new ServiceException("Bucket is not found");
			}
			String objectKey = getObjectKey(path);
			if (objectKey == null || objectKey.endsWith("/"))
			{
				throw new ServiceException("Key is not found");
			}

			StorageMetadata details = getDetails(path);

			targetFile = new File(targetFileName);
			long offset = TransferUtils.getResumeOffset(targetFile, resume, options);
			fileInfo = DownloadHandlerFactory.create(details, targetFile, site);
			if (fileInfo == null) throw new ServiceException("Cannot get the download handler");

			// get target stream
			target = TransferUtils.openOutputStream(targetFile, resume);

			logMessage("GET " + path, true);

			ObjectRequest object = service.download(entry, objectKey, null, null, null, null,
					Long.valueOf(offset), options.getRangeEnd());
			source = object.getInputStream();

			if (this.transfer != null)
			{
				this.transfer.setRange(options.range, offset);
			}
			TransferUtils.copyStream(source, target, transfer);

			if (site.preserveTimestamps)
			{
				try
				{
					lastModified = TransferUtils.parseLastModified(objectKey,
							Collections.unmodifiableMap(object.metadata));
				}
				catch (IllegalArgumentException e)
				{
					logWarning(e.getMessage());
				}
			}

			logMessage("Succeeded", false);
		}
		catch (StorageException e)
		{
			handleError(e);
		}
		catch (Exception e)
		{
			handleError(e);
		}
		finally
		{
			if (target != null)
			{
				try
				{
					target.close();
				}
				catch (Exception e)
				{
				}
			}
			if (source != null)
			{
				try
				{
					source.close();
				}
				catch (Exception e)
				{
				}
			}

			// apply last modified
			if (targetFile != null && lastModified != null)
			{
				try
				{
					targetFile.setLastModified(lastModified.getTime());
				}
				catch (Exception e)
				{
					log.error(e);
				}
			}

			resume = false;
		}

		return fileInfo;
	}

	@Override
	public final FtpFile[] listFiles(String path) throws IOException, ServiceException, ParseException
	{
		checkState(true);

		List<FtpFile> fileList = null;
		List<FtpFile> folderList = null;

		try
		{
			path = normalizePath(path);
			logMessage("LIST " + path, true);

			// if the path is root. We only return the available bucket list
			NamedResource owner = findBucket(path);

			if (owner != null)
			{
				String objectKey = getObjectKey(path);
				if (objectKey == null)
					objectKey = "";
				else if (!objectKey.endsWith("/")) objectKey += "/";

				// loop reading chunks
				String priorLastKey = null;
				ListingPage page = null;
				fileList = new ArrayList<FtpFile>();
				folderList = new ArrayList<FtpFile>();
				do
				{
					// obtain objects with the prefix available under the path
					page = service.list(owner.name, objectKey, "/", 1000L, priorLastKey);

					// add all objects found to the result
					S3Object[] children = page.getObjects();
					for (int i = 0; i < children.length; i++)
					{
						// skip the current directory
						S3Object current = children[i];
						String currentKey = current.getKey();
						if (currentKey.equals(objectKey)) continue;
						String openPath = "/" + owner.name + "/" + currentKey;

						Date lastModified = current.getLastModifiedDate();
						FtpFile info = FtpFile.create((short) 1, null, openPath,
								current.getContentLength(), lastModified);
						if (current.owner != null)
						{
							info.setOwner(current.owner.id);
						}
						info.setPermissions(current.getAcl());
						info.setGroup(current.getEtag());

						fileList.add(info);
					}

					// add all common prefixes as folders
					String[] prefixes = page.getCommonPrefixes();
					for (int i = 0; i < prefixes.length; i++)
					{
						if (prefixes[i].equals("/"))
						{
							log.warn("Skipping prefix " + prefixes[i]);
						}
						else
						{
							String folderName = prefixes[i];
							if (folderName.endsWith("/"))
							{
								folderName = folderName.substring(0, folderName.length() - 1);
							}

							folderList.add(FtpFile.create((short) 2, null,
									"/" + owner.name + "/" + folderName, 0, null));
						}
					}

					priorLastKey = page.getNextMarker();
				}
				while (priorLastKey != null && !transfer.isCancelled());
			}
			else
			{
				// if the path is root, then we list all bucket as a FtpFile
				PlainBookmarkEntry[] buckets = service.listAllBuckets();

				// refresh the known bucket
				synchronized (this)
				{
					this.knownBuckets.clear();
					for (int i = 0; i < buckets.length; i++)
					{
						this.knownBuckets.add(buckets[i]);
					}
				}

				// list the available bucket and return it
				fileList = new ArrayList<FtpFile>(buckets.length);
				for (int i = 0; i < buckets.length; i++)
				{
					FtpFile info = FtpFile.create((short) 2, null, buckets[i].name, 0,
							buckets[i].getCreationDate());
					if (buckets[i].owner != null)
					{
						info.setOwner(buckets[i].owner.id);
					}

					fileList.add(info);
				}

				// then list additional buckets (from the site settings)
				Enumeration<?> keys = site.getSettings().keys();
				while (keys.hasMoreElements())
				{
					String key = (String) keys.nextElement();
					PlainBookmarkEntry entries = (PlainBookmarkEntry)(site.getSettings().get(key));
					FtpFile info = FtpFile.create((short) 2, null, entries.name, 0,
							entries.getCreationDate());
					if (entries.owner != null)
					{
						info.setOwner(entries.owner.id);
					}

					fileList.add(info);
				}
			}
		}
		catch (StorageException e)
		{
			handleError(e);
		}

		if (folderList != null) fileList.addAll(0, folderList);
		FtpFile[] list = new FtpFile[fileList.size()];
		fileList.toArray(list);

		logMessage("Succeeded", false);
		return list;
	}

	@Override
	public final String[] listNames(String path, boolean dirOnly)
			throws IOException, ServiceException
	{
		String[] result = null;
		checkState(true);

		try
		{
			path = normalizePath(path);
			logMessage("LIST " + path, true);

			// if the path is root. We only return the available bucket list
			NamedResource owner = findBucket(path);

			if (owner == null)
			{
				PlainBookmarkEntry[] buckets = service.listAllBuckets();
				result = new String[buckets.length];
				for (int i = 0; i < result.length; i++)
					result[i] = buckets[i].name;

				logMessage("Succeeded", false);
				return result;
			}

			String objectKey = getObjectKey(path);
			ObjectRequest[] children = service.listObjects(owner.name, objectKey,
					site.getDelimiter());
			result = new String[children.length];
			for (int i = 0; i < result.length; i++)
				result[i] = children[i].getKey();

			logMessage("Succeeded", false);
			return result;
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		throw new ServiceException("Should not reach here");
	}

	@Override
	public final StorageMetadata getDetails(String path) throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			path = normalizePath(path);
			logMessage("GET Object details: " + path, true);

			// get the bucket
			PlainBookmarkEntry bucket = findBucket(path);
			Preconditions.checkArgument(bucket != null, "Bucket is not found");

			// get the object key
			String objectKey = getObjectKey(path);
			Preconditions.checkArgument(objectKey != null, "Key is not found");

			// retrieve the object information
			S3Object details = service.getObject(bucket.name, objectKey);

			// prepare metadata instance
			logMessage("Succeeded", false);
			StorageType storageType =
					(details.isFolder() ? StorageType.FOLDER : StorageType.BLOB);
			LocationImpl storageLocation =
					new LocationImpl(LocationScope.REGION, (bucket.region == null ? "" : bucket.region),
							(bucket.region == null ? "" : bucket.region), null,
							new ArrayList<String>(), Collections.unmodifiableMap(bucket.metadata));
			return new StorageMetadataImpl(storageType, path, objectKey, storageLocation,
					null /* public uri */, details.getEtag(), null, details.getLastModifiedDate(),
					TransferUtils.convertObjectMapToStringMap(Collections.unmodifiableMap(details.metadata)),
					details.getContentLength());
		}
		catch (Exception e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		return null;
	}

	@Override
	public final void updateMetadata(String path, StorageMetadata metadata)
			throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			path = normalizePath(path);
			logMessage("UPDATE Metadata: " + path, true);

			// get the bucket
			String bucketName = getBucketName(path);
			Preconditions.checkArgument(bucketName != null, "Bucket is not found");

			// get the object key
			String objectKey = getObjectKey(path);
			Preconditions.checkArgument(objectKey != null, "Object key is not available");
			Preconditions.checkArgument(objectKey.equals(metadata.getName()),
					"Object key does not match the path");

			// prepare metadata update request
			S3Object details = new S3Object(metadata.getName());
			details.setMetadata(TransferUtils.convertStringMapToObjectMap(metadata.getUserMetadata()));

			// update the object metadata
			service.updateObjectMetadata(bucketName, details);

			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public final void delete(String path) throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			path = normalizePath(path);
			logMessage("DELETE " + path, true);

			// get bucket
			PlainBookmarkEntry bucket = findBucket(path);
			Preconditions.checkArgument(bucket != null, "Bucket is not found");

			// get the object key
			String objectKey = getObjectKey(path);
			Preconditions.checkArgument(objectKey != null, "Key is not found");

			// delete specified object
			service.deleteObject(bucket, objectKey);
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public final void rename(String fromPath, String toPath) throws IOException, ServiceException
	{
		checkState(true);

		fromPath = normalizePath(fromPath);
		toPath = normalizePath(toPath);
		logMessage("RENAME " + fromPath + " to " + toPath, true);

		try
		{
			// get buckets
			PlainBookmarkEntry fromBucket = findBucket(fromPath);
			PlainBookmarkEntry toBucket = findBucket(toPath);
			String fromObjectKey = getObjectKey(fromPath);
			String toObjectKey = getObjectKey(toPath);
			Preconditions.checkArgument(fromBucket != null, "Source bucket is not found");
			Preconditions.checkArgument(toBucket != null, "Target bucket is not found");
			Preconditions.checkArgument(fromObjectKey != null, "Source key is not found");
			Preconditions.checkArgument(toObjectKey != null, "Target key is not found");

			// prepare the target object
			ObjectRequest request = new ObjectRequest(toObjectKey);

			// rename the object
			service.rename(fromBucket.name, fromObjectKey, toBucket.name, request, false);
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public final void rmdir(String path) throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			path = normalizePath(path);
			logMessage("RMDIR " + path, true);

			// get buckets
			PlainBookmarkEntry bucket = findBucket(path);
			Preconditions.checkArgument(bucket != null, "Bucket is not found");

			// get the object key
			String objectKey = getObjectKey(path);
			if (objectKey == null)
			{
				// delete bucket
				service.deleteBucket(bucket);
			}
			else
			{
				try
				{
					// first try removing with trailing slash
					if (!objectKey.endsWith("/")) objectKey += "/";
					service.deleteObject(bucket, objectKey);
				}
				catch (S3StorageException srce)
				{
					// retry without trailing slash
					if (objectKey.endsWith("/"))
						objectKey = objectKey.substring(0, objectKey.length() - 1);

					logMessage("Failed, retry to delete the path without /", true);
					service.deleteObject(bucket, objectKey);
				}
			}

			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public final void mkdir(String path, CreateOptions options) throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			path = normalizePath(path);
			if (isRootPath(path))
			{
				logMessage("No need to created the root directory", false);
				return;
			}
			logMessage("MKDIR " + path, true);

			// get bucket name and object key
			String bucketPath = getBucketName(path);
			String objectKey = getObjectKey(path);

			Permission permission = null;
			if (options != null && options.permission != null)
			{
				permission = options.permission;
			}

			AccessControl acl = toAcl(permission);

			// create bucket
			if (objectKey == null)
			{
				String bucketLocation = null;
				if (options != null && options.location != null)
				{
					bucketLocation = PlainBookmarkEntry.regionFromLocation(options.location);
					if (bucketLocation == null)
					{
						bucketLocation = options.location;
					}
				}

				if (bucketLocation == null || bucketLocation.equals("us-east-1"))
				{
					// default to the US location
					bucketLocation = PlainBookmarkEntry.LOCATION_US;
				}
				service.createBucket(bucketPath, bucketLocation, acl);
			}
			else
			{
				PlainBookmarkEntry bucket = findBucket(path);
				if (bucket == null)
				{
					throw new ServiceException("Bucket does not exist");
				}

				// create folder placeholder
				if (!objectKey.endsWith("/")) objectKey += "/";
				ObjectRequest o = new ObjectRequest(objectKey);

				// set additional headers
				applyRequestHeaders(site, o);
				o.setAcl(acl);

				// put object to create folder
				service.putObject(bucketPath, o);
			}

			logMessage("Succeeded", false);
		}
		catch (StorageException e)
		{
			handleError(e);
		}
	}

	private Owner getOwner() throws ServiceException, IOException
	{
		if (site.credentials == null)
		{
			try
			{
				site.credentials = service.getOwner();
			}
			catch (StorageException e)
			{
				handleError(e);
			}
		}
		return site.credentials;
	}

	// convert normal permission to AWS S3 permission.
	private AccessControl toAcl(Permission perm) throws ServiceException, IOException
	{
		AccessControl acl = null;
		if (perm != null)
		{
			if (perm instanceof AccessControlList)
			{
				// update permission
				AccessControlList p = (AccessControlList)perm;
				acl = new AccessControl();
				if (p.getOwner() != null) acl.setOwner(p.getOwner());
				else acl.setOwner(getOwner());

				AclEntry[] entry = p.toGrantArray();
				for (int i = 0; i < entry.length; i++)
				{
					if (entry[i].grantee instanceof Grantee)
					{
						Grantee owner = (Grantee)entry[i].grantee;

						// replace a grantee with an empty id by the owner
						if ("".equals(owner.id))
						{
							entry[i] = new AclEntry(new Grantee(getOwner().displayName),
									entry[i].permission);
						}
					}
				}

				acl.addGrantee(p.toGrantArray());
			}
			else
			{
				logWarning("Permission type is not S3.");
			}
		}
		if (acl == null) acl = AccessControl.REST_CANNED_PRIVATE;

		return acl;
	}

	@Override
	public final void changeDirectory(String path) throws IOException, ServiceException
	{
		checkState(true);

		if (!path.startsWith("/")) path = currentPath + path;

		try
		{
			String newPath = path + "/";
			newPath = normalizePath(newPath);

			String key = getObjectKey(newPath);
			if (key == null)
			{
				if (isRootPath(newPath))
				{
					setWorkingDirectory(newPath);
					return;
				}

				String bucketName = getBucketName(newPath);
				if (bucketName == null) return;

				if (service.isBucketAvailable(bucketName))
				{
					setWorkingDirectory(newPath);
				}
				else if (site.timestampsEnabled)
				{
					// try to find with cache disabled
					service.forceRefresh = true;
					if (service.isBucketAvailable(bucketName))
					{
						setWorkingDirectory(path);
					}
					else
					{
						logWarning("Bucket is not found");
					}
				}
				else
				{
					logWarning("Bucket is not found");
				}
			}
			else
			{
				PlainBookmarkEntry bucket = findBucket(newPath);
				if (bucket != null)
				{
					if (folderPlaceholders)
					{
						StorageMetadata place = null;
						try
						{
							place = getDetails(newPath);
						}
						catch (Exception e)
						{
						}

						if (place == null)
						{
							logWarning("Warning: Folder placeholder does not exist. "
									+ "You can suppress this warning by creating the folder: " + newPath);
							createPlaceholder(newPath);
							changeDirectory(path);
						}
					}

					setWorkingDirectory(newPath);
				}
				else
				{
					logWarning("Bucket is not found");
				}
			}
		}
		catch (StorageException e)
		{
			handleError(e);
		}
	}

	@Override
	public final String printWorkingDirectory() throws IOException, ServiceException
	{
		logMessage("Current path: " + currentPath, false);
		return currentPath;
	}

	@Override
	public final void disconnect() throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			service.shutdown();
			service = null;
		}
		catch (StorageException e)
		{
			handleError(e);
		}
	}

	@Override
	public final void ping() throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			// get the bucket list
			PlainBookmarkEntry[] buckets = service.listAllBuckets();

			// refresh the known bucket
			synchronized (this)
			{
				this.knownBuckets.clear();
				for (int i = 0; i < buckets.length; i++)
				{
					this.knownBuckets.add(buckets[i]);
				}
			}
		}
		catch (StorageException e)
		{
			handleError(e);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Implementation of FileSystemAccess methods

	/** Close the connection to the server. */
	@Override
	public final void close() throws IOException, ServiceException
	{
		cancelTransfer();
		disconnect();
	}

	/**
	 * Executes a raw command. Only "del &lt;path&gt;" is supported.
	 */
	@Override
	public final String exec(String command) throws ServiceException, IOException
	{
		if (command != null && command.toLowerCase().startsWith("del "))
		{
			delete(command.substring(4));
		}
		else
		{
			throw new ServiceException("Operation not supported.");
		}

		return "OK";
	}

	@Override
	public final void copy(String source, CopyTarget targetImpl, String targetFile,
			boolean appendTimestamp, long mode, Permission targetPermission)
			throws IOException, ServiceException
	{
		if (targetImpl == null || !(targetImpl instanceof S3Session))
		{
			throw new ServiceException("Operation not supported.");
		}

		try
		{
			logMessage("COPY " + source + " to " + targetFile, true);

			NamedResource fromBucket = findBucket(source);
			PlainBookmarkEntry toBucket = findBucket(targetFile);
			String fromObjectKey = getObjectKey(source);
			String toObjectKey = getObjectKey(targetFile);
			Preconditions.checkArgument(fromBucket != null, "Source bucket is not found");
			Preconditions.checkArgument(toBucket != null, "Target bucket is not found");
			Preconditions.checkArgument(fromObjectKey != null, "Source key is not found");
			Preconditions.checkArgument(toObjectKey != null, "Target key is not found");

			// prepare the target object
			ObjectRequest request = new ObjectRequest(toBucket, toObjectKey);

			request.setAcl(toAcl(targetPermission));
			Site targetSite = targetImpl.getConnectionInfo();
			applyRequestHeaders(targetSite, request);

			if (targetSite != null && targetSite.isFeatureDisabled())
			{
				request.setStorageClass(S3Session.STORAGE_CLASS_REDUCED_REDUNDANCY);
			}

			// copy the object
			service.copy(fromBucket.name, fromObjectKey, toBucket.name, request, false);
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public final boolean isConnected()
	{
		return (service != null ? true : false);
	}

	/**
	 * Disconnect from the storage service.
	 * 
	 * @throws IOException in generic I/O error occurred.
	 */
	@Override
	public final void shutdown() throws IOException, ServiceException
	{
		disconnect();
	}

	@Override
	public final void chmod(String path, Permission info) throws IOException, ServiceException
	{
		do
		{
			checkState(true);
			path = normalizePath(path);
			logMessage("CHMOD " + path, true);

			try
			{
				// get bucket
				NamedResource bucket = findBucket(path);
				if (bucket == null)
				{
					logWarning("Bucket is not found");
					return;
				}

				// get the object key
				String objectKey = getObjectKey(path);

				// convert permission
				AccessControl acl = toAcl(info);

				// set permissions
				if (objectKey == null)
				{
					service.setBucketAcl(bucket.name, acl);
				}
				else
				{
					service.setObjectAcl(bucket.name, objectKey, acl);
				}
				logMessage("Succeeded", false);
				return;
			}
			catch (StorageException e)
			{
				// Check if the error is caused for the folder placeholder
				StorageMetadata metadata = null;
				try
				{
					metadata = getDetails(path);
				}
				catch (Exception e2)
				{
				}

				// error is cause not by the folder placeholder
				if (metadata != null)
				{
					handleError(e);
					return;
				}

				if (folderPlaceholders)
				{
					logWarning("Warning: Folder's placeholder does not exist. "
							+ "You can suppress this warning by creating the folder: " + path);
					createPlaceholder(path);
				}
				else
				{
					return;
				}
			}
		}
		while (true);
	}

	private PlainBookmarkEntry[] listAllBuckets(boolean refresh) throws ServiceException, IOException
	{
		if (refresh)
		{
			checkState(true);
			logMessage("LIST All Buckets", true);

			try
			{
				// get the bucket list
				PlainBookmarkEntry[] buckets = service.listAllBuckets();

				// refresh the known bucket
				synchronized (this)
				{
					this.knownBuckets.clear();
					for (int i = 0; i < buckets.length; i++)
					{
						this.knownBuckets.add(buckets[i]);
					}
				}
			}
			catch (S3StorageException e)
			{
				handleError(e);
			}

			logMessage("Succeeded", false);
		}
		else
		{
			logMessage("LIST All Buckets (cached)", true);
			logMessage("Succeeded", false);
		}

		// add additional buckets (from the site settings)
		PlainBookmarkEntry[] allbuckets = null;
		synchronized (this)
		{
			Enumeration<?> e = site.getSettings().elements();

			allbuckets = new PlainBookmarkEntry[site.getSettings().size() + knownBuckets.size()];
			knownBuckets.toArray(allbuckets);
			for (int i = 0, j = knownBuckets.size(); i < site.getSettings().size()
					&& e.hasMoreElements(); i++, j++)
			{
				allbuckets[j] = (PlainBookmarkEntry)e.nextElement();
			}
		}

		return allbuckets;
	}

	@Override
	public final String[] getBucketNames(boolean refresh) throws ServiceException, IOException
	{
		try
		{
			PlainBookmarkEntry[] buckets = listAllBuckets(refresh);
			String[] seeds = new String[buckets.length];
			for (int i = 0; i < seeds.length; i++)
				seeds[i] = buckets[i].name;
			return seeds;
		}
		catch (Exception e)
		{
			handleError(e);
		}
		return null;
	}

	public static String[] toS3Domains(String[] names)
	{
		String[] domains = null;
		if (names != null)
		{
			domains = new String[names.length];
			for (int i = 0; i < names.length; i++)
			{
				domains[i] = names[i] + ".s3.amazonaws.com";
			}
		}
		return domains;
	}

	@Override
	public final StorageMetadata getBucketDetails(String name) throws ServiceException, IOException
	{
		checkState(true);

		// get the bucket
		PlainBookmarkEntry bucket = findBucket(name);

		try
		{
			Preconditions.checkArgument(bucket != null, "Bucket " + name + " not found.");

			// if AWS Bucket location is not available
			if (!bucket.detailsLoaded)
			{
				logMessage("Get bucket details: " + bucket.name, true);
				String region = service.getBucketLocation(bucket.name);
				logMessage("Succeeded", false);
				bucket.setRegion(region);
			}

			// prepare metadata instance
			StorageType storageType = StorageType.CONTAINER;
			LocationImpl storageLocation =
					new LocationImpl(LocationScope.REGION, (bucket.region == null ? "" : bucket.region),
							(bucket.region == null ? "" : bucket.region), null,
							new ArrayList<String>(), Collections.unmodifiableMap(bucket.metadata));

			ContainerMetadata metadata =
					new ContainerMetadata(storageType, bucket.name, bucket.name, storageLocation,
							null, null, bucket.getCreationDate(), null,
							TransferUtils.convertObjectMapToStringMap(Collections.unmodifiableMap(bucket.metadata)), null);
			if (bucket.owner != null)
			{
				metadata.owner = bucket.owner.id;
			}

			return metadata;
		}
		catch (StorageException e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		return null;
	}

	private synchronized PlainBookmarkEntry findBucket(String path)
			throws ServiceException, IOException
	{
		if (isRootPath(path)) return null;

		String bucketPath = getBucketName(path);

		if (isRootPath(bucketPath)) return null;

		// if the matched bucket is found in the site settings, return it.
		if (site.getSettings().containsKey(bucketPath))
		{
			return (PlainBookmarkEntry)(site.getSettings().get(bucketPath));
		}

		// find again for default mode. this finds based on cache
		try
		{
			PlainBookmarkEntry[] buckets2 = listAllBuckets(false);
			for (int i = 0; i < buckets2.length; i++)
			{
				if (buckets2[i].name.equals(bucketPath))
				{
					return buckets2[i];
				}
			}
		}
		catch (Exception e)
		{
		}

		// find again based on fresh information.
		try
		{
			PlainBookmarkEntry[] buckets2 = listAllBuckets(true);
			for (int i = 0; i < buckets2.length; i++)
			{
				if (buckets2[i].name.equals(bucketPath))
				{
					return buckets2[i];
				}
			}
		}
		catch (Exception e)
		{
		}

		// not listed: remember a new entry for the bucket name
		log.warn("Bucket not found with name:" + bucketPath);
		PlainBookmarkEntry pseudoEntry = new PlainBookmarkEntry(bucketPath);

		knownBuckets.add(pseudoEntry);
		return pseudoEntry;
	}

	public final String getSignedUrl(String bucketName, String objectKey, Date expiration, boolean ssl)
	{
		String url = null;
		if (bucketName != null && objectKey != null)
		{
			try
			{
				url = service.createSignedUrl("GET", bucketName, objectKey, null, null,
						expiration.getTime() / 1000, ssl);
			}
			catch (RuntimeException e)
			{
				log.error(e.getMessage(), e);
			}
		}
		return url;
	}

	public final String getBucketPolicy(String bucketName) throws IOException, ServiceException
	{
		checkState(true);
		String policy = null;
		logMessage("GET bucket policy: " + bucketName, true);

		try
		{
			policy = service.getBucketPolicy(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}

		return policy;
	}

	public final void setBucketPolicy(String bucketName, String policy)
			throws IOException, ServiceException
	{
		checkState(true);
		logMessage("SET bucket policy: " + bucketName, true);

		try
		{
			service.setBucketPolicy(bucketName, policy);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}
	}

	public final void deleteBucketPolicy(String bucketName) throws IOException, ServiceException
	{
		checkState(true);
		logMessage("DELETE bucket policy: " + bucketName, true);

		try
		{
			service.deleteBucketPolicy(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}
	}

	public final void setRequesterPays(String bucketName, boolean isRequesterPays)
			throws IOException, ServiceException
	{
		checkState(true);
		logMessage("Set requester pay: " + bucketName, true);

		try
		{
			service.setRequesterPays(bucketName, isRequesterPays);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}
	}

	public final boolean isRequesterPays(String bucketName) throws IOException, ServiceException
	{
		checkState(true);
		boolean result = false;
		logMessage("CHECK requester pay: " + bucketName, true);

		try
		{
			result = service.isRequesterPays(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}

		return result;
	}

	public final void setLifecycle(String bucketName, BucketLifecycle config)
			throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			if (config.rules.size() == 0)
			{
				logMessage("Delete life cycle config: " + bucketName, true);
				service.deleteLifecycle(bucketName);
			}
			else
			{
				logMessage("Set life cycle config: " + bucketName, true);
				service.setLifecycle(bucketName, config);
			}
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}
	}

	public final BucketLifecycle getLifecycle(String bucketName) throws IOException, ServiceException
	{
		checkState(true);
		BucketLifecycle result = null;
		try
		{
			logMessage("Get life cycle config: " + bucketName, true);
			result = service.getLifecycle(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}

		return result;
	}

	public final void setWebsiteConfig(String bucketName, WebsiteConfig config)
			throws IOException, ServiceException
	{
		checkState(true);
		logMessage("Set website config: " + bucketName, true);

		try
		{
			service.setWebsiteConfig(bucketName, config);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}
	}

	public final WebsiteConfig getWebsiteConfig(String bucketName)
			throws IOException, ServiceException
	{
		checkState(true);

		WebsiteConfig config = null;
		logMessage("Get website config: " + bucketName, true);

		try
		{
			config = service.getWebsiteConfig(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}

		return config;
	}

	/**
	 * Remove a website config.
	 */
	public final void deleteWebsiteConfig(String bucketName) throws IOException, ServiceException
	{
		checkState(true);
		logMessage("Delete website config: " + bucketName, true);

		try
		{
			service.deleteWebsiteConfig(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}
	}

	/**
	 * Applies the site's custom headers, storage class and server-side encryption to the request.
	 * 
	 * @param serverSite the site whose settings are applied, may be null
	 * @param req the request to update
	 */
	private void applyRequestHeaders(Site serverSite, S3Object req)
	{
		// custom headers of the site
		if (serverSite != null && serverSite.isUsePathStyle())
		{
			for (Map.Entry<String, String> p : serverSite.customProperties.entrySet())
			{
				req.addHeader(p.getKey(), p.getValue());
			}
		}

		if (serverSite != null && serverSite.isFeatureDisabled())
		{
			req.setStorageClass(S3Session.STORAGE_CLASS_REDUCED_REDUNDANCY);
		}

		if (serverSite != null && serverSite.uploadOnly)
		{
			req.addHeader("x-amz-" + "server-side-encryption", "AES256");
		}
	}

	@Override
	public final MultipartHandle createUploadHandle(String uploadId, FileEntry source)
	{
		if (uploadId != null && source != null)
		{
			String bucketPath = source.getPath();
			String bucketName = getBucketName(bucketPath);
			String objectKey = getObjectKey(bucketPath);
			return new MultipartHandle(uploadId, bucketName, objectKey);
		}
		return null;
	}

	@Override
	public final MultipartHandle startMultipartUpload(FileEntry file, String path,
			ContentSpec contentSpec, long partSize) throws IOException, ServiceException
	{
		checkState(true);

		path = normalizePath(path);
		String bucketName = getBucketName(path);
		String objectKey = getObjectKey(path);

		MultipartHandle handle = null;
		try
		{
			// prepare path information
			Preconditions.checkArgument(bucketName != null, "Bucket is not found");
			Preconditions.checkArgument(objectKey != null, "object is not found");

			if (transfer != null)
			{
				transfer.reset();
			}

			logMessage("Multipart Start Upload for " + path, true);

			// converting permssion
			AccessControl perm = toAcl(contentSpec.acl);

			Map<String, String> pathStyleCustomProp = null;
			if (site.isUsePathStyle())
			{
				pathStyleCustomProp = site.customProperties;
			}

			ObjectRequest request = (ObjectRequest)DownloadHandlerFactory
					.create(objectKey, file, contentSpec.file, contentSpec.md5Hash, site, false,
							pathStyleCustomProp, perm, transfer);
			applyRequestHeaders(site, request);

			handle = service.startMultipartUpload(bucketName, objectKey,
					Collections.unmodifiableMap(request.metadata), request.getStorageClass(),
					request.getAcl());
		}
		catch (Exception e)
		{
			handleError(e);
		}

		return handle;
	}

	@Override
	public final PartResult uploadPart(MultipartHandle handle, FileEntry file, int partNumber,
			long partSize) throws IOException, ServiceException
	{
		checkState(true);

		PartResult part = null;
		logMessage("Multipart Upload Part " + partNumber, true);
		try
		{
			// setting up request
			ObjectRequest req = new ObjectRequest(handle.objectKey);
			req.setStorageClass(site.storageClass);

			long size = AbstractFileSystem.partLength(file.getSize(), partSize, partNumber);
			req.setContentLength(size);

			ChunkBody body = new ChunkBody(file.openInputStream(),
					((long)partNumber) * partSize, size);
			req.setBody(body);

			// update MD5 header information
			byte[] digest = DateFormats.computeMd5(body, transfer);
			req.addHeader("md5-hash", DateFormats.toHex(digest));
			req.addHeader("Content-MD5", DateFormats.encodeBase64(digest));

			// reset input position
			body.reset();

			if (this.transfer != null)
			{
				transfer.limit = Long.MAX_VALUE;
				service.transferState = this.transfer;
			}

			part = service.uploadPart(handle, Integer.valueOf(partNumber + 1), req);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ServiceException("#109. No such algorithm: " + e.getMessage());
		}

		return part;
	}

	/**
	 * complete the multipart upload.
	 */
	@Override
	public final ArchiveDescriptor completeMultipartUpload(MultipartHandle handle, long mtime,
			String path) throws IOException, ServiceException
	{
		checkState(true);

		logMessage("Multipart Complete Upload", true);
		try
		{
			ArchiveDescriptor des = service.completeMultipartUpload(handle);
			logMessage("Succeeded", false);
			return des;
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}
		return null;
	}

	@Override
	public final void abortMultipartUpload(MultipartHandle handle)
			throws IOException, ServiceException
	{
		checkState(true);

		logMessage("Multipart Abort Upload", true);
		try
		{
			service.abortMultipartUpload(handle);
			logMessage("Succeeded", false);
		}
		catch (S3StorageException e)
		{
			handleError(e);
		}
	}

	@Override
	public final Permission getFileAttributes(String path) throws IOException, ServiceException
	{
		checkState(true);

		path = normalizePath(path);
		logMessage("GET Permission: " + path, true);

		try
		{
			AccessControl perm = null;

			// get bucket
			PlainBookmarkEntry bucket = findBucket(path);

			// get the object key
			String objectKey = getObjectKey(path);

			if (bucket != null)
			{
				if (objectKey == null)
				{
					perm = service.getBucketAcl(bucket);
				}
				else
				{
					perm = service.getObjectAcl(bucket, objectKey);
				}

				if (perm != null)
				{
					logMessage("Succeeded", false);
					return new AccessControlList(perm);
				}
				logWarning("Access Control List is not found");
			}
			else
			{
				logWarning("Bucket is not found");
			}
		}
		catch (StorageException e)
		{
			handleError(e);
		}
		return null;
	}

	@Override
	public final void setModificationTime(String fileName, Date mTimestamp)
			throws IOException, ServiceException
	{
		String message = "Operation is not available";
		throw new ServiceException(message);
	}

	@Override
	public final void setLoggingStatus(String bucketName, BucketLoggingConfig logInfo, boolean enable)
			throws IOException, ServiceException
	{
		try
		{
			logMessage("SET Bucket Logging Status: " + bucketName, true);
			service.setLoggingStatus(bucketName, (BucketLoggingStatus)logInfo, enable);
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public final BucketLoggingConfig getLoggingStatus(String bucketName)
			throws IOException, ServiceException
	{
		try
		{
			logMessage("GET Bucket Logging Status: " + bucketName, true);
			BucketLoggingStatus result = service.getLoggingStatus(bucketName);
			logMessage("Succeeded", false);
			return result;
		}
		catch (Exception e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		throw new ServiceException("Should not reach here");
	}

	/**
	 * retrieve a distribution config
	 * 
	 * @param isStreaming true for a streaming distribution
	 * @param id the distribution id
	 */
	public final DistributionConfig getDistribution(boolean isStreaming, String id)
			throws IOException, ServiceException
	{
		try
		{
			String operation = "GET " + (isStreaming ? "Streaming " : "") + "Distribution config";
			logMessage(operation, true);

			DistributionConfig config = null;
			if (isStreaming)
			{
				config = getCloudFrontService().getCustomDistributionConfig(id);
			}
			else
			{
				config = getCloudFrontService().getDistributionConfig(id);
			}

			logMessage("Succeeded", false);
			return config;
		}
		catch (Exception e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		throw new ServiceException("Should not reach here");
	}

	/**
	 * create a distribution
	 * 
	 * @param config the distribution config
	 */
	public final Distribution createDistribution(DistributionConfig config)
			throws IOException, ServiceException
	{
		try
		{
			logMessage(
					(config.isCustom() ? "CREAT Streaming Distribution" : "CREAT Download Distribution"),
					true);
			Distribution result = getCloudFrontService().createDistribution(config);
			logMessage("Succeeded", false);
			return result;
		}
		catch (CloudFrontException e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		throw new ServiceException("Should not reach here");
	}

	/**
	 * update a distribution config
	 * 
	 * @param id the distribution id
	 * @param config the new config
	 */
	public final DistributionConfig updateDistribution(String id, DistributionConfig config)
			throws IOException, ServiceException
	{
		try
		{
			logMessage("UPDATE Distribution config", true);
			DistributionConfig result =
					getCloudFrontService().updateDistribution(id, config);
			logMessage("Succeeded", false);
			return result;
		}
		catch (Exception e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		throw new ServiceException("Should not reach here");
	}

	/**
	 * list distributions
	 * 
	 * @param isStreaming true for streaming distributions
	 * @param bucketName the bucket path, or null for all distributions
	 */
	public final Distribution[] listDistributions(boolean isStreaming, String bucketName)
			throws IOException, ServiceException
	{
		try
		{
			String operation = isStreaming ? "LIST Streaming Distributions" : "LIST Download Distributions";
			if (bucketName == null)
			{
				// getting all distribution.
				logMessage(operation, true);

				Distribution[] result =
						(isStreaming ? getCloudFrontService().listCustomDistributions()
								: getCloudFrontService().listDistributions());

				logMessage("Succeeded", false);
				return result;
			}
			else
			{
				String domain = getBucketName(bucketName);
				if (domain != null && !domain.equals("")
						&& !domain.equals(site.getDelimiter()))
				{
					logMessage(operation + " for bucket " + domain, true);
					Distribution[] result;
					if (isStreaming)
					{
						List<?> distributions = getCloudFrontService()
								.listCustomDistributions(true, domain);
						result = (CustomDistribution[])distributions
								.toArray(new CustomDistribution[distributions.size()]);
					}
					else
					{
						List<?> distributions = getCloudFrontService()
								.listCustomDistributions(false, domain);
						result = distributions.toArray(new Distribution[distributions.size()]);
					}

					logMessage("Succeeded", false);
					return result;
				}
				else
				{
					throw new ServiceException("S3 Bucket name is not found");
				}
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		throw new ServiceException("Should not reach here");
	}

	/**
	 * delete a distribution
	 * 
	 * @param config the distribution to delete
	 */
	public final void deleteDistribution(Distribution config) throws IOException, ServiceException
	{
		try
		{
			logMessage("DELETE Distribution", true);
			if (config instanceof CustomDistribution)
			{
				getCloudFrontService().deleteCustomDistribution(config.id);
			}
			else
			{
				getCloudFrontService().deleteDistribution(config.id);
			}
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * get cloudfront service instance
	 * 
	 * @return cloudfront service
	 * @throws CloudFrontException on error
	 */
	public final IdentityService getCloudFrontService() throws CloudFrontException
	{
		if (identityService == null)
		{
			// Create a CloudFront service object.
			String login = site.getLoginName();
			String password = site.getSecretKey();

			AwsCredentials credential = new AwsCredentials(login, password);
			ClientConfig cfg = new ClientConfig();
			cfg.proxy = site.getProxy();

			Jets3tProperties jets3tProperties =
					Jets3tProperties.getInstance(Hostnames.JETS3T_PROPERTIES_FILENAME);
			identityService = new IdentityService(credential, null, null, jets3tProperties, site);
		}
		identityService.listener = stepListener;
		return identityService;
	}

	/**
	 * Invalidates the given object paths on a distribution.
	 * 
	 * @param customDistributionId the distribution id
	 * @param paths the object paths to invalidate
	 * @param callerRefId the caller reference
	 * @throws IOException
	 * @throws ServiceException
	 */
	public final InvalidationResult invalidate(String customDistributionId, String[] paths,
			String callerRefId) throws IOException, ServiceException
	{
		InvalidationResult status = null;

		try
		{
			String files = TextUtil.join(",", Arrays.asList(paths));
			logMessage("Invalidate object " + files + " on distribution " + customDistributionId,
					true);

			status = getCloudFrontService().invalidate(customDistributionId, paths, callerRefId);

			logMessage("Invalidate status: " + status.status, false);
		}
		catch (CloudFrontException e)
		{
			handleError(e);
		}

		return status;
	}

	/**
	 * createPlaceholder - do actual creation of the placholder object.
	 * 
	 * @param path
	 */
	private boolean createPlaceholder(String path) throws IOException, ServiceException
	{
		mkdir(path, null);
		return true;
	}
}
