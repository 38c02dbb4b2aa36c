/*
 * Wraps one object for drag-and-drop or clipboard transfer under the single bookmark flavor; a
 * request for any other flavor yields null instead of the data.
 */
package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

final class BookmarkTransferable implements Transferable {
    private Object data;

    public BookmarkTransferable(Object data) {
        this.data = data;
    }

    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{BookmarkTransfer.bookmarkFlavor};
    }

    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(BookmarkTransfer.bookmarkFlavor);
    }

    public final Object getTransferData(DataFlavor flavor) {
        return !this.isDataFlavorSupported(flavor) ? null : this.data;
    }
}
