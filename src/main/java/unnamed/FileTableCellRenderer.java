/*
 * Draws the cells of a file-listing table whose rows hold local FileEntry or remote FtpFile
 * objects, along with sizes, dates and strings. getTableCellRendererComponent sets alignment,
 * colours (the disconnected colour, zebra striping, and focused or unfocused selection) and the
 * "[..]" parent row, then hands the value to setValue, which chooses text and icon by the value's
 * type. The selected field, set in the first method, is read by setValue to keep link and archive
 * colouring off selected rows, so setValue relies on being called after it for the same cell. The
 * owner is cast to FilePanel to read the connection state.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a FileEntry or a FtpFile.
 */
public final class FileTableCellRenderer extends DefaultTableCellRenderer
{
    private ContentView owner;
    /**
     * Holds the selection state of the row being drawn; it is shared with setValue.
     */
    private boolean selected = false;
    /**
     * When true, row 0 is drawn as the parent entry "[..]", whatever its value.
     */
    private boolean showParentEntry = true;

    /**
     * Creates a new FileTableCellRenderer.
     *
     * @param owner Panel that uses this cell renderer
     */
	FileTableCellRenderer(ContentView owner, boolean showParentEntry)
    {
        this.owner = owner;
        setBorder(null);
        this.showParentEntry = showParentEntry;
    }

    /**
     * Determines the tooltip text.
     *
     * @return The tooltip text.
     */
    public final String getToolTipText()
    {
        return getText();
    }

    public final Component getTableCellRendererComponent(JTable table, Object value,
                                                      boolean isSelected, boolean hasFocus,
													  int row, int column)
    {
        // Right-align columns 1 and 7
        if (column == 1 || column == 7)
        {
            setHorizontalAlignment(SwingConstants.TRAILING);
        }
        else
        { 
            setHorizontalAlignment(SwingConstants.LEADING);
        }

        // Set colors and font
        selected = table.isRowSelected(row);
        if (selected == false)
        {
            if (!((FilePanel) owner).isConnected())
            {
                setForeground(AppResources.disconnectedColor);
            }
            else
            {
                setForeground(table.getForeground());
            }
            // Use zebra background on odd rows
            if ((row % 2) == 0)
            {
                setBackground(table.getBackground());
            }
            else
            {
                // Check if spare color is initialized
                if (GlobalOptions.getInstance().spareColor == null ||
                        GlobalOptions.getInstance().spareColor.getRGB() != GlobalOptions.getInstance().tableBackgroundColor)
                {
                    GlobalOptions.getInstance().spareColor = new Color(GlobalOptions.getInstance().tableZebraBackgroundColor);
                }
                setBackground(GlobalOptions.getInstance().spareColor);
            }
        }
        else
        {
            
            // Selected rows get full selection colours when the table has focus or its panel is
            // the active site; otherwise they get the unfocused colour, which shows which panel is
            // active.
            if (selected == true &&
                (table.isFocusOwner() ||
                owner.equals(AppResources.getInstance().activeSite)))
            {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
            else if (selected == true)
            {
                setForeground(table.getForeground());
                setBackground(AppResources.tableRowUnfocusedColor);
            }
        }
        setFont(GlobalOptions.getInstance().getTablesFont());

         
		// Show parent (..) icon/text
		if (row == 0 && showParentEntry)
        {
		    if (column == 0)
		    {
                setText("[..]");

                Icon icon = AppResources.upFolderIcon;
                if (icon != null)
                {
		            this.setIcon(icon);
                }
		    }
		    else
		    {
                setIcon(null);
		        setText("");
            }
        }
		// Show file/folder icon/text
		else
		{
			// Size column
            if (column == 1)
            {
                setIcon(null);
				// A null size, which ListTableModel returns for directories and missing files,
				// shows "-- " on macOS and nothing elsewhere.
				if (value == null)
				{
                    if (Platform.isMacOs())
                    {
                        setText("-- ");
                    }
                    else
                    {
                        setText("");
                    }
				}
				else
				{
					setValue(value);
				}
			}
			else
			{
				setValue(value);
			}
		}

        return this;
    }

    /**
     * FtpFile is tested before FileEntry; values of any other type fall through to the plain label
     * text.
     */
    public final void setValue(Object p_Value)
    {
        // Set icon and text for file
        boolean connected = ((FilePanel)owner).isConnected();
        // The icon is cleared first so that dates, sizes and strings do not keep the icon of the
        // previous cell.
        setIcon(null);
        if (p_Value instanceof FtpFile)
        {
            FtpFile remoteFile = (FtpFile)p_Value;
            String name = remoteFile.getName();

            // Handle links
            if (remoteFile.isLink())
            {
                Site bookmark = (Site)remoteFile.getSite();
                // When the site resolves links, the name gets the target appended, as in "lib --->
                // " followed by the display path.
                if (bookmark.resolveLinks == true)
                {
                    name += " ---> ";
                    name += remoteFile.getDisplayPath();

                    // The link colour applies only on unselected rows while connected, so the
                    // disconnected colour and the selection colours take precedence.
                    if (connected == true && selected == false)
                    {
                        setForeground(GlobalOptions.getInstance().getTableLinkArchiveColor());
                    }
                }
            }
           
           
            setText(name);
            setIcon(AppResources.getInstance().getChooserHelper().getIcon(remoteFile));
        }
        else if (p_Value instanceof FileEntry)
	    {
            FileEntry file = (FileEntry)p_Value;
            
            String name = file.getDisplayName();
			if (name == null || name.equals("")) 
			{
				name = file.getDisplayName();
			}

            // Archives are recognised by name alone, and only unselected rows are recoloured.
            if (selected == false && ArchiveFile.isArchiveName(name))
			{
                setForeground(GlobalOptions.getInstance().getTableLinkArchiveColor());
			}

            setText(name);
            setIcon(AppResources.getInstance().getChooserHelper().getIcon(file));
        }
        // Set date and time for modified column
        else if (p_Value instanceof Date)
        {
            setText(p_Value == null ? "" : GlobalOptions.getInstance().getDateFormat().format((Date)p_Value));
        }
        // Size column
        else if (p_Value instanceof Long)
        {
            // The trailing space keeps the right-aligned size away from the cell edge.
            setText(IndexFormatter.formatSize(((Long)p_Value).longValue()) + ' ');
        }
        else
        {
            super.setValue(p_Value);
        }
    }
}
