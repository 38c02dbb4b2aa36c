/*
 * JList that takes its hit-testing, cell bounds, selected value, repainting and drag-and-drop
 * settings from the panel's file table, so code written against a list works on the table instead.
 * The JList constructor can call the overridden methods before the table field is set. Those
 * methods therefore fall back to plain JList behaviour while the table is null.
 */
package unnamed;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

final class QaClosure
extends JList
{
    private JTable table;
    private RemoteDirectoryPanel panel;


    QaClosure(RemoteDirectoryPanel panel, ListModel dataModel)
    {
        super(dataModel);
        this.panel = panel;
        this.table = panel.fileTable;
    }


    public final int locationToIndex(Point point)
    {
        return table.rowAtPoint(point);
    }


    /**
     * The rectangle covers column 0 from startRow through endRow, because the union of the two
     * cells includes every row between them.
     */
    public final Rectangle getCellBounds(int startRow, int endRow)
    {
        Rectangle rc1 = table.getCellRect(startRow, 0, false);
        Rectangle rc2 = table.getCellRect(endRow, 0, false);
        return rc1.union(rc2);
    }


    public final Object getSelectedValue()
    {
        // With no selected row, getSelectedRow returns -1, and that value is passed on to
        // getValueAt.
        return table.getValueAt(table.getSelectedRow(), 0);
    }


    public final Component add(Component component)
    {
        // Text fields are added to the table, while any other component is added to the list
        // itself.
        if (component instanceof JTextField)
            return table.add(component);
        return super.add(component);
    }


    public final void repaint()
    {
        if (table != null)
            table.repaint();
    }


    public final TransferHandler getTransferHandler()
    {
        return (table != null) ? table.getTransferHandler() : super.getTransferHandler();
    }


    public final void setTransferHandler(TransferHandler th)
    {
        if (table != null)
            table.setTransferHandler(th);
        else
            super.setTransferHandler(th);
    }


    public final boolean getDragEnabled()
    {
        return (table != null) ? table.getDragEnabled() : super.getDragEnabled();
    }


    public final void setDragEnabled(boolean enabled)
    {
        if (table != null)
            table.setDragEnabled(enabled);
        else
            super.setDragEnabled(enabled);
    }
}
