/*
 * Shows a modal dialog where the user types or picks a key and a value, with key suggestions taken
 * from a map whose entries are String arrays. Choosing a listed key shows element 0 of its array
 * as a hint and fills the value list with the other elements. OK checks the key, stores the
 * trimmed key and value in selectedKey and selectedValue, and disposes the window. Cancel clears
 * selectedKey instead. The caller reads these package-visible fields once the modal dialog
 * returns.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public final class KeyValueDialog extends JDialog {
  /**
   * Result fields read after the dialog closes: selectedKey stays null unless OK passed
   * validation, and both hold trimmed editor text.
   */
  String selectedKey = null;
  String selectedValue = null;
  /**
   * Maps each suggested key to a String array whose element 0 is a hint for the message label and
   * whose other elements become value choices; when null, no keys are listed.
   */
  private Map valuesByKey = null;

  private JButton cancelButton;

  private JButton okButton;

  private JComboBox keyCombo;

  private JComboBox valueCombo;

  private JLabel messageLabel;

  private JLabel keyLabel;

  private JLabel valueLabel;

  private JPanel formPanel;

  private JPanel buttonPanel;

  public KeyValueDialog(Dialog parent, String title, Map valuesByKey) {
    // The true flag makes the dialog modal, so setVisible(true) blocks until OK, Cancel or closing
    // the window disposes it.
    super(parent, title, true);
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    formPanel = new JPanel();
    valueLabel = new JLabel();
    valueCombo = new JComboBox();
    keyLabel = new JLabel();
    keyCombo = new JComboBox();
    messageLabel = new JLabel();

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
    okButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        // Reads the editor text rather than the selected item, so a key typed by hand is accepted
        // as well as one picked from the list.
        String key = (String) keyCombo.getEditor().getItem();
        String value = (String) valueCombo.getEditor().getItem();
        if (key == null || key.trim().equals("")) {
          showError(Translations.getMessage("Key cannot be empty"));
          return;
        }
        // Checked on the trimmed text, so leading and trailing blanks pass but an inner space, as
        // in "a b", is refused and the dialog stays open.
        if (key.trim().indexOf(" ") >= 0) {
          showError(Translations.getMessage("Space is not allowed in key"));
          return;
        }
        selectedKey = key.trim();
        selectedValue = value.trim();
        dispose();
      }
    });

    buttonPanel.add(okButton);

    cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings")
        .getString("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        // A null selectedKey is how a cancel is told apart from a confirmation; selectedValue is
        // left as it was.
        selectedKey = null;
        dispose();
      }
    });

    buttonPanel.add(cancelButton);

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    formPanel.setLayout(new GridBagLayout());

    valueLabel.setForeground(Color.blue);
    valueLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Value"));
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 9);
    formPanel.add(valueLabel, gridBagConstraints);

    valueCombo.setEditable(true);
    valueCombo.setPreferredSize(new Dimension(200, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    formPanel.add(valueCombo, gridBagConstraints);

    keyLabel.setForeground(Color.blue);
    keyLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Key"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 9);
    formPanel.add(keyLabel, gridBagConstraints);

    keyCombo.setEditable(true);
    keyCombo.setPreferredSize(new Dimension(200, 22));
    keyCombo.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {

        // Runs when a key is chosen; for example a key mapped to {"hint", "a", "b"} shows "hint"
        // as the message and refills the value list with an empty entry, "a" and "b", leaving the
        // empty entry selected.
        String key = (String) keyCombo.getSelectedItem();

        String[] values = null;
        if (key == null || key.trim().equals("")) {
          setMessage("");
          return;
        }

        // A blank key only clears the message, and a key with no array or an empty array leaves
        // the message and the value list unchanged.
        if (key != null && valuesByKey != null && valuesByKey.get(key) != null) {
          values = (String[]) valuesByKey.get(key);
          if (values != null && values.length > 0) {
            setMessage(values[0]);
            int vN = 0;
            valueCombo.removeAllItems();
            valueCombo.addItem("");
            for (vN = 1; vN < values.length; ++vN) {
              valueCombo.addItem(values[vN]);

            }
            valueCombo.setSelectedItem("");
          }

        }

      }

    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    formPanel.add(keyCombo, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(6, 6, 6, 6);

    formPanel.add(messageLabel, gridBagConstraints);

    getContentPane().add(formPanel, BorderLayout.CENTER);

    pack();
    // The map is stored just before setupListeners reads it to fill the key list.
    this.valuesByKey = valuesByKey;
    setupListeners();
    // Replaces the packed size with a fixed 350 by 200 window before centering it on the parent.
    setSize(350, 200);
    DialogUtils.center(parent, this);

  }

  /**
   * Makes both field labels clickable help links, then lists the map's keys in its iteration order
   * after a leading empty entry, and selects that empty entry so no key starts chosen.
   */
  private void setupListeners() {
    keyLabel.addMouseListener(new LinkMouseListener(keyLabel, MouseEvent.BUTTON1,
        AppResources.HOME_PAGE + "kb/entry/52"));
    valueLabel.addMouseListener(new LinkMouseListener(valueLabel, MouseEvent.BUTTON1,
        AppResources.HOME_PAGE + "kb/entry/52"));
    if (valuesByKey == null) {
      return;
    }
    keyCombo.addItem("");
    for (Iterator iterator = valuesByKey.keySet().iterator(); iterator.hasNext();) {
      Object key = iterator.next();
      keyCombo.addItem(key);
    }

    keyCombo.setSelectedItem("");
  }

  /**
   * Writes straight into the editor, so the text need not be a listed key and no key action runs;
   * this is the text OK will read.
   */
  public final void setKey(String key) {
    keyCombo.getEditor().setItem(key);
  }

  public final void setValue(String value) {
    valueCombo.getEditor().setItem(value);
  }

  private void showError(String error) {
    // Clearing selectedKey keeps a failed OK from leaving a result behind, and tinting the key
    // editor with the warning color marks the field at fault.
    selectedKey = null;
    keyCombo.getEditor().getEditorComponent().setBackground(AppResources.warningColor);
    messageLabel.setText(Translations.getMessage("Error") + ": " + error);

  }

  private void setMessage(String message) {
    messageLabel.setText(message);
  }
}
