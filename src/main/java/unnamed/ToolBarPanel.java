/*
 * Swing toolbar where the user enters a server address, user, password, port and protocol and
 * starts a connection, next to a search box. Enter in any connection field, or the connect button,
 * calls connect(). connect() makes sure a remote panel is selected, builds a Site from the fields
 * and passes it to FilePanel.addBookmark. The host field's key-release listener splits a pasted
 * URL into the other fields and stores its path in lastPath, which connect() later copies into the
 * site. The history button's menu is rebuilt on every left press.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Application toolbar panel
 */
public class ToolBarPanel extends JToolBar {

	/**
	 * Used by connect() to record URL-parse and port-parse failures.
	 */
	private static Log log = LogFactory.getLog(ToolBarPanel.class);

	/**
	 * Path part of the last URL parsed from the host field; it is cleared before each parse
	 * attempt and copied into the site by connect().
	 */
	private String lastPath = "";
	/**
	 * One shared menu that PopupMouseListener empties and refills on each press.
	 */
	JPopupMenu popupMenu = new JPopupMenu();
	public ConnectAction connectAction = null;
	private HistoryAction historyAction = null;
	/**
	 * Host text as of the last key release, so a large jump in length (a paste) can be told apart
	 * from typing.
	 */
	private String lastHost = "";
	private JButton historyButton = null;
	private JButton connectButton = null;
	private JButton searchButton = null;
	private JComboBox protocolChoice = null;
	private JLabel hostLabel = null;
	private JLabel passLabel = null;
	private JLabel portLabel = null;
	private JLabel userLabel = null;
	private JPanel hostPanel = null;
	private JPanel connectPanel = null;

	private JPanel authPanel = null;
	private JPanel searchPanel = null;
	private JPasswordField passwordField = null;
	public JSplitPane splitPane = null;
	private JTextField hostField = null;
	private JTextField portField = null;
	private JTextField searchField = null;
	private JTextField userField = null;

	public ToolBarPanel() {
		new QuickConnectAction();
		this.connectAction = new ConnectAction();
		this.historyAction = new HistoryAction();
		// Captured so the anonymous listeners below can reach the fields.
		final ToolBarPanel self = this;
		this.splitPane = new JSplitPane();
		this.connectPanel = new JPanel();
		this.hostField = new JTextField();
		this.hostPanel = new JPanel();
		this.hostLabel = new JLabel();
		this.protocolChoice = new JComboBox(Protocols.PROTOCOL_CHOICES);
		this.authPanel = new JPanel();
		this.userLabel = new JLabel();
		this.userField = new JTextField();
		this.passLabel = new JLabel();
		this.passwordField = new JPasswordField();
		this.portLabel = new JLabel();
		this.portField = new JTextField();
		this.connectButton = new JButton();
		this.historyButton = new JButton();
		this.searchPanel = new JPanel();
		this.searchButton = new JButton();
		this.searchField = new JTextField();

		this.splitPane.setBorder(null);
		this.connectPanel.setLayout(new BorderLayout());
		this.hostField.setPreferredSize(new Dimension(200, 22));
		this.hostField.addKeyListener(new KeyAdapter() {
			public final void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					connect();
				}
			}

			public final void keyReleased(KeyEvent event) {
				String _hostname = self.hostField.getText();
				if ((self.lastHost != null) && (_hostname != null) &&
					(!_hostname.trim().equals("")) &&
					(Math.abs(self.lastHost.length() - _hostname.length()) > 3)) {

					Site site = new Site();

					self.lastPath = "";
					try {
						site.parseUrl(_hostname);
					} catch (MalformedURLException e) {
						// On a bad URL, only the text is remembered; the other fields stay as they
						// are.
						self.lastHost = _hostname;
						return;
					}
					// Credentials are copied only for a real user; "anonymous" or an empty name
					// leaves the user and password fields untouched.
					if (!site.getUsername().equals("anonymous") &&
						!site.getUsername().equals("")) {
						self.userField.setText(site.getUsername());
						self.passwordField.setText(site.getPassword());
					}
					// Replaces the full URL with just the host name.
					self.hostField.setText(site.getHostname());
					if (site.getPort() > 0) {
						self.portField.setText(String.valueOf(site.getPort()));
					}
					self.lastPath = site.path;
					// Recorded after the rewrite, so the next release compares against the
					// shortened text and does not parse it again.
					self.lastHost = self.hostField.getText();
					// Protocol types are 1-based and combo indices are 0-based. Selecting here
					// also fires the combo's action listener, which may overwrite the port and
					// host with defaults.
					self.protocolChoice.
						setSelectedIndex(site.protocolType - 1);

				} else {
					self.lastHost = _hostname;
				}
			}
		});

		this.connectPanel.add(this.hostField, BorderLayout.CENTER);
		this.hostPanel.setLayout(new GridBagLayout());
	
		// getString throws MissingResourceException if a key is absent from this bundle.
		ResourceBundle labels= ResourceBundle.getBundle("resources/bundle/strings");
		this.hostLabel.setText(labels.getString("Host"));
		this.hostLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		// The combo is at gridx 0 and this label at gridx 1, so the protocol choice appears left
		// of the label.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		this.hostPanel.add(this.hostLabel, gridBagConstraints);
		// Passes the new 1-based protocol type and the current port to Site. The port text is
		// parsed by ArgValues.parseInt with 21 as its second argument. The port and host are
		// replaced only when Site returns a positive port or a non-null host.
		this.protocolChoice.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				String portValue = self.portField.getText();
				int protocolType = self.protocolChoice.getSelectedIndex() + 1;
				int defPort = Site.getDefaultPortFor(protocolType, ArgValues.parseInt(portValue, 21));
				if (defPort > 0) {
					self.portField.setText(String.valueOf(defPort));
				}
				String h = Site.getDefaultHost(protocolType, self.hostField.getText().trim());
				if (h != null) {
					self.hostField.setText(h);
				}
				self.hostField.setEditable(true);
				self.portField.setEditable(true);
			}
		});
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		this.hostPanel.add(this.protocolChoice, gridBagConstraints1);
		this.connectPanel.add(this.hostPanel, BorderLayout.WEST);
		this.authPanel.setLayout(new GridBagLayout());
		this.userLabel.setText(labels.getString("User"));
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.insets = new Insets(0, 2, 0, 2);
		this.authPanel.add(this.userLabel, gridBagConstraints3);
		this.userField.setPreferredSize(new Dimension(70, 22));
		this.userField.addKeyListener(new KeyAdapter() {
			public final void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					connect();
				}
			}
		});
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.insets = new Insets(0, 2, 0, 2);
		this.authPanel.add(this.userField, gridBagConstraints4);
		this.passLabel.setText(labels.getString("Pass"));
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.insets = new Insets(0, 2, 0, 2);
		this.authPanel.add(this.passLabel, gridBagConstraints5);
		this.passwordField.setPreferredSize(new Dimension(70, 22));
		this.passwordField.addKeyListener(new KeyAdapter() {
			public final void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					connect();
				}
			}
		});
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.insets = new Insets(0, 2, 0, 2);
		this.authPanel.add(this.passwordField, gridBagConstraints6);
		this.portLabel.setText(labels.getString("Port"));
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.insets = new Insets(0, 2, 0, 2);
		this.authPanel.add(this.portLabel, gridBagConstraints7);
		// Starts at 21; IntegerVerifier checks the text before focus can leave the field.
		this.portField.setText("21");
		this.portField.setInputVerifier(new IntegerVerifier(true));
		this.portField.setPreferredSize(new Dimension(40, 22));
		this.portField.addKeyListener(new KeyAdapter() {
			public final void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					connect();
				}
			}
		});
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.insets = new Insets(0, 2, 0, 2);
		this.authPanel.add(this.portField, gridBagConstraints8);
		// The button takes its icon and behaviour from connectAction, so clicking it runs
		// connect().
		this.connectButton.setAction(this.connectAction);
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.insets = new Insets(0, 2, 0, 2);
		this.authPanel.add(this.connectButton, gridBagConstraints9);
		// HistoryAction does nothing when clicked; the menu comes from the PopupMouseListener
		// added below.
		this.historyButton.setAction(this.historyAction);
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		this.authPanel.add(this.historyButton, gridBagConstraints10);
		this.connectPanel.add(this.authPanel, BorderLayout.EAST);
		this.splitPane.setLeftComponent(this.connectPanel);
		this.searchPanel.setLayout(new BorderLayout());
		this.searchButton.setIcon(AppResources.searchIcon);
		// Blank or whitespace-only queries are ignored.
		this.searchButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				String q = self.searchField.getText().trim();
				if (!q.equals("")) {
					IndexFormatter.search(q);
				}
			}
		});
		this.searchPanel.add(this.searchButton, BorderLayout.EAST);
		this.searchField.setPreferredSize(new Dimension(80, 22));
		this.searchPanel.add(this.searchField, BorderLayout.CENTER);
		this.splitPane.setRightComponent(this.searchPanel);
		this.add(this.splitPane);
		final ToolBarPanel self2 = this;
		IndexFormatter.applyStyle(self2.connectButton);
		self2.historyButton.addMouseListener(self2.new PopupMouseListener());
		IndexFormatter.applyStyle(self2.historyButton);
		self2.hostField.addMouseListener(new TextPopupListener(self2.hostField));
		self2.userField.addMouseListener(new TextPopupListener(self2.userField));
		self2.portField.addMouseListener(new TextPopupListener(self2.portField));
		self2.passwordField.addMouseListener(new TextPopupListener(self2.passwordField));
		self2.searchField.setFont(GlobalOptions.getInstance().getTablesFont());
		// Enter in the search field runs the same search as the button.
		self2.searchField.addKeyListener(new KeyAdapter() {
			public final void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					String q = self2.searchField.getText().trim();
					if (!q.equals("")) {
						IndexFormatter.search(q);
					}
				}
			}
		});
		self2.searchField.addMouseListener(new TextPopupListener(self2.searchField));
		IndexFormatter.applyStyle(self2.searchButton);
		// Places the divider 600 pixels from the left, giving most of the width to the connection
		// fields.
		self2.splitPane.setDividerLocation(600);
	}

	/**
	 * Null entries are ignored; otherwise the entry's name is put into the search box.
	 */
	public final void setSiteInfo(FileEntry entry) {
		if (entry == null) { return;
}
		this.searchField.setText(entry.getName());
	}

	/**
	 * Returns without doing anything if no remote panel can be found or opened, if the host is
	 * blank, or if the URL or port cannot be parsed. Field values override what parseUrl produced
	 * only when they are non-blank.
	 */
	public final void connect() {
		AppResources.getInstance();
		RemoteDirectoryPanel site = AppResources.getSelectedFtpSite();
		// With no selected panel, a new tab is opened using the active view's remote flag and the
		// selection is queried again.
		if (site == null) {
			AppResources resources = AppResources.getInstance();
			ContentView _site = resources.activeSite;
			AppResources resources2 = AppResources.getInstance();
			resources2.mainContainer.openTab(true, _site.isRemote(), null, null, false);
			AppResources.getInstance();
			site = AppResources.getSelectedFtpSite();
			if (site == null){
				return;
			}
		}

		String siteName = this.hostField.getText();
		if ((siteName == null) || siteName.trim().equals("")) {
			return;
		}
		Site _site = Site.createNewSite();
		try {
			_site.parseUrl(siteName.trim());
		} catch (MalformedURLException e) {
			// URL errors go both to the panel's text log, when one exists, and to the application
			// log.
			TextPaneLogger out = AppResources.getInstance().createSourcePanel(site);
			if (out != null) {
				out.notifyWarning(e.getMessage());
			}
			log.error(e);
			return;
		}
		// An index of -1 (nothing selected) falls back to protocol type 1.
		if (this.protocolChoice.getSelectedIndex() >= 0) {
			_site.protocolType = this.protocolChoice.getSelectedIndex() + 1;
		} else {
			_site.protocolType = 1;
		}
		_site.setUrl(_site.getUrl());
		
		String usernameValue = this.userField.getText().trim();
		// A typed user name replaces any name from the URL and turns off anonymous login.
		if (!usernameValue.equals("")) {
			_site.setUsername(usernameValue);
			_site.anonymousLogin = false;
		}
		
		String passText = new String(this.passwordField.getPassword()).trim();
		if (!passText.equals("")) {
			_site.setLoginPassword(passText);
		}
		// The port text is not trimmed, so " 21" fails to parse and the connection is abandoned
		// after logging.
		String portString = this.portField.getText();
		int port = -1;
		try {
			port = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			log.error(e);
			return;
		}
		
		_site.setPort(port);
		// Carries over the path from the last URL the host-field listener parsed, or "" if none.
		_site.path = this.lastPath;
		FilePanel.addBookmark(site, _site);
	}
	
	// popup class
	final class PopupMouseListener extends MouseAdapter {
		private ToolBarPanel owner = ToolBarPanel.this;
		
		PopupMouseListener() {
			super();
		} 

		public final void mousePressed(MouseEvent event) {
			if (event.getButton() == MouseEvent.BUTTON1) {
				final ToolBarPanel owner = PopupMouseListener.this.owner;

				AppResources resources = AppResources.getInstance();

				ContentView view = resources.activeSite;
				
				if ((view instanceof RemoteDirectoryPanel)) {
					((RemoteDirectoryPanel)view).directoryModel.refreshView();
				}

				owner.popupMenu.removeAll();
				AppResources resources2 = AppResources.getInstance();
				owner.popupMenu.add(resources2.mainContainer.siteManagerAction);
				owner.popupMenu.addSeparator();
				((FilePanel) view).fillBookmarkMenu(owner.popupMenu);

				PopupMouseListener.this.owner.popupMenu.show(event.getComponent(), 0, PopupMouseListener.this.owner.connectButton.getHeight());
			}
		}

		/**
		 * Releases are deliberately ignored; the menu is opened on press.
		 */
		public final void mouseReleased(MouseEvent event) {
			return;
		} 
	} 
	
	/**
	 * Supplies the history button's label and icon; its actionPerformed is empty because the menu
	 * is opened by PopupMouseListener.
	 */
	public final class HistoryAction extends ActionBase {
		protected HistoryAction() {
			super(Translations.getMessage("History"), AppResources.historyIcon, null, null, "history");
		} 

		public final void actionPerformed(ActionEvent event) {
			return;
		} 
	} 

	/**
	 * Backs the connect button with an icon and an empty label; triggering it runs the owner's
	 * connect().
	 */
	public final class ConnectAction extends ActionBase {
		private ToolBarPanel owner = ToolBarPanel.this;
		protected ConnectAction() {
			super("", AppResources.connectIcon, Translations.getMessage("Connect"), null, "quick");
		} 

		public final void actionPerformed(ActionEvent event) {
			this.owner.connect();
		}
	} 
	
	/**
	 * Enabled only while the trimmed host text is non-empty; the host field is read on every
	 * isEnabled call rather than stored.
	 */
	public final class QuickConnectAction extends ActionBase {
		private ToolBarPanel owner = ToolBarPanel.this;
		protected QuickConnectAction() {
			super(Translations.getMessage("Connect"), null, Translations.getMessage("Quick Connect"), null, "quick_connect");
		}

		public final void actionPerformed(ActionEvent event) {
			this.owner.connect();
		}

		public final boolean isEnabled() {
			String u = this.owner.hostField.getText().trim();
			if (!u.equals("")) {
				return true;
			}
			return false;
		}
	} 
	
}
