/*
 * Shows a modal form for one signed-URL policy and copies what the user entered into a
 * PolicyElement. The owner constructs it, may prefill its package-private widgets, and shows it
 * with setVisible(true). After that call returns, the owner calls fillPolicy only if result is
 * OK_OPTION. Two radio buttons choose between a canned and a custom policy; updateEnabledState
 * keeps the CIDR and resource URL inputs editable only for custom. A browse button fills the
 * private key path from a file chooser.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public final class PolicyEditDialog extends JDialog {
	private ButtonGroup policyTypeGroup;
	/**
	 * Package-private widgets like this one are prefilled and read directly by PolicyListDialog.
	 */
	JRadioButton cannedPolicyButton;
	JTextField cidrField;
	JTextArea descriptionArea;
	private JLabel nameLabel;
	JTextField nameField;
	private JLabel descriptionLabel;
	private JScrollPane descriptionScroll;
	JRadioButton customPolicyButton;
	private JLabel cidrLabel;
	private JLabel resourceUrlLabel;
	JTextField resourceUrlField;
	private JLabel keyPairLabel;
	JTextField keyPairIdField;
	private JLabel privateKeyLabel;
	private JPanel formPanel;
	private JButton browseButton;
	JTextField privateKeyFileField;
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private JLabel setupPolicyLabel;

	/**
	 * CANCEL_OPTION from the constructor until OK is pressed; the caller reads it after the modal
	 * setVisible(true) returns.
	 */
	int result;
	/**
	 * Kept as given and written into every filled policy as its type.
	 */
	private String policyName;

	public PolicyEditDialog(JDialog f, String policyName) {
		super(f, Translations.getMessage("Edit"), true);

		this.policyName = policyName;
		// self lets the anonymous listeners reach this dialog's fields.
		PolicyEditDialog self = this;

		result = JOptionPane.CANCEL_OPTION;

		policyTypeGroup = new ButtonGroup();
		formPanel = new JPanel();
		nameLabel = new JLabel();
		nameField = new JTextField();
		descriptionLabel = new JLabel();
		descriptionScroll = new JScrollPane();
		descriptionArea = new JTextArea();
		cannedPolicyButton = new JRadioButton();
		customPolicyButton = new JRadioButton();
		cidrLabel = new JLabel();
		cidrField = new JTextField();
		resourceUrlLabel = new JLabel();
		resourceUrlField = new JTextField();
		keyPairLabel = new JLabel();
		keyPairIdField = new JTextField();
		privateKeyLabel = new JLabel();
		privateKeyFileField = new JTextField();
		browseButton = new JButton();
		setupPolicyLabel = new JLabel();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		// Form grid: row 1 holds the two radio buttons, rows 2 to 5 hold name, description, key
		// pair ID and private key file, and rows 6 to 9 hold the CIDR and resource URL labels,
		// each with its field on the next row. Components are added out of row order, which is
		// harmless because each has an explicit cell.
		formPanel.setLayout(new GridBagLayout());

		/* Load strings from a resource bundle. */
		ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");

		self.nameLabel.setText(bundle.getString("Name"));
		GridBagConstraints formPanel_nameLabel_gridBagConstraints = new GridBagConstraints();
		formPanel_nameLabel_gridBagConstraints.gridx = 0;
		formPanel_nameLabel_gridBagConstraints.gridy = 2;
		formPanel_nameLabel_gridBagConstraints.anchor = GridBagConstraints.WEST;
		// The 13-pixel left inset is shared by the column-0 labels and the canned radio, keeping
		// them aligned under the heading.
		formPanel_nameLabel_gridBagConstraints.insets = new Insets(3, 13, 3, 3);
		formPanel.add(self.nameLabel, formPanel_nameLabel_gridBagConstraints);

		GridBagConstraints formPanel_nameField_gridBagConstraints = new GridBagConstraints();
		formPanel_nameField_gridBagConstraints.gridx = 1;
		formPanel_nameField_gridBagConstraints.gridy = 2;
		formPanel_nameField_gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		formPanel_nameField_gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		formPanel.add(self.nameField, formPanel_nameField_gridBagConstraints);

		self.descriptionLabel.setText(bundle.getString("Description"));
		GridBagConstraints formPanel_descriptionLabel_gridBagConstraints = new GridBagConstraints();
		formPanel_descriptionLabel_gridBagConstraints.gridx = 0;
		formPanel_descriptionLabel_gridBagConstraints.gridy = 3;
		formPanel_descriptionLabel_gridBagConstraints.anchor = GridBagConstraints.WEST;
		formPanel_descriptionLabel_gridBagConstraints.insets = new Insets(3, 13, 3, 3);
		formPanel.add(self.descriptionLabel, formPanel_descriptionLabel_gridBagConstraints);

		// 20 columns by 5 rows sets the preferred size of the scrolled description area.
		self.descriptionArea.setColumns(20);
		self.descriptionArea.setRows(5);
		self.descriptionScroll.setViewportView(self.descriptionArea);

		GridBagConstraints formPanel_descriptionScroll_gridBagConstraints = new GridBagConstraints();
		formPanel_descriptionScroll_gridBagConstraints.gridx = 1;
		formPanel_descriptionScroll_gridBagConstraints.gridy = 3;
		formPanel_descriptionScroll_gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		formPanel_descriptionScroll_gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		formPanel.add(self.descriptionScroll, formPanel_descriptionScroll_gridBagConstraints);

		// Putting both radios in one ButtonGroup means selecting one deselects the other; canned
		// starts selected.
		policyTypeGroup.add(self.cannedPolicyButton);
		self.cannedPolicyButton.setSelected(true);
		self.cannedPolicyButton.setText(bundle.getString("Canned_policy"));
		// A user click on either radio re-runs updateEnabledState. Calling setSelected from code
		// fires no action event, so code that switches the radio must call updateEnabledState
		// itself.
		self.cannedPolicyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				self.updateEnabledState();
			}
		});

		GridBagConstraints formPanel_cannedPolicyButton_gridBagConstraints = new GridBagConstraints();
		formPanel_cannedPolicyButton_gridBagConstraints.gridx = 0;
		formPanel_cannedPolicyButton_gridBagConstraints.gridy = 1;
		formPanel_cannedPolicyButton_gridBagConstraints.anchor = GridBagConstraints.WEST;
		formPanel_cannedPolicyButton_gridBagConstraints.insets = new Insets(3, 13, 3, 3);
		formPanel.add(self.cannedPolicyButton, formPanel_cannedPolicyButton_gridBagConstraints);

		policyTypeGroup.add(self.customPolicyButton);
		self.customPolicyButton.setText(bundle.getString("Custom_policy"));
		self.customPolicyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				self.updateEnabledState();
			}
		});

		GridBagConstraints formPanel_customPolicyButton_gridBagConstraints = new GridBagConstraints();
		formPanel_customPolicyButton_gridBagConstraints.gridx = 1;
		formPanel_customPolicyButton_gridBagConstraints.gridy = 1;
		// Spans two columns so the custom radio sits beside the canned one in row 1.
		formPanel_customPolicyButton_gridBagConstraints.gridwidth = 2;
		formPanel_customPolicyButton_gridBagConstraints.anchor = GridBagConstraints.WEST;
		formPanel_customPolicyButton_gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		formPanel.add(self.customPolicyButton, formPanel_customPolicyButton_gridBagConstraints);

		// Label text is two translated messages joined by a space; it spans two columns, and its
		// field sits in column 1 of the next row.
		self.cidrLabel.setText(Translations.getMessage("CIDR_Range_of_client_IP_addresses") + " "
				+ Translations.getMessage("eg_CIDR"));
		GridBagConstraints formPanel_cidrLabel_gridBagConstraints = new GridBagConstraints();
		formPanel_cidrLabel_gridBagConstraints.gridx = 0;
		formPanel_cidrLabel_gridBagConstraints.gridy = 6;
		formPanel_cidrLabel_gridBagConstraints.gridwidth = 2;
		formPanel_cidrLabel_gridBagConstraints.anchor = GridBagConstraints.WEST;
		formPanel_cidrLabel_gridBagConstraints.insets = new Insets(3, 13, 3, 3);
		formPanel.add(self.cidrLabel, formPanel_cidrLabel_gridBagConstraints);

		GridBagConstraints formPanel_cidrField_gridBagConstraints = new GridBagConstraints();
		formPanel_cidrField_gridBagConstraints.gridx = 1;
		formPanel_cidrField_gridBagConstraints.gridy = 7;
		formPanel_cidrField_gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		formPanel_cidrField_gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		formPanel.add(self.cidrField, formPanel_cidrField_gridBagConstraints);

		self.resourceUrlLabel.setText(Translations.getMessage("Resource_URL_for_HTTP_S_or_RTMP") + " "
				+ Translations.getMessage("eg_resource_URL"));
		GridBagConstraints formPanel_resourceUrlLabel_gridBagConstraints = new GridBagConstraints();
		formPanel_resourceUrlLabel_gridBagConstraints.gridx = 0;
		formPanel_resourceUrlLabel_gridBagConstraints.gridy = 8;
		formPanel_resourceUrlLabel_gridBagConstraints.gridwidth = 2;
		formPanel_resourceUrlLabel_gridBagConstraints.anchor = GridBagConstraints.WEST;
		formPanel_resourceUrlLabel_gridBagConstraints.insets = new Insets(3, 13, 3, 3);
		formPanel.add(self.resourceUrlLabel, formPanel_resourceUrlLabel_gridBagConstraints);

		GridBagConstraints formPanel_resourceUrlField_gridBagConstraints = new GridBagConstraints();
		formPanel_resourceUrlField_gridBagConstraints.gridx = 1;
		formPanel_resourceUrlField_gridBagConstraints.gridy = 9;
		formPanel_resourceUrlField_gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		formPanel_resourceUrlField_gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		formPanel.add(self.resourceUrlField, formPanel_resourceUrlField_gridBagConstraints);

		self.keyPairLabel.setText(bundle.getString("Key_pair_ID"));
		GridBagConstraints formPanel_keyPairLabel_gridBagConstraints = new GridBagConstraints();
		formPanel_keyPairLabel_gridBagConstraints.gridx = 0;
		formPanel_keyPairLabel_gridBagConstraints.gridy = 4;
		formPanel_keyPairLabel_gridBagConstraints.anchor = GridBagConstraints.WEST;
		formPanel_keyPairLabel_gridBagConstraints.insets = new Insets(3, 13, 3, 3);
		formPanel.add(self.keyPairLabel, formPanel_keyPairLabel_gridBagConstraints);

		GridBagConstraints formPanel_keyPairIdField_gridBagConstraints = new GridBagConstraints();
		formPanel_keyPairIdField_gridBagConstraints.gridx = 1;
		formPanel_keyPairIdField_gridBagConstraints.gridy = 4;
		formPanel_keyPairIdField_gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		formPanel_keyPairIdField_gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		formPanel.add(self.keyPairIdField, formPanel_keyPairIdField_gridBagConstraints);

		self.privateKeyLabel.setText(bundle.getString("Private_Key_File"));
		GridBagConstraints formPanel_privateKeyLabel_gridBagConstraints = new GridBagConstraints();
		formPanel_privateKeyLabel_gridBagConstraints.gridx = 0;
		formPanel_privateKeyLabel_gridBagConstraints.gridy = 5;
		formPanel_privateKeyLabel_gridBagConstraints.anchor = GridBagConstraints.WEST;
		formPanel_privateKeyLabel_gridBagConstraints.insets = new Insets(3, 13, 3, 3);
		formPanel.add(self.privateKeyLabel, formPanel_privateKeyLabel_gridBagConstraints);

		// A fixed preferred size keeps the field's width from following the length of the path
		// text; horizontal fill still stretches it to the column.
		self.privateKeyFileField.setPreferredSize(new Dimension(70, 28));
		GridBagConstraints formPanel_privateKeyFileField_gridBagConstraints = new GridBagConstraints();
		formPanel_privateKeyFileField_gridBagConstraints.gridx = 1;
		formPanel_privateKeyFileField_gridBagConstraints.gridy = 5;
		formPanel_privateKeyFileField_gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		formPanel_privateKeyFileField_gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		formPanel.add(self.privateKeyFileField, formPanel_privateKeyFileField_gridBagConstraints);

		self.browseButton.setText("...");
		self.browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// A new chooser is built on each click, with the filter limiting the listing to
				// the pem extension.
				FileChooserHelper chooser = new FileChooserHelper((byte) 0);
				ExtensionFileFilter filter = new ExtensionFileFilter();
				filter.addExtension("pem");
				filter.setDescription("Private Key File");
				chooser.setFileFilter(filter);
				// Only an approved choice changes the field; cancelling keeps the previous path.
				if (chooser.showOpenDialog(self) == JFileChooser.APPROVE_OPTION) {
					self.privateKeyFileField.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});

		GridBagConstraints formPanel_browseButton_gridBagConstraints = new GridBagConstraints();
		formPanel_browseButton_gridBagConstraints.gridx = 2;
		formPanel_browseButton_gridBagConstraints.gridy = 5;
		formPanel_browseButton_gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		formPanel.add(self.browseButton, formPanel_browseButton_gridBagConstraints);

		self.setupPolicyLabel.setText(Translations.getMessage("Setup_policy_for") + " "
				+ Translations.getMessage("S3_CloudFront_signed_URL"));
		// No gridx or gridy, so GridBagLayout places it relative to the previous component; it
		// spans three columns and has larger top and bottom insets than the form rows.
		GridBagConstraints formPanel_setupPolicyLabel_gridBagConstraints = new GridBagConstraints();
		formPanel_setupPolicyLabel_gridBagConstraints.gridwidth = 3;
		formPanel_setupPolicyLabel_gridBagConstraints.anchor = GridBagConstraints.WEST;
		formPanel_setupPolicyLabel_gridBagConstraints.insets = new Insets(13, 13, 11, 3);
		formPanel.add(self.setupPolicyLabel, formPanel_setupPolicyLabel_gridBagConstraints);

		this.getContentPane().add(self.formPanel, BorderLayout.CENTER);

		self.okButton.setText(bundle.getString("ok"));
		self.okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Set before dispose() so it is visible once the caller's blocking
				// setVisible(true) returns.
				self.result = JOptionPane.OK_OPTION;
				self.dispose();
			}
		});
		self.buttonPanel.add(self.okButton);

		self.cancelButton.setText(bundle.getString("cancel"));
		// Cancel only disposes, so result keeps CANCEL_OPTION, the same as closing the window from
		// its frame.
		self.cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				self.dispose();
			}
		});
		self.buttonPanel.add(self.cancelButton);

		getContentPane().add(self.buttonPanel, BorderLayout.SOUTH);

		// pack() runs after every component is added so the dialog fits the whole form.
		pack();

		// Makes the CIDR and resource URL fields read-only to match the initially selected canned
		// radio.
		updateEnabledState();

		DialogUtils.center(f, this);
	}

	/**
	 * Copies the form into elem: the type comes from the constructor's policyName and the subtype
	 * from the selected radio. Name, description, key pair ID and private key file are copied as
	 * typed, with no trimming or validation. Resource path and CIDR are written only for a custom
	 * policy; for a canned one, elem keeps whatever values it already had. elem must be non-null.
	 */
	protected final void fillPolicy(PolicyElement elem) {
		elem.setType(this.policyName);
		if (cannedPolicyButton.isSelected()) {
			elem.setSubType(PolicyListDialog.POLICY_SUBTYPE_CANNED_POLICY);
		} else {
			elem.setSubType(PolicyListDialog.POLICY_SUBTYPE_CUSTOM_POLICY);
			elem.setResourcePath(resourceUrlField.getText());
			elem.setLimitToIpAddressCIDR(cidrField.getText());
		}
		elem.setName(this.nameField.getText());
		elem.setDescription(this.descriptionArea.getText());
		elem.setKeyPairId(this.keyPairIdField.getText());
		elem.setPrivateKeyFile(this.privateKeyFileField.getText());

	}

	/**
	 * Labels are enabled and fields made editable only while the custom radio is selected. The
	 * fields turn read-only rather than disabled, so text already in them stays visible.
	 */
	void updateEnabledState() {
		boolean b = customPolicyButton.isSelected();
		cidrLabel.setEnabled(b);
		cidrField.setEditable(b);
		resourceUrlLabel.setEnabled(b);
		resourceUrlField.setEditable(b);
	}

}
