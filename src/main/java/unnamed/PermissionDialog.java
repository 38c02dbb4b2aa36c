/*
 * A modal dialog places a PermissionPanel for the given Permission in its centre, with an "apply
 * to subfolders" checkbox and OK and Cancel buttons. The constructors store the permission and
 * build the frame of widgets before adding the panel, because the panel goes into centerPanel. OK
 * sets confirmed before disposing. Cancel, the window close button and the panel's CloseAction
 * only dispose, and the caller then reads getPermission() and applySubfoldersBox.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public final class PermissionDialog extends javax.swing.JDialog {
    private Permission permission;
    /**
     * OK is the only path that sets this to true.
     */
    public boolean confirmed = false;

    /**
     * This Frame-parented constructor does not use applySubfolders, so the checkbox starts
     * unchecked. The Dialog-parented constructor below does apply the value.
     */
    public PermissionDialog(java.awt.Frame parent, Permission permission, boolean applySubfolders) {
        super(parent, Translations.getMessage("Permission"), true);
        this.permission = permission;
        // initPermissionPanel adds to centerPanel, which initComponents creates, so this order is
        // required.
        initComponents();
        initPermissionPanel();
        applySubfoldersBox.setSelected(false);
        setSize( 480, 400 );
        DialogUtils.center(parent, this);
    }

    public PermissionDialog(java.awt.Dialog parent, Permission permission, boolean applySubfolders) {
        super(parent, Translations.getMessage("Permission"), true);
        this.permission = permission;
        initComponents();
        initPermissionPanel();
        applySubfoldersBox.setSelected(applySubfolders);
        setSize( 480, 400 );
        DialogUtils.center(parent, this);
    }

    private PermissionPanel permissionPanel;

    /**
     * This returns the panel's target rather than the permission field. It is not null only after
     * initPermissionPanel has run, which both constructors do.
     */
    public Permission getPermission() {
        return permissionPanel.target;
    }

    /**
     * Field initializers run before the constructor body, so closeAction is already set when
     * initPermissionPanel passes it to the panel.
     */
    private CloseAction closeAction = new CloseAction();

    /**
     * The panel receives this action. Triggering it disposes the dialog without setting confirmed,
     * so it acts like Cancel.
     */
    public final class CloseAction extends ActionBase {
        protected CloseAction() {
            super(Translations.getMessage("Close"), null, null, null, "close");
        }

        public void actionPerformed(ActionEvent evt) {
            dispose();
        }
    }

    private void initPermissionPanel() {
        permissionPanel = new PermissionPanel(permission, false, closeAction);
        centerPanel.add(BorderLayout.CENTER, permissionPanel);
    }

    private void initComponents() {
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        checkPanel = new JPanel();
        centerPanel = new JPanel();
        northPanel = new JPanel();
        applySubfoldersBox = new JCheckBox();
        mainPanel = new JPanel();
        titleLabel = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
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

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new BorderLayout());

        centerPanel.setLayout(new BorderLayout());

        checkPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        applySubfoldersBox.setText(bundle.getString("Apply_changes_to_subfolders"));
        checkPanel.add(applySubfoldersBox);
        // The checkbox is right-aligned at the bottom of centerPanel, below the PermissionPanel
        // that initPermissionPanel later adds in the CENTER position.
        centerPanel.add(checkPanel, BorderLayout.PAGE_END);

        mainPanel.add(centerPanel, BorderLayout.CENTER);

        northPanel.setLayout(new BorderLayout());

        titleLabel.setText(bundle.getString("Setup_Permission"));
        northPanel.add(titleLabel, BorderLayout.WEST);

        mainPanel.add(northPanel, BorderLayout.NORTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // The constructor's setSize(480, 400) replaces this packed size.
        pack();
    }
    
    public JCheckBox applySubfoldersBox;
    private JButton okButton;
    private JButton cancelButton;
    private JLabel titleLabel;
    private JPanel checkPanel;
    private JPanel northPanel;
    private JPanel buttonPanel;
    private JPanel centerPanel;
    private JPanel mainPanel;
}
