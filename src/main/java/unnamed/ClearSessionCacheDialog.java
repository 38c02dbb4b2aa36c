/*
 * Provides a modal dialog with four checkboxes for choosing which session data to clear; OK
 * applies the choices and closes, and Cancel only closes. The OK handler clears the directory
 * cache through CacheManager itself and passes the other three choices to the static
 * clearSessionCache, which can also be called without the dialog. That method walks every
 * bookmarked site to blank passphrases and to call clearSessionState followed by apply(0), does
 * the same for the handler registry, and unmounts archive files. An unmount failure is shown as a
 * warning and logged.
 */
package unnamed;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClearSessionCache dialog class.
 */
public class ClearSessionCacheDialog extends JDialog
{
    /**
     * Shared by every instance; used only to record a failure to unmount archives.
     */
    private static Log log = LogFactory.getLog(ClearSessionCacheDialog.class);

    private javax.swing.JPanel buttonPanel;

    private javax.swing.JButton okButton;

    private javax.swing.JButton cancelButton;

    private javax.swing.JPanel optionsPanel;

    private javax.swing.JCheckBox cachedDirectoriesBox;

    private javax.swing.JCheckBox sessionPasswordsBox;

    private javax.swing.JCheckBox overwriteRulesBox;

    private javax.swing.JCheckBox unmountArchivesBox;

    /**
     * Creates new form ClearSessionCache
     */
    public ClearSessionCacheDialog(final javax.swing.JFrame parent)
    {
        // The third argument makes the dialog modal, so input to the parent frame is blocked until
        // this dialog is disposed.
        super(parent, Translations.getMessage("Clear Session Cache"), true);
        buttonPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        optionsPanel = new javax.swing.JPanel();
        cachedDirectoriesBox = new javax.swing.JCheckBox();
        sessionPasswordsBox = new javax.swing.JCheckBox();
        overwriteRulesBox = new javax.swing.JCheckBox();
        unmountArchivesBox = new javax.swing.JCheckBox();
        // Closing the window frame disposes the dialog without clearing anything, the same as
        // Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));

        // Gives the anonymous OK listener a handle on the dialog; the Cancel listener reaches the
        // same object through ClearSessionCacheDialog.this.
        final ClearSessionCacheDialog owner = this;
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            public final void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // The directory cache is cleared only here and not in clearSessionCache, so static
                // callers of that method leave it untouched.
                if (cachedDirectoriesBox.isSelected())
                {
                    CacheManager.getInstance().clear();
                }
                ClearSessionCacheDialog.clearSessionCache(sessionPasswordsBox.isSelected(),
                        overwriteRulesBox.isSelected(), unmountArchivesBox.isSelected());
                // Disposal comes after all clearing, which runs on the event thread, so the dialog
                // stays open until the work is done.
                owner.dispose();
            }
        });

        buttonPanel.add(okButton);

        cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public final void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ClearSessionCacheDialog.this.dispose();
            }
        });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        optionsPanel.setLayout(new java.awt.GridBagLayout());

        optionsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The first three boxes start ticked; the archive box is never set, so it starts unticked.
        cachedDirectoriesBox.setSelected(true);
        cachedDirectoriesBox.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Cached_directories"));
        cachedDirectoriesBox
                .setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cachedDirectoriesBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        java.awt.GridBagConstraints gridBagConstraints;
        // This first constraint leaves gridx and gridy at their relative defaults; the later boxes
        // set column 0 and rows 1, 2 and 3 explicitly, which stacks all four boxes vertically.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        optionsPanel.add(cachedDirectoriesBox, gridBagConstraints);

        sessionPasswordsBox.setSelected(true);
        sessionPasswordsBox.setText(ResourceBundle.getBundle("resources/bundle/strings")
                .getString("Cached_session_passwords"));
        sessionPasswordsBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        sessionPasswordsBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        optionsPanel.add(sessionPasswordsBox, gridBagConstraints);

        overwriteRulesBox.setSelected(true);
        overwriteRulesBox.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Session_file_overwrite_rules"));

        overwriteRulesBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        overwriteRulesBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        optionsPanel.add(overwriteRulesBox, gridBagConstraints);

        unmountArchivesBox.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Unmount_Archive_Files"));
        unmountArchivesBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        unmountArchivesBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        optionsPanel.add(unmountArchivesBox, gridBagConstraints);

        getContentPane().add(optionsPanel, java.awt.BorderLayout.CENTER);

        pack();
        // The fixed 250x200 size replaces the packed size, and centring comes afterwards so that
        // it uses the final size.
        setSize(250, 200);
        DialogUtils.center(parent, this);
    }

    /**
     * The three flags are independent, and any combination is allowed; with all false the method
     * does nothing.
     */
    public static void clearSessionCache(boolean sessionPasswordsFlag, boolean overwriteRulesFlag,
                                         boolean unmountArchivesFlag)
    {
        AppResources resources = AppResources.getInstance();

        for (Site site : resources.bookmarkMap.values())
        {
            if (sessionPasswordsFlag == true)
            {
                // Each bookmarked site's passphrase is replaced with an empty string.
                site.setPassphrase("");
            }

            if (overwriteRulesFlag == true)
            {
                // For each site, clearSessionState is called before apply(0), in that order.
                site.clearSessionState();
                site.apply(0);
            }
        }

        // The registry is handled once, outside the loop, so it is reset even when no sites are
        // bookmarked.
        if (overwriteRulesFlag == true)
        {
            HandlerRegistry.getInstance().clearSessionState();
            HandlerRegistry.getInstance().apply(0);
        }


        if (unmountArchivesFlag == true)
        {
            // Only an IOException from unmountAll is caught; its message is shown as a warning and
            // logged, and the method returns normally.
            try
            {
                ArchiveFile.unmountAll();
            }
            catch (IOException ex)
            {
                AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(ex.getMessage());
                log.error(ex.getMessage());
            }
        }
    }
}
