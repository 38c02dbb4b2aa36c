package unnamed;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The tree of the site manager: sites and categories can be moved by drag
 * and drop inside it. The dragged node travels as its {@link TreePath} in a
 * {@link BookmarkTransferable}; a drop moves it into the category dropped on
 * (or the category of the site dropped on) through
 * {@link BookmarkPanel#moveNode(TreePath, TreePath)}.
 */
public class BookmarkTransfer extends JTree {
    private static Log log = LogFactory.getLog(BookmarkTransfer.class);

    /** The flavor of a dragged bookmark: its tree path, inside this JVM only. */
    public static DataFlavor bookmarkFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
            + ";class=" + TreePath.class.getName(), "Bookmark");

    private BookmarkPanel panel;

    public BookmarkTransfer(TreeModel model, BookmarkPanel panel) {
        super(model);
        this.panel = panel;
        // Swing throws a HeadlessException when drag is enabled without a display.
        if (!GraphicsEnvironment.isHeadless()) {
            setDragEnabled(true);
        }
        // Drops land on a node, never between nodes, so the drop path is the node dropped on.
        setDropMode(DropMode.ON);
        setTransferHandler(new NodeTransferHandler());
    }

    /**
     * Moves the dragged node; read-only trees (not editable) take no drops.
     */
    final class NodeTransferHandler extends TransferHandler {
        @Override
        public final int getSourceActions(JComponent c) {
            return isEditable() ? MOVE : NONE;
        }

        @Override
        protected final Transferable createTransferable(JComponent c) {
            TreePath path = getSelectionPath();
            if (path == null || path.getPathCount() <= 2) {
                // the root and the Quick/Site categories stay where they are
                return null;
            }
            return new BookmarkTransferable(path);
        }

        @Override
        public final boolean canImport(TransferSupport support) {
            if (!isEditable() || !support.isDrop() || !support.isDataFlavorSupported(bookmarkFlavor)) {
                return false;
            }
            JTree.DropLocation location = (JTree.DropLocation) support.getDropLocation();
            // A drop on empty space (null path) or on the root itself is refused.
            return location.getPath() != null && location.getPath().getPathCount() > 1;
        }

        @Override
        public final boolean importData(TransferSupport support) {
            // Checked again because canImport also refuses anything but a drop, such as a paste.
            if (!canImport(support)) {
                return false;
            }
            try {
                TreePath dragged = (TreePath) support.getTransferable().getTransferData(bookmarkFlavor);
                TreePath dropPath = ((JTree.DropLocation) support.getDropLocation()).getPath();
                // The drop target comes first, then the dragged node.
                return panel.moveNode(dropPath, dragged);
            } catch (Exception e) {
                log.error(e);
                return false;
            }
        }
    }
}
