/*
 * Builds a modal dialog that collects lock settings: a scope (exclusive or shared), an expiration
 * date and an owner. Results land in the package-visible fields, which only the OK button sets
 * before disposing. Cancel or the close box dispose the dialog and leave confirmed false and the
 * other fields at their initial values. The owner field is prefilled from the file's site user
 * name, and the expiration defaults to seven days ahead.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

public final class LockDialog extends JDialog {
    /**
     * These defaults stand until OK is pressed; scope starts as shared although the exclusive
     * button is preselected, so OK without a change yields exclusive.
     */
    int expirationSeconds = Integer.MAX_VALUE;
    String owner = "";
    String scope = "shared";
    /**
     * Only OK sets this, so false means the dialog was cancelled or closed.
     */
    boolean confirmed = false;
    private ButtonGroup scopeGroup;
    private JButton cancelButton;
    private JButton okButton;
    private JLabel ownerLabel;
    private JLabel scopeLabel;
    private JLabel expirationLabel;
    private JPanel buttonPanel;
    private JPanel formPanel;
    private JRadioButton exclusiveButton;
    private JRadioButton shareButton;
    private JSpinner expirationSpinner;
    private JTextField ownerField;

    public LockDialog(Frame frame, FtpFile file) {
        super(frame, Translations.getMessage("Lock"), true);
        this.scopeGroup = new ButtonGroup();
        this.formPanel = new JPanel();
        this.scopeLabel = new JLabel();
        this.exclusiveButton = new JRadioButton();
        this.shareButton = new JRadioButton();
        this.expirationLabel = new JLabel();
        this.ownerLabel = new JLabel();
        this.ownerField = new JTextField();
        this.expirationSpinner = new JSpinner();
        this.buttonPanel = new JPanel();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The scope label and both radio buttons fill row 0, the expiration label and spinner row
        // 1, and the owner label and field row 2; the spinner and field span two columns.
        this.formPanel.setLayout(new GridBagLayout());
        // Label texts come from this bundle; a missing key makes getString throw
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        this.scopeLabel.setText(bundle.getString("Scope"));
        GridBagConstraints scopeLabelConstraints;
        (scopeLabelConstraints = new GridBagConstraints()).anchor = GridBagConstraints.EAST;
        scopeLabelConstraints.insets = new Insets(3, 3, 3, 3);
        this.formPanel.add(this.scopeLabel, scopeLabelConstraints);
        // Both radio buttons share one group, so selecting one clears the other.
        this.scopeGroup.add(this.exclusiveButton);
        this.exclusiveButton.setSelected(true);
        this.exclusiveButton.setText(bundle.getString("Exclusive"));
        GridBagConstraints exclusiveConstraints;
        (exclusiveConstraints = new GridBagConstraints()).insets = new Insets(3, 3, 3, 3);
        this.formPanel.add(this.exclusiveButton, exclusiveConstraints);
        this.scopeGroup.add(this.shareButton);
        this.shareButton.setText(bundle.getString("Share"));
        GridBagConstraints shareConstraints;
        (shareConstraints = new GridBagConstraints()).insets = new Insets(3, 3, 3, 3);
        this.formPanel.add(this.shareButton, shareConstraints);
        this.expirationLabel.setText(bundle.getString("Expiration"));
        GridBagConstraints expirationLabelConstraints;
        (expirationLabelConstraints = new GridBagConstraints()).gridx = 0;
        expirationLabelConstraints.gridy = 1;
        expirationLabelConstraints.anchor = GridBagConstraints.EAST;
        expirationLabelConstraints.insets = new Insets(3, 3, 3, 3);
        this.formPanel.add(this.expirationLabel, expirationLabelConstraints);
        this.ownerLabel.setText(bundle.getString("Owner"));
        GridBagConstraints ownerLabelConstraints;
        (ownerLabelConstraints = new GridBagConstraints()).gridx = 0;
        ownerLabelConstraints.gridy = 2;
        ownerLabelConstraints.anchor = GridBagConstraints.EAST;
        ownerLabelConstraints.insets = new Insets(3, 3, 3, 3);
        this.formPanel.add(this.ownerLabel, ownerLabelConstraints);
        GridBagConstraints ownerFieldConstraints;
        (ownerFieldConstraints = new GridBagConstraints()).gridx = 1;
        ownerFieldConstraints.gridy = 2;
        ownerFieldConstraints.gridwidth = 2;
        ownerFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        ownerFieldConstraints.insets = new Insets(3, 3, 3, 3);
        this.formPanel.add(this.ownerField, ownerFieldConstraints);
        // The spinner steps by day of month and has no lower or upper bound; its start date is
        // replaced after pack by a date seven days from now.
        this.expirationSpinner.setModel(new SpinnerDateModel(new Date(1308240100480L), null, null, Calendar.DAY_OF_MONTH));
        GridBagConstraints spinnerConstraints;
        (spinnerConstraints = new GridBagConstraints()).gridx = 1;
        spinnerConstraints.gridy = 1;
        spinnerConstraints.gridwidth = 2;
        spinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
        spinnerConstraints.insets = new Insets(3, 3, 3, 3);
        this.formPanel.add(this.expirationSpinner, spinnerConstraints);
        this.getContentPane().add(this.formPanel, BorderLayout.CENTER);
        this.okButton.setText(bundle.getString("ok"));
        // OK maps the selected radio button to the scope string, reads the owner and date, then
        // marks the dialog confirmed and disposes it.
        this.okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                if (LockDialog.this.exclusiveButton.isSelected()) {
                    LockDialog.this.scope = "exclusive";
                } else {
                    LockDialog.this.scope = "shared";
                }

                LockDialog.this.owner = LockDialog.this.ownerField.getText();
                Date expiration = (Date)LockDialog.this.expirationSpinner.getValue();
                // This gives the seconds left until the chosen date: milliseconds from now divided
                // by 1000 and cast to int. A date seven days ahead gives about 604800, a past date
                // gives a negative value, and a span beyond the int range wraps on the cast.
                LockDialog.this.expirationSeconds = (int)((expiration.getTime() - System.currentTimeMillis()) / 1000L);
                LockDialog.this.confirmed = true;
                LockDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.okButton);
        this.cancelButton.setText(bundle.getString("cancel"));
        this.cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                LockDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.cancelButton);
        this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
        this.pack();
        Calendar calendar;
        (calendar = Calendar.getInstance()).add(Calendar.DATE, 7);
        this.expirationSpinner.setValue(calendar.getTime());
        // The owner stays empty when there is no file or the file has no site.
        if (file != null && file.getSite() != null) {
            this.ownerField.setText(file.getSite().getUsername());
        }

        this.expirationSpinner.requestFocus();
        this.setSize(300, 200);
        // The frame is cast to JFrame for centering, so it must be a JFrame or the cast throws
        // ClassCastException.
        DialogUtils.center((JFrame)frame, this);
    }
}
