/*
 * Modal dialog that lets the user choose a bookmarked site, a remote directory and a bookmark
 * category. In commit mode it uploads the local sync file built from that category; in retrieve
 * mode it downloads the remote sync file into that category. The constructor builds the form, then
 * fills it from the settings saved in BookmarkStore, falling back to the remote directory
 * currently on screen. The OK handler checks the choices, queues one transfer on the shared file
 * panel, starts the queue, saves the choices back to BookmarkStore and closes the dialog. runSync
 * repeats the retrieve step from those saved settings with no dialog, and both paths share the
 * local file from getSyncFile.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog to retreive/commit site bookmarks.
 */
public class BookmarkDialog extends JDialog {
    private static Log log = LogFactory.getLog(BookmarkDialog.class);
    /**
     * Name of the sync file both in the local config directory and on the remote side. Because the
     * local FileEntry is cached on first use, changing this afterwards only changes the remote
     * name.
     */
    public static String SYNC_FILE = "SiteSync.xml";
    /**
     * Set once in the constructor: true sends bookmarks to the server, false fetches them.
     */
    private boolean commit;
    /**
     * Category whose bookmarks are exported on commit or receive the download on retrieve; it may
     * be null, which becomes "0" in the retrieve job and "" in the saved settings.
     */
    private BookmarkFolder category;
    /**
     * Site picked for the transfer; the OK handler refuses to continue while it is null.
     */
    private Site site;
    /**
     * Created lazily by getSyncFile and then shared by every dialog and by runSync.
     */
    private static FileEntry syncFile = null;
    private CancelAction cancelAction = new CancelAction();
    private JButton cancelButton;
    private JButton categoryButton;
    private JButton inputUrlButton;
    private JButton okButton;
    private JButton siteButton;
    private JCheckBox autoRunCheckBox;
    private JLabel remotePathLabel;
    private JLabel categoryLabel;
    private JLabel remoteSiteLabel;
    private JLabel messageLabel;
    private JPanel buttonPanel;
    private JPanel formPanel;
    private JTextField categoryField;
    private JTextField pathField;
    private JTextField siteField;

    public BookmarkDialog(JFrame frame, boolean commit) {
        // The title depends on the mode; the last argument makes the dialog modal, so showing it
        // blocks the caller until it is closed.
        super(frame, commit?Translations.getMessage("Commit Site Bookmarks"):Translations.getMessage("Retreive Site Bookmarks"), true);
        this.commit = commit;
        this.messageLabel = new JLabel();
        this.formPanel = new JPanel();
        this.remoteSiteLabel = new JLabel();
        this.siteField = new JTextField();
        this.siteButton = new JButton();
        this.remotePathLabel = new JLabel();
        this.pathField = new JTextField();
        this.categoryLabel = new JLabel();
        this.categoryField = new JTextField();
        this.categoryButton = new JButton();
        this.buttonPanel = new JPanel();
        this.autoRunCheckBox = new JCheckBox();
        this.inputUrlButton = new JButton();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        // 2 is DISPOSE_ON_CLOSE, so the window close box releases the dialog just like Cancel.
        this.setDefaultCloseOperation(2);
        this.getContentPane().setLayout(new GridBagLayout());
        this.messageLabel.setText("Label");
        // Anchor 17 is WEST, keeping the prompt left-aligned; its placeholder text is replaced
        // near the end of the constructor once the mode is known.
        GridBagConstraints messageConstraints;
        (messageConstraints = new GridBagConstraints()).anchor = 17;
        messageConstraints.insets = new Insets(3, 3, 3, 3);
        this.getContentPane().add(this.messageLabel, messageConstraints);
        this.formPanel.setLayout(new GridBagLayout());
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        this.remoteSiteLabel.setText(bundle.getString("Remote_Site"));
        // Fill 2 is HORIZONTAL; the first-row cells leave gridx and gridy relative, so label,
        // field and button fall into consecutive columns of row 0.
        GridBagConstraints remoteSiteLabelConstraints;
        (remoteSiteLabelConstraints = new GridBagConstraints()).fill = 2;
        remoteSiteLabelConstraints.insets = new Insets(2, 2, 2, 2);
        this.formPanel.add(this.remoteSiteLabel, remoteSiteLabelConstraints);
        // Read-only: the site can only be set through the selection dialog, the URL prompt or the
        // saved settings.
        this.siteField.setEditable(false);
        this.siteField.setMinimumSize(new Dimension(200, 24));
        this.siteField.setPreferredSize(new Dimension(200, 24));
        GridBagConstraints siteFieldConstraints;
        (siteFieldConstraints = new GridBagConstraints()).fill = 2;
        siteFieldConstraints.insets = new Insets(2, 2, 2, 2);
        this.formPanel.add(this.siteField, siteFieldConstraints);
        this.siteButton.setText("...");
        this.siteButton.addActionListener(new ActionListener(){
            @Override
            public final void actionPerformed(ActionEvent event) {
                // Opened in site mode (third argument false) with no preselected site; being
                // modal, setVisible returns only after it closes, and result 0 means OK was
                // accepted with a site selected.
                SelectionDialog dialog;
                (dialog = new SelectionDialog(BookmarkDialog.this, null, false)).setVisible(true);
                if(dialog.result == 0) {
                    SiteEntry entry;
                    if((entry = dialog.selectionPanel.getSelectedSite()) != null) {
                        // The entry id is resolved against the global bookmark map; site takes the
                        // lookup result, and the field text is only changed when that result is
                        // not null.
                        BookmarkDialog.this.site = AppResources.getInstance().bookmarkMap.get(entry.getId());
                        if(BookmarkDialog.this.site != null) {
                            BookmarkDialog.this.siteField.setText(entry.getName());
                        }
                    }
                }

            }
        });
        GridBagConstraints siteButtonConstraints;
        (siteButtonConstraints = new GridBagConstraints()).fill = 2;
        siteButtonConstraints.insets = new Insets(2, 2, 2, 2);
        this.formPanel.add(this.siteButton, siteButtonConstraints);
        this.remotePathLabel.setText(bundle.getString("Remote_Path"));
        GridBagConstraints remotePathLabelConstraints;
        (remotePathLabelConstraints = new GridBagConstraints()).gridx = 0;
        remotePathLabelConstraints.gridy = 1;
        remotePathLabelConstraints.fill = 2;
        remotePathLabelConstraints.insets = new Insets(2, 2, 2, 2);
        this.formPanel.add(this.remotePathLabel, remotePathLabelConstraints);
        GridBagConstraints pathFieldConstraints;
        (pathFieldConstraints = new GridBagConstraints()).gridx = 1;
        pathFieldConstraints.gridy = 1;
        pathFieldConstraints.fill = 2;
        pathFieldConstraints.insets = new Insets(2, 2, 2, 2);
        this.formPanel.add(this.pathField, pathFieldConstraints);
        this.categoryLabel.setText(bundle.getString("Category"));
        GridBagConstraints categoryLabelConstraints;
        (categoryLabelConstraints = new GridBagConstraints()).gridx = 0;
        categoryLabelConstraints.gridy = 2;
        categoryLabelConstraints.fill = 2;
        categoryLabelConstraints.insets = new Insets(2, 2, 2, 2);
        this.formPanel.add(this.categoryLabel, categoryLabelConstraints);
        this.categoryField.setEditable(false);
        // The long blank text gives the empty read-only field a wide preferred width when the form
        // is laid out.
        this.categoryField.setText("                                                                                     ");
        GridBagConstraints categoryFieldConstraints;
        (categoryFieldConstraints = new GridBagConstraints()).gridx = 1;
        categoryFieldConstraints.gridy = 2;
        categoryFieldConstraints.fill = 2;
        categoryFieldConstraints.insets = new Insets(2, 2, 2, 2);
        this.formPanel.add(this.categoryField, categoryFieldConstraints);
        this.categoryButton.setText("...");
        this.categoryButton.addActionListener(new ActionListener(){
            @Override
            public final void actionPerformed(ActionEvent event) {
                // Category mode (true) also offers a new-category button inside the selection
                // dialog.
                SelectionDialog dialog;
                (dialog = new SelectionDialog(BookmarkDialog.this, null, true)).setVisible(true);
                if(dialog.result == 0) {
                    BookmarkFolder folder;
                    if((folder = dialog.selectionPanel.getSelectedCategory()) != null) {
                        BookmarkDialog.this.category = folder;
                        // The display name comes from BookmarkStore2 here, while the prefill and
                        // URL paths show getName().
                        BookmarkDialog.this.categoryField.setText(BookmarkStore2.getCategoryDisplayName(folder));
                    }
                }

            }
        });
        GridBagConstraints categoryButtonConstraints;
        (categoryButtonConstraints = new GridBagConstraints()).gridx = 2;
        categoryButtonConstraints.gridy = 2;
        categoryButtonConstraints.fill = 2;
        categoryButtonConstraints.insets = new Insets(2, 2, 2, 2);
        this.formPanel.add(this.categoryButton, categoryButtonConstraints);
        // The form goes in row 1 of the content pane, between the message in row 0 and the buttons
        // in row 2.
        GridBagConstraints formConstraints;
        (formConstraints = new GridBagConstraints()).gridx = 0;
        formConstraints.gridy = 1;
        formConstraints.insets = new Insets(3, 3, 3, 3);
        this.getContentPane().add(this.formPanel, formConstraints);
        this.autoRunCheckBox.setText(bundle.getString("Auto-run_on_start"));
        this.autoRunCheckBox.addActionListener(new ActionListener(){
            @Override
            public final void actionPerformed(ActionEvent event) {
                // Toggling writes and saves the auto-retrieve flag at once, so the change persists
                // even if the dialog is later cancelled; OK writes the same value again.
                BookmarkStore store = BookmarkStore.getInstance();
                boolean selected = BookmarkDialog.this.autoRunCheckBox.isSelected();
                store.autoRetrieve = selected;
                BookmarkStore.getInstance().save();
            }
        });
        this.buttonPanel.add(this.autoRunCheckBox);
        this.inputUrlButton.setText(bundle.getString("Input_URL"));
        this.inputUrlButton.addActionListener(new ActionListener(){
            @Override
            public final void actionPerformed(ActionEvent event) {
                AppResources.getInstance();
                // The prompt offers a template URL unless a remote panel is selected and has a
                // current directory, in which case that directory's URL is offered instead.
                RemoteDirectoryPanel remotePanel = AppResources.getSelectedFtpSite();
                String defaultUrl = "ftp://user@hostname:port/";
                String path = "/";
                if(remotePanel != null) {
                    FtpFile currentDir;
                    if((currentDir = (FtpFile)remotePanel.currentDir) != null) {
                        defaultUrl = currentDir.getUrl(false, true);
                        path = currentDir.getDisplayPath();
                    }
                }

                String url;
                // Cancelling the prompt returns null and an empty entry is ignored; in both cases
                // nothing changes.
                if(((url = JOptionPane.showInputDialog(BookmarkDialog.this, Translations.getMessage("Please input the bookmarks\' share point (FTP URL) to import"), defaultUrl)) != null) && !url.equals("")) {
                    Site newSite = Site.createNewSite();

                    try {
                        // A malformed URL shows the parser's message on the main frame and
                        // abandons the import with the dialog's fields untouched; on success the
                        // path part of the URL becomes the proposed remote path.
                        newSite.parseUrl(url);
                        path = newSite.path;
                    } catch (MalformedURLException e) {
                        JOptionPane.showMessageDialog(AppResources.getInstance().mainFrame, e.getMessage());
                        return;
                    }

                    Collection<Site> sites = AppResources.getInstance().bookmarkMap.values();
                    Site existing = null;
                    // Linear search for a bookmark that isSameSite matches the parsed one.
                    // existing is reset to null after every non-matching candidate, so after the
                    // loop it is non-null only on a match, and the stored Site then replaces the
                    // freshly parsed one.
                    for (Site candidate : sites) {
                        if((existing = candidate).isSameSite(newSite, true)) {
                            newSite = existing;
                            break;
                        }

                        existing = null;
                    }

                    if(existing == null) {
                        // No match: the new site is written into a fresh XML handler, registered
                        // in the bookmark map under its id, added to the site category and saved,
                        // so it is kept as a regular bookmark.
                        SiteXmlHandler handler = SiteXmlHandler.create();
                        newSite.writeToSite(handler, true);
                        AppResources.getInstance().bookmarkMap.put(newSite.getId(), newSite);
                        BookmarkStore2.getInstance().getSiteCategory().addSite(handler);
                        BookmarkStore2.getInstance().save(true);
                    } else {
                        newSite = existing;
                    }

                    BookmarkDialog.this.site = newSite;
                    BookmarkDialog.this.siteField.setText(BookmarkDialog.this.site.getName());
                    // An empty or null path falls back to the site's path separator, which the OK
                    // check requires as the first character.
                    if(path == null || path.equals("")) {
                        path = BookmarkDialog.this.site.getPathSeparator();
                    }

                    BookmarkDialog.this.pathField.setText(path);
                    // Keeps a category the user already chose; otherwise uses the session table's
                    // "Site" entry.
                    if(BookmarkDialog.this.category == null) {
                        BookmarkDialog.this.category = (BookmarkFolder)AppResources.getInstance().sessionTable.get("Site");
                    }

                    BookmarkDialog.this.categoryField.setText(BookmarkDialog.this.category.getName());
                }

            }
        });
        this.buttonPanel.add(this.inputUrlButton);
        this.okButton.setText(bundle.getString("ok"));
        this.okButton.addActionListener(new ActionListener(){
            @Override
            public final void actionPerformed(ActionEvent event) {
                // A site must be chosen before the path check, because that check needs the site's
                // separator. The trimmed path must then begin with the separator: with separator
                // "/", " /pub " passes as "/pub", while "pub" gets the warning in the last branch.
                if(BookmarkDialog.this.site == null) {
                    JOptionPane.showMessageDialog(BookmarkDialog.this, Translations.getMessage("Site has not been selected"), Translations.getMessage("Site Not Selected"), 2);
                } else if(BookmarkDialog.this.pathField.getText().trim().startsWith(BookmarkDialog.this.site.getPathSeparator())) {
                    if(BookmarkDialog.this.commit) {
                        // Commit: the chosen category is first exported to the local sync file in
                        // UTF-8, and only then is that file queued for upload, so the upload
                        // carries the current bookmarks.
                        BookmarkTransferDialog.exportBookmarks(BookmarkTransferDialog.BOOKMARKS_TYPE_DALRINEX[0], BookmarkDialog.getSyncFile().getAbsolutePath(), BookmarkDialog.this.category, "UTF-8");
                        // The remote target is SYNC_FILE inside the entered directory on the
                        // chosen site.
                        FtpFile target = FtpFile.resolve(FtpFile.ofSite(BookmarkDialog.this.site, BookmarkDialog.this.pathField.getText().trim()), BookmarkDialog.SYNC_FILE);
                        TransferJob job = new TransferJob();
                        job.source = BookmarkDialog.getSyncFile();
                        job.target = target;
                        job.type = (short)5;
                        AppResources.getInstance().filePanel.appendItems(new TransferJob[]{job});
                        AppResources.getInstance().bookmarkTree.queueController.start();
                    } else {
                        // Retrieve: the remote SYNC_FILE is queued for download to the local sync
                        // file, with the category id naming where the bookmarks go; "0" is sent
                        // when no category is set.
                        FtpFile remoteFile = FtpFile.resolve(FtpFile.ofSite(BookmarkDialog.this.site, BookmarkDialog.this.pathField.getText().trim()), BookmarkDialog.SYNC_FILE);
                        remoteFile.setType((short)1);
                        CategoryOption option = new CategoryOption();
                        option.target = BookmarkDialog.getSyncFile();
                        option.source = remoteFile;
                        if(BookmarkDialog.this.category == null) {
                            option.category = "0";
                        } else {
                            option.category = BookmarkDialog.this.category.getId();
                        }

                        option.overwriteMode = (short)5;
                        AppResources.getInstance().filePanel.appendItems(new TransferJob[]{option});
                        AppResources.getInstance().bookmarkTree.queueController.start();
                    }

                    // Whichever mode ran, the site id, trimmed path, category id and auto-run flag
                    // are stored and saved, so the next dialog and runSync start from these
                    // choices.
                    BookmarkStore store = BookmarkStore.getInstance();
                    store.siteId = BookmarkDialog.this.site.getId();
                    store = BookmarkStore.getInstance();
                    store.remotePath = BookmarkDialog.this.pathField.getText().trim();
                    store = BookmarkStore.getInstance();
                    String categoryId;
                    // No category is stored as "" rather than null, so later reads look up ""
                    // instead of falling back to the "Site" entry.
                    if(BookmarkDialog.this.category == null) {
                        categoryId = "";
                    } else {
                        categoryId = BookmarkDialog.this.category.getId();
                    }

                    store.bookmarksCategory = categoryId;
                    store = BookmarkStore.getInstance();
                    store.autoRetrieve = BookmarkDialog.this.autoRunCheckBox.isSelected();
                    BookmarkStore.getInstance().save();
                    BookmarkDialog.this.dispose();
                } else {
                    // Wrong path: the message names the required separator, and the dialog stays
                    // open for correction.
                    JOptionPane.showMessageDialog(BookmarkDialog.this, Translations.getMessage("Path should start with") + " " + BookmarkDialog.this.site.getPathSeparator(), Translations.getMessage("Path Not Correct"), 2);
                }

            }
        });
        this.buttonPanel.add(this.okButton);
        this.cancelButton.setText(bundle.getString("cancel"));
        this.cancelButton.addActionListener(new ActionListener(){
            @Override
            public final void actionPerformed(ActionEvent event) {
                BookmarkDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.cancelButton);
        GridBagConstraints buttonConstraints;
        (buttonConstraints = new GridBagConstraints()).gridx = 0;
        buttonConstraints.gridy = 2;
        // Anchor 13 is EAST, right-aligning the button row.
        buttonConstraints.anchor = 13;
        buttonConstraints.insets = new Insets(3, 3, 3, 3);
        this.getContentPane().add(this.buttonPanel, buttonConstraints);
        // pack lays out the components; the explicit 550 by 200 size set further down then
        // replaces the packed window size.
        this.pack();
        JRootPane rootPane = this.getRootPane();
        // Registers CancelAction on the root pane, so its key binding disposes the dialog just
        // like the Cancel button.
        ActionBase.bindActionToInputMap(rootPane, this.cancelAction, 1);
        // The auto-run checkbox is hidden for commit because the automatic path, runSync, only
        // retrieves.
        if(this.commit) {
            this.messageLabel.setText(Translations.getMessage("Please choose the site and directory to commit the bookmarks"));
            this.autoRunCheckBox.setVisible(false);
        } else {
            this.messageLabel.setText(Translations.getMessage("Please choose the site and directory to retrieve the bookmarks"));
            this.autoRunCheckBox.setSelected(BookmarkStore.getInstance().isAutoRetrieve());
        }

        String siteId;
        // Prefill from saved settings: a stored site id that is no longer in the bookmark map
        // leaves site null and the field empty.
        if((siteId = BookmarkStore.getInstance().siteId) != null) {
            this.site = AppResources.getInstance().bookmarkMap.get(siteId);
            if(this.site != null) {
                this.siteField.setText(this.site.getName());
            }
        }

        String categoryId = BookmarkStore.getInstance().bookmarksCategory;
        // A stored category id is looked up as it is, including the "" saved by OK when no
        // category was chosen; only a null id falls back to the "Site" entry.
        if(categoryId != null) {
            this.category = (BookmarkFolder)AppResources.getInstance().sessionTable.get(categoryId);
            if(this.category != null) {
                this.categoryField.setText(this.category.getName());
            }
        } else {
            this.category = (BookmarkFolder)AppResources.getInstance().sessionTable.get("Site");
            if(this.category != null) {
                this.categoryField.setText(this.category.getName());
            }
        }

        String remotePath = BookmarkStore.getInstance().remotePath;
        if(remotePath != null) {
            this.pathField.setText(remotePath);
        }

        // Nothing stored yet: fall back to the remote directory currently shown
        if(this.site == null && (remotePath == null || remotePath.equals(""))) {
            ContentView view;
            // If the active panel is a local FileBrowserPanel, the opposite panel is checked
            // instead, so the remote side is found whichever side is active.
            if((view = AppResources.getInstance().activeSite) instanceof FileBrowserPanel) {
                view = AppResources.getInstance().getOtherSite();
            }

            if(view instanceof RemoteDirectoryPanel) {
                RemoteDirectoryPanel remotePanel = (RemoteDirectoryPanel)view;
                FtpFile currentDir;
                // Site and path both come from the remote panel's current directory; the path is
                // filled even when that directory's site is not bookmarked.
                if((currentDir = (FtpFile)remotePanel.currentDir) != null) {
                    String currentSiteId = currentDir.getSite().getId();
                    this.site = AppResources.getInstance().bookmarkMap.get(currentSiteId);
                    if(this.site != null) {
                        this.siteField.setText(this.site.getName());
                    }

                    remotePath = currentDir.getPath();

                    if(remotePath != null) {
                        this.pathField.setText(remotePath);
                    }
                }
            }
        }

        this.pathField.addMouseListener(new TextPopupListener(this.pathField));
        // Fixed size after packing, then centered over the owning frame.
        this.setSize(550, 200);
        DialogUtils.center(frame, this);
    }

    /**
     * Creates the FileEntry for SYNC_FILE in the application config directory on the first call
     * and returns the same object afterwards. It is the export target and upload source on commit,
     * and the download target on retrieve.
     */
    public static FileEntry getSyncFile() {
        if(syncFile == null) {
            syncFile = FileEntry.fromFile(new File(AppPaths.getConfigDir(), SYNC_FILE));
        }

        return syncFile;
    }

    /**
     * Retrieves bookmarks with no dialog, using the settings the OK button saved. It returns
     * silently when no site id is stored, when that site is missing from the bookmark map, or when
     * the stored category (or the default "Site" entry) is not in the session table.
     */
    public static void runSync() {
        BookmarkStore2 bookmarks = BookmarkStore2.getInstance();
        if (!bookmarks.loaded) {
            // the sites are needed before any site manager tree loads them
            bookmarks.load();
            bookmarks.ensureRoot();
        }
        String siteId = BookmarkStore.getInstance().siteId;
        Site site = null;
        if(siteId != null) {
            site = AppResources.getInstance().bookmarkMap.get(siteId);
        }

        if(site == null) {
            return;
        }

        String categoryId;
        BookmarkFolder category;
        if((categoryId = BookmarkStore.getInstance().bookmarksCategory) != null) {
            if((category = (BookmarkFolder)AppResources.getInstance().sessionTable.get(categoryId)) == null) {
                return;
            }
        } else {
            if((category = (BookmarkFolder)AppResources.getInstance().sessionTable.get("Site")) == null) {
                return;
            }
        }

        String remotePath;
        // With no saved path the site's path separator is used; unlike the dialog, there is no
        // check that a saved path starts with it.
        if((remotePath = BookmarkStore.getInstance().remotePath) == null) {
            remotePath = site.getPathSeparator();
        }

        // Same download job as the dialog's retrieve branch: remote SYNC_FILE to the local sync
        // file, with the same file type and overwrite mode.
        FtpFile remoteFile = FtpFile.resolve(FtpFile.ofSite(site, remotePath), SYNC_FILE);
        remoteFile.setType((short)1);
        CategoryOption option = new CategoryOption();
        option.target = getSyncFile();
        option.source = remoteFile;
        if(category == null) {
            option.category = "0";
        } else {
            option.category = category.getId();
        }

        option.overwriteMode = (short)5;
        AppResources.getInstance().filePanel.appendItems(new TransferJob[]{option});
        AppResources.getInstance().bookmarkTree.queueController.start();
    }

    /**
     * Keyboard-bound cancel; it disposes the same dialog as the Cancel button and the window close
     * box.
     */
    public final class CancelAction extends ActionBase {
        private BookmarkDialog bookmarkDialog;

        protected CancelAction() {
            super(Translations.getMessage("cancel"), null, null, null, "cancel");
            this.bookmarkDialog = BookmarkDialog.this;
        }

        @Override
        public final void actionPerformed(ActionEvent event) {
            this.bookmarkDialog.dispose();
        }
    }
}
