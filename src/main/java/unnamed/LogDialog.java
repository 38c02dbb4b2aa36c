/*
 * Shows a modal dialog that lists report files in a tree and shows the lines of the selected file
 * in a list filtered by the search text. Selecting a file leaf, or pressing refresh, starts a
 * LogFileLoader thread. That thread reads the file into the shared lines list and hands the lines
 * to FilteredLineListModel, which keeps only the rows that match. reloadTree rebuilds the file
 * nodes under the logs group: it puts the current session file at index 0, then LogFileScanner
 * adds the other matching files after it and deletes any past the history limit. The session file
 * must be worked out before the first reloadTree, because both the scanner and the tree renderer
 * compare file names against it.
 */
package unnamed;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public final class LogDialog extends JDialog {

	private JScrollPane listScroll;
	private JList lineList;
	private DefaultTreeModel treeModel;
	private DefaultMutableTreeNode logsNode;
	private DefaultMutableTreeNode rootNode;
	/**
	 * Shared buffer that LogFileLoader fills. It is also the lock that stops two loaders from
	 * filling it at once, for example when a selection change and a refresh overlap.
	 */
	private List lines;
	private FilteredLineListModel listModel;
	private File currentFile;
	/**
	 * Last search text applied to the list. The key listener compares against it, so keys that
	 * leave the text unchanged, such as arrows, do not trigger a refilter.
	 */
	private String filterText;
	private SpinnerNumberModel spinnerModel;

	private javax.swing.JButton deleteButton;
	private javax.swing.JLabel historyLabel;
	private javax.swing.JSpinner historySpinner;
	private javax.swing.JPanel historyPanel;
	private javax.swing.JSplitPane splitPane;
	private javax.swing.JToolBar toolBar;
	private javax.swing.JLabel searchLabel;
	private javax.swing.JTextField searchField;
	private javax.swing.JLabel statusLabel;
	private javax.swing.JPanel statusPanel;
	private javax.swing.JButton refreshButton;
	private javax.swing.JScrollPane treeScroll;
	private javax.swing.JPanel searchPanel;
	private javax.swing.JTree tree;

	public LogDialog(Frame frame) {
		super(frame, Translations.getMessage("Logs"), true);
		treeModel = null;
		rootNode = new DefaultMutableTreeNode("Report Files");
		lines = new ArrayList();
	    listModel = new FilteredLineListModel();
		currentFile = null;
	    filterText = "";
	    spinnerModel = null;
	    logsNode = new DefaultMutableTreeNode(Translations.getMessage("Transfer Logs"));
		
	    // History sizes run from 10 to 200 in steps of 1. The stored history number must already
	    // lie in that range, since SpinnerNumberModel throws IllegalArgumentException for an
	    // initial value outside its bounds.
	    spinnerModel = new SpinnerNumberModel(GlobalOptions.getInstance().getHistoryNumber(), 10, 200, 1); //$NON-NLS-1$

		{
		        toolBar = new javax.swing.JToolBar();
		        deleteButton = new javax.swing.JButton();
		        refreshButton = new javax.swing.JButton();
		        historyPanel = new javax.swing.JPanel();
		        historyLabel = new javax.swing.JLabel();
		        historySpinner = new javax.swing.JSpinner();
		        searchPanel = new javax.swing.JPanel();
		        searchLabel = new javax.swing.JLabel();
		        searchField = new javax.swing.JTextField();
		        splitPane = new javax.swing.JSplitPane();
		        listScroll = new javax.swing.JScrollPane();
		        lineList = new javax.swing.JList();
		        treeScroll = new javax.swing.JScrollPane();
		        tree = new javax.swing.JTree();
		        statusPanel = new javax.swing.JPanel();
		        statusLabel = new javax.swing.JLabel();

		        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		        toolBar.setFloatable(false);
		        
		        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("resources/bundle/strings");
		        deleteButton.setText(bundle.getString("Delete"));
		        deleteButton.setFocusable(false);
		        deleteButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		        deleteButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		        deleteButton.addActionListener(new java.awt.event.ActionListener() {
		            public final void actionPerformed(java.awt.event.ActionEvent evt) {
		                deleteButtonActionPerformed(evt);
		            }
		        });

		        toolBar.add(deleteButton);

		        refreshButton.setText(bundle.getString("Refresh"));
		        refreshButton.setFocusable(false);
		        refreshButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		        refreshButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		        refreshButton.addActionListener(new java.awt.event.ActionListener() {
		            public final void actionPerformed(java.awt.event.ActionEvent evt) {
		                refreshButtonActionPerformed(evt);
		            }
		        });

		        toolBar.add(refreshButton);

		        historyLabel.setText(bundle.getString("History"));
		        historyPanel.add(historyLabel);

		        historySpinner.setModel(spinnerModel);
		        historySpinner.setPreferredSize(new java.awt.Dimension(50, 28));
		        historySpinner.addChangeListener(new javax.swing.event.ChangeListener() {
		            public final void stateChanged(javax.swing.event.ChangeEvent evt) {
		                historySpinnerStateChanged(evt);
		            }
		        });

		        historyPanel.add(historySpinner);

		        toolBar.add(historyPanel);

		        searchPanel.setLayout(new java.awt.GridBagLayout());

		        searchLabel.setText(bundle.getString("Search"));
		        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		        searchPanel.add(searchLabel, gridBagConstraints);

		        searchField.setPreferredSize(new java.awt.Dimension(150, 28));
		        gridBagConstraints = new java.awt.GridBagConstraints();
		        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		        searchPanel.add(searchField, gridBagConstraints);

		        toolBar.add(searchPanel);

		        getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

		        splitPane.setDividerLocation(200);
		        splitPane.setDividerSize(0);
		        lineList.setModel(listModel);
		        lineList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		        listScroll.setViewportView(lineList);

		        splitPane.setRightComponent(listScroll);

		        tree.setRootVisible(false);
		        tree.setShowsRootHandles(true);
		        treeScroll.setViewportView(tree);

		        splitPane.setLeftComponent(treeScroll);

		        getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);

		        statusPanel.setLayout(new javax.swing.BoxLayout(statusPanel, javax.swing.BoxLayout.LINE_AXIS));

		        statusLabel.setText("status"); //$NON-NLS-1$
		        statusLabel.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
		        statusPanel.add(statusLabel);

		        getContentPane().add(statusPanel, java.awt.BorderLayout.SOUTH);

		        pack();
		    
		}
		LogDialog owner = this;
		
		searchLabel.setIcon(AppResources.searchIcon);
		searchLabel.setText(""); //$NON-NLS-1$
		
		
		deleteButton.setIcon(AppResources.trashBigIcon);
		deleteButton.setToolTipText(Translations.getMessage("Delete")); //$NON-NLS-1$
		deleteButton.setVisible(false);
		
		IndexFormatter.applyStyle(deleteButton);
		
		refreshButton.setIcon(AppResources.refreshBigIcon);
		refreshButton.setToolTipText(Translations.getMessage("Refresh")); //$NON-NLS-1$
		IndexFormatter.applyStyle(refreshButton);
		
		lineList.setCellRenderer(owner.new LogListCellRenderer());
		searchField.addKeyListener(new KeyAdapter() {
			@SuppressWarnings("synthetic-access")
			public final void keyReleased(KeyEvent e) {
				// Refilters only when the field text differs from the last applied filter. It then
				// shows how many rows match, as the count followed by the translated "line(s)".
				if (!owner.filterText.equals(owner.searchField.getText())) {
					owner.filterText = owner.searchField.getText();
					owner.listModel.applyFilter(owner.searchField.getText());
					owner.statusLabel.setText(owner.listModel.getSize() + " " + Translations.getMessage("line(s)")); //$NON-NLS-1$
				}	
			}
		});
		tree.setCellRenderer(owner.new LogTreeCellRenderer());
		tree.addTreeSelectionListener(owner.new LogSelectionListener());
		
		// Reuses the tree's default model but replaces its root with the hidden rootNode, whose
		// one child is the logs group node.
		treeModel = (DefaultTreeModel) tree.getModel();
		treeModel.setRoot(rootNode);
		treeModel.insertNodeInto(logsNode, rootNode, 0);
		tree.scrollPathToVisible(new TreePath(logsNode.getPath()));
		
		// Must be set before reloadTree runs: the scanner skips files with this name, and the tree
		// renderer labels that file as the current session.
		currentFile = createSessionFile();
		
		reloadTree();
		statusLabel.setText(Translations.getMessage("No logs selected")); //$NON-NLS-1$
		
		setSize(700, 500);

	}

    /**
     * Reloads the selected file on a new LogFileLoader thread. Nothing happens unless the
     * selection is a leaf that carries a File, so group nodes are ignored.
     */
    private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt) {
		TreePath selectedPath = tree.getSelectionPath();
		DefaultMutableTreeNode node = null;
		if (selectedPath != null) {
			node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
			if (node != null
			    && node.isLeaf()
			    && node.getUserObject() instanceof File) {

				File file = null;
				file = (File)node.getUserObject();
				new LogFileLoader(file).start();
			}
		}
	}

    /**
     * Deletes the selected file from disk, empties the line list and rebuilds the tree so the
     * file's node is removed. Selections that are not file leaves are ignored.
     */
    private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {
		TreePath selectedPath = tree.getSelectionPath();
		DefaultMutableTreeNode node = null;
		if (selectedPath != null) {
			node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
			if (node != null
			    && node.isLeaf()
			    && node.getUserObject() instanceof File) {

				File file = null;

				file = (File)node.getUserObject();

				file.delete();
				listModel.clear();
				reloadTree();
			}
		}
	}

	/**
	 * Builds the path of the current session's report file: the reports directory plus the
	 * formatted session start time and ".temp.csv". Only the name is built; the file is not
	 * created here. Returns null when no reports directory is available.
	 */
	private static File createSessionFile() {
		File dir = AppPaths.getReportsDir();
		if (dir == null) return null;

		Date startTime = DumpCache.getInstance().getStartTime();
		String name = DateFormats.formatDate(startTime)+".temp.csv"; //$NON-NLS-1$
		File file = new File(dir,name);		
		return file;
	}

    /**
     * Saves the new history size and rebuilds the tree, so lowering the limit deletes files beyond
     * it at once. For example, going from 20 to 10 deletes every matching file that sorts after
     * the tenth.
     */
    private void historySpinnerStateChanged(javax.swing.event.ChangeEvent evt) {
		Integer numberInt = (Integer)historySpinner.getValue();
		if (numberInt == null) return;
		int number = numberInt;

		GlobalOptions.getInstance().setHistoryNumber(number);
		GlobalOptions.getInstance().saveOptions();
		reloadTree();
	}

	/**
	 * Rebuilds the file nodes under logsNode. It removes the old nodes, inserts the current
	 * session node at index 0, then scans the reports directory for the rest.
	 */
	private void reloadTree() {

		// The children are copied first because removing them while walking getChildAt would shift
		// the indices and skip every other node.
		List children = new ArrayList();

		for (int i=0; i < logsNode.getChildCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)logsNode.getChildAt(i);
			children.add(node);
		}
		


		for (int i=0;i<children.size();i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)children.get(i);

			treeModel.removeNodeFromParent(node);
		}

		// The session node is added even if its file is not on disk yet, so the loader can still
		// show the session's pending lines.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode();

		node.setUserObject(currentFile);
		treeModel.insertNodeInto(node, logsNode, 0);
		tree.scrollPathToVisible(new TreePath(node.getPath()));


		// run is called directly, not start, so the scan finishes on this thread before reloadTree
		// returns. Accepted names end in ".temp.csv", ".log" or ".log.csv".
		new LogFileScanner(logsNode, AppPaths.getReportsDir(), new FilenameFilter() {
			public final boolean accept(File dir, String name) {
				if (name.endsWith(".temp.csv") || name.endsWith(".log") || name.endsWith(".log.csv")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return true;
				}
				return false;
			}
		}).run();

	}

	/**
	 * Draws each log line and gives lines that start with the translated "Error" prefix the
	 * warning background.
	 */
	final class LogListCellRenderer extends DefaultListCellRenderer {
	 
        public final Component getListCellRendererComponent( 
                                            JList list, 
                                            Object value, 
                                            int index, 
                                            boolean isSelected, 
                                            boolean cellHasFocus) { 
        	
        	this.setFont(GlobalOptions.getInstance().getTablesFont());

            super.getListCellRendererComponent(list, value, index, isSelected, 
                                 cellHasFocus); 
            
            String error = Translations.getMessage("Error");
            
            // Set after the superclass call, so it also replaces the selection background: an
            // error line keeps the warning color even when selected.
            if (value != null && value.toString().startsWith(error)) {
            	setBackground(AppResources.warningColor);
            }
            return this; 
        }    
    } 

	/**
	 * Holds every loaded line and the subset that matches the search text; the JList sees only the
	 * subset. Each change fires a contents-changed event so the list repaints.
	 */
	final class FilteredLineListModel extends AbstractListModel {
		private List lines;		
		private List filteredLines;
		private LogDialog owner;

		FilteredLineListModel() {
			lines = new ArrayList();
			filteredLines = new ArrayList();
			owner = LogDialog.this;
		}

		public final int getSize() {
			return filteredLines.size();
		}

		
		public final Object getElementAt(int index) {
			if (index >= 0 && index < filteredLines.size()) {
				return filteredLines.get(index);
			} else return null;
		}		

		/**
		 * Rebuilds the visible rows from scratch. A null or empty filter shows every line;
		 * otherwise a line is kept only if it contains the filter as a case-sensitive substring.
		 * For example, the filter "ERR" keeps "ERR 12" but not "err 12". Null lines are dropped
		 * when filtering.
		 */
		public final void applyFilter(String filter) {
			filteredLines.clear();
			if (filter != null && !filter.equals("")) { //$NON-NLS-1$
				for (int i=0;i<lines.size();i++) {
					String item = (String)lines.get(i);

					if (item != null) {
						boolean add = false;
						if ((item.indexOf(filter) >= 0)) add = true;
						if (add) filteredLines.add(item);
					}
				}

			} else {
				filteredLines.addAll(lines);
			}
		
			fireContentsChanged(owner.listModel, 0, getSize()-1);
		}

		/**
		 * Appends the lines, then reapplies the current search field text so new lines follow the
		 * filter already shown. For the session file it is called twice: once with the disk lines
		 * and once with the pending lines.
		 */
		public final void addLines(List lines) {
			this.lines.addAll(lines);
			
			applyFilter(owner.searchField.getText());
		}

		/**
		 * Empties both lists. The loader calls this before reading, so a failed read leaves an
		 * empty list.
		 */
		public final void clear() {
			lines.clear();
			filteredLines.clear();
			fireContentsChanged(owner.listModel, 0, 0);
	
		}
	}

	/**
	 * Reads one file on its own thread and feeds its lines to the list model and the status label.
	 */
	final class LogFileLoader extends Thread {
		private File file;
		private LogDialog owner;
		public LogFileLoader(File file) {
			owner = LogDialog.this;
			this.file = null;
			this.file = file;
		}
		public final void run() {
			if (file == null) return;
			// Serializes loaders on the shared lines list, so a second loader waits until the
			// first has finished filling it and handing it over.
			synchronized (owner.lines) {
			BufferedReader in = null;

			try {
				
				owner.listModel.clear();
				

				// A missing file is not treated as an error: the model stays empty, and for the
				// session file the pending lines below are still added.
				if (file.exists()) {
					in = new BufferedReader(new FileReader(file));
					owner.lines.clear();

					// Only the first line is tested for the header. If it does not start with
					// "Direction", it is kept as data.
					String line = in.readLine();

					// the CSV header line is skipped
					if (line != null && !line.startsWith("Direction")) { //$NON-NLS-1$
							owner.lines.add(line);
					}

					while ((line = in.readLine()) != null) {
							owner.lines.add(line);
					}

					// The model appends these lines to its own list, which was cleared above, so
					// it holds exactly this file's lines.
					owner.listModel.addLines(owner.lines);
				}


				// The loaded file counts as the session file when its name equals the one built
				// from the session start time. In that case, lines not yet written to disk are
				// taken from the file panel's pending log and appended.
				File current = createSessionFile();
				String currentFileName = current.getName();
				String fileName = file.getName();

				if (currentFileName.equals(fileName)) {
					AppResources resources = AppResources.getInstance();
					List linesFromCache = resources.filePanel.copyPendingLog();
					owner.listModel.addLines(linesFromCache);
				}
				owner.statusLabel.setText(owner.listModel.getSize() + " " + Translations.getMessage("line(s)")); //$NON-NLS-1$

			} catch (java.io.FileNotFoundException fexc) {
		    	// A read error is shown as a warning through the source panel when one is
		    	// available, and dropped otherwise. The list stays cleared.
		    	if (AppResources.getInstance().createSourcePanel(null) != null) AppResources.getInstance().createSourcePanel(null).notifyWarning(fexc.getMessage());
			} catch (IOException ioe) {
		    	if (AppResources.getInstance().createSourcePanel(null) != null) AppResources.getInstance().createSourcePanel(null).notifyWarning(ioe.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {

					}
				}
			}
			}
		}
	}	

	/**
	 * Selecting a file leaf loads it. Selecting a group node clears the list and shows "No logs
	 * selected". A leaf without a File, such as the session node when there is no reports
	 * directory, does nothing.
	 */
	final class LogSelectionListener implements TreeSelectionListener {
		private LogDialog owner;
		LogSelectionListener() {
			owner = LogDialog.this;
		}
		public final void valueChanged(javax.swing.event.TreeSelectionEvent e) {
			TreePath selectedPath = owner.tree.getSelectionPath();
			DefaultMutableTreeNode node = null;
			if (selectedPath != null) {
				node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();

				if (node != null) {
					if (node.isLeaf()) {
						if (node.getUserObject() instanceof File) {
							File file = null;
							file = (File)node.getUserObject();

							owner.new LogFileLoader(file).start();
						}
					} else {
						owner.listModel.clear();
						owner.statusLabel.setText(Translations.getMessage("No logs selected")); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Draws every node without an icon. File nodes show their file name, and the current session
	 * file shows the translated "Current Session"; other nodes keep their default text.
	 */
	final class LogTreeCellRenderer extends DefaultTreeCellRenderer {
		private LogDialog owner;
		public LogTreeCellRenderer() {
			super();
			owner = LogDialog.this;
		}
		public final Component getTreeCellRendererComponent(JTree tree,
		                                              Object value,
		                                              boolean isSelected,
		                                              boolean isExpanded,
		                                              boolean isleaf,
		                                              int isRow, 
		                                              boolean undef) {

	        super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isleaf, isRow, undef);
	        this.setIcon(null);
	        Object usrObj = null;
	        DefaultMutableTreeNode checkNode = null;
	        if (value instanceof DefaultMutableTreeNode) {
	        	checkNode = (DefaultMutableTreeNode)value;
	        	usrObj = checkNode.getUserObject();

	        	if (usrObj instanceof File) {
	        		String fileName = ((File)usrObj).getName();
					if (fileName.equals(owner.currentFile.getName())) {
						fileName = Translations.getMessage("Current Session");
					}
	        		this.setText(fileName);	        		
	        	}
	        }

	        return this;
	    }

	}	

	/**
	 * Lists matching files in a directory and sorts them with the shared file comparator. It
	 * deletes files past the history limit and inserts the rest as File nodes under the given
	 * parent.
	 */
	final class LogFileScanner extends Thread {
		private File dir;
		private FilenameFilter filter;
		private DefaultMutableTreeNode parentNode;
		private LogDialog owner;
		public LogFileScanner(DefaultMutableTreeNode parentNode, File logDir, FilenameFilter filter) {
			super();
			owner = LogDialog.this;
			dir = null;
			this.filter = null;
			this.parentNode = null;
			dir = logDir;
			this.filter = filter;
			this.parentNode = parentNode;
		}
		public final void run() {
			if (parentNode == null
			    || dir == null
			    || filter == null) return;

			File[] files = dir.listFiles(filter);

			// listFiles returns null when the directory cannot be listed, and an empty array when
			// it has no matches. Either way the parent is left untouched.
			if (files == null || files.length <= 0) return;

			java.util.Arrays.sort(files, DumpCache.getInstance().fileComparator);

			// files beyond the history limit are deleted
			if (files.length > GlobalOptions.getInstance().getHistoryNumber()) {
				// Sort order decides which files survive. With a limit of 10 and 13 files, the
				// files at positions 10, 11 and 12 are deleted.
				for (int i=GlobalOptions.getInstance().getHistoryNumber();i<files.length;i++) {
					files[i].delete();
				}
			}

			int index = 0;

			// Under the logs group, index 0 holds the session node inserted by reloadTree, so
			// scanned files start at index 1.
			if (parentNode == owner.logsNode) {
				index++;
			}

			// If the session file is on disk, it still uses one slot of the limit even though it
			// is skipped. With a limit of 10, at most 9 other files are then listed.
			for (int i=0;i<files.length&&i<GlobalOptions.getInstance().getHistoryNumber();i++) {

				File file = files[i];
				
				// Skipped because reloadTree already shows this file as the first node.
				if (file.getName().equals(owner.currentFile.getName())) continue;

				DefaultMutableTreeNode node = new DefaultMutableTreeNode(file);

				owner.treeModel.insertNodeInto(node, parentNode, index);
				index++;

				owner.tree.scrollPathToVisible(new TreePath(node.getPath()));
			}
		}
	}	

}
