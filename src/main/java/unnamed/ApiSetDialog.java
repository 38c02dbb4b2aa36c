/*
 * Shows a modal dialog with three checkboxes and a virtual path text field, all built once by
 * initComponents. loadSettings copies a Site's three show flags and virtualPath into these
 * controls, and hasChanges compares the controls back against a Site. Both buttons only dispose
 * the dialog and write nothing, so the checkboxes and field are public for code that opened the
 * dialog to read after it closes. Because the dialog is modal, setVisible blocks until dispose,
 * and hasChanges can then report whether anything was edited.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ApiSetDialog extends JDialog {
  private JButton cancelButton;
  private JButton okButton;
  public JCheckBox bucketLoggingBox;
  public JCheckBox cloudFrontBox;
  public JCheckBox devPayBox;
  private JLabel virtualPathLabel;
  private JPanel buttonPanel;
  private JPanel formPanel;
  public JTextField virtualPathField;

  /**
   * initComponents ends with pack, so the dialog already has its final size when
   * DialogUtils.center receives it; the same order holds in the Dialog-parent constructor.
   */
  public ApiSetDialog(Frame parent) {
    super(parent, Translations.getMessage("API Set"), true);
    initComponents();
    DialogUtils.center(parent, this);
  }

  public ApiSetDialog(Dialog parent) {
    super(parent, Translations.getMessage("API Set"), true);
    initComponents();
    DialogUtils.center(parent, this);
  }

  /**
   * The controls are public, so this can be called before the dialog is shown to fill them from
   * the given Site.
   */
  public final void loadSettings(Site s) {
    bucketLoggingBox.setSelected(s.showBucketLoggingPanel);
    cloudFrontBox.setSelected(s.showCloudFrontPanel);
    devPayBox.setSelected(s.showDevPayPanel);
    virtualPathField.setText(s.virtualPath);
  }

  /**
   * Checks the three flags first and returns at the first difference, so the text field is read
   * only when all the checkboxes match.
   */
  public final boolean hasChanges(Site s) {
    if (s.showBucketLoggingPanel != bucketLoggingBox.isSelected()) {
      return true;
    }
    if (s.showCloudFrontPanel != cloudFrontBox.isSelected()) {
      return true;
    }
    if (s.showDevPayPanel != devPayBox.isSelected()) {
      return true;
    }
    // Only the field text is trimmed, not the stored value: stored "docs" with field " docs "
    // gives no change, but stored " docs" with the same field gives a change. A null virtualPath
    // never equals a String, so it always counts as changed.
    String path = virtualPathField.getText().trim();
    if (!path.equals(s.virtualPath)) {
      return true;
    }
    return false;
  }

  private void initComponents() {
    formPanel = new JPanel();
    cloudFrontBox = new JCheckBox();
    bucketLoggingBox = new JCheckBox();
    devPayBox = new JCheckBox();
    virtualPathField = new JTextField();
    virtualPathLabel = new JLabel();
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    formPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    formPanel.setLayout(new GridBagLayout());

    // getBundle and each getString call throw MissingResourceException if the bundle or a key is
    // missing, which aborts building the dialog.
    ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
    cloudFrontBox.setText(bundle.getString("CloudFront_Distribution"));

    // Rows come from gridy, not from the order of add calls: DevPay is row 0, bucket logging row
    // 1, CloudFront row 2, and the path label and field share row 3.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    // Spanning both columns keeps this checkbox from widening column 0, which holds the path
    // label.
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    formPanel.add(cloudFrontBox, gridBagConstraints);

    bucketLoggingBox.setText(bundle.getString("Bucket_Access_Logging"));

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    formPanel.add(bucketLoggingBox, gridBagConstraints);

    devPayBox.setText(bundle.getString("DevPay"));

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    formPanel.add(devPayBox, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    // HORIZONTAL fill stretches the field across the width of column 1, so it is not shown at its
    // narrow preferred width.
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    formPanel.add(virtualPathField, gridBagConstraints);

    virtualPathLabel.setText(bundle.getString("Virtual_path"));

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    formPanel.add(virtualPathLabel, gridBagConstraints);

    getContentPane().add(formPanel, BorderLayout.CENTER);

    okButton.setText(bundle.getString("ok"));
    // OK and Cancel run the same code, so the result depends only on what the caller reads after
    // the dialog closes.
    okButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        dispose();
      }
    });
    buttonPanel.add(okButton);
    cancelButton.setText(bundle.getString("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        dispose();
      }
    });
    buttonPanel.add(cancelButton);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
  }
}
