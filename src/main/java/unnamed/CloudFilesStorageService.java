/*
 * Connects to a Swift-based object store through jclouds and reads or updates container and object
 * metadata through the Swift API. setConnectionInfo must run before connect: on its first call it
 * loads the site's property text and sets root, which createBlobStoreContext uses as the jclouds
 * provider id and resolveProperty uses to choose a default region. connect builds the context and
 * blob store from the site's credentials. The metadata methods then unwrap SwiftApi from that
 * context, scope each call to the resolved region, and pass any failure to handleError.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;
import org.jclouds.openstack.swift.v1.SwiftApi;
import org.jclouds.openstack.swift.v1.blobstore.RegionScopedBlobStoreContext;
import org.jclouds.openstack.swift.v1.domain.Container;
import org.jclouds.openstack.swift.v1.features.ContainerApi;
import org.jclouds.openstack.swift.v1.features.ObjectApi;

public final class CloudFilesStorageService extends BlobStoreFileSystem {

    /**
     * Loaded once and never reset, so a later setConnectionInfo with a different site keeps the
     * first site's properties and provider.
     */
    private Properties properties = null;

    public CloudFilesStorageService() {
        super("rackspace-cloudfiles-us");
    }

    @Override
    public final void setConnectionInfo(Site site) throws IOException, ServiceException {
        super.setConnectionInfo(site);

        if (properties == null) {
            properties = new Properties();
            // A failed load is only logged, and properties stays an empty object, so every lookup
            // below falls back to its default.
            try {
                properties.load(new StringReader(this.site.propertiesText));
            } catch (IOException e) {
                log.warn("Failed to load property for SWIFT", e);
            }
            // Without a "provider" entry, root becomes "rackspace-cloudfiles-us".
            this.root = resolveProperty("provider");
        }
    }

    /**
     * Returns the named property; "provider" and "jclouds.region" get defaults when absent. The
     * region default follows root: "rackspace-cloudfiles-uk" gives LON, and the US provider or any
     * other gives IAD, so a UK site with no region entry resolves to LON. root must be set before
     * the region is asked for, since it is dereferenced.
     */
    private String resolveProperty(String propertyName) {
        if ("provider".equals(propertyName)) {
            return properties.getProperty("provider", "rackspace-cloudfiles-us");
        } else if ("jclouds.region".equals(propertyName)) {
            String region = "IAD";
            if (this.root.equals("rackspace-cloudfiles-us")) {
                region = "IAD";
            } else if (this.root.equals("rackspace-cloudfiles-uk")) {
                region = "LON";
            }
            return properties.getProperty("jclouds.region", region);
        }
        return properties.getProperty(propertyName);
    }

    @Override
    protected final BlobStoreContext createBlobStoreContext(String username, String password) {
        // Every loaded property is passed as a jclouds override, so settings in the site text
        // reach the context; properties must already be loaded by setConnectionInfo.
        return ContextBuilder.newBuilder(this.root)
                .credentials(username,
                        password)
                .overrides(properties)
                .buildView(RegionScopedBlobStoreContext.class);
    }

    @Override
    public final void connect() throws IOException, ServiceException {
        checkState(false);
        String username = site.getUsername();
        String password = site.getPasswordText();
        try {
            this.context = createBlobStoreContext(username,
                    password);
            this.blobStore = context.getBlobStore();
            // Only reached once both context and blobStore are set, so the listing starts at the
            // root of the new connection.
            changeDirectory("/");
        } catch (Exception e) {
            // Every failure, including an IllegalArgumentException or a jclouds error, becomes a
            // ServiceException carrying only the message text.
            throw new ServiceException(e.getMessage());
        }

    }

    @Override
    public final Permission getFileAttributes(String name) throws IOException, ServiceException {
        // Returns null for every name.
        return null;
    }

    @Override
    public final StorageMetadata getBucketDetails(String name) throws ServiceException, IOException {
        checkState(true);

        try {

            String path = normalizePath(name);
            String bucketName = getBucketName(path);

            logMessage("GET container metadata: " +
                    bucketName, true);
            // A failed check throws IllegalArgumentException, which the catch below hands to
            // handleError like any Swift error.
            Preconditions.checkArgument(bucketName != null && isContainerAvailable(bucketName),
                    "Container is not available");

            SwiftApi api = (SwiftApi) context.unwrapApi(SwiftApi.class);
            ContainerApi containerApi = api.getContainerApi(resolveProperty("jclouds.region"));
            Container base = containerApi.get(bucketName);

            StorageType type = StorageType.CONTAINER;
            // The Swift container becomes a jclouds StorageMetadata: its name serves as id, name,
            // URI and ETag-position value, and its metadata is kept both in the region-scoped
            // location (converted to an Object map) and as user metadata.
            LocationImpl location = new LocationImpl(LocationScope.REGION,
                    base.getName(),
                    "",
                    null,
                    new ArrayList<>(),
                    TransferUtils.convertStringMapToObjectMap(base.getMetadata()));
            StorageMetadata result = new StorageMetadataImpl(type,
                    base.getName(),
                    base.getName(),
                    location,
                    URI.create(base.getName()),
                    base.getName(),
                    null,
                    null,
                    base.getMetadata(),
                    null);
            logMessage("Succeeded", false);
            return result;
        } catch (Exception e) {
            this.handleError(e);
        }
        // Reached only when handleError returns instead of throwing.
        return null;
    }

    @Override
    public final void updateMetadata(String name, StorageMetadata target) throws IOException, ServiceException {
        checkState(true);

        try {

            String path = normalizePath(name);

            logMessage("UPDATE Metadata: " +
                    path, true);

            //check source
            String bucketName = getBucketName(path);
            // An object path needs both a container and a key; a bare container path fails the
            // second check.
            Preconditions.checkArgument(bucketName != null, "Container is not available");
            String objectKey = getObjectKey(path);
            Preconditions.checkArgument(objectKey != null, "Object key is not available");

            SwiftApi api = (SwiftApi) context.unwrapApi(SwiftApi.class);
            ObjectApi objectApi = api.getObjectApi(resolveProperty("jclouds.region"), bucketName);
            // Only user metadata from target is sent to the object.
            objectApi.updateMetadata(objectKey, target.getUserMetadata());

            logMessage("Succeeded", false);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public final void updateBucketMetadata(String name, StorageMetadata target)
            throws ServiceException,
            IOException {
        checkState(true);

        try {
            String path = normalizePath(name);

            logMessage("UPDATE Metadata: " +
                    path, true);

            //check source
            String bucketName = getBucketName(path);
            Preconditions.checkArgument(bucketName != null, "Container is not available");
            String objectKey = getObjectKey(path);
            // The reverse of updateMetadata: the path must name a container alone, so a path with
            // an object key is rejected.
            Preconditions.checkArgument(objectKey == null, "Object key should be empty");

            SwiftApi api = (SwiftApi) context.unwrapApi(SwiftApi.class);
            ContainerApi containerApi = api.getContainerApi(resolveProperty("jclouds.region"));
            customizeMetadata(target.getUserMetadata());
            containerApi.updateMetadata(bucketName, target.getUserMetadata());

            logMessage("Succeeded", false);
        } catch (Exception e) {
            handleError(e);
        }
    }

}
