package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A table of the signing policies of policy.xml.
 * 
 * @see PolicyListDialog
 * @see UrlGeneratorDialog
 */
final class PolicyTableModel extends AbstractTableModel {
	private static Log log = LogFactory.getLog(PolicyTableModel.class);

	public static final int COL_NAME = 0;
	public static final int COL_SUBTYPE = 1;
	public static final int COL_KEY_PAIR_ID = 2;
	public static final int COL_DESCRIPTION = 3;

	/**
	 * Translated once, when the class loads; a later change of language does not relabel the
	 * columns.
	 */
	public static final String[] COL_NAMES = new String[] {
			Translations.getMessage("Name"),
			Translations.getMessage("Policy"),
			Translations.getMessage("Key pair ID"),
			Translations.getMessage("Description") };

	/** The policies shown; replaced by {@link #load(FileEntry)}. */
	PolicyContainer container = PolicyDocument.createInstance();

	@Override
	public final int getRowCount() {
		// The field is package-visible and may be set to null; that shows as an empty table.
		if (container == null) {
			return 0;
		}
		return container.getPolicies().size();
	}

	@Override
	public final int getColumnCount() {
		return COL_NAMES.length;
	}

	@Override
	public final String getColumnName(int column) {
		return COL_NAMES[column];
	}

	@Override
	public final Class<?> getColumnClass(int column) {
		return String.class;
	}

	@Override
	public final Object getValueAt(int row, int column) {
		// A row out of range gives null instead of throwing.
		if (row < 0 || row >= getRowCount()) {
			return null;
		}
		PolicyElement policy = container.getPolicies().get(row);
		switch (column) {
		case COL_NAME:
			return policy.getName();
		case COL_SUBTYPE:
			return policy.getSubType();
		case COL_KEY_PAIR_ID:
			return policy.getKeyPairId();
		case COL_DESCRIPTION:
			return policy.getDescription();
		default:
			return "";
		}
	}

	@Override
	public final boolean isCellEditable(int row, int column) {
		return false;
	}

	/** Removes the policy of the given row. */
	public final void removeRow(int row) {
		if (row >= 0 && row < getRowCount()) {
			container.getPolicies().remove(row);
			// Fired after the list has changed, so listeners already see the new row count.
			fireTableRowsDeleted(row, row);
		}
	}

	/**
	 * Reads the policies from a policy.xml file; they replace the shown ones.
	 * @return false if the file is empty, missing or not a policy file (nothing changes then)
	 */
	public final boolean load(FileEntry file) {
		// An empty or missing file is refused before it is opened, so the policies shown stay as
		// they are.
		if (file == null || !file.exists() || file.getSize() <= 0) {
			return false;
		}
		InputStream in = null;
		try {
			in = file.openInputStream();
			// The container is replaced only after a complete parse. If parsing throws an
			// IOException, the old policies remain.
			container = PolicyDocument.parse(new InputStreamReader(in, "UTF-8"), false);
			fireTableDataChanged();
			return true;
		} catch (IOException e) {
			log.error("Failed to read the policies from " + file.getPath(), e);
			return false;
		} finally {
			// Runs on every path, including a failed parse.
			IoUtils.closeQuietly(in);
		}
	}

	/**
	 * Writes the policies to a policy.xml file.
	 * @return false if the file could not be written
	 */
	public final boolean save(FileEntry file) {
		OutputStream out = null;
		try {
			out = file.openOutputStream();
			// write closes the stream itself, so the quiet close below is a second close.
			container.write(out);
			return true;
		} catch (IOException e) {
			log.error("Failed to save the policies to " + file.getPath(), e);
			return false;
		} finally {
			IoUtils.closeQuietly(out);
		}
	}
}
