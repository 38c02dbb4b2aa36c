/*
 * Swing table cell renderer that copies the icon and text of a JLabel cell value onto itself and
 * paints a white background. When bordered, it frames the cell with a matte border in the table's
 * selection or normal background colour.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

final class MatteBorderCellRenderer extends JLabel implements TableCellRenderer {
	private Border unselectedBorder = null;
	private Border selectedBorder = null;
	private boolean bordered = true;

	public MatteBorderCellRenderer(boolean enableBorder) {
		this.bordered = true;
		setOpaque(true);
	}

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The cell value must be a JLabel; any other value fails this cast.
		setIcon(((JLabel)value).getIcon());
		setText(((JLabel)value).getText());
		setBackground(Color.white);
		if (this.bordered) {
			if (isSelected) {
				// Each border is built once on first use and then cached, so later changes to the
				// table's colours are not picked up.
				if (this.selectedBorder == null) {
					this.selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
				}
				setBorder(this.selectedBorder);
			} else {
				if (this.unselectedBorder == null) {
					this.unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
				}
				setBorder(this.unselectedBorder);
			}
		}
		return this;
	}
}
