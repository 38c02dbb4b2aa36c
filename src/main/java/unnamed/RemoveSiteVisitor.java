/*
 * Visitor that removes the entry with the matching ID from its folder and returns true; other
 * entries return false and stay.
 */
package unnamed;

public final class RemoveSiteVisitor implements SiteVisitor {
    private String id;

    public RemoveSiteVisitor(BookmarkManager manager, String id) {
        this.id = id;
    }

    public final boolean visit(BookmarkFolder folder, SiteEntry entry) {
        if (this.id.equals(entry.getId())) {
            folder.removeSite(entry);
            return true;
        } else {
            return false;
        }
    }
}
