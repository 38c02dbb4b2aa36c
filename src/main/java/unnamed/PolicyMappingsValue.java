/*
 * Renders a DER SEQUENCE of policy mappings as text, writing each mapping's first element as an
 * issuer domain policy line and its second as a subject domain policy line.
 */
package unnamed;

public final class PolicyMappingsValue implements ExtensionValue {
	private String text = null;

	@Override
	public final void parse(DerValue value) throws Exception {
		if (!value.hasTag(DerTag.SEQUENCE)) {
			throw new Exception("Wrong ASN.1 type for PolicyMappings");
		} else {
			for(int i = 0; i < value.length(); ++i) {
				DerValue element = value.getElement(i);
				DerSequence mapping = (DerSequence)element;
				int j = 0;

				// Elements after the second are ignored. j == 0 runs before j == 1, so text is
				// already non-null when the subject line is appended.
				for(DerSequence current = mapping; j < mapping.size; ++j) {
					DerValue item = mapping.getElement(j);
					String s = item.getValue().toString();
					if (j == 0) {
						if (this.text == null) {
							this.text = new StringBuilder("Issuer Domain Policy: ").append(s).toString();
						} else {
							this.text = this.text + "\n" + "Issuer Domain Policy: " + s;
						}
					} else if (j == 1) {
						this.text = this.text + "\n" + "Subject Domain Policy: " + s;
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
