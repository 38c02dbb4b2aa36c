/*
 * Builds the modal site-manager dialog: a bookmark list on the left, a Protocols editor beside it,
 * and a button row whose buttons take actions from the list or from the three inner actions. On
 * opening, it preselects the site of the remote pane if that pane shows a directory. Connecting
 * and closing both run the same check of the selected site for unsaved edits, where Cancel keeps
 * the dialog open. Afterwards pending list changes are applied or saved and the dialog is
 * disposed.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BookmarkManagerDialog extends JDialog {
    private static Log log = LogFactory.getLog(BookmarkManagerDialog.class);
    private JButton openButton;
    private JButton closeButton;
    private JButton helpButton;
    private JButton connectButton;
    private JButton helpActionButton;
    private JButton duplicateButton;
    private JButton newButton;
    private JPanel eastPanel;
    private JPanel westPanel;
    private JPanel southPanel;
    private JPanel mainPanel;
    private Protocols siteTree;
    private BookmarkPanel siteList;
    private CloseAction closeAction = new CloseAction();
    private ConnectAction connectAction = new ConnectAction();
    private HelpAction helpAction = new HelpAction();

    public BookmarkManagerDialog(JFrame frame) {
        super(frame, Translations.getMessage("Site Manager"), true);
        this.siteTree = new Protocols(this);
        this.siteList = new BookmarkPanel(this, BookmarkStore2.getInstance(), this.siteTree, false);
        this.siteList.setPreferredSize(new Dimension(240, 550));
        this.southPanel = new JPanel();
        this.westPanel = new JPanel();
        this.newButton = new JButton();
        this.duplicateButton = new JButton();
        this.connectButton = new JButton();
        this.eastPanel = new JPanel();
        this.helpActionButton = new JButton();
        this.openButton = new JButton();
        this.helpButton = new JButton();
        this.closeButton = new JButton();
        this.mainPanel = new JPanel();
        // The window is not disposed directly; the close box is routed to closeDialog so the
        // unsaved-changes prompt can still cancel it.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent event) {
                BookmarkManagerDialog.this.closeDialog();
            }
        });
        // The west panel gets the list's new-site, new-category and delete actions; the east panel
        // holds help, apply, connect and close, in that order.
        this.southPanel.setLayout(new BorderLayout());
        this.newButton.setAction(this.siteList.getNewSiteAction());
        this.westPanel.add(this.newButton);
        this.duplicateButton.setAction(this.siteList.getNewCategoryAction());
        this.westPanel.add(this.duplicateButton);
        this.connectButton.setAction(this.siteList.getDeleteAction());
        this.westPanel.add(this.connectButton);
        this.southPanel.add(this.westPanel, BorderLayout.WEST);
        this.helpActionButton.setAction(this.helpAction);
        this.eastPanel.add(this.helpActionButton);
        this.openButton.setAction(this.siteList.getApplyAction());
        this.eastPanel.add(this.openButton);
        this.helpButton.setAction(this.connectAction);
        this.eastPanel.add(this.helpButton);
        this.closeButton.setAction(this.closeAction);
        this.eastPanel.add(this.closeButton);
        this.southPanel.add(this.eastPanel, BorderLayout.EAST);
        this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
        this.mainPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
        this.pack();
        this.connectAction.setEnabled(this.connectAction.isEnabled());
        this.mainPanel.add(this.siteList, BorderLayout.WEST);
        ContentView view;
        AppResources resources;
        // Fall back to the other pane when the active one is missing or local
        if ((view = (resources = AppResources.getInstance()).activeSite) == null || view instanceof FileBrowserPanel) {
            view = AppResources.getInstance().getOtherSite();
        }

        this.mainPanel.add(this.siteTree, BorderLayout.CENTER);
        ActionBase.bindActionToInputMap(this.mainPanel, this.closeAction, 1);
        boolean siteShown = false;
        RemoteDirectoryPanel remotePanel;
        FtpFile currentDir;
        // Preselection needs a remote pane with a current directory; that directory's site is
        // selected in the list, and setNoSiteShown is told whether this happened.
        if (view != null && view instanceof RemoteDirectoryPanel && (currentDir = (FtpFile)(remotePanel = (RemoteDirectoryPanel)view).currentDir) != null) {
            this.siteList.selectSite((Site)currentDir.getSite());
            siteShown = true;
        }

        this.siteTree.setNoSiteShown(siteShown);
        // This fixed size, set after pack, replaces the packed size.
        this.setSize(800, 540);
        DialogUtils.center(frame, this);
    }

    public final BookmarkPanel getSiteList() {
        return this.siteList;
    }

    public final Protocols getSiteTree() {
        return this.siteTree;
    }

    /**
     * The help anchor follows the editor: with the tab pane visible, the selected tab counted from
     * one is appended, so the first tab gives #2_5_1; otherwise the anchor is #2_5.
     */
    protected final void openHelp() {
        String url;
        if (this.siteTree.tabbedPane.isVisible()) {
            url = AppResources.HELP_URL + "#2_5_" + String.valueOf(this.siteTree.tabbedPane.getSelectedIndex() + 1);
        } else {
            url = AppResources.HELP_URL + "#2_5";
        }

        Platform.openUrl(url);
    }

    /**
     * With no selected entry, only the pending-list step runs. A null site ID logs and returns
     * with the dialog still open. For an edited site, Yes copies the editor into the site, writes
     * it back to the entry and marks the list dirty; No connects with the stored values; Cancel
     * aborts.
     */
    protected final void connect() {
        SiteEntry entry;
        Site site;
        if ((entry = this.siteList.getSelectedSite()) != null) {
            String id;
            if ((id = entry.getId()) == null) {
                log.error("Ftp site id is null!");
                return;
            }

            site = AppResources.getInstance().findSite(id);
            boolean modified;
            if (modified = this.siteTree.isModified(site)) {
                int answer;
                if ((answer = JOptionPane.showConfirmDialog(this, Translations.getMessage("Do you want to save the changes for the site?"), Translations.getMessage("Confirm Saving") + ": " + site.getName(), JOptionPane.YES_NO_CANCEL_OPTION)) == JOptionPane.YES_OPTION) {
                    this.siteTree.saveSite(site);
                    site.writeToSite(entry, true);
                    this.siteList.markDirty(true);
                } else if (answer == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            }

            // Without a selected FTP pane, a connection is first opened for the active view's
            // current site. If there is still no FTP pane afterwards, the method returns and the
            // dialog stays open; otherwise the pane navigates to the site's path.
            AppResources.getInstance();
            RemoteDirectoryPanel ftpPanel;
            if ((ftpPanel = AppResources.getSelectedFtpSite()) == null) {
                ContentView activeView = AppResources.getInstance().activeSite;
                AppResources.getInstance().mainContainer.connect(true, activeView.getCurrentSite(), null, null, false);
                AppResources.getInstance();
                if ((ftpPanel = AppResources.getSelectedFtpSite()) == null) {
                    return;
                }
            }

            ftpPanel.navigateTo(FtpFile.ofSite(site, site.path), false);
        }

        // Pending list changes are applied by running the list's apply action directly with a null
        // event, before the dialog goes away.
        if (this.siteList.dirty) {
            this.siteList.getApplyAction().actionPerformed((ActionEvent)null);
        }

        this.dispose();
    }

    /**
     * Unlike connect, Yes here only marks the list dirty, and the edit is written by
     * saveSelectedSite below. The store is saved only when the list reports changes. A null site
     * ID or Cancel returns without disposing.
     */
    protected final void closeDialog() {
        SiteEntry entry;
        Site site;
        if ((entry = this.siteList.getSelectedSite()) != null) {
            String id;
            if ((id = entry.getId()) == null) {
                log.error("Ftp site id is null!");
                return;
            }

            site = AppResources.getInstance().findSite(id);
            boolean modified;
            if (modified = this.siteTree.isModified(site)) {
                int answer;
                if ((answer = JOptionPane.showConfirmDialog(this, Translations.getMessage("Do you want to save the changes for the site?"), Translations.getMessage("Confirm Saving") + ": " + site.getName(), JOptionPane.YES_NO_CANCEL_OPTION)) == JOptionPane.YES_OPTION) {
                    this.siteList.markDirty(true);
                } else if (answer == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            }
        }

        if (this.siteList.dirty) {
            this.siteList.saveSelectedSite();
        }

        if (this.siteList.changed) {
            BookmarkStore2.getInstance().save(false);
        }

        this.dispose();
    }

    /**
     * Delegates to connect on the enclosing dialog, whose reference is kept at construction.
     */
    public final class ConnectAction extends ActionBase {
        private BookmarkManagerDialog dialog;

        protected ConnectAction() {
            super(Translations.getMessage("Connect"), null, null, new Integer(78), "bookmark_connect");
            this.dialog = BookmarkManagerDialog.this;
        }

        public final void actionPerformed(ActionEvent event) {
            this.dialog.connect();
        }
    }

    /**
     * Delegates to openHelp, which picks the help anchor from the visible editor tab.
     */
    public final class HelpAction extends ActionBase {
        private BookmarkManagerDialog dialog;

        protected HelpAction() {
            super(Translations.getMessage("help"), null, null, new Integer(72), "bookmark_help");
            this.dialog = BookmarkManagerDialog.this;
        }

        public final void actionPerformed(ActionEvent event) {
            this.dialog.openHelp();
        }
    }

    /**
     * Delegates to closeDialog, the same path as the window close box, so the save prompt applies.
     */
    public final class CloseAction extends ActionBase {
        private BookmarkManagerDialog dialog;

        protected CloseAction() {
            super(Translations.getMessage("Close"), null, Translations.getMessage("Close the bookmark manager"), new Integer(69), "close");
            this.dialog = BookmarkManagerDialog.this;
        }

        public final void actionPerformed(ActionEvent event) {
            this.dialog.closeDialog();
        }
    }
}
