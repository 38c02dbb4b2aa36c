/*
 * Runs a non-modal file search over the directory panel it is opened from, either local or remote.
 * The user enters a name pattern, one or more ';'-separated paths and optional content, date, size
 * and attribute filters. The Start button, or Enter in the name field, checks these inputs, builds
 * a FileSearchOption and passes the resolved sources to the remote directoryModel.startTransfer or
 * the local fileModel.runOperationInThread, with this dialog as the ProgressListener. Matches
 * collect in a LogListModel shown by resultTable, and the `searching` flag ties the buttons, the
 * callbacks and the result actions together. onItem throws once the flag is cleared, which is how
 * Stop and Close end a running search.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Display the File Search dialog.
 * 
 */
public class SearchDialog extends JDialog implements ProgressListener {

    /**
     * Shared logger, used when a date fails to parse or a local source path cannot be
     * canonicalized at search start.
     */
    private static Log log = LogFactory.getLog(SearchDialog.class);
    /**
     * Entry 0 is the translated "Unlimited" label and means no depth limit. The start handler
     * compares the selection against this exact entry, and any other value, listed or typed into
     * the editable combo, goes through Integer.parseInt.
     */
    private String[] searchDepthOptions = {Translations.getMessage("Unlimited"), "2", "3", "4"};

    /**
     * True from a committed Start until Stop, Close or onFinished. onItem reads it to abort the
     * running search, the result-table selection listener reads it to hold back status updates,
     * and feedToPane reads it to refuse feeding partial results.
     */
    boolean searching = false;
    /**
     * The panel the dialog was opened from. Its runtime type, RemoteDirectoryPanel or
     * FileBrowserPanel, selects the remote or local branch in initialize, in the start handler, in
     * openContainingFolder and in feedToPane.
     */
    FilePanel pane = null;
    /**
     * Always a LogListModel, created in the constructor. The same instance backs resultTable
     * through ListTableModel and is handed to each search as searchOption.listener, so matches
     * reported to it show up in the table. It is cast back to LogListModel wherever items or
     * clearItems are needed.
     */
    protected ListModel fileListModel;

    /**
     * Built by setupTable during initialize, so it stays null when the constructor returns early.
     */
    JTable resultTable = null;

    /**
     * The four result buttons are created in initialize. refreshSearchState dereferences them, so
     * it must not run before initialize has completed.
     */
    private JButton viewButton = null;
    private JButton editButton = null;
    private JButton openFolderButton = null;
    private JButton feedButton = null;

    /**
     * These three attribute controls are always created, but initialize places only the checkboxes
     * in the layout for a local pane and only the text field for a remote pane.
     * updateAttributeControls and the start handler can therefore read all of them in either mode.
     */
    private JCheckBox hiddenCheck = new JCheckBox();
    private JCheckBox readOnlyCheck = new JCheckBox();
    private JTextField attributesField = new JTextField();
    private int matchCount = 0;

    /**
     * One instance of each action is shared between its button and the keyboard bindings that
     * initialize installs on resultTable, so enabling or disabling the action affects both.
     */
    private SearchDialog.ViewAction viewAction = new SearchDialog.ViewAction();
    private SearchDialog.EditAction editAction = new SearchDialog.EditAction();
    /**
     * Widgets built and laid out by the constructor. initialize later adds the mode-specific
     * attribute controls to advancedPanel.
     */
    private javax.swing.JButton browseButton;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton helpButton;
    private javax.swing.JButton startButton;
    private javax.swing.JCheckBox advancedCheck;
    private javax.swing.JCheckBox caseSensitiveCheck;
    private javax.swing.JCheckBox dateBetweenCheck;
    private javax.swing.JCheckBox fileSizeCheck;
    private javax.swing.JCheckBox regexCheck;
    private javax.swing.JCheckBox archivesCheck;
    private javax.swing.JCheckBox containsTextCheck;
    private javax.swing.JCheckBox containsCaseCheck;
    private javax.swing.JCheckBox notContainingCheck;
    private javax.swing.JCheckBox containsRegexCheck;
    private javax.swing.JComboBox sizeOperatorCombo;
    private javax.swing.JComboBox sizeUnitCombo;
    private javax.swing.JComboBox depthCombo;
    private javax.swing.JComboBox searchTextCombo;
    private javax.swing.JComboBox searchPathCombo;
    private javax.swing.JComboBox containsTextCombo;
    private javax.swing.JLabel andLabel;
    private javax.swing.JLabel archiveIconLabel;
    private javax.swing.JLabel depthLabel;
    private javax.swing.JLabel searchForLabel;
    private javax.swing.JLabel searchInLabel;
    private javax.swing.JLabel separatorLabel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JPanel advancedPanel;
    private javax.swing.JPanel southPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel actionPanel;
    private javax.swing.JPanel generalPanel;
    private javax.swing.JPanel resultPanel;
    private javax.swing.JPanel archivePanel;
    private javax.swing.JPanel depthPanel;
    private javax.swing.JPanel tabPanel;
    private javax.swing.JScrollPane resultScrollPane;
    private javax.swing.JSpinner sizeSpinner;
    private javax.swing.JTabbedPane tabbedPane;
    /**
     * An empty text in either date field leaves that bound null. initialize pre-fills
     * dateFromField with the current date in the global default date format.
     */
    private javax.swing.JTextField dateFromField;
    private javax.swing.JTextField dateToField;

    /**
     * Create a new File Search dialog.
     * 
     * @param pane The current file browser panel
     */
    public SearchDialog(FilePanel pane) {
        // The dialog is non-modal (last argument false) and owned by the main frame, so the user
        // can keep working in the browser while a search runs.
        super(AppResources.getInstance().mainFrame, Translations.getMessage("Search Files"), false);
        this.pane = pane;
        // initialize falls back to pane.getSelectedItem().getPath() when no directory is selected,
        // which needs a selected item. With none, the dialog is disposed before any widget is
        // built, and the returned object has no content and null component fields.
        if (pane.getSelectedItem() == null) {
            this.dispose();
            return;
        }

        // Created before setupTable so that the table model and every later search share this one
        // result list.
        fileListModel = new LogListModel();

        resultPanel = new javax.swing.JPanel();
        resultScrollPane = new javax.swing.JScrollPane();
        southPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        buttonPanel = new javax.swing.JPanel();
        tabPanel = new javax.swing.JPanel();
        tabbedPane = new javax.swing.JTabbedPane();
        generalPanel = new javax.swing.JPanel();
        searchForLabel = new javax.swing.JLabel();
        searchTextCombo = new javax.swing.JComboBox<>();
        searchInLabel = new javax.swing.JLabel();
        searchPathCombo = new javax.swing.JComboBox<>();
        regexCheck = new javax.swing.JCheckBox();
        browseButton = new javax.swing.JButton();
        caseSensitiveCheck = new javax.swing.JCheckBox();
        separatorLabel = new javax.swing.JLabel();
        containsTextCheck = new javax.swing.JCheckBox();
        containsTextCombo = new javax.swing.JComboBox<>();
        containsCaseCheck = new javax.swing.JCheckBox();
        containsRegexCheck = new javax.swing.JCheckBox();
        notContainingCheck = new javax.swing.JCheckBox();
        depthPanel = new javax.swing.JPanel();
        depthLabel = new javax.swing.JLabel();
        depthCombo = new javax.swing.JComboBox<>(searchDepthOptions);
        archivePanel = new javax.swing.JPanel();
        archivesCheck = new javax.swing.JCheckBox();
        archiveIconLabel = new javax.swing.JLabel();
        advancedPanel = new javax.swing.JPanel();
        dateBetweenCheck = new javax.swing.JCheckBox();
        dateToField = new javax.swing.JTextField();
        andLabel = new javax.swing.JLabel();
        dateFromField = new javax.swing.JTextField();
        fileSizeCheck = new javax.swing.JCheckBox();
        sizeOperatorCombo = new javax.swing.JComboBox<>();
        sizeSpinner = new javax.swing.JSpinner();
        sizeUnitCombo = new javax.swing.JComboBox<>();
        advancedCheck = new javax.swing.JCheckBox();
        actionPanel = new javax.swing.JPanel();
        startButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        helpButton = new javax.swing.JButton();

        // Closing the window disposes the dialog directly. The Close button instead goes through
        // stopSearchAndClose, which also clears `searching` so that a running search aborts at its
        // next onItem.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        resultPanel.setLayout(new java.awt.BorderLayout());

        resultPanel.add(resultScrollPane, java.awt.BorderLayout.CENTER);

        southPanel.setLayout(new java.awt.BorderLayout());

        // A single space rather than empty text keeps the status label at its normal height before
        // the first status message is shown.
        statusLabel.setText(" ");
        statusLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        southPanel.add(statusLabel, java.awt.BorderLayout.SOUTH);

        southPanel.add(buttonPanel, java.awt.BorderLayout.CENTER);

        resultPanel.add(southPanel, java.awt.BorderLayout.SOUTH);

        getContentPane().add(resultPanel, java.awt.BorderLayout.CENTER);

        tabPanel.setLayout(new java.awt.BorderLayout());

        generalPanel.setLayout(new java.awt.GridBagLayout());

        // Labels come from this bundle by key. ResourceBundle.getString throws
        // MissingResourceException for an absent key, so renamed keys break dialog construction.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("resources/bundle/strings");
        searchForLabel.setText(bundle.getString("Search_For")); // NOI18N
        // General tab grid: row 0 holds the name pattern, row 1 the paths plus browse button in
        // column 3, row 2 the name case and regex options, row 3 archives and depth, row 4 a
        // separator across all four columns, and rows 5 to 7 the content filter and its options.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(searchForLabel, gridBagConstraints);

        searchTextCombo.setEditable(true);
        // A fixed preferred width stops the editable combo from resizing to fit long history
        // entries.
        searchTextCombo.setPreferredSize(new java.awt.Dimension(290, 22));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(searchTextCombo, gridBagConstraints);

        searchInLabel.setText(bundle.getString("Search_In")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(searchInLabel, gridBagConstraints);

        searchPathCombo.setEditable(true);
        searchPathCombo.setPreferredSize(new java.awt.Dimension(290, 22));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(searchPathCombo, gridBagConstraints);

        regexCheck.setText(bundle.getString("RegEx")); // NOI18N
        regexCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        regexCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(regexCheck, gridBagConstraints);

        browseButton.setText("...");
        // Shows a directories-only chooser. An approved choice replaces the whole path editor text
        // with one absolute path, so an existing ';'-separated list is discarded, not added to.
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                FileChooserHelper fileChooserHelper1 = new FileChooserHelper((byte) 0);
                fileChooserHelper1.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
                int i = fileChooserHelper1.showOpenDialog(SearchDialog.this);
                if (i == javax.swing.JFileChooser.APPROVE_OPTION) {
                    searchPathCombo.getEditor().setItem(
                        fileChooserHelper1.getSelectedFile().getAbsolutePath());
                }
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        generalPanel.add(browseButton, gridBagConstraints);

        caseSensitiveCheck.setText(bundle.getString("Case_Sensitive")); // NOI18N
        caseSensitiveCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        caseSensitiveCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(caseSensitiveCheck, gridBagConstraints);

        separatorLabel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        generalPanel.add(separatorLabel, gridBagConstraints);

        containsTextCheck.setText(bundle.getString("Find_Text")); // NOI18N
        containsTextCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        containsTextCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Keeps the content pattern combo and its three options enabled only while this box is
        // checked.
        containsTextCheck.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                updateContainsControls();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(containsTextCheck, gridBagConstraints);

        containsTextCombo.setEditable(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(containsTextCombo, gridBagConstraints);

        containsCaseCheck.setText(bundle.getString("Case_Sensitive")); // NOI18N
        containsCaseCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        containsCaseCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(containsCaseCheck, gridBagConstraints);

        containsRegexCheck.setText(bundle.getString("RegEx")); // NOI18N
        containsRegexCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        containsRegexCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(containsRegexCheck, gridBagConstraints);

        notContainingCheck.setText(bundle.getString("Find_files_NOT_having_the_text")); // NOI18N
        notContainingCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        notContainingCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(notContainingCheck, gridBagConstraints);

        depthPanel.setLayout(new java.awt.BorderLayout());

        depthLabel.setText(bundle.getString("Depth")); // NOI18N
        depthPanel.add(depthLabel, java.awt.BorderLayout.WEST);

        // Editable so the user can type a depth that is not in the list. A non-numeric value is
        // rejected only when the search starts, with an error dialog.
        depthCombo.setEditable(true);
        depthPanel.add(depthCombo, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(depthPanel, gridBagConstraints);

        archivePanel.setLayout(new java.awt.BorderLayout());

        archivesCheck.setText(bundle.getString("Search_Archives")); // NOI18N
        archivesCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        archivesCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        archivePanel.add(archivesCheck, java.awt.BorderLayout.WEST);

        // The same icon as for other licence-gated features, placed beside the archives checkbox.
        archiveIconLabel.setIcon(AppResources.proIcon);
        archivePanel.add(archiveIconLabel, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        generalPanel.add(archivePanel, gridBagConstraints);

        tabbedPane.addTab(bundle.getString("General"), generalPanel); // NOI18N

        advancedPanel.setLayout(new java.awt.GridBagLayout());

        // Enables or disables editing of both date fields. Their values are read only when the box
        // is checked at search start.
        dateBetweenCheck.setText(bundle.getString("Date_between")); // NOI18N
        dateBetweenCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        dateBetweenCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        dateBetweenCheck.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                updateDateControls();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        advancedPanel.add(dateBetweenCheck, gridBagConstraints);

        dateToField.setPreferredSize(new java.awt.Dimension(100, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        advancedPanel.add(dateToField, gridBagConstraints);

        andLabel.setText(bundle.getString("and")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        advancedPanel.add(andLabel, gridBagConstraints);

        dateFromField.setPreferredSize(new java.awt.Dimension(100, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        advancedPanel.add(dateFromField, gridBagConstraints);

        fileSizeCheck.setText(bundle.getString("File_size")); // NOI18N
        fileSizeCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fileSizeCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        fileSizeCheck.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                updateSizeControls();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        advancedPanel.add(fileSizeCheck, gridBagConstraints);

        // The selected index, not the symbol, becomes searchOption.sizeMode: 0 for "=", 1 for ">",
        // 2 for "<". Reordering this model changes what each choice means.
        sizeOperatorCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"=", ">", "<"}));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        advancedPanel.add(sizeOperatorCombo, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        advancedPanel.add(sizeSpinner, gridBagConstraints);

        // The selected index picks the multiplier in the start handler: 0 for 1, 1 for 1024, 2 for
        // 1024*1024. The order must match that switch.
        sizeUnitCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"bytes", "Kbytes", "Mbytes"}));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        advancedPanel.add(sizeUnitCombo, gridBagConstraints);

        // Labelled from the "Attributes" key. It gates the read-only and hidden checkboxes, or the
        // permissions field for remote panes, which initialize adds to this row.
        advancedCheck.setText(bundle.getString("Attributes")); // NOI18N
        advancedCheck.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        advancedCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        advancedCheck.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                updateAttributeControls();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        advancedPanel.add(advancedCheck, gridBagConstraints);

        tabbedPane.addTab(bundle.getString("Advanced"), advancedPanel); // NOI18N

        tabPanel.add(tabbedPane, java.awt.BorderLayout.CENTER);

        actionPanel.setLayout(new java.awt.GridBagLayout());

        startButton.setText(bundle.getString("Start")); // NOI18N
        // The same button serves as Start and Stop. While searching, a press only clears the flag
        // and refreshes the button, and the search thread stops when its next onItem call throws.
        // Otherwise the steps below check the inputs, then commit, then launch the search.
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                if (searching) {
                    searching = false;
                    refreshSearchState();
                    return;
                }
                // The editable combo's editor returns the typed text, even if it was never added
                // to the list. A blank or whitespace-only path list returns with no message.
                String paths = (String) searchPathCombo.getEditor().getItem();
                if (paths.trim().equals("")) {
                    return;
                }

                String pattern = (String) searchTextCombo.getEditor().getItem();
                // Only an exactly empty pattern is refused. A whitespace-only pattern goes through
                // as typed.
                if (pattern.equals("")) {
                    return;
                }

                // Splits on ';' and drops blank tokens without trimming the rest. For "a; ;b" the
                // tokens are "a", " " and "b", and sources becomes ["a", "b"]. For "a; b" the
                // second source keeps its leading space.
                Vector sources = new Vector();
                StringTokenizer st = new StringTokenizer(paths, ";");
                String path;

                while (st.hasMoreTokens()) {
                    path = st.nextToken();
                    if (!path.trim().equals("")) {
                        sources.add(path);
                    }
                }

                FileSearchOption searchOption = new FileSearchOption();

                // Remote mode follows only the panel type, not the form of the paths typed in.
                searchOption.remote = pane instanceof RemoteDirectoryPanel;
                searchOption.listener = (LogListModel) fileListModel;
                searchOption.caseSensitive = caseSensitiveCheck.isSelected();
                // MAX_VALUE stands for no limit. Choosing "3" gives maxDepth 3, while typing "x"
                // shows the NumberFormatException message, puts focus back on the combo and starts
                // nothing.
                int depth = java.lang.Integer.MAX_VALUE;
                Object selectedDepth = depthCombo.getSelectedItem();
                if (!selectedDepth.equals(searchDepthOptions[0])) {
                    try {
                        depth = java.lang.Integer.parseInt(selectedDepth.toString());
                    } catch (NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(SearchDialog.this, nfe.getMessage(), 
                            "Search Depth Error", JOptionPane.ERROR_MESSAGE);
                        depthCombo.requestFocus();
                        return;
                    }
                }
                searchOption.maxDepth = depth;
                // Every search is recursive, and maxDepth alone limits how deep it goes.
                searchOption.recursive = true;
                searchOption.namePattern = pattern;
                searchOption.nameIsRegex = regexCheck.isSelected();
                // The regex is compiled only to check its syntax. The compiled Pattern is
                // discarded and the option keeps the raw string, so a bad expression is reported
                // here and not from the search thread.
                if (searchOption.nameIsRegex) {
                    try {
                        java.util.regex.Pattern.compile(pattern);
                    } catch (java.util.regex.PatternSyntaxException pse) {
                        JOptionPane.showMessageDialog(SearchDialog.this, pse.getMessage(),
                            "Regular Expression Pattern Error", JOptionPane.ERROR_MESSAGE);
                        searchTextCombo.requestFocus();
                        return;
                    }
                } else if (searchOption.namePattern.equals("*.*")) {
                    // matching all files and dirs
                    searchOption.namePattern = "*";
                }

                searchOption.searchArchives = archivesCheck.isSelected();
                searchOption.useContent = containsTextCheck.isSelected();

                // When content matching is on, an empty content pattern moves focus to its combo
                // and returns silently. When it is off, contentPattern stays unset and the content
                // options are ignored.
                if (searchOption.useContent) {
                    pattern = (String) containsTextCombo.getEditor().getItem();
                    if (pattern.equals("")) {
                        containsTextCombo.requestFocus();
                        return;
                    }
                    searchOption.contentPattern = pattern;
                    searchOption.contentCaseSensitive = containsCaseCheck.isSelected();
                    searchOption.contentIsRegex = containsRegexCheck.isSelected();
                    if (searchOption.contentIsRegex) {
                        try {
                            java.util.regex.Pattern.compile(pattern);
                        } catch (java.util.regex.PatternSyntaxException pse) {
                            JOptionPane.showMessageDialog(SearchDialog.this, pse.getMessage(),
                                "Regular Expression Pattern Error", JOptionPane.ERROR_MESSAGE);
                            containsTextCombo.requestFocus();
                            return;
                        }
                    }
                    searchOption.invertContent = notContainingCheck.isSelected();
                }

                // Each bound is optional, and a blank field leaves it null. A parse failure is
                // logged and reported through notifyDebug on a newly created source panel, not
                // through a dialog, and the search does not start.
                searchOption.useDates = dateBetweenCheck.isSelected();
                if (searchOption.useDates) {
                    Date from = null;
                    Date to = null;
                    if (!dateFromField.getText().equals("")) {
                        try {
                            from = GlobalOptions.getInstance().getDefaultDateFormat().parse(dateFromField.getText());
                        } catch (java.text.ParseException pe) {
                            log.error(pe);
                            AppResources.getInstance().createSourcePanel((ContentView) null).notifyDebug(pe.getMessage());
                            return;
                        }
                    }
                    if (!dateToField.getText().equals("")) {
                        try {
                            to = GlobalOptions.getInstance().getDefaultDateFormat().parse(dateToField.getText());
                        } catch (java.text.ParseException pe) {
                            log.error(pe);
                            AppResources.getInstance().createSourcePanel((ContentView) null).notifyDebug(pe.getMessage());
                            return;
                        }
                    }
                    searchOption.earliestDate = from;
                    searchOption.latestDate = to;
                }

                searchOption.useSize = fileSizeCheck.isSelected();
                if (searchOption.useSize) {
                    // The spinner value times the unit multiplier gives the size in bytes, for
                    // example 5 Kbytes gives 5 * 1024 = 5120. The product is a long, so 3000
                    // Mbytes (3,145,728,000) does not overflow as it would in int arithmetic.
                    Integer filesize = (Integer) sizeSpinner.getValue();
                    long size = 1;
                    switch (sizeUnitCombo.getSelectedIndex()) {
                        case 0:
                            size = 1;
                            break;
                        case 1:
                            size = 1024;
                            break;
                        case 2:
                            size = 1024 * 1024;
                            break;
                    }
                    searchOption.size = filesize.longValue() * size;
                    searchOption.sizeMode = sizeOperatorCombo.getSelectedIndex();
                }

                // A remote search receives the permissions text, which must compile as a regular
                // expression, while a local search receives the read-only and hidden flags. The
                // attributes string is assigned before validation, but the return on failure means
                // no search uses it.
                searchOption.attributeFilter = advancedCheck.isSelected();
                if (searchOption.attributeFilter) {
                    if (searchOption.remote) {
                        searchOption.attributes = attributesField.getText();
                        try {
                            java.util.regex.Pattern.compile(attributesField.getText());
                        } catch (java.util.regex.PatternSyntaxException pse) {
                            JOptionPane.showMessageDialog(SearchDialog.this, pse.getMessage(),
                                ResourceBundle.getBundle("resources/bundle/strings").getString("Regular_Expression_Pattern_Error"),
                                JOptionPane.ERROR_MESSAGE);
                            attributesField.requestFocus();
                            return;
                        }
                    } else {
                        searchOption.readOnly = readOnlyCheck.isSelected();
                        searchOption.hiddenOnly = hiddenCheck.isSelected();
                    }
                }

                // From here on the search is committed. refreshSearchState clears previous
                // results, since `searching` is now true, and relabels the button Stop before any
                // history is written or the search is launched.
                searching = true;
                refreshSearchState();
                IndexFormatter.addHistory(searchPathCombo, paths);

                // The path text is appended to store.pendingSites unless it equals the last entry.
                // Only consecutive repeats are skipped: entering A, A stores one entry, while A,
                // B, A stores three.
                BookmarkStore store = BookmarkStore.getInstance();
                if (paths != null && !paths.equals("")) {
                    String prvPath = null;
                    if (store.pendingSites.size() > 0) {
                        prvPath = (String) store.pendingSites.get(store.pendingSites.size() - 1);
                    }
                    if (!paths.equals(prvPath)) {
                        store.pendingSites.add(paths);
                    }
                }

                // The name pattern, after any "*.*" rewrite, is recorded in the combo history and
                // then appended to store.favorites with the same rule against consecutive repeats.
                IndexFormatter.addHistory(searchTextCombo, searchOption.namePattern);

                store = BookmarkStore.getInstance();
                if (searchOption.namePattern != null && !searchOption.namePattern.equals("")) {
                    String prvPath = null;
                    if (store.favorites.size() > 0) {
                        prvPath = (String) store.favorites.get(store.favorites.size() - 1);
                    }
                    if (!searchOption.namePattern.equals(prvPath)) {
                        store.favorites.add(searchOption.namePattern);
                    }
                }

                // contentPattern is null when the content filter was off. The store update below
                // skips null and empty values, and the list is store.recentSites.
                IndexFormatter.addHistory(containsTextCombo, searchOption.contentPattern);

                store = BookmarkStore.getInstance();
                if (searchOption.contentPattern != null && !searchOption.contentPattern.equals("")) {
                    String prvPath = null;
                    if (store.recentSites.size() > 0) {
                        prvPath = (String) store.recentSites.get(store.recentSites.size() - 1);
                    }
                    if (!searchOption.contentPattern.equals(prvPath)) {
                        store.recentSites.add(searchOption.contentPattern);
                    }
                }

                // Remote sources are resolved against the remote panel's current directory and
                // each gets the same type code before the whole list goes to startTransfer, with
                // this dialog receiving progress callbacks.
                if (searchOption.remote) {

                    RemoteDirectoryPanel rPane = (RemoteDirectoryPanel) pane;
                    FtpFile rpaddy = (FtpFile) rPane.currentDir;

                    List inodes = new ArrayList();

                    for (int i = 0; i < sources.size(); i++) {
                        FtpFile f = FtpFile.resolve(rpaddy,
                                (String) sources.get(i));
                        f.setType((short) 2);
                        inodes.add(f);
                    }

                    rPane.directoryModel.startTransfer(inodes, searchOption, SearchDialog.this, false);

                } else {

                    // Local sources are resolved against the current directory and canonicalized.
                    // A source that throws IOException is logged and skipped, so the search runs
                    // with the remaining sources, even if none remain.
                    FileBrowserPanel fpane = (FileBrowserPanel) pane;
                    FileEntry parent = fpane.currentDirectory;
                    List inodes = new ArrayList();
                    for (int i = 0; i < sources.size(); i++) {
                        try {
                            inodes.add(FileEntry.fromPath(
                                    FileEntry.resolve(parent,
                                    (String) sources.get(i)).getCanonicalPath()));
                        } catch (java.io.IOException ioe) {
                            log.error(ioe.getMessage());
                            continue;
                        }
                        // Only the entry just added is tested, because a failed source leaves the
                        // loop through continue before reaching this check.
                        if (((FileEntry) inodes.get(inodes.size() - 1)).isArchive()) {
                            // Without a registered licence, an archive source shows the licence
                            // prompt, opens the purchase page on Yes, and then undoes the commit
                            // by clearing `searching`. The history entries already recorded
                            // remain.
                            if (!LicenseInfo.getInstance().registered) {
                                int c = JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame,
                                        Translations.getMessage("This function is available in DalriNex Pro only"),
                                        Translations.getMessage("Get License"),
                                        JOptionPane.YES_NO_OPTION);
                                if (c == JOptionPane.YES_OPTION) {
                                    Platform.openUrl(AppResources.BUY_URL);
                                }
                                searching = false;
                                refreshSearchState();
                                return;
                            }
                        }
                    }
                    // Starts the local search with this dialog as listener. Its onItem and
                    // onFinished callbacks are what later update the status and reset the Start
                    // button.
                    fpane.fileModel.runOperationInThread(inodes, searchOption, SearchDialog.this);
                }
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        actionPanel.add(startButton, gridBagConstraints);

        closeButton.setText(bundle.getString("Close")); // NOI18N
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                // Also aborts a running search, because stopSearchAndClose clears `searching`
                // before disposing.
                stopSearchAndClose();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        actionPanel.add(closeButton, gridBagConstraints);

        helpButton.setText(bundle.getString("help")); // NOI18N
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                // Opens the help page at the fragment for this dialog's section.
                Platform.openUrl(AppResources.HELP_URL + "#2_8");
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        actionPanel.add(helpButton, gridBagConstraints);

        tabPanel.add(actionPanel, java.awt.BorderLayout.EAST);

        getContentPane().add(tabPanel, java.awt.BorderLayout.NORTH);

        // pack runs before initialize adds the mode-specific controls, and setSize then overrides
        // the packed size with a fixed 650x550 before the dialog is centered on the main frame.
        pack();

        initialize();

        setSize(650, 550);
        DialogUtils.center(AppResources.getInstance().mainFrame, this);
    }

    /**
     * Finishes setup that needs the panel's selection and mode. It builds the initial path list
     * and permission default, creates the result table and buttons, adds the attribute controls
     * for the current mode, syncs the enabled states, loads the three history lists and installs
     * the Enter-key search handler.
     */
    private void initialize() {

        String path = "";

        boolean remote = pane instanceof RemoteDirectoryPanel;

        // For an unregistered local pane the archives option is cleared, disabled and prefixed
        // with the licence marker. A remote pane disables it further down in any case.
        if (!LicenseInfo.getInstance().registered) {
            if (!remote) {
                archivesCheck.setSelected(false);
                archivesCheck.setEnabled(false);
                archivesCheck.setText(Translations.PRO_PREFIX + archivesCheck.getText());
            }
        }

        String permissions = "";

        // Reads the selected rows' column-0 values as FileEntry. View row indices are passed to
        // getValueAt, which also works in view coordinates, so the two stay consistent.
        int[] indices = pane.fileTable.getSelectedRows();
        FileEntry[] selectedFiles = new FileEntry[indices.length];
        for (int i = 0; i < indices.length; i++) {
            selectedFiles[i] = (FileEntry) pane.fileTable.getValueAt(indices[i], 0);
        }

        // Selected directories and archive names are joined with ';'. Selecting directories /a and
        // /b plus a plain file c.txt gives "/a;/b". For remote panes the first non-null, non-empty
        // permission string among all selected entries, including plain files, becomes the
        // attribute default.
        for (int i = 0; i < selectedFiles.length; i++) {
            if (selectedFiles[i] == null) {
                continue;
            }
            if (selectedFiles[i].isDirectory() || ArchiveFile.isArchiveName(selectedFiles[i].getName())) {
                if (!path.trim().equals("")) {
                    path += ";";
                }
                path += selectedFiles[i].getPath();
            }

            if (remote) {
                if ("".equals(permissions) && selectedFiles[i].getPermissions() != null) {
                    permissions = selectedFiles[i].getPermissions();
                }
            }
        }
        // When no selected entry qualified, the path falls back to the panel's selected item, even
        // if it is a plain file.
        if (path.trim().equals("")) {
            path += pane.getSelectedItem().getPath();

            if (remote) {
                if ("".equals(permissions) && pane.getSelectedItem().getPermissions() != null) {
                    permissions = pane.getSelectedItem().getPermissions();
                }
            }
        }

        // The table must exist before the result buttons are wired and before bindAction installs
        // key bindings on it.
        setupTable();

        viewButton = new JButton(viewAction);
        editButton = new JButton(editAction);
        openFolderButton = new JButton(new SearchDialog.OpenFolderAction());
        feedButton = new JButton(new SearchDialog.FeedToPaneAction());

        // In remote mode the local directory chooser, content search and archive search are turned
        // off, and a permissions field is shown in the attributes row. When no selected entry
        // carried permissions, the field defaults to "-rw-rw-rw-".
        if (remote) {
            browseButton.setEnabled(false);

            attributesField.setPreferredSize(new Dimension(100, 20));
            if (permissions == null || permissions.equals("")) {
                permissions = "-rw-rw-rw-";
            }
            attributesField.setText(permissions);

            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 1;
            c.gridy = 2;
            c.insets = new Insets(3, 3, 3, 3);
            advancedPanel.add(attributesField, c);

            JLabel regexLabel = new JLabel();
            regexLabel.setText(Translations.getMessage("in RegEx"));
            c = new GridBagConstraints();
            c.gridx = 2;
            c.gridy = 2;
            c.insets = new Insets(3, 3, 3, 3);
            advancedPanel.add(regexLabel, c);

            containsTextCheck.setEnabled(false);
            archivesCheck.setEnabled(false);

        } else {

            readOnlyCheck.setText(Translations.getMessage("Read Only"));
            readOnlyCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            readOnlyCheck.setMargin(new Insets(0, 0, 0, 0));
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 1;
            c.gridy = 2;
            c.insets = new Insets(3, 3, 3, 3);
            advancedPanel.add(readOnlyCheck, c);

            hiddenCheck.setText(Translations.getMessage("Hidden"));
            hiddenCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            hiddenCheck.setMargin(new Insets(0, 0, 0, 0));
            c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 2;
            c.gridy = 2;
            c.insets = new Insets(3, 3, 3, 3);
            advancedPanel.add(hiddenCheck, c);

        }

        buttonPanel.add(viewButton);
        buttonPanel.add(editButton);
        buttonPanel.add(openFolderButton);
        buttonPanel.add(feedButton);

        // Every filter checkbox starts unchecked, so these calls start the dependent controls
        // disabled or read-only until the user checks the box.
        updateContainsControls();
        updateDateControls();
        updateSizeControls();
        updateAttributeControls();

        ActionBase.bindAction(resultTable, viewAction);
        ActionBase.bindAction(resultTable, editAction);

        // Each history list is added from its last element down to its first, so the most recently
        // stored value appears at the top of its combo. Path history comes from pendingSites,
        // content history from recentSites and name history from favorites.
        BookmarkStore store = BookmarkStore.getInstance();
        List v = store.pendingSites;
        for (int i = v.size() - 1; i >= 0; i--) {
            String curString = (String) v.get(i);
            searchPathCombo.addItem(curString);
        }

        store = BookmarkStore.getInstance();
        v = store.recentSites;
        for (int i = v.size() - 1; i >= 0; i--) {
            String curString = (String) v.get(i);
            containsTextCombo.addItem(curString);
        }

        store = BookmarkStore.getInstance();
        v = store.favorites;
        for (int i = v.size() - 1; i >= 0; i--) {
            String curString = (String) v.get(i);
            searchTextCombo.addItem(curString);
        }

        // Enter released in the name field runs the same check, commit and launch steps as the
        // Start button handler, including acting as Stop while a search runs. A change to either
        // sequence has to be made in both.
        searchTextCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public final void keyReleased(java.awt.event.KeyEvent evt) {
                int k = evt.getKeyCode();
                if (k == java.awt.event.KeyEvent.VK_ENTER) {
                    if (searching) {
                        searching = false;
                        refreshSearchState();
                        return;
                    }
                    String paths = (String) searchPathCombo.getEditor().getItem();
                    if (paths.trim().equals("")) {
                        return;
                    }

                    String pattern = (String) searchTextCombo.getEditor().getItem();
                    if (pattern.equals("")) {
                        return;
                    }

                    Vector sources = new Vector();
                    StringTokenizer st = new StringTokenizer(paths, ";");
                    String path;

                    while (st.hasMoreTokens()) {
                        path = st.nextToken();
                        if (!path.trim().equals("")) {
                            sources.add(path);
                        }
                    }

                    FileSearchOption searchOption = new FileSearchOption();

                    searchOption.remote = pane instanceof RemoteDirectoryPanel;
                    searchOption.listener = (LogListModel) fileListModel;
                    searchOption.caseSensitive = caseSensitiveCheck.isSelected();
                    int depth = java.lang.Integer.MAX_VALUE;
                    Object selectedDepth = depthCombo.getSelectedItem();
                    if (!selectedDepth.equals(searchDepthOptions[0])) {
                        try {
                            depth = java.lang.Integer.parseInt(selectedDepth.toString());
                        } catch (NumberFormatException nfe) {
                            JOptionPane.showMessageDialog(SearchDialog.this, nfe.getMessage(),
                                "Search Depth Error", JOptionPane.ERROR_MESSAGE);
                            depthCombo.requestFocus();
                            return;
                        }
                    }
                    searchOption.maxDepth = depth;
                    searchOption.recursive = true;
                    searchOption.namePattern = pattern;
                    searchOption.nameIsRegex = regexCheck.isSelected();
                    if (searchOption.nameIsRegex) {
                        try {
                            java.util.regex.Pattern.compile(pattern);
                        } catch (java.util.regex.PatternSyntaxException pse) {
                            JOptionPane.showMessageDialog(SearchDialog.this, pse.getMessage(),
                                "Regular Expression Pattern Error", JOptionPane.ERROR_MESSAGE);
                            searchTextCombo.requestFocus();
                            return;
                        }
                    } else if (searchOption.namePattern.equals("*.*")) {
                        // matching all files and dirs
                        searchOption.namePattern = "*";
                    }

                    searchOption.searchArchives = archivesCheck.isSelected();
                    searchOption.useContent = containsTextCheck.isSelected();

                    if (searchOption.useContent) {
                        pattern = (String) containsTextCombo.getEditor().getItem();
                        if (pattern.equals("")) {
                            containsTextCombo.requestFocus();
                            return;
                        }
                        searchOption.contentPattern = pattern;
                        searchOption.contentCaseSensitive = containsCaseCheck.isSelected();
                        searchOption.contentIsRegex = containsRegexCheck.isSelected();
                        if (searchOption.contentIsRegex) {
                            try {
                                java.util.regex.Pattern.compile(pattern);
                            } catch (java.util.regex.PatternSyntaxException pse) {
                                JOptionPane.showMessageDialog(SearchDialog.this, pse.getMessage(),
                                    "Regular Expression Pattern Error", JOptionPane.ERROR_MESSAGE);
                                containsTextCombo.requestFocus();
                                return;
                            }
                        }
                        searchOption.invertContent = notContainingCheck.isSelected();
                    }

                    searchOption.useDates = dateBetweenCheck.isSelected();
                    if (searchOption.useDates) {
                        Date from = null;
                        Date to = null;
                        if (!dateFromField.getText().equals("")) {
                            try {
                                from = GlobalOptions.getInstance().getDefaultDateFormat().parse(dateFromField.getText());
                            } catch (java.text.ParseException pe) {
                                log.error(pe);
                                AppResources.getInstance().createSourcePanel((ContentView) null).notifyDebug(pe.getMessage());
                                return;
                            }
                        }
                        if (!dateToField.getText().equals("")) {
                            try {
                                to = GlobalOptions.getInstance().getDefaultDateFormat().parse(dateToField.getText());
                            } catch (java.text.ParseException pe) {
                                log.error(pe);
                                AppResources.getInstance().createSourcePanel((ContentView) null).notifyDebug(pe.getMessage());
                                return;
                            }
                        }
                        searchOption.earliestDate = from;
                        searchOption.latestDate = to;
                    }

                    searchOption.useSize = fileSizeCheck.isSelected();
                    if (searchOption.useSize) {
                        Integer filesize = (Integer) sizeSpinner.getValue();
                        long size = 1;
                        switch (sizeUnitCombo.getSelectedIndex()) {
                            case 0:
                                size = 1;
                                break;
                            case 1:
                                size = 1024;
                                break;
                            case 2:
                                size = 1024 * 1024;
                                break;
                        }
                        searchOption.size = filesize.longValue() * size;
                        searchOption.sizeMode = sizeOperatorCombo.getSelectedIndex();
                    }

                    searchOption.attributeFilter = advancedCheck.isSelected();
                    if (searchOption.attributeFilter) {
                        if (searchOption.remote) {
                            searchOption.attributes = attributesField.getText();
                            try {
                                java.util.regex.Pattern.compile(attributesField.getText());
                            } catch (java.util.regex.PatternSyntaxException pse) {
                                JOptionPane.showMessageDialog(SearchDialog.this, pse.getMessage(),
                                    ResourceBundle.getBundle("resources/bundle/strings").getString("Regular_Expression_Pattern_Error"),
                                    JOptionPane.ERROR_MESSAGE);
                                attributesField.requestFocus();
                                return;
                            }
                        } else {
                            searchOption.readOnly = readOnlyCheck.isSelected();
                            searchOption.hiddenOnly = hiddenCheck.isSelected();
                        }
                    }

                    // Commit point, as in the Start handler: results are cleared, and the three
                    // history lists are updated before the search is launched.
                    searching = true;
                    refreshSearchState();
                    IndexFormatter.addHistory(searchPathCombo, paths);

                    BookmarkStore store = BookmarkStore.getInstance();
                    if (paths != null && !paths.equals("")) {
                        String prvPath = null;
                        if (store.pendingSites.size() > 0) {
                            prvPath = (String) store.pendingSites.get(store.pendingSites.size() - 1);
                        }
                        if (!paths.equals(prvPath)) {
                            store.pendingSites.add(paths);
                        }
                    }

                    IndexFormatter.addHistory(searchTextCombo, searchOption.namePattern);

                    store = BookmarkStore.getInstance();
                    if (searchOption.namePattern != null && !searchOption.namePattern.equals("")) {
                        String prvPath = null;
                        if (store.favorites.size() > 0) {
                            prvPath = (String) store.favorites.get(store.favorites.size() - 1);
                        }
                        if (!searchOption.namePattern.equals(prvPath)) {
                            store.favorites.add(searchOption.namePattern);
                        }
                    }

                    IndexFormatter.addHistory(containsTextCombo, searchOption.contentPattern);

                    store = BookmarkStore.getInstance();
                    if (searchOption.contentPattern != null && !searchOption.contentPattern.equals("")) {
                        String prvPath = null;
                        if (store.recentSites.size() > 0) {
                            prvPath = (String) store.recentSites.get(store.recentSites.size() - 1);
                        }
                        if (!searchOption.contentPattern.equals(prvPath)) {
                            store.recentSites.add(searchOption.contentPattern);
                        }
                    }

                    // The remote and local launch, including the licence check for archive
                    // sources, matches the Start handler branch for branch.
                    if (searchOption.remote) {

                        RemoteDirectoryPanel rPane = (RemoteDirectoryPanel) pane;
                        FtpFile rpaddy = (FtpFile) rPane.currentDir;

                        List inodes = new ArrayList();

                        for (int i = 0; i < sources.size(); i++) {
                            FtpFile f = FtpFile.resolve(rpaddy,
                                    (String) sources.get(i));
                            f.setType((short) 2);
                            inodes.add(f);
                        }

                        rPane.directoryModel.startTransfer(inodes, searchOption, SearchDialog.this, false);

                    } else {

                        FileBrowserPanel fpane = (FileBrowserPanel) pane;
                        FileEntry parent = fpane.currentDirectory;
                        List inodes = new ArrayList();
                        for (int i = 0; i < sources.size(); i++) {
                            try {
                                inodes.add(FileEntry.fromPath(
                                        FileEntry.resolve(parent,
                                        (String) sources.get(i)).getCanonicalPath()));
                            } catch (java.io.IOException ioe) {
                                log.error(ioe.getMessage());
                                continue;
                            }
                            if (((FileEntry) inodes.get(inodes.size() - 1)).isArchive()) {
                                if (!LicenseInfo.getInstance().registered) {
                                    int c = JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame,
                                            Translations.getMessage("This function is available in DalriNex Pro only"),
                                            Translations.getMessage("Get License"),
                                            JOptionPane.YES_NO_OPTION);
                                    if (c == JOptionPane.YES_OPTION) {
                                        Platform.openUrl(AppResources.BUY_URL);
                                    }
                                    searching = false;
                                    refreshSearchState();
                                    return;
                                }
                            }
                        }
                        fpane.fileModel.runOperationInThread(inodes, searchOption, SearchDialog.this);
                    }
                }
            }
        });

        // Set after the history items are added. Adding to an empty combo selects its first item,
        // so this puts the path built from the selection back into the editor.
        searchPathCombo.getEditor().setItem(path);
        // When the date filter is enabled without edits, the lower bound parses from this text,
        // the current date in the global default format.
        dateFromField.setText(GlobalOptions.getInstance().getDefaultDateFormat().format(
                new Date(System.currentTimeMillis())));
        // Gives the attribute field and the three combo editors the shared text popup menu on
        // mouse events.
        attributesField.addMouseListener(new TextPopupListener(attributesField));

        searchTextCombo.getEditor().getEditorComponent().addMouseListener(
                new TextPopupListener(searchTextCombo.getEditor().getEditorComponent()));
        searchPathCombo.getEditor().getEditorComponent().addMouseListener(
                new TextPopupListener(searchPathCombo.getEditor().getEditorComponent()));
        containsTextCombo.getEditor().getEditorComponent().addMouseListener(
                new TextPopupListener(containsTextCombo.getEditor().getEditorComponent()));

        searchTextCombo.requestFocus();
    }

    /**
     * Callback at the end of a search. Clearing the flag relabels the button Start, re-enables the
     * result buttons and shows the final count. The wasErrors argument does not affect the
     * outcome.
     */
    public final void onFinished(boolean wasErrors) {
        searching = false;
        refreshSearchState();
    }

    public final void onError(FileEntry file, Exception ex) {
    }

    /**
     * The table reads the shared result model through ListTableModel and takes the panel's column
     * model, so results are shown in the same columns as the browser.
     */
    private void setupTable() {
        resultTable = new JTable(new ListTableModel(fileListModel, pane));
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        resultTable.setColumnModel(pane.createColumnModel());
        TableColumnModel cm = resultTable.getColumnModel();
        cm.setColumnMargin(0);
        resultTable.setFont(GlobalOptions.getInstance().getTablesFont());
        Font f = resultTable.getFont();
        // Row height is the larger of the font size and 17, plus 2. A 12-point font gives 19 and a
        // 20-point font gives 22.
        resultTable.setRowHeight(Math.max(f.getSize(), 17) + 2);
        resultTable.setRowMargin(0);
        resultTable.setComponentOrientation(AppResources.getInstance().getFileChooser().getComponentOrientation());
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        resultTable.setShowGrid(false);
        JTableHeader header = resultTable.getTableHeader();
        header.setReorderingAllowed(false);
        FileTableCellRenderer renderer = new FileTableCellRenderer(pane, false);
        // Registers the one renderer for the column class of each of the first N model columns,
        // with N coming from the store for local or remote panes. Columns that share a class
        // simply register the same renderer again.
        for (int i = 0; i < BookmarkStore.getInstance().getColumnCount(!pane.isRemote()); i++) {
            resultTable.setDefaultRenderer(
                    resultTable.getModel().getColumnClass(i), renderer);
        }
        resultScrollPane.getViewport().add(resultTable);
        resultScrollPane.getViewport().setBackground(GlobalOptions.getInstance().getTableBackgroundColor());

        // With single selection, the status bar shows the result count plus the path of the one
        // selected file. Updates are skipped while a search is running and while the selection is
        // still changing.
        ListSelectionModel listSelectionModel = new DefaultListSelectionModel();
        listSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultTable.setSelectionModel(listSelectionModel);
        listSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public final void valueChanged(ListSelectionEvent e) {
                    if (searching || e.getValueIsAdjusting()) {
                        return;
                    }
                    int index = resultTable.getSelectedRow();
                    if (index < 0) {
                        return;
                    }
                    // No row sorter is installed, so the selected view row is used directly as the
                    // index into the result model.
                    FileEntry entry = (FileEntry) fileListModel.getElementAt(index);
                    statusLabel.setText("[" + fileListModel.getSize() + " file(s) found] " + entry.getPath());
                }
        });
    }

    /**
     * The text field is made read-only rather than disabled, so its text stays readable and
     * selectable when the filter is off.
     */
    private void updateAttributeControls() {
        readOnlyCheck.setEnabled(advancedCheck.isSelected());
        hiddenCheck.setEnabled(advancedCheck.isSelected());
        attributesField.setEditable(advancedCheck.isSelected());
    }

    /**
     * Enables the size operator, spinner and unit controls only while the file-size filter is
     * checked.
     */
    private void updateSizeControls() {
        sizeOperatorCombo.setEnabled(fileSizeCheck.isSelected());
        sizeUnitCombo.setEnabled(fileSizeCheck.isSelected());
        sizeSpinner.setEnabled(fileSizeCheck.isSelected());
    }

    /**
     * The date fields are toggled through editability, not enabled state, so their text stays
     * visible and selectable.
     */
    private void updateDateControls() {
        dateToField.setEditable(dateBetweenCheck.isSelected());
        dateFromField.setEditable(dateBetweenCheck.isSelected());
    }

    /**
     * Enables the content pattern and its three options only while the content filter is checked.
     */
    private void updateContainsControls() {
        containsTextCombo.setEnabled(containsTextCheck.isSelected());
        containsRegexCheck.setEnabled(containsTextCheck.isSelected());
        containsCaseCheck.setEnabled(containsTextCheck.isSelected());
        notContainingCheck.setEnabled(containsTextCheck.isSelected());
    }

    /**
     * Clearing the flag before disposing makes the search thread's next onItem call throw
     * TransferException, so a running search does not keep going after the dialog is gone.
     */
    private void stopSearchAndClose() {
        searching = false;
        this.dispose();
    }

    /**
     * On entering the searching state it empties the previous results, then switches the button
     * label, toggles all four result buttons and shows the current count. On leaving it the
     * results stay in place.
     */
    private void refreshSearchState() {
        if (searching) {
            startButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Stop"));
            ((LogListModel) fileListModel).clearItems();
        } else {
            startButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Start"));
        }
        viewButton.setEnabled(!searching);
        editButton.setEnabled(!searching);
        feedButton.setEnabled(!searching);
        openFolderButton.setEnabled(!searching);
        statusLabel.setText("[" + fileListModel.getSize() + " " +
            ResourceBundle.getBundle("resources/bundle/strings").getString("files_found") + "]");
    }

    /**
     * Called by the search for each visited item. Once `searching` is false it throws
     * TransferException, which is how Stop and Close end a search. The count shown comes from the
     * result model, filled through searchOption.listener, and the file may be null, in which case
     * no path is appended.
     */
    public final void onItem(FileEntry file) throws TransferException {
        if (!searching) {
            throw new TransferException("File Search Aborted");
        }
        this.matchCount++;
        if (0 == 0) {
            String msg = fileListModel.getSize() + " " +
                    Translations.getMessage("files found") + ".";
            if (file != null) {
                msg += " " + Translations.getMessage("Searching") + " " + file.getPath();
            }
            statusLabel.setText(msg);
        }
    }

    public final void log(String message) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final void onSkipped(FileEntry file) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

/**
 * Opens the selected result with the panel's viewer. With no row selected it does nothing, and it
 * can also be triggered through the table binding installed in initialize.
 */
public final
    class ViewAction extends ActionBase
    {
        protected ViewAction()
        {
           super(Translations.getMessage("View"), null, 
                 Translations.getMessage("View the selected file"),
                 null, "view"); 
	    
        }
        
        public final void actionPerformed(java.awt.event.ActionEvent evt)
        {
           int index = resultTable.getSelectedRow();
        
           if (index >= 0)
           {
              FileEntry entry = (FileEntry) fileListModel.getElementAt(index);
              pane.viewItem(entry);
           }      
        }
    }
    

    /**
     * Opens the selected result in the panel's editor. With no row selected it does nothing, and
     * it shares the table binding mechanism with ViewAction.
     */
    public final class EditAction extends ActionBase {
        protected EditAction() {
            super(Translations.getMessage("Edit"), null,
                    Translations.getMessage("Edit the selected file"),
                    null, "edit");

        }

        public final void actionPerformed(java.awt.event.ActionEvent evt) {
            int index = resultTable.getSelectedRow();

            if (index >= 0) {
                FileEntry entry = (FileEntry) fileListModel.getElementAt(index);
                pane.editItem(entry);
            }
        }
    }

    /**
     * Button action that delegates to openContainingFolder for the selected result.
     */
    public final class OpenFolderAction extends ActionBase {
        protected OpenFolderAction() {
            super(Translations.getMessage("Open Containing Folder"), null,
                    null, null, "open_folder");

        }

        public final void actionPerformed(java.awt.event.ActionEvent evt) {
            openContainingFolder();
        }
    }

    /**
     * Moves the originating panel to the parent directory of the selected result, or to the result
     * itself when it has no parent. A remote panel expects that entry to be an FtpFile. The dialog
     * stays open.
     */
    protected final void openContainingFolder() {
        int index = resultTable.getSelectedRow();
        if (index >= 0) {
            FileEntry entry = (FileEntry) fileListModel.getElementAt(index);

            FileEntry parent = entry.getParentFile();
            if (parent == null) {
                parent = entry;
            }
            if (parent == null) {
                return;
            }

            if (pane instanceof RemoteDirectoryPanel) {
                ((RemoteDirectoryPanel) pane).setCurrentDirectory((FtpFile) parent);
            } else {
                ((FileBrowserPanel) pane).setCurrentDirectory(parent);
            }
        }
    }

    /**
     * Button action that delegates to feedToPane, replacing the panel's listing with the results.
     */
    public final class FeedToPaneAction extends ActionBase {
        protected FeedToPaneAction() {
            super(Translations.getMessage("Feed to Pane"), null,
                    Translations.getMessage("Feed the result to the current pane"),
                    null, "feed_to_pane");

        }

        public final void actionPerformed(java.awt.event.ActionEvent evt) {
            feedToPane();
        }
    }

    /**
     * Ignored while a search runs so that a partial list is never fed. An empty result set returns
     * without closing the dialog, and any other outcome closes it through stopSearchAndClose.
     */
    protected final void feedToPane() {
        if (searching) {
            return;
        }
        // The array is sized to the item count so that toArray fills it directly and returns that
        // same array.
        FileEntry[] files = new FileEntry[((LogListModel) fileListModel).items.size()];
        files = (FileEntry[]) ((LogListModel) fileListModel).items.toArray(files);
        if (files.length == 0) {
            return;
        }
        if (pane instanceof RemoteDirectoryPanel) {
            RemoteDirectoryPanel p = (RemoteDirectoryPanel) pane;
            // Remote panels receive the results through displayFiles, together with the panel's
            // selected item.
            p.directoryModel.displayFiles(files, (FtpFile) pane.getSelectedItem(), false, false);
        } else {
            FileBrowserPanel p = (FileBrowserPanel) pane;
            // Local panels set skipReload, raise loadGeneration before building the task so that
            // it carries the new value, cancel pending result tasks, and queue one ApplyResultTask
            // on the event thread with invokeLater.
            p.skipReload = true;
            FileListModel flm = p.fileModel;
            pane.getSelectedItem();
            flm.loadGeneration++;
            FileListModel.cancelAll(flm.searchResultTasks);
            FileListModel.ApplyResultTask task = flm.new ApplyResultTask(
                    files, 0, flm.files, 0, flm.loadGeneration, false);
            flm.searchResultTasks.addElement(task);
            SwingUtilities.invokeLater(task);
        }
        stopSearchAndClose();
    }
}
