package unnamed;

/**
 * What a client's put returns when the store names the new object itself:
 * the Glacier archive id. Clients whose objects are named by their path
 * return null.
 */
public final class UploadResult2
{
	/**
	 * Fixed at construction; the constructor does not check it.
	 */
	public final String archiveId;

	public UploadResult2(String archiveId)
	{
		this.archiveId = archiveId;
	}
}
