/*
 * A modal dialog for choosing which TLS/SSL protocols are enabled, built around a
 * ProtocolSelectionPanel. The supported names come from the SSL interface in GlobalOptions. If
 * that returns null, a fixed list is used, chosen by whether the platform supports TLS 1.2. The
 * panel is given the sslTlsProtocols list object itself, so edits change it in memory as soon as
 * they are made. OK also stores the customized flag and calls saveOptions. Cancel and the window
 * close button do not save.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public final class SslProtocolsDialog extends JDialog{
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JPanel contentPanel;
    /**
     * Assigned near the end of the constructor. The OK handler can only run after the dialog is
     * shown, so it is set by then.
     */
    private ProtocolSelectionPanel protocolPanel = null;

    public SslProtocolsDialog(Frame parent){
        super(parent, Translations.getMessage("TLS/SSL Protocols"), true);
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        contentPanel = new JPanel();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        okButton.setText(bundle.getString("ok"));
        okButton.addActionListener(new ActionListener(){
        	final void onOk (){
                (GlobalOptions.getInstance()).sslTlsProtocolsEnabled = protocolPanel.customized;
                // The same list object the panel's enabled model edits, so this stores exactly
                // what the right-hand list shows.
                List protocols = protocolPanel.enabledProtocols;
                GlobalOptions.getInstance().sslTlsProtocols = protocols;
                GlobalOptions.getInstance().saveOptions();
                dispose();
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onOk();
            }
        });
        buttonPanel.add(okButton);
        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new ActionListener(){
        
        	final void onCancel (){
                dispose();
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onCancel();
            }
        });
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, "South");
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.setLayout(new BorderLayout());
        getContentPane().add(contentPanel, "Center");
        // The first pack sizes the dialog with only the buttons. It is packed again once the
        // protocol panel has been added.
        pack();
        String[] protocols;
        // A null result from getProtocols selects a built-in list. The five-entry list is used
        // only when Platform reports TLS 1.2 support; otherwise the two-entry list is used.
        if ((protocols = GlobalOptions.getInstance().getSslInterface().getProtocols()) == null){
            if (Platform.isTls12Supported()){
                protocols = new String[]{"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv2Hello"};
            } else {
                protocols = new String[]{"SSLv3", "TLSv1"};
            }
        }
        GlobalOptions options;
        GlobalOptions options2;
        // Arrays.asList gives a fixed-size view over the array. That works here because the panel
        // only ever changes the enabled list, never the supported one.
        protocolPanel = new ProtocolSelectionPanel(Arrays.asList(protocols), (options = GlobalOptions.getInstance()).sslTlsProtocols, (options2 = GlobalOptions.getInstance()).sslTlsProtocolsEnabled, Translations.getMessage("Config protocols for TLS/SSL"), Translations.getMessage("Use the default protocols"), Translations.getMessage("Customize the enabled protocols"));
        contentPanel.add(protocolPanel, "North");
        pack();
        DialogUtils.center(parent, this);
    }
}
