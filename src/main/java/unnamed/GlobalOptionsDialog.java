/*
 * A modal dialog that copies the settings of the shared GlobalOptions instance into check boxes,
 * text fields, spinners and a proxy list spread over four tabs. The user edits these working
 * copies. OK validates them, writes them back into the same instance and saves it, while Cancel or
 * closing the window discards them. Proxy edits go to a local list of cloned entries, and the
 * default proxy is tracked by name. Nothing reaches the options until OK succeeds.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * Tools > Global Options: the general, transfer, proxy and e-mail options of
 * {@link GlobalOptions}. OK saves them; most apply from the next start.
 */
public class GlobalOptionsDialog extends JDialog
{
	/**
	 * Shared singleton that loadOptions reads from and apply writes into directly; no other copy
	 * of the options is kept.
	 */
	private final GlobalOptions options = GlobalOptions.getInstance();

	// general
	private final JCheckBox loadTabsBox = new JCheckBox(Translations.getMessage("Restore the tabs on start"));
	private final JCheckBox queueRestoreBox = new JCheckBox(Translations.getMessage("Offer to restore the queue on start"));
	private final JCheckBox queueCrashedBox = new JCheckBox(Translations.getMessage("Show the queues of crashed sessions"));
	private final JCheckBox showLeftPaneBox = new JCheckBox(Translations.getMessage("Show the left pane"));
	private final JCheckBox largeIconsBox = new JCheckBox(Translations.getMessage("Large tool bar icons"));
	private final JCheckBox systemIconsBox = new JCheckBox(Translations.getMessage("File icons of the system"));
	private final JCheckBox localHiddenBox = new JCheckBox(Translations.getMessage("Show hidden local files"));
	private final JCheckBox remoteHiddenBox = new JCheckBox(Translations.getMessage("Show hidden remote files"));
	private final JCheckBox autoRefreshBox = new JCheckBox(Translations.getMessage("Refresh the folder after a transfer"));
	private final JTextField datePatternField = new JTextField(12);
	private final JTextField timePatternField = new JTextField(12);
	private final JSpinner historySpinner = new JSpinner(new SpinnerNumberModel(50, 10, 200, 1));
	private final JTextField editorCommandField = new JTextField(20);
	private final JTextField editorArgumentsField = new JTextField(20);

	// transfer
	private final JSpinner connectionsSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10000, 1));
	private final JSpinner loginsSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
	private final JCheckBox bundleBox = new JCheckBox(Translations.getMessage("Transfer through the browsing connection"));
	private final JCheckBox multiDownloadBox = new JCheckBox(Translations.getMessage("Download large files in parts"));
	private final JCheckBox antiIdleBox = new JCheckBox(Translations.getMessage("Keep idle connections alive"));
	private final JTextField commandEncodingField = new JTextField(10);
	private final JTextField viewEncodingField = new JTextField(10);

	// proxies: the first entry is the direct connection
	private final List<ProxyEntry> proxies = new ArrayList<ProxyEntry>();
	/**
	 * Display strings for the list, rebuilt by refreshProxyList so that index i always matches
	 * proxies.get(i).
	 */
	private final DefaultListModel proxyListModel = new DefaultListModel();
	private final JList proxyList = new JList(proxyListModel);
	/**
	 * The default is kept as a name rather than an index, so renaming or removing that entry must
	 * update it by hand.
	 */
	private String defaultProxyName = null;

	/**
	 * Becomes true only when apply succeeded; the caller can read it after setVisible returns,
	 * since the dialog is modal.
	 */
	public boolean confirmed = false;

	public GlobalOptionsDialog(JFrame parent)
	{
		// The final true makes the dialog modal, so showing it blocks the caller until dispose.
		super(parent, Translations.getMessage("Global Options"), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(Translations.getMessage("General"), createGeneralPanel());
		tabs.addTab(Translations.getMessage("Transfer"), createTransferPanel());
		tabs.addTab(Translations.getMessage("Proxy"), createProxyPanel());
		tabs.addTab(Translations.getMessage("E-mail"), createEmailPanel());
		getContentPane().add(tabs, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton(Translations.getMessage("ok"));
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A failed check leaves the dialog open with the user's input untouched, so it can
				// be corrected.
				if (apply())
				{
					confirmed = true;
					dispose();
				}
			}
		});
		JButton cancelButton = new JButton(Translations.getMessage("cancel"));
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Closes without calling apply, so the options keep their saved values and
				// confirmed stays false.
				dispose();
			}
		});
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Enter in any field triggers OK, including its validation.
		getRootPane().setDefaultButton(okButton);

		// Must run after the panels are built, because createTransferPanel may disable the thread
		// spinner, and loadOptions checks that state.
		loadOptions();
		// Packing before centring gives the dialog its final size, so the centring uses real
		// dimensions.
		pack();
		DialogUtils.center(parent, this);
	}

	private JPanel createGeneralPanel()
	{
		JPanel panel = createFormPanel();
		int row = 0;
		for (JComponent box : new JComponent[] { loadTabsBox, queueRestoreBox, queueCrashedBox, showLeftPaneBox,
			largeIconsBox, systemIconsBox, localHiddenBox, remoteHiddenBox, autoRefreshBox })
		{
			// A null label makes each check box span both grid columns.
			addRow(panel, row++, null, box);
		}
		addRow(panel, row++, Translations.getMessage("Date format"), datePatternField);
		addRow(panel, row++, Translations.getMessage("Time format"), timePatternField);
		addRow(panel, row++, Translations.getMessage("Transfer logs kept"), historySpinner);
		addRow(panel, row++, Translations.getMessage("Editor"), editorCommandField);
		addRow(panel, row++, Translations.getMessage("Parameters"), editorArgumentsField);
		return panel;
	}

	private JPanel createTransferPanel()
	{
		JPanel panel = createFormPanel();
		int row = 0;
		addRow(panel, row++, Translations.getMessage("Threads"), connectionsSpinner);
		addRow(panel, row++, Translations.getMessage("Maximum logins per site (0: no limit)"), loginsSpinner);
		addRow(panel, row++, null, bundleBox);
		addRow(panel, row++, null, multiDownloadBox);
		addRow(panel, row++, null, antiIdleBox);
		addRow(panel, row++, Translations.getMessage("Command encoding"), commandEncodingField);
		addRow(panel, row++, Translations.getMessage("Viewer encoding"), viewEncodingField);
		// the thread count above one is a Pro feature, as in the status bar
		if (!LicenseInfo.getInstance().registered)
		{
			// With a fixed range of 1 to 1, the disabled spinner can only show one thread, and the
			// stored thread count is neither shown nor overwritten (see loadOptions and apply).
			connectionsSpinner.setModel(new SpinnerNumberModel(1, 1, 1, 1));
			connectionsSpinner.setEnabled(false);
		}
		return panel;
	}

	private JPanel createProxyPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(Translations.getMessage("Proxy servers (the default one is marked *)")), BorderLayout.NORTH);
		proxyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		proxyList.setVisibleRowCount(8);
		proxyList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					editProxy();
			}
		});
		panel.add(new JScrollPane(proxyList), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new GridBagLayout());
		String[] names = { "Add", "Edit", "Remove", "Set as Default" };
		for (int i = 0; i < names.length; i++)
		{
			// Copied into a final local so that each anonymous listener keeps its own button
			// position.
			final int action = i;
			JButton button = new JButton(Translations.getMessage(names[i]));
			button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The case numbers follow the order of the names array, so index 3, "Set as
					// Default", falls to the default branch. Reordering that array changes which
					// action each button runs.
					switch (action)
					{
						case 0:
							addProxy();
							break;
						case 1:
							editProxy();
							break;
						case 2:
							removeProxy();
							break;
						default:
							setDefaultProxy();
							break;
					}
				}
			});
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = i;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 4, 0);
			buttons.add(button, c);
		}
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		panel.add(east, BorderLayout.EAST);
		return panel;
	}

	private JPanel createEmailPanel()
	{
		JPanel panel = createFormPanel();
		JButton mailButton = new JButton(Translations.getMessage("Email Notification Settings") + "...");
		mailButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// the e-mail dialog saves its settings when confirmed
				EmailSettingsDialog dialog = new EmailSettingsDialog(GlobalOptionsDialog.this, options.mailSettings);
				dialog.setVisible(true);
			}
		});
		// Row 0 is the only row, so the button sits beside its label at grid column 1.
		addRow(panel, 0, Translations.getMessage("SMTP server for the notification mails"), mailButton);
		return panel;
	}

	private static JPanel createFormPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return panel;
	}

	/**
	 * Places one form row. With a label, the label goes in column 0 and the field in column 1, so
	 * row 2 with "Date format" yields a label at (0,2) and the text field at (1,2). Without a
	 * label, the field starts at column 0 and spans two columns.
	 */
	private static void addRow(JPanel panel, int row, String label, JComponent field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 3, 2, 3);
		if (label != null)
		{
			c.gridx = 0;
			panel.add(new JLabel(label), c);
			c.gridx = 1;
		}
		else
		{
			c.gridx = 0;
			c.gridwidth = 2;
		}
		panel.add(field, c);
	}

	/**
	 * Shows the saved options in the fields.
	 */
	private void loadOptions()
	{
		loadTabsBox.setSelected(options.loadTabs);
		queueRestoreBox.setSelected(options.queueRestoreDialog);
		queueCrashedBox.setSelected(options.queueShowCrashed);
		showLeftPaneBox.setSelected(options.showLeftPane);
		largeIconsBox.setSelected(options.largeIcons);
		systemIconsBox.setSelected(options.fileSystemIcon);
		localHiddenBox.setSelected(options.showLocalHiddenFiles);
		remoteHiddenBox.setSelected(options.showRemoteHiddenFiles);
		autoRefreshBox.setSelected(options.autoRefreshDir);
		datePatternField.setText(options.datePattern);
		timePatternField.setText(options.timePattern);
		historySpinner.setValue(Integer.valueOf(options.getHistoryNumber()));
		editorCommandField.setText(options.getEditorCommand());
		editorArgumentsField.setText(options.getEditorArguments());

		if (connectionsSpinner.isEnabled())
			connectionsSpinner.setValue(Integer.valueOf(Math.max(1, options.concurrentConnections)));
		// A negative stored value is shown as 0, which the label calls no limit.
		loginsSpinner.setValue(Integer.valueOf(Math.max(0, options.maxLoginsPerSite)));
		bundleBox.setSelected(options.transferToBundle);
		multiDownloadBox.setSelected(options.enableMultiDownload);
		antiIdleBox.setSelected(options.antiIdleSend);
		commandEncodingField.setText(options.commandEncoding);
		viewEncodingField.setText(options.viewEncoding);

		proxies.clear();
		for (ProxyEntry entry : options.proxyEntries)
			proxies.add((ProxyEntry) entry.clone());
		defaultProxyName = options.getDefaultProxyName();
		refreshProxyList();
	}

	/**
	 * Checks the fields and stores them in the options; false (with a message)
	 * when a field is not valid.
	 */
	private boolean apply()
	{
		String datePattern = datePatternField.getText().trim();
		String timePattern = timePatternField.getText().trim();
		try
		{
			// Both patterns are only built to check their syntax; a bad pattern throws
			// IllegalArgumentException, which ends the method before any option is changed. An
			// empty pattern passes.
			new SimpleDateFormat(datePattern);
			new SimpleDateFormat(timePattern);
		}
		catch (IllegalArgumentException e)
		{
			JOptionPane.showMessageDialog(this, Translations.getMessage("Invalid date or time format") + ": " + e.getMessage(),
				Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// This point is reached only after validation, so a rejected pattern never leaves the
		// options half updated.
		options.loadTabs = loadTabsBox.isSelected();
		options.queueRestoreDialog = queueRestoreBox.isSelected();
		options.queueShowCrashed = queueCrashedBox.isSelected();
		options.showLeftPane = showLeftPaneBox.isSelected();
		options.largeIcons = largeIconsBox.isSelected();
		options.fileSystemIcon = systemIconsBox.isSelected();
		options.showLocalHiddenFiles = localHiddenBox.isSelected();
		options.showRemoteHiddenFiles = remoteHiddenBox.isSelected();
		options.autoRefreshDir = autoRefreshBox.isSelected();
		options.datePattern = datePattern;
		options.timePattern = timePattern;
		options.setHistoryNumber(((Integer) historySpinner.getValue()).intValue());
		options.editorCommand = editorCommandField.getText().trim();
		options.editorArguments = editorArgumentsField.getText().trim();

		// While the spinner is disabled the stored thread count is left as it was, instead of
		// being overwritten with 1.
		if (connectionsSpinner.isEnabled())
			options.concurrentConnections = ((Integer) connectionsSpinner.getValue()).intValue();
		options.maxLoginsPerSite = ((Integer) loginsSpinner.getValue()).intValue();
		options.transferToBundle = bundleBox.isSelected();
		options.enableMultiDownload = multiDownloadBox.isSelected();
		options.antiIdleSend = antiIdleBox.isSelected();
		// Blank encoding fields keep the previous encoding rather than storing an empty string.
		if (commandEncodingField.getText().trim().length() > 0)
			options.commandEncoding = commandEncodingField.getText().trim();
		if (viewEncodingField.getText().trim().length() > 0)
			options.viewEncoding = viewEncodingField.getText().trim();

		// A new list wraps the dialog's entries, so later changes to the proxies list do not alter
		// the stored list.
		options.proxyEntries = new ArrayList<ProxyEntry>(proxies);
		options.setDefaultProxyName(defaultProxyName);

		// Saving happens only on this success path; returning true lets the OK handler set
		// confirmed and close.
		options.saveOptions();
		return true;
	}

	private void refreshProxyList()
	{
		// The index is read before clear, because clearing the model drops the selection.
		int selected = proxyList.getSelectedIndex();
		proxyListModel.clear();
		for (ProxyEntry entry : proxies)
		{
			String text = entry.getName();
			// Entries with type 1 show only their name, while all others add host and port, as in
			// "name (host:port)".
			if (entry.getType() != 1)
				text += " (" + entry.getHost() + ":" + entry.getPort() + ")";
			// The name comparison marks the default with a leading "* ". A null name is never
			// marked.
			if (entry.getName() != null && entry.getName().equals(defaultProxyName))
				text = "* " + text;
			proxyListModel.addElement(text);
		}
		// Restores the old position when it still exists. After a removal this selects the entry
		// that moved into the removed slot, and after removing the last entry nothing is selected.
		if (selected >= 0 && selected < proxyListModel.size())
			proxyList.setSelectedIndex(selected);
	}

	private void addProxy()
	{
		// Passing the current list lets the add dialog see the existing entries, and null means no
		// entry is being edited.
		AddProxyDialog dialog = new AddProxyDialog(this, true, proxies, null);
		dialog.setVisible(true);
		if (dialog.confirmed && dialog.proxyEntry != null)
		{
			proxies.add(dialog.proxyEntry);
			refreshProxyList();
			// The new entry was appended, so the last index selects it.
			proxyList.setSelectedIndex(proxies.size() - 1);
		}
	}

	private void editProxy()
	{
		int index = proxyList.getSelectedIndex();
		// the direct connection cannot be edited
		if (index <= 0)
			return;
		ProxyEntry old = proxies.get(index);
		AddProxyDialog dialog = new AddProxyDialog(this, true, proxies, old);
		dialog.setVisible(true);
		if (dialog.confirmed && dialog.proxyEntry != null)
		{
			// When the edited entry was the default, the default name follows it to its possibly
			// new name. Otherwise a rename would leave the default pointing at a name that no
			// longer exists.
			if (old.getName().equals(defaultProxyName))
				defaultProxyName = dialog.proxyEntry.getName();
			// The edited entry replaces the old one at the same index, so the list order stays
			// unchanged.
			proxies.set(index, dialog.proxyEntry);
			refreshProxyList();
		}
	}

	private void removeProxy()
	{
		int index = proxyList.getSelectedIndex();
		// As in editProxy, the direct connection at index 0 and an empty selection are left alone.
		if (index <= 0)
			return;
		ProxyEntry old = proxies.remove(index);
		// Removing the default entry moves the default back to NO_PROXY_NAME.
		if (old.getName().equals(defaultProxyName))
			defaultProxyName = GlobalOptions.NO_PROXY_NAME;
		refreshProxyList();
	}

	private void setDefaultProxy()
	{
		int index = proxyList.getSelectedIndex();
		// Unlike edit and remove, index 0 is allowed here, so the direct connection can be made
		// the default again.
		if (index < 0)
			return;
		defaultProxyName = proxies.get(index).getName();
		refreshProxyList();
	}
}
