/*
 * Modal dialog that lets the user edit one CloudFront origin, either an S3 bucket origin or a
 * custom origin, and hands the result back through the package-private origin and confirmed
 * fields. The constructor builds the widgets in initComponents, then populate fills the domain and
 * identity combos and copies any given origin into the form through loadOrigin. The origin-type
 * radios call updateVisibility, which shows either the S3 controls or the custom controls and
 * regenerates the origin ID. Choosing an access identity may start a background task that writes
 * into canonicalUserIdField, commentField and identityByPath. The OK handler builds a new S3Origin
 * or CustomOrigin from whichever controls are visible.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.jets3t.service.model.cloudfront.CustomOrigin;
import org.jets3t.service.model.cloudfront.Origin;
import org.jets3t.service.model.cloudfront.OriginAccessIdentity;
import org.jets3t.service.model.cloudfront.S3Origin;

public final class ConfigDialog extends JDialog {

	/**
	 * Set to true only by the OK handler after an origin is built; Cancel or closing the window
	 * leaves it false.
	 */
	boolean confirmed = false;
	/**
	 * Holds the origin to edit on entry (null for a new one) and the newly built origin after OK;
	 * on cancel it keeps the value passed in.
	 */
	Origin origin = null;
	/**
	 * Raw domain list, turned into S3 domain names by S3Session.toS3Domains in populate.
	 */
	private String[] domains;
	/**
	 * May be null; when set, populate tries to preselect its .s3.amazonaws.com domain in
	 * domainCombo.
	 */
	private String bucketName;
	/**
	 * Package-private together with credentials so CreateBucketIdentityTask can open a remote
	 * session with them.
	 */
	FtpFile service;
	ContentView credentials;
	/**
	 * Listed in the identity combo by loadOrigin; may be null or empty, in which case only the
	 * blank and create entries appear.
	 */
	List<OriginAccessIdentity> identities;
	/**
	 * Cache keyed by the full origin-access-identity/cloudfront/ path, filled by loadOrigin and by
	 * CreateBucketIdentityTask; the identity combo listener reads it before starting a remote
	 * lookup.
	 */
	HashMap<String, OriginAccessIdentity> identityByPath = new HashMap<>();
    
	/**
	 * Stores the inputs before building widgets because populate and the listeners read them;
	 * populate must follow initComponents since it fills the combos created there.
	 */
	public ConfigDialog(JDialog mainUI, Origin origin, String[] domains, String bucketName,
			FtpFile service, ContentView credentials, List<OriginAccessIdentity> identities) {
        // Modal, so showing the dialog blocks the showing thread until OK, Cancel or closing
        // disposes it.
        super(mainUI, Translations.getMessage("Origin"), true);
        
        this.origin = origin;
        this.domains = domains;
        this.bucketName = bucketName;
        this.service = service;
		this.credentials = credentials;
		this.identities = identities;
        
        
        initComponents();
        populate();
        
        // position relative to the parent dialog
        DialogUtils.center(mainUI, this);       
    }
    
    /**
     * Creates every widget, lays out a header above a GridBagLayout form with the button row at
     * the bottom, and wires the listeners. Listeners registered here also fire during populate,
     * for example when items are added to or selected in the combos.
     */
    private void initComponents() {
        // Each group keeps its radios mutually exclusive: S3 versus custom origin type, and HTTP
        // only versus match viewer.
        originTypeGroup = new ButtonGroup();
        protocolGroup = new ButtonGroup();

        contentPanel = new JPanel();
        headerPanel = new JPanel();
        titleLabel = new JLabel();
        descriptionArea = new WrappedTextArea();
        separator = new JSeparator();
        formPanel = new JPanel();
        s3OriginRadio = new JRadioButton();
        customOriginRadio = new JRadioButton();
        typeLabel = new JLabel();
        domainLabel = new JLabel();
        customDomainField = new JTextField();
        domainCombo = new JComboBox<>();
        originIdLabel = new JLabel();
        originNameField = new JTextField();
        protocolLabel = new JLabel();
        httpOnlyRadio = new JRadioButton();
        matchViewerRadio = new JRadioButton();
        httpPortLabel = new JLabel();
        httpsPortLabel = new JLabel();
        httpPortSpinner = new JSpinner();
        httpsPortSpinner = new JSpinner();
        identityPanel = new JPanel();
        identityLabel = new JLabel();
        identityCombo = new JComboBox<>();
        canonicalUserIdField = new JTextField();
        canonicalUserLabel = new JLabel();
        commentField = new JTextField();
        commentLabel = new JLabel();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();

        // Closing the window disposes it without setting confirmed, so it behaves like Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.setLayout(new BorderLayout());

        headerPanel.setLayout(new BorderLayout());

        titleLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
        // Most labels are read straight from this bundle, while the dialog title and identity
        // panel title go through Translations.getMessage.
        ResourceBundle strings = ResourceBundle.getBundle("resources/bundle/strings");
        titleLabel.setText(strings.getString("Origin")); // NOI18N
        headerPanel.add(titleLabel, BorderLayout.NORTH);

        descriptionArea.setColumns(20);
        descriptionArea.setRows(5);
        descriptionArea.setText(strings.getString("Origin_ID_is_a_string_that_uniquely_distinguishes_this_origin")); // NOI18N
        headerPanel.add(descriptionArea, BorderLayout.CENTER);
        headerPanel.add(separator, BorderLayout.SOUTH);

        contentPanel.add(headerPanel, BorderLayout.NORTH);

        formPanel.setLayout(new GridBagLayout());

        originTypeGroup.add(s3OriginRadio);
        // S3 is the default type; loadOrigin switches to custom only when it loads a CustomOrigin.
        s3OriginRadio.setSelected(true);
        s3OriginRadio.setText(strings.getString("S3_Origin")); // NOI18N
        // Radio listeners fire on user clicks only; setSelected calls in loadOrigin do not fire
        // them, which is why populate calls updateVisibility itself.
        s3OriginRadio.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		updateVisibility();
        	}
        });
        // Form grid: column 0 holds right-aligned labels and columns 1 and 2 the inputs; rows 0 to
        // 2 are type, domain and ID, row 3 the identity panel, rows 6 to 8 the custom protocol and
        // ports.
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(s3OriginRadio, gridBagConstraints);

        originTypeGroup.add(customOriginRadio);
        customOriginRadio.setText(strings.getString("Custom_Origin")); // NOI18N
        customOriginRadio.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		updateVisibility();
        	}
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(customOriginRadio, gridBagConstraints);

        typeLabel.setText(strings.getString("Origin_Type")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        formPanel.add(typeLabel, gridBagConstraints);

        domainLabel.setText(strings.getString("Domain_Name")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        formPanel.add(domainLabel, gridBagConstraints);

        // Placeholder domain; it is hidden for S3 origins and replaced by loadOrigin for a custom
        // origin.
        customDomainField.setText("www.example.com"); // NOI18N
        customDomainField.setMaximumSize(new java.awt.Dimension(400, 28));
        customDomainField.setPreferredSize(new java.awt.Dimension(400, 28));
        // Both focus loss and every key release rewrite the origin ID from the domain, e.g. typing
        // cdn.site.test gives Custom-cdn.site.test, replacing any ID typed by hand.
        customDomainField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
            	originNameField.setText("Custom-" + customDomainField.getText());
            }
        });
        customDomainField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
            	updateCustomName();
            }
        });
        // Shares cell (1,1) with domainCombo; updateVisibility keeps exactly one of the two
        // visible.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(customDomainField, gridBagConstraints);

        domainCombo.setMaximumSize(new java.awt.Dimension(400, 27));
        domainCombo.setPreferredSize(new java.awt.Dimension(400, 27));
        // Fires on user choice and on programmatic changes such as the first addItem or
        // setSelectedItem in populate, so the origin ID follows the chosen bucket domain.
        domainCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	updateS3Name();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(domainCombo, gridBagConstraints);

        originIdLabel.setText(strings.getString("Origin_ID")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        formPanel.add(originIdLabel, gridBagConstraints);

        originNameField.setMaximumSize(new java.awt.Dimension(300, 28));
        originNameField.setPreferredSize(new java.awt.Dimension(400, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(originNameField, gridBagConstraints);

        protocolLabel.setText(strings.getString("Origin_Protocol_Policy")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        formPanel.add(protocolLabel, gridBagConstraints);

        protocolGroup.add(httpOnlyRadio);
        httpOnlyRadio.setText(strings.getString("HTTP_only")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        formPanel.add(httpOnlyRadio, gridBagConstraints);

        protocolGroup.add(matchViewerRadio);
        matchViewerRadio.setSelected(true);
        matchViewerRadio.setText(strings.getString("Match_viewer")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        formPanel.add(matchViewerRadio, gridBagConstraints);

        httpPortLabel.setText(strings.getString("HTTP_port")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        formPanel.add(httpPortLabel, gridBagConstraints);

        httpsPortLabel.setText(strings.getString("HTTPS_port")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        formPanel.add(httpsPortLabel, gridBagConstraints);

        // Ports start at 80 and 443, must be at least 1, have no upper bound and step by 1; the
        // values are Integers, which the OK handler relies on when casting.
        httpPortSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(80), Integer.valueOf(1), null, Integer.valueOf(1)));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(httpPortSpinner, gridBagConstraints);

        httpsPortSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(443), Integer.valueOf(1), null, Integer.valueOf(1)));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(httpsPortSpinner, gridBagConstraints);

        // Groups the private-distribution identity controls; updateVisibility shows it only for S3
        // origins.
        identityPanel.setBorder(BorderFactory.createTitledBorder(Translations.getMessage("Private Distribution")+" - "+Translations.getMessage("Origin Access Identity")));
        identityPanel.setLayout(new GridBagLayout());

        identityLabel.setText(strings.getString("Origin_Access_Identity")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        identityPanel.add(identityLabel, gridBagConstraints);

        identityCombo.setMaximumSize(new java.awt.Dimension(400, 27));
        identityCombo.setPreferredSize(new java.awt.Dimension(400, 27));
        // Runs on every selection change, including those made by populate and loadOrigin. A blank
        // entry means no identity; an entry starting with < is the create placeholder from
        // populate; any other entry is a full identity path.
        identityCombo.addActionListener(new java.awt.event.ActionListener() {
        	public void actionPerformed(java.awt.event.ActionEvent event) {
        		if(identityCombo.getSelectedItem()==null || identityCombo.getSelectedItem().toString().trim().equals(""))
        			return;
        		String identity = identityCombo.getSelectedItem().toString().trim();
        		if(identity.startsWith("<")) {
					// The remote work runs on its own thread so this listener returns to the event
					// thread at once while the modal dialog stays open.
					Thread thread = new Thread(new CreateOriginAccessIdentityTask(ConfigDialog.this));
					thread.start();
				}else {
					OriginAccessIdentity limit = identityByPath.get(identity);
					// The cache is used only when the identity, its config and its comment are all
					// present.
					if(limit!=null && limit.getConfig()!=null && limit.getConfig().getComment()!=null) {
						canonicalUserIdField.setText(limit.getS3CanonicalUserId());
						commentField.setText(limit.getConfig().getComment());
					}else {
						// a listed identity carries no comment: fetch the whole identity
						Thread thread = new Thread(new CreateBucketIdentityTask(ConfigDialog.this, identity));
						thread.start();
					}
				}
        	}
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        identityPanel.add(identityCombo, gridBagConstraints);

        // Read-only: these two fields only display the chosen identity's values, set by this
        // listener or by CreateBucketIdentityTask.
        canonicalUserIdField.setEditable(false);
        canonicalUserIdField.setPreferredSize(new java.awt.Dimension(400, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        identityPanel.add(canonicalUserIdField, gridBagConstraints);

        canonicalUserLabel.setText(strings.getString("S3_Canonical_User_ID")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        identityPanel.add(canonicalUserLabel, gridBagConstraints);

        commentField.setEditable(false);
        commentField.setPreferredSize(new java.awt.Dimension(400, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        identityPanel.add(commentField, gridBagConstraints);

        commentLabel.setText(strings.getString("Comment")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        identityPanel.add(commentLabel, gridBagConstraints);

        // The identity panel spans all three form columns in row 3.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        formPanel.add(identityPanel, gridBagConstraints);

        contentPanel.add(formPanel, BorderLayout.CENTER);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        okButton.setText(strings.getString("ok")); // NOI18N
        // Validates the controls for the selected type, marks a missing input with
        // AppResources.warningColor and returns without closing; otherwise it builds the origin
        // and closes.
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	Origin origin = null;
            	ConfigDialog instance = ConfigDialog.this;
            	if(s3OriginRadio.isSelected()){
            		if(domainCombo.getSelectedItem()==null){
            			domainCombo.setBackground(AppResources.warningColor);
						return;
					}
            		// Clears an earlier warning by borrowing the normal background of another
            		// field.
            		domainCombo.setBackground(customDomainField.getBackground());
            		// A blank identity gives an S3Origin whose access identity is null.
            		if(identityCombo.getSelectedItem()==null || identityCombo.getSelectedItem().toString().trim().equals("")){
            			origin = new S3Origin(originNameField.getText().trim(), domainCombo.getSelectedItem().toString(), null);
            		}else{
            			String identity = identityCombo.getSelectedItem().toString().trim();
            			// Ensures the full path form, e.g. ABC123 becomes
            			// origin-access-identity/cloudfront/ABC123; an entry already in that form
            			// is kept as is.
            			if(!identity.startsWith("origin-access-identity/cloudfront/"))
            				identity = "origin-access-identity/cloudfront/"+identity;
            			origin = new S3Origin(originNameField.getText().trim(), domainCombo.getSelectedItem().toString(), identity);
            		}
            	}else{
            		// The custom domain must be non-blank after trimming; the origin ID is trimmed
            		// but not checked.
            		if(customDomainField.getText().trim().equals("")){
            			customDomainField.setBackground(AppResources.warningColor);
            			return;
            		}
            		customDomainField.setBackground(httpPortSpinner.getBackground());
            		// Policy follows the radio: HTTP only when that radio is selected, otherwise
            		// match viewer.
            		origin = new CustomOrigin(originNameField.getText().trim(), customDomainField.getText(), 
            				(httpOnlyRadio.isSelected()?CustomOrigin.OriginProtocolPolicy.HTTP_ONLY:CustomOrigin.OriginProtocolPolicy.MATCH_VIEWER), 
            				(Integer)httpPortSpinner.getValue(), (Integer)httpsPortSpinner.getValue());
            				
            	}
                // The result is stored before dispose so the fields are set by the time the modal
                // dialog releases its caller.
                if (origin != null) {
                    instance.origin = origin;
                    instance.confirmed = true;
                    instance.dispose();
                }
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText(strings.getString("cancel")); // NOI18N
        // Leaves confirmed false and origin as passed in.
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        buttonPanel.add(cancelButton);

        helpButton.setText(strings.getString("help")); // NOI18N
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
				Platform.openUrl("http://docs.example/2013/06/how-to-manage-cloudfront-distribution.html");
			}
		});
        buttonPanel.add(helpButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // pack runs while every control is still visible, before updateVisibility hides one set,
        // so the dialog is sized to hold both layouts.
        pack();
    }
	
	/**
	 * Fills the combos and form, then writes the loaded origin ID back because updateVisibility
	 * regenerates it from the domain. Example: loading an S3Origin with ID my-origin, updateS3Name
	 * would set S3- plus the selected domain, so my-origin is restored afterwards. For a new
	 * origin the generated name stands.
	 */
	private void populate(){
        String[] s3Domains = S3Session.toS3Domains(domains);
        for (int i = 0; i < s3Domains.length; i++) {
        	domainCombo.addItem(s3Domains[i]);
        }
        // On this non-editable combo setSelectedItem changes the selection only if the built name
        // is listed; e.g. bucket photos selects photos.s3.amazonaws.com only when that domain is
        // present.
        if(bucketName!=null){
        	domainCombo.setSelectedItem(bucketName+".s3.amazonaws.com");
        }
        
        // The blank entry goes first so it becomes the initial selection; the identity listener
        // ignores it and the OK handler treats it as no identity.
        identityCombo.addItem("");
        // Create placeholder; its leading < is what the identity listener tests for.
        identityCombo.addItem("<"+Translations.getMessage("Create_Origin_Access_Identity_for_Private_Distribution")+">");
        
        // loadOrigin appends the known identities after these two entries and copies the origin
        // into the form.
        loadOrigin(origin);
        String originId = originNameField.getText();
        updateVisibility();
        if (origin != null) {
        	originNameField.setText(originId);
        }
	}
	
    /**
     * Shows the S3 domain combo and identity controls, or the custom domain field with protocol
     * and port controls, never both, then regenerates the origin ID for the shown type.
     */
    private void updateVisibility(){
		domainCombo.setVisible(s3OriginRadio.isSelected());
		customDomainField.setVisible(!s3OriginRadio.isSelected());
		identityPanel.setVisible(s3OriginRadio.isSelected());
		identityLabel.setVisible(s3OriginRadio.isSelected());
		identityCombo.setVisible(s3OriginRadio.isSelected());
		commentLabel.setVisible(s3OriginRadio.isSelected());
		canonicalUserIdField.setVisible(s3OriginRadio.isSelected());
		canonicalUserLabel.setVisible(s3OriginRadio.isSelected());
		commentField.setVisible(s3OriginRadio.isSelected());
		
		protocolLabel.setVisible(!s3OriginRadio.isSelected());
		httpOnlyRadio.setVisible(!s3OriginRadio.isSelected());
		matchViewerRadio.setVisible(!s3OriginRadio.isSelected());
		httpPortLabel.setVisible(!s3OriginRadio.isSelected());
		httpPortSpinner.setVisible(!s3OriginRadio.isSelected());
		httpsPortLabel.setVisible(!s3OriginRadio.isSelected());
		httpsPortSpinner.setVisible(!s3OriginRadio.isSelected());

    	if(s3OriginRadio.isSelected()){
    		updateS3Name();
    	}else{
    		updateCustomName();
    	}
    }
    
    /**
     * With no domain selected the ID becomes S3-Origin.
     */
    private void updateS3Name(){
    	Object domain = domainCombo.getSelectedItem();
    	originNameField.setText(originName(true, domain==null?null:domain.toString()));
    }

    private void updateCustomName(){
    	originNameField.setText("Custom-"+customDomainField.getText());
    }
    
    /**
     * Builds the default origin ID from a type prefix and the domain, or the word Origin when
     * domain is null; e.g. (true, null) gives S3-Origin and (false, cdn.site.test) gives
     * Custom-cdn.site.test.
     */
    public static String originName(boolean isS3, String domain){
    	return (isS3?"S3-":"Custom-")+(domain==null?"Origin":domain);
    }
	
    /**
     * Adds each identity with a non-null ID to the combo and to identityByPath under its full
     * path, then copies the given origin into the controls; a null origin only sets a default ID.
     */
    private void loadOrigin(Origin origin){
		if(identities!=null && identities.size()>0){
        	for(int i=0; i<identities.size(); i++){
        		OriginAccessIdentity limit = identities.get(i);
        		if(limit.getId()==null)
        			continue;
        		String identity = limit.getId();
    			// Listing and caching in full path form keeps combo entries, cache keys and the OK
    			// handler's output in the same form.
    			if(!identity.startsWith("origin-access-identity/cloudfront/"))
    				identity = "origin-access-identity/cloudfront/"+identity;
    			identityByPath.put(identity, limit);
    			identityCombo.addItem(identity);
        	}
        }
    	
    	if(origin==null){
    		// s3OriginRadio is still selected by default here, so this yields S3- plus the bucket
    		// name, or S3-Origin when bucketName is null; populate's updateVisibility then
    		// replaces it.
    		this.originNameField.setText(originName(s3OriginRadio.isSelected(), this.bucketName));
    		return;
    	}
    	if(origin instanceof S3Origin){
    		S3Origin s3Origin = (S3Origin)origin;
    		// Selects the domain only if listed, as the combo is not editable; this fires
    		// updateS3Name, so the stored ID is written after it.
    		domainCombo.setSelectedItem(s3Origin.getDomainName());
    		originNameField.setText(s3Origin.getId());
    		String identity = s3Origin.getOriginAccessIdentity();
			if(identity!=null){
				if(!identity.startsWith("origin-access-identity/cloudfront/"))
					identity = "origin-access-identity/cloudfront/"+identity;
				// Selecting a listed path fires the identity listener, which may start a
				// background fetch; an unlisted path leaves the blank selection.
				identityCombo.setSelectedItem(identity);
			}
    		// setSelected does not fire the radio listeners; populate calls updateVisibility
    		// afterwards.
    		s3OriginRadio.setSelected(true);
    	}else if(origin instanceof CustomOrigin){
    		CustomOrigin customOrigin = (CustomOrigin)origin;
    		customDomainField.setText(customOrigin.getDomainName());
    		originNameField.setText(customOrigin.getId());
    		// A policy other than these two leaves the default match viewer selection.
    		if(customOrigin.getOriginProtocolPolicy().equals(CustomOrigin.OriginProtocolPolicy.HTTP_ONLY))
    			httpOnlyRadio.setSelected(true);
    		else if(customOrigin.getOriginProtocolPolicy().equals(CustomOrigin.OriginProtocolPolicy.MATCH_VIEWER))
    			matchViewerRadio.setSelected(true);
    		httpPortSpinner.setValue(Integer.valueOf(customOrigin.getHttpPort()));
    		httpsPortSpinner.setValue(Integer.valueOf(customOrigin.getHttpsPort()));

    		customOriginRadio.setSelected(true);
    	}
	}
	
    // Variables declaration - do not modify                     
    private javax.swing.ButtonGroup originTypeGroup;
    private javax.swing.ButtonGroup protocolGroup;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JLabel canonicalUserLabel;
    /**
     * canonicalUserIdField and commentField are package-private because CreateBucketIdentityTask
     * writes them.
     */
    JTextField canonicalUserIdField;
    private JPanel contentPanel;
    JTextField commentField;
    private JLabel commentLabel;
    private JRadioButton customOriginRadio;
    private JTextField customDomainField;
    JComboBox domainCombo;
    private JLabel domainLabel;
    private WrappedTextArea descriptionArea;
    private JPanel formPanel;
    private JPanel headerPanel;
    private JButton helpButton;
    private JLabel httpPortLabel;
    private JSpinner httpPortSpinner;
    private JRadioButton httpOnlyRadio;
    private JSpinner httpsPortSpinner;
    private JLabel httpsPortLabel;
    private JLabel identityLabel;
    JComboBox identityCombo;
    private JPanel identityPanel;
    private JLabel originIdLabel;
    private JTextField originNameField;
    private JRadioButton matchViewerRadio;
    private JButton okButton;
    private JLabel protocolLabel;
    private JRadioButton s3OriginRadio;
    private JSeparator separator;
    private JLabel typeLabel;
    private JLabel titleLabel;
    // End of variables declaration                   
}
