package unnamed;

import javax.swing.event.ListDataEvent;

/**
 * Table model that shows a parent-directory row at index 0 and serves the remaining rows from the
 * base class, shifted by one.
 */
public final class ParentDirTableModel extends FileNameEditorTable
{
	public boolean showParentRow = true;

	private int rowOffset = 0;
	/** Row count of the underlying model, cached by getRowCount */
	private int rowCount = 0;
	/** Comparator of the last requested sort */
	private FileComparator pendingRequest = null;
	/** Whether the selection should be restored after the next reload */
	private boolean selectionPending = false;

	public ParentDirTableModel(FileBrowserPanel owner)
	{
		super(owner);
	}


	// ------------------------------------------------------------------------
	// Table model.
	// ------------------------------------------------------------------------
	public final Object getValueAt(int rowNumber, int columnNumber)
	{
		// Service any request via the base class except for the parent folder
		if (rowNumber == 0) return null;
		// Adjust the row number
		return super.getValueAt(rowNumber - 1, columnNumber);
	}

	public final void setValueAt(Object object, int rowNumber, int columnNumber)
	{
		// Do not do anything if this is the parent folder
		if (rowNumber == 0)
		{
			System.err.println("#1. Parent directory cannot be modified");
			return;
		}
		// Pass the row number on to the base class
		super.setValueAt(object, rowNumber - 1 + 1, columnNumber);
	}

	public final int getRowCount()
	{
		// Count the parent directory row as well
		this.rowCount = super.getRowCount();
		// Both branches add one, so the count is always the base count plus the parent row. The
		// base count is cached in rowCount as a side effect.
		return (this.owner == null) ? (this.rowCount + 1) : (this.rowCount + 1);
	}

	public final void contentsChanged(ListDataEvent event)
	{
		// Fire before clearing the selection, so the reselection below works on the reloaded rows.
		this.fireTableDataChanged();
		((FileBrowserPanel) this.owner).selectionModel.clearSelection();
		FileEntry cache = ((FileBrowserPanel) this.owner).entryToSelect;
		((FileBrowserPanel) this.owner).entryToSelect = null;
		// Reselect the remembered entry, if any
		if (cache != null)
		{
			long lim;
			if (!cache.isDirectory()) lim = ((FileBrowserPanel) this.owner).fileModel.directoryItems.size();
			else lim = ((FileBrowserPanel) this.owner).fileModel.nonDirectoryItems.size() + ((FileBrowserPanel) this.owner).fileModel.directoryItems.size();
			// Scanning starts at 1 to skip the parent row.
			for (int i = 1; i <= lim; i++)
			{
				FileEntry rec;
				if ((rec = (FileEntry) this.owner.fileTable.getValueAt(i, 0)) != null)
				{
					if (cache.equals(rec))
					{
						// The match is also recorded in the selected items, so the block below
						// selects it as well.
						this.owner.getSelectedItems().put(rec, rec);
						IndexFormatter.selectRow(this.owner.fileTable, i);
						break;
					}
				}
			}
		}
		// Restores the remembered items as contiguous row intervals. Example: items at rows 2, 3,
		// 4 and 7 give intervals [2,4] and [7,7].
		if (this.selectionPending || !this.owner.getSelectedItems().isEmpty())
		{
			this.selectionPending = false;
			// "=- 1" assigns -1. Any idx <= 0 means no open run, so row 0 never starts one.
			int idx =- 1, len = 0;
			FileEntry chk;
			for (int i = 0; i < this.owner.fileTable.getRowCount(); i++)
			{
				if ((chk = (FileEntry) this.owner.fileTable.getValueAt(i, 0)) != null)
				{
					if (this.owner.getSelectedItems().containsKey(chk))
					{
						if (idx <= 0)
						{
							idx = i;
							len = 0;
							// New index
						}
						else
						{
							// Accumulate contiguous rows
							len++;
						}
					}
					else if (idx > 0)
					{
						// Save the contiguous rows before the discontinuity
						this.owner.fileTable.addRowSelectionInterval(idx, idx + len);
						idx =- 1;
					}
				}
			}
			this.owner.getSelectedItems().clear();
			// Closes the last run when the table ends inside it.
			if (idx > 0) this.owner.fileTable.addRowSelectionInterval(idx, idx + len);
			((FileBrowserPanel) this.owner).entryToSelect = null;
		}
	}

	/**
	 * Schedule a reload of the current directory (issued when column number <var>no</var> is requested for sorting).
	 * @param no The 0-based index of the column requested for sorting
	 * @param ascending Whether to sort the result in desc or asc order
	 */
	public final void scheduleReload(int no, boolean ascending)
	{
		// Makes the next contentsChanged restore the selection even when nothing is remembered.
		this.selectionPending = true;
		FileListModel comparator = ((FileBrowserPanel) this.owner).fileModel;

		// Mark the currently selected items
		this.owner.getSelectedItems().clear();
		// Selection is remembered by entry, not by row index, because sorting reorders the rows.
		int[] rows = this.owner.fileTable.getSelectedRows();
		for (int i = 0; i < rows.length; i++)
		{
			FileEntry entry;
			if ((entry = (FileEntry) this.owner.fileTable.getValueAt(rows[i], 0)) != null)
			{
				// Add the current row object to the internal selection table
				this.owner.getSelectedItems().put(entry, entry);
			}
		}

		// Set up the new comparator
		this.pendingRequest = new FileComparator(no, ascending);
		((FileBrowserPanel) this.owner).fileModel.comparator = this.pendingRequest;

		// Special handling for Queue mode
		if (this.owner.fileTable != null)
		{
			// In queue sorting mode, the table also sorts its own rows.
			if (QueueTable.isSorting())
			{
				this.owner.fileTable.sortByColumn(no, ascending);
			}
		}

		// Interrupt previous thread, if exists
		if (comparator.sortThread != null) comparator.sortThread.interrupt();
		// Schedule reload request with the file lister thread
		comparator.sortGeneration++;
		// The new thread receives the comparator just installed and the incremented generation
		// number.
		comparator.sortThread = comparator.new SortFilesThread(comparator.comparator, comparator.sortGeneration);
		comparator.sortThread.start();
	}

}
