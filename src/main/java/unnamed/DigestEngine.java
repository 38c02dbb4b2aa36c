package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest (MD5, SHA-1, SHA-256 ...) of the JDK.
 */
public class DigestEngine extends DigestBase
{
	private final MessageDigest digest;

	/**
	 * @param algorithm a JDK algorithm name, e.g. "MD5" or "SHA-256"
	 */
	public DigestEngine(String algorithm) throws NoSuchAlgorithmException
	{
		// Throws for a name the installed providers do not know.
		digest = MessageDigest.getInstance(algorithm);
	}

	@Override
	public void reset()
	{
		digest.reset();
	}

	@Override
	public void update(byte[] in, int index, int size)
	{
		digest.update(in, index, size);
	}

	@Override
	public void updateByte(byte in)
	{
		digest.update(in);
	}

	/** Returns the digest so far; more data may still be added afterwards. */
	@Override
	public byte[] getDigestBytes()
	{
		try
		{
			// Finishing a clone keeps this digest's state, so data can still be added and the
			// value read again.
			return ((MessageDigest) digest.clone()).digest();
		}
		catch (CloneNotSupportedException e)
		{
			// cannot look ahead: finish (and reset) this digest
			return digest.digest();
		}
	}
}
