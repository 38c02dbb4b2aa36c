/*
 * Builds a modal dialog that collects a user name, a password, an HTTPS flag and, when shown, a
 * host, and reports whether the user confirmed. Callers construct it, adjust labels or host
 * visibility, then call setVisible(true), which blocks because the dialog is modal. Once that call
 * returns, they read result and the getters. Only the OK button sets result to OK_OPTION; Cancel
 * and the window's close button both dispose the dialog and leave the CANCEL_OPTION default, so
 * callers must check result before trusting the field values.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Connection Wizard Dialog
 */
public final class ConnectionWizardDialog extends JDialog {
	private JPanel formPanel;
	private JButton okButton;
	private JLabel userNameLabel;
	private JLabel passwordLabel;
	private JTextField userNameField;
	private JPasswordField passwordField;
	/**
	 * Public so callers can read whether HTTPS was chosen; it starts checked, so it reads true
	 * unless the user clears it.
	 */
	public JCheckBox httpsCheckBox;
	private JPanel buttonPanel;
	private JButton cancelButton;
	private JLabel spacerLabel;
	private JLabel hostLabel;
	/**
	 * Public so callers can prefill or read the host; it stays hidden unless setHostVisible(true)
	 * is called.
	 */
	public JTextField hostField;

	/**
	 * Stays CANCEL_OPTION unless the OK listener runs, so every other way of closing reads as a
	 * cancel.
	 */
	public int result = JOptionPane.CANCEL_OPTION;

	public ConnectionWizardDialog(final Dialog f, String protocol) {
		// The title is the protocol text, a space and the translated Wizard message.
		super(f, protocol + " " + Translations.getMessage("Wizard"), true);
		initComponents();
		// Hides the host row by default; callers that need it call setHostVisible(true) after
		// construction.
		setHostVisible(false);
		// Replaces the size pack() computed inside initComponents with a fixed 500 by 200 pixels,
		// so it has to come after initComponents.
		this.setSize(500, 200);
		DialogUtils.center(f, this);
	}

	public ConnectionWizardDialog(final Frame f, String protocol) {
		super(f, protocol + " " + Translations.getMessage("Wizard"), true);
		initComponents();
		setHostVisible(false);
		this.setSize(500, 200);
		DialogUtils.center(f, this);
	}

	/**
	 * Label and field are toggled together, so the host row is either fully shown or fully hidden.
	 */
	public final void setHostVisible(boolean b) {
		hostLabel.setVisible(b);
		hostField.setVisible(b);
	}

	public final void setUserNameLabel(String s) {
		userNameLabel.setText(s);
	}

	public final void setPasswordLabel(String s) {
		passwordLabel.setText(s);
	}

	public final String getUserName() {
		// Leading and trailing spaces are trimmed from the user name, unlike the password.
		return userNameField.getText().trim();
	}

	public final String getPassword() {
		// Copies the password characters into a new String with no trimming.
		return new String(passwordField.getPassword());
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		formPanel = new JPanel();
		userNameLabel = new JLabel();
		passwordLabel = new JLabel();
		userNameField = new JTextField();
		passwordField = new JPasswordField();
		httpsCheckBox = new JCheckBox();
		spacerLabel = new JLabel();
		hostLabel = new JLabel();
		hostField = new JTextField();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		// Closing from the window frame disposes the dialog without touching result, so it reads
		// as a cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		formPanel.setLayout(new java.awt.GridBagLayout());

		/* Load strings from a resource bundle. */
		ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");

		userNameLabel.setText(bundle.getString("User_Name"));
		java.awt.GridBagConstraints gridBagConstraints;
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(userNameLabel, gridBagConstraints);

		passwordLabel.setText(bundle.getString("Password"));
		java.awt.GridBagConstraints gridBagConstraints1;
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints1.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(passwordLabel, gridBagConstraints1);

		userNameField.setColumns(15);
		java.awt.GridBagConstraints gridBagConstraints2;
		gridBagConstraints2 = new java.awt.GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
		// ipadx adds 70 pixels of internal width beyond the field's 15-column preferred width; the
		// password field below gets 120.
		gridBagConstraints2.ipadx = 70;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints2.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(userNameField, gridBagConstraints2);

		java.awt.GridBagConstraints gridBagConstraints3;
		gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.ipadx = 120;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints3.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(passwordField, gridBagConstraints3);

		httpsCheckBox.setSelected(true);
		httpsCheckBox.setText("HTTPS");
		java.awt.GridBagConstraints gridBagConstraints4;
		gridBagConstraints4 = new java.awt.GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 3;
		gridBagConstraints4.gridwidth = 2;
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints4.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(httpsCheckBox, gridBagConstraints4);

		// An empty label spanning both columns in row 4, below the checkbox.
		java.awt.GridBagConstraints gridBagConstraints5;
		gridBagConstraints5 = new java.awt.GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 4;
		gridBagConstraints5.gridwidth = 2;
		gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(spacerLabel, gridBagConstraints5);

		hostLabel.setText(bundle.getString("Host"));
		java.awt.GridBagConstraints gridBagConstraints6;
		gridBagConstraints6 = new java.awt.GridBagConstraints();
		// Host label and field get no gridx or gridy, so GridBagLayout places them relative to the
		// previously added component instead of in a fixed cell.
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints6.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(hostLabel, gridBagConstraints6);

		java.awt.GridBagConstraints gridBagConstraints7;
		gridBagConstraints7 = new java.awt.GridBagConstraints();
		gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(hostField, gridBagConstraints7);

		getContentPane().add(formPanel, java.awt.BorderLayout.CENTER);

		// Captured so the anonymous listeners can write result and dispose this dialog.
		final ConnectionWizardDialog self = this;
		okButton.setText(bundle.getString("ok"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Set before dispose() so the value is already in place when the caller's blocked
				// setVisible(true) returns.
				self.result = JOptionPane.OK_OPTION;
				self.dispose();
			}
		});

		buttonPanel.add(okButton);

		cancelButton.setText(bundle.getString("cancel"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				self.dispose();
			}
		});

		buttonPanel.add(cancelButton);

		getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

		pack();
	}

}
