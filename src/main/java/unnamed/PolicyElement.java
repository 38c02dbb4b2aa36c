package unnamed;

/**
 * A signing policy for CloudFront signed URLs, as stored in policy.xml.
 * The type is {@link PolicyListDialog#POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL}; the sub-type
 * tells a canned from a custom policy.
 */
public interface PolicyElement {

	/**
	 * Shown in the name column of PolicyTableModel.
	 */
	String getName();

	void setName(String name);

	/**
	 * The type constant from PolicyListDialog.
	 */
	String getType();

	void setType(String type);

	/**
	 * {@link PolicyListDialog#POLICY_SUBTYPE_CANNED_POLICY} or
	 * {@link PolicyListDialog#POLICY_SUBTYPE_CUSTOM_POLICY}.
	 */
	String getSubType();

	void setSubType(String subType);

	String getDescription();

	void setDescription(String description);

	/** The resource URL (may hold wildcards) a custom policy allows. */
	String getResourcePath();

	void setResourcePath(String resourcePath);

	/** The DER private key file of the CloudFront key pair. */
	String getPrivateKeyFile();

	void setPrivateKeyFile(String privateKeyFile);

	/**
	 * Shown in the key pair ID column. It belongs to the key pair whose private key file is given
	 * above.
	 */
	String getKeyPairId();

	void setKeyPairId(String keyPairId);

	/** The client addresses (CIDR) a custom policy allows, or empty. */
	String getLimitToIpAddressCIDR();

	void setLimitToIpAddressCIDR(String limitToIpAddressCIDR);
}
