package unnamed;

import java.util.Date;

/**
 * One row of a folder synchronisation: the file (or folder) on the left,
 * the one of the same name on the right (either may be null), and what the
 * sync does with them.
 * <p>
 * Directions: -1 nothing, 0 equal, 1 copy right to left (&lt;=),
 * 2 copy left to right (=&gt;), 3 different (left to the user),
 * 4 delete the file that has no partner.
 */
public final class SyncPair
{
	/** Dates closer than this (ms) count as equal: listings round them. */
	private static final long DATE_TOLERANCE = 2000L;

	public FileEntry leftFile = null;

	public FileEntry rightFile = null;

	/** What the sync does with the pair; the user may change it. */
	public byte direction = -1;

	/** The direction worked out by computeAction. */
	public byte defaultDirection = -1;

	public SyncPair(FileEntry left, FileEntry right)
	{
		this.leftFile = left;
		this.rightFile = right;
	}

	/**
	 * Works out the direction of the pair from the options of the job,
	 * comparing size, date (unless ignored) and content (when asked), and
	 * remembers it as the default direction.
	 *
	 * @param job the sync job with the options
	 * @param listener the log for sessions opened to read dates or checksums, or null
	 * @return the direction
	 */
	public final byte computeAction(SyncJob job, StepListener listener)
	{
		byte result;
		// A side filtered out by the job makes the whole pair do nothing.
		if ((leftFile != null && !job.shouldSync(leftFile, true))
				|| (rightFile != null && !job.shouldSync(rightFile, false)))
		{
			result = -1;
		}
		else if (rightFile == null)
		{
			// left only
			if (job.mirrorDirection == SyncJob.RIGHT_TO_LEFT)
				result = (byte) (job.deleteOrphans ? 4 : -1);
			else
				result = 2;
		}
		else if (leftFile == null)
		{
			// right only
			if (job.mirrorDirection == SyncJob.LEFT_TO_RIGHT)
				result = (byte) (job.deleteOrphans ? 4 : -1);
			else
				result = 1;
		}
		else if (leftFile.isDirectory() || rightFile.isDirectory())
		{
			// Folders, or a file facing a folder of the same name, count as equal here.
			result = 0;
		}
		else
		{
			result = compareFiles(job, listener);
		}
		this.defaultDirection = result;
		return result;
	}

	private byte compareFiles(SyncJob job, StepListener listener)
	{
		// Dates are read only when the sizes match and ignoreDuplicates is off.
		boolean equal = leftFile.getSize() == rightFile.getSize();
		Date leftDate = null;
		Date rightDate = null;
		if (equal && !job.ignoreDuplicates)
		{
			leftDate = job.getFileDate(leftFile, listener);
			rightDate = job.getFileDate(rightFile, listener);
			equal = compareDates(leftDate, rightDate) == 0;
		}
		// Checksums are compared only after size and date match. A null left checksum makes the
		// files differ.
		if (equal && job.keepCompressed)
		{
			String leftSum = job.computeChecksum(leftFile, listener);
			String rightSum = job.computeChecksum(rightFile, listener);
			equal = leftSum != null && leftSum.equalsIgnoreCase(rightSum);
		}
		if (equal)
			return 0;

		switch (job.mirrorDirection)
		{
			case SyncJob.LEFT_TO_RIGHT:
				// In a one-way mirror, preserveOwner copies in the mirror direction; otherwise the
				// difference is left to the user (3).
				return (byte) (job.preserveOwner ? 2 : 3);
			case SyncJob.RIGHT_TO_LEFT:
				return (byte) (job.preserveOwner ? 1 : 3);
			default:
				// both ways: the newer file wins
				if (leftDate == null)
					leftDate = job.getFileDate(leftFile, listener);
				if (rightDate == null)
					rightDate = job.getFileDate(rightFile, listener);
				int cmp = compareDates(leftDate, rightDate);
				if (cmp > 0)
					return 2;
				if (cmp < 0)
					return 1;
				// Dates within the tolerance, or unknown, leave the choice to the user.
				return 3;
		}
	}

	/**
	 * Compares two dates with the listing tolerance; an unknown date is
	 * equal to any other.
	 */
	private static int compareDates(Date d1, Date d2)
	{
		if (d1 == null || d2 == null)
			return 0;
		long diff = d1.getTime() - d2.getTime();
		// E.g. a difference of 1500 ms counts as equal, while 2000 ms does not.
		if (Math.abs(diff) < DATE_TOLERANCE)
			return 0;
		return diff > 0 ? 1 : -1;
	}

	/**
	 * Puts the direction back to the one worked out by computeAction.
	 */
	public final void resetState()
	{
		// Undoes any change the user made to the direction.
		this.direction = this.defaultDirection;
	}
}
