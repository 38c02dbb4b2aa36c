package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server certificate shown with its extensions in readable form.
 */
public class CertificateViewerTest
{
	@TempDir
	Path dir;

	@Test
	public void extensionsAreShownReadable() throws Exception
	{
		Path store = dir.resolve("server.jks");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1, O=Test", "-ext", "EKU=serverAuth,clientAuth",
				"-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit", "-storetype", "JKS")
				.redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(store.toFile()))
		{
			ks.load(in, "changeit".toCharArray());
		}
		X509Certificate cert = (X509Certificate) ks.getCertificate("server");

		assertEquals("TLS Web Server Authentication\nTLS Web Client Authentication",
				CertificateViewer.extensionText("2.5.29.37", cert.getExtensionValue("2.5.29.37")));
		// the key id: 20 bytes in groups of four
		String keyId = CertificateViewer.extensionText("2.5.29.14", cert.getExtensionValue("2.5.29.14"));
		assertTrue(keyId.matches("([0-9A-F]{8} ){4}[0-9A-F]{8}"), keyId);
		assertTrue(CertificateViewer.describe(cert).contains("Issued To: CN=127.0.0.1,O=Test"));

		CertificateViewer viewer = new CertificateViewer(null, cert, 1);
		JTabbedPane tabs = (JTabbedPane) viewer.getContentPane().getComponent(0);
		JTable details = (JTable) ((JScrollPane) tabs.getSelectedComponent()).getViewport().getView();
		boolean shown = false;
		for (int i = 0; i < details.getRowCount(); i++)
		{
			shown |= "Extended Key Usage".equals(details.getValueAt(i, 0));
		}
		assertTrue(shown);
		viewer.dispose();
	}
}
