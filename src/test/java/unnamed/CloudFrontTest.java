package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.model.cloudfront.CacheBehavior;
import org.jets3t.service.model.cloudfront.Distribution;
import org.jets3t.service.model.cloudfront.DistributionConfig;
import org.jets3t.service.model.cloudfront.Invalidation;
import org.jets3t.service.model.cloudfront.Origin;
import org.jets3t.service.model.cloudfront.OriginAccessIdentity;
import org.jets3t.service.model.cloudfront.S3Origin;
import org.jets3t.service.model.cloudfront.StreamingDistribution;
import org.jets3t.service.model.cloudfront.StreamingDistributionConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cloudfrontstub.CloudFrontStubServer;

/**
 * The CloudFront jobs of an S3 site (distributions, origin access
 * identities, invalidations) through the session pool, as the distribution
 * dialogs call them, against the CloudFront stand-in in stubs/, which the
 * jets3t property "cloudfront-service.endpoint" points the program at.
 */
class CloudFrontTest
{
	@TempDir
	static Path tmp;

	private static CloudFrontStubServer server;
	private static RemoteSession session;

	@BeforeAll
	static void start() throws Exception
	{
		server = new CloudFrontStubServer("testing", "secret");
		server.start();
		Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME)
				.setProperty(CloudFrontService.ENDPOINT_PROPERTY, server.getEndpoint());

		AppPaths.setConfigDir(tmp.resolve("config").toString());
		Site site = Site.createNewSite();
		site.setName("cloudfront-test");
		site.protocolType = Site.PROTOCOL_S3;
		site.hostname = "127.0.0.1";
		site.setUsername("testing");
		site.setLoginPassword("secret");
		session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		assertInstanceOf(S3Session.class, session.client);
	}

	@AfterAll
	static void stop()
	{
		if (session != null)
		{
			RemoteSession.release(session, false);
		}
		Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME)
				.clearProperty(CloudFrontService.ENDPOINT_PROPERTY);
		server.stop();
	}

	private static Distribution find(Distribution[] list, String id)
	{
		for (Distribution d : list)
		{
			if (d.getId().equals(id))
			{
				return d;
			}
		}
		return null;
	}

	@Test
	void createsEditsDisablesAndDeletesADistribution() throws Exception
	{
		Origin origin = new S3Origin("photos", "photos.s3.amazonaws.com", null);
		CacheBehavior behavior = new CacheBehavior("photos", false, null,
				CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL, 3600L);
		DistributionConfig config = new DistributionConfig(new Origin[] { origin }, "ref-1",
				new String[] { "cdn.example.com" }, "photos", true, null, "index.html", behavior, null);
		Distribution created = session.createDistribution(config);
		assertNotNull(created.getDomainName());

		Distribution listed = find(session.listDistributions(false, null), created.getId());
		assertNotNull(listed);
		assertTrue(listed.isEnabled());
		assertEquals("photos", listed.getConfig().getComment());

		DistributionConfig read = session.getDistributionConfig(false, created.getId());
		assertEquals("index.html", read.getDefaultRootObject());
		read.setComment("holiday photos");
		session.updateDistribution(created.getId(), read);
		assertEquals("holiday photos", session.getDistributionConfig(false, created.getId()).getComment());

		// an enabled distribution is disabled first, then deleted
		session.deleteDistribution(listed);
		assertEquals(null, find(session.listDistributions(false, null), created.getId()));
	}

	@Test
	void createsEditsAndDeletesAStreamingDistribution() throws Exception
	{
		StreamingDistributionConfig config = new StreamingDistributionConfig(
				new S3Origin("videos.s3.amazonaws.com"), "ref-2", null, "videos", true, null);
		Distribution created = session.createDistribution(config);
		assertInstanceOf(StreamingDistribution.class, created);

		Distribution listed = find(session.listDistributions(true, null), created.getId());
		assertNotNull(listed);
		assertTrue(listed.isStreamingDistribution());

		DistributionConfig read = session.getDistributionConfig(true, created.getId());
		assertEquals("videos.s3.amazonaws.com", read.getOrigins()[0].getDomainName());
		read.setEnabled(false);
		session.updateDistribution(created.getId(), read);
		listed = find(session.listDistributions(true, null), created.getId());
		assertFalse(listed.isEnabled());

		session.deleteDistribution(listed);
		assertEquals(null, find(session.listDistributions(true, null), created.getId()));
	}

	@Test
	void createsAnOriginAccessIdentity() throws Exception
	{
		OriginAccessIdentity identity = session.getIdentityService().createOriginAccessIdentity(null,
				"Automatically generated by DalriNex for bucket photos");
		assertNotNull(identity.getS3CanonicalUserId());

		List<OriginAccessIdentity> all = session.getIdentityService().getOriginAccessIdentityList();
		assertTrue(all.stream().anyMatch(i -> i.getId().equals(identity.getId())));
		assertEquals("Automatically generated by DalriNex for bucket photos",
				session.getIdentityService().getOriginAccessIdentity(identity.getId()).getConfig().getComment());
	}

	@Test
	void invalidatesPaths() throws Exception
	{
		DistributionConfig config = new DistributionConfig(
				new Origin[] { new S3Origin("site", "site.s3.amazonaws.com", null) }, "ref-3", null, "site", true, null,
				null, new CacheBehavior("site", false, null, CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL, 0L), null);
		Distribution created = session.createDistribution(config);

		S3Session s3 = (S3Session) session.client;
		Invalidation invalidation = s3.invalidate(created.getId(), new String[] { "/index.html", "/css/site.css" },
				"ref-4");
		assertNotNull(invalidation.getId());
		assertEquals("InProgress", invalidation.getStatus());
		assertEquals(List.of("index.html", "css/site.css"), invalidation.getObjectKeys());
	}
}
