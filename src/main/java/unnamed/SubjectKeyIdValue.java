/*
 * Checks that the DER value is an OCTET STRING, keeps its bytes and stores their delimited hex
 * form, which toString returns; before parse it returns null.
 */
package unnamed;

public final class SubjectKeyIdValue implements ExtensionValue {
	private String keyId = null;
	private byte[] keyBytes;

	@Override
	public final void parse(DerValue value) throws Exception {
		if (!value.hasTag(DerTag.OCTET_STRING)) {
			throw new Exception("Wrong ASN.1 type for SubjectKeyIdentifier");
		} else {
			this.keyBytes = (byte[])value.getValue();

			this.keyId = DelimitedParser.toDelimitedHex(this.keyBytes,
					4);
		}
	}

	@Override
	public final String toString() {
		return this.keyId;
	}
}
