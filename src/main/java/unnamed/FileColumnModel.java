package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Column model of a file table whose columns can be hidden and shown
 * again (the view menu). Hidden columns are kept and come back at their
 * place in model order.
 */
public class FileColumnModel extends DefaultTableColumnModel
{
	/** Every column ever added, shown or hidden, in the order added. */
	private final List<TableColumn> allColumns = new ArrayList<TableColumn>();

	@Override
	public void addColumn(TableColumn column)
	{
		// Guards against a second copy of the same column in the list.
		if (!allColumns.contains(column))
			allColumns.add(column);
		super.addColumn(column);
	}

	/**
	 * Returns the column showing the given model column, hidden or not, or
	 * null when there is none.
	 */
	public TableColumn getColumnByModelIndex(int modelIndex)
	{
		for (TableColumn column : allColumns)
		{
			if (column.getModelIndex() == modelIndex)
				return column;
		}
		return null;
	}

	/**
	 * Returns true when the column is shown.
	 */
	public boolean isColumnVisible(TableColumn column)
	{
		// tableColumns holds only the shown columns; allColumns also holds hidden ones.
		return tableColumns.contains(column);
	}

	/**
	 * Shows or hides a column. A column shown again goes back to its place
	 * among the shown columns (order of model index).
	 */
	public void setColumnVisible(TableColumn column, boolean visible)
	{
		if (column == null || visible == isColumnVisible(column))
			return;
		if (!visible)
		{
			// super is called directly so the column stays in allColumns and can be shown again;
			// the overridden removeColumn would drop it.
			super.removeColumn(column);
			return;
		}
		// Appended at the end, then moved into place.
		super.addColumn(column);
		// Move it before the first shown column with a larger model index
		int from = tableColumns.indexOf(column);
		int to = from;
		for (int i = 0; i < tableColumns.size(); i++)
		{
			if (tableColumns.get(i).getModelIndex() > column.getModelIndex())
			{
				to = i;
				break;
			}
		}
		// Shown model indices 0, 2, 3 with column 1 appended: from 3, to 1.
		if (to != from)
			moveColumn(from, to);
	}

	@Override
	public void removeColumn(TableColumn column)
	{
		// A column removed this way is gone for good, unlike a hidden one.
		allColumns.remove(column);
		super.removeColumn(column);
	}
}
