/*
 * Modal dialog that edits lists kept by FileAssociations, in one of two modes chosen by the type
 * argument. In filter mode the constructor loads the associations and shows five list panels:
 * ASCII, priority, skip by extension, file pattern and directory pattern. In hostname mode it
 * shows one panel of extra allowed hostnames. OK copies each shown panel's list back into
 * FileAssociations and saves before closing; Cancel, the bound cancel action and closing the
 * window discard the edits. The help button opens a help anchor that depends on the mode and, in
 * filter mode, on the selected tab.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.LogFactory;

/**
 * In order to modify the filters for 'ASCII', 'Priority' or 'Skip List'
 */
public class FilterDialog extends JDialog {
    
    /**
     * Mode value that shows the five filter tabs; in this mode the help anchor follows the
     * selected tab.
     */
    public final static int TYPE_FILTER = 0;
    
    /**
     * Mode value that shows the single tab of extra allowed hostnames.
     */
    public final static int TYPE_EXTRA_ALLOWED_HOSTNAMES = 1;
    
    static {
        LogFactory.getLog(FilterDialog.class);
    }
    
    private JPanel buttonPanel;    
    private JButton cancelButton;
    private JButton okButton;
    private JTabbedPane tabbedPane;
    
    /**
     * Each panel stays null unless its mode builds it; OK reads only the panels of its own mode,
     * so the other mode's nulls are not touched.
     */
    private ExtensionListPanel asciiPanel = null;
    private ExtensionListPanel priorityPanel = null;
    private ExtensionListPanel skipExtensionPanel = null;
    private ExtensionListPanel skipDirectoryPanel = null;
    private ExtensionListPanel skipFilePanel = null;
    private ExtensionListPanel hostnamesPanel = null;
    private JButton helpButton;
    private int type = TYPE_FILTER;
    
    /**
     * Builds the shared frame first and adds the mode-specific tabs afterwards; for a type that is
     * neither constant no tab is added.
     */
    public FilterDialog(final JFrame frame, final int type) {
        super(frame, Translations.getMessage("Filters"), true);
        this.type = type;
        initComponents();
        // pack runs before any tab exists, but initComponents fixes the tab pane's preferred size
        // at 450 by 300, so the computed size does not depend on the tabs added later.
        pack();
        
        if (this.type == TYPE_FILTER) {
            // Loaded before any getter is read, so the panels are built from the lists as load
            // leaves them.
            FileAssociations.load();
            this.asciiPanel = new ExtensionListPanel(FileAssociations
                .getInstance().getAsciiList(), null, Translations.getMessage("In auto mode all files"));
            this.priorityPanel = new ExtensionListPanel(FileAssociations.getInstance()
                    .getPriorityList(), null, Translations.getMessage("Transfer the files with higher priority"));
            this.skipExtensionPanel = new ExtensionListPanel(FileAssociations.getInstance()
                    .getSkipList(), null, Translations.getMessage("Skip the files in transfer when"));
            // Only the two pattern panels pass a second label, marking their entries as regular
            // expressions; the extension panels pass null there.
            this.skipFilePanel = new ExtensionListPanel(FileAssociations.getInstance()
                    .getFilePatterns(), Translations.getMessage("Pattern in RegEx"), Translations.getMessage("Skip the files with pattern"));
            this.skipDirectoryPanel = new ExtensionListPanel(FileAssociations.getInstance()
                    .getDirPatterns(), Translations.getMessage("Pattern in RegEx"), Translations.getMessage("Skip the directories with pattern"));
            
            tabbedPane.add("ASCII", asciiPanel);
            tabbedPane.add(Translations.getMessage("Priority by Extension"), priorityPanel);
            tabbedPane.add(Translations.getMessage("Skip by Extension"), skipExtensionPanel);
            tabbedPane.add(Translations.getMessage("Skip by Files"), skipFilePanel);
            tabbedPane.add(Translations.getMessage("Skip by Directories"), skipDirectoryPanel);
        } else if (this.type == TYPE_EXTRA_ALLOWED_HOSTNAMES) {
        	FileAssociations.load();
        	List<String> hostnames = FileAssociations.getInstance().getAllowedHosts();
        	this.hostnamesPanel = new ExtensionListPanel(hostnames,
        			Translations.getMessage("Extra Allowed Hostnames"), 
        			Translations.getMessage("You can specify which hostnames are allowed to access when they do not match their server certification's CN"));
        	tabbedPane.add(Translations.getMessage("Extra Allowed Hostnames"), hostnamesPanel);
        }
        // cancelAction is a field initializer, so it already exists when the constructor body
        // runs; binding it on the root pane lets it fire while focus is anywhere inside the
        // dialog.
        ActionBase.bindActionToInputMap(getRootPane(), this.cancelAction,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        DialogUtils.center(frame, this);
    }

    private void initComponents() {
        tabbedPane = new JTabbedPane();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();

        // Disposing on close makes the title-bar close behave like Cancel: nothing is written back
        // to FileAssociations.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        tabbedPane.setPreferredSize(new Dimension(450, 300));
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        // Button labels come from the strings resource bundle, while the tab titles and messages
        // come from Translations.
        okButton.setText(ResourceBundle.getBundle(
            "resources/bundle/strings").getString("ok"));
        // All setters run before save so the saved state holds every edit, and the dialog is
        // disposed only after saving; for a type that is neither constant the click does nothing.
        okButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
            	if (type == TYPE_FILTER) {
            		FileAssociations.getInstance().setAsciiList(asciiPanel.getExtensions());
            		FileAssociations.getInstance().setPriorityList(priorityPanel.getExtensions());
            		FileAssociations.getInstance().setSkipList(skipExtensionPanel.getExtensions());
            		FileAssociations.getInstance().setFilePatterns(skipFilePanel.getExtensions());
            		FileAssociations.getInstance().setDirPatterns(skipDirectoryPanel.getExtensions());
            		FileAssociations.getInstance().save();
            		FilterDialog.this.dispose();
            	} else if (type == TYPE_EXTRA_ALLOWED_HOSTNAMES) {
            		FileAssociations.getInstance().setAllowedHosts(hostnamesPanel.getExtensions());
            		FileAssociations.getInstance().save();
            		FilterDialog.this.dispose();
            	}
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText(ResourceBundle.getBundle(
            "resources/bundle/strings").getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
                FilterDialog.this.dispose();
            }
        });
        buttonPanel.add(cancelButton);
        
        helpButton.setText(ResourceBundle.getBundle(
                "resources/bundle/strings").getString("help"));
        helpButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
            	if (type == TYPE_FILTER) {
	                // The anchor uses the one-based tab position, e.g. the third tab (index 2,
	                // skip by extension) opens HELP_URL#2_7_3.
	                Platform.openUrl(AppResources.HELP_URL + "#2_7_" + (tabbedPane.getSelectedIndex() + 1));
            	} else if (type == TYPE_EXTRA_ALLOWED_HOSTNAMES) {
            		Platform.openUrl(AppResources.HELP_URL + "#2_13");
            	}
            }
        });
        buttonPanel.add(helpButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    }
    
    private CancelAction cancelAction = new CancelAction();
    /**
     * Key-bound counterpart of the Cancel button; it keeps a reference to the enclosing dialog and
     * disposes it without saving anything.
     */
    public final class CancelAction extends ActionBase {
        
        private FilterDialog owner;
        
        protected CancelAction() {
            super(Translations.getMessage("cancel"), null, null, null,
                    "cancel");
            owner = FilterDialog.this;
        }
        
        @Override
        public final void actionPerformed(final ActionEvent e) {
            owner.dispose();
        }
    }
}
