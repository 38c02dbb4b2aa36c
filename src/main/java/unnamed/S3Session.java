/*
 * Exposes an S3-compatible object store as a file system through a jets3t RestS3Service that
 * connect creates and disconnect discards. Paths of the form /bucket/key are normalized and then
 * split into a bucket name and an object key. A null key stands for the bucket itself. findBucket
 * resolves the bucket from the site settings first, then from the cached knownBuckets list, then
 * from a fresh listing. A typical operation calls checkState(true), logs a start line, calls the
 * service, logs "Succeeded" and passes any failure to handleError. Uploads and downloads share the
 * transfer state for progress and cancellation. ACLs are converted, and reduced to canned ACLs
 * where possible. CloudFront calls use a second service that is created lazily.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;
import org.jets3t.service.CloudFrontServiceException;
import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.acl.GrantAndPermission;
import org.jets3t.service.acl.GranteeInterface;
import org.jets3t.service.acl.GroupGrantee;
import org.jets3t.service.acl.gs.AllAuthenticatedUsersGrantee;
import org.jets3t.service.acl.gs.AllUsersGrantee;
import org.jets3t.service.acl.gs.GSAccessControlList;
import org.jets3t.service.acl.gs.UserByIdGrantee;
import org.jets3t.service.model.LifecycleConfig;
import org.jets3t.service.model.MultipartCompleted;
import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3BucketLoggingStatus;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.S3WebsiteConfig;
import org.jets3t.service.model.StorageBucketLoggingStatus;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.model.StorageOwner;
import org.jets3t.service.model.cloudfront.Distribution;
import org.jets3t.service.model.cloudfront.DistributionConfig;
import org.jets3t.service.model.cloudfront.Invalidation;
import org.jets3t.service.model.cloudfront.StreamingDistribution;
import org.jets3t.service.multi.DownloadPackage;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.security.AWSDevPayCredentials;
import org.jets3t.service.utils.ServiceUtils;

public class S3Session extends AbstractFileSystem
		implements FileSystemAccess, CopyTarget, Resource
{
	private static Log	log	= LogFactory.getLog(S3Session.class);

	/**
	 * Translated answer labels for the placeholder question; the index of each label equals the
	 * PLACEHOLDER_* constant declared with it (0 yes, 1 yes to all, 2 no, 3 no to all).
	 */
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
	/**
	 * Largest part count of a multipart upload; uploadPart sends partNumber + 1 to the service, so
	 * zero-based part numbers 0 to 9999 become service part numbers 1 to 10000.
	 */
	public static final long		MAX_MULTIPART_UPLOAD_PART_NUM	= 10000;

	// Available static Storage Classes
	public static final String STORAGE_CLASS_REDUCED_REDUNDANCY = "REDUCED_REDUNDANCY";
	public static final String STORAGE_CLASS_STANDARD           = "STANDARD";
	public static final String STORAGE_CLASS_GLACIER            = "GLACIER";
	public static final String STORAGE_INFREQUENT_ACCESS        = "STANDARD_INFREQUENT_ACCESS";
	public static final String STORAGE_ONE_ZONE_IN_FREQUENT_ACCESS = "ONE_ZONE_IN_FREQUENT_ACCESS";
	public static final String STORAGE_INTELLIGENT_TIERING         = "INTELLIGENT_TIERING";
	public static final String STORAGE_DEEP_ARCHIVE                = "DEEP_ARCHIVE";



	/**
	 * One state object for the whole session: put and startMultipartUpload reset it, and it is
	 * handed to service.transferState only while a request runs. get passes it to copyStream,
	 * listFiles stops paging once it is cancelled, and cancelTransfer marks it.
	 */
	private TransferState transfer = new TransferState(); 

	// ----------------------------------------------------------------------------------------------
	// Variables

	/** Active connection to the server. */
	public RestS3Service service = null;

	/**
	 * Buckets known from the last bucket listing.
	 */
	private List<S3Bucket> knownBuckets = new ArrayList<S3Bucket>();

	/** Active connection for the AWS cloudfront API. */
	private CloudFrontService	identityService;

	// ----------------------------------------------------------------------------------------------
	// Transfer listener

	@Override
	public final void setProgressListener(TransferListener l, long offset)
	{
		// Only the listener is stored in the shared transfer state, so it receives progress from
		// whichever transfer runs next.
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
		// checkState(false) is called here, before any service exists, while the other operations
		// pass true once connected.
		checkState(false);

		AWSCredentials cred = null;

		String login = site.getUsername();
		String password = site.getPasswordText();
		// DevPay credentials carry the user and product tokens of the site in addition to the
		// login and password.
		if (site.useDevPay)
		{
			cred = new AWSDevPayCredentials(login, password, site.devPayUserToken, site.devPayProductToken);
			logMessage("USE DevPay token", false);
		}
		else
		{
			cred = new AWSCredentials(login, password);
		}

		// Every failure while the service is built, including loading the jets3t properties, is
		// rethrown as a ServiceException that carries only the message text.
		try
		{
			// get jets3t configurations
			Jets3tProperties jets3tProperties =
					Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME);

			// create a connection to the Storage service
			service = new RestS3Service(cred, null, null, jets3tProperties, site);
			// The step listener is attached so that request-level messages of the service reach
			// the same listener as the session log; setListener keeps the two in step later.
			service.setListener(stepListener);
			// The service's own HTTP client is passed to the factory, and the client the factory
			// returns replaces it for all later requests.
			service.setHttpClient(
					HttpClientFactory.create(service.getHttpClient(), service));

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
		// The path must name an object: a null key means a bucket or root path, and that is
		// rejected before any request is made.
		path = normalizePath(path);

		try
		{
			logMessage("GET SIZE for " + path, true);

			String objectKey = getObjectKey(path);
			if (objectKey == null) throw new ServiceException("This is not a file");
			String bucketName = getBucketName(path);
			if (bucketName == null) throw new ServiceException("Bucket not found");

			// Only the object details are fetched, without the body, and the size is read from
			// their content length.
			StorageObject details = service.getObjectDetails(bucketName, objectKey);
			logMessage("Succeeded", false);
			return details.getContentLength();
		}
		catch (org.jets3t.service.ServiceException e)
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
		// Cancellation is only marked in the shared state, so a running copy or listing stops at
		// its next check rather than at once.
		transfer.cancel();
	}

	@Override
	public final UploadResult2 put(FileEntry source, String path, boolean appendTimestamp,
			ContentSpec info) throws IOException, ServiceException
	{
		// put requires an open connection; checkState(true) is the first step of each upload.
		checkState(true);

		try
		{
			// get storage object information
			path = normalizePath(path);
			// The GZip note follows the same site flag that setBody checks when it decides whether
			// to compress the body.
			logMessage(
					"PUT  to " + path + (site.isPreserveTimestamps() ? ", GZip Compressed" : ""),
					true);

			String bucketPath = normalizePath(path);
			// findBucket returns null only for root paths, because an unlisted bucket name yields
			// a new entry, so this check rejects uploads to the root.
			S3Bucket entry = findBucket(bucketPath);
			if (entry == null)
			{
				throw new ServiceException("Bucket is not found: " + getBucketName(path));
			}
			String objectKey = getObjectKey(bucketPath);
			if (objectKey == null)
			{
				throw new ServiceException("Key is not found");
			}
			// The progress counters are reset so that they measure this upload only.
			if (this.transfer != null)
			{
				this.transfer.reset();
			}

			// prepare to convert permission
			org.jets3t.service.acl.AccessControlList permission = toAcl(info == null ? null : info.acl);
			// The transfer state is attached to the service only for this request; the finally
			// block detaches it even when putObject fails.
			service.transferState = this.transfer;

			// Custom site properties are passed to the header builder only in path-style mode,
			// which is the same condition under which applyRequestHeaders adds them as metadata.
			Map<String, String> pathStyleCustomProp = null;
			if (site.isUsePathStyle())
			{
				pathStyleCustomProp = site.customProperties;
			}

			S3ObjectInfo req = DownloadHandlerFactory.buildRequestHeaders(objectKey, source,
					(info == null || info.file == null) ? source : info.file,
					(info == null) ? null : info.md5Hash, site, false, pathStyleCustomProp, permission,
					this.transfer);
			// The site's storage class is set before applyRequestHeaders runs, so that method's
			// REDUCED_REDUNDANCY choice overrides it when the site's feature flag is disabled.
			req.setStorageClass(site.storageClass);
			applyRequestHeaders(site, req);

			// setBody either streams the source directly or writes a compressed or encrypted
			// temporary file. That file is deleted after the request, and if deletion fails it is
			// scheduled for deletion on exit.
			File encoded = setBody(req, source);
			try
			{
				service.putObject(entry.getName(), req);
			}
			finally
			{
				service.transferState = null;
				if (encoded != null && !encoded.delete())
				{
					encoded.deleteOnExit();
				}
			}

			logMessage("Succeeded", false);
			// A successful upload returns null, so callers get no UploadResult2 from this class.
			return null;
		}
		catch (Exception e)
		{
			handleError(e);
		}
		finally
		{
			// The resume flag is cleared whatever the outcome, so a request to resume applies to
			// one transfer only.
			resume = false;
		}

		// NOT EXPECTED TO BE CALLED
		return null;
	}

	@Override
	public final DownloadPackage get(String targetPath, String path, DownloadOptions options)
			throws IOException, ServiceException
	{
		checkState(true);

		OutputStream target = null;
		InputStream source = null;

		// supports timestamp preservation
		Date lastModified = null;
		File targetFile = null;
		DownloadPackage fileInfo = null;

		try
		{
			String targetFileName = targetPath;
			// get storage object information
			path = normalizePath(path);

			// As in put, a null bucket here means the path is the root.
			S3Bucket entry = findBucket(path);
			if (entry == null)
			{
				throw new ServiceException("Bucket is not found");
			}
			String objectKey = getObjectKey(path);
			// A key that ends with "/" is a folder placeholder, which cannot be downloaded as a
			// file.
			if (objectKey == null || objectKey.endsWith("/"))
			{
				throw new ServiceException("Key is not found");
			}

			// getDetails makes its own request for the object details, and those details choose
			// the download handler.
			StorageMetadata details = getDetails(path);

			targetFile = new File(targetFileName);
			// The start byte is derived from the target file, the resume flag and the options;
			// zero means a full download.
			long offset = TransferUtils.getResumeOffset(targetFile, resume, options);
			fileInfo = DownloadHandlerFactory.createHandler(details, targetFile, site);
			if (fileInfo == null) throw new ServiceException("Cannot get the download handler");

			// get target stream
			target = TransferUtils.openOutputStream(targetFile, resume);

			logMessage("GET " + path, true);

			// A range is sent only when needed. With offset 0 and rangeEnd 99 it is bytes 0 to 99;
			// with offset 500 and no end it is from 500 onward; with offset 0 and no end no range
			// header is sent at all.
			Long rangeEnd = (options == null) ? null : options.getRangeEnd();
			S3Object object = service.getObject(entry, objectKey, null, null, null, null,
					(offset > 0 || rangeEnd != null) ? Long.valueOf(offset) : null, rangeEnd);
			source = object.getDataInputStream();

			if (this.transfer != null)
			{
				// The range and offset are given to the transfer state, so progress counts from
				// the resume point and not from zero.
				this.transfer.setRange(options == null ? null : options.range, offset);
			}
			TransferUtils.copyStream(source, target, transfer);

			// In modeZ the original modification time is read from the object's metadata; an
			// unparsable value only logs a warning and the download still succeeds.
			if (site.modeZ)
			{
				try
				{
					lastModified = TransferUtils.parseLastModified(objectKey,
							Collections.unmodifiableMap(object.getMetadataMap()));
				}
				catch (IllegalArgumentException e)
				{
					logWarning(e.getMessage());
				}
			}

			logMessage("Succeeded", false);
		}
		catch (org.jets3t.service.ServiceException e)
		{
			handleError(e);
		}
		catch (Exception e)
		{
			handleError(e);
		}
		finally
		{
			// The streams are closed quietly, so a close error never hides the result or the error
			// of the transfer itself.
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
				// The timestamp is set after the target is closed, so no later buffered write can
				// change it again.
				try
				{
					targetFile.setLastModified(lastModified.getTime());
				}
				catch (Exception e)
				{
					log.error(e);
				}
			}

			// Cleared like in put, so resume never carries over to the next download.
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
			S3Bucket owner = findBucket(path);

			// A bucket means the path is inside a bucket; the else branch handles the root, where
			// buckets themselves are listed.
			if (owner != null)
			{
				String objectKey = getObjectKey(path);
				// The prefix is "" at the bucket root; otherwise it gets a trailing "/", so
				// "/b/a/x" lists the children of "a/x/" and not sibling keys such as "a/xy".
				if (objectKey == null)
					objectKey = "";
				else if (!objectKey.endsWith("/")) objectKey += "/";

				// loop reading chunks
				String priorLastKey = null;
				StorageObjectsChunk page = null;
				fileList = new ArrayList<FtpFile>();
				folderList = new ArrayList<FtpFile>();
				do
				{
					// obtain objects with the prefix available under the path
					page = service.listObjectsChunked(owner.getName(), objectKey, "/", 1000L,
							priorLastKey);

					// add all objects found to the result
					StorageObject[] children = page.getObjects();
					for (int i = 0; i < children.length; i++)
					{
						// skip the current directory
						StorageObject current = children[i];
						String currentKey = current.getKey();
						// The placeholder object whose key equals the prefix is the listed folder
						// itself, so it is not shown as its own child.
						if (currentKey.equals(objectKey)) continue;
						String openPath = "/" + owner.getName() + "/" + currentKey;

						Date lastModified = current.getLastModifiedDate();
						// Within this class FtpFile.create gets 1 for objects and 2 for folders
						// and buckets.
						FtpFile info = FtpFile.create((short) 1, null, openPath,
								current.getContentLength(), lastModified);
						if (current.getOwner() != null)
						{
							info.setOwner(current.getOwner().getId());
						}
						if (current.getAcl() != null)
						{
							info.setPermissions(new AccessControlList(current.getAcl()).toPermissionString());
						}
						// The object's ETag is stored in the group field of the entry.
						info.setGroup(current.getETag());

						fileList.add(info);
					}

					// add all common prefixes as folders
					String[] prefixes = page.getCommonPrefixes();
					for (int i = 0; i < prefixes.length; i++)
					{
						// A prefix of just "/" would give an empty folder name after the slash is
						// stripped, so it is skipped with a warning.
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
									"/" + owner.getName() + "/" + folderName, 0, null));
						}
					}

					// Paging ends when the last page has no continuation key or when the transfer
					// is cancelled; a cancelled listing returns the entries collected so far.
					priorLastKey = page.getPriorLastKey();
				}
				while (priorLastKey != null && !transfer.isCancelled());
			}
			else
			{
				// if the path is root, then we list all bucket as a FtpFile
				S3Bucket[] buckets = service.listAllBuckets();

				// refresh the known bucket
				synchronized (this)
				{
					// The account's bucket list replaces the cache under the session lock, which
					// findBucket also holds.
					this.knownBuckets.clear();
					for (int i = 0; i < buckets.length; i++)
					{
						this.knownBuckets.add(buckets[i]);
					}
				}

				// list the available bucket and return it
				fileList = new ArrayList<FtpFile>(buckets.length);
				// The listed set keeps a bucket from the site settings from appearing twice when
				// the account owns it too; add returns false for a name already shown.
				Set<String> listed = new HashSet<String>();
				for (int i = 0; i < buckets.length; i++)
				{
					FtpFile info = FtpFile.create((short) 2, null, buckets[i].getName(), 0,
							buckets[i].getCreationDate());
					if (buckets[i].getOwner() != null)
					{
						info.setOwner(buckets[i].getOwner().getId());
					}

					fileList.add(info);
					listed.add(buckets[i].getName());
				}

				// then list additional buckets (from the site settings)
				Enumeration<?> keys = site.getSettings().keys();
				while (keys.hasMoreElements())
				{
					String key = (String) keys.nextElement();
					// The values in the site settings are cast to S3Bucket, so any other value
					// type fails with a ClassCastException.
					S3Bucket entries = (S3Bucket)(site.getSettings().get(key));
					if (!listed.add(entries.getName()))
					{
						// mounted, and also owned by the account
						continue;
					}
					FtpFile info = FtpFile.create((short) 2, null, entries.getName(), 0,
							entries.getCreationDate());
					if (entries.getOwner() != null)
					{
						info.setOwner(entries.getOwner().getId());
					}

					fileList.add(info);
				}
			}
		}
		catch (org.jets3t.service.ServiceException e)
		{
			handleError(e);
		}

		// Folders are inserted ahead of the files; at the root folderList stays null and the
		// buckets are returned alone.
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
			S3Bucket owner = findBucket(path);

			// At the root only bucket names are returned, without a cache refresh.
			if (owner == null)
			{
				S3Bucket[] buckets = service.listAllBuckets();
				result = new String[buckets.length];
				for (int i = 0; i < result.length; i++)
					result[i] = buckets[i].getName();

				logMessage("Succeeded", false);
				return result;
			}

			String objectKey = getObjectKey(path);
			// Unlike listFiles, the key is used as the prefix as it is, without an added "/", the
			// site's path separator is the delimiter, and the raw object keys are returned in a
			// single call.
			S3Object[] children = service.listObjects(owner.getName(), objectKey,
					site.getPathSeparator());
			result = new String[children.length];
			for (int i = 0; i < result.length; i++)
				result[i] = children[i].getKey();

			logMessage("Succeeded", false);
			return result;
		}
		catch (S3ServiceException e)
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
			S3Bucket bucket = findBucket(path);
			// A failed check throws IllegalArgumentException, which the catch below passes to
			// handleError like a service error.
			Preconditions.checkArgument(bucket != null, "Bucket is not found");

			// get the object key
			String objectKey = getObjectKey(path);
			Preconditions.checkArgument(objectKey != null, "Key is not found");

			// retrieve the object information
			StorageObject details = service.getObjectDetails(bucket.getName(), objectKey);

			// prepare metadata instance
			logMessage("Succeeded", false);
			// The service flags directory placeholders, and only those are reported as folders;
			// every other key is a blob.
			StorageType storageType =
					(details.isDirectoryPlaceholder() ? StorageType.FOLDER : StorageType.BLOB);
			// A bucket without a known region gets an empty region id and description, not null.
			String region = bucket.getLocation();
			LocationImpl storageLocation =
					new LocationImpl(LocationScope.REGION, (region == null ? "" : region),
							(region == null ? "" : region), null,
							new ArrayList<String>(), Collections.unmodifiableMap(bucket.getMetadataMap()));
			// The normalized path becomes the id and the object key the name, the name
			// updateMetadata later checks against the path; the creation date stays null.
			return new StorageMetadataImpl(storageType, path, objectKey, storageLocation,
					null /* public uri */, details.getETag(), null, lastModified(details),
					TransferUtils.convertObjectMapToStringMap(editableMetadata(details)),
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
			// The metadata must belong to the object at the path; for example, metadata named
			// "a/b" is refused for the path "/bucket/a/c".
			Preconditions.checkArgument(objectKey.equals(metadata.getName()),
					"Object key does not match the path");

			// prepare metadata update request
			S3Object details = new S3Object(metadata.getName());
			details.replaceAllMetadata(TransferUtils.convertStringMapToObjectMap(metadata.getUserMetadata()));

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
			S3Bucket bucket = findBucket(path);
			// A null bucket here means the root, so deleting the root is refused.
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
			S3Bucket fromBucket = findBucket(fromPath);
			S3Bucket toBucket = findBucket(toPath);
			String fromObjectKey = getObjectKey(fromPath);
			String toObjectKey = getObjectKey(toPath);
			// All four checks come after the lookups, so any missing part stops the move before a
			// request is made.
			Preconditions.checkArgument(fromBucket != null, "Source bucket is not found");
			Preconditions.checkArgument(toBucket != null, "Target bucket is not found");
			Preconditions.checkArgument(fromObjectKey != null, "Source key is not found");
			Preconditions.checkArgument(toObjectKey != null, "Target key is not found");

			// prepare the target object
			S3Object request = new S3Object(toObjectKey);

			// rename the object
			service.moveObject(fromBucket.getName(), fromObjectKey, toBucket.getName(), request, false);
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
			S3Bucket bucket = findBucket(path);
			Preconditions.checkArgument(bucket != null, "Bucket is not found");

			// get the object key
			String objectKey = getObjectKey(path);
			// A null key means the path is a bucket, so the bucket itself is deleted.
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
				catch (S3ServiceException srce)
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
			// The root always exists, so creating it does nothing.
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

			// Without options or a permission, the new bucket or folder gets the canned private
			// ACL.
			org.jets3t.service.acl.AccessControlList acl = toAcl(permission);

			// create bucket
			if (objectKey == null)
			{
				String bucketLocation = null;
				if (options != null && options.location != null)
				{
					// The location is mapped to a region name where S3Config knows it; otherwise
					// the raw location string is sent as it is.
					bucketLocation = S3Config.regionFromLocation(options.location);
					if (bucketLocation == null)
					{
						bucketLocation = options.location;
					}
				}

				// Both no location and "us-east-1" become the US default location, while a value
				// such as "eu-west-1" is passed through unchanged.
				if (bucketLocation == null || bucketLocation.equals("us-east-1"))
				{
					// default to the US location
					bucketLocation = S3Bucket.LOCATION_US;
				}
				service.createBucket(bucketPath, bucketLocation, acl);
			}
			else
			{
				S3Bucket bucket = findBucket(path);
				if (bucket == null)
				{
					throw new ServiceException("Bucket does not exist");
				}

				// create folder placeholder
				if (!objectKey.endsWith("/")) objectKey += "/";
				S3Object o = new S3Object(objectKey);

				// set additional headers
				applyRequestHeaders(site, o);
				o.setAcl(acl);

				// put object to create folder
				service.putObject(bucketPath, o);
			}

			logMessage("Succeeded", false);
		}
		catch (org.jets3t.service.ServiceException e)
		{
			handleError(e);
		}
	}

	private StorageOwner getOwner() throws ServiceException, IOException
	{
		// The account owner is fetched once and cached in the site, so later ACL conversions need
		// no extra request.
		if (site.credentials == null)
		{
			try
			{
				site.credentials = service.getAccountOwner();
			}
			catch (org.jets3t.service.ServiceException e)
			{
				handleError(e);
			}
		}
		return site.credentials;
	}

	// convert normal permission to AWS S3 permission.
	private org.jets3t.service.acl.AccessControlList toAcl(Permission perm) throws ServiceException, IOException
	{
		org.jets3t.service.acl.AccessControlList acl = null;
		if (perm != null)
		{
			// Only this program's AccessControlList type is converted; any other Permission type
			// logs a warning and ends in the private fallback below.
			if (perm instanceof AccessControlList)
			{
				// update permission
				AccessControlList p = (AccessControlList)perm;
				// Google Storage needs its own ACL class; every other site uses the plain jets3t
				// ACL.
				acl = site.isGoogleStorage() ? new GSAccessControlList()
						: new org.jets3t.service.acl.AccessControlList();
				// The owner named in the permission is used when it has a non-empty id; otherwise
				// the account owner is looked up, which may cost one request.
				if (p.getOwner() != null && !"".equals(p.getOwner().getId())) acl.setOwner(p.getOwner());
				else acl.setOwner(getOwner());

				GrantAndPermission[] entry = p.toGrantArray();
				for (int i = 0; i < entry.length; i++)
				{
					if (entry[i].getGrantee() instanceof CanonicalGrantee)
					{
						CanonicalGrantee owner = (CanonicalGrantee)entry[i].getGrantee();

						// replace a grantee with an empty id by the owner
						if ("".equals(owner.getIdentifier()))
						{
							String ownerId = acl.getOwner().getId();
							CanonicalGrantee grantee = (owner instanceof UserByIdGrantee)
									? new UserByIdGrantee(ownerId) : new CanonicalGrantee(ownerId);
							entry[i] = new GrantAndPermission(grantee, entry[i].getPermission());
						}
					}
				}

				acl.grantAllPermissions(entry);
				// After the grants are copied, the ACL is reduced to a canned one when it matches
				// one exactly.
				acl = toCannedAcl(acl);
			}
			else
			{
				logWarning("Permission type is not S3.");
			}
		}
		// Both a null permission and an unsupported permission type end here as the canned private
		// ACL.
		if (acl == null) acl = org.jets3t.service.acl.AccessControlList.REST_CANNED_PRIVATE;

		return acl;
	}

	/**
	 * The canned access control list (private, public-read,
	 * public-read-write, authenticated-read) that gives the same rights as
	 * <code>acl</code>, which is then sent as a header; <code>acl</code>
	 * itself when none does.
	 */
	private static org.jets3t.service.acl.AccessControlList toCannedAcl(
			org.jets3t.service.acl.AccessControlList acl)
	{
		// Without an owner the owner's grant cannot be recognized, so the full ACL is kept.
		if (acl.getOwner() == null)
		{
			return acl;
		}
		String ownerId = acl.getOwner().getId();
		boolean ownerFullControl = false;
		Set<String> others = new HashSet<String>();
		for (GrantAndPermission grant : acl.getGrantAndPermissions())
		{
			GranteeInterface grantee = grant.getGrantee();
			String permission = grant.getPermission().toString();
			// Grants to the owner only decide whether it has FULL_CONTROL; any owner grant with
			// FULL_CONTROL sets the flag, and the owner's other grants are ignored.
			if (grantee instanceof CanonicalGrantee && ownerId != null
					&& ownerId.equals(grantee.getIdentifier()))
			{
				ownerFullControl |= org.jets3t.service.acl.Permission.PERMISSION_FULL_CONTROL
						.equals(grant.getPermission());
			}
			else if (GroupGrantee.ALL_USERS.equals(grantee) || grantee instanceof AllUsersGrantee)
			{
				// Grants to everyone and to authenticated users are recorded as "group:permission"
				// strings, which are compared as sets below.
				others.add("all:" + permission);
			}
			else if (GroupGrantee.AUTHENTICATED_USERS.equals(grantee)
					|| grantee instanceof AllAuthenticatedUsersGrantee)
			{
				others.add("authenticated:" + permission);
			}
			else
			{
				// A grant to any other user or group cannot be expressed by a canned ACL, so the
				// full list is sent as it is.
				return acl;
			}
		}
		// Each canned ACL gives the owner full control, so without that grant no canned ACL fits.
		if (!ownerFullControl)
		{
			return acl;
		}
		if (others.isEmpty())
		{
			return org.jets3t.service.acl.AccessControlList.REST_CANNED_PRIVATE;
		}
		// For example, owner FULL_CONTROL plus everyone READ gives {"all:READ"}, which maps to
		// public-read; adding authenticated READ gives a two-element set that matches nothing, so
		// the full ACL is kept.
		if (others.equals(Collections.singleton("all:READ")))
		{
			return org.jets3t.service.acl.AccessControlList.REST_CANNED_PUBLIC_READ;
		}
		// public-read-write needs exactly READ and WRITE for everyone and no other group grant.
		if (others.equals(new HashSet<String>(Arrays.asList("all:READ", "all:WRITE"))))
		{
			return org.jets3t.service.acl.AccessControlList.REST_CANNED_PUBLIC_READ_WRITE;
		}
		if (others.equals(Collections.singleton("authenticated:READ")))
		{
			return org.jets3t.service.acl.AccessControlList.REST_CANNED_AUTHENTICATED_READ;
		}
		return acl;
	}

	@Override
	public final void changeDirectory(String path) throws IOException, ServiceException
	{
		checkState(true);

		// A relative path is appended to the current path as it stands.
		if (!path.startsWith("/")) path = currentPath + path;

		try
		{
			// The trailing "/" is added before normalizing, so a key found below is in its folder
			// form, for example "/b/docs/" gives "docs/".
			String newPath = path + "/";
			newPath = normalizePath(newPath);

			String key = getObjectKey(newPath);
			// A null key means the root or a bucket path; a bucket becomes the working directory
			// only if the service reports it as available.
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
				else if (site.requesterPays)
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
				S3Bucket bucket = findBucket(newPath);
				if (bucket != null)
				{
					if (folderPlaceholders)
					{
						// A failed lookup is swallowed and treated like a missing placeholder.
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
							// The placeholder is created and the method runs again for the
							// original path; the working directory is then set again below.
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
		catch (org.jets3t.service.ServiceException e)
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
			// Setting service to null makes isConnected false and lets ensureService connect again
			// later.
			service = null;
		}
		catch (org.jets3t.service.ServiceException e)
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
			S3Bucket[] buckets = service.listAllBuckets();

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
		catch (org.jets3t.service.ServiceException e)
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
		// The running transfer is cancelled before the connection is shut down.
		cancelTransfer();
		disconnect();
	}

	/**
	 * Executes a raw command. Only "del &lt;path&gt;" is supported.
	 */
	@Override
	public final String exec(String command) throws ServiceException, IOException
	{
		// Only the "del " prefix is matched, ignoring case, and the rest keeps its case: "DEL
		// /b/Key" deletes "/b/Key".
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
		// The copy runs server-side on this session's own service; the target session supplies
		// only its site settings for the headers.
		if (targetImpl == null || !(targetImpl instanceof S3Session))
		{
			throw new ServiceException("Operation not supported.");
		}

		try
		{
			logMessage("COPY " + source + " to " + targetFile, true);

			// Unlike rename, the paths are used as given, without normalizePath.
			S3Bucket fromBucket = findBucket(source);
			S3Bucket toBucket = findBucket(targetFile);
			String fromObjectKey = getObjectKey(source);
			String toObjectKey = getObjectKey(targetFile);
			Preconditions.checkArgument(fromBucket != null, "Source bucket is not found");
			Preconditions.checkArgument(toBucket != null, "Target bucket is not found");
			Preconditions.checkArgument(fromObjectKey != null, "Source key is not found");
			Preconditions.checkArgument(toObjectKey != null, "Target key is not found");

			// prepare the target object
			S3Object request = new S3Object(toBucket, toObjectKey);

			// A null target permission gives the canned private ACL, as in toAcl.
			request.setAcl(toAcl(targetPermission));
			Site targetSite = targetImpl.getConnectionInfo();
			applyRequestHeaders(targetSite, request);

			if (targetSite != null && targetSite.isFeatureDisabled())
			{
				request.setStorageClass(S3Session.STORAGE_CLASS_REDUCED_REDUNDANCY);
			}

			// copy the object
			service.copyObject(fromBucket.getName(), fromObjectKey, toBucket.getName(), request, false);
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
		// The loop runs at most twice. For "/b/docs", if setting the ACL fails and no object
		// exists there, a "docs/" placeholder is created and the ACL is retried on "/b/docs/". A
		// second failure finds placeholderCreated set and goes to handleError.
		boolean placeholderCreated = false;
		do
		{
			checkState(true);
			path = normalizePath(path);
			logMessage("CHMOD " + path, true);

			try
			{
				// get bucket
				S3Bucket bucket = findBucket(path);
				// findBucket returns null only for the root, which has no ACL.
				if (bucket == null)
				{
					logWarning("Bucket is not found");
					return;
				}

				// get the object key
				String objectKey = getObjectKey(path);

				// convert permission
				org.jets3t.service.acl.AccessControlList acl = toAcl(info);

				// set permissions
				if (objectKey == null)
				{
					// A null key means the path is the bucket, so the bucket ACL is replaced.
					service.putBucketAcl(bucket.getName(), acl);
				}
				else
				{
					service.putObjectAcl(bucket.getName(), objectKey, acl);
				}
				logMessage("Succeeded", false);
				return;
			}
			catch (org.jets3t.service.ServiceException e)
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
				if (metadata != null || placeholderCreated)
				{
					handleError(e);
					return;
				}

				if (folderPlaceholders)
				{
					logWarning("Warning: Folder's placeholder does not exist. "
							+ "You can suppress this warning by creating the folder: " + path);
					createPlaceholder(path);
					placeholderCreated = true;
					// retry on the key of the placeholder
					if (!path.endsWith("/")) path += "/";
				}
				else
				{
					// Without placeholder support the method returns after the failure without
					// calling handleError.
					return;
				}
			}
		}
		while (true);
	}

	private S3Bucket[] listAllBuckets(boolean refresh) throws ServiceException, IOException
	{
		// With refresh the account listing is fetched and replaces the cache; without it only the
		// cached list is used.
		if (refresh)
		{
			checkState(true);
			logMessage("LIST All Buckets", true);

			try
			{
				// get the bucket list
				S3Bucket[] buckets = service.listAllBuckets();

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
			catch (S3ServiceException e)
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
		S3Bucket[] allbuckets = null;
		synchronized (this)
		{
			Enumeration<?> e = site.getSettings().elements();

			// The buckets from the site settings are appended after the cached ones without
			// removing duplicates, so getBucketNames can list a name twice.
			allbuckets = new S3Bucket[site.getSettings().size() + knownBuckets.size()];
			knownBuckets.toArray(allbuckets);
			// The loop stops at whichever ends first, the settings' size or the enumeration.
			for (int i = 0, j = knownBuckets.size(); i < site.getSettings().size()
					&& e.hasMoreElements(); i++, j++)
			{
				allbuckets[j] = (S3Bucket)e.nextElement();
			}
		}

		return allbuckets;
	}

	@Override
	public final String[] getBucketNames(boolean refresh) throws ServiceException, IOException
	{
		try
		{
			S3Bucket[] buckets = listAllBuckets(refresh);
			String[] seeds = new String[buckets.length];
			for (int i = 0; i < seeds.length; i++)
				seeds[i] = buckets[i].getName();
			return seeds;
		}
		catch (Exception e)
		{
			// Any failure, including a failed bucket listing, goes to handleError; null is
			// returned only if that returns.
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
				// Builds the virtual-host domain of each bucket: "photos" gives
				// "photos.s3.amazonaws.com". A null array gives null.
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
		S3Bucket bucket = findBucket(name);

		try
		{
			Preconditions.checkArgument(bucket != null, "Bucket " + name + " not found.");

			// if AWS Bucket location is not available
			if (!bucket.isLocationKnown())
			{
				logMessage("Get bucket details: " + bucket.getName(), true);
				String region = service.getBucketLocation(bucket.getName());
				logMessage("Succeeded", false);
				bucket.setLocation(region);
			}

			// prepare metadata instance
			StorageType storageType = StorageType.CONTAINER;
			String region = bucket.getLocation();
			LocationImpl storageLocation =
					new LocationImpl(LocationScope.REGION, (region == null ? "" : region),
							(region == null ? "" : region), null,
							new ArrayList<String>(), Collections.unmodifiableMap(bucket.getMetadataMap()));

			// Buckets are reported as containers with their creation date and metadata; the owner
			// id is set below when it is known.
			ContainerMetadata metadata =
					new ContainerMetadata(storageType, bucket.getName(), bucket.getName(), storageLocation,
							null, null, bucket.getCreationDate(), null,
							TransferUtils.convertObjectMapToStringMap(Collections.unmodifiableMap(bucket.getMetadataMap())), null);
			if (bucket.getOwner() != null)
			{
				metadata.owner = bucket.getOwner().getId();
			}

			return metadata;
		}
		catch (org.jets3t.service.ServiceException e)
		{
			handleError(e);
		}

		// NOT EXPECTED TO BE CALLED
		return null;
	}

	/**
	 * Synchronized on the session, like the cache refreshes, so lookups and refreshes of
	 * knownBuckets do not interleave.
	 */
	private synchronized S3Bucket findBucket(String path)
			throws ServiceException, IOException
	{
		// The root and paths that have no bucket part both give null; every other path gives a
		// bucket.
		if (isRootPath(path)) return null;

		String bucketPath = getBucketName(path);

		if (isRootPath(bucketPath)) return null;

		// if the matched bucket is found in the site settings, return it.
		if (site.getSettings().containsKey(bucketPath))
		{
			return (S3Bucket)(site.getSettings().get(bucketPath));
		}

		// find again for default mode. this finds based on cache
		try
		{
			// The cached list is searched first to avoid a request; an error there is ignored and
			// the fresh listing is tried.
			S3Bucket[] buckets2 = listAllBuckets(false);
			for (int i = 0; i < buckets2.length; i++)
			{
				if (buckets2[i].getName().equals(bucketPath))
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
			S3Bucket[] buckets2 = listAllBuckets(true);
			for (int i = 0; i < buckets2.length; i++)
			{
				if (buckets2[i].getName().equals(bucketPath))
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
		// An unlisted name, such as another account's bucket, gets a new entry that is cached. The
		// next lookup finds it without a listing, until a refresh clears the cache.
		S3Bucket pseudoEntry = new S3Bucket(bucketPath);

		knownBuckets.add(pseudoEntry);
		return pseudoEntry;
	}

	/**
	 * A URL that fetches the object until <code>expiration</code>, signed
	 * with the site's credentials (connects first if needed).
	 *
	 * @param virtualHost whether <code>bucketName</code> is a host name (a
	 *            CNAME of the bucket) that the URL addresses directly
	 * @return the URL, or null if it cannot be made
	 */
	public final String createSignedUrl(String bucketName, String objectKey, Date expiration,
			boolean virtualHost)
	{
		String url = null;
		if (bucketName != null && objectKey != null && ensureService())
		{
			try
			{
				// The expiry is passed in whole seconds, so a Date of 5999 ms gives 5.
				url = service.createSignedUrl("GET", bucketName, objectKey, null, null,
						expiration.getTime() / 1000, virtualHost);
				// Only path-style URLs name the endpoint host, so only they get the endpoint port
				// added.
				if (!virtualHost)
				{
					url = withEndpointPort(url);
				}
			}
			catch (RuntimeException e)
			{
				// Runtime failures are logged, and the method returns null instead of throwing.
				log.error(e.getMessage(), e);
			}
		}
		return url;
	}

	/**
	 * The public (unsigned) BitTorrent URL of the object of
	 * <code>file</code>; connects first if needed.
	 *
	 * @return the URL, or null for a bucket or when it cannot be made
	 */
	public final String getPublicUrl(FtpFile file)
	{
		String bucketName = getBucketName(file.getPath());
		String objectKey = getObjectKey(file.getPath());
		// A bucket path has no key, so it has no torrent URL and gives null, as does a failed
		// connection.
		if (bucketName == null || objectKey == null || !ensureService())
		{
			return null;
		}
		return withEndpointPort(service.createTorrentUrl(bucketName, objectKey));
	}

	/**
	 * Connects unless connected; false (and logged) if that fails.
	 */
	private boolean ensureService()
	{
		if (service != null)
		{
			return true;
		}
		try
		{
			// Failures are logged and shown as a warning; the caller sees only false.
			connect();
			return true;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			logWarning(DialogUtils.getErrorMessage(e));
			return false;
		}
	}

	/**
	 * Adds the endpoint's port to a URL jets3t made for the endpoint host
	 * when it is not the default port of the scheme.
	 */
	private String withEndpointPort(String url)
	{
		if (url == null)
		{
			return null;
		}
		Jets3tProperties props = service.getJetS3tProperties();
		String endpoint = service.getEndpoint();
		boolean https = url.startsWith("https://");
		int port = https ? props.getIntProperty("s3service.s3-endpoint-https-port", 443)
				: props.getIntProperty("s3service.s3-endpoint-http-port", 80);
		String prefix = (https ? "https://" : "http://") + endpoint;
		if (port != (https ? 443 : 80) && url.startsWith(prefix + "/"))
		{
			url = prefix + ":" + port + url.substring(prefix.length());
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
			// The policy text is returned as the service gives it; null remains only if
			// handleError returns.
			policy = service.getBucketPolicy(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3ServiceException e)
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
		catch (S3ServiceException e)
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
		catch (S3ServiceException e)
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
			// The flag is set on the bucket in one request.
			service.setRequesterPaysBucket(bucketName, isRequesterPays);
			logMessage("Succeeded", false);
		}
		catch (S3ServiceException e)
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
			result = service.isRequesterPaysBucket(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3ServiceException e)
		{
			handleError(e);
		}

		return result;
	}

	public final void setLifecycle(String bucketName, LifecycleConfig config)
			throws IOException, ServiceException
	{
		checkState(true);

		try
		{
			// An empty rule list deletes the lifecycle configuration instead of sending an empty
			// one.
			if (config.getRules().size() == 0)
			{
				logMessage("Delete life cycle config: " + bucketName, true);
				service.deleteLifecycleConfig(bucketName);
			}
			else
			{
				logMessage("Set life cycle config: " + bucketName, true);
				service.setLifecycleConfig(bucketName, config);
			}
			logMessage("Succeeded", false);
		}
		catch (S3ServiceException e)
		{
			handleError(e);
		}
	}

	public final LifecycleConfig getLifecycle(String bucketName) throws IOException, ServiceException
	{
		checkState(true);
		LifecycleConfig result = null;
		try
		{
			logMessage("Get life cycle config: " + bucketName, true);
			result = service.getLifecycleConfig(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3ServiceException e)
		{
			handleError(e);
		}

		return result;
	}

	public final void setWebsiteConfig(String bucketName, S3WebsiteConfig config)
			throws IOException, ServiceException
	{
		checkState(true);
		logMessage("Set website config: " + bucketName, true);

		try
		{
			// The website configuration replaces the bucket's current one.
			service.setWebsiteConfig(bucketName, config);
			logMessage("Succeeded", false);
		}
		catch (S3ServiceException e)
		{
			handleError(e);
		}
	}

	public final S3WebsiteConfig getWebsiteConfig(String bucketName)
			throws IOException, ServiceException
	{
		checkState(true);

		S3WebsiteConfig config = null;
		logMessage("Get website config: " + bucketName, true);

		try
		{
			config = service.getWebsiteConfig(bucketName);
			logMessage("Succeeded", false);
		}
		catch (S3ServiceException e)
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
		catch (S3ServiceException e)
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
			// Custom site properties are sent as object metadata only in path-style mode.
			for (Map.Entry<String, String> p : serverSite.customProperties.entrySet())
			{
				req.addMetadata(p.getKey(), p.getValue());
			}
		}

		if (serverSite != null && serverSite.isFeatureDisabled())
		{
			// When the site's feature flag is disabled, REDUCED_REDUNDANCY replaces any storage
			// class set earlier.
			req.setStorageClass(S3Session.STORAGE_CLASS_REDUCED_REDUNDANCY);
		}

		if (serverSite != null && serverSite.keepFileDate)
		{
			// When the site's keepFileDate flag is set, AES256 server-side encryption is
			// requested.
			req.setServerSideEncryptionAlgorithm(S3Object.SERVER_SIDE_ENCRYPTION__AES256);
		}
	}

	@Override
	public final MultipartUpload createUploadHandle(String uploadId, FileEntry source)
	{
		// Rebuilds the handle of an upload already started, from its id and the bucket and key of
		// the source path; if either argument is missing, null is returned.
		if (uploadId != null && source != null)
		{
			String bucketPath = source.getPath();
			String bucketName = getBucketName(bucketPath);
			String objectKey = getObjectKey(bucketPath);
			return new MultipartUpload(uploadId, bucketName, objectKey);
		}
		return null;
	}

	@Override
	public final MultipartUpload startMultipartUpload(FileEntry file, String path,
			ContentSpec contentSpec, long partSize) throws IOException, ServiceException
	{
		checkState(true);

		path = normalizePath(path);
		String bucketName = getBucketName(path);
		String objectKey = getObjectKey(path);

		MultipartUpload handle = null;
		try
		{
			// prepare path information
			Preconditions.checkArgument(bucketName != null, "Bucket is not found");
			Preconditions.checkArgument(objectKey != null, "object is not found");

			// The progress counters are reset once at the start, so they cover all parts of the
			// upload.
			if (transfer != null)
			{
				transfer.reset();
			}

			logMessage("Multipart Start Upload for " + path, true);

			// converting permssion
			org.jets3t.service.acl.AccessControlList perm = toAcl(contentSpec == null ? null : contentSpec.acl);

			Map<String, String> pathStyleCustomProp = null;
			if (site.isUsePathStyle())
			{
				pathStyleCustomProp = site.customProperties;
			}

			S3ObjectInfo request = DownloadHandlerFactory
					.buildRequestHeaders(objectKey, file,
							(contentSpec == null || contentSpec.file == null) ? file : contentSpec.file,
							(contentSpec == null) ? null : contentSpec.md5Hash, site, false,
							pathStyleCustomProp, perm, transfer);
			request.setStorageClass(site.storageClass);
			applyRequestHeaders(site, request);
			// the length of the whole file is not a header of the start request
			request.removeMetadata("Content-Length");

			// Only the upload is opened here; the parts and the completion follow as separate
			// calls that pass this handle.
			handle = service.multipartStartUpload(bucketName, request);
		}
		catch (Exception e)
		{
			handleError(e);
		}

		return handle;
	}

	@Override
	public final MultipartPart uploadPart(MultipartUpload handle, FileEntry file, int partNumber,
			long partSize) throws IOException, ServiceException
	{
		checkState(true);

		MultipartPart part = null;
		logMessage("Multipart Upload Part " + partNumber, true);
		try
		{
			// setting up request
			S3Object req = new S3Object(handle.getObjectKey());
			req.setStorageClass(site.storageClass);

			// The part's length comes from the file size, the part size and the part number, so
			// the last part may be shorter.
			long size = AbstractFileSystem.partLength(file.getSize(), partSize, partNumber);
			req.setContentLength(size);

			// The chunk starts at partNumber * partSize: with a part size of 5242880 bytes, part 2
			// starts at byte 10485760.
			ChunkBody body = new ChunkBody(file.openInputStream(),
					((long)partNumber) * partSize, size);
			req.setDataInputStream(body);

			// update MD5 header information
			byte[] digest = DateFormats.computeMd5(body, transfer);
			// The digest is sent twice: in hex as md5-hash metadata and in base64 as the
			// Content-MD5 header.
			req.addMetadata("md5-hash", DateFormats.toHex(digest));
			req.addMetadata("Content-MD5", DateFormats.encodeBase64(digest));

			// reset input position
			body.reset();

			if (this.transfer != null)
			{
				transfer.limit = Long.MAX_VALUE;
				service.transferState = this.transfer;
			}

			try
			{
				// Part numbers here are zero-based, while the service numbers parts from 1.
				part = service.multipartUploadPart(handle, Integer.valueOf(partNumber + 1), req);
			}
			finally
			{
				// The transfer state is detached even when the part fails.
				service.transferState = null;
			}
			logMessage("Succeeded", false);
		}
		catch (S3ServiceException e)
		{
			handleError(e);
		}

		return part;
	}

	/**
	 * complete the multipart upload.
	 */
	@Override
	public final MultipartCompleted completeMultipartUpload(MultipartUpload handle, long mtime,
			String path) throws IOException, ServiceException
	{
		checkState(true);

		logMessage("Multipart Complete Upload", true);
		try
		{
			// The completed result comes from the service; null remains only if handleError
			// returns.
			MultipartCompleted des = service.multipartCompleteUpload(handle);
			logMessage("Succeeded", false);
			return des;
		}
		catch (S3ServiceException e)
		{
			handleError(e);
		}
		return null;
	}

	@Override
	public final void abortMultipartUpload(MultipartUpload handle)
			throws IOException, ServiceException
	{
		checkState(true);

		logMessage("Multipart Abort Upload", true);
		try
		{
			// Aborting ends the upload on the server side.
			service.multipartAbortUpload(handle);
			logMessage("Succeeded", false);
		}
		catch (S3ServiceException e)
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
			org.jets3t.service.acl.AccessControlList perm = null;

			// get bucket
			S3Bucket bucket = findBucket(path);

			// get the object key
			String objectKey = getObjectKey(path);

			if (bucket != null)
			{
				if (objectKey == null)
				{
					// A null key means the path is the bucket, so the bucket's ACL is read.
					perm = service.getBucketAcl(bucket);
				}
				else
				{
					perm = service.getObjectAcl(bucket, objectKey);
				}

				if (perm != null)
				{
					logMessage("Succeeded", false);
					// Google Storage ACLs are wrapped as AclPermissions, and all others as
					// AccessControlList.
					return site.isGoogleStorage() ? new AclPermissions(perm) : new AccessControlList(perm);
				}
				logWarning("Access Control List is not found");
			}
			else
			{
				logWarning("Bucket is not found");
			}
		}
		catch (org.jets3t.service.ServiceException e)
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
		// Always throws; this store gives no way to set an object's modification time.
		throw new ServiceException(message);
	}

	@Override
	public final void setLoggingStatus(String bucketName, StorageBucketLoggingStatus logInfo, boolean enable)
			throws IOException, ServiceException
	{
		try
		{
			logMessage("SET Bucket Logging Status: " + bucketName, true);
			// The status must be an S3BucketLoggingStatus; any other type fails the cast, and the
			// error goes to handleError.
			service.setBucketLoggingStatus(bucketName, (S3BucketLoggingStatus)logInfo, enable);
			logMessage("Succeeded", false);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public final StorageBucketLoggingStatus getLoggingStatus(String bucketName)
			throws IOException, ServiceException
	{
		try
		{
			logMessage("GET Bucket Logging Status: " + bucketName, true);
			S3BucketLoggingStatus result = service.getBucketLoggingStatus(bucketName);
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
	public final DistributionConfig getDistributionConfig(boolean isStreaming, String id)
			throws IOException, ServiceException
	{
		try
		{
			String operation = "GET " + (isStreaming ? "Streaming " : "") + "Distribution config";
			logMessage(operation, true);

			DistributionConfig config = null;
			// Streaming and download distributions are read through separate CloudFront calls.
			if (isStreaming)
			{
				config = getCloudFrontService().getStreamingDistributionConfig(id);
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
					(config.isStreamingDistributionConfig() ? "CREAT Streaming Distribution" : "CREAT Download Distribution"),
					true);
			// Only CloudFront errors go to handleError; any other exception reaches the caller
			// directly.
			Distribution result = getCloudFrontService().createDistribution(config);
			logMessage("Succeeded", false);
			return result;
		}
		catch (CloudFrontServiceException e)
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
			// The updated configuration returned by CloudFront is passed on to the caller.
			DistributionConfig result =
					getCloudFrontService().updateDistributionConfig(id, config);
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
						(isStreaming ? getCloudFrontService().listStreamingDistributions()
								: getCloudFrontService().listDistributions());

				logMessage("Succeeded", false);
				return result;
			}
			else
			{
				// The argument is a path whose bucket part is used, so an empty bucket name or the
				// bare path separator is refused.
				String domain = getBucketName(bucketName);
				if (domain != null && !domain.equals("")
						&& !domain.equals(site.getPathSeparator()))
				{
					logMessage(operation + " for bucket " + domain, true);
					List<Distribution> distributions = getCloudFrontService()
							.listDistributionsByBucketName(isStreaming, domain);
					Distribution[] result = distributions.toArray(new Distribution[distributions.size()]);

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
	 * delete a distribution; an enabled one is disabled first (CloudFront
	 * deletes only disabled distributions whose change is deployed).
	 * 
	 * @param config the distribution to delete
	 */
	public final void deleteDistribution(Distribution config) throws IOException, ServiceException
	{
		try
		{
			CloudFrontService cloudFront = getCloudFrontService();
			boolean streaming = (config instanceof StreamingDistribution);
			String id = config.getId();
			if (config.isEnabled())
			{
				logMessage("DISABLE Distribution " + id, true);
				if (streaming)
				{
					cloudFront.disableStreamingDistributionForDeletion(id);
				}
				else
				{
					cloudFront.disableDistributionForDeletion(id);
				}
				logMessage("Succeeded", false);
			}

			logMessage("DELETE Distribution " + id, true);
			try
			{
				if (streaming)
				{
					cloudFront.deleteStreamingDistribution(id);
				}
				else
				{
					cloudFront.deleteDistribution(id);
				}
			}
			catch (CloudFrontServiceException e)
			{
				// This error code means the disable change has not finished yet, so a message
				// asking to retry later replaces the raw error.
				if ("DistributionNotDisabled".equals(e.getErrorCode()))
				{
					throw new ServiceException("The distribution " + id + " is being disabled; "
							+ "delete it again once its status is Deployed", e);
				}
				throw e;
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
	 * @throws CloudFrontServiceException on error
	 */
	public final CloudFrontService getCloudFrontService() throws CloudFrontServiceException
	{
		// The CloudFront service is created once from the site's login and password, always with
		// plain AWS credentials, and disconnect does not discard it.
		if (identityService == null)
		{
			// Create a CloudFront service object.
			String login = site.getUsername();
			String password = site.getPasswordText();

			AWSCredentials credential = new AWSCredentials(login, password);

			Jets3tProperties jets3tProperties =
					Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME);
			identityService = new CloudFrontService(credential, null, null, jets3tProperties);
		}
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
	public final Invalidation invalidate(String customDistributionId, String[] paths,
			String callerRefId) throws IOException, ServiceException
	{
		Invalidation status = null;

		try
		{
			// The paths are joined only for the log line; the array itself is sent to CloudFront.
			String files = String.join(",", paths);
			logMessage("Invalidate object " + files + " on distribution " + customDistributionId,
					true);

			status = getCloudFrontService().invalidateObjects(customDistributionId, paths, callerRefId);

			logMessage("Invalidate status: " + status.getStatus(), false);
		}
		catch (CloudFrontServiceException e)
		{
			handleError(e);
		}

		return status;
	}

	/**
	 * Sets the session log, also for the requests of the service.
	 */
	@Override
	public void setListener(StepListener listener)
	{
		super.setListener(listener);
		// Without a service, connect attaches the step listener later when it builds the service.
		if (service != null)
		{
			service.setListener(listener);
		}
	}

	/**
	 * Sets the body of an upload: the file as it is, or, where the site
	 * compresses (gzip) or encrypts the objects it uploads, the file
	 * compressed and/or encrypted into a temporary file.
	 * 
	 * @return the temporary file, to delete after the upload, or null
	 */
	private File setBody(S3Object req, FileEntry source) throws Exception
	{
		boolean gzip = site.isPreserveTimestamps();
		boolean encrypt = site.isAutoSaveKeys();
		// Without compression or encryption the source is streamed directly, with its own size as
		// the content length.
		if (!gzip && !encrypt)
		{
			req.setDataInputStream(source.openInputStream());
			req.setContentLength(source.getSize());
			return null;
		}

		File encoded = File.createTempFile("dalrinex", ".upload");
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = source.openInputStream();
			out = new FileOutputStream(encoded);
			// Encryption wraps the file stream first and gzip wraps that, so the data is
			// compressed first and then encrypted before it reaches the file.
			if (encrypt)
			{
				out = new AesCipher(site.getPassphrase(), Site.getDefaultEncryptionAlgorithm(),
						Site.getDefaultVersion(), 256).encrypt(out);
			}
			if (gzip)
			{
				out = new GZIPOutputStream(out);
			}
			TransferUtils.copyStream(in, out, null);
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				// Closing the outermost stream closes the whole chain, so the gzip trailer is
				// written through the cipher stream into the file.
				out.close();
			}
		}
		// The content length is the size of the encoded file, not of the source.
		req.setDataInputFile(encoded);
		req.setContentLength(encoded.length());
		return encoded;
	}

	/**
	 * The last modified date of an object; also when the server sent the
	 * header in lower case, which jets3t leaves unparsed.
	 */
	private static Date lastModified(StorageObject details)
	{
		Object value = details.getMetadata(StorageObject.METADATA_HEADER_LAST_MODIFIED_DATE);
		// jets3t may already have parsed the header into a Date; a string value is parsed here as
		// an RFC 822 date.
		if (value instanceof Date)
		{
			return (Date) value;
		}
		if (value != null)
		{
			try
			{
				return ServiceUtils.parseRfc822Date(value.toString());
			}
			catch (ParseException e)
			{
				// An unparsable date is only logged, and null is returned.
				log.warn("Invalid Last-Modified date: " + value);
			}
		}
		return null;
	}

	/**
	 * The metadata of an object that can be changed and sent back: its HTTP
	 * headers (Content-Type ...) and user metadata, without what the server
	 * reports about the request and the object (ETag, dates, request ids).
	 */
	private static Map<String, Object> editableMetadata(StorageObject details)
	{
		Map<String, Object> metadata = details.getModifiableMetadata();
		Map<String, Object> service = details.getServiceMetadataMap();
		if (service != null)
		{
			// Every key that the service reports is removed, so only the headers and the user
			// metadata remain.
			metadata.keySet().removeAll(service.keySet());
		}
		return metadata;
	}

	/**
	 * createPlaceholder - do actual creation of the placholder object.
	 * 
	 * @param path
	 */
	private boolean createPlaceholder(String path) throws IOException, ServiceException
	{
		// mkdir with null options creates the placeholder with the private ACL and the site's
		// default headers, and the result is always true.
		mkdir(path, null);
		return true;
	}
}
