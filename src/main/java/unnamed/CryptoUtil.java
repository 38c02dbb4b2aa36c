package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jets3t.service.security.EncryptionUtil;

/**
 * Encrypts and decrypts the passwords kept in the settings and the site
 * manager with a pass phrase (password based encryption; the result is
 * Base64 text).
 */
public final class CryptoUtil {

	/** Any failure to encrypt or decrypt. */
	public static class CipherException extends Exception {
		public CipherException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private final EncryptionUtil cipher;

	private CryptoUtil(EncryptionUtil cipher) {
		this.cipher = cipher;
	}

	/**
	 * A cipher for the pass phrase; a null pass phrase stands for the empty one.
	 */
	public static CryptoUtil getCipher(String passphrase) throws CipherException {
		try {
			// Any failure of the jets3t cipher, including bad settings, becomes a CipherException.
			return new CryptoUtil(new EncryptionUtil(passphrase == null ? "" : passphrase));
		} catch (Exception e) {
			throw new CipherException("Cannot create the cipher: " + e.getMessage(), e);
		}
	}

	public String encrypt(String text) throws CipherException {
		try {
			// The text is encoded as UTF-8 before encryption and the result as Base64; decrypt
			// reverses both steps. A null text ends as a CipherException.
			return Base64.getEncoder().encodeToString(cipher.encrypt(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new CipherException("Cannot encrypt: " + e.getMessage(), e);
		}
	}

	public String decrypt(String text) throws CipherException {
		try {
			// Surrounding whitespace is trimmed before Base64 decoding. Malformed Base64 or a null
			// text ends as a CipherException.
			return new String(cipher.decrypt(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new CipherException("Cannot decrypt: " + e.getMessage(), e);
		}
	}
}
