package unnamed;

public final class QjClosure2 implements SiteVisitor {
    private String id;

    public QjClosure2(BookmarkManager manager, String id) {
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
