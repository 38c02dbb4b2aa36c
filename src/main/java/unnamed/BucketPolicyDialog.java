/*
 * Lets the user view and edit the JSON policy of one storage bucket in a styled text pane, with a
 * line and column readout, syntax validation, reformatting and saving. The constructor stores the
 * bucket, policy text, account and session, builds the widgets, installs a JsonDocument for
 * highlighting and pretty-prints the starting policy if it has content. Validate and the Format
 * popup action parse the pane text with Jackson and report errors in the status label and a
 * warning box. Save hands the dialog to a PolicySaveTask on a new thread, which reads the
 * package-visible bucket, account, session and policyPane fields.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Element;

public final class BucketPolicyDialog extends JDialog {
    /**
     * bucket, account and session are package-visible so that PolicySaveTask can read them when
     * saving.
     */
    String bucket = null;
    private String initialPolicy = null;
    FtpFile account = null;
    ContentView session = null;
    private JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Opened when the sample link label is clicked, through the LinkMouseListener added in the
     * constructor.
     */
    public static final String URL_SAMPLE_BUCKET_POLICY = "http://docs.amazonwebservices.com/AmazonS3/latest/dev/index.html?AccessPolicyLanguage_UseCases_s3_a.html";
    public static final String URL_HELP = "";
    /**
     * Constructor.
     *
     * @param frame     the parent frame
     * @param bucket the bucket name
     */
    public BucketPolicyDialog(Frame frame, String bucket, String policy, FtpFile account, ContentView session) {
        // Modal. The title comes from the translated message table, not from the resource bundle
        // used for the button labels.
        super(frame, Translations.getMessage("Bucket Policy"), true);
        this.bucket = bucket;
        this.initialPolicy = policy;
        this.account = account;
        this.session = session;
        // Must run first, because every widget field used below is created there.
        initComponents();
        
        // The document is replaced before any setText, so the starting policy is inserted into the
        // styled JSON document.
        JsonDocument doc = new JsonDocument();
        doc.setStyle(JsonDocument.JAVA_STYLE);
        policyPane.setStyledDocument(doc);

        headerLabel.setText(Translations.getFormattedMessage("Bucket_policy_for_bucket", this.bucket));
        // A null or whitespace-only policy leaves the pane empty, and the save task treats an
        // empty pane as a request to delete the policy.
        if (this.initialPolicy != null && !this.initialPolicy.trim().equals("")) {
            try {
                // On a parse failure the raw text is shown unchanged, so nothing is lost, and the
                // parser message goes to the status label.
                String prettyPolicy = DialogUtils.format(this.initialPolicy);
                policyPane.setText(prettyPolicy);
            } catch (IOException ex) {
                // Parsing error message
                statusLabel.setText(ex.getMessage());
                policyPane.setText(this.initialPolicy);
            }
        }
        sampleLink.addMouseListener(new LinkMouseListener(sampleLink,
                1, URL_SAMPLE_BUCKET_POLICY));
        // Add popup menu
        popupMenu.add(new NavigateToLineAction());
        popupMenu.add(new FormatAction());
        policyPane.add(popupMenu);
        policyPane.setComponentPopupMenu(popupMenu);
        // Replaces the size computed by pack at the end of initComponents.
        this.setSize(600, 560);
        // Center on parent
        DialogUtils.center(frame, this);
    }
    
    private void initComponents() {
        bottomPanel = new JPanel();
        statusPanel = new JPanel();
        positionLabel = new JLabel();
        statusLabel = new JLabel();
        buttonPanel = new JPanel();
        validateButton = new JButton();
        saveButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();
        mainPanel = new JPanel();
        centerPanel = new JPanel();
        headerLabel = new JLabel();
        scrollPane = new JScrollPane();
        policyPane = new JTextPane();
        sampleLink = new JLabel();
        topPanel = new JPanel();
        separator = new JSeparator();
        titlePanel = new JPanel();
        titleLabel = new JLabel();
        policyArea = new WrappedTextArea();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        bottomPanel.setLayout(new BorderLayout());

        statusPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
        statusPanel.setLayout(new BorderLayout());

        // Starting readout for a caret at offset 0; the caret listener rewrites it as row |
        // column.
        positionLabel.setText("1 | 1");
        statusPanel.add(positionLabel, BorderLayout.EAST);
        statusPanel.add(statusLabel, BorderLayout.CENTER);
        bottomPanel.add(statusPanel, BorderLayout.SOUTH);

        final ResourceBundle STRINGS = ResourceBundle.getBundle("resources/bundle/strings");
        // Each button delegates to a private method with the same name as the button field.
        validateButton.setText(STRINGS.getString("Validate"));
        validateButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
                BucketPolicyDialog.this.validateButton(evt);
            }
        });
        buttonPanel.add(validateButton);

        saveButton.setText(STRINGS.getString("Save"));
        saveButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
                BucketPolicyDialog.this.saveButton(evt);
            }
        });
        buttonPanel.add(saveButton);

        cancelButton.setText(STRINGS.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
                BucketPolicyDialog.this.cancelButton(evt);
            }
        });
        buttonPanel.add(cancelButton);

        helpButton.setText(STRINGS.getString("help"));
        helpButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent evt) {
                Platform.openUrl(URL_HELP);
            }
        });
        buttonPanel.add(helpButton);
        
        bottomPanel.add(buttonPanel, BorderLayout.NORTH);

        getContentPane().add(bottomPanel, BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(
                new int[]{10, 10, 10, 10}[0], new int[]{10, 10, 10, 10}[1],
                new int[]{10, 10, 10, 10}[2], new int[]{10, 10, 10, 10}[3]));
        mainPanel.setLayout(new BorderLayout());

        centerPanel.setLayout(new BorderLayout());

        headerLabel.setText("Head");
        headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 5, 3));
        centerPanel.add(headerLabel, BorderLayout.NORTH);

        // Listen for caret position
        policyPane.addCaretListener(new CaretListener() {
            @Override
            public final void caretUpdate(final CaretEvent evt) {
                int offset = policyPane.getCaretPosition();
                Element root = policyPane.getDocument().getDefaultRootElement();
                // Each element of the root is one line. Example: if the first line is a single
                // brace followed by a newline, the second line starts at offset 2, so a caret at
                // offset 4 has element index 1 and the label reads 2 | 3.
                final int row = root.getElementIndex(offset) + 1;
                final int line = root.getElementIndex(offset);
                final int column = offset - root.getElement(line).getStartOffset() + 1;
                positionLabel.setText(row + " | " + column);
            }
        });
        scrollPane.setViewportView(policyPane);

        centerPanel.add(scrollPane, BorderLayout.CENTER);

        sampleLink.setForeground(Color.blue);
        sampleLink.setText(STRINGS.getString("Sample_Bucket_Policies")); // NOI18N;
        centerPanel.add(sampleLink, BorderLayout.PAGE_END);

        mainPanel.add(centerPanel, BorderLayout.CENTER);

        topPanel.setLayout(new BorderLayout());
        topPanel.add(separator, BorderLayout.SOUTH);

        titlePanel.setLayout(new BorderLayout());

        // Style 1 is Font.BOLD.
        titleLabel.setFont(new Font("Lucida Grande", 1, 13));
        titleLabel.setText(STRINGS.getString("Bucket_Policy"));
        titlePanel.add(titleLabel, BorderLayout.NORTH);

        policyArea.setColumns(20);
        policyArea.setRows(5);
        policyArea.setText(STRINGS.getString("Bucket_policies_define_access_rights_for_Amazon_S3_resources")); // NOI18N
        titlePanel.add(policyArea, BorderLayout.CENTER);

        topPanel.add(titlePanel, BorderLayout.CENTER);

        mainPanel.add(topPanel, BorderLayout.NORTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        this.pack();
    }

    private void saveButton(final ActionEvent evt) {
        // The save runs off the event thread so the remote calls do not block the dialog; on
        // success the task disposes this dialog itself.
        Thread t = new Thread(new PolicySaveTask(this));
        t.start();
    }

    private void validateButton(final ActionEvent evt) {
        String text = policyPane.getText();
        try {
            // Only tokenizes the text, so this checks JSON syntax, not whether the policy's fields
            // make sense. The loop has no body because reaching the end of input without a
            // JsonParseException, which is an IOException, is the test. Empty text yields no
            // tokens and is reported as valid.
            JsonFactory factory = new ObjectMapper().getJsonFactory();
            JsonParser jsonParser = factory.createJsonParser(text);
            while (jsonParser.nextToken() != null) {
            }
            JOptionPane.showMessageDialog(this, Translations.getMessage("Syntax is valid") + ".", Translations.getMessage("Validate"), JOptionPane.PLAIN_MESSAGE);
        } catch (IOException ex) {
            statusLabel.setText(ex.getMessage());
            statusLabel.setToolTipText(ex.getMessage());
            JOptionPane.showMessageDialog(this, ex.getMessage(), Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Discards edits; nothing is sent to the server.
     */
    private void cancelButton(final ActionEvent evt) {
        this.dispose();
    }
    private JButton cancelButton;
    private JButton helpButton;
    private JButton saveButton;
    private JButton validateButton;
    private JLabel positionLabel;
    private JLabel headerLabel;
    private JLabel sampleLink;
    /**
     * statusLabel is written by the inner actions, and policyPane is also read by PolicySaveTask,
     * which is why both are package-visible.
     */
    JLabel statusLabel;
    private JLabel titleLabel;
    private WrappedTextArea policyArea;
    private JPanel bottomPanel;
    private JPanel buttonPanel;
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel topPanel;
    private JPanel statusPanel;
    private JPanel titlePanel;
    private JScrollPane scrollPane;
    private JSeparator separator;
    JTextPane policyPane;

    /**
     * Popup action that asks for a 1-based line number and moves the caret to the start of that
     * line.
     */
    public final class NavigateToLineAction extends ActionBase {

        private BucketPolicyDialog owner;

        protected NavigateToLineAction() {
            super(Translations.getMessage("Navigate to line") + "...", null, null, null, "navigate_to_line");

            // Captures the enclosing dialog so the handler works on its pane.
            owner = BucketPolicyDialog.this;
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            BucketPolicyDialog dialog = owner;
            String line = JOptionPane.showInputDialog(dialog, Translations.getMessage("Navigate to line"), Translations.getMessage("Navigate to line"), JOptionPane.INFORMATION_MESSAGE);
            if (line != null) {
                try {
                    int j = Integer.valueOf(line);
                    Element root = dialog.policyPane.getDocument().getDefaultRootElement();
                    int startOffset = root.getElement(j - 1).getStartOffset();
                    dialog.policyPane.setCaretPosition(startOffset);
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(dialog,
                            ex.getMessage(), Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
                }
                
            }
        }
    }

    /**
     * Popup action that replaces the pane text with its pretty-printed form.
     */
    public final class FormatAction extends ActionBase {

        private BucketPolicyDialog owner;

        protected FormatAction() {
            super(Translations.getMessage("Format"), null, null, null, "format");

            owner = BucketPolicyDialog.this;
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            BucketPolicyDialog dialog = owner;
            String text = dialog.policyPane.getText();
            try {
                // If the text does not parse, the pane keeps the user's text and only the error is
                // reported.
                String prettyText = DialogUtils.format(text);
                dialog.policyPane.setText(prettyText);
            } catch (IOException ex) {
                // Parsing error message
                dialog.statusLabel.setText(ex.getMessage());
                dialog.statusLabel.setToolTipText(ex.getMessage());
                // Parsing error dialog
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }
}
