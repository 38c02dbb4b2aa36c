package unnamed;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public final class PasswordDialog extends JDialog {
    public static String[] UPDATE_OPTIONS = {Translations.getMessage("Session"), Translations.getMessage("Site_Manager")};
    public static int UPDATE_TYPE_SESSION = 0;
    public static int UPDATE_TYPE_SITE_MANAGER = 1;

    public String password = null;
    public int updateType = UPDATE_TYPE_SESSION;
    public boolean cancelled = false;

    /**
     * Creates a new instance of PasswordDialog
     */
    public PasswordDialog(String title, boolean showUpdateType) {
        super(AppResources.getInstance().mainFrame, (showUpdateType ? ResourceBundle.getBundle("resources/bundle/strings").getString("Input_Password") + " : " : "") + title, true);
            buttonPanel = new JPanel();
            okButton = new JButton();
            cancelButton = new JButton();
            inputPanel = new JPanel();
            passwordField = new JPasswordField();
            passwordLabel = new JLabel();
            updateLabel = new JLabel();
            updateCombo = new JComboBox(UPDATE_OPTIONS);
        
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
            okButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
            	    cancelled = false;
                    password = String.valueOf(passwordField.getPassword());
                    updateType = updateCombo.getSelectedIndex();
                    if (updateType < 0) {
                        updateType = UPDATE_TYPE_SESSION;
                    }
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
            inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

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
            this.pack();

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
            
            passwordField.addKeyListener(listener);
            updateCombo.addKeyListener(listener);
            
            if (!showUpdateType) {
                updateCombo.setVisible(false);
                updateLabel.setVisible(false);
            }
            
            this.setSize(350, 180);
            DialogUtils.center(this);
    }
    
    private JButton cancelButton;
    private JButton okButton;
    private JPanel buttonPanel;
    private JComboBox updateCombo;
    private JPanel inputPanel;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JLabel updateLabel;
}
