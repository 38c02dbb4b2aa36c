/*
 * Each test points the config folder at a fresh temporary directory and resets the GlobalOptions
 * and LicenseInfo singletons before and after, so no state carries between tests. One test sets
 * options of many kinds, saves them, discards the instance, loads the file again and compares each
 * value. The other writes a forged licence file and checks that neither loading it nor registering
 * it online leaves the product registered.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Options saved to a scratch config folder and read back; licences that are
 * not genuine are refused.
 */
public class GlobalOptionsTest
{
	/**
	 * Not static, so each test gets its own directory.
	 */
	@TempDir
	Path configDir;

	@BeforeEach
	public void setUp()
	{
		AppPaths.setConfigDir(configDir.toString());
		GlobalOptions.resetInstance();
		LicenseInfo.getInstance().clear();
	}

	@AfterEach
	public void tearDown()
	{
		// Cleared so later tests do not use the closed-port licence server set in the second test.
		System.clearProperty(GlobalOptions.LICENSE_SERVER_PROPERTY);
		GlobalOptions.resetInstance();
		LicenseInfo.getInstance().clear();
	}

	@Test
	public void optionsAreSavedAndReadBack()
	{
		GlobalOptions options = GlobalOptions.getInstance();
		options.viewCommandLine = true;
		options.queueTabPosition = 2;
		options.viewEncoding = "ISO-8859-1";
		options.hidePromptVersion = "1.99.4";
		options.lastEvalRequestTime = 1234567890123L;
		options.permissionInheritance = 4;
		options.logErrorColor = 0x123456;
		// Only element [2][3] is set; the read-back row {0, 0, 0, 4} shows the other elements stay
		// 0.
		options.fileExistsOptions[2][3] = 4;
		options.soundSettings[1][1] = "notify-send done";
		options.sshEnabled = true;
		options.sshCiphers = Arrays.asList("aes256-ctr", "aes128-ctr");
		options.setHistoryNumber(120);
		ProxyEntry proxy = new ProxyEntry();
		proxy.setName("office");
		proxy.setType(4);
		proxy.setHost("127.0.0.1");
		proxy.setPort(1080);
		proxy.setUser("alice");
		proxy.setPassword("s3cret");
		// One proxy is added here, yet two entries are expected after loading.
		options.proxyEntries.add(proxy);
		options.saveOptions();

		File saved = GlobalOptions.getOptionsFile();
		assertTrue(saved.isFile());
		assertEquals(configDir.toFile(), saved.getParentFile());

		// With the instance discarded, loadOptions must take every value from the saved file
		// rather than memory.
		GlobalOptions.resetInstance();
		GlobalOptions.loadOptions();
		GlobalOptions read = GlobalOptions.getInstance();
		// firstRun is false once a saved options file exists.
		assertFalse(read.firstRun);
		assertTrue(read.viewCommandLine);
		assertEquals(2, read.queueTabPosition);
		assertEquals("ISO-8859-1", read.viewEncoding);
		assertEquals("1.99.4", read.hidePromptVersion);
		assertEquals(1234567890123L, read.lastEvalRequestTime);
		assertEquals(4, read.permissionInheritance);
		assertEquals(0x123456, read.logErrorColor);
		assertArrayEquals(new int[] { 0, 0, 0, 4 }, read.fileExistsOptions[2]);
		assertEquals("notify-send done", read.soundSettings[1][1]);
		assertTrue(read.sshEnabled);
		assertEquals(Arrays.asList("aes256-ctr", "aes128-ctr"), read.sshCiphers);
		assertEquals(120, read.getHistoryNumber());
		assertEquals(2, read.proxyEntries.size());
		ProxyEntry readProxy = read.findProxyEntry("office");
		assertEquals(4, readProxy.getType());
		assertEquals("127.0.0.1", readProxy.getHost());
		assertEquals(1080, readProxy.getPort());
		assertEquals("alice", readProxy.getUser());
		assertEquals("s3cret", readProxy.getPassword());
		// the password is not kept in clear text
		assertFalse(new String(readBytes(saved), StandardCharsets.UTF_8).contains("s3cret"));
	}

	@Test
	public void forgedLicenceLeavesTheProductUnregistered() throws Exception
	{
		String forged = "Name: Jane Doe\n"
				+ "Email: jane@example.com\n"
				+ "Type: 4\n"
				+ "Expires: 50\n"
				+ "Signature: " + LicenseValidator.encode(LicenseValidator.digest("forged")) + "\n";
		// a forged licence file leaves the product unregistered
		Files.write(configDir.resolve(AppPaths.LICENSE_FILE), forged.getBytes(StandardCharsets.UTF_8));
		GlobalOptions.loadOptions();
		assertFalse(LicenseInfo.getInstance().registered);
		// An unregistered product is limited to one concurrent connection.
		assertEquals(1, GlobalOptions.getInstance().getConcurrentConnections());

		// registration fails when the licence server does not answer
		int closedPort;
		// Binding port 0 and closing the socket leaves a port with no listener, so the
		// registration request cannot connect.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		System.setProperty(GlobalOptions.LICENSE_SERVER_PROPERTY, "http://127.0.0.1:" + closedPort + "/");
		assertFalse(GlobalOptions.getInstance().register(forged));
		assertFalse(LicenseInfo.getInstance().registered);
	}

	private static byte[] readBytes(File file)
	{
		try
		{
			return Files.readAllBytes(file.toPath());
		}
		catch (java.io.IOException e)
		{
			// An IOException becomes an AssertionError so the test fails with the cause attached.
			throw new AssertionError(e);
		}
	}
}
