package unnamed;

import java.util.Map;

/**
 * The licence in force: who holds it, its type and expiry. Filled only from a
 * licence text that {@link LicenseValidator} accepts; otherwise the product is
 * unregistered and Pro features stay locked.
 */
public final class LicenseInfo
{
	/**
	 * Created lazily in getInstance under the class lock.
	 */
	private static LicenseInfo instance = null;

	/** Secret part of the licence signature; start-up code extends it. */
	public String seed = "";

	/** Host of the applet code base, if any; a licence naming a host must match it. */
	public String host = null;

	/** A valid licence is installed: Pro features are unlocked. */
	public boolean registered = false;

	public String holderName = "";
	public String email = "";

	/**
	 * 0 single user (evaluation if time limited), 1 multi user, 2 site,
	 * 3 enterprise evaluation, 4 enterprise, 5 and 10 time limited.
	 */
	public int licenseType = -1;

	/** Expiry time in ms (Long.MAX_VALUE: none); for types 1, 2 and 4 the number of users. */
	public long expiryTime = 0L;

	private LicenseInfo()
	{
	}

	public static synchronized LicenseInfo getInstance()
	{
		if (instance == null)
		{
			instance = new LicenseInfo();
		}
		return instance;
	}

	/**
	 * Enterprise licence or enterprise evaluation.
	 */
	public boolean isEnterprise()
	{
		// Types 3 and 4 count only while a licence is registered.
		return registered && (licenseType == 3 || licenseType == 4);
	}

	/**
	 * Installs the licence text if it is valid; otherwise the product becomes
	 * unregistered. Returns whether a licence is now in force.
	 */
	public synchronized boolean load(String licenseText)
	{
		// Cleared first so a rejected text leaves the product unregistered instead of keeping an
		// older licence.
		clear();
		Map<String, String> fields = LicenseValidator.verify(licenseText);
		if (fields == null)
			return false;

		holderName = fields.get(LicenseValidator.FIELD_NAME);
		email = fields.get(LicenseValidator.FIELD_EMAIL);
		// A non-numeric type or expiry throws here, before registered is set, so the product stays
		// unregistered.
		licenseType = Integer.parseInt(fields.get(LicenseValidator.FIELD_TYPE));
		String expires = fields.get(LicenseValidator.FIELD_EXPIRES);
		// NEVER in any case maps to Long.MAX_VALUE, the value for no expiry.
		expiryTime = LicenseValidator.NEVER.equalsIgnoreCase(expires) ? Long.MAX_VALUE : Long.parseLong(expires);
		registered = true;
		return true;
	}

	/**
	 * Drops the licence in force (seed and host stay).
	 */
	public synchronized void clear()
	{
		registered = false;
		holderName = "";
		email = "";
		licenseType = -1;
		expiryTime = 0L;
	}
}
