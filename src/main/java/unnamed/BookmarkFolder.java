package unnamed;

import java.util.List;

/**
 * A category of the site manager: holds sub-categories and sites.
 * Only {@link BookmarkFolderFactory} categories and {@link SiteXmlHandler}
 * sites may be added, since only those can be written to the bookmark file.
 */
public interface BookmarkFolder
{
	/**
	 * Returns the sub-categories (live list of {@link BookmarkFolder}).
	 */
	List getFolders();

	/**
	 * The list returned by getFolders is live, so a folder added here shows in it at once.
	 */
	void addFolder(BookmarkFolder folder);

	void removeFolder(BookmarkFolder folder);

	/**
	 * Returns the sites of this category (live list of {@link SiteEntry}).
	 */
	List getSites();

	/**
	 * Only sites from SiteXmlHandler belong here; others cannot be written to the bookmark file.
	 */
	void addSite(SiteEntry site);

	void removeSite(SiteEntry site);

	String getName();

	void setName(String name);

	String getId();

	void setId(String id);
}
