package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sites > Bonjour Service: an FTP service announced on loopback by a second
 * JmDNS instance is discovered by BonjourServiceRegistry, listed by
 * BonjourServiceMenu, and choosing it adds it as a site to Quick and opens it
 * in the pane.
 */
class BonjourTest
{
	@TempDir
	Path configDir;

	private JmDNS announcer;

	@AfterEach
	void stop() throws Exception
	{
		// each close waits for JmDNS's goodbye messages: close both at once
		Thread closing = new Thread(() -> BonjourServiceRegistry.setActive(false));
		closing.start();
		if (announcer != null)
		{
			announcer.close();
		}
		closing.join();
	}

	@Test
	void announcedServiceBecomesSite() throws Exception
	{
		AppPaths.setConfigDir(configDir.toString());
		AppResources.xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		Files.write(configDir.resolve("sites.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<bookmarks version=\"1\"><category name=\"Quick\" id=\"Quick\"/>"
				+ "<category name=\"Site\" id=\"Site\"/></bookmarks>\n").getBytes(StandardCharsets.UTF_8));
		SiteManager.restart();
		AppResources.resetInstance();
		BookmarkStore2 store = BookmarkStore2.getInstance();
		assertTrue(store.load());
		store.ensureRoot();

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// a window built by an earlier test listens on the default interface: listen on loopback instead
		BonjourServiceRegistry.setActive(false);
		BonjourServiceRegistry.setActive(true, loopback);
		announcer = JmDNS.create(loopback);
		announcer.registerService(ServiceInfo.create("_ftp._tcp.local.", "Test FTP", 2121, 0, 0,
				Collections.singletonMap("path", "/pub")));
		ProgramWindow.waitUntil(() -> BonjourServiceRegistry.getServices().length > 0, 20000, "the service discovered");

		// the pane the menu opens the site in
		final FtpFile[] opened = new FtpFile[1];
		FilePanel pane = new FilePanel(null)
		{
			@Override
			public boolean isRemote()
			{
				return true;
			}

			@Override
			public void navigateTo(FtpFile file, boolean reconnect)
			{
				opened[0] = file;
			}
		};
		BonjourServiceMenu menu = new BonjourServiceMenu(pane);
		SwingUtilities.invokeAndWait(() -> {
			menu.menuSelected(null);
			JMenuItem item = menu.getItem(0);
			assertEquals("Test FTP", item.getText());
			item.doClick();
		});

		assertNotNull(opened[0]);
		Site site = (Site) opened[0].getSite();
		assertEquals(1, site.protocolType);
		assertEquals("127.0.0.1", site.getHostname());
		assertEquals(2121, site.getPort());
		assertEquals("/pub", opened[0].getPath());
		SiteEntry entry = (SiteEntry) store.getQuickCategory().getSites().get(0);
		assertEquals("Test FTP", entry.getName());
		assertEquals("127.0.0.1", entry.getHost());
	}
}
