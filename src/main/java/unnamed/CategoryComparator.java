package unnamed;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders site-manager categories ({@link BookmarkFolder}) by name, with the
 * collation rules of the default locale; nulls go last.
 */
final class CategoryComparator implements Comparator{
    /**
     * Uses the default locale as it is when the comparator is created.
     */
    private Collator collator = Collator.getInstance();

    public final int compare (Object obj, Object ob2){
        if (obj == null){
            if (ob2 == null){
                return 0;
            }
            // A null sorts after any category.
            return 1;
        }
        if (ob2 == null){
            return -1;
        }
        // Any non-null object that is not a BookmarkFolder throws ClassCastException.
        return this.collator.compare(((BookmarkFolder)obj).getName(), ((BookmarkFolder)ob2).getName());
    }
}
