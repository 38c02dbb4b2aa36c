/*
 * Drives Tools > Global Options and the settings dialogs it opens the way a user would. Each test
 * starts with a fresh config folder, freshly loaded options and a new frame. Dialogs are built and
 * clicked on the event thread through ProgramWindow.onEdt, and pop-ups are answered by
 * DialogAnswers handlers. Saved values are then checked by resetting and reloading the options, as
 * on a restart. identQuery and freePort are static so that the main-window test can reuse them,
 * and SocksRelay is a small SOCKS5 relay used to watch a proxied FTP connection.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Tools > Global Options and the settings dialogs it joins, driven as a user
 * would: an option saved and in force after a restart, a proxy added and used
 * by an FTP connection (a SOCKS5 relay run here, Apache FtpServer behind it),
 * a test mail to a local SMTP server (GreenMail), and the ident server
 * answering on a high port.
 */
@Timeout(120)
class OptionsDialogsTest
{
	/**
	 * An instance field, so each test gets its own config folder.
	 */
	@TempDir
	Path tmp;

	private JFrame frame;

	@BeforeEach
	void setUp() throws Exception
	{
		AppPaths.setConfigDir(Files.createDirectories(tmp.resolve("config")).toString());
		GlobalOptions.resetInstance();
		GlobalOptions.loadOptions();
		LicenseInfo.getInstance().clear();
		frame = new JFrame();
	}

	/**
	 * The ident server is disabled and restarted after each test, so no test leaves it listening.
	 */
	@AfterEach
	void tearDown() throws Exception
	{
		GlobalOptions.getInstance().identServerEnabled = false;
		IdentServerDialog.restartServer();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		GlobalOptions.resetInstance();
	}

	@Test
	void optionChangedInGlobalOptionsIsSavedAndInForceAfterRestart() throws Exception
	{
		// onEdt runs the task on the event thread and returns its result; null is returned when
		// none is needed.
		ProgramWindow.onEdt(() -> {
			GlobalOptionsDialog dialog = new GlobalOptionsDialog(frame);
			JTextField datePattern = DialogAnswers.field(dialog, "datePatternField");
			datePattern.setText("dd.MM.yyyy");
			JCheckBox showHidden = DialogAnswers.field(dialog, "localHiddenBox");
			showHidden.setSelected(true);
			// the editor that Edit asks for when none is set
			((JTextField) DialogAnswers.field(dialog, "editorCommandField")).setText("/usr/bin/gedit");
			((JTextField) DialogAnswers.field(dialog, "editorArgumentsField")).setText("--new-window %file");
			DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("ok"));
			// confirmed shows that OK was accepted and the options were saved.
			assertTrue(dialog.confirmed);
			return null;
		});

		// a restart reads the saved file
		GlobalOptions.resetInstance();
		GlobalOptions.loadOptions();
		GlobalOptions options = GlobalOptions.getInstance();
		assertEquals("dd.MM.yyyy", options.datePattern);
		assertTrue(options.showLocalHiddenFiles);
		assertEquals("/usr/bin/gedit", options.getEditorCommand());
		assertEquals("--new-window %file", options.getEditorArguments());
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-24 18:30:00");
		// The saved pattern only replaces the date part; the time is still appended in HH:mm:ss
		// form.
		assertEquals("24.12.2026 18:30:00", options.getDateFormat().format(date), "the file lists show dates so");
		// A newly opened dialog shows the saved pattern in its field.
		String shown = ProgramWindow.onEdt(() -> ((JTextField) DialogAnswers.field(new GlobalOptionsDialog(frame), "datePatternField")).getText());
		assertEquals("dd.MM.yyyy", shown);
	}

	@Test
	void proxyAddedInGlobalOptionsCarriesTheFtpConnection() throws Exception
	{
		Path home = Files.createDirectories(tmp.resolve("home"));
		Files.write(home.resolve("note.txt"), "via proxy\n".getBytes(StandardCharsets.US_ASCII));
		FtpTestServer ftp = new FtpTestServer(tmp, "alice", "s3cret", home);
		SocksRelay relay = new SocksRelay();
		// try-with-resources closes the handlers before the connection check below.
		try (DialogAnswers answers = new DialogAnswers())
		{
			// Add... opens the proxy dialog: a SOCKS 5 proxy on the relay's port
			answers.on(window -> {
				if (!(window instanceof AddProxyDialog))
					return false;
				AddProxyDialog add = (AddProxyDialog) window;
				((JTextField) DialogAnswers.field(add, "nameField")).setText("relay");
				((JComboBox<?>) DialogAnswers.field(add, "typeCombo")).setSelectedItem("SOCK 5");
				((JTextField) DialogAnswers.field(add, "hostField")).setText("127.0.0.1");
				((JTextField) DialogAnswers.field(add, "portField")).setText(String.valueOf(relay.port()));
				DialogAnswers.click(add.getContentPane(), Translations.getMessage("ok"));
				return true;
			});
			ProgramWindow.onEdt(() -> {
				GlobalOptionsDialog dialog = new GlobalOptionsDialog(frame);
				DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("Add"));
				JList<?> list = DialogAnswers.field(dialog, "proxyList");
				// The proxy just added is the last entry in the list; it is selected so Set as
				// Default applies to it.
				list.setSelectedIndex(list.getModel().getSize() - 1);
				DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("Set as Default"));
				DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("ok"));
				return null;
			});
			assertTrue(answers.allAnswered());
		}
		ProxyEntry saved = GlobalOptions.getInstance().findProxyEntry(GlobalOptions.getInstance().getDefaultProxyName());
		assertEquals("relay", saved.getName());
		// The SOCKS 5 choice is saved as type 4.
		assertEquals(4, saved.getType());

		Site site = FtpTestServer.site("behind-proxy", Site.PROTOCOL_STANDARD,
				ftp.listener.getPort(), "alice", "s3cret");
		RemoteSession session = RemoteSession.open(FtpFile.ofSite(site, "/"), null);
		try
		{
			session.connect();
			FileEntry[] entries = FtpFile.ofSite(site, "/").listFiles(true, true, session);
			assertNotNull(entries);
			assertEquals("note.txt", entries[0].getName());
		}
		finally
		{
			RemoteSession.release(session, false);
			relay.close();
			ftp.server.stop();
		}
		// the control and the data connection both went through the relay
		assertTrue(relay.targets.size() >= 2, relay.targets.toString());
		assertEquals("127.0.0.1:" + site.getPort(), relay.targets.get(0));
	}

	@Test
	void testMailReachesTheSmtpServer() throws Exception
	{
		int port = freePort();
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try (DialogAnswers answers = new DialogAnswers())
		{
			// "Success" is told when the mail is sent
			answers.on(window -> DialogAnswers.text(window).contains(Translations.getMessage("Success"))
					&& DialogAnswers.answer(window, JOptionPane.OK_OPTION));
			EmailSettingsDialog dialog = ProgramWindow.onEdt(() -> {
				// The settings dialog is given a new JDialog owned by the frame, and the options'
				// mail settings to edit.
				EmailSettingsDialog settings = new EmailSettingsDialog(new JDialog(frame), GlobalOptions.getInstance().mailSettings);
				((JTextField) DialogAnswers.field(settings, "hostField")).setText("127.0.0.1");
				((JSpinner) DialogAnswers.field(settings, "portSpinner")).setValue(Integer.valueOf(port));
				((JTextField) DialogAnswers.field(settings, "fromField")).setText("dalrinex@localhost");
				((JTextField) DialogAnswers.field(settings, "toField")).setText("admin@localhost");
				((JTextField) DialogAnswers.field(settings, "subjectField")).setText("Queue finished");
				DialogAnswers.click(settings.getContentPane(), Translations.getMessage("Test"));
				return settings;
			});
			// Waits up to 20 seconds for one message.
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			// The test mail's subject is the configured one with a [Test] prefix.
			assertEquals("[Test] Queue finished", mail.getSubject());
			assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
			ProgramWindow.onEdt(() -> {
				DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("ok"));
				return null;
			});
		}
		finally
		{
			smtp.stop();
		}
		// Reloading shows that OK saved the host, port and recipient.
		GlobalOptions.resetInstance();
		GlobalOptions.loadOptions();
		assertEquals("127.0.0.1", GlobalOptions.getInstance().mailSettings.host);
		assertEquals(port, GlobalOptions.getInstance().mailSettings.port);
		assertEquals("admin@localhost", GlobalOptions.getInstance().mailSettings.to);
	}

	@Test
	void identServerAnswersOnAHighPort() throws Exception
	{
		int port = freePort();
		ProgramWindow.onEdt(() -> {
			IdentServerDialog dialog = new IdentServerDialog(frame);
			JCheckBox enable = DialogAnswers.field(dialog, "enableCheckBox");
			// doClick toggles the check box and fires its listeners, as a user's click would.
			enable.doClick();
			((JTextField) DialogAnswers.field(dialog, "userIdField")).setText("alice");
			((JSpinner) DialogAnswers.field(dialog, "portSpinner")).setValue(Integer.valueOf(port));
			DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("ok"));
			return null;
		});
		assertTrue(GlobalOptions.getInstance().identServerEnabled);
		// The reply spaces the port pair as "a , b" even when the query has no space before the
		// comma.
		assertEquals("6193 , 23 : USERID : UNIX : alice", identQuery(port, "6193, 23"));
		// Port 0 is not a valid port, so an INVALID-PORT error is returned for it.
		assertEquals("0 , 23 : ERROR : INVALID-PORT", identQuery(port, "0,23"));
	}

	/** Sends one RFC 1413 query and reads the reply line. */
	static String identQuery(int port, String query) throws IOException
	{
		// Sends the query with CRLF and reads one line; the 10-second timeout keeps readLine from
		// waiting forever.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			socket.setSoTimeout(10000);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
			out.write(query + "\r\n");
			out.flush();
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
		}
	}

	static int freePort() throws IOException
	{
		// Binds port 0 on loopback to let the system choose, and closes the socket before
		// returning so the caller can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * A SOCKS5 relay (no authentication, CONNECT only) on a loopback port; it
	 * keeps the "host:port" of each connection it opened.
	 */
	static final class SocksRelay implements AutoCloseable
	{
		/**
		 * Synchronized because each relayed connection adds from its own thread.
		 */
		final List<String> targets = Collections.synchronizedList(new ArrayList<String>());
		private final ServerSocket server;

		SocksRelay() throws IOException
		{
			server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
			// The accept loop ends when close makes accept throw; the thread is a daemon so it
			// cannot hold the JVM open.
			Thread accept = new Thread(() -> {
				while (!server.isClosed())
				{
					try
					{
						Socket client = server.accept();
						// One thread per client, so control and data connections are relayed at
						// the same time.
						new Thread(() -> relay(client)).start();
					}
					catch (IOException e)
					{
						return;
					}
				}
			});
			accept.setDaemon(true);
			accept.start();
		}

		int port()
		{
			return server.getLocalPort();
		}

		private void relay(Socket client)
		{
			try (Socket c = client)
			{
				DataInputStream in = new DataInputStream(c.getInputStream());
				OutputStream out = c.getOutputStream();
				// greeting: version 5, methods; answer "no authentication"
				in.readUnsignedByte();
				in.readFully(new byte[in.readUnsignedByte()]);
				// Version 5 and method 0 for no authentication.
				out.write(new byte[] { 5, 0 });
				// request: 5, CONNECT, 0, address type, address, port
				in.readUnsignedByte();
				in.readUnsignedByte();
				in.readUnsignedByte();
				int type = in.readUnsignedByte();
				String host;
				// Type 1 is an IPv4 address of four bytes; any other type is read as a
				// length-prefixed host name.
				if (type == 1)
				{
					byte[] address = new byte[4];
					in.readFully(address);
					host = InetAddress.getByAddress(address).getHostAddress();
				}
				else
				{
					byte[] name = new byte[in.readUnsignedByte()];
					in.readFully(name);
					host = new String(name, StandardCharsets.US_ASCII);
				}
				// The port follows as two bytes, high byte first.
				int port = in.readUnsignedShort();
				try (Socket target = new Socket(host, port))
				{
					targets.add(host + ":" + port);
					out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
					out.flush();
					// A second thread copies server-to-client while this one copies
					// client-to-server; join waits up to ten seconds for it.
					Thread back = new Thread(() -> pump(target, c));
					back.start();
					pump(c, target);
					back.join(10000);
				}
			}
			catch (Exception e)
			{
				// the connection ends
			}
		}

		/**
		 * Copies until end of stream, then shuts down the other socket's output so the far side
		 * also sees the end.
		 */
		private static void pump(Socket from, Socket to)
		{
			try
			{
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) >= 0)
				{
					out.write(buffer, 0, read);
					out.flush();
				}
				to.shutdownOutput();
			}
			catch (IOException e)
			{
				// closed
			}
		}

		@Override
		public void close() throws IOException
		{
			// Only stops new connections; relays already running go on until their sockets close.
			server.close();
		}
	}
}
