/*
 * A modal dialog edits metadata entries shown in a SpanTable backed by a MetadataTableModel. The
 * constructors copy the given maps of metadata to add and headers to remove into the model. They
 * then build the widgets and call setupTable, which fills in default headers and sets column
 * widths and renderers. The +, - and Edit buttons change the model's maps and fire table events so
 * the view refreshes. OK sets confirmed before disposing, and the caller then reads metadataModel
 * and applySubfoldersBox.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class MetadataDialog extends javax.swing.JDialog {
    /**
     * OK is the only button that sets this to true. Cancel and closing the window leave it false,
     * so the caller should ignore the model's maps in that case.
     */
    public boolean confirmed = false;

    /**
     * This Frame-parented constructor does not use applySubfolders, so the checkbox always starts
     * unchecked. The Dialog-parented constructor below does pass the value to the checkbox.
     */
    public MetadataDialog(java.awt.Frame parent, Map<String, String> addedMetadata, Map<String, String> removedHeaders, boolean applySubfolders) {
        super(parent, Translations.getMessage("Metadata"), true);
        // Field initializers run before the constructor body, so metadataModel and metadataTable
        // already exist here. putAll copies the entries, so edits in the dialog go into the
        // model's own maps.
        metadataModel.toBeAddedMetadata.putAll(addedMetadata);
        metadataModel.toBeRemovedHeaders.putAll(removedHeaders);
        // initComponents must run before setupTable, because setupTable reads okButton and
        // tableScrollPane.
        initComponents();
        setupTable();
        applySubfoldersBox.setSelected(false);
        setSize( 500, 500 );
        DialogUtils.center(parent, this);
    }
    
    public MetadataDialog(java.awt.Dialog parent, Map<String, String> addedMetadata, Map<String, String> removedHeaders, boolean applySubfolders) {
        super(parent, Translations.getMessage("Metadata"), true);
        metadataModel.toBeAddedMetadata.putAll(addedMetadata);
        metadataModel.toBeRemovedHeaders.putAll(removedHeaders);        
        initComponents();
        setupTable();
        applySubfoldersBox.setSelected(applySubfolders);
        setSize( 500, 500 );
        DialogUtils.center(parent, this);
    }

    /**
     * populateDefaultHeaders receives this map, and each KeyValueDialog opened by + or Edit
     * receives it too.
     */
    private Map existingKeys = new HashMap();

    private void setupTable() {
        metadataModel.populateDefaultHeaders(existingKeys);

        TableColumnModel columnModel = metadataTable.getColumnModel();
        // METADATA_COL_WIDTHS is indexed by column position, so it needs at least as many entries
        // as the table has columns.
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            TableColumn e = columnModel.getColumn(i);
            e.setPreferredWidth(metadataModel.METADATA_COL_WIDTHS[i]);
        }
        // The renderer is built from the OK button's background colour. It is then registered for
        // each column's class, so columns that share a class simply register the same renderer
        // again.
        MetadataTableModel.HighlightCellRenderer renderer = metadataModel.createRenderer(okButton.getBackground());
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            metadataTable.setDefaultRenderer(metadataModel.getColumnClass(i), renderer);
        }

        tableScrollPane.setViewportView(metadataTable);
        // Matching the viewport colour to the table keeps the empty area below the last row the
        // same colour as the rows.
        tableScrollPane.getViewport().setBackground(metadataTable.getBackground());
    }

    private void initComponents() {
        buttonPanel = new JPanel();
        addButton = new JButton();
        removeButton = new JButton();
        editButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();
        mainPanel = new JPanel();
        tablePanel = new JPanel();
        tableScrollPane = new JScrollPane();
        checkPanel = new JPanel();
        applySubfoldersBox = new JCheckBox();
        headerPanel = new JPanel();
        titleLabel = new JLabel();
        separator = new JSeparator();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        addButton.setText("+");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                KeyValueDialog dlg = new KeyValueDialog(MetadataDialog.this, Translations.getMessage("Input Metadata"), existingKeys);
                // The result is read as soon as setVisible(true) returns, and a null selectedKey
                // is taken to mean no entry was given. If the key is already in toBeAddedMetadata,
                // put replaces its value.
                dlg.setVisible(true);
                if (dlg.selectedKey != null) {
                    metadataModel.toBeAddedMetadata.put(dlg.selectedKey, dlg.selectedValue);
                    metadataModel.fireTableRowsInserted(metadataTable.getRowCount(), metadataTable.getRowCount());
                }
            }
        });
        buttonPanel.add(addButton);

        removeButton.setText("-");
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // getSelectedRow() returns -1 when no row is selected. removeRow receives that
                // value unchanged.
                int row = metadataTable.getSelectedRow();
                metadataModel.removeRow(MetadataDialog.this, row);
            }
        });
        buttonPanel.add(removeButton);
        
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        editButton.setText(bundle.getString("Edit"));
        editButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                int row = metadataTable.getSelectedRow();
                String key = (String) metadataTable.getValueAt(row, 0);
                // Rows the model reports as modifiable are edited through a KeyValueDialog
                // prefilled from modifiableHeaders. Other rows fall back to in-place editing of
                // the value column (column 1) when that cell is editable.
                if (metadataModel.isModifiableRow(row)) {
                    KeyValueDialog dlg = new KeyValueDialog(MetadataDialog.this, Translations.getMessage("Input Metadata"), existingKeys);
                    dlg.setKey((String) key);
                    dlg.setValue((String) metadataModel.modifiableHeaders.get(key));
                    dlg.setVisible(true);
                    if (dlg.selectedKey != null) {
                        // todo: support key change
                        metadataModel.toBeAddedMetadata.put(dlg.selectedKey, dlg.selectedValue);
                        // The edited entry moves from modifiableHeaders to toBeAddedMetadata. It
                        // is removed under the key the dialog returned, and fireTableDataChanged
                        // makes the table redraw every row.
                        metadataModel.modifiableHeaders.remove(dlg.selectedKey);
                        metadataModel.fireTableDataChanged();
                    }
                } else if (metadataTable.isCellEditable(row, 1)) {
                    // This avoids restarting an editor that is already active, which would discard
                    // the value being typed.
                    if( !metadataTable.isEditing() ) {
                        metadataTable.editCellAt(row, 1);
                    }
                }
            }
        });
        buttonPanel.add(editButton);

        okButton.setText(bundle.getString("ok"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                confirmed = true;
                dispose();
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.PAGE_END);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new java.awt.BorderLayout());

        tablePanel.setLayout(new java.awt.BorderLayout());
        
        tablePanel.add(tableScrollPane, BorderLayout.CENTER);
        checkPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        applySubfoldersBox.setText(bundle.getString("Apply_changes_to_subfolders"));
        checkPanel.add(applySubfoldersBox);
        tablePanel.add(checkPanel, BorderLayout.SOUTH);
                
        mainPanel.add(tablePanel, java.awt.BorderLayout.CENTER);

        headerPanel.setLayout(new java.awt.BorderLayout());

        titleLabel.setText(bundle.getString("Set_Metadata"));
        headerPanel.add(titleLabel, java.awt.BorderLayout.CENTER);
        headerPanel.add(separator, java.awt.BorderLayout.PAGE_END);

        mainPanel.add(headerPanel, java.awt.BorderLayout.NORTH);

        // Content in BorderLayout.NORTH keeps its preferred height, so the 500x500 size does not
        // stretch the table panel and leaves space above the buttons.
        getContentPane().add(mainPanel, java.awt.BorderLayout.NORTH);

        pack();
    }
    
    /**
     * This must be declared before metadataTable. Field initializers run in textual order, and the
     * table's initializer reads spanProvider from this model.
     */
    public MetadataTableModel metadataModel = new MetadataTableModel();
    public JCheckBox applySubfoldersBox;
    private JButton addButton;
    private JButton cancelButton;
    private JPanel checkPanel;
    private JButton editButton;
    private JPanel headerPanel;
    private JButton okButton;
    private JButton removeButton;
    private JSeparator separator;
    private JLabel titleLabel;
    private JPanel tablePanel;
    private JScrollPane tableScrollPane;
    /**
     * The SpanTable uses the model both as its data and as its spanProvider.
     */
    private SpanTable metadataTable = new SpanTable(metadataModel.spanProvider, metadataModel);
    private JPanel buttonPanel;
    private JPanel mainPanel;
}
