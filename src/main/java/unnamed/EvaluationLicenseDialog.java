/*
 * A modal dialog asks for a name and an email address for an evaluation license, and shows
 * explanatory text above the form. The constructor builds the widgets in initComponents, then sets
 * the header and Submit texts from Translations and fixes the size. The Submit handler checks the
 * name first and then the email. The first field that fails turns the warning colour and the
 * dialog stays open. When both pass, accepted is set and the dialog is disposed, so the caller can
 * read accepted, nameField and emailField once setVisible(true) returns.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public final class EvaluationLicenseDialog extends JDialog {
    /**
     * Only a Submit with a non-blank name and a valid email sets this to true. Cancel and closing
     * the window leave it false.
     */
    public boolean accepted = false;

    public EvaluationLicenseDialog(JFrame frame) {
        // The true argument makes the dialog modal, so setVisible(true) blocks the caller until
        // one of the handlers calls dispose().
        super(frame, Translations.getMessage("Evaluation License"),
                true);
        initComponents();
        
        // These calls must run after initComponents because they overwrite the texts it set.
        // Submit loses its bundle text and gets the translated text followed by " >".
        productLabel.setText(Translations.getMessage("Choose Product"));
        finishedLabel.setText(Translations.getMessage("Finished"));
        submitButton.setText(Translations.getMessage("Submit") + " >");
        
        // This fixed 480x330 size replaces the size chosen by pack() in initComponents. Centering
        // comes after it so that it uses the final size.
        setSize(480, 330);
        DialogUtils.center(this);
    }

    /**
     * The InternetAddress constructor parses the syntax and validate() applies stricter checks. An
     * AddressException from either one gives false. Blank input never reaches this method, because
     * the caller tests for "" first.
     */
    private static boolean isValidEmail(String email) {
        boolean result = true;
        try {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
        } 
        catch (AddressException ex) {
            result = false;
        }
        return result;
    }

    private JButton cancelButton;
    private JPanel buttonPanel;
    /**
     * The caller gets the raw text. The trim is applied only inside the Submit check, so leading
     * and trailing spaces stay in the field.
     */
    public JTextField emailField;
    private JLabel emailLabel;
    private JLabel finishedLabel;
    private JPanel formPanel;
    private JPanel contentPanel;
    private JPanel headerPanel;
    private JLabel nameLabel;
    public JTextField nameField;
    private JLabel productLabel;
    private JLabel arrowLabel;
    private JButton submitButton;
    private JPanel licensePanel;
    private WrappedTextArea licenseTextArea;
    private JLabel licenseLabel;
    
    private void initComponents() {
        headerPanel = new JPanel();
        productLabel = new JLabel();
        arrowLabel = new JLabel();
        finishedLabel = new JLabel();
        buttonPanel = new JPanel();
        cancelButton = new JButton();
        submitButton = new JButton();
        contentPanel = new JPanel();
        formPanel = new JPanel();
        nameLabel = new JLabel();
        nameField = new JTextField();
        emailLabel = new JLabel();
        emailField = new JTextField();
        licensePanel = new JPanel();
        licenseTextArea = new WrappedTextArea();
        licenseLabel = new JLabel();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        headerPanel.setBackground(Color.white);
        productLabel.setText("jLabel3");
        headerPanel.add(productLabel);
        arrowLabel.setText(">");
        headerPanel.add(arrowLabel);
        // Style 1 is Font.BOLD.
        finishedLabel.setFont(new Font("Lucida Grande", 1, 13));
        finishedLabel.setText("jLabel5");
        headerPanel.add(finishedLabel);
        getContentPane().add(headerPanel, BorderLayout.PAGE_START);
        // Button, form and license texts come from the resources/bundle/strings bundle. A missing
        // key makes getString throw MissingResourceException while the dialog is being built.
        ResourceBundle buttonText = java.util.ResourceBundle.getBundle("resources/bundle/strings");
        cancelButton.setText(buttonText.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        buttonPanel.add(cancelButton);
        submitButton.setText(buttonText.getString("Submit"));
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The name is checked before the email, and the first failure returns before any
                // later check. Example: a name of "   " trims to "", so only the name field turns
                // the warning colour and the email field keeps its colour.
                String name = nameField.getText().trim();
                if (name.equals("")) {
                    nameField.setBackground(AppResources.warningColor);
                    return;
                }
                // This resets a field the user has corrected since an earlier failed attempt, so
                // its warning colour does not stay.
                nameField.setBackground(Color.WHITE);
                String email = emailField.getText().trim();
                // Because the empty test short-circuits, an empty string is rejected without being
                // parsed.
                if (email.equals("") || !isValidEmail(email)) {
                    emailField.setBackground(AppResources.warningColor);
                    return;
                }
                emailField.setBackground(Color.WHITE);
                accepted = true;
                dispose();
            }
        });
        buttonPanel.add(submitButton);
        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
        contentPanel.setLayout(new BorderLayout());
        formPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        formPanel.setLayout(new GridBagLayout());
        nameLabel.setText(buttonText.getString("Name"));
        // The form has two rows. Row 1 holds the name and row 2 the email, with right-aligned
        // labels in column 0 and fields in column 1 that stretch horizontally, and a 3-pixel inset
        // around each cell.
        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(nameLabel, gridBagConstraints);
        // The 150x28 preferred size gives the empty field a usable width, since it is created with
        // no text and no column count.
        nameField.setPreferredSize(new Dimension(150, 28));
        java.awt.GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(3, 3, 3, 3);
        formPanel.add(nameField, gridBagConstraints1);
        emailLabel.setText(buttonText.getString("Email"));
        java.awt.GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.anchor = GridBagConstraints.EAST;
        gridBagConstraints2.insets = new Insets(3, 3, 3, 3);
        formPanel.add(emailLabel, gridBagConstraints2);
        emailField.setPreferredSize(new Dimension(150, 28));
        java.awt.GridBagConstraints gridBagConstraints3;
        gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.insets = new Insets(3, 3, 3, 3);
        formPanel.add(emailField, gridBagConstraints3);
        contentPanel.add(formPanel, BorderLayout.CENTER);
        licensePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        licensePanel.setLayout(new BorderLayout());
        licenseTextArea.setColumns(20);
        licenseTextArea.setRows(5);
        licenseTextArea.setText( buttonText.getString("Get_the_evaluation_license"));
        licensePanel.add(licenseTextArea, BorderLayout.CENTER);
        licenseLabel.setFont(new Font("Lucida Grande", 1, 13));
        licenseLabel.setText(buttonText.getString("Evaluation_license"));
        licensePanel.add(licenseLabel, BorderLayout.PAGE_START);
        // The license text sits above the form (NORTH), and the form takes the remaining CENTER
        // space of contentPanel.
        contentPanel.add(licensePanel, BorderLayout.NORTH);
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        // The packed size lasts only until the constructor calls setSize.
        pack();
    }
}
