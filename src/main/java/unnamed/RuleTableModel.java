/*
 * Exposes a jets3t LifecycleConfig's rule list as a five-column table: enabled flag, id, prefix,
 * transition and expiration. Every cell is read from the list on each call, so changes to the
 * rules show after the next table event.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

import org.jets3t.service.model.LifecycleConfig;

/**
 * Table model listing lifecycle rules
 */
final class RuleTableModel extends DefaultTableModel {
	public static final int COL_ENABLED = 0;
	public static final int COL_RULE_NAME = 1;
	public static final int COL_PATH = 2;
	public static final int COL_TRANSITION = 3;
	public static final int COL_EXPIRATION = 4;

	/**
	 * Column count, which must match the length of COL_NAMES.
	 */
	public static final int COL_MAX = 5;

	public static final String[] COL_NAMES = { Translations.getMessage("Enabled"), Translations.getMessage("Rule Name"), Translations.getMessage("Path"),
			Translations.getMessage("Transition"), Translations.getMessage("Expiration") };

	LifecycleConfig rules = new LifecycleConfig();

	@Override
	public final int getColumnCount() {
		return COL_MAX;
	}

	@Override
	public final String getColumnName(int col) {
		return COL_NAMES[col];
	}

	@Override
	public final Object getValueAt(int row, int col) {
		// An out-of-range row returns null instead of throwing.
		if (row < 0 || row >= getRowCount()) {
			return null;
		}

		LifecycleConfig.Rule entry = this.rules.getRules().get(row);
		switch (col) {
		case COL_ENABLED:
			return entry.getEnabled();
		case COL_RULE_NAME:
			return entry.getId();
		case COL_PATH:
			return entry.getPrefix();
		case COL_TRANSITION:
			return entry.getTransition();
		case COL_EXPIRATION:
			return entry.getExpiration();
		default:
			return null;
		}
	}

	@Override
	public final int getRowCount() {
		// A null rules object reads as an empty table.
		if (this.rules == null) {
			return 0;
		}
		return this.rules.getRules().size();
	}

	@Override
	public final void removeRow(int row) {
		// An out-of-range row is ignored. A removal fires a full data-changed event because the
		// rows after it shift up.
		if (row < 0 || row >= this.rules.getRules().size()) {
			return;
		}
		this.rules.getRules().remove(row);

		fireTableDataChanged();
	}
}
