/*
 * Turns a click on a table header into a sort: it finds the clicked column, ignores clicks near
 * column borders, toggles that column's state in the header renderer, and has the table's
 * QueueModel sort by that column.
 */
package unnamed;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public final class TableHeaderSortListener extends MouseAdapter {
  private JTableHeader header;
  private SortHeaderRenderer sorter;

  TableHeaderSortListener(JTableHeader jth, SortHeaderRenderer hr) {
    super();
    this.header = jth;
    this.sorter = hr;
  }

  public final void mouseClicked(MouseEvent e) {
    JTable table = ((JTableHeader) e.getSource()).getTable();
    TableColumnModel colModel = table.getColumnModel();
    int index = colModel.getColumnIndexAtX(e.getX());
    table.convertColumnIndexToModel(index);

    // A click to the right of the last column gives -1 and is ignored.
    if (index == -1) return;
    Rectangle rect = table.getTableHeader().getHeaderRect(index);
    // Leave out the column border so that resizing does not sort
    if (index == 0) {
        // The first column loses 3 pixels only on its right edge, while other columns shrink by 3
        // on both sides. For example, x=100,width=80 becomes x=103,width=74.
        rect.width -= 3;
    } else
        rect.grow(-3, 0);

    if (rect.contains(e.getX(), e.getY())) {
        int viewIndex = index;
        // The renderer is keyed by view index and the model sorts by model index, so both indexes
        // are kept.
        int convertIndex = this.header.getTable().convertColumnIndexToModel(
                viewIndex);
        this.sorter.toggleSort(viewIndex);
        if(this.header.getTable().isEditing())
        this.header.getTable().getCellEditor().stopCellEditing();
        boolean sortAscending = true;
        // Sort state 1 means descending; any other state sorts ascending.
        if(1 == this.sorter.getSortState(viewIndex)){
          sortAscending = false;
        }
        ((QueueModel)this.header.getTable().getModel()).startSorting(convertIndex,sortAscending);
        header.repaint();
    }
  }
}
