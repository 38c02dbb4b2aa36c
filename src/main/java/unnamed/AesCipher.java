package unnamed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

import org.jets3t.service.security.EncryptionUtil;

/**
 * Password based encryption of file contents, compatible with the objects
 * jets3t encrypts (same algorithms, versions and salt).
 */
public class AesCipher extends EncryptionUtil {

	/**
	 * @param passphrase the site's encryption pass phrase
	 * @param algorithm  a PBE algorithm, e.g. Site.LOCAL_ENCRYPTION_ALGORITHM
	 * @param version    the crypto version stored with the object ("2")
	 * @param keySize    the key length in bits (the algorithm name fixes it)
	 */
	public AesCipher(String passphrase, String algorithm, String version, int keySize)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
		// Only passphrase, algorithm and version reach EncryptionUtil; the key length follows from
		// the algorithm name.
		super(passphrase, algorithm, version);
	}
}
