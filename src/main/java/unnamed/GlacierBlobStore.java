/*
 * Exposes Amazon Glacier vaults and archives through the program's file-system interface, with
 * vaults as top-level folders and archives as files beneath them. The service lists no archives,
 * so every file lookup, listing and deletion reads the local DumpCache catalogue. put, mkdir and
 * completeMultipartUpload fill that catalogue with archive ids and tree hashes, and get() can
 * refill it from an inventory job's output. Downloads take two steps: initiateJob starts a job,
 * then get() fetches its output by job id and checks the tree hash. Vault lists are cached in a
 * static map shared by all instances, keyed by protocol and endpoint, and multipart uploads record
 * each part's tree hash per upload id so completion can combine them. connect() creates the client
 * the other service calls use, and one TransferState carries progress and cancellation for every
 * transfer.
 */
package unnamed;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.glacier.AmazonGlacier;
import com.amazonaws.services.glacier.AmazonGlacierClient;
import com.amazonaws.services.glacier.TreeHashGenerator;
import com.amazonaws.services.glacier.internal.TreeHashInputStream;
import com.amazonaws.services.glacier.model.AbortMultipartUploadRequest;
import com.amazonaws.services.glacier.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.glacier.model.CompleteMultipartUploadResult;
import com.amazonaws.services.glacier.model.CreateVaultRequest;
import com.amazonaws.services.glacier.model.DeleteArchiveRequest;
import com.amazonaws.services.glacier.model.DeleteVaultRequest;
import com.amazonaws.services.glacier.model.DescribeVaultOutput;
import com.amazonaws.services.glacier.model.GetJobOutputRequest;
import com.amazonaws.services.glacier.model.GetJobOutputResult;
import com.amazonaws.services.glacier.model.InitiateJobRequest;
import com.amazonaws.services.glacier.model.InitiateJobResult;
import com.amazonaws.services.glacier.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.glacier.model.InitiateMultipartUploadResult;
import com.amazonaws.services.glacier.model.JobParameters;
import com.amazonaws.services.glacier.model.ListVaultsRequest;
import com.amazonaws.services.glacier.model.ListVaultsResult;
import com.amazonaws.services.glacier.model.UploadArchiveRequest;
import com.amazonaws.services.glacier.model.UploadArchiveResult;
import com.amazonaws.services.glacier.model.UploadMultipartPartRequest;
import com.amazonaws.util.BinaryUtils;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;
import org.jets3t.service.model.MultipartCompleted;
import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.multi.DownloadPackage;

public final class GlacierBlobStore extends AbstractFileSystem implements FileSystemAccess, CopyTarget, Resource {
   public static final String ENDPOINT_US_EAST_NORTHERN_VIRGINIA = "glacier.us-east-1.amazonaws.com";
   public static final String ENDPOINT_US_WEST_OREGON = "glacier.us-west-2.amazonaws.com";
   public static final String ENDPOINT_US_WEST_NORTHERN_CALIFORNIA = "glacier.us-west-1.amazonaws.com";
   public static final String ENDPOINT_EU_IRELAND = "glacier.eu-west-1.amazonaws.com";
   public static final String ENDPOINT_ASIA_PACIFIC_TOKYO = "glacier.ap-northeast-1.amazonaws.com";
   /**
    * Pairs each region's display name with its service host; regionDisplayName searches it by host
    * and treats the first row as the default.
    */
   public static final String[][] ENDPOINTS = new String[][]{{"US East (Northern Virginia)", "glacier.us-east-1.amazonaws.com"}, {"US West (Oregon)", "glacier.us-west-2.amazonaws.com"}, {"US West (Northern California)", "glacier.us-west-1.amazonaws.com"}, {"EU (Ireland)", "glacier.eu-west-1.amazonaws.com"}, {"Asia Pacific (Tokyo)", "glacier.ap-northeast-1.amazonaws.com"}};
   /**
    * Shared formatter, set to UTC in the static block; SimpleDateFormat keeps parse and format
    * state, so calls from several threads at once need outside locking.
    */
   public static DateFormat dfISO8601 = null;
   /** The service client (an AmazonGlacierClient once connected). */
   public AmazonGlacier apiClient = null;
   /**
    * Vault lists keyed by protocol code and endpoint, shared by every instance in the process;
    * listVaults and rmdir change them while holding this map's own lock.
    */
   private static Map<String, List<DescribeVaultOutput>> vaultListCache;
   private ClientConfiguration clientConfig = null;
   private AWSCredentialsProvider credentials = null;
   /**
    * Wrapped around each upload and download stream for progress and cancellation; it stays the
    * same object for the life of the store, and the listener setters only swap the listener inside
    * it.
    */
   private TransferState progressListener = new TransferState();
   /** The tree hash (hex) of each part sent, by upload id and part number. */
   private final Map<String, Map<Integer, String>> partHashes = new HashMap<String, Map<Integer, String>>();

   /**
    * Returns the display name for a host, the first row's name for null, and the host itself when
    * it is not in the table; for example "glacier.eu-west-1.amazonaws.com" gives "EU (Ireland)".
    */
   public static String regionDisplayName(String endpoint) {
      if(endpoint == null) {
         return ENDPOINTS[0][0];
      } else {
         for(int i = 0; i < ENDPOINTS.length; ++i) {
            if(endpoint.equals(ENDPOINTS[i][1])) {
               return ENDPOINTS[i][0];
            }
         }

         return endpoint;
      }
   }

   /**
    * Swaps the "glacier." head of a standard host for prefix, so "glacier.us-west-2.amazonaws.com"
    * with prefix "s3." gives "s3.us-west-2.amazonaws.com"; any other form, or null, gives null.
    */
   public static String applyEndpointPrefix(String endpoint, String prefix) {
      return endpoint != null && endpoint.startsWith("glacier.") && endpoint.endsWith(".amazonaws.com")?prefix + endpoint.substring("glacier.".length()):null;
   }

   static {
      // The pattern has no fractional seconds, and Z writes the offset as digits such as +0000.
      dfISO8601 = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ssZ");
      dfISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
      vaultListCache = new HashMap();
   }

   @Override
   public final void setProgressListener(TransferListener listener, long offset) {
      // Only the listener is replaced; the TransferState object and its cancel flag stay the ones
      // all transfers use.
      this.progressListener.listener = listener;
   }

   @Override
   public final void setProgressListener(TransferListener listener) {
      this.progressListener.listener = listener;
   }

   @Override
   public final void connect() throws IOException, ServiceException {
      this.checkState(false);
      this.credentials = buildCredentials(this.site);
      this.clientConfig = buildClientConfig(this.site);
      this.apiClient = new AmazonGlacierClient(this.credentials, this.clientConfig);
      this.apiClient.setEndpoint(this.site.getEndpoint());
      this.setWorkingDirectory("/");
   }

   /**
    * A null password becomes an empty secret, so the credentials never hold a null key; the
    * provider returns the same keys for the client's whole life.
    */
   public static AWSCredentialsProvider buildCredentials(Site site) {
      String login = site.getEffectiveLogin();
      String password = site.getPasswordText();
      AWSStaticCredentialsProvider provider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(login, password == null ? "" : password));
      return provider;
   }

   /**
    * Only the two Glacier protocol types choose HTTP or HTTPS, and any other type leaves the SDK
    * default. With a proxy, the host is set only when present, while user, port, password and
    * domain are copied as they are, null included.
    */
   public static ClientConfiguration buildClientConfig(Site site) {
      ClientConfiguration config = new ClientConfiguration();
      if(site.protocolType == Site.PROTOCOL_GLACIER_HTTPS) {
         config.setProtocol(Protocol.HTTPS);
      } else if(site.protocolType == Site.PROTOCOL_GLACIER) {
         config.setProtocol(Protocol.HTTP);
      }

      if(site.getProxy() != null) {
         ProxyEntry proxy = site.getProxy();
         if(proxy.getHost() != null) {
            config.setProxyHost(proxy.getHost());
         }

         config.setProxyUsername(proxy.getUser());
         config.setProxyPort(proxy.getPort());
         config.setProxyPassword(proxy.getPassword());
         config.setProxyDomain(proxy.getDomain());
      }

      return config;
   }

   /**
    * The size of an archive, from the catalogue (the service lists no archives).
    */
   @Override
   public final long getSize(String path) throws IOException, ServiceException {
      String normalized = normalizePath(path);
      String vaultName = getBucketName(normalized);
      String key = getObjectKey(normalized);
      ObjectEntry object;
      // Both a vault and a key are needed; a vault-only path, or a key with no catalogue entry,
      // ends in the not-found error.
      if(vaultName != null && key != null && (object = DumpCache.getInstance().getEntry(this.site, this.site.getEndpoint(), vaultName, key)) != null) {
         return object.size;
      }
      throw new ServiceException("File not found: " + path);
   }

   /**
    * With refresh false, returns the cached list for this site's protocol and endpoint without a
    * network call, which is an empty list the first time and never null. With refresh true, pages
    * through ListVaults and replaces the cached contents in place. The list returned is the shared
    * cached object itself, so a later refresh or rmdir on any instance changes what earlier
    * callers hold.
    */
   public final List<DescribeVaultOutput> listVaults(boolean refresh) throws ServiceException, IOException {
      // The whole call holds the shared map's lock, network paging included, so refreshes from all
      // instances run one at a time.
      synchronized(vaultListCache) {
         String cacheKey = this.site.getProtocolCode() + "@" + this.site.getEndpoint();
         List<DescribeVaultOutput> cached = vaultListCache.get(cacheKey);
         if(cached == null) {
            cached = new ArrayList();
            vaultListCache.put(cacheKey, cached);
         }

         if(refresh) {
            this.checkState(true);
            String regionName = regionDisplayName(this.site.getEndpoint());
            StringBuilder message = (new StringBuilder()).append("LIST Vaults for endpoint ");
            if(regionName == null) {
               regionName = this.site.getEndpoint();
            }

            this.logMessage(message.append(regionName).toString(), true);
            ArrayList fetched = new ArrayList();

            try {
               String marker = null;

               ListVaultsResult page;
               do {
                  // Account id "-" makes the service use the account of the signing credentials;
                  // the first request has no marker, and each later one passes the marker from the
                  // page before.
                  ListVaultsRequest request = new ListVaultsRequest().withAccountId("-").withMarker(marker);
                  page = this.apiClient.listVaults(request);
                  fetched.addAll(page.getVaultList());
               } while((marker = page.getMarker()) != null && !this.progressListener.isCancelled());

               synchronized(vaultListCache) {
                  // The list is refilled only after every page has been read, so an error part way
                  // through leaves the previous contents in place.
                  cached.clear();
                  cached.addAll(fetched);
               }
            } catch (AmazonServiceException e) {
               this.handleError(e);
            } catch (AmazonClientException e) {
               this.handleError(e);
            }

            this.logMessage("Succeeded", false);
         } else {
            this.logMessage("LIST Vaults (cached)", true);
         }

         return cached;
      }
   }

   /**
    * Looks up the vault named by the path's first segment, first in the cached list and, if absent
    * there, after one refresh. Returns null for the root path or when neither list has the name.
    */
   public final synchronized DescribeVaultOutput findVault(String path) throws ServiceException, IOException {
      if(isRootPath(path)) {
         return null;
      } else if(isRootPath(path = getBucketName(path))) {
         return null;
      } else {
         List vaults;
         if((vaults = this.listVaults(false)) != null) {
            for(int i = 0; i < vaults.size(); ++i) {
               if(((DescribeVaultOutput)vaults.get(i)).getVaultName().equals(path)) {
                  return (DescribeVaultOutput)vaults.get(i);
               }
            }
         }

         vaults = this.listVaults(true);

         for(int i = 0; i < vaults.size(); ++i) {
            if(((DescribeVaultOutput)vaults.get(i)).getVaultName().equals(path)) {
               return (DescribeVaultOutput)vaults.get(i);
            }
         }

         log.warn((new StringBuilder()).append("Vault not found with name:").append(path).toString());
         return null;
      }
   }

   @Override
   public final void cancelTransfer() {
      log.debug("cancel Transfer performed");
      this.progressListener.cancel();
   }

   /**
    * The description is built from the upload metadata of spec's source file when one is given,
    * otherwise from the entry itself.
    */
   private static String buildDescription(String path, FileEntry entry, FileEntry source, String sourceName, Site site) {
      return DownloadHandlerFactory.buildUploadMetadata(path, source != null ? source : entry, site, true);
   }

   @Override
   public final UploadResult2 put(FileEntry entry, String path, boolean overwrite, ContentSpec spec) throws IOException, ServiceException {
      this.checkState(true);
      InputStream content = null;

      UploadResult2 result;
      try {
         this.logMessage((new StringBuilder()).append("PUT  to ").append(path).append(this.site.isGoogleStorage()?", GZip Compressed":"").toString(), true);
         String normalized = normalizePath(path);
         DescribeVaultOutput vault;
         // The vault must appear in the vault list, cached or refreshed; the key exists only as
         // the name of the catalogue entry.
         if((vault = this.findVault(normalized)) == null) {
            throw new ServiceException((new StringBuilder()).append("Vault is not found:").append(getBucketName(normalized)).toString());
         }

         String key;
         if((key = getObjectKey(normalized)) == null) {
            throw new ServiceException("Key is not found");
         }

         // an empty file is sent as one newline (Glacier takes no empty archive)
         String checksum;
         if(entry.getSize() == 0L) {
            content = IoUtils.toStream("\n");
            checksum = TreeHashGenerator.calculateTreeHash(content);
            // The one-byte stream is rewound after hashing so the same bytes are sent.
            content.reset();
         } else {
            // read twice: for the tree hash (which closes it), then to send it
            content = entry.openInputStream();
            try {
               checksum = TreeHashGenerator.calculateTreeHash(content);
            } finally {
               content.close();
            }
            // the request signer reads the body and resets it: a local file can be reset
            content = entry.getFile() != null ? new ChunkBody(entry.getFile(), 0L, entry.getSize()) : entry.openInputStream();
         }

         // Progress restarts at zero for each whole-file upload.
         if(this.progressListener != null) {
            this.progressListener.reset();
         }

         FileEntry source = spec != null ? spec.file : null;
         String sourceName = spec != null ? spec.md5Hash : null;
         String description = buildDescription(path, entry, source, sourceName, this.site);
         // Content length is the file's size, or 1 for the newline sent in place of an empty file.
         UploadArchiveResult upload = this.apiClient.uploadArchive((new UploadArchiveRequest()).withAccountId("-").withArchiveDescription(description).withVaultName(vault.getVaultName()).withChecksum(checksum).withBody(new ProgressInputStream(content, this.progressListener)).withContentLength(Long.valueOf(entry.getSize() != 0L?entry.getSize():1L)));

         String archiveId = upload.getArchiveId();
         // the catalogue is the only listing of a vault's archives
         ObjectEntry object = new ObjectEntry();
         object.setKey(key);
         // The catalogue keeps the original size, so an empty file is recorded as 0 although one
         // byte was stored; get() relies on this to restore it as empty.
         object.size = entry.getSize();
         object.lastModified = entry.getLastModified();
         object.archiveId = archiveId;
         object.treeHash = checksum;
         DumpCache.getInstance().putEntry(this.site, this.site.getEndpoint(), vault.getVaultName(), key, object);
         this.logMessage("Succeeded", false);
         result = new UploadResult2(archiveId);
      } catch (Exception e) {
         this.handleError(e);
         return null;
      } finally {
         // resume is cleared whether the upload succeeded or not, so it never carries over to the
         // next transfer.
         this.resume = false;
         if(content != null) {
            try {
               content.close();
            } catch (Exception ignored) {
               ;
            }
         }

      }

      return result;
   }

   /**
    * Starts the retrieval or inventory job that params describe and returns only its id; get()
    * later takes that id through DownloadOptions.jobId and fetches the output once the service has
    * finished the job.
    */
   public final String initiateJob(String vaultName, JobParameters params) throws ServiceException, IOException {
      this.checkState(true);
      InitiateJobRequest request = new InitiateJobRequest().withAccountId("-").withVaultName(vaultName).withJobParameters(params);
      InitiateJobResult response = this.apiClient.initiateJob(request);
      // the job is named by its id; the location is the job's URI
      String jobId = response.getJobId();
      return jobId;
   }

   @Override
   public final DownloadPackage get(String localPath, String remotePath, DownloadOptions options) throws IOException, ServiceException {
      String vaultName = getBucketName(remotePath);
      String key = getObjectKey(remotePath);
      String jobId = null;
      if(options != null) {
         jobId = options.jobId;
      }

      OutputStream output = null;
      TreeHashInputStream input = null;
      GetJobOutputResult response = null;
      if(vaultName == null) {
         throw new ServiceException("Vault name is null");
      } else if(jobId == null) {
         throw new ServiceException("JobID is null");
      } else {
         DownloadPackage handler = null;
         try {
            File file = new File(localPath);
            long offset = TransferUtils.computeResumeOffset(file, this.resume, options, false);
            this.logMessage((new StringBuilder()).append("GET Job ").append(jobId).append(" to: ").append(localPath).toString(), true);
            GetJobOutputRequest request = new GetJobOutputRequest().withAccountId("-").withVaultName(vaultName).withJobId(jobId);
            // A positive offset asks only for the rest of the output; offset 1048576 sends Range
            // "bytes=1048576-".
            if(offset > 0L) {
               request.setRange((new StringBuilder()).append("bytes=").append(offset).append("-").toString());
            }

            response = this.apiClient.getJobOutput(request);
            StorageMetadata metadata;
            // A vault-only path is an inventory download and uses the vault's details; an archive
            // path uses the details of its catalogue entry.
            if(key == null) {
               metadata = this.getBucketDetails(remotePath);
            } else {
               metadata = this.getDetails(remotePath);
            }

            // A handler is made only when details exist; if the factory then returns null, the
            // download aborts.
            if(metadata != null && (handler = DownloadHandlerFactory.createHandler(metadata, file, this.site)) == null) {
               throw new ServiceException("Cannot get the download handler");
            }

            // The body is buffered and read through a tree-hash stream, so the hash covers exactly
            // the bytes written to the file.
            input = new TreeHashInputStream(new BufferedInputStream(response.getBody()));
            output = TransferUtils.openOutputStream(file, this.resume);
            if(this.progressListener != null) {
               this.progressListener.setRange(options.range, offset);
            }

            TransferUtils.copyStream(input, output, this.progressListener);
            // The output is closed before the file length is read, so no buffered bytes are left
            // out of the count.
            output.close();
            ObjectEntry object;
            // Only a fresh download of exactly one byte, whose catalogue entry has a zero size or
            // length, is truncated; a resumed download or a real one-byte file is left as it is.
            if(key != null && offset == 0L && file.length() == 1L && (object = DumpCache.getInstance().getEntry(this.site, this.site.getEndpoint(), vaultName, key)) != null && (object.size == 0L || object.length == 0L)) {
               // an empty file was sent as one newline
               java.io.RandomAccessFile empty = new java.io.RandomAccessFile(file, "rw");
               try {
                  empty.setLength(0L);
               } finally {
                  empty.close();
               }
            }
            if(key == null) {
               // the output of an inventory job: it becomes the vault's catalogue
               if(!DumpCache.getInstance().importInventory(this.site, vaultName, file)) {
                  // A failed import only logs a warning, and the downloaded file stays on disk.
                  this.logWarning("The inventory could not be imported: " + localPath);
               }
            }
            this.logMessage("Succeeded", false);
         } catch (IOException e) {
            this.handleError(e);
         } catch (NoSuchAlgorithmException e) {
            this.handleError(e);
         } catch (Exception e) {
            this.handleError(e);
         } finally {
            // Both streams are closed quietly here, so the hash check below runs after the copy
            // has ended.
            try {
               if(input != null) {
                  input.close();
               }
            } catch (Exception ignored) {
               ;
            }

            try {
               if(output != null) {
                  output.close();
               }
            } catch (Exception ignored) {
               ;
            }

            // compare the locally computed tree hash with the one reported by the service
            if(input != null && response != null) {
               String treeHash = input.getTreeHash();
               String serverHash;
               // A missing server checksum skips the check; a mismatch throws from finally, which
               // replaces the normal return.
               if((serverHash = response.getChecksum()) != null && !treeHash.equalsIgnoreCase(serverHash)) {
                  throw new ServiceException("Client side computed hash doesn\'t match server side hash; possible data corruption");
               }
            }
         }

         return handler;
      }
   }

   /**
    * Static form of the folder listing in listFiles that needs no client: it reads the site's
    * catalogue for the vault and returns entries for the keys under the path, folders first.
    */
   public static List<FileEntry> listEntries(Site site, String path) {
      String vaultName = getBucketName(path);
      String key = getObjectKey(path);
      // The key becomes a folder prefix: a key "trip" becomes "trip/", a key already ending in "/"
      // is kept, and a missing key gives the empty prefix.
      if(key == null) {
         key = "";
      } else if(!key.endsWith("/")) {
         key = key + "/";
      }

      String prefix = AbstractFileSystem.toBlobKey(key);
      ArrayList entries = new ArrayList();
      ArrayList folders = new ArrayList();
      List found = DumpCache.getInstance().listEntries(site, site.getEndpoint(), vaultName, prefix, '/');

      int i;
      String entryPath;
      for(i = 0; i < found.size(); ++i) {
         ObjectEntry object;
         // The entry whose key equals the prefix is the folder's own placeholder, so it is left
         // out.
         if(!(object = (ObjectEntry)found.get(i)).key.equals(prefix)) {
            entryPath = object.key;
            // Keys with and without a leading slash both land under the vault: "trip/a.jpg" and
            // "/trip/a.jpg" in vault photos each give "/photos/trip/a.jpg".
            if(entryPath.startsWith("/")) {
               entryPath = "/" + vaultName + entryPath;
            } else {
               entryPath = "/" + vaultName + "/" + entryPath;
            }

            entries.add(FtpFile.create((short)1, (String)null, entryPath, object.size, object.lastModified));
         }
      }

      found = DumpCache.getInstance().listNames(site, site.getEndpoint(), vaultName, prefix, '/');

      for(i = 0; i < found.size(); ++i) {
         // A bare "/" name would map to the vault itself, so it is skipped with a warning.
         if(((String)found.get(i)).equals("/")) {
            log.warn((new StringBuilder()).append("Skipping prefix ").append((String)found.get(i)).toString());
         } else {
            entryPath = (String)found.get(i);
            // The trailing slash is dropped, so the name "trip/sub/" in vault photos becomes
            // "/photos/trip/sub".
            if(entryPath.endsWith("/")) {
               entryPath = entryPath.substring(0, entryPath.length() - 1);
            }

            if(entryPath.startsWith("/")) {
               entryPath = "/" + vaultName + entryPath;
            } else {
               entryPath = "/" + vaultName + "/" + entryPath;
            }

            folders.add(FtpFile.create((short)2, (String)null, entryPath, 0L, (Date)null));
         }
      }

      // Folder entries go ahead of file entries, and each group keeps catalogue order.
      entries.addAll(0, folders);
      return entries;
   }

   /**
    * Null text gives null with no log; text that fails to parse logs a warning and also gives
    * null.
    */
   private static Date parseVaultDate(String text) {
      Date date = null;
      if(text == null) {
         return null;
      }

      try {
         date = DateFormats.parseIso8601(text);
      } catch (ParseException e) {
         log.warn((new StringBuilder()).append("Failed to parse vault creation date: ").append(text).toString());
      }

      return date;
   }

   @Override
   public final FtpFile[] listFiles(String path) throws IOException, ServiceException, ParseException {
      this.checkState(true);
      ArrayList entries = null;

      try {
         path = this.normalizePath(path);
         this.logMessage((new StringBuilder()).append("LIST ").append(path).toString(), true);
         String vaultName = getBucketName(path);
         List found;
         if(isRootPath(path)) {
            // An empty cached list may only mean nothing has been fetched yet, so it forces one
            // refresh.
            if((found = this.listVaults(false)) == null || found.size() == 0) {
               found = this.listVaults(true);
            }

            entries = new ArrayList(found.size());

            for(int i = 0; i < found.size(); ++i) {
               DescribeVaultOutput vault = (DescribeVaultOutput)found.get(i);
               String name = vault.getVaultName();
               Date created = parseVaultDate(vault.getCreationDate());
               // A vault with no reported size counts as 0 bytes.
               entries.add(FtpFile.create((short)2, (String)null, name, vault.getSizeInBytes() == null ? 0L : vault.getSizeInBytes().longValue(), created));
            }
         } else {
            String key;
            if((key = getObjectKey(path)) == null) {
               key = "";
            } else if(!key.endsWith("/")) {
               key = key + "/";
            }

            String prefix = AbstractFileSystem.toBlobKey(key);
            entries = new ArrayList();
            ArrayList folders = new ArrayList();
            // The vault is not looked up first; the listing is whatever the catalogue holds for
            // that name.
            found = DumpCache.getInstance().listEntries(this.site, this.site.getEndpoint(), vaultName, prefix, '/');

            int i;
            String entryPath;
            for(i = 0; i < found.size(); ++i) {
               ObjectEntry object;
               if(!(object = (ObjectEntry)found.get(i)).key.equals(prefix)) {
                  entryPath = object.key;
                  if(entryPath.startsWith("/")) {
                     entryPath = "/" + vaultName + entryPath;
                  } else {
                     entryPath = "/" + vaultName + "/" + entryPath;
                  }

                  entries.add(FtpFile.create((short)1, (String)null, entryPath, object.size, object.lastModified));
               }
            }

            found = DumpCache.getInstance().listNames(this.site, this.site.getEndpoint(), vaultName, prefix, '/');

            for(i = 0; i < found.size(); ++i) {
               if(((String)found.get(i)).equals("/")) {
                  log.warn((new StringBuilder()).append("Skipping prefix ").append((String)found.get(i)).toString());
               } else {
                  entryPath = (String)found.get(i);
                  if(entryPath.endsWith("/")) {
                     entryPath = entryPath.substring(0, entryPath.length() - 1);
                  }

                  if(entryPath.startsWith("/")) {
                     entryPath = "/" + vaultName + entryPath;
                  } else {
                     entryPath = "/" + vaultName + "/" + entryPath;
                  }

                  folders.add(FtpFile.create((short)2, (String)null, entryPath, 0L, (Date)null));
               }
            }

            entries.addAll(0, folders);
         }
      } catch (Exception e) {
         this.handleError(e);
      }

      FtpFile[] result = new FtpFile[entries.size()];
      entries.toArray(result);
      this.logMessage("Succeeded", false);
      return result;
   }

   @Override
   public final String[] listNames(String path, boolean detailed) throws IOException, ServiceException {
      try {
         String normalized = this.normalizePath(path);
         this.logMessage((new StringBuilder()).append("LIST ").append(normalized).toString(), true);
         List found;
         String[] names;
         if(isRootPath(normalized)) {
            if((found = this.listVaults(false)) == null || found.size() == 0) {
               found = this.listVaults(true);
            }

            names = new String[found.size()];

            for(int i = 0; i < names.length; ++i) {
               names[i] = ((DescribeVaultOutput)found.get(i)).getVaultName();
            }

            this.logMessage("Succeeded", false);
            return names;
         } else {
            DescribeVaultOutput vault = this.findVault(normalized);
            if(vault == null) {
               throw new ServiceException("Vault is not found:" + getBucketName(normalized));
            }
            String key = getObjectKey(normalized);
            found = DumpCache.getInstance().listEntries(this.site, this.site.getEndpoint(), vault.getVaultName(), key, '/');
            names = new String[found.size()];

            for(int i = 0; i < names.length; ++i) {
               names[i] = ((ObjectEntry)found.get(i)).key;
            }

            this.logMessage("Succeeded", false);
            return names;
         }
      } catch (ServiceException e) {
         // The new exception carries only the message, not the original cause or stack.
         throw new ServiceException(e.getMessage());
      }
   }

   @Override
   public final void delete(String path) throws IOException, ServiceException {
      this.checkState(true);
      String normalized = normalizePath(path);
      String vaultName = getBucketName(normalized);
      String key = getObjectKey(normalized);
      if(vaultName != null && key != null) {
         ObjectEntry object;
         if((object = DumpCache.getInstance().getEntry(this.site, this.site.getEndpoint(), vaultName, key)) != null && object.archiveId != null) {
            try {
               this.logMessage((new StringBuilder()).append("Delete ").append(normalized).append(", archiveId=").append(object.archiveId).toString(), true);
               this.apiClient.deleteArchive((new DeleteArchiveRequest()).withAccountId("-").withVaultName(vaultName).withArchiveId(object.archiveId));
               // The deletion is reported to RemoteSession, with the size and archive id, only
               // after the service has accepted it.
               RemoteSession.recordChange("d", this.site, normalized, true, object.size, "archiveid=" + object.archiveId);
               this.logMessage("Succeeded", false);
            } catch (Exception e) {
               this.handleError(e);
            }

         } else {
            this.logWarning("Cannot delete file: archiveId is not know.");
         }
      } else {
         throw new ServiceException("Cannot delete file: vaultName or objectKey is null");
      }
   }

   @Override
   public final void rename(String from, String to) throws IOException, ServiceException {
      // Always throws; callers must treat renaming, like the other unsupported operations below,
      // as unavailable.
      throw new ServiceException("Rename is not supported.");
   }

   @Override
   public final void rmdir(String path) throws IOException, ServiceException {
      this.checkState(true);
      // The slash is added before normalizing so the key takes folder form, matching the key mkdir
      // stores for a folder.
      if(!path.endsWith("/")) {
         path = path + "/";
      }

      String normalized = normalizePath(path);
      String vaultName = getBucketName(normalized);
      String key = getObjectKey(normalized);

      try {
         if(vaultName != null && key != null) {
            ObjectEntry object;
            if((object = DumpCache.getInstance().getEntry(this.site, this.site.getEndpoint(), vaultName, key)) != null && object.archiveId != null) {
               try {
                  this.logMessage((new StringBuilder()).append("Rmdir ").append(normalized).append(", archiveId=").append(object.archiveId).toString(), true);
                  this.apiClient.deleteArchive((new DeleteArchiveRequest()).withAccountId("-").withVaultName(vaultName).withArchiveId(object.archiveId));
                  RemoteSession.recordChange("d", this.site, normalized, true, object.size, "archiveid=" + object.archiveId);
                  this.logMessage("Succeeded", false);
                  return;
               } catch (Exception e) {
                  this.handleError(e);
                  return;
               }
            }

            throw new ServiceException("Cannot Rmdir: archiveId is not know.");
         }

         if(vaultName == null) {
            throw new ServiceException("Cannot Rmdir: vaultName and objectKey is null");
         }

         this.logMessage((new StringBuilder()).append("Rm vault ").append(vaultName).toString(), true);
         DeleteVaultRequest request = new DeleteVaultRequest().withAccountId("-").withVaultName(vaultName);
         // After the service deletes the vault, the cached list is fixed by hand so later cached
         // reads no longer show it.
         this.apiClient.deleteVault(request);
         synchronized(vaultListCache) {
            String cacheKey = this.site.getProtocolCode() + "@" + this.site.getEndpoint();
            List cached;
            if((cached = (List)vaultListCache.get(cacheKey)) != null) {
               for(int i = 0; i < cached.size(); ++i) {
                  if(vaultName.equals(((DescribeVaultOutput)cached.get(i)).getVaultName())) {
                     // Only the first vault with that name is removed, since vault names are
                     // unique within one region's list.
                     cached.remove(i);
                     break;
                  }
               }
            }
         }

         this.logMessage("Succeeded", false);
      } catch (Exception e) {
         this.handleError(e);
      }

   }

   @Override
   public final void mkdir(String path, CreateOptions options) throws IOException, ServiceException {
      this.checkState(true);
      InputStream content = null;

      try {
         this.logMessage((new StringBuilder()).append("Mkdir ").append(path).toString(), true);
         String dirPath;
         // dirPath always ends with a slash, so the key taken from it has folder form.
         if(!(dirPath = normalizePath(path)).endsWith("/")) {
            dirPath = dirPath + "/";
         }

         if(isRootPath(path)) {
            return;
         }

         if(getObjectKey(path) == null) {
            String vaultName = getBucketName(dirPath);
            if(vaultName == null) {
               throw new ServiceException("Cannot find the vault");
            }

            CreateVaultRequest request = new CreateVaultRequest().withAccountId("-").withVaultName(vaultName);
            this.apiClient.createVault(request);
            // the cached list would not show the new vault
            this.listVaults(true);
            this.logMessage("Succeeded", false);
         } else {
            DescribeVaultOutput vault = this.findVault(dirPath);
            if(vault == null) {
               throw new ServiceException("Vault is not found:" + getBucketName(dirPath));
            }

            String key = getObjectKey(dirPath);
            // a one-byte archive stands in for the folder
            byte[] placeholder;
            (placeholder = new byte[1])[0] = 48;
            (content = new ByteArrayInputStream(placeholder)).mark(-1);
            String checksum = TreeHashGenerator.calculateTreeHash(content);
            content.reset();
            Date created;
            // The description is built from the key and the creation time, and the same time is
            // kept as the entry's date.
            String description = DownloadHandlerFactory.formatKeyDate(key, created = new Date(), true);
            UploadArchiveResult upload = this.apiClient.uploadArchive((new UploadArchiveRequest()).withAccountId("-").withArchiveDescription(description).withVaultName(vault.getVaultName()).withChecksum(checksum).withBody(content).withContentLength(Long.valueOf(1L)));
            String archiveId = upload.getArchiveId();
            ObjectEntry object;
            (object = new ObjectEntry()).setKey(key);
            object.lastModified = created;
            // Size 1 matches the placeholder's single byte; getDetails passes key and size to
            // isFolderName to decide the entry's type.
            object.size = 1L;
            object.archiveId = archiveId;
            DumpCache.getInstance().putEntry(this.site, this.site.getEndpoint(), vault.getVaultName(), key, object);
            RemoteSession.recordChange("m", this.site, dirPath, true, object.size, (new StringBuilder()).append("archiveid=").append(object.archiveId).toString());
            this.logMessage("Succeeded", false);
         }
      } catch (Exception e) {
         this.handleError(e);
      } finally {
         this.resume = false;
         if(content != null) {
            try {
               content.close();
            } catch (Exception ignored) {
               ;
            }
         }

      }

   }

   /**
    * Always returns true; any failure surfaces only through mkdir's own error handling.
    */
   private boolean createFolder(String path) throws IOException, ServiceException {
      this.mkdir(path, (CreateOptions)null);
      return true;
   }

   @Override
   public final void changeDirectory(String path) throws IOException, ServiceException {
      this.checkState(true);
      if(!path.startsWith("/")) {
         // The current path is joined as it stands, so it must end with a slash: "/photos/" and
         // "trip" give "/photos/trip".
         path = this.currentPath + path;
      }

      try {
         // A slash is added before normalizing so the key takes folder form, as mkdir stores it.
         String dirPath = normalizePath(path + "/");
         if(isRootPath(dirPath)) {
            this.setWorkingDirectory(dirPath);
         } else {
            String vaultName;
            if((vaultName = getBucketName(dirPath)) != null) {
               String key;
               if((key = getObjectKey(dirPath)) == null) {
                  this.setWorkingDirectory(dirPath);
                  return;
               }

               ObjectEntry object = DumpCache.getInstance().getEntry(this.site, this.site.getEndpoint(), vaultName, key);
               if(object == null && this.folderPlaceholders) {
                  this.logWarning((new StringBuilder()).append("Warning: Folder placeholder does not exist. You can suppress this warning by creating the folder: ").append(dirPath).toString());
                  this.createFolder(dirPath);
                  this.changeDirectory(path);
               }

               // The working directory is set even when the key has no catalogue entry and
               // placeholders are off.
               this.setWorkingDirectory(dirPath);
            } else {
               // Without a vault name, the working directory stays as it was.
               this.logWarning("Vault is not found");
            }
         }
      } catch (Exception e) {
         this.handleError(e);
      }

   }

   @Override
   public final String printWorkingDirectory() throws IOException, ServiceException {
      this.logMessage((new StringBuilder()).append("Current path: ").append(this.currentPath).toString(), false);
      return this.currentPath;
   }

   @Override
   public final void disconnect() throws IOException, ServiceException {
      // Shutting the client down releases its connections; clearing the field makes isConnected
      // false, and a second call does nothing.
      if(this.apiClient != null) {
         this.apiClient.shutdown();
         this.apiClient = null;
      }
   }

   @Override
   public final void ping() throws IOException, ServiceException {
      this.checkState(true);
      // A refresh forces a real service call, unlike a cached listing.
      this.listVaults(true);
   }

   @Override
   public final void close() throws IOException, ServiceException {
      // The shared transfer state is marked cancelled before the client is shut down.
      this.cancelTransfer();
      this.disconnect();
   }

   @Override
   public final String exec(String path) throws ServiceException, IOException {
      throw new ServiceException("Operation not supported.");
   }

   @Override
   public final void copy(String source, CopyTarget target, String targetPath, boolean overwrite, long offset, Permission permission) throws IOException, ServiceException {
      throw new ServiceException("Operation not supported.");
   }

   @Override
   public final boolean isConnected() {
      // Only reports whether a client exists; no request is made.
      return this.apiClient != null;
   }

   @Override
   public final void shutdown() throws IOException, ServiceException {
      this.disconnect();
   }

   @Override
   public final void setModificationTime(String path, Date date) throws IOException, ServiceException {
      throw new ServiceException("Operation is not available");
   }

   @Override
   public final void chmod(String path, Permission permission) throws IOException, ServiceException {
      throw new ServiceException("Operation is not available");
   }

   @Override
   public final Permission getFileAttributes(String path) throws IOException, ServiceException {
      throw new ServiceException("Operation is not available");
   }

   @Override
   public final MultipartUpload createUploadHandle(String uploadId, FileEntry entry) {
      String entryPath;
      return uploadId != null && entry != null?new MultipartUpload(uploadId, getBucketName(entryPath = entry.getPath()), getObjectKey(entryPath)):null;
   }

   @Override
   public final MultipartUpload startMultipartUpload(FileEntry entry, String path, ContentSpec spec, long partSize) throws IOException, ServiceException {
      this.checkState(true);
      String normalized = this.normalizePath(path);
      String vaultName = getBucketName(normalized);
      String key = getObjectKey(normalized);
      if(vaultName != null && key != null) {
         try {
            if(this.progressListener != null) {
               this.progressListener.reset();
            }

            this.logMessage((new StringBuilder()).append("Multipart Start Upload for ").append(normalized).toString(), true);
            String partSizeText = Long.toString(partSize);
            FileEntry source = spec != null ? spec.file : null;
            String sourceName = spec != null ? spec.md5Hash : null;
            String description = buildDescription(normalized, entry, source, sourceName, this.site);
            InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest().withAccountId("-").withArchiveDescription(description).withVaultName(vaultName).withPartSize(partSizeText);
            InitiateMultipartUploadResult response = this.apiClient.initiateMultipartUpload(request);
            String uploadId = response.getUploadId();
            MultipartUpload handle = new MultipartUpload(uploadId, vaultName, key);
            this.logMessage("Succeeded", false);
            return handle;
         } catch (Exception e) {
            this.handleError(e);
            return null;
         }
      } else {
         if(vaultName == null) {
            this.logWarning("Vault Name is null");
         } else if(key == null) {
            this.logWarning("Object key is null");
         }

         return null;
      }
   }

   @Override
   public final MultipartPart uploadPart(MultipartUpload handle, FileEntry entry, int partNumber, long partSize) throws IOException, ServiceException {
      this.checkState(true);
      ChunkBody body = null;
      this.logMessage((new StringBuilder()).append("Multipart Upload Part ").append(partNumber).toString(), true);

      MultipartPart result;
      try {
         String vaultName = handle.getBucketName();
         long fileSize = entry.getSize();
         long start = (long)partNumber * partSize;
         long length = AbstractFileSystem.partLength(fileSize, partSize, partNumber);
         // the tree hash of the part, read once before it is sent (it closes the stream)
         String checksum = TreeHashGenerator.calculateTreeHash(new ChunkBody(entry.getFile(), start, length));
         // A second view of the same byte range is the body actually sent.
         body = new ChunkBody(entry.getFile(), start, length);
         if(this.progressListener != null) {
            // A cancelled transfer stops before the part is sent.
            if(this.progressListener.isCancelled()) {
               throw new TransferException("User canceled");
            }
            this.progressListener.limit = Long.MAX_VALUE;
         }

         UploadMultipartPartRequest request = new UploadMultipartPartRequest().withAccountId("-").withChecksum(checksum).withBody(new ProgressInputStream(body, this.progressListener)).withRange((new StringBuilder()).append("bytes ").append(start).append("-").append(start + length - 1L).append("/*").toString()).withUploadId(handle.getUploadId()).withVaultName(vaultName);
         this.apiClient.uploadMultipartPart(request);
         // The hash is recorded only after the service has accepted the part, so combinePartHashes
         // sees confirmed parts only; sending the same part number again overwrites its earlier
         // hash.
         synchronized(this.partHashes) {
            Map<Integer, String> hashes = this.partHashes.get(handle.getUploadId());
            if(hashes == null) {
               hashes = new TreeMap<Integer, String>();
               this.partHashes.put(handle.getUploadId(), hashes);
            }
            hashes.put(Integer.valueOf(partNumber), checksum);
         }
         this.logMessage("Succeeded", false);
         // The part's tree hash goes in the slot where the multipart model keeps an etag.
         result = new MultipartPart(Integer.valueOf(partNumber), entry.getLastModified(), checksum, Long.valueOf(length));
      } catch (Exception e) {
         this.handleError(e);
         return null;
      } finally {
         if(body != null) {
            try {
               body.close();
            } catch (Exception ignored) {
               ;
            }
         }

      }

      return result;
   }

   /**
    * Joins the parts into the archive. Without <code>checksum</code> the tree
    * hash of the archive is computed from those of the parts sent by this
    * client. The result carries the archive id as its etag.
    */
   @Override
   public final MultipartCompleted completeMultipartUpload(MultipartUpload handle, long archiveSize, String checksum) throws IOException, ServiceException {
      this.checkState(true);
      this.logMessage("Multipart Complete Upload", true);

      try {
         String vaultName = handle.getBucketName();
         String uploadId = handle.getUploadId();
         String archiveSizeText = Long.toString(archiveSize);
         Map<Integer, String> hashes;
         synchronized(this.partHashes) {
            // The part hashes are taken out before the request, so they are gone after this call
            // whether or not the service completes the upload.
            hashes = this.partHashes.remove(uploadId);
         }
         if(checksum == null) {
            // For a file sent as parts 0 and 1, the two recorded hashes are combined into the
            // archive's tree hash.
            checksum = combinePartHashes(hashes);
         }
         CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest().withAccountId("-").withArchiveSize(archiveSizeText).withVaultName(vaultName).withChecksum(checksum).withUploadId(uploadId);
         CompleteMultipartUploadResult response = this.apiClient.completeMultipartUpload(request);
         String location = response.getLocation();
         // The archive id goes into the descriptor and into the catalogue, the only record that
         // later get, delete and listing calls use.
         String archiveId = response.getArchiveId();
         MultipartCompleted descriptor = new MultipartCompleted(location, vaultName, handle.getObjectKey(), archiveId);
         ObjectEntry object = new ObjectEntry();
         object.setKey(handle.getObjectKey());
         // The size recorded is the archiveSize the caller passed, not a sum of the parts.
         object.size = archiveSize;
         object.archiveId = archiveId;
         object.treeHash = checksum;
         DumpCache.getInstance().putEntry(this.site, this.site.getEndpoint(), vaultName, handle.getObjectKey(), object);
         this.logMessage("Succeeded", false);
         return descriptor;
      } catch (Exception e) {
         this.handleError(e);
         return null;
      }
   }

   @Override
   public final void abortMultipartUpload(MultipartUpload handle) throws IOException, ServiceException {
      this.checkState(true);
      this.logMessage("Multipart Abort Upload", true);

      try {
         synchronized(this.partHashes) {
            // Recorded hashes are dropped even if the abort request then fails.
            this.partHashes.remove(handle.getUploadId());
         }
         AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(handle.getBucketName(), handle.getUploadId());
         this.apiClient.abortMultipartUpload(request);
         this.logMessage("Succeeded", false);
      } catch (Exception e) {
         this.handleError(e);
      }

   }

   /**
    * The tree hash of an archive from the tree hashes of its parts (all of
    * one size, a power of two megabytes, the last one shorter).
    */
   private static String combinePartHashes(Map<Integer, String> hashes) throws ServiceException {
      if(hashes == null || hashes.isEmpty()) {
         throw new ServiceException("The tree hash of the archive is not known");
      }
      List<byte[]> parts = new ArrayList<byte[]>();
      int expected = 0;
      // TreeMap gives keys in ascending order, and they must run 0, 1, 2 with no gap: keys 0, 1
      // and 3 fail at 3 with the message for part 2.
      for(Map.Entry<Integer, String> part : hashes.entrySet()) {
         if(part.getKey().intValue() != expected++) {
            throw new ServiceException("The tree hash of part " + (expected - 1) + " is not known");
         }
         // Each hex hash is turned into raw bytes, the form the tree-hash combination takes.
         parts.add(BinaryUtils.fromHex(part.getValue()));
      }
      return TreeHashGenerator.calculateTreeHash(parts);
   }

   @Override
   public final StorageMetadata getBucketDetails(String path) throws ServiceException, IOException {
      DescribeVaultOutput vault = this.findVault(path);

      try {
         Preconditions.checkArgument(vault != null, (new StringBuilder()).append("Vault ").append(path).append(" is not available").toString());
         StorageType type = StorageType.CONTAINER;
         LocationScope scope = LocationScope.REGION;
         LocationImpl location = new LocationImpl(scope, vault.getVaultName(), vault.toString(), null, new ArrayList(), new HashMap());
         String id = vault.getVaultName();
         String name = vault.getVaultName();
         Date created = parseVaultDate(vault.getCreationDate());
         Date lastInventory = parseVaultDate(vault.getLastInventoryDate());
         HashMap userMetadata = new HashMap();
         StorageMetadataImpl metadata = new StorageMetadataImpl(type, id, name, location, null, null, created, lastInventory, userMetadata, vault.getSizeInBytes());
         return metadata;
      } catch (Exception e) {
         this.handleError(e);
         return null;
      }
   }

   @Override
   public final StorageMetadata getDetails(String path) throws IOException, ServiceException {
      String vaultName = getBucketName(path);

      try {
         Preconditions.checkArgument(vaultName != null, "Vault is not found");
         String key;
         Preconditions.checkArgument((key = getObjectKey(path)) != null, "Key is not found");
         ObjectEntry object;
         if((object = DumpCache.getInstance().getEntry(this.site, this.site.getEndpoint(), vaultName, key)) == null) {
            return null;
         }

         StorageType type = isFolderName(key, object.size)?StorageType.FOLDER:StorageType.BLOB;
         LocationScope scope = LocationScope.REGION;
         LocationImpl location = new LocationImpl(scope, this.site.getEndpoint(), vaultName, null, new ArrayList(), new HashMap());
         String eTag = object.eTag;
         // The catalogue keeps one time per entry, so that time serves as both the creation date
         // and the modification date.
         Date created = object.lastModified;
         Date modified = object.lastModified;
         Map userMetadata = TransferUtils.convertObjectMapToStringMap(object.getMetadata());
         StorageMetadataImpl metadata = new StorageMetadataImpl(type, path, key, location, null, eTag, created, modified, userMetadata, object.size);
         return metadata;
      } catch (Exception e) {
         this.handleError(e);
         return null;
      }
   }
}
