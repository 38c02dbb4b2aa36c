/*
 * Presents a list model as a table with one row per list element, taking the column count and
 * headers from SyncDialog.columnNames. The constructor registers it as a listener on the list, so
 * any added, removed or changed interval makes it refresh the whole table and then call the
 * callback's notifyDone before notifyUpdate.
 */
package unnamed;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableModel;

/** This class adapts a list model to the format of a TableModel.
 */
final class ListTableModel2 extends DefaultTableModel implements ListDataListener
{
    private ListModel model = null;
    private SyncCallback refresher = null;
    
        
    ListTableModel2(ListModel model, SyncCallback refresher) {
        super();
        this.model = model;
        this.refresher = refresher;
        this.model.addListDataListener(this);
    }
    public final int getRowCount()    { 
        if(model != null) return model.getSize();
        else return 0; 
    }
    public final int getColumnCount() { return SyncDialog.columnNames.length; }
    public final String getColumnName(int col) { return SyncDialog.columnNames[col]; }
    public final Class getColumnClass(int col) { return SyncPair.class; }
    /**
     * The column index is ignored: every cell in a row returns the same list element, which
     * getColumnClass reports as a SyncPair.
     */
    public final Object getValueAt(int row, int col) { return model.getElementAt(row); }
    public final boolean isCellEditable(int row, int col) { return false; }
    public final void intervalAdded(ListDataEvent ev) {
        fireTableDataChanged();
        refresher.notifyDone();
        refresher.notifyUpdate();
    }
    public final void intervalRemoved(ListDataEvent ev) {
        fireTableDataChanged();
        refresher.notifyDone();
        refresher.notifyUpdate();
    }
    public final void contentsChanged(ListDataEvent ev) {
        fireTableDataChanged();
        refresher.notifyDone();
        refresher.notifyUpdate();
    }
}
