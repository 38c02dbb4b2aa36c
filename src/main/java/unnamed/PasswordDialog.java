/*
 * Modal password prompt with two layouts chosen by constructor. The first shows one password field
 * and, when asked, a combo choosing whether the update applies to the session or the site manager.
 * Its OK button, the Enter key and cancel/close leave their outcome in the public fields password,
 * updateType and cancelled. The second lays out current (optional), new and confirmation fields
 * under lines of explanation, and sets only cancelled, leaving the entered text in the public
 * password fields. Because the dialog is modal, those fields can be read once it has been
 * disposed.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public final class PasswordDialog extends JDialog {
    /**
     * The order must match the two constants below, because the combo's selected index is stored
     * directly as updateType: index 0 is Session and index 1 is Site_Manager.
     */
    public static String[] UPDATE_OPTIONS = {Translations.getMessage("Session"), Translations.getMessage("Site_Manager")};
    public static int UPDATE_TYPE_SESSION = 0;
    public static int UPDATE_TYPE_SITE_MANAGER = 1;

    /**
     * Stays null unless OK or Enter is used, and is set back to null on cancel or window close; an
     * empty field gives an empty string, so null alone means no password was accepted.
     */
    public String password = null;
    public int updateType = UPDATE_TYPE_SESSION;
    public boolean cancelled = false;

    /**
     * Creates a new instance of PasswordDialog
     */
    public PasswordDialog(String title, boolean showUpdateType) {
        // The owner is the application's main frame, and the dialog is modal. The title is
        // prefixed only when the update choice is shown: for title "X" it becomes the
        // Input_Password text, " : ", then "X".
        super(AppResources.getInstance().mainFrame, (showUpdateType ? ResourceBundle.getBundle("resources/bundle/strings").getString("Input_Password") + " : " : "") + title, true);
            buttonPanel = new JPanel();
            okButton = new JButton();
            cancelButton = new JButton();
            inputPanel = new JPanel();
            passwordField = new JPasswordField();
            passwordLabel = new JLabel();
            updateLabel = new JLabel();
            // Built from UPDATE_OPTIONS so each selected index lines up with an UPDATE_TYPE
            // constant; with a non-empty array the first item starts selected, so updateType
            // defaults to session.
            updateCombo = new JComboBox(UPDATE_OPTIONS);
        
            // Closing the window disposes it, and the listener below runs first, so a closed
            // dialog reads exactly like a cancelled one.
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                public final void windowClosing(WindowEvent e) {
                    // closing the window is a cancel
                    password = null;
                    cancelled = true;
                }
            });

            okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
            okButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
            	    cancelled = false;
                    // getPassword returns a char array, which is turned into a String here.
                    password = String.valueOf(passwordField.getPassword());
                    updateType = updateCombo.getSelectedIndex();
                    // getSelectedIndex gives -1 when nothing is selected, and that case falls back
                    // to the session update type.
                    if (updateType < 0) {
                        updateType = UPDATE_TYPE_SESSION;
                    }
                    // Disposing ends the modal wait of whoever showed the dialog.
                    dispose();
                }
            });

            buttonPanel.add(okButton);

            cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel"));
            cancelButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    password = null;
                    cancelled = true;
                    dispose();
                }
            });

            buttonPanel.add(cancelButton);

            getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

            inputPanel.setLayout(new GridBagLayout());
            // Two-column grid: labels in column 0 anchored east, inputs in column 1 filling
            // horizontally, with the password on row 0 and the update choice on row 1.
            inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

            // The preferred width fixes how wide the single grid column for inputs becomes.
            passwordField.setPreferredSize(new Dimension(200, 24));                    
            
            java.awt.GridBagConstraints gridBagConstraints;
            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            inputPanel.add(passwordField, gridBagConstraints);

            passwordLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Password"));

            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            inputPanel.add(passwordLabel, gridBagConstraints);


            updateLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Update"));
            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            inputPanel.add(updateLabel, gridBagConstraints);            
            
            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            inputPanel.add(updateCombo, gridBagConstraints);

            
            getContentPane().add(inputPanel, java.awt.BorderLayout.CENTER);
            // Packing lays out the components, but the fixed size set at the end replaces the
            // packed size.
            this.pack();

            // Enter repeats the OK button's steps exactly, so any change to what OK stores must be
            // made here too.
            KeyListener listener = new KeyListener() {
                public final void keyTyped(KeyEvent event) {
                    
                }

                public final void keyPressed(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                        cancelled = false;
                        password = String.valueOf(passwordField.getPassword());
                        updateType = updateCombo.getSelectedIndex();
                        if (updateType < 0) {
                            updateType = UPDATE_TYPE_SESSION;
                        }
                        dispose();
                    }
                }

                public final void keyReleased(KeyEvent keyEvent) {
                    
                }
            };
            
            // The listener is attached to both inputs so that Enter works whichever one has focus.
            passwordField.addKeyListener(listener);
            updateCombo.addKeyListener(listener);
            
            // The update row is hidden rather than removed; updateType still comes from the
            // combo's default first item, which is session.
            if (!showUpdateType) {
                updateCombo.setVisible(false);
                updateLabel.setVisible(false);
            }
            
            this.setSize(350, 180);
            DialogUtils.center(this);
    }
    
    /**
     * Creates the dialog that sets or changes the master password: the current
     * password (only when changing), the new one and its confirmation, under
     * the given lines of explanation.
     */
    public PasswordDialog(JFrame owner, String title, String[] messages, boolean askOldPassword) {
        // Unlike the first constructor, the owner is the frame passed in, and the size comes from
        // pack alone.
        super(owner, title, true);
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e) {
                // Only cancelled is set; whatever was typed stays in the public password fields.
                cancelled = true;
            }
        });
        oldPasswordField = new JPasswordField();
        newPasswordField = new JPasswordField();
        confirmPasswordField = new JPasswordField();

        inputPanel = new JPanel(new GridBagLayout());
        inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        java.awt.GridBagConstraints c;
        int row = 0;
        // A null or empty messages array adds no rows. Each message spans both columns, and row
        // keeps counting so the password rows follow: with two messages and askOldPassword true,
        // messages take rows 0 and 1, then current, new and confirm take rows 2, 3 and 4.
        for (int i = 0; messages != null && i < messages.length; i++) {
            c = new java.awt.GridBagConstraints();
            c.gridx = 0;
            c.gridy = row++;
            c.gridwidth = 2;
            c.anchor = java.awt.GridBagConstraints.WEST;
            inputPanel.add(new JLabel(messages[i]), c);
        }
        if (askOldPassword) {
            addPasswordRow(Translations.getMessage("Current password"), oldPasswordField, row++);
        }
        addPasswordRow(Translations.getMessage("New password"), newPasswordField, row++);
        addPasswordRow(Translations.getMessage("Confirm password"), confirmPasswordField, row++);
        getContentPane().add(inputPanel, java.awt.BorderLayout.CENTER);

        buttonPanel = new JPanel();
        okButton = new JButton(bundle.getString("ok"));
        okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // OK only clears cancelled; comparing the new and confirmation entries is left to
                // whoever reads the public fields.
                cancelled = false;
                dispose();
            }
        });
        buttonPanel.add(okButton);
        cancelButton = new JButton(bundle.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                cancelled = true;
                dispose();
            }
        });
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);
        // Making OK the default button lets Enter in any field confirm without a key listener.
        getRootPane().setDefaultButton(okButton);
        pack();
        DialogUtils.center(this);
    }

    /**
     * Adds a right-aligned label in column 0 and the field in column 1 of the given row;
     * inputPanel must already exist, so it is only called after it has been created.
     */
    private void addPasswordRow(String label, JPasswordField field, int row) {
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = java.awt.GridBagConstraints.EAST;
        c.insets = new java.awt.Insets(3, 3, 3, 3);
        inputPanel.add(new JLabel(label), c);
        field.setPreferredSize(new Dimension(200, 24));
        c = new java.awt.GridBagConstraints();
        c.gridx = 1;
        c.gridy = row;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.insets = new java.awt.Insets(3, 3, 3, 3);
        inputPanel.add(field, c);
    }

    /** The fields of the set/change master password dialog. */
    public JPasswordField oldPasswordField;
    public JPasswordField newPasswordField;
    public JPasswordField confirmPasswordField;

    /**
     * Each constructor fills in only the components it uses, so the first leaves the three public
     * password fields null and the second leaves passwordField, updateCombo and their labels null.
     */
    private JButton cancelButton;
    private JButton okButton;
    private JPanel buttonPanel;
    private JComboBox updateCombo;
    private JPanel inputPanel;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JLabel updateLabel;
}
