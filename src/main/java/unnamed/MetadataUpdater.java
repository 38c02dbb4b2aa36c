package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;

/**
 * Reads and replaces the metadata of objects through the session of their
 * site (Resource.getDetails and updateMetadata of the object store clients);
 * the queue's "set metadata" items use it.
 */
public final class MetadataUpdater implements MetadataHandler {

	/**
	 * The metadata of the object of <code>entry</code> (headers such as
	 * Content-Type, and user metadata), or null for a bucket.
	 */
	@Override
	public Map getMetadata(RemoteSession session, FileEntry entry) throws IOException, ServiceException {
		// A path without an object key is a bucket, which has no metadata here.
		if (AbstractFileSystem.getObjectKey(entry.getPath()) == null) {
			return null;
		}
		StorageMetadata details = session.getMetadata(objectPath(entry));
		if (details == null) {
			return null;
		}
		// Only user metadata is returned, as a copy, so edits by the caller do not touch details.
		return new HashMap<String, String>(details.getUserMetadata());
	}

	/**
	 * Replaces the metadata of the object of <code>entry</code>.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void store(RemoteSession session, FileEntry entry, Map metadata) throws IOException, ServiceException {
		String path = objectPath(entry);
		String key = AbstractFileSystem.getObjectKey(path);
		if (key == null) {
			throw new ServiceException("Metadata can only be set on files and folders: " + entry.getPath());
		}
		session.connect();
		if (!(session.client instanceof Resource)) {
			throw new ServiceException("Operation not supported.");
		}
		// The current details are read so that everything except the user metadata keeps its
		// value.
		StorageMetadata details = session.getMetadata(path);
		Map<String, String> values = new HashMap<String, String>();
		for (Object name : metadata.keySet()) {
			Object value = metadata.get(name);
			// Null names and values are dropped. The others are stored by their toString.
			if (name != null && value != null) {
				values.put(name.toString(), value.toString());
			}
		}
		StorageMetadata update = new StorageMetadataImpl(details.getType(), details.getProviderId(), key,
				details.getLocation(), details.getUri(), details.getETag(), details.getCreationDate(),
				details.getLastModified(), values, details.getSize());
		((Resource) session.client).updateMetadata(path, update);
	}

	/**
	 * The path of the object of an entry: a folder is its placeholder
	 * object, "dir/".
	 */
	private static String objectPath(FileEntry entry) {
		String path = AbstractFileSystem.normalizePath(entry.getPath());
		// A folder "photos" becomes "photos/".
		if (entry.isDirectory() && !path.endsWith("/")) {
			path += "/";
		}
		return path;
	}
}
