/*
 * Modal dialog that edits what happens when a transferred file already exists, as a 3 by 4 grid of
 * choices (rows smaller, same and larger against the columns downloading, uploading, local to
 * local and site to site) plus a metadata choice. Rules are stored as int arrays of indices into
 * AppResources.FILE_EXIST_STRINGS, while the tables hold the matching strings. Values are
 * therefore turned into strings when a model is built and back into indices when saved. The Global
 * tab edits GlobalOptions, and OK saves it at once when anything differs. The Site tab edits a
 * copy of one site's rules: OK only sets changed, and the caller must call applyTo to write them
 * into a Site. Each constructor runs buildUi, then setSize, then populate, which needs the
 * components that buildUi creates.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.LogFactory;

public class SiteOverwriteDialog extends JDialog {
    
    /**
     * Site being edited, or null; null seeds the site table from the global rules and makes
     * populate drop the Site tab.
     */
    Site siteField = null;
    
    /**
     * Set to true by OK when the site tab differs from siteField and reset to false by applyTo; OK
     * itself never clears it.
     */
    public boolean changed = false;
    
    private JComboBox globalMetadataCombo;
    private JLabel globalMetadataLabel;
    private JPanel globalBottomPanel;
    private JPanel globalPanel;
    private JScrollPane globalScrollPane;
    private JTable globalTable;
    private JComboBox siteMetadataCombo;
    private JLabel siteMetadataLabel;
    private JPanel siteBottomPanel;
    private JPanel sitePanel;
    private JScrollPane siteScrollPane;
    private JTable siteTable;
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JTabbedPane tabbedPane;
    private JCheckBox globalUseCheckBox;
    private JCheckBox siteUseCheckBox;
    
    static {
        LogFactory.getLog(SiteOverwriteDialog.class);
    }
    
    /**
     * Column 0 holds the row label, so table column c maps to rule column c - 1 in the 3 by 4
     * arrays; table column 3 (local to local) is rule column 2.
     */
    public final static String[] columnNames = 
        new String[] {
        		Translations.getMessage("Destination"),
        		Translations.getMessage("Downloading"),
        		Translations.getMessage("Uploading"),
        		Translations.getMessage("Local to Local"),
        		Translations.getMessage("Fxp Site to Site") };
    /**
     * Table row r is row r of the rule arrays.
     */
    public final static String[] rowNames = 
        new String[] {
        		Translations.getMessage("Smaller"),
        		Translations.getMessage("Same"),
        		Translations.getMessage("Larger") };
    
    /**
     * buildUi must run before populate, and setSize replaces the size that pack chose at the end
     * of buildUi.
     */
    public SiteOverwriteDialog(final Frame frame,
                               final boolean modal,
                               final Site site) {
        super(frame, Translations.getMessage("Site Overwrite Rules"), true);
        siteField = site;
        buildUi();
        
        setSize(450, 290);
        populate();
    }
    
    /**
     * Same sequence as the frame constructor, for a dialog owner.
     */
    public SiteOverwriteDialog(final Dialog frame,
            final boolean modal,
            final Site site) {
        super(frame, Translations.getMessage("Site Overwrite Rules"), true);
        siteField = site;
        buildUi();
        
        setSize(450, 290);
        populate();
    }
    
    /**
     * Finishes the setup that needs built components: key bindings, borders, one-shot column
     * sizing, the metadata choices and the initial state taken from siteField.
     */
    private void populate() {
        ActionBase.bindActionToInputMap(this.globalTable, cancelAction,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionBase.bindActionToInputMap(this.siteTable, cancelAction,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // One border instance is shared by both scroll panes and replaces the 3-pixel empty
        // borders set in buildUi.
        final BevelBorder bb =
                new BevelBorder(BevelBorder.LOWERED,
                        UIManager.getColor("ToolBar.highlight"),
                        UIManager.getColor("ToolBar.background"),
                        UIManager.getColor("ToolBar.darkShadow"),
                        UIManager.getColor("ToolBar.shadow"));
        
        this.globalScrollPane.setComponentOrientation(
                AppResources.getInstance().getFileChooser().
                getComponentOrientation());
        this.globalScrollPane.getViewport().setBackground(GlobalOptions
                .getInstance().getTableBackgroundColor());
        this.globalScrollPane.setBorder(bb);
        // One-shot listener: it acts on the first resize only and then removes itself.
        this.globalScrollPane.addComponentListener(
            new ComponentAdapter() {
                @Override
                public final void componentResized(final ComponentEvent e) {
                    final JScrollPane sp = (JScrollPane) e.getComponent();
                    final int vpw = sp.getViewport().getSize().width;
                    final TableColumn tc =
                            siteTable.getColumnModel().getColumn(0);
                    final int tpw = siteTable.getPreferredSize().width;
                    if (tpw < vpw) {
                        tc.setPreferredWidth(tc.getPreferredWidth()
                                + (vpw - tpw));
                    }
                    sp.removeComponentListener(this);
                }
            });

        this.globalTable.setFont(GlobalOptions.getInstance().getTablesFont());
        this.siteTable.setFont(GlobalOptions.getInstance().getTablesFont());
        this.siteScrollPane.setComponentOrientation(
                AppResources.getInstance().getFileChooser().
                getComponentOrientation());
        this.siteScrollPane.getViewport().setBackground(GlobalOptions
                .getInstance().getTableBackgroundColor());
        this.siteScrollPane.setBorder(bb);
        // On the first resize, column 0 of the site table grows by the spare viewport width, e.g.
        // a 400-pixel viewport and a 350-pixel table widen it by 50; if the table already fills
        // the viewport, nothing changes.
        this.siteScrollPane.addComponentListener(
            new ComponentAdapter() {
                @Override
                public final void componentResized(final ComponentEvent e) {
                    final JScrollPane sp = (JScrollPane) e.getComponent();
                    final int vpw = sp.getViewport().getSize().width;
                    final TableColumn tc =
                        siteTable.getColumnModel().getColumn(0);
                    final int tpw = siteTable.getPreferredSize().width;
                    if (tpw < vpw) {
                        tc.setPreferredWidth(tc.getPreferredWidth()
                                + (vpw - tpw));
                    }
                    sp.removeComponentListener(this);
                }
            });
        // Only the first five strings are candidates, and each is added to both metadata combos
        // only if isPermitted accepts it with these fixed arguments, so both combos offer the same
        // items.
        for (int i = 0; i < 5; i++) {
            if (AppResources.isPermitted(0, 8, 0, i)) {
                final String item = AppResources.FILE_EXIST_STRINGS[i];
                this.globalMetadataCombo.addItem(item);
                this.siteMetadataCombo.addItem(item);
            }
        }
        // The stored metadata index is turned back into its string to select it.
        globalMetadataCombo.setSelectedItem(AppResources.FILE_EXIST_STRINGS[GlobalOptions.getInstance().fileExistsMetadata]);
        if (siteField != null) {
            // Both checkboxes mirror the site's flag; when global rules are in use the site table
            // and metadata combo are disabled and the Global tab opens first, otherwise the Site
            // tab does.
            siteUseCheckBox.setSelected(siteField.useGlobalRules);
            globalUseCheckBox.setSelected(siteField.useGlobalRules);
            siteTable.setEnabled(!siteField.useGlobalRules);
            siteMetadataCombo.setEnabled(!siteField.useGlobalRules);
            if (siteField.useGlobalRules) {
                tabbedPane.setSelectedIndex(0);
            }
            else {
                tabbedPane.setSelectedIndex(1);
            }
            siteMetadataCombo.setSelectedItem(AppResources.FILE_EXIST_STRINGS[siteField.fileExistsMetadata]);
        }
        else {
            // Without a site only the Global tab remains, at index 0.
            tabbedPane.remove(1);
        }
    }
    
    /**
     * Creates all components and wires the buttons; both table models are built here from the
     * current GlobalOptions and siteField.
     */
    private void buildUi() {
    	this.tabbedPane = new JTabbedPane();
        this.globalPanel = new JPanel();
        this.globalUseCheckBox = new JCheckBox();
        this.globalScrollPane = new JScrollPane();
        this.globalTable = new JTable();
        this.globalBottomPanel = new JPanel();
        this.globalMetadataLabel = new JLabel();
        this.globalMetadataCombo = new JComboBox<String>();
        this.sitePanel = new JPanel();
        this.siteUseCheckBox = new JCheckBox();
        this.siteScrollPane = new JScrollPane();
        this.siteTable = new JTable();
        this.siteBottomPanel = new JPanel();
        this.siteMetadataLabel = new JLabel();
        this.siteMetadataCombo = new JComboBox<String>();
        this.buttonPanel = new JPanel();
        this.okButton = new JButton();
        this.cancelButton = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        this.globalPanel.setLayout(new BorderLayout());

        globalUseCheckBox.setSelected(true);
        final ResourceBundle b = ResourceBundle.getBundle(
            "resources/bundle/strings");
        this.globalUseCheckBox.setText(b.getString("Use_Global_Setting"));
        // The global checkbox is display-only: it is kept in step with the site checkbox and
        // cannot be toggled itself.
        this.globalUseCheckBox.setEnabled(false);
        this.globalUseCheckBox.setMargin(new Insets(0, 0, 0, 0));
        this.globalPanel.add(this.globalUseCheckBox, BorderLayout.NORTH);

        globalScrollPane.
                setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        globalScrollPane.setPreferredSize(new Dimension(350, 150));
        globalTable.setBackground(GlobalOptions.getInstance()
                .getTableBackgroundColor());
        // With siteMode false every rule column of the global table is editable and shows its own
        // cells.
        globalTable
                .setModel(
                new OverwriteTableModel(GlobalOptions.getInstance().
                fileExistsOptions, false));
        // Global editors are filled for protocol 1.
        globalTable.setDefaultEditor(String.class, new ComboCellEditor(true));

        globalTable.getTableHeader().setReorderingAllowed(false);
        globalScrollPane.setViewportView(globalTable);

        this.globalPanel.add(globalScrollPane, BorderLayout.CENTER);

        this.globalBottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        this.globalMetadataLabel.setText(b.getString("Metadata"));
        this.globalBottomPanel.add(this.globalMetadataLabel);

        this.globalBottomPanel.add(this.globalMetadataCombo);

        this.globalPanel.add(this.globalBottomPanel, BorderLayout.SOUTH);

        tabbedPane.addTab(b.getString("Global"), this.globalPanel);

        this.sitePanel.setLayout(new BorderLayout());

        siteUseCheckBox.setSelected(true);
        siteUseCheckBox.setText(b.getString("Use_Global_Setting"));
        siteUseCheckBox.setMargin(new Insets(0, 0, 0, 0));
        // A running cell edit is stopped first so its value reaches the model before the table is
        // disabled; then the global checkbox is synced, and the site controls are enabled only
        // when global rules are off.
        siteUseCheckBox.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
                if (siteTable.isEditing()) {
                    siteTable.getCellEditor().stopCellEditing();
                }
                globalUseCheckBox.setSelected(siteUseCheckBox.isSelected());
                siteTable.setEnabled(!siteUseCheckBox.isSelected());
                siteMetadataCombo.setEnabled(!siteUseCheckBox.isSelected());
            }
        });
        this.sitePanel.add(this.siteUseCheckBox, BorderLayout.NORTH);

        siteScrollPane.
                setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        siteTable.setBackground(GlobalOptions.getInstance()
                .getTableBackgroundColor());
        // Without a site the site table starts from the global rules; populate removes the Site
        // tab in that case.
        siteTable
                .setModel(
                new OverwriteTableModel(siteField != null ? siteField.
                transferRules : GlobalOptions.getInstance().
                fileExistsOptions, true));
        // Site editors are filled using the site's protocol type, or protocol 1 when there is no
        // site.
        siteTable.setDefaultEditor(String.class, new ComboCellEditor(false));

        siteTable.getTableHeader().setReorderingAllowed(false);
        siteScrollPane.setViewportView(siteTable);

        this.sitePanel.add(siteScrollPane, BorderLayout.CENTER);

        this.siteBottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        this.siteMetadataLabel.setText(b.getString("Metadata"));
        this.siteBottomPanel.add(this.siteMetadataLabel);

        this.siteBottomPanel.add(this.siteMetadataCombo);

        this.sitePanel.add(this.siteBottomPanel, BorderLayout.PAGE_END);

        // The tab title is the Site label, a colon and the site name, e.g. Site:name; without a
        // site the name part is empty.
        tabbedPane.addTab(ResourceBundle.getBundle("resources/bundle/strings")
                .getString("Site") + ":" +
                (siteField != null ? siteField.getName() : ""), this.sitePanel);

        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        this.okButton.setText(b.getString("ok"));
        // OK first records whether the site tab differs, then checks the global rules and saves
        // them if needed, and finally disposes; it does not apply site edits itself.
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
                if (siteField != null) {
                    final boolean isMod = isModified(siteField);
                    if (isMod) {
                        changed = true;
                    }
                }
                // The global edit is stopped so the last combo choice is in the model before the
                // comparison.
                if (globalTable.isEditing()) {
                    globalTable.getCellEditor().stopCellEditing();
                }
                // Check whether the global rules were changed.
                boolean isMod = false;
                final OverwriteTableModel model =
                        (OverwriteTableModel) globalTable.getModel();
                final String[][] model2 = model.cells;
                // Compares each cell string with the string of the stored index and stops at the
                // first difference; the metadata combo is checked only if all cells match.
                for (int i = 0; i < model2.length; i++) {
                    for (int j = 0; j < model2[0].length; j++) {
                        if (!model2[i][j].equals(AppResources.FILE_EXIST_STRINGS[
                                GlobalOptions.getInstance().
                                fileExistsOptions[i][j]])) {
                            isMod = true;
                            break;
                        }
                    }
                    if (isMod) {
                        break;
                    }
                }
                if (!isMod) {
                    isMod = !AppResources.FILE_EXIST_STRINGS[GlobalOptions.
                            getInstance().fileExistsMetadata].
                            equals(globalMetadataCombo.getSelectedItem());
                }
                // Strings are mapped back to indices by linear search; a cell string that is not
                // found leaves index 0 in the new array, and an unmatched metadata item keeps the
                // old metadata index.
                if (isMod) {
                    final int[][] temp = new int[3][4];
                    for (int j = 0; j < model2.length; j++) {
                        for (int k = 0; k < model2[0].length; k++) {
                            for (int l = 0;
                                    l < AppResources.FILE_EXIST_STRINGS.length;
                                    l++) {
                                if (AppResources.FILE_EXIST_STRINGS[l].
                                        equals(model2[j][k])) {
                                    temp[j][k] = l;
                                    break;
                                }
                            }
                        }
                    }
                    GlobalOptions.getInstance().fileExistsOptions = temp;
                    final String item =
                            (String) globalMetadataCombo.getSelectedItem();
                    for (int i = 0; i < AppResources.FILE_EXIST_STRINGS.length;
                            i++) {
                        if (AppResources.FILE_EXIST_STRINGS[i].
                                equals(item)) {
                            GlobalOptions.getInstance().fileExistsMetadata = i;
                            break;
                        }
                    }
                    // Saved only when something changed, so an OK with no changes writes nothing.
                    GlobalOptions.getInstance().saveOptions();
                }
                SiteOverwriteDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.okButton);

        this.cancelButton.setAction(this.cancelAction);
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
                SiteOverwriteDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.cancelButton);

        getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

        // pack sizes the dialog here, though both constructors call setSize afterwards.
        pack();
    }
    
    /**
     * Writes the site tab into the given site: the checkbox flag, the rule grid as indices and the
     * metadata index, then clears changed. Rule column 2 is written from the model's own cells,
     * which keep the value the model was built with, because in site mode the table shows the
     * global value there and never edits it.
     */
    public final void applyTo(final Site site) {
        site.useGlobalRules = siteUseCheckBox.isSelected();
        final int[][] temp = new int[3][4];
        final OverwriteTableModel model = 
            (OverwriteTableModel) siteTable.getModel();
        final String[][] model2 = model.cells;
        for (int i = 0; i < model2.length; i++) {
            for (int j = 0; j < model2[0].length; j++) {
                for (int k = 0; k < AppResources.FILE_EXIST_STRINGS.length;
                        k++) {
                    if (AppResources.FILE_EXIST_STRINGS[k].equals(model2[i][j])) {
                        temp[i][j] = k;
                        break;
                    }
                }
            }
        }
        // A fresh array replaces the site's rules; a cell string that is not found becomes index
        // 0.
        site.transferRules = temp;
        final String item = (String) siteMetadataCombo.getSelectedItem();
        // If the selected item matches no string, the site's metadata index is left as it was.
        for (int i = 0; i < AppResources.FILE_EXIST_STRINGS.length; i++) {
            if (AppResources.FILE_EXIST_STRINGS[i].equals(item)) {
                site.fileExistsMetadata = i;
                break;
            }
        }
        changed = false;
    }
    
    /**
     * Reports whether the site tab differs from the given site; it stops a running site edit first
     * so the check sees the latest value.
     */
    public final boolean isModified(final Site site) {
        if (siteTable.isEditing()) {
            siteTable.getCellEditor().stopCellEditing();
        }
        if (siteUseCheckBox.isSelected() != site.useGlobalRules) {
            return true;
        }
        final OverwriteTableModel model = 
            (OverwriteTableModel) siteTable.getModel();
        final String[][] model2 = model.cells;
        for (int i = 0; i < model2.length; i++) {
            for (int j = 0; j < model2[0].length; j++) {
                // the local to local column shows the global rule on the site tab
                if (j != 2) {
                    if (!model2[i][j].equals(AppResources.FILE_EXIST_STRINGS[
                            site.transferRules[i][j]])) {
                        return true;
                    }
                }
            }
        }
        // Metadata is compared last, against the string of the site's stored index.
        if (!AppResources.FILE_EXIST_STRINGS[site.fileExistsMetadata].
                equals(siteMetadataCombo.getSelectedItem())) {
            return true;
        }
        return false;
    }
    
    /**
     * Table model backed by its own 3 by 4 string grid instead of DefaultTableModel's data;
     * siteMode makes the local-to-local column show and lock the global value.
     */
    final class OverwriteTableModel extends DefaultTableModel {
        /**
         * initCells must be no larger than 3 by 4, or the copy in the constructor runs past this
         * grid.
         */
        String[][] cells = new String[3][4];
        private boolean siteMode = true;
        
        public OverwriteTableModel(final int[][] initCells, 
                final boolean mode) {
            siteMode = mode;
            for (int i = 0; i < initCells.length; i++) {
                for (int j = 0; j < initCells[0].length; j++) {
                    cells[i][j] = 
                        AppResources.FILE_EXIST_STRINGS[initCells[i][j]];
                }
            }
        }
        
        @Override
        public final int getRowCount() {
            return rowNames.length;
        }
        
        @Override
        public final int getColumnCount() {
            return columnNames.length;
        }
        
        @Override
        public final String getColumnName(final int columnIndex) {
            return columnNames[columnIndex];
        }
        
        @Override
        public final Class getColumnClass(final int colIndex) {
            return String.class;
        }
        
        @Override
        public final boolean isCellEditable(final int rowIndex,
                final int columnIndex) {
            // Row labels are never editable, and in site mode neither is table column 3.
            if (columnIndex == 0) {
                return false;
            }
            if (siteMode && columnIndex == 3) {
                return false;
            }
            return true;
        }
        
        @Override
        public final Object getValueAt(final int row, final int col) {
            // Example: in site mode, row 1 column 3 reads global option (1, 2) as its string,
            // whatever the site's cell holds; every other rule column reads cells[row][col - 1].
            if (col == 0) {
                return rowNames[row];
            }
            else {
                if (siteMode && col == 3) {
                    return AppResources.FILE_EXIST_STRINGS[GlobalOptions.getInstance().
                            getFileExistsOption(row, col -1)];
                }
                else {
                    return cells[row][col - 1];
                }
            }
        }
        
        @Override
        public final void setValueAt(final Object e, final int row,
                final int col) {
            // Only reached for editable cells, so col is at least 1 and the shift to col - 1 stays
            // in range.
            cells[row][col - 1] = (String) e;
        }
    }
    
    /**
     * Cell editor with a separate combo for each rule cell, so each cell offers only the choices
     * isPermitted allows for its protocol, rule column and row.
     */
    final class ComboCellEditor extends AbstractCellEditor 
    implements TableCellEditor {
        private JComboBox[][] editors = new JComboBox[3][4];
        private JComboBox currentEditor = null;
        
        public ComboCellEditor(final boolean global) {
            // global selects protocol 1; otherwise the site's protocolType is used, falling back
            // to 1 without a site.
            int protocol = 1;
            if (!global) {
                protocol = siteField == null ? 1 : siteField.protocolType;
            }
            for (int i = 0; i < editors.length; i++) {
                for (int j = 0; j < editors[0].length; j++) {
                    final JComboBox combo = new JComboBox<String>();
                    combo.setFont(GlobalOptions.getInstance().getTablesFont());
                    combo.setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
                    editors[i][j] = combo;
                    
                    // Only the first five strings are tried; each is kept if isPermitted accepts
                    // the protocol, rule column j, row i and string index k.
                    for (int k = 0; k < 5; k++) {
                        if (AppResources.isPermitted(protocol, j, i, k)) {
                            combo.addItem(AppResources.FILE_EXIST_STRINGS[k]);
                        }
                    }
                }
            }
        }
        
        @Override
        public final Component getTableCellEditorComponent(
                final JTable table,
                final Object value,
                final boolean isSelected,
                final int row,
                final int column) {
            // Picks the combo for this cell (table column minus one) and preselects the current
            // value before handing the combo to the table.
            currentEditor = editors[row][column - 1];
            currentEditor.setSelectedItem((String) value);
            return currentEditor;
        }
        
        @Override
        public final Object getCellEditorValue() {
            // Null until an edit has begun, because currentEditor is set only when an editor
            // component is requested.
            if (currentEditor != null) {
                return currentEditor.getSelectedItem();
            }
            else {
                return null;
            }
        }
    }
    
    private CancelAction cancelAction = new CancelAction();
    /**
     * Disposes the dialog without applying anything; it is bound to both tables and set as the
     * Cancel button's action.
     */
    public final class CancelAction extends ActionBase {
        
        private SiteOverwriteDialog owner;
        
        protected CancelAction() {
            super(Translations.getMessage("cancel"), null, null, null,
                    "cancel");
            owner = SiteOverwriteDialog.this;
        }
        
        @Override
        public final void actionPerformed(final ActionEvent e) {
            owner.dispose();
        }
    }
}
