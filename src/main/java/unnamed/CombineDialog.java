/*
 * Modal dialog that takes the first file of a numbered split set and an output path, checks them,
 * and starts a CombineTask on a new thread to join the pieces. The input browse handler and the
 * constructor prefill the output path by stripping the input's extension. validateInput relies on
 * getBaseName and getPostfixKind, which both scan the name from its last dot to the first digit.
 * The combine button checks both fields, validates again, confirms any overwrite, then passes the
 * parent directory, base name and postfix kind to the task, which calls buildCandidates back to
 * list the pieces on each disk.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public final class CombineDialog extends JDialog {
  private JButton closeButton;
  private JButton combineButton;
  private JButton browseInputButton;
  private JButton browseOutputButton;
  private JLabel inputLabel;
  private JLabel outputLabel;
  private JLabel titleLabel;
  private WrappedTextArea descriptionArea;
  private JPanel buttonPanel;
  private JPanel formPanel;
  private JPanel contentPanel;
  private JPanel headerPanel;
  private JSeparator separator;
  private JTextField inputField;
  private JTextField outputField;

  public CombineDialog(JFrame parent, FileEntry file) {
    // Passing true makes the dialog modal, so it blocks input to the parent frame while it is
    // open.
    super(parent, Translations.getMessage("Combine"), true);
    // Kept so the anonymous listeners can pass this dialog as the parent of choosers and message
    // boxes.
    CombineDialog dialog = this;
    contentPanel = new JPanel();
    headerPanel = new JPanel();
    titleLabel = new JLabel();
    descriptionArea = new WrappedTextArea();
    separator = new JSeparator();
    formPanel = new JPanel();
    inputLabel = new JLabel();
    inputField = new JTextField();
    browseInputButton = new JButton();
    outputLabel = new JLabel();
    outputField = new JTextField();
    browseOutputButton = new JButton();
    buttonPanel = new JPanel();
    combineButton = new JButton();
    closeButton = new JButton();

    // Build UI
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    contentPanel.setLayout(new BorderLayout());

    headerPanel.setLayout(new BorderLayout());

    titleLabel.setFont(new Font("Lucida Grande", Font.BOLD, 13));
    // Labels come from the strings bundle, while the window title and the message boxes go through
    // Translations.
    ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
    titleLabel.setText(bundle.getString("Combine"));
    headerPanel.add(titleLabel, BorderLayout.NORTH);

    descriptionArea.setColumns(20);
    descriptionArea.setRows(4);
    descriptionArea.setText(bundle.getString("To_combine_a_set_of_files"));
    headerPanel.add(descriptionArea, BorderLayout.CENTER);

    headerPanel.add(separator, BorderLayout.SOUTH);

    contentPanel.add(headerPanel, BorderLayout.NORTH);

    formPanel.setLayout(new GridBagLayout());

    inputLabel.setText(bundle.getString("Input_File"));

    {
      // Set right alignment for input label
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.EAST;
      formPanel.add(inputLabel, constraints);
    }

    inputField.setPreferredSize(new Dimension(200, 28));

    {
      // Stretch input field horizontally
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      formPanel.add(inputField, constraints);
    }

    browseInputButton.setText("...");
    browseInputButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        FileChooserHelper fileChooser = new FileChooserHelper((byte) 0);
        fileChooser.setFileSelectionMode(0);
        // A non-blank field preselects that path in the chooser; blank or whitespace-only text
        // leaves the chooser at its default.
        if (!inputField.getText().trim().equals("")) {
          fileChooser.setSelectedFile(new File(inputField.getText().trim()));
        }

        int returnValue = fileChooser.showOpenDialog(dialog);
        if (returnValue == 0) {
          String inputPath = fileChooser.getSelectedFile().getAbsolutePath();
          inputField.setText(inputPath);

          // Set a default output path if possible
          String outputPath = stripExtension(inputPath);
          // stripExtension returns null when the path has no dot past its first character, so the
          // output field then keeps its old text; for example, /x/data.001 gives /x/data.
          if (outputPath != null) {
            outputField.setText(outputPath);
          }

          // Validate the input file chosen
          FileEntry inputFile = FileEntry.fromPath(inputPath);
          // The result is ignored here; this only shows a warning at once, and the combine button
          // checks again before starting.
          validateInput(inputFile);
        }
      }
    });
    formPanel.add(browseInputButton, new GridBagConstraints());

    outputLabel.setText(bundle.getString("Output_File"));

    {
      // Set right alignment for output label
      GridBagConstraints constraints = new GridBagConstraints();
      // The first row's components use default constraints, which place each one in the next cell
      // of row 0, so this row sets gridx and gridy to start row 1 at column 0.
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.anchor = GridBagConstraints.EAST;
      formPanel.add(outputLabel, constraints);
    }

    outputField.setPreferredSize(new Dimension(200, 28));

    {
      // Stretch output field horizontally
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 1;
      constraints.gridy = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      formPanel.add(outputField, constraints);
    }

    browseOutputButton.setText("...");
    browseOutputButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        FileChooserHelper fileChooser = new FileChooserHelper((byte) 0);
        fileChooser.setFileSelectionMode(0);
        if (!outputField.getText().trim().equals("")) {
          fileChooser.setSelectedFile(new File(outputField.getText().trim()));
        }

        // A save dialog lets the user name a file that does not exist yet.
        int returnValue = fileChooser.showSaveDialog(dialog);
        if (returnValue == 0) {
          String outputPath = fileChooser.getSelectedFile().getAbsolutePath();
          outputField.setText(outputPath);
        }
      }
    });

    {
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 1;
      formPanel.add(browseOutputButton, constraints);
    }

    contentPanel.add(formPanel, BorderLayout.CENTER);

    getContentPane().add(contentPanel, BorderLayout.CENTER);

    combineButton.setText(bundle.getString("Combine"));
    combineButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        String inputPath = inputField.getText().trim();
        // Both fields are trimmed, so whitespace-only text counts as empty and stops with a
        // warning before any file is touched.
        if (inputPath.equals("")) {
          JOptionPane.showMessageDialog(
              dialog,
              Translations.getMessage("Input file is not found") + "!",
              Translations.getMessage("Error"),
              JOptionPane.WARNING_MESSAGE
          );
          return;
        }

        String outputPath = outputField.getText().trim();
        if (outputPath.equals("")) {
          JOptionPane.showMessageDialog(
              dialog,
              Translations.getMessage("Output file is not found") + "!",
              Translations.getMessage("Error"),
              JOptionPane.WARNING_MESSAGE
          );
          return;
        }

        FileEntry firstFile = FileEntry.fromPath(inputPath);
        // validateInput shows its own warning on failure and passes only postfix kinds 1 or 2, so
        // buildCandidates never reaches its throwing branch for this task.
        if (validateInput(firstFile)) {
          FileEntry outputFile = FileEntry.fromFile(new File(outputPath));
          // Confirm the overwrite if the target output file exists
          if (outputFile.exists()) {
            int overwriteChoice = JOptionPane.showConfirmDialog(
                dialog,
                Translations.getMessage("Do you want to overwrite the existing file?"),
                Translations.getMessage("Warning"),
                JOptionPane.YES_NO_CANCEL_OPTION
            );
            // OK_OPTION has the same value as YES_OPTION, so only Yes goes ahead; No, Cancel or
            // closing the box return without starting the task.
            if (overwriteChoice != JOptionPane.OK_OPTION) {
              return;
            }
          }

          FileEntry parentDir = firstFile.getParentFile();
          if (parentDir != null) {
            // For data.001 the base is "data." and the kind is 1; for data.1 the base is "data."
            // and the kind is 2.
            String baseName = getBaseName(firstFile);
            int postfixKind = getPostfixKind(firstFile);
            CombineTask task = new CombineTask(dialog, parentDir, baseName, postfixKind, outputFile);
            // The copy runs off the event thread, so this dialog stays responsive; the task
            // disposes this dialog when the user finishes.
            new Thread(task).start();
          } else {
            JOptionPane.showMessageDialog(
                dialog,
                Translations.getMessage("Cannot find the parent directory"),
                Translations.getMessage("Error"),
                JOptionPane.WARNING_MESSAGE
            );
          }
        }
      }
    });
    buttonPanel.add(combineButton);

    closeButton.setText(bundle.getString("Close"));
    closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        dispose();
      }
    });
    buttonPanel.add(closeButton);

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    pack();

    // Set input path
    if (file != null) {
      String inputPath = file.getPath();
      inputField.setText(inputPath);

      // If the selected file looks like the first one of a split set, set the output path
      if (inputPath.endsWith("1")) {
        outputField.setText(stripExtension(inputPath));
      }
    }

    DialogUtils.center(parent, this);
  }

  /**
   * Returns the name up to the first digit after its last dot, keeping the dot and any letters
   * between them. For "data.part07" the last dot is at index 4, and the scan skips ".part" to
   * reach index 9, so the result is "data.part". Returns null when the dot is absent or at index
   * 0, or when no digit follows it, as in ".001" or "data.txt".
   */
  private static String getBaseName(FileEntry file) {
    String fileName = file.getName();
    int postfixPos;
    if ((postfixPos = fileName.lastIndexOf(".")) > 0) {
      // Skip any non-digits
      while (postfixPos < fileName.length() && !Character.isDigit(fileName.charAt(postfixPos))) {
        postfixPos++;
      }
      if (postfixPos < fileName.length()) {
        String baseName = fileName.substring(0, postfixPos);
        return baseName;
      }
    }
    return null;
  }

  /**
   * Classifies everything from that same scan point to the end of the name. Exactly "001" gives 1
   * and exactly "1" gives 2. Anything else, such as "002", "01", digits followed by letters, or no
   * digit at all, gives 3, which validateInput rejects.
   */
  private static int getPostfixKind(FileEntry file) {
    String fileName = file.getName();
    int postfixPos;
    if ((postfixPos = fileName.lastIndexOf(".")) > 0) {
      // Skip any non-digits
      while (postfixPos < fileName.length() && !Character.isDigit(fileName.charAt(postfixPos))) {
        postfixPos++;
      }
      if (postfixPos < fileName.length()) {
        String postfix = fileName.substring(postfixPos, fileName.length());
        if ("001".equals(postfix)) {
          return 1;
        } else if ("1".equals(postfix)) {
          return 2;
        }
      }
    }
    return 3;
  }

  /**
   * Probes baseName plus a postfix in inputDir for seqNumStart, seqNumStart+1 and so on. It
   * collects each existing file and stops at the first gap, so numbers after a missing one are
   * never seen. For example, kind 2 from 1, with data.1 and data.2 present but no data.3, returns
   * those two. An empty list means the starting file itself is absent.
   */
  static List<FileEntry> buildCandidates(FileEntry inputDir, String baseName, int postfixKind, int seqNumStart) {
    List<FileEntry> candidates = new ArrayList<FileEntry>();
    for (int seqNum = seqNumStart; ; seqNum++) {
      String postfix;
      switch (postfixKind) {
        case 1:
          // The width of 3 pairs with the "001" form that getPostfixKind maps to kind 1.
          postfix = FileUtil.zeroPad(seqNum, 3);
          break;
        case 2:
          postfix = String.valueOf(seqNum);
          break;
        default:
          // Kind 3 and any other value end up here; it throws on the first pass, before any file
          // is probed.
          throw new UnsupportedOperationException("Unknown postfix generation method");
      }
      FileEntry candidate = FileEntry.resolve(inputDir, baseName + postfix);
      if (candidate.exists()) {
        candidates.add(candidate);
      } else {
        break;
      }
    }
    return candidates;
  }

  /**
   * Cuts at the last dot anywhere in the path, so "/x/data.001" becomes "/x/data". A null path, a
   * path with no dot, or a dot only at index 0 returns null.
   */
  private static String stripExtension(String path) {
    if (path != null) {
      int extensionPos;
      if ((extensionPos = path.lastIndexOf(".")) > 0) {
        return path.substring(0, extensionPos);
      }
    }
    return null;
  }

  /**
   * True only for an existing file whose name yields a base name and a postfix kind of 1 or 2.
   * Each false case has already shown a warning, which tells a missing file apart from a wrong
   * first piece.
   */
  private boolean validateInput(FileEntry file) {
    if (file.exists()) {
      String baseName;
      if ((baseName = getBaseName(file)) != null) {
        int postfixKind;
        if ((postfixKind = getPostfixKind(file)) != 3) {
          return true;
        }
      }

      showFirstFileError();
      return false;
    } else {
      JOptionPane.showMessageDialog(
          this,
          Translations.getMessage("Input file is not found") + "!",
          Translations.getMessage("Error"),
          JOptionPane.WARNING_MESSAGE
      );
      return false;
    }
  }

  private void showFirstFileError() {
    JOptionPane.showMessageDialog(
        this,
        Translations.getMessage("The first file selected is not correct"),
        Translations.getMessage("Error"),
        JOptionPane.WARNING_MESSAGE
    );
  }
}
