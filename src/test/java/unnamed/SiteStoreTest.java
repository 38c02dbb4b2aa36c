/*
 * Builds three sites in code, covering FTP over TLS, SFTP and S3 settings, and places them in a
 * bookmark document made of a Quick folder and a Site folder with a Default category. The document
 * is saved to sites.xml in a temporary folder and parsed back. Each loaded entry is checked twice:
 * getter by getter against the entry that was written, found by reflection over SiteEntry, and
 * setting by setting against its Site after Site.createFromSite. Entries are compared by position,
 * so the sites must come back in the order they were added. The XML reader is a static field set
 * once before the test and used for the parsing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saves sites with FTP, SFTP and S3 settings to sites.xml the way the site
 * manager does (Site.writeToSite into a SiteXmlHandler of the bookmark
 * document, BookmarkDocument.writeTo) and loads them back (BookmarkDocument.parse,
 * Site.createFromSite): every setting must come back unchanged.
 * The licence-gated settings (keep keys, data compression, default metadata)
 * are left off, since an unregistered copy saves them as off.
 */
class SiteStoreTest
{
	/**
	 * A new temporary folder for the test; sites.xml is written into it and read back from it.
	 */
	@TempDir
	Path configDir;

	/**
	 * Runs once for the class, before any parsing needs AppResources.xmlReader.
	 */
	@BeforeAll
	static void createXmlReader() throws Exception
	{
		// as MainFrameWindow does at start-up
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External general and parameter entities are switched off, so the parser does not load
		// entities that a document points to outside itself.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		AppResources.xmlReader = factory.newSAXParser().getXMLReader();
	}

	/**
	 * Most values differ from what a new site would likely hold, so a setting that is dropped or
	 * written into the wrong attribute shows up as a mismatch; the password holds &, < and > and
	 * the comment holds a newline and quotes, which the XML writer has to escape.
	 */
	private static Site ftpSite()
	{
		Site site = Site.createNewSite();
		// Fixed ids let assertSameSite compare ids and show which site failed.
		site.id = "1000000000001";
		site.setName("Work FTPS");
		site.protocolType = Site.PROTOCOL_TLS_EXPLICIT;
		site.hostname = "127.0.0.1";
		site.setPort(2121);
		site.setUsername("alice");
		site.setLoginPassword("s3cret & <pw>");
		site.anonymousLogin = false;
		site.path = "/pub/incoming";
		site.localPath = "/tmp/local";
		site.comment = "first line\nsecond \"line\"";
		site.connectionMode = 2; // connection mode PORT
		site.dataTransferMode = 1; // transfer mode
		site.serverType = "UNIX"; // server type
		site.encoding = "ISO-8859-1";
		site.eolConversion = 1; // end of line conversion
		site.postLoginCommands = "SITE UMASK 022\nNOOP"; // commands after login
		site.ftpAccount = "acct-7"; // FTP account
		site.timeZoneHours = 5; // time zone hours
		site.timeZoneMinutes = 30; // time zone minutes
		site.secureFileTransfers = true; // secure file transfers
		site.secureFileListing = false; // secure file listing
		site.sslFxp = true; // SSL FXP
		site.clearCommandChannel = true; // CCC
		site.sendAntiIdle = true; // anti-idle
		site.cacheDirectories = false; // cache directories
		site.useSkipList = 1; // skip list
		site.maxLogins = 3;
		site.substitutePasvIp = true; // substitute PASV address
		site.resolveLinks = false; // resolve links
		site.sendListAl = false; // LIST -al
		site.useRelativePaths = true; // relative paths
		site.permissionInheritance = 2; // permission inheritance
		site.downloadNameCase = 3; // download case conversion
		site.uploadNameCase = 2; // upload case conversion
		site.maxTransfers = 15; // retry delays
		site.maxConnections = 4; // retry count
		site.keepFileDate = true; // keep file date
		site.color = new Color(0x336699);
		// Permissions are compared later through toHeaderString, not by object identity.
		site.permissions = new UnixPermissions("rw-r--r--");
		// With per-site rules on, the 3×4 rules array is expected to round-trip; assertSameSite
		// compares it only in this case.
		site.useGlobalRules = false;
		site.transferRules = new int[][] { { 1, 2, 3, 4 }, { 2, 1, 4, 3 }, { 3, 3, 1, 2 } };
		site.fileExistsMetadata = 2; // metadata conflict rule
		return site;
	}

	/**
	 * Has an empty login password, a key file with its own passphrase, and a separate local
	 * encryption password; it is the only site that sets a proxy name, so on the other sites
	 * proxyName is null and is compared through text.
	 */
	private static Site sftpSite()
	{
		Site site = Site.createNewSite();
		site.id = "1000000000002";
		site.setName("Backup SFTP");
		site.protocolType = Site.PROTOCOL_SFTP_SSH;
		site.hostname = "localhost";
		site.setPort(2222);
		site.setUsername("bob");
		site.setLoginPassword("");
		site.anonymousLogin = false;
		site.path = "/home/bob";
		site.sshKeyFile = "/home/bob/.ssh/id_rsa"; // private key file
		site.setPassword("key passphrase"); // private key passphrase
		site.setPassphrase("local encryption"); // local file encryption password
		site.encoding = "UTF-8";
		site.connectionMode = 1;
		site.sendListAl = true;
		site.permissions = new UnixPermissions("rwx------");
		site.proxyName = "Office";
		return site;
	}

	/**
	 * S3 settings, with a two-line properties text and two entries in customProperties that must
	 * come back as an equal map.
	 */
	private static Site s3Site()
	{
		Site site = Site.createNewSite();
		site.id = "1000000000003";
		site.setName("Assets S3");
		site.protocolType = Site.PROTOCOL_S3;
		site.hostname = "127.0.0.1";
		site.setPort(9000);
		site.setUsername("AKIAEXAMPLEKEY");
		site.setLoginPassword("wJiejBTlvKCXP/J8GAMUQ");
		site.anonymousLogin = false;
		site.cname = "cdn.example.com"; // CNAME
		site.propertiesText = "s3service.https-only=false\ns3service.disable-dns-buckets=true";
		site.storageClass = "REDUCED_REDUNDANCY";
		site.serverSideEncryption = true; // server-side encryption
		site.requesterPays = true; // requester pays
		site.useDevPay = true; // DevPay
		site.devPayUserToken = "devpay-user-token";
		site.devPayProductToken = "devpay-product-token";
		site.multipartDownloadMode = 1; // multipart download
		site.sendExpectContinue = false; // Expect: 100-continue
		site.showCloudFrontPanel = false; // CloudFront panel
		site.showBucketLoggingPanel = false; // bucket logging panel
		site.showDevPayPanel = false; // DevPay panel
		site.virtualPath = "/services/Walrus"; // virtual path
		site.customProperties.put("Cache-Control", "no-cache");
		site.customProperties.put("x-amz-meta-team", "qa");
		return site;
	}

	@Test
	void sitesComeBackFromSitesXml() throws Exception
	{
		// The list order is the order the sites are written and the order of the entries read
		// back.
		List<Site> sites = new ArrayList<>();
		sites.add(ftpSite());
		sites.add(sftpSite());
		sites.add(s3Site());

		// the layout BookmarkStore2 creates: Quick, Site and its Default category
		BookmarkRoot root = BookmarkDocument.create();
		// The version attribute is checked in the raw file text after writing.
		root.setVersion("1");
		BookmarkFolder quick = BookmarkFolderFactory.create();
		// The ids matter: after loading, the folder at index 1 must have the id Site.
		quick.setId("Quick");
		quick.setName("Quick");
		root.addFolder(quick);
		BookmarkFolder siteCategory = BookmarkFolderFactory.create();
		siteCategory.setId("Site");
		siteCategory.setName("Site");
		root.addFolder(siteCategory);
		BookmarkFolder defaultCategory = BookmarkFolderFactory.create();
		defaultCategory.setId("1000000000000");
		defaultCategory.setName("Default");
		siteCategory.addFolder(defaultCategory);

		// The written entries are kept so each loaded entry can be compared with the object it
		// came from.
		List<SiteEntry> written = new ArrayList<>();
		for (Site site : sites)
		{
			SiteEntry entry = SiteXmlHandler.create();
			// Site.writeToSite fills the entry's attributes from the site; the entry is then put
			// into the Default category.
			site.writeToSite(entry, true);
			defaultCategory.addSite(entry);
			written.add(entry);
		}
		Path file = configDir.resolve("sites.xml");
		// The declared encoding matches the UTF-8 writer below, so the file says what it actually
		// contains.
		root.setEncoding("UTF-8");
		try (Writer w = new OutputStreamWriter(Files.newOutputStream(file), StandardCharsets.UTF_8))
		{
			root.writeTo(w);
		}
		// Checks the raw text before parsing, so a root element written without its version shows
		// up here rather than as a parse difference.
		assertTrue(Files.readString(file, StandardCharsets.UTF_8).contains("<bookmarks version=\"1\""));

		BookmarkRoot loaded;
		try (Reader r = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))
		{
			loaded = BookmarkDocument.parse(r, false);
		}
		// Two folders, Quick and Site, in the order they were added, which is why the Site folder
		// is taken at index 1.
		assertEquals(2, loaded.getFolders().size());
		BookmarkFolder loadedSites = (BookmarkFolder) loaded.getFolders().get(1);
		assertEquals("Site", loadedSites.getId());
		BookmarkFolder loadedDefault = (BookmarkFolder) loadedSites.getFolders().get(0);
		assertEquals("Default", loadedDefault.getName());
		// A raw list; each element is cast to SiteEntry when it is compared.
		List entries = loadedDefault.getSites();
		assertEquals(sites.size(), entries.size());

		for (int i = 0; i < sites.size(); i++)
		{
			SiteEntry entry = (SiteEntry) entries.get(i);
			assertSameEntry(written.get(i), entry);
			// The entry is compared with the one written, and the Site rebuilt from it with the
			// original, so a loss in either parsing or createFromSite fails the test.
			assertSameSite(sites.get(i), Site.createFromSite(entry));
		}
	}

	/**
	 * A null value is written as an empty attribute and read back as "".
	 */
	private static String text(Object value)
	{
		return value == null ? "" : value.toString();
	}

	/**
	 * Every attribute written comes back with the same value.
	 */
	private static void assertSameEntry(SiteEntry expected, SiteEntry actual) throws Exception
	{
		// getMethods returns public methods including inherited ones such as getClass, so the two
		// entries are also compared by their runtime class name.
		for (Method m : SiteEntry.class.getMethods())
		{
			// Only no-argument get and is methods are called; getters that take parameters are
			// skipped.
			if (m.getParameterCount() == 0 && (m.getName().startsWith("get") || m.getName().startsWith("is")))
			{
				// Values are compared as strings through text, so null on one side and "" on the
				// other count as equal; the method name becomes the failure message.
				assertEquals(text(m.invoke(expected)), text(m.invoke(actual)), m.getName());
			}
		}
	}

	private static void assertSameSite(Site expected, Site actual) throws Exception
	{
		// Prefix for failure messages, e.g. "Work FTPS: port".
		String name = expected.getName() + ": ";
		assertEquals(expected.getId(), actual.getId(), name + "id");
		assertEquals(expected.getName(), actual.getName(), name + "name");
		assertEquals(expected.protocolType, actual.protocolType, name + "protocol");
		assertEquals(expected.getHostname(), actual.getHostname(), name + "host");
		assertEquals(expected.getPort(), actual.getPort(), name + "port");
		assertEquals(expected.getUsername(), actual.getUsername(), name + "user");
		assertEquals(expected.getPasswordText(), actual.getPasswordText(), name + "password");
		assertEquals(expected.anonymousLogin, actual.anonymousLogin, name + "anonymous");
		assertEquals(expected.path, actual.path, name + "path");
		assertEquals(expected.localPath, actual.localPath, name + "local path");
		assertEquals(expected.comment, actual.comment, name + "comment");
		assertEquals(expected.propertiesText, actual.propertiesText, name + "properties");
		assertEquals(expected.cname, actual.cname, name + "CNAME");
		assertEquals(expected.connectionMode, actual.connectionMode, name + "connection mode");
		assertEquals(expected.dataTransferMode, actual.dataTransferMode, name + "transfer mode");
		assertEquals(expected.serverType, actual.serverType, name + "server type");
		assertEquals(expected.getEncoding(), actual.getEncoding(), name + "encoding");
		assertEquals(expected.eolConversion, actual.eolConversion, name + "end of line");
		assertEquals(expected.postLoginCommands, actual.postLoginCommands, name + "commands");
		assertEquals(expected.ftpAccount, actual.ftpAccount, name + "account");
		assertEquals(expected.timeZoneHours, actual.timeZoneHours, name + "time zone hours");
		assertEquals(expected.timeZoneMinutes, actual.timeZoneMinutes, name + "time zone minutes");
		// Only the SFTP site sets a proxy; for the others null and "" must count as the same.
		assertEquals(text(expected.proxyName), text(actual.proxyName), name + "proxy");
		assertEquals(expected.secureFileTransfers, actual.secureFileTransfers, name + "secure transfers");
		assertEquals(expected.secureFileListing, actual.secureFileListing, name + "secure listing");
		assertEquals(expected.isSslEnabled(), actual.isSslEnabled(), name + "SSL FXP");
		assertEquals(expected.clearCommandChannel, actual.clearCommandChannel, name + "CCC");
		assertEquals(expected.sendAntiIdle, actual.sendAntiIdle, name + "anti-idle");
		assertEquals(expected.isCacheDirectories(), actual.isCacheDirectories(), name + "cache directories");
		assertEquals(expected.useSkipList, actual.useSkipList, name + "skip list");
		assertEquals(expected.maxLogins, actual.maxLogins, name + "max logins");
		assertEquals(expected.substitutePasvIp, actual.substitutePasvIp, name + "substitute PASV");
		assertEquals(expected.resolveLinks, actual.resolveLinks, name + "resolve links");
		assertEquals(expected.sendListAl, actual.sendListAl, name + "LIST -al");
		assertEquals(expected.useRelativePaths, actual.useRelativePaths, name + "relative paths");
		assertEquals(expected.permissionInheritance, actual.permissionInheritance, name + "permission inheritance");
		assertEquals(expected.downloadNameCase, actual.downloadNameCase, name + "download case");
		assertEquals(expected.uploadNameCase, actual.uploadNameCase, name + "upload case");
		assertEquals(expected.maxTransfers, actual.maxTransfers, name + "retry delays");
		assertEquals(expected.maxConnections, actual.maxConnections, name + "retry count");
		assertEquals(expected.keepFileDate, actual.keepFileDate, name + "keep date");
		assertEquals(expected.color, actual.color, name + "color");
		assertEquals(expected.useGlobalRules, actual.useGlobalRules, name + "global rules");
		// When a site uses the global rules, its own rules array is not compared.
		if (!expected.useGlobalRules)
		{
			assertArrayEquals(expected.transferRules, actual.transferRules, name + "file-exists rules");
		}
		assertEquals(expected.fileExistsMetadata, actual.fileExistsMetadata, name + "metadata rule");
		assertEquals(text(expected.sshKeyFile), text(actual.sshKeyFile), name + "key file");
		assertEquals(expected.getPassword(), actual.getPassword(), name + "key passphrase");
		assertEquals(expected.getPassphrase(), actual.getPassphrase(), name + "encryption password");
		// A site whose storageClass is null is expected to load as STANDARD; the S3 site sets
		// REDUCED_REDUNDANCY, so it must come back as given.
		assertEquals(expected.storageClass == null ? "STANDARD" : expected.storageClass, actual.storageClass, name + "storage class");
		assertEquals(expected.serverSideEncryption, actual.serverSideEncryption, name + "server-side encryption");
		assertEquals(expected.requesterPays, actual.requesterPays, name + "requester pays");
		assertEquals(expected.useDevPay, actual.useDevPay, name + "DevPay");
		assertEquals(expected.devPayUserToken, actual.devPayUserToken, name + "DevPay user");
		assertEquals(expected.devPayProductToken, actual.devPayProductToken, name + "DevPay product");
		assertEquals(expected.multipartDownloadMode, actual.multipartDownloadMode, name + "multipart download");
		assertEquals(expected.sendExpectContinue, actual.sendExpectContinue, name + "100-continue");
		assertEquals(expected.showCloudFrontPanel, actual.showCloudFrontPanel, name + "CloudFront panel");
		assertEquals(expected.showBucketLoggingPanel, actual.showBucketLoggingPanel, name + "bucket logging panel");
		assertEquals(expected.showDevPayPanel, actual.showDevPayPanel, name + "DevPay panel");
		assertEquals(expected.virtualPath, actual.virtualPath, name + "virtual path");
		assertEquals(expected.customProperties, actual.customProperties, name + "default metadata");
		// Permissions are checked only when the original has them, and are then compared through
		// their header string, e.g. "rw-r--r--" for the FTP site.
		if (expected.getPermissions() != null)
		{
			assertNotNull(actual.getPermissions(), name + "permissions");
			assertEquals(expected.getPermissions().toHeaderString(), actual.getPermissions().toHeaderString(), name + "permissions");
		}
	}
}
