/*
 * Modal dialog that collects a license code, which the user types or pastes into a wrapping text
 * area. OK stores the text in the public licenseCode field and disposes the dialog. Cancel or
 * closing the window disposes it without setting the field, so licenseCode stays null unless OK
 * was pressed. Because the dialog is modal, a caller that makes it visible waits until it is
 * disposed and can then read the field. Purchase Now opens the URL given to the constructor, and
 * button and label texts come from the strings resource bundle.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog that allows user to input license code
 */
public final class RegisterDialog extends JDialog {
    private JPanel bottomPanel;
    private JButton cancelButton;
    private JPanel buttonPanel;
    private JButton purchaseButton;
    private JButton okButton;
    private JLabel instructionLabel;
    private JPanel headerPanel;
    private JScrollPane inputScrollPane;
    private JTextArea codeTextArea;
    private JPanel inputPanel;
    private JPanel pastePanel;
    private JButton pasteButton;
    
	private String purchaseUrl;
	public String licenseCode = null;

    public RegisterDialog(JFrame parent, String purchaseUrl) {
        super(parent, "Register", true);
        // The URL is stored before initComponents, and the purchase listener reads this field each
        // time it is clicked.
        this.purchaseUrl = purchaseUrl;
        this.initComponents();
        // The listener can only be attached after initComponents, because the text area does not
        // exist before then.
        this.codeTextArea.addMouseListener(new TextPopupListener(this.codeTextArea));
        this.purchaseButton.requestFocus();
        // This fixed size replaces the size computed by the pack at the end of initComponents.
        this.setSize(450, 220);
        
        DialogUtils.center(this);
    }
                        
    private void initComponents() {
        bottomPanel = new JPanel();
        buttonPanel = new JPanel();
        purchaseButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();
        headerPanel = new JPanel();
        instructionLabel = new JLabel();
        inputPanel = new JPanel();
        inputScrollPane = new JScrollPane();
        codeTextArea = new JTextArea();
        pastePanel = new JPanel();
        pasteButton = new JButton();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.bottomPanel.setLayout(new BorderLayout());
        
        // Unlike Translations.getMessage, these direct getString calls have no fallback, so a
        // missing key throws MissingResourceException and the dialog cannot be built.
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");

        purchaseButton.setText(bundle.getString("Purchase_Now"));
        purchaseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Platform.openUrl(purchaseUrl);
            }
        });
        buttonPanel.add(purchaseButton);

        okButton.setText(bundle.getString("ok"));
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String code = codeTextArea.getText();
                // The text is stored exactly as entered, without trimming; an empty area gives an
                // empty string rather than null.
                licenseCode = code;
                dispose();
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        buttonPanel.add(cancelButton);

        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(bottomPanel, BorderLayout.SOUTH);

        headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        headerPanel.setLayout(new BorderLayout());

        instructionLabel.setText(bundle.getString("Please_enter_the_license_code_below"));
        headerPanel.add(instructionLabel, BorderLayout.PAGE_END);

        getContentPane().add(headerPanel, BorderLayout.NORTH);

        inputPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        inputPanel.setLayout(new BorderLayout());

        codeTextArea.setColumns(20);
        // Line wrapping lets a long code spread over the three visible rows instead of scrolling
        // sideways.
        codeTextArea.setLineWrap(true);
        codeTextArea.setRows(3);
        inputScrollPane.setViewportView(codeTextArea);

        inputPanel.add(inputScrollPane, BorderLayout.CENTER);

        pastePanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        pasteButton.setText(bundle.getString("Paste_from_Clipboard"));
        pasteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // paste inserts the clipboard text at the caret and replaces any selected text.
                codeTextArea.paste();
            }
        });
        pastePanel.add(pasteButton);

        inputPanel.add(pastePanel, BorderLayout.SOUTH);

        getContentPane().add(inputPanel, BorderLayout.CENTER);

        this.pack();
    }

                    
}
