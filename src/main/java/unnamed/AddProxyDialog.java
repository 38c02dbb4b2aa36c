/*
 * Collects a proxy server's name, type, host, port, user, password and domain in a modal dialog,
 * and builds a new ProxyEntry from them when OK passes validation. Each constructor stores the
 * entry to edit and the list of existing proxies, builds the form in initComponents, copies the
 * entry into the fields in populateFields, then centers the window. The OK handler marks empty or
 * duplicate input with the warning color and keeps the dialog open. On success it sets proxyEntry
 * and confirmed and disposes, and callers read those two package-visible fields after the dialog
 * closes.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public final class AddProxyDialog extends JDialog {
  /**
   * Entry shown for editing, or null for a new one; after a successful OK it holds a freshly built
   * entry rather than the one passed in.
   */
  ProxyEntry proxyEntry = null;
  /**
   * Combo background captured before any warning highlight, so the OK handler can restore it.
   */
  private Color defaultBackground = null;
  /**
   * Becomes true only when OK passes every check; cancel or closing the window leaves it false.
   */
  boolean confirmed = false;
  /**
   * Proxies searched for a clashing name; it must be non-null whenever the duplicate check runs.
   */
  private java.util.List existingProxies = null;

  /**
   * The modal argument is not read; true is passed to the superclass. initComponents must run
   * before populateFields, which reads the components it creates.
   */
  public AddProxyDialog(Dialog parent, boolean modal, java.util.List list, ProxyEntry paramProxyEntry) {
    super(parent, Translations.getMessage("Add Proxy Server"), true);
    proxyEntry = paramProxyEntry;
    existingProxies = list;
    initComponents();
    populateFields();
    DialogUtils.center(this);
  }

  /**
   * Same sequence as the Dialog-owned constructor, for a Frame owner.
   */
  public AddProxyDialog(Frame parent, boolean modal, java.util.List list, ProxyEntry paramProxyEntry) {
    super(parent, Translations.getMessage("Add Proxy Server"), true);
    proxyEntry = paramProxyEntry;
    existingProxies = list;
    initComponents();
    populateFields();
    DialogUtils.center(this);
  }

  /**
   * Fills the form from proxyEntry when editing; with null it only records the combo background
   * and leaves the fields blank.
   */
  private void populateFields() {
    defaultBackground = typeCombo.getBackground();
    if (proxyEntry != null) {
      // entries of type 1 cannot be edited here
      if (proxyEntry.getType() == 1) {
        // Disposing here happens inside the constructor, before the dialog is shown.
        dispose();
        return;
      }
      // Selects the combo row at one less than the stored type, so type 3 selects index 2.
      typeCombo.setSelectedIndex(proxyEntry.getType() - 1);

      nameField.setText(proxyEntry.getName());
      hostField.setText(proxyEntry.getHost());
      // Port is shown as its decimal text; the optional values are copied only when present,
      // leaving those fields blank otherwise.
      portField.setText(String.valueOf(proxyEntry.getPort()));
      if (proxyEntry.getUser() != null) {
        userField.setText(proxyEntry.getUser());
      }
      if (proxyEntry.getPassword() != null) {
        passwordField.setText(proxyEntry.getPassword());
      }
      if (proxyEntry.getDomain() != null) {
        domainField.setText(proxyEntry.getDomain());
      }
      // Text popup listeners are attached only on this editing path, and the domain field gets
      // none.
      nameField.addMouseListener(new TextPopupListener(nameField));
      hostField.addMouseListener(new TextPopupListener(hostField));
      portField.addMouseListener(new TextPopupListener(portField));
      userField.addMouseListener(new TextPopupListener(userField));
      passwordField.addMouseListener(new TextPopupListener(passwordField));
    }
  }

  /**
   * Builds a four-column GridBagLayout form in which name, type and domain span columns 1 to 3,
   * while host and port, then user and password, share a row as label-field pairs. OK and cancel
   * sit in a panel along the bottom.
   */
  private void initComponents() {
    formPanel = new JPanel();
    nameLabel = new JLabel();
    nameField = new JTextField();
    typeLabel = new JLabel();
    typeCombo = new JComboBox();
    hostLabel = new JLabel();
    hostField = new JTextField();
    portLabel = new JLabel();
    portField = new JTextField();
    userLabel = new JLabel();
    userField = new JTextField();
    passwordLabel = new JLabel();
    passwordField = new JPasswordField();
    domainLabel = new JLabel();
    domainField = new JTextField();
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    formPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    formPanel.setLayout(new GridBagLayout());

    // Labels come from the bundle at this path; a missing key makes getString throw
    // MissingResourceException while the dialog is being built.
    ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
    nameLabel.setText(bundle.getString("Name"));
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.EAST;
    // The larger bottom inset of 13 leaves extra space below the name row.
    constraints.insets = new Insets(3, 3, 13, 3);
    formPanel.add(nameLabel, constraints);

    nameField.setPreferredSize(new java.awt.Dimension(6, 22));
    GridBagConstraints constraints1 = new GridBagConstraints();
    constraints1.gridwidth = 3;
    constraints1.fill = GridBagConstraints.HORIZONTAL;
    constraints1.insets = new Insets(3, 3, 13, 3);
    formPanel.add(nameField, constraints1);

    typeLabel.setText(bundle.getString("Type"));
    GridBagConstraints constraints2 = new GridBagConstraints();
    constraints2.gridx = 0;
    constraints2.gridy = 1;
    constraints2.anchor = GridBagConstraints.EAST;
    constraints2.insets = new Insets(3, 3, 3, 3);
    formPanel.add(typeLabel, constraints2);

    // Index 0 is an empty entry, so a fresh dialog starts with no type selected and fails
    // validation until one is picked.
    typeCombo.setModel(new DefaultComboBoxModel(new String[]{"", "HTTP", "SOCK 4", "SOCK 5", "FTP OPEN", "FTP SITE"}));
    typeCombo.setPreferredSize(new java.awt.Dimension(73, 22));
    GridBagConstraints constraints3 = new GridBagConstraints();
    constraints3.gridx = 1;
    constraints3.gridy = 1;
    constraints3.gridwidth = 3;
    constraints3.fill = GridBagConstraints.HORIZONTAL;
    constraints3.insets = new Insets(3, 3, 3, 3);
    formPanel.add(typeCombo, constraints3);

    hostLabel.setText(bundle.getString("Host"));
    GridBagConstraints constraints4 = new GridBagConstraints();
    constraints4.gridx = 0;
    constraints4.gridy = 2;
    constraints4.anchor = GridBagConstraints.EAST;
    constraints4.insets = new Insets(3, 3, 3, 3);
    formPanel.add(hostLabel, constraints4);

    hostField.setPreferredSize(new java.awt.Dimension(100, 22));
    GridBagConstraints constraints5 = new GridBagConstraints();
    constraints5.gridx = 1;
    constraints5.gridy = 2;
    constraints5.fill = GridBagConstraints.HORIZONTAL;
    constraints5.insets = new Insets(3, 3, 3, 3);
    formPanel.add(hostField, constraints5);

    portLabel.setText(bundle.getString("Port"));
    GridBagConstraints constraints6 = new GridBagConstraints();
    constraints6.gridx = 2;
    constraints6.gridy = 2;
    constraints6.anchor = GridBagConstraints.EAST;
    constraints6.insets = new Insets(3, 3, 3, 3);
    formPanel.add(portLabel, constraints6);

    portField.setPreferredSize(new java.awt.Dimension(100, 22));
    GridBagConstraints constraints7 = new GridBagConstraints();
    constraints7.gridx = 3;
    constraints7.gridy = 2;
    constraints7.fill = GridBagConstraints.HORIZONTAL;
    constraints7.insets = new Insets(3, 3, 3, 3);
    formPanel.add(portField, constraints7);

    userLabel.setText(bundle.getString("User"));
    GridBagConstraints constraints8 = new GridBagConstraints();
    constraints8.gridx = 0;
    constraints8.gridy = 3;
    constraints8.anchor = GridBagConstraints.EAST;
    constraints8.insets = new Insets(3, 3, 3, 3);
    formPanel.add(userLabel, constraints8);

    userField.setPreferredSize(new java.awt.Dimension(100, 22));
    GridBagConstraints constraints9 = new GridBagConstraints();
    constraints9.gridx = 1;
    constraints9.gridy = 3;
    constraints9.fill = GridBagConstraints.HORIZONTAL;
    constraints9.insets = new Insets(3, 3, 3, 3);
    formPanel.add(userField, constraints9);

    passwordLabel.setText(bundle.getString("Password"));
    GridBagConstraints constraints10 = new GridBagConstraints();
    constraints10.gridx = 2;
    constraints10.gridy = 3;
    constraints10.anchor = GridBagConstraints.EAST;
    constraints10.insets = new Insets(3, 3, 3, 3);
    formPanel.add(passwordLabel, constraints10);

    passwordField.setPreferredSize(new java.awt.Dimension(100, 22));
    GridBagConstraints constraints11 = new GridBagConstraints();
    constraints11.gridx = 3;
    constraints11.gridy = 3;
    constraints11.fill = GridBagConstraints.HORIZONTAL;
    constraints11.insets = new Insets(3, 3, 3, 3);
    formPanel.add(passwordField, constraints11);

    domainLabel.setText(bundle.getString("Domain"));
    GridBagConstraints constraints12 = new GridBagConstraints();
    constraints12.gridx = 0;
    constraints12.gridy = 4;
    constraints12.anchor = GridBagConstraints.EAST;
    constraints12.insets = new Insets(3, 3, 3, 3);
    formPanel.add(domainLabel, constraints12);

    domainField.setPreferredSize(new java.awt.Dimension(6, 22));
    GridBagConstraints constraints13 = new GridBagConstraints();
    constraints13.gridx = 1;
    constraints13.gridy = 4;
    constraints13.gridwidth = 3;
    constraints13.fill = GridBagConstraints.HORIZONTAL;
    constraints13.insets = new Insets(3, 3, 3, 3);
    formPanel.add(domainField, constraints13);

    getContentPane().add(formPanel, BorderLayout.CENTER);

    okButton.setText(bundle.getString("ok"));
    okButton.addActionListener(new ActionListener() {
      // Every check runs before the decision, so all faulty fields are highlighted at once rather
      // than only the first.
      public final void actionPerformed(ActionEvent evt) {
        boolean errorFound = false;
        // Clears earlier highlights; the user field's background, which is never highlighted,
        // serves as the neutral color for host and name.
        Color background = userField.getBackground();
        hostField.setBackground(background);
        nameField.setBackground(background);
        typeCombo.setBackground(defaultBackground);
        String name = nameField.getText().trim();
        String host = hostField.getText().trim();
        // 21 is passed to ArgValues.parseInt as the default port for the port text.
        int port = ArgValues.parseInt(portField.getText(), 21);
        String user = userField.getText().trim();
        String password = String.valueOf(passwordField.getPassword()).trim();
        String domain = domainField.getText().trim();

        if (host.equals("")) {
          hostField.setBackground(AppResources.warningColor);
          hostField.requestFocus();
          errorFound = true;
        }
        // Index 0 is the blank choice, so a real type must be picked.
        if (typeCombo.getSelectedIndex() <= 0) {
          typeCombo.setBackground(AppResources.warningColor);
          errorFound = true;
        }
        if (name.equals("")) {
          nameField.setBackground(AppResources.warningColor);
          errorFound = true;
        } else {
          name = nameField.getText().trim();
          // The duplicate scan is skipped when editing and the name is unchanged, so an entry may
          // keep its own name; a renamed or new entry must not match any name in the list.
          if (proxyEntry == null || (proxyEntry != null
              && !name.equals(proxyEntry.getName()))) {
            for (int i = 0; i < existingProxies.size(); i++) {
              if (name.equals(((ProxyEntry)existingProxies.get(i)).getName())) {
                JOptionPane.showMessageDialog(AddProxyDialog.this,
                   Translations.getMessage("The name already exists in the proxy list"),
                   Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
                nameField.setBackground(AppResources.warningColor);
                nameField.requestFocus();
                errorFound = true;
                // One warning dialog is enough, so the loop stops at the first match.
                break;
              }
            }
          }
        }
        if (errorFound == false) {
          proxyEntry = new ProxyEntry();
          proxyEntry.setName(name);
          // Stores the combo index plus one, so "HTTP" at index 1 becomes type 2 and "FTP SITE" at
          // index 5 becomes type 6.
          proxyEntry.setType(typeCombo.getSelectedIndex() + 1);
          proxyEntry.setHost(host);
          proxyEntry.setPort(port);
          // Blank optional values are stored as null rather than as empty strings.
          if (user.equals("")) proxyEntry.setUser(null);
          else proxyEntry.setUser(user);
          if (password.equals("")) proxyEntry.setPassword(null);
          else proxyEntry.setPassword(password);
          if (domain.equals("")) proxyEntry.setDomain(null);
          else proxyEntry.setDomain(domain);
          // Keeps the untrimmed user text, unlike setUser above, which gets the trimmed value.
          proxyEntry.setRawUser(userField.getText());
          confirmed = true;
          AddProxyDialog.this.dispose();
        }
      }
    });
    buttonPanel.add(okButton);

    cancelButton.setText(bundle.getString("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        // Leaves confirmed false and proxyEntry as passed in, so the caller can tell the dialog
        // was abandoned.
        AddProxyDialog.this.dispose();
      }
    });
    buttonPanel.add(cancelButton);

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
  }

  /**
   * Variable declaration
   */
  private javax.swing.JButton cancelButton;
  private javax.swing.JButton okButton;
  private javax.swing.JComboBox typeCombo;
  private javax.swing.JLabel domainLabel;
  private javax.swing.JLabel hostLabel;
  private javax.swing.JLabel nameLabel;
  private javax.swing.JLabel passwordLabel;
  private javax.swing.JLabel portLabel;
  private javax.swing.JLabel typeLabel;
  private javax.swing.JLabel userLabel;
  private javax.swing.JPanel buttonPanel;
  private javax.swing.JPanel formPanel;
  private javax.swing.JPasswordField passwordField;
  private javax.swing.JTextField domainField;
  private javax.swing.JTextField hostField;
  private javax.swing.JTextField nameField;
  private javax.swing.JTextField portField;
  private javax.swing.JTextField userField;
}
