package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jets3t.service.model.S3BucketLoggingStatus;
import org.jets3t.service.model.StorageBucketLoggingStatus;

/**
 * Properties of the entries selected in a file panel. For a remote site the
 * first tab edits the permission (CHMOD or ACL) and, on an object store, the
 * second one the metadata; the changes become queue items (CHMOD and
 * metadata jobs), which are started at once unless the dialog was opened
 * from the queue menu. For one bucket of an S3 or Google Storage site with
 * the bucket logging API on, a third tab sets its access log, which is
 * applied at once (BucketLoggingTask).
 */
public final class PropertiesDialog extends JDialog
{
	/** Tab 0: permission (or the details of local entries); tab 1: metadata; tab 2: bucket logging. */
	public JTabbedPane tabbedPane;

	private final FilePanel panel;
	private final List<FileEntry> files;
	private final boolean queue;
	private final boolean hasDirectory;

	private JPanel permissionTab;
	private PermissionPanel permissionPanel = null;
	/** The permission as read, to queue a CHMOD only when it was changed. */
	private String loadedPermission = null;
	private JLabel metadataLabel;
	private Map<String, String> addedMetadata = null;
	private Map<String, String> removedHeaders = null;
	private boolean metadataRecursive = false;
	private final OkAction okAction = new OkAction();
	/** The bucket whose access log tab 2 sets, or null. */
	private String logBucket = null;
	private JPanel loggingTab;
	private LoggingSettingsPanel loggingPanel = null;
	private StorageBucketLoggingStatus loadedLogging = null;

	/** Applies the changes and closes the dialog (OK button, Enter in the permission table). */
	private final class OkAction extends ActionBase
	{
		OkAction()
		{
			super(Translations.getMessage("OK"), null, null, null, "ok");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Applied before dispose, while the panels still hold the edited values.
			apply();
			dispose();
		}
	}

	/**
	 * The list must not be empty: the first entry decides whether the dialog is remote.
	 * hasDirectory is true when any selected entry is a folder. The permission is only read for a
	 * remote site.
	 */
	public PropertiesDialog(FilePanel panel, List files, boolean queue)
	{
		super(AppResources.getInstance().mainFrame, Translations.getMessage("Properties"), true);
		this.panel = panel;
		this.files = new ArrayList<FileEntry>(files);
		this.queue = queue;
		boolean dir = false;
		for (FileEntry f : this.files)
			dir |= f.isDirectory();
		this.hasDirectory = dir;
		initComponents();
		setSize(500, 420);
		DialogUtils.center(AppResources.getInstance().mainFrame, this);
		if (isRemote())
			loadPermission();
	}

	/**
	 * Decided by the first entry alone; a mixed selection follows whatever that entry is.
	 */
	private boolean isRemote()
	{
		return files.get(0).isRemote() && files.get(0).getSite() instanceof Site;
	}

	private void initComponents()
	{
		tabbedPane = new JTabbedPane();
		permissionTab = new JPanel(new BorderLayout());
		permissionTab.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		if (isRemote())
			permissionTab.add(new JLabel(Translations.getMessage("Get Properties") + "..."), BorderLayout.NORTH);
		else
			permissionTab.add(createDetailsPanel(), BorderLayout.NORTH);
		tabbedPane.addTab(isRemote() ? Translations.getMessage("Permission") : Translations.getMessage("Properties"), permissionTab);

		if (isRemote() && ((Site) files.get(0).getSite()).isObjectStore())
		{
			JPanel metadataTab = new JPanel(new BorderLayout(0, 8));
			metadataTab.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			metadataLabel = new JLabel(" ");
			JButton editButton = new JButton(Translations.getMessage("Set Metadata") + "...");
			editButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent e)
				{
					editMetadata();
				}
			});
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
			row.add(editButton);
			metadataTab.add(row, BorderLayout.NORTH);
			metadataTab.add(metadataLabel, BorderLayout.CENTER);
			tabbedPane.addTab(Translations.getMessage("Metadata"), metadataTab);

			FileEntry first = files.get(0);
			Site site = (Site) first.getSite();
			// The logging tab only appears for a single folder that is a bucket itself (no object
			// key), on blob storage, with the site's logging panel option on.
			if (files.size() == 1 && first.isDirectory() && site.isBlobStorage() && site.showBucketLoggingPanel
					&& AbstractFileSystem.getObjectKey(first.getPath()) == null)
			{
				logBucket = AbstractFileSystem.getBucketName(first.getPath());
				loggingTab = new JPanel(new BorderLayout());
				loggingTab.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
				tabbedPane.addTab(Translations.getMessage("Log Setting"), loggingTab);
			}
		}

		JButton okButton = new JButton(okAction);
		JButton cancelButton = new JButton(Translations.getMessage("cancel"));
		cancelButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** Name, folder, size, date and permissions of local entries. */
	private JPanel createDetailsPanel()
	{
		// Folders add nothing to the size; only files are summed.
		JPanel details = new JPanel(new GridLayout(0, 1, 0, 4));
		FileEntry first = files.get(0);
		long size = 0;
		for (FileEntry f : files)
		{
			if (!f.isDirectory())
				size += f.getSize();
		}
		details.add(new JLabel(Translations.getMessage("Name") + ": " + (files.size() == 1 ? first.getName() : files.size() + " " + Translations.getMessage("Selected"))));
		FileEntry parent = first.getParentFile();
		// An entry without a parent shows its own path instead.
		details.add(new JLabel(parent != null ? parent.getPath() : first.getPath()));
		details.add(new JLabel(IndexFormatter.formatSize(size)));
		if (files.size() == 1)
		{
			Date modified = first.getLastModified();
			if (modified != null)
				details.add(new JLabel(modified.toString()));
			String permissions = first.getPermissions();
			if (permissions != null)
				details.add(new JLabel(Translations.getMessage("Permission") + ": " + permissions));
		}
		return details;
	}

	/**
	 * Reads the permission of the first entry from the site in the
	 * background, then shows its editor.
	 */
	private void loadPermission()
	{
		// Only called for a remote site, where the entries are FtpFile.
		final FtpFile first = (FtpFile) files.get(0);
		new Thread(new Runnable()
		{
			public void run()
			{
				Permission permission = null;
				String error = null;
				RemoteSession session = RemoteSession.open(first, panel);
				if (session == null)
				{
					error = Translations.getMessage("Error");
				}
				else
				{
					try
					{
						permission = session.getPermissionsFor(first);
						// The logging status is read before the session closes. If it fails, the
						// error is set, but the permission already read is kept and its editor
						// still shown.
						if (logBucket != null)
							loadLogging(session);
					}
					catch (Exception e)
					{
						error = Translations.getMessage("Error") + ": " + e.getMessage();
					}
					finally
					{
						session.setView(null);
						session.close();
					}
				}
				// No error but nothing read: the site's default permission is used, so an editor
				// is still shown.
				if (permission == null && error == null)
					permission = ((Site) first.getSite()).getPermissionsOrDefault();
				final Permission loaded = permission;
				final String message = error;
				// The tab is rebuilt on the event thread; this thread must not touch Swing
				// components.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						permissionTab.removeAll();
						if (loaded != null)
						{
							loadedPermission = loaded.toHeaderString();
							permissionPanel = new PermissionPanel(loaded, hasDirectory, okAction);
							permissionTab.add(permissionPanel, BorderLayout.CENTER);
						}
						else
						{
							permissionTab.add(new JLabel(message), BorderLayout.NORTH);
						}
						permissionTab.revalidate();
						permissionTab.repaint();
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the access log status of the bucket and the buckets it may log
	 * to, then shows the logging panel (on the event thread).
	 */
	private void loadLogging(RemoteSession session) throws Exception
	{
		final StorageBucketLoggingStatus status = session.getBucketLogging(logBucket);
		final String[] buckets = session.getBucketNames(false);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Set on the event thread; applyLogging compares the panel with this status to see
				// whether anything changed.
				loadedLogging = status;
				loggingPanel = new LoggingSettingsPanel((Site) files.get(0).getSite(), Translations.getMessage("Bucket Access Logging"), buckets, logBucket);
				loggingPanel.setLoggingConfig(status);
				loggingTab.add(loggingPanel, BorderLayout.NORTH);
				loggingTab.revalidate();
			}
		});
	}

	/**
	 * Sets the access log of the bucket in the background when the panel
	 * was changed.
	 */
	private void applyLogging()
	{
		// Nothing to apply until the logging panel has loaded. The task needs the model of a
		// remote directory panel.
		if (loggingPanel == null || !(panel instanceof RemoteDirectoryPanel))
			return;
		boolean enabled = loggingPanel.isLoggingEnabled();
		String target = loggingPanel.getSelectedBucket();
		String prefix = loggingPanel.prefixField.getText().trim();
		boolean wasEnabled = loadedLogging != null && loadedLogging.isLoggingEnabled();
		// Unchanged, so no request: same on/off state and, when on, the same target bucket and
		// prefix.
		if (enabled == wasEnabled && (!enabled || target != null && target.equals(loadedLogging.getTargetBucketName())
				&& prefix.equals(loadedLogging.getLogfilePrefix())))
			return;
		// Turned off, or on with no target chosen: an empty status, which sets no log target.
		S3BucketLoggingStatus status = enabled && target != null ? new S3BucketLoggingStatus(target, prefix) : new S3BucketLoggingStatus();
		RemoteDirectoryModel model = ((RemoteDirectoryPanel) panel).directoryModel;
		RemoteDirectoryModel.runInBackground(new BucketLoggingTask(model, logBucket, status, enabled));
	}

	private void editMetadata()
	{
		// Editing starts from the changes already made in this dialog, or from empty maps the
		// first time.
		MetadataDialog dialog = new MetadataDialog(this,
				addedMetadata == null ? new LinkedHashMap<String, String>() : addedMetadata,
				removedHeaders == null ? new LinkedHashMap<String, String>() : removedHeaders, hasDirectory);
		dialog.applySubfoldersBox.setVisible(hasDirectory);
		dialog.setVisible(true);
		// Cancelling keeps the earlier changes.
		if (dialog.confirmed)
		{
			addedMetadata = new LinkedHashMap<String, String>(dialog.metadataModel.toBeAddedMetadata);
			removedHeaders = new LinkedHashMap<String, String>(dialog.metadataModel.toBeRemovedHeaders);
			metadataRecursive = dialog.applySubfoldersBox.isSelected();
			metadataLabel.setText(addedMetadata.size() + " / " + removedHeaders.size());
		}
	}

	/**
	 * Queues a CHMOD item per entry for the edited permission and a metadata
	 * item per entry for the edited metadata, then starts the queue unless
	 * the dialog only queues.
	 */
	private void apply()
	{
		// Logging is applied on its own, even when no queue item results.
		applyLogging();
		List<TransferJob> jobs = new ArrayList<TransferJob>();
		// Recursion needs a folder among the entries and the subfolder box ticked.
		boolean recursive = hasDirectory && permissionPanel != null && permissionPanel.subfolderBox != null && permissionPanel.subfolderBox.isSelected();
		// A recursive CHMOD is queued even when the permission is unchanged, since subfolders may
		// differ. Otherwise the header strings are compared.
		if (permissionPanel != null && permissionPanel.target != null
				&& (recursive || !java.util.Objects.equals(permissionPanel.target.toHeaderString(), loadedPermission)))
		{
			for (FileEntry f : files)
			{
				PermissionSpec spec = new PermissionSpec();
				spec.source = f;
				spec.sourceSink = panel;
				spec.permission = permissionPanel.target;
				// Only folders recurse; files in the same selection get a plain CHMOD.
				spec.recursive = recursive && f.isDirectory();
				jobs.add(spec);
			}
		}
		// removedHeaders is non-null whenever addedMetadata is, because editMetadata sets both
		// together.
		if (addedMetadata != null && (!addedMetadata.isEmpty() || !removedHeaders.isEmpty()))
		{
			for (FileEntry f : files)
			{
				MetadataItem item = new MetadataItem();
				item.source = f;
				item.sourceSink = panel;
				item.metadata.putAll(addedMetadata);
				item.responseMetadata.putAll(removedHeaders);
				item.recursive = metadataRecursive && f.isDirectory();
				jobs.add(item);
			}
		}
		if (jobs.isEmpty())
			return;
		AppResources.getInstance().filePanel.appendItems(jobs.toArray());
		MainContainerStatus.update();
		// When opened from the queue menu the items are only queued.
		if (!queue)
			AppResources.getInstance().mainContainer.getQueueSession().startQueue();
	}
}
