package unnamed;

import java.util.zip.CRC32;

/**
 * CRC-32 checksum (the one of SFV files and zip), over java.util.zip.CRC32.
 */
public class Crc32Digest extends DigestBase
{
	private final CRC32 crc = new CRC32();

	@Override
	public void reset()
	{
		crc.reset();
	}

	@Override
	public void update(byte[] in, int index, int size)
	{
		crc.update(in, index, size);
	}

	@Override
	public void updateByte(byte in)
	{
		// CRC32.update(int) uses only the low eight bits, so a negative byte counts as its
		// unsigned value.
		crc.update(in);
	}

	/** Returns the four bytes of the checksum, most significant first. */
	@Override
	public byte[] getDigestBytes()
	{
		long value = crc.getValue();
		// For example, a value of 0x12345678 gives the bytes 12 34 56 78.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
