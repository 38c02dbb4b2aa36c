/*
 * Maps dotted object identifier strings to readable names for certificate details. A static block
 * fills one map with extended key usage and certificate extension identifiers, and lookup reads it
 * directly.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Readable names of the object identifiers a server certificate shows.
 */
public final class OidNameLookup {
	/**
	 * Written only in the static initializer during class loading; after that it is only read.
	 */
	private static final Map<String, String> NAMES = new HashMap<String, String>();

	static {
		// extended key usages
		NAMES.put("2.5.29.37.0", "Any Extended Key Usage");
		NAMES.put("1.3.6.1.5.5.7.3.1", "TLS Web Server Authentication");
		NAMES.put("1.3.6.1.5.5.7.3.2", "TLS Web Client Authentication");
		NAMES.put("1.3.6.1.5.5.7.3.3", "Code Signing");
		NAMES.put("1.3.6.1.5.5.7.3.4", "E-mail Protection");
		NAMES.put("1.3.6.1.5.5.7.3.8", "Time Stamping");
		NAMES.put("1.3.6.1.5.5.7.3.9", "OCSP Signing");
		NAMES.put("1.3.6.1.4.1.311.10.3.3", "Microsoft Server Gated Crypto");
		NAMES.put("2.16.840.1.113730.4.1", "Netscape Server Gated Crypto");
		// extensions
		NAMES.put("2.5.29.14", "Subject Key Identifier");
		NAMES.put("2.5.29.15", "Key Usage");
		NAMES.put("2.5.29.17", "Subject Alternative Name");
		NAMES.put("2.5.29.18", "Issuer Alternative Name");
		NAMES.put("2.5.29.19", "Basic Constraints");
		NAMES.put("2.5.29.31", "CRL Distribution Points");
		NAMES.put("2.5.29.32", "Certificate Policies");
		NAMES.put("2.5.29.33", "Policy Mappings");
		NAMES.put("2.5.29.35", "Authority Key Identifier");
		NAMES.put("2.5.29.37", "Extended Key Usage");
		NAMES.put("1.3.6.1.5.5.7.1.1", "Authority Information Access");
	}

	private OidNameLookup() {
	}

	/**
	 * Returns the name of the identifier, or null when it is not known.
	 */
	public static String lookup(String oid) {
		return NAMES.get(oid);
	}
}
