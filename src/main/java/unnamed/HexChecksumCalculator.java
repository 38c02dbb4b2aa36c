package unnamed;

/**
 * The CRC-32 of files written as 8 hex digits, as SFV files have it.
 */
public class HexChecksumCalculator extends ChecksumCalculator
{
	public HexChecksumCalculator()
	{
		// Each calculator gets a digest of its own.
		super(new Crc32Digest());
	}
}
