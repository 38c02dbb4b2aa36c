package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Model to manage the Metadata attributes.  This is an extension on the
 * {@link javax.swing.table.TableModel table model}.
 */
public final class MetadataTableModel extends DefaultTableModel
{
	public static final String[] METADATA_COL_NAMES = new String[] { Translations.getMessage("Name"), Translations.getMessage("Value") };
	public static final int METADATA_COL_KEY = 0;
	public static final int METADATA_COL_VALUE = 1;
	/** The column widths */
	public static final int[] METADATA_COL_WIDTHS = new int[]{ 40, 80 };
	/** Whether the Table can be edited */
	public boolean editable = true;

	/**
	 * Map of Metadata that are constant (cannot be deleted or modified by the user).
	 */
	final Map constantHeaders = new LinkedHashMap();

	/**
	 * Map of Metadata that are modifiable (user can delete them and put a value next to them).
	 */
	final Map modifiableHeaders = new LinkedHashMap();

	/**
	 * Map of Metadata that user wants to remove.
	 * Initialized with the empty Map.
	 */
	public final Map toBeRemovedHeaders = new LinkedHashMap();

	/**
	 * Map of Metadata that user wants to add, or to update.
	 * Initialized with the empty Map.
	 */
	public final Map toBeAddedMetadata = new LinkedHashMap();

	/**
	 * Span information for the section label rows.
	 */
	final RowSpanProvider spanProvider = new RowSpanProvider();

	// metadataCategoryLabels
	String constantHeadersLabel = Translations.getMessage("Constant Headers");
	private String removedHeadersLabel = Translations.getMessage("To be Removed Headers");
	String modifiableHeadersLabel = Translations.getMessage("Modifiable Headers");
	private String addedHeadersLabel = Translations.getMessage("To be Added_Updated Metadata Headers");

	/**
	 * Return the number of rows for the table.
	 */
	public final int getRowCount()
	{
		// Rows are laid out by section in this order: constant, modifiable, to be removed, to be
		// added. Each non-empty section adds one label row before its entries, and an empty
		// section adds no rows. Example: 2 constant, 0 modifiable, 1 removed and 3 added give 3 +
		// 0 + 2 + 4 = 9 rows.
		try
		{
			return
				this.constantHeaders.size() +
				((this.constantHeaders.size() > 0) ? 1 : 0) +
				this.modifiableHeaders.size() +
				((this.modifiableHeaders.size() > 0) ? 1 : 0) +
				this.toBeRemovedHeaders.size() +
				((this.toBeRemovedHeaders.size() > 0) ? 1 : 0) +
				this.toBeAddedMetadata.size() +
				((this.toBeAddedMetadata.size() > 0) ? 1 : 0)
				;
		}
		catch (Exception e) { e=null; }
		// Reached only if a size call throws; the table then shows no rows.
		return 0;
	}

	/**
	 * Return the number of columns for the table.
	 */
	public final int getColumnCount()
	{
		return METADATA_COL_NAMES.length;
	}

	/**
	 * Return the name for the column named by <var>columnIndex</var>.
	 */
	public final String getColumnName(int columnIndex)
	{
		return METADATA_COL_NAMES[columnIndex];
	}

	/**
	 * Always return String.class.
	 */
	public final Class getColumnClass(int columnIndex)
	{
		return String.class;
	}

	/**
	 * Return the value for the cell at <var>row</var> and <var>column</var>.
	 * Section label rows return the label text.
	 * <p>
	 * If <var>column</var> is METADATA_COL_KEY, return the name.  If  <var>column</var>
	 * is METADATA_COL_VALUE, return the value.
	 */
	public final Object getValueAt(int row, int column)
	{
		// Each block subtracts the rows of the sections before it, so at most one block matches a
		// given row. The maps keep insertion order, and that order decides which row shows which
		// entry.
		Map.Entry entry = null;
		// Constant metadata
		if (row < this.constantHeaders.size() + 1 && this.constantHeaders.size() > 0)
		{
			//////// Label text
			if (row == 0) return this.constantHeadersLabel;
			int i = 0;
			for (Iterator ii = this.constantHeaders.entrySet().iterator(); ii.hasNext();)
			{
				entry = (Map.Entry) ii.next();
				// Offset 0 within a section is its label, so the entry for offset n is the (n-1)th
				// in iteration order.
				if (i == (row - 1)) break; i++;
			}
		}
		// Modifiable metadata
		int row1 = row; int row0;
		// Example: with 2 constant headers, row 3 gives row0 = 0, the modifiable label, and row 4
		// gives the first modifiable entry.
		if ((row0 = (row1 - (this.constantHeaders.size() + ((this.constantHeaders.size() > 0) ? 1 : 0)))) >= 0 && row0 < this.modifiableHeaders.size() + 1 && this.modifiableHeaders.size() > 0)
		{
			//////// Label text
			if (row0 == 0) return this.modifiableHeadersLabel;
			int i = 0;
			for (Iterator ii = this.modifiableHeaders.entrySet().iterator(); ii.hasNext();)
			{
				entry = (Map.Entry) ii.next();
				if (i == (row0 - 1)) break; i++;
			}
		}
		// To be removed metadata
		int row2;
		if ((row2 = (row0 - (this.modifiableHeaders.size() + ((this.modifiableHeaders.size() > 0) ? 1 : 0)))) >= 0 && row2 < this.toBeRemovedHeaders.size() + 1 && this.toBeRemovedHeaders.size() > 0)
		{
			//////// Label text
			if (row2 == 0) return this.removedHeadersLabel;
			int i = 0;
			for (Iterator ii = this.toBeRemovedHeaders.entrySet().iterator(); ii.hasNext();)
			{
				entry = (Map.Entry) ii.next();
				if (i == (row2 - 1)) break; i++;
			}
		}
		// To be updated metadata
		int row3;
		if ((row3 = (row2 - (this.toBeRemovedHeaders.size() + ((this.toBeRemovedHeaders.size() > 0) ? 1 : 0)))) >= 0 && row3 < this.toBeAddedMetadata.size() + 1 && this.toBeAddedMetadata.size() > 0)
		{
			//////// Label text
			if (row3 == 0) return this.addedHeadersLabel;
			int i = 0;
			for (Iterator ii = this.toBeAddedMetadata.entrySet().iterator(); ii.hasNext();)
			{
				entry = (Map.Entry) ii.next();
				if (i == (row3 - 1)) break; i++;
			}
		}

		// entry stays null for rows past the last section, so those rows, like any column other
		// than key or value, yield null.
		if (entry != null)
		{
			if (column == MetadataTableModel.METADATA_COL_KEY) { // Return the key
				return entry.getKey();
			} else if (column == MetadataTableModel.METADATA_COL_VALUE) {  // Return the value
				return entry.getValue();
			}
		}

		// Fail by default
		return null;
	}

	/**
	 * Set the value of the Row Object named by <var>row</var>.
	 * Only rows of the to be added/updated metadata are changed; the
	 * value is stored under the key shown in the row.
	 */
	public final void setValueAt(Object aValue, int row, int column)
	{
		int offset = (this.constantHeaders.size() + ((this.constantHeaders.size() > 0) ? 1 : 0));
		int i;
		// i is the offset within the to-be-added section, and i > 0 keeps its label row from being
		// written. Example: 1 constant, 0 modifiable and 2 removed headers; row 6 gives 6 - 2 - 0
		// - 3 = 1, the first added entry.
		if ((i = ((offset = (row - offset)) - (this.modifiableHeaders.size() + ((this.modifiableHeaders.size() > 0) ? 1 : 0)) - (this.toBeRemovedHeaders.size() + ((this.toBeRemovedHeaders.size() > 0) ? 1 : 0)))) > 0 && i < this.toBeAddedMetadata.size() + 1 && this.toBeAddedMetadata.size() > 0)
		{
			Object cacheKey;
			// Only the value column is written. Re-putting an existing key replaces its value but
			// keeps its position in the map, so the row does not move.
			if ((cacheKey = this.getValueAt(row, 0)) == null || column != MetadataTableModel.METADATA_COL_VALUE) return;
			this.toBeAddedMetadata.put(cacheKey, aValue);
			this.fireTableRowsUpdated(row, row);
		}
	}

	/**
	 * Whether the specified cell is editable.
	 */
	public final boolean isCellEditable(int row, int column)
	{
		if (!this.editable) return false;
		// Update metadata - return false if the row index is out of bounds
		int offset = (this.constantHeaders.size() + ((this.constantHeaders.size() > 0) ? 1 : 0));
		int i;
		// Within the table, only entry rows of the to-be-added section are editable; its label row
		// (i == 0) and all earlier sections are read-only.
		if ((i = ((offset = (row - offset)) - (this.modifiableHeaders.size() + ((this.modifiableHeaders.size() > 0) ? 1 : 0)) - (this.toBeRemovedHeaders.size() + ((this.toBeRemovedHeaders.size() > 0) ? 1 : 0)))) > 0 && this.toBeAddedMetadata.size() > 0)
			return true;
		return false;
	}

	/**
	 * Remove the <var>row</var> from the interface display.
	 * @param ownerDialog The parent that will be used to ask for user input about which value to remove
	 * @param row Request to remove this row in the interface display
	 */
	public final void removeRow(Dialog ownerDialog, int row)
	{
		boolean modified = false;
		// The key is read before any map changes, because moving entries shifts which row maps to
		// which key.
		Object key = this.getValueAt(row, 0);
		// Move a modifiable metadata to the to be removed metadata
		int row0 = row;
		// The test row0 > 0 excludes the modifiable label. Label rows and constant rows match no
		// section below and end at the input prompt.
		if ((row0 = (row0 - (this.constantHeaders.size() + ((this.constantHeaders.size() > 0) ? 1 : 0)))) > 0 && row0 < this.modifiableHeaders.size() + 1 && this.modifiableHeaders.size() > 0)
		{
			List targets = new ArrayList();
			// targets holds at most this one key, and only if it is still present in
			// modifiableHeaders.
			if (key != null) targets.add(key);
			if (targets.size() > 0) for (int i = 0; i < targets.size(); i++)
			{
				if (!this.modifiableHeaders.containsKey(targets.get(i)))
				{
					targets.remove(i); i--;
				}
			}
			for (int i = 0; i < targets.size(); i++)
			{
				this.modifiableHeaders.remove(targets.get(i));
				// Moved headers carry an empty value, so their value cell in the removed section
				// shows blank.
				this.toBeRemovedHeaders.put(targets.get(i), "");
				modified = true;
			}
			// The return is unconditional, so a modifiable row never reaches the prompt even when
			// nothing moved.
			if (modified) this.fireTableDataChanged(); return;
		}
		// Remove a user-removed metadata (remove the associated removal key)
		int row1;
		if ((row1 = (row0 - (this.modifiableHeaders.size() + ((this.modifiableHeaders.size() > 0) ? 1 : 0)))) > 0 && row1 < this.toBeRemovedHeaders.size() + 1 && this.toBeRemovedHeaders.size() > 0)
		{
			this.toBeRemovedHeaders.remove(key); this.fireTableDataChanged(); return;
		}
		// Remove a user-added/updated metadata
		int row2;
		if ((row2 = (row1 - (this.toBeRemovedHeaders.size() + ((this.toBeRemovedHeaders.size() > 0) ? 1 : 0)))) > 0 && row2 < this.toBeAddedMetadata.size() + 1 && this.toBeAddedMetadata.size() > 0)
		{
			this.toBeAddedMetadata.remove(key); this.fireTableDataChanged(); return;
		}
		// Create new "to be removed' metadata
		// Without a parent dialog, do not do anything more
		if (ownerDialog == null) return;
		// Get the header to be removed from the interface user
		String removed = JOptionPane.showInputDialog(ownerDialog, Translations.getMessage("Input the key to be removed") + ":");
		// A cancelled dialog (null) or blank input leaves the model unchanged. The key is stored
		// trimmed, and an existing key keeps its position.
		if (removed != null && !removed.trim().equals(""))
		{
			this.toBeRemovedHeaders.put(removed.trim(), "");
			this.fireTableDataChanged();
		}
	}

	/**
	 * Whether the passed-in <var>row</var> is a user-modifiable row (outside the label separators).
	 */
	public final boolean isModifiableRow(int row)
	{
		int row0 = row;
		// True only for entry rows of the modifiable section, never for its label.
		if ((row0 = (row0 - (this.constantHeaders.size() + ((this.constantHeaders.size() > 0) ? 1 : 0)))) > 0 && row0 < this.modifiableHeaders.size() + 1 && this.modifiableHeaders.size() > 0)
			return true;
		return false;
	}

	/**
	 * Whether the passed-in <var>row</var> is a section 'label' row.
	 */
	public final boolean isSectionHeaderRow(int row)
	{
		// Label rows sit at each non-empty section's start. Example: 2 constant and 3 modifiable
		// headers put labels at rows 0 and 3, and the next non-empty section's label at row 7.
		if (row == 0 && this.constantHeaders.size() > 0) return true;
		int row0 = row;
		if ((row0 = (row0 - (this.constantHeaders.size() + ((this.constantHeaders.size() > 0) ? 1 : 0)))) == 0 && this.modifiableHeaders.size() > 0) return true;
		int row1;
		if ((row1 = (row0 - (this.modifiableHeaders.size() + ((this.modifiableHeaders.size() > 0) ? 1 : 0)))) == 0 && this.toBeRemovedHeaders.size() > 0) return true;
		int row2;
		if ((row2 = (row1 - (this.toBeRemovedHeaders.size() + ((this.toBeRemovedHeaders.size() > 0) ? 1 : 0)))) == 0 && this.toBeAddedMetadata.size() > 0) return true;
		return false;
	}

	/**
	 * Each array holds a description followed by suggested values. Existing keys of the same name
	 * are overwritten.
	 */
	public static void populateDefaultHeaders(Map target)
	{
		target.put("Allow", new String[] {
			"Valid actions for a specified resource", "GET", "HEAD"
		});
		target.put("Cache-Control", new String[] {
			"Whether proxies/client may cache this object", "no-cache"
		});
		target.put("Content-Language", new String[] {
			"The language the content is in"
		});
		Date now = new Date();
		// Expires defaults to the current instant, formatted with an HTTP-date style pattern in
		// GMT.
		SimpleDateFormat clientDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		clientDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String future = clientDateFormat.format(now);
		target.put("Expires", new String[] {
			"Gives the date/time after which the response is considered stale", future
		});
		target.put("From", new String[] {
			"The email address of the user making the request"
		});
		target.put("x-amz-storage-class", new String[] {
			"Storage Class", "REDUCED_REDUNDANCY", "STANDARD"
		});
	}

	/**
	 * Create a cell renderer that highlights the section label rows.
	 *
	 * @param headersHighlight		background color of the label rows
	 */
	public final HighlightCellRenderer createRenderer(Color headersHighlight)
	{
		return new HighlightCellRenderer(headersHighlight);
	}

	/**
	 * A specialty cell renderer that renders 'labels' with a color in the
	 * background.
	 */
	final class HighlightCellRenderer extends DefaultTableCellRenderer
	{
		/** The header label color */
		private Color highlight = null;

		/** The owning table model */
		private MetadataTableModel owner;

		/**
		 * Construct a renderer using the given label background color.
		 *
		 * @param headersHighlight	background color of the label rows
		 */
		public HighlightCellRenderer(Color headersHighlight)
		{
			super();
			this.owner = MetadataTableModel.this;
			this.highlight = headersHighlight;
		}

		/**
		 * Falls back to the cell text. Because every render sets the tooltip to "", each cell's
		 * tooltip is its own text.
		 */
		public final String getToolTipText()
		{
			if (super.getToolTipText() == null || super.getToolTipText().equals("")) return this.getText();
			return super.getToolTipText();
		}

		public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Clear previous state and get status for the current row
			this.setToolTipText("");
			this.setBorder(null);
			this.setIcon(null);
			boolean emphasize;
			if (emphasize = this.owner.isSectionHeaderRow(row)) this.setHorizontalAlignment(SwingConstants.CENTER);
			else this.setHorizontalAlignment(SwingConstants.LEADING);
			boolean noSel = (!isSelected);

			if (noSel)
			{
				this.setForeground(table.getForeground());
				if (emphasize) this.setBackground(this.highlight);
				else this.setBackground(table.getBackground());
			}
			else if (emphasize)
			{
				this.setForeground(table.getForeground());
				this.setBackground(this.highlight);
			}
			else
			{
				this.setForeground(table.getSelectionForeground());
				this.setBackground(table.getSelectionBackground());
			}
			// The font is read on every call, so a changed option applies at the next repaint.
			this.setFont(GlobalOptions.getInstance().getTablesFont());

			// Update the row label
			if (value == null) this.setText("");
			else this.setText(value.toString());
			return this;
		}

	}

	/**
	 * Tells the table how many columns each row spans: label rows span
	 * both columns, all other rows one.
	 */
	final class RowSpanProvider implements SpanModel
	{
		private MetadataTableModel owner;

		RowSpanProvider()
		{
			this.owner = MetadataTableModel.this;
		}

		/**
		 * Return the number of columns the cells of <var>row</var> span.
		 */
		public final int getSpan(int row)
		{
			// Label rows span both columns
			if (this.owner.isSectionHeaderRow(row)) return 2;
			// Default span is one cell.
			return 1;
		}

		/**
		 * Always return 0 if the row is a group label so the renderer will
		 * start in the first column.
		 */
		public final int resolveColumn(int row, int column)
		{
			// Label rows start in the first column
			if (this.owner.isSectionHeaderRow(row)) return 0;
			// Default span is one column per row.
			return column;
		}

	}

}
