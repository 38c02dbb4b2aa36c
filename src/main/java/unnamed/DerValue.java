package unnamed;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

/**
 * One DER encoded value of a certificate, read with BouncyCastle.
 */
public class DerValue {
	protected final ASN1Primitive primitive;

	protected DerValue(ASN1Primitive primitive) {
		this.primitive = primitive;
	}

	/**
	 * Wraps a value: a sequence as a {@link DerSequence}.
	 */
	public static DerValue of(ASN1Primitive primitive) {
		// Sequences get the subclass so length() and getElement() reach their elements; every
		// other value answers 0 and throws on getElement().
		return primitive instanceof ASN1Sequence ? new DerSequence((ASN1Sequence) primitive) : new DerValue(primitive);
	}

	/**
	 * Reads the value of an extension as X509Certificate.getExtensionValue returns it (wrapped in an octet string).
	 */
	public static DerValue ofExtension(byte[] encoded) throws IOException {
		// getExtensionValue returns an octet string whose contents are the extension's own DER, so
		// the wrapper is removed before parsing.
		return of(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(encoded).getOctets()));
	}

	/**
	 * Is the universal tag number of this value the given one ({@link DerTag}).
	 */
	public boolean hasTag(int tag) throws IOException {
		// The low five bits of the first identifier octet are the tag number, with class and
		// constructed bits masked out, so only tags 0 to 30 can match.
		return (primitive.getEncoded()[0] & 0x1f) == tag;
	}

	/**
	 * The number of elements of a sequence; 0 for other values.
	 */
	public int length() {
		return 0;
	}

	public DerValue getElement(int index) {
		throw new IndexOutOfBoundsException("Not a sequence");
	}

	/**
	 * The value: an object identifier as its dotted string, an octet string as its bytes, a string as text.
	 */
	public Object getValue() {
		if (primitive instanceof ASN1ObjectIdentifier) {
			return ((ASN1ObjectIdentifier) primitive).getId();
		}
		if (primitive instanceof ASN1OctetString) {
			return ((ASN1OctetString) primitive).getOctets();
		}
		if (primitive instanceof ASN1String) {
			return ((ASN1String) primitive).getString();
		}
		// Any other type falls back to the BouncyCastle text form.
		return primitive.toString();
	}
}
