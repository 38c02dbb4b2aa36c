package unnamed;

import java.io.IOException;

import org.jclouds.blobstore.domain.StorageMetadata;
import org.jets3t.service.model.StorageBucketLoggingStatus;

/**
 * Metadata of the objects and buckets (containers, vaults) of the object
 * stores. What a store cannot do is refused with a ServiceException.
 */
public interface Resource
{
	/**
	 * The metadata of the object at <code>path</code>; a path ending in "/"
	 * names a folder placeholder.
	 */
	public StorageMetadata getDetails(String path) throws IOException, ServiceException;

	/**
	 * The metadata of a bucket, named by its name or by a path in it.
	 */
	public StorageMetadata getBucketDetails(String name) throws ServiceException, IOException;

	/**
	 * Replaces the user metadata of the object at <code>path</code>.
	 */
	public default void updateMetadata(String path, StorageMetadata metadata)
			throws IOException, ServiceException
	{
		// Stores whose metadata cannot be changed keep this default, so callers must expect a
		// ServiceException.
		throw new ServiceException("Operation not supported.");
	}

	/**
	 * Replaces the user metadata of a bucket.
	 */
	public default void updateBucketMetadata(String name, StorageMetadata metadata)
			throws ServiceException, IOException
	{
		throw new ServiceException("Operation not supported.");
	}

	/**
	 * The names of the buckets of the account.
	 */
	public default String[] getBucketNames(boolean refresh) throws ServiceException, IOException
	{
		throw new ServiceException("Operation not supported.");
	}

	/**
	 * Turns the access log of a bucket on or off.
	 */
	public default void setLoggingStatus(String bucketName, StorageBucketLoggingStatus status, boolean enable)
			throws IOException, ServiceException
	{
		throw new ServiceException("Operation not supported.");
	}

	/**
	 * The access-log setting of a bucket, refused by default like the other optional operations.
	 */
	public default StorageBucketLoggingStatus getLoggingStatus(String bucketName)
			throws IOException, ServiceException
	{
		throw new ServiceException("Operation not supported.");
	}
}
