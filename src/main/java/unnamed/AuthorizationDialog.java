/*
 * Runs a modal dialog that shows an authorization URL, lets the user copy it to the clipboard or
 * open it by clicking, and collects the code the user pastes back. Form fields sit in a
 * three-column GridBag: captions right-aligned in column 0, stretching fields in column 1,
 * clipboard buttons in column 2. The public authorizationCode is set only when OK is pressed with
 * non-blank text. Cancel, the window close button, or blank input leave it null.
 */
package unnamed;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class AuthorizationDialog extends JDialog {

    /**
     * Holds the full URL. The label displays a shortened copy, while copying and clicking use this
     * value.
     */
    private String authorizeUrl = null;

    /**
     * Stays null unless OK is pressed with text that is non-empty after trimming. In that case it
     * holds the trimmed text.
     */
    public String authorizationCode = null;

    private JButton cancelButton;

    private JButton copyButton;

    private JButton okButton;

    private JButton pasteButton;

    private JLabel urlLabel;

    private JLabel urlTitleLabel;

    private JLabel codeLabel;

    private JLabel instructionLabel;

    private JPanel buttonPanel;

    private JPanel formPanel;

    private JTextField codeField;

    public AuthorizationDialog(JFrame parentDialog, String url) {
        // Modal, titled with the translated "Authorization code".
        super(parentDialog, Translations.getMessage("Authorization code"), true);

        this.authorizeUrl = url;

        formPanel = new JPanel();
        urlTitleLabel = new JLabel();
        urlLabel = new JLabel();
        codeLabel = new JLabel();
        codeField = new JTextField();
        copyButton = new JButton();
        pasteButton = new JButton();
        instructionLabel = new JLabel();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        formPanel.setLayout(new GridBagLayout());

        // "URL:" Label
        final ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        urlTitleLabel.setText(bundle.getString("URL"));
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(urlTitleLabel, gridBagConstraints);
        urlLabel.setForeground(Color.blue);
        // Interim text, replaced by the shortened URL after pack.
        urlLabel.setText("Authorize URL");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(urlLabel, gridBagConstraints);

        // code
        codeLabel.setText(bundle.getString("Authorization_code"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(codeLabel, gridBagConstraints);
        // 36 columns sets the field's preferred width, which pack uses to size the dialog.
        codeField.setColumns(36);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(codeField, gridBagConstraints);

        // copyButton
        copyButton.setText(bundle.getString("Copy_to_Clipboard"));
        copyButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                // The system clipboard is reached through an unshown JTextField: selecting its
                // whole text and calling copy() puts the URL on the clipboard.
                JTextField tempField = new JTextField();
                tempField.setText(authorizeUrl);
                tempField.setSelectionStart(0);
                tempField.setSelectionEnd(tempField.getText().length());
                tempField.copy();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(copyButton, gridBagConstraints);

        // pasteButton
        pasteButton.setText(bundle.getString("Paste_from_Clipboard"));
        pasteButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                // Inserts clipboard text at the caret, replacing any selected text.
                codeField.paste();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(pasteButton, gridBagConstraints);

        instructionLabel.setText(bundle.getString("Please_click_on_the_URL__open_it_in_web_browser__and_get_the_authorization_code"));
        gridBagConstraints = new GridBagConstraints();
        // Spans all three columns below the form rows.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 3, 11, 9);
        formPanel.add(instructionLabel, gridBagConstraints);

        getContentPane().add(formPanel, java.awt.BorderLayout.CENTER);

        okButton.setText(bundle.getString("ok"));
        okButton.addActionListener(new java.awt.event.ActionListener(){
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Input of only spaces counts as blank and leaves authorizationCode as it was. The
                // dialog is disposed in both cases.
                if (!codeField.getText().trim().equals("")) {
                    authorizationCode = codeField.getText().trim();
                }
                dispose();
            }
        });

        buttonPanel.add(okButton);

        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener(){
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Leaves authorizationCode unset.
                dispose();
            }
        });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        pack();

        // shorten the displayed URL
        urlLabel.setText(authorizeUrl.substring(0, 30) + ".." + authorizeUrl.substring(authorizeUrl.length() - 28, authorizeUrl.length()));
        // A click opens the full URL, not the shortened text.
        urlLabel.addMouseListener(new LinkMouseListener(urlLabel, 1,
                authorizeUrl));

        // Gives the code field a right-click text menu.
        codeField.addMouseListener(new TextPopupListener(codeField));

        codeField.requestFocus();

        DialogUtils.center(parentDialog, this);
    }

}
