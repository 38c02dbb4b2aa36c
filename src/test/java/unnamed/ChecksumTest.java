package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFV checksums: the CRC32 that MultiDigest computes for a file is the one of java.util.zip.
 */
class ChecksumTest
{
	@TempDir
	Path dir;

	@Test
	void sfvLineMatchesZipCrc32() throws Exception
	{
		Path file = dir.resolve("part one.txt");
		// 19 bytes times 5000 is 95,000 bytes: eleven full 8192-byte reads and a partial twelfth,
		// so the digest must carry state across updates.
		byte[] data = "DalriNex SFV check\n".repeat(5000).getBytes(StandardCharsets.UTF_8);
		Files.write(file, data);

		// one pass over the file, as a checksum task reads it
		MultiDigest digest = new MultiDigest();
		byte[] buf = new byte[8192];
		try (InputStream in = Files.newInputStream(file))
		{
			int n;
			// read() gives -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0)
				digest.update(buf, 0, n);
		}
		String sfvLine = file.getFileName() + " " + digest.getDigest(MultiDigest.CRC32);

		CRC32 crc = new CRC32();
		crc.update(data);
		// %08X zero-pads to 8 uppercase digits, the form MultiDigest gives.
		assertEquals("part one.txt " + String.format("%08X", crc.getValue()), sfvLine);

		// the MD5 beside it is the JDK's too
		assertEquals(hex(java.security.MessageDigest.getInstance("MD5").digest(data)), digest.getHexString());
		// Without reset the CRC would continue from the file's bytes.
		digest.reset();
		digest.updateByte((byte) 'a');
		assertEquals("E8B7BE43", digest.getDigest(MultiDigest.CRC32));
	}

	private static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
