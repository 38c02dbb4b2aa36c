/*
 * Builds a modal dialog for editing e-mail notification settings: an SMTP section (host, port,
 * TLS, STARTTLS, authentication credentials) and a recipient section (to, from, subject). The
 * constructor lays out the widgets, fills them from the EmailSettings passed in, and sets whether
 * username and password are editable from the authentication box. copyFieldsTo is the path from
 * widgets back to an EmailSettings object: Test uses it on a throwaway copy and sends a message on
 * a background thread, while OK uses it on the caller's object, stores that object in
 * GlobalOptions and saves. Cancel closes without copying anything.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Font;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailSettingsDialog
  extends JDialog
{
  /**
   * Shared logger; the test thread records send failures here before showing them in the progress
   * dialog.
   */
  static final Log LOG = LogFactory.getLog(EmailSettingsDialog.class);
  /**
   * The caller's settings object; the constructor fills the widgets from it, and OK later
   * overwrites its fields in place.
   */
  private EmailSettings settings = null;
  private JButton cancelButton;
  private JButton okButton;
  private JButton testButton;
  private JCheckBox starttlsCheckBox;
  private JCheckBox tlsCheckBox;
  private JCheckBox authCheckBox;
  private JLabel fromLabel;
  private JLabel subjectLabel;
  private JLabel toLabel;
  private JLabel hostLabel;
  private JLabel passwordLabel;
  private JLabel portLabel;
  private JLabel titleLabel;
  private JLabel usernameLabel;
  private WrappedTextArea descriptionArea;
  private JPanel buttonPanel;
  private JPanel mainPanel;
  private JPanel centerPanel;
  private JPanel recipientPanel;
  private JPanel smtpPanel;
  private JPanel northPanel;
  private JPasswordField passwordField;
  private JSeparator separator;
  private JSpinner portSpinner;
  private JTextField fromField;
  private JTextField subjectField;
  private JTextField toField;
  private JTextField hostField;
  private JTextField usernameField;
  
  public EmailSettingsDialog(JDialog dialog, EmailSettings emailSettings)
  {
    // Owned by the passed dialog and modal, so it blocks that dialog's caller until disposed.
    super(dialog, Translations.getMessage("Email Notification Settings"), true);
    settings = emailSettings;
    mainPanel = new JPanel();
    northPanel = new JPanel();
    descriptionArea = new WrappedTextArea();
    titleLabel = new JLabel();
    separator = new JSeparator();
    centerPanel = new JPanel();
    smtpPanel = new JPanel();
    hostLabel = new JLabel();
    hostField = new JTextField();
    portLabel = new JLabel();
    tlsCheckBox = new JCheckBox();
    authCheckBox = new JCheckBox();
    usernameLabel = new JLabel();
    usernameField = new JTextField();
    passwordLabel = new JLabel();
    passwordField = new JPasswordField();
    starttlsCheckBox = new JCheckBox();
    portSpinner = new JSpinner();
    recipientPanel = new JPanel();
    toLabel = new JLabel();
    toField = new JTextField();
    fromLabel = new JLabel();
    fromField = new JTextField();
    subjectLabel = new JLabel();
    subjectField = new JTextField();
    buttonPanel = new JPanel();
    testButton = new JButton();
    okButton = new JButton();
    cancelButton = new JButton();
    
    // Closing the window disposes it without copying fields, the same as Cancel.
    setDefaultCloseOperation(2);
  
    
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    mainPanel.setLayout(new BorderLayout());
    
    northPanel.setLayout(new BorderLayout());

    ResourceBundle resources = ResourceBundle.getBundle("resources/bundle/strings");
    
    descriptionArea.setColumns(20);
    descriptionArea.setRows(2);
    descriptionArea.setText(resources.getString("Manage_Email_notification_settings"));
    northPanel.add(descriptionArea, "Center");
    
    titleLabel.setFont(new Font("Lucida Grande", 1, 13));
    titleLabel.setText(resources.getString("Email_Notification_Settings"));
    northPanel.add(titleLabel, "North");
    // "Last" is the BorderLayout page-end position, putting the separator below the description
    // text, with the title above it.
    northPanel.add(separator, "Last");
    
    mainPanel.add(northPanel, "North");
    
    centerPanel.setLayout(new BorderLayout());
    
    smtpPanel.setBorder(BorderFactory.createTitledBorder(resources.getString("SMTP_Server_Options")));
    smtpPanel.setLayout(new GridBagLayout());
    
    hostLabel.setText(resources.getString("Host"));
    GridBagConstraints constraints = new GridBagConstraints();
    // Anchor 22 is the GridBagConstraints east value, so labels sit right-aligned beside their
    // fields, while fields use fill 2 to stretch horizontally.
    constraints.anchor = 22;
    constraints.insets = new Insets(3, 3, 3, 3);
    smtpPanel.add(hostLabel, constraints);
    
    hostField.setColumns(10);
    GridBagConstraints constraints1 = new GridBagConstraints();
    constraints1.fill = 2;
    constraints1.insets = new Insets(3, 3, 3, 3);
    smtpPanel.add(hostField, constraints1);
    
    portLabel.setText(resources.getString("Port"));
    GridBagConstraints constraints2 = new GridBagConstraints();
    // The port label goes to column 2 of row 0, right of the host field, which took the next
    // relative cell after the host label at column 0.
    constraints2.gridx = 2;
    constraints2.gridy = 0;
    constraints2.anchor = 22;
    constraints2.insets = new Insets(3, 3, 3, 3);
    smtpPanel.add(portLabel, constraints2);
    
    tlsCheckBox.setText(resources.getString("Use_TLS/SSL_connection"));
    GridBagConstraints constraints3 = new GridBagConstraints();
    constraints3.gridx = 0;
    constraints3.gridy = 1;
    constraints3.gridwidth = 2;
    constraints3.anchor = 21;
    constraints3.insets = new Insets(3, 0, 3, 3);
    smtpPanel.add(tlsCheckBox, constraints3);
    
    authCheckBox.setText(resources.getString("User_authentication"));
    // Re-evaluated on every toggle so the credential fields follow the checkbox at once, not only
    // when the dialog opens.
    authCheckBox.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) { updateAuthFields(); }
    });
    GridBagConstraints constraints4 = new GridBagConstraints();
    constraints4.gridx = 0;
    constraints4.gridy = 3;
    constraints4.gridwidth = 4;
    constraints4.anchor = 21;
    constraints4.insets = new Insets(3, 0, 3, 3);
    smtpPanel.add(authCheckBox, constraints4);
    
    usernameLabel.setText(resources.getString("Username"));
    GridBagConstraints constraints5 = new GridBagConstraints();
    constraints5.gridx = 0;
    constraints5.gridy = 4;
    constraints5.insets = new Insets(3, 3, 3, 3);
    smtpPanel.add(usernameLabel, constraints5);
    
    usernameField.setColumns(10);
    GridBagConstraints constraints6 = new GridBagConstraints();
    constraints6.gridx = 1;
    constraints6.gridy = 4;
    constraints6.fill = 2;
    constraints6.insets = new Insets(3, 3, 3, 3);
    smtpPanel.add(usernameField, constraints6);
    
    passwordLabel.setText(resources.getString("Password"));
    GridBagConstraints constraints7 = new GridBagConstraints();
    constraints7.gridx = 2;
    constraints7.gridy = 4;
    constraints7.insets = new Insets(3, 3, 3, 3);
    smtpPanel.add(passwordLabel, constraints7);
    
    passwordField.setColumns(10);
    GridBagConstraints constraints8 = new GridBagConstraints();
    constraints8.gridx = 3;
    constraints8.gridy = 4;
    constraints8.fill = 2;
    constraints8.insets = new Insets(3, 3, 3, 3);
    smtpPanel.add(passwordField, constraints8);
    
    starttlsCheckBox.setText(resources.getString("Enable_STARTTLS"));
    GridBagConstraints constraints9 = new GridBagConstraints();
    constraints9.gridx = 2;
    constraints9.gridy = 1;
    constraints9.gridwidth = 2;
    constraints9.anchor = 21;
    smtpPanel.add(starttlsCheckBox, constraints9);
    
    // A default SpinnerNumberModel holds Integer values with no bounds, which the Integer cast in
    // copyFieldsTo relies on; its initial 0 is replaced by the stored port below.
    portSpinner.setModel(new SpinnerNumberModel());
    GridBagConstraints constraints10 = new GridBagConstraints();
    constraints10.fill = 2;
    smtpPanel.add(portSpinner, constraints10);
    
    centerPanel.add(smtpPanel, "Center");
    
    recipientPanel.setBorder(BorderFactory.createTitledBorder(""));
    recipientPanel.setLayout(new GridBagLayout());
    
    toLabel.setText(resources.getString("Email_to"));
    GridBagConstraints constraints11 = new GridBagConstraints();
    constraints11.anchor = 22;
    constraints11.insets = new Insets(3, 3, 3, 3);
    recipientPanel.add(toLabel, constraints11);
    
    toField.setColumns(10);
    GridBagConstraints constraints12 = new GridBagConstraints();
    constraints12.fill = 2;
    constraints12.insets = new Insets(3, 3, 3, 3);
    recipientPanel.add(toField, constraints12);
    
    fromLabel.setText(resources.getString("Email_from"));
    GridBagConstraints constraints13 = new GridBagConstraints();
    constraints13.gridx = 2;
    constraints13.gridy = 0;
    constraints13.anchor = 22;
    constraints13.insets = new Insets(3, 3, 3, 3);
    recipientPanel.add(fromLabel, constraints13);
    
    fromField.setColumns(10);
    GridBagConstraints constraints14 = new GridBagConstraints();
    constraints14.gridx = 3;
    constraints14.gridy = 0;
    constraints14.fill = 2;
    constraints14.insets = new Insets(3, 3, 3, 3);
    recipientPanel.add(fromField, constraints14);
    
    subjectLabel.setText(resources.getString("Email_subject"));
    GridBagConstraints constraints15 = new GridBagConstraints();
    constraints15.gridx = 0;
    constraints15.gridy = 1;
    recipientPanel.add(subjectLabel, constraints15);
    
    GridBagConstraints constraints16 = new GridBagConstraints();
    constraints16.gridx = 1;
    constraints16.gridy = 1;
    constraints16.gridwidth = 3;
    constraints16.fill = 2;
    constraints16.insets = new Insets(3, 3, 3, 3);
    recipientPanel.add(subjectField, constraints16);
    
    centerPanel.add(recipientPanel, "North");
    
    mainPanel.add(centerPanel, "Center");
    
    getContentPane().add(mainPanel, "Center");
    
    testButton.setText(resources.getString("Test"));
    testButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        // A fresh object receives the current widget values, so a test uses unsaved edits without
        // changing the settings object the dialog was opened with; it is final so the runnable can
        // read it.
        final EmailSettings copy = new EmailSettings();
        copyFieldsTo(copy);
        
        // Send the test mail in the background with the values currently entered
        new Thread(new Runnable() { public final void run() { new EmailSender();
            
            // Owned by this dialog; it is shown collapsed while sending and is expanded only on
            // failure to display the error.
            ProgressDialog progress = new ProgressDialog(EmailSettingsDialog.this, Translations.getMessage("Test"), Translations.getMessage("Test"));
            // sent turns true only after send returns, so a failure inside send leaves it false
            // and the progress dialog is finished as failed, while a throw from a later step
            // reports onFinished(true).
            boolean sent = false;try
            {
              progress.setExpanded(false, true);
              progress.setVisible(true);
              
              // Sends to the entered recipient with a fixed test subject prefix and body, using
              // the copy's SMTP server; username and password are passed whether or not the
              // authentication box is ticked.
              EmailSender.send(copy.getSmtpServer(), copy.from, copy.to, null, "[Test] " + copy.subject, "This is a test Email. Do NOT reply. This is a notification test.\n\n--\nSupport Team\nhttp://www.product.example", copy.username, copy.password, null);
              sent = true;
              progress.onFinished(true);
              progress.dispose();
              JOptionPane.showMessageDialog(EmailSettingsDialog.this, Translations.getMessage("Success"), Translations.getMessage("Test"), 1);
              return;
            }
            catch (Exception e) {
              // Any exception from sending or from the success steps lands here; it is logged with
              // its stack trace, and the progress dialog stays open and expanded with the message
              // instead of a popup.
              LOG.error(e.getMessage(), e);
              progress.onFinished(sent);
              progress.setCurrentItem(Translations.getMessage("Error"));
              progress.setExpanded(true, true);
              progress.log(Translations.getMessage("Error") + " " + e.getMessage());
              return;
            } }
        }).start();
      } });
    buttonPanel.add(testButton);
    
    okButton.setText(resources.getString("ok"));
    okButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent event) {
        // Writes the widget values into the caller's object itself and stores that same object as
        // the global mail settings before saving, so the caller sees the new values too.
        copyFieldsTo(emailSettings);
        GlobalOptions.getInstance().mailSettings = emailSettings;
        GlobalOptions.getInstance().saveOptions();
        dispose();
      } });
    buttonPanel.add(okButton);
    
    cancelButton.setText(resources.getString("cancel"));
    cancelButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent event)  {dispose(); }
    });
    buttonPanel.add(cancelButton);
    
    getContentPane().add(buttonPanel, "South");
    
    pack();
    
    EmailSettings settings = this.settings;
    
    fromField.setText(settings.from);
    toField.setText(settings.to);
    subjectField.setText(settings.subject);
    
    hostField.setText(settings.host);
    portSpinner.setValue(new Integer(settings.port));
    tlsCheckBox.setSelected(settings.tls);
    starttlsCheckBox.setSelected(settings.starttls);
    authCheckBox.setSelected(settings.auth);
    usernameField.setText(settings.username);
    passwordField.setText(settings.password);
    
    // Runs after the auth box is set from the stored flag; otherwise the credential fields would
    // keep their default editable state regardless of that flag.
    updateAuthFields();
    
    // Centers over the owning dialog rather than the main frame.
    DialogUtils.center(dialog, this);
  }

    /**
     * All text values are trimmed except the password, which is taken as entered, and the port
     * cast holds because the spinner's model yields Integer values. Fields of the target are
     * overwritten in place with no validation, so an empty host or recipient is stored as an empty
     * string.
     */
    private void copyFieldsTo(EmailSettings emailSettings) {
      emailSettings.from = fromField.getText().trim();
        emailSettings.to = toField.getText().trim();
        emailSettings.subject = subjectField.getText().trim();
        
        emailSettings.host = hostField.getText().trim();
        emailSettings.port = ((Integer)portSpinner.getValue()).intValue();
        emailSettings.tls = tlsCheckBox.isSelected();
        emailSettings.starttls = starttlsCheckBox.isSelected();
        emailSettings.auth = authCheckBox.isSelected();
        emailSettings.username = usernameField.getText().trim();
        emailSettings.password = String.valueOf(passwordField.getPassword());
    }
  
  /**
   * Uses setEditable rather than disabling, so when authentication is off the username and
   * password stay visible and are still copied by copyFieldsTo.
   */
  private void updateAuthFields()
  {
    boolean auth = authCheckBox.isSelected();
    
    usernameField.setEditable(auth);
    passwordField.setEditable(auth);
  }
}
