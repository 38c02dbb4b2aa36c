package unnamed;

/**
 * Visits the sites of the site manager, see {@link BookmarkStore2#hasMatch}.
 */
public interface SiteVisitor
{
	/**
	 * Visits one site of a category.
	 *
	 * @return true to stop the visit
	 */
	boolean visit(BookmarkFolder folder, SiteEntry entry);
}
