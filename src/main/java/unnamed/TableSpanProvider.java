package unnamed;

import javax.swing.JTable;

/**
 * Helper class that forms a bridge between the sync dialog's filter/sort
 * model and the JTable as its implementation.
 */
final class TableSpanProvider implements SpanModel {

    /**
     * Must be set before either method is called.
     */
    JTable table;

    /**
     * Returns the column span given the index of the row. Note
     * that the span will be 1 except if the value of the first
     * column is a String object (and not a SyncPair object as
     * part of a listing). In this case, the column span will
     * be equal to the number of column names.
     * 
     * If the row at the given index contains only one column,
     * we assume the row to be a header or separator row and
     * its contents should span over the rest of the table
     * as well.
     */
    @Override
    public final int getSpan(int row) {
        // Separator rows hold a String where other rows hold a SyncPair, matching what
        // SyncListModel inserts.
        Object firstColumn = this.table.getValueAt(row, 0);
        
        // Separator rows should span all columns
        if (firstColumn != null 
                && firstColumn instanceof String)
            return SyncDialog.columnNames.length;
        else
            return 1;
    }

    /**
     * Returns the column that holds the contents of the given cell:
     * the first column for separator rows, the given column otherwise.
     */
    @Override
    public final int resolveColumn(int row, int column) {
        // Every cell of a separator row resolves to column 0, where the renderer draws the
        // separator text.
        Object firstColumn = this.table.getValueAt(row, 0);
        if (firstColumn != null 
                && firstColumn instanceof String)
            return 0;
        else
            return column;
    }
    
}
