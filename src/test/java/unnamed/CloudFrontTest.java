/*
 * Runs CloudFront distribution, origin access identity and invalidation calls through a
 * RemoteSession opened on an S3 site, and drives a bucket's distribution list dialog on the Swing
 * event thread. Before the shared session opens, start points the jets3t CloudFront endpoint
 * property at a local CloudFrontStubServer, so every session call in the API tests goes to that
 * server. stop releases the session, clears the property and stops the server. The dialog test
 * opens its own session on an S3 test site, creates a bucket, adds two distributions through New,
 * deletes one through Delete, and after each step checks the service's own listing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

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
 * jets3t property "cloudfront-service.endpoint" points the program at; and
 * the distribution list of a bucket on moto (MOTO_PORT, as S3SessionTest)
 * with the dialog its New button opens.
 */
class CloudFrontTest
{
	/**
	 * One temporary folder for the whole class; start points the program's config directory into
	 * it before the site is created.
	 */
	@TempDir
	static Path tmp;

	/**
	 * Started once and shared by every test; its endpoint is what the jets3t property carries.
	 */
	private static CloudFrontStubServer server;
	/**
	 * The S3 session used by the API tests; the dialog test opens and releases a separate one.
	 */
	private static RemoteSession session;

	@BeforeAll
	static void start() throws Exception
	{
		// Built with the same two credentials the site below logs in with.
		server = new CloudFrontStubServer("testing", "testing");
		server.start();
		// Set before RemoteSession.open, because Jets3tProperties.getInstance returns one shared
		// instance per file name; stop clears it so later tests in the same JVM do not inherit the
		// endpoint.
		Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME)
				.setProperty(CloudFrontService.ENDPOINT_PROPERTY, server.getEndpoint());

		AppPaths.setConfigDir(tmp.resolve("config").toString());
		Site site = Site.createNewSite();
		site.setName("cloudfront-test");
		site.protocolType = Site.PROTOCOL_S3;
		site.hostname = "127.0.0.1";
		site.setUsername("testing");
		site.setLoginPassword("testing");
		// Opens at the site root; the assertion makes sure the S3 protocol produced an S3Session
		// client, which invalidatesPaths later casts to.
		session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		assertInstanceOf(S3Session.class, session.client);
	}

	@AfterAll
	static void stop()
	{
		// Null when start failed before the session opened, and then there is nothing to release.
		if (session != null)
		{
			RemoteSession.release(session, false);
		}
		Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME)
				.clearProperty(CloudFrontService.ENDPOINT_PROPERTY);
		server.stop();
	}

	/**
	 * Linear scan of a service listing by id; null when absent, which is how the delete tests
	 * prove removal.
	 */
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

	/** The distribution the list dialog shows with the given id, or null. */
	private static Distribution listed(DistributionListDialog list, String id)
	{
		// Reads the table model on the event thread; column 1 holds the Distribution object
		// itself, so callers can compare by identity.
		return ProgramWindow.onEdt(() -> {
			for (int row = 0; row < list.tableModel.getRowCount(); row++)
			{
				Distribution d = (Distribution) list.tableModel.getValueAt(row, 1);
				if (d.getId().equals(id))
				{
					return d;
				}
			}
			return null;
		});
	}

	/**
	 * Clicks New in the list, lets <code>fill</code> answer the distribution
	 * dialog and clicks its OK; gives the distribution the list then shows.
	 */
	private static Distribution createWithNew(DistributionListDialog list, Consumer<DistributionDialog> fill)
			throws Exception
	{
		// The row count before New; the new distribution is then read at exactly this index once
		// the list grows.
		int before = ProgramWindow.onEdt(() -> list.tableModel.allItems.size());
		// invokeLater rather than invokeAndWait, because New opens a modal dialog and the call
		// would not return until that dialog closed.
		SwingUtilities.invokeLater(() -> DialogAnswers.click(list, Translations.getMessage("New")));
		DistributionDialog dialog = ProgramWindow.waitForWindow(DistributionDialog.class, 10000);
		fill.accept(dialog);
		// OK is clicked only after fill has returned, so the dialog reads the answers it was
		// given.
		SwingUtilities.invokeAndWait(() -> DialogAnswers.click(dialog, Translations.getMessage("ok")));
		// Waits up to 15 s for both the dialog to close and the list to grow; either alone could
		// be seen too early.
		ProgramWindow.waitUntil(() -> !dialog.isShowing() && list.tableModel.allItems.size() > before, 15000,
				"the new distribution in the list");
		// Reads the entry appended at the old size, then checks that the table shows that same
		// object.
		Distribution created = (Distribution) list.tableModel.allItems.get(before);
		assertEquals(created, listed(list, created.getId()));
		return created;
	}

	/**
	 * Manage CloudFront Distributions of a bucket: New makes a download
	 * distribution and a private one (the Private Content tab makes its
	 * origin access identity; URLs are signed by the account), which the
	 * list shows; Delete disables and deletes the first.
	 */
	@Test
	void newAndDeleteInTheDistributionList() throws Exception
	{
		// The low 32 bits of a random long give up to eight hex digits, e.g. -1 gives
		// cdn-ffffffff, so repeated runs do not reuse a bucket.
		Site site = S3TestServer.site("cloudfront-list");
		String bucket = "cdn-" + Long.toHexString(new Random().nextLong() & 0xffffffffL);
		FtpFile folder = FtpFile.ofSite(site, "/" + bucket);
		folder.setType((short) 2);
		RemoteSession s3 = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		// One-element array so the event-thread lambda can assign the dialog and the finally block
		// can dispose it.
		DistributionListDialog[] list = new DistributionListDialog[1];
		try
		{
			// The bucket has to exist before the dialog lists its distributions.
			assertTrue(s3.applyOptions(folder, new CreateOptions()));
			SwingUtilities.invokeAndWait(() -> list[0] = new DistributionListDialog(null, folder, null));
			// The list counts as loaded once the dialog's status filter field is non-null; up to
			// 15 s.
			ProgramWindow.waitUntil(() -> DialogAnswers.field(list[0], "distributionStatusFilters") != null, 15000,
					"the distributions listed");

			Distribution download = createWithNew(list[0], dialog -> {
				((JTextField) DialogAnswers.field(dialog, "commentField")).setText("download");
				// the origin opened with Edit and closed with OK keeps its id, which the default behaviour names
				try
				{
					// Edit acts on the selected origin row, so row 0 is selected in a completed
					// task first.
					SwingUtilities.invokeAndWait(() -> ((JTable) DialogAnswers.field(dialog, "originsTable")).setRowSelectionInterval(0, 0));
					SwingUtilities.invokeLater(() -> ((JButton) DialogAnswers.field(dialog, "editOriginButton")).doClick());
					ConfigDialog origin = ProgramWindow.waitForWindow(ConfigDialog.class, 10000);
					SwingUtilities.invokeAndWait(() -> DialogAnswers.click(origin, Translations.getMessage("ok")));
				}
				catch (Exception e)
				{
					// Wrapped because a Consumer cannot throw checked exceptions.
					throw new AssertionError(e);
				}
			});
			// The origin domain comes from the bucket name: bucket cdn-1a2b gives
			// cdn-1a2b.s3.amazonaws.com.
			assertEquals(bucket + ".s3.amazonaws.com", download.getConfig().getOrigin().getDomainName());
			assertEquals(ConfigDialog.originName(true, bucket), download.getConfig().getOrigin().getId());
			assertFalse(download.getConfig().isPrivate());

			// Ticking Private makes the dialog create an origin access identity; OK is clicked
			// only after the canonical user id field has filled.
			Distribution signed = createWithNew(list[0], dialog -> {
				JTextField canonicalId = DialogAnswers.field(dialog, "oaiIdField");
				try
				{
					SwingUtilities.invokeAndWait(() -> ((JCheckBox) DialogAnswers.field(dialog, "privateCheck")).doClick());
					ProgramWindow.waitUntil(() -> ProgramWindow.onEdt(canonicalId::getText).length() > 0, 15000,
							"the origin access identity");
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
			});
			// The origin holds the identity as a path; the part after the last slash is its id,
			// and a value without a slash is used whole.
			String identity = ((S3Origin) signed.getConfig().getOrigin()).getOriginAccessIdentity();
			assertTrue(signed.getConfig().isPrivate() && signed.getConfig().isUrlSigningRequired());
			// The identity's comment names this bucket, which ties the created identity to it.
			assertEquals("Automatically generated by DalriNex for bucket " + bucket, s3.getIdentityService()
					.getOriginAccessIdentity(identity.substring(identity.lastIndexOf('/') + 1)).getConfig().getComment());

			// Selection and Delete run in one event-thread task, so Delete sees the download row
			// selected; rows are matched by object identity.
			JTable table = DialogAnswers.field(list[0], "distributionTable");
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < table.getRowCount(); row++)
				{
					if (table.getValueAt(row, 1) == download)
					{
						table.setRowSelectionInterval(row, row);
					}
				}
				DialogAnswers.click(list[0], Translations.getMessage("Delete"));
			});
			// The download distribution is enabled, so per the test's description Delete disables
			// it and then deletes it; the wait allows up to 15 s for both steps.
			ProgramWindow.waitUntil(() -> listed(list[0], download.getId()) == null, 15000, "the deleted distribution gone");
			// Checks the service itself, not just the table: the deleted one is gone and the
			// private one remains.
			assertNull(find(s3.listDistributions(false, null), download.getId()));
			assertNotNull(find(s3.listDistributions(false, null), signed.getId()));
		}
		finally
		{
			// Null when the dialog constructor never ran.
			if (list[0] != null)
			{
				SwingUtilities.invokeAndWait(list[0]::dispose);
			}
			RemoteSession.release(s3, false);
		}
	}

	@Test
	void createsEditsDisablesAndDeletesADistribution() throws Exception
	{
		// The origin id is the one the default cache behaviour targets, with a min TTL of 3600 s.
		Origin origin = new S3Origin("photos", "photos.s3.amazonaws.com", null);
		CacheBehavior behavior = new CacheBehavior("photos", false, null,
				CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL, 3600L);
		// One origin, caller reference ref-1, one CNAME, comment photos, enabled, default root
		// object index.html.
		DistributionConfig config = new DistributionConfig(new Origin[] { origin }, "ref-1",
				new String[] { "cdn.example.com" }, "photos", true, null, "index.html", behavior, null);
		Distribution created = session.createDistribution(config);
		assertNotNull(created.getDomainName());

		Distribution listed = find(session.listDistributions(false, null), created.getId());
		assertNotNull(listed);
		assertTrue(listed.isEnabled());
		assertEquals("photos", listed.getConfig().getComment());

		// Read, edit the comment, write back; the second read shows the update was stored, not
		// merely accepted.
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
		// A streaming config with a bare S3 origin, caller reference ref-2 and enabled.
		StreamingDistributionConfig config = new StreamingDistributionConfig(
				new S3Origin("videos.s3.amazonaws.com"), "ref-2", null, "videos", true, null);
		Distribution created = session.createDistribution(config);
		assertInstanceOf(StreamingDistribution.class, created);

		// The first argument of listDistributions picks the kind: true lists streaming
		// distributions, false the download ones.
		Distribution listed = find(session.listDistributions(true, null), created.getId());
		assertNotNull(listed);
		assertTrue(listed.isStreamingDistribution());

		DistributionConfig read = session.getDistributionConfig(true, created.getId());
		assertEquals("videos.s3.amazonaws.com", read.getOrigins()[0].getDomainName());
		// Disabled through an update here, so the deleteDistribution call below receives one that
		// is already disabled.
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
		// The server assigns the canonical user id together with the identity id.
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

		// invalidate is on S3Session, not RemoteSession; the assertion in start makes this cast
		// hold.
		S3Session s3 = (S3Session) session.client;
		Invalidation invalidation = s3.invalidate(created.getId(), new String[] { "/index.html", "/css/site.css" },
				"ref-4");
		assertNotNull(invalidation.getId());
		assertEquals("InProgress", invalidation.getStatus());
		// The object keys come back without their leading slash: /css/site.css is reported as
		// css/site.css.
		assertEquals(List.of("index.html", "css/site.css"), invalidation.getObjectKeys());
	}
}
