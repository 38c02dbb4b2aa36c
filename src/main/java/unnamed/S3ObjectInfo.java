package unnamed;

import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.S3Object;

/**
 * An object to upload to S3 or Google Storage: its key, the headers and
 * metadata sent with it, and its access control list.
 */
public abstract class S3ObjectInfo extends S3Object {

	/**
	 * Only subclasses construct it; the key is passed to S3Object unchanged.
	 */
	protected S3ObjectInfo(String key) {
		super(key);
	}

	/**
	 * Sets the access control list sent with the object (a canned one or
	 * explicit grants); null leaves it unset.
	 */
	public void setAccessControl(AccessControlList acl) {
		// A null ACL keeps whatever ACL the object already has.
		if (acl != null) {
			setAcl(acl);
		}
	}

	/**
	 * Adds a header: the standard HTTP ones (Content-Type, Content-Encoding
	 * ...) and the provider's own ones ("x-amz-..." or "x-goog-...") are sent
	 * as they are, any other name as user metadata.
	 */
	public void addHeader(String name, String value) {
		// Content-Length, in any case, sets the object's length and is never added as metadata.
		if ("Content-Length".equalsIgnoreCase(name)) {
			try {
				// A value that is not a whole number is dropped.
				setContentLength(Long.parseLong(value));
			}
			catch (NumberFormatException e) {
				// not a length: leave it to the body
			}
			return;
		}
		// Every other name, the standard HTTP headers included, goes through addMetadata
		// unchanged.
		addMetadata(name, value);
	}
}
