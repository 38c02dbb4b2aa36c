package unnamed;

/**
 * An object to upload to Amazon S3 (or an S3 compatible store).
 */
public class AwsRequestHeaders extends S3ObjectInfo {

	public AwsRequestHeaders(String key) {
		// Only passes the key on to S3ObjectInfo.
		super(key);
	}
}
