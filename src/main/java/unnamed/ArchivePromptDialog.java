/*
 * Shows a modal prompt in which the user types a path into an editable combo box, picks one from a
 * history list, or browses for it with a save-style file chooser limited to one extension. The
 * constructor builds the widgets through initComponents, fills the history, seeds the editor text,
 * and then sizes and centers the dialog on its parent. OK, the Enter key and the queue button each
 * copy the editor text into selectedValue, set result and dispose; cancel and the window close
 * only dispose. Because the dialog is modal, a caller reads result and selectedValue after
 * setVisible returns.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Dialog prompting for a file path.
 */
public final class ArchivePromptDialog extends JDialog {

    /**
     * Result code set by the queue button. It differs from JOptionPane.OK_OPTION (0) and from the
     * starting value 2, which matches JOptionPane.CANCEL_OPTION.
     */
    public static int QUEUE = 3;
    /**
     * Stays 2 when the dialog is closed by cancel or the window frame, since only OK, Enter and
     * queue assign it.
     */
    public int result = 2;
    /**
     * Holds the editor text, not the selected list entry, and stays null unless OK, Enter or queue
     * were used.
     */
    public String selectedValue = null;
    /**
     * Together with description, this configures the file filter each time the browse button is
     * pressed, so callers may change both before showing the dialog.
     */
    public String extension = "zip";
    public String description = "Zip Archive";
    // Starting location for the file browser
    File file = null;
    /**
     * Constructor.
     *
     * @param parent        the parent frame
     * @param allowQuery    allow query button in dialog
     * @param caption       the title of this dialog
     * @param message       the helper text
     * @param history       the history of values
     * @param initialValue  the value already entered once
     * @param enableBrowser enable the browse button
     */
    public ArchivePromptDialog(Frame parent, boolean allowQuery, String caption, String message, Object[] history, String initialValue, boolean enableBrowser) {
        // Modal, so showing the dialog blocks the caller until one of the handlers disposes it.
        // history must be non-null because its length is read, and parent must be a JFrame for the
        // cast used when centering.
        super(parent, caption, true);
        initComponents();
        messageLabel.setText(message);
        for (int i = 0; i < history.length; i++) {
            pathCombo.addItem(history[i]);
        }
        // Get current value already
        pathCombo.getEditor().setItem(initialValue);
        // Closing with enter key in editor
        pathCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

            @Override
            public final void keyReleased(final KeyEvent evt) {
                // Acting on the release of Enter makes the keyboard path do exactly what the OK
                // button does.
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    selectedValue = pathCombo.getEditor().getItem().toString();
                    result = JOptionPane.OK_OPTION;
                    ArchivePromptDialog.this.dispose();
                }
            }
        });
        pathCombo.getEditor().getEditorComponent().requestFocus();
        browseButton.setEnabled(enableBrowser);
        // The queue button stays hidden
        queueButton.setVisible(false);
        cancelButton.requestFocus();
        // Resize
        this.setSize(550, 170);
        // Center on parent
        DialogUtils.center((JFrame) parent, this);
    }

    private void initComponents() {
        contentPanel = new JPanel();
        messageLabel = new JLabel();
        browseButton = new JButton();
        pathCombo = new JComboBox();
        buttonPanel = new JPanel();
        okButton = new JButton();
        queueButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Each array literal yields 4, so this is a 4-pixel empty border on every side.
        contentPanel.setBorder(BorderFactory.createEmptyBorder(
                new int[]{4, 4, 4, 4}[0], new int[]{4, 4, 4, 4}[1],
                new int[]{4, 4, 4, 4}[2], new int[]{4, 4, 4, 4}[3]));
        contentPanel.setLayout(new GridBagLayout());

        messageLabel.setText("Message");
        // Row 0 holds the message label spanning both columns; row 1 holds the combo in column 0
        // and the browse button in column 1.
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridwidth = 2;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(messageLabel, gridBagConstraints2);

        browseButton.setText("...");
        browseButton.addActionListener(new ActionListener() {

            @Override
            public final void actionPerformed(final ActionEvent evt) {
                // A new chooser is built on each press and starts in the directory held by file.
                FileChooserHelper c = new FileChooserHelper((byte) 0);
                c.setCurrentDirectory(file);
                ExtensionFileFilter filter = new ExtensionFileFilter();
                filter.addExtension(extension);
                filter.setDescription(description);
                c.setFileFilter(filter);
                // A save dialog lets the user name a file that does not exist yet. An approved
                // choice only replaces the editor text and is not added to the history list.
                int returnVal = c.showSaveDialog(ArchivePromptDialog.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    pathCombo.getEditor().setItem(c.getSelectedFile().getPath());
                }
            }
        });
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(browseButton, gridBagConstraints2);

        pathCombo.setEditable(true);
        // Sets the preferred width to 450 pixels so the path field takes up most of row 1; the
        // constructor's later setSize replaces the packed size.
        pathCombo.setPreferredSize(new Dimension(450, 20));
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(pathCombo, gridBagConstraints2);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        final ResourceBundle STRINGS = ResourceBundle.getBundle("resources/bundle/strings");
        okButton.setText(STRINGS.getString("ok"));
        okButton.addActionListener(new ActionListener() {

            @Override
            public final void actionPerformed(final ActionEvent evt) {
                // Reads the editor instead of the selected item, so typed text that was never
                // committed to the combo is still returned.
                selectedValue = pathCombo.getEditor().getItem().toString();
                result = JOptionPane.OK_OPTION;
                ArchivePromptDialog.this.dispose();
            }
        });
        buttonPanel.add(okButton);

        queueButton.setText(STRINGS.getString("Queue")); // NOI18N
        queueButton.addActionListener(new ActionListener() {

            @Override
            public final void actionPerformed(final ActionEvent evt) {
                selectedValue = pathCombo.getEditor().getItem().toString();
                result = QUEUE;
                ArchivePromptDialog.this.dispose();
            }
        });
        buttonPanel.add(queueButton);

        cancelButton.setText(STRINGS.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public final void actionPerformed(final ActionEvent evt) {
                // Leaves result at 2 and selectedValue unchanged.
                ArchivePromptDialog.this.dispose();
            }
        });
        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        this.pack();
    }
    private JButton browseButton;
    private JButton cancelButton;
    private JButton okButton;
    private JButton queueButton;
    private JComboBox pathCombo;
    private JLabel messageLabel;
    private JPanel buttonPanel;
    private JPanel contentPanel;
}
