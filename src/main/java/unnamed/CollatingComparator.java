/*
 * Orders SiteEntry objects by name with a Collator for the default locale; null entries sort after
 * all non-null ones, and two nulls compare equal.
 */
package unnamed;

import java.text.Collator;
import java.util.Comparator;

final class CollatingComparator implements Comparator{
    private Collator collator = Collator.getInstance();

    public final int compare (Object obj, Object ob2){
        if (obj == null){
            if (ob2 == null){
                return 0;
            }
            return 1;
        }
        if (ob2 == null){
            return -1;
        }
        return this.collator.compare(((SiteEntry)obj).getName(), ((SiteEntry)ob2).getName());
    }
}
