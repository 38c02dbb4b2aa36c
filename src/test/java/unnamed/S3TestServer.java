package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * moto, the local S3 server of the tests: .ci/run starts it and passes its port in MOTO_PORT (or the
 * system property "s3.test.port"; 5000 without either). Without it a test is skipped, under CI it fails.
 */
final class S3TestServer
{
	/** An S3 site on moto, with moto's "testing" keys, made in the Site Manager. */
	static Site site(String name) throws Exception
	{
		// The property wins over MOTO_PORT; the getenv fallback is read even when the property is
		// set.
		String value = System.getProperty("s3.test.port", System.getenv("MOTO_PORT"));
		// Unset or empty falls back to 5000; any other non-numeric value throws
		// NumberFormatException.
		int port = Integer.parseInt(value == null || value.isEmpty() ? "5000" : value);
		boolean up;
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
			up = true;
		}
		catch (IOException e)
		{
			up = false;
		}
		// Under CI the assertion fails the test first, so the assumption below only skips runs
		// outside CI.
		if (System.getenv("CI") != null)
			assertTrue(up, "no S3 server (moto) on 127.0.0.1:" + port);
		assumeTrue(up, "no S3 server (moto) on 127.0.0.1:" + port);

		return SiteManager.newSite(Site.PROTOCOL_S3, name, port, "testing", "testing", form -> {
		});
	}
}
