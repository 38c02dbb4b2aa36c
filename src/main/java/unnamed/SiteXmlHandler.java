/*
 * Holds the attributes of one site element as strings, filling them from SAX events and writing
 * them back out as XML. During parsing, startElement copies each recognized attribute of the first
 * site element into its field, characters collects trimmed text, and endElement hands control back
 * to a parent handler. While the delegate field points at another handler, those three callbacks
 * forward to it instead. Every value field has a companion flag, raised by its setter or, for one
 * attribute, directly in startElement. writeTo emits an attribute only when its flag is raised, so
 * values never assigned are left out rather than written empty, and prefix mappings seen while
 * parsing come back out as xmlns declarations. setDelegate must be called before any event
 * arrives.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public final class SiteXmlHandler extends DefaultHandler
        implements Cloneable, SiteEntry, DelegateHandler, LexicalHandler {
    /**
     * Static factory that gives the same empty handler as the constructor, so setDelegate is still
     * needed before the handler is used for parsing.
     */
    public static SiteXmlHandler create() {
        return new SiteXmlHandler();
    }

    /**
     * Trimmed element text gathered by characters. It is null until characters or endElement runs,
     * and writeTo uses null to choose the self-closing form.
     */
    private String text;

    /**
     * Raised once the first site element's attributes have been read, so any later site element in
     * the same stream leaves the fields untouched.
     */
    private boolean siteParsed = false;

    /**
     * Each value below is paired with a flag that its setter raises. A setter given null still
     * raises the flag, and writeTo then writes an empty attribute because escape turns null into
     * an empty string. This pair is set by setUseAccelerate and read and written as attribute
     * devP.
     */
    private String devicePath;
    private boolean devicePathSet = false;

    /**
     * Set by setSocketTimeout; read and written as attribute dcConv.
     */
    private String dataConversion;
    private boolean dataConversionSet = false;

    /**
     * Set by setProtocolType; read and written as attribute ftpPType.
     */
    private String ftpPassiveType;
    private boolean ftpPassiveTypeSet = false;

    /**
     * Set by setUsePassive; read and written as attribute sfxp.
     */
    private String sfxpSetting;
    private boolean sfxpSettingSet = false;

    /**
     * Set by setComment; read and written as attribute comm.
     */
    private String comment;
    private boolean commentSet = false;

    /**
     * Set by setEncryptedPassphrase; read and written as attribute lepa.
     */
    private String lepaSetting;
    private boolean lepaSettingSet = false;

    /**
     * Set by setLocalPath; read and written as attribute lPath.
     */
    private String linkPath;
    private boolean linkPathSet = false;

    /**
     * Set by setEncryptedPassword; read and written as attribute sshP.
     */
    private String sshProfile;
    private boolean sshProfileSet = false;

    /**
     * Set by setProxyUser; read and written as attribute sshK.
     */
    private String sshKey;
    private boolean sshKeySet = false;

    /**
     * Set by setPassiveMode; read and written as attribute sft.
     */
    private String sftpType;
    private boolean sftpTypeSet = false;

    /**
     * Set by setLogEnabled; read and written as attribute spCFD.
     */
    private String spCfd;
    private boolean spCfdSet = false;

    /**
     * Set by setMaxRetries; read and written as attribute usList.
     */
    private String userList;
    private boolean userListSet = false;

    /**
     * Set by setPassword; read and written as attribute pw, passed through escape like every other
     * value.
     */
    private String password;
    private boolean passwordSet = false;

    /**
     * Set by setUseEpsv; read and written as attribute spDP.
     */
    private String spDp;
    private boolean spDpSet = false;

    /**
     * Set by setMaxTransfers; read and written as attribute rDelay. getRetryDelay reads
     * uploadConversion, not this field.
     */
    private String retryDelay;
    private boolean retryDelaySet = false;

    /**
     * Set by setSendKeepAlive; read and written as attribute expH.
     */
    private String expectHeader;
    private boolean expectHeaderSet = false;

    /**
     * Set by setVerifyHost; read and written as attribute sfl.
     */
    private String sfl;
    private boolean sflSet = false;

    /**
     * Set by setEncoding; read and written as attribute sEnc.
     */
    private String encoding;
    private boolean encodingSet = false;

    /**
     * Set by setName; read and written as attribute name.
     */
    private String displayName;
    private boolean displayNameSet = false;

    /**
     * Set by setUseLogin; read and written as attribute cDir.
     */
    private String connectDirection;
    private boolean connectDirectionSet = false;

    /**
     * Set by setReadBufferSize; read and written as attribute tMode. setTransferMode writes
     * storageType, not this field.
     */
    private String transferMode;
    private boolean transferModeSet = false;

    /**
     * Set by setNotes; read and written as attribute spVP.
     */
    private String spVp;
    private boolean spVpSet = false;

    /**
     * Set by setProxyHost; read and written as attribute cust.
     */
    private String customer;
    private boolean customerSet = false;

    /**
     * Set by setDescription; read and written as attribute prop.
     */
    private String property;
    private boolean propertySet = false;

    /**
     * Getters return the stored value, which is null when nothing was assigned. The flag, not the
     * value, decides whether writeTo emits the attribute.
     */
    @Override
    public final String isUseAccelerate() {
        return devicePath;
    }

    /**
     * Stores the value and raises the flag together. Every setter in this class has this shape,
     * and the raised flag is what makes writeTo include the attribute.
     */
    @Override
    public final void setUseAccelerate(String devPath) {
        devicePath = devPath;
        devicePathSet = true;
    }

    @Override
    public final String getSocketTimeout() {
        return dataConversion;
    }

    @Override
    public final void setSocketTimeout(String dc) {
        dataConversion = dc;
        dataConversionSet = true;
    }

    @Override
    public final String getProtocolType() {
        return ftpPassiveType;
    }

    @Override
    public final void setProtocolType(String pt) {
        ftpPassiveType = pt;
        ftpPassiveTypeSet = true;
    }

    @Override
    public final String isUsePassive() {
        return sfxpSetting;
    }

    @Override
    public final void setUsePassive(String sfxp) {
        sfxpSetting = sfxp;
        sfxpSettingSet = true;
    }

    @Override
    public final String getComment() {
        return comment;
    }

    @Override
    public final void setComment(String c) {
        comment = c;
        commentSet = true;
    }

    @Override
    public final String getEncryptedPassphrase() {
        return lepaSetting;
    }

    @Override
    public final void setEncryptedPassphrase(String lepa) {
        lepaSetting = lepa;
        lepaSettingSet = true;
    }

    @Override
    public final String getLocalPath() {
        return linkPath;
    }

    @Override
    public final void setLocalPath(String lp) {
        linkPath = lp;
        linkPathSet = true;
    }

    @Override
    public final String getEncryptedPassword() {
        return sshProfile;
    }

    @Override
    public final void setEncryptedPassword(String sshProf) {
        sshProfile = sshProf;
        sshProfileSet = true;
    }

    @Override
    public final String getProxyUser() {
        return sshKey;
    }

    @Override
    public final void setProxyUser(String key) {
        sshKey = key;
        sshKeySet = true;
    }

    @Override
    public final String isPassiveMode() {
        return sftpType;
    }

    @Override
    public final void setPassiveMode(String st) {
        sftpType = st;
        sftpTypeSet = true;
    }

    @Override
    public final String isLogEnabled() {
        return spCfd;
    }

    @Override
    public final void setLogEnabled(String cfd) {
        spCfd = cfd;
        spCfdSet = true;
    }

    @Override
    public final String getMaxRetries() {
        return userList;
    }

    @Override
    public final void setMaxRetries(String ul) {
        userList = ul;
        userListSet = true;
    }

    @Override
    public final String getPassword() {
        return password;
    }

    @Override
    public final void setPassword(String pw) {
        password = pw;
        passwordSet = true;
    }

    @Override
    public final String isUseEpsv() {
        return spDp;
    }

    @Override
    public final void setUseEpsv(String dp) {
        spDp = dp;
        spDpSet = true;
    }

    @Override
    public final String getMaxTransfers() {
        return retryDelay;
    }

    @Override
    public final void setMaxTransfers(String delay) {
        retryDelay = delay;
        retryDelaySet = true;
    }

    @Override
    public final String isSendKeepAlive() {
        return expectHeader;
    }

    @Override
    public final void setSendKeepAlive(String hdr) {
        expectHeader = hdr;
        expectHeaderSet = true;
    }

    @Override
    public final String isVerifyHost() {
        return sfl;
    }

    @Override
    public final void setVerifyHost(String flag) {
        sfl = flag;
        sflSet = true;
    }

    @Override
    public final String getEncoding() {
        return encoding;
    }

    @Override
    public final void setEncoding(String enc) {
        encoding = enc;
        encodingSet = true;
    }

    @Override
    public final String getName() {
        return displayName;
    }

    @Override
    public final void setName(String dn) {
        displayName = dn;
        displayNameSet = true;
    }

    @Override
    public final String isUseLogin() {
        return connectDirection;
    }

    @Override
    public final void setUseLogin(String cd) {
        connectDirection = cd;
        connectDirectionSet = true;
    }

    @Override
    public final String getReadBufferSize() {
        return transferMode;
    }

    @Override
    public final void setReadBufferSize(String tm) {
        transferMode = tm;
        transferModeSet = true;
    }

    @Override
    public final String getNotes() {
        return spVp;
    }

    @Override
    public final void setNotes(String sVP) {
        spVp = sVP;
        spVpSet = true;
    }

    @Override
    public final String getProxyHost() {
        return customer;
    }

    @Override
    public final void setProxyHost(String cust) {
        customer = cust;
        customerSet = true;
    }

    @Override
    public final String getDescription() {
        return property;
    }

    @Override
    public final void setDescription(String prop) {
        property = prop;
        propertySet = true;
    }

    /**
     * Read and written as attribute rrs. startElement assigns this value and its flag directly,
     * because the class has a getter for it but no setter.
     */
    private String reducedRedundancy;
    private boolean reducedRedundancySet = false;

    @Override
    public final String isReducedRedundancy() {
        return reducedRedundancy;
    }

    /**
     * Set by setTransferMode; read and written as attribute sType.
     */
    private String storageType;
    private boolean storageTypeSet = false;

    @Override
    public final String getTransferMode() {
        return storageType;
    }

    @Override
    public final void setTransferMode(String type) {
        storageType = type;
        storageTypeSet = true;
    }

    /**
     * Set by setStorageClass; read and written as attribute storageCls.
     */
    private String storageClass;
    private boolean storageClassSet = false;

    @Override
    public final String getStorageClass() {
        return storageClass;
    }

    @Override
    public final void setStorageClass(String cls) {
        storageClass = cls;
        storageClassSet = true;
    }

    /**
     * Set by setMaxConnections; read and written as attribute rCount. The field named
     * maxConnections belongs to setMaxLogins instead.
     */
    private String replicaCount;
    private boolean replicaCountSet = false;

    @Override
    public final String getMaxConnections() {
        return replicaCount;
    }

    @Override
    public final void setMaxConnections(String count) {
        replicaCount = count;
        replicaCountSet = true;
    }

    /**
     * Set by setAllowTls; read and written as attribute sccc.
     */
    private String sccc;
    private boolean scccSet = false;

    @Override
    public final String isAllowTls() {
        return sccc;
    }

    @Override
    public final void setAllowTls(String scc) {
        sccc = scc;
        scccSet = true;
    }

    /**
     * Set by setPermissionSpec; read and written as attribute dPerm.
     */
    private String directoryPermission;
    private boolean directoryPermissionSet = false;

    @Override
    public final String getPermissionSpec() {
        return directoryPermission;
    }

    @Override
    public final void setPermissionSpec(String permission) {
        directoryPermission = permission;
        directoryPermissionSet = true;
    }

    /**
     * Set by setBucketName; read and written as attribute devPProd.
     */
    private String devProduct;
    private boolean devProductSet = false;

    @Override
    public final String getBucketName() {
        return devProduct;
    }

    @Override
    public final void setBucketName(String prod) {
        devProduct = prod;
        devProductSet = true;
    }

    /**
     * Set by setLoginName; read and written as attribute wURL.
     */
    private String webUrl;
    private boolean webUrlSet = false;

    @Override
    public final String getLoginName() {
        return webUrl;
    }

    @Override
    public final void setLoginName(String wURL) {
        webUrl = wURL;
        webUrlSet = true;
    }

    /**
     * Set by setSecure; read and written as attribute rPath.
     */
    private String remotePath;
    private boolean remotePathSet = false;

    @Override
    public final String isSecure() {
        return remotePath;
    }

    @Override
    public final void setSecure(String rPath) {
        remotePath = rPath;
        remotePathSet = true;
    }

    /**
     * Set by setUploadOnly; read and written as attribute kDate.
     */
    private String keyDate;
    private boolean keyDateSet = false;

    @Override
    public final String isUploadOnly() {
        return keyDate;
    }

    @Override
    public final void setUploadOnly(String key) {
        keyDate = key;
        keyDateSet = true;
    }

    /**
     * Set by setKmsKeyId; read and written as attribute devPUser.
     */
    private String devUser;
    private boolean devUserSet = false;

    @Override
    public final String getKmsKeyId() {
        return devUser;
    }

    @Override
    public final void setKmsKeyId(String user) {
        devUser = user;
        devUserSet = true;
    }

    /**
     * Set by setProxyType; read and written as attribute hOffset.
     */
    private String hourOffset;
    private boolean hourOffsetSet = false;

    @Override
    public final String getProxyType() {
        return hourOffset;
    }

    @Override
    public final void setProxyType(String hOff) {
        hourOffset = hOff;
        hourOffsetSet = true;
    }

    /**
     * Set by setProxyPort; read and written as attribute mOffset.
     */
    private String minuteOffset;
    private boolean minuteOffsetSet = false;

    @Override
    public final String getProxyPort() {
        return minuteOffset;
    }

    @Override
    public final void setProxyPort(String mOff) {
        minuteOffset = mOff;
        minuteOffsetSet = true;
    }

    /**
     * Set by setTlsRequired; read and written as attribute esse.
     */
    private String esse;
    private boolean esseSet = false;

    @Override
    public final String isTlsRequired() {
        return esse;
    }

    @Override
    public final void setTlsRequired(String se) {
        esse = se;
        esseSet = true;
    }

    /**
     * Set by setCacheTtl; read and written as attribute pInhe.
     */
    private String parentInherit;
    private boolean parentInheritSet = false;

    @Override
    public final String getCacheTtl() {
        return parentInherit;
    }

    @Override
    public final void setCacheTtl(String pInhe) {
        parentInherit = pInhe;
        parentInheritSet = true;
    }

    /**
     * Set by setMaxLogins; read and written as attribute mCon.
     */
    private String maxConnections;
    private boolean maxConnectionsSet = false;

    @Override
    public final String getMaxLogins() {
        return maxConnections;
    }

    @Override
    public final void setMaxLogins(String mCon) {
        maxConnections = mCon;
        maxConnectionsSet = true;
    }

    /**
     * Set by setPasswordSaved; read and written as attribute suIp.
     */
    private String superUserIp;
    private boolean superUserIpSet = false;

    @Override
    public final String isPasswordSaved() {
        return superUserIp;
    }

    @Override
    public final void setPasswordSaved(String suIp) {
        superUserIp = suIp;
        superUserIpSet = true;
    }

    /**
     * Set by setUsername; read and written as attribute un.
     */
    private String userName;
    private boolean userNameSet = false;

    @Override
    public final String getUsername() {
        return userName;
    }

    @Override
    public final void setUsername(String un) {
        userName = un;
        userNameSet = true;
    }

    /**
     * Set by setUseGlobalRules; read and written as attribute fEGlobal.
     */
    private String globalFlag;
    private boolean globalFlagSet = false;

    @Override
    public final String isUseGlobalRules() {
        return globalFlag;
    }

    @Override
    public final void setUseGlobalRules(String fEG) {
        globalFlag = fEG;
        globalFlagSet = true;
    }

    /**
     * Set by setPreserveTimestamps; read and written as attribute zMode.
     */
    private String zoneMode;
    private boolean zoneModeSet = false;

    @Override
    public final String isPreserveTimestamps() {
        return zoneMode;
    }

    @Override
    public final void setPreserveTimestamps(String zone) {
        zoneMode = zone;
        zoneModeSet = true;
    }

    /**
     * Set by setEncryptionType; read and written as attribute emd.
     */
    private String emd;
    private boolean emdSet = false;

    @Override
    public final String getEncryptionType() {
        return emd;
    }

    @Override
    public final void setEncryptionType(String e) {
        emd = e;
        emdSet = true;
    }

    /**
     * Set by setId; read and written as attribute id.
     */
    private String identifier;
    private boolean identifierSet = false;

    @Override
    public final String getId() {
        return identifier;
    }

    @Override
    public final void setId(String id) {
        identifier = id;
        identifierSet = true;
    }

    /**
     * Set by setAutoSaveKeys; read and written as attribute le.
     */
    private String lineEnding;
    private boolean lineEndingSet = false;

    @Override
    public final String isAutoSaveKeys() {
        return lineEnding;
    }

    @Override
    public final void setAutoSaveKeys(String le) {
        lineEnding = le;
        lineEndingSet = true;
    }

    /**
     * Set by setHost; read and written as attribute hName.
     */
    private String hostName;
    private boolean hostNameSet = false;

    @Override
    public final String getHost() {
        return hostName;
    }

    @Override
    public final void setHost(String h) {
        hostName = h;
        hostNameSet = true;
    }

    /**
     * Set by setAnonymousLogin; read and written as attribute anon.
     */
    private String anonymous;
    private boolean anonymousSet = false;

    @Override
    public final String isAnonymousLogin() {
        return anonymous;
    }

    @Override
    public final void setAnonymousLogin(String anon) {
        anonymous = anon;
        anonymousSet = true;
    }

    /**
     * Set by setPort; read and written as attribute port. It is kept as text, so no numeric range
     * is checked.
     */
    private String port;
    private boolean portSet = false;

    @Override
    public final String getPort() {
        return port;
    }

    @Override
    public final void setPort(String p) {
        port = p;
        portSet = true;
    }

    /**
     * Set by setTimestampsEnabled; read and written as attribute uRPB.
     */
    private String uploadRpb;
    private boolean uploadRpbSet = false;

    @Override
    public final String isTimestampsEnabled() {
        return uploadRpb;
    }

    @Override
    public final void setTimestampsEnabled(String uRPB) {
        uploadRpb = uRPB;
        uploadRpbSet = true;
    }

    /**
     * Set by setFollowSymlinks; read and written as attribute listAL.
     */
    private String listAlias;
    private boolean listAliasSet = false;

    @Override
    public final String isFollowSymlinks() {
        return listAlias;
    }

    @Override
    public final void setFollowSymlinks(String listAL) {
        listAlias = listAL;
        listAliasSet = true;
    }

    /**
     * Set by setMetadataOptions; read and written as attribute dmd.
     */
    private String downloadMode;
    private boolean downloadModeSet = false;

    @Override
    public final String getMetadataOptions() {
        return downloadMode;
    }

    @Override
    public final void setMetadataOptions(String dmd) {
        downloadMode = dmd;
        downloadModeSet = true;
    }

    /**
     * Set by setRetryDelay; read and written as attribute ucConv.
     */
    private String uploadConversion;
    private boolean uploadConversionSet = false;

    @Override
    public final String getRetryDelay() {
        return uploadConversion;
    }

    @Override
    public final void setRetryDelay(String ucConv) {
        uploadConversion = ucConv;
        uploadConversionSet = true;
    }

    /**
     * Set by setPath; read and written as attribute path.
     */
    private String path;
    private boolean pathSet = false;

    @Override
    public final String getPath() {
        return path;
    }

    @Override
    public final void setPath(String p) {
        path = p;
        pathSet = true;
    }

    /**
     * Set by setResumeEnabled; read and written as attribute rLink.
     */
    private String remoteLink;
    private boolean remoteLinkSet = false;

    @Override
    public final String isResumeEnabled() {
        return remoteLink;
    }

    @Override
    public final void setResumeEnabled(String rLink) {
        remoteLink = rLink;
        remoteLinkSet = true;
    }

    /**
     * Set by setUsePathStyle; read and written as attribute udmd.
     */
    private String uploadDownloadMode;
    private boolean uploadDownloadModeSet = false;

    @Override
    public final String isUsePathStyle() {
        return uploadDownloadMode;
    }

    @Override
    public final void setUsePathStyle(String udmd) {
        uploadDownloadMode = udmd;
        uploadDownloadModeSet = true;
    }

    /**
     * Set by setPrivateKeyPath; read and written as attribute acct.
     */
    private String account;
    private boolean accountSet = false;

    @Override
    public final String getPrivateKeyPath() {
        return account;
    }

    @Override
    public final void setPrivateKeyPath(String acct) {
        account = acct;
        accountSet = true;
    }

    /**
     * Set by setProxyName; read and written as attribute proxy.
     */
    private String proxy;
    private boolean proxySet = false;

    @Override
    public final String getProxyName() {
        return proxy;
    }

    @Override
    public final void setProxyName(String prox) {
        proxy = prox;
        proxySet = true;
    }

    /**
     * Set by setConcurrency; read and written as attribute sEol.
     */
    private String serverEol;
    private boolean serverEolSet = false;

    @Override
    public final String getConcurrency() {
        return serverEol;
    }

    @Override
    public final void setConcurrency(String sEol) {
        serverEol = sEol;
        serverEolSet = true;
    }

    /**
     * Set by setCacheEnabled; read and written as attribute saIdle.
     */
    private String idleTimeout;
    private boolean idleTimeoutSet = false;

    @Override
    public final String isCacheEnabled() {
        return idleTimeout;
    }

    @Override
    public final void setCacheEnabled(String idleT) {
        idleTimeout = idleT;
        idleTimeoutSet = true;
    }

    /**
     * Set by setUtf8Enabled; read and written as attribute spBL.
     */
    private String bandwidthLimit;
    private boolean bandwidthLimitSet = false;

    @Override
    public final String isUtf8Enabled() {
        return bandwidthLimit;
    }

    @Override
    public final void setUtf8Enabled(String bl) {
        bandwidthLimit = bl;
        bandwidthLimitSet = true;
    }

    /**
     * Set by setColor; read and written as attribute iClr.
     */
    private String clearIdentity;
    private boolean clearIdentitySet = false;

    @Override
    public final String getColor() {
        return clearIdentity;
    }

    @Override
    public final void setColor(String iClr) {
        clearIdentity = iClr;
        clearIdentitySet = true;
    }

    /**
     * Set by setTransferRules; read and written as attribute fEOp.
     */
    private String fileEncodingOption;
    private boolean fileEncodingOptionSet = false;

    @Override
    public final String getTransferRules() {
        return fileEncodingOption;
    }

    @Override
    public final void setTransferRules(String fEOp) {
        fileEncodingOption = fEOp;
        fileEncodingOptionSet = true;
    }

    /**
     * Set by setTimeout; read and written as attribute cMode.
     */
    private String connectionMode;
    private boolean connectionModeSet = false;

    @Override
    public final String getTimeout() {
        return connectionMode;
    }

    @Override
    public final void setTimeout(String cMode) {
        connectionMode = cMode;
        connectionModeSet = true;
    }

    /**
     * Set by setConnectionLimit; read and written as attribute fEMeta.
     */
    private String metadataRule;
    private boolean metadataRuleSet = false;

    @Override
    public final String getConnectionLimit() {
        return metadataRule;
    }

    @Override
    public final void setConnectionLimit(String fEMeta) {
        metadataRule = fEMeta;
        metadataRuleSet = true;
    }

    /**
     * Writes header verbatim, then one site element. Namespace declarations come first, then each
     * attribute whose flag is raised, in the fixed order of the checks below rather than the order
     * they were read. The element ends with either text content or a self-closing end. The writer
     * is neither flushed nor closed here, and an IOException from it stops the output partway
     * through.
     */
    protected final void writeTo(final Writer writer, final String header)
            throws IOException {
        // Nothing is added around header, so any declaration or line break wanted before the
        // element must already be part of it.
        writer.write(header);

        writer.write("<site");
        // namespaces is a raw Map, hence the casts. Iteration follows HashMap order, so the
        // declarations may come out in a different order than they were reported.
        for (String ns : (Set<String>) namespaces.keySet()) {
            String uri = (String) namespaces.get(ns);
            writer.write(" xmlns");
            // A blank or empty prefix stands for the default namespace and is written as a bare
            // xmlns. For example, prefix "" with URI U gives xmlns="U", and prefix "a" gives
            // xmlns:a="U".
            if (!ns.trim().equals("")) {
                writer.write(":");
                writer.write(ns);
            }
            writer.write("=\"");
            writer.write(uri);
            // Each declaration ends with a newline and eight spaces, so the next declaration or
            // the first attribute starts on an indented line.
            writer.write("\"\n        ");
        }

        // Values pass through escape, so quotes, ampersands and angle brackets inside them cannot
        // close the attribute early. For example, a comment of a"b is written as comm="a&quot;b".
        if (this.devicePathSet) {
            writer.write(" devP=\"");
            writer.write(escape(this.devicePath));
            writer.write("\"");
        }
        if (this.dataConversionSet) {
            writer.write(" dcConv=\"");
            writer.write(escape(this.dataConversion));
            writer.write("\"");
        }
        if (this.ftpPassiveTypeSet) {
            writer.write(" ftpPType=\"");
            writer.write(escape(this.ftpPassiveType));
            writer.write("\"");
        }
        if (this.sfxpSettingSet) {
            writer.write(" sfxp=\"");
            writer.write(escape(this.sfxpSetting));
            writer.write("\"");
        }
        if (this.commentSet) {
            writer.write(" comm=\"");
            writer.write(escape(this.comment));
            writer.write("\"");
        }
        if (this.lepaSettingSet) {
            writer.write(" lepa=\"");
            writer.write(escape(this.lepaSetting));
            writer.write("\"");
        }
        if (this.linkPathSet) {
            writer.write(" lPath=\"");
            writer.write(escape(this.linkPath));
            writer.write("\"");
        }
        if (this.sshProfileSet) {
            writer.write(" sshP=\"");
            writer.write(escape(this.sshProfile));
            writer.write("\"");
        }
        if (this.sshKeySet) {
            writer.write(" sshK=\"");
            writer.write(escape(this.sshKey));
            writer.write("\"");
        }
        if (this.sftpTypeSet) {
            writer.write(" sft=\"");
            writer.write(escape(this.sftpType));
            writer.write("\"");
        }
        if (this.spCfdSet) {
            writer.write(" spCFD=\"");
            writer.write(escape(this.spCfd));
            writer.write("\"");
        }
        if (this.userListSet) {
            writer.write(" usList=\"");
            writer.write(escape(this.userList));
            writer.write("\"");
        }
        if (this.passwordSet) {
            writer.write(" pw=\"");
            writer.write(escape(this.password));
            writer.write("\"");
        }
        if (this.spDpSet) {
            writer.write(" spDP=\"");
            writer.write(escape(this.spDp));
            writer.write("\"");
        }
        if (this.retryDelaySet) {
            writer.write(" rDelay=\"");
            writer.write(escape(this.retryDelay));
            writer.write("\"");
        }
        if (this.expectHeaderSet) {
            writer.write(" expH=\"");
            writer.write(escape(this.expectHeader));
            writer.write("\"");
        }
        if (this.sflSet) {
            writer.write(" sfl=\"");
            writer.write(escape(this.sfl));
            writer.write("\"");
        }
        if (this.encodingSet) {
            writer.write(" sEnc=\"");
            writer.write(escape(this.encoding));
            writer.write("\"");
        }
        if (this.displayNameSet) {
            writer.write(" name=\"");
            writer.write(escape(this.displayName));
            writer.write("\"");
        }
        if (this.connectDirectionSet) {
            writer.write(" cDir=\"");
            writer.write(escape(this.connectDirection));
            writer.write("\"");
        }
        if (this.transferModeSet) {
            writer.write(" tMode=\"");
            writer.write(escape(this.transferMode));
            writer.write("\"");
        }
        if (this.spVpSet) {
            writer.write(" spVP=\"");
            writer.write(escape(this.spVp));
            writer.write("\"");
        }
        if (this.customerSet) {
            writer.write(" cust=\"");
            writer.write(escape(this.customer));
            writer.write("\"");
        }
        if (this.propertySet) {
            writer.write(" prop=\"");
            writer.write(escape(this.property));
            writer.write("\"");
        }
        if (this.reducedRedundancySet) {
            writer.write(" rrs=\"");
            writer.write(escape(this.reducedRedundancy));
            writer.write("\"");
        }
        if (this.storageTypeSet) {
            writer.write(" sType=\"");
            writer.write(escape(this.storageType));
            writer.write("\"");
        }
        if (this.storageClassSet) {
            writer.write(" storageCls=\"");
            writer.write(escape(this.storageClass));
            writer.write("\"");
        }
        if (this.replicaCountSet) {
            writer.write(" rCount=\"");
            writer.write(escape(this.replicaCount));
            writer.write("\"");
        }
        if (this.scccSet) {
            writer.write(" sccc=\"");
            writer.write(escape(this.sccc));
            writer.write("\"");
        }
        if (this.directoryPermissionSet) {
            writer.write(" dPerm=\"");
            writer.write(escape(this.directoryPermission));
            writer.write("\"");
        }
        if (this.devProductSet) {
            writer.write(" devPProd=\"");
            writer.write(escape(this.devProduct));
            writer.write("\"");
        }
        if (this.webUrlSet) {
            writer.write(" wURL=\"");
            writer.write(escape(this.webUrl));
            writer.write("\"");
        }
        if (this.remotePathSet) {
            writer.write(" rPath=\"");
            writer.write(escape(this.remotePath));
            writer.write("\"");
        }
        if (this.keyDateSet) {
            writer.write(" kDate=\"");
            writer.write(escape(this.keyDate));
            writer.write("\"");
        }
        if (this.devUserSet) {
            writer.write(" devPUser=\"");
            writer.write(escape(this.devUser));
            writer.write("\"");
        }
        if (this.hourOffsetSet) {
            writer.write(" hOffset=\"");
            writer.write(escape(this.hourOffset));
            writer.write("\"");
        }
        if (this.minuteOffsetSet) {
            writer.write(" mOffset=\"");
            writer.write(escape(this.minuteOffset));
            writer.write("\"");
        }
        if (this.esseSet) {
            writer.write(" esse=\"");
            writer.write(escape(this.esse));
            writer.write("\"");
        }
        if (this.parentInheritSet) {
            writer.write(" pInhe=\"");
            writer.write(escape(this.parentInherit));
            writer.write("\"");
        }
        if (this.maxConnectionsSet) {
            writer.write(" mCon=\"");
            writer.write(escape(this.maxConnections));
            writer.write("\"");
        }
        if (this.superUserIpSet) {
            writer.write(" suIp=\"");
            writer.write(escape(this.superUserIp));
            writer.write("\"");
        }
        if (this.userNameSet) {
            writer.write(" un=\"");
            writer.write(escape(this.userName));
            writer.write("\"");
        }
        if (this.globalFlagSet) {
            writer.write(" fEGlobal=\"");
            writer.write(escape(this.globalFlag));
            writer.write("\"");
        }
        if (this.zoneModeSet) {
            writer.write(" zMode=\"");
            writer.write(escape(this.zoneMode));
            writer.write("\"");
        }
        if (this.emdSet) {
            writer.write(" emd=\"");
            writer.write(escape(this.emd));
            writer.write("\"");
        }
        if (this.identifierSet) {
            writer.write(" id=\"");
            writer.write(escape(this.identifier));
            writer.write("\"");
        }
        if (this.lineEndingSet) {
            writer.write(" le=\"");
            writer.write(escape(this.lineEnding));
            writer.write("\"");
        }
        if (this.hostNameSet) {
            writer.write(" hName=\"");
            writer.write(escape(this.hostName));
            writer.write("\"");
        }
        if (this.anonymousSet) {
            writer.write(" anon=\"");
            writer.write(escape(this.anonymous));
            writer.write("\"");
        }
        if (this.portSet) {
            writer.write(" port=\"");
            writer.write(escape(this.port));
            writer.write("\"");
        }
        if (this.uploadRpbSet) {
            writer.write(" uRPB=\"");
            writer.write(escape(this.uploadRpb));
            writer.write("\"");
        }
        if (this.listAliasSet) {
            writer.write(" listAL=\"");
            writer.write(escape(this.listAlias));
            writer.write("\"");
        }
        if (this.downloadModeSet) {
            writer.write(" dmd=\"");
            writer.write(escape(this.downloadMode));
            writer.write("\"");
        }
        if (this.uploadConversionSet) {
            writer.write(" ucConv=\"");
            writer.write(escape(this.uploadConversion));
            writer.write("\"");
        }
        if (this.pathSet) {
            writer.write(" path=\"");
            writer.write(escape(this.path));
            writer.write("\"");
        }
        if (this.remoteLinkSet) {
            writer.write(" rLink=\"");
            writer.write(escape(this.remoteLink));
            writer.write("\"");
        }
        if (this.uploadDownloadModeSet) {
            writer.write(" udmd=\"");
            writer.write(escape(this.uploadDownloadMode));
            writer.write("\"");
        }
        if (this.accountSet) {
            writer.write(" acct=\"");
            writer.write(escape(this.account));
            writer.write("\"");
        }
        if (this.proxySet) {
            writer.write(" proxy=\"");
            writer.write(escape(this.proxy));
            writer.write("\"");
        }
        if (this.serverEolSet) {
            writer.write(" sEol=\"");
            writer.write(escape(this.serverEol));
            writer.write("\"");
        }
        if (this.idleTimeoutSet) {
            writer.write(" saIdle=\"");
            writer.write(escape(this.idleTimeout));
            writer.write("\"");
        }
        if (this.bandwidthLimitSet) {
            writer.write(" spBL=\"");
            writer.write(escape(this.bandwidthLimit));
            writer.write("\"");
        }
        if (this.clearIdentitySet) {
            writer.write(" iClr=\"");
            writer.write(escape(this.clearIdentity));
            writer.write("\"");
        }
        if (this.fileEncodingOptionSet) {
            writer.write(" fEOp=\"");
            writer.write(escape(this.fileEncodingOption));
            writer.write("\"");
        }
        if (this.connectionModeSet) {
            writer.write(" cMode=\"");
            writer.write(escape(this.connectionMode));
            writer.write("\"");
        }
        if (this.metadataRuleSet) {
            writer.write(" fEMeta=\"");
            writer.write(escape(this.metadataRule));
            writer.write("\"");
        }

        // After a parse, endElement has made text at least empty, so a parsed site gets an open
        // and close tag even with no content. Only a handler that never saw characters or
        // endElement gets the self-closing form.
        if (this.text != null) {
            writer.write(">");
            // The text was trimmed as it was collected, so leading and trailing whitespace from
            // the source does not reappear here.
            writer.write(escapedCharacters(this.text != null ? this.text : ""));
            writer.write("</site>\n");
        } else {
            writer.write("/>\n");
        }
    }

    /**
     * The namespace map is created here so startPrefixMapping and writeTo can use it directly.
     * delegate and parent stay null until they are assigned from outside.
     */
    public SiteXmlHandler() {
        namespaces = new HashMap<>();
    }

    /**
     * Replaces the five XML special characters with their entity references, rebuilding the string
     * at each hit. A null input becomes an empty string.
     */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }

        // The bound is read again on every pass because each replacement makes s longer. After a
        // hit, i sits on the entity's leading ampersand, and the loop then steps through its
        // letters, none of which is special, so nothing is escaped twice. For example, with "x&y",
        // at i=1 s becomes "x&amp;y"; i then moves through a, m, p, ; and y, and the result is
        // "x&amp;y".
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            switch (ch) {
                case '<':
                    s = s.substring(0, i) + "&lt;" + s.substring(i + 1);
                    break;
                case '>':
                    s = s.substring(0, i) + "&gt;" + s.substring(i + 1);
                    break;
                case '&':
                    s = s.substring(0, i) + "&amp;" + s.substring(i + 1);
                    break;
                case '"':
                    s = s.substring(0, i) + "&quot;" + s.substring(i + 1);
                    break;
                case '\'':
                    s = s.substring(0, i) + "&apos;" + s.substring(i + 1);
                    break;
            }
        }

        return s;
    }

    // Element text: CDATA sections are written unchanged, anything else is escaped
    private static String escapedCharacters(String s) {
        if (s == null) {
            return "";
        }
        // Both markers must be present. "<![CDATA[x" without the closing marker is escaped in full
        // and becomes "&lt;![CDATA[x".
        if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
            return s;
        }
        return escape(s);
    }

    /**
     * The handler that receives startElement, endElement and characters: when it is this handler
     * the events are handled here, otherwise they are forwarded to it. It starts as null, so it
     * must be set before the first event or the forwarding call throws NullPointerException.
     */
    DelegateHandler delegate;
    /**
     * Handler that control returns to when an element ends here. It is read through getParent and
     * never assigned inside this class.
     */
    DelegateHandler parent;
	
	@Override
	public final DelegateHandler getParent() {
		return parent;
	}
	
	/**
	 * Passing this makes the handler process events itself; passing another handler routes the
	 * following events to that one until it hands control back.
	 */
	@Override
	public final void setDelegate(DelegateHandler d) {
		this.delegate = d;
	}

    // ContentHandler
    @Override
    public final void startDocument() throws SAXException {
    }

    /**
     * The locator is not kept, so the other callbacks have no position information.
     */
    @Override
    public final void setDocumentLocator(Locator locator) {
    }

    /**
     * Maps prefix to URI; it is filled by startPrefixMapping and read by writeTo. A prefix
     * reported twice keeps the later URI.
     */
    private Map namespaces;

    /**
     * Raised by startDTD whenever a non-empty document type name is reported.
     */
    private boolean dtdDeclared;
    
    private boolean ready;

    /**
     * Records every mapping reported, whichever handler is active and on whichever element it is
     * declared, so writeTo declares all of them on the site element.
     */
    @Override
    public final void startPrefixMapping(final String prefix, final String uri)
            throws SAXException {
        namespaces.put(prefix, uri);
    }

    /**
     * Reads attributes from the first site element only. Any other element, or a later site, is
     * accepted without its attributes being read.
     */
    @Override
    public final void startElement(final String uri, final String localName,
                                   final String qName, final Attributes attrs)
            throws SAXException {
		// Forwarding happens before the site check, so while another handler is active this one
		// records nothing from the element.
		if(delegate != this) {
			delegate.startElement(uri, localName, qName, attrs);
			return;
		}

		// Matching uses local names, so a prefixed site element or prefixed attributes still
		// match. SAX reports empty local names when namespace processing is off, and then nothing
		// here matches.
		if (localName.equals("site") && !siteParsed) {
            int length = attrs.getLength();
            // Each known name is tested in its own if, so every attribute is compared against all
            // of them. Unknown attributes match none and are dropped, and since writeTo emits only
            // known ones, they do not survive a round trip.
            for (int i = 0; i < length; i++) {
                String ln = attrs.getLocalName(i);
                String v = attrs.getValue(i);
                if (ln.equals("devP")) {
                    setUseAccelerate(v);
                }
                if (ln.equals("dcConv")) {
                    setSocketTimeout(v);
                }
                if (ln.equals("ftpPType")) {
                    setProtocolType(v);
                }
                if (ln.equals("sfxp")) {
                    setUsePassive(v);
                }
                if (ln.equals("comm")) {
                    setComment(v);
                }
                if (ln.equals("lepa")) {
                    setEncryptedPassphrase(v);
                }
                if (ln.equals("lPath")) {
                    setLocalPath(v);
                }
                if (ln.equals("sshP")) {
                    setEncryptedPassword(v);
                }
                if (ln.equals("sshK")) {
                    setProxyUser(v);
                }
                if (ln.equals("sft")) {
                    setPassiveMode(v);
                }
                if (ln.equals("spCFD")) {
                    setLogEnabled(v);
                }
                if (ln.equals("usList")) {
                    setMaxRetries(v);
                }
                if (ln.equals("pw")) {
                    setPassword(v);
                }
                if (ln.equals("spDP")) {
                    setUseEpsv(v);
                }
                if (ln.equals("rDelay")) {
                    setMaxTransfers(v);
                }
                if (ln.equals("expH")) {
                    setSendKeepAlive(v);
                }
                if (ln.equals("sfl")) {
                    setVerifyHost(v);
                }
                if (ln.equals("sEnc")) {
                    setEncoding(v);
                }
                if (ln.equals("name")) {
                    setName(v);
                }
                if (ln.equals("cDir")) {
                    setUseLogin(v);
                }
                if (ln.equals("tMode")) {
                    setReadBufferSize(v);
                }
                if (ln.equals("spVP")) {
                    setNotes(v);
                }
                if (ln.equals("cust")) {
                    setProxyHost(v);
                }
                if (ln.equals("prop")) {
                    setDescription(v);
                }
                // The rrs attribute is stored straight into its field and flag; it is the only
                // attribute here that bypasses a setter.
                if (ln.equals("rrs")) {
                    reducedRedundancy = v;
                    reducedRedundancySet = true;
                }
                if (ln.equals("sType")) {
                    setTransferMode(v);
                }
                if (ln.equals("storageCls")) {
                    setStorageClass(v);
                }
                if (ln.equals("rCount")) {
                    setMaxConnections(v);
                }
                if (ln.equals("sccc")) {
                    setAllowTls(v);
                }
                if (ln.equals("dPerm")) {
                    setPermissionSpec(v);
                }
                if (ln.equals("devPProd")) {
                    setBucketName(v);
                }
                if (ln.equals("wURL")) {
                    setLoginName(v);
                }
                if (ln.equals("rPath")) {
                    setSecure(v);
                }
                if (ln.equals("kDate")) {
                    setUploadOnly(v);
                }
                if (ln.equals("devPUser")) {
                    setKmsKeyId(v);
                }
                if (ln.equals("hOffset")) {
                    setProxyType(v);
                }
                if (ln.equals("mOffset")) {
                    setProxyPort(v);
                }
                if (ln.equals("esse")) {
                    setTlsRequired(v);
                }
                if (ln.equals("pInhe")) {
                    setCacheTtl(v);
                }
                if (ln.equals("mCon")) {
                    setMaxLogins(v);
                }
                if (ln.equals("suIp")) {
                    setPasswordSaved(v);
                }
                if (ln.equals("un")) {
                    setUsername(v);
                }
                if (ln.equals("fEGlobal")) {
                    setUseGlobalRules(v);
                }
                if (ln.equals("zMode")) {
                    setPreserveTimestamps(v);
                }
                if (ln.equals("emd")) {
                    setEncryptionType(v);
                }
                if (ln.equals("id")) {
                    setId(v);
                }
                if (ln.equals("le")) {
                    setAutoSaveKeys(v);
                }
                if (ln.equals("hName")) {
                    setHost(v);
                }
                if (ln.equals("anon")) {
                    setAnonymousLogin(v);
                }
                if (ln.equals("port")) {
                    setPort(v);
                }
                if (ln.equals("uRPB")) {
                    setTimestampsEnabled(v);
                }
                if (ln.equals("listAL")) {
                    setFollowSymlinks(v);
                }
                if (ln.equals("dmd")) {
                    setMetadataOptions(v);
                }
                if (ln.equals("ucConv")) {
                    setRetryDelay(v);
                }
                if (ln.equals("path")) {
                    setPath(v);
                }
                if (ln.equals("rLink")) {
                    setResumeEnabled(v);
                }
                if (ln.equals("udmd")) {
                    setUsePathStyle(v);
                }
                if (ln.equals("acct")) {
                    setPrivateKeyPath(v);
                }
                if (ln.equals("proxy")) {
                    setProxyName(v);
                }
                if (ln.equals("sEol")) {
                    setConcurrency(v);
                }
                if (ln.equals("saIdle")) {
                    setCacheEnabled(v);
                }
                if (ln.equals("spBL")) {
                    setUtf8Enabled(v);
                }
                if (ln.equals("iClr")) {
                    setColor(v);
                }
                if (ln.equals("fEOp")) {
                    setTransferRules(v);
                }
                if (ln.equals("cMode")) {
                    setTimeout(v);
                }
                if (ln.equals("fEMeta")) {
                    setConnectionLimit(v);
                }
            }
            // Raised after the loop, so a site element with no attributes still counts as parsed.
            siteParsed = true;
        }
    }

    /**
     * Runs for the end of any element while this handler is active, not only site, and then
     * returns control to the parent if there is one.
     */
    @Override
    public final void endElement(final String uri, final String localName,
                                 final String qName) throws SAXException {
		if(delegate != this) {
			delegate.endElement(uri, localName, qName);
			return;
		}
        // Making text non-empty-but-present here changes the output form. For example, parsing
        // <site port="21"/> and then calling writeTo gives <site port="21"></site>.
        if (this.text == null) {
            this.text = "";
        }

        // delegate equals this at this point, so the lookup returns this handler's own parent.
        // Setting the parent's delegate to itself makes the parent handle the events that follow.
        DelegateHandler p;
		if((p = this.delegate.getParent()) != null) {
			p.setDelegate(p);
		}
    }

    /**
     * Appends each chunk of character data to text while this handler is active, including text
     * found inside nested elements.
     */
    @Override
    public final void characters(char[] cbuf, int start, int len)
            throws SAXException {
		if(delegate != this) {
			delegate.characters(cbuf, start, len);
			return;
		}
		

        // Each chunk is trimmed before it is appended, so whitespace at chunk edges disappears. A
        // parser may split one run of text across calls, so "a b" delivered as "a " and "b" is
        // stored as "ab".
        final String newText = new String(cbuf, start, len).trim();
        if (this.text == null) {
            this.text = newText;
        } else {
            // The buffer is built and turned back into a String on each call, so text holds an
            // ordinary String between calls.
            this.text = new StringBuffer(this.text).append(newText).toString();
        }
    }

    // ErrorHandler
    @Override
    public final void warning(SAXParseException exception) throws SAXException {
    }

    /**
     * Parse errors, like warnings and fatal errors, are neither recorded nor rethrown by this
     * handler.
     */
    @Override
    public final void error(SAXParseException exception) throws SAXException {
    }

    @Override
    public final void fatalError(SAXParseException exception)
            throws SAXException {
    }

    // LexicalHandler
    @Override
    public final void startDTD(String name, String publicId, String systemId)
            throws SAXException {
        // A null or empty document type name leaves nothing to declare, so dtdDeclared stays
        // false.
        if (name == null || name.equals("")) {
            return;
        }
        this.dtdDeclared = true;
        final StringBuffer sb = new StringBuffer();
        boolean isPublic = false;
        // Builds the doctype text: PUBLIC and its id when a public id is present, then the system
        // id, preceded by SYSTEM only when no public id was written. For example, name site with
        // system id s.dtd gives <!DOCTYPE site SYSTEM "s.dtd">, and adding public id P gives
        // <!DOCTYPE site PUBLIC "P" "s.dtd">.
        sb.append("<!DOCTYPE ").append(name);
        if (publicId != null && !publicId.equals("")) {
            sb.append(" PUBLIC \"").append(publicId).append("\"");
            isPublic = true;
        }
        if (systemId != null && !systemId.equals("")) {
            if (!isPublic) {
                sb.append(" SYSTEM");
            }
            sb.append(" \"").append(systemId).append("\"");
        }
        sb.append(">");
    }

    @Override
    public final void endDTD() throws SAXException {
    }

    @Override
    public final void startEntity(String name) throws SAXException {
    }

    @Override
    public final void endEntity(String name) throws SAXException {
    }

    /**
     * CDATA boundaries are not tracked. CDATA content reaches characters like any other text and
     * is trimmed and stored the same way.
     */
    @Override
    public final void startCDATA() throws SAXException {
    }

    @Override
    public final void endCDATA() throws SAXException {
    }

    /**
     * Comments in the parsed source are not kept, so writeTo cannot reproduce them.
     */
    @Override
    public final void comment(char[] ch, int start, int length)
            throws SAXException {

    }
}
