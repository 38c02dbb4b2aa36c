package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.jets3t.service.model.LifecycleConfig;
import org.jets3t.service.model.S3BucketLoggingStatus;
import org.jets3t.service.model.S3WebsiteConfig;
import org.jets3t.service.model.StorageBucketLoggingStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The bucket settings of an S3 site, as the bucket dialogs save and read
 * them through the session pool: lifecycle rules (RuleTableModel of
 * LifecycleRulesDialog), the bucket policy (BucketPolicyDialog and
 * PolicySaveTask), static website hosting and access logging; against moto
 * as S3SessionTest (skipped without it, except under CI).
 */
class BucketSettingsTest
{
	@TempDir
	static Path tmp;

	private static Site site;
	private static RemoteSession session;
	private static String bucket;
	private static FtpFile bucketDir;

	@BeforeAll
	static void openSession() throws Exception
	{
		// Static because @BeforeAll is static; the static @TempDir is shared by every test in the
		// class.
		AppPaths.setConfigDir(tmp.resolve("config").toString());
		site = S3TestServer.site("s3-settings-test");
		session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		session.connect();

		// Masking keeps the low 32 bits, so the suffix is at most 8 lowercase hex digits and never
		// has a minus sign; each run gets its own bucket on a shared moto.
		bucket = "settings-" + Long.toHexString(new Random().nextLong() & 0xffffffffL);
		bucketDir = FtpFile.ofSite(site, "/" + bucket);
		bucketDir.setType((short) 2);
		assertTrue(session.applyOptions(bucketDir, new CreateOptions()));
	}

	@AfterAll
	static void closeSession()
	{
		if (session != null)
		{
			RemoteSession.release(session, false);
		}
	}

	@Test
	void addsEditsAndDeletesLifecycleRules() throws Exception
	{
		// added as the Add button and the rule dialog's OK do
		RuleTableModel model = new RuleTableModel();
		LifecycleConfig.Rule archive = model.rules.newRule("archive-logs", "logs/", Boolean.TRUE);
		archive.newTransition().setDays(30);
		LifecycleConfig.Rule expire = model.rules.newRule("expire-tmp", "tmp/", Boolean.TRUE);
		expire.newExpiration().setDays(7);
		session.saveLifecycle(bucketDir, model.rules);

		model.rules = session.getLifecycle(bucketDir);
		assertEquals(2, model.getRowCount());
		LifecycleConfig.Rule read = model.rules.getRules().get(0);
		assertEquals("archive-logs", read.getId());
		assertEquals("logs/", read.getPrefix());
		assertEquals(30, read.getTransition().getDays());
		// Only days were set on the transition, so Glacier is the storage class it gets by
		// default.
		assertEquals(LifecycleConfig.STORAGE_CLASS_GLACIER, read.getTransition().getStorageClass());

		// the rule dialog's Edit and OK keep an enabled rule enabled, and an expiration by date a date
		LifecycleConfig.Rule dated = new LifecycleConfig().newRule("expire-old", "old/", Boolean.TRUE);
		// The L keeps the product a long: 30 * 86400000 is 2,592,000,000, which would overflow an
		// int. The division drops the time of day, e.g. 1,000,000,000 ms becomes 950,400,000
		// (start of that UTC day) plus 30 days.
		Date date = new Date(System.currentTimeMillis() / 86400000L * 86400000L + 30 * 86400000L);
		dated.newExpiration().setDate(date);
		// The answer is registered before the dialog opens, because setVisible on a modal dialog
		// blocks until something clicks OK.
		try (DialogAnswers answers = new DialogAnswers())
		{
			answers.on(w -> {
				DialogAnswers.click(w, Translations.getMessage("ok"));
				return true;
			});
			// invokeAndWait returns only after the modal dialog has been closed by the answer
			// above.
			SwingUtilities.invokeAndWait(() -> new LifecycleRuleDialog((Dialog) null, dated).setVisible(true));
		}
		assertTrue(dated.getEnabled());
		assertEquals(date, dated.getExpiration().getDate());
		assertNull(dated.getExpiration().getDays());

		// edited, then the other rule deleted
		read.setPrefix("old-logs/");
		read.setEnabled(Boolean.FALSE);
		// Row 1 is "expire-tmp", leaving only the edited rule.
		model.removeRow(1);
		session.saveLifecycle(bucketDir, model.rules);
		LifecycleConfig back = session.getLifecycle(bucketDir);
		assertEquals(1, back.getRules().size());
		assertEquals("old-logs/", back.getRules().get(0).getPrefix());
		assertFalse(back.getRules().get(0).getEnabled());

		// no rules left: the configuration is deleted
		model.rules = back;
		model.removeRow(0);
		session.saveLifecycle(bucketDir, model.rules);
		LifecycleConfig none = session.getLifecycle(bucketDir);
		// A deleted configuration may read back as null or as an empty rule list; both count.
		assertTrue(none == null || none.getRules().isEmpty());
	}

	@Test
	void setsValidatesSavesAndDeletesTheBucketPolicy() throws Exception
	{
		assertNull(session.getBucketPolicy(bucket), "no policy yet");

		// the Format and Validate actions reject what Jackson cannot parse
		assertThrows(IOException.class, () -> DialogUtils.format("{\"Version\": \"2012-10-17\", "));

		String policy = "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Sid\":\"PublicRead\",\"Effect\":\"Allow\","
				+ "\"Principal\":\"*\",\"Action\":\"s3:GetObject\",\"Resource\":\"arn:aws:s3:::" + bucket + "/*\"}]}";
		BucketPolicyDialog dialog = new BucketPolicyDialog(null, bucket, policy, bucketDir, null);
		// The dialog reformats the single-line input with two-space indentation.
		assertTrue(dialog.policyPane.getText().contains("\n  \"Statement\""), "shown formatted");
		// Run directly on this thread, so the save has finished before the policy is read back.
		new PolicySaveTask(dialog).run();

		ObjectMapper json = new ObjectMapper();
		// Compared as parsed JSON because the saved text is the reformatted one, not the input
		// string.
		assertEquals(json.readTree(policy), json.readTree(session.getBucketPolicy(bucket)));

		session.deleteBucketPolicy(bucket);
		assertNull(session.getBucketPolicy(bucket));
	}

	@Test
	void savesAndReadsWebsiteAndLoggingSettings() throws Exception
	{
		// For an S3 site the pooled session's client is an S3Session.
		S3Session s3 = (S3Session) session.client;
		s3.setWebsiteConfig(bucket, new S3WebsiteConfig("index.html", "error.html"));
		S3WebsiteConfig website = s3.getWebsiteConfig(bucket);
		assertTrue(website.isWebsiteConfigActive());
		assertEquals("index.html", website.getIndexDocumentSuffix());
		assertEquals("error.html", website.getErrorDocumentKey());

		String logs = bucket + "-logs";
		FtpFile logsDir = FtpFile.ofSite(site, "/" + logs);
		logsDir.setType((short) 2);
		// The target bucket is created first, since logging points at it.
		assertTrue(session.applyOptions(logsDir, new CreateOptions()));
		session.setBucketLogging(bucket, new S3BucketLoggingStatus(logs, "access/"), true);

		StorageBucketLoggingStatus status = s3.getLoggingStatus(bucket);
		LoggingSettingsPanel panel = new LoggingSettingsPanel(site, "Logging", new String[] { bucket, logs }, bucket);
		panel.setLoggingConfig(status);
		assertTrue(panel.isLoggingEnabled());
		assertEquals(logs, panel.getSelectedBucket());
		assertNotNull(status.getLogfilePrefix());
		assertEquals("access/", panel.prefixField.getText());
	}
}
