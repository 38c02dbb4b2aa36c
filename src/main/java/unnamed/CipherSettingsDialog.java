/*
 * Builds a modal dialog with two tabs, one for TLS/SSL cipher suites and one for SSH ciphers, each
 * holding a ProtocolSelectionPanel seeded from GlobalOptions. The constructor lays out the buttons
 * and empty tab panels, then loadCipherSuites fills the tabs, after which the dialog is resized
 * and centered on the main frame. OK reads each panel's customized flag and enabled list back into
 * GlobalOptions and saves them, while Cancel or closing the window drops the edits.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public final class CipherSettingsDialog
  extends JDialog
{
  private JButton cancelButton;
  private JButton okButton;
  private JPanel buttonPanel;
  private JPanel sftpPanel;
  private JPanel tlsPanel;
  private JTabbedPane tabbedPane;
  
  public CipherSettingsDialog(Frame owner, boolean param)
  {
    // Passing true makes the dialog modal, so showing it blocks the caller until OK, Cancel or
    // close disposes it.
    super(owner, Translations.getMessage("Cipher Settings"), true);
    this.buttonPanel = new JPanel();
    this.okButton = new JButton();
    this.cancelButton = new JButton();
    this.tabbedPane = new JTabbedPane();
    this.tlsPanel = new JPanel();
    this.sftpPanel = new JPanel();
  
    ResourceBundle resources = ResourceBundle.getBundle("resources/bundle/strings");
    
    // 2 is the Swing dispose-on-close constant, so closing the window acts like Cancel and writes
    // nothing.
    setDefaultCloseOperation(2);
    
    this.okButton.setText(resources.getString("ok"));
    this.okButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent event) {
        // Runs at click time, so it relies on loadCipherSuites having replaced the null panel
        // fields, which the constructor does before the dialog can be shown.
        GlobalOptions.getInstance().sslTlsEnabled = ftpsCiphers.customized;
        GlobalOptions.getInstance().sslTlsCiphers = ftpsCiphers.enabledProtocols;
        GlobalOptions.getInstance().sshEnabled = sftpCiphers.customized;
        GlobalOptions.getInstance().sshCiphers = sftpCiphers.enabledProtocols;
        GlobalOptions.getInstance().saveOptions();
        dispose();
      } });
    this.buttonPanel.add(this.okButton);
    
    this.cancelButton.setText(resources.getString("cancel"));
    this.cancelButton.addActionListener(new ActionListener(){
      public final void actionPerformed(ActionEvent event)  { dispose(); }
    });
    this.buttonPanel.add(this.cancelButton);
    
    getContentPane().add(this.buttonPanel, "South");
    
    this.tlsPanel.setLayout(new BorderLayout());
    this.tabbedPane.addTab("TLS/SSL", this.tlsPanel);
    
    this.sftpPanel.setLayout(new BorderLayout());
    this.tabbedPane.addTab("SSH", this.sftpPanel);
    
    getContentPane().add(this.tabbedPane, "Center");
    // pack runs before the tabs are filled, and the fixed setSize below then replaces the packed
    // size, so the user sees 650 by 400.
    pack();
    
    loadCipherSuites();
    
    setSize(650, 400);
    
    DialogUtils.center(AppResources.getInstance().mainFrame, this);
  }
  
  private ProtocolSelectionPanel ftpsCiphers = null;
  private ProtocolSelectionPanel sftpCiphers = null;
  
  private void loadCipherSuites()
  {
    String[] sslTlsCiphers = GlobalOptions.getInstance().getSslInterface().getSupportedCipherSuites();
    List<String> ciphers = new ArrayList(sslTlsCiphers.length);
    List<String> enabledCiphers = new ArrayList();
    
    for (int i = 0; i < sslTlsCiphers.length; i++) {
      ciphers.add(sslTlsCiphers[i]);
    }
    // The stored enabled list is copied into a fresh list, so choices made in the panel reach
    // GlobalOptions only when OK assigns them back.
    enabledCiphers.addAll(GlobalOptions.getInstance().sslTlsCiphers);
    
    this.ftpsCiphers = new ProtocolSelectionPanel(ciphers, enabledCiphers, GlobalOptions.getInstance().sslTlsEnabled, Translations.getMessage("Config cipher suites for FTPS_Implicit_FTPS_SSL_FTPS_TLS_and_WebDav_HTTPS"), Translations.getMessage("Use the supported cipher suites"), Translations.getMessage("Customize the enabled cipher suites"));
    this.tlsPanel.add(this.ftpsCiphers, "North");
    
    // Unlike the TLS tab, the SSH choices come from a fixed default list in GlobalOptions rather
    // than from the SSL interface.
    List<String> availableSshCiphers =GlobalOptions.getInstance().defaultSshCiphers;
    List<String> enabledSshCiphers = new ArrayList();
    enabledSshCiphers.addAll(GlobalOptions.getInstance().sshCiphers);
    this.sftpCiphers = new ProtocolSelectionPanel(availableSshCiphers, enabledSshCiphers, GlobalOptions.getInstance().sshEnabled, Translations.getMessage("Config_cipher_suites_for_SFTP_SSH"), Translations.getMessage("Use the supported cipher suites"), Translations.getMessage("Customize the enabled cipher suites"));
    this.sftpPanel.add(this.sftpCiphers, "North");
  }
}
