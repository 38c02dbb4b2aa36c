package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public final class AboutDialog extends JDialog {

    //Creating the shared action objects
    private CloseAction closeAction = new CloseAction();

    private JButton buyButton;

    private JButton systemInfoButton;

    private JLabel architectLabel;

    private JLabel homeLabel;

    private JLabel versionLabel;

    private JLabel subtitleLabel;

    private JLabel logoLabel;

    private JPanel infoPanel;

    private JPanel buttonPanel;

    private JPanel aboutPanel;

    private JPanel logoPanel;

    private JScrollPane scrollPane;

    private JTextPane infoPane;

    /**
     * Captures the enclosing AboutDialog when constructed, so an instance can only close the
     * dialog that created it. Its label text comes from the "Close" translation.
     */
    public final class CloseAction extends ActionBase {

        private AboutDialog dialog;

        protected CloseAction() {
            super(Translations.getMessage("Close"), null, null, null, "close");
            // Keeps the outer instance so that actionPerformed can dispose it directly.
            dialog = AboutDialog.this;
        }

        // Called when the user activates the toolbar button of menu item
        @Override
        public final void actionPerformed(java.awt.event.ActionEvent event) {
            dialog.dispose();
        }

    }

    public AboutDialog(JFrame frame) {
        // The third argument makes the dialog modal, owned by the given frame and titled with the
        // application title.
        super(frame, AppResources.getInstance().getAppTitle(), true);

        aboutPanel = new JPanel();
        versionLabel = new JLabel();
        architectLabel = new JLabel();
        subtitleLabel = new JLabel();
        homeLabel = new JLabel();

        logoPanel = new JPanel();
        logoLabel = new JLabel();

        infoPanel = new JPanel();
        scrollPane = new JScrollPane();
        infoPane = new javax.swing.JTextPane();
        buttonPanel = new JPanel();
        systemInfoButton = new javax.swing.JButton();
        buyButton = new javax.swing.JButton();

        // Closing the window from its title bar disposes it, matching what CloseAction does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        setResizable(false);

        aboutPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // A vertical BoxLayout stacks the labels in the order they are added: version, architect,
        // subtitle, home.
        aboutPanel.setLayout(new javax.swing.BoxLayout(aboutPanel,
                javax.swing.BoxLayout.Y_AXIS));

        // Font style 1 is Font.BOLD.
        versionLabel.setFont(new java.awt.Font("Dialog", 1, 14));
        // Interim text. The constructor replaces it with the application title plus a version
        // suffix after pack.
        versionLabel.setText("DalriNex version 1.00 beta");
        versionLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        aboutPanel.add(versionLabel);

        architectLabel.setText("Architect: ");
        architectLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        aboutPanel.add(architectLabel);

        // Font style 2 is Font.ITALIC.
        subtitleLabel.setFont(new java.awt.Font("Dialog", 2, 12));
        // Loaded once and reused for the subtitle and all three button captions.
        // ResourceBundle.getString throws MissingResourceException if a key is absent.
        final ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        subtitleLabel.setText(bundle.getString("FTP_cross_the_world"));
        subtitleLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        aboutPanel.add(subtitleLabel);

        homeLabel.setText("Home: ");
        homeLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        aboutPanel.add(homeLabel);

        // The content pane uses BorderLayout: labels in the centre, logo to the north, text pane
        // and buttons to the south.
        getContentPane().add(aboutPanel, BorderLayout.CENTER);

        logoPanel.setLayout(new BorderLayout());

        logoPanel.add(logoLabel, BorderLayout.CENTER);

        getContentPane().add(logoPanel, BorderLayout.NORTH);

        infoPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        infoPanel.setLayout(new BorderLayout());

        // The viewport prefers 150 pixels of height while the text pane prefers 200, so the pane
        // is shown through a scrolling window.
        scrollPane.setPreferredSize(new java.awt.Dimension(200, 150));

        infoPane.setEditable(false);
        infoPane.setPreferredSize(new java.awt.Dimension(200, 200));
        scrollPane.setViewportView(infoPane);

        infoPanel.add(scrollPane, BorderLayout.CENTER);

        systemInfoButton.setText(bundle.getString("System_Information"));
        // Replaces the license text: setText("") empties the document, then each insert appends at
        // doc.getLength(), so text appears in call order.
        systemInfoButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                infoPane.setText("");
                StyledDocument doc = (StyledDocument) infoPane.getDocument();
                // Both styles use the log font name and size from GlobalOptions, black text and
                // the dialog's background. They differ only in the bold flag.
                Style normalStyle = doc.addStyle("normalStyle", null);
                StyleConstants.setItalic(normalStyle, false);
                StyleConstants.setBold(normalStyle, false);
                StyleConstants.setFontFamily(normalStyle, GlobalOptions.getInstance().getLogFontName());
                StyleConstants.setFontSize(normalStyle, GlobalOptions.getInstance().getLogFontSize());
                StyleConstants.setBackground(normalStyle, getBackground());
                StyleConstants.setForeground(normalStyle, Color.BLACK);

                // The bold style is used for the field captions and the plain style for the
                // values.
                Style reverseStyle = doc.addStyle("boldStyle", null);
                StyleConstants.setItalic(reverseStyle, false);
                StyleConstants.setBold(reverseStyle, true);
                StyleConstants.setFontFamily(reverseStyle, GlobalOptions.getInstance().getLogFontName());
                StyleConstants.setFontSize(reverseStyle, GlobalOptions.getInstance().getLogFontSize());
                StyleConstants.setBackground(reverseStyle, getBackground());
                StyleConstants.setForeground(reverseStyle, Color.BLACK);

                DateFormat dateformat = GlobalOptions.getInstance().getDateFormat();

                try {
                    // version
                    doc.insertString(doc.getLength(), "Product Version: ", reverseStyle);
                    doc.insertString(doc.getLength(), AppResources.getInstance().getAppTitle() +
                            " 1.99.4", normalStyle);
                    doc.insertString(doc.getLength(), "\n", normalStyle);

                    // java
                    doc.insertString(doc.getLength(), "Java: ", reverseStyle);
                    String javaVersion = System.getProperty("java.version");
                    String javaName = System.getProperty("java.vm.name");
                    // Only java.version gets a fallback. The other properties are concatenated as
                    // they are, and a null one shows up as the text "null".
                    if (javaVersion == null) {
                        javaVersion = "Unknown";
                    }
                    doc.insertString(doc.getLength(), javaVersion + "; " + javaName, normalStyle);

                    String naname = System.getProperty("java.vm.vendor");
                    doc.insertString(doc.getLength(), "\n", normalStyle);
                    doc.insertString(doc.getLength(), "Java Vendor: ", reverseStyle);
                    doc.insertString(doc.getLength(), naname, normalStyle);

                    doc.insertString(doc.getLength(), "\n", normalStyle);
                    doc.insertString(doc.getLength(), "Operating System: ", reverseStyle);
                    // Builds one line: os.name, " version " os.version, " running on " os.arch, ";
                    // " file.encoding, "; " the default Locale.
                    String osname = System.getProperty("os.name");
                    if (osname == null) {
                        osname = "Unknwon";
                    }
                    osname = osname + " version " + System.getProperty("os.version");
                    osname = osname + " running on " + System.getProperty("os.arch");
                    osname = osname + "; ";
                    osname = osname + System.getProperty("file.encoding");
                    osname = osname + "; ";
                    osname = osname + Locale.getDefault().toString();
                    doc.insertString(doc.getLength(), osname, normalStyle);

                    doc.insertString(doc.getLength(), "\n", normalStyle);
                    doc.insertString(doc.getLength(), "DALRINEX_CONFIG_HOME: ", reverseStyle);
                    String configHome = "";
                    // Shows the absolute path of the directory returned by
                    // AppPaths.getConfigDir().
                    configHome += AppPaths.getConfigDir().getAbsolutePath();
                    doc.insertString(doc.getLength(), configHome, normalStyle);
                    // Each caption from here on starts with a newline, so every caption and value
                    // pair starts its own line.
                    doc.insertString(doc.getLength(), "\nUser Dir: ", reverseStyle);
                    doc.insertString(doc.getLength(), System.getProperty("user.dir"), normalStyle);
                    doc.insertString(doc.getLength(), "\nUser Home: ", reverseStyle);
                    doc.insertString(doc.getLength(), System.getProperty("user.home"), normalStyle);
                    
                    // Two extra lines, the library directory and the sandbox flag, are added only
                    // when Platform reports macOS.
                    if (Platform.isMacOs()) {
                        doc.insertString(doc.getLength(), "\nLibrary Directory: ", reverseStyle);
                        doc.insertString(doc.getLength(), Platform.getLibraryDirectory(), normalStyle);                        
                        doc.insertString(doc.getLength(), "\nMac Sandbox Enabled: ", reverseStyle);
                        doc.insertString(doc.getLength(), Platform.isSandboxed()
                            ? "true"
                            : "false", normalStyle);                 
                    }

                } catch (BadLocationException ble) {
                    // Offsets always come from getLength(), but if an insert fails, the stack
                    // trace is printed and the remaining lines are not written.
                    ble.printStackTrace();
                }
            }
        });
        buttonPanel.add(systemInfoButton);

        buyButton.setText(bundle.getString("Buy"));
        buyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Opens AppResources.BUY_URL through Platform.openUrl.
                Platform.openUrl(AppResources.BUY_URL);
            }
        });

        buttonPanel.add(buyButton);
        // A separate CloseAction instance backs the button, and its caption comes from the action.
        buttonPanel.add(new JButton(new CloseAction()));

        infoPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(infoPanel, BorderLayout.SOUTH);

        // Computes a size from preferred sizes. The later setSize(420, 570) replaces it.
        pack();

        // binding the keyboard actions with the actions
        // JRootPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT=1
        ActionBase.bindActionToInputMap(this.getRootPane(), closeAction,
                JRootPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The architect line is hidden. The BoxLayout then gives it no space.
        architectLabel.setVisible(false);
        versionLabel.setText(AppResources.getInstance().getAppTitle() + " 1.99.4");
        // The label displays HOME_PAGE, but the LinkMouseListener is given INDEX_URL, so a click
        // targets that URL.
        homeLabel.setText(Translations.getMessage("Homepage") + ": " + AppResources.HOME_PAGE);
        homeLabel.addMouseListener(new LinkMouseListener(homeLabel, 1,
                AppResources.INDEX_URL));

        // Gives the text pane the dialog's colour, so it looks like part of the panel rather than
        // an input field.
        infoPane.setBackground(getBackground());
        StyledDocument doc2 = (StyledDocument) infoPane.getDocument();
        // This is the constructor's own pair of styles, with the same attributes as the pair the
        // System Information button builds. nstyle is used for credits and the notice,
        // reverseStyle for the license lines and headings.
        Style nstyle = doc2.addStyle("normalStyle", null);
        StyleConstants.setItalic(nstyle, false);
        StyleConstants.setBold(nstyle, false);
        StyleConstants.setFontFamily(nstyle, GlobalOptions.getInstance().getLogFontName());
        StyleConstants.setFontSize(nstyle, GlobalOptions.getInstance().getLogFontSize());
        StyleConstants.setBackground(nstyle, getBackground());
        StyleConstants.setForeground(nstyle, Color.BLACK);

        Style reverseStyle = doc2.addStyle("boldStyle", null);
        StyleConstants.setItalic(reverseStyle, false);
        StyleConstants.setBold(reverseStyle, true);
        StyleConstants.setFontFamily(reverseStyle, GlobalOptions.getInstance().getLogFontName());
        StyleConstants.setFontSize(reverseStyle, GlobalOptions.getInstance().getLogFontSize());
        StyleConstants.setBackground(reverseStyle, getBackground());
        StyleConstants.setForeground(reverseStyle, Color.BLACK);

        DateFormat dateformat = GlobalOptions.getInstance().getDateFormat();

        try {
            LicenseInfo registerInfo = LicenseInfo.getInstance();
            // not -registered
            if (!registerInfo.registered) {
                infoPane.setText(Translations.getMessage("Thanks for using this product"));
            } else {
                // Authorized user
                infoPane.setText("");
                // Sandboxing is checked before licenseType, so a sandboxed build always shows the
                // store license line and hides Buy, whatever the type.
                if (Platform.isSandboxed()){            
                    doc2.insertString(doc2.getLength(),
                        Translations.getMessage("Mac App Store Single User License") + "\n",
                        reverseStyle);    
                    buyButton.setVisible(false);      
                } else if (LicenseInfo.getInstance().licenseType == 0) {
                    if (LicenseInfo.getInstance().expiryTime == Long.MAX_VALUE) {
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Registered License Single User") + "\n",
                                reverseStyle);
                        buyButton.setVisible(false);
                    } else {
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Evaluation License")  + "\n",
                                reverseStyle);
                    }

                    doc2.insertString(doc2.getLength(), Translations.getMessage("Name") + ": " +
                            LicenseInfo.getInstance().holderName + "\n", reverseStyle);
                    doc2.insertString(doc2.getLength(), Translations.getMessage("Email") + ": " +
                            LicenseInfo.getInstance().email + "\n", reverseStyle);

                    // A finite expiryTime is read as epoch milliseconds and formatted with the
                    // date format from GlobalOptions, for example "Valid until: " followed by the
                    // formatted date.
                    if (LicenseInfo.getInstance().expiryTime < Long.MAX_VALUE) {
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Valid until") + ": " + dateformat.format(new Date(
                                        LicenseInfo.getInstance().expiryTime)) + "\n", reverseStyle);
                    }
                } else if (LicenseInfo.getInstance().licenseType == 1 ||
                        LicenseInfo.getInstance().licenseType == 2 ||
                        LicenseInfo.getInstance().licenseType == 4) {
                    buyButton.setVisible(false);
                    if (LicenseInfo.getInstance().licenseType == 2) {
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Registered License Site License") + "\n",
                                reverseStyle);

                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Organization") + ": " +
                                LicenseInfo.getInstance().holderName + "\n", reverseStyle);
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Email") + ": " + LicenseInfo.getInstance().email + "\n",
                                reverseStyle);
                    } else if (LicenseInfo.getInstance().licenseType == 1) {
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Registered_License_Multi_User") + "\n",
                                reverseStyle);

                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Organization") + ": " +
                                LicenseInfo.getInstance().holderName + "\n", reverseStyle);
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Email") + ": " + LicenseInfo.getInstance().email + "\n",
                                reverseStyle);
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Number of User") + ": " +
                                LicenseInfo.getInstance().expiryTime + "\n",
                                reverseStyle);
                    } else if (LicenseInfo.getInstance().licenseType == 4) {
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Registered License Enterprise") + "\n",
                                reverseStyle);
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Name/Organization") + ": " + LicenseInfo.getInstance().holderName +
                                "\n", reverseStyle);
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Email") + ": " + LicenseInfo.getInstance().email + "\n",
                                reverseStyle);
                        doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Number of License") + ": " +
                                LicenseInfo.getInstance().expiryTime + "\n",
                                reverseStyle);
                    }
                } else if (LicenseInfo.getInstance().licenseType == 3){
                    doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Evaluation License") + " Enterprise" + "\n",
                                reverseStyle);
                                
                    doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Name") + ": " + LicenseInfo.getInstance().holderName + "\n",
                                reverseStyle);
                    doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Email") + ": " + LicenseInfo.getInstance().email + "\n",
                                reverseStyle);
                    
                    if (LicenseInfo.getInstance().expiryTime < Long.MAX_VALUE){
                          doc2.insertString(doc2.getLength(),
                                Translations.getMessage("Valid until") + ": " +
                                      dateformat.format(new Date(LicenseInfo.getInstance().expiryTime)) + "\n", reverseStyle);
                    }
                }

                // Every registered path, including the sandboxed one, ends with this thanks line.
                doc2.insertString(doc2.getLength(),
                        Translations.getMessage("Thank you for support of this product") + ".",
                        reverseStyle);
            }
            // Appended for registered and unregistered users alike.
            doc2.insertString(doc2.getLength(),
                        "\n\nCopyright 2005-2020 Northwind Labs.",
                        reverseStyle);
           
            // gratuties
            doc2.insertString(doc2.getLength(), "\n\n" + Translations.getMessage("Our Special Thanks to") + ":", nstyle);
            doc2.insertString(doc2.getLength(), "\nAlex Rivera", nstyle);
            doc2.insertString(doc2.getLength(), "\nJordan Blake", nstyle);            
            doc2.insertString(doc2.getLength(), "\nSam Carter", nstyle);
            doc2.insertString(doc2.getLength(), "\nMorgan Ellis", nstyle);
            doc2.insertString(doc2.getLength(), "\nTaylor Quinn", nstyle);
            doc2.insertString(doc2.getLength(), "\nCasey Brooks", nstyle);
            doc2.insertString(doc2.getLength(), "\n\n", nstyle);
            doc2.insertString(doc2.getLength(), "-------------------\n", nstyle);
            
            // legal
            doc2.insertString(doc2.getLength(), "This product includes softwares developed by:\n", reverseStyle);
            doc2.insertString(doc2.getLength(), "Apache Software Foundation (http://www.apache.org/) in Apache License Version 2.0\n", nstyle);
            
            // Moving the caret to 0 scrolls the pane back to the top after all the appends.
            infoPane.setCaretPosition(0);

            // The logo is set inside the try, so a failed insert earlier also leaves the logo
            // unset.
            logoLabel.setIcon(AppResources.logoPaneIcon);

            
        } catch (BadLocationException ble) {
            // ignored
        }

        // The fixed size overrides pack. Together with setResizable(false), the dialog is always
        // 420 by 570.
        setSize(420, 570);
        // Centres the dialog relative to the owning frame.
        DialogUtils.center(frame, this);
    }
}
