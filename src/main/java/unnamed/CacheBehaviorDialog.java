/*
 * Shows a modal dialog that edits one CacheBehavior in place. The constructor stores the behavior,
 * the default flag and the origin list, builds the widgets, then copies the behavior's values into
 * them. OK writes the widget values back onto that same object, sets confirmed and disposes the
 * dialog. Cancel or closing the window only disposes, so the behavior is left unchanged and
 * confirmed stays false. The caller shows the dialog, which blocks because it is modal, and
 * afterwards checks confirmed to learn whether the object was changed.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

import org.jets3t.service.model.cloudfront.CacheBehavior;
import org.jets3t.service.model.cloudfront.Origin;

public final class CacheBehaviorDialog extends javax.swing.JDialog {

	/**
	 * The caller's own instance, not a copy; OK mutates it directly, so the caller sees the edits
	 * through its existing reference.
	 */
	CacheBehavior cacheBehavior;
	/**
	 * When true, the path pattern is locked and OK never writes it back, so the placeholder text
	 * shown for it is never stored.
	 */
	private boolean isDefault;
	/**
	 * Read only by populate, to fill the origin combo box with ids in list order.
	 */
	private List<Origin> origins;
	
    /**
     * The call order matters: initComponents must run before populate, which writes into the
     * widgets it creates. Because the super call passes true for modal, a caller's
     * setVisible(true) does not return until one of the handlers disposes the dialog.
     */
    public CacheBehaviorDialog(java.awt.Dialog parent, CacheBehavior cacheBehavior, boolean isDefault, List<Origin> origins) {
        super(parent, Translations.getMessage("Cache Behavior"), true);
        this.cacheBehavior = cacheBehavior;
        this.isDefault = isDefault;
        this.origins = origins;
        initComponents();
        populate();
        
        // Replaces the size computed by pack at the end of initComponents with a fixed 600 by 600.
        this.setSize(600, 600);
        DialogUtils.center(parent, this);
    }
    
    /**
     * Copies each behavior field into its widget. Where a field is null or unmatched, the widget
     * keeps the default set in initComponents: Allow All stays selected and the spinner stays at
     * 0.
     */
    private void populate() {
    	// The default behavior has no editable pattern, so the field shows a translated label
    	// followed by " (*)" and cannot be edited.
    	if (isDefault) {
    		pathPatternField.setEditable(false);
    		pathPatternField.setText(Translations.getMessage("Default") + " (*)");
    	} else {
    		pathPatternField.setText(cacheBehavior.getPathPattern());
    		// The example hint appears only when the pattern is empty, to guide entry of a new
    		// pattern.
    		if (pathPatternField.getText().equals("")) {
    			pathPatternField.setToolTipText("For example, /images/*");
    		}
    	}
    	
    	// Items are plain id strings, which is why OK can read the chosen id back with toString.
    	for (int i = 0; i < origins.size(); i++) {
    		Origin origin = origins.get(i);
    		String originName = origin.getId();
    		originComboBox.addItem(originName);
    	}
    	// Adding the first item to an empty combo already selects it. If the target id matches no
    	// item, the non-editable combo keeps that first origin selected.
    	if (cacheBehavior.getTargetOriginId() != null) {
    		originComboBox.setSelectedItem(cacheBehavior.getTargetOriginId());
    	}
    	
    	// A null policy or any other value matches no branch and leaves the Allow All radio
    	// selected from initComponents.
    	if (cacheBehavior.getViewerProtocolPolicy() == CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL) {
    		allowAllRadio.setSelected(true);
    	} else if (cacheBehavior.getViewerProtocolPolicy() == CacheBehavior.ViewerProtocolPolicy.HTTPS_ONLY) {
    		httpsOnlyRadio.setSelected(true);
    	} else if (cacheBehavior.getViewerProtocolPolicy() == CacheBehavior.ViewerProtocolPolicy.REDIRECT_TO_HTTPS) {
    		redirectRadio.setSelected(true);
    	}
    	
    	// The Long minimum TTL is narrowed to an Integer because the spinner model holds Integers;
    	// a null TTL keeps the spinner at 0.
    	if (cacheBehavior.getMinTTL() != null) {
    		minTtlSpinner.setValue(Integer.valueOf(cacheBehavior.getMinTTL().intValue()));
    	}
    	
    	forwardQueryStringBox.setSelected(cacheBehavior.isForwardQueryString());
    	
    	// This overrides the checked default from initComponents, so a behavior with no trusted
    	// signers opens with the box unchecked.
    	addSelfCheckBox.setSelected(cacheBehavior.hasTrustedSignerAwsAccountNumbers() && cacheBehavior.isTrustedSignerSelf());
    	// "self" is represented by the checkbox rather than as a list row, so it is filtered out
    	// here, and OK puts it back. For example, {"self", "1111"} yields a checked box and a
    	// one-row list "1111", and OK rebuilds {"self", "1111"}.
    	String[] signers = cacheBehavior.getTrustedSignerAwsAccountNumbers();
    	if (signers != null && signers.length > 0) {
	    	// This cast holds because initComponents installs a DefaultListModel on signerList.
	    	DefaultListModel model = (DefaultListModel) signerList.getModel();
	    	for (int i = 0; i < signers.length; i++) {
	    		if (!"self".equals(signers[i])) {
	    			model.addElement(signers[i]);
	    		}
	    	}
    	}
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every widget is created first, because the layout code below refers to several of them.
        protocolGroup = new javax.swing.ButtonGroup();
        mainPanel = new javax.swing.JPanel();
        settingsPanel = new javax.swing.JPanel();
        pathPatternLabel = new javax.swing.JLabel();
        pathPatternField = new javax.swing.JTextField();
        originLabel = new javax.swing.JLabel();
        originComboBox = new javax.swing.JComboBox();
        viewerProtocolLabel = new javax.swing.JLabel();
        allowAllRadio = new javax.swing.JRadioButton();
        httpsOnlyRadio = new javax.swing.JRadioButton();
        forwardQueryStringBox = new javax.swing.JCheckBox();
        minTtlLabel = new javax.swing.JLabel();
        minTtlSpinner = new javax.swing.JSpinner();
        redirectRadio = new javax.swing.JRadioButton();
        behaviorPanel = new javax.swing.JPanel();
        cacheBehaviorLabel = new javax.swing.JLabel();
        helpTextArea = new unnamed.WrappedTextArea();
        separator = new javax.swing.JSeparator();
        signersPanel = new javax.swing.JPanel();
        addSignerButton = new javax.swing.JButton();
        removeSignerButton = new javax.swing.JButton();
        signerScrollPane = new javax.swing.JScrollPane();
        signerList = new javax.swing.JList();
        addSelfCheckBox = new javax.swing.JCheckBox();
        buttonPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        helpButton = new javax.swing.JButton();

        // Closing the window disposes it the same way Cancel does, so confirmed stays false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new java.awt.BorderLayout());

        // Settings grid: row 0 holds the path pattern, row 1 the origin, row 2 the label plus
        // three policy radios in columns 1 to 3, row 3 the minimum TTL and row 4 the query-string
        // box.
        settingsPanel.setLayout(new java.awt.GridBagLayout());

        pathPatternLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Path_Pattern")); // NOI18N
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        // With no gridx or gridy set, the constraints are relative, so this label and the
        // following field fall into row 0 side by side.
        settingsPanel.add(pathPatternLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        settingsPanel.add(pathPatternField, gridBagConstraints);

        originLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Origin")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        settingsPanel.add(originLabel, gridBagConstraints);

        originComboBox.setMaximumSize(new java.awt.Dimension(400, 27));
        originComboBox.setMinimumSize(new java.awt.Dimension(400, 27));
        originComboBox.setPreferredSize(new java.awt.Dimension(400, 27));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        settingsPanel.add(originComboBox, gridBagConstraints);

        viewerProtocolLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Viewer_Protocol_Policy")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        settingsPanel.add(viewerProtocolLabel, gridBagConstraints);

        // The button group makes the three radios mutually exclusive. Preselecting Allow All
        // ensures exactly one is always selected, which OK's final else branch relies on.
        protocolGroup.add(allowAllRadio);
        allowAllRadio.setSelected(true);
        allowAllRadio.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Allow_All")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        settingsPanel.add(allowAllRadio, gridBagConstraints);

        protocolGroup.add(httpsOnlyRadio);
        httpsOnlyRadio.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("HTTPS_Only")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        settingsPanel.add(httpsOnlyRadio, gridBagConstraints);

        forwardQueryStringBox.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Forward_Query_String")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        settingsPanel.add(forwardQueryStringBox, gridBagConstraints);

        minTtlLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Min_TTL")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        settingsPanel.add(minTtlLabel, gridBagConstraints);

        // Initial value 0, minimum 0, no maximum, step 1. The values are Integers, which is what
        // OK's cast to Integer requires.
        minTtlSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        minTtlSpinner.setPreferredSize(new java.awt.Dimension(80, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        settingsPanel.add(minTtlSpinner, gridBagConstraints);

        protocolGroup.add(redirectRadio);
        redirectRadio.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Redirect_to_HTTPS")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        settingsPanel.add(redirectRadio, gridBagConstraints);

        mainPanel.add(settingsPanel, java.awt.BorderLayout.CENTER);

        behaviorPanel.setLayout(new java.awt.BorderLayout());

        cacheBehaviorLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Cache_Behavior")); // NOI18N
        behaviorPanel.add(cacheBehaviorLabel, java.awt.BorderLayout.NORTH);

        helpTextArea.setColumns(20);
        helpTextArea.setRows(5);
        helpTextArea.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("You_can_use_the_following_wildcard_characters_in_your_path_pattern")); // NOI18N
        behaviorPanel.add(helpTextArea, java.awt.BorderLayout.CENTER);
        behaviorPanel.add(separator, java.awt.BorderLayout.SOUTH);

        mainPanel.add(behaviorPanel, java.awt.BorderLayout.NORTH);

        // Signer panel rows: the self checkbox in the relative first row, the list in row 1, and
        // the + and - buttons in row 2.
        signersPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Translations.getMessage("Private Distribution") + " - " + Translations.getMessage("Trusted Signers")));
        signersPanel.setPreferredSize(new java.awt.Dimension(390, 200));
        signersPanel.setLayout(new java.awt.GridBagLayout());

        addSignerButton.setText("+");
        addSignerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addSignerButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 6);
        signersPanel.add(addSignerButton, gridBagConstraints);

        removeSignerButton.setText("-");
        removeSignerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeSignerButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        signersPanel.add(removeSignerButton, gridBagConstraints);

        signerScrollPane.setPreferredSize(new java.awt.Dimension(350, 82));

        // Every DefaultListModel cast in this class depends on this model.
        signerList.setModel(new DefaultListModel());
        signerList.setVisibleRowCount(5);
        signerScrollPane.setViewportView(signerList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 6, 6, 6);
        signersPanel.add(signerScrollPane, gridBagConstraints);

        addSelfCheckBox.setSelected(true);
        addSelfCheckBox.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Add_Myself_as_a_Trusted_Signer")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 3, 6);
        signersPanel.add(addSelfCheckBox, gridBagConstraints);

        mainPanel.add(signersPanel, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok")); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel")); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(cancelButton);

        helpButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("help")); // NOI18N
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(helpButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        // pack computes a size that the constructor then replaces with setSize.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void helpButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_helpButtonActionPerformed
    	Platform.openUrl("http://docs.example/2013/06/how-to-manage-cloudfront-distribution.html");
    }//GEN-LAST:event_helpButtonActionPerformed

    /**
     * The list caps at five entries, and "self" is not counted because it lives in the checkbox,
     * so at most six signers are written. With five rows already present, only a message is shown
     * and no prompt appears. Otherwise, the text entered is added exactly as typed.
     */
    private void addSignerButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addSignerButtonActionPerformed
    	DefaultListModel model = (DefaultListModel) signerList.getModel();
    	if (model.getSize() >= 5) {
    		JOptionPane.showMessageDialog(this, Translations.getMessage("You can add up to 5 trust signers other than you"));
    	} else {
    		String accountNumber = JOptionPane.showInputDialog(this, Translations.getMessage("Trust Signer's Account Number (e.g., XXXX-XXXX-XXXX)"), Translations.getMessage("Add Trust Signer"), JOptionPane.QUESTION_MESSAGE);
    		if (accountNumber != null) { // null when the input dialog was cancelled
    			model.addElement(accountNumber);
    		}
    	}
    }//GEN-LAST:event_addSignerButtonActionPerformed

    /**
     * getSelectedIndex returns -1 when nothing is selected, and this check keeps that value away
     * from remove. With several rows selected, only the lowest selected row is removed.
     */
    private void removeSignerButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeSignerButtonActionPerformed
    	if (signerList.getSelectedIndex() >= 0) {
	    	DefaultListModel model = (DefaultListModel) signerList.getModel();
	    	model.remove(signerList.getSelectedIndex());
    	}
    }//GEN-LAST:event_removeSignerButtonActionPerformed

    /**
     * Nothing is written back, so the behavior keeps the values it had when the dialog opened.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Stays false unless OK completes. The caller reads it after the modal dialog returns to
     * decide whether to use the edited behavior.
     */
    boolean confirmed = false;
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
    	// Skipped for the default behavior so that its display label is never stored as a pattern.
    	if (!isDefault) cacheBehavior.setPathPattern(pathPatternField.getText());
    	// The selected item is one of the id strings added in populate.
    	cacheBehavior.setTargetOriginId(originComboBox.getSelectedItem().toString());
    	// The final else covers Redirect to HTTPS; the button group guarantees that one of the
    	// three radios is selected.
    	if (allowAllRadio.isSelected()) {
    		cacheBehavior.setViewerProtocolPolicy(CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL);
    	} else if (httpsOnlyRadio.isSelected()) {
    		cacheBehavior.setViewerProtocolPolicy(CacheBehavior.ViewerProtocolPolicy.HTTPS_ONLY);
    	} else {
    		cacheBehavior.setViewerProtocolPolicy(CacheBehavior.ViewerProtocolPolicy.REDIRECT_TO_HTTPS);
    	}
    	// The spinner's Integer is widened to the Long that setMinTTL takes.
    	cacheBehavior.setMinTTL(Long.valueOf(((Integer) minTtlSpinner.getValue()).intValue()));
    	cacheBehavior.setIsForwardQueryString(forwardQueryStringBox.isSelected());
    	
    	// Builds the signer array with "self" first when the box is checked, then the list rows in
    	// display order. For example, a checked box with rows "1111" and "2222" yields {"self",
    	// "1111", "2222"}.
    	List<String> trustedSigners = new ArrayList();
    	if (addSelfCheckBox.isSelected()) {
    		trustedSigners.add("self");
    	}
    	DefaultListModel model = (DefaultListModel) signerList.getModel();
    	for (int i = 0; i < model.getSize(); i++) {
    		trustedSigners.add(model.get(i).toString());
    	}
    	// Always replaces the signer array, even with an empty one when the box is unchecked and
    	// the list is empty.
    	cacheBehavior.setTrustedSignerAwsAccountNumbers(trustedSigners.toArray(new String[trustedSigners.size()]));

    	
    	// Set before dispose so that the flag is already true when the caller's blocking
    	// setVisible call returns.
    	confirmed = true;
    	dispose();
    }//GEN-LAST:event_okButtonActionPerformed



    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addSignerButton;
    private javax.swing.JCheckBox addSelfCheckBox;
    private javax.swing.JRadioButton allowAllRadio;
    private javax.swing.JPanel behaviorPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JLabel cacheBehaviorLabel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JCheckBox forwardQueryStringBox;
    private javax.swing.JButton helpButton;
    private unnamed.WrappedTextArea helpTextArea;
    private javax.swing.JRadioButton httpsOnlyRadio;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JLabel minTtlLabel;
    private javax.swing.JSpinner minTtlSpinner;
    private javax.swing.JLabel originLabel;
    private javax.swing.JComboBox originComboBox;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField pathPatternField;
    private javax.swing.JLabel pathPatternLabel;
    private javax.swing.ButtonGroup protocolGroup;
    private javax.swing.JRadioButton redirectRadio;
    private javax.swing.JButton removeSignerButton;
    private javax.swing.JList signerList;
    private javax.swing.JScrollPane signerScrollPane;
    private javax.swing.JPanel signersPanel;
    private javax.swing.JSeparator separator;
    private javax.swing.JPanel settingsPanel;
    private javax.swing.JLabel viewerProtocolLabel;
    // End of variables declaration//GEN-END:variables
}
