/*
 * Backs a Swing list with a growing list of file entries.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public final class LogListModel extends AbstractListModel {
    List<FileEntry> items = new ArrayList<FileEntry>();

    /**
     * Each add reports the last two indices as changed, clamped at zero: adding a third item gives
     * 1 to 2, adding the first gives 0 to 0.
     */
    public final void addItem(FileEntry entry) {
        this.items.add(entry);
        int start;
        if ((start = this.items.size() - 2) < 0) {
            start = 0;
        }

        this.fireContentsChanged(this, start, this.items.size() - 1);
    }

    public final void clearItems() {
        this.items.clear();
        // Clearing still reports index 0 as changed.
        this.fireContentsChanged(this, 0, 0);
    }

    public final int getSize() {
        return this.items.size();
    }

    public final Object getElementAt(int index) {
        return (FileEntry)this.items.get(index);
    }
}
