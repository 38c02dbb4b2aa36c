/*
 * Modal prompt, shown by CombineTask between locations, with a path field prefilled with the
 * current location and a browse button. CombineTask reads cancelled and diskPathField after the
 * dialog closes. The finished button sets cancelled, so the task stops. The other button and
 * closing the window leave it false, so the task searches the path in the field.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class DiskPromptDialog extends JDialog {
  /**
   * Starts false for each new dialog. Only the finished button sets it, so it is true only when
   * the user ended the run.
   */
  boolean cancelled = false;
  private JButton browseButton;
  private JButton cancelButton;
  private JButton finishedButton;
  private JLabel messageLabel;
  private JPanel buttonPanel;
  private JPanel inputPanel;
  private JPanel contentPanel;
  private JPanel messagePanel;
  /**
   * Package-private so that CombineTask can read the chosen path after the modal dialog returns.
   */
  JTextField diskPathField;

  public DiskPromptDialog(final JDialog owner, String diskPath) {
    // Modal on the given dialog, so showing it blocks the caller until it is disposed.
    super(owner, Translations.getMessage("Combine"), true);
    DiskPromptDialog diskPromptDialog = this;
    buttonPanel = new JPanel();
    cancelButton = new JButton();
    finishedButton = new JButton();
    contentPanel = new JPanel();
    inputPanel = new JPanel();
    diskPathField = new JTextField();
    browseButton = new JButton();
    messagePanel = new JPanel();
    messageLabel = new JLabel();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
    cancelButton.setText(bundle.getString("Combine"));
    // Closing without setting cancelled tells the task to search the path in the field for more
    // pieces.
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        diskPromptDialog.dispose();
      }
    });
    buttonPanel.add(cancelButton);

    finishedButton.setText(bundle.getString("Finished"));
    finishedButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        cancelled = true;
        diskPromptDialog.dispose();
      }
    });
    buttonPanel.add(finishedButton);

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    contentPanel.setLayout(new BorderLayout());

    inputPanel.setLayout(new GridBagLayout());

    diskPathField.setPreferredSize(new Dimension(200, 28));
    {
      // Set left alignment for input field
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      // Internal padding widens the field by 70 pixels in the grid.
      constraints.ipadx = 70;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(1, 1, 1, 1);
      inputPanel.add(diskPathField, constraints);
    }

    browseButton.setText("...");
    browseButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        FileChooserHelper fileChooser = new FileChooserHelper((byte) 0);
        // Mode 1 is passed here, where the other choosers pass 0. The field text sets the
        // chooser's current directory rather than a selected file.
        fileChooser.setFileSelectionMode(1);
        if (!diskPathField.getText().trim().equals("")) {
          fileChooser.setCurrentDirectory(new File(diskPathField.getText().trim()));
        }

        int returnValue = fileChooser.showOpenDialog(diskPromptDialog);
        if (returnValue == 0) {
          String fileChooserSelectedFile = fileChooser.getSelectedFile().getAbsolutePath();
          diskPathField.setText(fileChooserSelectedFile);
        }
      }
    });

    {
      // Align browse button to the top left
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 1;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets(1, 1, 1, 1);
      inputPanel.add(browseButton, constraints);
    }

    contentPanel.add(inputPanel, BorderLayout.CENTER);

    messagePanel.setLayout(new BorderLayout());

    messageLabel.setText(bundle.getString("Please_insert_next_disk,_or_give_a_different_location"));
    messagePanel.add(messageLabel, BorderLayout.CENTER);

    contentPanel.add(messagePanel, BorderLayout.NORTH);

    getContentPane().add(contentPanel, BorderLayout.CENTER);

    pack();

    // Set after pack; the field's size comes from its fixed preferred size, not from this text.
    diskPathField.setText(diskPath);

    // Centres the prompt on the owner dialog.
    DialogUtils.center(owner, this);
  }
}
