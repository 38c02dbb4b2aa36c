package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Computes the checksum of files (the SFV checks of the local panel). The
 * progress dialog, when set, is asked between blocks whether the user has
 * cancelled.
 */
public abstract class ChecksumCalculator
{
	/**
	 * Reads 64 KiB at a time. Cancel is checked after each block, so at most one more block is
	 * read after the user cancels.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	/** The dialog showing the progress; may be null. */
	public ProgressDialog progressDialog = null;

	private final DigestBase digest;

	protected ChecksumCalculator(DigestBase digest)
	{
		this.digest = digest;
	}

	/**
	 * Chooses how the result is written, e.g. "hex" or "hexup".
	 */
	public void setAlgorithm(String format)
	{
		digest.setOutputFormat(format);
	}

	/**
	 * Reads the whole file into the checksum.
	 *
	 * @param reset start a new checksum rather than add to the last one
	 * @throws TransferException the user cancelled in the progress dialog
	 */
	public void compute(FileEntry file, boolean reset) throws IOException, TransferException
	{
		// Without a reset, the bytes of this file are added to the checksum of the files before
		// it.
		if (reset)
			digest.reset();
		if (progressDialog != null)
			progressDialog.setCurrentItem(file.getName());
		InputStream in = file.openInputStream();
		try
		{
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			// Stops when read returns -1 at the end of the file.
			while ((n = in.read(buffer)) > 0)
			{
				digest.update(buffer, 0, n);
				if (progressDialog != null && progressDialog.isCancelled())
					throw new TransferException(Translations.getMessage("User canceled"));
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The checksum of what was computed, in the chosen format.
	 */
	public String getResult()
	{
		return digest.getHexString();
	}
}
