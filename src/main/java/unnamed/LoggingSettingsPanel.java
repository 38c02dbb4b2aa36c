package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jets3t.service.model.StorageBucketLoggingStatus;
import org.jets3t.service.model.cloudfront.LoggingStatus;

/**
 * A panel for selecting an S3 logging destination.
 * 
 * 
 */
public final class LoggingSettingsPanel extends JPanel {
	/**
	 * Default log prefix, used whenever a configuration gives none.
	 */
	public static final String LOGGING_PREFIX = "logs/"; //$NON-NLS-1$

	String defaultValue = null;
	Site settings = null;

	// Variables declaration - do not modify
	JCheckBox loggingCheckBox;
	JComboBox bucketComboBox;
	private JLabel logToLabel;
	private JLabel prefixLabel;
	JTextField prefixField;

	/**
	 * Create a new logging panel.
	 * @param site the site to configure
	 * @param caption the label for the logging checkbox
	 * @param buckets a list of buckets to select from
	 * @param defBucket the default bucket if not configured
	 */
	public LoggingSettingsPanel(final Site site, final String caption, final String[] buckets, final String defBucket) {
		loggingCheckBox = new JCheckBox();
		logToLabel = new JLabel();
		bucketComboBox = new JComboBox();
		prefixLabel = new JLabel();
		prefixField = new JTextField();

		setLayout(new GridBagLayout());

		// This text is replaced by the caption argument further down.
		loggingCheckBox.setText("Access Loggging"); //$NON-NLS-1$
		loggingCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				// The bucket and prefix rows are shown only while logging is ticked.
				setControlsVisible(loggingCheckBox.isSelected());
			}
		});
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 3, 6, 3);
		add(loggingCheckBox, gridBagConstraints);

		final ResourceBundle rb =
	        ResourceBundle.getBundle("resources/bundle/strings"); //$NON-NLS-1$

		logToLabel.setText(rb.getString("Log_to")); //$NON-NLS-1$
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(logToLabel, gridBagConstraints);

		bucketComboBox.setPreferredSize(new Dimension(300, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(bucketComboBox, gridBagConstraints);

		prefixLabel.setText(rb.getString("Prefix")); //$NON-NLS-1$
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(prefixLabel, gridBagConstraints);

		prefixField.setMaximumSize(new Dimension(200, 28));
		prefixField.setPreferredSize(new Dimension(11, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(prefixField, gridBagConstraints);

		settings = site;

		loggingCheckBox.setText(caption);

		defaultValue = defBucket;

		// A null bucket array leaves the combo box empty.
		if (buckets != null) {
			for (int i = 0; i < buckets.length; i++) {
				bucketComboBox.addItem(buckets[i]);
			}
		}
	}

	/**
	 * Set the values of the panel with the specified S3 logging configuration.
	 * @param loggingConfig the specified logging configuration
	 */
	public final void setS3Config(final LoggingStatus loggingConfig) {
		// A configuration with no bucket counts as unconfigured. The box is unticked, the default
		// bucket is chosen and the prefix is reset to "logs/".
		if (loggingConfig != null && loggingConfig.getBucket() != null) {
			loggingCheckBox.setSelected(loggingConfig.isEnabled());
			// Strips the 17-character ".s3.amazonaws.com" suffix so the bare name can match a
			// combo entry. For example, "mylogs.s3.amazonaws.com" becomes "mylogs". A name that is
			// not in the list leaves the selection unchanged.
			bucketComboBox.setSelectedItem(loggingConfig.getBucket().endsWith(".s3.amazonaws.com") ? //$NON-NLS-1$
					loggingConfig.getBucket().substring(0, loggingConfig.getBucket().length() - 17)
					: loggingConfig.getBucket());
			prefixField.setText(loggingConfig.getPrefix());
		} else {
			loggingCheckBox.setSelected(false);
			bucketComboBox.setSelectedItem(defaultValue);
			prefixField.setText(LOGGING_PREFIX);
		}
		// Visibility is derived from the checkbox in both branches.
		setControlsVisible(loggingCheckBox.isSelected());
	}

	/**
	 * Set the values of the panel with the specified logging configuration.
	 * @param loggingConfig the specified logging configuration
	 */
	public final void setLoggingConfig(final StorageBucketLoggingStatus loggingConfig) {
		if (loggingConfig != null) {
			// Enabling does not show the controls again here. Their visibility stays as it was
			// unless logging is off.
			if (loggingConfig.isLoggingEnabled()) {
				loggingCheckBox.setSelected(true);
			} else {
				loggingCheckBox.setSelected(false);
				setControlsVisible(false);
			}
			// A missing target bucket or prefix falls back to the default bucket or "logs/"
			// individually.
			if (loggingConfig.getTargetBucketName() != null) {
				bucketComboBox.setSelectedItem(loggingConfig.getTargetBucketName());
			} else {
				bucketComboBox.setSelectedItem(defaultValue);
			}
			if (loggingConfig.getLogfilePrefix() != null) {
				prefixField.setText(loggingConfig.getLogfilePrefix());

			} else {
				prefixField.setText(LOGGING_PREFIX);
			}
		} else {
			loggingCheckBox.setSelected(false);
			bucketComboBox.setSelectedItem(defaultValue);
			prefixField.setText(LOGGING_PREFIX);
			setControlsVisible(false);
		}
	}

	/** Whether logging is switched on. */
	public final boolean isLoggingEnabled() {
		return loggingCheckBox.isSelected();
	}

	/** The bucket chosen to receive the logs, or null. */
	public final String getSelectedBucket() {
		// Items are only ever added from the String array. This returns null when nothing is
		// selected.
		return (String) bucketComboBox.getSelectedItem();
	}

	/** The bucket used when none is configured. */
	public final String getDefaultBucket() {
		return defaultValue;
	}

	/**
	 * Each label is hidden together with its field, so no label is left without its control.
	 */
	private void setControlsVisible(final boolean visible) {
		bucketComboBox.setVisible(visible);
		prefixField.setVisible(visible);
		logToLabel.setVisible(visible);
		prefixLabel.setVisible(visible);
	}
}
