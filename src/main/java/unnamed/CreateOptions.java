package unnamed;

/**
 * Options for creating a folder on a site: the permission to give it and,
 * for a new S3 bucket, its name and location (region).
 */
public final class CreateOptions
{
	/**
	 * The name and location are used only for a new bucket; all three fields may stay null.
	 */
	public String name = null;
	public Permission permission = null;
	public String location = null;
}
