package unnamed;

/**
 * A remote file opened from a local copy: the copy is uploaded back to the remote file when it changes.
 * Kept by {@link FileRegistry}.
 */
final class RegistryEntry
{
	/** The remote file */
	FileEntry target;
	/** The local copy that the program edits */
	FileEntry source;
	/** The program the copy is opened with */
	Association association;
	/** Set once the download is done and the copy is watched for changes */
	boolean acquired;
}
