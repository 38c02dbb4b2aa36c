/*
 * Builds a test CA and a server certificate it signs with keytool, then starts an explicit-TLS
 * FtpServer limited to TLS 1.3 and 1.2 under a fresh configuration folder. The one test imports
 * the CA through the certificate manager dialog, scripting the file chooser and the confirmation
 * with DialogAnswers. It then logs in three times: with default settings, after the protocols
 * dialog allows only TLSv1.2, and after the cipher dialog allows one suite. Each time it reads the
 * negotiated cipher from the session log. The steps depend on each other in this order, because
 * each login runs under the settings saved by the steps before it. GlobalOptions is a shared
 * singleton, so it is reset on setup and on teardown.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Security > Trusted Servers and CAs, Cipher Settings and TLS/SSL Protocols,
 * against Apache FtpServer with explicit TLS whose certificate is signed by a
 * test CA (all made by keytool): importing the CA in the certificate manager
 * makes the server trusted, and an FTPS login keeps to the protocols and
 * cipher suites chosen in the dialogs.
 */
@Timeout(120)
class FtpsSecurityOptionsTest
{
	/**
	 * An ECDHE suite with RSA authentication, usable with the server's RSA key under TLS 1.2.
	 */
	private static final String CIPHER = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";

	@TempDir
	static Path tmp;

	private static FtpServer server;
	private static Listener explicit;
	private static File caFile;
	private static int siteCount = 0;

	@BeforeAll
	static void startServer() throws Exception
	{
		AppPaths.setConfigDir(Files.createDirectories(tmp.resolve("config")).toString());
		// Resetting before loading keeps options from earlier tests in the same JVM from carrying
		// over.
		GlobalOptions.resetInstance();
		GlobalOptions.loadOptions();

		// a CA, and the server's key with a certificate the CA signed
		String ca = tmp.resolve("ca.jks").toString();
		String keystore = tmp.resolve("server.jks").toString();
		caFile = tmp.resolve("ca.pem").toFile();
		// The bc:c extension marks the certificate as a CA, so certificates it signs can chain to
		// it.
		FtpTestServer.keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", ca);
		FtpTestServer.keytool("-exportcert", "-alias", "ca", "-rfc", "-file", caFile.getPath(), "-keystore", ca);
		FtpTestServer.keytool("-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keystore);
		// The server key's request is signed by the CA with loopback SAN entries; the CA is
		// imported first so keytool can chain the signed reply to the ftp key.
		FtpTestServer.keytool("-certreq", "-alias", "ftp", "-file", tmp.resolve("ftp.csr").toString(), "-keystore", keystore);
		FtpTestServer.keytool("-gencert", "-alias", "ca", "-infile", tmp.resolve("ftp.csr").toString(), "-outfile",
				tmp.resolve("ftp.pem").toString(), "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-rfc", "-keystore", ca);
		FtpTestServer.keytool("-importcert", "-alias", "ca", "-file", caFile.getPath(), "-noprompt", "-keystore", keystore);
		FtpTestServer.keytool("-importcert", "-alias", "ftp", "-file", tmp.resolve("ftp.pem").toString(), "-keystore", keystore);

		SslConfigurationFactory ssl = FtpTestServer.ssl(new File(keystore));
		ssl.setSslProtocol("TLSv1.3", "TLSv1.2");
		explicit = FtpTestServer.listener(ssl.createSslConfiguration(), false);
		server = new FtpTestServer(tmp, "alice", "s3cret", Files.createDirectories(tmp.resolve("home")), explicit).server;
	}

	@AfterAll
	static void stopServer()
	{
		if (server != null)
			server.stop();
		GlobalOptions.resetInstance();
	}

	/**
	 * Logs in over explicit FTPS (failing on a certificate question) and
	 * returns the session log.
	 */
	private static FtpClientTest.RecordingLog login() throws Exception
	{
		Site site = FtpTestServer.site("ftps-options-" + (++siteCount), Site.PROTOCOL_TLS_EXPLICIT,
				explicit.getPort(), "alice", "s3cret");
		FtpClientTest.RecordingLog log = new FtpClientTest.RecordingLog();
		try (DialogAnswers answers = new DialogAnswers())
		{
			// an untrusted certificate is rejected
			answers.on(window -> DialogAnswers.answer(window, JOptionPane.CLOSED_OPTION));
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				RemoteSession session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
				session.setListener(log);
				try
				{
					session.connect();
					assertTrue(session.isConnected());
				}
				finally
				{
					RemoteSession.release(session, false);
				}
			});
			// allAnswered stays false when the handler was never used, meaning no certificate
			// question appeared.
			assertFalse(answers.allAnswered(), "no certificate question");
		}
		return log;
	}

	private static String cipherOf(FtpClientTest.RecordingLog log)
	{
		synchronized (log.lines)
		{
			for (String line : log.lines)
			{
				if (line.startsWith("Encrypting session using cipher "))
					return line.substring("Encrypting session using cipher ".length()).trim();
			}
		}
		// Fails with all logged lines when the handshake logged no cipher.
		throw new AssertionError("no cipher logged: " + log.lines);
	}

	@Test
	void importedCaMakesTheServerTrustedAndDialogsRestrictTheTlsLogin() throws Exception
	{
		// The frame is the owner of the dialogs and is disposed at the end.
		JFrame frame = new JFrame();
		try (DialogAnswers answers = new DialogAnswers())
		{
			// Import Certificate: pick the CA file, then trust it
			answers.on(window -> DialogAnswers.choose(window, caFile));
			// The && answers YES only when the confirmation names the CA's subject.
			answers.on(window -> DialogAnswers.text(window).contains("Test CA") && DialogAnswers.answer(window, JOptionPane.YES_OPTION));
			SwingUtilities.invokeAndWait(() -> {
				GlobalOptions options = GlobalOptions.getInstance();
				// The trust store's password is passed as the characters of the options'
				// productName.
				CertificateManagerDialog dialog = new CertificateManagerDialog(frame, new java.util.Properties(),
						KeystoreLoader.getTrustStoreFile().getAbsolutePath(), options.productName.toCharArray(), "JKS",
						"Trusted", false, null);
				DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("Import Certificate"));
				dialog.dispose();
			});
			// Both handlers must have been used, so the file was picked and trust confirmed.
			assertTrue(answers.allAnswered());
		}
		// trusted through the CA: no question, TLS 1.3 by default
		String first = cipherOf(login());
		// TLS 1.3 suite names begin with TLS_AES_ or TLS_CHACHA20_, so this prefix shows TLS 1.3
		// was negotiated.
		assertTrue(first.startsWith("TLS_AES_"), first);

		// TLS/SSL Protocols: only TLSv1.2
		SwingUtilities.invokeAndWait(() -> {
			SslProtocolsDialog dialog = new SslProtocolsDialog(frame);
			choose(DialogAnswers.field(dialog, "protocolPanel"), "TLSv1.2");
			DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("ok"));
		});
		String cipher = cipherOf(login());
		// Neither TLS 1.3 prefix appears, so TLS 1.2 was used.
		assertFalse(cipher.startsWith("TLS_AES_") || cipher.startsWith("TLS_CHACHA20_"), cipher);

		// Cipher Settings: only one suite
		SwingUtilities.invokeAndWait(() -> {
			CipherSettingsDialog dialog = new CipherSettingsDialog(frame, true);
			choose(DialogAnswers.field(dialog, "ftpsCiphers"), CIPHER);
			DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("ok"));
		});
		// Reloading from disk shows the protocol choice was saved, not only held in memory.
		GlobalOptions.resetInstance();
		GlobalOptions.loadOptions();
		assertEquals(Arrays.asList("TLSv1.2"), GlobalOptions.getInstance().sslTlsProtocols);
		// Only the single allowed suite can be negotiated.
		assertEquals(CIPHER, cipherOf(login()));
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Customizes the list of a protocol or cipher panel to the one item.
	 */
	private static void choose(ProtocolSelectionPanel panel, String item)
	{
		// After Customize and "<<", the item is selected in the supported list and moved over with
		// ">"; the assertion fails if the item is not offered there.
		DialogAnswers.click(panel, Translations.getMessage("Customize"));
		DialogAnswers.click(panel, "<<");
		JList<?> supported = DialogAnswers.field(panel, "supportedList");
		supported.setSelectedValue(item, false);
		assertEquals(item, supported.getSelectedValue());
		DialogAnswers.click(panel, ">");
	}
}
