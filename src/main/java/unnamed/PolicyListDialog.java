/*
 * Shows a modal table of stored policies and lets the user create, edit, delete, export and import
 * them. The table model loads the application's policy file when the dialog opens. Every change
 * made through New, Edit, double-click, Delete or a successful Load from is written back to that
 * file at once. Editing goes through PolicyEditDialog: its fields are prefilled from the selected
 * PolicyElement and the dialog is shown. Only an OK result copies the form back with fillPolicy
 * before saving and refreshing the table.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

public final class PolicyListDialog extends JDialog {
	/**
	 * Type string passed to each PolicyEditDialog opened here, and so stored as each edited or new
	 * policy's type.
	 */
	public static final String POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL = "S3 CloudFront Signed URL";
	/**
	 * Subtype strings written by fillPolicy. Editing compares a policy's subtype to the canned
	 * value with equals, so any other value, null included, opens as custom.
	 */
	public static final String POLICY_SUBTYPE_CANNED_POLICY = "Canned Policy";
	public static final String POLICY_SUBTYPE_CUSTOM_POLICY = "Custom Policy";

	private JPanel buttonPanel;
	private JButton newButton;
	private JButton editButton;
	private JButton deleteButton;
	private JButton saveAsButton;
	private JButton loadFromButton;
	private JButton closeButton;
	private JPanel listPanel;
	private JScrollPane tableScroll;
	private JTable policyTable;

	/**
	 * Shared by the table and all handlers; its container's policy list is indexed by table row.
	 */
	private PolicyTableModel policyTableModel = new PolicyTableModel();

	/**
	 * Double-click editing that repeats the Edit button's steps for the selected row.
	 */
	public final class PolicyTableMouseListener extends MouseAdapter {
		private PolicyListDialog owner = PolicyListDialog.this;

		protected PolicyTableMouseListener() {
			super();
		}

		public final void mouseClicked(MouseEvent evt) {
			// A click count of 2 or more opens the editor; single clicks only select.
			if (evt.getClickCount() >= 2) {
				int row = owner.policyTable.getSelectedRow();
				// The range check skips the -1 returned when no row is selected.
				if (row >= 0 && row < owner.policyTableModel.getRowCount()) {
					PolicyElement policy = (PolicyElement) (owner.policyTableModel).container.getPolicies().get(row);
					PolicyEditDialog dialog = new PolicyEditDialog(owner,
							PolicyListDialog.POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL);
					if (policy != null) {
						if (PolicyListDialog.POLICY_SUBTYPE_CANNED_POLICY.equals(policy.getSubType())) {
							dialog.cannedPolicyButton.setSelected(true);
						} else {
							dialog.customPolicyButton.setSelected(true);
							dialog.resourceUrlField.setText(policy.getResourcePath());
							dialog.cidrField.setText(policy.getLimitToIpAddressCIDR());
						}
						dialog.nameField.setText(policy.getName());
						dialog.descriptionArea.setText(policy.getDescription());
						dialog.keyPairIdField.setText(policy.getKeyPairId());
						dialog.privateKeyFileField.setText(policy.getPrivateKeyFile());
						// Needed because setSelected from code fires no action event; without it,
						// a custom policy would open with its CIDR and resource fields read-only.
						dialog.updateEnabledState();
					}
					dialog.setVisible(true);
					if (dialog.result == JOptionPane.OK_OPTION) {
						// fillPolicy updates the existing element in place, so the list already
						// holds the change when it is saved.
						dialog.fillPolicy(policy);
						(owner.policyTableModel).save(FileEntry.fromFile(AppPaths.getPolicyFile()));
						owner.policyTableModel.fireTableDataChanged();
					}
				}
			}

		}
	}

	public PolicyListDialog(JFrame f) {
		super(f, Translations.getMessage("Policies"), true);

		PolicyListDialog self = this;
		buttonPanel = new JPanel();
		newButton = new JButton();
		editButton = new JButton();
		deleteButton = new JButton();
		saveAsButton = new JButton();
		loadFromButton = new JButton();
		closeButton = new JButton();
		listPanel = new JPanel();
		tableScroll = new JScrollPane();
		policyTable = new JTable();

		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		/* Load strings from a resource bundle. */
		ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");

		newButton.setText(bundle.getString("New"));
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PolicyEditDialog dialog = new PolicyEditDialog(self,
						PolicyListDialog.POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL);
				dialog.setVisible(true);
				if (dialog.result == JOptionPane.OK_OPTION) {
					// A new policy is created and added only after OK, so cancelling adds nothing.
					Policy policy = Policy.createInstance();
					dialog.fillPolicy(policy);
					self.policyTableModel.container.addPolicy(policy);

					self.policyTableModel.save(FileEntry.fromFile(AppPaths.getPolicyFile()));
					self.policyTableModel.fireTableDataChanged();
				}
			}
		});
		buttonPanel.add(newButton);

		editButton.setText(bundle.getString("Edit"));
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int row = self.policyTable.getSelectedRow();
				if (row >= 0 && row < self.policyTableModel.getRowCount()) {
					PolicyElement policy = (PolicyElement) self.policyTableModel.container.getPolicies().get(row);
					PolicyEditDialog dialog = new PolicyEditDialog(self,
							PolicyListDialog.POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL);
					if (policy != null) {
						if (PolicyListDialog.POLICY_SUBTYPE_CANNED_POLICY.equals(policy.getSubType())) {
							dialog.cannedPolicyButton.setSelected(true);
						} else {
							dialog.customPolicyButton.setSelected(true);
							dialog.resourceUrlField.setText(policy.getResourcePath());
							dialog.cidrField.setText(policy.getLimitToIpAddressCIDR());
						}
						dialog.nameField.setText(policy.getName());
						dialog.descriptionArea.setText(policy.getDescription());
						dialog.keyPairIdField.setText(policy.getKeyPairId());
						dialog.privateKeyFileField.setText(policy.getPrivateKeyFile());
						dialog.updateEnabledState();
					}
					dialog.setVisible(true);
					if (dialog.result == JOptionPane.OK_OPTION) {
						dialog.fillPolicy(policy);
						self.policyTableModel.save(FileEntry.fromFile(AppPaths.getPolicyFile()));
						self.policyTableModel.fireTableDataChanged();
					}
				}
			}
		});
		buttonPanel.add(editButton);

		deleteButton.setText(bundle.getString("Delete"));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int row = self.policyTable.getSelectedRow();
				if (row >= 0 && row < self.policyTableModel.getRowCount()) {
					int c = JOptionPane.showConfirmDialog(PolicyListDialog.this,
							Translations.getMessage("Are you sure to delete the policy"),
							Translations.getMessage("Confirm"), JOptionPane.YES_NO_OPTION);
					if (c == JOptionPane.YES_OPTION) {
						self.policyTableModel.removeRow(row);
						// The removal is written to the policy file right after the user confirms.
						self.policyTableModel.save(FileEntry.fromFile(AppPaths.getPolicyFile()));
					}
				}
			}
		});
		buttonPanel.add(deleteButton);

		saveAsButton.setText(bundle.getString("Save_as"));
		saveAsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FileChooserHelper chooser = new FileChooserHelper((byte) 0);
				if (chooser.showSaveDialog(self) == JFileChooser.APPROVE_OPTION) {
					// Exports the current list to the chosen file without changing the policy
					// file.
					self.policyTableModel.save(FileEntry.fromFile(chooser.getSelectedFile()));
				}
			}
		});
		buttonPanel.add(saveAsButton);

		loadFromButton.setText(bundle.getString("Load_from"));
		loadFromButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FileChooserHelper chooser = new FileChooserHelper((byte) 0);
				if (chooser.showOpenDialog(self) == JFileChooser.APPROVE_OPTION) {
					// load reports success; only then is the imported list written over the policy
					// file, so a failed load never rewrites the stored file.
					boolean e = self.policyTableModel.load(FileEntry.fromFile(chooser.getSelectedFile()));
					if (e) {
						self.policyTableModel.save(FileEntry.fromFile(AppPaths.getPolicyFile()));
					}
				}
			}
		});
		buttonPanel.add(loadFromButton);

		closeButton.setText(bundle.getString("Close"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				self.dispose();
			}
		});
		buttonPanel.add(closeButton);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		listPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		listPanel.setLayout(new BorderLayout());
		policyTable.setModel(policyTableModel);
		// Single selection keeps getSelectedRow pointing at the one row the handlers act on.
		policyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableScroll.setViewportView(policyTable);
		listPanel.add(tableScroll, BorderLayout.CENTER);

		getContentPane().add(listPanel, BorderLayout.CENTER);

		pack();

		PolicyListDialog dialog = this;
		// Loading happens after the model is attached to the table, so the stored policies show
		// when the dialog opens.
		policyTableModel.load(FileEntry.fromFile(AppPaths.getPolicyFile()));
		policyTable.addMouseListener(dialog.new PolicyTableMouseListener());
		DialogUtils.center(f, this);
	}
}
