package unnamed;

import org.jets3t.service.model.S3Bucket;

/**
 * The S3 regions a bucket can be created in, as the new-bucket dialog offers
 * them.
 */
public final class S3Config {

	/**
	 * One row per region: the name shown, and the location constraint sent
	 * when the bucket is created.
	 */
	public static final String[][] LOCATIONS = {
		{ "US Standard", "us-east-1" },
		{ "US East (Ohio)", "us-east-2" },
		{ "US West (N. California)", S3Bucket.LOCATION_US_WEST_NORTHERN_CALIFORNIA },
		{ "US West (Oregon)", S3Bucket.LOCATION_US_WEST_OREGON },
		{ "Canada (Central)", "ca-central-1" },
		{ "EU (Ireland)", S3Bucket.LOCATION_EU_IRELAND },
		{ "EU (London)", "eu-west-2" },
		{ "EU (Paris)", "eu-west-3" },
		{ "EU (Frankfurt)", S3Bucket.LOCATION_EU_FRANKFURT },
		{ "EU (Stockholm)", "eu-north-1" },
		{ "Asia Pacific (Singapore)", S3Bucket.LOCATION_ASIA_PACIFIC_SINGAPORE },
		{ "Asia Pacific (Sydney)", S3Bucket.LOCATION_ASIA_PACIFIC_SYDNEY },
		{ "Asia Pacific (Tokyo)", S3Bucket.LOCATION_ASIA_PACIFIC_TOKYO },
		{ "Asia Pacific (Seoul)", "ap-northeast-2" },
		{ "Asia Pacific (Mumbai)", "ap-south-1" },
		{ "South America (Sao Paulo)", S3Bucket.LOCATION_SOUTH_AMERICA_SAO_PAULO },
		{ "GovCloud (US)", "us-gov-west-1" }
	};

	/**
	 * Holds only the region table and a static lookup, so it is never instantiated.
	 */
	private S3Config() {
	}

	/**
	 * The location constraint of a region named as in LOCATIONS.
	 *
	 * @return the location, or null if <code>name</code> is not one of the
	 *         names shown
	 */
	public static String regionFromLocation(String name) {
		// A null name matches no row.
		if (name == null) {
			return null;
		}
		// Scans in table order and returns the location of the first row whose shown name is
		// equal, case included.
		for (int i = 0; i < LOCATIONS.length; i++) {
			if (LOCATIONS[i][0].equals(name)) {
				return LOCATIONS[i][1];
			}
		}
		// Unknown names, such as a location itself ("eu-west-2"), give null.
		return null;
	}
}
