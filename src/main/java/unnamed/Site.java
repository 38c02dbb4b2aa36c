/*
 * Holds one saved connection bookmark: a protocol code, host, port, credentials and many per-site
 * options. A per-site option left at 0 or -1 usually falls back to a value in GlobalOptions.
 * writeToSite and readFromSite copy the fields to and from a SiteEntry as strings, with booleans
 * as "T"/"F" and line breaks as "<br>". Passwords and passphrases are kept in both plain and
 * CryptoUtil-encrypted form: setters encrypt at once, and getters decrypt on first use. parseUrl
 * and buildUrl convert between URL text and fields, and the predicates and static helpers choose
 * hosts, ports and default permissions by protocolType.
 */
package unnamed;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;

import org.jets3t.service.Constants;
import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.acl.gs.UserByIdGrantee;
import org.jets3t.service.model.StorageOwner;
import org.jets3t.service.model.cloudfront.OriginAccessIdentity;

/**
 * A bookmark entry on top of ActionHandler. ActionHandler supplies the id, name, hostname,
 * username, login password and history list used here.
 */
public final class Site extends ActionHandler {

    /**
     * Login name reported by getEffectiveLogin for anonymous sites. buildUrl also leaves out a
     * username equal to this text.
     */
    public static final String ANONYMOUS = "anonymous";

    /**
     * Returned unchanged by getDefaultEncryptionAlgorithm.
     */
    public static final String LOCAL_ENCRYPTION_ALGORITHM = "PBEWITHSHA256AND256BITAES-CBC-BC";

    /**
     * Upper bound of a TCP port number.
     */
    public static final int MAX_PORT = 65535;

    /**
     * Lower bound of a TCP port number.
     */
    public static final int MIN_PORT = 1;

    /**
     * Created on the first call to getUnknownSite and returned by every later call.
     */
    private static Site sharedInstance = null;

    /**
     * Values of protocolType. They are saved as decimal text by writeToSite, so an existing code
     * must keep its number.
     */
    public static final int PROTOCOL_STANDARD = 1;
    public static final int PROTOCOL_SSL_IMPLICIT = 2;
    public static final int PROTOCOL_SSL_EXPLICIT = 3;
    public static final int PROTOCOL_TLS_EXPLICIT = 4;
    public static final int PROTOCOL_SFTP_SSH = 5;
    public static final int PROTOCOL_WEBDAV = 6;
    public static final int PROTOCOL_WEBDAV_HTTPS = 7;
    public static final int PROTOCOL_S3 = 8;
    public static final int PROTOCOL_S3_HTTPS = 9;
    public static final int PROTOCOL_GS = 10;
    public static final int PROTOCOL_GS_HTTPS = 11;
    public static final int PROTOCOL_GLACIER = 12;
    public static final int PROTOCOL_GLACIER_HTTPS = 13;
    public static final int PROTOCOL_MS_AZURE_HTTPS = 14;
    public static final int PROTOCOL_OPENSTACK_SWIFT_HTTPS = 15;
    public static final int PROTOCOL_ATMOS_HTTPS = 16;
    /**
     * One past the highest protocol code above.
     */
    public static final int PROTOCOL_MAX = 17;

    /**
     * Names accepted by setProtocolFromString, matched without regard to case. A name without a
     * suffix maps to the HTTPS code: "s3" gives 9, and "s3_http" gives 8.
     */
    public static final String STRING_PROTOCOL_STANDARD = "ftp";
    public static final String STRING_PROTOCOL_SSL_IMPLICIT = "ftps_ssl_implicit";
    public static final String STRING_PROTOCOL_SSL_EXPLICIT = "ftps_ssl";
    public static final String STRING_PROTOCOL_TLS_EXPLICIT = "ftps";
    public static final String STRING_PROTOCOL_SFTP_SSH = "sftp";
    public static final String STRING_PROTOCOL_WEBDAV = "webdav_http";
    public static final String STRING_PROTOCOL_WEBDAV_HTTPS = "webdav";
    public static final String STRING_PROTOCOL_S3 = "s3_http";
    public static final String STRING_PROTOCOL_S3_HTTPS = "s3";
    public static final String STRING_PROTOCOL_GS = "gs_http";
    public static final String STRING_PROTOCOL_GS_HTTPS = "gs";
    public static final String STRING_PROTOCOL_GLACIER = "glacier_http";
    public static final String STRING_PROTOCOL_GLACIER_HTTPS = "glacier";
    public static final String STRING_PROTOCOL_MS_AZURE = "azure";
    public static final String STRING_PROTOCOL_OPENSTACK_SWIFT = "swift";
    public static final String STRING_PROTOCOL_ATMOS = "atmos";

    public static final String PROTOCOL_WALRUS = "Walrus";
    public static final String PROTOCOL_DREAMOBJECTS = "DreamObjects";

    /**
     * Default ports used by getDefaultPortFor. buildUrl leaves the port out of the text only when
     * it equals PORT_FTP.
     */
    public static final int PORT_FTP = 21;
    public static final int PORT_SSH = 22;
    public static final int PORT_FTPS = 990;
    public static final int PORT_HTTP = 80;
    public static final int PORT_HTTPS = 443;

    /**
     * Values of eolConversion. EOL_LF is also the line break that toHtmlBreaks and fromHtmlBreaks
     * convert.
     */
    public static final int EOL_SAME = 0;
    public static final int EOL_UNIX = 1;
    public static final int EOL_WINDOWS = 2;
    public static final String EOL_CRLF = "\r\n";
    public static final String EOL_LF = "\n";

    /**
     * Saved under the entry's log-enabled key and loaded with a default of true.
     */
    public boolean showCloudFrontPanel = true;

    public boolean showBucketLoggingPanel = true;

    /**
     * Saved under the entry's timestamps-enabled key. Loading defaults it to false, although a new
     * Site starts with true.
     */
    public boolean requesterPays = true;

    public boolean enabled = true;

    public boolean showDevPayPanel = true;

    /**
     * Saved under the entry's notes key.
     */
    public String virtualPath = "";

    public String path = "";

    public String comment = "";

    /**
     * Saved as the entry's description, with newlines turned into "<br>".
     */
    public String propertiesText = "";

    public String serverType = "AUTO";

    public String encoding = "";

    private String defaultUsername = "";

    /**
     * A value of 0 means use GlobalOptions.connectionMode, as getConnectionMode does. If the
     * resolved value is 2 when loading, verifyPermissions is turned off.
     */
    public int connectionMode;

    public boolean sendAntiIdle;

    public boolean cacheDirectories;

    /**
     * Saved under the entry's max-retries key.
     */
    public short useSkipList;

    public boolean useRelativePaths;

    public boolean keepFileDate = false;

    /**
     * A value of 1 forces multipart download on, and 0 follows the global enableMultiDownload
     * setting. Any other value turns it off, as usesMultipartDownload shows.
     */
    public short multipartDownloadMode;

    public String localPath = "";

    /**
     * Used by getHost in place of the hostname when it is non-blank. Saved under the entry's
     * login-name key.
     */
    public String cname = "";

    /**
     * Saved under the entry's retry-delay key.
     */
    public int uploadNameCase;

    /**
     * A value of 0 falls back to GlobalOptions.downloadCaseConversion, as getDownloadNameCase
     * does. Saved under the entry's socket-timeout key.
     */
    public int downloadNameCase;

    /**
     * A value of 0 or less means use GlobalOptions.maxLoginsPerSite. Either way getMaxLogins caps
     * the result at 10000.
     */
    public int maxLogins = 0;

    /**
     * A value of 0 or less makes getMaxDownloads fall back to GlobalOptions.
     */
    public int maxConnections = -1;

    /**
     * A value of 0 or less makes getMaxUploads fall back to GlobalOptions.
     */
    public int maxTransfers = -1;

    /**
     * Saved under the entry's proxy-type key. The next field is saved under the proxy-port key.
     */
    public int timeZoneHours = 0;

    public int timeZoneMinutes = 0;

    public String ftpAccount = "";

    public String postLoginCommands = "";

    public boolean sendExpectContinue = true;

    public String devPayUserToken = "";

    public String devPayProductToken = "";

    public boolean useDevPay = false;

    private boolean modified = false;

    /**
     * On load, an empty value is filled with "REDUCED_REDUNDANCY" or "STANDARD" from the entry's
     * reduced-redundancy flag.
     */
    public String storageClass = null;

    public boolean useDefaultMetadata = false;

    /**
     * A LinkedHashMap, so entries keep insertion order when they are serialised through
     * MetadataItem.
     */
    public Map<String, String> customProperties = new LinkedHashMap<>();

    /**
     * One of the PROTOCOL_* codes. The initial 1 is PROTOCOL_STANDARD.
     */
    public int protocolType = 1;

    /**
     * A value of 0 means use GlobalOptions.transferMode, as getDataTransferMode does.
     */
    public int dataTransferMode;

    /**
     * Indexed as [queueType][conflictType], with 3 queue rows and 4 conflict columns.
     * getTransferRule reads it only when useGlobalRules is false, and a 0 cell falls back to
     * getDefaultTransferRule.
     */
    public int[][] transferRules = new int[3][4];

    /**
     * Per-site metadata rule, read by getMetadataRule only when useGlobalRules is false.
     */
    public int fileExistsMetadata = 0;

    /**
     * Starts true on a new Site, but readFromSite defaults it to false when the entry lacks the
     * key.
     */
    public boolean useGlobalRules = true;

    public boolean substitutePasvIp = false;

    public boolean sendListAl = true;

    public int eolConversion = 0;

    /**
     * A null or empty value makes getProxy use the global default proxy name.
     */
    public String proxyName = null;

    public boolean secureFileTransfers = true;

    public boolean secureFileListing = true;

    public boolean sslFxp = false;

    public boolean clearCommandChannel = false;

    public String sshKeyFile = null;

    /**
     * The plain password and its encrypted twin are kept together by setPassword. A null password
     * with a non-empty encrypted value means the password has not been decrypted yet.
     */
    private String password = null;

    private String encryptedPassword = null;

    public boolean localEncryption = false;

    /**
     * Works like password and encryptedPassword, through setPassphrase and getPassphrase.
     */
    private String passphrase = null;

    private String encryptedPassphrase = null;

    public boolean serverSideEncryption = false;

    public boolean anonymousLogin = true;

    public boolean resolveLinks = true;

    /**
     * Read through isPreserveTimestamps, which reports false while the license is unregistered.
     */
    public boolean modeZ = false;

    public boolean selected = false;

    /**
     * Newest first. recordLogin keeps the size below getMaxLogins before each insert.
     */
    private List<Long> loginTimestamps = new ArrayList<>();

    /**
     * A value of 0 means use GlobalOptions.permissionInheritance.
     */
    public short permissionInheritance = 0;

    /**
     * Read through getPermissions, which may reset this field to null when the stored type does
     * not fit protocolType.
     */
    public Permission permissions = null;

    public boolean verifyPermissions = true;

    int flags = 0;

    long lastConnectTime = 0L;

    public Color color = null;

    public StorageOwner credentials = null;

    public Hashtable attributes = new Hashtable<>();

    public Map<String, OriginAccessIdentity> bandwidthLimits = new HashMap<>();

    /**
     * Starts on port 21. The separator is a static field of ActionHandler, so constructing any
     * Site sets "/" for every instance.
     */
    public Site() {
        super();
        setPort(21);
        ActionHandler.separator = "/";
    }

    @Override
    public List getHistory() {
        // Built only on the first call, from the ids BookmarkStore holds for this site. Later
        // calls return the same cached list without reading the store again.
        if (files == null) {
            files = new Vector();
            List<String> filenames = BookmarkStore.getInstance().getHistory(getId());
            for (String file : filenames) {
                files.add(FtpFile.ofSite(this, file));
            }
        }
        return files;
    }

    /**
     * Synchronized on this Site. Returns whatever BookmarkStore holds under this site's id.
     */
    public synchronized Hashtable getSettings() {
        return BookmarkStore.getInstance().getEncryptedBookmarks(getId());
    }

    public boolean isS3() {
        return protocolType == PROTOCOL_S3 || protocolType == PROTOCOL_S3_HTTPS;
    }

    public boolean isGoogleStorage() {
        return protocolType == PROTOCOL_GS || protocolType == PROTOCOL_GS_HTTPS;
    }

    public boolean isGlacier() {
        return protocolType == PROTOCOL_GLACIER || protocolType == PROTOCOL_GLACIER_HTTPS;
    }

    /**
     * Covers the three HTTPS-only services (Azure, Swift and Atmos), which have no plain-HTTP
     * code.
     */
    public boolean isAzureOrSwift() {
        return this.protocolType == PROTOCOL_MS_AZURE_HTTPS ||
            this.protocolType == PROTOCOL_OPENSTACK_SWIFT_HTTPS ||
            this.protocolType == PROTOCOL_ATMOS_HTTPS;
    }

    /**
     * True for S3, Google Storage and Glacier on either transport, and for Azure, Swift and Atmos.
     * WebDAV and the FTP family are excluded.
     */
    public boolean isObjectStore() {
        return (isS3() || isGoogleStorage() || isGlacier() || isAzureOrSwift());
    }

    public boolean usesObjectStorage() {
        boolean objectStorage = isObjectStore();

        return objectStorage;
    }

    // S3 or Google Storage: buckets with access control lists.
    public boolean isBlobStorage() {
        return isS3() || isGoogleStorage();
    }

    // The service endpoint of a cloud site: the host (the protocol's default host
    // when none is set), with the port when it is not the protocol's default.
    public String getEndpoint() {
        // Example: an S3_HTTPS site with an empty hostname and port 443 gets the S3 default host,
        // and because 443 is the default port no suffix is added. With port 8443 the result is the
        // default host followed by ":8443". For an FTP site, getDefaultHost returns null, so the
        // hostname is used as is.
        String host = getDefaultHost(protocolType, getHostname());
        if (host == null)
            host = getHostname();

        // getDefaultPortFor returns -1 for an FTP-family port that already fits, so no suffix is
        // added there. For FTP on port 22 it returns 21, which differs, so ":22" is appended.
        int defaultPort = getDefaultPortFor(protocolType, getPort());
        if (getPort() > 0 && defaultPort > 0 && getPort() != defaultPort)
            host += ":" + getPort();

        return host;
    }

    // The folder bookmarks of this site, a live list saved with BookmarkStore.
    public List getBookmarkEntries() {
        // Any failure is logged, and a new empty list is returned. Entries added to that empty
        // list are not stored anywhere.
        try {
            return BookmarkStore.getInstance().getBookmarks(getId());
        } catch (Exception e) {
            log.error(e);
            return new ArrayList();
        }
    }

    /**
     * Returns the input unchanged only if every character is a digit, and null otherwise. Null,
     * the empty string, signs and spaces all give null, so "0042" gives "0042" and "-1" gives
     * null. Character.isDigit also accepts non-ASCII Unicode digits.
     */
    public static String ifNumeric(String value) {
        String returnValue = null;
        if (value == null || value.equals("")) {
            returnValue = null;
        }
        else {
            boolean ret = true;
            for (int i = 0; i < value.length(); i++) {
                if (!Character.isDigit(value.charAt(i))) {
                    ret = false;
                    break;
                }
            }

            if (ret) {
                returnValue = value;
            }
            else {
                returnValue = null;
            }
        }
        return returnValue;
    }

    // True for the protocols that always connect over HTTPS.
    public boolean isAnyCloud() {
        // Includes WebDAV over HTTPS but not the plain-HTTP S3, GS and Glacier codes.
        return this.protocolType == PROTOCOL_GS_HTTPS || this.protocolType == PROTOCOL_S3_HTTPS ||
            this.protocolType == PROTOCOL_WEBDAV_HTTPS ||
            this.protocolType == PROTOCOL_GLACIER_HTTPS || isAzureOrSwift();
    }

    /**
     * Only the plain FTP code and the three FTPS codes. SFTP is excluded, although getProtocolCode
     * groups it with them.
     */
    public boolean isFtpFamily() {
        return protocolType == PROTOCOL_STANDARD ||
            protocolType == PROTOCOL_SSL_IMPLICIT ||
            protocolType == PROTOCOL_SSL_EXPLICIT ||
            protocolType == PROTOCOL_TLS_EXPLICIT;
    }

    /**
     * One letter per protocol family. SFTP shares "f" with FTP, and a code outside 1 to 16 gives
     * "?".
     */
    public String getProtocolCode() {
        String retVal = "?";
        switch (protocolType) {
            case PROTOCOL_STANDARD:
            case PROTOCOL_SSL_IMPLICIT:
            case PROTOCOL_SFTP_SSH:
            case PROTOCOL_SSL_EXPLICIT:
            case PROTOCOL_TLS_EXPLICIT:
                retVal = "f";
                break;
            case PROTOCOL_WEBDAV:
            case PROTOCOL_WEBDAV_HTTPS:
                retVal = "w";
                break;
            case PROTOCOL_S3:
            case PROTOCOL_S3_HTTPS:
                retVal = "s";
                break;
            case PROTOCOL_GS:
            case PROTOCOL_GS_HTTPS:
                retVal = "g";
                break;
            case PROTOCOL_GLACIER:
            case PROTOCOL_GLACIER_HTTPS:
                retVal = "a";
                break;
            case PROTOCOL_MS_AZURE_HTTPS:
                retVal = "m";
                break;
            case PROTOCOL_OPENSTACK_SWIFT_HTTPS:
                retVal = "o";
                break;
            case PROTOCOL_ATMOS_HTTPS:
                retVal = "t";
                break;
        }

        return retVal;
    }

    // Drops stored permissions that do not fit the current protocol.
    public Permission getPermissions() {
        // Has a side effect: a mismatched object is dropped from the field, so later calls and
        // writeToSite no longer see it. SFTP, like FTP, accepts only UnixPermissions. WebDAV and
        // any code not listed keep whatever is stored.
        if (permissions != null) {
            switch (protocolType) {
                case PROTOCOL_STANDARD:
                case PROTOCOL_SSL_IMPLICIT:
                case PROTOCOL_SFTP_SSH:
                case PROTOCOL_SSL_EXPLICIT:
                case PROTOCOL_TLS_EXPLICIT:
                    if (!(permissions instanceof UnixPermissions))
                        permissions = null;
                    break;
                case PROTOCOL_S3:
                case PROTOCOL_S3_HTTPS:
                    if (!(permissions instanceof AccessControlList))
                        permissions = null;
                    break;
                case PROTOCOL_GS:
                case PROTOCOL_GS_HTTPS:
                    if (!(permissions instanceof AclPermissions))
                        permissions = null;
                    break;
                case PROTOCOL_WEBDAV:
                    break;
            }
        }

        return permissions;
    }

    /**
     * Never null for FTP, SFTP, S3 or GS. For other protocols createDefaultPermissions returns
     * null, so the result can still be null.
     */
    public Permission getPermissionsOrDefault() {
        Permission p = getPermissions();

        if (p == null)
            p = createDefaultPermissions(protocolType);

        return p;
    }

    /**
     * FTP and SFTP get owner read/write only. S3 and GS get a jets3t ACL whose owner and single
     * full-control grantee are built from empty strings: a CanonicalGrantee for S3 and a
     * UserByIdGrantee for GS. Any other code gives null.
     */
    public static Permission createDefaultPermissions(int protocol) {
        Permission p = null;

        switch (protocol) {
            case PROTOCOL_STANDARD:
            case PROTOCOL_SSL_IMPLICIT:
            case PROTOCOL_SFTP_SSH:
            case PROTOCOL_SSL_EXPLICIT:
            case PROTOCOL_TLS_EXPLICIT:
                p = new UnixPermissions("rw-------");
                break;
            case Site.PROTOCOL_S3:
            case Site.PROTOCOL_S3_HTTPS:
                org.jets3t.service.acl.AccessControlList acl = new org.jets3t.service.acl.AccessControlList();
                acl.setOwner(new StorageOwner("", ""));
                acl.grantPermission(new CanonicalGrantee(""), org.jets3t.service.acl.Permission.PERMISSION_FULL_CONTROL);
                p = new AccessControlList(acl);
                break;
            case Site.PROTOCOL_GS:
            case Site.PROTOCOL_GS_HTTPS:
                acl = new org.jets3t.service.acl.AccessControlList();
                acl.setOwner(new StorageOwner("", ""));
                acl.grantPermission(new UserByIdGrantee(""), org.jets3t.service.acl.Permission.PERMISSION_FULL_CONTROL);
                p = new AclPermissions(acl);
                break;
        }
        return p;
    }

    /**
     * Reports false while the license is unregistered. writeToSite saves this result, so saving in
     * that state stores "F" whatever modeZ holds.
     */
    public boolean isPreserveTimestamps() {
        LicenseInfo licenseInfo = LicenseInfo.getInstance();

        if (!licenseInfo.registered)
            return false;

        return modeZ;
    }

    public boolean isFeatureDisabled() {
        LicenseInfo licenseInfo = LicenseInfo.getInstance();

        if (!licenseInfo.registered)
            return false;

        return false;
    }

    /**
     * Licence-gated like isPreserveTimestamps. It reads useDefaultMetadata, which is loaded from
     * and saved to the entry's use-path-style key.
     */
    public boolean isUsePathStyle() {
        LicenseInfo licenseInfo = LicenseInfo.getInstance();
        if (!licenseInfo.registered) {
            return false;
        }

        return useDefaultMetadata;
    }

    /**
     * Example: mode 0 with the global option on gives true, and mode 2 gives false.
     */
    public boolean usesMultipartDownload() {
        if (multipartDownloadMode == 1) {
            return true;
        }
        else if (multipartDownloadMode == 0) {
            GlobalOptions globalOptions = GlobalOptions.getInstance();

            if (!globalOptions.enableMultiDownload)
                return false;

            return true;
        }

        return false;
    }

    /**
     * A value of 0 defers to the global setting. Any other value is returned as stored.
     */
    public short getPermissionInheritance() {
        if (permissionInheritance == 0) {
            GlobalOptions options = GlobalOptions.getInstance();
            return options.permissionInheritance;
        }

        return permissionInheritance;
    }

    /**
     * A null, empty or whitespace-only password sets the encrypted form to "". Otherwise the
     * cipher keyed by the product name encrypts it. If encryption fails, the error is printed and
     * logged, and encryptedPassword keeps its previous value.
     */
    public void setPassword(String password) {
        this.password = password;

        if (this.password == null || this.password.trim().equals(""))
            this.encryptedPassword = "";
        else {
            try {
                CryptoUtil cipher = CryptoUtil.getCipher(GlobalOptions.getInstance().productName);
                this.encryptedPassword = cipher.encrypt(this.password);
            } catch (CryptoUtil.CipherException e) {
                System.out.println(e.getMessage());
                log.error(e);
            }
        }
    }

    /**
     * Decrypts lazily. The decrypted text goes through setPassword, which stores it and
     * re-encrypts it. An empty encrypted value makes the password "", so later calls return at
     * once. If decryption fails, null is returned and the next call tries again.
     */
    public String getPassword() {
        if (this.password != null)
            return this.password;

        if (this.encryptedPassword == null || this.encryptedPassword.trim().equals(""))
            setPassword("");
        else {
            try {
                CryptoUtil cipher = CryptoUtil.getCipher(GlobalOptions.getInstance().productName);
                String decryptedPassword = cipher.decrypt(this.encryptedPassword);
                setPassword(decryptedPassword);
            } catch (CryptoUtil.CipherException e) {
                System.out.println(e.getMessage());
                log.error(e);
            }
        }
        return this.password;
    }

    public static String getDefaultEncryptionAlgorithm() {
        return LOCAL_ENCRYPTION_ALGORITHM;
    }

    /**
     * Follows the same lazy path as getPassword, through setPassphrase.
     */
    public String getPassphrase() {
        if (this.passphrase != null)
            return this.passphrase;

        if (this.encryptedPassphrase == null || this.encryptedPassphrase.trim().equals(""))
            setPassphrase("");
        else {
            try {
                CryptoUtil cipher = CryptoUtil.getCipher(GlobalOptions.getInstance().productName);
                String decryptedPassphrase = cipher.decrypt(this.encryptedPassphrase);
                setPassphrase(decryptedPassphrase);
            } catch (CryptoUtil.CipherException e) {
                System.out.println(e.getMessage());
                log.error(e);
            }
        }
        return this.passphrase;
    }

    /**
     * Mirrors setPassword: a blank passphrase gives an encrypted form of "". On a cipher failure
     * the old encrypted value stays.
     */
    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;

        if (this.passphrase == null || this.passphrase.trim().equals("")) {
            this.encryptedPassphrase = "";
        }
        else {
            try {
                CryptoUtil cipher = CryptoUtil.getCipher(GlobalOptions.getInstance().productName);
                this.encryptedPassphrase = cipher.encrypt(this.passphrase);
            } catch (CryptoUtil.CipherException e) {
                System.out.println(e.getMessage());
                log.error(e);
            }
        }
    }

    public static String getDefaultVersion() {
        return "2";
    }

    /**
     * Licence-gated. It reads localEncryption, which is saved and loaded through the entry's
     * auto-save-keys key.
     */
    public boolean isAutoSaveKeys() {
        LicenseInfo licenseInfo = LicenseInfo.getInstance();
        if (!licenseInfo.registered)
            return false;

        return localEncryption;
    }

    /**
     * The list is newest first, so the last element is the oldest login. That element is returned
     * only once the list holds at least getMaxLogins entries. Example: with a limit of 3,
     * [30,20,10] gives 10, while [30,20] gives -1.
     */
    public long getLastLoginTime() {
        if (getMaxLogins() <= 0)
            log.error("Max login is less or equal to 0");

        if (loginTimestamps.size() >= getMaxLogins() && !loginTimestamps.isEmpty())
            return loginTimestamps.get(loginTimestamps.size() - 1);
        else
            return -1;
    }

    // Keeps the newest timestamps first, trimmed to the login limit.
    public void recordLogin(long timestamp) {

        // Example: with a limit of 3 and [30,20,10], recordLogin(40) removes entries down to
        // [30,20] and then inserts at the front, giving [40,30,20].
        if (loginTimestamps.size() >= getMaxLogins()) {
            if (getMaxLogins() <= 0)
                log.error("Max login is less or equal to 0");
            else
                while (loginTimestamps.size() >= getMaxLogins())
                    loginTimestamps.remove(loginTimestamps.size() - 1);
        }

        loginTimestamps.add(0, new Long(timestamp));
    }

    /**
     * Returns sslFxp only for the three FTPS codes and false otherwise. writeToSite saves this
     * result, so non-FTPS sites always save "F".
     */
    public boolean isSslEnabled() {
        if (protocolType == PROTOCOL_SSL_IMPLICIT || protocolType == PROTOCOL_SSL_EXPLICIT || protocolType == PROTOCOL_TLS_EXPLICIT)
            return sslFxp;
        else
            return false;
    }


    /**
     * Looks up the named proxy, or the global default when no name is set. A name that is not
     * found produces a warning, if a source panel exists, and a fallback to the entry named
     * "None". The result of clone() is returned rather than the stored entry.
     */
    public ProxyEntry getProxy() {
        ProxyEntry proxy;
        if (proxyName == null || proxyName.equals(""))
            proxy = GlobalOptions.getInstance().findProxyEntry(GlobalOptions.getInstance().getDefaultProxyName());
        else
            proxy = GlobalOptions.getInstance().findProxyEntry(proxyName);

        if (proxy == null) {
            if (AppResources.getInstance().createSourcePanel(null) != null)
                AppResources.getInstance().createSourcePanel(null).notifyWarning("Proxy not found for site " + getName());
            proxy = GlobalOptions.getInstance().findProxyEntry("None");
        }

        if (proxy != null) {
            proxy = (ProxyEntry) proxy.clone();
        }

        return proxy;
    }

    public String buildUrl(boolean omitUsername, boolean omitPassword) {
        String protocol = "";
        switch (protocolType) {
            case Site.PROTOCOL_STANDARD:
                protocol = "ftp://";
                break;
            case Site.PROTOCOL_SSL_IMPLICIT:
            case Site.PROTOCOL_SSL_EXPLICIT:
            case Site.PROTOCOL_TLS_EXPLICIT:
                protocol = "ftps://";
                break;

            case Site.PROTOCOL_SFTP_SSH:
                protocol = "sftp://";
                break;

            case Site.PROTOCOL_WEBDAV:
                protocol = "http://";
                break;

            case Site.PROTOCOL_WEBDAV_HTTPS:
                protocol = "https://";
                break;

            case Site.PROTOCOL_S3:
                protocol = "s3://";
                break;

            case Site.PROTOCOL_S3_HTTPS:
                protocol = "s3://";
                break;

            case Site.PROTOCOL_GS:
                protocol = "gs://";
                break;

            case Site.PROTOCOL_GS_HTTPS:
                protocol = "gs_https://";
                break;

            case Site.PROTOCOL_GLACIER:
                protocol = "glacier://";
                break;

            case Site.PROTOCOL_GLACIER_HTTPS:
                protocol = "glacier_https://";
                break;

            case Site.PROTOCOL_MS_AZURE_HTTPS:
                protocol = "azure_https://";
                break;

            case Site.PROTOCOL_OPENSTACK_SWIFT_HTTPS:
                protocol = "swift_https://";
                break;

            default:
                protocol = "ftp://";
                break;
        }

        String retVal = protocol;

        // The username is added only when it is requested, the site is not anonymous, and the name
        // is neither blank nor "anonymous". The password is added only when it is not omitted and
        // not empty.
        if (!omitUsername && !anonymousLogin && !getUsername().trim().equals("") && !getUsername().equals(ANONYMOUS)) {
            retVal += getUsername();
            if (getUsername() != null && !getUsername().equals(""))
            {
                if (!omitPassword && !getPasswordText().equals(""))
                    retVal += ":" + getPasswordText();
                retVal += "@";
            }
        }
        retVal += getHostname();
        if (getPort() != PORT_FTP)
            retVal += ":" + getPort();

        return retVal;
    }

    /**
     * Passes omitPassword as true, so the password never appears in this text.
     */
    @Override
    public String toString() {
        return buildUrl(false, true);
    }

    /**
     * The site's address as a URL (see buildUrl), with its credentials.
     */
    public String getUrl() {
        // Unlike toString, this includes the password as plain text when one is set.
        return buildUrl(false, false);
    }

    /**
     * Takes the protocol, credentials, host, port and path from a URL; a malformed one is logged and ignored.
     */
    public void setUrl(String url) {
        try {
            parseUrl(url);
        } catch (MalformedURLException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * A null input leaves every field unchanged.
     */
    public void parseUrl(String urlString) throws MalformedURLException {
        if (urlString == null)
            return;

        // the scheme is matched in lower case; user, password and path keep theirs
        String scheme = urlString.toLowerCase();

        int prefixPos = urlString.indexOf("//");
        if (prefixPos < 0)
        {
            urlString = "ftp://" + urlString;
            scheme = "ftp://" + scheme;
            prefixPos = 4;
        }


        if (scheme.startsWith("ftps://"))
            protocolType = Site.PROTOCOL_TLS_EXPLICIT;
        else if (scheme.startsWith("sftp://"))
            protocolType = Site.PROTOCOL_SFTP_SSH;
        else if (scheme.startsWith("http://"))
            protocolType = Site.PROTOCOL_WEBDAV;
        else if (scheme.startsWith("https://"))
            protocolType = Site.PROTOCOL_WEBDAV_HTTPS;
        else if (scheme.startsWith("s3://"))
            protocolType = Site.PROTOCOL_S3_HTTPS;
        else if (scheme.startsWith("webdav://"))
            protocolType = Site.PROTOCOL_WEBDAV;
        else if (scheme.startsWith("webdavs://"))
            protocolType = Site.PROTOCOL_WEBDAV_HTTPS;

        try {
            // Parse every scheme as ftp so that java.net.URL accepts it.
            URL url = new URL("ftp:" + urlString.substring(prefixPos));

            // java.net.URL returns user info as written, without percent-decoding.
            String authority = url.getUserInfo();

            if (authority != null && authority.length() > 0) {
                int pos = authority.indexOf(':');

                // "u:p" sets both the username and the password. ":p" only marks the site
                // anonymous. "u" sets the username and keeps the old password. With no user info
                // the site becomes anonymous, but the stored username and password are not
                // cleared.
                if (pos > 0) {
                    setUsername(authority.substring(0, pos));
                    setLoginPassword(authority.substring(pos + 1));
                    anonymousLogin = false;
                }
                else if (pos == 0) {
                    anonymousLogin = true;
                }
                else {
                    setUsername(authority);
                    anonymousLogin = false;
                }
            }
            else
                anonymousLogin = true;


            // URL.getPath gives "" when there is no path. URL.getPort gives -1 when no port is
            // written, and that -1 is passed to setPort.
            hostname = url.getHost();
            path = url.getPath();

            setPort(url.getPort());
            log.debug("userName=" + getUsername() + ";" + "hostName=" + getHostname() + ";" + "port=" + getPort() + ";path=" + path);
        } catch (MalformedURLException e) {
            log.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Returns "" for a null encoding, so callers never see null.
     */
    public String getEncoding() {
        if (encoding == null)
            return "";
        else
            return encoding;
    }

    /**
     * Returns the first non-empty value among encoding, defaultUsername and
     * GlobalOptions.commandEncoding.
     */
    public String getEffectiveUsername() {
        if (encoding != null && !encoding.equals(""))
            return encoding;

        if (defaultUsername != null && !defaultUsername.equals(""))
            return defaultUsername;

        GlobalOptions options = GlobalOptions.getInstance();
        return options.commandEncoding;

    }

    public static Site createFromSite(SiteEntry site) {
        Site newSite = new Site();
        newSite.readFromSite(site);

        return newSite;
    }

    /**
     * Every caller gets the same object with id "-1", so changes made through one caller are
     * visible to all.
     */
    public static Site getUnknownSite() {
        if (sharedInstance == null) {
            sharedInstance = new Site();
            sharedInstance.id = "-1";
            sharedInstance.setName("Unkown");
        }

        return sharedInstance;
    }

    /**
     * The id is the current time in milliseconds, with no uniqueness check, unlike initDefaults.
     * Anti-idle follows the global setting, and directory caching is switched on.
     */
    public static Site createNewSite() {
        Site newSite = new Site();

        newSite.id = String.valueOf(System.currentTimeMillis());

        GlobalOptions options = GlobalOptions.getInstance();
        newSite.sendAntiIdle = options.antiIdleSend;
        newSite.cacheDirectories = true;

        return newSite;
    }

    // Gives the site a new id that no loaded site uses, e.g. for an imported copy.
    public void initDefaults() {
        // Example: at time 1000 with keys "1000" and "1001" already loaded, the id becomes "1002".
        // Only keys present in bookmarkMap at this moment are checked.
        long time = System.currentTimeMillis();
        while (AppResources.getInstance().bookmarkMap.containsKey(String.valueOf(time)))
            time++;
        id = String.valueOf(time);
    }

    /**
     * A null entry is only logged. Every value is written as text and booleans as "T"/"F". Several
     * fields go to keys with other names, such as uploadNameCase under retry-delay, and
     * readFromSite reads those same keys back. When includeCredentials is false, the username,
     * password, encrypted password and passphrase are all written as "".
     */
    @Override
    public void writeToSite(SiteEntry site, boolean includeCredentials) {
        if (site == null)
            log.error("Site is null");
        else {
            site.setName(this.name == null ? "" : this.name);
            site.setId(this.getId());

            if (includeCredentials) {
                site.setUsername(getUsername());
                // The password key holds the inherited loginPassword, encrypted by BookmarkStore2.
                // It is separate from encryptedPassword, which is written to its own key below.
                site.setPassword(BookmarkStore2.encryptPassword(super.loginPassword));
            }
            else {
                site.setUsername("");
                site.setPassword("");
            }

            site.setAnonymousLogin(anonymousLogin ? "T" : "F");

            site.setHost(this.getHostname());
            site.setPort(Integer.toString(getPort()));
            // Newlines become "<br>" here and are turned back by fromHtmlBreaks in readFromSite.
            site.setComment(toHtmlBreaks(comment));
            site.setDescription(toHtmlBreaks(propertiesText));

            site.setPath(path);
            site.setLocalPath(localPath);
            site.setLoginName(cname);
            site.setMaxTransfers(Integer.toString(maxTransfers));
            site.setMaxConnections(Integer.toString(maxConnections));
            site.setRetryDelay(Integer.toString(uploadNameCase));
            site.setSocketTimeout(Integer.toString(downloadNameCase));
            site.setProxyType(Integer.toString(timeZoneHours));
            site.setProxyPort(Integer.toString(timeZoneMinutes));
            site.setPrivateKeyPath(ftpAccount);
            site.setProxyHost(toHtmlBreaks(postLoginCommands));
            site.setUploadOnly(keepFileDate ? "T" : "F");
            site.setEncryptionType(Integer.toString(multipartDownloadMode));
            // This call may first clear a permission that does not fit the protocol. When the
            // result is null, the entry's permission key is not written and keeps whatever it
            // held.
            if (this.getPermissions() != null) {
                PermissionSpec spec = new PermissionSpec();
                spec.permission = getPermissions();
                site.setPermissionSpec(spec.getOptionsString());
            }

            site.setVerifyHost(secureFileListing ? "T" : "F");
            site.setPassiveMode(secureFileTransfers ? "T" : "F");
            site.setUsePassive(isSslEnabled() ? "T" : "F");
            site.setAllowTls(clearCommandChannel ? "T" : "F");
            site.setProxyUser(sshKeyFile);

            site.setEncryptedPassword(includeCredentials ? this.encryptedPassword : "");
            // This goes through the licence check, so an unregistered license stores "F" even when
            // localEncryption is true.
            site.setAutoSaveKeys(isAutoSaveKeys() ? "T" : "F");
            site.setEncryptedPassphrase(includeCredentials ? this.encryptedPassphrase : "");
            site.setTransferMode(serverType);
            site.setTimeout(Integer.toString(connectionMode));

            site.setReadBufferSize(Integer.toString(dataTransferMode));
            site.setEncoding(this.getEncoding());
            site.setConcurrency(String.valueOf(eolConversion));
            site.setProxyName(proxyName);
            site.setCacheEnabled(sendAntiIdle ? "T" : "F");
            // This goes through isCacheDirectories, so Glacier sites store "F" whatever
            // cacheDirectories holds.
            site.setUseLogin(isCacheDirectories() ? "T" : "F");
            site.setMaxRetries(useSkipList + "");
            site.setMaxLogins(maxLogins + "");
            site.setPasswordSaved(substitutePasvIp ? "T" : "F");
            site.setResumeEnabled(resolveLinks ? "T" : "F");
            site.setPreserveTimestamps(this.isPreserveTimestamps() ? "T" : "F");
            site.setFollowSymlinks(sendListAl ? "T" : "F");
            site.setSecure(useRelativePaths ? "T" : "F");
            site.setCacheTtl(String.valueOf(permissionInheritance));
            site.setSendKeepAlive(sendExpectContinue ? "T" : "F");
            site.setStorageClass(this.storageClass);
            site.setUseAccelerate(useDevPay ? "T" : "F");
            site.setKmsKeyId(this.devPayUserToken);
            site.setBucketName(devPayProductToken);
            site.setTlsRequired(serverSideEncryption ? "T" : "F");

            site.setUsePathStyle(isUsePathStyle() ? "T" : "F");
            // When there are no custom properties, the metadata key is not written and keeps its
            // previous value.
            if (customProperties.size() > 0) {
                MetadataItem item = new MetadataItem();
                item.metadata.putAll(this.customProperties);

                site.setMetadataOptions(item.getOptionsString());
            }

            site.setTimestampsEnabled(requesterPays ? "T" : "F");
            site.setLogEnabled(showCloudFrontPanel ? "T" : "F");
            site.setUtf8Enabled(showBucketLoggingPanel ? "T" : "F");
            site.setUseEpsv(showDevPayPanel ? "T" : "F");
            site.setNotes(virtualPath);
            if (this.color != null) {
                // Color.getRGB packs alpha with the colour, and the packed int is stored as
                // decimal text. A null colour is written as null.
                site.setColor(String.valueOf(color.getRGB()));
            }
            else {
                site.setColor(null);
            }

            site.setProtocolType(Integer.toString(this.protocolType));

            site.setUseGlobalRules(this.useGlobalRules ? "T" : "F");
            // IndexFormatter turns the 3x4 rule table into text. readFromSite parses it back with
            // 4 columns.
            site.setTransferRules(IndexFormatter.format(this.transferRules));
            site.setConnectionLimit(Integer.toString(this.fileExistsMetadata));
        }
    }

    /**
     * Overwrites fields from the entry, using the second argument of each ArgValues call as the
     * fallback for a missing key. Fields whose keys are absent and that have no ArgValues call,
     * such as permissions and customProperties, keep their previous values.
     */
    @Override
    public void readFromSite(SiteEntry site) {
        String siteId = site.getId();
        // A missing id is replaced with the current time in milliseconds and written back into the
        // entry, so the entry and this Site share it.
        if (siteId == null) {
            log.error("site id is null, create a new id");
            site.setId(String.valueOf(System.currentTimeMillis()));
        }

        this.id = site.getId();

        this.hostname = ArgValues.parseString(site.getHost(), "");
        this.setName(ArgValues.parseString(site.getName(), ""));
        this.setUsername(ArgValues.parseString(site.getUsername(), ""));
        // Reverses the BookmarkStore2 encryption used for this key in writeToSite.
        this.loginPassword = BookmarkStore2.decryptPassword(ArgValues.parseString(site.getPassword(), ""));
        this.anonymousLogin = ArgValues.parseBoolean(site.isAnonymousLogin(), true);

        this.setPort(ArgValues.parseInt(site.getPort(), PORT_FTP));

        this.comment = ArgValues.parseString(fromHtmlBreaks(site.getComment()), "");
        this.propertiesText = ArgValues.parseString(fromHtmlBreaks(site.getDescription()), "");
        this.path = ArgValues.parseString(site.getPath(), "");
        this.localPath = ArgValues.parseString(site.getLocalPath(), "");
        this.cname = ArgValues.parseString(site.getLoginName(), "");
        this.maxTransfers = ArgValues.parseInt(site.getMaxTransfers(), -1);
        this.maxConnections = ArgValues.parseInt(site.getMaxConnections(), -1);
        this.uploadNameCase = ArgValues.parseInt(site.getRetryDelay(), 0);
        this.downloadNameCase = ArgValues.parseInt(site.getSocketTimeout(), 0);
        this.timeZoneHours = ArgValues.parseInt(site.getProxyType(), 0);
        this.timeZoneMinutes = ArgValues.parseInt(site.getProxyPort(), 0);
        this.ftpAccount = ArgValues.parseString(site.getPrivateKeyPath(), "");
        this.postLoginCommands = ArgValues.parseString(fromHtmlBreaks(site.getProxyHost()), "");
        this.keepFileDate = ArgValues.parseBoolean(site.isUploadOnly(), false);
        this.multipartDownloadMode = ArgValues.parseShort(site.getEncryptionType(), (short) 0);

        String optionsString = site.getPermissionSpec();
        if (optionsString != null && !optionsString.equals("")) {
            // Parses the saved options text with createJob type 2. Only a PermissionSpec with a
            // non-null permission replaces the current permissions.
            TransferJob job = TransferJob.createJob((short) 2, null, null, 0L, optionsString);
            if (job instanceof PermissionSpec) {
                PermissionSpec spec = (PermissionSpec) job;
                if (spec.permission != null)
                    this.permissions = spec.permission;
            }
        }

        this.secureFileListing = ArgValues.parseBoolean(site.isVerifyHost(), true);
        this.secureFileTransfers = ArgValues.parseBoolean(site.isPassiveMode(), true);
        this.sslFxp = ArgValues.parseBoolean(site.isUsePassive(), false);
        this.clearCommandChannel = ArgValues.parseBoolean(site.isAllowTls(), false);
        this.sshKeyFile = ArgValues.parseString(site.getProxyUser(), "");

        this.encryptedPassword = ArgValues.parseString(site.getEncryptedPassword(), "");
        this.localEncryption = ArgValues.parseBoolean(site.isAutoSaveKeys(), false);
        this.encryptedPassphrase = ArgValues.parseString(site.getEncryptedPassphrase(), "");
        this.serverType = ArgValues.parseString(site.getTransferMode(), "AUTO");
        this.connectionMode = ArgValues.parseInt(site.getTimeout(), 0);
        this.permissionInheritance = ArgValues.parseShort(site.getCacheTtl(), (short) 0);
        // connectionMode must be loaded before this check. If the resolved mode, site or global,
        // is 2, permission verification is turned off. Nothing here turns it back on.
        if (this.getConnectionMode() == 2)
            this.verifyPermissions = false;
        this.dataTransferMode = ArgValues.parseInt(site.getReadBufferSize(), 0);
        // Defaults to "UTF-8" on load, while a new Site starts with "".
        this.encoding = ArgValues.parseString(site.getEncoding(), "UTF-8");
        this.eolConversion = ArgValues.parseInt(site.getConcurrency(), 0);

        // Copied as is and may be null. getProxy then uses the global default proxy.
        this.proxyName = site.getProxyName();

        GlobalOptions options = GlobalOptions.getInstance();
        this.sendAntiIdle = ArgValues.parseBoolean(site.isCacheEnabled(), options.antiIdleSend);
        this.cacheDirectories = ArgValues.parseBoolean(site.isUseLogin(), true);
        this.useSkipList = ArgValues.parseShort(site.getMaxRetries(), (short) 0);
        this.substitutePasvIp = ArgValues.parseBoolean(site.isPasswordSaved(), false);

        this.resolveLinks = ArgValues.parseBoolean(site.isResumeEnabled(), true);
        this.maxLogins = ArgValues.parseInt(site.getMaxLogins(), 0);

        this.modeZ = ArgValues.parseBoolean(site.isPreserveTimestamps(), false);
        this.sendListAl = ArgValues.parseBoolean(site.isFollowSymlinks(), true);
        this.useRelativePaths = ArgValues.parseBoolean(site.isSecure(), false);
        this.sendExpectContinue = ArgValues.parseBoolean(site.isSendKeepAlive(), true);

        // A current storage-class value takes priority over the entry's reduced-redundancy flag.
        String sc = site.getStorageClass();
        if (sc == null || sc.equals("")) {
            boolean reducedRedundancy = ArgValues.parseBoolean(site.isReducedRedundancy(), false);
            sc = reducedRedundancy ? "REDUCED_REDUNDANCY" : "STANDARD";
        }
        this.storageClass = sc;

        this.useDevPay = ArgValues.parseBoolean(site.isUseAccelerate(), false);
        // Copied without a fallback, so these tokens may become null.
        this.devPayUserToken = site.getKmsKeyId();
        this.devPayProductToken = site.getBucketName();
        this.serverSideEncryption = ArgValues.parseBoolean(site.isTlsRequired(), false);
        this.useDefaultMetadata = ArgValues.parseBoolean(site.isUsePathStyle(), false);

        optionsString = site.getMetadataOptions();
        if (optionsString != null && !optionsString.equals("")) {
            TransferJob job = TransferJob.createJob((short) 2, null, null, 0L, optionsString);
            if (job instanceof MetadataItem) {
                MetadataItem item = (MetadataItem) job;
                // Replaces the map's contents rather than merging them. With no saved options, the
                // map keeps its current entries.
                this.customProperties.clear();
                this.customProperties.putAll(item.metadata);
            }
        }

        this.requesterPays = ArgValues.parseBoolean(site.isTimestampsEnabled(), false);
        this.showCloudFrontPanel = ArgValues.parseBoolean(site.isLogEnabled(), true);
        this.showBucketLoggingPanel = ArgValues.parseBoolean(site.isUtf8Enabled(), true);
        this.showDevPayPanel = ArgValues.parseBoolean(site.isUseEpsv(), true);
        this.virtualPath = ArgValues.parseString(site.getNotes(), "");
        if (site.getColor() == null || site.getColor().equals("")) {
            this.color = null;
        }
        else {
            Color c = null;
            try {
                // A value that does not parse leaves the colour null and is otherwise ignored.
                // Color(int) ignores the alpha bits saved by getRGB, so the loaded colour is
                // always opaque.
                c = new Color(Integer.parseInt(site.getColor()));
            } catch (Exception e) {
            }

            this.color = c;
        }

        this.protocolType = ArgValues.parseInt(site.getProtocolType(), PROTOCOL_STANDARD);
        if (site.getTransferRules() == null) {
            // Assigns the global array itself, so this site and GlobalOptions share it.
            this.transferRules = GlobalOptions.getInstance().fileExistsOptions;
        }
        else {
            this.transferRules = IndexFormatter.parse(site.getTransferRules(), 4);
        }

        this.useGlobalRules = ArgValues.parseBoolean(site.isUseGlobalRules(), false);
        this.fileExistsMetadata = ArgValues.parseInt(site.getConnectionLimit(), 0);
    }

    public int getConnectionMode() {
        if (connectionMode == 0) {
            GlobalOptions options = GlobalOptions.getInstance();
            return options.connectionMode;
        }
        else {
            return connectionMode;
        }
    }

    /**
     * Example: a site value of 0 with a global value of 5 gives 5. A global value of 0 gives
     * 10000, and a site value of 20000 is capped at 10000. The result is always between 1 and
     * 10000.
     */
    public int getMaxLogins() {
        int maxLogins = 0;

        if (this.maxLogins <= 0) {
            GlobalOptions options = GlobalOptions.getInstance();
            maxLogins = options.maxLoginsPerSite;
        }
        else
            maxLogins = this.maxLogins;

        if (maxLogins <= 0 || maxLogins > 10000)
            maxLogins = 10000;

        if (maxLogins <= 0) {
            log.error("Max login is less or equal to 0");
            maxLogins = 1;
        }

        return maxLogins;
    }

    /**
     * Glacier sites always report false.
     */
    public boolean isCacheDirectories() {
        if (this.isGlacier())
            return false;

        return cacheDirectories;
    }

    public int getDownloadNameCase() {
        if (downloadNameCase == 0) {
            GlobalOptions options = GlobalOptions.getInstance();
            return options.downloadCaseConversion;
        }
        else {
            return downloadNameCase;
        }
    }

    /**
     * A positive maxConnections is returned as is. Otherwise the value of
     * GlobalOptions.getConnectRetryDelay is returned.
     */
    public int getMaxDownloads() {
        if (maxConnections > 0)
            return maxConnections;
        else
            return GlobalOptions.getInstance().getConnectRetryDelay();
    }

    /**
     * A positive maxTransfers is returned as is. Otherwise the value of
     * GlobalOptions.getConnectRetryCount is returned.
     */
    public int getMaxUploads() {
        if (maxTransfers > 0)
            return maxTransfers;
        else
            return GlobalOptions.getInstance().getConnectRetryCount();
    }



    public int getDataTransferMode()
    {
        int val;

        if (dataTransferMode == 0) {
            GlobalOptions options = GlobalOptions.getInstance();
            val = options.transferMode;
        }
        else {
            val = dataTransferMode;
        }

        return val;
    }

    /**
     * Example: "S3" gives 9, "s3_http" gives 8 and "azure" gives 14. An unknown name throws
     * IllegalArgumentException and leaves protocolType unchanged. A null argument throws
     * NullPointerException at the first comparison.
     */
    public void setProtocolFromString(String protocol) {
        if (protocol.equalsIgnoreCase(STRING_PROTOCOL_STANDARD))
            protocolType = PROTOCOL_STANDARD;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_SSL_IMPLICIT))
            protocolType = PROTOCOL_SSL_IMPLICIT;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_SSL_EXPLICIT))
            protocolType = PROTOCOL_SSL_EXPLICIT;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_TLS_EXPLICIT))
            protocolType = PROTOCOL_TLS_EXPLICIT;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_SFTP_SSH))
            protocolType = PROTOCOL_SFTP_SSH;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_WEBDAV))
            protocolType = PROTOCOL_WEBDAV;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_WEBDAV_HTTPS))
            protocolType = PROTOCOL_WEBDAV_HTTPS;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_S3))
            protocolType = PROTOCOL_S3;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_S3_HTTPS))
            protocolType = PROTOCOL_S3_HTTPS;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_GS))
            protocolType = PROTOCOL_GS;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_GS_HTTPS))
            protocolType = PROTOCOL_GS_HTTPS;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_GLACIER))
            protocolType = PROTOCOL_GLACIER;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_GLACIER_HTTPS))
            protocolType = PROTOCOL_GLACIER_HTTPS;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_MS_AZURE))
            protocolType = PROTOCOL_MS_AZURE_HTTPS;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_OPENSTACK_SWIFT))
            protocolType = PROTOCOL_OPENSTACK_SWIFT_HTTPS;
        else if (protocol.equalsIgnoreCase(STRING_PROTOCOL_ATMOS))
            protocolType = PROTOCOL_ATMOS_HTTPS;
        else
            throw new IllegalArgumentException("Unknown protocol type: " + protocol);
    }

    /**
     * A non-empty username wins. Otherwise the result is "anonymous" for anonymous sites and ""
     * for the rest.
     */
    @Override
    public String getEffectiveLogin() {
        if (getUsername() != null && !getUsername().equals(""))
            return getUsername();

        if (anonymousLogin)
            return ANONYMOUS;

        return "";
    }

    @Override
    public int getMetadataRule() {
        // The rule comes from the global table or this site's value. A 0 result defers to the
        // inherited getSessionMetadataRule.
        int rule = useGlobalRules ? GlobalOptions.getInstance().fileExistsMetadata : fileExistsMetadata;
        if (rule == 0) {
            rule = getSessionMetadataRule();
        }

        return rule;
    }

    @Override
    public int getTransferRule(int queueType, int conflictType) {
        int value;

        // With per-site rules, the indices address transferRules directly, so queueType must be 0
        // to 2 and conflictType 0 to 3.
        if (useGlobalRules)
            value = GlobalOptions.getInstance().getFileExistsOption(queueType, conflictType);
        else
            value = transferRules[queueType][conflictType];

        if (value == 0)
            value = getDefaultTransferRule(queueType, conflictType);

        // For object stores only, a resolved value of 3 for queue 0 and conflict 1 is replaced by
        // 1.
        if (isObjectStore() && queueType == 0 && conflictType == 1 && value == 3) {
            value = 1;
        }

        return value;
    }

    public String getHost() {
        String text;

        if (cname != null && (text = cname.trim()).length() > 0) {
            if (text.toLowerCase().startsWith("http://"))
                text = text.substring(7);
            else if (text.toLowerCase().startsWith("https://"))
                text = text.substring(8);

            int index = text.indexOf(getPathSeparator());
            if (index >= 0)
                text = text.substring(0, index);

            return text;
        }
        else {
            text = getHostname();

            if (text == null || text.equals(""))
                return null;

            text = text.toLowerCase();

            if (text.startsWith("ftp."))
                text = "www." + text.substring(4);

            int index = text.indexOf(getPathSeparator());
            if (index >= 0)
                text = text.substring(0, index);

            return text;
        }
    }

    /**
     * Falls back to the generic bookmark icon when no chooser helper exists.
     */
    public Icon getIcon() {
        if (AppResources.getInstance().getChooserHelper() != null)
            return AppResources.getInstance().getChooserHelper().getSiteIcon(this);
        else
            return AppResources.bookmarksGenericIcon;
    }

    /**
     * Matches any of the three service defaults. An S3 site whose host is the GS default therefore
     * still gets the S3 default from getDefaultHost.
     */
    private static boolean isDefaultHostname(String hostName) {
        return Constants.GS_DEFAULT_HOSTNAME.equals(hostName) ||
            Constants.S3_DEFAULT_HOSTNAME.equals(hostName) ||
            "glacier.us-east-1.amazonaws.com".equals(hostName);
    }

    /**
     * Returns the protocol's default hostname for an empty or default host name, and null
     * otherwise. Null is also returned for a null host name and for any protocol other than S3, GS
     * or Glacier.
     */
    public static String getDefaultHost(int protocolType, String hostName) {
        switch (protocolType) {
            case PROTOCOL_S3:
            case PROTOCOL_S3_HTTPS: {
                if ("".equals(hostName) || isDefaultHostname(hostName)) {
                    return Constants.S3_DEFAULT_HOSTNAME;
                }
                break;
            }
            case PROTOCOL_GS:
            case PROTOCOL_GS_HTTPS: {
                if ("".equals(hostName) || isDefaultHostname(hostName)) {
                    return Constants.GS_DEFAULT_HOSTNAME;
                }
                break;
            }

            case PROTOCOL_GLACIER:
            case PROTOCOL_GLACIER_HTTPS: {
                if ("".equals(hostName) || isDefaultHostname(hostName)) {
                    return "glacier.us-east-1.amazonaws.com";
                }
                break;
            }
            default:
        }

        return null;
    }

    // Suggests the protocol's default port when the current one belongs to another protocol.
    public static int getDefaultPortFor(int protocolType, int port) {
        // Returns -1 when the port already fits the protocol or the code is unknown. Example: SFTP
        // with port 21 gives 22, while SFTP with port 2222 gives -1. The cloud codes return their
        // fixed port for any input.
        switch (protocolType) {
            case Site.PROTOCOL_STANDARD:
            case Site.PROTOCOL_SSL_IMPLICIT:
            case Site.PROTOCOL_SSL_EXPLICIT:
            case Site.PROTOCOL_TLS_EXPLICIT:
                if (port == PORT_HTTP || port == PORT_SSH) {
                    return PORT_FTP;
                }
                break;

            case Site.PROTOCOL_SFTP_SSH:
                if (port == PORT_HTTP || port == PORT_FTP) {
                    return PORT_SSH;
                }
                break;

            case Site.PROTOCOL_WEBDAV:
                if (port == PORT_FTP || port == PORT_SSH) {
                    return PORT_HTTP;
                }
                break;

            case Site.PROTOCOL_WEBDAV_HTTPS:
                if (port == PORT_FTP || port == PORT_SSH) {
                    return PORT_HTTPS;
                }
                break;

            case Site.PROTOCOL_S3:
            case Site.PROTOCOL_GS:
            case Site.PROTOCOL_GLACIER:
                return PORT_HTTP;

            case Site.PROTOCOL_S3_HTTPS:
            case Site.PROTOCOL_GS_HTTPS:
            case Site.PROTOCOL_GLACIER_HTTPS:
            case Site.PROTOCOL_MS_AZURE_HTTPS:
            case Site.PROTOCOL_OPENSTACK_SWIFT_HTTPS:
            case Site.PROTOCOL_ATMOS_HTTPS:
                return PORT_HTTPS;
        }

        return -1;
    }

    /**
     * Compares only the protocol, the hostname (case-sensitive), the port and, optionally, the
     * username. All other options are ignored.
     */
    public boolean isSameSite(Site site, boolean checkUsernames) {
        if (protocolType != site.protocolType)
            return false;
        else if (!getHostname().equals(site.getHostname()))
            return false;
        else if (this.getPort() != site.getPort())
            return false;
        else if (checkUsernames && !this.getUsername().equals(site.getUsername()))
            return false;
        else
            return true;
    }

    /**
     * A null input gives "". Only "\n" is converted, so a "\r" before it stays in the saved text.
     */
    private static String toHtmlBreaks(String text) {
        if (text == null)
            return "";
        else
            return ArgValues.replace(text, EOL_LF, "<br>");
    }

    /**
     * Any "<br>" written in the text is also turned into a newline on load, not only those added
     * by toHtmlBreaks.
     */
    private static String fromHtmlBreaks(String text) {
        if (text == null)
            return "";
        else
            return ArgValues.replace(text, "<br>", EOL_LF);
    }
}
