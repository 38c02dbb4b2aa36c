/*
 * Renders lifecycle rule cells. A Boolean becomes a fresh checkbox, a string is shown as text, and
 * a time event shows as a localized date or as a number of days. Any other value, including a time
 * event with neither a date nor days, falls back to the default rendering.
 */
package unnamed;

import java.awt.Component;
import java.text.DateFormat;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jets3t.service.model.LifecycleConfig;

final class RuleCellRenderer extends DefaultTableCellRenderer {
	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		Component renderer = null;

		if (value instanceof Boolean) {
			JCheckBox c = new JCheckBox();
			c.setSelected((Boolean) value);
			renderer = c;
		} else if (value instanceof String) {
			setText((String) value);
			renderer = this;
		} else if (value instanceof LifecycleConfig.TimeEvent) {
			LifecycleConfig.TimeEvent e = (LifecycleConfig.TimeEvent) value;

			if (e.getDate() != null) {
				setText(DateFormat.getDateInstance().format(e.getDate()));
				renderer = this;
			} else if (e.getDays() != null) {
				setText(e.getDays().toString() + " " + Translations.getMessage("Days"));
				renderer = this;
			}
		}
		if (renderer != null) {
			// Colours follow the table's row selection rather than the isSelected argument.
			if (!table.isRowSelected(row)) {
				renderer.setForeground(table.getForeground());
				renderer.setBackground(table.getBackground());
			} else {
				this.setForeground(table.getSelectionForeground());
				this.setBackground(table.getSelectionBackground());
			}
			return renderer;
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

}
