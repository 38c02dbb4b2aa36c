/*
 * Builds one file-browsing pane of a two-pane transfer window: a toolbar, a path bar, a file table
 * whose row 0 is the parent-folder entry, a filter field and a host label. Table clicks, buttons
 * and keys reach many inner ContentAction classes. These read the current folder from
 * getSelectedItem(), the selected rows from fileTable and the other pane from AppResources. They
 * then either act at once or append TransferJob items to the shared queue. A pane calls activate()
 * to become the active site, and two panes can be paired through syncPeer so that navigation in
 * one is mirrored in the other. buildUi() must run after fileTable and pathCombo are assigned.
 */
package unnamed;

import dalrinex.ui.MainContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base pane shared by local and remote views. isRemote(), getSelectedItem(), getCurrentSite() and
 * the navigation hooks decide which branch each menu and action takes. The code casts this to
 * FileBrowserPanel or RemoteDirectoryPanel wherever it needs their models.
 */
public class FilePanel extends JPanel implements ContentView
{
	public static final int COPY_FTP_URL = 1;
	public static final int COPY_S3_TORRENT_URL = 2;
	public static final int COPY_S3_SIGNED_URL = 3;
	public static final int COPY_WEB_URL = 4;

	static Log log = LogFactory.getLog(FilePanel.class);

	/**
	 * Milliseconds that must pass after the previous click before a single click on an already
	 * clicked name may start inline renaming; see ListMouseHandler.
	 */
	public static int EDIT_NAME_CLICK_DELAY = 500;

	private MainContainer mainContainer;
	/**
	 * Passed on to tab creation and closing; CloseTabAction uses it to choose between the left and
	 * right tab counts.
	 */
	public boolean editing = false;
	private boolean connected = false;

	// Entries selected in the file table
	protected Map<FileEntry, FileEntry> selectedItems = new HashMap<FileEntry, FileEntry>();

	JPanel topPanel = new JPanel(new BorderLayout());

	// Holds the host label
	private JPanel bottomPanel = new JPanel(new BorderLayout());
	JComboBox pathCombo;
	private JToolBar toolBar;

	JPanel contentPanel;
	JPanel pathPanel;

	JPopupMenu connectMenu;
	JPopupMenu bookmarkMenu;
	JPopupMenu historyMenu;
	JPopupMenu viewMenu;
	private FileColumnModel columnModel;

	// Toolbar buttons
	JButton connectButton;
	private JButton refreshButton;
	private JButton newFolderButton;
	private JButton viewButton;
	private JButton editButton;
	private JButton disconnectButton;
	JButton actionsButton;
	private JButton stopButton;
	private JButton pauseButton;
	private JButton startButton;
	private JButton upButton;
	JButton bookmarkButton;
	JButton historyButton;

	/**
	 * The pane this one mirrors during synchronized browsing. It is non-null exactly when
	 * isSyncBrowsing() is true, and toggleSyncBrowsing() sets it on both panes together.
	 */
	private FilePanel syncPeer;
	/**
	 * Cleared on the peer just before syncNavigate moves it, so the peer's own navigation is not
	 * mirrored back; syncNavigate sets it true again on both panes when done.
	 */
	private boolean syncActive;

	public QueueTable fileTable;
	private JScrollPane tableScroll;

	JPopupMenu contextMenu;
	ListSelectionModel selectionModel;

	JLabel statusLabel;
	private JLabel hostLabel; // username@host

	LabeledField searchField;
	/**
	 * Background of the filter field's icon label, captured at construction and restored by
	 * setFilter when the filter becomes empty.
	 */
	private Color defaultBackground;

	/**
	 * Compared with EDIT_NAME_CLICK_DELAY in ListMouseHandler to tell a slow second click on a
	 * name from a fast one.
	 */
	protected long lastClickTime;

	// Time of last file rename
	private long lastRenameTime;

	// Row of last mouse click in the table
	protected int lastClickRow;

	// The table cell editor
	protected FileCellEditor cellEditor;

	// Filter
	private String filterText;
	/**
	 * Lower-cased copy of filterText, kept so that matchesFilter does not lower-case the filter
	 * again for every row.
	 */
	private String filterTextLower;

	private RefreshAction refreshAction;
	private NewFolderAction newFolderAction;
	private GoUpAction upAction;
	private ConnectAction connectAction;
	private DisconnectAction disconnectAction;
	private ActionsAction actionsAction;
	private ClearHistoryAction clearHistoryAction;
	private TransferAction transferAction;
	private ScheduledTransferAction scheduledTransferAction;
	private RenameAction renameAction;
	private DeleteAction deleteAction;
	private PropertiesAction propertiesAction;
	private BucketPolicyAction bucketPolicyAction;
	private SendCommandAction sendCommandAction;
	private MoveWithinSiteAction moveWithinSiteAction;
	private MoveAction moveAction;
	private EnterAction enterAction;
	private CloudFrontAction cloudFrontAction;
	private CloudFrontInvalidateAction cloudFrontInvalidateAction;
	private LifecycleRulesAction lifecycleRulesAction;
	private StaticWebsiteAction staticWebsiteAction;
	private HistoryAction historyAction;
	private BookmarkAction bookmarkAction;
	private SyncBrowsingAction syncBrowsingAction;
	private AddBookmarkAction addBookmarkAction;
	private RemoveBookmarkAction removeBookmarkAction;
	private EditBookmarkAction editBookmarkAction;
	private EditAction editAction;
	private ViewAction viewAction;
	private ExecuteAction executeAction;
	private ChooseProgramAction chooseProgramAction;
	private ShellAction shellAction;
	private LockAction lockAction;
	private UnlockAction unlockAction;
	private ShowLocksAction showLocksAction;
	private TabAction tabAction;
	private UrlAction urlAction;
	private SearchAction searchAction;
	private CloseTabAction closeTabAction;

	private MouseAdapter focusMouseListener;

	/**
	 * Row of the last type-ahead match; the next letter search starts just after it.
	 */
	protected int lastMatchRow;

	/**
	 * Locale collator used to compare the typed key with the first letter of each name.
	 */
	Collator collator;

	/**
	 * Creates the toolbar containers, the filter field and the shared action instances. Widgets
	 * that depend on fileTable and pathCombo are built later, in buildUi(). The delete action is
	 * left for getDeleteAction() to create on first use.
	 */
	public FilePanel(MainContainer mainContainer)
	{
		new JProgressBar();
		toolBar = new JToolBar();
		contentPanel = new JPanel(new BorderLayout());
		pathPanel = new JPanel(new BorderLayout());
		new Insets(1, 0, 1, 0);
		syncActive = true;
		selectionModel = new DefaultListSelectionModel();
		statusLabel = new JLabel("");
		hostLabel = new JLabel("");
		searchField = new LabeledField();
		// Read before setFilter can recolour the label, so this is the unfiltered colour.
		defaultBackground = searchField.getIconLabel().getBackground();
		filterText = "";
		filterTextLower = "";
		refreshAction = new RefreshAction();
		newFolderAction = new NewFolderAction();
		upAction = new GoUpAction();
		connectAction = new ConnectAction();
		disconnectAction = new DisconnectAction();
		new NewTabAction();
		actionsAction = new ActionsAction();
		clearHistoryAction = new ClearHistoryAction();
		transferAction = new TransferAction();
		scheduledTransferAction = new ScheduledTransferAction();
		renameAction = new RenameAction(false);
		propertiesAction = new PropertiesAction(false);
		bucketPolicyAction = new BucketPolicyAction();
		sendCommandAction = new SendCommandAction();
		new SavePathAction(false);
		new SavePathAction(true);
		moveWithinSiteAction = new MoveWithinSiteAction(false);
		moveAction = new MoveAction();
		enterAction = new EnterAction();
		cloudFrontAction = new CloudFrontAction();
		cloudFrontInvalidateAction = new CloudFrontInvalidateAction();
		lifecycleRulesAction = new LifecycleRulesAction();
		staticWebsiteAction = new StaticWebsiteAction();
		historyAction = new HistoryAction();
		bookmarkAction = new BookmarkAction();
		syncBrowsingAction = new SyncBrowsingAction();
		addBookmarkAction = new AddBookmarkAction();
		removeBookmarkAction = new RemoveBookmarkAction();
		editBookmarkAction = new EditBookmarkAction();
		editAction = new EditAction();
		viewAction = new ViewAction();
		executeAction = new ExecuteAction();
		chooseProgramAction = new ChooseProgramAction();
		shellAction = new ShellAction();
		lockAction = new LockAction();
		unlockAction = new UnlockAction();
		showLocksAction = new ShowLocksAction();
		tabAction = new TabAction();
		urlAction = new UrlAction();
		searchAction = new SearchAction();
		closeTabAction = new CloseTabAction();
		collator = Collator.getInstance();
		this.mainContainer = mainContainer;
	}

	/**
	 * Returns the live map, not a copy. selectAll, invertSelection and clearSelection change it in
	 * place, and each key maps to itself.
	 */
	public final Map<FileEntry, FileEntry> getSelectedItems()
	{
		return selectedItems;
	}

	@Override
	public boolean isRemote()
	{
		throw new RuntimeException("isRemote function is not implemented");
	}

	/**
	 * Shows 'username@sitename status' in the host label, for example 'user@Site uploading',
	 * prefixed by both source tags while synchronized browsing is on. With no current site, or on
	 * a pane that is not remote, the label is left unchanged.
	 */
	public final void updateStatus(String status)
	{
		ActionHandler site = getCurrentSite();
		if (site != null && isRemote())
		{
			String tmp = ((Site) site).getUsername() + "@" + site.getName() + " " + status;
			if (isSyncBrowsing())
			{
				tmp = TextPaneLogger.getSourceTag(this) + "<=>" + TextPaneLogger.getSourceTag(syncPeer) + " " + tmp;
			}

			hostLabel.setText(tmp);
		}
	}

	@Override
	public final boolean isEditing2()
	{
		return editing;
	}

	public final CloseTabAction getCloseTabAction()
	{
		return closeTabAction;
	}

	public final TabAction getTabAction()
	{
		return tabAction;
	}

	public Comparator getComparator()
	{
		throw new RuntimeException("Function not implemented");
	}

	public final NewFolderAction getNewFolderAction()
	{
		return newFolderAction;
	}

	private NewFileAction createNewFileAction(String name, String ext)
	{
		return new NewFileAction(name, ext);
	}

	public final GoUpAction getUpAction()
	{
		return upAction;
	}

	public final RefreshAction getRefreshAction()
	{
		return refreshAction;
	}

	/**
	 * Creates the immediate (non-queued) delete action on the first call and reuses it afterwards.
	 * The menu, the key binding and the state refresh therefore share one instance.
	 */
	private DeleteAction getDeleteAction()
	{
		if (deleteAction == null)
		{
			deleteAction = new DeleteAction(false);
		}
		return deleteAction;
	}

	/**
	 * Writes each action's computed isEnabled() back as its enabled state, so bound buttons and
	 * menu items follow the current selection and connection. The scheduled transfer is enabled
	 * only while the plain transfer is enabled too.
	 */
	public final void updateActionStates()
	{
		boolean transferEnabled = transferAction.isEnabled();
		transferAction.setEnabled(transferEnabled);
		scheduledTransferAction.setEnabled(transferEnabled && scheduledTransferAction.isEnabled());
		newFolderAction.setEnabled(newFolderAction.isEnabled());
		viewAction.setEnabled(viewAction.isEnabled());
		editAction.setEnabled(editAction.isEnabled());
		getDeleteAction().setEnabled(getDeleteAction().isEnabled());
		renameAction.setEnabled(renameAction.isEnabled());
		refreshAction.setEnabled(refreshAction.isEnabled());
		urlAction.setEnabled(urlAction.isEnabled());
		urlAction.setEnabled(urlAction.isEnabled());
		propertiesAction.setEnabled(propertiesAction.isEnabled());
	}

	/**
	 * Stores the filter and its lower-case form, updates the field text only if it differs, and
	 * tints the field with the notice colour while any text is present. The caller must follow
	 * with onFilterChanged() to re-filter the table, as both field listeners do.
	 */
	public final void setFilter(String filter)
	{
		filterText = filter;
		filterTextLower = filterText.toLowerCase();
		// Comparing first avoids rewriting the text the user is typing.
		if (!searchField.getText().equals(filter))
		{
			searchField.setText(filter);
		}
		if (!searchField.getText().equals(""))
		{
			searchField.getIconLabel().setBackground(AppResources.noticeColor);
			searchField.textField.setBackground(AppResources.noticeColor);
		}
		else
		{
			searchField.setIcon(AppResources.searchIcon);
			searchField.getIconLabel().setBackground(defaultBackground);
			searchField.textField.setBackground(defaultBackground);
		}
	}

	/**
	 * Case-insensitive substring test on a non-null name. An empty filter matches everything, and
	 * the filter 'Doc' matches 'mydocs.txt' because 'mydocs.txt'.indexOf('doc') is 2.
	 */
	public final boolean matchesFilter(String s)
	{
		if (filterText.length() == 0)
		{
			return true;
		}
		if (s.toLowerCase().indexOf(filterTextLower) >= 0)
		{
			return true;
		}
		return false;
	}

	public void onFilterChanged()
	{
		throw new RuntimeException("Function not implemented.");
	}

	public FileEntry getSelectedItem()
	{
		throw new RuntimeException("Function not implemented.");
	}

	/**
	 * Returns the Site of the current item only when the item is remote and its site is a Site.
	 * Local panes and other handler types give null, which the Glacier checks in several
	 * isEnabled() methods treat as not Glacier.
	 */
	public final Site getSelectedSite()
	{
		if (getSelectedItem() != null && getSelectedItem().isRemote() && getSelectedItem().getSite() instanceof Site)
			return (Site) getSelectedItem().getSite();
		else
			return null;
	}

	/**
	 * Refreshes the host label for newSite, falling back to the current item's site when newSite
	 * is null. Remote panes look the site up again by id to choose the icon by protocolType. The
	 * label text becomes the site name, prefixed by both source tags while syncing, or 'User@Host'
	 * when no site is known.
	 */
	public final void updateHostIcon(ActionHandler newSite)
	{
		if (newSite == null)
		{
			FileEntry activeFile = getSelectedItem();
			if (activeFile != null)
				newSite = activeFile.getSite();
		}

		if (newSite != null)
		{
			if (isRemote())
			{
				AppResources app = AppResources.getInstance();
				Site site = app.findSite(newSite.getId());
				if (site != null)
				{
					// Protocol types 2 to 5 get the secure icon and types 1, 6 and 8 get none; any
					// other type is secure only when the site is a cloud site.
					switch (site.protocolType)
					{
					case 1:
					case 6:
					case 8:
					{
						hostLabel.setIcon(null);
						break;
					}
					case 2:
					case 3:
					case 4:
					case 5:
					{
						hostLabel.setIcon(AppResources.secureIcon);
						break;
					}
					default:
					{
						if (site.isAnyCloud())
						{
							hostLabel.setIcon(AppResources.secureIcon);
						}
						else
						{
							hostLabel.setIcon(null);
						}
					}
					}
				}
				else
				{
					hostLabel.setIcon(null);
				}

			}

			String newStatus = newSite.getName();

			if (isSyncBrowsing())
			{
				newStatus = TextPaneLogger.getSourceTag(this) + "<=>" + TextPaneLogger.getSourceTag(syncPeer) + " " + newStatus;
			}
			hostLabel.setText(newStatus);
		}
		else
		{
			hostLabel.setIcon(null);
			hostLabel.setText("User@Host");
		}
	}

	/**
	 * Rebuilds contextMenu from scratch for the current state each time it opens; the caller shows
	 * it afterwards. The sections depend on whether the pane is remote, the number of selected
	 * rows, whether the current folder is a site root or an archive, the other pane's current
	 * folder, and the license state. It ends with updateActionStates() so the reused action
	 * instances show up-to-date enabled flags.
	 */
	public final void showContextMenu(MouseEvent e)
	{
		boolean rootFolder = false;
		boolean archiveFile = false;
		Site site = null;
		contextMenu = new JPopupMenu();
		FileEntry activeFile = getSelectedItem();

		// Row 0 is the parent-folder entry, so several items below require row > 0 to act on a
		// real file.
		int row = fileTable.getSelectedRow();
		int selectionCount = fileTable.getSelectedRowCount();

		if (activeFile != null)
		{
			if (activeFile.isRemote())
			{
				site = (Site) activeFile.getSite();
			}
			// A current path equal to the separator, such as '/', is the site root, where buckets
			// or vaults are listed.
			if (isRemote() && activeFile.getPath().equals(activeFile.getSeparator()))
			{
				rootFolder = true;
			}
			if (activeFile.isArchive())
			{
				archiveFile = true;
			}
		}
		FilePanel otherContent = (FilePanel) AppResources.getInstance().getOtherSite();

		JMenu menu = new JMenu(Translations.getMessage("Menu"));
		mainContainer.buildMenus(menu);
		contextMenu.add(menu);

		JMenu tabMenu = new JMenu(Translations.getMessage("Tab"));
		tabMenu.add(AppResources.getInstance().mainContainer.createNewTabAction(false, editing, null, getComparator()));
		tabMenu.add(AppResources.getInstance().mainContainer.createNewTabAction(true, editing, null, getComparator()));
		tabMenu.addSeparator();
		tabMenu.add(AppResources.getInstance().mainContainer.createDuplicateAction(isRemote(), editing, getSelectedItem(), getComparator()));
		tabMenu.add(AppResources.getInstance().mainContainer.createDuplicateToOtherAction(isRemote(), !editing, getSelectedItem(), getComparator()));
		tabMenu.addSeparator();
		tabMenu.add(closeTabAction);
		contextMenu.add(tabMenu);

		contextMenu.addSeparator();

		JMenuItem tmi = new JMenuItem(transferAction);
		tmi.setIcon(null);
		contextMenu.add(tmi);

		tmi = new JMenuItem(scheduledTransferAction);
		tmi.setIcon(null);
		contextMenu.add(tmi);

		// "Queue to" menu
		JMenu queueToMenu = new JMenu(Translations.getMessage("Queue to"));
		contextMenu.add(queueToMenu);
		FileEntry targetFile;
		// The Queue to entries target the other pane's current folder, its site's bookmarks and
		// its browse history. Without another pane or current folder the submenu stays empty.
		if (otherContent != null && (targetFile = otherContent.getSelectedItem()) != null)
		{
			if (targetFile.isRemote())
			{
				queueToMenu.add(new MultipleSitesAction());
				queueToMenu.addSeparator();
			}
			queueToMenu.add(new QueueToAction(targetFile));
			// Add bookmarks to the menu
			List bookmarkList = BookmarkStore.getInstance().getBookmarks(targetFile.getSite().getId());
			if (bookmarkList.isEmpty())
			{
				queueToMenu.add(new JMenuItem(Translations.getMessage("No Bookmark Found"))).setEnabled(false);
			}
			else
			{
				for (int i = 0; i < bookmarkList.size(); i++)
				{
					String path = (String) bookmarkList.get(i);
					FileEntry entry;
					// Bookmarks are stored as plain paths, so each one is rebuilt as a local entry
					// or as a remote entry on the target's site.
					if (targetFile.isLocal())
						entry = FileEntry.fromPath(path);
					else
						entry = FtpFile.ofSite((Site) targetFile.getSite(), path);
					if (entry != null)
					{
						queueToMenu.add(new QueueToAction(entry));
					}
				}
			}
			// Add browse history to the menu
			JMenu historySubMenu = new JMenu(Translations.getMessage("Browse History"));
			queueToMenu.addSeparator();
			queueToMenu.add(historySubMenu);
			List history = targetFile.getSite().getHistory();

			if (history.isEmpty())
			{
				historySubMenu.add(Translations.getMessage("No History Found")).setEnabled(false);
			}
			else
			{
				// Iterating backwards lists the most recent folders first, because recordHistory
				// appends new folders at the end.
				for (int i = history.size() - 1; i >= 0; i--)
				{
					historySubMenu.add(new QueueToAction((FileEntry) history.get(i)));
				}
			}
		}

		if (isRemote())
		{
			LicenseInfo cs = LicenseInfo.getInstance();
			// Unregistered licenses see PRO_PREFIX in front of the submenu label.
			JMenu queueMenu = new JMenu(((cs.registered) ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Queue Operation"));
			contextMenu.add(queueMenu);

			queueMenu.add(new PropertiesAction(true));
			queueMenu.add(moveAction);
			queueMenu.add(new MoveWithinSiteAction(true));
			queueMenu.add(new RenameAction(true));
			queueMenu.add(new DeleteAction(true));

			if ("false".equals("true") && isRemote())
			{
				queueMenu.add(sendCommandAction);
			}
		}
		else
		{
			LicenseInfo cs = LicenseInfo.getInstance();
			JMenu queueMenu = new JMenu(((cs.registered) ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Queue Operation"));
			contextMenu.add(queueMenu);
			queueMenu.add(moveAction);
		}

		if (activeFile != null)
		{
			contextMenu.addSeparator();
			tmi = new JMenuItem(urlAction);
			tmi.setIcon(null);
			contextMenu.add(tmi);

			// Web search for the selected name
			String name;
			// Offered only when exactly one real file is selected and its name is not blank.
			if (selectionCount == 1 && row > 0 && (name = ((FileEntry) fileTable.getValueAt(row, 0)).getName()) != null && !name.trim().equals(""))
			{
				contextMenu.add(new SearchWebAction(name, true));
			}
			tmi = new JMenuItem(searchAction);
			if (isRemote())
			{
				tmi.setIcon(AppResources.proIcon);
			}
			else
			{
				tmi.setIcon(null);
			}

			contextMenu.add(tmi);

			// Local panes build zip entries through ArchiveFile. Remote SFTP panes build zip and
			// unzip commands through FtpFile in the branch further below.
			if (AppResources.getInstance().visible && !isRemote())
			{
				// Archive specific actions
				if (selectionCount == 1)
				{
					FileEntry entry = (FileEntry) fileTable.getValueAt(row, 0);
					// A selection that is not a zip gets Add to archive items; a zip gets Extract
					// items instead.
					if (entry != null && !entry.isArchive() && !ArchiveFile.isZip(entry.getDisplayPath()))
					{
						if (entry.isDirectory())
						{
							try
							{
								ArchiveFile afile = ArchiveFile.fromPath(entry.getPath() + ".zip");

								JMenuItem archiveItem = new JMenuItem(new AddToArchiveAction(afile));
								archiveItem.setIcon(null);
								contextMenu.add(archiveItem);
								archiveItem = new JMenuItem(new NewArchiveAction(afile));
								archiveItem.setIcon(null);
								contextMenu.add(archiveItem);
							}
							catch (Exception e2)
							{
							}
						}
						else
						{
							try
							{
								// Drops the extension to name the archive: '/home/u/report.txt'
								// becomes '/home/u/report' and then '/home/u/report.zip'. The p >
								// 0 test leaves a path whose only dot is its first character
								// unchanged.
								String baseName = entry.getPath();
								int p = baseName.lastIndexOf('.');
								if (p > 0)
								{
									baseName = baseName.substring(0, p);
								}
								ArchiveFile afile = ArchiveFile.fromPath(baseName + ".zip");

								JMenuItem archiveItem = new JMenuItem(new AddToArchiveAction(afile));
								archiveItem.setIcon(null);
								contextMenu.add(archiveItem);
								archiveItem = new JMenuItem(new NewArchiveAction(afile));
								archiveItem.setIcon(null);
								contextMenu.add(archiveItem);
							}
							catch (Exception e2)
							{
							}
						}
					}
					else if (entry != null && ArchiveFile.isZip(entry.getDisplayPath()))
					{
						ArchiveFile afile = ArchiveFile.fromPath(entry.getPath());
						JMenuItem extractItem = new JMenuItem(new ExtractHereAction(afile));
						contextMenu.add(extractItem);
						extractItem = new JMenuItem(new ExtractToAction(afile));
						contextMenu.add(extractItem);
					}
				}
				else
				{
					try
					{
						// With several rows selected, the archive is named after the current
						// folder: the folder '/home/u/photos' gives '/home/u/photos/photos.zip'.
						if (selectionCount > 1 && activeFile != null)
						{
							ArchiveFile afile = ArchiveFile.fromPath(activeFile.getPath() + activeFile.getSite().getPathSeparator() + activeFile.getName() + ".zip");

							JMenuItem archiveItem = new JMenuItem(new AddToArchiveAction(afile));
							archiveItem.setIcon(null);
							contextMenu.add(archiveItem);
							archiveItem = new JMenuItem(new NewArchiveAction(afile));
							archiveItem.setIcon(null);
							contextMenu.add(archiveItem);
						}
					}
					catch (Exception e2)
					{
					}
				}
			}
			else
			{
				// On SFTP sites the same choices are offered, with targets resolved against the
				// current remote folder.
				if (isRemote() && ((Site) activeFile.getSite()).protocolType == Site.PROTOCOL_SFTP_SSH)
				{
					// Archive specific actions
					if (selectionCount == 1)
					{
						FileEntry entry = (FileEntry) fileTable.getValueAt(row, 0);
						// Here a zip is detected by its extension alone, compared
						// case-insensitively.
						if (entry != null && !"ZIP".equalsIgnoreCase(NameSorter.getExtension(entry.getPath())))
						{
							if (entry.isDirectory())
							{
								FtpFile afile = FtpFile.resolve((FtpFile) activeFile, entry.getName() + ".zip");

								JMenuItem archiveItem = new JMenuItem(new AddToArchiveAction(afile));
								archiveItem.setIcon(null);
								contextMenu.add(archiveItem);
								archiveItem = new JMenuItem(new NewArchiveAction(afile));
								archiveItem.setIcon(null);
								contextMenu.add(archiveItem);
							}
							else
							{
								String baseName = entry.getPath();
								int p = baseName.lastIndexOf('.');
								if (p > 0)
								{
									baseName = baseName.substring(0, p);
								}

								FtpFile afile = FtpFile.resolve((FtpFile) activeFile, baseName + ".zip");

								JMenuItem archiveItem = new JMenuItem(new AddToArchiveAction(afile));
								archiveItem.setIcon(null);
								contextMenu.add(archiveItem);
								archiveItem = new JMenuItem(new NewArchiveAction(afile));
								archiveItem.setIcon(null);
								contextMenu.add(archiveItem);
							}
						}
						else if (entry != null)
						{
							FtpFile afile = FtpFile.resolve((FtpFile) activeFile, entry.getPath());
							JMenuItem extractItem = new JMenuItem(new ExtractHereAction(afile));
							contextMenu.add(extractItem);
							extractItem = new JMenuItem(new ExtractToAction(afile));
							contextMenu.add(extractItem);
						}
					}
					else
					{
						FileEntry current;
						if (selectionCount > 1 && (current = getSelectedItem()) != null)
						{
							FtpFile afile = FtpFile.resolve((FtpFile) current, current.getName() + ".zip");
							JMenuItem archiveItem = new JMenuItem(new AddToArchiveAction(afile));
							contextMenu.add(archiveItem);
							archiveItem = new JMenuItem(new NewArchiveAction(afile));
							contextMenu.add(archiveItem);
						}
					}
				}
			}
			contextMenu.addSeparator();
		}

		FileEntry selectedEntry;
		// File-only items need exactly one selected real file outside Glacier; View is listed only
		// when the file belongs to a Site.
		if (selectionCount == 1 && row > 0 && (selectedEntry = (FileEntry) fileTable.getValueAt(row, 0)) != null && selectedEntry.isFile() && (site == null || !site.isGlacier()))
		{
			if (site != null)
			{
				tmi = new JMenuItem(viewAction);
				tmi.setIcon(null);
				contextMenu.add(tmi);
			}
			if (!archiveFile)
			{
				if (!Platform.isWebStart())
				{
					tmi = new JMenuItem(editAction);
					tmi.setIcon(null);
					if (isRemote())
					{
						tmi.setIcon(AppResources.proIcon);
					}
					contextMenu.add(tmi);
				}
				if (isRemote())
				{
					JMenu subMenu = new JMenu(Translations.getMessage("Edit Open with"));
					subMenu.setIcon(AppResources.proIcon);
					String ext = NameSorter.getExtension(selectedEntry.getName());
					if (ext == null)
						ext = selectedEntry.getName();

					Vector associations = FileAssociations.getInstance().getAssociations(ext);
					int j = 0;
					// Remote open-with skips associations of type 1, the kind ExecuteAction
					// records, and shows the first remaining entry in bold.
					for (Association a : (Vector<Association>) associations)
					{
						if (a.type != 1)
						{
							JMenuItem item = subMenu.add(new OpenWithAction(a, selectedEntry));
							if (j == 0)
							{
								Font font = item.getFont();
								item.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
							}
							j++;
						}
					}

					subMenu.addSeparator();
					subMenu.add(chooseProgramAction);
					contextMenu.add(subMenu);
				}
			}

			if (!archiveFile && !isRemote())
			{
				JMenu subMenu = new JMenu(Translations.getMessage("Edit Open with"));
				contextMenu.add(subMenu);
				String ext = NameSorter.getExtension(selectedEntry.getName());
				if (ext == null)
					ext = selectedEntry.getName();

				boolean hasExecute = false;
				Vector associations = FileAssociations.getInstance().getAssociations(ext);
				int j = 0;
				// Every association is listed, and the first one, which openItem uses as the
				// default, is shown in bold. Execute is added at the end only if no type-1
				// association exists.
				for (Association a : (Vector<Association>) associations)
				{
					JMenuItem item = subMenu.add(new OpenWithAction(a, selectedEntry));
					if (j == 0)
					{
						Font font = item.getFont();
						item.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
					}
					j++;
					if (a.type == 1)
					{
						hasExecute = true;
					}
				}
				subMenu.addSeparator();
				subMenu.add(chooseProgramAction);
				if (!hasExecute)
				{
					subMenu.add(executeAction);
				}
				contextMenu.add(new OpenAction(selectedEntry));
			}
			if (!archiveFile && !isRemote())
			{
				contextMenu.add(shellAction);
			}
			contextMenu.addSeparator();
		}

		// The "New" sub menu
		if (!isRemote())
		{
			if (!archiveFile)
			{
				JMenu subMenu = new JMenu(Translations.getMessage("New"));
				subMenu.add(newFolderAction);
				subMenu.addSeparator();
				subMenu.add(createNewFileAction(Translations.getMessage("HTML File"), "htm"));
				subMenu.add(createNewFileAction(Translations.getMessage("Text File"), "txt"));
				subMenu.add(createNewFileAction(Translations.getMessage("XML file"), "xml"));
				contextMenu.add(subMenu);
			}
		}
		else
		{
			JMenu subMenu = new JMenu(Translations.getMessage("New"));
			tmi = subMenu.add(newFolderAction);
			// At a site root the new-folder item is relabelled: 'Bucket' for Azure, Swift or blob
			// storage, and 'Vault' for Glacier.
			if (rootFolder && site != null)
			{
				if (!site.isAzureOrSwift() && !site.isBlobStorage())
				{
					if (site.isGlacier())
					{
						tmi.setText("Vault");
					}
				}
				else
				{
					tmi.setText("Bucket");
				}
			}
			contextMenu.add(subMenu);
		}

		tmi = new JMenuItem(refreshAction);
		tmi.setIcon(null);
		contextMenu.add(tmi);

		// Rename needs exactly one real selected row and is never offered on Glacier.
		if (selectionCount == 1 && row > 0 && (site == null || !site.isGlacier()))
		{
			contextMenu.add(renameAction);
		}

		// A mounted external bucket is unmounted instead of deleted
		boolean mounted = false;
		FtpFile bucketFile = null;
		String bucketName;
		// A bucket listed at the root of a blob-storage site counts as mounted when its name is a
		// key in the site settings. MountBucketAction adds that key and UnmountAction removes it.
		if (rootFolder && row >= 0 && (bucketFile = (FtpFile) fileTable.getValueAt(row, 0)) != null && site != null && site.isBlobStorage() && bucketFile.isDirectory()
				&& (bucketName = S3Session.getBucketName(bucketFile.getPath())) != null && site.getSettings().containsKey(bucketName))
		{
			mounted = true;
		}
		// Mounted buckets get Unmount instead of Delete. On a local pane Delete appears only when
		// the menu was opened with Shift held, and a null event counts as not held.
		if (!mounted && (isRemote() || e != null && e.isShiftDown()))
		{
			tmi = new JMenuItem(getDeleteAction());
			contextMenu.add(tmi);
		}
		if (isRemote() && site != null && !site.isGlacier())
		{
			tmi = new JMenuItem(moveWithinSiteAction);
			contextMenu.add(tmi);
		}

		if (selectionCount > 0 && row > 0 && isRemote())
		{
			FileEntry entry = (FileEntry) fileTable.getValueAt(row, 0);
			if ((entry != null && site != null && site.protocolType == Site.PROTOCOL_WEBDAV) || site.protocolType == Site.PROTOCOL_WEBDAV_HTTPS)
			{
				contextMenu.add(lockAction);
				contextMenu.add(unlockAction);
				contextMenu.add(showLocksAction);
			}
		}
		contextMenu.addSeparator();

		// Site settings items. Azure, Swift and blob storage get an ACL item; other sites get
		// CHMOD unless they are WebDAV or Glacier. Items that need a license are disabled and
		// prefixed when the license is not registered.
		if (isRemote() && site != null)
		{
			if (!site.isAzureOrSwift() && !site.isBlobStorage())
			{
				JMenuItem tmi3 = contextMenu.add(new SiteManagerAction(site, Protocols.TAB_SECURITY.intValue()));
				tmi3.setText(Translations.getMessage("Local Encryption") + "...");
				if (!LicenseInfo.getInstance().registered)
				{
					tmi3.setEnabled(false);
					tmi3.setText(Translations.PRO_PREFIX + tmi3.getText());
				}

				if (site.protocolType != Site.PROTOCOL_WEBDAV && site.protocolType != Site.PROTOCOL_WEBDAV_HTTPS && !site.isGlacier())
				{
					JMenuItem chmodItem = contextMenu.add(new OptionAction("CHMOD...", false, 0));
					if (!LicenseInfo.getInstance().registered)
					{
						chmodItem.setEnabled(false);
						chmodItem.setText(Translations.PRO_PREFIX + chmodItem.getText());
					}
				}
			}
			else
			{
				JMenuItem tmi3 = contextMenu.add(new SiteManagerAction(site, Protocols.TAB_SECURITY.intValue()));
				tmi3.setText(Translations.getMessage("Local Encryption") + "...");
				if (!LicenseInfo.getInstance().registered)
				{
					tmi3.setEnabled(false);
					tmi3.setText(Translations.PRO_PREFIX + tmi3.getText());
				}

				JMenuItem aclItem = contextMenu.add(new OptionAction(Translations.getMessage("ACL Setting") + "...", false, 0));
				if (!LicenseInfo.getInstance().registered)
				{
					aclItem.setEnabled(false);
					aclItem.setText(Translations.PRO_PREFIX + aclItem.getText());
				}
			}

			if (site.protocolType != Site.PROTOCOL_WEBDAV && site.protocolType != Site.PROTOCOL_WEBDAV_HTTPS && !site.isGlacier())
			{
				JMenuItem tmi3 = contextMenu.add(new SiteManagerAction(site, Protocols.TAB_ACTIONS.intValue()));
				tmi3.setText(Translations.getMessage("Set Default Permission") + "...");
			}
			contextMenu.addSeparator();
		}

		// The checkbox reflects whether this pane currently has a sync peer.
		JCheckBoxMenuItem syncItem = new JCheckBoxMenuItem(syncBrowsingAction);
		syncItem.setIcon(AppResources.proIcon);
		syncItem.setSelected(isSyncBrowsing());
		contextMenu.add(syncItem);

		// Blob-storage sites get a Bucket submenu. It offers Unmount only for a mounted bucket,
		// plus the CloudFront and metadata items when the site enables them.
		if (isRemote() && site != null && site.isBlobStorage())
		{
			JMenu bucketMenu = new JMenu(Translations.getMessage("Bucket"));
			if (mounted)
			{
				bucketMenu.add(new UnmountAction(bucketFile));
			}
			bucketMenu.add(new MountBucketAction());
			bucketMenu.add(lifecycleRulesAction);
			bucketMenu.add(staticWebsiteAction);
			if (site.showBucketLoggingPanel)
			{
				JMenuItem logItem = bucketMenu.add(new OptionAction(Translations.getMessage("Log Setting") + "...", false, 2));
				if (!LicenseInfo.getInstance().registered)
				{
					logItem.setEnabled(false);
					logItem.setText(Translations.PRO_PREFIX + logItem.getText());
				}
			}
			bucketMenu.add(bucketPolicyAction);
			contextMenu.add(bucketMenu);

			if (site.showCloudFrontPanel)
			{
				JMenu distMenu = new JMenu(Translations.getMessage("CloudFront Distribution"));
				distMenu.add(cloudFrontAction);
				distMenu.add(cloudFrontInvalidateAction);
				contextMenu.add(distMenu);
			}
			JMenuItem metadataItem = contextMenu.add(new OptionAction(Translations.getMessage("Set Metadata") + "...", false, 1));
			if (!LicenseInfo.getInstance().registered)
			{
				metadataItem.setEnabled(false);
				metadataItem.setText(Translations.PRO_PREFIX + metadataItem.getText());
			}
			JMenuItem tmi3 = contextMenu.add(new SiteManagerAction(site, Protocols.TAB_S3.intValue()));
			tmi3.setText(Translations.getMessage("Set Default Metadata") + "...");
		}

		// "Reveal in" item for the local panel
		int selectedRow;
		FileEntry revealEntry;
		// Reveal in is offered only on local panes, only when the platform names a default file
		// manager, and only when a row with an entry is selected.
		if (!isRemote() && Platform.DEFAULT_FILE_MANAGER_NAME != null && (selectedRow = fileTable.getSelectedRow()) >= 0
				&& (revealEntry = (FileEntry) fileTable.getValueAt(selectedRow, 0)) != null)
		{
			contextMenu.add(new RevealInFileManagerAction(revealEntry));
		}
		contextMenu.add(propertiesAction);
		updateActionStates();
	}

	/**
	 * Assembles the pane: an optional toolbar at the top, the path panel and scrolling file table
	 * in the centre, and the filter field and host label at the bottom. It then wires the
	 * listeners and keyboard bindings. fileTable and pathCombo must already exist, because they
	 * are used here but not created.
	 */
	public final void buildUi()
	{
		setLayout(new BorderLayout());

		historyMenu = new JPopupMenu();
		historyMenu.setFont(GlobalOptions.getInstance().getTablesFont());

		bookmarkMenu = new JPopupMenu();
		bookmarkMenu.setFont(GlobalOptions.getInstance().getTablesFont());

		viewMenu = new JPopupMenu();
		viewMenu.setFont(GlobalOptions.getInstance().getTablesFont());

		JPanel atb = new JPanel(new BorderLayout());
		toolBar.setFloatable(false);
		atb.add(toolBar, BorderLayout.CENTER);

		// The toolbar is still filled below even when hidden, so its buttons and actions exist
		// either way.
		if (GlobalOptions.getInstance().showFileToolBar)
		{
			add(atb, BorderLayout.NORTH);
		}

		// Initialize the path panel.
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

		upButton = new JButton(upAction);
		upAction.setEnabled(upAction.isEnabled());
		if (Platform.isMacOs())
		{
			upButton.setIcon(AppResources.upFolderTwoDotsIcon);
		}
		IndexFormatter.applyStyle(upButton);
		pnl.add(upButton);

		historyButton = new JButton(historyAction);
		historyButton.addMouseListener(new HistoryButtonListener());
		historyAction.setEnabled(historyAction.isEnabled());
		IndexFormatter.applyStyle(historyButton);
		pnl.add(historyButton);

		bookmarkButton = new JButton(bookmarkAction);
		bookmarkButton.addMouseListener(new BookmarkButtonListener());
		bookmarkAction.setEnabled(bookmarkAction.isEnabled());
		IndexFormatter.applyStyle(bookmarkButton);
		pnl.add(bookmarkButton);
		pathPanel.add(pnl, BorderLayout.WEST);

		pathCombo.setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
		pathCombo.setFont(GlobalOptions.getInstance().getTablesFont());
		pathCombo.setMinimumSize(new Dimension(20, 18));
		pathPanel.add(pathCombo, BorderLayout.CENTER);

		contentPanel.add(pathPanel, BorderLayout.NORTH);

		fileTable.setFont(GlobalOptions.getInstance().getTablesFont());
		fileTable.setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
		fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

		tableScroll = new JScrollPane(fileTable);
		fileTable.scrollPane = tableScroll;
		tableScroll.setComponentOrientation(AppResources.getInstance().getFileChooser().getComponentOrientation());
		tableScroll.getViewport().setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
		tableScroll.setBorder(null);

		// Widen the first column once so the table fills the viewport.
		tableScroll.addComponentListener(new ComponentAdapter()
		{
			@Override
			public final void componentResized(ComponentEvent e)
			{
				JScrollPane scrollPane = (JScrollPane) e.getComponent();
				int viewWidth = scrollPane.getViewport().getSize().width;
				TableColumn column = fileTable.getColumnModel().getColumn(0);
				int tableWidth = fileTable.getPreferredSize().width;
				if (tableWidth < viewWidth)
				{
					int columnWidth = column.getPreferredWidth();
					column.setPreferredWidth(columnWidth + viewWidth - tableWidth);
				}
				scrollPane.removeComponentListener(this);
			}
		});

		// One transfer handler serves the panel, the table and the scroll pane, so drags and drops
		// on the empty area below the rows behave like those on the rows.
		setTransferHandler(new TableTransferHandler(fileTable));
		fileTable.setTransferHandler(getTransferHandler());
		tableScroll.setTransferHandler(getTransferHandler());

		contentPanel.add(tableScroll, BorderLayout.CENTER);
		add(contentPanel, BorderLayout.CENTER);

		// Bottom panel
		final JPanel footer = new JPanel(new BorderLayout());
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusLabel.setText(" ");
		footer.add(statusLabel, BorderLayout.CENTER);

		searchField.setBorder(BorderFactory.createLineBorder(statusLabel.getBackground(), 1));
		searchField.setPreferredSize(new Dimension(100, statusLabel.getPreferredSize().height));
		searchField.getIconLabel().setBorder(null);
		searchField.setIcon(AppResources.searchIcon);

		// Clicking the filter icon clears a non-empty filter and re-filters the table; with an
		// empty field it only resets the icon.
		searchField.addLabelMouseListener(new MouseListener()
		{
			@Override
			public void mouseClicked(MouseEvent arg0)
			{
				if (searchField.getText().length() > 0)
				{
					searchField.setText("");
					setFilter(searchField.getText());
					searchField.setIcon(AppResources.searchIcon);
					onFilterChanged();
				}
				else
					searchField.setIcon(AppResources.searchIcon);
			}

			@Override
			public void mousePressed(MouseEvent arg0)
			{
			}

			@Override
			public void mouseReleased(MouseEvent arg0)
			{
			}

			@Override
			public void mouseEntered(MouseEvent arg0)
			{
			}

			@Override
			public void mouseExited(MouseEvent arg0)
			{
			}
		});

		// Key listener for filter field.
		searchField.addKeyListener(new KeyAdapter()
		{
			@Override
			public final void keyReleased(KeyEvent evnt)
			{
				int keyCode = evnt.getKeyCode();
				if (keyCode == KeyEvent.VK_ESCAPE)
				{
					activate();
					fileTable.requestFocus();
					return;
				}
				if (searchField.getText().length() > 0)
				{
					// The icon becomes a delete icon while text is present, matching the label
					// click that clears the filter.
					searchField.setIcon(AppResources.deleteIcon);
				}
				setFilter(searchField.getText());
				onFilterChanged();
			}
		});

		footer.add(searchField, BorderLayout.EAST);
		topPanel.add(footer, BorderLayout.NORTH);

		// Initialize the host label
		hostLabel.setHorizontalAlignment(SwingConstants.CENTER);
		hostLabel.setBorder(BorderFactory.createRaisedBevelBorder());
		// The initial label text is 'login@host' from the current site; updateHostIcon and
		// updateStatus replace it later.
		ActionHandler inputSite = getCurrentSite();
		if (inputSite != null)
		{
			hostLabel.setText(inputSite.getEffectiveLogin() + "@" + inputSite.getHost());
		}
		else
		{
			hostLabel.setText("User@Host");
		}

		bottomPanel.add(hostLabel, BorderLayout.CENTER);
		topPanel.add(bottomPanel, BorderLayout.SOUTH);
		add(topPanel, BorderLayout.SOUTH);

		// focus listener for tables
		FocusAdapter fma = new FocusAdapter()
		{
			@Override
			public final void focusLost(FocusEvent evnt)
			{
			}

			@Override
			public final void focusGained(FocusEvent evnt)
			{
				activate();
			}
		};

		fileTable.addFocusListener(fma);

		// Jump to the next row whose name starts with the typed letter or digit
		fileTable.addKeyListener(new KeyAdapter()
		{
			@Override
			public final void keyReleased(KeyEvent evnt)
			{
				if (evnt.isControlDown() || evnt.isAltDown() || evnt.isMetaDown())
				{
					return;
				}
				int keyCode = evnt.getKeyCode();
				if (keyCode == KeyEvent.VK_SLASH)
				{
					searchField.requestFocus();
					return;
				}
				if ((keyCode < KeyEvent.VK_A || keyCode > KeyEvent.VK_Z) && (keyCode < KeyEvent.VK_0 || keyCode > KeyEvent.VK_9))
				{
					return;
				}
				// The search does not wrap around; once no later row matches, the selection stays
				// where it is.
				for (int i = lastMatchRow + 1; i < fileTable.getRowCount(); i++)
				{
					FileEntry entry = (FileEntry) fileTable.getValueAt(i, 0);
					if (entry != null)
					{
						String name = entry.getName();
						if (name != null && name.length() > 0)
						{
							String firstLetter = name.substring(0, 1).toUpperCase();
							String key = String.valueOf((char) keyCode);
							if (collator.compare(key, firstLetter) == 0)
							{
								IndexFormatter.selectRow(fileTable, i);
								lastMatchRow = i;
								return;
							}
						}
					}
				}
			}
		});

		// Clicks on the labels or on the empty scroll area move focus to the table, which in turn
		// activates the pane through the focus listener.
		focusMouseListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				fileTable.requestFocus();
			}
		};
		statusLabel.addMouseListener(focusMouseListener);
		hostLabel.addMouseListener(focusMouseListener);
		tableScroll.addMouseListener(focusMouseListener);

		TablePopupListener tablePopupListener = new TablePopupListener();
		// Added to both the table and the scroll pane, so right-clicks below the last row also
		// open the menu.
		fileTable.addMouseListener(tablePopupListener);
		tableScroll.addMouseListener(tablePopupListener);

		// The stop, pause and start buttons share the queue session's actions, so they act on the
		// whole queue rather than on this pane.
		stopButton = new JButton(AppResources.getInstance().mainContainer.getQueueSession().abortTransferAction);
		if (GlobalOptions.getInstance().largeIcons)
		{
			stopButton.setIcon(AppResources.abortBigIcon);
		}

		toolBar.setBorder(new EmptyBorder(4, 0, 4, 0));
		// If the dir is remote, add the connect items into the tool bar.
		if (this instanceof RemoteDirectoryPanel)
		{
			// Only remote panes get connect and disconnect buttons, and they start disconnected;
			// local panes show a title label instead.
			connectButton = new JButton(connectAction);
			if (GlobalOptions.getInstance().largeIcons)
			{
				connectButton.setIcon(AppResources.connectBigIcon);
			}
			IndexFormatter.applyStyle(connectButton);
			connectMenu = new JPopupMenu();
			connectButton.addMouseListener(new ConnectButtonListener());
			toolBar.add(connectButton);

			disconnectButton = new JButton(disconnectAction);
			if (GlobalOptions.getInstance().largeIcons)
			{
				disconnectButton.setIcon(AppResources.disconnectBigIcon);
			}
			IndexFormatter.applyStyle(disconnectButton);
			toolBar.add(disconnectButton);

			stopButton.addActionListener(new OTClosure(this));
			setConnected(false);
		}
		else
		{
			JLabel titleLabel = new JLabel(" " + Translations.getMessage("Local Pane") + " ");
			toolBar.add(titleLabel);
		}
		IndexFormatter.applyStyle(stopButton);
		toolBar.add(stopButton);

		pauseButton = new JButton(AppResources.getInstance().mainContainer.getQueueSession().pauseAction);
		if (GlobalOptions.getInstance().largeIcons)
		{
			pauseButton.setIcon(AppResources.pauseBigIcon);
		}
		startButton = new JButton(AppResources.getInstance().mainContainer.getQueueSession().startAction);
		if (GlobalOptions.getInstance().largeIcons)
		{
			startButton.setIcon(AppResources.startBigIcon);
		}
		// Refreshes the pause and start actions now that their buttons exist.
		AppResources.getInstance().mainContainer.getQueueSession().updateActionStates();
		IndexFormatter.applyStyle(pauseButton);
		IndexFormatter.applyStyle(startButton);

		refreshButton = new JButton(refreshAction);
		if (GlobalOptions.getInstance().largeIcons)
		{
			refreshButton.setIcon(AppResources.refreshBigIcon);
		}
		IndexFormatter.applyStyle(refreshButton);

		viewButton = new JButton(viewAction);
		if (GlobalOptions.getInstance().largeIcons)
		{
			viewButton.setIcon(AppResources.viewBigIcon);
		}
		IndexFormatter.applyStyle(viewButton);

		if (!Platform.isWebStart())
		{
			editButton = new JButton(editAction);
			if (GlobalOptions.getInstance().largeIcons)
			{
				editButton.setIcon(AppResources.editBigIcon);
			}
			IndexFormatter.applyStyle(editButton);
		}

		newFolderButton = new JButton(newFolderAction);
		if (GlobalOptions.getInstance().largeIcons)
		{
			newFolderButton.setIcon(AppResources.newFolderBigIcon);
		}
		IndexFormatter.applyStyle(newFolderButton);

		actionsButton = new JButton(actionsAction);
		if (GlobalOptions.getInstance().largeIcons)
		{
			actionsButton.setIcon(AppResources.actionsBigIcon);
		}
		IndexFormatter.applyStyle(actionsButton);
		actionsButton.addMouseListener(new ActionsButtonListener());

		toolBar.add(pauseButton);
		toolBar.add(startButton);
		toolBar.add(refreshButton);
		toolBar.addSeparator();

		toolBar.add(viewButton);
		if (editButton != null)
		{
			toolBar.add(editButton);
		}
		toolBar.add(newFolderButton);
		toolBar.add(actionsButton);

		// Registers each action's key stroke on the table; on macOS, View is first rebound to
		// Space. Close Tab is also bound for any focused descendant of the panel.
		ContentAction.bindAction(fileTable, transferAction);
		ContentAction.bindAction(fileTable, scheduledTransferAction);
		ContentAction.bindAction(fileTable, renameAction);
		ContentAction.bindAction(fileTable, getDeleteAction());
		ContentAction.bindAction(fileTable, newFolderAction);
		ContentAction.bindAction(fileTable, refreshAction);
		ContentAction.bindAction(fileTable, propertiesAction);
		ContentAction.bindAction(fileTable, editAction);
		if (Platform.isMacOs())
			viewAction.setKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		ContentAction.bindAction(fileTable, viewAction);
		ContentAction.bindAction(fileTable, closeTabAction);
		ContentAction.bindAction(fileTable, urlAction);
		ContentAction.bindActionToInputMap(this, closeTabAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ContentAction.bindAction(fileTable, AppResources.getInstance().mainContainer.siteManagerAction);
		ContentAction.bindAction(this, AppResources.getInstance().mainContainer.siteManagerAction);
		ContentAction.bindAction(fileTable, enterAction);
	}

	public ActionHandler getCurrentSite()
	{
		throw new RuntimeException("Not supported function!");
	}

	@Override
	public final void refreshColors()
	{
		bottomPanel.setBackground(statusLabel.getBackground());
		hostLabel.setForeground(statusLabel.getForeground());
		fileTable.repaint();
	}

	/**
	 * Makes this the active pane. It paints the footer in the table's selection colours and
	 * selects row 0 when nothing is selected. It then registers the pane with AppResources and
	 * asks the other pane to repaint its footer in normal colours, so only one pane looks active.
	 * It does nothing while there is no other pane or no table yet.
	 */
	public final void activate()
	{
		AppResources aFrame = AppResources.getInstance();
		// If the other pane is null, return immediately.
		if (aFrame.getOtherSite() == null || fileTable == null)
		{
			return;
		}

		bottomPanel.setBackground(fileTable.getSelectionBackground());
		hostLabel.setForeground(fileTable.getSelectionForeground());

		if (fileTable.getRowCount() > 0)
		{
			if (fileTable.getSelectedRow() < 0)
			{
				fileTable.setRowSelectionInterval(0, 0);
			}
		}
		AppResources.getInstance().setActiveSite(this);
		AppResources.getInstance().getOtherSite().refreshColors();
	}

	public void navigateTo(FtpFile file, boolean reconnect)
	{
		throw new RuntimeException("The function is not implemented!");
	}

	/**
	 * Applies a column change meant only for local or only for remote panes to panes of that kind.
	 * index is a model index, mapped to the column through getColumnModel2().
	 */
	public final void setColumnVisible(boolean local, int index, boolean visible)
	{
		// The column is only for corresponding remote/local directory panel
		if (local == !isRemote())
			getColumnModel2().setColumnVisible(getColumnModel2().getColumnByModelIndex(index), visible);
	}

	/**
	 * Opens source with the given association, and refuses archive entries with a warning. A local
	 * file opens at once, and the association moves to the front of its extension's list and is
	 * saved, so openItem uses it next time. A remote file is queued for download (job type 4) into
	 * a fresh local temporary file, registered with FileRegistry together with the association,
	 * and the secondary worker is woken so the job runs.
	 */
	public static void openWith(Association association, FileEntry source)
	{
		if (source.isArchive())
		{
			JOptionPane.showMessageDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Archive file is not allowed to be edited."), Translations.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!source.isRemote())
		{
			association.open(source);
			String ext = NameSorter.getExtension(source.getName());
			// With no extension the whole name is the lookup key, as in openItem and the other
			// association lookups.
			if (ext == null)
				ext = source.getName();
			Vector vector = FileAssociations.getInstance().getAssociations(ext);
			if (vector != null && vector.size() > 0 && vector.get(0) != association)
			{
				vector.remove(association);
				vector.add(0, association);
				FileAssociations.getInstance().save();
			}
			return;
		}
		// Download the remote file into a local temporary file first
		String name = source.getName();
		File temp = IoUtils.uniqueFile(name);
		if (temp != null)
		{
			FileEntry target = FileEntry.fromFile(temp);
			TransferJob item = new TransferJob();
			item.source = source;
			item.target = target;
			item.type = (short) 4;
			FileRegistry.register(source, target, association);
			AppResources.getInstance().filePanel.appendItems(new TransferJob[]
			{ item });
			AppResources.getInstance().bookmarkTree.queueController.getSecondaryWorker().wakeUp();
		}
	}

	protected void disconnect()
	{
		throw new UnsupportedOperationException("Function not implemented");
	}

	/**
	 * Opens PropertiesDialog for the entries in the selected rows, including row 0 if it is
	 * selected, passing queue through. tab selects a dialog tab when it is in range; an
	 * out-of-range value, such as a negative one, leaves the default tab. Nothing opens when no
	 * selected row holds an entry.
	 */
	protected final void openQueueDialog(boolean queue, int tab)
	{
		if (fileTable.getSelectedRowCount() > 0)
		{
			int[] selectedRows = fileTable.getSelectedRows();
			List files = new ArrayList(selectedRows.length);
			for (int i = 0; i < selectedRows.length; i++)
			{
				FileEntry file = (FileEntry) fileTable.getValueAt(selectedRows[i], 0);
				if (file != null)
				{
					files.add(file);
				}
			}
			if (files.size() == 0)
			{
				return;
			}
			PropertiesDialog dlg = new PropertiesDialog(this, files, queue);
			if (tab >= 0 && tab < dlg.tabbedPane.getTabCount())
			{
				dlg.tabbedPane.setSelectedIndex(tab);
			}
			dlg.setVisible(true);
		}
	}

	/**
	 * Opens entry with its default program. '.sfv' files are checked by CRC in the local file
	 * model instead. Otherwise the first association for the extension is used through openWith.
	 * When none exists, a type-2 association with no program is added to the list, opened and
	 * saved, so later calls find a first entry.
	 */
	public final void openItem(FileEntry entry)
	{
		// Check the association
		String ext = NameSorter.getExtension(entry.getName());
		if (ext == null)
			ext = entry.getName();
		if (ext != null && ext.equalsIgnoreCase("SFV"))
		{
			Vector v = new Vector(1);
			v.add(entry);
			((FileBrowserPanel) this).fileModel.verifyCrc((List) v);
			return;
		}
		Vector vector = FileAssociations.getInstance().getAssociations(ext);
		if (vector != null && vector.size() != 0)
		{
			Association a = (Association) vector.get(0);
			openWith(a, entry);
			return;
		}
		Association a = new Association(null, null, null, 2);
		if (vector != null)
			vector.add(a);
		a.open(entry);
		FileAssociations.getInstance().save();
	}

	protected void deleteSelected(boolean queue)
	{
		throw new RuntimeException("Unsupported action!");
	}

	protected void cancelAction()
	{
		throw new RuntimeException("Unsupported action!");
	}

	public void enterSelected()
	{
		throw new RuntimeException("Unsupported action!");
	}

	/**
	 * Extracts an archive. An ArchiveFile source queues all its entries into target through the
	 * shared queue and starts the queue. A remote SFTP source sends 'unzip' to the server instead.
	 * A null source does nothing, and other sources are ignored.
	 */
	public final void transferItem(FileEntry sourceParent, FileEntry target)
	{
		if (sourceParent == null)
		{
			return;
		}

		if (sourceParent instanceof ArchiveFile)
		{
			ContentView sourceTab = AppResources.getInstance().activeSite;
			ContentView targetTab = AppResources.getInstance().getOtherSite();
			if (sourceTab == null || targetTab == null)
			{
				log.error("Some panel is empty");
				return;
			}
			FileEntry sources[] = sourceParent.listFiles();
			try
			{
				AppResources.getInstance().bookmarkTree.enqueue(sources, sourceTab, target, targetTab, (short) 0, null, false);
			}
			catch (TransferException mfe)
			{
				AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(mfe.getMessage());
				return;
			}
			MainContainerStatus.update();
			AppResources.getInstance().mainContainer.getQueueSession().startQueue();
		}
		else
		{
			if (sourceParent.isRemote() && ((Site) sourceParent.getSite()).protocolType == Site.PROTOCOL_SFTP_SSH)
			{
				// Example: the archive /home/u/a.zip and the target /home/u/out give unzip
				// '/home/u/a.zip' -d '/home/u/out'. The target's cached entry is dropped before
				// the command is sent.
				String cmd = "unzip " + shellQuote(sourceParent.getPath());
				cmd += " -d " + shellQuote(target.getPath());
				CacheManager.getInstance().removeEntry(target);
				((RemoteDirectoryPanel) this).directoryModel.sendRawCommand(cmd, true);
			}
		}
	}

	/**
	 * Adds the selected entries to an archive. A local ArchiveFile target gets the active pane's
	 * selection queued into it. A remote SFTP FtpFile target gets one 'zip -r' command with the
	 * archive path followed by each selected path of this pane, for example zip -r '/d/a.zip'
	 * '/d/x' '/d/y'. Row 0 is always left out.
	 */
	public final void addToArchive(FileEntry target)
	{
		if (target instanceof ArchiveFile)
		{
			ContentView sourceTab = AppResources.getInstance().activeSite;
			ContentView targetTab = AppResources.getInstance().getOtherSite();
			if (sourceTab == null || targetTab == null)
			{
				log.error("Some panel is empty!");
				return;
			}
			FileEntry sources[] = selectedItemsOf(((FilePanel) sourceTab).fileTable);
			try
			{
				AppResources.getInstance().bookmarkTree.enqueue(sources, sourceTab, target, targetTab, (short) 0, null, false);
			}
			catch (TransferException mfe)
			{
				AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(mfe.getMessage());
				return;
			}
			MainContainerStatus.update();
			AppResources.getInstance().mainContainer.getQueueSession().startQueue();
		}
		else if (target instanceof FtpFile)
		{
			FtpFile remoteFile = (FtpFile) target;
			Site site = (Site) remoteFile.getSite();
			if (site.protocolType == Site.PROTOCOL_SFTP_SSH)
			{
				String cmd = "zip -r " + shellQuote(remoteFile.getPath());
				FileEntry items[] = selectedItemsOf(fileTable);
				for (int i = 0; i < items.length; i++)
				{
					if (items[i] != null)
					{
						cmd += " " + shellQuote(items[i].getPath());
					}
				}
				((RemoteDirectoryPanel) this).directoryModel.sendRawCommand(cmd, true);
			}
		}
	}

	/**
	 * Wraps value in single quotes for a POSIX shell and replaces each inner quote with '\'' so
	 * that it closes, escapes and reopens the quoting: it's becomes 'it'\''s'. null becomes the
	 * empty quoted string.
	 */
	private static String shellQuote(String value)
	{
		if (value == null)
		{
			return "''";
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Returns the entries of the selected rows in selection order, leaving out row 0, the
	 * parent-folder row. Rows 0, 2 and 5 give a two-element array from rows 2 and 5. Null entries
	 * stay in the array.
	 */
	private static FileEntry[] selectedItemsOf(JTable table)
	{
		int selectedRows[] = table.getSelectedRows();
		boolean hasParent = false;
		for (int i = 0; i < selectedRows.length; i++)
		{
			if (selectedRows[i] == 0)
			{
				hasParent = true;
			}
		}
		FileEntry sources[];
		if (hasParent)
		{
			sources = new FileEntry[selectedRows.length - 1];
		}
		else
		{
			sources = new FileEntry[selectedRows.length];
		}

		int k = 0;
		for (int i = 0; i < selectedRows.length; i++)
		{
			// exclude the parent folder
			if (selectedRows[i] > 0)
			{
				sources[k++] = (FileEntry) table.getValueAt(selectedRows[i], 0);
			}
		}
		return sources;
	}

	/**
	 * Without queue, starts inline editing of the selected name unless an edit is already running.
	 * The editor's editable flag is raised only around editCellAt, so this programmatic start is
	 * accepted. With queue, asks for a new name and queues a type-8 job that renames the remote
	 * entry within its parent; cancelling or keeping the same name queues nothing. Row 0 is never
	 * renamed.
	 */
	protected final void renameSelected(boolean queue)
	{
		if (queue == false)
		{
			if (fileTable.isEditing())
				return;
			int i = fileTable.getSelectedRow();
			if (i > 0)
			{
				cellEditor.editable = true;
				fileTable.editCellAt(i, 0);
				cellEditor.editorField.selectBaseName();
				cellEditor.editable = false;
			}
		}
		else
		{
			// Ask for a new name and queue the rename
			int row = fileTable.getSelectedRow();
			if (row > 0)
			{
				FtpFile oldFile = (FtpFile) fileTable.getValueAt(row, 0);
				String newName = JOptionPane.showInputDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Rename"), oldFile.getName());
				if (newName != null && !newName.equals(oldFile.getName()))
				{
					FtpFile newFile = FtpFile.resolve((FtpFile) oldFile.getParentFile(), newName);
					newFile.setType(oldFile.getType());
					TransferJob item = new TransferJob();
					item.type = (short) 8;
					item.source = oldFile;
					item.sourceSink = this;
					item.target = newFile;
					AppResources.getInstance().filePanel.appendItems(new Object[]
					{ item });
				}
			}
		}
	}

	/**
	 * Same as the JTable variant, but reads the given pane's fileTable.
	 */
	private static FileEntry[] selectedItemsOf(FilePanel panel)
	{
		JTable table = panel.fileTable;
		int selectedRows[] = table.getSelectedRows();
		boolean hasParent = false;
		for (int i = 0; i < selectedRows.length; i++)
		{
			if (selectedRows[i] == 0)
			{
				hasParent = true;
			}
		}
		FileEntry sources[];
		if (hasParent)
		{
			sources = new FileEntry[selectedRows.length - 1];
		}
		else
		{
			sources = new FileEntry[selectedRows.length];
		}

		int k = 0;
		for (int i = 0; i < selectedRows.length; i++)
		{
			// exclude the parent folder
			if (selectedRows[i] > 0)
			{
				sources[k++] = (FileEntry) table.getValueAt(selectedRows[i], 0);
			}
		}
		return sources;
	}

	/**
	 * Queues the active pane's selection for transfer into target, with the other pane as the
	 * target view and no schedule. Enqueue errors become warnings and end the call before the
	 * status update. The queue is not started here.
	 */
	protected final void copyTo(FileEntry target)
	{
		ContentView sourceTab = AppResources.getInstance().activeSite;
		ContentView targetTab = AppResources.getInstance().getOtherSite();
		if (sourceTab == null || targetTab == null)
		{
			log.error("Some panel is empty!");
			return;
		}
		if (target == null)
		{
			log.error("target directory is null!");
			return;
		}
		FileEntry sources[] = selectedItemsOf((FilePanel) sourceTab);
		try
		{
			AppResources.getInstance().bookmarkTree.enqueue(sources, sourceTab, target, targetTab, (short) 0, null, false);
		}
		catch (UnsupportedOperationException ex)
		{
			AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(ex.getMessage());
			return;
		}
		catch (TransferException mfe)
		{
			AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(mfe.getMessage());
			return;
		}
		MainContainerStatus.update();
	}

	/**
	 * Opens the multiple-sites dialog for the active pane's selection, with the other pane's
	 * current folder as the first target; that folder must be remote.
	 */
	protected final void queueToSites()
	{
		ContentView sourceTab = AppResources.getInstance().activeSite;
		ContentView targetTab = AppResources.getInstance().getOtherSite();
		if (sourceTab == null || targetTab == null)
		{
			log.error("Some panel is empty!");
			return;
		}
		FileEntry target = ((FilePanel) targetTab).getSelectedItem();
		if (target == null)
		{
			log.error("target directory is null!");
			return;
		}
		if (target.isRemote() == false)
		{
			log.error("target directory is not remote!");
			return;
		}

		FileEntry sources[] = selectedItemsOf((FilePanel) sourceTab);
		MultipleSitesDialog dialog = new MultipleSitesDialog(AppResources.getInstance().mainFrame, sources, sourceTab, target, targetTab);
		dialog.setVisible(true);
	}

	/**
	 * Queues the active pane's selection into the other pane's current folder. With scheduled, the
	 * schedule dialog runs first, and cancelling it ends the call with nothing queued. isQueue is
	 * passed as enqueue's last argument, and errors become warnings.
	 */
	protected static void transferSelectedTo(boolean scheduled, boolean isQueue)
	{
		Schedule schedule = null;
		if (scheduled)
		{
			ScheduleDialog scheduleDlg = new ScheduleDialog(AppResources.getInstance().mainFrame, null);
			scheduleDlg.setVisible(true);
			if (!scheduleDlg.confirmed)
			{
				return;
			}
			schedule = scheduleDlg.schedule;
		}

		ContentView sourceTab = AppResources.getInstance().activeSite;
		ContentView targetTab = AppResources.getInstance().getOtherSite();
		if (sourceTab == null || targetTab == null)
		{
			log.error("Some panel is empty!");
			return;
		}
		FileEntry target = ((FilePanel) targetTab).getSelectedItem();
		if (target == null)
		{
			log.error("target directory is null!");
			return;
		}
		FileEntry sources[] = selectedItemsOf((FilePanel) sourceTab);
		try
		{
			AppResources.getInstance().bookmarkTree.enqueue(sources, sourceTab, target, targetTab, (short) 0, schedule, isQueue);
		}
		catch (UnsupportedOperationException ex)
		{
			AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(ex.getMessage());
			return;
		}
		catch (TransferException mfe)
		{
			AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(mfe.getMessage());
			return;
		}
		MainContainerStatus.update();
	}

	/**
	 * Queues without a schedule and then starts the queue; TransferAction uses this.
	 */
	protected final void download()
	{
		transferSelectedTo(false, false);
		AppResources.getInstance().mainContainer.getQueueSession().startQueue();
	}

	/**
	 * Shows the schedule dialog, queues, and then starts the queue; ScheduledTransferAction uses
	 * this.
	 */
	protected final void upload()
	{
		transferSelectedTo(true, false);
		AppResources.getInstance().mainContainer.getQueueSession().startQueue();
	}

	public void extendConnectMenu()
	{
		throw new RuntimeException("Not supported function!");
	}

	public void reloadListing()
	{
		throw new RuntimeException("Not supported function!");
	}

	protected void createFolder()
	{
		throw new RuntimeException("Not supported function!");
	}

	public void showRawDirectory()
	{
		throw new RuntimeException("Not supported function!");
	}

	/**
	 * Shows a file in a viewer. A remote file is queued for download (job type 3) into a fresh
	 * temporary file and the secondary worker is woken. A local file goes to the last registered
	 * viewer whose confirmOpen accepts it. When that viewer is enabled, every other file in the
	 * table that it accepts is passed along too.
	 */
	public final void viewItem(FileEntry entry)
	{
		if (entry != null && entry.isFile())
		{
			if (entry.isRemote())
			{
				String name = entry.getName();
				File temp = IoUtils.uniqueFile(name);
				if (temp != null)
				{
					FileEntry target = FileEntry.fromFile(temp);
					TransferJob item = new TransferJob();
					item.source = entry;
					item.target = target;
					item.type = (short) 3;
					AppResources.getInstance().filePanel.appendItems(new TransferJob[]
					{ item });
					AppResources.getInstance().bookmarkTree.queueController.getSecondaryWorker().wakeUp();
				}
				return;
			}
			// Find the last registered viewer accepting the file
			List viewers = ModeRegistry.getInstance().entries;
			ViewerEntry viewer = null;
			int i;
			// Searches from the end of the list: with viewers [text, image], a '.jpg' accepted by
			// image stops at i = 1. If none accepts, i ends at -1 and nothing opens, even though
			// viewer still holds the last one tried.
			for (i = viewers.size() - 1; i >= 0 && !(viewer = (ViewerEntry) viewers.get(i)).viewer.confirmOpen(entry); i--)
			{
			}
			if (i >= 0 && viewer != null)
			{
				List files = new ArrayList();
				if (viewer.enabled)
				{
					for (int j = 0; j < fileTable.getRowCount(); j++)
					{
						FileEntry other = (FileEntry) fileTable.getValueAt(j, 0);
						if (other != null && !other.isDirectory() && viewer.viewer.confirmOpen(other))
						{
							files.add(other);
						}
					}
				}
				// run() is called directly, so the viewer starts on the current thread.
				new MainWindowThread(viewer, entry, files).run();
			}
		}
	}

	/**
	 * Opens entry in the configured editor. Local files open directly; remote files are queued as
	 * a type-4 download into a temporary file registered with an editor association. With no
	 * editor configured, offers to open the options dialog instead. Archive entries are refused.
	 */
	public final void editItem(FileEntry entry)
	{
		if (entry.isArchive())
		{
			JOptionPane.showMessageDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Archive file is not allowed to be edited."), Translations.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		String editor = GlobalOptions.getInstance().getEditorCommand();
		if (editor != null && !editor.trim().equals(""))
		{
			if (!entry.isRemote())
			{
				Association association = new Association("editor", editor, GlobalOptions.getInstance().getEditorArguments(), 0);
				association.open(entry);
				return;
			}
			String name = entry.getName();
			File temp = IoUtils.uniqueFile(name);
			if (temp != null)
			{
				FileEntry target = FileEntry.fromFile(temp);
				TransferJob item = new TransferJob();
				item.source = entry;
				item.target = target;
				item.type = (short) 4;
				FileRegistry.register(entry, target, new Association("editor", editor, GlobalOptions.getInstance().getEditorArguments(), 0));
				AppResources.getInstance().filePanel.appendItems(new TransferJob[]
				{ item });
				AppResources.getInstance().bookmarkTree.queueController.getSecondaryWorker().wakeUp();
			}
			return;
		}
		int confirm = JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Your editor has not been properly configured. Press Yes to config your preferred editor."), Translations.getMessage("Editor Configuration"), JOptionPane.YES_NO_OPTION);
		if (confirm == JOptionPane.YES_OPTION)
		{
			// The hourglass cursor covers only the dialog's construction and is reset before the
			// dialog is shown.
			setCursor(AppResources.hourglassCursor);
			GlobalOptionsDialog dialog = new GlobalOptionsDialog(AppResources.getInstance().mainFrame);
			setCursor(AppResources.normalCursor);
			dialog.setVisible(true);
		}
	}

	/**
	 * Only local entries that are not archives are revealed; an IOException becomes a warning when
	 * a log panel is available.
	 */
	protected static void revealInFileManager(FileEntry entry)
	{
		if (entry != null && entry.isLocal() && !entry.isArchive())
		{
			try
			{
				Platform.openInFileManager(entry.getFile());
			}
			catch (IOException e)
			{
				if (AppResources.getInstance().createSourcePanel((ContentView) null) != null)
					AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning("Failed to open in file manager");
			}
		}
	}

	/**
	 * Turns synchronized browsing on by linking this pane and the other pane to each other, or off
	 * by unlinking both. It refuses with an error dialog when the other pane is already syncing,
	 * and clears this pane's peer when there is no other pane.
	 */
	public final void toggleSyncBrowsing()
	{
		activate();
		FilePanel anotherTab = (FilePanel) AppResources.getInstance().getOtherSite();
		if (anotherTab == null)
		{
			setSyncPeer(null);
			return;
		}
		if (isSyncBrowsing() == false)
		{
			if (anotherTab.isSyncBrowsing())
			{
				JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Pane") + " " + TextPaneLogger.getSourceTag(anotherTab) + " " + Translations.getMessage("is already in synchronize browsing mode"), Translations.getMessage("Error"), JOptionPane.DEFAULT_OPTION);
				return;
			}
			AppResources.getInstance().createSourcePanel((ContentView) null).notifyDebug("Start synchronize browsing " + TextPaneLogger.getSourceTag(this) + "<=>" + TextPaneLogger.getSourceTag(anotherTab));

			setSyncPeer(anotherTab);
			anotherTab.setSyncPeer(this);
		}
		else
		{
			AppResources.getInstance().createSourcePanel((ContentView) null).notifyDebug("Stop synchronize browsing " + TextPaneLogger.getSourceTag(this) + "<=>" + TextPaneLogger.getSourceTag(syncPeer));

			syncPeer.setSyncPeer(null);
			setSyncPeer(null);
		}
	}

	/**
	 * Ends synchronized browsing of this panel and its peer, if any (the
	 * panel is being closed).
	 */
	public final void stopSyncBrowsing()
	{
		if (syncPeer != null)
		{
			syncPeer.setSyncPeer(null);
			setSyncPeer(null);
		}
	}

	/**
	 * Applies changed view options: sorts by the given column and lists the
	 * folder again, so that hidden files are shown or left out as the options
	 * now say (the listing reads the option itself).
	 */
	public final void updateView(boolean showHiddenFiles, int sortField, boolean ascending)
	{
		FileComparator comparator = new FileComparator(sortField, ascending);
		// Only the two known pane kinds get the comparator; any other pane ignores the call.
		if (this instanceof FileBrowserPanel)
		{
			((FileBrowserPanel) this).fileModel.comparator = comparator;
			((FileBrowserPanel) this).fileModel.reloadFiles();
		}
		else if (this instanceof RemoteDirectoryPanel)
		{
			((RemoteDirectoryPanel) this).directoryModel.comparator = comparator;
			((RemoteDirectoryPanel) this).directoryModel.reload(false);
		}
	}

	public final boolean isSyncBrowsing()
	{
		if (syncPeer != null)
		{
			return true;
		}
		return false;
	}

	private void setSyncPeer(FilePanel content)
	{
		if (content == null)
		{
			this.syncPeer = null;
		}
		else
		{
			this.syncPeer = content;
		}
	}

	/**
	 * Adds the folder to its site's history (most recent last, at most the
	 * configured number) and lets a synchronized peer panel follow.
	 */
	protected final void recordHistory(FileEntry from, FileEntry to)
	{
		ActionHandler site = to.getSite();
		if (site != null)
		{
			int max = GlobalOptions.getInstance().getHistoryNumber();
			List history = site.getHistory();
			// Removing before adding moves a revisited folder to the end. With max 3 and history
			// [A, B, C], visiting B gives [A, C, B]; visiting D then gives [A, C, B, D], and the
			// oldest entry, A, is dropped. The stored path list is trimmed the same way.
			history.remove(to);
			history.add(to);
			while (history.size() > max)
				history.remove(0);
			List<String> paths = BookmarkStore.getInstance().getHistory(site.getId());
			paths.remove(to.getPath());
			paths.add(to.getPath());
			while (paths.size() > max)
				paths.remove(0);
		}
		syncNavigate(from, to);
	}

	/**
	 * Mirrors a move from localFile to remoteFile in the peer pane. It finds the nearest ancestor
	 * of the old folder that is also an ancestor of the new one, counting the levels climbed. It
	 * then moves the peer's current folder up that many levels and down the path that the new
	 * folder has below that ancestor.
	 */
	protected final void syncNavigate(FileEntry localFile, FileEntry remoteFile)
	{
		if (isSyncBrowsing() && syncActive)
		{
			FileEntry peerFile = syncPeer.getSelectedItem();
			if (peerFile != null)
			{
				// Find the closest common ancestor and how many levels up it is
				FileEntry f1 = localFile;
				// Example: moving from /a/b to /a/c/d, /a/b is not an ancestor of /a/c/d, so f1
				// becomes /a with level 1; a peer at /x/y then climbs to /x.
				int level = 0;
				boolean found = false;
				while (f1 != null)
				{
					for (FileEntry f2 = remoteFile; f2 != null; f2 = f2.getParentFile())
					{
						if (f1.equals(f2))
						{
							found = true;
							break;
						}
					}
					if (found)
					{
						break;
					}
					f1 = f1.getParentFile();
					level++;
				}
				if (found)
				{
					for (; peerFile != null && level > 0; peerFile = peerFile.getParentFile(), level--)
					{
					}
					if (peerFile != null)
					{
						String absLocalPath = f1.getPath();
						String absRemotePath = remoteFile.getPath();
						if (absLocalPath != null && absRemotePath != null)
						{
							String localPath = ".";
							try
							{
								if (absRemotePath.equals(absLocalPath))
								{
									localPath = ".";
								}
								else
								{
									// the common folder ends with its separator only at the root ("/")
									int cut = absLocalPath.endsWith("/") || absLocalPath.endsWith(File.separator) ? 0 : 1;
									// Continuing the example, '/a/c/d' minus '/a' and its
									// separator is 'c/d', so the peer goes to /x/c/d. From the
									// root '/' to '/c' the cut is 0 and the rest is 'c'. Equal
									// paths map to '.'.
									localPath = absRemotePath.substring(absLocalPath.length() + cut);
								}
							}
							catch (Exception e)
							{
								log.error("Sync browsing get relative path error: " + e.getMessage());
							}
							if (peerFile.isRemote())
							{
								FtpFile dest = FtpFile.resolve((FtpFile) peerFile, localPath);
								// Cleared before the peer moves, so a syncNavigate call on the
								// peer during its move does nothing instead of mirroring back;
								// both flags are set true again at the end.
								syncPeer.syncActive = false;
								((RemoteDirectoryPanel) syncPeer).setCurrentDirectory(dest);
							}
							else
							{
								FileEntry dest = FileEntry.resolve(peerFile, localPath);
								if (dest != null)
								{
									syncPeer.syncActive = false;
									((FileBrowserPanel) syncPeer).setCurrentDirectory(dest);
								}
							}
						}
					}
				}
			}
		}
		syncActive = true;
		if (isSyncBrowsing())
		{
			syncPeer.syncActive = true;
		}
	}

	protected void openShell()
	{
		throw new RuntimeException("Not supported function!");
	}

	/**
	 * Selects every row from 1 on, leaving out the parent-folder row, and records each entry in
	 * selectedItems.
	 */
	public final void selectAll()
	{
		for (int i = 1; i < fileTable.getRowCount(); i++)
		{
			FileEntry entry = (FileEntry) fileTable.getValueAt(i, 0);
			if (entry != null)
			{
				selectedItems.put(entry, entry);
			}
		}
		if (fileTable.getRowCount() > 0)
		{
			fileTable.setRowSelectionInterval(1, fileTable.getRowCount() - 1);
		}
	}

	/**
	 * Flips each row from 1 on. A row that is neither selected nor recorded becomes selected and
	 * recorded; every other row is deselected and removed from the map.
	 */
	public final void invertSelection()
	{
		for (int i = 1; i < fileTable.getRowCount(); i++)
		{
			FileEntry entry = (FileEntry) fileTable.getValueAt(i, 0);
			if (entry != null)
			{
				if (selectedItems.get(entry) == null && !fileTable.isRowSelected(i))
				{
					fileTable.addRowSelectionInterval(i, i);
					selectedItems.put(entry, entry);
				}
				else
				{
					fileTable.removeRowSelectionInterval(i, i);
					selectedItems.remove(entry);
				}
			}
		}
	}

	public final void clearSelection()
	{
		fileTable.removeRowSelectionInterval(0, fileTable.getRowCount() - 1);
		selectedItems.clear();
	}

	/**
	 * With fast false, first asks for a query pre-filled with value and does nothing on cancel or
	 * an empty query; otherwise searches for value directly. Either way, a failed search shows a
	 * browser hint.
	 */
	protected static void searchWeb(String value, boolean fast)
	{
		if (fast == false)
		{
			String query = JOptionPane.showInputDialog("Your query", value);
			if (query != null && !query.equals("") && !IndexFormatter.search(query))
			{
				JOptionPane.showMessageDialog(null, Translations.getMessage("Failed to connect to the search URL. Please check your web browser setting in Java or use command 'javaws -viewer'."));
			}
			return;
		}
		if (!IndexFormatter.search(value))
		{
			JOptionPane.showMessageDialog(null, Translations.getMessage("Failed to connect to the search URL. Please check your web browser setting in Java or use command 'javaws -viewer'."));
		}
	}

	protected void openBookmark(String path)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	protected void goParent()
	{
		throw new RuntimeException("Not supported function!");
	}

	protected final void moveSelected()
	{
		transferSelectedTo(false, true);
	}

	protected boolean canGoUp()
	{
		throw new RuntimeException("Not supported function!");
	}

	/**
	 * Builds all eight columns, model indexes 0 to 7, and hides those missing from the stored
	 * local or remote column list for this kind of pane. The zero margin keeps the columns flush.
	 */
	public final FileColumnModel createColumnModel()
	{
		FileColumnModel cm = new FileColumnModel();
		for (int i = 0; i <= 7; i++)
		{
			TableColumn column = new TableColumn(i);
			column.setHeaderValue(AppResources.columnNames[i]);
			cm.addColumn(column);
			cm.setColumnVisible(column, BookmarkStore.getInstance().containsColumn(!isRemote(), i));
		}
		cm.setColumnMargin(0);
		return cm;
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	protected final FileColumnModel getColumnModel2()
	{
		if (columnModel == null)
		{
			columnModel = createColumnModel();
		}
		return columnModel;
	}

	/**
	 * Local panes offer columns 0 to 3 and remote panes columns 0 to 7, as checkboxes ticked from
	 * the stored column list. Column 0 is shown but disabled, because ColumnToggleAction never
	 * removes it.
	 */
	protected final void rebuildViewMenu()
	{
		viewMenu.removeAll();
		if (!isRemote())
		{
			JCheckBoxMenuItem column = new JCheckBoxMenuItem(new ColumnToggleAction(0));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 0));
			column.setEnabled(false);
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(1));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 1));
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(2));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 2));
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(3));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 3));
			viewMenu.add(column);
		}
		else
		{
			JCheckBoxMenuItem column = new JCheckBoxMenuItem(new ColumnToggleAction(0));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 0));
			column.setEnabled(false);
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(1));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 1));
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(2));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 2));
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(3));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 3));
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(4));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 4));
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(5));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 5));
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(6));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 6));
			column.setEnabled(true);
			viewMenu.add(column);
			column = new JCheckBoxMenuItem(new ColumnToggleAction(7));
			column.setSelected(BookmarkStore.getInstance().containsColumn(!isRemote(), 7));
			viewMenu.add(column);
		}
	}

	/**
	 * Lists the current site's history newest first, skipping entries from other sites and marking
	 * the current folder in blue. An empty list gives a disabled no-history item; otherwise a
	 * separator and Clear All History follow.
	 */
	protected final void rebuildHistoryMenu()
	{
		historyMenu.removeAll();
		if (getSelectedItem() == null)
		{
			return;
		}
		List list = getSelectedItem().getSite().getHistory();
		String siteID = getSelectedItem().getSite().getId();

		for (int i = list.size() - 1; i >= 0; i--)
		{
			FileEntry historyEntry = (FileEntry) list.get(i);
			if (siteID.equals(historyEntry.getSite().getId()) == false)
			{
				continue;
			}
			try
			{
				JMenuItem item = historyMenu.add(new HistoryItemAction(historyEntry));
				item.setFont(GlobalOptions.getInstance().getTablesFont());
				if (historyEntry.equals(getSelectedItem()))
				{
					item.setForeground(Color.BLUE);
				}
			}
			catch (IOException e)
			{
				log.error(e);
			}
		}
		// Tests the size of the unfiltered list, so if every entry was skipped the menu shows only
		// the separator and the clear item.
		if (list.size() == 0)
		{
			JMenuItem historyItem = new JMenuItem(ResourceBundle.getBundle("resources/bundle/strings").getString("No_History_Found"));
			historyMenu.add(historyItem).setEnabled(false);
		}
		else
		{
			historyMenu.addSeparator();
			historyMenu.add(clearHistoryAction);
		}
	}

	/**
	 * A local pane facing a remote pane whose site has a saved local path, set by SavePathAction,
	 * offers that path first. The site's bookmarks follow, with blank ones skipped and the current
	 * folder in blue. Remove Current Directory replaces Add when the current folder is bookmarked,
	 * and Edit always ends the menu.
	 */
	public final void rebuildBookmarkMenu()
	{
		bookmarkMenu.removeAll();
		bookmarkMenu.setFont(GlobalOptions.getInstance().getTablesFont());
		boolean selected = false;
		if (getSelectedItem() == null)
		{
			return;
		}
		// Add the local path of the connected site for the local panel
		FilePanel other = (FilePanel) AppResources.getInstance().getOtherSite();
		FileEntry entry;
		Site site;
		if (!this.isRemote() && other != null && other instanceof RemoteDirectoryPanel && (entry = other.getSelectedItem()) != null && (site = (Site) entry.getSite()) != null
				&& site.localPath != null && !site.localPath.equals(""))
		{
			BookmarkItemAction action = new BookmarkItemAction(site.localPath);
			JMenuItem item = bookmarkMenu.add(action);
			item.setFont(GlobalOptions.getInstance().getTablesFont());
			bookmarkMenu.addSeparator();
		}
		BookmarkStore.getInstance();
		List bookmarkList = BookmarkStore.getInstance().getBookmarks(getSelectedItem().getSite().getId());
		for (int i = 0; i < bookmarkList.size(); i++)
		{
			String path = (String) bookmarkList.get(i);
			if (path.trim().equals(""))
				continue;
			BookmarkItemAction action = new BookmarkItemAction(path);
			JMenuItem item = bookmarkMenu.add(action);
			item.setFont(GlobalOptions.getInstance().getTablesFont());
			try
			{
				if (path.equals(getSelectedItem().getPath()))
				{
					selected = true;
					item.setForeground(Color.BLUE);
				}
			}
			catch (Exception e)
			{
				log.error(e);
			}
		}
		if (bookmarkList.size() > 0)
		{
			bookmarkMenu.addSeparator();
		}
		if (selected)
		{
			JMenuItem addItem = bookmarkMenu.add(removeBookmarkAction);
			addItem.setFont(GlobalOptions.getInstance().getTablesFont());
		}
		else
		{
			JMenuItem addItem = bookmarkMenu.add(addBookmarkAction);
			addItem.setFont(GlobalOptions.getInstance().getTablesFont());
		}
		JMenuItem editItem = bookmarkMenu.add(editBookmarkAction);
		editItem.setFont(GlobalOptions.getInstance().getTablesFont());
	}

	/**
	 * Puts the site manager first. When disconnected with a current item, it adds Reconnect to
	 * that folder. Then come all bookmarked sites, the bookmarks manager, and whatever
	 * extendConnectMenu() adds.
	 */
	public final void rebuildConnectMenu()
	{
		connectMenu.removeAll();
		connectMenu.add(AppResources.getInstance().mainContainer.siteManagerAction);
		if (!isConnected() && getSelectedItem() != null)
		{
			connectMenu.add(new ReconnectAction((FtpFile) getSelectedItem()));
			connectMenu.addSeparator();
		}
		fillBookmarkMenu(connectMenu);
		connectMenu.addSeparator();
		connectMenu.add(new OpenBookmarksManagerAction(this));
		extendConnectMenu();
	}

	/**
	 * Adds site to the quick-connect category unless a matching site is already there (isSameSite
	 * with true), saves, and in either case connects the pane to the site's default path. A
	 * bookmark root with fewer than two folders is logged, the search is skipped, and the site is
	 * added.
	 */
	public static void addBookmark(FilePanel panel, Site site)
	{
		BookmarkRoot root = BookmarkStore2.getInstance().getBookmarkRoot();
		List cats = root.getFolders();
		if (cats.size() != 2)
		{
			log.error("The category number in bookmarks is not correct");
		}
		boolean added = false;
		if (cats.size() >= 2)
		{
			BookmarkFolder category = BookmarkStore2.getInstance().getQuickCategory();
			List sites = category.getSites();
			Iterator it = sites.iterator();
			while (it.hasNext())
			{
				SiteEntry entry = (SiteEntry) it.next();
				Site existing = AppResources.getInstance().findSite(entry.getId());

				if (existing != null && site.isSameSite(existing, true))
				{
					added = true;
					break;
				}
			}
		}

		if (added == false)
		{
			BookmarkStore2 store = BookmarkStore2.getInstance();
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) store.getQuickNode();
			if (node != null)
				store.addSite(node, site);
			store.save(true);
		}
		panel.navigateTo(FtpFile.ofSite(site, site.path), false);
	}

	/**
	 * Fills menu with Quick Connect, a submenu for the first top folder (the quick category), and
	 * the second folder's contents placed directly at top level. A separator precedes those
	 * contents only when that folder is not empty.
	 */
	public final void fillBookmarkMenu(JPopupMenu menu)
	{
		BookmarkRoot root = BookmarkStore2.getInstance().getBookmarkRoot();
		List cats = root.getFolders();
		if (cats.size() != 2)
		{
			log.error("The category number in bookmarks is not correct");
		}
		JMenuItem quickConnectItem = new JMenuItem(AppResources.getInstance().mainContainer.quickConnectAction);
		quickConnectItem.setFont(GlobalOptions.getInstance().getTablesFont());
		menu.add(quickConnectItem);

		if (cats.size() >= 2)
		{
			JMenu quickMenu = new JMenu(BookmarkStore2.QUICK_CAT_DISPLAY_NAME);
			quickMenu.setIcon(AppResources.bookmarksQuickIcon);
			quickMenu.setFont(GlobalOptions.getInstance().getTablesFont());
			addBookmarkMenuItems(quickMenu, (BookmarkFolder) cats.get(0));
			menu.add(quickMenu);

			BookmarkFolder category = (BookmarkFolder) cats.get(1);
			if (!category.getFolders().isEmpty() || !category.getSites().isEmpty())
				menu.addSeparator();
			addBookmarkMenuItems(menu, category);
		}
	}

	/**
	 * Adds child folders first, as nested submenus built recursively, then one connect item per
	 * site. Bookmarks whose site id no longer resolves are skipped.
	 */
	private void addBookmarkMenuItems(JMenu menu, BookmarkFolder cat)
	{
		for (BookmarkFolder child : (List<BookmarkFolder>) cat.getFolders())
		{
			JMenu subMenu = new JMenu(child.getName());
			subMenu.setIcon(AppResources.getInstance().getChooserHelper().getFolderIcon());
			subMenu.setFont(GlobalOptions.getInstance().getTablesFont());
			menu.add(subMenu);
			addBookmarkMenuItems(subMenu, child);
		}
		for (SiteEntry bookmark : (List<SiteEntry>) cat.getSites())
		{
			Site site = AppResources.getInstance().findSite(bookmark.getId());
			if (site != null)
			{
				JMenuItem item = new JMenuItem(new SiteConnectAction(site));
				item.setIcon(AppResources.getInstance().getChooserHelper().getSiteIcon(site));
				item.setFont(GlobalOptions.getInstance().getTablesFont());
				menu.add(item);
			}
		}
	}

	/**
	 * Same as the JMenu overload; JMenu and JPopupMenu each declare add(JMenuItem) separately, so
	 * each needs its own version.
	 */
	private void addBookmarkMenuItems(JPopupMenu menu, BookmarkFolder cat)
	{
		for (BookmarkFolder child : (List<BookmarkFolder>) cat.getFolders())
		{
			JMenu subMenu = new JMenu(child.getName());
			subMenu.setIcon(AppResources.getInstance().getChooserHelper().getFolderIcon());
			subMenu.setFont(GlobalOptions.getInstance().getTablesFont());
			menu.add(subMenu);
			addBookmarkMenuItems(subMenu, child);
		}
		for (SiteEntry bookmark : (List<SiteEntry>) cat.getSites())
		{
			Site site = AppResources.getInstance().findSite(bookmark.getId());
			if (site != null)
			{
				JMenuItem item = new JMenuItem(new SiteConnectAction(site));
				item.setIcon(AppResources.getInstance().getChooserHelper().getSiteIcon(site));
				item.setFont(GlobalOptions.getInstance().getTablesFont());
				menu.add(item);
			}
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean canDisconnect()
	{
		return false;
	}

	/**
	 * Records the connection state and repaints the table when it changes. It then refreshes this
	 * pane's actions and the main container's, and enables the path combo when connected or when a
	 * current folder exists.
	 */
	public final void setConnected(boolean connected)
	{
		if (this.connected != connected && fileTable != null)
		{
			fileTable.repaint();
		}
		this.connected = connected;
		updateActionStates();
		disconnectAction.setEnabled(disconnectAction.isEnabled());
		connectAction.setEnabled(connectAction.isEnabled());
		upAction.setEnabled(upAction.isEnabled());
		historyAction.setEnabled(historyAction.isEnabled());
		bookmarkAction.setEnabled(bookmarkAction.isEnabled());
		syncBrowsingAction.setEnabled(syncBrowsingAction.isEnabled());
		if (pathCombo != null)
		{
			pathCombo.setEnabled(connected || getSelectedItem() != null);
		}
		AppResources.getInstance().mainContainer.updateActions();
	}

	public void selectRow(int index)
	{
		throw new UnsupportedOperationException("Function not implemented");
	}

	/**
	 * Mouse handler for a JList that turns on dragging when the pointer enters and handles slow
	 * second clicks on the file table.
	 */
	public final class ListMouseHandler extends MouseAdapter
	{
		private JList list = null;

		public ListMouseHandler(JList list)
		{
			this.list = list;
		}

		@Override
		public final void mouseEntered(MouseEvent e)
		{
			// Enable the drag and drop
			if (!list.getDragEnabled())
				list.setDragEnabled(true);
		}

		@Override
		public final void mouseClicked(MouseEvent e)
		{
			Object source = e.getSource();
			int clickCount = e.getClickCount();
			if (source == fileTable && Platform.isLeftClick(e))
			{
				// A single click on the same name cell as the previous click qualifies when it is
				// not row 0, is in model column 0 and the table has focus. It waits 800 ms on a
				// new thread and then starts editing. Editing is skipped if a double click set
				// lastRenameTime within the last second or if the clicked row has changed.
				if (clickCount == 1 && System.currentTimeMillis() - lastClickTime > EDIT_NAME_CLICK_DELAY)
				{
					// Start the name editor when the same name cell is clicked again
					int x = e.getX();
					Point p = new Point(x, e.getY());
					final int row = fileTable.rowAtPoint(p);
					int column = fileTable.columnAtPoint(p);
					final int col = fileTable.convertColumnIndexToModel(column);
					if (row == lastClickRow && row != 0 && col == 0 && fileTable.hasFocus() && System.currentTimeMillis() - 0L > 100L)
					{
						new Thread()
						{
							@Override
							public final void run()
							{
								try
								{
									sleep(800L);
								}
								catch (InterruptedException itse)
								{
								}
								if (System.currentTimeMillis() - lastRenameTime > 1000L && row == lastClickRow && col == 0)
								{
									if (!fileTable.isEditing())
										cellEditor.editable = true;
									fileTable.editCellAt(row, 0);
									cellEditor.editorField.selectBaseName();
									cellEditor.editable = false;
								}
							}
						}.start();
					}
					return;
				}
				// Any even click count (2, 4 and so on) counts as a double click. It records
				// lastRenameTime, which cancels a pending rename, and selects the clicked index.
				if (clickCount % 2 == 0 && clickCount > 0)
				{
					lastRenameTime = System.currentTimeMillis();
					int index = list.locationToIndex(e.getPoint());
					selectRow(index);
				}
			}
		}
	}

	/**
	 * On a left press, opens the bookmark popup directly below the button, rebuilt each time, and
	 * only when the pane has a current folder.
	 */
	final class BookmarkButtonListener extends MouseAdapter
	{
		@Override
		public final void mousePressed(MouseEvent e)
		{
			if (SwingUtilities.isLeftMouseButton(e) && getSelectedItem() != null)
			{
				updateActionStates();
				AppResources.getInstance().setActiveSite(FilePanel.this);
				fileTable.requestFocus();
				rebuildBookmarkMenu();
				bookmarkMenu.show(e.getComponent(), 0, bookmarkButton.getHeight());
			}
		}

		@Override
		public final void mouseReleased(MouseEvent e)
		{
		}
	}

	/**
	 * On a left press, opens the rebuilt history popup below the button when the pane has a
	 * current folder.
	 */
	final class HistoryButtonListener extends MouseAdapter
	{
		@Override
		public final void mousePressed(MouseEvent e)
		{
			if (SwingUtilities.isLeftMouseButton(e) && getSelectedItem() != null)
			{
				rebuildHistoryMenu();
				historyMenu.show(e.getComponent(), 0, historyButton.getHeight());
			}
		}

		@Override
		public final void mouseReleased(MouseEvent e)
		{
		}
	}

	/**
	 * Shows the connect popup, rebuilt each time, only while the pane is disconnected.
	 */
	final class ConnectButtonListener extends MouseAdapter
	{
		@Override
		public final void mousePressed(MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1 && !isConnected())
			{
				rebuildConnectMenu();
				connectMenu.show(e.getComponent(), 0, connectButton.getHeight());
			}
		}

		@Override
		public final void mouseReleased(MouseEvent e)
		{
		}
	}

	/**
	 * Checks both press and release because Swing reports the popup trigger on press on some
	 * platforms and on release on others.
	 */
	final class TablePopupListener extends MouseAdapter
	{
		@Override
		public final void mousePressed(MouseEvent e)
		{
			handlePopup(e);
		}

		@Override
		public final void mouseReleased(MouseEvent e)
		{
			handlePopup(e);
		}

		private void handlePopup(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				updateActionStates();
				AppResources.getInstance().setActiveSite(FilePanel.this);
				fileTable.requestFocus();
				showContextMenu(e);
				contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * The Actions button shows the same context menu as a right-click, anchored below the button.
	 */
	final class ActionsButtonListener extends MouseAdapter
	{
		@Override
		public final void mousePressed(MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				updateActionStates();
				AppResources.getInstance().setActiveSite(FilePanel.this);
				fileTable.requestFocus();
				showContextMenu(e);
				contextMenu.show(e.getComponent(), 0, actionsButton.getHeight());
			}
		}

		@Override
		public final void mouseReleased(MouseEvent e)
		{
		}
	}

	/**
	 * Opens PropertiesDialog on tab 0. The queue variant, used in the Queue Operation submenu, is
	 * disabled without a license. Any selected row enables it, row 0 included.
	 */
	public final class PropertiesAction extends ContentAction
	{
		private boolean queue = false;

		protected PropertiesAction(boolean queue)
		{
			super(((queue) ? Translations.getMessage("Change Properties") : Translations.getMessage("Properties")) + "...", null, Translations.getMessage("Show the properties of the selected files"), null, queue ? "queue_change_properties" : "properties");
			this.queue = queue;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			openQueueDialog(queue, 0);
		}

		@Override
		public final boolean isEnabled()
		{
			if (queue && !LicenseInfo.getInstance().registered)
			{
				return false;
			}
			if (fileTable != null && fileTable.getSelectedRow() >= 0)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Menu item that opens PropertiesDialog on a fixed tab; the context menu uses tab 0 for CHMOD
	 * or ACL, 1 for metadata and 2 for log settings.
	 */
	public final class OptionAction extends ContentAction
	{
		private boolean queue = false;
		private int tab = 0;

		protected OptionAction(String name, boolean queue, int tab)
		{
			super(name, null, null, null, null);
			this.queue = queue;
			this.tab = tab;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			openQueueDialog(queue, tab);
		}

		@Override
		public final boolean isEnabled()
		{
			if (fileTable != null && fileTable.getSelectedRow() >= 0)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Asks for a command and queues a CommandOption job for the current folder, with this pane as
	 * sink; cancelling queues nothing.
	 */
	public final class SendCommandAction extends ContentAction
	{
		protected SendCommandAction()
		{
			super(Translations.getMessage("Send command") + "...", null, null, null, "queue_send_command");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			FileEntry item = getSelectedItem();
			String command;
			if (item != null && (command = JOptionPane.showInputDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Send command"), "")) != null)
			{
				CommandOption cmd = new CommandOption();
				cmd.source = item;
				cmd.sourceSink = FilePanel.this;
				cmd.command = command;
				AppResources.getInstance().filePanel.appendItems(new TransferJob[]
				{ cmd });
			}
		}
	}

	/**
	 * Delegates to deleteSelected with the queue flag. It needs a selected row other than the
	 * parent row, and the queue variant also needs a license.
	 */
	public final class DeleteAction extends ContentAction
	{
		private boolean queue = false;

		protected DeleteAction(boolean queue)
		{
			super(Translations.getMessage("Delete"), null, Translations.getMessage("Permanently delete the selected file"), null, queue ? "queue_delete_file" : "delete_file");
			this.queue = queue;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			deleteSelected(queue);
		}

		@Override
		public final boolean isEnabled()
		{
			if (queue && !LicenseInfo.getInstance().registered)
			{
				return false;
			}
			if (fileTable != null && fileTable.getSelectedRow() > 0)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * The queue variant gets no key-binding id. Enabled only outside an active edit, with a real
	 * row selected, and never on Glacier.
	 */
	public final class RenameAction extends ContentAction
	{
		private boolean queue = false;

		protected RenameAction(boolean queue)
		{
			super(Translations.getMessage("Rename"), null, Translations.getMessage("Rename_the_selected_file"), null, queue ? null : "rename");
			this.queue = queue;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			renameSelected(queue);
		}

		@Override
		public final boolean isEnabled()
		{
			if (fileTable != null && !fileTable.isEditing() && fileTable.getSelectedRow() > 0)
			{
				Site site = getSelectedSite();
				// Renaming is not allowed on Glacier
				if (site != null && site.isGlacier())
					return false;
				return true;
			}
			return false;
		}
	}

	/**
	 * Runs the single selected local file with its folder as the working directory. It then
	 * records an 'Execute' association of type 1 at the front of the file extension's list and
	 * saves it. That makes it the default for openItem, and the context menu then skips its
	 * separate Execute entry.
	 */
	public final class ExecuteAction extends ContentAction
	{
		protected ExecuteAction()
		{
			super(Translations.getMessage("Execute"), null, Translations.getMessage("Execute the selected file"), null, "execute");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			int row = fileTable.getSelectedRow();
			FileEntry entry1;
			if (fileTable.getSelectedRowCount() == 1 && row > 0 && FilePanel.this instanceof FileBrowserPanel
					&& (entry1 = (FileEntry) fileTable.getValueAt(row, 0)) != null && entry1.isFile())
			{
				try
				{
					Platform.execute(entry1.getPath(), "", entry1.getFile().getParentFile(),
					 null);
				}
				catch (IOException e2)
				{
					if (AppResources.getInstance().createSourcePanel((ContentView) null) != null)
						AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning("Failed to open " + entry1.getPath());
				}
				// Remember "Execute" as the first association of this extension
				Association a = new Association("Execute", "%file", "", 1);
				String ext = NameSorter.getExtension(entry1.getName());
				if (ext == null)
					ext = entry1.getName();
				Vector vector = FileAssociations.getInstance().getAssociations(ext);
				vector.remove(a);
				vector.add(0, a);
				FileAssociations.getInstance().save();
			}
		}
	}

	/**
	 * Edits the single selected file through editItem. When the file is larger than
	 * AppResources.EDIT_SAVE_SIZE it asks first: No cancels, while closing the dialog continues.
	 */
	public final class EditAction extends ContentAction
	{
		protected EditAction()
		{
			super(((FilePanel.this.isRemote() && !LicenseInfo.getInstance().registered) ? Translations.PRO_PREFIX : "") + Translations.getMessage("Edit"), AppResources.editIcon, Translations.getMessage("Edit the selected file"), null, "edit");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			int row = fileTable.getSelectedRow();
			FileEntry entry1;
			if (fileTable.getSelectedRowCount() == 1 && row > 0 && (entry1 = (FileEntry) fileTable.getValueAt(row, 0)) != null && entry1.isFile())
			{
				// Check the file size
				if (entry1.getSize() > AppResources.EDIT_SAVE_SIZE)
				{
					int confirm = JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame, Translations.getMessage("The file's size is quite big") + ": " + IndexFormatter.formatSize(entry1.getSize()) + ", " + Translations.getMessage("are you sure to edit it?"), Translations.getMessage("Confirm Editing"), JOptionPane.YES_NO_OPTION);

					if (confirm == JOptionPane.NO_OPTION)
					{
						return;
					}
				}

				editItem(entry1);
			}
		}

		/**
		 * Remote editing needs a license and a live connection; Glacier files are never editable.
		 */
		@Override
		public final boolean isEnabled()
		{
			if (isRemote() && (!LicenseInfo.getInstance().registered || !isConnected()))
			{
				return false;
			}
			Site site = getSelectedSite();
			if (site != null && site.isGlacier())
				return false;
			return true;
		}
	}

	/**
	 * Toggles one column in the stored local or remote column list, keeping that list in ascending
	 * order, then tells the main container to apply the stored state. Column 0 is never changed.
	 */
	public final class ColumnToggleAction extends ContentAction
	{
		private int column = 0;

		protected ColumnToggleAction(int column)
		{
			super(AppResources.columnNames[column], null, null, null, null);
			this.column = column;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			BookmarkStore store = BookmarkStore.getInstance();
			boolean local = !isRemote();
			boolean selected = ((JCheckBoxMenuItem) e.getSource()).isSelected();
			// The first column is always shown
			if (column != 0)
			{
				List columns;
				if (local)
				{
					columns = store.localColumns;
				}
				else
				{
					columns = store.remoteColumns;
				}
				if (selected)
				{
					int i;
					// Inserts before the first larger value: [0, 1, 3] with column 2 stops at i =
					// 2 and gives [0, 1, 2, 3]. If the column is already present, only the update
					// runs.
					for (i = 0; i < columns.size(); i++)
					{
						Integer value = (Integer) columns.get(i);
						if (value.intValue() == column)
						{
							AppResources.getInstance().mainContainer.updateColumn(!isRemote(), column, BookmarkStore.getInstance().containsColumn(!isRemote(), column));
							return;
						}
						if (value.intValue() > column)
						{
							break;
						}
					}
					columns.add(i, Integer.valueOf(column));
				}
				else
				{
					// Integer.valueOf makes this remove(Object), which deletes the value rather
					// than the element at that index.
					columns.remove(Integer.valueOf(column));
				}
			}
			AppResources.getInstance().mainContainer.updateColumn(!isRemote(), column, BookmarkStore.getInstance().containsColumn(!isRemote(), column));
		}
	}

	/**
	 * For the single selected blob-storage entry, runs a BucketPolicyTask in the background for
	 * its bucket. A missing bucket name, or one equal to the separator (the root), does nothing.
	 */
	public final class BucketPolicyAction extends ContentAction
	{
		protected BucketPolicyAction()
		{
			super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Bucket Policy") + "...", null, null, null, "bucket_policy");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			int row = fileTable.getSelectedRow();
			FileEntry item;
			if (fileTable.getSelectedRowCount() == 1 && row > 0 && (item = (FileEntry) fileTable.getValueAt(row, 0)) != null
					&& item.isRemote() && ((Site) item.getSite()).isBlobStorage())
			{
				RemoteDirectoryModel model = ((RemoteDirectoryPanel) FilePanel.this).directoryModel;
				FtpFile file = (FtpFile) item;
				Site site = (Site) file.getSite();
				if (site.isBlobStorage())
				{
					String bucketName = S3Session.getBucketName(file.getPath());
					if (bucketName == null || bucketName.equals(site.getPathSeparator()))
					{
						return;
					}
					RemoteDirectoryModel.runInBackground(new BucketPolicyTask(model, file, bucketName));
				}
			}
		}

		@Override
		public final boolean isEnabled()
		{
			LicenseInfo cs = LicenseInfo.getInstance();
			if (!cs.registered)
			{
				return false;
			}
			if (isRemote() && !isConnected())
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Views the single selected file; disabled on a disconnected remote pane and on Glacier.
	 */
	public final class ViewAction extends ContentAction
	{
		protected ViewAction()
		{
			super(Translations.getMessage("View"), AppResources.viewIcon, Translations.getMessage("View_the_selected_file"), null, "view");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			int row = fileTable.getSelectedRow();
			FileEntry entry1;
			if (fileTable.getSelectedRowCount() == 1 && row > 0 && (entry1 = (FileEntry) fileTable.getValueAt(row, 0)) != null && entry1.isFile())
			{
				viewItem(entry1);
			}
		}

		@Override
		public final boolean isEnabled()
		{
			if (isRemote() && !isConnected())
			{
				return false;
			}
			Site site = getSelectedSite();
			if (site != null && site.isGlacier())
				return false;
			return true;
		}
	}

	/**
	 * Starts its directory-model task on a new thread, on remote panes only.
	 */
	public final class ShowLocksAction extends ContentAction
	{
		protected ShowLocksAction()
		{
			super(Translations.getMessage("Show Locks"), null, null, null, "resource_locks");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			if (isRemote())
			{
				Thread thread = new Thread(new RemoveLockTask(((RemoteDirectoryPanel) FilePanel.this).directoryModel));
				thread.start();
			}
		}
	}

	/**
	 * Opens the distribution dialog for a blob-storage bucket. At the site root, where the current
	 * folder has no parent, the selected row's bucket is used; deeper down, the current folder
	 * itself is used.
	 */
	public final class CloudFrontAction extends ContentAction
	{
		protected CloudFrontAction()
		{
			super(((LicenseInfo.getInstance().registered) ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Manage CloudFront Distributions") + "...", null, null, null, "list_distribution");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			FileEntry entry1 = getSelectedItem();
			if (isRemote() && entry1 != null && ((Site) entry1.getSite()).isBlobStorage())
			{
				FtpFile ra = null;
				if (entry1.getParentFile() == null)
				{
					int row = fileTable.getSelectedRow();
					if (row > 0)
					{
						ra = (FtpFile) fileTable.getValueAt(row, 0);
					}
				}
				else
				{
					ra = (FtpFile) entry1;
				}
				if (ra != null)
				{
					DistributionListDialog dialog = new DistributionListDialog(AppResources.getInstance().mainFrame, ra, FilePanel.this);
					DialogUtils.center(AppResources.getInstance().mainFrame, dialog);
					dialog.setVisible(true);
				}
			}
		}

		@Override
		public final boolean isEnabled()
		{
			return LicenseInfo.getInstance().registered;
		}
	}

	/**
	 * Removes the bucket from the site settings, and reloads the listing only if it had been
	 * mounted there.
	 */
	public final class UnmountAction extends ContentAction
	{
		private FtpFile file = null;

		protected UnmountAction(FtpFile file)
		{
			super(Translations.getMessage("Unmount") + " " + S3Session.getBucketName(file.getPath()), null, null, null, null);
			this.file = file;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			String bucketName = S3Session.getBucketName(file.getPath());
			if (bucketName != null && ((Site) getSelectedItem().getSite()).getSettings().remove(bucketName) != null)
			{
				reloadListing();
			}
		}
	}

	/**
	 * Registers a bucket name typed by the user as an S3Bucket in the current site's settings,
	 * which makes showContextMenu treat it as mounted, then reloads the listing. Blank input is
	 * ignored.
	 */
	public final class MountBucketAction extends ContentAction
	{
		protected MountBucketAction()
		{
			super(Translations.getMessage("Mount External Bucket") + "...", null, null, null, null);
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			String bucketName = JOptionPane.showInputDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Bucket Name"), Translations.getMessage("Mount External Bucket"), JOptionPane.QUESTION_MESSAGE);
			if (bucketName != null && !bucketName.trim().equals(""))
			{
				Site site = (Site) getSelectedItem().getSite();
				site.getSettings().put(bucketName, new org.jets3t.service.model.S3Bucket(bucketName));
				reloadListing();
			}
		}
	}

	public final class UnlockAction extends ContentAction
	{
		protected UnlockAction()
		{
			super(Translations.getMessage("Unlock"), null, null, null, "resource_unlock");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			if (isRemote())
			{
				Thread thread = new Thread(new UnlockTask(((RemoteDirectoryPanel) FilePanel.this).directoryModel));
				thread.start();
			}
		}
	}

	public final class LockAction extends ContentAction
	{
		protected LockAction()
		{
			super(Translations.getMessage("Lock"), null, null, null, "resource_lock");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			if (isRemote())
			{
				Thread thread = new Thread(new LockTask(((RemoteDirectoryPanel) FilePanel.this).directoryModel));
				thread.start();
			}
		}
	}

	/**
	 * The label shows at most nine characters of value followed by '...', so 'holiday_photos'
	 * appears as 'holiday_p...'; the tooltip holds the full value.
	 */
	public final class SearchWebAction extends ContentAction
	{
		private boolean fast = false;
		private String value = "";

		protected SearchWebAction(String value, boolean fast)
		{
			super(Translations.getMessage("Search Web") + " \"" + (value.length() > 9 ? value.substring(0, 9) + "..." : value) + "\"", null, Translations.getMessage("Search Web") + " " + value, null, "search_web_direct");
			this.fast = true;
			this.value = value;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			searchWeb(value, fast);
		}
	}

	/**
	 * Opens file with one association, showing the icon of the association's program path; remote
	 * use needs a license.
	 */
	public final class OpenWithAction extends ContentAction
	{
		private Association association;
		private FileEntry file;

		protected OpenWithAction(Association association, FileEntry file)
		{
			super(((FilePanel.this.isRemote() && !LicenseInfo.getInstance().registered) ? Translations.PRO_PREFIX : "") + association.name, AppResources.getInstance().getChooserHelper().getIcon(FileEntry.fromPath(association.path)), association.name, null, "open_program");
			this.association = association;
			this.file = file;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			openWith(association, file);
		}

		@Override
		public final boolean isEnabled()
		{
			if (isRemote() && !LicenseInfo.getInstance().registered)
			{
				return false;
			}
			return true;
		}
	}

	public final class MultipleSitesAction extends ContentAction
	{
		protected MultipleSitesAction()
		{
			super(Translations.getMessage("Multiple Sites"), null, null, null, "queue_to_multiple_sites");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			queueToSites();
		}
	}

	/**
	 * Copies the active pane's selection into a fixed target folder through copyTo. Remote targets
	 * show a folder icon and local ones their own icon.
	 */
	public final class QueueToAction extends ContentAction
	{
		private FileEntry target = null;

		protected QueueToAction(FileEntry target)
		{
			super(target.getName(), target.isRemote() ? AppResources.getInstance().getChooserHelper().getFolderIcon() : AppResources.getInstance().getChooserHelper().getIcon(target), target.getPath(), null, "queue_to");
			this.target = target;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			copyTo(target);
		}
	}

	public final class ScheduledTransferAction extends ContentAction
	{
		protected ScheduledTransferAction()
		{
			super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Scheduled Transfer"), null, null, null, "scheduled_transfer");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			upload();
		}

		@Override
		public final boolean isEnabled()
		{
			return LicenseInfo.getInstance().registered;
		}
	}

	public final class TransferAction extends ContentAction
	{
		protected TransferAction()
		{
			super(Translations.getMessage("TransferCopy"), AppResources.transferIcon, Translations.getMessage("TransferCopy the selected files"), null, "transfer");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			download();
		}
	}

	/**
	 * Asks for an archive name in the current folder, pre-filled with file's name, and appends
	 * '.zip' when it is missing ('backup' becomes 'backup.zip'). It then adds the selection
	 * through addToArchive. Local folders get an ArchiveFile and SFTP folders an FtpFile of type
	 * 1; other remote protocols get nothing.
	 */
	public final class NewArchiveAction extends ContentAction
	{
		private FileEntry file = null;

		protected NewArchiveAction(FileEntry file)
		{
			super(Translations.getMessage("Add To Archive") + "...", AppResources.archiveIcon, null, null, "add_to_what_archive");
			this.file = file;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			ArchivePromptDialog dialog = new ArchivePromptDialog(AppResources.getInstance().mainFrame, true, Translations.getMessage("Archive name"), Translations.getMessage("Please input the archive name"), new Object[0], file.getName(), true);
			// Get the current directory
			FileEntry parent = getSelectedItem();
			if (parent != null)
			{
				dialog.file = parent.getFile();
				dialog.setVisible(true);

				// A result of 0 is the confirming choice; any other result ends here.
				if (dialog.result == 0)
				{
					String name = dialog.selectedValue;
					// If the name doesn't end with zip, add .zip as the extension name
					if (!name.endsWith(".zip"))
					{
						name += ".zip";
					}

					FileEntry target = FileEntry.resolve(getSelectedItem(), name);

					FileEntry archFile = null;
					if (parent.isLocal())
					{
						archFile = ArchiveFile.fromPath(target.getPath());
					}
					else
					{
						Site site = (Site) parent.getSite();
						if (site.protocolType == Site.PROTOCOL_SFTP_SSH)
						{
							archFile = FtpFile.resolve((FtpFile) parent, target.getPath());
							((FtpFile) archFile).setType((short) 1);
						}
					}

					if (archFile != null)
					{
						addToArchive(archFile);
					}
				}
				return;
			}
			log.error("Current directory is null");
		}
	}

	/**
	 * Empties both lists that recordHistory maintains: the site's in-memory folder history and the
	 * stored path history.
	 */
	public final class ClearHistoryAction extends ContentAction
	{
		protected ClearHistoryAction()
		{
			super(Translations.getMessage("Clear All History"), AppResources.dirDeleteIcon, null, null, "clear_all_history");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			FileEntry selectedItem = getSelectedItem();
			if (selectedItem != null)
			{
				selectedItem.getSite().getHistory().clear();
				BookmarkStore.getInstance().getHistory(selectedItem.getSite().getId()).clear();
			}
		}
	}

	/**
	 * The label names the target archive; choosing it calls addToArchive with that archive.
	 */
	public final class AddToArchiveAction extends ContentAction
	{
		private FileEntry file = null;

		protected AddToArchiveAction(FileEntry file)
		{
			super(Translations.getMessage("Add to") + " \"" + file.getName() + "\"", AppResources.archiveIcon, null, null, "add_to_archive");
			this.file = file;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			addToArchive(file);
		}
	}

	/**
	 * Local panes pick a target directory in a chooser, shown on a later event-queue turn, and
	 * extract there; entry must then be an ArchiveFile. Remote panes offer the listed directories
	 * plus the history as targets, resolve the answer against the current folder, and extract with
	 * transferItem.
	 */
	public final class ExtractToAction extends ContentAction
	{
		FileEntry entry = null;

		protected ExtractToAction(FileEntry entry)
		{
			super(Translations.getMessage("Extract To") + "...", null, null, null, "extract_to");
			this.entry = entry;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			FileEntry parent = getSelectedItem();
			if (parent == null)
				return;
			if (parent.isLocal())
			{
				File parentFile = parent.getFile();
				JFrame frame = AppResources.getInstance().mainFrame;
				final FileChooserHelper chooser = new FileChooserHelper();
				chooser.setCurrentDirectory(parentFile);
				chooser.setFileSelectionMode(1);
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public final void run()
					{
						int returnVal = chooser.showOpenDialog(AppResources.getInstance().mainFrame);
						if (returnVal == 0)
						{
							File targetDir = chooser.getSelectedFile();
							transferItem((ArchiveFile) entry, FileEntry.fromFile(targetDir));
						}
					}
				});
				return;
			}
			FileEntry currParent = getSelectedItem();
			if (currParent != null)
			{
				// Offer the listed directories and the history as targets
				List history = currParent.getSite().getHistory();
				int len = ((RemoteDirectoryPanel) FilePanel.this).directoryModel.directoryList.size();
				Vector vector = new Vector();
				for (int i = 0; i < len; i++)
				{
					FileEntry dir = (FileEntry) ((RemoteDirectoryPanel) FilePanel.this).directoryModel.getElementAt(i);
					if (dir != null)
						vector.add(dir.getPath());
				}
				for (int i = 0; i < history.size(); i++)
				{
					vector.add(((FileEntry) history.get(i)).getPath());
				}

				Object[] dirs = new Object[vector.size()];
				vector.toArray(dirs);

				ArchivePromptDialog dialog = new ArchivePromptDialog(AppResources.getInstance().mainFrame, true, Translations.getMessage("Extract to"), Translations.getMessage("Please input the target directory"), dirs, getSelectedItem().getPath(), !isRemote());
				dialog.setVisible(true);
				if (dialog.result == 0)
				{
					FtpFile dest = FtpFile.resolve((FtpFile) currParent, dialog.selectedValue);
					transferItem(entry, dest);
				}
			}
		}
	}

	/**
	 * Extracts into the current folder through transferItem.
	 */
	public final class ExtractHereAction extends ContentAction
	{
		private FileEntry file = null;

		protected ExtractHereAction(FileEntry file)
		{
			super(Translations.getMessage("Extract Here"), null, null, null, "extract_here");
			this.file = file;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			transferItem(file, getSelectedItem());
		}
	}

	public final class EnterAction extends ContentAction
	{
		protected EnterAction()
		{
			super("Enter", null, null, null, "enter_pressed");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			enterSelected();
		}
	}

	public final class RevealInFileManagerAction extends ContentAction
	{
		private FileEntry file;

		protected RevealInFileManagerAction(FileEntry file)
		{
			super(Translations.getMessage("Reveal in") + " " + Platform.DEFAULT_FILE_MANAGER_NAME, null, null, null, "open_in_file_manager");
			this.file = file;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			revealInFileManager(file);
		}
	}

	/**
	 * Queues the selection into the other pane with enqueue's last flag set, through moveSelected.
	 */
	public final class MoveAction extends ContentAction
	{
		protected MoveAction()
		{
			super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Move"), AppResources.proIcon, null, null, "move");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			moveSelected();
		}
	}

	/**
	 * Moves the selected remote entries to a directory on the same site, chosen from the listed
	 * directories and the history. Without queue, the directory model moves them at once. With
	 * queue, one type-8 job per entry is added, the same type that queued renames use. Each target
	 * is the chosen folder plus the entry's own name.
	 */
	public final class MoveWithinSiteAction extends ContentAction
	{
		private boolean queue = false;

		protected MoveWithinSiteAction(boolean queue)
		{
			super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Move within same site") + "...", AppResources.proIcon, null, null, "move_to");
			this.queue = queue;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			FileEntry currParent = getSelectedItem();
			if (currParent == null)
			{
				return;
			}
			// Offer the listed directories and the history as targets
			List history = currParent.getSite().getHistory();
			int len = ((RemoteDirectoryPanel) FilePanel.this).directoryModel.directoryList.size();
			Vector vector = new Vector();
			for (int i = 0; i < len; i++)
			{
				FileEntry dir = (FileEntry) ((RemoteDirectoryPanel) FilePanel.this).directoryModel.getElementAt(i);
				if (dir != null)
					vector.add(dir.getPath());
			}
			for (int i = 0; i < history.size(); i++)
			{
				vector.add(((FileEntry) history.get(i)).getPath());
			}
			Object[] dirs = new Object[vector.size()];
			vector.toArray(dirs);

			ArchivePromptDialog dialog = new ArchivePromptDialog(AppResources.getInstance().mainFrame, true, Translations.getMessage("Move within same site"), Translations.getMessage("Please input the target directory"), dirs, getSelectedItem().getPath(), !isRemote());
			dialog.setVisible(true);
			if (dialog.result != 0)
			{
				return;
			}
			int[] selectedRows = fileTable.getSelectedRows();
			if (selectedRows.length == 0)
			{
				log.debug("No file was selected to move to.");
				return;
			}
			List sources = new Vector();
			for (int i = 0; i < selectedRows.length; i++)
			{
				FtpFile file = (FtpFile) fileTable.getModel().getValueAt(selectedRows[i], 0);
				if (file != null)
				{
					sources.add(file);
				}
			}
			if (isRemote())
			{
				if (!queue)
				{
					FtpFile targetDir = FtpFile.resolve((FtpFile) getSelectedItem(), dialog.selectedValue);
					List targets = new Vector();
					for (int i = 0; i < sources.size(); i++)
					{
						targets.add(FtpFile.resolve(targetDir, ((FtpFile) sources.get(i)).getName()));
					}
					((RemoteDirectoryPanel) FilePanel.this).directoryModel.moveFiles(sources, targets);
					return;
				}
				FtpFile targetDir = FtpFile.resolve((FtpFile) getSelectedItem(), dialog.selectedValue);
				List jobs = new ArrayList(sources.size());
				for (int i = 0; i < sources.size(); i++)
				{
					FtpFile source = (FtpFile) sources.get(i);
					FtpFile target = FtpFile.resolve(targetDir, source.getName());
					TransferJob job = new TransferJob();
					job.source = source;
					job.target = target;
					job.type = (short) 8;
					job.sourceSink = FilePanel.this;
					jobs.add(job);
				}
				AppResources.getInstance().filePanel.addItems(jobs);
			}
		}

		@Override
		public final boolean isEnabled()
		{
			if (!LicenseInfo.getInstance().registered)
			{
				return false;
			}
			Site site = getSelectedSite();
			if (site != null && site.isGlacier())
				return false;
			return true;
		}
	}

	/**
	 * Activates the pane before going up, so the move counts as this pane's; its enabled state
	 * comes from canGoUp().
	 */
	public final class GoUpAction extends ContentAction
	{
		protected GoUpAction()
		{
			super(Translations.getMessage("Go Up"), AppResources.upFolderIcon, Translations.getMessage("Go Up"), null, "change_to_parent_directory");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			activate();
			goParent();
		}

		@Override
		public final boolean isEnabled()
		{
			return canGoUp();
		}
	}

	/**
	 * Opens the site manager on site, at the tab given by the caller.
	 */
	public final class SiteManagerAction extends ContentAction
	{
		private int tab = 0;
		private Site site = null;

		protected SiteManagerAction(Site site, int tab)
		{
			super(Translations.getMessage("Site Manager") + "...", null, Translations.getMessage("Open the site manager"), Integer.valueOf(83), null);
			this.site = site;
			this.tab = tab;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			MainContainer container = AppResources.getInstance().mainContainer;
			MainContainer.openSiteManager(site, tab);
		}
	}

	/**
	 * Creates a file from a template in the current folder: HTML gets a skeleton page, XML an XML
	 * declaration, and anything else zero bytes. An existing name gives a warning and writes
	 * nothing. A write failure becomes a warning, and the listing reloads afterwards. Enabled only
	 * for a writable current folder.
	 */
	public final class NewFileAction extends ContentAction
	{
		private String extension = null;
		private String title = null;

		protected NewFileAction(String text, String extension)
		{
			super(text, null, text, null, "new_file");
			this.extension = extension;
			this.title = text;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			FileEntry directory = getSelectedItem();
			String name = JOptionPane.showInputDialog(AppResources.getInstance().mainFrame, Translations.getMessage("New") + " " + title, Translations.getMessage("Untitled") + "." + extension);
			FileEntry dest;
			if (name != null && !name.equals("") && (dest = FileEntry.resolve(directory, name)) != null)
			{
				if (dest.exists())
				{
					JOptionPane.showMessageDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Target File Already Exists!"), Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
					return;
				}

				String block = "";
				if (extension.equals("htm") || extension.equals("html"))
				{
					block = "<html>\n<head>\n<title></title>\n</head>\n<body>\n</body>\n</html>\n";
				}
				else if (extension.equals("xml"))
				{
					block = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
				}

				// The writer is closed in finally, so a failed write still releases the file.
				FileWriter out = null;
				try
				{
					out = new FileWriter(dest.getPath());
					out.write(block);
				}
				catch (IOException io)
				{
					log.error(io);
					AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(io.getMessage());
				}
				finally
				{
					if (out != null)
					{
						try
						{
							out.close();
						}
						catch (IOException itse)
						{
							log.error(itse);
						}
					}
				}
				reloadListing();
			}
		}

		@Override
		public final boolean isEnabled()
		{
			FileEntry currentDirectory = getSelectedItem();
			if (currentDirectory == null)
			{
				return false;
			}
			return currentDirectory.canWrite();
		}
	}

	public final class NewFolderAction extends ContentAction
	{
		protected NewFolderAction()
		{
			super(Translations.getMessage("New Folder"), AppResources.newFolderIcon, Translations.getMessage("New Folder"), null, "new_folder");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			createFolder();
		}

		/**
		 * Disabled on a disconnected remote pane or a read-only current folder; with no current
		 * folder it stays enabled.
		 */
		@Override
		public final boolean isEnabled()
		{
			if (isRemote() && !isConnected() || getSelectedItem() != null && !getSelectedItem().canWrite())
			{
				return false;
			}
			return true;
		}
	}

	public final class SyncBrowsingAction extends ContentAction
	{
		protected SyncBrowsingAction()
		{
			super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Synchronized Browsing"), null, Translations.getMessage("Synchronized Browsing"), null, "synchronized_browsing");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			toggleSyncBrowsing();
		}

		/**
		 * Needs a license and either a current folder or a connection.
		 */
		@Override
		public final boolean isEnabled()
		{
			if (!LicenseInfo.getInstance().registered)
			{
				return false;
			}
			if (getSelectedItem() == null && !isConnected())
			{
				return false;
			}
			return true;
		}
	}

	public final class ShellAction extends ContentAction
	{
		protected ShellAction()
		{
			super(Translations.getMessage("New Shell Console"), null, Translations.getMessage("Open a new shell console window"), null, "shell");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			openShell();
		}
	}

	/**
	 * Lets the user pick a program for the single selected file's extension. A remote file is
	 * downloaded into a temporary file first and registered with the chosen program; a local file
	 * opens right away. Cancelling leaves selectedProgram null and nothing happens.
	 */
	public final class ChooseProgramAction extends ContentAction
	{
		protected ChooseProgramAction()
		{
			super(((FilePanel.this.isRemote() && !LicenseInfo.getInstance().registered) ? Translations.PRO_PREFIX : "") + Translations.getMessage("Choose Program") + "...", null, null, null, "choose_program");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			int row = fileTable.getSelectedRow();
			FileEntry item;
			if (fileTable.getSelectedRowCount() == 1 && row > 0 && (item = (FileEntry) fileTable.getValueAt(row, 0)).isFile())
			{
				String ext = NameSorter.getExtension(item.getName());
				if (ext == null)
					ext = item.getName();
				ProgramChooserDialog dialog = new ProgramChooserDialog(AppResources.getInstance().mainFrame, ext);
				dialog.setVisible(true);
				Association selectedProgram = dialog.selectedProgram;
				if (selectedProgram != null)
				{
					if (item.isRemote())
					{
						// Download the remote file into a local temporary file first
						String name = item.getName();
						File temp = IoUtils.uniqueFile(name);
						if (temp != null)
						{
							FileEntry target = FileEntry.fromFile(temp);
							TransferJob job = new TransferJob();
							job.source = item;
							job.target = target;
							job.type = (short) 4;
							FileRegistry.register(item, target, selectedProgram);
							AppResources.getInstance().filePanel.appendItems(new TransferJob[]
							{ job });
							AppResources.getInstance().bookmarkTree.queueController.getSecondaryWorker().wakeUp();
						}
						return;
					}
					selectedProgram.open(item);
				}
			}
		}

		@Override
		public final boolean isEnabled()
		{
			if (isRemote() && !LicenseInfo.getInstance().registered)
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Opens the URL dialog for every selected entry; enabled with a license and a selected row
	 * other than row 0.
	 */
	public final class UrlAction extends ContentAction
	{
		protected UrlAction()
		{
			super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + Translations.getMessage("URL") + "...", null, null, null, "url");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			int selectedRows[] = fileTable.getSelectedRows();
			List files = new ArrayList();
			for (int i = 0; i < selectedRows.length; i++)
			{
				FileEntry entry = (FileEntry) fileTable.getValueAt(selectedRows[i], 0);
				if (entry != null)
				{
					files.add(entry);
				}
			}
			if (files.size() > 0)
			{
				UrlGeneratorDialog dialog = new UrlGeneratorDialog(AppResources.getInstance().mainFrame, files);
				DialogUtils.center(dialog);
				dialog.setVisible(true);
			}
		}

		@Override
		public final boolean isEnabled()
		{
			if (!LicenseInfo.getInstance().registered)
			{
				return false;
			}
			if (fileTable != null && fileTable.getSelectedRow() > 0)
			{
				return true;
			}
			return false;
		}
	}

	public final class SearchAction extends ContentAction
	{
		protected SearchAction()
		{
			super(((FilePanel.this.isRemote() && !LicenseInfo.getInstance().registered) ? Translations.PRO_PREFIX : "") + Translations.getMessage("Search") + "...", AppResources.searchIcon, null, null, "search");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			SearchDialog dialog = new SearchDialog(FilePanel.this);
			dialog.setVisible(true);
		}

		@Override
		public final boolean isEnabled()
		{
			if (isRemote() && !LicenseInfo.getInstance().registered)
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Registers this pane as active and moves focus to the other pane's table.
	 */
	public final class TabAction extends ContentAction
	{
		protected TabAction()
		{
			super(Translations.getMessage("Tab"), null, Translations.getMessage("Tab"), null, "tab");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			AppResources.getInstance().setActiveSite(FilePanel.this);
			((FilePanel) AppResources.getInstance().getOtherSite()).fileTable.requestFocusInWindow();
		}
	}

	/**
	 * Enabled when connected or when canDisconnect() allows it. ConnectAction uses the opposite
	 * condition, so exactly one of the two is enabled at any time.
	 */
	public final class DisconnectAction extends ContentAction
	{
		protected DisconnectAction()
		{
			super(Translations.getMessage("Disconnect") + "/" + Translations.getMessage("Unbundle"), AppResources.disconnectIcon, Translations.getMessage("Disconnect") + "/" + Translations.getMessage("Unbundle"), null, "disconnect");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			disconnect();
		}

		@Override
		public final boolean isEnabled()
		{
			if (isConnected() || canDisconnect())
			{
				return true;
			}
			return false;
		}
	}

	public final class NewTabAction extends ContentAction
	{
		protected NewTabAction()
		{
			super(Translations.getMessage("New Tab"), AppResources.newTabIcon, Translations.getMessage("New Tab"), null, "new_tab_popup");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			activate();
		}
	}

	public final class ConnectAction extends ContentAction
	{
		protected ConnectAction()
		{
			super(Translations.getMessage("Connect"), AppResources.connectIcon, Translations.getMessage("Connect"), null, "connect_popup");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			activate();
		}

		@Override
		public final boolean isEnabled()
		{
			if (isConnected() || canDisconnect())
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Connects a bookmarked site in the selected remote pane. When none exists, a new remote tab
	 * is opened first, and the call gives up if there is still none; an existing pane has its
	 * pending connect aborted. It then navigates to the site's default path. Sites without a name
	 * are labelled '<Empty Name>'.
	 */
	public final class SiteConnectAction extends ContentAction
	{
		private Site site = null;

		protected SiteConnectAction(Site site)
		{
			super((site.getName() != null && !site.getName().equals("")) ? site.getName() : "<Empty Name>", null, site.anonymousLogin ? site.getHost() : (site.getEffectiveLogin() + "@" + site.getHost()), null, "connect" + ((site.getName() != null && !site.getName().equals("")) ? site.getName() : "<Empty Name>"));
			this.site = site;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			AppResources.getInstance();
			RemoteDirectoryPanel panel = AppResources.getSelectedFtpSite();
			if (panel == null)
			{
				ContentView activeTab = AppResources.getInstance().activeSite;
				AppResources.getInstance().mainContainer.openTab(true, activeTab.isEditing2(), null, null, false);
				AppResources.getInstance();
				panel = AppResources.getSelectedFtpSite();
				if (panel == null)
				{
					return;
				}
			}
			else
			{
				panel.directoryModel.abortConnect();
			}
			panel.navigateTo(FtpFile.ofSite(site, site.path), false);
		}
	}

	/**
	 * Saves a path into the current remote site. The remote variant stores this pane's current
	 * folder as the site's default path. The local variant stores the other pane's local folder as
	 * the site's localPath, which rebuildBookmarkMenu offers later. It needs a remote current
	 * folder with a non-empty site id, and BookmarkStore2.refreshSite applies the change.
	 */
	public final class SavePathAction extends ContentAction
	{
		private boolean remote = false;

		protected SavePathAction(boolean remote)
		{
			super(Translations.getMessage("Save") + " " + ((remote) ? Translations.getMessage("Remote Path") : Translations.getMessage("Local Path")), null, null, null, remote ? "save_remote_path" : "save_local_path");
			this.remote = remote;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			FileEntry entry1 = getSelectedItem();
			if (entry1 == null || !entry1.isRemote())
			{
				return;
			}
			String siteId = entry1.getSite().getId();
			if (siteId == null || siteId.equals(""))
			{
				return;
			}

			Site site = AppResources.getInstance().findSite(siteId);
			if (remote)
			{
				site.path = entry1.getDisplayPath();
			}
			else
			{
				FilePanel anotherTab = (FilePanel) AppResources.getInstance().getOtherSite();
				if (anotherTab.getSelectedItem() == null || anotherTab.getSelectedItem().isRemote())
				{
					return;
				}
				site.localPath = anotherTab.getSelectedItem().getDisplayPath();
			}
			BookmarkStore2.refreshSite(site, false);
		}

		@Override
		public final boolean isEnabled()
		{
			if (remote)
			{
				return true;
			}
			FilePanel tab = (FilePanel) AppResources.getInstance().getOtherSite();
			if (tab.getSelectedItem() != null && !tab.getSelectedItem().isRemote() && tab.getSelectedItem() != null)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Action behind the bookmark button; BookmarkButtonListener shows the menu on press, so
	 * actionPerformed does nothing.
	 */
	public final class BookmarkAction extends ContentAction
	{
		protected BookmarkAction()
		{
			super(Translations.getMessage("Bookmark"), AppResources.bookmarkIcon, Translations.getMessage("Bookmark"), null, "bookmark");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
		}

		@Override
		public final boolean isEnabled()
		{
			if (getSelectedItem() == null && !isConnected())
			{
				return false;
			}
			return true;
		}
	}

	public final class ActionsAction extends ContentAction
	{
		protected ActionsAction()
		{
			super(Translations.getMessage("Actions"), AppResources.actionsIcon, Translations.getMessage("Perform actions with the selected item"), null, "actions");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
		}
	}

	public final class OpenAction extends ContentAction
	{
		private FileEntry file;

		protected OpenAction(FileEntry file)
		{
			super(((FilePanel.this.isRemote() && !LicenseInfo.getInstance().registered) ? Translations.PRO_PREFIX : "") + Translations.getMessage("Open"), null, null, null, "open");
			this.file = file;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			openItem(file);
		}

		@Override
		public final boolean isEnabled()
		{
			if (isRemote() && !LicenseInfo.getInstance().registered)
			{
				return false;
			}
			if (file != null && file.isArchive())
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Returns to a history folder through openBookmark; failures are logged.
	 */
	public final class HistoryItemAction extends ContentAction
	{
		private FileEntry entry;

		protected HistoryItemAction(FileEntry entry) throws IOException
		{
			super(entry.getPath(), null, null, null, "history_item");
			this.entry = entry;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			try
			{
				openBookmark(entry.getPath());
			}
			catch (Exception e1)
			{
				log.error(e1);
			}
		}
	}

	/**
	 * The key-binding id includes the path, so each bookmark gets its own id.
	 */
	public final class BookmarkItemAction extends ContentAction
	{
		private String item;

		protected BookmarkItemAction(String item)
		{
			super(item, null, item, null, "bookmark_item" + item);
			this.item = item;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			openBookmark(item);
		}
	}

	/**
	 * Removes the current folder's path from its site's bookmark list.
	 */
	public final class RemoveBookmarkAction extends ContentAction
	{
		protected RemoveBookmarkAction()
		{
			super(Translations.getMessage("Remove Current Directory"), null, Translations.getMessage("Remove current directory from the bookmark"), null, "bookmark_remove_item");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			ActionHandler site = getSelectedItem().getSite();
			try
			{
				BookmarkStore.getInstance().getBookmarks(site.getId()).remove(getSelectedItem().getPath());
			}
			catch (Exception e1)
			{
				log.error(e1);
			}
		}
	}

	/**
	 * Opens the static-website dialog for the selected row when its path has a bucket name; row 0
	 * is allowed.
	 */
	public final class StaticWebsiteAction extends ContentAction
	{
		protected StaticWebsiteAction()
		{
			super(((LicenseInfo.getInstance().registered) ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Static Website Hosting") + "...", null, null, null, "s3_static_website_hosting");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			int row;
			FtpFile directory;
			if (isRemote() && (row = fileTable.getSelectedRow()) >= 0 && (directory = (FtpFile) fileTable.getValueAt(row, 0)) != null
					&& S3Session.getBucketName(directory.getPath()) != null)
			{
				StaticWebsiteDialog dialog = new StaticWebsiteDialog(AppResources.getInstance().mainFrame, FilePanel.this, directory);
				dialog.setVisible(true);
			}
		}

		@Override
		public final boolean isEnabled()
		{
			return LicenseInfo.getInstance().registered;
		}
	}

	/**
	 * Opens the lifecycle dialog for the selected row when its path has a bucket name; row 0 is
	 * allowed.
	 */
	public final class LifecycleRulesAction extends ContentAction
	{
		protected LifecycleRulesAction()
		{
			super(((LicenseInfo.getInstance().registered) ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Lifecycle Rules") + "...", null, null, null, "lifecycle_config");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			int row;
			FtpFile directory;
			if (isRemote() && (row = fileTable.getSelectedRow()) >= 0 && (directory = (FtpFile) fileTable.getValueAt(row, 0)) != null
					&& S3Session.getBucketName(directory.getPath()) != null)
			{
				LifecycleRulesDialog dialog = new LifecycleRulesDialog(AppResources.getInstance().mainFrame, FilePanel.this, directory);
				dialog.setVisible(true);
			}
		}

		@Override
		public final boolean isEnabled()
		{
			return LicenseInfo.getInstance().registered;
		}
	}

	/**
	 * Runs a background task listing distributions for all selected entries of a remote pane.
	 */
	public final class CloudFrontInvalidateAction extends ContentAction
	{
		protected CloudFrontInvalidateAction()
		{
			super(((LicenseInfo.getInstance().registered) ? "" : Translations.PRO_PREFIX) + Translations.getMessage("CloudFront Invalidate"), null, null, null, "clouldfront_invalidation");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			if (isRemote())
			{
				int selectedRows[] = fileTable.getSelectedRows();
				List files = new ArrayList();
				for (int i = 0; i < selectedRows.length; i++)
				{
					FileEntry entry = (FileEntry) fileTable.getValueAt(selectedRows[i], 0);
					if (entry != null)
					{
						files.add(entry);
					}
				}
				if (files.size() > 0)
				{
					RemoteDirectoryModel.runInBackground(new ListDistributionsTask(((RemoteDirectoryPanel) FilePanel.this).directoryModel, files));
				}
			}
		}

		@Override
		public final boolean isEnabled()
		{
			return LicenseInfo.getInstance().registered;
		}
	}

	/**
	 * Remote panes open the bookmark manager on the current site's bookmarks tab. Local panes show
	 * a bookmarks form in a plain dialog and save it once the dialog closes.
	 */
	public final class EditBookmarkAction extends ContentAction
	{
		protected EditBookmarkAction()
		{
			super(Translations.getMessage("Edit"), null, null, null, "bookmark_edit");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			FileEntry item = getSelectedItem();
			if (item != null)
			{
				if (isRemote())
				{
					ActionHandler site = item.getSite();
					BookmarkManagerDialog dialog = new BookmarkManagerDialog(AppResources.getInstance().mainFrame);
					dialog.getSiteList().selectSite((Site) site);
					dialog.getSiteTree().setNoSiteShown(true);
					dialog.getSiteTree().selectTab(Protocols.TAB_BOOKMARKS);
					dialog.setVisible(true);
					return;
				}
				JOptionPane optionPane = new JOptionPane();
				JDialog dialog = optionPane.createDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Bookmarks"));
				Protocols form = new Protocols(dialog);
				form.loadBookmarks((HandlerRegistry) HandlerRegistry.getInstance());
				optionPane.setMessage(new Object[]
				{ form });
				optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
				optionPane.setOptionType(JOptionPane.DEFAULT_OPTION);
				dialog.setVisible(true);
				form.saveBookmarks((HandlerRegistry) HandlerRegistry.getInstance());
			}
		}
	}

	/**
	 * Appends the current folder's path to the site's bookmark list and sorts the list, so menus
	 * show bookmarks in order.
	 */
	public final class AddBookmarkAction extends ContentAction
	{
		protected AddBookmarkAction()
		{
			super(Translations.getMessage("Add Current Directory"), null, Translations.getMessage("Add current directory into the bookmark"), null, "bookmark_new_item");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			ActionHandler site = getSelectedItem().getSite();
			try
			{
				BookmarkStore manager = BookmarkStore.getInstance();
				String siteID = site.getId();
				String path = getSelectedItem().getPath();
				List list = manager.getBookmarks(siteID);
				list.add(path);
				Collections.sort(list);
			}
			catch (Exception e1)
			{
				log.error(e1);
			}
		}
	}

	public final class HistoryAction extends ContentAction
	{
		protected HistoryAction()
		{
			super(Translations.getMessage("History"), AppResources.historyIcon, Translations.getMessage("History"), null, "history");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
		}

		@Override
		public final boolean isEnabled()
		{
			if (getSelectedItem() == null && !isConnected())
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Navigates back to the remembered remote folder with reconnect set to true.
	 */
	public final class ReconnectAction extends ContentAction
	{
		private FtpFile file = null;

		protected ReconnectAction(FtpFile file)
		{
			super(Translations.getMessage("Reconnect") + ": " + file.getSite().getName(), AppResources.refreshIcon, Translations.getMessage("Reconnect") + ": " + (((Site) file.getSite()).anonymousLogin ? file.getSite().getHost() : (file.getSite().getEffectiveLogin() + "@" + file.getSite().getHost())), null, "reconnect");
			this.file = file;
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			navigateTo(file, true);
		}
	}

	/**
	 * Reloads the listing. On Glacier it first offers to download vault inventories: at the root,
	 * every vault listed by the server; inside a vault, just that vault.
	 */
	public final class RefreshAction extends ContentAction
	{
		protected RefreshAction()
		{
			super(Translations.getMessage("Refresh"), AppResources.refreshIcon, Translations.getMessage("Refresh"), Integer.valueOf(82), "refresh_folder");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			FtpFile current;
			Site site;
			String vaultName;
			if (isRemote() && getSelectedItem() != null && getSelectedItem().getSite() != null && (site = (Site) (current = (FtpFile) getSelectedItem()).getSite()).isGlacier()
					&& (vaultName = GlacierBlobStore.getBucketName(current.getPath())) != null)
			{
				// Collect the vaults whose inventory can be downloaded
				List vaults = new ArrayList();
				if (GlacierBlobStore.isRootPath(current.getPath()))
				{
					RemoteSession handle = RemoteSession.open(current, null);
					try
					{
						if (handle != null)
						{
							List entries = ((GlacierBlobStore) handle.client).listVaults(false);
							if (entries != null && entries.size() > 0)
							{
								for (int i = 0; i < entries.size(); i++)
								{
									vaults.add(((com.amazonaws.services.glacier.model.DescribeVaultOutput) entries.get(i)).getVaultName());
								}
							}
						}
					}
					catch (Exception ex)
					{
						log.error(ex);
					}
					finally
					{
						if (handle != null)
							handle.close();
					}
				}
				else
				{
					vaults.add(vaultName);
				}
				if (vaults.size() > 0)
				{
					String names = "";
					// The confirm text lists at most three names, so five vaults show three names
					// and '...'.
					for (int i = 0; i < vaults.size() && i < 3; i++)
					{
						names = names + "\n   " + (String) vaults.get(i);
					}
					if (vaults.size() > 3)
					{
						names = names + "\n   ...";
					}
					File folder;
					if (JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame, Translations.getMessage("Do you want to download the inventory metadata for the following vault(s)?") + names + "\n" + Translations.getMessage("It normally requires 5 hours before Amazon Glacier can start the download."), Translations.getMessage("Confirm"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
							&& (folder = Workspace.getInventoryFolder(site.getHost())) != null)
					{
						// One ready retrieval task per vault, writing into the host's inventory
						// folder, is queued, and then the queue is started.
						List jobs = new ArrayList();
						for (int i = 0; i < vaults.size(); i++)
						{
							FtpFile vault = FtpFile.ofSite(site, site.getPathSeparator() + (String) vaults.get(i));
							vault.setType((short) 1);
							GlacierRetrievalTask job = new GlacierRetrievalTask();
							job.source = vault;
							job.target = FileEntry.fromFile(FileNames.resolve(folder, (String) vaults.get(i)));
							job.ready = true;
							job.statusCode = (short) 1;
							jobs.add(job);
						}
						AppResources.getInstance().filePanel.appendItems(jobs.toArray());
						AppResources.getInstance().mainContainer.getQueueSession().startQueue();
					}
				}
			}
			reloadListing();
		}

		@Override
		public final boolean isEnabled()
		{
			if (getSelectedItem() == null)
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Closes this tab. It is enabled only when the side selected by this pane's editing flag has
	 * more than one tab, so the last tab stays open.
	 */
	public final class CloseTabAction extends ContentAction
	{
		protected CloseTabAction()
		{
			super(Translations.getMessage("Close Tab"), null, null, null, "close_tab");
		}

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			AppResources.getInstance().mainContainer.closeTab(FilePanel.this, FilePanel.this.editing);
		}

		@Override
		public final boolean isEnabled()
		{
			MainContainer container = AppResources.getInstance().mainContainer;
			if ((FilePanel.this.editing ? container.leftTabCount : container.rightTabCount) > 1)
			{
				return true;
			}
			return false;
		}
	}
}
