package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.X509Certificate;

import java.awt.Component;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server certificate shown with its extensions in readable form; an
 * untrusted FTPS server's certificate is shown in the prompt, viewed and
 * accepted once.
 */
public class CertificateViewerTest
{
	@TempDir
	Path dir;

	@Test
	public void extensionsAreShownReadable() throws Exception
	{
		Path store = dir.resolve("server.jks");
		FtpTestServer.keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname",
				"CN=127.0.0.1, O=Test", "-ext", "EKU=serverAuth,clientAuth", "-keystore", store.toString());
		X509Certificate cert = FtpTestServer.certificate(store.toFile(), "server");

		assertEquals("TLS Web Server Authentication\nTLS Web Client Authentication",
				CertificateViewer.extensionText("2.5.29.37", cert.getExtensionValue("2.5.29.37")));
		// the key id: 20 bytes in groups of four
		String keyId = CertificateViewer.extensionText("2.5.29.14", cert.getExtensionValue("2.5.29.14"));
		// Five groups of eight hex digits: 40 digits, i.e. 20 bytes.
		assertTrue(keyId.matches("([0-9A-F]{8} ){4}[0-9A-F]{8}"), keyId);
		// The subject is shown without the space after the comma that the -dname argument had.
		assertTrue(CertificateViewer.describe(cert).contains("Issued To: CN=127.0.0.1,O=Test"));

		CertificateViewer viewer = new CertificateViewer(null, cert, 1);
		JTabbedPane tabs = (JTabbedPane) viewer.getContentPane().getComponent(0);
		// The selected tab here holds the details table the extension names appear in.
		JTable details = (JTable) ((JScrollPane) tabs.getSelectedComponent()).getViewport().getView();
		boolean shown = false;
		for (int i = 0; i < details.getRowCount(); i++)
		{
			shown |= "Extended Key Usage".equals(details.getValueAt(i, 0));
		}
		assertTrue(shown);
		viewer.dispose();
	}
	/**
	 * Polls up to 200 times 50 ms, about 10 s. Both the window type and the content class must
	 * match, so an unrelated dialog is never picked up.
	 */
	private static <T extends Window> T showing(Class<T> type, Class<? extends Component> content)
			throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
			{
				if (type.isInstance(w) && w.isShowing() && ProgramWindow.find(w, content, null) != null)
				{
					return type.cast(w);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	@Test
	public void untrustedFtpsCertificateIsViewedAndAccepted() throws Exception
	{
		AppPaths.setConfigDir(dir.resolve("config").toString());
		Path store = dir.resolve("ftps.jks");
		FtpTestServer.keytool("-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-dname",
				"CN=untrusted.test", "-ext", "EKU=serverAuth", "-keystore", store.toString());

		Listener tls = FtpTestServer.listener(FtpTestServer.ssl(store.toFile()).createSslConfiguration(), false);
		FtpServer server = new FtpTestServer(dir, "bob", "pw", Files.createDirectories(dir.resolve("home")), tls).server;

		// the user views the certificate's details, then accepts it once
		boolean[] extensionShown = { false };
		// A separate thread plays the user, because connect() below blocks while the trust prompt
		// is modal.
		Thread person = new Thread(() -> {
			try
			{
				JDialog prompt = showing(JDialog.class, CertificatePanel.class);
				CertificatePanel panel = ProgramWindow.find(prompt.getContentPane(), CertificatePanel.class, null);
				// invokeLater, not invokeAndWait: the click opens a modal viewer and would block
				// this thread until it closed.
				SwingUtilities.invokeLater(() -> ProgramWindow.find(panel, AbstractButton.class,
						Translations.getMessage("View Certificate")).doClick());
				CertificateViewer viewer = showing(CertificateViewer.class, JTabbedPane.class);
				// The table is read on the event thread; the viewer is disposed there so the
				// prompt can go on.
				SwingUtilities.invokeAndWait(() -> {
					JTabbedPane tabs = (JTabbedPane) viewer.getContentPane().getComponent(0);
					tabs.setSelectedIndex(1);
					JTable details = (JTable) ((JScrollPane) tabs.getSelectedComponent()).getViewport().getView();
					for (int i = 0; i < details.getRowCount(); i++)
					{
						extensionShown[0] |= "Extended Key Usage".equals(details.getValueAt(i, 0));
					}
					viewer.dispose();
				});
				// Accept Once closes the prompt, and that lets connect() return.
				SwingUtilities.invokeLater(() -> ProgramWindow.find(prompt.getContentPane(), AbstractButton.class,
						Translations.getMessage("Accept Once")).doClick());
			}
			catch (Exception e)
			{
				// This only ends the helper thread; the test then fails on the connect or on
				// extensionShown staying false.
				throw new RuntimeException(e);
			}
		});
		person.start();
		try
		{
			Site site = FtpTestServer.site("certificate-test", Site.PROTOCOL_TLS_EXPLICIT, tls.getPort(), "bob", "pw");
			RemoteSession session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
			session.connect();
			assertTrue(session.isConnected());
			RemoteSession.release(session, false);
			// Bounded wait, so a stuck helper cannot hang the build.
			person.join(10000);
			assertTrue(extensionShown[0], "the viewer shows the extensions");
		}
		finally
		{
			// The server is stopped even when the connect or an assertion fails.
			server.stop();
		}
	}
}
