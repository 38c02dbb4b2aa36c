/*
 * Visitor that finds the entry carrying the given site's ID, writes the site into it and returns
 * true; other entries return false.
 */
package unnamed;

public final class QjClosure implements SiteVisitor {
    private Site site;

    public QjClosure(BookmarkManager manager, Site site) {
        this.site = site;
    }

    public final boolean visit(BookmarkFolder folder, SiteEntry entry) {
        if (this.site.getId().equals(entry.getId())) {
            this.site.writeToSite(entry, true);
            return true;
        } else {
            return false;
        }
    }
}
