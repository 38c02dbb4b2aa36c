package unnamed;

/**
 * What a client's put (and startMultipartUpload) needs besides the data:
 * the file the content comes from (its date, type and checksum go into the
 * object's metadata), its MD5 hash when already known, and the access rights
 * the new object gets.
 */
public final class ContentSpec
{
	/** The source file of the content. */
	public FileEntry file = null;

	/** The hex MD5 hash of the content, or null to leave it out (or compute it). */
	public String md5Hash = null;

	/** The permission (e.g. an access control list) for the new object, or null. */
	public Permission acl = null;

	/**
	 * Every field stays null until the caller sets what it has.
	 */
	public ContentSpec()
	{
	}

	public ContentSpec(FileEntry file, String md5Hash, Permission acl)
	{
		this.file = file;
		this.md5Hash = md5Hash;
		this.acl = acl;
	}
}
