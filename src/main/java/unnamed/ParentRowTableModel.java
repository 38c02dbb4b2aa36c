/*
 * Table model that inserts a parent-directory row at index 0, in front of the superclass rows, so
 * every other row sits one index lower in the superclass. After a content change it fires a full
 * table refresh and then restores the selection. It first reselects the directory stored in the
 * panel's previousDir, then turns the panel's selected-items map into runs of consecutive selected
 * rows. sortRows fills that map from the current selection and sets selectionPending before it
 * starts a background sort thread. The next contentsChanged call then reselects the same entries
 * at their new positions, so the map is the state the two methods share.
 */
package unnamed;

import javax.swing.event.ListDataEvent;

import org.apache.commons.logging.LogFactory;

public class ParentRowTableModel
extends FileTable
{
    public boolean showParentRow = true;
    private int unusedIndex = 0;
    private int rowCount = 0;
    private FileComparator sortOrder = null;
    private boolean selectionPending = false;
    /** The owner, as the remote panel it is */
    private final RemoteDirectoryPanel panel;

    static
    {
        LogFactory.getLog(ParentRowTableModel.class);
    }


    public ParentRowTableModel(RemoteDirectoryPanel panel)
    {
        super(panel);
        this.panel = panel;
    }


    /**
     * Row 0 gives null, and the casting loops in contentsChanged skip null values, so the parent
     * row is never selected. Row n reads superclass row n-1.
     */
    public Object getValueAt(int row, int col)
    {
        // row 0 is the parent directory entry
        if (row == 0) {
            return null;
        }
        else {
            return super.getValueAt(row - 1, col);
        }
    }


    public void setValueAt(Object value, int row, int col)
    {
        if (row == 0) {
            System.err.println("#1. Parent directory cannot be modified");
            return;
        }

        super.setValueAt(value, row-1+1, col);
    }


    /**
     * The result adds one row for the parent entry. When a panel exists but has no selected item,
     * the result is zero, which hides the whole table. The superclass count is also kept in the
     * rowCount field.
     */
    public int getRowCount()
    {
        rowCount = super.getRowCount();
        if (this.panel == null)
            return rowCount + 1;
        if (this.panel.getSelectedItem() != null)
            return rowCount + 1;
        else
            return 0;
    }


    public void contentsChanged(ListDataEvent event)
    {
        fireTableDataChanged();

        RemoteDirectoryPanel rdp = (RemoteDirectoryPanel)this.panel;
        rdp.selectionModel.clearSelection();

        // previousDir is read and cleared before the search, so each recorded directory is tried
        // against one refresh only.
        FileEntry previousDir = rdp.previousDir;
        rdp.previousDir = null;

        if (previousDir != null)
        {
            RemoteDirectoryModel rdm = rdp.directoryModel;
            long count = rdm.directoryList.size();
            // The loop runs from 1 to the directory list size because row 0 is the parent entry.
            // The first matching directory is added to the selected-items map and selected, and
            // the loop then stops.
            for (int i = 1; i <= count; i++) {
                FtpFile ff = (FtpFile)this.getValueAt(i, 0);

                if (ff != null && ff.isDirectory() && previousDir.equals(ff)) {
                    this.panel.getSelectedItems().put(ff, ff);
                    IndexFormatter.selectRow(this.panel.fileTable, i);
                    break;
                }
            }
        }

        // Selection is restored after a sort, which set selectionPending, or whenever entries are
        // waiting in the selected-items map.
        if (this.selectionPending || !this.panel.getSelectedItems().isEmpty()) {
            this.selectionPending = false;
            int startRow = -1;
            int rowCount = 0;
            // Consecutive selected entries are grouped into intervals. startRow holds a run's
            // first row, and the local rowCount counts the rows after it. For example, with rows
            // 3, 4 and 5 selected and row 6 not: i=3 sets startRow 3, rows 4 and 5 raise rowCount
            // to 2, and row 6 adds the interval 3..5.
            for (int i = 0; i < this.panel.fileTable.getRowCount(); i++) {
                FileEntry fe = (FileEntry)this.getValueAt(i, 0);
                if (fe != null) {
                    if (this.panel.getSelectedItems().get(fe) != null) {
                        if (startRow > 0) {
                            rowCount++;
                        } else {
                            startRow = i;
                            rowCount = 0;
                        }
                        continue;
                    }
                    if (startRow > 0) {
                        this.panel.fileTable.addRowSelectionInterval(startRow, startRow + rowCount);
                        startRow = -1;
                    }
                }
            }

            // The map is emptied only when the table has rows, so entries captured before a sort
            // outlive a refresh that shows nothing.
            if (this.panel.fileTable.getRowCount() > 0) {
                this.panel.getSelectedItems().clear();
            }

            // This closes a run that reaches the last row, because no unselected row came after it
            // to end it.
            if (startRow > 0) {
                this.panel.fileTable.addRowSelectionInterval(startRow, startRow + rowCount);
            }
        }

        rdp.previousDir = null;
    }


    public final void sortRows(int col, boolean dir)
    {
        this.selectionPending = true;

        RemoteDirectoryPanel rdp = (RemoteDirectoryPanel)this.panel;
        RemoteDirectoryModel rdm = rdp.directoryModel;

        // The entries under the selected rows are recorded in place of their row numbers, because
        // sorting moves the rows.
        this.panel.getSelectedItems().clear();
        int[] selRows = this.panel.fileTable.getSelectedRows();

        for (int i = 0; i < selRows.length; i++) {
            FileEntry fe = (FileEntry)this.panel.fileTable.getValueAt(selRows[i], 0);
            if (fe != null) {
                this.panel.getSelectedItems().put(fe, fe);
            }
        }

        // The comparator is stored on the directory model, where the new sort thread reads it.
        this.sortOrder = new FileComparator(col, dir);
        rdm.comparator = this.sortOrder;

        if (this.panel.fileTable != null) {
            if (QueueTable.isSorting())
                this.panel.fileTable.sortByColumn(col, dir);
        }

        // A sort thread still running is interrupted. Each new thread receives the incremented
        // pendingCount.
        if (rdm.sortThread != null) {
            rdm.sortThread.interrupt();
        }

        rdm.pendingCount++;
        rdm.sortThread = rdm.new SortFilesThread(rdm.comparator, rdm.pendingCount);
        rdm.sortThread.start();
    }
}
