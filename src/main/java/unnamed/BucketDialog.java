/*
 * A modal dialog that asks for a bucket name and a location, to be chosen from the offered names.
 * The caller shows it with setVisible(true) and, once that returns, reads the public name and
 * location fields. A null name means cancelled, because only onOk sets a non-null value, so
 * closing the window also leaves it null. The hint label stays hidden until a caller sets it and
 * makes it visible; setVisible then packs the dialog again so the hint fits.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name and the location of a new bucket.
 */
public final class BucketDialog extends JDialog {
	/** A hint under the fields; hidden until a caller sets and shows it. */
	public JLabel hintLabel;
	/** The bucket name entered, or null when the dialog was cancelled. */
	public String name = null;
	/** The location chosen (one of the names offered). */
	public String location = null;

	private JTextField nameField;
	private JComboBox locationCombo;

	public BucketDialog(Frame parent, String title, String nameLabel, String locationLabel, String[] locations) {
		super(parent, title, true);
		initComponents(nameLabel, locationLabel, locations);
		pack();
		DialogUtils.center(parent, this);
	}

	private void initComponents(String nameLabel, String locationLabel, String[] locations) {
		JPanel formPanel = new JPanel(new GridBagLayout());
		formPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;

		c.gridx = 0;
		c.gridy = 0;
		formPanel.add(new JLabel(nameLabel + ":"), c);
		nameField = new JTextField(24);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		formPanel.add(nameField, c);

		c.gridx = 0;
		c.gridy = 1;
		// The constraints object is reused, so fill and weightx are reset before the label;
		// without this the label would stretch like the field.
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		formPanel.add(new JLabel(locationLabel + ":"), c);
		locationCombo = new JComboBox(locations);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		formPanel.add(locationCombo, c);

		hintLabel = new JLabel();
		hintLabel.setVisible(false);
		c.gridx = 0;
		c.gridy = 2;
		// The hint spans both columns under the label and the field.
		c.gridwidth = 2;
		formPanel.add(hintLabel, c);

		JButton okButton = new JButton(Translations.getMessage("OK"));
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		JButton cancelButton = new JButton(Translations.getMessage("cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				name = null;
				dispose();
			}
		});
		// Enter in the name field runs the same check as the OK button.
		nameField.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(formPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
	}

	/** Lays the dialog out again first, as the hint may have been shown. */
	@Override
	public void setVisible(boolean visible) {
		// Packing again before each display lets a hint made visible after construction get its
		// space.
		if (visible) {
			pack();
			DialogUtils.center(getOwner(), this);
		}
		super.setVisible(visible);
	}

	private void onOk() {
		String text = nameField.getText().trim();
		// A blank name shows a warning and keeps the dialog open, with name still unset.
		if (text.length() == 0) {
			JOptionPane.showMessageDialog(this, Translations.getMessage("Bucket Name") + "?",
					getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		name = text;
		// The combo is not editable, so this is one of the locations passed in, or null if that
		// array was empty.
		location = (String) locationCombo.getSelectedItem();
		dispose();
	}
}
