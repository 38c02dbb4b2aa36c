package unnamed;

import java.io.Serializable;

/**
 * <code>SiteEntry</code> defines the methods of a site model element: one
 * &lt;site&gt; of <code>sites.xml</code>, read and written by
 * {@link Site#readFromSite} and {@link Site#writeToSite}. Every value is a
 * string; the <code>isXxx</code> values are "T" or "F". The comment above each
 * pair names the attribute and what the value means.
 */
public interface SiteEntry extends Serializable
{
  // <site> element name ----------------------------------------------------
  public static final String ZEUS_XML_NAME = "site";

  // <site> attributes ----------------------------------------------------
  static final String[] ZEUS_ATTRIBUTES = {
	  "devP","dcConv","ftpPType","sfxp","comm","lepa","lPath","sshP","sshK","sft","spCFD","usList","pw","spDP",
	  "rDelay","expH", "sfl","sEnc","name","cDir","tMode","spVP","cust","prop","rrs","sType","storageCls","rCount",
	  "sccc","dPerm","devPProd","wURL","rPath","kDate","devPUser","hOffset","mOffset","esse","pInhe","mCon","suIp",
	  "un","fEGlobal","zMode","emd","id","le","hName","anon","port","uRPB","listAL","dmd","ucConv","path","rLink"
	  ,"udmd","acct","proxy","sEol","saIdle","spBL","iClr","fEOp","cMode","fEMeta"
  };

  // <site> child elements ----------------------------------------------------
  public static final String[] ZEUS_ELEMENTS = new String[0];

  // id: site id (a millisecond timestamp)
  String getId();
  /**
   * The interface types every value, including ports, counts and flags, as a String, so conversion
   * and range checks are left to implementations and callers.
   */
  void setId(String value);

  // name: site name (label)
  String getName();
  void setName(String value);

  // un: user name
  String getUsername();
  void setUsername(String value);

  // pw: login password, encrypted with the master key by BookmarkStore2
  String getPassword();
  void setPassword(String value);

  // anon: anonymous login
  String isAnonymousLogin();
  void setAnonymousLogin(String value);

  // hName: host name or address
  String getHost();
  void setHost(String value);

  // port: port
  String getPort();
  void setPort(String value);

  // comm: comment, line breaks as <br>
  String getComment();
  void setComment(String value);

  // prop: properties text (Site.propertiesText), line breaks as <br>
  String getDescription();
  void setDescription(String value);

  // path: remote path
  String getPath();
  void setPath(String value);

  // lPath: local path
  String getLocalPath();
  void setLocalPath(String value);

  // wURL: CNAME / web URL (Site.cname)
  String getLoginName();
  void setLoginName(String value);

  // rDelay: retry delays (Site.maxTransfers)
  String getMaxTransfers();
  void setMaxTransfers(String value);

  // rCount: retry count (Site.maxConnections)
  String getMaxConnections();
  void setMaxConnections(String value);

  // ucConv: upload file name case conversion (Site.uploadNameCase)
  String getRetryDelay();
  void setRetryDelay(String value);

  // dcConv: download file name case conversion (Site.downloadNameCase)
  String getSocketTimeout();
  void setSocketTimeout(String value);

  // hOffset: server time zone hours (Site.timeZoneHours)
  String getProxyType();
  void setProxyType(String value);

  // mOffset: server time zone minutes (Site.timeZoneMinutes)
  String getProxyPort();
  void setProxyPort(String value);

  // acct: FTP account (Site.ftpAccount)
  String getPrivateKeyPath();
  void setPrivateKeyPath(String value);

  // cust: commands sent after login (Site.postLoginCommands), line breaks as <br>
  String getProxyHost();
  void setProxyHost(String value);

  // kDate: keep the file date (Site.keepFileDate)
  String isUploadOnly();
  void setUploadOnly(String value);

  // emd: multipart download mode (Site.multipartDownloadMode)
  String getEncryptionType();
  void setEncryptionType(String value);

  // dPerm: default permission, as PermissionSpec options
  String getPermissionSpec();
  void setPermissionSpec(String value);

  // sfl: secure file listing (Site.secureFileListing)
  String isVerifyHost();
  void setVerifyHost(String value);

  // sft: secure file transfers (Site.secureFileTransfers)
  String isPassiveMode();
  void setPassiveMode(String value);

  // sfxp: SSL FXP (Site.sslFxp)
  String isUsePassive();
  void setUsePassive(String value);

  // sccc: clear command channel, CCC (Site.clearCommandChannel)
  String isAllowTls();
  void setAllowTls(String value);

  // sshK: SSH private key file (Site.sshKeyFile)
  String getProxyUser();
  void setProxyUser(String value);

  // sshP: private key passphrase, encrypted (Site.encryptedPassword)
  String getEncryptedPassword();
  void setEncryptedPassword(String value);

  // le: local file encryption on (Site.localEncryption)
  String isAutoSaveKeys();
  void setAutoSaveKeys(String value);

  // lepa: local encryption password, encrypted (Site.encryptedPassphrase)
  String getEncryptedPassphrase();
  void setEncryptedPassphrase(String value);

  // sType: server type, AUTO or a listing style (Site.serverType)
  String getTransferMode();
  void setTransferMode(String value);

  // cMode: connection mode (Site.connectionMode)
  String getTimeout();
  void setTimeout(String value);

  // tMode: transfer mode (Site.dataTransferMode)
  String getReadBufferSize();
  void setReadBufferSize(String value);

  // sEnc: server encoding
  String getEncoding();
  void setEncoding(String value);

  // sEol: end of line conversion (Site.eolConversion)
  String getConcurrency();
  void setConcurrency(String value);

  // proxy: proxy name, empty for the default proxy
  String getProxyName();
  void setProxyName(String value);

  // saIdle: send anti-idle commands (Site.sendAntiIdle)
  String isCacheEnabled();
  void setCacheEnabled(String value);

  // cDir: cache directories (Site.cacheDirectories)
  String isUseLogin();
  void setUseLogin(String value);

  // usList: use skip list (Site.useSkipList)
  String getMaxRetries();
  void setMaxRetries(String value);

  // mCon: maximum connections (Site.maxLogins)
  String getMaxLogins();
  void setMaxLogins(String value);

  // suIp: substitute the PASV address (Site.substitutePasvIp)
  String isPasswordSaved();
  void setPasswordSaved(String value);

  // rLink: resolve links (Site.resolveLinks)
  String isResumeEnabled();
  void setResumeEnabled(String value);

  // zMode: MODE Z data compression (Site.modeZ)
  String isPreserveTimestamps();
  void setPreserveTimestamps(String value);

  // listAL: send LIST -al (Site.sendListAl)
  String isFollowSymlinks();
  void setFollowSymlinks(String value);

  // rPath: use relative paths (Site.useRelativePaths)
  String isSecure();
  void setSecure(String value);

  // pInhe: permission inheritance (Site.permissionInheritance)
  String getCacheTtl();
  void setCacheTtl(String value);

  // expH: send Expect: 100-continue (Site.sendExpectContinue)
  String isSendKeepAlive();
  void setSendKeepAlive(String value);

  // storageCls: S3 storage class
  String getStorageClass();
  void setStorageClass(String value);

  // rrs: reduced redundancy storage, read from old files only
  String isReducedRedundancy();

  // devP: use DevPay (Site.useDevPay)
  String isUseAccelerate();
  void setUseAccelerate(String value);

  // devPUser: DevPay user token (Site.devPayUserToken)
  String getKmsKeyId();
  void setKmsKeyId(String value);

  // devPProd: DevPay product token (Site.devPayProductToken)
  String getBucketName();
  void setBucketName(String value);

  // esse: S3 server-side encryption (Site.serverSideEncryption)
  String isTlsRequired();
  void setTlsRequired(String value);

  // udmd: use the default metadata (Site.useDefaultMetadata)
  String isUsePathStyle();
  void setUsePathStyle(String value);

  // dmd: default metadata, as MetadataItem options
  String getMetadataOptions();
  void setMetadataOptions(String value);

  // uRPB: requester pays (Site.requesterPays)
  String isTimestampsEnabled();
  void setTimestampsEnabled(String value);

  // spCFD: show the CloudFront panel (Site.showCloudFrontPanel)
  String isLogEnabled();
  void setLogEnabled(String value);

  // spBL: show the bucket logging panel (Site.showBucketLoggingPanel)
  String isUtf8Enabled();
  void setUtf8Enabled(String value);

  // spDP: show the DevPay panel (Site.showDevPayPanel)
  String isUseEpsv();
  void setUseEpsv(String value);

  // spVP: virtual path (Site.virtualPath)
  String getNotes();
  void setNotes(String value);

  // iClr: label color as an RGB integer
  String getColor();
  void setColor(String value);

  // ftpPType: protocol, one of Site.PROTOCOL_*
  String getProtocolType();
  void setProtocolType(String value);

  // fEGlobal: use the global file-exists rules
  String isUseGlobalRules();
  void setUseGlobalRules(String value);

  // fEOp: file-exists rules, see IndexFormatter
  String getTransferRules();
  void setTransferRules(String value);

  // fEMeta: file-exists rule for metadata conflicts (Site.fileExistsMetadata)
  String getConnectionLimit();
  void setConnectionLimit(String value);
}
