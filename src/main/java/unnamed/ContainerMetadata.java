package unnamed;

import java.net.URI;
import java.util.Date;
import java.util.Map;

import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.Location;

/**
 * The metadata of a bucket (container), with the id of its owner.
 */
public class ContainerMetadata extends StorageMetadataImpl {

	/** The canonical id of the owner of the bucket, or null if unknown. */
	public String owner = null;

	/**
	 * Every argument goes to StorageMetadataImpl unchanged. The owner field is not a parameter and
	 * stays null until it is set afterwards.
	 */
	public ContainerMetadata(StorageType type, String id, String name, Location location, URI uri,
			String eTag, Date creationDate, Date lastModified, Map<String, String> userMetadata,
			Long size) {
		super(type, id, name, location, uri, eTag, creationDate, lastModified, userMetadata, size);
	}
}
