/*
 * A modal dialog that edits the ident server settings stored in GlobalOptions: the enabled flag,
 * user ID, system and port. The constructor builds a form with a checkbox row, a label row and an
 * input row. After pack() it loads the current values from GlobalOptions, and updateEditableState
 * locks the inputs while the checkbox is unticked. On OK each input is compared with its stored
 * value. Only if at least one differs are all four written back, saved, and the server restarted
 * through restartServer. restartServer is static and owns the single IdentServer instance, so
 * other code can call it without opening a dialog.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public final class IdentServerDialog extends JDialog{
    private JPanel buttonPanel;
    private JPanel formPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JCheckBox enableCheckBox;
    private JLabel userIdLabel;
    private JLabel systemLabel;
    private JLabel portLabel;
    private JSpinner portSpinner;
    private JTextField systemField;
    private JTextField userIdField;
    /**
     * The one server instance shared by every dialog, or null when none is running. Only
     * restartServer assigns it.
     */
    private static IdentServer identServer = null;

    public IdentServerDialog(JFrame parent){
        super(parent, Translations.getMessage("Ident Server"), true);
        formPanel = new JPanel();
        enableCheckBox = new JCheckBox();
        userIdLabel = new JLabel();
        systemLabel = new JLabel();
        portLabel = new JLabel();
        userIdField = new JTextField();
        systemField = new JTextField();
        portSpinner = new JSpinner();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        // Closing the window disposes it the same way Cancel does, so nothing is written to
        // GlobalOptions.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        formPanel.setLayout(new GridBagLayout());
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        enableCheckBox.setText(bundle.getString("Enable_Ident_Server"));
        enableCheckBox.addActionListener(new ActionListener(){
            final void onEnableToggled (){
                updateEditableState();
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onEnableToggled();
            }
        });
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        // The checkbox spans the three columns used by the label row and the input row below it.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(enableCheckBox, gridBagConstraints);
        userIdLabel.setText(bundle.getString("User_ID"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(userIdLabel, gridBagConstraints);
        systemLabel.setText(bundle.getString("System"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(systemLabel, gridBagConstraints);
        portLabel.setText(bundle.getString("Port"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(portLabel, gridBagConstraints);
        userIdField.setPreferredSize(new Dimension(100, 28));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(userIdField, gridBagConstraints);
        systemField.setPreferredSize(new Dimension(80, 28));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(systemField, gridBagConstraints);
        // The spinner accepts whole ports from 1 to 65535 in steps of 1. Its starting value is
        // replaced by the stored port near the end of the constructor.
        portSpinner.setModel(new SpinnerNumberModel(113, 1, 65535, 1));
        portSpinner.setPreferredSize(new Dimension(70, 28));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(portSpinner, gridBagConstraints);
        getContentPane().add(formPanel, "Center");
        okButton.setText(bundle.getString("ok"));
        okButton.addActionListener(new ActionListener(){
            final void onOk (){
                boolean changed = false;
                GlobalOptions options;
                // The four inputs are each checked against GlobalOptions. Any single difference
                // sets changed, and then all four are rewritten together.
                if ((options = GlobalOptions.getInstance()).identServerEnabled != enableCheckBox.isSelected()){
                    changed = true;
                }
                if (!userIdField.getText().equals(GlobalOptions.getInstance().getIdentServerUserId())){
                    changed = true;
                }
                if (!systemField.getText().equals(GlobalOptions.getInstance().getIdentServerSystem())){
                    changed = true;
                }
                int value;
                GlobalOptions options2;
                // The spinner's model was built from ints, so its value is an Integer and the cast
                // holds. It is unboxed to compare with the int port field.
                if ((value = ((Integer) portSpinner.getValue()).intValue()) != (options2 = GlobalOptions.getInstance()).identServerPort){
                    changed = true;
                }
                // With nothing edited, OK just closes the dialog, so the running server is not
                // stopped and recreated for no reason.
                if (changed){
                    (options2 = GlobalOptions.getInstance()).identServerEnabled = enableCheckBox.isSelected();
                    (options2 = GlobalOptions.getInstance()).identServerUserId = userIdField.getText();
                    (options2 = GlobalOptions.getInstance()).identServerSystem = systemField.getText();
                    (options2 = GlobalOptions.getInstance()).identServerPort = ((Integer) portSpinner.getValue()).intValue();
                    GlobalOptions.getInstance().saveOptions();
                    // restartServer reads the new settings back from GlobalOptions, so they must
                    // be assigned above before this call.
                    IdentServerDialog.restartServer();
                }
                dispose();
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onOk();
            }
        });
        buttonPanel.add(okButton);
        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new ActionListener(){
            final void onCancel (){
                dispose();
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onCancel();
            }
        });
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, "South");
        pack();
        // The stored values are loaded after pack() and before updateEditableState. This way the
        // inputs' editable state follows the saved enabled flag, not the checkbox's initial
        // unticked state.
        enableCheckBox.setSelected(GlobalOptions.getInstance().identServerEnabled);
        userIdField.setText(GlobalOptions.getInstance().getIdentServerUserId());
        systemField.setText(GlobalOptions.getInstance().getIdentServerSystem());
        portSpinner.setValue(Integer.valueOf(GlobalOptions.getInstance().identServerPort));
        updateEditableState();
        // A fixed size replaces the packed size before the dialog is centred on its parent.
        setSize(350, 200);
        DialogUtils.center(parent, this);
    }

    /**
     * The inputs keep their values when disabled; they just cannot be changed. The checkbox itself
     * always stays usable. Runs once at start-up and again on every toggle of the checkbox.
     */
    private void updateEditableState (){
        if (enableCheckBox.isSelected()){
            userIdField.setEditable(true);
            systemField.setEditable(true);
            portSpinner.setEnabled(true);
            return;
        }
        userIdField.setEditable(false);
        systemField.setEditable(false);
        portSpinner.setEnabled(false);
    }

    /**
     * Tears down any current server and then creates a new one only when GlobalOptions has it
     * enabled. If the server is disabled, identServer is simply left null.
     */
    public static void restartServer (){
        if (identServer != null){
            // If closing the socket throws, the exception is printed and ignored, so the reference
            // is still cleared and a new server can still be created below.
            identServer.stopped = true;
            try{
                if (identServer.serverSocket != null){
                    identServer.serverSocket.close();
                    identServer.serverSocket = null;
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            identServer = null;
        }
        GlobalOptions options;
        if ((options = GlobalOptions.getInstance()).identServerEnabled){
            // The constructor takes the user ID, then the port, then the system, all read from the
            // current options.
            identServer = new IdentServer(GlobalOptions.getInstance().getIdentServerUserId(), (options = GlobalOptions.getInstance()).identServerPort, GlobalOptions.getInstance().getIdentServerSystem());
        }
    }
}
