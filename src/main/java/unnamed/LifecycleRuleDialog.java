/*
 * Shows a modal dialog for editing one lifecycle rule from the jets3t LifecycleConfig: its id and
 * prefix, whether it is enabled, and an optional transition and an optional expiration. Each of
 * these is timed either by a day count or by a calendar date. The constructor builds the widgets,
 * loads the rule's values into them, and then syncs which rows are shown and which spinners are
 * enabled; the radio-button and check-box listeners run the same sync methods again later. One
 * pair of radio buttons picks days or date for transition and expiration together. Nothing is
 * written to the rule until OK, which copies the form back into the same rule object, sets saved
 * and disposes the dialog.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

import org.jets3t.service.model.LifecycleConfig;

public final class LifecycleRuleDialog extends JDialog {

	/**
	 * The rule being edited; the constructor stores the caller's reference rather than a copy, so
	 * changes made on OK are visible through whatever reference the caller passed in.
	 */
	LifecycleConfig.Rule rule = null;
	/**
	 * Becomes true only in the OK handler; Cancel, Help and the window's close button leave it
	 * false, so it tells whether the rule was written.
	 */
	boolean saved = false;

	public LifecycleRuleDialog(Dialog dialog, LifecycleConfig.Rule rule) {
		// The true argument makes the dialog modal to its owner; the window title comes from
		// Translations, while the labels inside come from the resource bundle loaded in
		// initComponents.
		super(dialog, Translations
				.getMessage("Lifecycle Rule"), true);
		this.rule = rule;
		// Must run first: every widget touched below is created there, and it selects the days
		// radio button as the default mode.
		initComponents();
		// default date: midnight at the start of tomorrow
		Calendar cal = new GregorianCalendar();
		// Calendar is lenient by default, so adding one to the day rolls over month and year ends:
		// on 31 January the day becomes 32 and resolves to 1 February at 00:00:00.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
				.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
		System.out.println(new Date());
		System.out.println(cal.getTime());
		// Both date spinners get this default first, so a rule with no stored date still shows a
		// sensible value if the user switches to date mode.
		expirationDateSpinner.setValue(cal.getTime());

		transitionDateSpinner.setValue(cal.getTime());

		// The constructor and the OK handler pair these fields with the rule the same way
		// (prefixField with the id, ruleNameField with the prefix), so a change on one side must
		// be mirrored on the other to keep the round trip intact.
		LifecycleRuleDialog.this.prefixField.setText(rule.getId());
		LifecycleRuleDialog.this.ruleNameField.setText(rule.getPrefix());
		// Comparing with Boolean.TRUE makes a null enabled flag show as unchecked.
		enabledCheckBox.setSelected(Boolean.TRUE.equals(rule.getEnabled()));

		// A transition's day count decides the mode: with days it selects the days radio button;
		// otherwise it selects date mode, even when the transition has no date, in which case the
		// spinner keeps tomorrow's default.
		if (rule.getTransition() != null) {
			transitionCheckBox.setSelected(true);
			if (rule.getTransition().getDays() != null) {
				LifecycleRuleDialog.this.daysRadioButton.setSelected(true);
				transitionDaysSpinner.setValue(rule.getTransition().getDays());
			} else {
				LifecycleRuleDialog.this.dateRadioButton.setSelected(true);
				if (rule.getTransition().getDate() != null) {
					transitionDateSpinner.setValue(rule.getTransition().getDate());
				}
			}
		}

		if (rule.getExpiration() != null) {
			expirationCheckBox.setSelected(true);
			// The expiration's days and date are loaded independently, so a rule that has both
			// fills both spinners; only the radio selection decides which one is shown and later
			// saved.
			if (rule.getExpiration().getDays() != null) {
				expirationDaysSpinner.setValue(rule.getExpiration().getDays());
			}
			if (rule.getExpiration().getDate() != null) {
				// An existing transition has already chosen the mode, so the expiration date may
				// switch to date mode only when there is no transition; a transition at 30 days
				// plus an expiration on a date leaves the dialog in days mode.
				if (rule.getTransition() == null) {
					LifecycleRuleDialog.this.dateRadioButton.setSelected(true);
				}
				expirationDateSpinner.setValue(rule.getExpiration().getDate());
			}
		}
		// setSelected on the buttons above does not fire their action listeners, so the sync
		// methods are called directly to bring the visible rows and enabled spinners in line with
		// the loaded state.
		updateVisibility();
		updateTransitionFields();
		updateExpirationFields();

		// Runs after initComponents has called pack, so the dialog already has its final size when
		// it is placed relative to the owner.
		DialogUtils.center(dialog, this);
	}

	/**
	 * Shows one pair of rows per section: the days rows when the days radio button is selected,
	 * otherwise the date rows. Hidden rows keep their values and enabled state, so switching back
	 * and forth loses nothing before OK.
	 */
	private void updateVisibility() {
		if (daysRadioButton.isSelected()) {
			transitionDaysLabel.setVisible(true);
			transitionDaysPanel.setVisible(true);
			expirationDaysLabel.setVisible(true);
			expirationDaysPanel.setVisible(true);
			transitionDateLabel.setVisible(false);
			transitionDatePanel.setVisible(false);
			expirationDateLabel.setVisible(false);
			expirationDatePanel.setVisible(false);
		} else {
			transitionDaysLabel.setVisible(false);
			transitionDaysPanel.setVisible(false);
			expirationDaysLabel.setVisible(false);
			expirationDaysPanel.setVisible(false);
			transitionDateLabel.setVisible(true);
			transitionDatePanel.setVisible(true);
			expirationDateLabel.setVisible(true);
			expirationDatePanel.setVisible(true);
		}
	}
	
	/**
	 * Enables or disables both transition spinners, including the hidden one, from the transition
	 * check box, so the state stays right whichever mode the user picks; updateExpirationFields
	 * does the same for the expiration spinners.
	 */
	private void updateTransitionFields() {
		transitionDaysSpinner.setEnabled(transitionCheckBox.isSelected());
		transitionDateSpinner.setEnabled(transitionCheckBox.isSelected());
	}
	private void updateExpirationFields() {
		expirationDaysSpinner.setEnabled(expirationCheckBox.isSelected());
		expirationDateSpinner.setEnabled(expirationCheckBox.isSelected());
	}

	/**
	 * Widgets created and laid out by initComponents; the constructor, the sync methods and the OK
	 * handler read them, so they must all exist before any of those run.
	 */
	private javax.swing.ButtonGroup buttonGroup;
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton helpButton;
	private javax.swing.JButton okButton;
	private javax.swing.JCheckBox enabledCheckBox;
	private javax.swing.JCheckBox expirationCheckBox;
	private javax.swing.JCheckBox transitionCheckBox;
	private javax.swing.JLabel expirationDateLabel;
	private javax.swing.JLabel expirationMoveLabel;
	private javax.swing.JLabel expirationDaysLabel;
	private javax.swing.JLabel expirationDaysSuffixLabel;
	private javax.swing.JLabel prefixLabel;
	private javax.swing.JLabel ruleNameLabel;
	private javax.swing.JLabel timePeriodLabel;
	private javax.swing.JLabel titleLabel;
	private javax.swing.JLabel transitionDateLabel;
	private javax.swing.JLabel transitionMoveLabel;
	private javax.swing.JLabel transitionDaysLabel;
	private javax.swing.JLabel transitionDaysSuffixLabel;
	private WrappedTextArea descriptionArea;
	private javax.swing.JPanel buttonPanel;
	private javax.swing.JPanel expirationDatePanel;
	private javax.swing.JPanel expirationDaysPanel;
	private javax.swing.JPanel contentPanel;
	private javax.swing.JPanel formPanel;
	private javax.swing.JPanel northPanel;
	private javax.swing.JPanel headerPanel;
	private javax.swing.JPanel transitionDatePanel;
	private javax.swing.JPanel transitionDaysPanel;
	private javax.swing.JRadioButton dateRadioButton;
	private javax.swing.JRadioButton daysRadioButton;
	private javax.swing.JSeparator separator;
	private javax.swing.JSpinner expirationDateSpinner;
	private javax.swing.JSpinner expirationDaysSpinner;
	private javax.swing.JSpinner transitionDateSpinner;
	private javax.swing.JSpinner transitionDaysSpinner;
	private javax.swing.JTextField ruleNameField;
	private javax.swing.JTextField prefixField;

	/**
	 * Builds the widget tree (a header with title and description, a GridBagLayout form and a
	 * button row) and then packs the dialog. The form rows by gridy are: 0 enabled box, 1
	 * ruleNameLabel with prefixField, 2 prefixLabel with ruleNameField, 3 mode radio buttons, 4
	 * transition box, 5 and 6 transition days and date, 7 expiration box, 8 and 9 expiration days
	 * and date.
	 */
	private void initComponents() {

		buttonGroup = new javax.swing.ButtonGroup();

		contentPanel = new JPanel();
		northPanel = new JPanel();
		headerPanel = new JPanel();
		titleLabel = new JLabel();
		descriptionArea = new WrappedTextArea();
		separator = new JSeparator();
		formPanel = new JPanel();
		prefixField = new JTextField();
		prefixLabel = new JLabel();
		ruleNameField = new JTextField();
		enabledCheckBox = new JCheckBox();
		ruleNameLabel = new JLabel();
		timePeriodLabel = new JLabel();
		daysRadioButton = new JRadioButton();
		dateRadioButton = new JRadioButton();
		transitionCheckBox = new JCheckBox();
		transitionDaysLabel = new JLabel();
		transitionDateLabel = new JLabel();
		expirationCheckBox = new JCheckBox();
		expirationDaysLabel = new JLabel();
		expirationDateLabel = new JLabel();
		transitionDaysPanel = new JPanel();
		transitionDaysSpinner = new JSpinner();
		transitionDaysSuffixLabel = new JLabel();
		transitionDatePanel = new JPanel();
		transitionDateSpinner = new JSpinner();
		transitionMoveLabel = new JLabel();
		expirationDatePanel = new JPanel();
		expirationDateSpinner = new JSpinner();
		expirationMoveLabel = new JLabel();
		expirationDaysPanel = new JPanel();
		expirationDaysSpinner = new JSpinner();
		expirationDaysSuffixLabel = new JLabel();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		helpButton = new JButton();

		// Closing the window disposes it without touching the rule or saved, the same as Cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.setLayout(new java.awt.BorderLayout());

		northPanel.setLayout(new java.awt.BorderLayout());

		headerPanel.setLayout(new java.awt.BorderLayout());

		titleLabel.setFont(new Font("Lucida Grande", 1, 13));
		// ResourceBundle.getString throws MissingResourceException for an absent key, so every key
		// used below must exist in this bundle.
		final ResourceBundle bundle = ResourceBundle
				.getBundle("resources/bundle/strings");
		titleLabel.setText(bundle.getString("Lifecycle_Rule"));

		headerPanel.add(titleLabel, java.awt.BorderLayout.PAGE_START);

		descriptionArea.setColumns(20);
		descriptionArea.setRows(4);
		descriptionArea.setText(bundle.getString("Lifecycle_Rule_Description"));
		headerPanel.add(descriptionArea, java.awt.BorderLayout.CENTER);

		northPanel.add(headerPanel, java.awt.BorderLayout.CENTER);
		northPanel.add(separator, java.awt.BorderLayout.SOUTH);

		contentPanel.add(northPanel, java.awt.BorderLayout.NORTH);

		formPanel.setLayout(new java.awt.GridBagLayout());

		java.awt.GridBagConstraints gridBagConstraints;

		// Each component gets a fresh GridBagConstraints, so settings such as gridwidth or fill
		// from the previous component do not carry over.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		formPanel.add(prefixField, gridBagConstraints);
		prefixLabel.setText(bundle.getString("Prefix"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		formPanel.add(prefixLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		formPanel.add(ruleNameField, gridBagConstraints);
		enabledCheckBox.setText(bundle.getString("Enabled"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(enabledCheckBox, gridBagConstraints);
		ruleNameLabel.setText(bundle.getString("Rule_Name"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		formPanel.add(ruleNameLabel, gridBagConstraints);
		timePeriodLabel.setText(bundle.getString("Time_Period_Format"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		formPanel.add(timePeriodLabel, gridBagConstraints);

		// Both radio buttons share buttonGroup, so selecting one clears the other; their listeners
		// only refresh row visibility, because the values are read when OK is pressed.
		buttonGroup.add(daysRadioButton);
		daysRadioButton.setSelected(true);
		daysRadioButton.setText(bundle.getString("Days_from_the_creation_date"));
		daysRadioButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				updateVisibility();
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		formPanel.add(daysRadioButton, gridBagConstraints);

		buttonGroup.add(dateRadioButton);
		dateRadioButton.setText(bundle.getString("Effective_from_date"));
		dateRadioButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				updateVisibility();
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		formPanel.add(dateRadioButton, gridBagConstraints);
		transitionCheckBox
				.setText(bundle.getString("Transition_to_Amazon_Glacier"));
		transitionCheckBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				updateTransitionFields();
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(transitionCheckBox, gridBagConstraints);
		transitionDaysLabel.setText(bundle.getString("Days"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		formPanel.add(transitionDaysLabel, gridBagConstraints);
		transitionDateLabel.setText(bundle.getString("Date"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		formPanel.add(transitionDateLabel, gridBagConstraints);
		expirationCheckBox
				.setText(bundle.getString("Expiration__Delete_Objects_"));
		expirationCheckBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				updateExpirationFields();
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(expirationCheckBox, gridBagConstraints);
		expirationDaysLabel.setText(bundle.getString("Days"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		formPanel.add(expirationDaysLabel, gridBagConstraints);
		expirationDateLabel.setText(bundle.getString("Date"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		formPanel.add(expirationDateLabel, gridBagConstraints);

		transitionDaysPanel.setLayout(new java.awt.BorderLayout());

		// Day counts start at 7 for the transition (100 for the expiration below), cannot go below
		// 0, have no upper bound because the maximum is null, and step by 1; the constructor
		// overwrites the start value when the rule has days.
		transitionDaysSpinner.setModel(new javax.swing.SpinnerNumberModel(
				Integer.valueOf(7),
				Integer.valueOf(0), null, Integer.valueOf(1)));
		transitionDaysSpinner.setPreferredSize(new Dimension(80, 28));
		transitionDaysPanel.add(transitionDaysSpinner,
				java.awt.BorderLayout.WEST);
		transitionDaysSuffixLabel.setText(bundle
				.getString("days_from_object_s_creation_date"));

		transitionDaysPanel.add(transitionDaysSuffixLabel,
				java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		formPanel.add(transitionDaysPanel, gridBagConstraints);

		transitionDatePanel.setLayout(new java.awt.BorderLayout());

		// No lower or upper bound, and Calendar.MONTH is the model's step field for next and
		// previous values; the constructor replaces the initial current time with tomorrow at
		// midnight or with the stored date.
		javax.swing.SpinnerDateModel sdm = new SpinnerDateModel(new Date(),
				null, null,
				Calendar.MONTH);

		transitionDateSpinner.setModel(sdm);

		transitionDatePanel.add(transitionDateSpinner,
				java.awt.BorderLayout.WEST);
		transitionMoveLabel.setText(bundle
				.getString("Move_objects_on_and_after_this_date"));

		transitionDatePanel.add(transitionMoveLabel,
				java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		formPanel.add(transitionDatePanel, gridBagConstraints);

		expirationDatePanel.setLayout(new java.awt.BorderLayout());

		// The no-argument model starts at the current time with no bounds and steps by day of
		// month, unlike the transition spinner, which steps by month.
		expirationDateSpinner.setModel(new SpinnerDateModel());

		expirationDatePanel.add(expirationDateSpinner,
				java.awt.BorderLayout.WEST);
		expirationMoveLabel.setText(bundle
				.getString("Move_objects_on_and_after_this_date"));

		expirationDatePanel.add(expirationMoveLabel,
				java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		formPanel.add(expirationDatePanel, gridBagConstraints);

		expirationDaysPanel.setLayout(new java.awt.BorderLayout());

		expirationDaysSpinner.setModel(new javax.swing.SpinnerNumberModel(
				Integer.valueOf(100),
				Integer.valueOf(0), null, Integer.valueOf(1)));
		expirationDaysSpinner.setPreferredSize(new Dimension(80, 28));
		expirationDaysPanel.add(expirationDaysSpinner,
				java.awt.BorderLayout.WEST);
		expirationDaysSuffixLabel.setText(bundle
				.getString("days_from_object_s_creation_date"));

		expirationDaysPanel.add(expirationDaysSuffixLabel,
				java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		formPanel.add(expirationDaysPanel, gridBagConstraints);

		contentPanel.add(formPanel, java.awt.BorderLayout.CENTER);

		getContentPane().add(contentPanel, java.awt.BorderLayout.CENTER);

		okButton.setText(bundle.getString("ok"));
		okButton.addActionListener(new ActionListener() {

			public final void actionPerformed(ActionEvent event) {
				// The rule is written only here; the id, enabled flag and prefix are copied first,
				// whatever the mode.
				rule.setId(prefixField.getText());
				rule.setEnabled(Boolean.valueOf(enabledCheckBox.isSelected()));
				rule.setPrefix(ruleNameField.getText());
				Integer i;
				// Only the spinners of the selected mode are read; the other mode's values are
				// ignored even if set. In days mode a checked section sets its day count on the
				// rule's existing transition or expiration, or on one from newTransition or
				// newExpiration when there is none; an unchecked section is set to null.
				if (daysRadioButton.isSelected()) {
					if (transitionCheckBox.isSelected()) {
						if ((i = ((Integer) transitionDaysSpinner.getValue())) != null) {
							(rule.getTransition() != null ? rule.getTransition() : rule.newTransition()).setDays(i);
						}
					} else {
						rule.setTransition((LifecycleConfig.Transition) null);
					}
					if (expirationCheckBox.isSelected()) {
						if ((i = ((Integer) expirationDaysSpinner.getValue())) != null) {
							(rule.getExpiration() != null ? rule.getExpiration() : rule.newExpiration()).setDays(i);
						}
					} else {
						rule.setExpiration((LifecycleConfig.Expiration) null
);
					}
				} else {
					// Date mode mirrors the days branch but writes the spinner's Date instead of a
					// day count, and it likewise clears any section whose check box is unchecked.
					Date d;
					if (transitionCheckBox.isSelected()) {
						if ((d = ((Date) transitionDateSpinner.getValue())) != null) {
							(rule.getTransition() != null ? rule.getTransition() : rule.newTransition()).setDate(d);
						}
					} else {
						rule.setTransition((LifecycleConfig.Transition) null);
					}
					if (expirationCheckBox.isSelected()) {
						if ((d = ((Date) expirationDateSpinner.getValue())) != null) {
							(rule.getExpiration() != null ? rule.getExpiration() : rule.newExpiration()).setDate(d);
						}
					} else {
						rule.setExpiration((LifecycleConfig.Expiration) null
);
					}
				}

				// Set before dispose, which ends the dialog's modal display, so the flag is
				// already true by then.
				saved = true;

				LifecycleRuleDialog.this.dispose();
			}

		});

		buttonPanel.add(okButton);

		cancelButton.setText(bundle.getString("cancel"));
		cancelButton.addActionListener(new ActionListener() {

			public final void actionPerformed(ActionEvent event) {
				// Disposes without writing anything, so the rule keeps the values it had when the
				// dialog opened.
				LifecycleRuleDialog.this.dispose();
			}

		});

		buttonPanel.add(cancelButton);

		helpButton.setText(bundle.getString("help"));
		helpButton.addActionListener(new ActionListener() {

			public final void actionPerformed(ActionEvent event) {
				// Opens the help address that is shared with the LifecycleRulesDialog class; this
				// dialog stays open.
				Platform.openUrl(LifecycleRulesDialog.URL_HELP);
			}

		});

		buttonPanel.add(helpButton);

		getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

		// pack sizes the dialog from the preferred sizes of everything added above, including the
		// 80 by 28 day spinners, so it must remain the last step after all components are in
		// place.
		pack();
	}

}
