/*
 * Holds one shared manager over the bookmark store and loads its sites into the application's
 * bookmark map. Creating the manager loads the store and throws if that load fails. loadSites then
 * walks every stored entry, builds a Site from each and registers it by ID, keeping the first Site
 * seen for any repeated ID.
 */
package unnamed;

public final class BookmarkManager {
    public static BookmarkManager manager = null;
    public BookmarkStore2 store = BookmarkStore2.getInstance();

    public BookmarkManager() {
        if (!this.store.load()) {
            throw new IllegalStateException("Cannot load the bookmarks");
        }
    }

    public static BookmarkManager getInstance() {
        if (manager == null) {
            manager = new BookmarkManager();
        }

        return manager;
    }

    /**
     * With verbose set, each visited entry also prints its ID and URL, tab-separated, to standard
     * output, duplicates included; the visitor returns false for every entry.
     */
    public final void loadSites(boolean verbose) {
        SiteVisitor visitor = new SiteVisitor() {
            public final boolean visit(BookmarkFolder folder, SiteEntry entry) {
                Site site;
                (site = Site.createNewSite()).readFromSite(entry);
                if (AppResources.getInstance().bookmarkMap.containsKey(site.getId())) {
                    System.err.println((new StringBuilder()).append("Skip the duplicated site with ID ").append(site.getId()).toString());
                } else {
                    AppResources.getInstance().bookmarkMap.put(site.getId(), site);
                }

                if (verbose) {
                    System.out.println(site.getId() + "\t" + site.buildUrl(false, false));
                }

                return false;
            }
        };
        this.store.hasMatch(visitor);
    }
}
