/*
 * Table model for the remote file list that turns an edit of the name column into a rename.
 * setValueAt compares the trimmed new name with the old one and asks before overwriting a row of
 * the same name. It then passes one old/new pair to the directory model's moveFiles. Editing is
 * allowed only in column 0, never on row 0, and not while locked.
 */
package unnamed;

import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.ListDataListener;

/**
 * A specialized table model that support editing.
 */
public class FileTable extends ListTableModel implements ListDataListener
{
	/**
	 * While true, isCellEditable refuses every cell, which blocks renames.
	 */
	private boolean	locked;
	
	/* Constructor */
	public FileTable(RemoteDirectoryPanel browser)
	{
		super(browser.directoryModel, browser);
		addTableModelListener(new RemoteTableChangeForwarder(browser));
	}

	public final void setLocked(boolean locked)
	{
		this.locked = locked;
	}
	
	@Override
	public void setValueAt(Object value, int row, int column)
	{
		if (column == 0)
		{
			FtpFile rn = (FtpFile) getValueAt(row, column);
			String orgName = rn.getName();
			// The new name is trimmed, so " a.txt " becomes "a.txt"; a name that differs only by
			// spaces leads to no rename.
			String newName = ((String) value).trim();
			if (!newName.equals(orgName))
			{
				boolean replace = true;
				final String tmpName = newName;
				// Every row is checked; each row whose name matches shows a dialog, and any answer
				// other than OK keeps replace false and cancels the rename.
				for (int i = 0; i < getRowCount(); i++)
				{
					FtpFile trn = (FtpFile) getValueAt(i, column);
					if (trn != null && tmpName.equals(trn.getName()))
					{
						if (JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame, 
								"File already exists, do you want to overwrite it?", 
								"Overwrite Confirm", 
								JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.OK_OPTION)
						{
							replace = false;
						}
					}
				}
				if (replace)	// only cause move/rename if replace flag is true
				{
					List orgFiles = new Vector();
					List newFiles = new Vector();
					orgFiles.add(rn);
					// The target keeps the same parent directory and changes only the name.
					newFiles.add(FtpFile.resolve((FtpFile) rn.getParentFile(), tmpName));
					RemoteDirectoryPanel panel = (RemoteDirectoryPanel) this.owner;
					panel.directoryModel.moveFiles(orgFiles, newFiles);
				}
			}
		}
	}
	
	@Override
	public boolean isCellEditable(int row, int column)
	{
		// only allow in column == 0
        if (column != 0 || row == 0 || locked)
            return false;
        return true;
    }
}
