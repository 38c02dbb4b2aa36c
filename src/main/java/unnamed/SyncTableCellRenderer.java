package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class SyncTableCellRenderer extends DefaultTableCellRenderer {
    SyncJob session;
    private Color defaultBackground;
    private static final Color RIGHT_ONLY_COLOR = new Color(0, 130, 0);

    public SyncTableCellRenderer(Color defaultBackground) {
        this.session = null;
        this.defaultBackground = null;
        this.defaultBackground = defaultBackground;
    }

    /**
     * getTableCellRendererComponent resets the tooltip to "" on every call, so cells without a
     * tooltip of their own show their text instead.
     */
    public final String getToolTipText() {
        if (super.getToolTipText() != null
                && !super.getToolTipText().equals(""))
            return super.getToolTipText();
        else
            return getText();
    }
    
    /*
     * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
     *      java.lang.Object, boolean, boolean, int, int)
     */
    public final Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        Component ret = this;
        this.setHorizontalAlignment(LEADING);
        this.setToolTipText("");
        this.setBorder(null);
        // Separator rows keep defaultBackground whether selected or not.
        if (!isSelected) {
            this.setForeground(table.getForeground());
            if (value instanceof String)
                this.setBackground(defaultBackground);
            else
                this.setBackground(table.getBackground());
        } else if (column == 3 || value instanceof String) {
            // The direction column and separator rows are never highlighted
            this.setForeground(table.getForeground());
            this.setBackground(this.defaultBackground);
        } else {
            this.setForeground(table.getSelectionForeground());
            this.setBackground(table.getSelectionBackground());
        }

        // Set on every call so font changes in GlobalOptions show up on the next repaint.
        this.setFont(GlobalOptions.getInstance().getTablesFont());

        // If value is a string, place it in the first column of the table,
        // otherwise pass the SyncPair
        // to the setValue method since it will depend on the actual column.
        if (value instanceof String) {
            if (column == 0) {
                // Without a session there is no base path to measure depth against, so the
                // separator cell stays empty.
                if (this.session != null) {
                    String s = value.toString();
    
                    // For separator rows, we should pass the whole string
                    // as a tooltip because the dialog may not be wide
                    // or elevated enough to show the full text in the
                    // column.
                    this.setToolTipText(s);
                    
                    // Show a number of dash characters as well, to
                    // indicate the separator entry.
                    
                    // Get the path separator of the left item, used to
                    // count the directory depth.
                    String leftName = null; 
                    if (this.session != null)
                        leftName = this.session.leftItem.getSite().getPathSeparator();
                    
                    String display = s;
                    int startPos = 
                        (this.session != null) ? 
                                this.session.leftItem.getPath().length() : 0;

                    // Count the occurrences of the separator after the
                    // left base path.
                    int count = 0;
                    int pos = -1;
                    // Counting starts at the end of the left base path. With base "/home" (length
                    // 5) and s "/home/a/b", separators are found at 5 and 7, giving count 2 and
                    // the text "|--/home/a/b". An empty base path gives no dashes.
                    while (startPos > 0) {
                        startPos = s.indexOf(leftName, startPos);
                        if (startPos > 0) {
                            pos = startPos;
                            count++;
                            startPos++;
                        }
                    }
                    
                    if (pos >= 0) {
                        // Create several dashes: |--... 
                        // The number of dashes will be equal to the
                        // number of occurrences found.
                        String dashes = "|-";
                        
                        for (int i = 1; i < count; i++) {
                            dashes += '-';
                        }
                        
                        display = dashes + s;
                    }
                    
                    this.setText(display);
                } else {
                    this.setText("");
                }
            } else
                this.setText("");

            this.setIcon(null);
            ret = this;
        }

        else {
			SyncPair p = (SyncPair) value;

			if (!isSelected) {
				switch (p.direction) {
				case 1:
					this.setForeground(Color.BLUE);
					break;
				case 2:
					this.setForeground(RIGHT_ONLY_COLOR);
					break;
				case 3:
					this.setForeground(Color.RED);
					break;
				}
			}
			// Columns: 0 left file, 1 left size, 2 left date, 3 direction icon, 4 right date, 5
			// right size, 6 right file.
			if (column == 0) {
				setValue(p.leftFile);
			} else if (column == 6) {
				setValue(p.rightFile);
			} else if (column == 3) {
				this.setText("");
				this.setBackground(this.defaultBackground);

				switch (p.direction) {
				case 0:
					this.setIcon(AppResources.dirEqualIcon);
					break;
				case 1:
					this.setIcon(AppResources.dirLeftIcon);
					break;
				case 2:
					this.setIcon(AppResources.dirRightIcon);
					break;
				case 3:
					this.setIcon(AppResources.dirUnequalIcon);
					break;
				case 4:
					this.setIcon(AppResources.dirDeleteIcon);
					break;
				default:
					this.setIcon(null);
				}

				this.setBorder(SyncDialog.bevelBorder);
			} else if (column == 1) {
				if (p.leftFile == null) {
					setValue((Long) null);
				} else {
					setValue(new Long(p.leftFile.getSize()));
				}
			} else if (column == 5) {
				if (p.rightFile == null) {
					setValue((Long) null);
				} else {
					setValue(new Long(p.rightFile.getSize()));
				}
			} else if (column == 2) {
				if (p.leftFile == null) {
					setValue((Date) null);
				} else {
					setValue(p.leftFile.getLastModified());
				}
			} else if (column == 4) {
				if (p.rightFile == null) {
					setValue((Date) null);
				} else {
					setValue(p.rightFile.getLastModified());
				}
			}
		}

        ret = this;
        return ret;
    }


    /*
     * @see javax.swing.table.DefaultTableCellRenderer#setValue(java.lang.Object)
     */
    public final void setValue(Object value) {
		// The icon is cleared first so a reused renderer does not keep the previous cell's icon.
		this.setIcon(null);

		if (value == null)
			this.setText("");
		else if (value instanceof FtpFile) {
			// If the FTP file is a link and its site allows it, show the
			// link target after the name.
			FtpFile item = (FtpFile) value;
			String displayPath = item.getName();
			if (item.isLink()) {
				Site s = (Site) item.getSite();
				if (s.resolveLinks)
					displayPath += " ---> " + item.getDisplayPath();
			}
			this.setText(displayPath);
			this.setToolTipText(item.getPath());

			this.setIcon(AppResources.getInstance().getChooserHelper().getIcon(item));
		} else if (value instanceof FileEntry) {
			FileEntry item = (FileEntry) value;
			this.setText(item.getName());
			this.setToolTipText(item.getPath());

			this.setIcon(AppResources.getInstance().getChooserHelper().getIcon(item));
		} else if (value instanceof Date) {
			this.setText((value == null) ? "" : GlobalOptions.getInstance().getDateFormat().format((Date) value));
		} else if (value instanceof Long) {
			// A size is shown with a trailing space, separating it from the next column.
			this.setText(IndexFormatter.formatSize(((Long) value).longValue()) + ' ');
		} else
			super.setValue(value);
    }

}
