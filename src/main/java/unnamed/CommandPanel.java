/*
 * Builds a one-line command bar: an editable combo box between a prompt label and a run button.
 * Enter or the button sends the typed line to the active site. A remote directory panel gets it as
 * a raw command. A local file browser either handles cd itself or starts the line as a process.
 * Both triggers parse the line the same way, splitting the command word from its parameters at the
 * first space. The editor's right-click menu offers history clearing and, for a remote site, a
 * submit-to-all toggle plus command menus read from an XML file in the config directory. Remote
 * commands run on a CommandRunner thread, which fills %f and %d[...] placeholders and waits until
 * each target panel can take them.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

public class CommandPanel extends JPanel {
	/**
	 * Length limit passed to IndexFormatter.abbreviate for the name shown in the prompt label.
	 */
	public static final int PATH_STRING_ENGTH = 20;
	private static Log LOG = LogFactory.getLog(CommandPanel.class);

	/**
	 * The same name is used for the file in the config directory and for the classpath resource
	 * under resources/ that seeds it.
	 */
	public static final String FTP_COMMAND_FILE_NAME = "ftpcmd.xml";

	/**
	 * Shared by all panels. It is set by the first loadCommandConfig call that gets an entry and
	 * reused afterwards.
	 */
	private static FileEntry commandConfig = null;

	/**
	 * Toggled by SubmitAllAction. When true, CommandRunner sends each command to every remote
	 * panel in both tab panes instead of only the active one.
	 */
	boolean submitToAllTabs = false;

	protected ClearHistoryAction clearHistoryAction = new ClearHistoryAction();

	@SuppressWarnings("unchecked")
	private SubmitAllAction submitToAllAction = new SubmitAllAction();

	@SuppressWarnings("unchecked")
	protected JCheckBoxMenuItem submitToAllItem = new JCheckBoxMenuItem(
			submitToAllAction);

	/**
	 * Top-level menus and items built by loadMenus. A non-empty vector means the commands are
	 * already loaded, so each popup reuses the same components.
	 */
	@SuppressWarnings("unchecked")
	protected Vector commandMenuItems = new Vector();

	private JPanel inputPanel;
	JComboBox commandBox;
	private JButton runButton;
	private JLabel promptLabel;

	public CommandPanel() {
		ButtonGroup bg = new ButtonGroup();

		inputPanel = new JPanel();
		commandBox = new JComboBox();
		runButton = new JButton();
		promptLabel = new JLabel();

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		inputPanel.setLayout(new BorderLayout());
		commandBox.setEditable(true);
		commandBox.setPreferredSize(new Dimension(150, 24));
		inputPanel.add(commandBox, BorderLayout.CENTER);
		runButton.setIcon(AppResources.startIcon);
		runButton.setFocusable(false);
		runButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent evt) {
				AppResources appRes = AppResources.getInstance();
				ContentView c = appRes.activeSite;
				// Reads the editor text rather than the selected item, so text typed but not yet
				// committed is the text that runs.
				String cmdStr = commandBox.getEditor().getItem().toString().trim();
				if (c == null || cmdStr.equals("")) {
					return;
				}
				File curDir = null;
				// Splits at the first space, so 'ls -l /tmp' gives cmd2 'ls' and params '-l /tmp'.
				// A line without a space leaves params empty.
				int idx = cmdStr.indexOf(" ");
				String cmd2 = cmdStr;
				String params = "";
				if (idx > 0) {
					cmd2 = cmdStr.substring(0, idx);
					params = cmdStr.substring(idx + 1);
				}
				// Remote panels get the whole unsplit line on a CommandRunner thread, which also
				// records it in the history. The split parts are only used for local runs.
				if (c instanceof RemoteDirectoryPanel) {
					Vector<String> v = new Vector<String>();
					v.add(cmdStr);
					(new CommandRunner(v)).start();
				} else if (c instanceof FileBrowserPanel) {
					FileBrowserPanel fb = (FileBrowserPanel) c;
					if (fb.currentDirectory != null) {
						curDir = fb.currentDirectory.getFile();
					}
					// On Windows, a bare cmd or cmd.exe is started in its own console
					if (Platform.isWindows() && (cmd2.equals("cmd") || cmd2.equals("cmd.exe")) && params.trim().equals("")) {
						params = "/C start";
					}
					// Appends to the history only when the line differs from the last entry, so
					// repeating a command does not add it twice in a row.
					if (commandBox.getItemCount() == 0 || !commandBox.getItemAt(commandBox.getItemCount() - 1).toString().equals(cmdStr)) {
						commandBox.addItem(cmdStr);
					}
					commandBox.setSelectedItem(cmdStr);
					// cd is handled in-process by resolving params against the current directory,
					// and no process is started. If the path resolves to null, the browser stays
					// where it is.
					if (cmd2.equals("cd")) {
						// change directory
						fb = (FileBrowserPanel) c;
						FileEntry nextDir = FileEntry.resolve(fb.currentDirectory, params);
						if (nextDir != null) {
							fb.setCurrentDirectory(nextDir);
						}
						return;
					}
					// An IOException becomes a debug note on the panel returned by
					// createSourcePanel(null), if one is returned. Otherwise it is dropped.
					try {
						Platform.execute(cmd2, params, curDir, null);
					} catch (IOException ioe) {
						appRes = AppResources.getInstance();
						if (appRes.createSourcePanel(null) != null) {
							appRes.createSourcePanel(null).notifyDebug("Failed to execute: " + cmd2);
						}
					}
				}
			}
		});
		inputPanel.add(runButton, BorderLayout.EAST);

		promptLabel.setText(" [L] > ");
		inputPanel.add(promptLabel, BorderLayout.WEST);
		add(inputPanel, java.awt.BorderLayout.CENTER);

		// Without a registration the run button is disabled and its text gets the PRO prefix.
		if (!LicenseInfo.getInstance().registered) {
			runButton.setEnabled(false);
			runButton.setText(Translations.PRO_PREFIX + runButton.getText());
		}
		promptLabel.setFont(GlobalOptions.getInstance().getTablesFont());
		commandBox.setFont(GlobalOptions.getInstance().getTablesFont());

		// Enter in the combo editor repeats the run-button steps exactly, and any other key
		// returns at once. A change to one of the two handlers should be mirrored in the other.
		commandBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
			@Override
			public final void keyPressed(KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_ENTER) {
					return;
				}
				AppResources appRes = AppResources.getInstance();
				ContentView c = appRes.activeSite;
				String cmdStr = commandBox.getEditor().getItem().toString().trim();
				if (c == null || cmdStr.equals("")) {
					return;
				}
				File curDir = null;
				int idx = cmdStr.indexOf(" ");
				String cmd2 = cmdStr;
				String params = "";
				if (idx > 0) {
					cmd2 = cmdStr.substring(0, idx);
					params = cmdStr.substring(idx + 1);
				}
				if (c instanceof RemoteDirectoryPanel) {
					Vector<String> v = new Vector<String>();
					v.add(cmdStr);
					(new CommandRunner(v)).start();
				} else if (c instanceof FileBrowserPanel) {
					FileBrowserPanel fb = (FileBrowserPanel) c;
					if (fb.currentDirectory != null) {
						curDir = fb.currentDirectory.getFile();
					}
					// On Windows, a bare cmd or cmd.exe is started in its own console
					if (Platform.isWindows() && (cmd2.equals("cmd") || cmd2.equals("cmd.exe")) && params.trim().equals("")) {
						params = "/C start";
					}
					if (commandBox.getItemCount() == 0 || !commandBox.getItemAt(commandBox.getItemCount() - 1).toString().equals(cmdStr)) {
						commandBox.addItem(cmdStr);
					}
					commandBox.setSelectedItem(cmdStr);
					if (cmd2.equals("cd")) {
						// change directory
						fb = (FileBrowserPanel) c;
						FileEntry nextDir = FileEntry.resolve(fb.currentDirectory, params);
						if (nextDir != null) {
							fb.setCurrentDirectory(nextDir);
						}
						return;
					}
					try {
						Platform.execute(cmd2, params, curDir, null);
					} catch (IOException ioe) {
						appRes = AppResources.getInstance();
						if (appRes.createSourcePanel(null) != null) {
							appRes.createSourcePanel(null).notifyDebug("Failed to execute: " + cmd2);
						}
					}
				}
			}
		});

		// Relies on the combo editor component being a JTextComponent, so the popup's text actions
		// can act on it.
		PopupMouseListener ml = new PopupMouseListener((JTextComponent) commandBox.getEditor().getEditorComponent());
		commandBox.getEditor().getEditorComponent().addMouseListener(ml);
		IndexFormatter.applyStyle(runButton);
		AppResources appRes = AppResources.getInstance();
		// Sets the initial prompt and button icon from whatever site is active when the panel is
		// built.
		updatePrompt(appRes.activeSite);
	}

	/**
	 * Calls for any view other than the active one are ignored, so a background panel cannot
	 * overwrite the prompt. The view is cast to FilePanel, so every ContentView passed here must
	 * be one. The label shows the abbreviated selected name followed by ' >', and the button icon
	 * and tooltip follow supportsRemoteCommands.
	 */
	public final void updatePrompt(ContentView c) {
		if (c == null) {
			return;
		}
		AppResources appRes = AppResources.getInstance();
		// check for current content view:
		if (appRes.activeSite != c) {
			return;
		}
		String name = "";
		FileEntry sel = ((FilePanel) c).getSelectedItem();
		if (sel != null) {
			name = IndexFormatter.abbreviate(sel.getName(), PATH_STRING_ENGTH, true);
		} else {
			name = IndexFormatter.abbreviate("", PATH_STRING_ENGTH, true);
		}
		if (c.isRemote()) {
			name += " >";
		} else {
			name += " >";
		}
		promptLabel.setText(name);
		if (c.supportsRemoteCommands()) {
			runButton.setIcon(AppResources.arrowUpIcon);
			runButton.setToolTipText("Submit command to remote site");
		} else {
			runButton.setIcon(AppResources.startIcon);
			runButton.setToolTipText("Run the command");
		}
	}

	// loads the FTP command definitions, copying the bundled default when missing
	private static FileEntry loadCommandConfig() {
		// Only a non-null lookup is cached. If fromFile returns null, the field stays null and the
		// next call tries again.
		if (commandConfig == null) {
			commandConfig = FileEntry.fromFile(new File(AppPaths.getConfigDir(), FTP_COMMAND_FILE_NAME));
			if (commandConfig == null) {
				return null;
			}
			if (!commandConfig.exists()) {
				// first time run
				InputStream in = null;
				OutputStream out = null;
				int n = 0;
				try {
					// The bundled resource is copied byte by byte, and only when the config
					// directory is writable. Copy errors are swallowed, and the entry is returned
					// either way.
					if (AppPaths.getConfigDir().canWrite()) {
						out = commandConfig.openOutputStream();
						in = commandConfig.getClass().getClassLoader().getResourceAsStream("resources/" + FTP_COMMAND_FILE_NAME);
						if (in != null) {
							while ((n = in.read()) != -1) {
								out.write(n);
							}
						}
					}
				} catch (IOException ioe) {
				} finally {
					// Each stream is closed in its own try, so a failure closing one does not skip
					// closing the other.
					if (in != null) {
						try {
							in.close();
						} catch (IOException ex) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException ex) {
						}
					}
				}
			}
		}
		return commandConfig;
	}

	/**
	 * Top-level GROUP elements become JMenus filled by addMenuEntries, and CMD elements become
	 * items. A CMD needs a SCRIPT child with at least one non-empty text line, and each line is
	 * one command; otherwise the CMD is skipped. Any exception is logged and keeps whatever was
	 * added before it.
	 */
	@SuppressWarnings("unchecked")
	protected final void loadMenus() {
		// The early return stops the components from being rebuilt on every popup. If a load added
		// nothing, the next popup tries again.
		if (commandMenuItems.size() > 0) {
			return;
		}
		@SuppressWarnings({ "rawtypes", "unused" })
		XmlLoader p;
		XmlDocument jd;
		XmlNode root;
		InputStream in = null;
		try {
			// The parser is created from the class name of the shared XML reader, or from null
			// when none is set.
			p = new XmlLoader(AppResources.xmlReader == null ? null : AppResources.xmlReader.getClass().getName());
			p.validating = false;
			p.namespaceAware = true;

			in = loadCommandConfig().openInputStream();
			jd = p.parse(new InputSource(in));
			root = jd.getRoot();
			// add ftp commands
			for (XmlNode grp : root.getChildren()) {
				// check if there are nested groups:
				if ("GROUP".equals(grp.getType())) {
					JMenu menu = new JMenu(grp.getAttribute("NAME"));
					menu.setIcon(AppResources.directoryIcon);
					commandMenuItems.add(menu);
					addMenuEntries(menu, grp);
				} else if ("CMD".equals(grp.getType())) {
					XmlNode sn = grp.findChild("SCRIPT");
					if (sn == null) {
						continue;
					}
					List<XmlNode> cl = sn.getChildren();
					Vector<String> v = new Vector<String>();
					for (Object en : cl) {
						if (!(en instanceof XmlNode)) {
							continue;
						}
						XmlNode n = (XmlNode) en;
						String cn = n.getText();
						if (cn == null || cn.equals("")) {
							continue;
						}
						v.add(cn);
					}
					if (v.size() <= 0) {
						continue;
					}
					String toolTip = "";
					// The tooltip joins the script lines with newlines, so the lines 'cd /x' and
					// 'ls' give 'cd /x\nls'.
					for (Iterator<String> it = v.iterator(); it.hasNext();) {
						toolTip += it.next();
						if (it.hasNext()) {
							toolTip += "\n";
						}
					}
					CommandAction a = new CommandAction(grp.getAttribute("NAME"), v, toolTip);
					@SuppressWarnings({ "rawtypes" })
					JMenuItem mi = new JMenuItem(a);
					commandMenuItems.add(mi);
				}
			}

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private void addMenuEntries(JMenu menu, XmlNode menuNode) {
		for (XmlNode grp : menuNode.getChildren()) {
			// check if there are nested groups:
			if ("GROUP".equals(grp.getType())) {
				JMenu subMenu = new JMenu(grp.getAttribute("NAME"));
				subMenu.setIcon(AppResources.directoryIcon);
				menu.add(subMenu);
				addMenuEntries(subMenu, grp);
			} else if ("CMD".equals(grp.getType())) {
				XmlNode sn = grp.findChild("SCRIPT");
				if (sn == null) {
					continue;
				}
				List cl = sn.getChildren();
				Vector<String> v = new Vector<String>();
				for (Object en : cl) {
					if (!(en instanceof XmlNode)) {
						continue;
					}
					XmlNode n = (XmlNode) en;
					String cn = n.getText();
					if (cn == null || cn.equals("")) {
						continue;
					}
					v.add(cn);
				}
				if (v.size() <= 0) {
					continue;
				}
				String toolTip = "";
				for (Iterator<String> it = v.iterator(); it.hasNext();) {
					toolTip += it.next();
					if (it.hasNext()) {
						toolTip += "\n";
					}
				}
				CommandAction a = new CommandAction(grp.getAttribute("NAME"), v, toolTip);
				menu.add(new JMenuItem(a));
			}
		}
	}

	final class PopupMouseListener extends TextPopupListener {
		public PopupMouseListener(JTextComponent text) {
			super(text);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected final void showPopup(MouseEvent e) {
			// Each trigger builds a fresh popup and fresh text actions bound to the editor.
			// clearHistoryAction, submitToAllItem and the command menus are fields reused across
			// popups.
			if (e.isPopupTrigger()) {
				popupMenu = new JPopupMenu();
				copyAction = new CopyAction(textComponent);
				pasteAction = new PasteAction(textComponent);
				cutAction = new CutAction(textComponent);
				deleteAction = new DeleteAction(textComponent);
				selectAllAction = new SelectAllAction(textComponent);
				// Password fields get no cut or copy entries, so their text cannot be taken out
				// through this menu.
				if (!(textComponent instanceof JPasswordField)) {
					popupMenu.add(cutAction);
					popupMenu.add(copyAction);
				}
				popupMenu.add(pasteAction);
				popupMenu.add(deleteAction);
				popupMenu.addSeparator();
				popupMenu.add(selectAllAction);
				popupMenu.addSeparator();
				popupMenu.add(clearHistoryAction);
				AppResources appRes = AppResources.getInstance();
				if (appRes.activeSite instanceof RemoteDirectoryPanel) {
					// Add FTP Commands:
					popupMenu.addSeparator();
					// The checkbox is synced from the flag before each showing, because
					// SubmitAllAction changes the flag, not the item.
					submitToAllItem.setSelected(submitToAllTabs);
					popupMenu.add(submitToAllItem);
					popupMenu.addSeparator();
					loadMenus();
					for (Object o : commandMenuItems) {
						if (o instanceof JMenu) {
							popupMenu.add((JMenu) o);
						} else if (o instanceof JMenuItem) {
							popupMenu.add((JMenuItem) o);
						}
					}
				}
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public final class ClearHistoryAction extends ActionBase {
		protected ClearHistoryAction() {
			super(Translations.getMessage("Clear All History"), null, null, null, "clear_all_command_history");
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Empties the history and blanks the editor text.
			commandBox.removeAllItems();
			commandBox.setSelectedItem("");
		}
	}

	public final class SubmitAllAction extends ActionBase {
		protected SubmitAllAction() {
			super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Submit to all Tabs"), null, null, null,
					"submit_to_all_tabs");
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Only the flag changes here. The checkbox picks up the new value on the next popup.
			submitToAllTabs = !submitToAllTabs;
		}

		@Override
		public final boolean isEnabled() {
			// Disabled without a registration, whatever the flag holds.
			return LicenseInfo.getInstance().registered;
		}
	}

	public final class CommandAction extends ActionBase {
		@SuppressWarnings("unchecked")
		private Vector commands = new Vector();

		@SuppressWarnings("unchecked")
		protected CommandAction(String name, Vector commands, String toolTip) {
			super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + name, null, toolTip, null, "ftp_command");
			// The vector is stored, not rebuilt, so every activation of this action runs the same
			// script lines, and CommandRunner waits on that object.
			this.commands = commands;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			CommandRunner cr = new CommandRunner(commands);
			cr.start();
		}

		@Override
		public final boolean isEnabled() {
			return LicenseInfo.getInstance().registered;
		}
	}

	/**
	 * Sends its commands in order to remote panels. It does nothing unless the active site, when
	 * the thread runs, is a RemoteDirectoryPanel.
	 */
	public final class CommandRunner extends Thread {
		@SuppressWarnings("unchecked")
		private Vector commands = null;

		@SuppressWarnings("unchecked")
		public CommandRunner(Vector commands) {
			this.commands = commands;
		}

		@Override
		public final void run() {
			@SuppressWarnings("unchecked")
			AppResources appRes = AppResources.getInstance();
			ContentView c = appRes.activeSite;
			if (c == null) {
				return;
			}
			if (c instanceof RemoteDirectoryPanel) {
				RemoteDirectoryPanel rp = (RemoteDirectoryPanel) c;
				boolean exit = false;
				for (String s : (Vector<String>) commands) {
					// perform file name check and other parameter substitutions
					int p1 = s.indexOf("%d[");
					int p2 = s.indexOf("%f");
					while (Math.max(p1, p2) >= 0) {
						if (p2 >= 0 && (p1 < 0 || p1 >= p2)) {
							String message = Translations.getMessage("Name") + " %f";
							FtpFile fe = null;
							int ix = rp.fileTable.getSelectedRow();
							// The file name comes from the panel's selected table row. When no
							// FtpFile is taken from the table, the user is asked for a name.
							if (ix > 0) {
								fe = (FtpFile) rp.fileTable.getValueAt(ix, 0);
							}
							appRes = AppResources.getInstance();
							String answer = fe != null ? fe.getName() : JOptionPane.showInputDialog(appRes.mainFrame, message, s, JOptionPane.QUESTION_MESSAGE);
							// Cancelling any prompt stops this command and every later one in the
							// vector.
							if (answer == null) {
								exit = true;
								break;
							} else {
								s = s.substring(0, p2) + answer + s.substring(p2 + 2);
								p1 = s.indexOf("%d[");
								p2 = s.indexOf("%f");
							}
						} else {
							// The prompt text is whatever lies between '%d[' and the next ']'.
							int bindex = s.indexOf("]", p1);

							String message = s.substring(p1 + 3, bindex);
							appRes = AppResources.getInstance();
							String answer = JOptionPane.showInputDialog(appRes.mainFrame, message, s, JOptionPane.QUESTION_MESSAGE);
							if (answer == null) {
								exit = true;
								break;
							} else {
								s = s.substring(0, p1) + answer + s.substring(bindex + 1);
								p1 = s.indexOf("%d[");
								p2 = s.indexOf("%f");
							}
						}
					}
					if (exit) {
						break;
					}
					// Uses the same history rule as manual entry, with no repeat of the last item.
					if (commandBox.getItemCount() == 0 || !commandBox.getItemAt(commandBox.getItemCount() - 1).toString().equals(s)) {
						commandBox.addItem(s);
					}
					commandBox.setSelectedItem(s);
					@SuppressWarnings("unchecked")
					Vector rps = new Vector();
					// With submit-to-all, targets come from both sides. A side with at most one
					// tab contributes its current site; otherwise every RemoteDirectoryPanel in
					// its tabbed pane is added.
					if (submitToAllTabs) {
						appRes = AppResources.getInstance();
						if (appRes.mainContainer.leftTabCount <= 1) {
							c = AppResources.getInstance().leftSite;
							if (c instanceof RemoteDirectoryPanel) {
								rps.add(c);
							}
						} else {
							Component[] comps = AppResources.getInstance().mainContainer.leftTabbedPane.getComponents();
							for (int i = 0; i < comps.length; i++) {
								if (comps[i] instanceof RemoteDirectoryPanel) {
									rps.add(comps[i]);
								}
							}
						}
						appRes = AppResources.getInstance();
						if (appRes.mainContainer.rightTabCount <= 1) {
							c = AppResources.getInstance().rightSite;
							if (c instanceof RemoteDirectoryPanel) {
								rps.add(c);
							}
						} else {
							Component[] comps = AppResources.getInstance().mainContainer.rightTabbedPane.getComponents();

							for (int i = 0; i < comps.length; i++) {
								if (comps[i] instanceof RemoteDirectoryPanel) {
									rps.add(comps[i]);
								}
							}
						}
					} else {
						rps.add(rp);
					}
					// panels that are still busy stay queued and are retried
					while (rps.size() > 0) {
						// Disconnected panels and panels without a current directory are dropped.
						// A connected panel gets the command only while its session field is null
						// and otherwise waits for the next pass. The index steps back after each
						// removal so no entry is skipped. The next command starts only when this
						// list is empty.
						for (int i = 0; i < rps.size(); i++) {
							RemoteDirectoryPanel target = (RemoteDirectoryPanel) rps.get(i);
							if (target.isConnected() && target.currentDir != null) {
								if (target.directoryModel.session == null) {
									target.directoryModel.sendRawCommand(s, false);
									rps.remove(i);
									i--;
								}
								continue;
							}
							rps.remove(i);
							i--;
						}
						try {
							// Waiting on the commands vector needs its monitor. The pause between
							// passes is 100 ms unless a notify on that vector ends it early.
							synchronized (commands) {
								commands.wait(100L);
							}
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				}
			}
		}
	}
}
