/*
 * Lets the user view and change the static website hosting of one S3 bucket in a modal dialog. The
 * constructor builds the form and then calls load(), which reads the current configuration on a
 * background thread. save() writes or deletes the configuration on another thread and closes the
 * dialog when that succeeds. Each thread opens its own RemoteSession for the bucket and closes it
 * in finally, and every widget change made from those threads goes through
 * SwingUtilities.invokeLater. The Save button stays disabled until a load finishes without error.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jets3t.service.model.S3WebsiteConfig;

/**
 * Shows and changes the static website hosting of an S3 bucket: on or off,
 * the index document and the error document.
 */
public final class StaticWebsiteDialog extends JDialog
{
	private final ContentView client;
	private final FtpFile bucket;
	/**
	 * Taken from the bucket's path by S3Session.getBucketName and passed to every configuration
	 * call.
	 */
	private final String bucketName;

	private JCheckBox enabledBox;
	private JTextField indexField;
	private JTextField errorField;
	private JLabel statusLabel;
	private JButton saveButton;

	public StaticWebsiteDialog(Frame parent, ContentView client, FtpFile bucket)
	{
		super(parent, Translations.getMessage("Static Website Hosting"), true);
		this.client = client;
		this.bucket = bucket;
		this.bucketName = S3Session.getBucketName(bucket.getPath());
		initComponents();
		pack();
		DialogUtils.center(parent, this);
		// Must come after initComponents, because load writes statusLabel at once and its thread
		// fills the fields.
		load();
	}

	private void initComponents()
	{
		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		form.add(new JLabel("Bucket: " + bucketName), c);

		enabledBox = new JCheckBox(Translations.getMessage("Enabled"));
		enabledBox.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				updateFields();
			}
		});
		c.gridy = 1;
		form.add(enabledBox, c);

		c.gridwidth = 1;
		c.gridy = 2;
		form.add(new JLabel("Index Document:"), c);
		// Keeps "index.html" when the bucket has no active configuration, since load only
		// overwrites the fields in the active case.
		indexField = new JTextField("index.html", 24);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		form.add(indexField, c);

		c.gridx = 0;
		c.gridy = 3;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		form.add(new JLabel("Error Document:"), c);
		errorField = new JTextField(24);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		form.add(errorField, c);

		statusLabel = new JLabel(" ");
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 2;
		form.add(statusLabel, c);

		saveButton = new JButton(Translations.getMessage("Save"));
		// Only showStatus enables the button, after a load or a failed save.
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				save();
			}
		});
		JButton closeButton = new JButton(Translations.getMessage("Close"));
		closeButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(saveButton);
		buttons.add(closeButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Greys out both text fields before any configuration has arrived, matching the unticked
		// box.
		updateFields();
	}

	private void updateFields()
	{
		indexField.setEnabled(enabledBox.isSelected());
		errorField.setEnabled(enabledBox.isSelected());
	}

	/**
	 * Queued on the event thread because callers run on background threads; canSave decides
	 * whether Save can be clicked afterwards.
	 */
	private void showStatus(final String text, final boolean canSave)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				statusLabel.setText(text);
				saveButton.setEnabled(canSave);
			}
		});
	}

	/**
	 * Reads the bucket's website configuration in the background.
	 */
	private void load()
	{
		statusLabel.setText(Translations.getMessage("Get Properties") + "...");
		new Thread(new Runnable()
		{
			public void run()
			{
				RemoteSession session = RemoteSession.open(bucket, client);
				// No session could be opened, so Save stays disabled.
				if (session == null)
				{
					showStatus(Translations.getMessage("Error"), false);
					return;
				}
				try
				{
					if (!(session.client instanceof S3Session))
					{
						showStatus(Translations.getMessage("Error") + ": not an S3 site", false);
						return;
					}
					S3WebsiteConfig config = null;
					try
					{
						config = ((S3Session) session.client).getWebsiteConfig(bucketName);
					}
					catch (ServiceException e)
					{
						// a bucket without a website configuration answers with an error
						config = null;
					}
					// A final copy is needed so the anonymous Runnable can read the value.
					final S3WebsiteConfig result = config;
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if (result != null && result.isWebsiteConfigActive())
							{
								enabledBox.setSelected(true);
								indexField.setText(result.getIndexDocumentSuffix());
								// A null error key becomes an empty field, which save later turns
								// into the one-argument configuration.
								errorField.setText(result.getErrorDocumentKey() == null ? "" : result.getErrorDocumentKey());
							}
							else
							{
								enabledBox.setSelected(false);
							}
							updateFields();
						}
					});
					// Queued after the field update, so the event thread fills the fields first
					// and only then enables Save.
					showStatus(" ", true);
				}
				catch (Exception e)
				{
					showStatus(Translations.getMessage("Error") + ": " + e.getMessage(), false);
				}
				finally
				{
					// Runs on every path, whether the load succeeded or failed.
					session.setView(null);
					session.close();
				}
			}
		}).start();
	}

	/**
	 * Writes (or removes) the configuration in the background and closes the
	 * dialog when it succeeded.
	 */
	private void save()
	{
		final boolean enabled = enabledBox.isSelected();
		final String index = indexField.getText().trim();
		final String error = errorField.getText().trim();
		// An enabled site needs an index document: input of "  " trims to "" and stops here
		// without starting a thread. When hosting is disabled, an empty index is accepted because
		// the configuration is deleted.
		if (enabled && index.length() == 0)
		{
			statusLabel.setText("Index Document?");
			return;
		}
		// Disabled while the write runs so a second click cannot start another save; showStatus
		// enables it again on failure.
		saveButton.setEnabled(false);
		statusLabel.setText(Translations.getMessage("Save") + "...");
		new Thread(new Runnable()
		{
			public void run()
			{
				RemoteSession session = RemoteSession.open(bucket, client);
				if (session == null)
				{
					// Save is re-enabled so the user can try again.
					showStatus(Translations.getMessage("Error"), true);
					return;
				}
				try
				{
					// If the client is not an S3Session, the ClassCastException is caught below
					// and shown as an error.
					S3Session s3 = (S3Session) session.client;
					// An empty error document picks the one-argument form, e.g. index "index.html"
					// and error "" give new S3WebsiteConfig("index.html"); an unticked box deletes
					// the configuration instead.
					if (enabled)
						s3.setWebsiteConfig(bucketName, error.length() == 0 ? new S3WebsiteConfig(index) : new S3WebsiteConfig(index, error));
					else
						s3.deleteWebsiteConfig(bucketName);
					// The dialog closes only after a successful write, on the event thread.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							dispose();
						}
					});
				}
				catch (Exception e)
				{
					showStatus(Translations.getMessage("Error") + ": " + e.getMessage(), true);
				}
				finally
				{
					session.setView(null);
					session.close();
				}
			}
		}).start();
	}
}
