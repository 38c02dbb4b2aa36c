/*
 * Exposes a jclouds BlobStore through the program's file-system interface. Each path is split into
 * a container name and an object key, which are then mapped onto container or blob calls. connect
 * must run first: it builds the context and store through createBlobStoreContext, and disconnect
 * clears both. Most operations check state, normalize and log the path, validate the container and
 * key with Preconditions, call the store, and pass any exception to handleError. Folders are
 * zero-length blobs whose keys end in "/", written by mkdir and changeDirectory. A shared
 * TransferState carries the listener and cancel flag, and multipart calls carry blob metadata
 * inside the jets3t upload handle.
 */
package unnamed;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.BlobAccess;
import org.jclouds.blobstore.domain.BlobBuilder;
import org.jclouds.blobstore.domain.BlobMetadata;
import org.jclouds.blobstore.domain.ContainerAccess;
import org.jclouds.blobstore.domain.MultipartPart;
import org.jclouds.blobstore.domain.MultipartUpload;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.BlobMetadataImpl;
import org.jclouds.blobstore.options.CopyOptions;
import org.jclouds.blobstore.options.GetOptions;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.io.MutableContentMetadata;
import org.jclouds.io.Payload;
import org.jclouds.io.payloads.BaseMutableContentMetadata;
import org.jclouds.io.payloads.InputStreamPayload;
import org.jets3t.service.multi.DownloadPackage;

/**
 * BlobStoreFileSystem class will establish a link between a file system and Object Storage, using jClouds.
 */
public class BlobStoreFileSystem extends AbstractFileSystem implements FileSystemAccess, CopyTarget, Resource {

    /**
     * Root path.
     */
    protected String root;

    /**
     * Transfer control.
     */
    private TransferState transfer = new TransferState();

    /**
     * Storing the container who's metadata are available.
     */
    private Set<String> knownContainers = new HashSet<>();

    /**
     * Create a new instance.
     */
    public BlobStoreFileSystem(String root) {
        // Only stores the root string. No store is contacted here; context and blobStore stay null
        // until connect succeeds.
        this.root = root;
    }

    /* Protected Methods - Customized behaviors */

    protected BlobStoreContext createBlobStoreContext(String accountName, String accountPassword) {
        // Subclasses must override this for connect to work. Without an override, connect catches
        // this exception and rethrows it as a ServiceException carrying only its message.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Hook called by put after TransferUtils has built the user metadata map and before the blob
     * is built. Entries added, changed or removed here become the blob's stored user metadata. The
     * default leaves the map as it is.
     */
    protected void customizeMetadata(Map<String, String> metadata) {
        // Do nothing
    }

    /* Contexts */

    /**
     * The entry point for blob store.
     */
    protected BlobStoreContext context = null;

    /**
     * The blob store for the active connection.
     */
    protected BlobStore blobStore = null;


    /* Utils */

    /**
     * Perform the list objects API call. It will be used in listDirectory method.
     *
     * @param container Container name.
     * @param prefix    Folder Path.
     */
    private List<StorageMetadata> listObjects(final String container, final String prefix) {
        // The "/" delimiter limits the listing to one level under the prefix. With keys "a/b.txt"
        // and "a/c/d.txt" and prefix "a/", the store returns "a/b.txt" plus the common prefix
        // "a/c/" instead of the deeper key.
        ListContainerOptions options = new ListContainerOptions().delimiter("/").prefix(prefix);
        List<StorageMetadata> list = new ArrayList<>();

        // Keeps requesting pages until the store reports no next marker or the transfer is
        // cancelled. Results from every page are appended to one list.
        for (; ;) {
            // The cancel flag is checked before each page request. A cancelled listing therefore
            // returns the entries gathered so far, without an error.
            if (transfer != null && transfer.isCancelled()) {
                break;
            }
            PageSet<? extends StorageMetadata> set = blobStore.list(container, options);
            list.addAll(set);
            if (set.getNextMarker() == null) {
                break;
            }
            // Moves the options past the last returned entry. Without this step each request would
            // fetch the same first page again.
            options = options.afterMarker(set.getNextMarker());
            logMessage("LIST with next marker " + set.getNextMarker(), true);
        }
        return list;
    }

    /**
     * Returns the container and a folder prefix that always ends in "/", or "" when the path has
     * no key. For example, a key "docs" becomes "docs/", so a listing under it cannot also match
     * "docs2/x". A null key becomes "", which lists the container's top level.
     */
    private static PathPair<String, String> parseLocation(final String path) {
        String bucketName = getBucketName(path);
        String objectName = getObjectKey(path);
        if (objectName == null) {
            objectName = "";
        } else if (!objectName.endsWith("/")) {
            objectName += "/";
        }
        return new PathPair<>(bucketName, objectName);
    }


    /**
     * Lists containers for the root path; for any other path it lists the direct children of the
     * folder prefix inside its container. The result mixes blob entries and common-prefix entries
     * from the delimiter listing.
     */
    private List<StorageMetadata> listDirectory(final String workDir)
            throws IOException, ServiceException {
        checkState(true);
        try {
            String normalizedPath = normalizePath(workDir);
            logMessage("LIST " + normalizedPath, true);

            // Handle the root folder.
            if (isRootPath(normalizedPath)) {
                // At the root, the entries are the containers themselves, fetched in a single
                // unpaged call.
                PageSet<? extends StorageMetadata> rsp = blobStore.list();
                logMessage("Succeeded", false);
                List<StorageMetadata> list = new ArrayList<>();
                list.addAll(rsp);
                // The cache is cleared and refilled from this full container listing. This is the
                // only place where names leave knownContainers, so containers that no longer exist
                // drop out here.
                knownContainers.clear();
                for (int i = 0; i < list.size(); i++) {
                    knownContainers.add(list.get(i).getName());
                }
                return list;
            }

            PathPair<String, String> pair = parseLocation(normalizedPath);
            String containerName = pair.root;
            String prefix = pair.path;
            List<StorageMetadata> list = listObjects(containerName, prefix);
            logMessage("Succeeded", false);
            return list;
        } catch (Exception ex) {
            handleError(ex); // Should throw an exception
        }

        // Reached only if handleError returns instead of throwing. Every path through this method
        // must either return a list or throw.
        throw new ServiceException("Should not reach here");
    }

    /**
     * Checks the cache first and asks the store only on a miss. Positive answers are cached and
     * negative ones are not, so a container created later is found by the next call. The price is
     * one remote existence check per miss.
     */
    protected final boolean isContainerAvailable(String containerName) {
        if (knownContainers.contains(containerName)) {
            return true;
        } else if (blobStore.containerExists(containerName)) {
            knownContainers.add(containerName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creating a place holder which is used to show an empty folder in storage.
     */
    private boolean createPlaceholder(String fullPath) throws IOException, ServiceException {
        // Delegates to mkdir with no options, so the placeholder is the same zero-length "key/"
        // blob that mkdir writes. mkdir routes its own failures to handleError, and this method
        // returns true whenever mkdir returns.
        mkdir(fullPath, null);
        return true;
    }

    /* Static methods */

    public static boolean isFolderBlob(Blob obj) {
        // A blob counts as a folder when isFolderName accepts its name and content length, or else
        // when its metadata type is FOLDER. Either test alone is enough.
        if (isFolderName(obj.getMetadata().getName(), obj.getMetadata().getContentMetadata()
                .getContentLength())) {
            return true;
        } else if (obj.getMetadata().getType() == StorageType.FOLDER) {
            return true;
        }
        return false;
    }


    /**
     * Set transfer listener. The limit of data is ignored.
     */
    @Override
    public final void setProgressListener(TransferListener listener, long limit) {
        // The limit argument is not used. Both overloads only replace the listener in the shared
        // TransferState, so every later list, upload or download reports to the new listener.
        this.transfer.listener = listener;
    }

    /**
     * Set transfer listener
     */
    @Override
    public final void setProgressListener(TransferListener listener) {
        this.transfer.listener = listener;
    }

    /**
     * Establish connection with the blob store.
     */
    @Override
    public void connect() throws IOException, ServiceException {
        checkState(false);
        try {
            // The credentials come from the site. Any failure here, including the default
            // UnsupportedOperationException, is rethrown as a ServiceException that carries only
            // the message.
            this.context = createBlobStoreContext(site.getUsername(), site.getPasswordText());
            this.blobStore = context.getBlobStore();

            // Try to make the root
            setWorkingDirectory("/");
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage());
        }
    }

    /**
     * Check whether connection is established.
     */
    @Override
    public final boolean isConnected() {
        // The connection counts as open as soon as blobStore is set. disconnect sets it back to
        // null.
        return blobStore != null;
    }

    /**
     * Get blob size
     *
     * @return blob size
     */
    @Override
    public final long getSize(final String fileName) throws IOException, ServiceException {
        // The size comes from the full metadata request that getDetails makes, including its
        // container check and logging.
        StorageMetadata properties = getDetails(fileName);
        return properties.getSize();
    }

    /**
     * Set flag to cancel the current transfer.
     */
    @Override
    public final void cancelTransfer() {
        log.debug("cancel Transfer performed");
        // Only sets the flag in the shared TransferState. listObjects checks it between pages;
        // put, get and the multipart calls work on the same state object.
        this.transfer.cancel();
    }

    /**
     * Uploads one file as a single blob, streaming from src through a ProgressInputStream tied to
     * the shared transfer state. The content length is taken from src.getSize(), and user metadata
     * is built from src, spec.file, spec.md5Hash and the site settings.
     */
    @Override
    public final UploadResult2 put(final FileEntry src, final String dst,
                                         final boolean isResume, final ContentSpec spec)
            throws IOException, ServiceException {
        checkState(true);
        try {
            // Parse file path
            String fullPath = normalizePath(dst);
            logMessage("PUT  to " + fullPath
                    + (site.isPreserveTimestamps() ? ", GZip Compressed" : ""), true);
            String containerName = getBucketName(fullPath);
            // The container must be known or confirmed by the store before anything is sent.
            // isContainerAvailable may make a remote existence call here.
            Preconditions.checkArgument(containerName != null
                            && isContainerAvailable(containerName),
                    "Container is not available");

            String key = getObjectKey(fullPath);
            // Keys ending in "/" are folder placeholders, the kind mkdir writes, so a path such as
            // "/box/docs/" is rejected for a file upload.
            Preconditions.checkArgument(key != null && !key.endsWith("/"),
                    "Object key is not valid: %s", key);

            // Set upload options
            if (transfer != null) {
                // Resets the shared state before this upload's stream is wrapped in the progress
                // stream built below.
                transfer.reset();
            }
            // Build common headers
            FileEntry entry = spec.file;
            String acceptRanges = spec.md5Hash;

            // Build user metadata
            Map<String, String> userMetadata = site.isUsePathStyle() ?
                    site.customProperties :
                    null;

            // Site custom properties become user metadata only when path style is enabled;
            // otherwise null is passed in their place.
            Map<String, String> map = TransferUtils.buildObjectMetadata(
                    src,
                    entry,
                    acceptRanges,
                    site,
                    false,
                    userMetadata,
                    transfer);
            customizeMetadata(map);

            // Build the blob
            Blob blob = blobStore.blobBuilder(key)
                    .payload(new ProgressInputStream(src.openInputStream(), transfer)).contentLength(
                            src.getSize()).userMetadata(map).build();

            // PutOptions.NONE requests a plain single-request put, not a multipart upload.
            PutOptions options = PutOptions.NONE;
            if (options == null) {
                blobStore.putBlob(containerName, blob);
            } else {
                blobStore.putBlob(containerName, blob, options);
            }
            logMessage("Succeeded", false);
        } catch (Exception ex) {
            handleError(ex);
        }

        return null;
    }

    @Override
    public StorageMetadata getBucketDetails(String container) throws ServiceException, IOException {
        // This throws an unchecked exception rather than a ServiceException, so callers'
        // ServiceException handlers will not catch it.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final StorageMetadata getDetails(String path) throws IOException, ServiceException {
        // Returns a copy of the blob's metadata whose user metadata also holds "ETag" and
        // "Content-Length" entries taken from the standard fields.
        checkState(true);
        try {
            String fullPath = normalizePath(path);
            logMessage("GET blob metadata: " + fullPath, true);
            String containerName = getBucketName(fullPath);
            Preconditions.checkArgument(containerName != null
                            && isContainerAvailable(containerName),
                    "Container is not available");

            String key = getObjectKey(fullPath);
            Preconditions.checkArgument(key != null, "Object key is not valid");

            // A missing blob leads to an exception inside this try block, and that exception goes
            // to handleError.
            BlobMetadata metadata = blobStore.blobMetadata(containerName, key);

            Map<String, String> extendedProperties = new HashMap<>(metadata.getUserMetadata());
            Map<String, String> standardProperties = new LinkedHashMap<>();

            // Only values that are present are added, so a missing ETag or length leaves no entry
            // rather than a null.
            if (metadata.getETag() != null) {
                standardProperties.put("ETag", metadata.getETag());
            }
            if (metadata.getContentMetadata().getContentLength() != null) {
                standardProperties.put("Content-Length", metadata.getContentMetadata()
                        .getContentLength()
                        .toString());
            }

            // Standard entries are merged last and win over user metadata keys of the same name.
            // For example, a user key "ETag" = "x" is replaced by the real ETag.
            extendedProperties.putAll(standardProperties);

            // The blob name is used as both id and name, and the public URI fills both URI slots.
            // Every other field is copied unchanged except the merged user metadata.
            BlobMetadataImpl result = new BlobMetadataImpl(metadata.getName(), metadata.getName(),
                    metadata.getLocation(), metadata.getPublicUri(),
                    metadata.getETag(), metadata.getCreationDate(), metadata.getLastModified(),
                    extendedProperties, metadata.getPublicUri(),
                    metadata.getContainer(),
                    metadata.getContentMetadata(), metadata.getSize());
            logMessage("Succeeded", false);
            return result;
        } catch (Exception ex) {
            handleError(ex);
            return null;
        }
    }

    /**
     * Get file as a stream from source, then transfer its into local file with name path.
     *
     * @param srcPath File path in local directory.
     * @param dstPath File name on the storage.
     * @param append  Download options, may be null.
     * @return DownloadPackage
     */
    @Override
    public final DownloadPackage get(final String srcPath, final String dstPath,
                                           final DownloadOptions append) throws IOException, ServiceException {
        checkState(true);
        DownloadPackage downloadHandler = null;
        InputStream sis = null;
        OutputStream dos = null;
        Payload payload = null;
        try {
            // The remote location comes from dstPath, and the local file comes from srcPath.
            String fullPath = normalizePath(dstPath);
            logMessage("GET " + fullPath, true);
            String containerName = getBucketName(fullPath);
            Preconditions.checkArgument(containerName != null
                            && isContainerAvailable(containerName),
                    "Container is not available");

            String key = getObjectKey(fullPath);
            Preconditions.checkArgument(key != null && !key.endsWith("/"),
                    "Object key is not valid: %s", key);

            // Build the request.
            File file = new File(srcPath);
            // The start offset is computed by TransferUtils from the local file, the resume flag
            // and the download options.
            long offset = TransferUtils.computeResumeOffset(file, this.resume, append, true);
            GetOptions options = null;
            // An explicit length asks for the range from offset to getRangeEnd(). Otherwise a
            // positive offset asks for everything from that byte onward; for example, offset 1000
            // fetches bytes 1000 to the end. With neither, the whole blob is fetched.
            if (append != null && append.getLength() != null) {
                options = GetOptions.Builder.range(offset, append.getRangeEnd());
            } else if (offset > 0) {
                options = new GetOptions().startAt(offset);
            }
            Blob blob;
            if (options != null) {
                blob = blobStore.getBlob(containerName, key, options);
            } else {
                blob = blobStore.getBlob(containerName, key);
            }

            // The handler is created from the fetched blob before any stream is opened. A null
            // handler becomes a ServiceException, which the catch below passes to handleError.
            downloadHandler = DownloadHandlerFactory.createHandler(blob, file, site);

            // Throw an exception if it cannot get the download handler
            if (downloadHandler == null) {
                throw new ServiceException("Cannot get the download handler");
            }

            // Get the file input stream from the blob payload
            payload = blob.getPayload();
            sis = payload.openStream();

            // Get file output stream
            dos = TransferUtils.openOutputStream(file, this.resume);

            // Set transfer connection
            if (this.transfer != null) {
                // The requested range and the start offset are handed to the transfer state before
                // copying begins.
                this.transfer.setRange(append != null ? append.range : null, offset);
            }

            // Copy
            TransferUtils.copyStream(sis, dos, transfer);
            logMessage("Succeeded", false);
        } catch (Exception ex) {
            handleError(ex);
        } finally {
            // The output, then the input, then the payload are closed, each in its own try block.
            // One failing close does not skip the others, and close errors are dropped so they
            // cannot replace the result or an earlier error.
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ex) {
                }
            }
            if (sis != null) {
                try {
                    sis.close();
                } catch (Exception ex) {
                }
            }
            if (payload != null) {
                try {
                    payload.close();
                } catch (IOException ex) {
                }
            }
        }
        return downloadHandler;
    }


    /**
     * Return the file list in the given path.
     */
    @Override
    public final FtpFile[] listFiles(final String path) throws IOException,
            ServiceException, ParseException {
        List<StorageMetadata> list = listDirectory(path);
        List<FtpFile> files = new ArrayList<>();

        // Root entries are containers and are created with type 2, no size, and the container name
        // as given.
        boolean isRoot = isRootPath(path);
        PathPair<String, String> pair = parseLocation(path);

        for (int i = 0; i < list.size(); i++) {
            StorageMetadata meta = list.get(i);
            if (isRoot) {
                files.add(FtpFile.create((short) 2, null, meta.getName(),
                        0, meta.getLastModified()));
            } else {
                String key = meta.getName();
                // The folder's own placeholder is listed under its prefix. For the path
                // "/box/docs" the prefix is "docs/", so a "docs/" entry is skipped here.
                if (key.equals(pair.path)) {
                    // Skip the entry of the current folder itself.
                    continue;
                }
                StringBuilder fullPathBuilder = new StringBuilder();
                // Listed names are full keys, so the absolute path is the container plus the key.
                // For example, key "docs/a.txt" gives "/box/docs/a.txt".
                fullPathBuilder.append("/").append(pair.root).append("/").append(key);
                String fullPath = fullPathBuilder.toString();
                // Common-prefix entries can lack a size; those count as 0.
                long size = meta.getSize() != null ? meta.getSize() : 0L;
                Date lastModified = meta.getLastModified();
                // Entries that isFolderName accepts get type 2, like the containers at the root,
                // and all other entries get type 1.
                short type = isFolderName(fullPath, size) ? (short) 2 : (short) 1;
                // The trailing "/" is removed only after the folder test has seen it. For example,
                // "/box/docs/sub/" is reported as "/box/docs/sub".
                if (fullPath.endsWith("/")) {
                    // Remove tail '/'
                    fullPath = fullPath.substring(0, fullPath.length() - 1);
                }
                FtpFile file = FtpFile.create(type, null, fullPath, size, lastModified);
                files.add(file);
            }
        }

        return files.toArray(new FtpFile[files.size()]);
    }


    @Override
    public final String[] listNames(final String path, final boolean baseName) throws IOException,
            ServiceException {
        // Returns raw names: container names at the root and full keys elsewhere. Unlike
        // listFiles, the result keeps the folder's own placeholder entry.
        List<StorageMetadata> list = listDirectory(path);
        String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i).getName();
        }
        return result;
    }

    /**
     * Delete a file object by path
     */
    @Override
    public final void delete(final String path) throws IOException, ServiceException {
        checkState(true);
        try {
            String fullPath = normalizePath(path);
            logMessage("DELETE " + fullPath, true);
            String containerName = getBucketName(fullPath);
            // Only null names are rejected here. Unlike put and get, the container is not checked
            // against the cache or the store before removal.
            Preconditions.checkArgument(containerName != null, "Container is not found");
            String key = getObjectKey(fullPath);
            Preconditions.checkArgument(key != null, "Key is not found");
            blobStore.removeBlob(containerName, key);
            logMessage("Succeeded", false);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Rename a file by copying it to the target and removing the source.
     */
    @Override
    public final void rename(final String src, final String dst)
            throws IOException, ServiceException {
        // Path normalization and logging run outside the try block, so errors there propagate
        // directly instead of reaching handleError.
        checkState(true);
        // Parse path
        String srcPath = normalizePath(src);
        String dstPath = normalizePath(dst);
        logMessage("RENAME " + srcPath + " to " + dstPath, true);
        try {
            String sourceContainerName = getBucketName(srcPath);
            String destContainerName = getBucketName(dstPath);
            String sourceKey = getObjectKey(srcPath);
            String destKey = getObjectKey(dstPath);
            Preconditions.checkArgument(sourceContainerName != null,
                    "Source container is not found");
            Preconditions.checkArgument(destContainerName != null, "Target bucket is not found");
            Preconditions.checkArgument(sourceKey != null, "Source key is not found");
            Preconditions.checkArgument(destKey != null, "Target key is not found");

            // Copy to Dest
            blobStore.copyBlob(sourceContainerName, sourceKey, destContainerName, destKey,
                    CopyOptions.NONE);

            // Remove source after the coping
            blobStore.removeBlob(sourceContainerName, sourceKey);
            logMessage("Succeeded", false);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Remove a container, or the placeholder of a directory.
     */
    @Override
    public final void rmdir(String path) throws IOException, ServiceException {
        checkState(true);
        try {
            String fullPath = normalizePath(path);
            logMessage("RMDIR " + fullPath, true);
            String containerName = getBucketName(fullPath);
            Preconditions.checkArgument(containerName != null, "Container is not found");
            String key = getObjectKey(fullPath);
            if (key == null) {
                // A path with no key names the container itself, so the whole container is
                // deleted.
                blobStore.deleteContainer(containerName);
            } else {
                // A folder is removed through its placeholder key "key/". For example, "/box/docs"
                // first tries "docs/".
                if (!key.endsWith("/")) {
                    key += "/";
                }
                try {
                    blobStore.removeBlob(containerName, key);
                } catch (Exception ex) {
                    // If removing the placeholder fails, the same key is retried without the
                    // trailing "/", for example "docs". A failure on the retry goes to
                    // handleError.
                    if (key.endsWith("/")) {
                        key = key.substring(0, key.length() - 1);
                    }
                    logMessage("Failed, retry to delete the path without /", true);
                    blobStore.removeBlob(containerName, key);
                }
            }

            logMessage("Succeeded", false);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public final void mkdir(String path, final CreateOptions options)
            throws IOException,
            ServiceException {
        checkState(true);
        try {
            String fullPath = normalizePath(path);
            // The root holds only containers, so there is nothing to create; the call logs a
            // message and returns.
            if (isRootPath(fullPath)) {
                logMessage("No need to created the root directory", false);
                return;
            }
            logMessage("MKDIR " + fullPath, true);

            // Create container
            String containerName = getBucketName(fullPath);
            String key = getObjectKey(fullPath);
            if (key == null) {
                // A path with no key creates a container. The null location lets the store choose
                // its default location.
                blobStore.createContainerInLocation(null, containerName);
            } else {
                // Create directory
                if (!key.endsWith("/")) {
                    key += "/";
                }

                // A folder is a zero-length blob whose key ends in "/". For example, "/box/docs"
                // writes the blob "docs/" into container "box".
                ByteSource byteSource = ByteSource.empty();
                BlobBuilder builder = blobStore.blobBuilder(key)
                        .payload(byteSource).contentLength(0L);

                // Site custom properties become the placeholder's user metadata only when path
                // style is enabled. The map is copied, so the site's map is not shared with the
                // blob.
                if (site != null && site.isUsePathStyle()) {
                    builder.userMetadata(new HashMap<>(site.customProperties));
                }

                Blob blob = builder.build();

                PutOptions putOpt = PutOptions.NONE;
                if (putOpt == null) {
                    blobStore.putBlob(containerName, blob);
                } else {
                    blobStore.putBlob(containerName, blob, putOpt);
                }
            }
            logMessage("Succeeded", false);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public final void changeDirectory(String path) throws IOException, ServiceException {
        checkState(true);
        // Relative paths are joined to currentPath by plain string concatenation before they are
        // normalized.
        if (!path.startsWith("/")) {
            path = currentPath + path;
        }
        try {
            // A "/" is appended before normalizing, so the path is handled as a folder.
            String fullPath = normalizePath(path + "/");
            String key = getObjectKey(fullPath);
            // With no key, the target is the root or a container. An unknown container leaves the
            // working directory unchanged without a warning.
            if (key == null) {
                if (isRootPath(fullPath)) {
                    setWorkingDirectory(fullPath);
                } else {
                    String container = getBucketName(fullPath);
                    if (container != null && isContainerAvailable(container)) {
                        setWorkingDirectory(fullPath);
                    }
                }
            } else {
                String containerName = getBucketName(fullPath);
                if (isContainerAvailable(containerName)) {
                    // When placeholders are enabled and the folder blob is missing, the
                    // placeholder is created and the method calls itself. The second call finds
                    // the blob, so it does not recurse again. This frame then sets the working
                    // directory as well.
                    if (folderPlaceholders && !blobStore.blobExists(containerName, key)) {
                        logWarning("Warning: Folder placeholder does not exist. "
                                + "You can suppress this warning by creating the folder: "
                                + fullPath);
                        createPlaceholder(fullPath);
                        this.changeDirectory(path);
                    }
                    setWorkingDirectory(fullPath);
                } else {
                    // A missing container only produces a warning; the working directory is not
                    // changed.
                    logWarning("Container is not found");
                }
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }


    /**
     * Get the current path.
     */
    @Override
    public final String printWorkingDirectory() throws IOException, ServiceException {
        // This needs no connection, because it only reports the locally stored currentPath.
        logMessage("Current path: " + currentPath, false);
        return currentPath;
    }

    /**
     * Close all the resources of the connection.
     */
    @Override
    public final void disconnect() throws IOException, ServiceException {
        checkState(true);
        try {
            // The context is closed before the fields are cleared. If close throws, blobStore
            // stays set and isConnected still reports true.
            context.close();
            blobStore = null;
            context = null;
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * List the files in the current working directory.
     */
    @Override
    public final void ping() throws IOException, ServiceException {
        checkState(true);
        // The listing is discarded; the call only checks that the store answers a list request.
        listDirectory(null);
    }

    /**
     * Cancel the transfer and disconnect from the destination.
     */
    @Override
    public final void close() throws IOException, ServiceException {
        // The cancel flag is set before disconnecting, so a paging loop sees it at its next page.
        cancelTransfer();
        disconnect();
    }

    /**
     * Execute a command in channel
     *
     * @return execution result
     */
    @Override
    public final String exec(final String command) throws ServiceException, IOException {

        // Undocumented DEL command.
        if (command != null && command.toLowerCase().startsWith("del ")) {
            // The "del " test ignores case. The rest of the command is used verbatim as the path,
            // so "DEL /box/a.txt" deletes "/box/a.txt".
            String fileName = command.substring(4);
            delete(fileName);
            return "OK";
        }

        // Other commands in not supported
        throw new ServiceException("Operation not supported.");
    }

    /**
     * Copies a blob to another location when the target is a blob store as well.
     */
    @Override
    public final void copy(final String srcFile, final CopyTarget target, final String destFile,
                           final boolean isResume, final long fileSize, final Permission permission) throws IOException, ServiceException {

        if (target == null) {
            throw new ServiceException("Operation not supported.");
        }
        // Both containers are reached through this instance's blobStore, not through the target's
        // connection. The paths are passed to getBucketName and getObjectKey without normalizing.
        if (target instanceof BlobStoreFileSystem) {
            try {
                logMessage("COPY " + srcFile + " to " + destFile, true);
                String sourceContainerName = getBucketName(srcFile);
                String destContainerName = getBucketName(destFile);
                String sourceKey = getObjectKey(srcFile);
                String destKey = getObjectKey(destFile);
                Preconditions.checkArgument(sourceContainerName != null,
                        "Source container is not found");
                Preconditions.checkArgument(destContainerName != null,
                        "Target container is not found");
                Preconditions.checkArgument(sourceKey != null, "Source key is not found");
                Preconditions.checkArgument(destKey != null, "Target key is not found");

                // Copy blob to destination bucket
                blobStore.copyBlob(sourceContainerName, sourceKey, destContainerName, destKey,
                        CopyOptions.NONE);

                logMessage("Succeeded", false);
            } catch (Exception ex) {
                handleError(ex);
            }
        } else {
            throw new ServiceException("Operation not supported.");
        }
    }

    /**
     * Release the resources by closing the connection.
     */
    @Override
    public final void shutdown() throws IOException, ServiceException {
        // This only disconnects; unlike close, it does not set the cancel flag first.
        disconnect();
    }

    /**
     * Set the modification time of a file. It is not available for blob stores.
     */
    @Override
    public final void setModificationTime(String path, Date modificationTime)
            throws IOException, ServiceException {
        // Blob stores here get no settable modification time, so every call fails with a
        // ServiceException.
        throw new ServiceException("Operation is not available");
    }

    /**
     * This method is used to set canned access control for containers and blobs.
     *
     * @param path       Path of the container or blob.
     * @param permission Canned access.
     */
    @Override
    public void chmod(final String path, final Permission permission)
            throws IOException, ServiceException {
        checkState(true);
        String fullPath = normalizePath(path);
        logMessage("CHMOD " + fullPath, true);

        try {
            // Only BlobPermission carries the needed fields. Container paths use its
            // containerAccess and blob paths use its blobAccess, and only the field that matches
            // the path must be non-null.
            Preconditions.checkArgument(permission instanceof BlobPermission,
                    "Invalid permission type: " + permission);
            BlobPermission blobPermission = (BlobPermission) permission;

            String containerName = getBucketName(fullPath);
            Preconditions.checkArgument(containerName != null, "Container is not found");
            String key = getObjectKey(fullPath);
            if (key == null) {
                Preconditions.checkArgument(blobPermission.containerAccess != null,
                        "Container access is null");
                blobStore.setContainerAccess(containerName, blobPermission.containerAccess);
            } else {
                Preconditions.checkArgument(blobPermission.blobAccess != null,
                        "Blob access is null");
                blobStore.setBlobAccess(containerName, key, blobPermission.blobAccess);
            }
            logMessage("Succeeded", false);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Get Permission of a container or a blob.
     *
     * @param path Path of the container or blob.
     */
    @Override
    public Permission getFileAttributes(final String path) throws IOException, ServiceException {
        checkState(true);
        String fullPath = normalizePath(path);
        logMessage("GET Permission: " + fullPath, true);

        try {
            String containerName = getBucketName(fullPath);
            Preconditions.checkArgument(containerName != null, "Cannot find container");
            String key = getObjectKey(fullPath);
            if (key == null) {
                // A path with no key reads the container's access; any other path reads the blob's
                // access. Each result is wrapped in a BlobPermission.
                ContainerAccess access = blobStore.getContainerAccess(containerName);
                return new BlobPermission(access);
            } else {
                BlobAccess access = blobStore.getBlobAccess(containerName, key);
                return new BlobPermission(access);
            }
        } catch (Exception ex) {
            handleError(ex);
        }
        // Reached only if handleError returns instead of throwing.
        return null;
    }

    /* Multi upload method */

    /**
     * Gets the upload handle for a file item.
     *
     * @param uploadId Upload id stored in the handle.
     * @param item     File item to upload.
     * @return Upload handle
     */
    @Override
    public final org.jets3t.service.model.MultipartUpload createUploadHandle(String uploadId, final FileEntry item) {
        // Sanity check
        if (uploadId == null || item == null) {
            // Null input yields no handle instead of an error.
            return null;
        }

        // Get container name and blob name
        String path = item.getPath();
        // No store call is made here. The handle wraps an existing upload id, and the path is used
        // without normalizing.
        String containerName = getBucketName(path);
        String key = getObjectKey(path);
        org.jets3t.service.model.MultipartUpload handle = new org.jets3t.service.model.MultipartUpload(uploadId, containerName, key);
        // With no target entry, buildBlobMetadata sets no content type for this handle.
        handle.setMetadata(Collections.<String, Object>singletonMap(BLOB_METADATA,
                buildBlobMetadata(containerName, key, item, null)));
        return handle;
    }

    /**
     * Initialize multipart uploading for an item. It returns the upload handle.
     *
     * @param src   File path in local directory, or input stream on server.
     * @param dst   Destination of upload item.
     * @param spec  Full content information of upload item.
     * @param index Not used.
     * @return upload handle.
     */
    @Override
    public final org.jets3t.service.model.MultipartUpload startMultipartUpload(final FileEntry src, final String dst,
                                                      final ContentSpec spec, final long index) throws IOException, ServiceException {
        checkState(true);
        String fullPath = normalizePath(dst);
        // A key must exist, because multipart uploads write a blob and cannot create a container.
        String containerName = getBucketName(fullPath);
        String key = getObjectKey(fullPath);
        try {
            Preconditions.checkArgument(containerName != null, "Container is not found");
            Preconditions.checkArgument(key != null, "Blob key is not found");

            // Set upload options
            if (this.transfer != null) {
                this.transfer.reset();
            }

            logMessage("Multipart Start Upload for " + fullPath, true);

            // Build metadata: blob and metadata
            BlobMetadata metadata = buildBlobMetadata(containerName, key, src, spec.file);
            // The id, container and blob name are copied from the store's answer. The metadata is
            // kept under BLOB_METADATA, so uploadPart, completeMultipartUpload and
            // abortMultipartUpload can rebuild the jclouds upload from the handle alone.
            MultipartUpload upload =
                    blobStore.initiateMultipartUpload(containerName, metadata, PutOptions.NONE);

            org.jets3t.service.model.MultipartUpload handle = new org.jets3t.service.model.MultipartUpload(upload.id(), upload.containerName(), upload.blobName());
            handle.setMetadata(Collections.<String, Object>singletonMap(BLOB_METADATA, metadata));
            return handle;
        } catch (Exception ex) {
            handleError(ex);
        }
        return null;
    }

    private BlobMetadata buildBlobMetadata(final String containerName, final String key,
                                           final FileEntry src, final FileEntry target) {
        // Build the blob metadata object
        BaseMutableContentMetadata contentMetadata = new BaseMutableContentMetadata();
        // The content length is the whole file size, and the content type is set only when a
        // target entry is given.
        contentMetadata.setContentLength(src.getSize());
        if (target != null) {
            contentMetadata.setContentType(TransferUtils.getContentType(src, target, site));
        }
        URI blobUri = null;
        try {
            // The key becomes the path part of a URI with no scheme or host. This constructor
            // quotes characters that are illegal in a path, so a key with a space still yields a
            // URI. Any URI failure becomes an IllegalArgumentException.
            blobUri = new URI(null, null, key, null);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed to create URI for BlobMetadata: "
                    + key, ex);
        }
        return new BlobMetadataImpl(key, key, null, blobUri, "",
                null, src.getLastModified(), new HashMap<>(), null, containerName,
                contentMetadata, src.getSize());
    }

    /**
     * Key of the blob metadata in the metadata of an upload handle.
     */
    private static final String BLOB_METADATA = "blob-metadata";

    /**
     * The blob metadata kept in an upload handle, or null.
     */
    private static BlobMetadata blobMetadata(final org.jets3t.service.model.MultipartUpload handle) {
        // A handle without metadata, or with a value of another type, yields null. In that case
        // the rebuilt upload carries no blob metadata.
        Object metadata = (handle.getMetadata() == null) ? null : handle.getMetadata().get(BLOB_METADATA);
        return (metadata instanceof BlobMetadata) ? (BlobMetadata) metadata : null;
    }

    /**
     * Upload a part of an item.
     *
     * @param connection Connection to uploading file.
     * @param item       Item to upload.
     * @param index      Zero-based part index.
     * @param partSize   Part size.
     * @return part result.
     */
    @Override
    public final org.jets3t.service.model.MultipartPart uploadPart(final org.jets3t.service.model.MultipartUpload connection, final FileEntry item,
                                       final int index, final long partSize) throws IOException, ServiceException {
        checkState(true);
        logMessage("Multipart Upload " + item.getPath() + " part " + index, true);
        try {
            // Computes the part length.
            long partLength = item.getSize();
            // The part length is derived from the total file size, the part size and the index.
            partLength = partLength(partLength, partSize, index);

            // Build the content
            ChunkBody chunk = new ChunkBody(item.openInputStream(), index * partSize, partLength);
            // The chunk starts at byte index * partSize, computed as a long. For example, index 2
            // with 5 MiB parts starts at 10 MiB.
            ProgressInputStream progress = new ProgressInputStream(chunk, this.transfer);
            Payload payload = new InputStreamPayload(progress);
            // The payload wraps a plain stream, so the part length must be set here before the
            // store can send it.
            payload.getContentMetadata().setContentLength(partLength);

            // Reset runs after the progress stream is built and before the part is sent.
            if (this.transfer != null) {
                this.transfer.reset();
            }

            // Do the upload
            MultipartUpload upload = MultipartUpload.create(
                    connection.getBucketName(), connection.getObjectKey(), connection.getUploadId(),
                    blobMetadata(connection), PutOptions.NONE);
            // The index goes to the store unchanged as the part number.
            MultipartPart multipartPart = blobStore.uploadMultipartPart(upload, index, payload);
            logMessage("Succeeded", false);

            // Build the part result.
            return new org.jets3t.service.model.MultipartPart(multipartPart.partNumber(), new Date(),
                    multipartPart.partETag(), multipartPart.partSize());
        } catch (Exception ex) {
            handleError(ex);
        }
        return null;
    }

    /**
     * Complete multipart uploading.
     *
     * @param connection Connection to uploading item.
     * @param totalSize  Total size of the uploading item.
     * @param serialized Not used.
     * @return upload result.
     */
    @Override
    public final org.jets3t.service.model.MultipartCompleted completeMultipartUpload(final org.jets3t.service.model.MultipartUpload connection,
                                                           final long totalSize, final String serialized) throws IOException, ServiceException {
        checkState(true);
        logMessage("Multipart Complete Upload", true);
        try {
            // Reconstruct part
            MultipartUpload upload = MultipartUpload.create(
                    connection.getBucketName(), connection.getObjectKey(), connection.getUploadId(),
                    blobMetadata(connection), PutOptions.NONE);
            // The parts sent, with their eTags and sizes, as the store lists them.
            List<MultipartPart> parts = blobStore.listMultipartUpload(upload);
            // Complete uploading.
            String eTag = blobStore.completeMultipartUpload(upload, parts);
            logMessage("Succeeded", false);
            // The completed result carries the container, the key and the eTag returned by the
            // store.
            return new org.jets3t.service.model.MultipartCompleted(null, connection.getBucketName(), connection.getObjectKey(), eTag);
        } catch (Exception ex) {
            handleError(ex);
        }
        return null;
    }

    /**
     * Cancel multipart uploading.
     *
     * @param connection Connection to uploading file.
     */
    @Override
    public final void abortMultipartUpload(final org.jets3t.service.model.MultipartUpload connection)
            throws IOException, ServiceException {
        checkState(true);
        logMessage("Multipart Abort Upload", true);
        try {
            // Reconstruct part
            MultipartUpload upload = MultipartUpload.create(
                    connection.getBucketName(), connection.getObjectKey(), connection.getUploadId(),
                    blobMetadata(connection), PutOptions.NONE);
            blobStore.abortMultipartUpload(upload);
            logMessage("Succeeded", false);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

}
