/*
 * A modal dialog for viewing and editing one or more selected transfer queue items at once. The
 * constructor builds every component in initComponents, which ends with initFields filling the
 * overwrite combo, and then calls loadItems. loadItems reads the items, fills the General, Source
 * and Target tabs, and sets the ...Differs flags wherever values vary across the selection. Field
 * edits reach the items only when OK runs applyChanges. applyChanges compares the fields with the
 * first item and those flags, then rewrites source, target and overwrite mode on each item it can
 * lock. The Reset and Properties buttons instead change locked items right away, and the site
 * pickers only fill sourceSite and targetSite for applyChanges to use later.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueItemEditDialog extends JDialog {
    /**
     * Shared by every instance and by the static splitPath, which logs here when a path holds no
     * separator.
     */
    private static Log log = LogFactory.getLog(QueueItemEditDialog.class);

    /**
     * The selection being edited. It is the caller's array itself, so every edit below changes the
     * caller's TransferJob objects directly. Element 0 is the reference item: its type decides
     * which tabs and buttons apply, and its values are what the fields are compared against.
     */
    private TransferJob[] items = null;

    /**
     * Used only to call repaintVisible after Reset or OK has changed items, so the queue view
     * shows the new values.
     */
    private QueueModel queue = null;

    /**
     * Stays null until the user picks a site with the target ... button. applyChanges moves
     * targets to it only when its id differs from the first item's current target site.
     */
    private Site targetSite = null;

    /**
     * Stays null until the user picks a site with the source ... button. A null value means no
     * source site change is applied on OK.
     */
    private Site sourceSite = null;

    /**
     * Set to false by loadItems when the selection mixes item kinds. By then the dialog has
     * already been disposed. It is package-visible, so the code that opened the dialog can read
     * it.
     */
    boolean valid = true;

    /**
     * Each ...Differs flag is set by loadItems when any selected item differs from the first in
     * that value. applyChanges then treats a field that still shows the multiple-values text as
     * untouched, instead of comparing it with the first item.
     */
    private boolean sourceNameDiffers = false;

    private boolean targetNameDiffers = false;

    /**
     * Set when overwrite modes differ across the selection. loadItems then appends a sixth
     * "Multiple Values" entry to statusCombo, and that entry becomes the "no choice" index.
     */
    private boolean statusDiffers = false;

    private boolean sourceDirDiffers = false;

    private boolean targetDirDiffers = false;

    private boolean sourceSiteDiffers = false;

    private boolean targetSiteDiffers = false;

    /**
     * Set when any selected item has status 4, the status the Reset button clears. It decides
     * whether that button is shown.
     */
    private boolean hasErrors = false;

    /**
     * The action used to close the dialog.
     *
     */
    public final class CloseAction extends ActionBase {
        /**
         * Holds the enclosing dialog, so the action can dispose it even when it fires through the
         * root pane's input map rather than from a button.
         */
        private QueueItemEditDialog dialog;

        protected CloseAction(){
            // Passes the translated "Close" label and the key "close" to ActionBase, with null for
            // the three other values.
            super(Translations.getMessage("Close"), null, null, null, "close");
            this.dialog = QueueItemEditDialog.this;
        }

        /**
         * Called to perform the action.
         */
        @Override
        public final void actionPerformed(ActionEvent e) {
            // Disposes without applying any field changes, just as Cancel does.
            dialog.dispose();
        }

    }

    /**
     * Field initializers run before the constructor body. So this action already exists when
     * initComponents calls initFields, which binds it to the root pane.
     */
    private CloseAction closeAction = new CloseAction();

    // item types that have no editable target
    private static boolean isSpecialType(TransferJob item) {
        // Type 7 and type 9 items also get the Properties button in loadItems and are edited there
        // as PermissionSpec and MetadataItem. For all five types, the Target tab is disabled, the
        // overwrite caption and combo are hidden, and target validation and target edits are
        // skipped.
        switch (item.type) {
            case 2:
            case 7:
            case 9:
            case 10:
            case 18:
                return true;

            default:
                return false;
        }
    }

    public QueueItemEditDialog(JFrame parent, QueuePanel queuePanel, TransferJob[] selectedItems,
            QueueModel model) {
        // The true flag makes the dialog modal, so showing it blocks the caller until it is
        // closed.
        super(parent, Translations.getMessage("Edit selected queue item"), true);
        this.queue = model;

        this.items = selectedItems;

        // The components must exist and the combo must be filled before loadItems selects an index
        // in it. JComboBox.setSelectedIndex throws IllegalArgumentException for an index beyond
        // its entries.
        initComponents();

        loadItems(items);

        // Room for the error pane. With a non-empty error message on the first item, the height
        // grows from 350 to 400, while the width stays 350. setSize replaces the size pack chose
        // in initComponents.
        int height = 350;

        if ((items[0].errorMessage != null) && !items[0].errorMessage.equals(""))
            height += 50;

        setSize(350, height);
    }

    private void initFields() {
        // Populate the statusCombo box with options from FILE_EXIST_STRINGS
        statusCombo.addItem(AppResources.FILE_EXIST_STRING_USE_SITE);
        // Resulting entries: index 0 is the use-site option, indices 1 to 3 mirror overwrite modes
        // 1 to 3, and index 4 holds FILE_EXIST_STRINGS[5], which the code maps to mode 5. Entries
        // 0 and 4 of the array are not offered. loadItems and applyChanges both rely on exactly
        // this index mapping, so adding or reordering entries breaks both.
        for (int i = 1; i <= 3; i++) {
            statusCombo.addItem(AppResources.FILE_EXIST_STRINGS[i]);
        }
        statusCombo.addItem(AppResources.FILE_EXIST_STRINGS[5]);



        // Every path, name and site field gets the font configured for tables, read from the
        // GlobalOptions singleton for each field.
        nameField.setFont(GlobalOptions.getInstance().getTablesFont());
        sourceNameField.setFont(GlobalOptions.getInstance().getTablesFont());
        sourcePathField.setFont(GlobalOptions.getInstance().getTablesFont());
        sourceSiteField.setFont(GlobalOptions.getInstance().getTablesFont());

        targetNameField.setFont(GlobalOptions.getInstance().getTablesFont());
        targetPathField.setFont(GlobalOptions.getInstance().getTablesFont());
        targetSiteField.setFont(GlobalOptions.getInstance().getTablesFont());

        // The read-only name field, the four editable path and name fields, and the error pane
        // each get their own TextPopupListener. The site fields get none.
        nameField.addMouseListener(new TextPopupListener(nameField));

        sourceNameField.addMouseListener(new TextPopupListener(sourceNameField));
        sourcePathField.addMouseListener(new TextPopupListener(sourcePathField));

        targetNameField.addMouseListener(new TextPopupListener(targetNameField));
        targetPathField.addMouseListener(new TextPopupListener(targetPathField));


        errorPane.addMouseListener(new TextPopupListener(errorPane));

        JRootPane rootPane = getRootPane();

        // Binds closeAction into the root pane's input map, so its key binding closes the dialog
        // from whichever child has focus. The meaning of the last argument is defined by
        // ActionBase.
        ActionBase.bindActionToInputMap(rootPane, closeAction, 1);
    }

    /*
     * Initialize dialog components.
     */
    private void initComponents() {
        // Every component field is assigned here before any layout. The listeners added below read
        // these fields later, when they fire after construction.
        tabbedPane = new JTabbedPane();
        generalPanel = new JPanel();
        errorScrollPane = new JScrollPane();
        errorPane = new JTextPane();
        generalDetailsPanel = new JPanel();
        resetButton = new JButton();
        remarksValueLabel = new JLabel();
        statusInfoLabel = new JLabel();
        remarksLabel = new JLabel();
        statusLabel = new JLabel();
        overwriteLabel = new JLabel();
        statusCombo = new JComboBox<>();
        sourceNameLabel = new JLabel();
        nameField = new JTextField();
        sourcePanel = new JPanel();
        sourceNameCaption = new JLabel();
        sourceNameField = new JTextField();
        sourcePathLabel = new JLabel();
        sourceSiteLabel = new JLabel();
        sourcePathField = new JTextField();
        sourceSiteField = new JTextField();
        sourceSiteButton = new JButton();
        sourcePathButton = new JButton();
        sourceFileButton = new JButton();
        sourceArchiveCheck = new JCheckBox();
        targetPanel = new JPanel();
        targetNameLabel = new JLabel();
        targetPathLabel = new JLabel();
        targetSiteLabel = new JLabel();
        targetNameField = new JTextField();
        targetPathField = new JTextField();
        targetSiteField = new JTextField();
        targetSiteButton = new JButton();
        targetPathButton = new JButton();
        targetFileButton = new JButton();
        targetArchiveCheck = new JCheckBox();
        buttonPanel = new JPanel();
        propertiesButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();

        // Closing through the window frame disposes the dialog just as Cancel does, leaving the
        // items unchanged.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // general panel
        generalPanel.setLayout(new BorderLayout());
        // The error area fills the center of the General tab, with the details grid above it. Both
        // scroll bars are always shown, and the text pane is 200 by 80 inside a 220 by 100
        // viewport.
        errorScrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        errorScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        errorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        errorScrollPane.setPreferredSize(new Dimension(220, 100));
        errorPane.setEditable(false);
        errorPane.setPreferredSize(new Dimension(200, 80));
        errorScrollPane.setViewportView(errorPane);

        generalPanel.add(errorScrollPane, BorderLayout.CENTER);
        generalDetailsPanel.setBorder(BorderFactory.createEmptyBorder(8, 3, 3, 3));
        generalDetailsPanel.setLayout(new GridBagLayout());
        resetButton.setFont(new Font("Dialog", Font.PLAIN, 12));

        // Captions come from this bundle, while titles and the "Multiple Values" text in loadItems
        // come from Translations. applyChanges compares fields against this bundle's
        // Multiple_Values entry.
        ResourceBundle resource = ResourceBundle.getBundle("resources/bundle/strings");

        resetButton.setText(resource.getString("Reset_Fail_Status"));
        // Acts immediately rather than on OK. Each selected item with status 4 that tryLock(false)
        // can lock moves to status 2, has its attempt count cleared, and is unlocked. Items in any
        // other status, or that cannot be locked, are skipped without a warning, unlike in OK and
        // Properties.
        resetButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                for (int i = 0; i < items.length; i++) {
                    TransferJob item = items[i];
                    // failed items go back to waiting
                    if ((item.status == 4) && item.tryLock(false)) {
                        // Status 2 is set first, while the lock is held, so the following steps
                        // see the item in its new status.
                        item.status = 2;

                        // Type 14 items that are GlacierRetrievalTask instances also get
                        // ensureJobInfo called while still locked, before their attempts are
                        // reset.
                        if (item.type == 14 && item instanceof GlacierRetrievalTask) {
                            GlacierRetrievalTask grt = (GlacierRetrievalTask)item;
                            grt.ensureJobInfo();
                        }

                        item.attempts = 0;

                        item.unlock();
                    }
                }

                // Repaints once after the whole loop, so the queue view shows every new status
                // together.
                queue.repaintVisible();
            }

        });

        GridBagConstraints grid = new GridBagConstraints();

        // The General grid puts right-aligned captions in column 0 and values in column 1. Row 1
        // is the name, row 2 the status, row 3 the remarks, row 4 the overwrite combo and row 5
        // the reset button. Each component gets a fresh GridBagConstraints, so no setting leaks
        // from the one before.
        grid.gridx = 1;
        grid.gridy = 5;
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.anchor = GridBagConstraints.WEST;
        grid.insets = new Insets(3, 3, 3, 3);

        generalDetailsPanel.add(resetButton, grid);



        remarksValueLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Placeholder text. loadItems replaces it with the first item's description, or "Multiple
        // Values".
        remarksValueLabel.setText("Remarks content");
        remarksValueLabel.setPreferredSize(new Dimension(200, 14));

        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 3;
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.anchor = GridBagConstraints.WEST;
        grid.insets = new Insets(3, 3, 3, 3);

        generalDetailsPanel.add(remarksValueLabel, grid);
        statusInfoLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Placeholder text. loadItems replaces it with the first item's status text, or "Multiple
        // Values".
        statusInfoLabel.setText("Status Info");

        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 2;
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.anchor = GridBagConstraints.WEST;
        grid.insets = new Insets(3, 3, 3, 3);

        generalDetailsPanel.add(statusInfoLabel, grid);
        remarksLabel.setText(resource.getString("Remarks"));

        grid = new GridBagConstraints();
        grid.gridx = 0;
        grid.gridy = 3;
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        generalDetailsPanel.add(remarksLabel, grid);
        statusLabel.setText(resource.getString("Status"));

        grid = new GridBagConstraints();
        grid.gridx = 0;
        grid.gridy = 2;
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        generalDetailsPanel.add(statusLabel, grid);
        overwriteLabel.setText(resource.getString("Overwrite"));

        grid = new GridBagConstraints();
        grid.gridx = 0;
        grid.gridy = 4;
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        generalDetailsPanel.add(overwriteLabel, grid);

        // statusCombo
        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 4;
        grid.anchor = GridBagConstraints.WEST;
        grid.insets = new Insets(3, 3, 3, 3);

        generalDetailsPanel.add(statusCombo, grid);
        sourceNameLabel.setText(resource.getString("Name"));

        grid = new GridBagConstraints();
        grid.gridx = 0;
        grid.gridy = 1;
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        generalDetailsPanel.add(sourceNameLabel, grid);
        // The General tab's name is read-only and borderless; names are edited on the Source and
        // Target tabs.
        nameField.setEditable(false);
        nameField.setBorder(null);

        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 1;
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.insets = new Insets(3, 3, 3, 3);

        generalDetailsPanel.add(nameField, grid);

        generalPanel.add(generalDetailsPanel, BorderLayout.NORTH);

        tabbedPane.addTab(resource.getString("General"), generalPanel);

        sourcePanel.setLayout(new GridBagLayout());
        // Source grid layout: row 0 holds the caption, name field and path picker, row 1 the path
        // field with the folder picker in column 2, row 2 the site field and site picker, and row
        // 3 the archive box. Constraints left at RELATIVE place the first-row components one after
        // another.
        sourceNameCaption.setText(resource.getString("Name"));

        grid = new GridBagConstraints();
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourceNameCaption, grid);
        sourceNameField.setPreferredSize(new Dimension(150, 20));

        grid = new GridBagConstraints();
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourceNameField, grid);
        sourcePathLabel.setText(resource.getString("Path"));

        grid = new GridBagConstraints();
        grid.gridx = 0;
        grid.gridy = 1;
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourcePathLabel, grid);
        sourceSiteLabel.setText(resource.getString("Site"));

        grid = new GridBagConstraints();
        grid.gridx = 0;
        grid.gridy = 2;
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourceSiteLabel, grid);
        sourcePathField.setPreferredSize(new Dimension(150, 20));

        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 1;
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourcePathField, grid);
        sourceSiteField.setPreferredSize(new Dimension(150, 20));

        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 2;
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourceSiteField, grid);
        sourceSiteButton.setText("...");
        sourceSiteButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                TransferJob item = null;
                SelectionDialog siteSelectDialog;
                SiteEntry selectedSite;

                // Site choice only applies when the first item exists and its source is remote.
                // Otherwise an error is logged and the picker never opens.
                if (((item = items[0]) == null) || (item.source.isRemote() == false)) {
                    log.error("No remote site was found!");
                    return;
                }

                // The selection dialog starts from the first item's source site, cast to Site.
                siteSelectDialog = new SelectionDialog(QueueItemEditDialog.this,
                        (Site)item.source.getSite(),
                        false);

                siteSelectDialog.setVisible(true);

                // A result of 0 is taken as confirmation. Any other result, or a confirmation with
                // no selected entry, leaves both the field and sourceSite unchanged.
                if (siteSelectDialog.result != 0) {
                    return;
                }

                if ((selectedSite = siteSelectDialog.selectionPanel.getSelectedSite()) == null) {
                    return;
                }

                // Looks the Site up in AppResources by the entry's name and keeps it in
                // sourceSite. No item changes until OK, when applyChanges compares its id with the
                // first item's source site.
                Site site = AppResources.getInstance().findSite(selectedSite.getName());
                log.info(site.buildUrl(false, true));
                sourceSite = site;
                sourceSiteField.setText(site.getDisplayName());
            }

        });

        grid = new GridBagConstraints();
        grid.gridx = 2;
        grid.gridy = 2;
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourceSiteButton, grid);
        sourcePathButton.setText("...");
        sourcePathButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                String[] names = null;
                // The picked file sets both name and path, because splitPath cuts its path at the
                // last separator. With separator /, picking /data/in/a.txt fills the path field
                // with /data/in/ and the name field with a.txt. loadItems disables this button
                // when names differ or the source is remote.
                FileChooserHelper chooser = new FileChooserHelper((byte) 0);
                int resultVal = chooser.showSaveDialog(QueueItemEditDialog.this);

                if (resultVal != JFileChooser.APPROVE_OPTION)
                    return;

                FileEntry selectedFile = FileEntry.fromFile(chooser.getSelectedFile());

                names = splitPath(selectedFile);

                sourceNameField.setText(names[1]);

                sourcePathField.setText(names[0]);
            }

        });

        grid = new GridBagConstraints();
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourcePathButton, grid);
        sourceFileButton.setText("...");
        sourceFileButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {

                // A directory chooser that sets only the path field and leaves the name alone.
                FileChooserHelper chooser = new FileChooserHelper((byte) 0);
                File selectedFile = null;

                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                int resultVal = chooser.showSaveDialog(QueueItemEditDialog.this);

                if (resultVal != JFileChooser.APPROVE_OPTION)
                    return;

                selectedFile = chooser.getSelectedFile();

                try {
                    // The canonical path gets the registry's separator appended when missing, so
                    // /data/in becomes /data/in/. This matches the trailing separator that
                    // splitPath leaves on the paths loadItems shows. An IOException from
                    // getCanonicalPath is logged, and the field keeps its text.
                    String path = selectedFile.getCanonicalPath();

                    String separator = HandlerRegistry.getInstance().getPathSeparator();

                    if (!path.endsWith(separator))
                        path = path + separator;

                    sourcePathField.setText(path);
                }
                catch (IOException ex) {
                    log.error(ex);
                }
            }

        });

        grid = new GridBagConstraints();
        grid.gridx = 2;
        grid.gridy = 1;
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourceFileButton, grid);
        // loadItems ticks this box from the first item's source isDirectory() and enables it only
        // for local sources.
        sourceArchiveCheck.setText(resource.getString("Archive_File"));
        sourceArchiveCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        sourceArchiveCheck.setMargin(new Insets(0, 0, 0, 0));

        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 3;
        grid.anchor = GridBagConstraints.WEST;
        grid.insets = new Insets(3, 3, 3, 3);

        sourcePanel.add(sourceArchiveCheck, grid);

        // Tabs are added in the order General, Source, Target, so Target is index 2, the index
        // loadItems disables for special types.
        tabbedPane.addTab(resource.getString("Source"), sourcePanel);

        targetPanel.setLayout(new GridBagLayout());
        targetNameLabel.setText(resource.getString("Name"));

        grid = new GridBagConstraints();
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetNameLabel, grid);
        targetPathLabel.setText(resource.getString("Path"));

        grid = new GridBagConstraints();
        grid.gridx = 0;
        grid.gridy = 1;
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetPathLabel, grid);
        targetSiteLabel.setText(resource.getString("Site"));

        grid = new GridBagConstraints();
        grid.gridx = 0;
        grid.gridy = 2;
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetSiteLabel, grid);
        targetNameField.setPreferredSize(new Dimension(150, 20));

        grid = new GridBagConstraints();
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetNameField, grid);
        targetPathField.setPreferredSize(new Dimension(150, 20));

        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 1;
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetPathField, grid);
        targetSiteField.setPreferredSize(new Dimension(150, 20));

        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 2;
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetSiteField, grid);
        targetSiteButton.setText("...");
        // Same as the source site picker, but it starts from the first item's target site and
        // stores the pick in targetSite.
        targetSiteButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                TransferJob item = null;
                SelectionDialog siteSelectDialog;
                SiteEntry selectedSite;

                if (((item = items[0]) == null) || (item.target.isRemote() == false)) {
                    log.error("No remote site was found!");
                    return;
                }

                siteSelectDialog = new SelectionDialog(QueueItemEditDialog.this,
                        (Site)item.target.getSite(),
                        false);

                siteSelectDialog.setVisible(true);

                if (siteSelectDialog.result != 0)
                    return;

                if ((selectedSite = siteSelectDialog.selectionPanel.getSelectedSite()) == null)
                    return;

                Site site = AppResources.getInstance().findSite(selectedSite.getName());
                log.info(site.buildUrl(false, true));
                targetSite = site;
                targetSiteField.setText(site.getDisplayName());
            }
        });

        grid = new GridBagConstraints();
        grid.gridx = 2;
        grid.gridy = 2;
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetSiteButton, grid);
        targetPathButton.setText("...");
        targetPathButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                String[] names = null;
                // Same as the source path picker, but it fills the target name and path fields.
                FileChooserHelper chooser = new FileChooserHelper((byte) 0);
                int resultVal = chooser.showSaveDialog(QueueItemEditDialog.this);

                if (resultVal != JFileChooser.APPROVE_OPTION)
                    return;

                FileEntry selectedFile = FileEntry.fromFile(chooser.getSelectedFile());

                names = splitPath(selectedFile);

                targetNameField.setText(names[1]);

                targetPathField.setText(names[0]);
            }

        });

        grid = new GridBagConstraints();
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetPathButton, grid);
        targetFileButton.setText("...");
        targetFileButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {

                FileChooserHelper chooser = new FileChooserHelper((byte) 0);
                File selectedFile = null;

                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                int resultVal = chooser.showSaveDialog(QueueItemEditDialog.this);

                if (resultVal != JFileChooser.APPROVE_OPTION)
                    return;

                selectedFile = chooser.getSelectedFile();

                try {
                    // Same canonical path and trailing-separator handling as the source folder
                    // picker, written to the target path field.
                    String path = selectedFile.getCanonicalPath();

                    String separator = HandlerRegistry.getInstance().getPathSeparator();

                    if (!path.endsWith(separator))
                        path = path + separator;

                    targetPathField.setText(path);
                }
                catch (IOException ex) {
                    log.error(ex);
                }
            }

        });

        grid = new GridBagConstraints();
        grid.gridx = 2;
        grid.gridy = 1;
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetFileButton, grid);
        targetArchiveCheck.setText(resource.getString("Archive_File"));
        targetArchiveCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        targetArchiveCheck.setMargin(new Insets(0, 0, 0, 0));

        grid = new GridBagConstraints();
        grid.gridx = 1;
        grid.gridy = 3;
        grid.anchor = GridBagConstraints.WEST;
        grid.insets = new Insets(3, 3, 3, 3);

        targetPanel.add(targetArchiveCheck, grid);

        tabbedPane.addTab(resource.getString("Target"), targetPanel);

        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        propertiesButton.setText(Translations.getMessage("Properties") + "...");
        // Acts at once, not on OK. After the metadata or permission dialog is confirmed, each
        // selected item of the matching class that can be locked is rewritten, and a later Cancel
        // does not undo it. Items that cannot be locked are skipped and reported by a single
        // warning at the end.
        propertiesButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                boolean cannotEdit = false;

                // Type 9 is handled as MetadataItem and type 7 as PermissionSpec, matching the
                // label loadItems gave the button. For every other type, loadItems keeps the
                // button hidden.
                if (items[0].type == 9) {
                    MetadataItem metaItem = (MetadataItem)items[0];

                    // The dialog opens with the first item's maps and recursive flag, even when
                    // other selected items hold different values.
                    MetadataDialog dlg = new MetadataDialog(
                            QueueItemEditDialog.this,
                            metaItem.metadata,
                            metaItem.responseMetadata,
                            metaItem.recursive);

                    dlg.setVisible(true);

                    if (dlg.confirmed) {
                        /* Edit the items accordingly */
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] instanceof MetadataItem) {
                                if (!items[i].tryLock(false)) {
                                    cannotEdit = true;

                                    continue;
                                }

                                MetadataItem item = (MetadataItem)items[i];

                                item.recursive = dlg.applySubfoldersBox.isSelected();

                                // Both maps are replaced wholesale with the dialog model's
                                // contents, so entries the dialog did not list are dropped.
                                // Selected items that are not MetadataItem instances are left
                                // alone.
                                item.metadata.clear();
                                item.metadata.putAll(dlg.metadataModel.toBeAddedMetadata);

                                item.responseMetadata.clear();
                                item.responseMetadata.putAll(dlg.metadataModel.toBeRemovedHeaders);

                                item.unlock();
                            }
                        }
                    }
                }
                else if (items[0].type == 7) {
                    PermissionSpec permItem = (PermissionSpec)items[0];

                    PermissionDialog dlg = new PermissionDialog(
                            QueueItemEditDialog.this,
                            permItem.permission,
                            permItem.recursive);

                    dlg.setVisible(true);

                    if (dlg.confirmed) {
                        /* Edit the items accordingly */
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] instanceof PermissionSpec) {
                                if (!items[i].tryLock(false)) {
                                    cannotEdit = true;

                                    continue;
                                }

                                PermissionSpec item = (PermissionSpec)items[i];

                                // Every matching item gets the same permission and recursive flag
                                // from the dialog, which started from the first item's values.
                                item.permission = dlg.getPermission();
                                item.recursive = dlg.applySubfoldersBox.isSelected();

                                item.unlock();
                            }
                        }
                    }
                }

                if (cannotEdit) {
                    JOptionPane.showMessageDialog(QueueItemEditDialog.this,
                            Translations.getMessage("We cannot change some items"),
                            Translations.getMessage("Edit Warning"), JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        buttonPanel.add(propertiesButton);
        okButton.setText(resource.getString("ok"));
        okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Only the first failed check is reported, because of the else-if. Nothing is
                // applied and the dialog stays open. Example: with separator /, a source name of
                // sub/a.txt gives indexOf 3, which is at least 0, so it is rejected. Target names
                // are only checked when the first item is not a special type.
                boolean isValid = true;

                if (sourceNameField.getText().indexOf(items[0].source.getSeparator()) >= 0) {
                    JOptionPane.showMessageDialog(QueueItemEditDialog.this,
                            java.util.ResourceBundle.getBundle("resources/bundle/strings")
                                    .getString("Source_Name_cannot_contain_path_seperatar") + " "
                                    + items[0].source.getSeparator(), java.util.ResourceBundle.getBundle(
                                    "resources/bundle/strings").getString("Edit_Warning"),
                            JOptionPane.ERROR_MESSAGE);

                    isValid = false;
                }
                else if (!isSpecialType(items[0])
                        && (targetNameField.getText().indexOf(items[0].target.getSeparator()) >= 0)) {
                    JOptionPane.showMessageDialog(QueueItemEditDialog.this,
                            java.util.ResourceBundle.getBundle("resources/bundle/strings")
                                    .getString("Target_Name_cannot_contain_path_seperatar") + " "
                                    + items[0].target.getSeparator(), java.util.ResourceBundle.getBundle(
                                    "resources/bundle/strings").getString("Edit_Warning"),
                            JOptionPane.ERROR_MESSAGE);

                    isValid = false;
                }

                // applyChanges runs before dispose, so any warning it shows has this dialog as its
                // parent.
                if (isValid) {
                    applyChanges(items);

                    dispose();
                }
            }
        });

        buttonPanel.add(okButton);
        cancelButton.setText(resource.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                dispose();
            }

        });

        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();

        initFields();
    }

    /**
     * Returns false only when the last combo entry is selected. Without differing modes, that
     * entry is mode 5. With differing modes, it is the appended "Multiple Values" entry, so true
     * then means the user picked a real mode. Example: with 6 entries, index 5 gives false and
     * index 2 gives true.
     */
    private boolean hasStatusChoice() {
        if (statusCombo.getSelectedIndex() != (statusCombo.getItemCount() - 1)) {
            return true;
        }

        return false;
    }

    /**
     * Works in two passes. First it decides, from the first item and the ...Differs flags, which
     * of eight location changes and whether the overwrite change were made. Then, only if any was,
     * it rebuilds source, target and mode for every item it can lock. Items that are already
     * locked are skipped and reported by a single warning after the queue repaint.
     */
    private void applyChanges(TransferJob[] selectedItems) {
        if ((selectedItems == null) || (selectedItems.length == 0)) {
            return;
        }

        boolean cannotEdit = false;
        boolean thisStatusChanges = false;
        // This local shadows the hasStatusChoice() method. It is false for special types and then
        // gates every target-side check, so their target is never touched. The hasStatusChoice()
        // call just below is the method, that is, the combo check.
        boolean hasStatusChoice = true;

        if (isSpecialType(items[0])) {
            hasStatusChoice = false;
        }

        // With differing modes, only a real pick counts as a change. Otherwise the first item's
        // mode is compared with the selected index: mode 2 with index 3 selected is a change, and
        // mode 5 counts as changed unless index 4, the last entry, is still selected.
        if (statusDiffers == true) {
            if (hasStatusChoice()) {
                thisStatusChanges = true;
            }
        }
        else {
            if ((items[0].overwriteMode <= 3)
                    && (items[0].overwriteMode != statusCombo.getSelectedIndex())) {
                thisStatusChanges = true;
            }

            if ((items[0].overwriteMode == 5)
                    && (statusCombo.getSelectedIndex() != (statusCombo.getItemCount() - 1))) {
                thisStatusChanges = true;
            }
        }

        if (items.length > 0) {
            boolean sourcePathChanges = false;
            boolean targetPathChanges = false;
            boolean sourceNameChanges = false;
            boolean targetNameChanges = false;
            boolean sourceArchiveChange = false;
            boolean targetArchiveChange = false;
            boolean changeSourceSite = false;
            boolean changeTargetSite = false;

            // A field that showed multiple values counts as changed once its text is anything
            // other than the bundle's Multiple_Values entry. A field loaded from a single value
            // counts as changed when its trimmed text differs from the first item's split path.
            if (sourceDirDiffers) {
                // If we have to edit more than one and the field is not changed,
                // we exclude
                if (!sourcePathField.getText().equals(
                        java.util.ResourceBundle.getBundle("resources/bundle/strings").getString(
                                "Multiple_Values"))) {
                    sourcePathChanges = true;
                }
            }
            else {
                // Only the first item is compared. The same field text is then applied to all
                // items in the loop below.
                String[] filePathNameArray = splitPath(items[0].source);

                if (!filePathNameArray[0].equals(sourcePathField.getText().trim())) {
                    sourcePathChanges = true;
                }
            }

            if (sourceNameDiffers) {
                if (!sourceNameField.getText().equals(
                        java.util.ResourceBundle.getBundle("resources/bundle/strings").getString(
                                "Multiple_Values"))) {
                    sourceNameChanges = true;
                }
            }
            else {
                String[] filePathNameArray = splitPath(items[0].source);

                if (!filePathNameArray[1].equals(sourceNameField.getText().trim())) {
                    sourceNameChanges = true;
                }
            }

            if (hasStatusChoice) {
                if (targetDirDiffers) {
                    // If we have to edit more than one and the field is not
                    // changed,
                    // we exclude
                    if (!targetPathField.getText().equals(
                            java.util.ResourceBundle.getBundle("resources/bundle/strings").getString(
                                    "Multiple_Values"))) {
                        targetPathChanges = true;
                    }
                }
                else {
                    String[] filePathNameArray = splitPath(items[0].target);

                    if (!filePathNameArray[0].equals(targetPathField.getText().trim())) {
                        targetPathChanges = true;
                    }
                }

                if (targetNameDiffers) {
                    if (!targetNameField.getText().equals(
                            java.util.ResourceBundle.getBundle("resources/bundle/strings").getString(
                                    "Multiple_Values"))) {
                        targetNameChanges = true;
                    }
                }
                else {
                    String[] filePathNameArray = splitPath(items[0].target);

                    if (!filePathNameArray[1].equals(targetNameField.getText().trim())) {
                        targetNameChanges = true;
                    }
                }
            }

            // The archive box mirrors isDirectory() of the first item's source, so a mismatch
            // means the user toggled it.
            if (items[0].source.isDirectory() != sourceArchiveCheck.isSelected()) {
                sourceArchiveChange = true;
            }

            if (hasStatusChoice) {
                if (items[0].target.isDirectory() != targetArchiveCheck.isSelected()) {
                    targetArchiveChange = true;
                }
            }

            // A source site change needs a remote first source and a picked site whose id differs
            // from the current site's id, or a current site of null.
            if (items[0].source.isRemote() && (sourceSite != null)
                    && ((items[0].source.getSite() == null)
                    || !sourceSite.getId().equals(items[0].source.getSite().getId()))) {
                changeSourceSite = true;
            }

            // Same test for the target, skipped entirely for special types.
            if (hasStatusChoice && items[0].target.isRemote() && (targetSite != null)
                    && ((items[0].target.getSite() == null)
                    || !targetSite.getId().equals(items[0].target.getSite().getId()))) {
                changeTargetSite = true;
            }

            // only if the user changed anything...
            if ((sourcePathChanges || sourceNameChanges || sourceArchiveChange
                    || targetNameChanges || targetPathChanges || targetArchiveChange
                    || changeSourceSite || changeTargetSite) || thisStatusChanges) {
                // Each item is rebuilt from its own path and name, so a selection with different
                // names or folders keeps what the user did not change.
                for (int i = 0; i < items.length; i++) {
                    TransferJob item = items[i];

                    item.getJobDirection();

                    // tryLock(false) either locks the item or fails straight away. A failure skips
                    // the item entirely and turns on the warning shown after the loop.
                    if (!item.tryLock(false)) {
                        cannotEdit = true;

                        continue;
                    }

                    FileEntry sourceFileEntry = null;

                    // The four branches keep whatever did not change from each item itself.
                    // Path-only puts each item's own name under the new path, so moving three
                    // files keeps three names. Name-only keeps each item's own parent.
                    // Both-changed takes both parts from the fields. Archive-only rebuilds from
                    // the item's own path and name. With the archive box ticked, local entries
                    // become ArchiveFile children instead of plain files.
                    if (sourcePathChanges && !sourceNameChanges) {
                        // only the source path field changed
                        if (!item.source.isRemote()) {
                            if (sourceArchiveCheck.isSelected()) {
                                ArchiveFile sourceFile = ArchiveFile.fromPath(sourcePathField.getText()
                                        .trim());
                                sourceFileEntry = ArchiveFile.resolveChild(sourceFile, splitPath(item.source)[1],
                                        false);
                            }
                            else {
                                FileEntry sourceFile = FileEntry.fromPath(sourcePathField.getText().trim());
                                sourceFileEntry = FileEntry.resolve(sourceFile, splitPath(item.source)[1]);
                            }
                        }
                        else {
                            // Remote paths are resolved relative to the item's current FtpFile.
                            // copyFrom is then called on the new entry with the old one, before
                            // the new entry replaces item.source.
                            FtpFile sourceFile = FtpFile.resolve((FtpFile)item.source, sourcePathField.getText()
                                    .trim());
                            sourceFileEntry = FtpFile.resolve(sourceFile, splitPath(item.source)[1]);

                            ((FtpFile)sourceFileEntry).copyFrom((FtpFile)item.source);
                        }
                    }
                    else if (!sourcePathChanges && sourceNameChanges) {
                        // only the source name field changed
                        if (!item.source.isRemote()) {
                            String[] sourceNameArray = splitPath(item.source);

                            if (sourceArchiveCheck.isSelected()) {
                                sourceFileEntry = ArchiveFile.fromPath(sourceNameArray[0]);
                                sourceFileEntry = ArchiveFile.resolveChild((ArchiveFile)sourceFileEntry,
                                        sourceNameField.getText().trim(), false);
                            }
                            else {
                                sourceFileEntry = FileEntry.fromPath(sourceNameArray[0]);
                                sourceFileEntry = FileEntry.resolve(sourceFileEntry, sourceNameField.getText()
                                        .trim());
                            }
                        }
                        else {
                            // With no parent, the site's path separator is resolved against the
                            // current entry and used as the parent, so the renamed entry sits
                            // under that root.
                            FtpFile parent = (FtpFile)((FtpFile)item.source).getParentFile();

                            if (parent == null) {
                                parent = FtpFile.resolve((FtpFile)item.source, item.source.getSite()
                                        .getPathSeparator());
                            }

                            FtpFile sourceFile = FtpFile.resolve(parent, sourceNameField.getText().trim());
                            sourceFileEntry = sourceFile;

                            ((FtpFile)sourceFileEntry).copyFrom((FtpFile)item.source);
                        }
                    }
                    else if (sourcePathChanges && sourceNameChanges) {
                        // all source changes
                        if (!item.source.isRemote()) {
                            if (sourceArchiveCheck.isSelected()) {
                                ArchiveFile sourceFile = ArchiveFile.fromPath(sourcePathField.getText()
                                        .trim());
                                sourceFileEntry = ArchiveFile.resolveChild(sourceFile, sourceNameField.getText()
                                        .trim(), false);
                            }
                            else {
                                FileEntry sourceFile = FileEntry.fromPath(sourcePathField.getText().trim());
                                sourceFileEntry = FileEntry.resolve(sourceFile, sourceNameField.getText()
                                        .trim());
                            }
                        }
                        else {
                            FtpFile sourceFile = FtpFile.resolve((FtpFile)item.source, sourcePathField.getText()
                                    .trim());
                            sourceFileEntry = FtpFile.resolve(sourceFile, sourceNameField.getText().trim());

                            ((FtpFile)sourceFileEntry).copyFrom((FtpFile)item.source);
                        }
                    }
                    else if (sourceArchiveChange) {
                        if (!item.source.isRemote()) {
                            String[] sourceNameArray = splitPath(item.source);

                            if (sourceArchiveCheck.isSelected()) {
                                sourceFileEntry = ArchiveFile.fromPath(sourceNameArray[0]);
                                sourceFileEntry = ArchiveFile.resolveChild((ArchiveFile)sourceFileEntry,
                                        sourceNameArray[1], false);
                            }
                            else {
                                FileEntry sourceFile = FileEntry.fromPath(sourceNameArray[0]);
                                sourceFileEntry = FileEntry.resolve(sourceFile, sourceNameArray[1]);
                            }
                        }
                        else {
                            // A remote source with only the archive box changed reaches this
                            // branch, although loadItems disables the box for remote sources. It
                            // is reported through Asserts, and no new entry is built.
                            Asserts.reportBugMessage("The item is not on the local site");
                        }
                    }

                    if (changeSourceSite) {
                        if (sourceFileEntry == null) {
                            sourceFileEntry = item.source;
                        }

                        // With no other source change, setSite is called on the item's existing
                        // source entry, which changes it in place instead of replacing it.
                        sourceFileEntry.setSite(sourceSite);
                    }

                    // A null entry means nothing source-related changed for this item, so its
                    // current source is kept.
                    if (sourceFileEntry != null) {
                        item.source = sourceFileEntry;
                    }

                    FileEntry targetFileEntry = null;

                    // The same four cases as for the source, applied to the target. For special
                    // types every target flag is false, so this whole chain is skipped.
                    if (targetPathChanges && !targetNameChanges) {
                        // only the target path field changed
                        if (!item.target.isRemote()) {
                            if (targetArchiveCheck.isSelected()) {
                                ArchiveFile targetFile = ArchiveFile.fromPath(targetPathField.getText().trim());
                                targetFileEntry = ArchiveFile.resolveChild(targetFile, splitPath(item.target)[1], false);
                            }
                            else {
                                FileEntry targetFile = FileEntry.fromPath(targetPathField.getText().trim());
                                targetFileEntry = FileEntry.resolve(targetFile, splitPath(item.target)[1]);
                            }
                        }
                        else {
                            FtpFile targetFile = FtpFile.resolve((FtpFile)item.target, targetPathField.getText()
                                    .trim());
                            targetFileEntry = FtpFile.resolve(targetFile, splitPath(item.target)[1]);

                            ((FtpFile)targetFileEntry).copyFrom((FtpFile)item.target);
                        }
                    }
                    else if (!targetPathChanges && targetNameChanges) {
                        // only the target name field changed
                        if (!item.target.isRemote()) {
                            String[] targetNameArray = splitPath(item.target);

                            if (targetArchiveCheck.isSelected()) {
                                targetFileEntry = ArchiveFile.fromPath(targetNameArray[0]);
                                targetFileEntry = ArchiveFile.resolveChild((ArchiveFile)targetFileEntry,
                                        targetNameField.getText().trim(), false);
                            }
                            else {
                                targetFileEntry = FileEntry.fromPath(targetNameArray[0]);
                                targetFileEntry = FileEntry.resolve(targetFileEntry, targetNameField.getText()
                                        .trim());
                            }
                        }
                        else {
                            // Same root fallback as for a remote source without a parent, using
                            // the target site's separator.
                            FtpFile parent = (FtpFile)((FtpFile)item.target).getParentFile();

                            if (parent == null) {
                                parent = FtpFile.resolve((FtpFile)item.target, item.target.getSite()
                                        .getPathSeparator());
                            }

                            FtpFile targetFile = FtpFile.resolve(parent, targetNameField.getText().trim());
                            targetFileEntry = targetFile;

                            ((FtpFile)targetFileEntry).copyFrom((FtpFile)item.target);
                        }
                    }
                    else if (targetPathChanges && targetNameChanges) {
                        // all target changes
                        if (!item.target.isRemote()) {
                            if (targetArchiveCheck.isSelected()) {
                                ArchiveFile targetFile = ArchiveFile.fromPath(targetPathField.getText()
                                        .trim());
                                targetFileEntry = ArchiveFile.resolveChild(targetFile, targetNameField.getText()
                                        .trim(), false);
                            }
                            else {
                                FileEntry targetFile = FileEntry.fromPath(targetPathField.getText().trim());
                                targetFileEntry = FileEntry.resolve(targetFile, targetNameField.getText()
                                        .trim());
                            }
                        }
                        else {
                            FtpFile targetFile = FtpFile.resolve((FtpFile)item.target, targetPathField.getText()
                                    .trim());
                            targetFileEntry = FtpFile.resolve(targetFile, targetNameField.getText().trim());

                            ((FtpFile)targetFileEntry).copyFrom((FtpFile)item.target);
                        }
                    }
                    else if (targetArchiveChange) {
                        if (!item.target.isRemote()) {
                            String[] targetNameArray = splitPath(item.target);

                            if (targetArchiveCheck.isSelected()) {
                                targetFileEntry = ArchiveFile.fromPath(targetNameArray[0]);
                                targetFileEntry = ArchiveFile.resolveChild((ArchiveFile)targetFileEntry,
                                        targetNameArray[1], false);
                            }
                            else {
                                FileEntry targetFile = FileEntry.fromPath(targetNameArray[0]);
                                targetFileEntry = FileEntry.resolve(targetFile, targetNameArray[1]);
                            }
                        }
                        else {
                            Asserts.reportBugMessage("The item is not on the local site");
                        }
                    }

                    // As for the source, with no other target change the existing target entry
                    // receives the new site in place.
                    if (changeTargetSite) {
                        if (targetFileEntry == null) {
                            targetFileEntry = item.target;
                        }

                        targetFileEntry.setSite(targetSite);
                    }

                    if (targetFileEntry != null) {
                        item.target = targetFileEntry;
                    }

                    // Maps the combo index to a mode. With differing modes there are 6 entries:
                    // indices 0 to 3 set that mode, index 4 sets mode 5, and index 5 ("Multiple
                    // Values") leaves each item's mode alone. Without them there are 5 entries:
                    // indices 0 to 3 map directly and index 4 sets mode 5.
                    if (thisStatusChanges) {
                        if (statusDiffers) {
                            if (hasStatusChoice()) {
                                if ((statusCombo.getSelectedIndex() < (statusCombo.getItemCount() - 2))
                                        && (statusCombo.getSelectedIndex() >= 0)) {
                                    item.overwriteMode = (short)statusCombo.getSelectedIndex();
                                }
                                else if (statusCombo.getSelectedIndex() == (statusCombo.getItemCount() - 2)) {
                                    item.overwriteMode = 5;
                                }
                            }
                        }
                        else {
                            if ((statusCombo.getSelectedIndex() < (statusCombo.getItemCount() - 1))
                                    && (statusCombo.getSelectedIndex() >= 0)) {
                                item.overwriteMode = (short)statusCombo.getSelectedIndex();
                            }
                            else if (statusCombo.getSelectedIndex() == (statusCombo.getItemCount() - 1)) {
                                item.overwriteMode = 5;
                            }
                        }
                    }

                    // The lock spans the source, target and mode updates and is released once per
                    // locked item. Skipped items were never locked, so they are not unlocked here.
                    item.unlock();
                }

            }
        }

        // Repaints even when nothing was changed or every item was skipped.
        queue.repaintVisible();

        if (cannotEdit) {
            JOptionPane.showMessageDialog(this,
                    Translations.getMessage("We cannot change some items"),
                    Translations.getMessage("Edit Warning"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Splits a path at the last occurrence of the entry's site separator, or a newly created
     * Site's separator when the entry has no site. It returns {path ending in the separator,
     * name}. Example: /home/a/b.txt gives index 7 and so {"/home/a/", "b.txt"}. A null path, or
     * one equal to the separator, yields two empty strings. Callers never receive null.
     */
    private static String[] splitPath(FileEntry file) {
        String fullPath = file.getPath();
        String[] filePathNameArray = new String[2];

        filePathNameArray[0] = "";
        filePathNameArray[1] = "";

        String rootPath = null;

        if (file.getSite() != null) {
            rootPath = file.getSite().getPathSeparator();
        }
        else {
            rootPath = Site.createNewSite().getPathSeparator();
        }

        if ((fullPath != null) && !fullPath.equals(rootPath)) {
            // find last index of root path
            int lastPathDelim = fullPath.lastIndexOf(rootPath);

            // A path without the separator is logged and yields two empty strings rather than the
            // whole path as a name.
            if (lastPathDelim < 0) {
                log.error("Failed to find the proper pathname");

                return filePathNameArray;
            }

            // The +1 keeps the separator at the end of the path part and drops it from the name,
            // so joining both parts gives back the full path.
            String localPath = fullPath.substring(0, (lastPathDelim + 1));
            String localName = fullPath.substring(lastPathDelim + 1);

            filePathNameArray[0] = localPath;
            filePathNameArray[1] = localName;
        }

        return filePathNameArray;
    }

    /*
     * Fills the dialog from the selected items and marks the fields whose
     * values differ between them.
     */
    private void loadItems(TransferJob[] item) {
        // Returning on an empty array leaves every field at its initial text.
        if (item.length == 0) {
            return;
        }

        TransferJob firstElement = item[0];

        // items and item are used interchangeably here; from the constructor they are the same
        // array.
        if ((items[0].type == 9)
                || (items[0].type == 7)) {
            propertiesButton.setVisible(true);

            if (items[0].type == 7) {
                propertiesButton.setText(Translations.getMessage("Permission") + "...");
            }
            else if (items[0].type == 9) {
                propertiesButton.setText(Translations.getMessage("Metadata") + "...");
            }
        }
        else {
            // this is a normal transfer
            propertiesButton.setVisible(false);
        }

        // The first item's direction is the reference that every other item must match.
        short direction = firstElement.getJobDirection();
        boolean isSpecialType = false;

        if (isSpecialType(firstElement)) {
            isSpecialType = true;
        }

        // A null source on the first item shows a confirm dialog and stops, leaving the fields
        // unfilled. The target gets the same check only for items that are not special types,
        // since those have no target to show.
        if (firstElement.source == null) {
            JOptionPane.showConfirmDialog(this,
                    Translations.getMessage("Item's source is null"));

            return;
        }

        String[] sourceFileNameArray = splitPath(firstElement.source);

        String[] targetFileNameArray = null;

        if (isSpecialType == false) {
            if (firstElement.target == null) {
                JOptionPane.showConfirmDialog(this,
                        Translations.getMessage("Item's target is null"));

                return;
            }

            targetFileNameArray = splitPath(firstElement.target);
        }

        String remarks = firstElement.getStatusText();
        String remarksText = firstElement.getDescription();

        // Disables the Target tab, index 2, and hides the overwrite caption and combo for special
        // types, so no target edits can be entered.
        if (isSpecialType) {
            tabbedPane.setEnabledAt(2, false);
            overwriteLabel.setVisible(false);
            statusCombo.setVisible(false);
        }

        if (item.length > 0) {
            // Index 0 compares the first item with itself, which never sets a flag. Any item whose
            // direction, or whose source or target isDirectory(), differs from the first item's
            // aborts loading with a warning and disposes the dialog, so mixed selections are never
            // edited.
            for (int i = 0; i < item.length; i++) {
                TransferJob selectedItem = item[i];

                if ((selectedItem.getJobDirection() != direction)
                        || ((selectedItem.source != null) && (firstElement.source != null)
                        && (selectedItem.source.isDirectory() != firstElement.source.isDirectory()))
                        || ((selectedItem.target != null) && (firstElement.target != null)
                        && (selectedItem.target.isDirectory() != firstElement.target.isDirectory()))) {
                    // we cannot edit items of different nature
                    JOptionPane.showMessageDialog(this,
                            Translations.getMessage("Queue items are not of same type"),
                            Translations.getMessage("Edit Warning"),
                            JOptionPane.WARNING_MESSAGE);
                    valid = false;
                    dispose();

                    return;
                }

                // Status and description are shown either as a single value or as "Multiple
                // Values". The checks after them set the ...Differs flags that applyChanges reads,
                // and each flag is tested only until it is set.
                if (selectedItem.status != firstElement.status) {
                    // status
                    remarks = Translations.getMessage("Multiple Values");
                }

                if (!selectedItem.getDescription().equals(firstElement.getDescription())) {
                    // description
                    remarksText = Translations.getMessage("Multiple Values");
                }

                // Any differing overwrite mode switches the combo into its six-entry form further
                // down.
                if (selectedItem.overwriteMode != firstElement.overwriteMode) {
                    this.statusDiffers = true;
                }

                if (selectedItem.status == 4) {
                    this.hasErrors = true;
                }

                // Sites are compared by id rather than by object, so two entries of the same site
                // count as equal.
                if (!sourceSiteDiffers) {
                    // Compare site
                    if (!selectedItem.source.getSite().getId().equals(
                            firstElement.source.getSite().getId())) {
                        // site is different
                        sourceSiteDiffers = true;
                    }
                }

                // Names and folders are compared separately, so items in one folder with different
                // names set only sourceNameDiffers.
                String[] selectedItemsSourceFileNameArray = splitPath(selectedItem.source);

                if (!sourceNameDiffers) {
                    if (!selectedItemsSourceFileNameArray[1].equals(sourceFileNameArray[1])) {
                        sourceNameDiffers = true;
                    }
                }

                if (!sourceDirDiffers) {
                    if (!selectedItemsSourceFileNameArray[0].equals(sourceFileNameArray[0])) {
                        sourceDirDiffers = true;
                    }
                }

                if (!isSpecialType) {
                    if (!targetSiteDiffers) {
                        // Compare site
                        if (!selectedItem.target.getSite().getId().equals(
                                firstElement.target.getSite().getId())) {
                            // site is different
                            targetSiteDiffers = true;
                        }
                    }

                    // The target gets the same name and folder comparison, only for items that are
                    // not special types.
                    String[] selectedItemTargetFileNameArray = splitPath(selectedItem.target);

                    if (!targetNameDiffers) {
                        if (!selectedItemTargetFileNameArray[1].equals(targetFileNameArray[1])) {
                            targetNameDiffers = true;
                        }
                    }

                    if (!targetDirDiffers) {
                        if (!selectedItemTargetFileNameArray[0].equals(targetFileNameArray[0])) {
                            targetDirDiffers = true;
                        }
                    }

                }
            }
        }

        // The General tab shows the source name, or "Multiple Values" if either source or target
        // names vary.
        if (sourceNameDiffers || targetNameDiffers) {
            nameField.setText(Translations.getMessage("Multiple Values"));
        }
        else {
            nameField.setText(sourceFileNameArray[1]);
        }

        // When names differ, the name field is locked and the path picker disabled, because that
        // picker would write one name into it. The folder picker stays usable for local sources,
        // since it only sets the path.
        if (sourceNameDiffers) {
            sourceNameField.setText(Translations.getMessage("Multiple Values"));
            sourceNameField.setEditable(false);
            sourcePathButton.setEnabled(false);
        }
        else {
            sourceNameField.setText(sourceFileNameArray[1]);
            sourcePathButton.setEnabled(!item[0].source.isRemote());
        }

        // Both file-system pickers open local choosers, so they are enabled only for local
        // sources.
        sourceFileButton.setEnabled(!item[0].source.isRemote());

        if (isSpecialType == false) {
            if (targetNameDiffers) {
                targetNameField.setText(Translations.getMessage("Multiple Values"));
                targetNameField.setEditable(false);
                targetPathButton.setEnabled(false);
            }
            else {
                targetNameField.setText(targetFileNameArray[1]);
                targetPathButton.setEnabled(!item[0].target.isRemote());
            }

            targetFileButton.setEnabled(!item[0].target.isRemote());
        }

        if (sourceDirDiffers) {
            sourcePathField.setText(Translations.getMessage("Multiple Values"));
        }
        else {
            sourcePathField.setText(sourceFileNameArray[0]);
        }

        if (isSpecialType == false) {
            if (targetDirDiffers) {
                targetPathField.setText(Translations.getMessage("Multiple Values"));
            }
            else {
                targetPathField.setText(targetFileNameArray[0]);
            }
        }

        // With differing modes, a sixth entry is appended and selected. Otherwise the first item's
        // mode picks the index: modes 0 to 3 select the same index, mode 5 selects the last entry
        // (index 4), and any other mode falls back to index 0.
        if (statusDiffers == true) {
            statusCombo.addItem(Translations.getMessage("Multiple Values"));
            statusCombo.setSelectedItem(Translations.getMessage("Multiple Values"));
        }
        else if ((item[0].overwriteMode <= 3)
                && (item[0].overwriteMode >= 0)) {
            statusCombo.setSelectedIndex(item[0].overwriteMode);
        }
        else if (item[0].overwriteMode == 5) {
            statusCombo.setSelectedIndex(statusCombo.getItemCount() - 1);
        }
        else {
            statusCombo.setSelectedIndex(0);
        }

        // The reset button appears only when at least one selected item has status 4.
        if (hasErrors == false) {
            resetButton.setVisible(false);
        }
        else {
            resetButton.setVisible(true);
        }

        // The error pane is shown only for a single item that has an error message or a target
        // path; for several items there is no single error to display.
        if (item.length > 1) {
            errorScrollPane.setVisible(false);
        }
        else if (((item[0].errorMessage == null) || item[0].errorMessage.equals(""))
                && ((item[0].targetPath == null) || item[0].targetPath.equals(""))) {
            errorScrollPane.setVisible(false);
        }
        else {
            // The pane gets a header naming the thread for the first item's index. Then come the
            // target-side lines tagged for the right panel and the error lines tagged for the left
            // panel, each added only when non-empty.
            AppResources.getInstance().setupStatusPane(errorPane, false);

            AppResources.getInstance().appendLine(errorPane,
                    Translations.getMessage("Last error from") + " "
                            + TransferJob.getThreadName(item[0].index) + ":", 3,
                    0, "");

            // sourceName and targetName are shown only together with a non-empty targetPath.
            if ((item[0].targetPath != null) && !item[0].targetPath.equals("")) {
                if ((item[0].sourceName != null) && !item[0].sourceName.equals("")) {
                    AppResources.getInstance().appendLine(errorPane, item[0].sourceName,
                            1, TextPaneLogger.RIGHT_SOURCE_PANEL,
                            TextPaneLogger.formatSourceTag(TextPaneLogger.RIGHT_SOURCE_PANEL, null));
                }

                if ((item[0].targetName != null) && !item[0].targetName.equals("")) {
                    AppResources.getInstance().appendLine(errorPane, item[0].targetName,
                            2, TextPaneLogger.RIGHT_SOURCE_PANEL,
                            TextPaneLogger.formatSourceTag(TextPaneLogger.RIGHT_SOURCE_PANEL, null));
                }

                AppResources.getInstance().appendLine(errorPane, item[0].targetPath,
                        5, TextPaneLogger.RIGHT_SOURCE_PANEL,
                        TextPaneLogger.formatSourceTag(TextPaneLogger.RIGHT_SOURCE_PANEL, null));
            }

            // remotePath and remoteName are shown only together with a non-empty errorMessage.
            if ((item[0].errorMessage != null) && !item[0].errorMessage.equals("")) {
                if ((item[0].remotePath != null) && !item[0].remotePath.equals("")) {
                    AppResources.getInstance().appendLine(errorPane, item[0].remotePath,
                            1, TextPaneLogger.LEFT_SOURCE_PANEL,
                            TextPaneLogger.formatSourceTag(TextPaneLogger.LEFT_SOURCE_PANEL, null));
                }

                if ((item[0].remoteName != null) && !item[0].remoteName.equals("")) {
                    AppResources.getInstance().appendLine(errorPane, item[0].remoteName,
                            2, TextPaneLogger.LEFT_SOURCE_PANEL,
                            TextPaneLogger.formatSourceTag(TextPaneLogger.LEFT_SOURCE_PANEL, null));
                }

                AppResources.getInstance().appendLine(errorPane, item[0].errorMessage,
                        5, TextPaneLogger.LEFT_SOURCE_PANEL,
                        TextPaneLogger.formatSourceTag(TextPaneLogger.LEFT_SOURCE_PANEL, null));
            }

        }

        // The remarks labels show the values worked out in the loop above. The description also
        // becomes the tooltip, so long text can be read in full.
        statusInfoLabel.setText(remarks);

        remarksValueLabel.setText(remarksText);
        remarksValueLabel.setToolTipText(remarksText);

        // The archive boxes mirror isDirectory() and can only be changed for local entries,
        // matching the local-only archive branches in applyChanges.
        sourceArchiveCheck.setEnabled(!item[0].source.isRemote());
        sourceArchiveCheck.setSelected(item[0].source.isDirectory());

        if (isSpecialType == false) {
            targetArchiveCheck.setEnabled(!item[0].target.isRemote());
            targetArchiveCheck.setSelected(item[0].target.isDirectory());
        }

        // A source with no site shows an empty site field instead of failing.
        if (item[0].source.getSite() == null) {
            sourceSiteField.setText("");
        }
        else {
            sourceSiteField.setText(item[0].source.getSite().getDisplayName());
        }

        // The site fields are always disabled and only display the site. Changes go through the
        // ... buttons, which are enabled only for remote entries.
        sourceSiteField.setEnabled(false);
        sourceSiteButton.setEnabled(item[0].source.isRemote());

        if (isSpecialType == false) {
            if (item[0].target.getSite() == null) {
                targetSiteField.setText("");
            }
            else {
                targetSiteField.setText(item[0].target.getSite().getDisplayName());
            }

            targetSiteField.setEnabled(false);
            targetSiteButton.setEnabled(item[0].target.isRemote());
        }
    }

    private JButton cancelButton;

    private JButton okButton;

    private JButton propertiesButton;

    private JButton resetButton;

    private JButton sourcePathButton;

    private JButton sourceFileButton;

    private JButton sourceSiteButton;

    private JButton targetPathButton;

    private JButton targetFileButton;

    private JButton targetSiteButton;

    private JCheckBox sourceArchiveCheck;

    private JCheckBox targetArchiveCheck;

    /**
     * Holds the overwrite entries added by initFields, plus the "Multiple Values" entry that
     * loadItems appends when modes differ. Both loadItems and applyChanges rely on its index
     * layout.
     */
    private JComboBox statusCombo;

    private JLabel sourceNameLabel;

    private JLabel overwriteLabel;

    private JLabel remarksLabel;

    private JLabel remarksValueLabel;

    private JLabel statusLabel;

    private JLabel sourceNameCaption;

    private JLabel sourcePathLabel;

    private JLabel sourceSiteLabel;

    private JLabel statusInfoLabel;

    private JLabel targetNameLabel;

    private JLabel targetPathLabel;

    private JLabel targetSiteLabel;

    private JPanel buttonPanel;

    private JPanel generalPanel;

    private JPanel sourcePanel;

    private JPanel targetPanel;

    private JPanel generalDetailsPanel;

    private JScrollPane errorScrollPane;

    /**
     * Holds the General, Source and Target tabs at indices 0, 1 and 2.
     */
    private JTabbedPane tabbedPane;

    /**
     * The read-only name on the General tab, separate from the editable source and target name
     * fields.
     */
    private JTextField nameField;

    private JTextField sourceNameField;

    private JTextField sourcePathField;

    private JTextField sourceSiteField;

    private JTextField targetNameField;

    private JTextField targetPathField;

    private JTextField targetSiteField;

    /**
     * Read-only. loadItems fills it with the single item's last error when there is one.
     */
    private JTextPane errorPane;
}
