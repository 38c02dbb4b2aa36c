package unnamed;

import java.security.NoSuchAlgorithmException;

/**
 * Feeds every input to six digests at once, so any of them can be read after a single pass over
 * the data. Every update pays for all six.
 */
public final class MultiDigest extends DigestBase
{
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA-1";
    public static final String SHA256 = "SHA-256";
    public static final String SHA384 = "SHA-384";
    public static final String SHA512 = "SHA-512";
    public static final String CRC32 = "CRC32";

    private Crc32Digest crc32Digest = null; 
    private DigestEngine md5Digest = null;
    private DigestEngine sha1Digest = null;
    private DigestEngine sha256Digest = null;
    private DigestEngine sha384Digest = null;
    private DigestEngine sha512Digest = null;

    /**
     * Construction fails if any DigestEngine rejects its algorithm name.
     */
    public MultiDigest() throws NoSuchAlgorithmException
    {
        crc32Digest = new Crc32Digest();
        // The output format is set only on the CRC32 digest.
        crc32Digest.setOutputFormat("hexup");
        md5Digest = new DigestEngine(MD5);
        sha1Digest = new DigestEngine(SHA1);
        sha256Digest = new DigestEngine(SHA256);
        sha384Digest = new DigestEngine(SHA384);
        sha512Digest = new DigestEngine(SHA512);
    }

    @Override
    public final void reset()
    {
        // All six are reset together so they always cover the same bytes.
        crc32Digest.reset();
        md5Digest.reset();
        sha1Digest.reset();
        sha256Digest.reset();
        sha384Digest.reset();
        sha512Digest.reset();
    }

    @Override
    public final void update(byte[] in, int index, int size)
    {
        crc32Digest.update(in, index, size);
        md5Digest.update(in, index, size);
        sha1Digest.update(in, index, size);
        sha256Digest.update(in, index, size);
        sha384Digest.update(in, index, size);
        sha512Digest.update(in, index, size);
    }

    @Override
    public final void updateByte(byte in)
    {
        crc32Digest.updateByte(in);
        md5Digest.updateByte(in);
        sha1Digest.updateByte(in);
        sha256Digest.updateByte(in);
        sha384Digest.updateByte(in);
        sha512Digest.updateByte(in);
    }

    @Override
    public final void update(int input)
    {
        crc32Digest.update(input);
        md5Digest.update(input);
        sha1Digest.update(input);
        sha256Digest.update(input);
        sha384Digest.update(input);
        sha512Digest.update(input);
    }

    @Override
    public final String toString()
    {
        // toString, getHexString and getDigestBytes report MD5 only. Use getDigest for the others.
        return md5Digest.toString();
    }

    @Override
    public final String getHexString()
    {
        return md5Digest.getHexString();
    }

    public final String getDigest(String digestType)
    {
        // Names must match the constants exactly, case included. An unknown name returns null, and
        // a null name throws.
        if (digestType.equals(MD5))
        {
            return md5Digest.getHexString();
        }
        else if (digestType.equals(SHA1))
        {
            return sha1Digest.getHexString();
        }
        else if (digestType.equals(SHA256))
        {
            return sha256Digest.getHexString();
        }
        else if (digestType.equals(SHA384))
        {
            return sha384Digest.getHexString();
        }
        else if (digestType.equals(SHA512))
        {
            return sha512Digest.getHexString();
        }
        else if (digestType.equals(CRC32))
        {
            return crc32Digest.getHexString();
        }
        else
        {
            return null;
        }
    }

    @Override
    public final byte[] getDigestBytes()
    {
        return md5Digest.getDigestBytes();
    }
}
