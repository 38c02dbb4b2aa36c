/*
 * Adapts a Swing ListModel of files into a table for a FilePanel owner. The constructor decides
 * remote mode, which is on when the owner is a RemoteDirectoryPanel; that choice fixes whether
 * rows are cast to FtpFile or FileEntry and how the column count is asked for. The model registers
 * itself as a listener, so any change to the list refires the whole table. getValueAt maps columns
 * to the file itself, its size, its type description and its last-modified time, then to the
 * remote owner, link, permissions and name, or to the local attribute flags in column 7. A failure
 * while reading a cell is logged and the cell shows null.
 */
package unnamed;

import java.util.Date;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table model for a list of {@link FileEntry} or
 * {@link FtpFile} objects.
 */
public class ListTableModel extends DefaultTableModel implements ListDataListener
{
    private static final Log log = LogFactory.getLog(ListTableModel.class);

    /**
     * Files and folders that should be shown.
     */
    protected ListModel listModel = null;


    /**
     * The owner of this table model.
     */
    protected FilePanel owner = null;

    /**
     * Set once in the constructor; it decides the element cast in getValueAt, the column 0 class
     * and the column count request.
     */
    private boolean remoteMode = false;

    /**
     * Creates a new ListTable model.
     *
     * @param listModel Files and folders that should be shown
     */
    public ListTableModel(ListModel listModel, FilePanel owner)
    {
        this.listModel = listModel;
        this.owner = owner;
        if (this.owner instanceof RemoteDirectoryPanel)
        {
            remoteMode = true;
        }
        else
        {
            remoteMode = false;
        }

        // listModel must be non-null here; from now on, every change to the list reaches the three
        // listener methods below.
        listModel.addListDataListener(this);
    }

    /**
     * Gets the owner of this table model.
     *
     * @return Owner of this table model
     */
    public final FilePanel getOwner()
    {
        return owner;
    }

    public int getRowCount()
    {
        if (listModel != null)
        {
            // Rows are read straight from the list model each time, so the table keeps no copy of
            // the files.
            return listModel.getSize();
        }
        else
        {
            return 0; // Return 0 if model is null
        }
    }

    public int getColumnCount()
    {
        // The flag is true for local panels, the inverse of remoteMode.
        return BookmarkStore.getInstance().getColumnCount(!remoteMode);
    }

    public String getColumnName(int p_Column)
    {
        // Names come from a shared array, so the column index must be below its length.
        return AppResources.columnNames[p_Column];
    }

    /**
     * JTable uses this class to choose the default renderer for the column: column 0 gets the file
     * type, 1 Long and 3 Date, and everything else, including column 2, gets String.
     */
    public Class getColumnClass(int p_Column)
    {
        switch (p_Column)
        {
            case 0:
                if (remoteMode)
                {
                    return FtpFile.class;
                }
                return FileEntry.class;
            case 1:
                return Long.class;
            case 3:
                return Date.class;
            case 4:
            case 5:
            case 6:
            case 7:
                return String.class;
            default:
                return String.class;
        }
    }

    public Object getValueAt(int row, int col)
    {
        try
        {
            if (remoteMode == true)
            {
                FtpFile file = (FtpFile) listModel.getElementAt(row);
                switch (col)
                {
                    case 0:
                        return file;
                    case 1:
                        // Directories give a null size, which the cell renderer draws as blank or
                        // "-- ".
                        if (file.isDirectory())
                        {
                            return null;
                        }
                        return new Long(file.getSize());
                    case 3:
                        return file.getLastModified();
                    case 2:
                        return AppResources.getInstance().getChooserHelper().getFileTypeDescription(file);
                    case 4:
                        return file.getOwner();
                    case 5:
                        return file.getLinkName();
                    case 6:
                        return file.getPermissions();
                    case 7:
                        // Remote column 7 repeats the bare file name.
                        return file.getName();
                }
            }
            else
            {
                FileEntry file = (FileEntry) listModel.getElementAt(row);
                String path = "";
                switch (col)
                {
                    case 0:
                        return file;
                    case 1:
                        // Missing files and directories both give a null size.
                        if (file.exists() && !file.isDirectory())
                        {
                            return new Long(file.getSize());
                        }
                        return null;
                    case 3:
                        if (!file.exists())
                        {
                            return null;
                        }

                        // File system roots that are not archives get no date; archives and
                        // ordinary entries return their last-modified time.
                        if (file.isArchive() ||
                                !AppResources.getInstance().getFileChooser().getFileSystemView().isFileSystemRoot(file.getFile()))
                        {
                            return file.getLastModified();
                        }
                        else
                        {
                            return null;
                        }
                    case 2:
                        if (!file.exists())
                        {
                            return null;
                        }
                        return AppResources.getInstance().getChooserHelper().getFileTypeDescription(file);
                    case 7:
                        // Builds two flag characters, "R" when the file is not writable and "H"
                        // when it is hidden, with "-" otherwise; a writable hidden file gives
                        // "-H".
                        if (file.exists() && (file.isArchive() || !AppResources.getInstance()
                                .getFileChooser().getFileSystemView().isFileSystemRoot(file.getFile())))
                        {
                            if (!file.canWrite())
                            {
                                path += "R";
                            }
                            else
                            {
                                path += "-";
                            }

                            if (file.getFile().isHidden())
                            {
                                path += "H";
                            }
                            else
                            {
                                path += "-";
                            }

                            return path;
                        }
                        else
                        {
                            return null;
                        }
                }
            }
            // Columns without a case in the current mode, such as local columns 4 to 6, show null.
            return null;

        }
        catch (Exception e)
        {
            // Any exception, such as a row element whose type does not match the mode, is logged
            // and shown as null so that painting continues.
            log.error(e.getMessage(), e);
            return null;
        }
    }
    //-------------------------------------------------------------------------
    // Implementation of ListDataListener

    public void contentsChanged(ListDataEvent e)
    {
        // Every list event refreshes the whole table instead of the changed interval, so all
        // visible cells are read again.
        fireTableDataChanged();
    }

    public void intervalAdded(ListDataEvent e)
    {
        fireTableDataChanged();
    }

    public void intervalRemoved(ListDataEvent e)
    {
        fireTableDataChanged();
    }
    //-------------------------------------------------------------------------

}
