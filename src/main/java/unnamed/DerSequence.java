/*
 * Wraps an ASN.1 sequence, caching its element count and wrapping each element on request through
 * DerValue.of.
 */
package unnamed;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A DER sequence and its elements.
 */
public class DerSequence extends DerValue {
	public final int size;

	public DerSequence(ASN1Sequence sequence) {
		super(sequence);
		this.size = sequence.size();
	}

	@Override
	public int length() {
		return size;
	}

	@Override
	public DerValue getElement(int index) {
		return of(((ASN1Sequence) primitive).getObjectAt(index).toASN1Primitive());
	}
}
