package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;

/**
 * The table of the file panels and of the transfer queue. The models sort
 * their rows themselves (in a sort thread); the table sorts its view only
 * when isSorting() is set, through its RowSorter.
 */
public class QueueTable extends JTable {

	/**
	 * Whether the tables sort their view themselves instead of their models.
	 */
	private static boolean sorting = false;

	/**
	 * The scroll pane the table is shown in.
	 */
	public JScrollPane scrollPane = null;

	public QueueTable(TableModel model) {
		super(model);
	}

	/**
	 * @return true when the tables sort their view themselves
	 */
	public static boolean isSorting() {
		return sorting;
	}

	/**
	 * Sorts the view by a column of the model, when the table has a sorter.
	 *
	 * @param column the column index in the model
	 * @param ascending the sort order
	 */
	public void sortByColumn(int column, boolean ascending) {
		RowSorter<? extends TableModel> sorter = getRowSorter();
		// Columns outside the model and tables without a sorter are ignored rather than thrown on,
		// so callers may pass any model column unchecked.
		if (sorter == null || column < 0 || column >= getModel().getColumnCount()) {
			return;
		}
		// A single key replaces all earlier keys, so only this column orders the view.
		List<RowSorter.SortKey> keys = new ArrayList<RowSorter.SortKey>(1);
		keys.add(new RowSorter.SortKey(column, ascending ? SortOrder.ASCENDING : SortOrder.DESCENDING));
		sorter.setSortKeys(keys);
	}
}
