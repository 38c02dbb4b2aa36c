/*
 * Drives the URL generator dialog by reaching its private buttons, combo boxes and generate method
 * through reflection, and reads back the text it puts in its output area. The FTP test builds a
 * site in memory and checks the HTTP URL the dialog shows on opening, then the FTP and path URLs.
 * The S3 test points the CloudFront service at a stub server through the shared jets3t properties,
 * opens a session on an S3 site, and creates a bucket, an object and three distributions. It then
 * stores a signed-URL policy and checks each URL kind, fetching the pre-signed URL and verifying
 * the signed one with the public key.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParserFactory;

import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.model.cloudfront.CacheBehavior;
import org.jets3t.service.model.cloudfront.DistributionConfig;
import org.jets3t.service.model.cloudfront.Origin;
import org.jets3t.service.model.cloudfront.S3Origin;
import org.jets3t.service.model.cloudfront.StreamingDistributionConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cloudfrontstub.CloudFrontStubServer;

/**
 * The URL generator (UrlGeneratorDialog, opened by the "URL..." action),
 * driven through its own buttons: FTP, HTTP and path URLs of an FTP site;
 * for an S3 site (moto, as S3SessionTest, with the CloudFront stand-in)
 * (an object with a space in its name) pre-signed, BitTorrent, CloudFront domain, RTMP and HTML URLs, and a
 * CloudFront signed URL made with a stored canned policy and a DER private
 * key, checked with the public key.
 */
class UrlGeneratorTest
{
	/**
	 * A fresh folder for each test, since the field is not static; it holds the config folder and
	 * every file the test writes.
	 */
	@TempDir
	Path tmp;

	/**
	 * Set by open and disposed by close; it stays null when a test fails before opening the
	 * dialog.
	 */
	private UrlGeneratorDialog dialog;

	@AfterEach
	void close() throws Exception
	{
		if (this.dialog != null)
		{
			// Disposed on the event thread so that Swing state is only touched there.
			SwingUtilities.invokeAndWait(this.dialog::dispose);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception
	{
		// Reads a private field of the open dialog, so open must have run first; the unchecked
		// cast only fails at the caller's assignment if the type is wrong.
		Field f = UrlGeneratorDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(this.dialog);
	}

	/** Runs <code>action</code> on the event thread and gives the generated text. */
	private String generate(Runnable action) throws Exception
	{
		// invokeAndWait lets the action and the listeners it fires finish before the output area
		// is read on the test thread.
		SwingUtilities.invokeAndWait(action);
		JTextArea output = field("outputArea");
		return output.getText();
	}

	private void click(String button) throws Exception
	{
		AbstractButton b = field(button);
		// doClick fires the button's listeners on the calling thread; the tests call this inside
		// generate's action, so it runs on the event thread.
		b.doClick();
	}

	private void open(FtpFile file) throws Exception
	{
		// A new XML reader goes into the shared static AppResources.xmlReader before each dialog
		// is built.
		AppResources.xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// The dialog is given a one-file list and built on the event thread.
		SwingUtilities.invokeAndWait(() -> this.dialog = new UrlGeneratorDialog(null, List.of(file)));
	}

	@Test
	void generatesFtpHttpAndPathUrlsOfAnFtpSite() throws Exception
	{
		// Keeps the site and settings under this test's own folder.
		AppPaths.setConfigDir(tmp.resolve("config").toString());
		Site site = Site.createNewSite();
		site.protocolType = Site.PROTOCOL_STANDARD;
		site.hostname = "ftp.example.com";
		site.setUsername("joe");
		site.anonymousLogin = false;
		site.path = "/pub";
		FtpFile file = FtpFile.ofSite(site, "/pub/docs/read me.txt");
		file.setType((short) 1);
		open(file);

		// The empty action returns the text as the dialog fills it on opening: the site path /pub
		// is dropped and the space becomes %20.
		assertEquals("http://www.example.com/docs/read%20me.txt", generate(() -> {}));
		// With the user name box checked and FTP chosen, the URL gains joe@ and keeps the full
		// path, /pub included.
		assertEquals("ftp://joe@ftp.example.com/pub/docs/read%20me.txt", generate(() -> {
			try
			{
				click("userNameCheck");
				click("ftpRadio");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}));
		// The path choice gives the remote path as it is, with the space left unencoded.
		assertEquals("/pub/docs/read me.txt", generate(() -> {
			try
			{
				click("pathRadio");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}));
	}

	@Test
	void generatesS3AndCloudFrontUrls() throws Exception
	{
		// The stub is started before its endpoint goes into the properties, because getEndpoint is
		// read only then.
		CloudFrontStubServer cloudFront = new CloudFrontStubServer("testing", "testing");
		cloudFront.start();
		Jets3tProperties properties = Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME);
		// The jets3t properties are one shared instance, so the finally block clears this endpoint
		// again for later tests.
		properties.setProperty(CloudFrontService.ENDPOINT_PROPERTY, cloudFront.getEndpoint());
		RemoteSession session = null;
		try
		{
			AppPaths.setConfigDir(tmp.resolve("config").toString());
			Site site = S3TestServer.site("urls-test");
			// The session is opened on the site root and connected before any bucket call; the
			// finally block releases it.
			session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
			session.connect();

			// a bucket with a movie, a public and a private download distribution, a streaming one
			String bucket = "urls-" + Long.toHexString(new Random().nextLong() & 0xffffffffL);
			FtpFile bucketDir = FtpFile.ofSite(site, "/" + bucket);
			bucketDir.setType((short) 2);
			// CreateOptions applied to a folder entry directly under the root makes the bucket.
			session.applyOptions(bucketDir, new CreateOptions());
			byte[] content = "movie".getBytes(StandardCharsets.UTF_8);
			File movie = tmp.resolve("clip.mp4").toFile();
			Files.write(movie.toPath(), content);
			FileEntry source = FileEntry.fromFile(movie);
			// The object key has a space, which each generated URL below must show as %20.
			session.client.put(source, "/" + bucket + "/media/my clip.mp4", false, new ContentSpec(source, null, null));

			// The virtual-host name of the bucket, the origin of all three distributions.
			String origin = bucket + ".s3.amazonaws.com";
			CacheBehavior behavior = new CacheBehavior("o", false, null, CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL, 0L);
			// The public distribution is later picked by its CNAME, cdn.example.com, so its domain
			// name is not kept.
			session.createDistribution(new DistributionConfig(new Origin[] { new S3Origin("o", origin, null) }, "r1",
					new String[] { "cdn.example.com" }, "public", true, null, null, behavior, null));
			// The private distribution's domain is the one the signed URL is built on.
			String privateDomain = session.createDistribution(new DistributionConfig(
					new Origin[] { new S3Origin("o", origin, "origin-access-identity/cloudfront/E1") }, "r2",
					null, "private", true, null, null, behavior, null)).getDomainName();
			String streamingDomain = session.createDistribution(
					new StreamingDistributionConfig(new S3Origin(origin), "r3", null, "stream", true, null))
					.getDomainName();

			// a canned policy with a DER private key, as the policy dialogs store it in policy.xml
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// A 2048-bit RSA pair; getEncoded on the private key gives PKCS#8 DER, which is
			// written as the key file.
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			File der = tmp.resolve("pk-APKATEST.der").toFile();
			Files.write(der.toPath(), keys.getPrivate().getEncoded());
			PolicyTableModel policies = new PolicyTableModel();
			Policy policy = Policy.createInstance();
			policy.setName("canned");
			policy.setType(PolicyListDialog.POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL);
			policy.setSubType(PolicyListDialog.POLICY_SUBTYPE_CANNED_POLICY);
			// The key pair id must come back as the Key-Pair-Id parameter of the signed URL.
			policy.setKeyPairId("APKATEST");
			policy.setPrivateKeyFile(der.getPath());
			policies.container.addPolicy(policy);
			// save must succeed, since the dialog reads the policies from this file.
			assertTrue(policies.save(FileEntry.fromFile(AppPaths.getPolicyFile())));

			FtpFile file = FtpFile.ofSite(site, "/" + bucket + "/media/my clip.mp4");
			file.setType((short) 1);
			open(file);
			JComboBox<?> policyCombo = field("policyCombo");
			// Polls up to 100 times, 100 ms apart, so up to about ten seconds, for the combo to
			// fill.
			for (int i = 0; i < 100 && policyCombo.getItemCount() == 0; i++)
			{
				Thread.sleep(100); // the distributions and policies are read in the background
			}
			assertEquals(1, policyCombo.getItemCount());

			JComboBox<Object> domains = field("domainCombo");
			JComboBox<Object> streams = field("streamingCombo");
			// generate is private, so it is invoked reflectively; the Runnable wraps the checked
			// reflection exceptions so generate can run it on the event thread.
			Method generate = UrlGeneratorDialog.class.getDeclaredMethod("generate");
			generate.setAccessible(true);
			Runnable run = () -> {
				try
				{
					generate.invoke(this.dialog);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			};

			// pre-signed S3 URL, fetched
			domains.setSelectedItem(UrlGeneratorDialog.ORIGIN + bucket + ".127.0.0.1");
			// Turned on here and clicked off again before the CNAME URL, so only the pre-signed
			// and signed URLs carry an expiry.
			click("expirationCheck");
			String presigned = generate(run);
			// A 200 reply with the same five bytes shows the pre-signed URL is accepted as it is.
			HttpURLConnection connection = (HttpURLConnection) new URL(presigned).openConnection();
			assertEquals(200, connection.getResponseCode(), presigned);
			try (InputStream in = connection.getInputStream())
			{
				assertArrayEquals(content, in.readAllBytes());
			}

			// CloudFront signed URL (canned policy), checked with the public key
			domains.setSelectedItem(UrlGeneratorDialog.PRIVATE_DOMAIN_NAME + privateDomain);
			String signed = generate(run);
			String resource = "http://" + privateDomain + "/media/my%20clip.mp4";
			assertTrue(signed.startsWith(resource + "?Expires="), signed);
			// Both patterns start with a greedy .*, so each takes the last Expires and Signature
			// parameters of the URL.
			String expires = signed.replaceAll(".*Expires=(\\d+).*", "$1");
			String signature = signed.replaceAll(".*Signature=([^&]+).*", "$1");
			assertTrue(signed.endsWith("&Key-Pair-Id=APKATEST"), signed);
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(keys.getPublic());
			// The canned policy is rebuilt from the resource and expiry and must match, byte for
			// byte, the text the dialog signed.
			verifier.update(("{\"Statement\":[{\"Resource\":\"" + resource
					+ "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}")
					.getBytes(StandardCharsets.UTF_8));
			assertTrue(verifier.verify(Base64.getDecoder()
					.decode(signature.replace('-', '+').replace('_', '=').replace('~', '/'))));

			// CloudFront domain (CNAME) and BitTorrent URLs
			click("expirationCheck");
			domains.setSelectedItem(UrlGeneratorDialog.DOMAIN_NAME + "cdn.example.com");
			assertEquals("http://cdn.example.com/media/my%20clip.mp4", generate(run));
			domains.setSelectedItem(UrlGeneratorDialog.ORIGIN + bucket + ".127.0.0.1");
			click("bitTorrentCheck");
			// The torrent URL is the origin URL of the object with the torrent query added.
			assertTrue(generate(run).endsWith("/" + bucket + "/media/my%20clip.mp4?torrent"));

			// streaming: RTMP and the HTML page of the template
			streams.setSelectedItem(UrlGeneratorDialog.DOMAIN_NAME + streamingDomain);
			// The RTMP URL puts the streaming domain before the cfx/st prefix and the encoded key.
			assertEquals("rtmp://" + streamingDomain + "/cfx/st/media/my%20clip.mp4", generate(() -> {
				try
				{
					click("rtmpRadio");
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}));
			String html = generate(() -> {
				try
				{
					click("htmlRadio");
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			// No {$ may remain, so every placeholder of the template has been filled.
			assertTrue(html.contains("rtmp://" + streamingDomain + "/cfx/st") && html.contains("media/my%20clip.mp4")
					&& !html.contains("{$"), html);
			// a host typed into the streaming box is used as it is
			streams.setSelectedItem("media.example.com");
			String typed = generate(run);
			assertTrue(typed.contains("rtmp://media.example.com/cfx/st"), typed);
		}
		finally
		{
			if (session != null)
			{
				RemoteSession.release(session, false);
			}
			// Cleared even when the test fails, so that other tests reach the default CloudFront
			// endpoint.
			properties.clearProperty(CloudFrontService.ENDPOINT_PROPERTY);
			cloudFront.stop();
		}
	}
}
