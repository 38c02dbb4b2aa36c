/*
 * Swing panel that shows one site's connection settings across seven tabs (general, actions,
 * security, FTP, WebDAV, S3-style storage, bookmarks) and copies values between those controls and
 * a Site object. loadSite fills the controls from a Site and adapts the tabs and fields to its
 * protocol type, isModified compares the controls with a Site field by field, and saveSite writes
 * them back. The protocol combo drives the layout: onProtocolChanged resets the protocol-dependent
 * controls to a base state, then updateForProtocol hides, enables or relabels controls and
 * rebuildTabs keeps only the tabs that protocol uses. Working copies of the site's permissions and
 * custom properties, plus the overwrite-rules and API-set dialogs, live between load and save. The
 * flags bookmarksChanged and serverEncodingChanged are set in isModified and read by saveSite, so
 * isModified is expected to run before saveSite.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jets3t.service.Constants;

/**
 * Site Preferences tabbed panel.
 */
public class Protocols extends JPanel {

	private static Log log = LogFactory.getLog(Protocols.class);
	private JButton deleteBookmarkButton;
	private JButton editBookmarkButton;
	private JButton newBookmarkButton;
	private JButton localBrowseButton;
	private JButton keyFileBrowseButton;
	private JButton metadataBrowseButton;
	private JButton permissionsButton;
	private JButton verifyPasswordButton;
	private JButton siteOverwriteRulesButton; // personal site overwrite rules
	private JButton apiSetButton;
	private JCheckBox anonymousCheck;
	private JCheckBox antiIdleCheck;
	private JCheckBox cacheDirectoriesCheck;
	private JCheckBox serverSideEncryptionCheck; // s3
	private JCheckBox keepDateCheck;
	private JCheckBox sendListCommandCheck;
	private JCheckBox enableEncryptionCheck;
	private JCheckBox resolveLinkFilesCheck;
	private JCheckBox clearCommandChannelCheck;
	private JCheckBox sslFxpCheck;
	private JCheckBox secureFileListCheck;
	private JCheckBox secureFileTransfersCheck;
	private JCheckBox substitutePasvIpCheck;
	private JCheckBox useDefaultMetadataCheck;
	private JCheckBox useDevPayCheck;
	private JCheckBox dataCompressionCheck;
	private JCheckBox send100ContinueCheck;
	private JCheckBox useRelativePathCheck;
	private JCheckBox requesterPayCheck;
	private JComboBox connectionModeCombo;
	private JComboBox downloadCaseCombo;
	private JComboBox encryptionAlgorithmCombo;
	private JComboBox maxLoginsCombo;
	private JComboBox multipartDownloadCombo;
	private JComboBox permissionInheritanceCombo;
	private JComboBox protocolCombo;
	private JComboBox proxyCombo;
	private JComboBox serverEncodingCombo;
	private JComboBox endOfLineCombo;
	private JComboBox serverTypeCombo;
	private JComboBox<String> storageClassCombo;
	private JComboBox transferModeCombo;
	private JComboBox uploadCaseCombo;
	private JComboBox useSkiplistCombo;
	private JLabel accountLabel;
	private JLabel timeZoneLabel;
	private JLabel commentsLabel;
	private JLabel connectionModeLabel;
	private JLabel commandsLabel;
	private JLabel devPayProductLabel;
	private JLabel devPayUserLabel;
	private JLabel downloadLabel;
	private JLabel hostLabel;
	private JLabel hoursLabel;
	private JLabel labelLabel;
	private JLabel algorithmLabel;
	private JLabel encryptionPasswordLabel;
	private JLabel localPathLabel;
	private JLabel maxLoginsLabel;
	private JLabel minutesLabel;
	private JLabel multipartLabel;
	private JLabel passwordLabel;
	private JLabel defaultPermissionLabel;
	private JLabel portLabel;
	private JLabel propertyLabel;
	private JLabel protocolLabel;
	private JLabel proxyLabel;
	private JLabel remotePathLabel;
	private JLabel retryCountLabel;
	private JLabel retryDelaysLabel;
	private JLabel apiSetLabel;
	private JLabel keyPassphraseLabel;
	private JLabel keyFileLabel;
	private JLabel serverEncodingLabel;
	private JLabel endOfLineLabel;
	private JLabel serverTypeLabel;
	private JLabel siteOverwriteLabel; // personal site overwrite rule
	private JLabel storageClassLabel;
	private JLabel transferModeLabel;
	private JLabel uploadLabel;
	private JLabel useSkiplistLabel;
	private JLabel userNameLabel;
	private JLabel cnameLabel;
	/**
	 * Placeholder that setNoSiteShown(false) puts in the panel's center while the tabs are hidden;
	 * its text joins three translated pieces around the quoted New Site text.
	 */
	private JLabel noSiteLabel = new JLabel("  " + Translations.getMessage("Please choose a site") + " \"" + Translations.getMessage("New Site") + "\" " + Translations.getMessage("button"));
	private JList bookmarkList;
	private JScrollPane bookmarkScroll;
	private JPanel actionsTab;
	private JPanel actionsContent;
	private JPanel bookmarksTab;
	private JPanel bookmarkButtonsPanel;
	private JPanel actionsPanel;
	private JPanel caseConversionPanel;
	private JPanel ftpTab;
	private JPanel generalTab;
	private JPanel generalPanel;
	private JPanel encryptionPanel;
	private JPanel serverOptionsPanel;
	private JPanel ftpTogglesPanel;
	private JPanel togglesPanel;
	private JPanel protocolOptionsPanel;
	private JPanel retryPanel;
	private JPanel s3Tab;
	private JPanel s3SouthPanel;
	private JPanel devPayPanel;
	private JPanel s3OptionsPanel;
	private JPanel ftpSecurePanel;
	private JPanel sftpKeyPanel;
	private JPanel securityTab;
	private JPanel optionsPanel;
	private JPanel webDavTab;
	private JPanel webDavPanel;
	private JPasswordField encryptionPasswordField;
	private JPasswordField keyPassphraseField;
	private JScrollPane commentsScroll;
	private JScrollPane commandsScroll;
	private JScrollPane propertyScroll;
	private JSpinner timeZoneHoursSpinner;
	private JSpinner timeZoneMinutesSpinner;
	public JTabbedPane tabbedPane;
	private JTextArea commentsArea;
	private JTextArea commandsArea;
	private JTextArea propertyArea;
	private JTextField accountField;
	JTextField hostField;
	private JTextField devPayProductField;
	private JTextField devPayUserField;
	private JTextField localPathField;
	private JTextField portField;
	private JTextField remotePathField;
	/**
	 * Bound to site.maxTransfers in loadSite, isModified and saveSite; an empty field stands for
	 * -1.
	 */
	private JTextField retryDelaysField;
	/**
	 * Bound to site.maxConnections in loadSite, isModified and saveSite; an empty field stands for
	 * -1.
	 */
	private JTextField retryCountField;
	private JTextField keyFileField;
	private JTextField labelField;
	/** The field that takes the focus when a new site is shown. */
	public JComponent focusComponent;
	private JTextField userNameField;
	private JTextField cnameField;
	private JPasswordField passwordField;
	/**
	 * Translated first choice of the max-logins, connection-mode, transfer-mode and
	 * server-encoding combos; index 0 in those combos means the site defers to the global options.
	 */
	public static final String strUseGlobalSetting = Translations.getMessage("Use_Global_Setting");
	/**
	 * The selected index is stored directly as site.uploadNameCase; loadSite accepts only 0 to 4,
	 * the five positions of this array, and resets anything else to 0.
	 */
	public static final String[] UPLOAD_CASE_CHOICES = { Translations.getMessage("Use Global Setting"), Translations.getMessage("Dont_convert"), Translations.getMessage("Lowercase"), Translations.getMessage("Uppercase"), Translations.getMessage("First Letter Uppercase")};
	public static final String[] DOWNLOAD_CASE_CHOICES = { Translations.getMessage("Use Global Setting"), Translations.getMessage("Dont_convert"), Translations.getMessage("Lowercase"), Translations.getMessage("Uppercase"), Translations.getMessage("First Letter Uppercase")};
	/**
	 * Presets for the editable max-logins combo. saveSite and isModified parse the editor text,
	 * not the index, so a typed count such as 7 is kept as well.
	 */
	public static final String[] MAX_LOGINS_CHOICES = { Protocols.strUseGlobalSetting, "1", "2", "3", "4" };
	/**
	 * Shared by the skiplist and multipart-download combos; the selected index (0 global, 1 yes, 2
	 * no) is stored on the site as a short.
	 */
	public static final String[] YES_NO_USE_GLOBAL_SETTINGS = { Translations.getMessage("Use Global Setting"), Translations.getMessage("Yes"), Translations.getMessage("No") };
	/**
	 * Stored verbatim as site.storageClass; loadSite selects by text and falls back to STANDARD
	 * when the site has no class.
	 */
	public static final String[] S3_STORAGE_CLASSES = { "STANDARD", "REDUCED_REDUNDANCY", "GLACIER", "STANDARD_INFREQUENT_ACCESS", "ONE_ZONE_IN_FREQUENT_ACCESS", "INTELLIGENT_TIERING", "DEEP_ARCHIVE" };
	/**
	 * Tab ids equal the order in which initComponents adds the tabs, so buildTabTitles can map
	 * each id to the component at that index before any tab is removed. After rebuildTabs the
	 * visible index of a tab can differ from its id, which is why selectTab looks the component up
	 * instead.
	 */
	public static final Integer TAB_GENERAL = 0;
	public static final Integer TAB_ACTIONS = 1;
	public static final Integer TAB_SECURITY = 2;
	public static final Integer TAB_FTP = 3;
	public static final Integer TAB_WEBDAV = 4;
	public static final Integer TAB_S3 = 5;
	public static final Integer TAB_BOOKMARKS = 6;
	/**
	 * Position plus one is the protocol type stored in site.protocolType and switched on by
	 * updateForProtocol and onProtocolChanged: 1 FTP, 2 to 4 FTPS, 5 SFTP, 6 and 7 WebDav, 8 and 9
	 * S3, 10 and 11 Google Cloud Storage, 12 and 13 Glacier, 14 Azure, 15 Swift. Index 15 is a
	 * separator, and indexes 16 and 17 are wizard entries that open a dialog instead of naming a
	 * stored type.
	 */
	public static final String[] PROTOCOL_CHOICES = { Translations.getMessage("FTP"), Translations.getMessage("FTPS_Implicit"), Translations.getMessage("FTPS_SSL"), Translations.getMessage("FTPS_TLS"), Translations.getMessage("SFTP_SSH"), Translations.getMessage("WebDav"), Translations.getMessage("WebDav_HTTPS"), Translations.getMessage("S3"), Translations.getMessage("S3_HTTPS"), Translations.getMessage("Google Cloud Storage"), Translations.getMessage("Google Cloud Storage_HTTPS"), Translations.getMessage("Amazon Glacier"), Translations.getMessage("Amazon Glacier_HTTPS"), Translations.getMessage("Microsoft Azure HTTPS"), Translations.getMessage("OpenStack Swift HTTPS"), "-------" + Translations.getMessage("Wizard") + "-------", "Walrus", "DreamObjects" };
	/**
	 * The selected index is stored as site.eolConversion; index 0 leaves line endings to the
	 * server type.
	 */
	public static final String[] END_OF_LINE_CHOICES = { Translations.getMessage("Same_as_Server_Type"), "Unix (LF)", "Window (CR+LF)" };
	/**
	 * Index 0 to 2 is stored as site.connectionMode; loadSite resets values outside that range to
	 * 0 and logs a warning.
	 */
	public static final String[] CONNECTION_MODE_CHOICES = { Protocols.strUseGlobalSetting, "PASV", "PORT" };
	/**
	 * Index 0 to 3 is stored as site.dataTransferMode; loadSite resets other values to 0 and logs
	 * a warning.
	 */
	public static final String[] TRANSFER_MODE_CHOICES = { Protocols.strUseGlobalSetting, Translations.getMessage("Auto_Detect"), Translations.getMessage("Binary"), Translations.getMessage("ASCII") };
	/**
	 * The index is stored as site.permissionInheritance. Index 4 enables the permissions editor,
	 * and so does index 0 when the global inheritance setting is 4.
	 */
	public static final String[] PERMISSION_INHERITANCE_CHOICES = { Translations.getMessage("Use Global Setting"), Translations.getMessage("No Inheritance"), Translations.getMessage("from Parent"), Translations.getMessage("from Source") + " (FXP)", Translations.getMessage("Default Permission")};
	/**
	 * Index 0 is stored as the string AUTO; every other entry is stored as its own text and
	 * selected again by text in loadSite.
	 */
	public static final String[] SERVER_TYPE_CHOICES = { Translations.getMessage("Auto_Detect"), "UNIX", "WINDOWS", "VMS", "OS/2", "OS/400", "AS/400", "MVS", "NETWARE" };

	/**
	 * Owner of every dialog this panel opens; each dialog constructor casts it to Frame when it is
	 * one and otherwise to Dialog, so it has to be one of the two.
	 */
	private Component parentComponent = null;
	/**
	 * Site last passed to loadSite. The overwrite-rules dialog is built on it, and the Google
	 * Cloud Storage case of updateForProtocol calls getHost on it, so loadSite must have run
	 * before that case is reached.
	 */
	private Site currentSite = null;
	/**
	 * Created only when the user opens the rules dialog and reset to null by loadSite, so
	 * isModified and saveSite see rule edits only from a dialog opened for the site now shown.
	 */
	private SiteOverwriteDialog overwriteRulesDialog = null;
	/**
	 * API-set dialog created once in the constructor and reloaded by loadSite; saveSite copies its
	 * checkbox and virtual-path values into the site when hasChanges reports a difference.
	 */
	private ApiSetDialog siteFieldsHelper = null;
	/**
	 * Recomputed by isModified and saveBookmarks by comparing the list model with the stored
	 * bookmarks; saveSite rewrites the site's bookmark entries only when it is true.
	 */
	private boolean bookmarksChanged = false;
	/**
	 * Texts of the proxy combo built once by buildProxyChoices: global setting first, the no-proxy
	 * text second, configured proxies next, and the add-proxy action last.
	 */
	private String[] proxyChoices = null;
	/**
	 * Working copy of site.customProperties that the metadata dialog edits; the LinkedHashMap
	 * keeps the copied entries in insertion order, while isModified compares it with Map.equals,
	 * which ignores order.
	 */
	private Map<String, String> siteRulesMap = new LinkedHashMap<String, String>();
	/**
	 * Working permissions for the shown site: a clone of the site's object or null, replaced when
	 * the permissions dialog is confirmed and assigned to the site in saveSite.
	 */
	private Permission permissions = null;
	/**
	 * Titles of all seven tabs by tab id; rebuildTabs re-adds removed tabs under these texts, and
	 * updateForProtocol renames the S3 entry for the other storage services.
	 */
	private Map<Integer, String> tabTitles = null;
	/**
	 * Component of each tab by id, captured once before any tab is removed; rebuildTabs re-adds
	 * tabs from here and selectTab finds their current index through it.
	 */
	private Map<Integer, Component> tabComponents = null;
	/**
	 * Set in isModified when the encoding combo differs from the site; saveSite then drops the
	 * host's CacheManager entries and asks the user to reconnect.
	 */
	private boolean serverEncodingChanged = false;
	/**
	 * Click listeners on the user-name and password labels; onProtocolChanged points both at a
	 * help page chosen by protocol group.
	 */
	private LinkMouseListener helpLinkLeft = null;
	private LinkMouseListener helpLinkRight = null;
	/**
	 * Host text as of the last relevant key release, or as loaded; onHostKeyReleased treats a
	 * length jump of more than two characters from it as a pasted URL.
	 */
	private String lastHost = "";

	/**
	 * Creates a new Site Preferences panel.
	 */
	public Protocols(Component parentDialog) {
		this.parentComponent = parentDialog;
		// The owner must be a Frame or a Dialog: any other Component makes the Dialog cast below
		// throw ClassCastException, and the dialog handlers later use the same two-way cast.
		if (parentComponent instanceof Frame) {
			this.siteFieldsHelper = new ApiSetDialog((Frame) this.parentComponent);
		} else {
			this.siteFieldsHelper = new ApiSetDialog((Dialog) this.parentComponent);
		}
		// The proxy texts must exist before initComponents builds the proxy combo model from them.
		buildProxyChoices();
		initComponents();
		LicenseInfo connectionState = LicenseInfo.getInstance();
		// When the registration flag is false, six controls (data compression, local encryption,
		// account, post-login commands, default metadata and server-side encryption) are disabled
		// and their labels get the PRO_PREFIX text. loadSite still fills them; only user input is
		// blocked.
		if (!connectionState.registered) {
			this.dataCompressionCheck.setEnabled(false);
			this.dataCompressionCheck.setText(Translations.PRO_PREFIX + this.dataCompressionCheck.getText());
			this.enableEncryptionCheck.setEnabled(false);
			this.enableEncryptionCheck.setText(Translations.PRO_PREFIX + this.enableEncryptionCheck.getText());
			this.accountField.setEnabled(false);
			this.accountLabel.setText(Translations.PRO_PREFIX + this.accountLabel.getText());
			this.commandsArea.setEnabled(false);
			this.commandsLabel.setText(Translations.PRO_PREFIX + this.commandsLabel.getText());
			this.useDefaultMetadataCheck.setEnabled(false);
			this.useDefaultMetadataCheck.setText(Translations.PRO_PREFIX + this.useDefaultMetadataCheck.getText());
			this.serverSideEncryptionCheck.setEnabled(false);
			this.serverSideEncryptionCheck.setText(Translations.PRO_PREFIX + this.serverSideEncryptionCheck.getText());
		}

		// One renderer instance serves every row of the protocol list and picks each row's icon by
		// the entry's position.
		final ProtocolCellRenderer renderer = new ProtocolCellRenderer();
		this.protocolCombo.setRenderer(renderer);

		// Attaches a text popup menu to the general-tab fields plus the account and command
		// fields; the retry, CNAME, key, token and encryption fields get none.
		labelField.addMouseListener(new TextPopupListener(labelField));
		hostField.addMouseListener(new TextPopupListener(hostField));
		localPathField.addMouseListener(new TextPopupListener(localPathField));
		remotePathField.addMouseListener(new TextPopupListener(remotePathField));
		userNameField.addMouseListener(new TextPopupListener(userNameField));
		passwordField.addMouseListener(new TextPopupListener(passwordField));
		portField.addMouseListener(new TextPopupListener(portField));
		commentsArea.addMouseListener(new TextPopupListener(commentsArea));
		accountField.addMouseListener(new TextPopupListener(accountField));
		commandsArea.addMouseListener(new TextPopupListener(commandsArea));
		// Default help page for both label links; it stays in effect for protocols that
		// onProtocolChanged maps to no other page.
		String helpUrl = AppResources.HOME_PAGE + "kb/entry/48/";
		helpLinkLeft = new LinkMouseListener(this.userNameLabel, 1, helpUrl);
		helpLinkRight = new LinkMouseListener(this.passwordLabel, 1, helpUrl);
		this.userNameLabel.addMouseListener(helpLinkLeft);
		this.passwordLabel.addMouseListener(helpLinkRight);
		// Must follow initComponents, because it reads the tab components by index while all seven
		// tabs are still present.
		buildTabTitles();
		setPreferredSize(new Dimension(530, 550));
	}

	/**
	 * Builds the proxy combo texts from the global proxy list. With n entries the array has n + 2
	 * slots: slot 0 is the global setting, slot 1 the no-proxy text, slots 2 to n hold entries 1
	 * to n - 1 as name (host:port), and slot n + 1 the add action. loadSite and saveSite map combo
	 * index k to list entry k - 1, so entry 0 sits on the no-proxy slot. Example: entries A, B, C
	 * give global, no proxy, B (host:port), C (host:port), add.
	 */
	private void buildProxyChoices() {
		GlobalOptions settings = GlobalOptions.getInstance();
		List proxyEntries = settings.proxyEntries;
		this.proxyChoices = new String[proxyEntries.size() + 2];
		this.proxyChoices[0] = Translations.getMessage("Use Global Setting");
		this.proxyChoices[1] = Translations.getMessage("None_No_Proxy_Needed");
		// Starts at 1 because slot 1 already holds the no-proxy text that stands for entry 0.
		for (int i = 1; i < proxyEntries.size(); i++) {
			ProxyEntry server = (ProxyEntry) proxyEntries.get(i);
			proxyChoices[i + 1] = server.getName() + " (" + server.getHost() + ":" + server.getPort() + ")";
		}
		// The add action fills the final slot; with an empty proxy list the array has only two
		// slots, so this assignment takes slot 1.
		this.proxyChoices[(this.proxyChoices.length - 1)] = (Translations.getMessage("Add Proxy Server") + "...");
	}

	/**
	 * Records a title and the component of each tab by id for rebuildTabs and selectTab. Tabs from
	 * FTP on are re-added with these titles, so after the first rebuild the WebDAV tab reads
	 * WebDav as written here.
	 */
	private void buildTabTitles() {
		this.tabTitles = new HashMap<Integer, String>();
		this.tabTitles.put(TAB_GENERAL, Translations.getMessage("General"));
		this.tabTitles.put(TAB_ACTIONS, Translations.getMessage("Actions"));
		this.tabTitles.put(TAB_SECURITY, Translations.getMessage("Security"));
		this.tabTitles.put(TAB_FTP, "FTP");
		this.tabTitles.put(TAB_WEBDAV, "WebDav");
		this.tabTitles.put(TAB_S3, "S3");
		this.tabTitles.put(TAB_BOOKMARKS, Translations.getMessage("Bookmarks"));

		this.tabComponents = new HashMap<Integer, Component>();
		// Ids 0 through 6 equal tab indexes 0 through 6 only because no tab has been removed yet;
		// the Integer loop variable is unboxed and reboxed on each step.
		for (Integer i = 0; i <= TAB_BOOKMARKS; i++) {
			this.tabComponents.put(i, this.tabbedPane.getComponentAt(i));
		}
	}

	/**
	 * Creates every control, lays them out with GridBagLayout inside seven tab panels, wires
	 * listeners to the on* handlers and adds the tabs in the order of the TAB_ constants. Label
	 * texts come from the resources/bundle/strings bundle. fill = 2 in the constraints below is
	 * GridBagConstraints.HORIZONTAL, so those controls stretch across their cells.
	 */
	private void initComponents() {
		tabbedPane = new JTabbedPane();

		generalTab = new JPanel();
		generalPanel = new JPanel();
		labelLabel = new JLabel();
		labelField = new JTextField();
		// The label field, first text field of the General tab, receives focus when a new site is
		// shown.
		focusComponent = labelField;
		hostLabel = new JLabel();
		hostField = new JTextField();
		portLabel = new JLabel();
		portField = new JTextField();
		anonymousCheck = new JCheckBox();
		userNameLabel = new JLabel();
		userNameField = new JTextField();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();
		remotePathLabel = new JLabel();
		remotePathField = new JTextField();
		localPathLabel = new JLabel();
		localPathField = new JTextField();
		localBrowseButton = new JButton();
		commentsLabel = new JLabel();
		protocolCombo = new JComboBox();
		proxyCombo = new JComboBox();
		proxyLabel = new JLabel();
		commentsScroll = new JScrollPane();
		commentsArea = new JTextArea();
		cnameLabel = new JLabel();
		cnameField = new JTextField();
		protocolLabel = new JLabel();
		propertyLabel = new JLabel();
		propertyScroll = new JScrollPane();
		propertyArea = new JTextArea();

		actionsTab = new JPanel();
		togglesPanel = new JPanel();
		dataCompressionCheck = new JCheckBox();
		cacheDirectoriesCheck = new JCheckBox();
		antiIdleCheck = new JCheckBox();
		actionsContent = new JPanel();
		actionsPanel = new JPanel();
		caseConversionPanel = new JPanel();
		uploadLabel = new JLabel();
		uploadCaseCombo = new JComboBox();
		downloadLabel = new JLabel();
		downloadCaseCombo = new JComboBox();
		retryPanel = new JPanel();
		retryDelaysLabel = new JLabel();
		retryDelaysField = new JTextField();
		retryCountLabel = new JLabel();
		retryCountField = new JTextField();
		optionsPanel = new JPanel();
		timeZoneLabel = new JLabel();
		timeZoneHoursSpinner = new JSpinner();
		hoursLabel = new JLabel();
		timeZoneMinutesSpinner = new JSpinner();
		minutesLabel = new JLabel();
		defaultPermissionLabel = new JLabel();
		permissionInheritanceCombo = new JComboBox();
		maxLoginsCombo = new JComboBox();
		maxLoginsLabel = new JLabel();
		permissionsButton = new JButton();
		siteOverwriteRulesButton = new JButton();
		siteOverwriteLabel = new JLabel();
		useSkiplistLabel = new JLabel();
		useSkiplistCombo = new JComboBox();
		multipartDownloadCombo = new JComboBox();
		multipartLabel = new JLabel();

		securityTab = new JPanel();
		ftpSecurePanel = new JPanel();
		secureFileListCheck = new JCheckBox();
		secureFileTransfersCheck = new JCheckBox();
		sslFxpCheck = new JCheckBox();
		clearCommandChannelCheck = new JCheckBox();
		sftpKeyPanel = new JPanel();
		keyFileLabel = new JLabel();
		keyFileField = new JTextField();
		keyFileBrowseButton = new JButton();
		keyPassphraseLabel = new JLabel();
		keyPassphraseField = new JPasswordField();
		encryptionPanel = new JPanel();
		enableEncryptionCheck = new JCheckBox();
		encryptionAlgorithmCombo = new JComboBox();
		algorithmLabel = new JLabel();
		encryptionPasswordLabel = new JLabel();
		encryptionPasswordField = new JPasswordField();
		verifyPasswordButton = new JButton();
		ftpTab = new JPanel();
		serverOptionsPanel = new JPanel();
		serverTypeLabel = new JLabel();
		serverTypeCombo = new JComboBox();
		connectionModeLabel = new JLabel();
		connectionModeCombo = new JComboBox();
		transferModeLabel = new JLabel();
		transferModeCombo = new JComboBox();
		serverEncodingLabel = new JLabel();
		// Charset names are collected once into AppResources.charsetKeys and reused by later
		// panels; Charset.availableCharsets returns a sorted map, so when this panel fills the
		// cache the names are in that order.
		if (AppResources.charsetKeys == null) {
			AppResources.charsetKeys = Charset.availableCharsets().keySet();
		}
		final Iterator iterator = AppResources.charsetKeys.iterator();
		// Slot 0 is the global-setting text, so combo index k above 0 is the k-th cached charset
		// name; loadSite and saveSite treat index 0 as an empty encoding string.
		final String[] charsetNames = new String[AppResources.charsetKeys.size() + 1];
		charsetNames[0] = strUseGlobalSetting;
		int i = 1;
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			charsetNames[i++] = name;
		}
		serverEncodingCombo = new JComboBox();
		endOfLineLabel = new JLabel();
		endOfLineCombo = new JComboBox();
		protocolOptionsPanel = new JPanel();
		commandsLabel = new JLabel();
		commandsScroll = new JScrollPane();
		commandsArea = new JTextArea();
		accountLabel = new JLabel();
		accountField = new JTextField();
		ftpTogglesPanel = new JPanel();
		keepDateCheck = new JCheckBox();
		substitutePasvIpCheck = new JCheckBox();
		resolveLinkFilesCheck = new JCheckBox();
		sendListCommandCheck = new JCheckBox();
		useRelativePathCheck = new JCheckBox();

		webDavTab = new JPanel();
		webDavPanel = new JPanel();
		send100ContinueCheck = new JCheckBox();

		s3Tab = new JPanel();
		s3SouthPanel = new JPanel();
		devPayPanel = new JPanel();
		useDevPayCheck = new JCheckBox();
		devPayUserLabel = new JLabel();
		devPayProductLabel = new JLabel();
		devPayUserField = new JTextField();
		devPayProductField = new JTextField();
		s3OptionsPanel = new JPanel();
		useDefaultMetadataCheck = new JCheckBox();
		metadataBrowseButton = new JButton();
		serverSideEncryptionCheck = new JCheckBox();
		requesterPayCheck = new JCheckBox();
		storageClassCombo = new JComboBox<>();
		storageClassLabel = new JLabel();
		apiSetLabel = new JLabel();
		apiSetButton = new JButton();

		bookmarksTab = new JPanel();
		bookmarkScroll = new JScrollPane();
		bookmarkList = new JList<Object>();
		bookmarkButtonsPanel = new JPanel();
		newBookmarkButton = new JButton();
		editBookmarkButton = new JButton();
		deleteBookmarkButton = new JButton();

		setLayout(new BorderLayout());
		tabbedPane.setPreferredSize(new Dimension(500, 440));
		generalTab.setLayout(new BorderLayout());
		generalPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		generalPanel.setLayout(new GridBagLayout());
		// All label texts below come from this bundle; a missing key makes getString throw
		// MissingResourceException and the panel cannot be built.
		ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
		labelLabel.setText(bundle.getString("Label"));
		GridBagConstraints gridBagConstraints;
		// General tab rows by gridy: 0 protocol, 1 label, 2 host, 3 port with the anonymous box, 4
		// user name and password, 5 property text, 6 proxy, 7 remote path, 8 local path with
		// browse button, 9 CNAME, 10 comments. The controls are added out of that order; gridy
		// alone places them.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(labelLabel, gridBagConstraints);
		labelField.setFont(new Font("Dialog", Font.BOLD, 12));
		labelField.setPreferredSize(new Dimension(240, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(labelField, gridBagConstraints);
		hostLabel.setForeground(Color.blue);
		hostLabel.setText(bundle.getString("Host"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(hostLabel, gridBagConstraints);
		hostField.setPreferredSize(new Dimension(240, 22));
		// Each key release in the host field may copy the host into the label or parse a pasted
		// URL; see onHostKeyReleased.
		hostField.addKeyListener(new KeyAdapter() {
			public final void keyReleased(KeyEvent evt) {
				onHostKeyReleased(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(hostField, gridBagConstraints);
		portLabel.setForeground(Color.blue);
		portLabel.setText(bundle.getString("Port"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(portLabel, gridBagConstraints);
		portField.setPreferredSize(new Dimension(80, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(portField, gridBagConstraints);
		anonymousCheck.setText(bundle.getString("anonymous"));
		anonymousCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(anonymousCheck, gridBagConstraints);
		userNameLabel.setForeground(Color.blue);
		userNameLabel.setText(bundle.getString("User_Name"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(userNameLabel, gridBagConstraints);
		userNameField.setPreferredSize(new Dimension(100, 22));
		// User name and password share one handler, which ticks the anonymous box when both are
		// blank.
		userNameField.addKeyListener(new KeyAdapter() {
			public final void keyReleased(KeyEvent evt) {
				onUserNameKeyReleased(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(userNameField, gridBagConstraints);
		passwordLabel.setForeground(Color.blue);
		passwordLabel.setText(bundle.getString("Password"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 20, 0, 0);
		generalPanel.add(passwordLabel, gridBagConstraints);
		passwordField.setPreferredSize(new Dimension(100, 22));
		// The handler checks the event source, so only user-name typing toggles the password row
		// for Google Cloud Storage HTTPS.
		passwordField.addKeyListener(new KeyAdapter() {
			public final void keyReleased(KeyEvent evt) {
				onUserNameKeyReleased(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(passwordField, gridBagConstraints);

		remotePathLabel.setText(bundle.getString("Remote_Path"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(remotePathLabel, gridBagConstraints);
		remotePathField.setPreferredSize(new Dimension(240, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(remotePathField, gridBagConstraints);

		localPathLabel.setText(bundle.getString("Local_Path"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(localPathLabel, gridBagConstraints);
		localPathField.setPreferredSize(new Dimension(240, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(localPathField, gridBagConstraints);
		localBrowseButton.setText("...");
		localBrowseButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onLocalBrowse(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(localBrowseButton, gridBagConstraints);
		commentsLabel.setText(bundle.getString("Comments"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(commentsLabel, gridBagConstraints);
		// Combo index plus one is the protocol type. JComboBox fires its action listeners on every
		// setSelectedIndex, so onProtocolChanged also runs for selections made by loadSite and by
		// the wizard code.
		protocolCombo.setModel(new DefaultComboBoxModel(PROTOCOL_CHOICES));
		protocolCombo.setPreferredSize(new Dimension(260, 22));
		protocolCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onProtocolChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(protocolCombo, gridBagConstraints);
		// Index 0 is the global setting, the last index opens the add-proxy dialog, and every
		// other index k maps to proxy list entry k - 1.
		proxyCombo.setModel(new DefaultComboBoxModel(proxyChoices));
		proxyCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onProxyChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(proxyCombo, gridBagConstraints);
		proxyLabel.setText(bundle.getString("Proxy_Firewall"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(proxyLabel, gridBagConstraints);
		commentsScroll.setPreferredSize(new Dimension(162, 50));
		commentsArea.setColumns(20);
		commentsArea.setRows(2);
		commentsScroll.setViewportView(commentsArea);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(commentsScroll, gridBagConstraints);
		cnameLabel.setText("CNAME");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(cnameLabel, gridBagConstraints);
		cnameField.setPreferredSize(new Dimension(11, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(cnameField, gridBagConstraints);
		protocolLabel.setText(bundle.getString("Protocol"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(protocolLabel, gridBagConstraints);
		// The property row starts visible here; onProtocolChanged hides it and only the Swift case
		// of updateForProtocol shows it again.
		propertyLabel.setText("Property");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		generalPanel.add(propertyLabel, gridBagConstraints);
		propertyArea.setColumns(20);
		propertyArea.setRows(5);
		propertyScroll.setViewportView(propertyArea);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		generalPanel.add(propertyScroll, gridBagConstraints);
		generalTab.add(generalPanel, "North");
		// General is tab 0; every later addTab must keep the TAB_ order, because buildTabTitles
		// reads the components by these positions.
		tabbedPane.addTab(bundle.getString("General"), generalTab);
		actionsTab.setLayout(new BorderLayout());
		togglesPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Toggles")));
		togglesPanel.setLayout(new GridBagLayout());
		dataCompressionCheck.setText(bundle.getString("Data_Compression"));
		dataCompressionCheck.setMargin(new Insets(0, 0, 0, 0));
		dataCompressionCheck.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		togglesPanel.add(dataCompressionCheck, gridBagConstraints);
		// Default states of these boxes are overwritten by loadSite for each site.
		cacheDirectoriesCheck.setSelected(true);
		cacheDirectoriesCheck.setText(bundle.getString("Cache_Directories"));
		cacheDirectoriesCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		togglesPanel.add(cacheDirectoriesCheck, gridBagConstraints);
		antiIdleCheck.setSelected(true);
		antiIdleCheck.setText(bundle.getString("Send_Anti_Idle"));
		antiIdleCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		togglesPanel.add(antiIdleCheck, gridBagConstraints);
		actionsTab.add(togglesPanel, "North");
		actionsContent.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		actionsContent.setLayout(new BorderLayout());
		actionsPanel.setLayout(new BorderLayout());
		caseConversionPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Name_Case_Conversion")));
		caseConversionPanel.setLayout(new GridBagLayout());
		uploadLabel.setText(bundle.getString("Upload"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		caseConversionPanel.add(uploadLabel, gridBagConstraints);
		// The upload and download combos share the same five texts; their selected indexes go
		// straight to the site's case fields.
		uploadCaseCombo.setModel(new DefaultComboBoxModel(UPLOAD_CASE_CHOICES));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		caseConversionPanel.add(uploadCaseCombo, gridBagConstraints);
		downloadLabel.setText(bundle.getString("Download"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		caseConversionPanel.add(downloadLabel, gridBagConstraints);
		downloadCaseCombo.setModel(new DefaultComboBoxModel(DOWNLOAD_CASE_CHOICES));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		caseConversionPanel.add(downloadCaseCombo, gridBagConstraints);
		actionsPanel.add(caseConversionPanel, "West");
		// The Retry Delays field is bound to site.maxTransfers and Retry Count to
		// site.maxConnections in loadSite, isModified and saveSite.
		retryPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Retry_Options")));
		retryPanel.setLayout(new GridBagLayout());
		retryDelaysLabel.setText(bundle.getString("Retry_Delays"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		retryPanel.add(retryDelaysLabel, gridBagConstraints);
		retryDelaysField.setPreferredSize(new Dimension(50, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		retryPanel.add(retryDelaysField, gridBagConstraints);
		retryCountLabel.setText(bundle.getString("Retry_Count"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		retryPanel.add(retryCountLabel, gridBagConstraints);
		retryCountField.setPreferredSize(new Dimension(50, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		retryPanel.add(retryCountField, gridBagConstraints);
		actionsPanel.add(retryPanel, "Center");
		actionsContent.add(actionsPanel, "South");
		optionsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Options")));
		optionsPanel.setLayout(new GridBagLayout());
		// The offset spinners use JSpinner's default unbounded number model; their Integer values
		// are stored unchanged as site.timeZoneHours and site.timeZoneMinutes.
		timeZoneLabel.setText(bundle.getString("Server_Time_Zone_Offset"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(timeZoneLabel, gridBagConstraints);
		timeZoneHoursSpinner.setPreferredSize(new Dimension(50, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(timeZoneHoursSpinner, gridBagConstraints);
		hoursLabel.setText(bundle.getString("Hours"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(hoursLabel, gridBagConstraints);
		timeZoneMinutesSpinner.setPreferredSize(new Dimension(50, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(timeZoneMinutesSpinner, gridBagConstraints);
		minutesLabel.setText(bundle.getString("Minutes"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(minutesLabel, gridBagConstraints);
		defaultPermissionLabel.setText(bundle.getString("Default_Permission"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(defaultPermissionLabel, gridBagConstraints);
		permissionInheritanceCombo.setModel(new DefaultComboBoxModel(PERMISSION_INHERITANCE_CHOICES));
		permissionInheritanceCombo.setPreferredSize(new Dimension(122, 22));
		// Enables the permissions button only when the chosen, or the global, inheritance is
		// Default Permission; see onPermissionInheritanceChanged.
		permissionInheritanceCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onPermissionInheritanceChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(permissionInheritanceCombo, gridBagConstraints);

		// Editable so a count other than the presets can be typed; saveSite and isModified read
		// the editor text, not the selected index.
		maxLoginsCombo.setEditable(true);
		maxLoginsCombo.setModel(new DefaultComboBoxModel(MAX_LOGINS_CHOICES));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(maxLoginsCombo, gridBagConstraints);
		maxLoginsLabel.setText(bundle.getString("Max_Logins"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(maxLoginsLabel, gridBagConstraints);
		permissionsButton.setText("...");
		permissionsButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onPermissionsEdit(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 1;
		optionsPanel.add(permissionsButton, gridBagConstraints);
		// Opens SiteOverwriteDialog for the current site; the dialog is kept in
		// overwriteRulesDialog so its edits can be saved later.
		siteOverwriteRulesButton.setText(Translations.getMessage("Site Overwrite Rules") + " ...");
		siteOverwriteRulesButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onSiteOverwriteRules(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(siteOverwriteRulesButton, gridBagConstraints);
		siteOverwriteLabel.setText(bundle.getString("Site_Overwrite_Rules"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(siteOverwriteLabel, gridBagConstraints);
		useSkiplistLabel.setText(bundle.getString("Use_Skiplist"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(useSkiplistLabel, gridBagConstraints);
		useSkiplistCombo.setModel(new DefaultComboBoxModel(YES_NO_USE_GLOBAL_SETTINGS));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(useSkiplistCombo, gridBagConstraints);

		multipartDownloadCombo.setModel(new DefaultComboBoxModel(YES_NO_USE_GLOBAL_SETTINGS));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		// A gridwidth of -1 is GridBagConstraints.RELATIVE: the combo spans up to the cell before
		// the last one in its row.
		gridBagConstraints.gridwidth = -1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(multipartDownloadCombo, gridBagConstraints);
		multipartLabel.setText(bundle.getString("Multipart_Download"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(multipartLabel, gridBagConstraints);
		actionsContent.add(optionsPanel, "Center");
		actionsTab.add(actionsContent, "Center");
		tabbedPane.addTab(bundle.getString("Actions"), actionsTab);
		securityTab.setLayout(new BorderLayout());
		// The four FTPS boxes start disabled; updateForProtocol enables them for types 2 to 4 and
		// onProtocolChanged disables them again before each switch.
		ftpSecurePanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Secure_Options_for_FTPS")));
		ftpSecurePanel.setLayout(new GridBagLayout());
		secureFileListCheck.setText(bundle.getString("Secure_File_List"));
		secureFileListCheck.setEnabled(false);
		secureFileListCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		ftpSecurePanel.add(secureFileListCheck, gridBagConstraints);
		secureFileTransfersCheck.setText(bundle.getString("Secure_File_Transfers"));
		secureFileTransfersCheck.setEnabled(false);
		secureFileTransfersCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		ftpSecurePanel.add(secureFileTransfersCheck, gridBagConstraints);
		sslFxpCheck.setText(bundle.getString("SSL_FXP"));
		sslFxpCheck.setEnabled(false);
		sslFxpCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		ftpSecurePanel.add(sslFxpCheck, gridBagConstraints);
		clearCommandChannelCheck.setText(bundle.getString("Use_Clear_Command_Channel_(CCC)_after_Login"));
		clearCommandChannelCheck.setEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		ftpSecurePanel.add(clearCommandChannelCheck, gridBagConstraints);
		securityTab.add(ftpSecurePanel, "North");
		// The key file and passphrase controls start enabled here, but onProtocolChanged disables
		// them and only the SFTP case enables them again; the FTPS cases show this panel with its
		// controls still disabled.
		sftpKeyPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Secure_Options_for_SFTP")));
		sftpKeyPanel.setLayout(new GridBagLayout());
		keyFileLabel.setText(bundle.getString("Private_Key_File"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		sftpKeyPanel.add(keyFileLabel, gridBagConstraints);
		keyFileField.setColumns(15);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		sftpKeyPanel.add(keyFileField, gridBagConstraints);
		keyFileBrowseButton.setText("...");
		keyFileBrowseButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onKeyFileBrowse(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		sftpKeyPanel.add(keyFileBrowseButton, gridBagConstraints);
		keyPassphraseLabel.setText(bundle.getString("Private_Key_Passphrase"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		sftpKeyPanel.add(keyPassphraseLabel, gridBagConstraints);
		keyPassphraseField.setColumns(15);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		sftpKeyPanel.add(keyPassphraseField, gridBagConstraints);
		securityTab.add(sftpKeyPanel, "South");
		encryptionPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Local_Encryption_for_File_Transfer")));
		encryptionPanel.setLayout(new GridBagLayout());
		enableEncryptionCheck.setText(bundle.getString("Enable_encryption"));
		// Keeps the encryption password field and Verify button enabled exactly while local
		// encryption is ticked.
		enableEncryptionCheck.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				updateEncryptionEnabled();
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		encryptionPanel.add(enableEncryptionCheck, gridBagConstraints);
		// A single fixed algorithm, shown disabled; its selection is neither loaded nor saved.
		encryptionAlgorithmCombo.setModel(new DefaultComboBoxModel(new String[] { "AES 256"}));
		encryptionAlgorithmCombo.setEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		encryptionPanel.add(encryptionAlgorithmCombo, gridBagConstraints);
		algorithmLabel.setText(bundle.getString("Algorithm"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		encryptionPanel.add(algorithmLabel, gridBagConstraints);
		encryptionPasswordLabel.setText(bundle.getString("Encryption_password"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		encryptionPanel.add(encryptionPasswordLabel, gridBagConstraints);
		encryptionPasswordField.setColumns(12);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		encryptionPanel.add(encryptionPasswordField, gridBagConstraints);
		verifyPasswordButton.setText(bundle.getString("Verify"));
		verifyPasswordButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onVerifyPassword(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		encryptionPanel.add(verifyPasswordButton, gridBagConstraints);
		securityTab.add(encryptionPanel, "Center");
		tabbedPane.addTab(bundle.getString("Security"), securityTab);
		ftpTab.setLayout(new BorderLayout());
		serverOptionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		serverOptionsPanel.setLayout(new GridBagLayout());
		serverTypeLabel.setText(bundle.getString("Server_Type"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 2, 3, 2);
		serverOptionsPanel.add(serverTypeLabel, gridBagConstraints);
		// Index 0 is Auto_Detect, stored as AUTO; the other texts are stored as they appear.
		serverTypeCombo.setModel(new DefaultComboBoxModel(SERVER_TYPE_CHOICES));
		serverTypeCombo.setPreferredSize(new Dimension(130, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 2, 3, 2);
		serverOptionsPanel.add(serverTypeCombo, gridBagConstraints);
		connectionModeLabel.setText(bundle.getString("Connection_Mode"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 2, 3, 2);
		serverOptionsPanel.add(connectionModeLabel, gridBagConstraints);
		connectionModeCombo.setModel(new DefaultComboBoxModel(CONNECTION_MODE_CHOICES));
		connectionModeCombo.setPreferredSize(new Dimension(130, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 2, 3, 2);
		serverOptionsPanel.add(connectionModeCombo, gridBagConstraints);
		transferModeLabel.setText(bundle.getString("Transfer_Mode"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 2, 3, 2);
		serverOptionsPanel.add(transferModeLabel, gridBagConstraints);
		transferModeCombo.setModel(new DefaultComboBoxModel(TRANSFER_MODE_CHOICES));
		transferModeCombo.setPreferredSize(new Dimension(130, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 2, 3, 2);
		serverOptionsPanel.add(transferModeCombo, gridBagConstraints);
		serverEncodingLabel.setText(bundle.getString("Server_Encoding"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 2, 3, 2);
		serverOptionsPanel.add(serverEncodingLabel, gridBagConstraints);
		// Model built from the charset names collected above, with the global setting at index 0.
		serverEncodingCombo.setModel(new DefaultComboBoxModel(charsetNames));
		serverEncodingCombo.setPreferredSize(new Dimension(130, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 2, 3, 2);
		serverOptionsPanel.add(serverEncodingCombo, gridBagConstraints);
		endOfLineLabel.setText(bundle.getString("Server_End-of-Line"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		serverOptionsPanel.add(endOfLineLabel, gridBagConstraints);
		endOfLineCombo.setModel(new DefaultComboBoxModel(END_OF_LINE_CHOICES));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 2, 3, 2);
		serverOptionsPanel.add(endOfLineCombo, gridBagConstraints);
		ftpTab.add(serverOptionsPanel, "North");
		// The account field also serves as the WebDav domain: updateForProtocol relabels it for
		// types 6 and 7, and onProtocolChanged restores the Account text first.
		protocolOptionsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Protocol_Options")));
		protocolOptionsPanel.setLayout(new GridBagLayout());
		commandsLabel.setText(bundle.getString("Commands_after_login"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		protocolOptionsPanel.add(commandsLabel, gridBagConstraints);
		commandsArea.setColumns(20);
		commandsArea.setRows(2);
		commandsScroll.setViewportView(commandsArea);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		protocolOptionsPanel.add(commandsScroll, gridBagConstraints);
		accountLabel.setText(bundle.getString("Account"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		protocolOptionsPanel.add(accountLabel, gridBagConstraints);
		accountField.setPreferredSize(new Dimension(11, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		protocolOptionsPanel.add(accountField, gridBagConstraints);
		ftpTab.add(protocolOptionsPanel, "South");
		ftpTogglesPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Toggles")));
		ftpTogglesPanel.setLayout(new GridBagLayout());
		keepDateCheck.setText(bundle.getString("Keep_date"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		ftpTogglesPanel.add(keepDateCheck, gridBagConstraints);
		substitutePasvIpCheck.setText(bundle.getString("Substitute_PASV_IP_with_Server_IP"));
		substitutePasvIpCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		ftpTogglesPanel.add(substitutePasvIpCheck, gridBagConstraints);
		resolveLinkFilesCheck.setText(bundle.getString("Attemp_to_Resolve_Link_Files"));
		resolveLinkFilesCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		ftpTogglesPanel.add(resolveLinkFilesCheck, gridBagConstraints);
		sendListCommandCheck.setSelected(true);
		sendListCommandCheck.setText(bundle.getString("Send_LIST_al"));
		sendListCommandCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		ftpTogglesPanel.add(sendListCommandCheck, gridBagConstraints);
		useRelativePathCheck.setText(bundle.getString("Use_Relative_Path"));
		useRelativePathCheck.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		ftpTogglesPanel.add(useRelativePathCheck, gridBagConstraints);
		ftpTab.add(ftpTogglesPanel, "Center");
		// FTP is tab 3 (TAB_FTP), WebDAV tab 4 and S3 tab 5; rebuildTabs removes whichever of
		// these the current protocol does not use.
		tabbedPane.addTab("FTP", ftpTab);

		webDavTab.setLayout(new BorderLayout());
		webDavPanel.setLayout(new GridBagLayout());
		send100ContinueCheck.setSelected(true);
		send100ContinueCheck.setText(bundle.getString("Send_100-Continue_HTTP_Header"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		webDavPanel.add(send100ContinueCheck, gridBagConstraints);

		webDavTab.add(webDavPanel, "Center");
		tabbedPane.addTab("WebDAV", webDavTab);

		s3Tab.setLayout(new BorderLayout());
		s3SouthPanel.setLayout(new GridBagLayout());
		// s3SouthPanel takes the south region first; devPayPanel is added to the same region
		// below, and BorderLayout then lays out only the later component there.
		s3Tab.add(s3SouthPanel, "South");
		devPayPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("DevPay")));
		devPayPanel.setLayout(new GridBagLayout());
		useDevPayCheck.setText(bundle.getString("Use_DevPay"));
		// Toggles whether the two token fields are editable. loadSite sets this box with
		// setSelected, which fires no action event, so their editability follows the last click,
		// not the loaded value.
		useDevPayCheck.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onUseDevPay(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(6, 3, 3, 3);
		devPayPanel.add(useDevPayCheck, gridBagConstraints);
		devPayUserLabel.setText(bundle.getString("DevPay_User_Token"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		devPayPanel.add(devPayUserLabel, gridBagConstraints);
		devPayProductLabel.setText(bundle.getString("DevPay_Product_Token"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 6, 3);
		devPayPanel.add(devPayProductLabel, gridBagConstraints);
		devPayUserField.setColumns(20);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		devPayPanel.add(devPayUserField, gridBagConstraints);
		devPayProductField.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 6, 3);
		devPayPanel.add(devPayProductField, gridBagConstraints);
		s3Tab.add(devPayPanel, "South");
		s3OptionsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Options")));
		s3OptionsPanel.setLayout(new GridBagLayout());
		// Loaded from site.isUsePathStyle and saved to site.useDefaultMetadata; the button beside
		// it edits the custom-property map.
		useDefaultMetadataCheck.setText(bundle.getString("Use_default_metadata"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		s3OptionsPanel.add(useDefaultMetadataCheck, gridBagConstraints);
		metadataBrowseButton.setLabel("...");
		metadataBrowseButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onMetadataBrowse(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		s3OptionsPanel.add(metadataBrowseButton, gridBagConstraints);
		serverSideEncryptionCheck.setText(bundle.getString("Enable_server_side_encription"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		s3OptionsPanel.add(serverSideEncryptionCheck, gridBagConstraints);
		requesterPayCheck.setText(bundle.getString("Requester_Pay"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		s3OptionsPanel.add(requesterPayCheck, gridBagConstraints);
		// The S3 storage classes; loadSite selects by text, and a class not in this list leaves
		// the earlier selection in place.
		storageClassCombo.setModel(new DefaultComboBoxModel(S3_STORAGE_CLASSES));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = 2;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		s3OptionsPanel.add(storageClassCombo, gridBagConstraints);
		storageClassLabel.setText(bundle.getString("Default_Storage_Class"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 6, 0, 0);
		s3OptionsPanel.add(storageClassLabel, gridBagConstraints);
		// The button on this row shows the API-set dialog owned by siteFieldsHelper.
		apiSetLabel.setText(bundle.getString("API_Set"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		s3OptionsPanel.add(apiSetLabel, gridBagConstraints);
		apiSetButton.setText("...");
		apiSetButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onApiSet(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		s3OptionsPanel.add(apiSetButton, gridBagConstraints);
		s3Tab.add(s3OptionsPanel, "Center");
		tabbedPane.addTab("S3", s3Tab);
		bookmarksTab.setLayout(new BorderLayout());
		bookmarkScroll.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// DefaultListModel is required here: loadSite, loadBookmarks and the bookmark handlers all
		// cast the model to it.
		bookmarkList.setModel(new DefaultListModel());
		bookmarkScroll.setViewportView(bookmarkList);
		bookmarksTab.add(bookmarkScroll, "Center");
		newBookmarkButton.setText(bundle.getString("New"));
		newBookmarkButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onNewBookmark(evt);
			}
		});
		// The bookmark buttons change only the list model; nothing reaches BookmarkStore until
		// saveSite or saveBookmarks runs.
		bookmarkButtonsPanel.add(newBookmarkButton);
		editBookmarkButton.setText(bundle.getString("Edit"));
		editBookmarkButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onEditBookmark(evt);
			}
		});
		bookmarkButtonsPanel.add(editBookmarkButton);
		deleteBookmarkButton.setText(bundle.getString("Delete"));
		deleteBookmarkButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onDeleteBookmark(evt);
			}
		});
		bookmarkButtonsPanel.add(deleteBookmarkButton);
		bookmarksTab.add(bookmarkButtonsPanel, "North");

		tabbedPane.addTab(bundle.getString("Bookmarks"), bookmarksTab);
		// First is BorderLayout.PAGE_START, which leaves the center region free for the no-site
		// label.
		add(tabbedPane, "First");
	}



	/**
	 * Enables the encryption password and Verify button exactly when local encryption is ticked.
	 * Called from that box's listener and from loadSite, since setSelected in loadSite fires no
	 * action event.
	 */
	private void updateEncryptionEnabled() {
		encryptionPasswordField.setEnabled(this.enableEncryptionCheck.isSelected());
		verifyPasswordButton.setEnabled(this.enableEncryptionCheck.isSelected());
	}

	/**
	 * Applies the layout of one protocol type on top of the base state onProtocolChanged sets:
	 * picks the optional tab, then shows, hides, enables or relabels controls. It changes only
	 * what each case names, so the base reset is what undoes another protocol's changes; loadSite
	 * calls it again after the combo's own listener has run. Types without a case, such as 16 for
	 * the separator, change nothing.
	 */
	private void updateForProtocol(int protocolType) {
		// Starts empty; rebuildTabs always adds General, Actions, Security and Bookmarks, so each
		// case adds at most its one protocol tab.
		final HashSet<Integer> tabs = new HashSet<Integer>();
		switch (protocolType) {
			// Plain FTP keeps the FTP tab but hides both secure panels; the FTPS boxes stay
			// disabled from the reset.
			case 1: // FTP
				tabs.add(TAB_FTP);
				rebuildTabs(tabs);
				ftpSecurePanel.setVisible(false);
				sftpKeyPanel.setVisible(false);

				userNameLabel.setText(Translations.getMessage("User Name"));
				passwordLabel.setText(Translations.getMessage("Password"));
				connectionModeLabel.setVisible(true);
				connectionModeCombo.setVisible(true);
				serverTypeLabel.setVisible(true);
				serverTypeCombo.setVisible(true);
				endOfLineLabel.setVisible(true);
				endOfLineCombo.setVisible(true);
				serverEncodingLabel.setVisible(true);
				serverEncodingCombo.setVisible(true);

				resolveLinkFilesCheck.setVisible(true);
				sendListCommandCheck.setVisible(true);
				substitutePasvIpCheck.setVisible(true);
				break;
			// The FTPS types enable the four FTPS boxes and also show the SFTP key panel, whose
			// controls the reset left disabled.
			case 2:
			case 3:
			case 4: // FTPS
				tabs.add(TAB_FTP);
				rebuildTabs(tabs);
				ftpSecurePanel.setVisible(true);
				sftpKeyPanel.setVisible(true);
				userNameLabel.setText(Translations.getMessage("User Name"));
				passwordLabel.setText(Translations.getMessage("Password"));
				this.secureFileListCheck.setEnabled(true);
				this.secureFileTransfersCheck.setEnabled(true);
				this.sslFxpCheck.setEnabled(true);
				this.clearCommandChannelCheck.setEnabled(true);
				connectionModeLabel.setVisible(true);
				connectionModeCombo.setVisible(true);
				serverTypeLabel.setVisible(true);
				serverTypeCombo.setVisible(true);
				endOfLineLabel.setVisible(true);
				endOfLineCombo.setVisible(true);
				serverEncodingLabel.setVisible(true);
				serverEncodingCombo.setVisible(true);

				resolveLinkFilesCheck.setVisible(true);
				sendListCommandCheck.setVisible(true);
				this.substitutePasvIpCheck.setVisible(true);
				break;
			// SFTP adds no protocol tab; the FTP-tab controls are still set visible or hidden for
			// it, and the key file and passphrase controls are enabled.
			case 5: // SFTP
				rebuildTabs(tabs);
				ftpSecurePanel.setVisible(false);
				sftpKeyPanel.setVisible(true);
				userNameLabel.setText(Translations.getMessage("User Name"));
				passwordLabel.setText(Translations.getMessage("Password"));
				this.keyFileLabel.setEnabled(true);
				this.keyFileField.setEnabled(true);
				this.keyFileBrowseButton.setEnabled(true);
				this.keyPassphraseLabel.setEnabled(true);
				this.keyPassphraseField.setEnabled(true);
				connectionModeLabel.setVisible(false);
				connectionModeCombo.setVisible(false);
				serverTypeLabel.setVisible(false);
				serverTypeCombo.setVisible(false);
				endOfLineLabel.setVisible(true);
				endOfLineCombo.setVisible(true);
				serverEncodingLabel.setVisible(true);
				serverEncodingCombo.setVisible(true);
				resolveLinkFilesCheck.setVisible(true);
				sendListCommandCheck.setVisible(true);
				substitutePasvIpCheck.setVisible(false);
				break;
			// Both WebDav types add the WebDAV tab and relabel the account field as Domain.
			case 6: // WEBDAV
			case 7: // WEBDAV HTTPS
				tabs.add(TAB_WEBDAV);
				rebuildTabs(tabs);
				ftpSecurePanel.setVisible(false);
				sftpKeyPanel.setVisible(false);
				userNameLabel.setText(Translations.getMessage("User Name"));
				passwordLabel.setText(Translations.getMessage("Password"));
				this.accountLabel.setText(Translations.getMessage("Domain"));
				connectionModeLabel.setVisible(false);
				connectionModeCombo.setVisible(false);
				serverTypeLabel.setVisible(false);
				serverTypeCombo.setVisible(false);
				endOfLineLabel.setVisible(true);
				endOfLineCombo.setVisible(true);
				serverEncodingLabel.setVisible(false);
				serverEncodingCombo.setVisible(false);
				resolveLinkFilesCheck.setVisible(false);
				sendListCommandCheck.setVisible(false);
				this.substitutePasvIpCheck.setVisible(false);
				break;
			// Both S3 types use the shared storage tab and relabel the login as Access Key and
			// Secret.
			case 8: // S3
			case 9: // S3 HTTPS
				// The storage cases below rename this shared tab, so its title is set back to S3
				// before rebuildTabs reads it.
				tabTitles.put(TAB_S3, "S3");
				tabs.add(TAB_S3);
				rebuildTabs(tabs);
				ftpSecurePanel.setVisible(false);
				sftpKeyPanel.setVisible(false);
				userNameLabel.setText(Translations.getMessage("Access Key"));
				passwordLabel.setText(Translations.getMessage("Secret"));
				this.anonymousCheck.setVisible(false);
				break;
			// Google Cloud Storage reuses the S3 tab under its own title with the same login
			// labels.
			case 10: // Google Cloud Storage
			case 11: // Google Cloud Storage HTTPS
				tabTitles.put(TAB_S3, Translations.getMessage("Google Cloud Storage"));
				tabs.add(TAB_S3);
				rebuildTabs(tabs);
				ftpSecurePanel.setVisible(false);
				sftpKeyPanel.setVisible(false);
				this.anonymousCheck.setVisible(false);
				userNameLabel.setText(Translations.getMessage("Access Key"));
				passwordLabel.setText(Translations.getMessage("Secret"));
				// For Site.PROTOCOL_GS_HTTPS the user-name label also names a project number,
				// which onUserNameKeyReleased checks as the user types.
				if (protocolType == Site.PROTOCOL_GS_HTTPS) {
					userNameLabel.setText(Translations.getMessage("Project No.") + "/"
							+ Translations.getMessage("Access Key"));
				}
				// Hides the password row when Site.ifNumeric returns non-null for the current
				// site's host, and shows it otherwise.
				if (Site.ifNumeric(this.currentSite.getHost()) != null) {
					passwordField.setVisible(false);
					passwordLabel.setVisible(false);
				} else {
					passwordField.setVisible(true);
					passwordLabel.setVisible(true);
				}
				break;
			// Glacier adds no protocol tab, so only General, Actions, Security and Bookmarks
			// remain.
			case 12: // Glacier
			case 13: // Glacier HTTPS
				rebuildTabs(tabs);
				ftpSecurePanel.setVisible(false);
				sftpKeyPanel.setVisible(false);
				this.anonymousCheck.setVisible(false);
				userNameLabel.setText(Translations.getMessage("Access Key"));
				passwordLabel.setText(Translations.getMessage("Secret"));
				break;
			// Azure shares the S3 tab under its own title with the S3-only options and the token
			// panel hidden; the host, port and proxy rows are hidden and the login reads account
			// name and access key.
			case 14: // Azure HTTPS
				tabTitles.put(TAB_S3, Translations.getMessage("Microsoft Azure/HTTPS"));
				tabs.add(TAB_S3);
				rebuildTabs(tabs);
				hideAzureFields();
				ftpSecurePanel.setVisible(false);
				sftpKeyPanel.setVisible(false);
				devPayPanel.setVisible(false);
				hostLabel.setVisible(false);
				hostField.setVisible(false);
				portLabel.setVisible(false);
				portField.setVisible(false);
				proxyLabel.setVisible(false);
				proxyCombo.setVisible(false);
				this.anonymousCheck.setVisible(false);
				userNameLabel.setText(Translations.getMessage("Account Name"));
				passwordLabel.setText(Translations.getMessage("Access Key"));
				break;
			// Swift is set up like Azure and additionally shows the property text area, which the
			// reset in onProtocolChanged hides for every other type.
			case 15: // OpenStack Swift HTTPS
				tabTitles.put(TAB_S3, Translations.getMessage("OpenStack Swift/HTTPS"));
				tabs.add(TAB_S3);
				rebuildTabs(tabs);
				hideAzureFields();
				ftpSecurePanel.setVisible(false);
				sftpKeyPanel.setVisible(false);
				devPayPanel.setVisible(false);
				hostLabel.setVisible(false);
				hostField.setVisible(false);
				portLabel.setVisible(false);
				portField.setVisible(false);
				proxyLabel.setVisible(false);
				proxyCombo.setVisible(false);
				this.anonymousCheck.setVisible(false);
				userNameLabel.setText(Translations.getMessage("User Name"));
				passwordLabel.setText(Translations.getMessage("API Key"));
				this.propertyLabel.setVisible(true);
				this.propertyScroll.setVisible(true);
				break;
			default:
				break;
		}
	}

	/**
	 * Restores all seven tabs, then removes those not in selectedTabs. Example for FTP with
	 * selectedTabs {3}: tabs 3 to 6 are removed and re-added in order, ids 0, 1, 2 and 6 join the
	 * set, and the countdown removes 5 and 4, leaving General, Actions, Security, FTP and
	 * Bookmarks. The set passed in is modified.
	 */
	private void rebuildTabs(Set<Integer> selectedTabs) {
		// Tabs 0 to 2 are never removed, so only indexes from TAB_FTP upward need clearing;
		// removing from the end keeps the remaining indexes valid.
		for (int i = tabbedPane.getTabCount() - 1; i >= TAB_FTP; i--) {
			tabbedPane.remove(i);
		}
		for (int i = TAB_FTP; i <= TAB_BOOKMARKS; i++) {
			// Re-adds from the stored maps, so a tab removed for an earlier protocol returns with
			// its current title.
			tabbedPane.addTab(tabTitles.get(i), tabComponents.get(i));
		}
		selectedTabs.add(TAB_GENERAL);
		selectedTabs.add(TAB_ACTIONS);
		selectedTabs.add(TAB_SECURITY);
		selectedTabs.add(TAB_BOOKMARKS);
		// Counts down so each removal leaves the lower indexes, which still equal the tab ids,
		// unchanged.
		for (int i = TAB_BOOKMARKS; i >= 0; i--) {
			if (!selectedTabs.contains(i)) {
				tabbedPane.remove(i);
			}
		}
	}

	/**
	 * Hides the storage-class, requester-pays, server-side encryption and API-set controls for
	 * Azure and Swift; the reset in onProtocolChanged shows them again.
	 */
	private void hideAzureFields() {
		storageClassLabel.setVisible(false);
		storageClassCombo.setVisible(false);
		requesterPayCheck.setVisible(false);
		serverSideEncryptionCheck.setVisible(false);
		apiSetLabel.setVisible(false);
		apiSetButton.setVisible(false);
	}

	/**
	 * Copies the stored settings of site into the controls and makes it the current site.
	 * Out-of-range case, connection-mode and transfer-mode values are reset to 0 on the site
	 * itself with a warning, so loading can change the object. Any exception is logged, and the
	 * controls after the failing one keep their previous contents.
	 */
	public final void loadSite(Site site) {
		try {
			// currentSite must be set before updateForProtocol runs, because its Google Cloud
			// Storage case reads the host from it.
			this.currentSite = site;
			// Drops a rules dialog opened for the previous site so its edits cannot reach this
			// one.
			this.overwriteRulesDialog = null;
			this.siteFieldsHelper.loadSettings(site);
			labelField.setText(site.getName());
			hostField.setText(site.getHostname());
			// Baseline for the paste detection in onHostKeyReleased, so the loaded host itself is
			// not parsed as a URL.
			lastHost = site.getHostname();
			if (site.anonymousLogin) {
				anonymousCheck.setSelected(true);
			} else {
				anonymousCheck.setSelected(false);
			}
			userNameField.setText(site.getUsername());
			passwordField.setText(site.getPasswordText());
			// A port of 0 or less shows as an empty field; saveSite parses the field with 21 as
			// the default argument.
			portField.setText(site.getPort() > 0 ? Integer.toString(site.getPort()) : "");
			// Stored types 1 to 16 select combo index type - 1, anything else index 0. The
			// selection fires onProtocolChanged, which resets the layout for the combo's type; the
			// direct call below then applies the raw stored type again.
			if (site.protocolType > 0 && site.protocolType < 17) {
				protocolCombo.setSelectedIndex(site.protocolType - 1);
			} else {
				protocolCombo.setSelectedIndex(0);
			}
			updateForProtocol(site.protocolType);
			commentsArea.setText(site.comment);
			propertyArea.setText(site.propertiesText);
			remotePathField.setText(site.path);
			localPathField.setText(site.localPath);
			cnameField.setText(site.cname);
			// Retry Delays shows maxTransfers and Retry Count shows maxConnections; zero or
			// negative values show as empty, which saveSite stores as -1.
			retryDelaysField.setText(site.maxTransfers > 0 ? Integer.toString(site.maxTransfers) : "");
			retryCountField.setText(site.maxConnections > 0 ? Integer.toString(site.maxConnections) : "");
			// The spinners hold Integer values, which saveSite and isModified cast back from
			// getValue.
			timeZoneHoursSpinner.setValue(new Integer(site.timeZoneHours));
			timeZoneMinutesSpinner.setValue(new Integer(site.timeZoneMinutes));
			keepDateCheck.setSelected(site.keepFileDate);
			// Works on a clone, so edits made through the permissions dialog stay off the site
			// until saveSite assigns the field.
			if (site.getPermissions() == null) {
				this.permissions = null;
			} else {
				if (site.getPermissions() instanceof AccessControlList) {
				}
				this.permissions = (Permission) site.getPermissions().clone();
			}
			// Case indexes 0 to 4 match the five choices; any other value is reset to 0 on the
			// site and logged.
			if (site.downloadNameCase >= 0 && site.downloadNameCase <= 4) {
				downloadCaseCombo.setSelectedIndex(site.downloadNameCase);
			} else {
				site.downloadNameCase = 0;
				downloadCaseCombo.setSelectedIndex(site.downloadNameCase);
				log.warn("Dowmload Case conversion option wrong.");
			}
			if (site.uploadNameCase >= 0 && site.uploadNameCase <= 4) {
				uploadCaseCombo.setSelectedIndex(site.uploadNameCase);
			} else {
				site.uploadNameCase = 0;
				uploadCaseCombo.setSelectedIndex(site.uploadNameCase);
				log.warn("Upload Case conversion option wrong.");
			}
			this.accountField.setText(site.ftpAccount);
			this.commandsArea.setText(site.postLoginCommands);
			send100ContinueCheck.setSelected(site.sendExpectContinue);
			useDevPayCheck.setSelected(site.useDevPay);
			devPayUserField.setText(site.devPayUserToken);
			devPayProductField.setText(site.devPayProductToken);
			// The metadata box is loaded from isUsePathStyle here but saved to useDefaultMetadata
			// in saveSite.
			useDefaultMetadataCheck.setSelected(site.isUsePathStyle());
			// Copies the custom properties into the working map that the metadata dialog edits;
			// saveSite writes it back.
			siteRulesMap.clear();
			siteRulesMap.putAll(site.customProperties);
			this.serverSideEncryptionCheck.setSelected(site.serverSideEncryption);
			this.requesterPayCheck.setSelected(site.requesterPays);
			// A null or empty class selects STANDARD; because the combo isn't editable, a class
			// not in S3_STORAGE_CLASSES leaves the earlier selection.
			if (site.storageClass != null && !site.storageClass.equals("")) {
				this.storageClassCombo.setSelectedItem(site.storageClass);
			} else {
				this.storageClassCombo.setSelectedItem("STANDARD");
			}
			this.secureFileTransfersCheck.setSelected(site.secureFileTransfers);
			this.secureFileListCheck.setSelected(site.secureFileListing);
			// The SSL FXP box is loaded from isSslEnabled and saved to site.sslFxp.
			this.sslFxpCheck.setSelected(site.isSslEnabled());
			this.clearCommandChannelCheck.setSelected(site.clearCommandChannel);
			this.keyFileField.setText(site.sshKeyFile);
			// The key passphrase uses getPassword and setPassword, while the login password above
			// uses getPasswordText and setLoginPassword.
			this.keyPassphraseField.setText(site.getPassword());
			// The encryption box is loaded from isAutoSaveKeys and saved to localEncryption; its
			// dependent controls are refreshed right after because setSelected fires no action
			// event.
			this.enableEncryptionCheck.setSelected(site.isAutoSaveKeys());
			updateEncryptionEnabled();
			this.encryptionPasswordField.setText(site.getPassphrase());
			// AUTO or null selects Auto_Detect at index 0; other names are selected by text, and a
			// name not among the choices leaves the earlier selection.
			if (site.serverType != null && !site.serverType.equals("AUTO")) {
				serverTypeCombo.setSelectedItem(site.serverType);
			} else {
				serverTypeCombo.setSelectedIndex(0);
			}
			// An empty encoding selects the global setting at index 0; getEncoding must not return
			// null here.
			if (site.getEncoding().equals("")) {
				serverEncodingCombo.setSelectedIndex(0);
			} else {
				serverEncodingCombo.setSelectedItem(site.getEncoding());
			}
			// These four indexes must be valid for their combos: setSelectedIndex throws
			// IllegalArgumentException otherwise, and the catch below then leaves every later
			// control unloaded.
			useSkiplistCombo.setSelectedIndex(site.useSkipList);
			multipartDownloadCombo.setSelectedIndex(site.multipartDownloadMode);
			permissionInheritanceCombo.setSelectedIndex(site.permissionInheritance);
			endOfLineCombo.setSelectedIndex(site.eolConversion);
			// Valid connection modes are 0 to 2; others are reset to 0 on the site and logged.
			if (site.connectionMode > 2 || site.connectionMode < 0) {
				connectionModeCombo.setSelectedIndex(0);
				site.connectionMode = 0;
				log.warn("Connection mode not know!");
			} else {
				connectionModeCombo.setSelectedIndex(site.connectionMode);
			}
			// Valid transfer modes are 0 to 3; others are reset to 0 on the site and logged.
			if (site.dataTransferMode > 3 || site.dataTransferMode < 0) {
				transferModeCombo.setSelectedIndex(0);
				site.dataTransferMode = 0;
				log.warn("Transfer mode not know!");
			} else {
				transferModeCombo.setSelectedIndex(site.dataTransferMode);
			}
			// Starts at the global setting, then looks the site's proxy name up in the global
			// list; entry i selects combo index i + 1, the inverse of saveSite's k - 1.
			proxyCombo.setSelectedIndex(0);
			if (site.proxyName != null && !site.proxyName.equals("")) {
				List proxyEntries = GlobalOptions.getInstance().proxyEntries;
				int i = 0;
				for (i = 0; i < proxyEntries.size(); i++) {
					ProxyEntry server = (ProxyEntry) proxyEntries.get(i);
					if (site.proxyName.equals(server.getName())) {
						proxyCombo.setSelectedIndex(i + 1);
						break;
					}
				}
				// i reaches the list size only when no name matched; with an empty list i stays 0
				// and no message is shown.
				if (i > 0 && i >= proxyEntries.size()) {
					AppResources appContext = AppResources.getInstance();
					JOptionPane.showMessageDialog(appContext.mainFrame, Translations.getMessage("Proxy not found"));
				}
			}
			antiIdleCheck.setSelected(site.sendAntiIdle);
			cacheDirectoriesCheck.setSelected(site.isCacheDirectories());
			substitutePasvIpCheck.setSelected(site.substitutePasvIp);
			resolveLinkFilesCheck.setSelected(site.resolveLinks);
			// The data-compression box is loaded from isPreserveTimestamps and saved to
			// site.modeZ.
			dataCompressionCheck.setSelected(site.isPreserveTimestamps());
			sendListCommandCheck.setSelected(site.sendListAl);
			final GlobalOptions appSettings = GlobalOptions.getInstance();
			// The LIST -al box is disabled while the global options don't show remote hidden
			// files; its stored value is still loaded.
			if (!appSettings.showRemoteHiddenFiles) {
				sendListCommandCheck.setEnabled(false);
			}
			useRelativePathCheck.setSelected(site.useRelativePaths);
			// Integer.MAX_VALUE or a non-positive count shows the global-setting text; the value
			// goes into the editor because the combo is editable and counts need not be presets.
			if (site.maxLogins == Integer.MAX_VALUE || site.maxLogins <= 0) {
				this.maxLoginsCombo.getEditor().setItem(MAX_LOGINS_CHOICES[0]);
			} else {
				this.maxLoginsCombo.getEditor().setItem(String.valueOf(site.maxLogins));
			}
			maxLoginsCombo.setEnabled(true);
			BookmarkStore bookmarkManager = BookmarkStore.getInstance();
			// The list shows the stored bookmarks in reverse: stored a, b, c appears as c, b, a,
			// and a changed list is written back in the shown order.
			List bookmarks = bookmarkManager.getBookmarks(site.getId());
			DefaultListModel listModel = (DefaultListModel) bookmarkList.getModel();
			listModel.clear();
			for (int i = bookmarks.size() - 1; i >= 0; i--) {
				listModel.addElement(bookmarks.get(i));
			}
		} catch (Exception exe) {
			// Loading stops at the failing control; the exception is logged, not reported to the
			// user.
			log.error(exe);
		}
	}

	/**
	 * Counterpart of loadBookmarks: re-enables the first four tabs and writes the list back to the
	 * bookmarks stored under settings.getId() when it differs. The test is size plus membership:
	 * equal size with every shown entry contained counts as unchanged, so a pure reordering is not
	 * written. When changed, the list returned by getBookmarks is cleared, refilled in list order
	 * and BookmarkStore.save is called.
	 */
	public final void saveBookmarks(ActionHandler settings) {
		tabbedPane.setEnabledAt(0, true);
		tabbedPane.setEnabledAt(1, true);
		tabbedPane.setEnabledAt(2, true);
		tabbedPane.setEnabledAt(3, true);
		this.bookmarksChanged = false;
		List oldData = BookmarkStore.getInstance().getBookmarks(settings.getId());
		if (bookmarkList.getModel().getSize() == oldData.size()) {
			for (int i = 0; i < bookmarkList.getModel().getSize(); i++) {
				if (!oldData.contains(bookmarkList.getModel().getElementAt(i))) {
					this.bookmarksChanged = true;
					break;
				}
			}
		} else {
			this.bookmarksChanged = true;
		}
		List entries = BookmarkStore.getInstance().getBookmarks(settings.getId());
		if (this.bookmarksChanged) {
			entries.clear();
			for (int i = 0; i < bookmarkList.getModel().getSize(); i++) {
				entries.add(bookmarkList.getModel().getElementAt(i));
			}
			BookmarkStore.getInstance().save();
		}
	}

	/** Selects the tab with the id (TAB_GENERAL ... TAB_BOOKMARKS) where the site's protocol shows it. */
	public final void selectTab(int tab) {
		// Looks up the component rather than using the id as an index, because rebuildTabs may
		// have removed tabs before this one; -1 means the tab is not present for the current
		// protocol and the selection stays.
		int index = tabbedPane.indexOfComponent(tabComponents.get(tab));
		if (index >= 0) {
			tabbedPane.setSelectedIndex(index);
		}
	}

	/**
	 * Uses the bookmarks tab for the list stored under id "0": selects the last tab, disables the
	 * first four and fills the list in reverse stored order. saveBookmarks re-enables the tabs.
	 */
	public final void loadBookmarks(ActionHandler settings) {
		// The last tab is always Bookmarks, since rebuildTabs never removes it and re-adds it
		// last.
		tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
		tabbedPane.setEnabledAt(0, false);
		tabbedPane.setEnabledAt(1, false);
		tabbedPane.setEnabledAt(2, false);
		tabbedPane.setEnabledAt(3, false);
		BookmarkStore bookmarkManager = BookmarkStore.getInstance();
		List bookmarks = bookmarkManager.getBookmarks("0");
		DefaultListModel listModel = (DefaultListModel) bookmarkList.getModel();
		listModel.clear();
		for (int i = bookmarks.size() - 1; i >= 0; i--) {
			listModel.addElement(bookmarks.get(i));
		}
	}

	/**
	 * Writes the controls into site, the reverse of loadSite. Rules and API-set values are copied
	 * only when their dialogs report changes; bookmark entries and the host's cache are touched
	 * only when isModified has set bookmarksChanged or serverEncodingChanged, so callers are
	 * expected to call isModified first. An exception is logged and leaves later fields uncopied.
	 */
	public final void saveSite(Site site) {
		try {
			// site overwritten rules
			if (this.overwriteRulesDialog != null && this.overwriteRulesDialog.isModified(site)) {
				this.overwriteRulesDialog.applyTo(site);
			}
			// Copies the API-set dialog's panel flags and trimmed virtual path only when
			// hasChanges reports a difference for this site.
			if (this.siteFieldsHelper != null && this.siteFieldsHelper.hasChanges(site)) {
				site.showBucketLoggingPanel = this.siteFieldsHelper.bucketLoggingBox.isSelected();
				site.showCloudFrontPanel = this.siteFieldsHelper.cloudFrontBox.isSelected();
				site.showDevPayPanel = this.siteFieldsHelper.devPayBox.isSelected();
				site.virtualPath = siteFieldsHelper.virtualPathField.getText().trim();
			}

			site.setName(labelField.getText());
			site.hostname = hostField.getText();
			if (anonymousCheck.isSelected()) {
				site.anonymousLogin = true;
			} else {
				site.anonymousLogin = false;
			}
			site.setUsername(userNameField.getText());
			site.setLoginPassword(new String(passwordField.getPassword()));
			// An empty or non-numeric port is parsed with 21 as the default argument.
			site.setPort(ArgValues.parseInt(portField.getText(), 21));
			// Index -1, no selection, stores type 1, FTP.
			if (protocolCombo.getSelectedIndex() >= 0) {
				site.protocolType = protocolCombo.getSelectedIndex() + 1;
			} else {
				site.protocolType = 1;
			}
			site.comment = commentsArea.getText();
			site.propertiesText = propertyArea.getText();
			site.path = remotePathField.getText();
			site.localPath = localPathField.getText();
			site.cname = cnameField.getText();

			// Empty retry fields store -1, which isModified treats as matching an empty field.
			site.maxConnections = ArgValues.parseInt(retryCountField.getText().trim(), -1);
			site.maxTransfers = ArgValues.parseInt(retryDelaysField.getText().trim(), -1);
			site.uploadNameCase = uploadCaseCombo.getSelectedIndex();
			site.downloadNameCase = downloadCaseCombo.getSelectedIndex();
			// Cast back from the spinner values, which are the Integers loadSite set or the model
			// produced.
			site.timeZoneHours = (Integer) timeZoneHoursSpinner.getValue();
			site.timeZoneMinutes = (Integer) timeZoneMinutesSpinner.getValue();
			site.keepFileDate = keepDateCheck.isSelected();
			site.multipartDownloadMode = (short) multipartDownloadCombo.getSelectedIndex();
			site.ftpAccount = accountField.getText();
			site.postLoginCommands = commandsArea.getText();
			// Stores the working permissions, which stay null when the site had none and the
			// dialog was never confirmed.
			site.permissions = permissions;
			site.sendExpectContinue = send100ContinueCheck.isSelected();
			// With no selection the class falls back to STANDARD, the same fallback loadSite uses.
			if (storageClassCombo.getSelectedIndex() >= 0) {
				site.storageClass = (String) storageClassCombo.getSelectedItem();
			} else {
				site.storageClass = "STANDARD";
			}
			site.useDevPay = useDevPayCheck.isSelected();
			site.devPayUserToken = devPayUserField.getText();
			site.devPayProductToken = devPayProductField.getText();
			site.useDefaultMetadata = useDefaultMetadataCheck.isSelected();
			// Replaced from the working map, so entries removed in the metadata dialog disappear
			// from the site too.
			site.customProperties.clear();
			site.customProperties.putAll(siteRulesMap);
			site.serverSideEncryption = this.serverSideEncryptionCheck.isSelected();
			site.requesterPays = this.requesterPayCheck.isSelected();
			site.secureFileTransfers = secureFileTransfersCheck.isSelected();
			site.secureFileListing = secureFileListCheck.isSelected();
			site.sslFxp = sslFxpCheck.isSelected();
			site.clearCommandChannel = clearCommandChannelCheck.isSelected();
			site.sshKeyFile = keyFileField.getText();
			site.setPassword(new String(keyPassphraseField.getPassword()));
			site.localEncryption = enableEncryptionCheck.isSelected();
			site.setPassphrase(new String(encryptionPasswordField.getPassword()));
			// Index 0, Auto_Detect, is stored as AUTO, which loadSite maps back to index 0.
			if (serverTypeCombo.getSelectedItem() != null && serverTypeCombo.getSelectedIndex() != 0) {
				site.serverType = (String) serverTypeCombo.getSelectedItem();
			} else {
				site.serverType = "AUTO";
			}
			// Index 0 stores an empty encoding, meaning the global setting.
			if (this.serverEncodingCombo.getSelectedIndex() == 0) {
				site.encoding = "";
			} else {
				site.encoding = this.serverEncodingCombo.getSelectedItem().toString();
			}
			// serverEncodingChanged comes from isModified; when set, the host's cached entries are
			// dropped and the user is asked to reconnect.
			if (this.serverEncodingChanged) {
				CacheManager sessionManager = CacheManager.getInstance();
				sessionManager.removeEntries(site.getHostname());
				JOptionPane.showMessageDialog(this, Translations.getMessage("Please reconnect the site to take effect"), Translations.getMessage("Server Encoding"), JOptionPane.INFORMATION_MESSAGE);
			}
			// With no selection the end-of-line setting falls back to 0.
			if (endOfLineCombo.getSelectedIndex() >= 0) {
				site.eolConversion = endOfLineCombo.getSelectedIndex();
			} else {
				site.eolConversion = 0;
			}
			// The global setting (0) and the add-proxy entry (last) both store no proxy name; any
			// other index k stores the name of proxy list entry k - 1. Example: with entries A, B,
			// C, index 2 stores B.
			if (proxyCombo.getSelectedIndex() == 0) {
				site.proxyName = null;
			} else if (proxyCombo.getSelectedIndex() == proxyCombo.getItemCount() - 1) {
				site.proxyName = null;
			} else if (proxyCombo.getSelectedIndex() > 0) {
				GlobalOptions settings = GlobalOptions.getInstance();
				ProxyEntry proxyServer = (ProxyEntry) settings.proxyEntries.get(proxyCombo.getSelectedIndex() - 1);
				if (proxyServer != null) {
					site.proxyName = proxyServer.getName();
				}
			}
			if (permissionInheritanceCombo.getSelectedIndex() >= 0) {
				site.permissionInheritance = (short) permissionInheritanceCombo.getSelectedIndex();
			} else {
				site.permissionInheritance = 0;
			}
			site.connectionMode = connectionModeCombo.getSelectedIndex();
			site.dataTransferMode = transferModeCombo.getSelectedIndex();
			site.sendAntiIdle = antiIdleCheck.isSelected();
			site.cacheDirectories = cacheDirectoriesCheck.isSelected();
			// Reads the stored value back through isCacheDirectories so the box shows what the
			// site reports.
			cacheDirectoriesCheck.setSelected(site.isCacheDirectories());
			site.useSkipList = (short) useSkiplistCombo.getSelectedIndex();
			site.substitutePasvIp = substitutePasvIpCheck.isSelected();
			site.resolveLinks = resolveLinkFilesCheck.isSelected();
			site.modeZ = dataCompressionCheck.isSelected();
			site.sendListAl = sendListCommandCheck.isSelected();
			site.useRelativePaths = useRelativePathCheck.isSelected();
			// Parses the editor text with 0 as the default argument; presets like 3 and typed
			// numbers are stored as given, while the global-setting text is not a number.
			site.maxLogins = ArgValues.parseInt(maxLoginsCombo.getEditor().getItem().toString(), 0);
			// The site's entries are rewritten from the list only when the last isModified call
			// found the bookmarks changed; the store is then saved.
			List entries = site.getBookmarkEntries();
			if (bookmarksChanged) {
				entries.clear();
				for (int i = 0; i < bookmarkList.getModel().getSize(); i++) {
					entries.add(bookmarkList.getModel().getElementAt(i));
				}
				BookmarkStore.getInstance().save();
			}
		} catch (Exception exe) {
			log.error(exe);
		}
	}

	/**
	 * Compares two strings treating null and the empty string as equal: (null, null), (null, "")
	 * and ("", null) all match. Otherwise s.equals(d) decides, so s must be non-null unless d is
	 * null or empty; callers pass control text as s.
	 */
	private static boolean equalsNullSafe(String s, String d) {
		if (s == null && (d == null || d.equals(""))) {
			return true;
		} else if (d == null && s.equals("")) {
			return true;
		} else {
			return s.equals(d);
		}
	}

	/**
	 * Reports whether the controls differ from site, checking the two dialogs first and then each
	 * field in turn, returning at the first difference. Each check mirrors how saveSite stores
	 * that control, e.g. an empty retry field matches -1 and server-type index 0 matches AUTO.
	 * serverEncodingChanged and bookmarksChanged, which saveSite reads, are only reached when
	 * every earlier check found no difference.
	 */
	public final boolean isModified(Site site) {
		// Uses the rules dialog's changed flag, whereas saveSite asks the same dialog's
		// isModified(site).
		if (this.overwriteRulesDialog != null && this.overwriteRulesDialog.changed) {
			return true;
		}
		if (this.siteFieldsHelper != null && this.siteFieldsHelper.hasChanges(site)) {
			return true;
		}
		if (!equalsNullSafe(labelField.getText(), site.getName())) {
			return true;
		}
		if (!equalsNullSafe(hostField.getText(), site.getHostname())) {
			return true;
		}
		if (!equalsNullSafe(userNameField.getText(), site.getUsername())) {
			return true;
		}
		if (!equalsNullSafe(new String(passwordField.getPassword()), site.getPasswordText())) {
			return true;
		}
		if (anonymousCheck.isSelected() != site.anonymousLogin) {
			return true;
		}
		// Compares the trimmed port text with the stored port as text, so 21 in the field matches
		// a stored 21.
		if (!equalsNullSafe(portField.getText().trim(), String.valueOf(site.getPort()))) {
			return true;
		}
		if (!equalsNullSafe(commentsArea.getText(), site.comment)) {
			return true;
		}
		if (!equalsNullSafe(propertyArea.getText(), site.propertiesText)) {
			return true;
		}
		if (!equalsNullSafe(remotePathField.getText(), site.path)) {
			return true;
		}
		if (!equalsNullSafe(localPathField.getText(), site.localPath)) {
			return true;
		}
		if (!equalsNullSafe(cnameField.getText(), site.cname)) {
			return true;
		}
		// An empty retry field stands for -1, as saveSite stores it. Example: empty field with
		// stored -1 is no change, empty field with stored 3 is a change, and field 3 with stored 3
		// is no change.
		if (retryCountField.getText().trim().equals("")) {
			if (site.maxConnections != -1) {
				return true;
			}
		} else if (!equalsNullSafe(retryCountField.getText().trim(), String.valueOf(site.maxConnections))) {
			return true;
		}
		if (retryDelaysField.getText().trim().equals("")) {
			if (site.maxTransfers != -1) {
				return true;
			}
		} else if (!equalsNullSafe(retryDelaysField.getText().trim(), String.valueOf(site.maxTransfers))) {
			return true;
		}
		if (uploadCaseCombo.getSelectedIndex() != site.uploadNameCase) {
			return true;
		}
		if (downloadCaseCombo.getSelectedIndex() != site.downloadNameCase) {
			return true;
		}
		// The Integer is unboxed before != compares it with the int field, so the offsets compare
		// by value.
		if ((Integer) timeZoneHoursSpinner.getValue() != site.timeZoneHours) {
			return true;
		}
		if ((Integer) timeZoneMinutesSpinner.getValue() != site.timeZoneMinutes) {
			return true;
		}
		if (keepDateCheck.isSelected() != site.keepFileDate) {
			return true;
		}
		if (multipartDownloadCombo.getSelectedIndex() != site.multipartDownloadMode) {
			return true;
		}
		// Changed when exactly one side is null or when the working copy does not equal the site's
		// permissions.
		if (permissions == null && site.getPermissions() != null
				|| permissions != null && !permissions.equals(site.getPermissions())) {
			return true;
		}
		if (send100ContinueCheck.isSelected() != site.sendExpectContinue) {
			return true;
		}
		if (useDevPayCheck.isSelected() != site.useDevPay) {
			return true;
		}
		// The token fields are compared after trimming with plain equals, so only an exact match
		// of the trimmed text counts as unchanged.
		if (!devPayUserField.getText().trim().equals(site.devPayUserToken)) {
			return true;
		}
		if (!devPayProductField.getText().trim().equals(site.devPayProductToken)) {
			return true;
		}
		if (useDefaultMetadataCheck.isSelected() != site.isUsePathStyle()) {
			return true;
		}
		// Map equality: same keys and values, regardless of the insertion order the LinkedHashMap
		// keeps.
		if (!siteRulesMap.equals(site.customProperties)) {
			return true;
		}
		// With no selection the check mirrors saveSite's STANDARD fallback.
		if (storageClassCombo.getSelectedIndex() >= 0) {
			if (!storageClassCombo.getSelectedItem().toString().equals(site.storageClass)) {
				return true;
			}
		} else {
			if (!"STANDARD".equals(site.storageClass)) {
				return true;
			}
		}
		if (serverSideEncryptionCheck.isSelected() != site.serverSideEncryption) {
			return true;
		}
		if (requesterPayCheck.isSelected() != site.requesterPays) {
			return true;
		}
		// Combo index plus one against the stored type; a stored type outside 1 to 16 loads as
		// index 0 and so always compares as changed.
		if (protocolCombo.getSelectedIndex() + 1 != site.protocolType) {
			return true;
		}
		if (secureFileTransfersCheck.isSelected() != site.secureFileTransfers) {
			return true;
		}
		if (secureFileListCheck.isSelected() != site.secureFileListing) {
			return true;
		}
		if (sslFxpCheck.isSelected() != site.isSslEnabled()) {
			return true;
		}
		if (clearCommandChannelCheck.isSelected() != site.clearCommandChannel) {
			return true;
		}
		if (!equalsNullSafe(keyFileField.getText(), site.sshKeyFile)) {
			return true;
		}
		if (!equalsNullSafe(new String(keyPassphraseField.getPassword()), site.getPassword())) {
			return true;
		}
		if (enableEncryptionCheck.isSelected() != site.isAutoSaveKeys()) {
			return true;
		}
		if (!equalsNullSafe(new String(encryptionPasswordField.getPassword()), site.getPassphrase())) {
			return true;
		}
		if (!accountField.getText().equals(site.ftpAccount)) {
			return true;
		}
		if (!commandsArea.getText().equals(site.postLoginCommands)) {
			return true;
		}
		// These two checks together mirror saveSite: index 0 must pair with AUTO, any other index
		// with the same server type text.
		if (serverTypeCombo.getSelectedIndex() == 0 && !site.serverType.equals("AUTO")) {
			return true;
		}
		if (serverTypeCombo.getSelectedIndex() != 0 && serverTypeCombo.getSelectedItem() != null && (!serverTypeCombo.getSelectedItem().equals(site.serverType))) {
			return true;
		}
		if (connectionModeCombo.getSelectedIndex() != site.connectionMode) {
			return true;
		}
		if (permissionInheritanceCombo.getSelectedIndex() != site.permissionInheritance) {
			return true;
		}
		// A different encoding also sets serverEncodingChanged, so the next saveSite clears the
		// host's cache and asks for a reconnect.
		if (this.serverEncodingCombo.getSelectedIndex() == 0) {
			if (!site.getEncoding().equals("")) {
				this.serverEncodingChanged = true;
				return true;
			}
		} else {
			if (!this.serverEncodingCombo.getSelectedItem().toString().equals(site.getEncoding())) {
				this.serverEncodingChanged = true;
				return true;
			}
		}
		if (transferModeCombo.getSelectedIndex() != site.dataTransferMode) {
			return true;
		}
		if (endOfLineCombo.getSelectedIndex() != site.eolConversion) {
			return true;
		}
		if (useSkiplistCombo.getSelectedIndex() != site.useSkipList) {
			return true;
		}
		// Index 0 is unchanged only when the site has no proxy name. For k above 0, the name of
		// entry k - 1 is compared; the add entry at index n + 1 fails the size test and is
		// skipped. Example: with 3 proxies the add entry sits at index 4 and 3 > 3 is false.
		if (proxyCombo.getSelectedIndex() == 0) {
			if (site.proxyName != null && !site.proxyName.equals("")) {
				return true;
			}
		} else if (proxyCombo.getSelectedIndex() > 0) {
			final GlobalOptions appSettings = GlobalOptions.getInstance();
			List proxyEntries = appSettings.proxyEntries;
			if (proxyEntries.size() > proxyCombo.getSelectedIndex() - 1) {
				final ProxyEntry proxyServer = (ProxyEntry) proxyEntries.get(proxyCombo.getSelectedIndex() - 1);
				if (!proxyServer.getName().equals(site.proxyName)) {
					return true;
				}
			}
		}
		if (antiIdleCheck.isSelected() != site.sendAntiIdle) {
			return true;
		}
		if (cacheDirectoriesCheck.isSelected() != site.isCacheDirectories()) {
			return true;
		}
		if (substitutePasvIpCheck.isSelected() != site.substitutePasvIp) {
			return true;
		}
		if (resolveLinkFilesCheck.isSelected() != site.resolveLinks) {
			return true;
		}
		// Parses the editor text just as saveSite does, so the global-setting text compares as the
		// value saveSite would store for it.
		if (ArgValues.parseInt(this.maxLoginsCombo.getEditor().getItem().toString(), 0) != site.maxLogins) {
			return true;
		}
		if (dataCompressionCheck.isSelected() != site.isPreserveTimestamps()) {
			return true;
		}
		if (sendListCommandCheck.isSelected() != site.sendListAl) {
			return true;
		}
		if (useRelativePathCheck.isSelected() != site.useRelativePaths) {
			return true;
		}
		// Recomputed by size and membership, as in saveBookmarks; saveSite reads this result.
		this.bookmarksChanged = false;
		List oldData = site.getBookmarkEntries();
		if (bookmarkList.getModel().getSize() == oldData.size()) {
			for (int i = 0; i < bookmarkList.getModel().getSize(); i++) {
				if (!oldData.contains(bookmarkList.getModel().getElementAt(i))) {
					this.bookmarksChanged = true;
					break;
				}
			}
		} else {
			this.bookmarksChanged = true;
		}
		if (bookmarksChanged) {
			return true;
		}
		return false;
	}

	/**
	 * Switches between the tabs and the placeholder label: true removes the label and shows the
	 * tabs, false puts the label in the center region and hides the tabs.
	 */
	public final void setNoSiteShown(boolean siteShown) {
		if (siteShown) {
			remove(noSiteLabel);
		} else {
			add(noSiteLabel, BorderLayout.CENTER);
		}
		tabbedPane.setVisible(siteShown);
	}

	/**
	 * Returns the 1-based position of s in PROTOCOL_CHOICES, the numbering used by
	 * site.protocolType, or -1 for null or unknown text. Example: the translated FTP text gives 1,
	 * the separator 16 and the two wizard entries 17 and 18.
	 */
	protected static int protocolIndex(String s) {
		if (s == null) {
			return -1;
		}
		for (int i = 0; i < PROTOCOL_CHOICES.length; i++) {
			if (s.equals(PROTOCOL_CHOICES[i])) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Runs after each key release in the host field. It mirrors the host into the label while the
	 * user types, and when the length jumps by more than two characters from lastHost it parses
	 * the text as a URL with Site.parseUrl and spreads the parts over the user, password,
	 * anonymous, host, port, path and label fields.
	 */
	private void onHostKeyReleased(KeyEvent evt) {
		final String host = hostField.getText();
		// Only letters and digits copy the host, and only while the label text occurs in the host;
		// an empty label always occurs, so typing into a new site fills both. Example: label
		// ftp.ex and host ftp.exa makes the label ftp.exa, while a label like Work stops the
		// copying.
		if ((Character.isDigit(evt.getKeyChar()) || Character.isLetter(evt.getKeyChar()))
				&& host.indexOf(labelField.getText()) >= 0) {
			labelField.setText(host);
		}
		// A change of more than two characters at once, such as a paste, triggers parsing; typing
		// one character at a time only moves lastHost along in the else branch.
		if (lastHost != null && host != null && !host.trim().equals("") && Math.abs(lastHost.length() - host.length()) > 2) {
			Site site = new Site();
			try {
				site.parseUrl(host);
			} catch (MalformedURLException exe) {
				// Text that isn't a URL stays as typed and becomes the new baseline.
				lastHost = host;
				return;
			}
			// A user in the URL other than anonymous fills user and password and clears the
			// anonymous box; with no such user, the box is ticked only when the user field is
			// empty.
			if (site.getUsername() != null && !site.getUsername().equals("anonymous") && !site.getUsername().equals("")) {
				userNameField.setText(site.getUsername());
				passwordField.setText(site.getPasswordText());
				anonymousCheck.setSelected(false);
			} else if (userNameField.getText().equals("")) {
				anonymousCheck.setSelected(true);
			}
			// Replaces the pasted URL with just its host part.
			hostField.setText(site.getHostname());
			// A port in the URL is checked with Site.getDefaultPortFor for the URL's type; a
			// positive answer goes into the field. Otherwise the current field value, or 21 if it
			// isn't numeric, is checked the same way and, on a positive answer, the URL's own port
			// is shown.
			if (site.getPort() > 0) {
				int port = Site.getDefaultPortFor(site.protocolType, site.getPort());
				if (port <= 0) {
					int tmpport = ArgValues.parseInt(portField.getText(), 21);
					port = Site.getDefaultPortFor(site.protocolType, tmpport);
					if (port > 0) {
						portField.setText(String.valueOf(site.getPort()));
					}
				} else {
					portField.setText(String.valueOf(port));
				}
			}
			if (site.path != null && !site.path.equals("")) {
				remotePathField.setText(site.path);
			}
			// Labels starting with Quick are replaced by the host name.
			if (labelField.getText().trim().startsWith("Quick ")) {
				labelField.setText(site.getHostname());
			}
			// Records the shortened host so the next key release measures from it.
			lastHost = hostField.getText();
			// The combo's protocol replaces the one parsed from the URL before the S3 check below.
			site.protocolType = protocolCombo.getSelectedIndex() + 1;
			// When site.isS3() is true and the host differs from jets3t's default S3 host name,
			// the API-set dialog is reloaded with showCloudFrontPanel turned off.
			if (site.isS3() && !Constants.S3_DEFAULT_HOSTNAME.equals(site.getHostname())) {
				site.showCloudFrontPanel = false;
				siteFieldsHelper.loadSettings(site);
			}
		} else {
			// Blank text leaves lastHost unchanged.
			if (!host.trim().equals("")) {
				lastHost = host;
			}
		}
	}

	/**
	 * Shared by the user-name and password fields: the anonymous box is ticked exactly when both
	 * are blank after trimming. For Google Cloud Storage HTTPS (type 11), user-name typing hides
	 * the password row when Site.ifNumeric returns non-null for the trimmed user name, the same
	 * test updateForProtocol applies to the host.
	 */
	private void onUserNameKeyReleased(KeyEvent evt) {
		if (userNameField.getText().trim().equals("") && String.valueOf(passwordField.getPassword()).trim().equals("")) {
			anonymousCheck.setSelected(true);
		} else {
			anonymousCheck.setSelected(false);
		}
		// Events from the password field skip this part, since the check concerns only user-name
		// text.
		if (evt.getSource() == userNameField) {
			int protocolType = protocolCombo.getSelectedIndex() + 1;
			switch (protocolType) {
				case 11: // Google Cloud Storage HTTPS
				{
					if (Site.ifNumeric(userNameField.getText().trim()) != null) {
						passwordField.setVisible(false);
						passwordLabel.setVisible(false);
					} else {
						passwordField.setVisible(true);
						passwordLabel.setVisible(true);
					}
				}
				break;
			}
		}
	}

	/**
	 * Lets the user pick a local path through FileChooserHelper and stores its canonical path; the
	 * no-argument constructor is used under a Frame owner and the byte constructor otherwise.
	 * Selection mode is 1 here and 0 in onKeyFileBrowse, and a return value of 0 is taken as
	 * acceptance.
	 */
	private void onLocalBrowse(ActionEvent evt) {
		FileChooserHelper dialog;
		if (parentComponent instanceof Frame) {
			dialog = new FileChooserHelper();
		} else {
			dialog = new FileChooserHelper((byte) 0);
		}
		dialog.setFileSelectionMode(1);
		int returnVal = dialog.showOpenDialog(Protocols.this);
		if (returnVal == 0) {
			File file = dialog.getSelectedFile();
			try {
				// getCanonicalPath can throw IOException; that is only logged and the field keeps
				// its old text.
				localPathField.setText(file.getCanonicalPath());
			} catch (IOException exe) {
				log.error(exe);
			}
		}
	}

	/**
	 * Runs on every protocol combo selection, programmatic ones included. It first handles the
	 * wizard entries, then suggests a port and host for the new type, resets every
	 * protocol-dependent control to a base state, points the help links at a page for the protocol
	 * group and finally lets updateForProtocol apply the type's own layout. The reset must precede
	 * updateForProtocol, which only changes the controls its case names.
	 */
	private void onProtocolChanged(ActionEvent evt) {
		// Indexes 16 and 17 are the wizard entries; the separator at index 15 falls through to the
		// general handling as type 16, which updateForProtocol ignores.
		if (protocolCombo.getSelectedIndex() >= 16) {
			if (protocolCombo.getSelectedItem() != null) {
				String selected = (String) protocolCombo.getSelectedItem();
				// The first wizard entry asks for a host as well as the access key and secret.
				if (selected.equals("Walrus")) {
					ConnectionWizardDialog dialog;
					if (parentComponent instanceof Frame) {
						dialog = new ConnectionWizardDialog((Frame) parentComponent, selected);
					} else {
						dialog = new ConnectionWizardDialog((Dialog) parentComponent, selected);
					}
					dialog.setHostVisible(true);
					dialog.setUserNameLabel(Translations.getMessage("Access Key"));
					dialog.setPasswordLabel(Translations.getMessage("Secret"));
					dialog.setVisible(true);
					if (dialog.result == 0) {
						// The new site is first filled from the current controls by saveSite, then
						// the wizard's values override name, host, login and the S3 options. HTTPS
						// means port 443 and type 9, otherwise port 80 and type 8. loadSite then
						// shows it, which selects a normal S3 entry and re-enters this handler.
						Site site = Site.createNewSite();
						saveSite(site);
						site.anonymousLogin = false;
						site.setName("Walrus");
						site.hostname = dialog.hostField.getText().trim();
						site.setUsername(dialog.getUserName());
						site.setLoginPassword(dialog.getPassword());
						site.showBucketLoggingPanel = false;
						site.showCloudFrontPanel = false;
						site.showDevPayPanel = false;
						site.requesterPays = false;
						site.virtualPath = "/services/Walrus";//virtual path
						if (dialog.httpsCheckBox.isSelected()) {
							site.setPort(443);
							site.protocolType = 9;
						} else {
							site.setPort(80);
							site.protocolType = 8;
						}
						loadSite(site);
					} else {
						// Cancelling selects index 8, the S3 HTTPS entry; that selection fires
						// this handler again with a normal type.
						protocolCombo.setSelectedIndex(8);
					}
				} else if (selected.equals("DreamObjects")) {

					// The second wizard shows no host field; the host is a fixed name set below.
					ConnectionWizardDialog dialog;
					if (parentComponent instanceof Frame) {
						dialog = new ConnectionWizardDialog((Frame) parentComponent, selected);
					} else {
						dialog = new ConnectionWizardDialog((Dialog) parentComponent, selected);
					}
					dialog.setUserNameLabel(Translations.getMessage("Access Key"));
					dialog.setPasswordLabel(Translations.getMessage("Secret"));
					dialog.setVisible(true);
					if (dialog.result == 0) {
						Site site = Site.createNewSite();
						saveSite(site);
						site.anonymousLogin = false;
						site.setName("DreamObjects");
						site.hostname = "objects.dreamhost.com";
						site.setUsername(dialog.getUserName());
						site.setLoginPassword(dialog.getPassword());
						site.showBucketLoggingPanel = false;
						site.showCloudFrontPanel = false;
						site.showDevPayPanel = false;
						site.requesterPays = false;
						if (dialog.httpsCheckBox.isSelected()) {
							site.setPort(443);
							site.protocolType = 9;
						} else {
							site.setPort(80);
							site.protocolType = 8;
						}
						loadSite(site);
					} else {
						// Cancelling again falls back to the S3 HTTPS entry, re-entering this
						// handler.
						protocolCombo.setSelectedIndex(8);
					}
				}
			}
		}
		// Asks Site.getDefaultPortFor for a port given the new type and the current field value
		// (21 if the field isn't numeric); only a positive answer replaces the field.
		int port = ArgValues.parseInt(portField.getText(), 21);
		int defaultPort = Site.getDefaultPortFor(protocolCombo.getSelectedIndex() + 1, port);
		if (defaultPort > 0) {
			portField.setText(String.valueOf(defaultPort));
		}
		// A non-null default host from Site.getDefaultHost likewise replaces the host text.
		String defaultHost = Site.getDefaultHost(protocolCombo.getSelectedIndex() + 1, hostField.getText().trim());
		if (defaultHost != null) {
			hostField.setText(defaultHost);
		}
		// Base state: every row and S3 option visible and editable, the property row hidden, the
		// account label back to Account, and the FTPS and SFTP key controls disabled, so no
		// earlier protocol's changes survive.
		hostField.setVisible(true);
		hostField.setEditable(true);
		portLabel.setVisible(true);
		portField.setVisible(true);
		portField.setEditable(true);
		proxyLabel.setVisible(true);
		proxyCombo.setVisible(true);
		anonymousCheck.setVisible(true);
		hostLabel.setVisible(true);
		devPayPanel.setVisible(true);
		storageClassLabel.setVisible(true);
		storageClassCombo.setVisible(true);
		requesterPayCheck.setVisible(true);
		serverSideEncryptionCheck.setVisible(true);
		apiSetLabel.setVisible(true);
		apiSetButton.setVisible(true);
		passwordLabel.setVisible(true);
		passwordField.setVisible(true);
		propertyLabel.setVisible(false);
		propertyScroll.setVisible(false);
		this.accountLabel.setText(Translations.getMessage("Account"));
		secureFileListCheck.setEnabled(false);
		secureFileTransfersCheck.setEnabled(false);
		sslFxpCheck.setEnabled(false);
		clearCommandChannelCheck.setEnabled(false);
		keyFileLabel.setEnabled(false);
		keyFileField.setEnabled(false);
		keyFileBrowseButton.setEnabled(false);
		keyPassphraseLabel.setEnabled(false);
		keyPassphraseField.setEnabled(false);
		// Re-enables every tab, including the four that loadBookmarks disables.
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			tabbedPane.setEnabledAt(i, true);
		}
		String link = AppResources.HOME_PAGE + "kb/entry/48/";
		// Help page per protocol group; types without a case keep the default page set above.
		switch (protocolCombo.getSelectedIndex() + 1) {
			case 1: // FTP
			case 2:
			case 3:
			case 4: // FTPS
			{
				link = AppResources.HOME_PAGE + "kb/entry/49/";
			}
			break;
			case 5: // SFTP
			{
				link = AppResources.HOME_PAGE + "kb/entry/50/";
			}
			break;
			case 6:
			case 7: // WebDav
			{
				link = AppResources.HOME_PAGE + "kb/entry/51/";
			}
			break;
			case 8:
			case 9: // S3
			{
				link = AppResources.HOME_PAGE + "kb/entry/38/";
			}
			break;
		}
		if (helpLinkLeft != null) {
			helpLinkLeft.target = link;
		}
		if (helpLinkRight != null) {
			helpLinkRight.target = link;
		}
		// Applied last so the protocol-specific changes aren't undone by the base state above.
		updateForProtocol(protocolCombo.getSelectedIndex() + 1);
	}

	// The last entry of the proxy combo opens the dialog for adding a new proxy server
	private void onProxyChanged(ActionEvent evt) {
		// When the add entry is chosen, the proxy from the dialog is appended to the global list,
		// the options are saved, and its name is inserted just before the add entry and selected.
		// Cancelling leaves the add entry selected, which saveSite stores as no proxy.
		if (proxyCombo.getSelectedIndex() == proxyCombo.getItemCount() - 1) {
			AppResources appContext = AppResources.getInstance();
			GlobalOptions settings = GlobalOptions.getInstance();
			AddProxyDialog dialog = new AddProxyDialog(appContext.mainFrame, true, settings.proxyEntries, null);
			dialog.setVisible(true);
			if (dialog.confirmed) {
				ProxyEntry proxyServer = dialog.proxyEntry;
				GlobalOptions.getInstance().proxyEntries.add(proxyServer);
				GlobalOptions.getInstance().saveOptions();
				// Shows only the name, where buildProxyChoices shows name (host:port); the index
				// still lines up with list entry k - 1 because the proxy was appended last and
				// inserted just before the add entry.
				proxyCombo.insertItemAt(proxyServer.getName(), proxyCombo.getItemCount() - 1);
				// setSelectedItem fires this listener again, but the new item is no longer last,
				// so no dialog opens.
				proxyCombo.setSelectedItem(proxyServer.getName());
			}
		}
	}

	/**
	 * Enables the permissions button only when the effective inheritance is Default Permission:
	 * index 4 directly, or index 0 with the global permissionInheritance equal to 4. loadSite's
	 * selection fires this too, so the button follows each loaded site.
	 */
	private void onPermissionInheritanceChanged(ActionEvent evt) {
		if (permissionInheritanceCombo.getSelectedIndex() == 0) {
			GlobalOptions settings = GlobalOptions.getInstance();
			if (settings.permissionInheritance == 4) {
				permissionsButton.setEnabled(true);
			} else {
				permissionsButton.setEnabled(false);
			}
		} else if (permissionInheritanceCombo.getSelectedIndex() == 4) {
			permissionsButton.setEnabled(true);
		} else {
			permissionsButton.setEnabled(false);
		}
	}

	/**
	 * Opens the permission dialog on the working permissions, or on Site.createDefaultPermissions
	 * for the selected type when there are none; a null default skips the dialog. On confirmation
	 * the dialog's result becomes the working copy that saveSite stores.
	 */
	private void onPermissionsEdit(ActionEvent evt) {
		Permission sitePermissions = this.permissions;
		if (sitePermissions == null) {
			sitePermissions = Site.createDefaultPermissions(protocolCombo.getSelectedIndex() + 1);
		}
		if (sitePermissions != null) {
			PermissionDialog dialog;
			if (parentComponent instanceof Frame) {
				dialog = new PermissionDialog((Frame) parentComponent, sitePermissions, false);
			} else {
				dialog = new PermissionDialog((Dialog) parentComponent, sitePermissions, false);
			}

			dialog.applySubfoldersBox.setVisible(false);
			dialog.setVisible(true);
			if (dialog.confirmed) {
				this.permissions = dialog.getPermission();
			}
		}
	}

	/**
	 * Creates a new rules dialog for currentSite on each click and centers it on the owner;
	 * keeping it in overwriteRulesDialog lets isModified and saveSite read its state later.
	 */
	private void onSiteOverwriteRules(ActionEvent evt) {
		if (parentComponent instanceof Frame) {
			this.overwriteRulesDialog = new SiteOverwriteDialog((Frame) this.parentComponent, true, this.currentSite);
			DialogUtils.center((Frame) parentComponent, this.overwriteRulesDialog);
		} else {
			this.overwriteRulesDialog = new SiteOverwriteDialog((Dialog) this.parentComponent, true, this.currentSite);
			DialogUtils.center((Dialog) parentComponent, this.overwriteRulesDialog);
		}
		this.overwriteRulesDialog.setVisible(true);
	}

	/**
	 * Same flow as onLocalBrowse with selection mode 0, storing the chosen file's canonical path
	 * as the SSH key file.
	 */
	private void onKeyFileBrowse(ActionEvent evt) {
		FileChooserHelper dialog;
		if (parentComponent instanceof Frame) {
			dialog = new FileChooserHelper();
		} else {
			dialog = new FileChooserHelper((byte) 0);
		}
		dialog.setFileSelectionMode(0);
		int returnVal = dialog.showOpenDialog(Protocols.this);
		if (returnVal == 0) {
			File file = dialog.getSelectedFile();
			try {
				keyFileField.setText(file.getCanonicalPath());
			} catch (IOException exe) {
				log.error(exe);
			}
		}
	}

	/**
	 * Makes the two token fields editable only while the box is ticked; the fields are not
	 * disabled, so their text is saved either way.
	 */
	private void onUseDevPay(ActionEvent evt) {
		devPayUserField.setEditable(useDevPayCheck.isSelected());
		devPayProductField.setEditable(useDevPayCheck.isSelected());
	}

	/**
	 * Asks for the encryption password again in a plain message dialog and compares it with the
	 * field; the dialog offers no cancel, so closing it still compares whatever was typed.
	 */
	private void onVerifyPassword(ActionEvent evt) {
		JPasswordField passField = new JPasswordField();
		JComponent[] items = { new JLabel(Translations.getMessage("Input Password")), passField };
		JOptionPane.showMessageDialog(parentComponent, items, Translations.getMessage("Verify"), JOptionPane.PLAIN_MESSAGE);
		if (new String(encryptionPasswordField.getPassword()).equals(new String(passField.getPassword()))) {
			JOptionPane.showMessageDialog(parentComponent, Translations.getMessage("Passwords match"));
		} else {
			JOptionPane.showMessageDialog(parentComponent, Translations.getMessage("Passwords not match"));
		}
	}

	/**
	 * Edits the working custom-property map in MetadataDialog, passing an empty HashMap as the
	 * second map; on confirmation the working map is replaced by the dialog's toBeAddedMetadata,
	 * which saveSite later copies into the site.
	 */
	private void onMetadataBrowse(ActionEvent evt) {
		MetadataDialog dialog;
		if (parentComponent instanceof Frame) {
			dialog = new MetadataDialog((Frame) parentComponent, this.siteRulesMap, new HashMap(), false);
		} else {
			dialog = new MetadataDialog((Dialog) parentComponent, this.siteRulesMap, new HashMap(), false);
		}
		dialog.metadataModel.editable = true;
		dialog.applySubfoldersBox.setVisible(false);
		dialog.setVisible(true);
		if (dialog.confirmed) {
			this.siteRulesMap.clear();
			this.siteRulesMap.putAll(dialog.metadataModel.toBeAddedMetadata);
		}
	}

	/**
	 * Shows the shared API-set dialog; saveSite reads its values back only when hasChanges reports
	 * a difference.
	 */
	private void onApiSet(ActionEvent evt) {
		siteFieldsHelper.setVisible(true);
	}

	/**
	 * Appends the entered text to the list; cancel returns null and adds nothing, while an empty
	 * entry is added as is.
	 */
	private void onNewBookmark(ActionEvent evt) {
		String newData = JOptionPane.showInputDialog(Protocols.this, "Please input the bookmark",
				"Bookmark manager", JOptionPane.QUESTION_MESSAGE);
		if (newData != null) {
			DefaultListModel listModel = (DefaultListModel) bookmarkList.getModel();
			listModel.addElement(newData);
		}
	}

	/**
	 * Replaces the selected entry with the edited text; with no selection, or on cancel, nothing
	 * changes.
	 */
	private void onEditBookmark(ActionEvent evt) {
		if (bookmarkList.getSelectedIndex() >= 0) {
			String newData = JOptionPane.showInputDialog("Edit Bookmark",
					bookmarkList.getModel().getElementAt(bookmarkList.getSelectedIndex()));
			if (newData != null) {
				DefaultListModel listModel = (DefaultListModel) bookmarkList.getModel();
				listModel.setElementAt(newData, bookmarkList.getSelectedIndex());
			}
		}
	}

	/**
	 * Removes the selected entry after a yes answer, 0 being JOptionPane.YES_OPTION.
	 */
	private void onDeleteBookmark(ActionEvent evt) {
		if (bookmarkList.getSelectedIndex() >= 0) {
			int result = JOptionPane.showConfirmDialog(Protocols.this,
					"Are you sure to delete the bookmark?", "Bookmark manager",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result == 0) {
				DefaultListModel listModel = (DefaultListModel) bookmarkList.getModel();
				listModel.remove(bookmarkList.getSelectedIndex());
			}
		}
	}

	// renderer
	final class ProtocolCellRenderer extends JLabel implements ListCellRenderer {

		/**
		 * Created once and set on every call, giving each row 3 pixels of padding on the top, left
		 * and bottom.
		 */
		private Border emptyBorder;

		/**
		 * setOpaque(true) lets the label paint its own background; text and icon sit left-aligned
		 * and vertically centered.
		 */
		public ProtocolCellRenderer() {
			setOpaque(true);
			setHorizontalAlignment(JLabel.LEFT);
			setVerticalAlignment(JLabel.CENTER);
			this.emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 0);
		}

		/**
		 * Picks the icon from the entry's 1-based position via protocolIndex: FTP has its own, the
		 * FTPS types and SFTP share one, the WebDav, S3, Google Cloud Storage and Glacier pairs
		 * each have one, positions 14 and 15 reuse the FTP icon, position 17 clears the icon, and
		 * the name checks come last. The same label is returned for every row.
		 */
		public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			this.setBorder(this.emptyBorder);
			// Entries are Strings; a null value, as when the combo has no selection, gives -1 from
			// protocolIndex and matches no position branch.
			String selected = (String) value;
			int index2 = protocolIndex(selected);
			if (index2 == 1) {
				this.setIcon(AppResources.protocolFTP);
			} else if (index2 == 2 || index2 == 3 || index2 == 4 || index2 == 5) {
				this.setIcon(AppResources.protocolSFTP);
			} else if (index2 == 6 || index2 == 7) {
				this.setIcon(AppResources.protocolWebDav);
			} else if (index2 == 8 || index2 == 9) {
				this.setIcon(AppResources.protocolS3);
			} else if (index2 == 10 || index2 == 11) {
				this.setIcon(AppResources.protocolGS);
			} else if (index2 == 12 || index2 == 13) {
				this.setIcon(AppResources.protocolGlacier);
			} else if (index2 == 14) {
				this.setIcon(AppResources.protocolFTP);
			} else if (index2 == 15) {
				this.setIcon(AppResources.protocolFTP);
			} else if (index2 == 17) {
				this.setIcon(null);
			} else if ("Walrus".equals(selected)) {
				this.setIcon(AppResources.protocolWalrus);
			} else if ("DreamObjects".equals(selected)) {
				this.setIcon(AppResources.protocolDreamObjects);
			}
			this.setText(selected);
			return this;
		}
	}
}
