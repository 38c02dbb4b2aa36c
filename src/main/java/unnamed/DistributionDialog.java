/*
 * A modal Swing dialog that edits one CloudFront distribution through the jets3t model classes,
 * either building a new one or changing an existing one. The constructor builds four tabs (general
 * settings with logging, origins, cache behaviors and private content) and then calls
 * populateFields. For an update, populateFields shows the summary it was given and starts
 * LoadConfigThread, which fetches the full configuration and the origin access identities and
 * passes them to loadDistribution. OK starts CreateThread or UpdateThread. Each of these turns the
 * form into a Distribution through createDistribution, sends it over a RemoteSession and patches
 * the parent window's table model. Identities are cached in the Site's bandwidthLimits map under
 * their prefixed id, and the combo listener, loadDistribution and ListIdentitiesThread all read
 * that map.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.jets3t.service.CloudFrontService;
import org.jets3t.service.CloudFrontServiceException;
import org.jets3t.service.model.cloudfront.CacheBehavior;
import org.jets3t.service.model.cloudfront.Distribution;
import org.jets3t.service.model.cloudfront.DistributionConfig;
import org.jets3t.service.model.cloudfront.LoggingStatus;
import org.jets3t.service.model.cloudfront.Origin;
import org.jets3t.service.model.cloudfront.OriginAccessIdentity;
import org.jets3t.service.model.cloudfront.S3Origin;
import org.jets3t.service.model.cloudfront.StreamingDistribution;
import org.jets3t.service.model.cloudfront.StreamingDistributionConfig;

/**
 * Its state is split between Swing models (cnameModel, originsModel, behaviorsModel, the signers
 * list model) and plain fields. The worker threads read and write this shared state directly.
 * Throughout the class, the last row of behaviorsModel is treated as the default cache behavior:
 * trusted signers are written to it, edits to it are flagged as default, and it cannot be deleted
 * or moved.
 */
public final class DistributionDialog extends JDialog {
    
    /**
     * Opened by the Help button through Platform.openUrl; the dialog does nothing else with it.
     */
    public static final String URL_HELP = "http://help.example/how-to-manage-cloudfront-distribution.html";
    
	/**
	 * Compared against commandType by the OK button and by populateFields. A value other than
	 * these two makes OK do nothing and makes populateFields skip both setup branches.
	 */
	public static final int COMMAND_CREAT  = 1;
    public static final int COMMAND_UPDATE = 2;
    public static final String HTTPS_PROTOCOL = "https";
    
    /**
     * Replaced by the constructor's type argument; this initial value matters only before the
     * constructor body runs.
     */
    private int 				commandType    = COMMAND_CREAT;
    /**
     * The CNAME strings shown in cnameList. getCnames copies it in list order. populateFields and
     * loadDistribution clear it and refill it from a configuration.
     */
    private DefaultListModel	cnameModel	   = new DefaultListModel();
    /**
     * The distribution summary passed in, which is null-tolerant only on the create path. On
     * update its class picks streaming or download, its id is used for fetch and update, and the
     * same object is searched for in the parent table's allItems so it can be replaced.
     */
    private Distribution 		distribution   = null;
    /** The full configuration read from the server (jets3t's Distribution cannot take it). */
    private DistributionConfig 	loadedConfig   = null;
    /**
     * Supplies the Site (via getSite) whose bandwidthLimits map caches identities, and is passed
     * with connectionInfo to every RemoteSession.open call.
     */
    private FtpFile 	connectionProvider = null;
    private ContentView 		connectionInfo     = null;
    /**
     * Its tableModel receives the created or updated distribution once the remote call succeeds.
     */
    private DistributionListDialog parentWindow        = null;
    /**
     * Created in populateFields, not with the other components. The delivery radio listeners and
     * every setS3Config call therefore depend on populateFields having run, which the constructor
     * does before the dialog can be shown.
     */
    private LoggingSettingsPanel  		loggingPanel       = null;
    /**
     * The bucket list and the current bucket are passed to the logging panel and to ConfigDialog.
     * On create, bucketName also seeds the first S3 origin, and it is named in the comment of an
     * automatically created identity.
     */
    private String[] 			bucketNames        = null;
    private String 		bucketName         = null;
    /**
     * Stays null until LoadConfigThread lists identities or ListIdentitiesThread creates one. It
     * is passed as is to every ConfigDialog, and ListIdentitiesThread uses it to choose between
     * listing and creating.
     */
    private List<OriginAccessIdentity> 	identities;

    /**
     * Backing models for the Origin and Cache Behavior tables. CacheBehaviorDialog receives
     * originsModel.origins so that a behavior can target one of the current origins.
     */
    private OriginTableModel 		originsModel 	= new OriginTableModel();
    private CacheBehaviorTableModel behaviorsModel = new CacheBehaviorTableModel();
    
    /**
     * Makes the Download and Streaming radios mutually exclusive. Only the clicked button fires an
     * ActionEvent, so each radio carries its own listener.
     */
    private ButtonGroup 		deliveryGroup;
    private JButton 			addBehaviorButton;
    private JButton 			addOriginButton;
    private JButton 			addSignerButton;
    private JButton 			addCnameButton;
    private JButton 			removeCnameButton;
    private JButton 			cancelButton;
    private JButton 			deleteBehaviorButton;
    private JButton 			deleteOriginButton;
    private JButton 			editBehaviorButton;
    private JButton 			editOriginButton;
    private JButton 			helpButton;
    private JButton 			moveDownButton;
    private JButton 			moveUpButton;
    private JButton 			okButton;
    private JButton 			removeSignerButton;
    private JCheckBox 			enabledCheck;
    private JCheckBox 			privateCheck;
    private JCheckBox 			addSelfCheck;
    private JComboBox 			oaiCombo;
    private JLabel 				oaiIdLabel;
    private JLabel 				cnameLabel;
    private JLabel 				cacheBehaviorLabel;
    private JLabel 				commentsLabel;
    private JLabel 				defaultRootLabel;
    private JLabel 				exampleLabel;
    private JLabel 				deliveryMethodLabel;
    private JLabel 				domainNameLabel;
    private JLabel 				cloudFrontTitleLabel;
    private JLabel 				oaiCommentLabel;
    private JLabel	 			originTitleLabel;
    private JLabel 				privateTitleLabel;
    private JLabel 				s3CanonicalIdLabel;
    private JLabel 				statusLabel;
    private JList 				cnameList;
    private JList 				signersList;
    private WrappedTextArea 	behaviorDescription;
    private WrappedTextArea 	cloudFrontDescription;
    private WrappedTextArea 	originDescription;
    private WrappedTextArea 	privateDescription;
    private JPanel 				buttonPanel;
    private JPanel 				cnameButtonPanel;
    private JPanel 				cacheBehaviorTab;
    private JPanel 				behaviorsPanel;
    private JPanel 				behaviorButtonsWrapper;
    private JPanel 				behaviorButtonsPanel;
    private JPanel 				originMoveButtonsPanel;
    private JPanel 				cacheHeaderPanel;
    private JPanel 				generalTab;
    private JPanel 				deliveryPanel;
    private JPanel 				mainPanel;
    private JPanel 				logsPanel;
    private JPanel 				formPanel;
    private JPanel 				originTab;
    private JPanel 				originsPanel;
    private JPanel 				originButtonsPanel;
    private JPanel 				originHeaderPanel;
    private JPanel 				originTablePanel;
    private JPanel 				privateTab;
    private JPanel 				privateHeaderPanel;
    private JPanel 				oaiPanel;
    private JPanel 				privateOptionsPanel;
    private JPanel 				signersPanel;
    private JPanel 				headerPanel;
    private JRadioButton 		downloadRadio;
    private JRadioButton 		streamingRadio;
    private JScrollPane 		cnameScroll;
    private JScrollPane 		signersScroll;
    private JScrollPane 		behaviorsScroll;
    private JScrollPane 		originsScroll;
    private JSeparator 			behaviorsSeparator;
    private JSeparator 			headerSeparator;
    private JSeparator 			originSeparator;
    private JSeparator 			privateSeparator;
    private JTabbedPane 		tabs;
    private JTable 				behaviorsTable;
    private JTable 				originsTable;
    private JTextField 			commentField;
    private JTextField 			defaultRootField;
    private JTextField 			domainField;
    private JTextField 			oaiCommentField;
    private JTextField 			oaiIdField;
    private JTextField 			statusField;
    
    /**
     * Builds every component, wires the listeners, lays out the four tabs and then fills them.
     * Because super is called with modal set to true, the caller's setVisible blocks until this
     * dialog is disposed. type must be COMMAND_CREAT or COMMAND_UPDATE. dist is read only for
     * updates, and bucket may be null, in which case no origin is seeded on create.
     */
    public DistributionDialog(DistributionListDialog parent, 
            int type, Distribution dist,  
            FtpFile  connProvider,
            ContentView  connection, String[] buckets, String bucket) {
        super(parent, Translations.getMessage("Distribution"), true);
        this.parentWindow  = parent;
        this.commandType   = type;
        this.distribution  = dist;
        this.connectionProvider = connProvider;
        this.connectionInfo     = connection;
        this.bucketNames        = buckets;
        this.bucketName         = bucket;
        
        deliveryGroup = new ButtonGroup();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();
        tabs = new JTabbedPane();
        generalTab = new JPanel();
        mainPanel = new JPanel();
        headerPanel = new JPanel();
        cloudFrontTitleLabel = new JLabel();
        cloudFrontDescription = new WrappedTextArea();
        headerSeparator = new JSeparator();
        formPanel = new JPanel();
        domainNameLabel = new JLabel();
        domainField = new JTextField();
        statusLabel = new JLabel();
        statusField = new JTextField();
        commentsLabel = new JLabel();
        commentField = new JTextField();
        enabledCheck = new JCheckBox();
        cnameLabel = new JLabel();
        cnameScroll = new JScrollPane();
        cnameList = new JList();
        deliveryMethodLabel = new JLabel();
        deliveryPanel = new JPanel();
        downloadRadio = new JRadioButton();
        streamingRadio = new JRadioButton();
        defaultRootLabel = new JLabel();
        defaultRootField = new JTextField();
        exampleLabel = new JLabel();
        cnameButtonPanel = new JPanel();
        addCnameButton = new JButton();
        removeCnameButton = new JButton();
        logsPanel = new JPanel();
        originTab = new JPanel();
        originsPanel = new JPanel();
        originsScroll = new JScrollPane();
        originsTable = new JTable();
        originButtonsPanel = new JPanel();
        addOriginButton = new JButton();
        editOriginButton = new JButton();
        deleteOriginButton = new JButton();
        originHeaderPanel = new JPanel();
        originSeparator = new JSeparator();
        originTablePanel = new JPanel();
        originTitleLabel = new JLabel();
        originDescription = new WrappedTextArea();
        cacheBehaviorTab = new JPanel();
        behaviorsPanel = new JPanel();
        behaviorsScroll = new JScrollPane();
        behaviorsTable = new JTable();
        behaviorButtonsWrapper = new JPanel();
        behaviorButtonsPanel = new JPanel();
        addBehaviorButton = new JButton();
        editBehaviorButton = new JButton();
        deleteBehaviorButton = new JButton();
        originMoveButtonsPanel = new JPanel();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        behaviorsSeparator = new JSeparator();
        cacheHeaderPanel = new JPanel();
        cacheBehaviorLabel = new JLabel();
        behaviorDescription = new WrappedTextArea();
        privateTab = new JPanel();
        privateOptionsPanel = new JPanel();
        privateCheck = new JCheckBox();
        signersPanel = new JPanel();
        addSignerButton = new JButton();
        removeSignerButton = new JButton();
        signersScroll = new JScrollPane();
        signersList = new JList();
        addSelfCheck = new JCheckBox();
        oaiPanel = new JPanel();
        oaiIdLabel = new JLabel();
        oaiCombo = new JComboBox();
        s3CanonicalIdLabel = new JLabel();
        oaiIdField = new JTextField();
        oaiCommentLabel = new JLabel();
        oaiCommentField = new JTextField();
        privateHeaderPanel = new JPanel();
        privateTitleLabel = new JLabel();
        privateDescription = new WrappedTextArea();
        privateSeparator = new JSeparator();
        
        // Closing the window through its frame discards it the same way Cancel does, and no remote
        // call is made.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Every label below is looked up by key in this bundle. A missing key makes getString
        // throw MissingResourceException, which aborts the constructor.
        ResourceBundle bundle = ResourceBundle
                 .getBundle("resources/bundle/strings");


        okButton.setText(bundle.getString("ok"));
        // The work runs on a fresh thread so that the remote call does not block the event thread
        // while its progress dialog is showing. This dialog stays open; the thread disposes it
        // only after a successful create or update.
        okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                if (commandType == COMMAND_UPDATE) {
                    new UpdateThread().start();
                } else if (commandType == COMMAND_CREAT) {
                    new CreateThread().start();
                }
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                // Discards all edits; nothing has been sent to the service at this point.
                dispose();
            }
        });
        buttonPanel.add(cancelButton);

        helpButton.setText(bundle.getString("help"));
        helpButton.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                String url = URL_HELP;
                Platform.openUrl(url);
            }
        });
        buttonPanel.add(helpButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        generalTab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        generalTab.setLayout(new BorderLayout());

        mainPanel.setLayout(new BorderLayout());

        headerPanel.setLayout(new BorderLayout());

        cloudFrontTitleLabel.setFont(new Font("Lucida Grande", 1, 13));
        cloudFrontTitleLabel
                .setText(bundle.getString("CloudFront_Distribution"));
        headerPanel.add(cloudFrontTitleLabel, BorderLayout.NORTH);

        cloudFrontDescription.setColumns(20);
        cloudFrontDescription.setRows(5);
        cloudFrontDescription
                .setText(bundle
                        .getString("CloudFront_is_a_web_service_for_content_delivery"));
        headerPanel.add(cloudFrontDescription, BorderLayout.CENTER);
        headerPanel.add(headerSeparator, BorderLayout.SOUTH);

        mainPanel.add(headerPanel, BorderLayout.NORTH);

        formPanel.setBorder(BorderFactory.createTitledBorder(bundle
                .getString("Main")));
        formPanel.setLayout(new GridBagLayout());

        domainNameLabel.setText(bundle.getString("Domain_Name"));
        // The Main form uses GridBag rows: 1 holds the delivery method, 2 domain and status, 3 the
        // comment, 4 to 6 the CNAME list (gridheight 3), 7 the CNAME buttons and 9 the default
        // root object. Each control is given its own fresh GridBagConstraints so that no setting
        // carries over from the previous one.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(domainNameLabel, gridBagConstraints);

        // Domain and status are read-only. They are filled from the summary on update and hidden
        // on create, when no distribution exists yet.
        domainField.setEditable(false);
        domainField.setMaximumSize(new Dimension(300, 28));
        domainField.setPreferredSize(new Dimension(300, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(domainField, gridBagConstraints);

        statusLabel.setText(bundle.getString("Status"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(statusLabel, gridBagConstraints);

        statusField.setEditable(false);
        statusField.setPreferredSize(new Dimension(80, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(statusField, gridBagConstraints);

        commentsLabel.setText(bundle.getString("Comments"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(commentsLabel, gridBagConstraints);

        commentField.setPreferredSize(new Dimension(300, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(commentField, gridBagConstraints);

        // Defaults to enabled for a new distribution; on update it is overwritten from the summary
        // and then from the loaded configuration.
        enabledCheck.setSelected(true);
        enabledCheck.setText(bundle.getString("Enable_Amazon_CloudFront_Distribution"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(9, 3, 9, 3);
        formPanel.add(enabledCheck, gridBagConstraints);

        cnameLabel.setText("CNAME");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(cnameLabel, gridBagConstraints);

        cnameScroll.setPreferredSize(new Dimension(300, 68));

        // Single selection lets the remove button act on exactly the one index that
        // getSelectedIndex reports.
        cnameList.setModel(cnameModel);
        cnameList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        cnameList.setVisibleRowCount(4);
        cnameScroll.setViewportView(cnameList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(cnameScroll, gridBagConstraints);

        deliveryMethodLabel.setText(bundle.getString("Delivery_Method"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(deliveryMethodLabel, gridBagConstraints);

        deliveryPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        deliveryGroup.add(downloadRadio);
        // Download is the default delivery method for a new distribution. On update,
        // populateFields sets the radios from the distribution's class and then disables both.
        downloadRadio.setSelected(true);
        downloadRadio.setText(bundle.getString("Download"));
        downloadRadio.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                // The logging panel is shown only for download distributions. This listener and
                // the one on the streaming radio share the same check because each fires only when
                // it is itself clicked.
                if (streamingRadio.isSelected()) {
                    loggingPanel.setVisible(false);
                } else {
                    loggingPanel.setVisible(true);
                }
            }
        });
        deliveryPanel.add(downloadRadio);

        deliveryGroup.add(streamingRadio);
        streamingRadio.setText(bundle.getString("Streaming"));
        streamingRadio.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                if (streamingRadio.isSelected()) {
                    loggingPanel.setVisible(false);
                } else {
                    loggingPanel.setVisible(true);
                }
            }
        });
        deliveryPanel.add(streamingRadio);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(deliveryPanel, gridBagConstraints);

        defaultRootLabel.setText(bundle.getString("Default_root_object"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(defaultRootLabel, gridBagConstraints);

        defaultRootField.setPreferredSize(new Dimension(11, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(defaultRootField, gridBagConstraints);

        exampleLabel.setText(Translations.getMessage("e.g.") + ", index.htm");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(exampleLabel, gridBagConstraints);

        cnameButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        addCnameButton.setText("+");
        addCnameButton.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                // The dialog returns null when cancelled. Blank or whitespace-only input is
                // ignored, while other input is stored untrimmed. Duplicates are not checked.
                String cname = JOptionPane.showInputDialog(DistributionDialog.this,
                        Translations
                        .getMessage("Please_input_your_alternative_domain_name_(CNAME)"),
                        "CNAME", JOptionPane.INFORMATION_MESSAGE);
                if (cname != null && !cname.trim().equals("")) {
                    cnameModel.addElement(cname);

                }
            }
        });
        cnameButtonPanel.add(addCnameButton);

        removeCnameButton.setText("-");
        removeCnameButton.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                // Returns when nothing is selected (-1). The confirm dialog offers Yes, No and
                // Cancel, and only Yes removes the entry; No, Cancel and closing the dialog leave
                // the list unchanged.
                int selIndex = cnameList.getSelectedIndex();
                if (selIndex < 0) {
                    return;
                }

                int ret = JOptionPane.showConfirmDialog(DistributionDialog.this,
                        Translations
                        .getMessage("Do you want to remove the CNAME?"),
                        Translations.getMessage("Confirm"),
                        JOptionPane.YES_NO_CANCEL_OPTION);

                if (ret == JOptionPane.YES_OPTION) {
                    cnameModel.remove(selIndex);
                }

            }
        });
        cnameButtonPanel.add(removeCnameButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        formPanel.add(cnameButtonPanel, gridBagConstraints);

        mainPanel.add(formPanel, BorderLayout.CENTER);

        generalTab.add(mainPanel, BorderLayout.CENTER);

        logsPanel.setBorder(BorderFactory.createTitledBorder(bundle
                .getString("Logs")));
        logsPanel.setLayout(new BorderLayout());

        generalTab.add(logsPanel, BorderLayout.SOUTH);

        tabs.addTab(bundle.getString("General"), generalTab);

        originTab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        originTab.setLayout(new BorderLayout());

        originsPanel.setLayout(new BorderLayout());

        // Single selection means getSelectedRow identifies the one origin that Edit or Delete acts
        // on.
        originsTable.setModel(originsModel);
        originsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        originsScroll.setViewportView(originsTable);

        originsPanel.add(originsScroll, BorderLayout.CENTER);

        originButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        addOriginButton.setText(bundle.getString("Add"));
        addOriginButton.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                // A null origin argument makes this an add rather than an edit. The dialog's
                // confirmed and origin fields are read as soon as setVisible returns, and the
                // origin is appended only when confirmed is set and origin is non-null.
                ConfigDialog dialog = new ConfigDialog(
                         DistributionDialog.this,
                         null,
                         bucketNames,
                         bucketName,
                         connectionProvider,
                         connectionInfo,
                         identities);
                 dialog.setVisible(true);
                 if (dialog.confirmed && dialog.origin!= null) {
                     originsModel.addOrigin(dialog.origin);
                 }
            }
        });
        originButtonsPanel.add(addOriginButton);

        editOriginButton.setText(bundle.getString("Edit"));
        editOriginButton.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                // getSelectedRow returns -1 with no selection, so the range check prevents an edit
                // when nothing is chosen or the list is null. A confirmed result replaces the
                // origin at the same row.
                int rowIndex = originsTable.getSelectedRow();
                if (originsModel.getOrigins() != null 
                         && rowIndex >= 0 && rowIndex < originsModel.getOrigins().size()) {
                     ConfigDialog dialog = new ConfigDialog(
                             parentWindow,
                             (Origin) originsModel.getOrigins().get(rowIndex),
                             bucketNames,
                             bucketName,
                             connectionProvider,
                             connectionInfo,
                             identities);
                         dialog.setVisible(true);
                         if (dialog.confirmed && dialog.origin != null) {
                             originsModel.update(rowIndex, dialog.origin);
                         }
                    }
            }
        });
        originButtonsPanel.add(editOriginButton);

        deleteOriginButton.setText(bundle.getString("Delete"));
        deleteOriginButton.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                // With no selection, -1 is passed straight to OriginTableModel.delete.
                int rowIndex = originsTable.getSelectedRow();
                originsModel.delete(rowIndex);

            }
        });
        originButtonsPanel.add(deleteOriginButton);

        originsPanel.add(originButtonsPanel, BorderLayout.SOUTH);

        originTab.add(originsPanel, BorderLayout.CENTER);

        originHeaderPanel.setLayout(new BorderLayout());
        originHeaderPanel.add(originSeparator, BorderLayout.SOUTH);

        originTablePanel.setLayout(new BorderLayout());
        originHeaderPanel.add(originTablePanel, BorderLayout.CENTER);

        originTitleLabel.setFont(new Font("Lucida Grande", 1, 13));
        originTitleLabel.setText(bundle.getString("Origin"));
        originHeaderPanel.add(originTitleLabel, BorderLayout.NORTH);

        originDescription.setColumns(20);
        originDescription.setRows(5);
        originDescription
                .setText(bundle
                        .getString("Origin_can_be_either_an_Amazon_S3_bucket_or_a_web_server"));
        originHeaderPanel.add(originDescription, BorderLayout.CENTER);

        originTab.add(originHeaderPanel, BorderLayout.NORTH);

        tabs.addTab(bundle.getString("Origin"), originTab);

        cacheBehaviorTab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
                10));
        cacheBehaviorTab.setLayout(new BorderLayout());

        behaviorsPanel.setLayout(new BorderLayout());

        behaviorsTable.setModel(behaviorsModel);
        behaviorsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        behaviorsScroll.setViewportView(behaviorsTable);

        behaviorsPanel.add(behaviorsScroll, BorderLayout.CENTER);

        behaviorButtonsWrapper.setLayout(new BorderLayout());

        addBehaviorButton.setText(bundle.getString("Add"));
        addBehaviorButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                // A new behavior starts blank and is passed to the dialog with the default flag
                // set to false. If confirmed, it is inserted at row 0, so the default behavior
                // stays in the last row.
                CacheBehavior behavior = new CacheBehavior();
                CacheBehaviorDialog dialog = new CacheBehaviorDialog(
                        DistributionDialog.this,
                        behavior,
                        false, 
                        originsModel.origins);
                dialog.setVisible(true);
                if (dialog.confirmed) {
                    behaviorsModel.add(0, dialog.cacheBehavior);
                }
            }
        });
        behaviorButtonsPanel.add(addBehaviorButton);

        editBehaviorButton.setText(bundle.getString("Edit"));
        editBehaviorButton.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                // Returns when getBehavior gives null for the selected row. The third argument
                // tells the dialog it is editing the default behavior exactly when the row is the
                // last one; for example, row 3 in a four-row table.
                int rowIndex = behaviorsTable.getSelectedRow();
                CacheBehavior behavior = behaviorsModel.getBehavior(rowIndex);
                if (behavior == null)
                 {
					return;
				}
                CacheBehaviorDialog dialog = new CacheBehaviorDialog(
                        DistributionDialog.this, behavior, 
                        rowIndex == behaviorsModel.getRowCount() - 1, 
                        	originsModel.origins);
                dialog.setVisible(true);
                if (dialog.confirmed) {
                    behaviorsModel.update(rowIndex, dialog.cacheBehavior);
                }

            }
        });
        behaviorButtonsPanel.add(editBehaviorButton);

        deleteBehaviorButton.setText(bundle.getString("Delete"));
        deleteBehaviorButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                // The selection listener set up in populateFields disables this button on the last
                // row, which keeps the default behavior from being deleted through the button.
                behaviorsModel.delete(behaviorsTable.getSelectedRow());
            }
        });
        behaviorButtonsPanel.add(deleteBehaviorButton);

        behaviorButtonsWrapper.add(behaviorButtonsPanel, BorderLayout.WEST);

        moveUpButton.setText(bundle.getString("Move_Up"));
        moveUpButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                // After a successful move the moved behavior is reselected at its new row (for
                // example row 2 becomes row 1), so repeated clicks keep moving the same behavior.
                int rowIndex = behaviorsTable.getSelectedRow();
                boolean succ = behaviorsModel.moveUp(rowIndex);
                
                if (succ) {
                	behaviorsTable.setRowSelectionInterval(
                            rowIndex - 1, rowIndex - 1);
                }
            }
        });
        originMoveButtonsPanel.add(moveUpButton);

        moveDownButton.setText(bundle.getString("Move_Down"));
        moveDownButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                // Mirrors Move Up: a behavior at row 1 that moves down is reselected at row 2.
                int rowIndex = behaviorsTable.getSelectedRow();
                boolean succ = behaviorsModel.moveDown(rowIndex);
                if (succ) {
                	behaviorsTable.setRowSelectionInterval(
                            rowIndex + 1, rowIndex + 1);
                }
            }
        });
        originMoveButtonsPanel.add(moveDownButton);

        behaviorButtonsWrapper.add(originMoveButtonsPanel, BorderLayout.EAST);

        behaviorsPanel.add(behaviorButtonsWrapper, BorderLayout.PAGE_END);
        behaviorsPanel.add(behaviorsSeparator, BorderLayout.PAGE_START);

        cacheBehaviorTab.add(behaviorsPanel, BorderLayout.CENTER);

        cacheHeaderPanel.setLayout(new BorderLayout());

        cacheBehaviorLabel.setFont(new Font("Lucida Grande", 1, 13));
        cacheBehaviorLabel.setText(bundle.getString("Cache_Behavior"));
        cacheHeaderPanel.add(cacheBehaviorLabel, BorderLayout.CENTER);

        behaviorDescription.setColumns(20);
        behaviorDescription.setRows(5);
        behaviorDescription
                .setText(bundle
                        .getString("A_cache_behavior_lets_you_configure_a_variety_of_CloudFront_functionality"));
        cacheHeaderPanel.add(behaviorDescription, BorderLayout.PAGE_END);

        cacheBehaviorTab.add(cacheHeaderPanel, BorderLayout.NORTH);

        
        tabs.addTab(bundle.getString("Cache_Behavior"), cacheBehaviorTab);

        privateTab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        privateTab.setLayout(new BorderLayout());

        privateOptionsPanel.setLayout(new BorderLayout());

        privateCheck.setText(bundle.getString("Enable_Private_Distribution"));
        // Enabling private content needs an S3 origin; without one, a warning is shown and the box
        // is unticked again. Once enabled, the identity work starts in ListIdentitiesThread while
        // this handler goes on to copy the default behavior's existing non-self signers into the
        // list. Unticking only disables the signer buttons and does not clear the signers or the
        // identity.
        privateCheck.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                if (privateCheck.isSelected()) {
                    S3Origin origin = originsModel.getS3Origin();
                    if (origin == null) {
                        JOptionPane.showMessageDialog(DistributionDialog.this,
                                Translations
                                .getMessage("Private distribution needs to have at least "
                                        + "one S3 origin."),
                                        Translations.getMessage("Warning"),
                                        JOptionPane.ERROR_MESSAGE);
                        privateCheck.setSelected(false);
                        return;
                    }
                    new ListIdentitiesThread().start();

                    CacheBehavior defaultBehavior = behaviorsModel
                            .getBehavior(behaviorsModel.getRowCount() - 1);
                    if (defaultBehavior != null && defaultBehavior.hasTrustedSignerAwsAccountNumbers())
                     {
						// This sets the enabled state, not the selected state, of the self check
						// box, from whether "self" is already among the default behavior's
						// signers.
						addSelfCheck.setEnabled(defaultBehavior.isTrustedSignerSelf());

						String[] signers = defaultBehavior.getTrustedSignerAwsAccountNumbers();
						if (signers != null && signers.length > 0) {
							// The signers list is cleared before refilling, so the default
							// behavior's signers replace whatever was shown. "self" is left out
							// because the check box represents it.
							DefaultListModel dlm = (DefaultListModel) signersList.getModel();
							dlm.clear();
							for (int i = 0; i < signers.length; i++) {
								if (!"self".equals(signers[i])) {
									dlm.addElement(signers[i]);
								}
							}
						}
					}
                } 

                addSignerButton.setEnabled(privateCheck.isSelected());
                removeSignerButton.setEnabled(privateCheck.isSelected());

            }
        });
        privateOptionsPanel.add(privateCheck, BorderLayout.NORTH);

        signersPanel.setBorder(BorderFactory.createTitledBorder(bundle
                .getString("Trusted_Signers")));
        signersPanel.setPreferredSize(new Dimension(390, 200));
        signersPanel.setLayout(new GridBagLayout());

        addSignerButton.setText("+");
        addSignerButton.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                DefaultListModel listModel = (DefaultListModel) signersList
                        .getModel();
                // The limit counts only list entries, and "self" is never stored in the list, so a
                // sixth account is refused while "self" remains allowed on top of the five.
                if (listModel.getSize() >= 5) {
                    JOptionPane
                            .showMessageDialog(DistributionDialog.this,
                                    Translations
                                    .getMessage("You can add up to 5 trust signers other than you"));
                    return;
                }
                String value = JOptionPane
                        .showInputDialog(
                                DistributionDialog.this,
                                Translations
                                .getMessage("Trust Signer's Account Number (e.g., XXXX-XXXX-XXXX)"),
                                Translations
                                .getMessage("Add Trust Signer"),
                                JOptionPane.QUESTION_MESSAGE);
                // Only a cancelled prompt (null) is rejected; any other text, including an empty
                // string, is added. syncTrustedSigners then writes the new list into the default
                // behavior.
                if (value != null) {
                    listModel.addElement(value);
                    syncTrustedSigners();
                }
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 6, 3, 6);
        signersPanel.add(addSignerButton, gridBagConstraints);

        removeSignerButton.setText("-");
        removeSignerButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {

                // Removes the selected signer and rewrites the default behavior's signers so that
                // the model matches the visible list.
                int selIndex = signersList.getSelectedIndex();
                if (selIndex >= 0) {
                    DefaultListModel listModel = (DefaultListModel) signersList
                            .getModel();
                    listModel.remove(signersList.getSelectedIndex());
                    syncTrustedSigners();
                }
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        signersPanel.add(removeSignerButton, gridBagConstraints);

        signersScroll.setPreferredSize(new Dimension(400, 82));

        // Every later cast of signersList.getModel() to DefaultListModel depends on this model
        // type.
        signersList.setModel(new javax.swing.DefaultListModel());
        signersList.setVisibleRowCount(5);
        signersScroll.setViewportView(signersList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 6, 6);
        signersPanel.add(signersScroll, gridBagConstraints);

        // Ticked by default, so "self" leads the signer array unless the user clears it. Toggling
        // re-syncs the default behavior at once.
        addSelfCheck.setSelected(true);
        addSelfCheck.setText(bundle.getString("Add_Myself_as_a_Trusted_Signer"));
        addSelfCheck.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                syncTrustedSigners();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 3, 6);
        signersPanel.add(addSelfCheck, gridBagConstraints);

        privateOptionsPanel.add(signersPanel, BorderLayout.SOUTH);

        oaiPanel.setBorder(BorderFactory.createTitledBorder(bundle
                .getString("Origin_Access_Identity")));
        oaiPanel.setPreferredSize(new Dimension(390, 180));
        oaiPanel.setLayout(new GridBagLayout());

        oaiIdLabel.setText(bundle.getString("ID"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        oaiPanel.add(oaiIdLabel, gridBagConstraints);

        oaiCombo.setPreferredSize(new Dimension(400, 22));
        // Besides user picks, this listener also runs when the worker threads select or add the
        // first item, because JComboBox fires action events when its selection changes. A null
        // selection, as with an empty combo, is ignored.
        oaiCombo.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent evt) {
                String oaiid = (String) oaiCombo.getSelectedItem();
                if (oaiid == null) {
                    return;
                }
                // The selected id is the key into the Site's bandwidthLimits map. An identity
                // found there fills the canonical user id and comment fields and is applied to the
                // S3 origin through syncTrustedSigners. An unknown id clears both fields and
                // leaves the origin untouched.
                Site site = (Site) connectionProvider.getSite();
                OriginAccessIdentity oai = site.bandwidthLimits.get(oaiid);

                if (oai != null) {
                    oaiCommentField.setText(commentOf(oai));
                    oaiIdField.setText(oai.getS3CanonicalUserId());
                    syncTrustedSigners();
                    return;
                }
                oaiCommentField.setText("");
                oaiIdField.setText("");
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        oaiPanel.add(oaiCombo, gridBagConstraints);

        s3CanonicalIdLabel.setText(bundle.getString("S3_Canonical_User_ID"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        oaiPanel.add(s3CanonicalIdLabel, gridBagConstraints);

        oaiIdField.setEditable(false);
        oaiIdField.setPreferredSize(new Dimension(400, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        oaiPanel.add(oaiIdField, gridBagConstraints);

        oaiCommentLabel.setText(bundle.getString("Comment"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        oaiPanel.add(oaiCommentLabel, gridBagConstraints);

        oaiCommentField.setEditable(false);
        oaiCommentField.setPreferredSize(new Dimension(400, 28));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        oaiPanel.add(oaiCommentField, gridBagConstraints);

        privateOptionsPanel.add(oaiPanel, BorderLayout.CENTER);

        privateTab.add(privateOptionsPanel, BorderLayout.CENTER);

        privateHeaderPanel.setLayout(new BorderLayout());

        privateTitleLabel.setFont(new Font("Lucida Grande", 1, 13));
        privateTitleLabel.setText(bundle.getString("Private_Distribution"));
        privateHeaderPanel.add(privateTitleLabel, BorderLayout.NORTH);

        privateDescription.setColumns(20);
        privateDescription.setRows(5);
        privateDescription
                .setText(bundle
                        .getString("This_private_distribution_wizard_helps_to_create_"
                                + "a_default_private_distribution"));
        privateHeaderPanel.add(privateDescription, BorderLayout.CENTER);
        privateHeaderPanel.add(privateSeparator, BorderLayout.SOUTH);

        privateTab.add(privateHeaderPanel, BorderLayout.PAGE_START);

        tabs.addTab(bundle.getString("Private_Content"), privateTab);

        getContentPane().add(tabs, BorderLayout.CENTER);
        
        // pack lays out the components before populateFields adds the logging panel. The fixed
        // setSize that follows then replaces the packed size.
        pack();
        populateFields();
        setSize(700, 650);
    }
    
    /**
     * The logging panel must exist first, because both branches below and the delivery radio
     * listeners use it. On update, LoadConfigThread starts here and runs alongside the rest of
     * this method, so the summary values filled in below may later be overwritten by
     * loadDistribution. On create, an S3 origin for bucketName is seeded and the default behavior
     * is pointed at it.
     */
    private void populateFields() {
        this.loggingPanel = new LoggingSettingsPanel(
                (Site) connectionProvider.getSite(), 
                Translations.getMessage("Enable CloudFront Access Logging"),
                bucketNames,
                bucketName);

        // One plain DefaultTableCellRenderer instance is registered as the default renderer for
        // each column class the table models report.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        for (int i = 0; i < OriginTableModel.COL_NAMES.length; i++) {
            originsTable.setDefaultRenderer(
                    originsTable.getModel().getColumnClass(i), renderer);
        }
        for (int i = 0; i < CacheBehaviorTableModel.COL_NAMES.length; i++) {
            behaviorsTable.setDefaultRenderer(
                    originsTable.getModel().getColumnClass(i), renderer);
        }

        ListSelectionModel listSelectionModel = behaviorsTable
                .getSelectionModel();
        listSelectionModel
                .addListSelectionListener(new ListSelectionListener() {
                    // The rules keep the last (default) row fixed. Example with four rows, 0 to 3:
                    // row 0 allows delete and down but not up; row 2 allows delete and up but not
                    // down (2 < 2 is false), since moving it would pass the default; row 3 allows
                    // none of them. With no selection (-1), down is enabled because -1 < rowCount
                    // - 2.
                    public final void valueChanged(final ListSelectionEvent e) {
                        deleteBehaviorButton.setEnabled(behaviorsTable
                                .getSelectedRow() != behaviorsTable.getRowCount() - 1);
                        moveUpButton.setEnabled(behaviorsTable.
                                getSelectedRow() != 0
                                && behaviorsTable.getSelectedRow() != 
                                	behaviorsTable.getRowCount() - 1);
                        moveDownButton
                                .setEnabled(behaviorsTable.getSelectedRow() < 
                                		behaviorsTable.getRowCount() - 2);
                    }
                });

        if (commandType == COMMAND_UPDATE) {
            // Logging starts out unset; loadDistribution later applies the real LoggingStatus once
            // the configuration arrives.
            loggingPanel.setS3Config((LoggingStatus) null);

            // The delivery type follows the Java class of the summary, and the radios are disabled
            // below so the type cannot change during an update.
            if (distribution instanceof StreamingDistribution) {
                streamingRadio.setSelected(true);
            } else {
                streamingRadio.setSelected(false);
            }
            new LoadConfigThread().start();
            
            streamingRadio.setEnabled(false);
            downloadRadio.setEnabled(false);

            // These values come from the summary's configuration so that something shows while the
            // full configuration is still loading.
            if (distribution.getConfig() != null) {
                String[] cnames = distribution.getConfig().getCNAMEs();
                cnameModel.clear();
                for (int i = 0; i < cnames.length; i++) {
                    cnameModel.addElement(cnames[i]);
                }
                enabledCheck.setSelected(distribution.getConfig().isEnabled());
                if (distribution.getConfig().getComment() != null) {
                    commentField.setText(distribution.getConfig().getComment());
                 }

            }

            domainField.setText(distribution.getDomainName());
            statusField.setText(distribution.getStatus());

        } else if (commandType == COMMAND_CREAT) {
            domainNameLabel.setVisible(false);
            domainField.setVisible(false);
            statusLabel.setVisible(false);
            statusField.setVisible(false);
            if (bucketName != null) {
                // The origin id comes from ConfigDialog.originName, and its domain is the bucket
                // name plus ".s3.amazonaws.com"; for example, bucket "media" gives
                // "media.s3.amazonaws.com". The default behavior targets that id so a new
                // distribution has a complete route.
                String oname = ConfigDialog.originName(true, bucketName);
                originsModel.addOrigin(
                        new S3Origin(oname, bucketName
                                + ".s3.amazonaws.com", null));
                behaviorsModel.getDefaultBehavior().setTargetOriginId(oname);
            }

            loggingPanel.setS3Config((LoggingStatus) null);

            // A new distribution's comment defaults to the current time, formatted with the
            // application's date format and followed by a fixed suffix.
            String createTime = GlobalOptions.getInstance().getDateFormat()
                    .format(new java.util.Date(System.currentTimeMillis()));
            commentField.setText(createTime + " created by DalriNex");
        }

        // Added last, after setS3Config, so the panel is placed in the Logs area already
        // configured.
        logsPanel.add(loggingPanel, BorderLayout.CENTER);

    }
    
    private String[] getCnames() {
        // The array keeps the list order. The casts hold because the add button and the loaders
        // only ever insert strings.
        String[] cnames = new String[cnameModel.size()];
        for (int i = 0; i < cnameModel.size(); i++) {
            cnames[i] = (String) cnameModel.get(i);
        } 
        return cnames;
    }
    
    /**
     * Pushes the private-content choices into the models. First the selected identity is set on
     * the S3 origin through originsModel, if both exist. Then the signer array is built with
     * "self" first when ticked, followed by each list entry, and written to the last (default)
     * behavior. Example: with self ticked and the list holding "A" and "B", the result is ["self",
     * "A", "B"]; with self unticked and an empty list, it is an empty array, not null.
     */
    private void syncTrustedSigners() {
        String oaiid = (String) oaiCombo.getSelectedItem();
        if (oaiid != null) {
            S3Origin origin = originsModel.getS3Origin();
            if (origin != null) {
                originsModel.setOriginAccessIdentity(oaiid);
            }
        }
        List<String> list = new ArrayList<String>();
        if (addSelfCheck.isSelected()) {
            list.add("self");
        }

        DefaultListModel dlm = (DefaultListModel) signersList.getModel();
        for (int i = 0; i < dlm.getSize(); i++) {
            list.add(dlm.get(i).toString());
        }

        CacheBehavior defaultBehavior = behaviorsModel.getBehavior(behaviorsModel.getRowCount()-1);

        // Because the array is sized to the list, toArray fills this exact array rather than
        // allocating a new one.
        String[] signers = new String[list.size()];
        if (defaultBehavior != null) {
            defaultBehavior.setTrustedSignerAwsAccountNumbers((String[]) list.toArray(signers));
        }

    }
    
    /** The comment of an origin access identity; identities from a listing carry none. */
    private static String commentOf(OriginAccessIdentity oai) {
        // A missing config gives an empty string; otherwise the stored comment is returned as is,
        // which can itself be null.
        return oai.getConfig() == null ? "" : oai.getConfig().getComment();
    }
    
    /**
     * Fills every tab from a full configuration fetched by LoadConfigThread. Origins and behaviors
     * are replaced only when present in the configuration, the CNAME list is rebuilt, and the
     * enabled flag is copied. The comment is overwritten only when the configuration has one.
     * Private content is considered on when the S3 origin carries an identity.
     */
    public final void loadDistribution(DistributionConfig config) {

        loggingPanel.setS3Config(config.getLoggingStatus());
        defaultRootField.setText(config.getDefaultRootObject());
        
        if (config.getOrigins() != null) {
            originsModel.setOrigins(config.getOrigins());
        }
        
        if (config.getDefaultCacheBehavior() != null) {
	        behaviorsModel.setDefaultBehaviour(
	                config.getDefaultCacheBehavior(), config.getCacheBehaviors());
        }
        String[] cnames = config.getCNAMEs();
        cnameModel.clear();
        for (int i = 0; i < cnames.length; i++) {
            cnameModel.addElement(cnames[i]);
        }
        enabledCheck.setSelected(config.isEnabled());
        if (config.getComment() != null) {
            commentField.setText(config.getComment());
        }

        S3Origin origin = originsModel.getS3Origin();
        if (origin != null && origin.getOriginAccessIdentity() != null) {
            privateCheck.setSelected(true);
            String oai = origin.getOriginAccessIdentity();
            // LoadConfigThread usually fills the combo before calling this method, so the identity
            // is added only when the combo is empty. Selecting it can trigger the combo listener.
            if (oaiCombo.getItemCount() == 0) {
                oaiCombo.addItem(oai);
            }
            oaiCombo.setSelectedItem(oai);
            Site site = (Site) connectionProvider.getSite();
            // The cache is keyed by the prefixed identity id, so the origin's value is prefixed
            // here before the lookup. A miss leaves the canonical id and comment fields as they
            // were.
            OriginAccessIdentity oaiobj = 
            		site.bandwidthLimits.get("origin-access-identity/cloudfront/" + oai);
            if (oaiobj != null) {
                oaiIdField.setText(oaiobj.getS3CanonicalUserId());
                if (oaiobj.getConfig() != null && oaiobj.getConfig().getComment() != null) {
                    oaiCommentField.setText(oaiobj.getConfig().getComment());
                 }

            }
        } else {
            privateCheck.setSelected(false);
        }

        CacheBehavior defaultBehavior = behaviorsModel.
        		getBehavior(behaviorsModel.getRowCount()-1);
        if (defaultBehavior != null) {
            // Self is ticked only when the default behavior has signers and "self" is one of them.
            // The other signers are appended to the list model, with "self" left out because the
            // check box stands for it.
            addSelfCheck.setSelected(defaultBehavior.hasTrustedSignerAwsAccountNumbers()
                    && defaultBehavior.isTrustedSignerSelf());

            String[] signers = defaultBehavior.getTrustedSignerAwsAccountNumbers();
            if (signers != null) {
                DefaultListModel dlm = (DefaultListModel) signersList
                        .getModel();
                for (int i = 0; i < signers.length; i++) {
                    if (!"self".equals(signers[i])) {
                        dlm.addElement(signers[i]);
                    }
                }
            }
        } 

    }
    
    /**
     * Builds a detached Distribution from the form without contacting the service. Pass null as
     * the id when creating and the existing id when updating. A blank default root object becomes
     * null. When logging is enabled, the selected bucket, or else the panel's default bucket, gets
     * the S3 host suffix; for example, "logs" becomes "logs.s3.amazonaws.com".
     */
    public final Distribution createDistribution(String distributionId) {
        LoggingStatus logging = null;
        String comment = commentField.getText().trim();
        String defaultRootObject;
        defaultRootObject = defaultRootField.getText().trim()
                .equals("") ? null : defaultRootField.getText().trim();
        if (loggingPanel.isLoggingEnabled()) {
            String bucket = loggingPanel.getSelectedBucket();
            if (bucket == null) {
				bucket = loggingPanel.getDefaultBucket();
			}
            if (bucket != null) {
                bucket = bucket + ".s3.amazonaws.com";
            }
            // An empty log prefix marks the field with the warning color and throws. CreateThread
            // and UpdateThread catch this in their RuntimeException branch and show the message in
            // the progress dialog.
            if (loggingPanel.prefixField.getText().trim().equals("")) {
                loggingPanel.prefixField.setBackground(AppResources.warningColor);
                throw new RuntimeException("Prefix is empty");
            }
            logging = new LoggingStatus(
                    bucket, loggingPanel.prefixField.getText().trim());
        }

        // The caller reference is taken from the fully loaded configuration first and falls back
        // to the summary. On create both are absent, so null is passed.
        String callerReference = null;
        if (loadedConfig != null) {
            callerReference = loadedConfig.getCallerReference();
        } else if (distribution != null && distribution.getConfig() != null) {
            callerReference = distribution.getConfig().getCallerReference();
        }
        Origin[] origins = new Origin[originsModel.getOrigins().size()];
        originsModel.getOrigins().toArray(origins);
        Distribution dist = null;
        // A streaming configuration takes no cache behaviors or default root object, only the
        // trusted signers collected from all behaviors. The download configuration below takes the
        // default behavior and the full behavior list separately.
        if (streamingRadio.isSelected()) {
            StreamingDistributionConfig newConfig = 
            				new StreamingDistributionConfig(
	            				origins,
	            				callerReference,
	            				getCnames(),
	            				comment,
	            				enabledCheck.isSelected(),
	            				logging,
	            				behaviorsModel.getAllTrustedSigners());
            
            // Status is set to "inProgress" and the time to now. Domain comes from the read-only
            // field, which is empty on create.
            dist = new StreamingDistribution(
            					distributionId, 
            					"inProgress", 
            					new Date(System.currentTimeMillis()), 
		                        domainField.getText(),
		                        null, newConfig);

            
        } else {
            CacheBehavior[] behaviors = 
            			new CacheBehavior[behaviorsModel.getBehaviors().size()];
             behaviorsModel.getBehaviors().toArray(behaviors);
            
            DistributionConfig newConfig = null;
            newConfig = new DistributionConfig(
            					origins, 
            					callerReference,
            					getCnames(),
            					comment,
            					enabledCheck.isSelected(),
                                logging, 
                                defaultRootObject,
                                behaviorsModel.getDefaultBehavior(),
                                behaviors);
           
            dist = new Distribution(
            					distributionId, 
            					"inProgress", 
            					new Date(System.currentTimeMillis()),
            					Long.valueOf(0),
		                        domainField.getText(),
		                        null, newConfig);

        }
        
        return dist;
    }
    
    /**
     * Runs once per update dialog, started from populateFields. It opens a session, fetches the
     * configuration for the distribution's id and type, and lists the origin access identities.
     * Each identity goes into the combo and the Site cache under its prefixed id, and then
     * loadDistribution fills the form. If the session or distribution is missing, the error is
     * logged and the thread returns before the try block, so the finally block only ever sees an
     * open session.
     */
    final class LoadConfigThread extends Thread {
    	
    	private DistributionDialog owner = DistributionDialog.this;
    	
        public final void run() {
            ProgressDialog dialog = new ProgressDialog(
                    owner,
            		Translations.getMessage("Get distribution config"),
                    Translations.getMessage("Get distribution config"));
            
            // The progress dialog starts collapsed. Error paths expand it so the logged message is
            // visible, and success paths close it.
            dialog.setExpanded(false, true);
            DialogUtils.center(dialog);
            dialog.setVisible(true);

            // Opened per operation and released in the finally block, whether the fetch succeeds
            // or throws.
            @SuppressWarnings("resource")
			RemoteSession session = RemoteSession.open(
                    connectionProvider,
            		connectionInfo);
            if (session == null || distribution == null) {
                dialog.log(Translations.getMessage("Error") + " " + Translations
                        .getMessage("Failed to create connection session"));
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
                return;
            }

            try {
                DistributionConfig config = session
                        .getDistributionConfig(
                        		streamingRadio.isSelected(), distribution.getId());
                if (config != null) {
                    dialog.setTitle(Translations
                            .getMessage("Retrieve Origin Access Identity List"));
                    CloudFrontService identityService = session.
                    		getIdentityService();
                    if (identityService != null) {
                        identities = identityService.getOriginAccessIdentityList();
                        if (identities != null && identities.size() > 0) {
                            for (int i = 0; i < identities.size(); i++) {
                                OriginAccessIdentity oai = 
                                		(OriginAccessIdentity) identities.get(i);
                                String oaiId = oai.getId();
							    if (oaiId == null) {
								    continue;
							    }

                                // Listed ids are normalized to the prefixed form so that they
                                // match the keys loadDistribution and the combo listener use.
                                // Identities with a null id are skipped entirely.
                                if (!oaiId.startsWith(
                                		"origin-access-identity/cloudfront/")) {
                                    oaiId = "origin-access-identity/cloudfront/" + oaiId;
                                }
                                oaiCombo.addItem(oaiId);
                                Site site = (Site) connectionProvider.getSite();
                                site.bandwidthLimits.put(oaiId, oai);
                            }
                        }
                    }

                    // Stored before loadDistribution runs so that createDistribution can reuse
                    // this configuration's caller reference on update.
                    loadedConfig = config;

                    loadDistribution(config);
                }

                dialog.onFinished(true);
                dialog.cancel();
                dialog.dispose();
            } catch (Exception e) {

                // Any failure, including one from loadDistribution, leaves the form partly filled
                // and keeps the progress dialog open and expanded with the message.
                dialog.log(Translations.getMessage("Error") + " " + e.getMessage());
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } finally {
                session.setView(null);
                session.close();
            }
        }
    }
    
    /**
     * Handles OK in create mode. It builds the configuration with createDistribution(null), sends
     * it, appends the distribution the service returns to the parent table's allItems and
     * re-applies the filters. This dialog is disposed only on success; on failure, the message is
     * logged and the form stays open for correction and another try.
     */
    final class CreateThread extends Thread {
    	private DistributionDialog owner = DistributionDialog.this;
        public final void run() {
            ProgressDialog dialog = new ProgressDialog(
            		owner, 
            		Translations.getMessage("New Distribution"),
                    Translations.getMessage("New"));
            dialog.setExpanded(false, true);
            DialogUtils.center(dialog);
            dialog.setVisible(true);

            RemoteSession session = RemoteSession.open(
            				connectionProvider, connectionInfo);
            // If no session can be opened, the thread ends here with nothing sent.
            if (session == null) {
                return;
            }

            try {
                Distribution dist = createDistribution(null);
                Distribution newDist = session
                            .createDistribution(dist.getConfig());
                    
                DistributionTableModel model = parentWindow.tableModel;
                model.allItems.add(newDist);
                model.applyFilters();
                

                dialog.onFinished(true);
                dialog.cancel();
                owner.dispose();
            } catch (IOException e) {
                dialog.log(Translations.getMessage("Error") + ": "
                        + e.getMessage());
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } catch (ServiceException e) {
                dialog.log(Translations.getMessage("Error") + ": "
                        + e.getMessage());
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } catch (RuntimeException e) {
                dialog.log(Translations.getMessage("Error") + ": "
                        + e.getMessage());
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } finally {
                session.setView(null);
                session.close();
            }
        }
    }
    
    /**
     * Handles OK in update mode. The configuration is rebuilt from the form under the original id
     * and sent with updateDistribution. The locally built distribution, not a server reply, then
     * replaces the original object in the parent table.
     */
    final class UpdateThread extends Thread {
        private DistributionDialog owner = DistributionDialog.this;
        public final void run() {
            ProgressDialog dialog = new ProgressDialog(
            		owner, 
            		Translations.getMessage("Update Distribution"),
                    Translations.getMessage("Update"));
            dialog.setExpanded(false, true);
            DialogUtils.center(dialog);
            dialog.setVisible(true);

            RemoteSession session = RemoteSession.open(
            				connectionProvider, connectionInfo);
            if (session == null) {
                return;
            }

            try {
                Distribution dist = owner.createDistribution(owner.distribution.getId());
                session.updateDistribution(dist.getId(), dist.getConfig());
                DistributionTableModel model = owner.parentWindow.tableModel;
                
                // The lookup uses the original summary object. If it is no longer in allItems
                // (index -1), the table is left unchanged, although the remote update has already
                // succeeded.
                int index = model.allItems.indexOf(owner.distribution);
                if (index >= 0) {
                    model.allItems.set(index, dist);
                    model.applyFilters();
                }


                dialog.onFinished(true);
                dialog.cancel();
                owner.dispose();
            } catch (IOException e) {
                dialog.log(Translations.getMessage("Error") + ": "
                        + e.getMessage());

                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } catch (ServiceException e) {

                dialog.log(Translations.getMessage("Error") + ": "
                        + e.getMessage());
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } catch (RuntimeException e) {
                
                dialog.log(Translations.getMessage("Error") + ": "
                        + e.getMessage());
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } finally {
                session.setView(null);
                session.close();
            }
        }


    }
    
    /**
     * Started each time private content is ticked. When identities are already known, it shows the
     * S3 origin's current identity in the combo and fields. Otherwise it creates a new identity
     * for the bucket, caches it under its prefixed id, adds and shows it, attaches it to the S3
     * origin, and records it in identities. Later runs therefore reuse that identity instead of
     * creating another.
     */
    final class ListIdentitiesThread extends Thread {
        private DistributionDialog owner = DistributionDialog.this;
        public final void run() {
            ProgressDialog dialog = new ProgressDialog(
            		owner, 
            		Translations.getMessage("List"),
                    Translations.getMessage("List Origin Access Identity"));
            dialog.setExpanded(false, true);
            DialogUtils.center(dialog);
            dialog.setVisible(true);

            RemoteSession session = RemoteSession.open(
            				connectionProvider, connectionInfo);

            Site site = (Site) connectionProvider.getSite();
            if (session == null) {
                return;
            }
            
            try {
                CloudFrontService identityService = session
                		.getIdentityService();
                if (identityService != null) {
                    // Reuse path: nothing is created. The combo and fields are set only when the
                    // S3 origin already has an identity.
                    if (identities != null && identities.size() > 0) {
                        S3Origin origin = originsModel.getS3Origin();
                        if (origin != null && origin.getOriginAccessIdentity() != null) {
                            if (oaiCombo.getItemCount() == 0) {
                                oaiCombo.addItem(
                                		origin.getOriginAccessIdentity());
                            }
                            oaiCombo.setSelectedItem(
                            		origin.getOriginAccessIdentity());

                            OriginAccessIdentity oai = 
                            	site.bandwidthLimits.get(origin.getOriginAccessIdentity());

                            if (oai != null) {
                                oaiIdField.setText(oai.getS3CanonicalUserId());
                                oaiCommentField.setText(commentOf(oai));
                            }
                        }


                    } else {
                        // Creation path, taken when no identities were listed or created earlier
                        // in this dialog. The comment names the bucket and is shown as is in the
                        // comment field.
                        String comment = "Automatically generated by DalriNex for bucket "
                                + bucketName;
                        OriginAccessIdentity oai = identityService
                                .createOriginAccessIdentity(null, comment);
                        if (oai != null) {
                            String oaiId = oai.getId();
                            
                            // Normalized the same way as in LoadConfigThread, so the cache key,
                            // the combo item and the id set on the origin all use the prefixed
                            // form.
                            if (oaiId != null && !oaiId.startsWith(
                            		"origin-access-identity/cloudfront/")) {
                                oaiId = "origin-access-identity/cloudfront/"
                                        + oaiId;
                            }
                            site.bandwidthLimits.put(oaiId, oai);
                            oaiCombo.addItem(oaiId);
                   
                            oaiIdField.setText(oai.getS3CanonicalUserId());
                            
                            oaiCommentField.setText(comment);
                                                        
                            S3Origin origin = originsModel.getS3Origin();
                            if (origin != null) {
                                originsModel.setOriginAccessIdentity(oaiId);
                            }
                            // no identities were loaded when creating a new distribution
                            if (identities == null) {
                                identities = new ArrayList<OriginAccessIdentity>();
                            }
                            // Recording the new identity makes the identities list non-empty, so
                            // the next tick of private content takes the reuse branch.
                            identities.add(oai);
                        }

                    }
                    dialog.onFinished(true);
                    dialog.cancel();
                } else {
                    // A missing CloudFront service is reported in the progress dialog rather than
                    // thrown, and the dialog is expanded to show it.
                    dialog.log(Translations.getMessage("Error")
                            + ": Failed to create the Cloud Front Service");
                    dialog.onFinished(true);
                    dialog.setExpanded(true, true);
                }
            } catch (IOException e) {
                dialog.log(Translations.getMessage("Error") + ": "
                        + e.getMessage());
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } catch (ServiceException e) {
                dialog.log(Translations.getMessage("Error") + ": "
                        + e.getMessage());
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } catch (CloudFrontServiceException e) {
                dialog.log(Translations.getMessage("Error") + ": "
                        + e.getMessage());
                dialog.onFinished(true);
                dialog.setExpanded(true, true);
            } finally {
                session.setView(null);
                session.close();
            }
        }
    }
    
}
