package unnamed;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

/**
 * JList whose geometry, selection and drag-and-drop calls are answered by the owner's file table,
 * so code written for a list works on the table's rows.
 */
final class FileList extends JList
{
	private JTable table;
	private FileBrowserPanel owner;

	FileList(FileBrowserPanel owner, ListModel model)
	{
		super(model);
		this.owner = owner;
		// The owner's fileTable must already be set here; otherwise table stays null and the
		// guarded methods below fall back to plain JList behavior.
		this.table = this.owner.fileTable;
	}

	public final int locationToIndex(Point location)
	{
		// Map the point to the table row
		return this.table.rowAtPoint(location);
	}
	public final Rectangle getCellBounds(int startCellIndex, int endCellIndex)
	{
		// Return the bounds of the table rows in column #0
		return this.table.getCellRect(startCellIndex, 0, false).union(this.table.getCellRect(endCellIndex, 0, false));
	}
	public final Object getSelectedValue()
	{
		// Get the value in the currently selected row's column #0
		return this.table.getValueAt(this.table.getSelectedRow(), 0);
	}
	public final Component add(Component component)
	{
		// Text fields go onto the table, so their bounds match the table-cell rectangles that
		// getCellBounds returns.
		return (component instanceof JTextField) ? this.table.add(component) : super.add(component);
	}
	public final void repaint()
	{
		// Overridden methods can run from the JList constructor, before table is assigned, so
		// table may still be null.
		if (this.table != null) this.table.repaint();
	}

	public final TransferHandler getTransferHandler()
	{
		// Get the Drag'n Drop handler from the table
		return (this.table != null) ? this.table.getTransferHandler() : super.getTransferHandler();
	}

	public final void setTransferHandler(TransferHandler handler)
	{
		if (this.table != null) this.table.setTransferHandler(handler);
		else super.setTransferHandler(handler);
	}

	public final boolean getDragEnabled()
	{
		// Return table DnD indicator
		return (this.table != null) ? this.table.getDragEnabled() : super.getDragEnabled();
	}

	public final void setDragEnabled(boolean flag)
	{
		// Set table DnD indicator
		if (this.table != null) this.table.setDragEnabled(flag);
		else super.setDragEnabled(flag);
	}

}
