package unnamed;

import java.util.HexFormat;

/**
 * Hexadecimal text of byte arrays (checksums kept in the queue file).
 */
public final class HexCodec {

	private static final HexFormat HEX = HexFormat.of();

	private HexCodec() {
	}

	/**
	 * @return the bytes as lowercase hexadecimal text
	 */
	public static String encode(byte[] bytes) {
		return HEX.formatHex(bytes);
	}

	/**
	 * @return the bytes of hexadecimal text
	 * @throws IllegalArgumentException if the text is not hexadecimal
	 */
	public static byte[] decode(String text) {
		// Surrounding white space is ignored. Odd-length text and non-hex characters throw
		// IllegalArgumentException.
		return HEX.parseHex(text.trim());
	}
}
