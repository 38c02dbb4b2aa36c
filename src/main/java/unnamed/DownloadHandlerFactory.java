/*
 * Builds and reads the semicolon-separated "name=value" metadata strings stored with objects, the
 * request headers for uploads, and the download handlers that decide whether a fetched object is
 * decompressed or decrypted. buildUploadMetadata writes the compression and crypto entries that
 * createHandler later looks for, so both depend on the same site flags and metadata names.
 * buildJobMetadata wraps buildUploadMetadata and appends an archive id. parseObjectMetadata and
 * parseArchiveMetadata read such strings back into an ObjectEntry. The only shared state is the
 * static logger and parser; every method is static.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jets3t.service.multi.DownloadPackage;

/**
 * Factory for generating the HTTP request headers and download handlers for objects. 
 * The values are generated based on the metadata of the object.
 * 
 */
public class DownloadHandlerFactory {
    
    /**
     * Used only to report missing arguments in buildUploadMetadata.
     */
    private static final Log LOG = LogFactory.getLog(DownloadHandlerFactory.class);
    /**
     * Shared by both parse methods; ';' matches the separator that buildUploadMetadata and
     * formatKeyDate write between fields.
     */
    public static final DelimitedParser SEMICOLON_PARSER = new DelimitedParser(';');
    
    
    /**
     * Generate the headers that need to be included in a HTTP request for 
     * uploading an object based on the metadata of the object 
     */
    public static S3ObjectInfo buildRequestHeaders(String key, FileEntry source,
    		FileEntry target, String parent, Site site, boolean encode,
            Map<String, String> xmlMetadata, org.jets3t.service.acl.AccessControlList acl, RangeLimiter rateShaper) throws Exception {

        // The header type follows the site: S3 sites get AwsRequestHeaders and Google Storage
        // sites get GoogleStorageRequestHeaders.
        S3ObjectInfo objectInfo = null;
        if (site.isS3()) {
            objectInfo = new AwsRequestHeaders(key);
        } else if (site.isGoogleStorage()) {
            objectInfo = new GoogleStorageRequestHeaders(key);
        }
        objectInfo.setAccessControl(acl);
        // Each entry of the returned map becomes one header, so a content type supplied here is
        // kept by the check below.
        Map<String, String> metaHeaders = TransferUtils.buildObjectMetadata(source, target, parent, site, false, xmlMetadata, rateShaper);
        for (Map.Entry<String, String> mapEntry: metaHeaders.entrySet()) {
            objectInfo.addHeader(mapEntry.getKey(), mapEntry.getValue());
        }
        // Falls back to the source's MIME type only for files and only when no metadata header
        // already set a content type.
        if (!source.isDirectory() && objectInfo.getContentType() == null) {
        	objectInfo.setContentType(source.getMimeType());
        }
        return objectInfo;
    }

    
    /**
     * Site flags gate both decisions: isPreserveTimestamps enables the compression check and
     * isAutoSaveKeys enables the decryption check. The result wraps the file with the chosen
     * compression flag and cipher.
     */
    private static DownloadPackage createHandler(String key, File file, Site site, Map<String, String> metadata, String encryptionPassword) throws ServiceException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
    	//there is a lot of possible metadata headers to check
        //first the compression headers
        //gzip metadata must be available, either as dalriNex or as Jets3t format
        boolean	useCompression = false;
        AesCipher cipher = null;
        String contentEncoding = null;
        //only decompress the object if the site is configured to do so
        if (site.isPreserveTimestamps()) {
            // Any one marker is enough; the replaceAll form matches the underscore spelling
            // "dalrinex_compression" of the same name.
            if ("gzip".equalsIgnoreCase(contentEncoding) ||
            		metadata.containsKey("dalrinex-compression") ||
                metadata.containsKey("dalrinex-compression".replaceAll("-", "_")) ||
            		metadata.containsKey("jets3t-compression")) {
               useCompression = true;
            }
        }
        //only decrypt the object if the site is configured to do so
        if (site.isAutoSaveKeys()) {
        	// Encryption is detected from either spelling of dalrinex-crypto-alg, from
        	// jets3t-crypto-alg, or from a key ending in ".aes" in any case, e.g. "Report.AES".
        	if (metadata.containsKey("dalrinex-crypto-alg") || metadata.containsKey("dalrinex-crypto-alg".replaceAll("-", "_")) || 
        			metadata.containsKey("jets3t-crypto-alg") || key.toLowerCase().endsWith(".aes")) {
        		//a file cannot be downloaded if it is encrypted but the encryption
        		//password is not provided in the site
        		if (site.getPassphrase() == null) {
        			// Thrown before any cipher is built, so no handler is returned for an
        			// encrypted object without a passphrase.
        			throw new ServiceException("One or more objects are encrypted, and cannot be downloaded unless "
                      +" the encyption password is provided");
        		}
        		String algorithm = null;
        		String version = null;
        		
        		// Precedence is hyphen names, then underscore names, then the jets3t names; a
        		// missing version falls back to Site.getDefaultVersion() and every branch passes
        		// the fixed value 256.
        		if (metadata.containsKey("dalrinex-crypto-alg")) {
        			algorithm = metadata.get("dalrinex-crypto-alg");
        			version = metadata.get("dalrinex-crypto-ver");
        			if (version == null) {
        				version = Site.getDefaultVersion();
        			}
        			cipher = new AesCipher(site.getPassphrase(),
                  algorithm, version, 256);
        		} else
        			if (metadata.containsKey("dalrinex-crypto-alg".replaceAll("-", "_"))) {
        				algorithm = metadata.get("dalrinex-crypto-alg".replaceAll("-", "_"));
            			version = metadata.get("dalrinex-crypto-ver".replaceAll("-", "_"));
            			if (version == null) {
            				version = Site.getDefaultVersion();
            			}
            			cipher = new AesCipher(site.getPassphrase(),
                      algorithm, version, 256);
				        } else {
				            // This branch also handles a key that only ends in ".aes": with no
				            // algorithm metadata it uses the default algorithm and version.
				            algorithm = metadata.get("jets3t-crypto-alg");
				            if (algorithm == null) {
				                algorithm = Site.getDefaultEncryptionAlgorithm();
				            }
				            version = metadata.get("jets3t-crypto-ver");
				            
				            if (version == null) {
				            	version = Site.getDefaultVersion();
				            }
				            cipher = new AesCipher(site.getPassphrase(),
				                    algorithm, version, 256);
				        }
        	}
        }
        // The cipher stays null and compression stays false whenever the site flags or metadata do
        // not call for them.
        return new DownloadPackage(null, file, useCompression, cipher);
    }
  
    
    /**
     * Folders produce null instead of a handler, so callers must check for it.
     */
    public static DownloadPackage createHandler(StorageMetadata metadata, File file, Site site) throws Exception {
        if (metadata.getType() == StorageType.FOLDER)
        	return null;
    	return createHandler(metadata.getName(), file, site, metadata.getUserMetadata(), null);
    }
    
    /**
     * Same as the StorageMetadata overload, with the folder test delegated to
     * BlobStoreFileSystem.isFolderBlob.
     */
    public static DownloadPackage createHandler(Blob blob, File file, Site site) throws Exception {
    	if (BlobStoreFileSystem.isFolderBlob(blob))
    		return null;
    	return createHandler(blob.getMetadata().getName(), file, site, blob.getMetadata().getUserMetadata(), null);
    }
    
    
	/**
	 * Produces "key=<base64 of the escaped key>;origin-date-iso8601=<date>".
	 */
	public static String formatKeyDate(String key, Date date, boolean encode) {
        String encodedKey = AbstractFileSystem.escapeKey(key);
        StringBuilder tmp = new StringBuilder(256);
        try {
            // If encoding throws, the exception is swallowed and the escaped but unencoded key is
            // written.
            encodedKey = DateFormats.encodeBase64(encodedKey.getBytes("UTF-8"));
        } catch (Exception e) {
        }
        tmp.append("key=").append(encodedKey);
        tmp.append(";");
        tmp.append("origin-date-iso8601=").append(DateFormats.formatIso8601(date));
        return tmp.toString();
	}
	
	  /**
	   * Generate the metadata description for uploading an object based on
	   * the key, the entry and the site settings. 
	   * @param key
	   * @param entry
	   * @param site
	   * @param base64Encode
	   * @return the description, or an empty string if an argument is missing
	   */
	  public static String buildUploadMetadata(String key,
	                                           FileEntry entry, 
	                                           Site site, 
	                                           boolean base64Encode) {
	    // Returns an empty string instead of throwing when any required argument is null.
	    if ((entry == null) || (null == site) || (key == null)) { 
	      LOG.error("Failed to create the upload metadata description");
	      return ""; 
	    }
	    
	    StringBuilder xml = new StringBuilder(256);
	    
	    // The key is written as given unless the site is Glacier, where it is normalized and then
	    // escaped.
	    String publicUrl = key;
	    
	    //escape the filename
	    if (site.isGlacier()) {
	      publicUrl = AbstractFileSystem.escapeKey(AbstractFileSystem.normalizePath(publicUrl));
	    }
	    // Base64 runs after any escaping; on failure the previous value is kept.
	    if (base64Encode) {
	    	try {
	        	publicUrl = DateFormats.encodeBase64(publicUrl.getBytes("UTF-8"));
	      	} catch (Exception e) {}
	    }
	    xml.append("key=").append(publicUrl);
	    xml.append(";");
	    // Only empty entries get "length=0", which parseObjectMetadata turns back into
	    // entry.length = 0; e.g. an empty dated file on a plain site gives
	    // "key=a.txt;length=0;origin-date-iso8601=...".
	    if (entry.getSize() == 0) {
	    	xml.append("length=").append("0");
	        xml.append(";");
	    }
	    // No separator follows the date; each later field adds its own leading ';'.
	    if (entry.getLastModified() != null) {
	      xml.append("origin-date-iso8601=").append(DateFormats.formatIso8601(entry.getLastModified()));
	    }
	    // These names are the ones createHandler checks, so an object uploaded under these site
	    // flags is decompressed and decrypted under the same flags.
	    if (site.isPreserveTimestamps()) {
	      xml.append(";");
	      xml.append("dalrinex-compression=").append("gzip");
	    }
	    if (site.isAutoSaveKeys()) {
	      xml.append(";");
	      xml.append("dalrinex-crypto-alg=").append(Site.getDefaultEncryptionAlgorithm());
	      xml.append(";");
	      xml.append("dalrinex-crypto-ver=").append(Site.getDefaultVersion());
	    }

	    return xml.toString();
	  }
	
	  
	  /**
	   * Each field is split at its first '=', so values may contain '='; fields with no '=' or an
	   * empty name are skipped. "key", "archiveid" and "length=0" set entry fields directly, while
	   * anything else, including a nonzero length such as "length=5", goes to putMetadata.
	   */
	  public static void parseObjectMetadata(String xml, ObjectEntry entry) throws IOException {
	    String[] lines = null;
	    
	    if ((lines = SEMICOLON_PARSER.split(xml)) != null) {
	      int i = 0;
	      while (i < lines.length) {
	        String key = null;
	        String value = null;
	        String line = lines[i];
	        
	        if (line != null) {
	          int pos = line.indexOf("=");
	          if (pos > 0) {
	            key = line.substring(0, pos);
	            value = line.substring(pos+1);
	            
	            if (key != null) {
	              if (key.equals("key")) {
	                entry.setKey(value);
	              } else if (key.equals("archiveid")) {
	                entry.archiveId = value;
	              } else if (key.equals("length") && value.equals("0")) {
	                entry.length = 0;
	              } else {
	                entry.putMetadata(key, value);
	              }
	            }
	          }
	        }  
	        i++;
	      }
	    }
	  }
	  

	  /**
	   * Unlike parseObjectMetadata, only "archiveid" is special here; "key" and "length" are
	   * stored as ordinary metadata.
	   */
	  public static void parseArchiveMetadata(String xml, ObjectEntry entry) throws IOException {
	    String[] lines = null;
	    
	    if ((lines = SEMICOLON_PARSER.split(xml)) != null) {
	      int i = 0;
	      while (i < lines.length) {
	        String key = null;
	        String value = null;
	        String line = lines[i];
	        
	        if (line != null) {
	          int pos = line.indexOf("=");
	          if (pos > 0) {
	            key = line.substring(0, pos);
	            value = line.substring(pos+1);
	            
	            if (key != null) {
	              if (key.equals("archiveid")) {
	                entry.archiveId = value;
	              } else {
	                entry.putMetadata(key, value);
	              }
	            }
	          }
	        }  
	        i++;
	      }
	    }
	  }

	  
	  /**
	   * Generate the metadata description for uploading an object based on the values of the
	   * transfer job
	   */
	  public static String buildJobMetadata(TransferJob job, UploadResult2 errorInfo) {
	    FileEntry source = job.source;
	    Site targetSite = null;
	    // A target whose site is not a Site instance leaves targetSite null, and the method then
	    // returns an empty string.
	    if (job.target != null && job.target.getSite() != null && job.target.getSite() instanceof Site) {
	      targetSite = (Site)job.target.getSite();
	    }
	    String key = null;
	    String xml = "";
	    
	    if ((source != null) && (targetSite != null)) {
	      key = job.target.getPath();
	      job.getSource();
	      job.getOriginMd5();
	      // Metadata is built from the target path without base64 encoding.
	      xml = DownloadHandlerFactory.buildUploadMetadata(key, source, targetSite, false);
	      // The ';' is added only when there is prior text, so an archive id alone gives just
	      // "archiveid=<id>".
	      if ((xml != null) && (errorInfo != null)) {
	        if ((errorInfo.archiveId != null)) {
	          if (!xml.equals("")) {
	            xml = xml + ";";
	          }
	          xml = xml + "archiveid=" + errorInfo.archiveId;
	        }
	      }
	    }
	    return xml;
	 }

}
