/*
 * A modal dialog that gathers a format, a file path, an encoding and a target category, then on OK
 * runs transfer, which calls the static importBookmarks or exportBookmarks. Those two statics need
 * no dialog and can be called on their own. Import mode offers the four formats of IMPORT_TYPES,
 * while export mode offers only the site manager's own format. A format travels as its display
 * name, element 0 of a type array, and is matched by string equality. The category starts as the
 * Site category for import and as null, meaning every category, for export.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports bookmarks into a category of the site manager, or exports a
 * category (or all of them) to a file in the site manager's own format
 * (<code>sites.xml</code>).
 * <p>
 * Import formats: another <code>sites.xml</code>, Cyberduck-style
 * <code>.duck</code> bookmark files (one file, or a folder tree of them),
 * a WinSCP-style INI file and a tab-separated list of names and URLs.
 */
public class BookmarkTransferDialog extends JDialog {
    private static Log log = LogFactory.getLog(BookmarkTransferDialog.class);

    /** Each format: its name and the file extension. */
    public static final String[] BOOKMARKS_TYPE_DALRINEX = {"DalriNex (sites.xml)", "xml"};
    static final String[] BOOKMARKS_TYPE_DUCK = {"Cyberduck (.duck)", "duck"};
    static final String[] BOOKMARKS_TYPE_INI = {"WinSCP (.ini)", "ini"};
    static final String[] BOOKMARKS_TYPE_TSV = {"Tab separated (name, URL)", "txt"};

    /**
     * The combo lists these in this order, so a combo index is an index into this array; index 1
     * is the .duck format that chooseFile checks.
     */
    static final String[][] IMPORT_TYPES = {
        BOOKMARKS_TYPE_DALRINEX, BOOKMARKS_TYPE_DUCK, BOOKMARKS_TYPE_INI, BOOKMARKS_TYPE_TSV
    };

    /**
     * Only suggestions, since the combo is editable and any typed charset name is passed on as a
     * trimmed string.
     */
    private static final String[] ENCODINGS = {"UTF-8", "ISO-8859-1", "UTF-16", "windows-1252"};

    /**
     * Fixed at construction; it picks the format list, the kind of file chooser and the branch
     * taken in transfer.
     */
    private boolean importMode;
    /**
     * Null only in export mode, where it means every top-level category; transfer replaces null
     * with the Site category before an import.
     */
    private BookmarkFolder category;
    private JComboBox typeCombo;
    private JComboBox encodingCombo;
    private JTextField fileField;
    private JTextField categoryField;

    public BookmarkTransferDialog(JFrame frame, boolean importMode) {
        super(frame, importMode ? Translations.getMessage("Import Bookmarks") : Translations.getMessage("Export Bookmarks"), true);
        this.importMode = importMode;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        BookmarkStore2 store = BookmarkStore2.getInstance();
        // The store is read here if nothing has loaded it yet, before the Site category is looked
        // up below.
        if (!store.loaded) {
            store.load();
            store.ensureRoot();
        }
        // import into the Site category by default; export everything by default
        category = importMode ? store.getSiteCategory() : null;

        JPanel form = new JPanel(new GridBagLayout());
        int row = 0;
        String[] typeNames;
        if (importMode) {
            typeNames = new String[IMPORT_TYPES.length];
            for (int i = 0; i < IMPORT_TYPES.length; i++) {
                typeNames[i] = IMPORT_TYPES[i][0];
            }
        } else {
            // Export writes only the site manager's own format, so the combo holds that single
            // entry.
            typeNames = new String[] {BOOKMARKS_TYPE_DALRINEX[0]};
        }
        typeCombo = new JComboBox(typeNames);
        addRow(form, row++, Translations.getMessage("Format"), typeCombo, null);

        fileField = new JTextField();
        fileField.setPreferredSize(new Dimension(260, 24));
        JButton fileButton = new JButton("...");
        fileButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                chooseFile();
            }
        });
        addRow(form, row++, Translations.getMessage("File"), fileField, fileButton);

        encodingCombo = new JComboBox(ENCODINGS);
        encodingCombo.setEditable(true);
        addRow(form, row++, Translations.getMessage("Encoding"), encodingCombo, null);

        categoryField = new JTextField();
        // Read-only, so the category can change only through the button below, which keeps
        // category and this text in step.
        categoryField.setEditable(false);
        showCategory();
        JButton categoryButton = new JButton("...");
        categoryButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                SelectionDialog dialog = new SelectionDialog(BookmarkTransferDialog.this, null, true);
                dialog.setVisible(true);
                // The category is replaced only when the selection dialog reports result 0 and a
                // category is selected; otherwise the previous one stays.
                if (dialog.result == 0 && dialog.selectionPanel.getSelectedCategory() != null) {
                    category = dialog.selectionPanel.getSelectedCategory();
                    showCategory();
                }
            }
        });
        addRow(form, row++, Translations.getMessage("Category"), categoryField, categoryButton);

        JPanel buttons = new JPanel();
        JButton okButton = new JButton(Translations.getMessage("ok"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // The dialog closes only on success, so after a warning or an error the user can
                // correct the input and try again.
                if (transfer()) {
                    dispose();
                }
            }
        });
        buttons.add(okButton);
        JButton cancelButton = new JButton(Translations.getMessage("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttons.add(cancelButton);
        getRootPane().setDefaultButton(okButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        DialogUtils.center(frame, this);
    }

    /**
     * Lays out one form row: a right-aligned label in column 0, the field in column 1 taking all
     * spare width, and an optional button in column 2.
     */
    private static void addRow(JPanel form, int row, String label, java.awt.Component field, java.awt.Component button) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(3, 3, 3, 3);
        form.add(new JLabel(label), c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = row;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(3, 3, 3, 3);
        form.add(field, c);
        if (button != null) {
            c = new GridBagConstraints();
            c.gridx = 2;
            c.gridy = row;
            c.insets = new Insets(3, 3, 3, 3);
            form.add(button, c);
        }
    }

    private void showCategory() {
        // Null shows BOOKMARKS_DISPLAY_NAME, the label for exporting every category.
        categoryField.setText(category == null ? BookmarkStore2.BOOKMARKS_DISPLAY_NAME
                : BookmarkStore2.getCategoryDisplayName(category));
    }

    private void chooseFile() {
        JFileChooser chooser = new JFileChooser();
        if (fileField.getText().trim().length() > 0) {
            chooser.setSelectedFile(new File(fileField.getText().trim()));
        }
        int ret;
        if (importMode) {
            // .duck bookmarks may be a whole folder tree
            chooser.setFileSelectionMode(typeCombo.getSelectedIndex() == 1
                    ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY);
            ret = chooser.showOpenDialog(this);
        } else {
            ret = chooser.showSaveDialog(this);
        }
        // A cancelled chooser leaves the field's text as it was.
        if (ret == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            fileField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Runs the import or export chosen in the dialog.
     *
     * @return true if done (the dialog may close)
     */
    private boolean transfer() {
        String path = fileField.getText().trim();
        // An empty or blank path is rejected before any file is touched.
        if (path.length() == 0) {
            JOptionPane.showMessageDialog(this, Translations.getMessage("Please choose a file"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        String encoding = String.valueOf(encodingCombo.getSelectedItem()).trim();
        if (importMode) {
            if (category == null) {
                category = BookmarkStore2.getInstance().getSiteCategory();
            }
            try {
                // The selected combo index maps back to IMPORT_TYPES, and its display name is what
                // importBookmarks matches on.
                int count = importBookmarks(IMPORT_TYPES[typeCombo.getSelectedIndex()][0], path, category, encoding);
                JOptionPane.showMessageDialog(this, count + " " + Translations.getMessage("site(s) imported"),
                        getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return true;
            } catch (Exception e) {
                log.error("Failed to import bookmarks from " + path, e);
                SizeFormatter.showError(this, Translations.getMessage("Failed to import bookmarks") + ": " + e.getMessage(), e);
                return false;
            }
        }
        // A null category is passed on as is, so exportBookmarks writes every top-level category.
        if (!exportBookmarks(BOOKMARKS_TYPE_DALRINEX[0], path, category, encoding)) {
            SizeFormatter.showError(this, Translations.getMessage("Failed to export bookmarks") + ": " + path, null);
            return false;
        }
        JOptionPane.showMessageDialog(this, Translations.getMessage("Bookmarks exported to") + " " + path,
                getTitle(), JOptionPane.INFORMATION_MESSAGE);
        return true;
    }

    /**
     * Imports the bookmarks of a file (or, for .duck files, a folder) into a
     * category and saves the site manager.
     *
     * @param type one of the format names (element 0 of a BOOKMARKS_TYPE array)
     * @return the number of sites imported
     */
    static int importBookmarks(String type, String path, BookmarkFolder category, String encoding) throws Exception {
        BookmarkStore2 store = BookmarkStore2.getInstance();
        File file = new File(path);
        // Existence is checked for every format, so a wrong path ends in FileNotFoundException
        // before any importer is created.
        if (!file.exists()) {
            throw new java.io.FileNotFoundException(path);
        }
        // The sites.xml format goes straight to the store, and the count comes from the store's
        // own importBookmarks.
        if (BOOKMARKS_TYPE_DALRINEX[0].equals(type)) {
            // importBookmarks saves the store itself
            return store.importBookmarks(category, FileEntry.fromFile(file));
        }
        // Each remaining format gets an importer bound to the target category; for example the
        // .duck name selects FileZillaBookmarkImporter.
        BookmarkImporter importer;
        if (BOOKMARKS_TYPE_DUCK[0].equals(type)) {
            importer = new FileZillaBookmarkImporter(category);
        } else if (BOOKMARKS_TYPE_INI[0].equals(type)) {
            importer = new RegistrySessionImporter(category);
        } else if (BOOKMARKS_TYPE_TSV[0].equals(type)) {
            importer = new TabSeparatedImporter(category);
        } else {
            throw new IllegalArgumentException("Unknown bookmarks format " + type);
        }
        importer.importFile(file, encoding);
        // The store is saved only after importFile returns, so an importer that throws leaves
        // nothing saved by this method.
        store.save(true);
        // The count is whatever the importer recorded in importedCount while reading the file.
        return importer.importedCount;
    }

    /**
     * Writes a category (null: every category) in the site manager's format.
     *
     * @param type the format; only {@link #BOOKMARKS_TYPE_DALRINEX} is written
     * @return true if written
     */
    public static boolean exportBookmarks(String type, String path, BookmarkFolder category, String encoding) {
        // Any other format name is logged and reported as false instead of throwing.
        if (!BOOKMARKS_TYPE_DALRINEX[0].equals(type)) {
            log.error("Cannot export bookmarks as " + type);
            return false;
        }
        BookmarkStore2 store = BookmarkStore2.getInstance();
        List folders;
        if (category == null) {
            // Every top-level category of the current bookmark root is written.
            folders = store.getBookmarkRoot().getFolders();
        } else {
            // A single category is wrapped in a one-element list, so saveTo always gets a list of
            // folders.
            folders = new ArrayList();
            folders.add(category);
        }
        return store.saveTo(FileEntry.fromFile(new File(path)), folders, true, encoding);
    }
}
