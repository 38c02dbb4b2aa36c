package unnamed;

import com.amazonaws.services.glacier.TreeHashGenerator;
import com.amazonaws.services.glacier.internal.TreeHashInputStream;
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

import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;

public final class GlacierBlobStore extends AbstractFileSystem implements FileSystemAccess, CopyTarget, Resource {
   public static final String ENDPOINT_US_EAST_NORTHERN_VIRGINIA = "glacier.us-east-1.amazonaws.com";
   public static final String ENDPOINT_US_WEST_OREGON = "glacier.us-west-2.amazonaws.com";
   public static final String ENDPOINT_US_WEST_NORTHERN_CALIFORNIA = "glacier.us-west-1.amazonaws.com";
   public static final String ENDPOINT_EU_IRELAND = "glacier.eu-west-1.amazonaws.com";
   public static final String ENDPOINT_ASIA_PACIFIC_TOKYO = "glacier.ap-northeast-1.amazonaws.com";
   public static final String[][] ENDPOINTS = new String[][]{{"US East (Northern Virginia)", "glacier.us-east-1.amazonaws.com"}, {"US West (Oregon)", "glacier.us-west-2.amazonaws.com"}, {"US West (Northern California)", "glacier.us-west-1.amazonaws.com"}, {"EU (Ireland)", "glacier.eu-west-1.amazonaws.com"}, {"Asia Pacific (Tokyo)", "glacier.ap-northeast-1.amazonaws.com"}};
   public static DateFormat dfISO8601 = null;
   public GlacierClient apiClient = null;
   private static Map<String, List<VaultInfo>> vaultListCache;
   private ClientConfig clientConfig = null;
   private CredentialsProvider credentials = null;
   private TransferState progressListener = new TransferState();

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

   public static String applyEndpointPrefix(String endpoint, String prefix) {
      return endpoint != null && endpoint.startsWith("glacier.") && endpoint.endsWith(".amazonaws.com")?prefix + endpoint.substring("glacier.".length()):null;
   }

   static {
      dfISO8601 = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ssZ");
      dfISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
      vaultListCache = new HashMap();
   }

   @Override
   public final void setProgressListener(TransferListener listener, long offset) {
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
      this.apiClient = new GlacierClient(this.credentials, this.clientConfig);
      this.apiClient.setEndpoint(this.site.getEndpoint());
      this.apiClient.setProgressListener(this.progressListener);
      this.setWorkingDirectory("/");
   }

   public static CredentialsProvider buildCredentials(Site site) {
      String login = site.getEffectiveLogin();
      String password = site.getPassword();
      StaticCredentials provider = new StaticCredentials(new BasicCredentials2(login, password));
      return provider;
   }

   public static ClientConfig buildClientConfig(Site site) {
      ClientConfig config = new ClientConfig();
      if(site.protocolType == 13) {
         config.protocol = Protocol.HTTPS;
      } else if(site.protocolType == 12) {
         config.protocol = Protocol.HTTP;
      }

      if(site.getProxy() != null) {
         ProxyEntry proxy = site.getProxy();
         if(proxy.getHost() != null) {
            config.proxyHost = proxy.getHost();
         }

         config.proxyLogin = proxy.getUser();
         config.proxyPort = proxy.getPort();
         config.proxyPassword = proxy.getPassword();
         config.proxyDomain = proxy.getDomain();
      }

      return config;
   }

   @Override
   public final long getSize(String path) throws IOException, ServiceException {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   public final List<VaultInfo> listVaults(boolean refresh) throws ServiceException, IOException {
      synchronized(vaultListCache) {
         String cacheKey = this.site.getProtocolCode() + "@" + this.site.getEndpoint();
         List<VaultInfo> cached = vaultListCache.get(cacheKey);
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
                  ListVaultsRequest request = new ListVaultsRequest();
                  request.accountId = "-";
                  request.marker = marker;
                  page = this.apiClient.listVaults(request);
                  fetched.addAll(page.vaults);
               } while((marker = page.marker) != null && !this.progressListener.isCancelled());

               synchronized(this) {
                  cached.clear();
                  cached.addAll(fetched);
               }
            } catch (ApiException e) {
               this.handleError(e);
            } catch (RequestException e) {
               this.handleError(e);
            }

            this.logMessage("Succeeded", false);
         } else {
            this.logMessage("LIST Vaults (cached)", true);
         }

         return cached;
      }
   }

   public final synchronized VaultInfo findVault(String path) throws ServiceException, IOException {
      if(isRootPath(path)) {
         return null;
      } else if(isRootPath(path = getBucketName(path))) {
         return null;
      } else {
         List vaults;
         if((vaults = this.listVaults(false)) != null) {
            for(int i = 0; i < vaults.size(); ++i) {
               if(((VaultInfo)vaults.get(i)).name.equals(path)) {
                  return (VaultInfo)vaults.get(i);
               }
            }
         }

         vaults = this.listVaults(true);

         for(int i = 0; i < vaults.size(); ++i) {
            if(((VaultInfo)vaults.get(i)).name.equals(path)) {
               return (VaultInfo)vaults.get(i);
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

   private static String buildDescription(String path, FileEntry entry, FileEntry source, String sourceName, Site site) {
      return DownloadHandlerFactory.archiveDescription(path, source, site, true);
   }

   @Override
   public final UploadResult2 put(FileEntry entry, String path, boolean overwrite, ContentSpec spec) throws IOException, ServiceException {
      this.checkState(true);
      InputStream content = null;

      UploadResult2 result;
      try {
         this.logMessage((new StringBuilder()).append("PUT  to ").append(path).append(this.site.isGoogleStorage()?", GZip Compressed":"").toString(), true);
         String normalized = normalizePath(path);
         VaultInfo vault;
         if((vault = this.findVault(normalized)) == null) {
            throw new ServiceException((new StringBuilder()).append("Vault is not found:").append(getBucketName(normalized)).toString());
         }

         String key;
         if((key = getObjectKey(normalized)) == null) {
            throw new ServiceException("Key is not found");
         }

         if(entry.getSize() == 0L) {
            content = IoUtils.toStream("\n");
         } else {
            content = entry.openInputStream();
         }

         String checksum = DialogUtils.computeChecksum(content, this.progressListener);
         content.reset();
         if(this.progressListener != null) {
            this.progressListener.reset();
         }

         this.apiClient.setProgressListener(this.progressListener);
         FileEntry source = spec.file;
         String sourceName = spec.md5Hash;
         String description = buildDescription(path, entry, source, sourceName, this.site);
         UploadResult upload = this.apiClient.uploadArchive((new UploadRequest()).accountId((String)null).archiveDescription(description).vaultName(vault.name).checksum(checksum).body(content).contentLength(Long.valueOf(entry.getSize() != 0L?entry.getSize():1L)));

         String archiveId = upload.archiveId;
         this.logMessage("Succeeded", false);
         result = new UploadResult2(archiveId);
      } catch (Exception e) {
         this.handleError(e);
         return null;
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

      return result;
   }

   public final String initiateJob(String vaultName, JobParams params) throws ServiceException, IOException {
      this.checkState(true);
      JobRequest request = new JobRequest();
      request.accountId = null;
      request.vaultName = vaultName;
      request.jobParameters = params;
      JobResult response = this.apiClient.initiateJob(request);
      String location = response.location;
      return location;
   }

   @Override
   public final DownloadHandler get(String localPath, String remotePath, DownloadOptions options) throws IOException, ServiceException {
      String vaultName = getBucketName(remotePath);
      String key = getObjectKey(remotePath);
      String jobId = null;
      if(options != null) {
         jobId = options.jobId;
      }

      OutputStream output = null;
      TreeHashInputStream input = null;
      DownloadResponse response = null;
      if(vaultName == null) {
         throw new ServiceException("Vault name is null");
      } else if(jobId == null) {
         throw new ServiceException("JobID is null");
      } else {
         DownloadHandler handler = null;
         try {
            File file = new File(localPath);
            long offset = TransferUtils.computeResumeOffset(file, this.resume, options, false);
            this.logMessage((new StringBuilder()).append("GET Job ").append(jobId).append(" to: ").append(localPath).toString(), true);
            DownloadRequest request = new DownloadRequest();
            request.vaultName = vaultName;
            request.jobId = jobId;
            if(offset > 0L) {
               request.range = (new StringBuilder()).append("bytes=").append(offset).append("-").toString();
            }

            response = this.apiClient.getJobOutput(request);
            StorageMetadata metadata;
            if(key == null) {
               metadata = this.getBucketDetails(remotePath);
            } else {
               metadata = this.getDetails(remotePath);
            }

            if(metadata != null && (handler = DownloadHandlerFactory.createHandler(metadata, file, this.site)) == null) {
               throw new ServiceException("Cannot get the download handler");
            }

            input = new TreeHashInputStream(new BufferedInputStream(response.body));
            output = TransferUtils.openOutputStream(file, this.resume);
            if(this.progressListener != null) {
               this.progressListener.setRange(options.range, offset);
            }

            TransferUtils.copyStream(input, output, this.progressListener);
            this.logMessage("Succeeded", false);
         } catch (IOException e) {
            this.handleError(e);
         } catch (NoSuchAlgorithmException e) {
            this.handleError(e);
         } catch (Exception e) {
            this.handleError(e);
         } finally {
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
               if((serverHash = response.checksum) != null && !treeHash.equalsIgnoreCase(serverHash)) {
                  throw new ServiceException("Client side computed hash doesn\'t match server side hash; possible data corruption");
               }
            }
         }

         return handler;
      }
   }

   public static List<FileEntry> listEntries(Site site, String path) {
      String vaultName = getBucketName(path);
      String key = getObjectKey(path);
      if(key == null) {
         key = "";
      } else if(!key.endsWith("/")) {
         key = key + "/";
      }

      String prefix = AbstractFileSystem.toBlobKey(key);
      ArrayList entries = new ArrayList();
      ArrayList folders = new ArrayList();
      List found = DumpCache.getInstance().listObjects(site, site.getEndpoint(), vaultName, prefix, '/');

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

      found = DumpCache.getInstance().listPrefixes(site, site.getEndpoint(), vaultName, prefix, '/');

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
      return entries;
   }

   private static Date parseVaultDate(String text) {
      Date date = null;

      try {
         date = dfISO8601.parse(text);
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
            if((found = this.listVaults(false)) == null || found.size() == 0) {
               found = this.listVaults(true);
            }

            entries = new ArrayList(found.size());

            for(int i = 0; i < found.size(); ++i) {
               VaultInfo vault = (VaultInfo)found.get(i);
               String name = vault.name;
               Date created = parseVaultDate(vault.creationDate);
               entries.add(FtpFile.create((short)2, (String)null, name, vault.size.longValue(), created));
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
            found = DumpCache.getInstance().listObjects(this.site, this.site.getEndpoint(), vaultName, prefix, '/');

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

            found = DumpCache.getInstance().listPrefixes(this.site, this.site.getEndpoint(), vaultName, prefix, '/');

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
               names[i] = ((VaultInfo)found.get(i)).name;
            }

            this.logMessage("Succeeded", false);
            return names;
         } else {
            VaultInfo vault = this.findVault(normalized);
            String key = getObjectKey(normalized);
            found = DumpCache.getInstance().listObjects(this.site, this.site.getEndpoint(), vault.name, key, '/');
            names = new String[found.size()];

            for(int i = 0; i < names.length; ++i) {
               names[i] = ((ObjectEntry)found.get(i)).key;
            }

            this.logMessage("Succeeded", false);
            return names;
         }
      } catch (ServiceException e) {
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
         if((object = DumpCache.getInstance().findObject(this.site, this.site.getEndpoint(), vaultName, key)) != null && object.archiveId != null) {
            try {
               this.logMessage((new StringBuilder()).append("Delete ").append(normalized).append(", archiveId=").append(object.archiveId).toString(), true);
               this.apiClient.deleteArchive((new DeleteArchiveRequest()).accountId((String)null).vaultName(vaultName).archiveId(object.archiveId));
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
      throw new ServiceException("Rename is not supported.");
   }

   @Override
   public final void rmdir(String path) throws IOException, ServiceException {
      this.checkState(true);
      if(!path.endsWith("/")) {
         path = path + "/";
      }

      String normalized = normalizePath(path);
      String vaultName = getBucketName(normalized);
      String key = getObjectKey(normalized);

      try {
         if(vaultName != null && key != null) {
            ObjectEntry object;
            if((object = DumpCache.getInstance().findObject(this.site, this.site.getEndpoint(), vaultName, key)) != null && object.archiveId != null) {
               try {
                  this.logMessage((new StringBuilder()).append("Rmdir ").append(normalized).append(", archiveId=").append(object.archiveId).toString(), true);
                  this.apiClient.deleteArchive((new DeleteArchiveRequest()).accountId((String)null).vaultName(vaultName).archiveId(object.archiveId));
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
         DeleteVaultRequest request = new DeleteVaultRequest();
         request.accountId = null;
         request.vaultName = vaultName;
         this.apiClient.deleteVault(request);
         synchronized(vaultListCache) {
            String cacheKey = this.site.getProtocolCode() + "@" + this.site.getEndpoint();
            List cached;
            if((cached = (List)vaultListCache.get(cacheKey)) != null) {
               for(int i = 0; i < cached.size(); ++i) {
                  if(vaultName.equals(((VaultInfo)cached.get(i)).name)) {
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
         if(!(dirPath = normalizePath(path)).endsWith("/")) {
            dirPath = dirPath + "/";
         }

         VaultInfo vault = this.findVault(dirPath);
         if(isRootPath(path)) {
            return;
         }

         if(getObjectKey(path) == null) {
            String vaultName = getBucketName(dirPath);
            if(vaultName == null) {
               throw new ServiceException("Cannot find the vault");
            }

            CreateVaultRequest request = new CreateVaultRequest();
            request.accountId = null;
            request.vaultName = vaultName;
            this.apiClient.createVault(request);
         } else {
            String key = getObjectKey(dirPath);
            // a one-byte archive stands in for the folder
            byte[] placeholder;
            (placeholder = new byte[1])[0] = 48;
            (content = new ByteArrayInputStream(placeholder)).mark(-1);
            String checksum = DialogUtils.computeChecksum(content, this.progressListener);
            content.reset();
            Date created;
            String description = DownloadHandlerFactory.placeholderDescription(key, created = new Date(), true);
            UploadResult upload = this.apiClient.uploadArchive((new UploadRequest()).accountId((String)null).archiveDescription(description).vaultName(vault.name).checksum(checksum).body(content).contentLength(new Long(1L)));
            String archiveId = upload.archiveId;
            ObjectEntry object;
            (object = new ObjectEntry()).setKey(key);
            object.lastModified = created;
            object.size = 1L;
            object.archiveId = archiveId;
            DumpCache.getInstance().putObject(this.site, this.site.getEndpoint(), vault.name, key, object);
            RemoteSession.recordChange("m", this.site, object.key, true, object.size, (new StringBuilder()).append("archiveid=").append(object.archiveId).toString());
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

   private boolean createFolder(String path) throws IOException, ServiceException {
      this.mkdir(path, (CreateOptions)null);
      return true;
   }

   @Override
   public final void changeDirectory(String path) throws IOException, ServiceException {
      this.checkState(true);
      if(!path.startsWith("/")) {
         path = this.currentPath + path;
      }

      try {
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

               ObjectEntry object = DumpCache.getInstance().findObject(this.site, this.site.getEndpoint(), vaultName, key);
               if(object == null && this.folderPlaceholders) {
                  this.logWarning((new StringBuilder()).append("Warning: Folder placeholder does not exist. You can suppress this warning by creating the folder: ").append(dirPath).toString());
                  this.createFolder(dirPath);
                  this.changeDirectory(path);
               }

               this.setWorkingDirectory(dirPath);
            } else {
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
      this.apiClient.shutdown();
   }

   @Override
   public final void ping() throws IOException, ServiceException {
      this.checkState(true);
      this.listVaults(true);
   }

   @Override
   public final void close() throws IOException, ServiceException {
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
      return this.apiClient != null;
   }

   @Override
   public final void shutdown() throws IOException, ServiceException {
      this.apiClient.shutdown();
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
   public final MultipartHandle createUploadHandle(String uploadId, FileEntry entry) {
      String entryPath;
      return uploadId != null && entry != null?new MultipartHandle(uploadId, getBucketName(entryPath = entry.getPath()), getObjectKey(entryPath)):null;
   }

   @Override
   public final MultipartHandle startMultipartUpload(FileEntry entry, String path, ContentSpec spec, long partSize) throws IOException, ServiceException {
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
            FileEntry source = spec.file;
            String sourceName = spec.md5Hash;
            String description = buildDescription(normalized, entry, source, sourceName, this.site);
            MultipartStartRequest request = new MultipartStartRequest();
            request.accountId = null;
            request.archiveDescription = description;
            request.vaultName = vaultName;
            request.partSize = partSizeText;
            MultipartInitResult response = this.apiClient.initiateMultipartUpload(request);
            String uploadId = response.uploadId;
            MultipartHandle handle = new MultipartHandle(uploadId, vaultName, key);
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
   public final PartResult uploadPart(MultipartHandle handle, FileEntry entry, int partNumber, long partSize) throws IOException, ServiceException {
      this.checkState(true);
      ChunkBody body = null;
      this.logMessage((new StringBuilder()).append("Multipart Upload Part ").append(partNumber).toString(), true);

      PartResult result;
      try {
         String vaultName = handle.vaultName;
         long fileSize = entry.getSize();
         long start = (long)partNumber * partSize;
         long length = AbstractFileSystem.partLength(fileSize, partSize, partNumber);
         ProgressListener cancelCheck = new ProgressListener() {
            @Override
            public final void onItem(FileEntry file) throws TransferException {
               if(GlacierBlobStore.this.progressListener != null && GlacierBlobStore.this.progressListener.isCancelled()) {
                  throw new TransferException("User canceled");
               }
            }

            @Override
            public final void onSkipped(FileEntry file) {
               throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public final void log(String status) {
               throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public final void onFinished(boolean success) {
               throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public final void onError(FileEntry file, Exception error) {
               throw new UnsupportedOperationException("Not supported yet.");
            }
         };
         String checksum;
         List hashes;
         if((hashes = handle.partHashes.getHashes(partNumber, false, cancelCheck)) != null && hashes.size() == AbstractFileSystem.partCount(length, 1048576L)) {
            checksum = TreeHashGenerator.calculateTreeHash(hashes);
         } else {
            checksum = TreeHashGenerator.calculateTreeHash(handle.partHashes.getHashes(partNumber, true, cancelCheck));
         }

         body = new ChunkBody(entry.getFile(), start, length);
         if(this.progressListener != null) {
            this.progressListener.limit = Long.MAX_VALUE;
            this.apiClient.setProgressListener(this.progressListener);
         }

         FileUploadPartRequest request = new FileUploadPartRequest();
         request.accountId = null;
         request.checksum = checksum;
         request.body = body;
         request.range = (new StringBuilder()).append("bytes ").append(start).append("-").append(start + length - 1L).append("/*").toString();
         request.uploadId = handle.uploadId;
         request.vaultName = vaultName;
         this.apiClient.uploadMultipartPart(request);
         this.logMessage("Succeeded", false);
         result = new PartResult(partNumber, entry.getLastModified(), checksum, fileSize);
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

   @Override
   public final ArchiveDescriptor completeMultipartUpload(MultipartHandle handle, long archiveSize, String checksum) throws IOException, ServiceException {
      this.checkState(true);
      this.logMessage("Multipart Complete Upload", true);

      try {
         String vaultName = handle.vaultName;
         String uploadId = handle.uploadId;
         String archiveSizeText = Long.toString(archiveSize);
         CompleteMultipartRequest request = new CompleteMultipartRequest();
         request.accountId = null;
         request.archiveSize = archiveSizeText;
         request.vaultName = vaultName;
         request.checksum = checksum;
         request.uploadId = uploadId;
         CompleteMultipartResult response = this.apiClient.completeMultipartUpload(request);
         String location = response.location;
         String archiveId = response.archiveId;
         ArchiveDescriptor descriptor = new ArchiveDescriptor(archiveId, vaultName, handle.objectKey, checksum, location);
         this.logMessage("Succeeded", false);
         return descriptor;
      } catch (Exception e) {
         this.handleError(e);
         return null;
      }
   }

   @Override
   public final void abortMultipartUpload(MultipartHandle handle) throws IOException, ServiceException {
      this.checkState(true);
      this.logMessage("Multipart Abort Upload", true);

      try {
         AbortUploadRequest request = new AbortUploadRequest(handle.vaultName, handle.uploadId);
         this.apiClient.abortMultipartUpload(request);
         this.logMessage("Succeeded", false);
      } catch (Exception e) {
         this.handleError(e);
      }

   }

   @Override
   public final StorageMetadata getBucketDetails(String path) throws ServiceException, IOException {
      VaultInfo vault = this.findVault(path);

      try {
         Preconditions.checkArgument(vault != null, (new StringBuilder()).append("Vault ").append(path).append(" is not available").toString());
         StorageType type = StorageType.CONTAINER;
         LocationScope scope = LocationScope.REGION;
         LocationImpl location = new LocationImpl(scope, vault.name, vault.toString(), null, new ArrayList(), new HashMap());
         String id = vault.name;
         String name = vault.name;
         Date created = parseVaultDate(vault.creationDate);
         Date lastInventory = parseVaultDate(vault.lastInventoryDate);
         HashMap userMetadata = new HashMap();
         StorageMetadataImpl metadata = new StorageMetadataImpl(type, id, name, location, null, null, created, lastInventory, userMetadata, vault.size);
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
         if((object = DumpCache.getInstance().findObject(this.site, this.site.getEndpoint(), vaultName, key)) == null) {
            return null;
         }

         StorageType type = isFolderName(key, object.size)?StorageType.FOLDER:StorageType.BLOB;
         LocationScope scope = LocationScope.REGION;
         LocationImpl location = new LocationImpl(scope, this.site.getEndpoint(), vaultName, null, new ArrayList(), new HashMap());
         String eTag = object.eTag;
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
