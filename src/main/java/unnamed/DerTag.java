package unnamed;

/**
 * ASN.1 universal tag numbers of the values the certificate extensions hold.
 */
public final class DerTag {
	public static final int OCTET_STRING = 0x04;
	/**
	 * The tag number without the constructed bit, which is how universal tag numbers are counted.
	 */
	public static final int SEQUENCE = 0x10;

	private DerTag() {
	}
}
