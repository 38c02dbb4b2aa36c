package unnamed;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The pool's own rules that need no protocol client: a site whose protocol
 * has no client is refused. (Handing out one session per site and reusing a
 * released one need a client that connects; they are tested with the first
 * protocol client.)
 */
class RemoteSessionTest
{
	/**
	 * Only the protocol type and a name are set. The name differs per type.
	 */
	private static Site siteOf(int protocolType)
	{
		Site site = new Site();
		site.protocolType = protocolType;
		site.setName("test-" + protocolType);
		return site;
	}

	@Test
	void protocolWithoutClientIsRefused()
	{
		// Protocol types for which no client exists.
		int[] unsupported = { Site.PROTOCOL_MS_AZURE_HTTPS, Site.PROTOCOL_ATMOS_HTTPS };
		for (int type : unsupported)
		{
			Site site = siteOf(type);

			// the factory says why
			ServiceException e = assertThrows(ServiceException.class, () -> RemoteSession.createClient(site));
			assertTrue(e.getMessage().contains("not supported"), e.getMessage());

			// the pool hands out nothing, and keeps nothing for the site
			FtpFile root = FtpFile.ofSite(site, "/");
			assertNull(RemoteSession.open(root, null));
			// A second open is also null, so the refused site left nothing in the pool.
			assertNull(RemoteSession.open(root, null));
		}
	}

	@Test
	void releasingNothingIsHarmless()
	{
		// Releasing null returns without throwing, with either flag.
		RemoteSession.release(null, true);
		RemoteSession.release(null, false);
	}
}
