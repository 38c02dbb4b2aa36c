package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The properties for a specific queue.
 *
 */
public class QueuePropertiesDialog extends JDialog {

    private static Log log = LogFactory.getLog(QueuePropertiesDialog.class);

    /**
     * The identifier of queue panel as owner.
     */
    QueuePanel owner = null;

    public static final String[] COLUMN_NAMES =
            {Translations.getMessage("Types"),
                    Translations.getMessage("Files"),
                    Translations.getMessage("Folders"),
                    Translations.getMessage("Size")};

    public static final int[] COLUMN_WIDTHS = {100, 30, 30, 30};

    private JTable queueTable = null;
    private CloseAction closeAction = new CloseAction();
    private JButton okButton;

    /**
     * Constructor, do the initialization for current dialog.
     *
     * @param frame the parent frame
     * @param modal unused, the dialog is always modal.
     * @param argOwner the identifier of queue panel(owner).
     */
    public QueuePropertiesDialog(final Frame frame,
                                 final boolean modal,
                                 final QueuePanel argOwner) {
        super(frame, Translations.getMessage("Queue Properties"), true);

        this.owner = argOwner;

        this.okButton = new JButton();
        super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ResourceBundle r = ResourceBundle.getBundle(
                "resources/bundle/strings");
        this.okButton.setText(r.getString(
                "ok"));
        this.okButton.addActionListener(new ActionListener() {

            @Override
            public final void actionPerformed(final ActionEvent e) {
                QueuePropertiesDialog.this.dispose();
            }
        });
        this.getContentPane().add(okButton, BorderLayout.SOUTH);
        this.pack();

        buildTable();

        this.okButton.requestFocus();

        // This fixed size replaces the size computed by pack() above.
        this.setSize(350, 280);
    }

    /**
     * Build The stats table.
     */
    private void buildTable() {
        QueueStatsModel model = new QueueStatsModel();
        SpanProviderImpl spanProvider = new SpanProviderImpl();
        queueTable = new SpanTable(spanProvider, model);

        JScrollPane scrollPane = new JScrollPane(queueTable);
        // Close is bound on both the table and the root pane, so the key works whichever part of
        // the dialog has focus.
        ActionBase.bindActionToInputMap(queueTable,
                this.closeAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionBase.bindActionToInputMap(this.getRootPane(),
                this.closeAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        scrollPane.getViewport().setBackground(
                GlobalOptions.getInstance().getTableBackgroundColor());
        this.queueTable.setBackground(
                GlobalOptions.getInstance().getTableBackgroundColor());

        TableColumnModel columnModel = queueTable.getColumnModel();
        columnModel.setColumnMargin(0);
        // COLUMN_NAMES and COLUMN_WIDTHS must have the same length; the model reports one column
        // per name.
        TableColumn[] cells = new TableColumn[COLUMN_NAMES.length];
        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            cells[i] = columnModel.getColumn(i);
            cells[i].setPreferredWidth(COLUMN_WIDTHS[i]);
        }

        ThreadCellRenderer cellRenderer = new ThreadCellRenderer();

        // Every column class is String, so this one renderer serves all columns.
        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            this.queueTable.setDefaultRenderer(model.getColumnClass(i),
                    cellRenderer);
        }
        this.getContentPane().add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * The Cell Renderer for worker table.
     */
    final class ThreadCellRenderer extends DefaultTableCellRenderer {

        ThreadCellRenderer() {
            super();
        }

        @Override
        public final Component getTableCellRendererComponent(
                final JTable table, final Object value, final boolean
                isSelected, final boolean hasFocus,
                final int row, final int column) {

            // Every model value is a String, so the cast holds; the text doubles as the tooltip,
            // so a cut-off cell shows in full on hover.
            super.setText((String) value);

            super.setToolTipText((String) value);

            // Rows come in blocks of four: position 0 is a group heading, positions 1 to 3 are
            // Queue, Failed and Selected. Headings are centred, numbers right-aligned.
            int itemType = row % 4;
            if (itemType == 0) {
                super.setHorizontalAlignment(SwingConstants.CENTER);
            } else {
                super.setHorizontalAlignment(SwingConstants.TRAILING);
            }

            // Heading rows keep the button background even when selected; only number rows take
            // the selection colours.
            if (!isSelected) {
                this.setForeground(table.getForeground());
                if (itemType == 0) {
                    this.setBackground(okButton
                            .getBackground());
                } else {
                    this.setBackground(table.getBackground());
                }
            } else {
                if (itemType == 0) {
                    this.setForeground(table.getForeground());
                    this.setBackground(okButton.getBackground());
                } else {
                    this.setForeground(table.getSelectionForeground());
                    this.setBackground(table.getSelectionBackground());
                }
            }
            return super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
        }
    }

    /**
     * The action for Close the dialog.
     */
    public final class CloseAction extends ActionBase {

        protected CloseAction() {
            super(Translations.getMessage("Close"),
                    null, null, null,
                    "close");
        }

        /**
         * Close the dialog.
         *
         * @param e
         */
        @Override
        public final void actionPerformed(
                final ActionEvent e) {
            QueuePropertiesDialog.this.dispose();
        }
    }

    /**
     * Each heading row spans all columns and resolves to column 0, which holds the group name.
     */
    final class SpanProviderImpl implements SpanModel {
        @Override
        public final int getSpan(final int row) {
            if (row % 4 == 0) {
                return COLUMN_NAMES.length;
            } else {
                return 1;
            }
        }

        @Override
        public final int resolveColumn(final int row, final int viewColumn) {
            if (row % 4 == 0) {
                return 0;
            }
            return viewColumn;
        }
    }

    /**
     * The data model for properties's statistics.
     */
    final class QueueStatsModel extends DefaultTableModel {

        /**
         * Labels for block positions 1 to 3, indexed by position minus 1.
         */
        private String[] rowLabels = {Translations.getMessage("Queue"),
                Translations.getMessage("Failed"),
                Translations.getMessage("Selected")};
        /**
         * Per description, a 3x3 matrix: first index is Queue (0), Failed (1) or Selected (2);
         * second is files (0), folders (1) or remaining bytes (2).
         */
        private Map<String, long[][]> statsByKey = new HashMap<String, long[][]>();
        private List keys = new ArrayList();
        /**
         * Same layout as the per-description matrices, summed over all items; shown in the All
         * block.
         */
        private long[][] totals = new long[3][3];

        /**
         * Zeroize the passed 2D matrix.
         *
         * @param mat
         */
        private static void clearMatrix(final long[][] mat) {
            for (int i = 0; i < mat.length; i++) {
                for (int j = 0; j < mat[i].length; j++) {
                    mat[i][j] = 0;
                }
            }
        }

        /**
         * Collects the statistics; run on a thread started by the constructor.
         */
        protected final void refreshStats() {
            // Runs off the event thread; keys is changed only inside the invokeLater block below,
            // so the row count changes only on the event thread.
            AppResources appResources = AppResources.getInstance();
            QueueModel queue = appResources.filePanel;
            List items = queue.items;
            // The queue items are read while holding the lock on the queue panel.
            synchronized (AppResources.getInstance().filePanel) {
                for (int i = 0; i < items.size(); i++) {
                    TransferJob item = (TransferJob) items.get(i);
                    if (item != null) {
                        String desc = item.getDescription();
                        if (desc != null) {
                            long[][] matrix =
                                    (long[][]) statsByKey.get(desc);
                            if (matrix == null) {
                                matrix = new long[3][3];
                                clearMatrix(matrix);
                                statsByKey.put(desc, matrix);
                            }
                            // Items with status 4 count as Failed, every other status as Queue.
                            if (item.status == 4) {
                                if (item.source.isDirectory()) {
                                    totals[1][1]++;
                                    matrix[1][1]++;
                                } else {
                                    // Remaining bytes: a 1000-byte file with 400 bytes transferred
                                    // adds 600.
                                    long size = item.source.getSize()
                                            - item.transferredBytes;
                                    totals[1][0]++;
                                    totals[1][2] += size;
                                    matrix[1][0]++;
                                    matrix[1][2] += size;
                                }
                            } else {
                                if (item.source.isDirectory()) {
                                    totals[0][1]++;
                                    matrix[0][1]++;
                                } else {
                                    long size = item.source.getSize()
                                            - item.transferredBytes;
                                    totals[0][0]++;
                                    totals[0][2] += size;
                                    matrix[0][0]++;
                                    matrix[0][2] += size;
                                }
                            }
                        }
                    }
                }

                // Selected items are counted again in the Selected row, on top of their Queue or
                // Failed counts. The first index past the queue end stops the loop, so later
                // selections are not counted.
                int[] selectedRows = owner.queueTable.getSelectedRows();
                for (int i = 0; i < selectedRows.length; i++) {
                    if (selectedRows[i] >= items.size()) {
                        log.error("selected row bigger than the queue size");
                        break;
                    }
                    TransferJob item = (TransferJob) items.get(selectedRows[i]);
                    if (item != null) {
                        String desc = item.getDescription();
                        if (desc != null) {
                            long[][] matrix = (long[][]) statsByKey.get(desc);
                            if (matrix == null) {
                                matrix = new long[3][3];
                                clearMatrix(matrix);
                                statsByKey.put(desc, matrix);
                            }
                            if (item.source.isDirectory()) {
                                totals[2][1]++;
                                matrix[2][1]++;
                            } else {
                                long size = item.source.getSize()
                                        - item.transferredBytes;
                                totals[2][0]++;
                                totals[2][2] += size;
                                matrix[2][0]++;
                                matrix[2][2] += size;
                            }
                        }
                    }
                }
            }
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    Set keySet = statsByKey.keySet();
                    QueueStatsModel.this.keys.clear();
                    QueueStatsModel.this.keys.addAll(keySet);
                    // Descriptions are Strings sorted in natural order, which fixes the order of
                    // the per-description blocks.
                    Collections.sort(QueueStatsModel.this.keys);
                    fireTableDataChanged();
                }
            });
        }

        /**
         * Default constructor.
         */
        public QueueStatsModel() {
            super();
            Runnable refresh = new Runnable() {
                @Override
                public final void run() {
                    refreshStats();
                }
            };
            // The scan runs on a new thread so the dialog opens at once; the table stays empty
            // until the event-thread update.
            Thread refreshThread = new Thread(refresh);
            refreshThread.start();
        }

        /**
         * Returns the number of rows in the model. A
         *
         * <code>JTable</code>
         *
         * uses this method to determine how many rows it should display. This
         * method should be quick, as it is called frequently during rendering.
         *
         * @return the number of rows in the model
         * @see #getColumnCount
         */
        @Override
        public final int getRowCount() {
            // No descriptions give no rows. One description gives only the All block, since its
            // totals equal that description's. Otherwise there is an All block plus one block per
            // description, so 3 descriptions give 16 rows.
            if (this.keys == null || this.keys.size() == 0) {
                return 0;
            } else if (this.keys.size() <= 1) {
                return 4;
            } else {
                return 4 * (this.keys.size() + 1);
            }
        }

        /**
         * Returns the number of columns in the model. A
         *
         * <code>JTable</code>
         *
         * uses this method to determine how many columns it should create and
         * display by default.
         *
         * @return the number of columns in the model
         * @see #getRowCount
         */
        @Override
        public final int getColumnCount() {
            return QueuePropertiesDialog.COLUMN_NAMES.length;
        }

        /**
         * Returns the name of the column at
         *
         * <code>columnIndex</code>
         *
         * . This is used to initialize the table's column header name.
         * Note: this name does not need to be unique; two columns in a table
         * can have the same name.
         *
         * @param columnIndex the index of the column
         * @return the name of the column
         */
        @Override
        public final String getColumnName(
                final int columnIndex) {
            return QueuePropertiesDialog.COLUMN_NAMES[columnIndex];
        }

        /**
         * Returns the most specific superclass for all the cell values
         * in the column. This is used by the
         *
         * <code>JTable</code>
         *
         * to set up a default renderer and editor for the column.
         *
         * @param columnIndex the index of the column
         * @return the common ancestor class of the object values in the model.
         */
        @Override
        public final Class getColumnClass(
                final int columnIndex) {
            return String.class;
        }

        /**
         * Returns true if the cell at
         *
         * <code>rowIndex</code>
         *
         * and
         *
         * <code>columnIndex</code>
         *
         * is editable. Otherwise,
         *
         * <code>setValueAt</code>
         *
         * on the cell will not change the value of that cell.
         *
         * @param rowIndex    the row whose value to be queried
         * @param columnIndex the column whose value to be queried
         * @return true if the cell is editable
         * @see #setValueAt
         */
        @Override
        public final boolean isCellEditable(
                final int rowIndex,
                final int columnIndex) {
            return false;
        }

        /**
         * Returns the value for the cell at
         *
         * <code>columnIndex</code>
         *
         * and
         *
         * <code>rowIndex</code>
         *
         * .
         *
         * @param rowIndex    the row whose value is to be queried
         * @param columnIndex the column whose value is to be queried
         * @return the value Object at the specified cell
         */
        @Override
        public final Object getValueAt(
                final int rowIndex,
                final int columnIndex) {
            // Row 9 gives position 1 (Queue) and row 1, the second description; rows 0 to 3 give
            // row -1, the All block.
            int rowIndexTag = rowIndex % 4;
            int row = rowIndex / 4 - 1;
            if (columnIndex == 0) {
                if (rowIndexTag == 0) {
                    if (row < 0) {
                        return Translations.getMessage("All");
                    } else {
                        return this.keys.get(row);
                    }
                } else {
                    return this.rowLabels[rowIndexTag - 1];
                }
            } else {
                if (rowIndexTag == 0) {
                    return ""; // empty line.
                }
                long[][] matrix = this.totals;
                if (row >= 0) {
                    matrix = (long[][]) this.statsByKey.get(this.keys.get(row));
                }
                // A description with no matrix shows zeros instead of failing.
                if (matrix == null) {
                    log.error("Item Property Matrix not found!");
                    matrix = new long[3][3];
                }
                // Model columns 1 to 3 map to matrix columns 0 to 2; only the size column is
                // formatted.
                if (columnIndex == 3) {
                    return IndexFormatter.formatSize(
                            matrix[rowIndexTag - 1][columnIndex - 1]);
                } else {
                    return String.valueOf(matrix[rowIndexTag - 1][columnIndex - 1]);
                }
            }
        }
    }
}
