/*
 * Modal picker that shows a BookmarkPanel over the bookmark store in one of two modes: site
 * selection or category selection. OK closes the dialog only when the panel holds a selection of
 * the current mode's kind, and only then sets result to 0. Cancel, the bound cancel action and the
 * close box leave result at 1. Callers show the dialog, wait for the modal call to return, then
 * read result and selectionPanel directly. In category mode an extra button runs the panel's
 * new-category action.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog to choose from sites and categories.
 */
public final class SelectionDialog extends JDialog {
    /**
     * Built in the field initializer, before the constructor body runs, with this dialog as its
     * owner; public so the caller can read the selection after the dialog closes.
     */
    public BookmarkPanel selectionPanel = new BookmarkPanel(this, BookmarkStore2.getInstance(), null, true);
    // 0 once a selection was confirmed with OK, 1 otherwise
    public int result = 1;
    private CancelAction cancelAction = new CancelAction();
    /**
     * Passed to selectSite at the end of construction to preselect an entry; callers may pass
     * null.
     */
    private Site site;
    /**
     * Fixed at construction; it decides the title, which kind of selection OK requires and whether
     * actionButton is shown.
     */
    private boolean categoryMode;
    private JButton cancelButton;
    private JButton actionButton;
    private JButton okButton;
    private JPanel buttonPanel;
    private JPanel contentPanel;

    public SelectionDialog(Dialog owner, Site site, boolean categoryMode) {
        // The last argument makes the dialog modal, so setVisible blocks the caller until the
        // dialog is disposed.
        super(owner, categoryMode?Translations.getMessage("Category Selection"):Translations.getMessage("Site Selection"), true);
        this.site = site;
        this.categoryMode = categoryMode;
        this.setLocation(owner.getLocation());
        this.contentPanel = new JPanel();
        this.buttonPanel = new JPanel();
        this.actionButton = new JButton();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        // 2 is DISPOSE_ON_CLOSE; closing the window this way leaves result at 1.
        this.setDefaultCloseOperation(2);
        this.contentPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.contentPanel, "Center");
        this.buttonPanel.add(this.actionButton);
        this.okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
        this.okButton.addActionListener(new ActionListener(){
            @Override
            public final void actionPerformed(ActionEvent event) {
                // OK succeeds only with a selection of the mode's kind; otherwise a warning
                // (message type 2) appears and the dialog stays open with result still 1.
                if(!SelectionDialog.this.categoryMode) {
                    if(SelectionDialog.this.selectionPanel.getSelectedSite() != null) {
                        SelectionDialog.this.result = 0;
                        SelectionDialog.this.dispose();
                    } else {
                        JOptionPane.showMessageDialog(SelectionDialog.this, "No site was selected, please select one site first.", "Selection error", 2);
                    }
                } else {
                    if(SelectionDialog.this.selectionPanel.getSelectedCategory() != null) {
                        SelectionDialog.this.result = 0;
                        SelectionDialog.this.dispose();
                    } else {
                        JOptionPane.showMessageDialog(SelectionDialog.this, "No category was selected, please select one category first.", "Selection error", 2);
                    }

                }
            }
        });
        this.buttonPanel.add(this.okButton);
        this.cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel"));
        this.cancelButton.addActionListener(new ActionListener(){
            @Override
            public final void actionPerformed(ActionEvent event) {
                SelectionDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.cancelButton);
        this.getContentPane().add(this.buttonPanel, "South");
        this.pack();
        // The cancel action is bound on the selection panel and disposes the dialog without
        // touching result.
        ActionBase.bindActionToInputMap(this.selectionPanel, this.cancelAction, 1);
        // The spare button takes the panel's new-category action in category mode and is hidden in
        // site mode.
        if(this.categoryMode) {
            this.actionButton.setAction(this.selectionPanel.getNewCategoryAction());
        } else {
            this.actionButton.setVisible(false);
        }

        this.selectionPanel.selectSite(this.site);
        this.contentPanel.add(this.selectionPanel, "Center");
        this.setSize(250, 350);
        DialogUtils.center(this);
    }

    /**
     * Keyboard cancel that disposes the dialog like the Cancel button, so result stays 1.
     */
    public final class CancelAction extends ActionBase {
        private SelectionDialog selectionDialog;

        protected CancelAction() {
            super(Translations.getMessage("cancel"), null, null, null, "cancel");
            this.selectionDialog = SelectionDialog.this;
        }

        @Override
        public final void actionPerformed(ActionEvent event) {
            this.selectionDialog.dispose();
        }
    }
}
