/*
 * Swing panel that browses a remote site's directory: a file table and a list view share one
 * selection model, an editable path combo box shows and accepts paths, and a busy panel replaces
 * the content while the panel is not connected. Navigation goes through setCurrentDirectory, which
 * starts a model ConnectThread through navigateTo when disconnected, or a CallbackThread with a
 * ChangeDirectoryCallback when connected. changeDirectory sets currentDir and either fires a
 * "directoryChanged" property event or calls onDirectoryChanged directly, which refreshes the
 * combo, counters, host icon and command prompt. The RemoteDirectoryModel in directoryModel is the
 * state all of this shares, and it is also registered as a property change listener of the panel.
 * Selection and table changes both rebuild the status line from the folder, file and selection
 * counters, while bundle, unbundle and disconnect move the panel between a queue thread, a live
 * session and the busy panel.
 */
package unnamed;

import dalrinex.ui.MainContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteDirectoryPanel extends FilePanel implements ContentView {
	static Log log = LogFactory.getLog(RemoteDirectoryPanel.class);

	/**
	 * A value indicates that it's bundled in some QueueExecutor
	 */
	public boolean bundled = false;
	
	/**
	 * Executor handed over in bundle; unbundle(true) releases it but keeps the reference,
	 * unbundle(false) clears it.
	 */
	private QueueExecutor bundledExecutor = null;
	
	/**
	 * True only while the panel is bundled into a queue executor.
	 */
	@Override
	public final boolean canDisconnect() {
		return this.bundled;
	}
	
	/**
	 * Panel shown while the remote site is not connected.
	 */
	private ProductPanel busyPanel = new ProductPanel(this);
	
	/**
	 * Created in the constructor; dispatches the panel's property events by property name.
	 */
	private PropertyChangeListener propertyListener = null;
	
	/** List view sharing the file table's selection model */
	JList fileList;
	
	/** The remote directory model */
    public RemoteDirectoryModel directoryModel = null;

    /**
     * Counters shown in the status line; folderCount is the size of the model's directoryList and
     * fileCount comes from the model's getFileCount, refreshed by onTableChanged and
     * onDirectoryChanged.
     */
    long folderCount = 0, fileCount = 0;
    /**
     * Number of selected rows and the summed size of the selected files and links, recomputed on
     * each selection or table change.
     */
    long selectedCount = 0, selectedSize = 0;
    /**
     * Copied from the model's totalSize in onTableChanged and shown after the selected size, as
     * "selected / total".
     */
    long totalSize = 0;
    
    /** 
     * Current directory 
     */
    public FtpFile currentDir = null;
    /** Directory when comes */
    public FtpFile initialDir = null;
    
    /** last selected directory */
    FtpFile previousDir=null;
    
    /**
     * Model behind the path combo; onDirectoryChanged selects the new directory in it and
     * PathCellRenderer reads its depths array for indentation.
     */
    PathComboBoxModel dirComboModel=null;

	/**
	 * Make a panel which can be used in a bundled QueueExecutor thread.
	 * @return false if already bundled or a session is open
	 */
	public final boolean bundle(QueueExecutor queueExecutor) {
		// A second bundle is refused so only one executor is ever recorded.
		if (bundled) {
			log.debug("already bundled");
			return false;
		}
    	// Bundling is refused while the model holds a session, so a panel is only bundled from the
    	// unconnected state.
    	if (directoryModel.session != null) {
    		return false;
    	}
		// if it's Connected state
    	if (directoryModel.session != null) {
    		directoryModel.session.setView((ContentView) null);
    	}
		// The executor is kept so unbundle can release it or report its thread number.
		bundledExecutor = queueExecutor;
		bundled = true;
		// The tab title is refreshed after the state change.
		AppResources.getInstance().mainContainer.updateTabTitle(this);
    	return true;
	}
	
	/**
	 * Restore 
	 * @param isSuccessful
	 */
	public final synchronized void unbundle(boolean isSuccessful) {
		// Unbundling a panel that is not bundled is reported as a bug and ignored.
		if (! bundled) {
			Asserts.reportBugMessage("Try to unbundle but already unbundeled.");
			return;
		}
    	// On success the executor is released but bundled stays true; only the failure path below
    	// clears the flag and disconnects the panel.
    	if (isSuccessful) {
    		if (null != bundledExecutor) {
    			bundledExecutor.release();
    		} else {
    			Asserts.reportBugMessage("The bundled Queue Executor is null!");
    		}
			return;
    	}
		bundled = false;
		TextPaneLogger cpanel = AppResources.getInstance().createSourcePanel(this);
		// threadIndex is zero based, so index 0 is reported as thread 1.
		cpanel.notifyDebug("Unbundled from the Queue transfer thread "
				+ (bundledExecutor.threadIndex + 1));
		bundledExecutor = null;
		setConnected(false);
		AppResources.getInstance().mainContainer.updateTabTitle(this);
	}
    
    /**
     * Open parent
     */
    private void openParent() {
    	// previousDir is remembered so the path editor can expand its name back to its full path
    	// when the user types it.
    	previousDir = currentDir;
    	setCurrentDirectory((FtpFile) currentDir.getParentFile());
    }

	/**
     * Get the selected file item.
     * 
     * @return The current directory
     */
    @Override
    public final FileEntry getSelectedItem() {
        // Returns the current directory, not the row selected in the table.
        return currentDir;
    }
    
	/**
	 * The actually page opening for bookmark. The location is relative path to
	 * the current directory.
	 * 
	 * @param path
	 */
    @Override
    protected final void openBookmark(String path) {
    	// The bookmark path is resolved relative to currentDir; without a current directory the
    	// call does nothing.
    	if (null != this.currentDir) {
        	setCurrentDirectory(FtpFile.resolve(this.currentDir, path));
    	}
    }
    
	/**
     * Open another directory.
     * 
     * @param dir The directory to be opened
     */
    public final void setCurrentDirectory(FtpFile dir) {
    	// Null clears the listing and forgets the current directory instead of navigating.
    	if (dir == null) {
    		this.directoryModel.clearFiles();
    		this.currentDir = null;
    		return;
    	}
    	// While disconnected, currentDir is set at once and navigateTo connects with reconnect
    	// true, so the local panel is not synced.
    	if (! isConnected()) {
    		this.currentDir = dir;
    		navigateTo(dir, true);
    		return;
    	}
		log.info("Set current directory:" + (dir == null ? "NULL" : dir.getDisplayPath()));
        // A new navigation clears the warning colour that changeDirectory sets when the typed path
        // disagrees with the directory.
        if (pathCombo != null) {
        	if (pathCombo.getEditor() instanceof PathComboEditor) {
        		((PathComboEditor)pathCombo.getEditor()).setWarning(false);
        	}
        }
        // Asking for the directory already shown is a no-op; reloadListing relies on this and
        // calls the model's reload itself.
        if (dir.equals(this.currentDir)) {
            return;
        }
        updateStatus("");
        // History records the old and new directory before the asynchronous change starts.
        recordHistory(this.currentDir, dir);
        RemoteDirectoryModel model = this.directoryModel;
        // The change runs on a model CallbackThread, so currentDir is not updated here but later
        // through the ChangeDirectoryCallback.
        RemoteDirectoryModel.CallbackThread refreshThread = model.new CallbackThread(new ChangeDirectoryCallback(model), dir, null);
        refreshThread.start();
    }

	/**
	 * Swaps the content panel for the busy panel and hides the path bar; navigateTo swaps them
	 * back.
	 */
	private void showBusyPanel() {
		remove(contentPanel);
		this.pathPanel.setVisible(false);
		add(busyPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Lists the given directory and, on a first connect, opens the site's
	 * local path in the local panel.
	 */
	@Override
	public final void navigateTo(final FtpFile dir, boolean reconnect) {
		// Null or non-browsable entries are ignored before any UI change.
		if (dir == null || !(dir.isBrowsable())) {
			return;
		}
		// Checks whether the content panel is currently a child, meaning the busy panel is not
		// showing.
		boolean currentPanel = false;
		Component[] com = this.getComponents();
		for (int i = 0; i < com.length; i++) {
			if (this.contentPanel == com[i]){
				currentPanel = true;
				break;
			}
		}
		// Restores the content panel and path bar that showBusyPanel removed.
		if (! currentPanel) {
			this.remove(this.busyPanel);
			this.add(this.contentPanel, BorderLayout.CENTER);
	        this.pathPanel.setVisible(true);
		}
		RemoteDirectoryModel model = this.directoryModel;
		// Any running connect is aborted before a new ConnectThread is started, and the new thread
		// is stored in the model's connectThread.
		model.abortConnect();
		if (model.browser != null) {
			model.browser.setCurrentDirectory(null);
		}
		// The third argument is the inverse of reconnect, so a first connect passes true.
		RemoteDirectoryModel.ConnectThread listThread = model.new ConnectThread(dir, model.browser, !reconnect);
		listThread.start();
		model.connectThread = listThread;
		final			Site site = (Site) dir.getSite();
		updateHostIcon(site);
		// Reconnects stop here; only a first connect opens the site's local path in a local panel.
		if (reconnect) {
			return;
		}
		final String localPath = site.localPath;
		// An empty localPath means the site has no local directory to open.
		if (localPath.equals("")) {
			return;
		}
		FileEntry localDir = FileEntry.fromPath(localPath);
		// A local path that cannot be resolved or does not exist is skipped silently.
		if (localDir == null || !localDir.exists()) {
			return;
		}
		// The other site is preferred if it is a FileBrowserPanel; otherwise the active site is
		// tried, and if neither is a local browser nothing happens.
		final ContentView activePanel = AppResources.getInstance().getOtherSite();
		if (activePanel instanceof FileBrowserPanel) {
			((FileBrowserPanel) activePanel).setCurrentDirectory(localDir);
			return;
		}
		final ContentView panel = AppResources.getInstance().activeSite;
		if (panel instanceof FileBrowserPanel) {
			((FileBrowserPanel) panel).setCurrentDirectory(localDir);
			return;
		}
	}
    
    /**
     * Refresh the directory listing.
     */
    @Override
    public final void reloadListing() {
    	// When connected the directory is reloaded in place; otherwise the panel reconnects to
    	// currentDir.
    	if (isConnected()) {
    		// With a non-null currentDir this returns early at the equality check after clearing
    		// the path warning; with a null one it clears the listing.
    		this.setCurrentDirectory(this.currentDir);
            // The selected rows are copied into the selected items map before the model reloads.
            int[] selectedIndices = this.fileTable.getSelectedRows();
            this.getSelectedItems().clear();
            for (int i = 0; i < selectedIndices.length; i++) {
                FileEntry item = (FileEntry) this.fileTable.getValueAt(selectedIndices[i], 0);
                /*
                 * ignore ".." if its selected. means you want to deselect it
                 */
                if (item == null) {
                    continue;
                }
                try {
                    this.getSelectedItems().put(item, item);
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
    		// The model reload does the actual listing refresh, since setCurrentDirectory above
    		// does not relist the same directory.
    		this.directoryModel.reload(true);
    		return;
    	}
        navigateTo(currentDir, true);
    }
	
	@Override
	protected final void createFolder() {
		// Focus returns to the table before any dialog so it can be restored after a cancel.
		fileTable.requestFocus();
        FileEntry dir = this.currentDir;
        if (dir == null) {
        	return;
        }
        String name = null;
        String s3Location = null;
        // At the root of an S3 site a new folder is a bucket, so a BucketDialog asks for a name
        // and a location taken from the first column of each S3Config.LOCATIONS row.
        if (((Site)dir.getSite()).isS3() && dir.getPath().equals(dir.getSeparator())) {
        	String[] locations = new String[S3Config.LOCATIONS.length];
        	for (int i = 0; i < locations.length; i++) {
        		locations[i] = S3Config.LOCATIONS[i][0];
        	}
    		BucketDialog dial = new BucketDialog(AppResources.getInstance().mainFrame,
    				Translations.getMessage("Input"),
    				Translations.getMessage("Bucket Name"),
    				Translations.getMessage("S3 Location"),
    				locations);
    		dial.hintLabel.setText("<HTML>Hint: Bucket names are globally unique. Try to<BR>" +
    				"choose a bucket name like a valid host name and<BR>" +
    				"everything should be lower case.</HTML>");
    		dial.hintLabel.setVisible(true);
    		DialogUtils.center(AppResources.getInstance().mainFrame, dial);
            dial.setVisible(true);
            // A null name means the bucket dialog was cancelled.
            if (dial.name == null) {
            	fileTable.requestFocus();
                return;
            }		
            name = dial.name;
            s3Location = dial.location;
        } else {
            name = JOptionPane.showInputDialog(Translations.getMessage("New directory name") + ":");
            // Cancelled or blank input, for example "   ", aborts without creating anything.
            if (name == null || name.trim().equals("")) {
            	fileTable.requestFocus();
                return;
            }
        }
        // The new entry is resolved under the current directory and given type code 2 before the
        // background task runs.
        FtpFile folder = (FtpFile) FileEntry.resolve(dir, name);
        folder.setType((short) 2);
        CreateOptions metaData = null;
        // Location metadata is only sent when the bucket dialog supplied one.
        if (s3Location != null) {
        	metaData = new CreateOptions();
        	metaData.location = s3Location;
        }
        RemoteDirectoryModel model = this.directoryModel;
        // Creation runs as a background task so the event thread is not blocked by the remote
        // call.
        RemoteDirectoryModel.runInBackground(new CreateFolderTask(model, folder, metaData));
	}
	
	@Override
	public final void showRawDirectory() {
		RemoteDirectoryModel model = this.directoryModel;
		// The raw listing uses the browser's current directory, and nothing happens when it is
		// null.
		FtpFile file = model.browser.currentDir;
		if (file == null) {
			return;
		}
		RemoteDirectoryModel.runInBackground(new RawListingTask(model, file));
	}
	
	/**
	 * Deletes the selected entries, either directly or through the queue.
	 */
	@Override
	protected final void deleteSelected(boolean queued) {
		RemoteDirectoryModel model = this.directoryModel;
		// Rows are read from the browser's table; an empty selection only logs.
		int[] selectedRows = model.browser.fileTable.getSelectedRows();
		if (selectedRows.length == 0) {
			RemoteDirectoryModel.log.debug("No file was selected to delete.");
			return;
		}
		List list = new ArrayList<>(selectedRows.length);
		for (int i = 0; i < selectedRows.length; i++) {
			FtpFile file = (FtpFile) model.browser.fileTable.getModel().getValueAt(selectedRows[i], 0);
			// Rows without an entry, such as the parent row, are skipped.
			if (file != null) {
				list.add(file);
			}
		}
		String names = "";
		// At most three names are listed in the prompt; with five entries three names appear,
		// followed by "...".
		for (int i = 0; i < list.size() && i < 3; i++) {
			names = names + "\n   " + ((FileEntry) list.get(i)).getName();
		}
		if (list.size() > 3) {
			names = names + "\n   ...";
		}
		// If only entry-less rows were selected the list is empty and no dialog is shown.
		if (list.isEmpty()) {
			return;
		}
		Object[] options = {Translations.getMessage("Yes"), Translations.getMessage("Queue"), Translations.getMessage("cancel")};
		int answer = JOptionPane.showConfirmDialog(null,
				Translations.getMessage("Do you really want to PERMANENTLY delete") + " " + (list.size() == 1
				? ((FileEntry) list.get(0)).getName() + "?"
				: Translations.getMessage("these") + " " + list.size() + " " + Translations.getMessage("file(s)/folder(s)") + "?" + names) + "\n"
				+ Translations.getMessage("Deleted files CANNOT be recovered") + "!", Translations.getMessage("Confirm"), 1, 2);
		// Only answer 0 continues; any other answer, including closing the dialog, cancels.
		if (answer != 0) {
			return;
		}
		// In queued mode each entry becomes a TransferJob of type 2 with the browser as its sink,
		// appended to the queue panel instead of deleted now.
		if (queued) {
			List queueItems = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				TransferJob item = new TransferJob();
				item.source = (FileEntry) list.get(i);
				item.sourceSink = model.browser;
				item.type = (short) 2;
				queueItems.add(item);
			}
			TransferJob[] items = new TransferJob[queueItems.size()];
			queueItems.toArray(items);
			AppResources.getInstance().filePanel.appendItems(items);
			return;
		}
		// Direct deletion runs through the model with a DeleteHandler and a visible progress
		// dialog.
		ProgressDialog progress = new ProgressDialog(AppResources.getInstance().mainFrame,
				Translations.getMessage("Delete"), Translations.getMessage("Deleting"));
		progress.setExpanded(false, true);
		progress.setVisible(true);
		model.startTransferWithOptions(list, new DeleteHandler(), progress, true, true);
	}
	
	/**
	 * Cancels a pending connect or reconnect through the model.
	 */
	public final void stopReconnect() {
		directoryModel.abortConnect();
	}
	
	/**
	 * Adds the sites announced on the local network (Bonjour) to the
	 * connect menu.
	 */
	@Override
	public final void extendConnectMenu() {
		// A separator keeps the Bonjour submenu apart from the existing connect entries.
		connectMenu.addSeparator();
		connectMenu.add(new BonjourServiceMenu(this));
	}

	@Override
	protected final void cancelAction() {
		// Both calls end in the model's abortConnect.
		stopReconnect();
		directoryModel.abortConnect();
	}

	/**
	 * Disconnect current session.
	 */
	@Override
	public final void disconnect() {
    	// A bundled panel is first unbundled with success, which releases its executor; unless the
    	// queue controller's status is 1 the panel only shows the busy panel and keeps its
    	// session.
    	if (bundled) {
    		this.unbundle(true);
			if (AppResources.getInstance().bookmarkTree.queueController.status != 1) {
				this.showBusyPanel();
				return;
			}
    	}
		FtpFile dir = this.currentDir;
		StopWatch t1 = null;
		if ("true".equals("false")) {
			t1 = new StopWatch();
			t1.startTime = System.currentTimeMillis();
		}
		RemoteDirectoryModel panelModel = this.directoryModel;
		StopWatch t2 = null;
		if ("true".equals("false")) {
			t2 = new StopWatch();
		}
		// When the browser is not connected there is no session to release, so only the pending
		// connect is aborted.
		if (!panelModel.browser.isConnected()) {
			if (t2 != null) {
				t2.startTime = System.currentTimeMillis();
			}
			panelModel.abortConnect();
			if (t2 != null) {
				RemoteDirectoryModel.log.info("Timer--RemoteBasicDirectoryModel:disconnect:stopReconnect when !panel.isConnected: " + t2.elapsed());
			}
		} else if (this != null && this instanceof RemoteDirectoryPanel) {
			// The session is taken from the model, or locked for the current directory when the
			// model holds none.
			RemoteSession session = panelModel.session;
			if (session == null) {
				if (t2 != null) {
					t2.startTime = System.currentTimeMillis();
				}
				session = panelModel.lockSession(dir, this);
				if (t2 != null) {
					RemoteDirectoryModel.log.info("Timer--RemoteBasicDirectoryModel:disconnect:lockExistingSession: " + t2.elapsed());
				}
			}
			if (session != null) {
				// When the model holds the session, connecting is aborted, the model's reference
				// cleared and the cursor reset before release.
				if (panelModel.session != null) {
					if (t2 != null) {
						t2.startTime = System.currentTimeMillis();
					}
					panelModel.abortConnect();
					if (t2 != null) {
						RemoteDirectoryModel.log.info("Timer--RemoteBasicDirectoryModel:disconnect:stopReconnect when getPanelSession !=null: " + t2.elapsed());
					}
					panelModel.session = null;
					panelModel.browser.setCursor(AppResources.normalCursor);
				}
				if (t2 != null) {
					t2.startTime = System.currentTimeMillis();
				}
				// The session is released with false as its second argument.
				RemoteSession.release(session, false);
				if (t2 != null) {
					RemoteDirectoryModel.log.info("Timer--RemoteBasicDirectoryModel:disconnect:garbage: " + t2.elapsed());
				}
			} else {
				RemoteDirectoryModel.log.error("Cannot get current session in the disconnect.");
			}
		} else {
			JOptionPane.showMessageDialog(panelModel.browser, Translations.getMessage("The current pane is not a remote pane."),
					Translations.getMessage("Warning"), 2);
		}
		if (t1 != null) {
			log.info("Timer--RemoteDirectoryPanel:doDisconnectCommand:getRemoteBasicDirectoryModel().disconnect: " + t1.elapsed());
		}
		if (t1 != null) {
			t1.startTime = System.currentTimeMillis();
		}
		// Every path that reaches here marks the panel disconnected and shows the busy panel.
		this.setConnected(false);
		if (t1 != null) {
			log.info("Timer--RemoteDirectoryPanel:doDisconnectCommand:getRemoteBasicDirectoryModel().setConnected: " + t1.elapsed());
		}
		showBusyPanel();
    }

	/**
	 * This is the case that we want to move to the parent directory, so the
	 * "Move Up" and "Move To Parent" have the same meaning.
	 */
	@Override
	protected final void goParent() {
		// if the focus is in a text component, the keystroke belongs to it
		Component focusOwner = 
			KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focusOwner != null) {
			if (focusOwner instanceof JTextComponent) {
				return;
			}
		}
		// Nothing happens at the top of the tree, where there is no parent.
		if (this.currentDir != null && this.currentDir.getParentFile() != null) {
			openParent();
		}
	}
	
	@Override
	protected final boolean canGoUp() {
		// With no current directory, going up is reported as possible only while connected.
		if (currentDir == null) {
			return isConnected();
		} else if (currentDir.getParentFile() != null) {
			return true;
		}
		return false;
	}
	
    /**
     * Get the site corresponding to the current directory.
     */
    @Override
    public final ActionHandler getCurrentSite() {
    	// Returns the site of the current directory, or null before any directory is open.
    	FileEntry dir = this.currentDir;
    	return (dir != null) ? dir.getSite() : null;
    }
    
    @Override
    public final boolean isRemote() {
    	return true;
    }
    
    /** PropertyChangeListener: directoryChanged */
    private static final String DIRECTORY_CHANGED_PROPERTY = "directoryChanged";
    
	/**
     * Construct the file
     * 
     * @param parent
     */
    public RemoteDirectoryPanel(MainContainer parent, FileEntry entry,
    		Comparator comparator, boolean editable) {
    	super(parent);
    	
    	AppResources.getInstance().getFileChooser().getFileSystemView();
    	this.editing = editable;
    	
    	// Set to be remote directory model.
    	this.directoryModel = new RemoteDirectoryModel(this, comparator);

        // Routes the panel's property events by name; unknown names are ignored.
        propertyListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();
                // Events fired by changeDirectory with fireEvent true arrive here.
                if (prop.equals(DIRECTORY_CHANGED_PROPERTY)) {
                    onDirectoryChanged(e);
                } else if (prop.equals(FILE_FILTER_CHANGED_PROPERTY)) {
                    stopEditing();
                    RemoteDirectoryPanel.this.selectionModel.clearSelection();
                } else if (prop.equals(FILE_SELECTION_CHANGED_PROPERTY)) {
                    stopEditing();
                    RemoteDirectoryPanel.this.selectionModel.clearSelection();
                } else if (prop.equals("componentOrientation")) {
                    // The event source is cast to a file chooser, which gets the new orientation
                    // when it differs, and the table and its grandparent container follow it.
                    ComponentOrientation o = (ComponentOrientation) e.getNewValue();
                    JFileChooser cc = (JFileChooser) e.getSource();
                    if (o != (ComponentOrientation) e.getOldValue()) {
                        cc.applyComponentOrientation(o);
                    }
                    if (RemoteDirectoryPanel.this.fileTable != null) {
                    	RemoteDirectoryPanel.this.fileTable.setComponentOrientation(o);
                    	RemoteDirectoryPanel.this.fileTable.getParent().getParent().setComponentOrientation(o);
                    }
                } else if (prop.equals("ancestor")) {
                    if (e.getOldValue() == null) {
                        e.getNewValue();
                    }
                }
            }
        };
        if (propertyListener != null) {
            addPropertyChangeListener(propertyListener);
        }
        // The model also listens, so it receives the same directoryChanged events as
        // propertyListener.
        addPropertyChangeListener(directoryModel);
        
        // The UI action map is replaced by one holding only "Go Up".
        ActionMap actionMap = new ActionMap();
        actionMap.put("Go Up", getUpAction());
        SwingUtilities.replaceUIActionMap(this, actionMap);

        // The listing starts empty before the UI is built.
        directoryModel.clearFiles();
        pathCombo = new JComboBox<>();
        pathCombo.putClientProperty("JComboBox.lightweightKeyboardNavigation", "Lightweight");
        // The combo is editable so users can type paths; PathComboEditor handles the Enter key.
        pathCombo.setEditable(true);
        dirComboModel = new PathComboBoxModel(this);
        pathCombo.setModel(dirComboModel);
        pathCombo.setRenderer(new PathCellRenderer());
        // currentDir is still null here, so the editor starts in its null branch with no icon or
        // text.
        pathCombo.setEditor(new PathComboEditor(currentDir));
        pathCombo.setAlignmentX(0.0f);
        pathCombo.setAlignmentY(0.5f);
        pathCombo.setMaximumRowCount(8);
        JComboBox comboBoxView = pathCombo;
        this.pathCombo = comboBoxView;
    	// The table must exist before buildUi lays out the panel.
    	fileTable = createDirectoryTable();
        super.buildUi();
        // Navigate to the initial directory if one is given
        if (entry instanceof FtpFile && entry.isBrowsable()) {
        	this.initialDir = (FtpFile)entry;
            updateHostIcon(entry.getSite());
            navigateTo((FtpFile) entry, false);
            return;
        }
        showBusyPanel();
    }
    
	@Override
	public final Comparator getComparator() {
		// Sorting follows the comparator held by the model.
		return this.directoryModel.comparator;
	}
    
	/**
     * Create the file table, where the user can operate directly.
     * @return
     */
    private QueueTable createDirectoryTable() {
    	// Creates the table over a ParentRowTableModel, wires keys, renderers, editor and header
    	// sorting, and builds the list view on the same selection model.
    	final ParentRowTableModel model = new ParentRowTableModel(this);
        fileTable = new QueueTable(model);
        Action upAction = getUpAction();
        // Binds the up action's accelerator to its name in the focused input map and registers the
        // action under that name.
        fileTable.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke) upAction.getValue("AcceleratorKey"), upAction.getValue("Name"));
        fileTable.getActionMap().put(upAction.getValue("Name"), upAction);
        // The tab action is bound the same way, by accelerator and name.
        Action tabAction = getTabAction();
        fileTable.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke) tabAction.getValue("AcceleratorKey"), tabAction.getValue("Name"));
        fileTable.getActionMap().put(tabAction.getValue("Name"), tabAction);
        fileTable.setComponentOrientation(AppResources.getInstance().getFileChooser().getComponentOrientation());
        // Columns keep their own widths instead of being squeezed to the viewport.
        fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        fileTable.setShowGrid(false);
        
        // Table and list share this selection model, so selecting in one view selects in the
        // other.
        fileTable.setSelectionModel(selectionModel);
        selectionModel.addListSelectionListener(new SelectionListener(statusLabel, selectionModel));
        
        // Typing into the table does not start a cell edit by itself.
        fileTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
        Font font = GlobalOptions.getInstance().getTablesFont();
        // Row height is the font size with a floor of 17, plus 2: a 12 point font gives 19, a 20
        // point font gives 22.
        fileTable.setRowHeight(Math.max(font.getSize(), 17) + 2);
        fileTable.setRowMargin(0);
        fileTable.setColumnModel(getColumnModel2());
        
		// The comparator must be a FileComparator; the header renderer starts from its sort key
		// and direction.
		FileComparator comparator = (FileComparator) directoryModel.comparator;
		SortHeaderRenderer iconRenderer = new SortHeaderRenderer(comparator.sortKey, comparator.ascending);
		final JTableHeader jTableHeader = fileTable.getTableHeader();
		// Column reordering is disabled in the header.
		jTableHeader.setReorderingAllowed(false);
		jTableHeader.addMouseListener(new RemoteDirectoryPanel.HeaderClickListener(jTableHeader, iconRenderer));

		final FileTableCellRenderer v = new FileTableCellRenderer(this, true);
		// One renderer is installed for the classes of columns 0 to 7.
		for (int i = 0; i <= 7; i++) {
			fileTable.setDefaultRenderer(model.getColumnClass(i), v);
		}
		
        // focusListener is a field initializer, which runs before the constructor body that calls
        // this method, so it is set here.
        cellEditor = new FileCellEditor(fileTable, focusListener);
		getColumnModel2().getColumn(0).setCellEditor(cellEditor);
       
		// aggregated JList
		QaClosure directoryList = new QaClosure(this, model.listModel);
		directoryList.setSelectionModel(selectionModel);
		fileTable.addMouseListener(new ListMouseHandler(directoryList));
		fileList = directoryList;
        
        return fileTable;
    }

	@Override
	public final void enterSelected() {
        // Only a single selected row is opened; multiple selections are ignored.
        int index;
        if ((index = fileTable.getSelectedRow()) >= 0
        		&& fileTable.getSelectedRowCount() == 1) {
            selectRow(index);
        } 
	}
	
	/**
	 * Opens the given row: the parent row, a directory or a followed link.
	 */
	@Override
	public final void selectRow(int selectRow) {
        // Row 0 opens the parent when one exists; with no parent, row 0 does nothing.
        if ((selectRow == 0) && (currentDir.getParentFile() != null)) {
            openParent();
        } else if (selectRow > 0) {
        	// Directories are opened after clearing the list selection.
        	FtpFile entry = (FtpFile) fileTable.getModel().getValueAt(selectRow, 0);
            if (entry.isDirectory()) {
            	fileList.clearSelection();
                setCurrentDirectory(entry);
            } else {
                // A link on a site with resolveLinks is followed by resolving its link name
                // against its parent, or against the entry itself when it has no parent.
                if (entry.isLink()) {
                	final Site site = (Site) entry.getSite();
                	if (site.resolveLinks) { 
                		final FtpFile parent = (FtpFile) entry.getParentFile();
                		FtpFile target = FtpFile.resolve(parent == null ? entry : parent, entry.getLinkName());
                        fileList.clearSelection();
                        setCurrentDirectory(target);
                		return;
                	}
                }
                final GlobalOptions options = GlobalOptions.getInstance();
                // doubleClickRemote 1 downloads, 0 opens the item only when the license is
                // registered, and any other value just logs.
                if (options.doubleClickRemote == 1) {
                	download();
                } else if (options.doubleClickRemote == 0) {
                	if (!LicenseInfo.getInstance().registered) {
                		return;
                	}
                	openItem(entry);
        		} else {
        			log.debug("#2. Not traversable.");
        		}
            }
        }
    }
	
    private void stopEditing() {
        // stopCellEditing may refuse to stop, so any edit still running is then cancelled.
        if (fileTable != null && fileTable.isEditing()) {
            fileTable.getCellEditor().stopCellEditing();
        }
        if (fileTable != null && fileTable.isEditing()) {
            fileTable.getCellEditor().cancelCellEditing();
        }
    }
    
    /**
     * Switches the current directory and fires or handles the change event.
     */
	public final void changeDirectory(FtpFile dir, boolean fireEvent) {
        FtpFile oldCurrentDir = (FtpFile) currentDir;
        
        // Re-selecting the current directory only checks the typed combo text: if it resolves to
        // another path the editor turns to the warning colour.
        if (oldCurrentDir != null && dir.equals(oldCurrentDir)) {
        	final FileEntry item = FtpFile.resolve(dir, (String) ((PathComboEditor) pathCombo.getEditor()).getItem());
        	if (!dir.equals(item)) {
        		((PathComboEditor) pathCombo.getEditor()).setWarning(true);
        		log.info("ComboBox's show text is not same to the current directory");
        	}
            return;
        }
        // Only directories become current; anything else is logged and ignored.
        if (dir.isDirectory()) {
            currentDir = dir;
            this.getRefreshAction().setEnabled(this.getRefreshAction().isEnabled());
            AppResources.getInstance().mainContainer.updateTabTitle(this);
            // fireEvent routes through all property listeners, including the model; otherwise only
            // onDirectoryChanged runs and the model is not told.
            if (fireEvent) {
            	this.firePropertyChange(DIRECTORY_CHANGED_PROPERTY, oldCurrentDir, currentDir);
            } else {
                onDirectoryChanged(new PropertyChangeEvent(this,
                        DIRECTORY_CHANGED_PROPERTY, oldCurrentDir, currentDir));
            }
        } else {
        	log.error("The existed dir is not a directory. May need to put it in queue and switch the directory to its father.");
        }
    }

    final void onDirectoryChanged(PropertyChangeEvent e) {
    	log.debug("Do directory changed");
        stopEditing();
        // Updates the site's working directory, the current directory, selection, combo, counters
        // and host icon after a directory change.
        FtpFile newDir = (FtpFile) e.getNewValue();
        // Update the site
        if (currentDir != null) {
        	// The site's working directory is updated through the current directory's site before
        	// currentDir may be replaced.
        	currentDir.getSite().setWorkingDirectory(newDir);
        }
        if (currentDir != null) {
            // currentDir is replaced here only when the new directory belongs to another site.
            if (!currentDir.getSite().getId().equals(newDir.getSite().getId())) {
                currentDir = newDir;
            } 
        } else {
            currentDir = newDir;
        }

        // The selection is cleared and row 0 selected so the new listing starts at its top.
        this.selectionModel.clearSelection();
        if (fileTable != null) {
        	IndexFormatter.selectRow(fileTable, 0);
        }
        
        // The rest runs only when the combo does not already show newDir; otherwise the method
        // logs an error and returns.
        if ((dirComboModel != null) && (newDir != null) && 
        		(! newDir.equals(dirComboModel.getSelectedItem()))) {
        	dirComboModel.selectDirectory(newDir);
        	getNewFolderAction().setEnabled(true);
        	this.getUpAction().setEnabled(this.getUpAction().isEnabled());
        	
        	// Counters are read from the model as it stands when the change is handled.
        	this.folderCount = this.directoryModel.directoryList.size();
        	this.fileCount = this.directoryModel.getFileCount();
        	
        	ActionHandler session = this.getCurrentSite();
        	this.updateHostIcon(session);
        	AppResources.getInstance().mainContainer.commandLinePanel.updatePrompt(this);
        	return;
        }
        log.error("#3 Error: Current Directory is null");
    }

    /**
     * Restarts the search thread of the directory model.
     */
    @Override
    public final void onFilterChanged() {
    	// Restarts filtering: the old search thread is interrupted and a new one started.
    	RemoteDirectoryModel model = this.directoryModel;
		if (model.searchThread != null) {
			model.searchThread.interrupt();
		}
		// Each restart passes a larger anchor to the new thread, for example 4 then 5.
		model.anchor++;
		model.searchThread = model.new SearchFilesThread(
				model.anchor);
		model.searchThread.start();
    }

    /**
     * Rebuilds the counters and status line after a table model change, in the same way
     * SelectionListener does for selection changes.
     */
    static void onTableChanged(RemoteDirectoryPanel panel, TableModelEvent event) {
    	if (panel.fileList == null) {
    		return;
    	}
    	panel.folderCount = panel.directoryModel.directoryList.size();
    	panel.fileCount = panel.directoryModel.getFileCount();
    	panel.totalSize = panel.directoryModel.totalSize;
    	int[] selections = panel.fileList.getSelectedIndices();
    	StringBuffer buf = new StringBuffer();
    	// More than one selected row locks the table model; one or none unlocks it.
    	if (selections.length > 1) {
    		((FileTable) panel.fileTable.getModel()).setLocked(true);
    	} else {
    		((FileTable) panel.fileTable.getModel()).setLocked(false);
    	}
    	panel.selectedCount = selections.length;
    	panel.selectedSize = 0L;
    	// Only files and links add to the size: a 10 byte file plus a folder gives 2 selected and
    	// 10 bytes.
    	for (int i = 0; i < selections.length; i++) {
    		FileEntry selected = (FileEntry) panel.fileTable.getModel().getValueAt(selections[i], 0);
    		if (selected != null && (selected.isFile() || selected.isLink())) {
    			panel.selectedSize += selected.getSize();
    		}
    	}
    	buf.append(panel.folderCount + " " + Translations.getMessage("Folders") + ", " + panel.fileCount + " "
    			+ Translations.getMessage("Files") + ", " + panel.selectedCount + " " + Translations.getMessage("Selected")
    			+ " (" + IndexFormatter.formatSize(panel.selectedSize) + " / " + IndexFormatter.formatSize(panel.totalSize) + ")");
    	// A thread tag is appended while the panel is bundled.
    	if (panel.bundled) {
    		buf.append("[" + Translations.getMessage("Thread") + " 1]");
    	}
    	panel.statusLabel.setText(buf.toString());
    }
	
    private static final String FILE_SELECTION_CHANGED_PROPERTY = "fileSelectionChanged";
    private static final String FILE_FILTER_CHANGED_PROPERTY = "fileFilterChanged";
    
	/**
	 * Editor of the path combo box.
	 */
	public final class PathComboEditor implements ComboBoxEditor {
        /**
         * Text field that displays the path and catches the Enter key.
         */
        private PathTextField field;
		
		public PathComboEditor(Object item) {
			this.field = new PathTextField(item);
		}
		
        /**
         * Forwards each key press on the text field to handleKey.
         */
        final class EnterKeyListener extends KeyAdapter {
            private PathTextField field;
        	
            EnterKeyListener(PathTextField prop) {
                field = prop;
            }
            @Override
            public final void keyPressed(KeyEvent e) {
            	field.handleKey(e);
            }
        }
        
        /** Path text field */
        final class PathTextField extends LabeledField {
			/**
			 * Indicates if the enter key is pressed, so the user input is kept
			 * when the editor text is updated.
			 */
        	boolean enterPressed = false;
        	private Color normalBackground = null;
        	
            public PathTextField(Object directory) {
            	super();
            	normalBackground = textField.getBackground();
            	
                // Without a directory the field gets no icon or text, only the key handling.
                if (directory == null) {
                	log.debug("# 1, directory value is null!");
                    textField.setBorder(null);
                    textField.setFocusTraversalKeysEnabled(false);
                    textField.addKeyListener(new EnterKeyListener(
                            PathTextField.this));
                    return;
                }
                FtpFile item = (FtpFile) directory;
                final AppResources appRes = AppResources.getInstance();
				iconLabel.setIcon(appRes.getChooserHelper().getFolderIcon());
				iconLabel.setText(" ");
                // The initial text is a slash followed by the directory name.
                textField.setText("/" + item.getName());
                textField.setBorder(null);
                // Focus traversal keys are disabled so keys such as Tab reach the key listener.
                textField.setFocusTraversalKeysEnabled(false);
                textField.addKeyListener(new EnterKeyListener(PathTextField.this));
            }

            public final void setWarning(boolean isWarning) {
            	// The warning colour replaces the background saved at construction, and the icon
            	// label follows the field.
            	textField.setBackground((isWarning) ? AppResources.warningColor : normalBackground);
            	iconLabel.setBackground(textField.getBackground());
            }
            
            final void handleKey(KeyEvent evt) {
                // Only Enter acts; it sets enterPressed before any check, so the next setItem
                // resets it.
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                	this.enterPressed = true;
                	// Without a current directory a path cannot be resolved, so the key is
                	// ignored.
                	if (PathComboEditor.this.outer().currentDir == null) {
                		log.error("jTextField_keyPressed, currentDir is null. Probably has not connected");
                		return;
                	}
                	if (textField.getText() == null || textField.getText().equals("")) {
                		return;
                	}
                	// Typing the previous directory's name expands it to its full path without
                	// navigating: with previousDir "/home/docs", typing "docs" becomes
                	// "/home/docs" and a second Enter opens it.
                	if (PathComboEditor.this.outer().previousDir != null && textField.getText().equals(PathComboEditor.this.outer().previousDir.getName())) {
                		textField.setText(PathComboEditor.this.outer().previousDir.getPath());
                		return;
                	}
                	// The typed text is resolved against the current directory and opened through
                	// setCurrentDirectory.
                	final FtpFile item = FtpFile.resolve(PathComboEditor.this.outer().currentDir, textField.getText());
                	PathComboEditor.this.outer().setCurrentDirectory(item);
                    return;
                }
            }
        }
        
		public final void setWarning(boolean isWarning) {
			field.setWarning(isWarning);
		}
		
        @Override
        public final void setItem(Object item) {
			// A null item leaves the field unchanged.
			if (item == null) {
				return;
			}
			FtpFile dir = (FtpFile) item;
			// Both branches show the display path; after Enter the flag is reset for the next key.
			if (field.enterPressed) {
				field.setText(dir.getDisplayPath());
				field.enterPressed = false;
			} else {
				Vector paths = new Vector();
				paths.addAll(dirComboModel.items);
				field.setText(dir.getDisplayPath());
			}
			// The chooser's folder icon is used, with the panel's directory icon as fallback.
			final Icon icon = AppResources.getInstance().getChooserHelper().getFolderIcon();
			if (icon != null) {
				field.setIcon(icon);
			} else {
				field.setIcon(AppResources.directoryIcon);
			}
		}

        @Override
        public final Component getEditorComponent() {
			return field;
		}

        @Override
        public final Object getItem() {
            // Returns the raw typed text; changeDirectory resolves it against the directory to
            // check for a mismatch.
            return field.getText();
        }

        @Override
        public final void selectAll() {
        	field.selectAll();
		}

        @Override
        public final void addActionListener(ActionListener e) {
        	field.addActionListener(e);
		}

        @Override
        public final void removeActionListener(ActionListener e) {
        	field.removeActionListener(e);
		}

		final RemoteDirectoryPanel outer() {
			return RemoteDirectoryPanel.this;
		}
	}

	/**
	 * Ends editing when focus leaves permanently; temporary focus loss keeps the edit.
	 */
	private FocusListener focusListener = new FocusAdapter() {
		@Override
        public final void focusLost(FocusEvent fe) {
        	if (!fe.isTemporary()) {
                 stopEditing();
            }
        }
    };

    
	/**
	 * Updates the selection state and the status label when the table
	 * selection changes.
	 */
	public final class SelectionListener implements ListSelectionListener {
		/**
		 * Status label that receives the rebuilt text.
		 */
		private JLabel label;
		private RemoteDirectoryPanel panel;
	    
		public SelectionListener(JLabel label, ListSelectionModel selectionModel) {
			super();
			this.panel = RemoteDirectoryPanel.this;
			this.label = label;
	    }
	    
	    @Override
	    public final void valueChanged(ListSelectionEvent e) {
			// Work waits until the selection stops adjusting, so a drag updates the label once.
			if (! e.getValueIsAdjusting()) {
				if (panel.fileList == null) {
					return;
				}
				int[] selections = panel.fileList.getSelectedIndices();
				StringBuffer buf = new StringBuffer();
				// Several rows lock the table model; a single row also records lastClickRow.
				if (selections.length > 1) {
					((FileTable) panel.fileTable.getModel()).setLocked(true);
				} else {				
					if (selections.length == 1) {
						panel.lastClickRow = selections[0];
					}
					((FileTable) panel.fileTable.getModel()).setLocked(false);
				}
				
	    	    panel.selectedCount = selections.length;
	    	    panel.selectedSize = 0;
	    	    
	    	    // lastMatchRow becomes the first selected index.
	    	    if (selections.length > 0) {
	    	    	// first selected index.
	    	    	panel.lastMatchRow = selections[0];
	    	    }
	    	    for (int i=0; i < selections.length; i++) {
	    	    	FileEntry selectedEntry = (FileEntry) panel.fileTable.getModel().getValueAt(selections[i], 0);
	    	    	// Only files and links add to selectedSize; directories only add to the count.
	    	    	if (selectedEntry != null
	    	    			&& (selectedEntry.isFile() || selectedEntry.isLink())) {
	        	    	panel.selectedSize += selectedEntry.getSize();
	    	    	}
	    	    	// update Quick Connect Pane
	    	    	final AppResources appRes = AppResources.getInstance();
	    	    	// The quick connect panel is updated only for a single selection in the active
	    	    	// site.
	    	    	if (selections.length == 1 && appRes.activeSite == panel) {
	    	    		if (appRes.mainContainer.quickConnectPanel != null) {
	    	    			appRes.mainContainer.quickConnectPanel.setSiteInfo(selectedEntry);
		    	    	}
	    	    	}
	    	    }
	    	    
	 	    buf.append(panel.folderCount
	 		        + (" " + Translations.getMessage("Folders"))
	 			    + ", "
	 			    + panel.fileCount
	 			    + (" " + Translations.getMessage("Files") + ", ")
	 			    + panel.selectedCount
	 			    + (" " + Translations.getMessage("Selected"))
	 			    + (" (" + IndexFormatter.formatSize(panel.selectedSize) + " / "
	 						+ IndexFormatter.formatSize(panel.totalSize) + ")"));
	 	    if (panel.bundled) {
	 	    	buf.append("[" + Translations.getMessage("Thread") + " 1]");
	 	    }
	 	    label.setText(buf.toString());
	 	    // The time of the update is stored in lastClickTime.
	 	    panel.lastClickTime = System.currentTimeMillis();
			}
	    }
	  }
	
	/**
	 * Sorts the table when a header is clicked and shows the view menu on
	 * popup trigger.
	 */
	final class HeaderClickListener extends MouseAdapter {
		private JTableHeader header;
		private SortHeaderRenderer sortRenderer;
		private RemoteDirectoryPanel panel;
		
		HeaderClickListener(JTableHeader header, SortHeaderRenderer iconRenderer) {
			this.panel = RemoteDirectoryPanel.this;
			this.header = header;
			this.sortRenderer = iconRenderer;
		}
		
	    @Override
	    public final void mouseClicked(MouseEvent e) {
	        // Only left clicks sort.
	        if (! Platform.isLeftClick(e)) return;
	        JTableHeader h = (JTableHeader) e.getSource();
	        JTable table = h.getTable();
	        TableColumnModel columnModel = table.getColumnModel();
	        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
	        table.convertColumnIndexToModel(viewColumn);
	        
	        // -1 means the click was right of the last column.
	        if (viewColumn == -1) {
	            return;
	        }
	        
	        // The hit area is shrunk so clicks near column edges do not sort: a first column from
	        // x 0 to 100 accepts 0 to 96, and a column from 100 to 200 accepts 103 to 196.
	        Rectangle g_bounds = table.getTableHeader().getHeaderRect(viewColumn);
	        if (viewColumn == 0) {
	        	g_bounds.width -= 3;
	        } else {
		        g_bounds.grow(-3, 0);
	        }
	        if (!g_bounds.contains(e.getX(), e.getY())) {
	            return;
	        }
	        int column = header.getTable().convertColumnIndexToModel(viewColumn);
	        // The renderer's sort state is toggled first; sortRows then gets false when the
	        // column's state is 1 and true otherwise.
	        sortRenderer.toggleSort(viewColumn);
	        // A running edit is stopped before the rows are reordered.
	        if (header.getTable().isEditing()) {
	            header.getTable().getCellEditor().stopCellEditing();
	        }
	        ((ParentRowTableModel) header.getTable().getModel()).sortRows(column,
	        		(1 == sortRenderer.getSortState(viewColumn)) ? false : true);
	        header.repaint();
	    }
	    
	    @Override
	    public final void mousePressed(MouseEvent event) {
	        MouseEvent e = event;
	        // On a popup trigger the view menu is rebuilt and shown at the click point.
	        if (!Platform.isPopupTrigger(e)) {
	            return;
	        }
	        panel.rebuildViewMenu();
	        panel.viewMenu.show(e.getComponent(), e.getX(), e.getY());
	    }
	    
		@Override
		public final void mouseReleased(MouseEvent e) {
		}
	}
	
	/**
	 * Renders path combo entries with their names and a folder icon indented by depth.
	 */
	public final class PathCellRenderer extends DefaultListCellRenderer {
		/** The icon with indention (depth). */
		private IndentedIcon indentedIcon;
		
		public PathCellRenderer() {
			super();
			indentedIcon = new IndentedIcon();
		}

	  	@Override
		public final Component getListCellRendererComponent(JList jList,
	  			Object object, int depth, boolean isSelected, boolean hasFocus) {
	  		// The index argument, named depth, is the row index in the combo list and is used to
	  		// look up the indentation level.
	  		super.getListCellRendererComponent(jList, object, depth, isSelected, hasFocus);
	  		if (isSelected) {
		        // Selected rows use the table's selection colours; others use the combo's colours.
		        setForeground(fileTable.getSelectionForeground());
		        setBackground(fileTable.getSelectionBackground());	  			
	  		} else {
	  	        setBackground(pathCombo.getBackground());
	  	        setForeground(pathCombo.getForeground());
	  		}
	  		setFont(pathCombo.getFont());
	  		// A null entry renders as empty text with no icon.
	  		if (object == null) {
	  			setText("");
	  			return this;
	  		}
	  		
	  		FtpFile item = (FtpFile) object;
	        setText(item.getName());

	        final Icon icon0;
			icon0 = AppResources.getInstance().getChooserHelper().getFolderIcon();
			indentedIcon.icon = icon0;
	        // The depth comes from dirComboModel.depths when the index is in range, else 0; the
	        // combo's own display area uses index -1 and so is not indented.
	        indentedIcon.depth = (dirComboModel.depths != null && 
	        		  depth >= 0 && 
	        		  depth < dirComboModel.depths.length) ? dirComboModel.depths[depth] : 0;
	        setIcon(indentedIcon);
	        return this;
	    }
	}

	/**
	 * Icon drawn with an indent of ten pixels per depth level.
	 */
	final class IndentedIcon implements Icon {
		/**
		 * The wrapped icon must be set before painting or sizing; PathCellRenderer sets it on
		 * every call.
		 */
		Icon icon = null;
		int depth = 0;

		@Override
		public final void paintIcon(Component c, Graphics g, int x, int y) {
			// Left to right the icon is shifted right by 10 pixels per level, for example 30 at
			// depth 3; right to left it is drawn unshifted.
			if (c.getComponentOrientation().isLeftToRight()) {
				icon.paintIcon(c, g, x + depth * 10, y);
			} else {
				icon.paintIcon(c, g, x, y);
			}
		}

		@Override
		public final int getIconWidth() {
			// The width always includes the indent, whatever the orientation: depth 3 adds 30
			// pixels.
			return icon.getIconWidth() + depth * 10;
		}

		@Override
		public final int getIconHeight() {
			return icon.getIconHeight();
		}
	}

}
