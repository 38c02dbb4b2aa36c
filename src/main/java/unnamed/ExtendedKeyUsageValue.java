/*
 * Turns a DER SEQUENCE of object identifiers into newline-separated names for toString.
 */
package unnamed;

public final class ExtendedKeyUsageValue implements ExtensionValue {
	private String text = null;

	@Override
	public final void parse(DerValue value) throws Exception {
		if (!value.hasTag(DerTag.SEQUENCE)) {
			throw new Exception("Wrong ASN.1 type for ExtendedKeyUsage");
		} else {
			for(int i = 0; i < value.length(); ++i) {
				Object raw;
				String oid;
				String name;
				// Elements that are not Strings, and OIDs with no known name, are skipped; if none
				// match, text stays null and toString returns null.
				if ((raw = value.getElement(i).getValue()) instanceof String && (name = OidNameLookup.lookup(oid = (String)raw)) != null) {
					if (this.text == null) {
						this.text = name;
					} else {
						this.text = this.text + "\n" + name;
					}
				}
			}
		}
	}

	@Override
	public final String toString() {
		return this.text;
	}
}
