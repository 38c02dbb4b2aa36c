package unnamed;

/**
 * An object to upload to Google Storage. Google Storage knows other storage
 * classes than S3: the S3 names the site settings offer are translated.
 */
public class GoogleStorageRequestHeaders extends S3ObjectInfo {

	public GoogleStorageRequestHeaders(String key) {
		super(key);
	}

	@Override
	public void setStorageClass(String storageClass) {
		// Null, empty and standard all set no storage class.
		if (storageClass == null || storageClass.length() == 0
				|| S3Session.STORAGE_CLASS_STANDARD.equals(storageClass)) {
			super.setStorageClass(null);
		}
		else if (S3Session.STORAGE_CLASS_REDUCED_REDUNDANCY.equals(storageClass)) {
			super.setStorageClass("DURABLE_REDUCED_AVAILABILITY");
		}
		else if (S3Session.STORAGE_INFREQUENT_ACCESS.equals(storageClass)
				|| S3Session.STORAGE_ONE_ZONE_IN_FREQUENT_ACCESS.equals(storageClass)) {
			super.setStorageClass("NEARLINE");
		}
		else if (S3Session.STORAGE_CLASS_GLACIER.equals(storageClass)
				|| S3Session.STORAGE_DEEP_ARCHIVE.equals(storageClass)) {
			super.setStorageClass("COLDLINE");
		}
		else {
			// Names without a mapping are passed on unchanged.
			super.setStorageClass(storageClass);
		}
	}
}
