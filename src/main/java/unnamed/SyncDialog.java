/*
 * A non-modal Swing dialog that previews a directory synchronization between the items selected in
 * the left and right file panels and then queues it, or edits the options of a task that is
 * already queued. readOptions copies the option controls into a fresh SyncJob. Preview starts one
 * SyncThread per panel on that shared job, and the job calls back through notifyUpdate and
 * notifyDone while it fills resultList. resultList backs the span table, where the user can change
 * each pair's direction by clicking the direction column or through the popup menu; every change
 * adjusts the model's counts. Synchronize turns the rows into queue items, Queue Settings stores
 * only the options, and closing cancels any running job and unlocks the edited task.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncDialog extends JDialog implements SyncCallback {

	/**
	 * Shared by every dialog instance; here it only records an IOException raised while the report
	 * file is written.
	 */
	static Log LOG = LogFactory.getLog(SyncDialog.class);

	/**
	 * Headers mirror each other around the arrow column: name, size and date for the left side,
	 * then the direction, then date, size and name for the right side. The index of each entry
	 * matches the COLUMN_* constants and COLUMN_WIDTHS.
	 */
	public static final String[] columnNames = new String[] {
			AppResources.fileNameHeaderText, AppResources.fileSizeHeaderText,
			AppResources.fileDateHeaderText, "<=>", AppResources.fileDateHeaderText,
			AppResources.fileSizeHeaderText, AppResources.fileNameHeaderText };
	/**
	 * The order here (days, hours, minutes) is the index that onOptionChanged maps to a Calendar
	 * field and that readOptions stores as historyUnit, so reordering it changes the meaning of
	 * saved tasks.
	 */
	public static final String[] filterTimeType = {
			Translations.getMessage("Days"), Translations.getMessage("Hours"),
			Translations.getMessage("Minutes") };

	/**
	 * Preferred widths in columnNames order. They add up to 755 pixels, which is the table width
	 * the first resize listener compares with the viewport. createTable indexes this array by
	 * column number, so it must hold at least as many entries as columnNames.
	 */
	public static final int[] COLUMN_WIDTHS = { 175, 75, 130, 20, 130, 75, 150 };
	public static final int COLUMN_LEFT_NAME = 0;
	public static final int COLUMN_LEFT_SIZE = 1;
	public static final int COLUMN_LEFT_DATE = 2;
	/**
	 * Clicks in this column are taken as direction changes by RowClickHandler, and it is the only
	 * cell repainted after a direction changes.
	 */
	public static final int COLUMN_DIRECTION = 3;
	public static final int COLUMN_RIGHT_DATE = 4;
	public static final int COLUMN_RIGHT_SIZE = 5;
	public static final int COLUMN_RIGHT_NAME = 6;

	public static final BevelBorder bevelBorder = new PaintedBevelBorder(
			BevelBorder.RAISED);

	/**
	 * Set from the global file panels in the constructor. When no task is given, their selected
	 * items are the bases that readOptions resolves the typed folder paths against.
	 */
	FilePanel leftSite = null;
	FilePanel rightSite = null;
	/**
	 * Set in two cases. With no task it is true only when both selected items are remote and
	 * isSameSite reports the same site. With a task it is copied from the saved job's
	 * lockFileExcluded. readOptions writes it back into lockFileExcluded of every new job.
	 */
	private boolean equalSides = false;
	// Options of the currently previewed synchronization
	SyncJob syncJob = null;
	/**
	 * Holds the preview rows (SyncPair entries plus String directory rows), the per-direction
	 * counts and the filter. The table model and the report both read from it.
	 */
	public SyncListModel resultList = new SyncListModel();
	JTable table = null;
	/**
	 * One renderer instance serves all seven columns. showResult hands it the settings of the
	 * latest result.
	 */
	private SyncTableCellRenderer sideRenderer = null;
	JPopupMenu popupMenu = null;

	private JScrollPane tableScroll = null;

	/**
	 * Null when the dialog starts a new synchronization. Otherwise it is the queued task being
	 * edited: its saved options preload the controls, Queue Settings writes back into it, and
	 * onClose unlocks it.
	 */
	private ProcessingOption task = null;
	/**
	 * Index of the first selected row once a selection change settles, or -1 before any selection.
	 * findNext starts searching at the row after it.
	 */
	private int lastSelectedRow = -1;

	private ButtonGroup directionGroup;
	private JButton closeButton;
	private JButton helpButton;
	private JButton previewButton;
	private JButton queueSettingsButton;
	private JButton goButton;
	private JButton deleteButton;
	private JButton leftArrowButton;
	private JButton rightArrowButton;
	private JButton unequalButton;
	private JButton browseLeftButton;
	private JButton stopButton;
	private JButton syncButton;
	private JButton browseRightButton;
	private JCheckBox caseSensitiveBox;
	private JCheckBox compareContentBox;
	private JCheckBox deleteUnnecessaryBox;
	private JCheckBox followSymlinkBox;
	private JCheckBox ignoreDateBox;
	private JCheckBox lastModifiedBox;
	private JCheckBox overwriteBox;
	private JCheckBox includeSubDirsBox;
	private JComboBox directoryCombo;
	private JComboBox excludeCombo;
	private JComboBox includeCombo;
	private JComboBox searchCombo;
	private JComboBox leftFolderCombo;
	private JComboBox rightFolderCombo;
	private JComboBox timeUnitCombo;
	private JLabel directoryLabel;
	private JLabel excludeLabel;
	private JLabel includeLabel;
	private JLabel statusLabel;
	private JPanel directionButtonPanel;
	private JPanel tablePanel;
	private JPanel folderPanel;
	private JPanel dateFilterPanel;
	private JPanel compareOperatorPanel;
	private JPanel optionsPanel;
	private JPanel directionPanel;
	private JPanel centerPanel;
	private JPanel filtersPanel;
	private JPanel optionsAreaPanel;
	private JPanel syncButtonPanel;
	private JPanel actionButtonPanel;
	private JPanel goPanel;
	private JPanel directoryPanel;
	private JPanel leftFolderPanel;
	private JPanel statusPanel;
	private JPanel rightFolderPanel;
	private JPanel northPanel;
	private JPanel whatToSyncPanel;
	private JSpinner timeNumberSpinner;
	public JToggleButton equalToggle;
	public JToggleButton leftToggle;
	private JToggleButton leftToRightToggle;
	private JToggleButton bothWaysToggle;
	public JToggleButton rightToggle;
	private JToggleButton rightToLeftToggle;
	public JToggleButton unequalToggle;

	/**
	 * The order of steps matters here: the controls are built first, because fillFolderBox and all
	 * later wiring touch them. The dialog then loads either the panels' current selection (no
	 * task) or the task's saved options, and finally sets the title, button states, size and
	 * position.
	 */
	public SyncDialog(JFrame parent, ProcessingOption task,
			boolean equalScheduleSettings) {
		super(parent, Translations.getMessage("Synchronize Directories"), false);
		this.task = task;
		initComponents();
		// The casts assume the application's left and right sites are FilePanel instances. These
		// references are later used as bases for resolving paths and as the targets of SyncThread.
		leftSite = (FilePanel) AppResources.getInstance().leftSite;
		rightSite = (FilePanel) AppResources.getInstance().rightSite;
		// Without a task, each folder combo starts from its panel's selected item. With a task,
		// the combos are filled further down from the saved options instead.
		if (this.task == null) {
			fillFolderBox(leftSite.getSelectedItem(), leftFolderCombo,
					browseLeftButton);
			fillFolderBox(rightSite.getSelectedItem(), rightFolderCombo,
					browseRightButton);
		}

		// The four filter toggles were given text labels in initComponents. Here the text is
		// swapped for direction icons and cleared, so only the icon shows.
		leftToggle.setIcon(AppResources.dirLeftIcon);
		leftToggle.setText("");
		rightToggle.setIcon(AppResources.dirRightIcon);
		rightToggle.setText("");
		equalToggle.setIcon(AppResources.dirEqualIcon);
		equalToggle.setText("");
		unequalToggle.setIcon(AppResources.dirUnequalIcon);
		unequalToggle.setText("");

		// The table must exist before any listener is attached to it or to its selection model
		// below.
		createTable();
		table.addMouseListener(new RowClickHandler());
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Events fired during a drag-selection are skipped, so only the settled
						// selection updates lastSelectedRow.
						if (e.getValueIsAdjusting()) {
							return;
						}
						int[] selected = table.getSelectedRows();
						if (selected.length > 0) {
							lastSelectedRow = selected[0];
						}
					}
				});

		table.setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
		tableScroll = new JScrollPane(table);
		tableScroll.setComponentOrientation(AppResources.getInstance()
				.getFileChooser().getComponentOrientation());
		tableScroll.getViewport().setBackground(
				GlobalOptions.getInstance().getTableBackgroundColor());
		BevelBorder tableBorder = new BevelBorder(BevelBorder.LOWERED, UIManager.getColor("ToolBar.highlight"), UIManager.getColor("ToolBar.background"), UIManager.getColor("ToolBar.darkShadow"), UIManager.getColor("ToolBar.shadow"));
        tableScroll.setBorder(tableBorder);
        // Grows the first column once, so that the seven columns together fill the viewport and
        // leave no empty strip on the right.
        tableScroll.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                JScrollPane scrollPane = (JScrollPane) event.getComponent();
                int width = scrollPane.getViewport().getSize().width;
                TableColumn tableColumn = table.getColumnModel().getColumn(0);
                int totalColumnWidth = table.getPreferredSize().width;
                // For example, with a 900-pixel viewport and the default 755 pixels of columns,
                // the name column grows by 145, from 175 to 320. If the columns are already wider
                // than the viewport, nothing changes.
                if (totalColumnWidth < width) {
                    tableColumn.setPreferredWidth(tableColumn.getPreferredWidth() + (width - totalColumnWidth));
                }
                // Removing the listener makes this a one-shot adjustment: later resizes of the
                // dialog leave the column widths as they are.
                scrollPane.removeComponentListener(this);
            }
        });

		// The menu items map to applyDirection codes: default direction is 5, remove is -1, left
		// to right is 2, right to left is 1 and reverse is 6. The view items open the left or
		// right file of the selected row.
		popupMenu = new JPopupMenu();
		popupMenu.add(new DefaultDirectionAction());
		popupMenu.add(new RemoveSelectionAction());
		popupMenu.add(new LeftToRightAction());
		popupMenu.add(new RightToLeftAction());
		popupMenu.add(new ReverseDirectionAction());
		popupMenu.addSeparator();
		popupMenu.add(new ViewAction(true));
		popupMenu.add(new ViewAction(false));
		popupMenu.addSeparator();
		popupMenu.add(new ViewReportAction());

		// The same handler is also put on the scroll pane, so a popup trigger in the empty area
		// below the last row opens the menu too.
		PopupHandler ph = new PopupHandler();
		table.addMouseListener(ph);
		tableScroll.addMouseListener(ph);
		tablePanel.add(tableScroll, BorderLayout.CENTER);

		goButton.setIcon(AppResources.searchIcon);
		IndexFormatter.applyStyle(goButton);

		// Pressing Enter in the search field runs the same search as the GO button.
		searchCombo.getEditor().getEditorComponent()
				.addKeyListener(new KeyListener() {
					public void keyTyped(KeyEvent e) {
					}

					public void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							findNext();
						}
					}

					public void keyReleased(KeyEvent e) {
					}
				});

		leftFolderCombo.getEditor().getEditorComponent()
				.addMouseListener(
						new TextPopupListener(leftFolderCombo.getEditor()
								.getEditorComponent()));
		rightFolderCombo.getEditor().getEditorComponent()
				.addMouseListener(
						new TextPopupListener(rightFolderCombo.getEditor()
								.getEditorComponent()));
		includeCombo.getEditor().getEditorComponent()
				.addMouseListener(
						new TextPopupListener(includeCombo.getEditor()
								.getEditorComponent()));
		excludeCombo.getEditor().getEditorComponent()
				.addMouseListener(
						new TextPopupListener(excludeCombo.getEditor()
								.getEditorComponent()));
		searchCombo.getEditor().getEditorComponent()
				.addMouseListener(
						new TextPopupListener(searchCombo.getEditor()
								.getEditorComponent()));

		// Asks for focus for the Preview button, so it has focus when the dialog first appears.
		previewButton.requestFocus();
		FileEntry left = null;
		FileEntry right = null;
		// equalSides is only computed when both selected items are remote; in every other no-task
		// case it stays false.
		if (this.task == null) {
			if (leftSite != null) {
				 left = leftSite.getSelectedItem();
			}
			if (rightSite != null) {
				 right = rightSite.getSelectedItem();
			}
			if (left != null && right != null && left.isRemote()
					&& right.isRemote()) {
				equalSides = ((Site) left.getSite()).isSameSite(
						(Site) right.getSite(), true);
			}
		} else {
			if (this.task != null) {
				// A task that has no options gets a fresh SyncJob stored back into it, so
				// readOptions can later find one through this.task.options.
				SyncJob save = this.task.options;
				if (save == null) {
					save = new SyncJob();
					this.task.options = save;
				}
				// The task's source and target become the job's left and right items, and they are
				// the starting points for the two folder combos below.
				save.setLeftItem(this.task.source);
				save.setRightItem(this.task.target);
				this.equalSides = save.lockFileExcluded;
				fillFolderBox(save.leftItem, leftFolderCombo, browseLeftButton);
				fillFolderBox(save.rightItem, rightFolderCombo,
						browseRightButton);
				includeSubDirsBox.setSelected(save.includeSubdirs);
				// Each control below is restored from the same job field that readOptions writes
				// it to, so opening and saving a task round-trips its settings unchanged.
				followSymlinkBox.setSelected(save.fullSyncLog);
				includeCombo.getEditor().setItem(save.getIncludePatterns());
				excludeCombo.getEditor().setItem(save.getExcludePatterns());
				// Mirror direction codes: 0 is both ways, 1 is right to left, 2 is left to right.
				// Deleting unnecessary files is only offered for the two one-way directions.
				switch (save.mirrorDirection) {
				case 0:
					bothWaysToggle.setSelected(true);
					deleteUnnecessaryBox.setEnabled(false);
					break;
				case 1:
					rightToLeftToggle.setSelected(true);
					deleteUnnecessaryBox.setEnabled(true);
					break;
				case 2:
					leftToRightToggle.setSelected(true);
					deleteUnnecessaryBox.setEnabled(true);
					break;
				// Any other stored value shows as left to right, but the delete option stays
				// disabled.
				default:
					leftToRightToggle.setSelected(true);
					deleteUnnecessaryBox.setEnabled(false);
					break;
			}
				compareContentBox.setSelected(save.keepCompressed);
				caseSensitiveBox.setSelected(save.isRunning());
				ignoreDateBox.setSelected(save.ignoreDuplicates);
				deleteUnnecessaryBox.setSelected(save.deleteOrphans);
				overwriteBox.setSelected(save.preserveOwner);
				leftToggle.setSelected(save.updateLeft);
				rightToggle.setSelected(save.updateRight);
				equalToggle.setSelected(save.deleteLeft);
				unequalToggle.setSelected(save.deleteRight);
				lastModifiedBox.setSelected(save.limitHistory);
				timeNumberSpinner.setValue(new Integer(save.historyCount));
				// historyUnit is an index into filterTimeType. readOptions never stores a value
				// below 0, so this index selects one of its three entries.
				timeUnitCombo.setSelectedIndex(save.historyUnit);
				// With a null event, this only enables or disables the spinner and the unit combo
				// to match the date checkbox. onOptionChanged returns at once for null, so no
				// filter is applied yet.
				onFilterChanged(null);
			}
			// When editing a task, this button writes the options back into that task, so its
			// label becomes "ok" instead of "Queue Settings".
			queueSettingsButton.setText(Translations.getMessage("ok"));
			left = this.task.source;
			right = this.task.target;
		}
		// Builds a title such as "Synchronize Directories (A <==> B)" from the two site names,
		// with "?" for a side that has no item.
		String title = Translations.getMessage("Synchronize Directories");
		title += " (";
		title += (left == null ? "?" : left.getSite().getName());
		title += " <==> ";
		title += (right == null ? "?" : right.getSite().getName());
		title += ")";
		setTitle(title);

		// No job exists yet, so this disables Synchronize, the directory combo and GO, and leaves
		// Preview enabled.
		notifyUpdate();
		setSize(new Dimension(960, 600));
		DialogUtils.center(parent, this);
	}

	/**
	 * Derives button states from syncJob. With no job: Synchronize, the directory combo and GO are
	 * disabled, and Preview is enabled. With a running job (not canceled): all four are disabled.
	 * With a canceled job: the directory combo, GO and Preview are enabled, and Synchronize is
	 * enabled only if the job is also finished.
	 */
	@Override
	public final void notifyUpdate() {
		if (syncJob != null && syncJob.canceled) {
			if (syncJob.finished) {
				syncButton.setEnabled(true);
			}
			directoryCombo.setEnabled(true);
			goButton.setEnabled(true);
		} else {
			syncButton.setEnabled(false);
			directoryCombo.setEnabled(false);
			goButton.setEnabled(false);
		}
		if (syncJob != null && !syncJob.canceled) {
			previewButton.setEnabled(false);
		} else {
			previewButton.setEnabled(true);
		}
		// Keeps the direction toggles in step with the job being previewed, using the same code
		// mapping as the constructor.
		if (syncJob != null) {
			switch (syncJob.mirrorDirection) {
				case 0:
					bothWaysToggle.setSelected(true);
					break;
				case 1:
					rightToLeftToggle.setSelected(true);
					break;
				case 2:
					leftToRightToggle.setSelected(true);
					break;
				default:
					leftToRightToggle.setSelected(true);
					break;
			}
		}
	}

	public final void setStatus(String status) {
		statusLabel.setText(status);
	}

	/**
	 * A null result is ignored. Otherwise the four status-bar buttons show the counts of
	 * left-only, right-only, deleted and different rows, the status line gets the model's summary,
	 * and the button states are refreshed.
	 */
	public final void showResult(SyncListModel result) {
		if (result != null) {
			if (sideRenderer != null) {
				sideRenderer.session = result.syncSettings;
			}
			leftArrowButton.setText(String.valueOf(result.countLeftOnly));
			rightArrowButton.setText(String.valueOf(result.countRightOnly));
			deleteButton.setText(String.valueOf(result.countDeleted));
			unequalButton.setText(String.valueOf(result.countDifferent));
			setStatus("Done. " + result.describe(false));
			notifyUpdate();
		}
	}

	/**
	 * Applies one popup-menu code to every selected row. -1 removes the row from the sync, 1 and 2
	 * force a direction, 5 restores the pair's own state, and 6 swaps a one-way direction. Other
	 * codes change nothing.
	 */
	protected final void applyDirection(byte targetDirection) {
		if (table.getSelectedRowCount() > 0) {
			int[] sels = table.getSelectedRows();
			for (int j = 0; j < sels.length; j++) {
				// Column 0 holds the row object. Rows that are not SyncPair (directory header
				// strings) are skipped.
				Object value = table.getValueAt(sels[j], 0);
				if (!(value instanceof SyncPair)) {
					continue;
				}
				SyncPair pair = (SyncPair) value;
				byte oldDir = pair.direction;
				switch (targetDirection) {
					case -1:
						pair.direction = targetDirection;
						break;
					case 1:
						// Right to left is only set when a right file exists to copy from.
						// Otherwise the pair keeps its old direction.
						if (pair.rightFile != null) {
							pair.direction = 1;
						}
						break;
					case 2:
						if (pair.leftFile != null) {
							pair.direction = 2;
						}
						break;
					case 5:
						pair.resetState();
						break;
					case 6:
						// Reverse only swaps 1 and 2, and only when the file for the new source
						// side exists. For example, a left-only pair at 2 stays at 2. Directions
						// 0, 3, 4 and -1 are left unchanged.
						if (pair.direction == 1) {
							if (pair.leftFile != null) {
								pair.direction = 2;
							}
						} else if (pair.direction == 2 && pair.rightFile != null) {
							pair.direction = 1;
						}
						break;
					default:
						break;
				}
				// The counts are adjusted with the old and new direction of each pair, the status
				// bar is refreshed, and only that row's arrow cell is repainted.
				resultList.applyCounts(oldDir, pair.direction);
				showResult(resultList);
				((ListTableModel2) table.getModel()).fireTableCellUpdated(
						sels[j], COLUMN_DIRECTION);
			}
		}
	}

	private JTable createTable() {
		ListTableModel2 model = new ListTableModel2(resultList, this);
		// The span provider needs the table, and the table needs the provider, so the provider's
		// table reference is filled in right after construction.
		TableSpanProvider tsp = new TableSpanProvider();
		table = new SpanTable(tsp, model);
		tsp.table = table;
		table.setFont(GlobalOptions.getInstance().getTablesFont());
		table.setComponentOrientation(AppResources.getInstance().getFileChooser().getComponentOrientation());
		// With auto-resize off, the preferred widths are kept and a horizontal scrollbar appears
		// when needed. The one-shot resize listener in the constructor fills any spare width.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(false);
		table.setSelectionModel(new DefaultListSelectionModel());
		// Stops a keystroke on the table from starting a cell edit, so typing does not change any
		// cell.
		table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

		// Set row height
		Font font = table.getFont();
		// Row height is the font size, but at least 17, plus 2. For example, a 12-point font gives
		// 19 pixels and a 20-point font gives 22.
		table.setRowHeight(Math.max(font.getSize(), 17) + 2);
		table.setRowMargin(0);
		TableColumnModel columnModel = table.getColumnModel();
		columnModel.setColumnMargin(0);
		TableColumn widgetFileManagerColumns[] = new TableColumn[columnNames.length];

		for (int i = 0; i < widgetFileManagerColumns.length; i++) {
			widgetFileManagerColumns[i] = columnModel.getColumn(i);
			widgetFileManagerColumns[i].setPreferredWidth(COLUMN_WIDTHS[i]);
		}
		// The renderer takes the help button's background as a color, so it follows the current
		// look and feel.
		sideRenderer = new SyncTableCellRenderer(helpButton.getBackground());
		// The renderer is registered for the class of each of the seven columns; columns that
		// share a class register it only once in effect.
		for (int i = 0; i <= 6; i++) {
			table.setDefaultRenderer(model.getColumnClass(i), sideRenderer);
		}
		return table;
	}

	/**
	 * Fills a folder combo with the history entries of the same site and puts the start item's
	 * path in the editor. A null start disables the combo, its browse button, Preview and
	 * Synchronize.
	 */
	private void fillFolderBox(FileEntry start, JComboBox combo, JButton button) {
		if (start == null) {
			combo.setEditable(false);
			combo.setEnabled(false);
			button.setEnabled(false);
			previewButton.setEnabled(false);
			syncButton.setEnabled(false);
			return;
		}
		// The browse button opens a local chooser built from a java.io.File, so it is disabled for
		// remote items.
		if (start.isRemote()) {
			button.setEnabled(false);
		}
		ActionHandler site = start.getSite();
		List bookmarks = site.getHistory();
		String siteName = site.getName();
		// Only history entries whose site name equals the start item's site name are added. The
		// comparison uses names, not site identity.
		for (FileEntry entry : (List<FileEntry>) bookmarks) {
			String bookmarkSiteName = entry.getSite().getName();
			if (siteName.equals(bookmarkSiteName)) {
				combo.addItem(entry.getDisplayPath());
			}
		}
		// Setting the editor text last means the combo shows the start path rather than the first
		// history entry.
		combo.getEditor().setItem(start.getDisplayPath());
	}

	/**
	 * The number spinner and the unit combo are only editable while "Last modified in" is checked.
	 * The event is then passed on so the table filter is re-applied.
	 */
	private void onFilterChanged(ActionEvent e) {
		if (lastModifiedBox.isSelected()) {
			timeNumberSpinner.setEnabled(true);
			timeUnitCombo.setEnabled(true);
		} else {
			timeNumberSpinner.setEnabled(false);
			timeUnitCombo.setEnabled(false);
		}
		onOptionChanged(e);
	}

	/**
	 * A null event, as passed by the constructor, returns without touching the filter.
	 */
	private void onOptionChanged(ActionEvent e) {
		if (e == null) {
			return;
		}
		Object source = e.getSource();
		// Only the four comparison toggles and the three date controls re-filter the table. Other
		// sources passed in are ignored.
		if (source == equalToggle || source == leftToggle
				|| source == rightToggle || source == unequalToggle
				|| source == lastModifiedBox || source == timeUnitCombo
				|| source == timeNumberSpinner) {
			// The cutoff stays null, and is passed as 0, when the date filter is off.
			Calendar cal = null;
			if (lastModifiedBox.isSelected()) {
				cal = new GregorianCalendar();
				cal.setTimeInMillis(System.currentTimeMillis());
				int calendarUnit = Calendar.DAY_OF_MONTH;
				// An unexpected index keeps the default of days.
				switch (timeUnitCombo.getSelectedIndex()) {
					case 0:
						calendarUnit = Calendar.DAY_OF_MONTH;
						break;
					case 1:
						calendarUnit = Calendar.HOUR;
						break;
					case 2:
						calendarUnit = Calendar.MINUTE;
						break;
				}
				// Moves the clock back by the spinner value. For example, 3 with Hours gives a
				// cutoff three hours before now, and 2 with Days gives two days before now.
				cal.add(calendarUnit, -1
						* ((Integer) timeNumberSpinner.getValue()).intValue());
			}
			// Passes the inverse of each toggle's state, so a selected toggle passes false. The
			// cutoff is in epoch milliseconds.
			resultList.setFilter(!leftToggle.isSelected(),
					!rightToggle.isSelected(), !equalToggle.isSelected(),
					!unequalToggle.isSelected(),
					cal == null ? 0 : cal.getTimeInMillis(), false);
		}
	}

	/**
	 * Only marks the current job canceled and refreshes the buttons. With no job, only the refresh
	 * happens.
	 */
	private void stopTask() {
		if (syncJob != null) {
			syncJob.setCanceled(true);
		}
		notifyUpdate();
	}

	/**
	 * Turns the text typed in a folder combo into an entry of the same kind as the base: remote,
	 * archive or local. A null base gives null, which readOptions passes on and which then makes
	 * Preview invalid.
	 */
	private static FileEntry resolvePath(FileEntry file, String path) {
		if (file == null) {
			return null;
		}
		FileEntry output = null;
		if (file.isRemote()) {
			// Only the remote branch trims the typed path. The resolved remote entry is then given
			// type 2.
			output = FtpFile.resolve((FtpFile) file, path.trim());
			((FtpFile) output).setType((short) 2);
		} else if (file.isArchive()) {
			output = ArchiveFile.resolveChild((ArchiveFile) file, path, true);
		} else {
			output = FileEntry.resolve(file, path);
		}
		return output;
	}

	/**
	 * Builds the dialog's components and layout.
	 */
	private void initComponents() {
		// Labels come from this resource bundle. Dialog titles and messages elsewhere go through
		// Translations instead.
		ResourceBundle resbundle = ResourceBundle.getBundle("resources/bundle/strings");
		directionGroup = new javax.swing.ButtonGroup();
		northPanel = new javax.swing.JPanel();
		directoryPanel = new javax.swing.JPanel();
		directoryCombo = new javax.swing.JComboBox();
		directoryLabel = new javax.swing.JLabel();
		goPanel = new javax.swing.JPanel();
		goButton = new javax.swing.JButton();
		searchCombo = new javax.swing.JComboBox();
		centerPanel = new javax.swing.JPanel();
		filtersPanel = new javax.swing.JPanel();
		dateFilterPanel = new javax.swing.JPanel();
		lastModifiedBox = new javax.swing.JCheckBox();
		timeNumberSpinner = new javax.swing.JSpinner();
		timeUnitCombo = new javax.swing.JComboBox();
		compareOperatorPanel = new javax.swing.JPanel();
		rightToggle = new javax.swing.JToggleButton();
		leftToggle = new javax.swing.JToggleButton();
		equalToggle = new javax.swing.JToggleButton();
		unequalToggle = new javax.swing.JToggleButton();
		syncButtonPanel = new javax.swing.JPanel();
		syncButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();
		queueSettingsButton = new javax.swing.JButton();
		optionsAreaPanel = new javax.swing.JPanel();
		actionButtonPanel = new javax.swing.JPanel();
		helpButton = new javax.swing.JButton();
		previewButton = new javax.swing.JButton();
		stopButton = new javax.swing.JButton();
		whatToSyncPanel = new javax.swing.JPanel();
		includeLabel = new javax.swing.JLabel();
		excludeCombo = new javax.swing.JComboBox();
		excludeLabel = new javax.swing.JLabel();
		includeCombo = new javax.swing.JComboBox();
		includeSubDirsBox = new javax.swing.JCheckBox();
		followSymlinkBox = new javax.swing.JCheckBox();
		optionsPanel = new javax.swing.JPanel();
		ignoreDateBox = new javax.swing.JCheckBox();
		deleteUnnecessaryBox = new javax.swing.JCheckBox();
		caseSensitiveBox = new javax.swing.JCheckBox();
		directionPanel = new javax.swing.JPanel();
		leftToRightToggle = new javax.swing.JToggleButton();
		rightToLeftToggle = new javax.swing.JToggleButton();
		bothWaysToggle = new javax.swing.JToggleButton();
		compareContentBox = new javax.swing.JCheckBox();
		overwriteBox = new javax.swing.JCheckBox();
		folderPanel = new javax.swing.JPanel();
		leftFolderPanel = new javax.swing.JPanel();
		leftFolderCombo = new javax.swing.JComboBox();
		browseLeftButton = new javax.swing.JButton();
		rightFolderPanel = new javax.swing.JPanel();
		rightFolderCombo = new javax.swing.JComboBox();
		browseRightButton = new javax.swing.JButton();
		tablePanel = new javax.swing.JPanel();
		statusPanel = new javax.swing.JPanel();
		statusLabel = new javax.swing.JLabel();
		directionButtonPanel = new javax.swing.JPanel();
		leftArrowButton = new javax.swing.JButton();
		rightArrowButton = new javax.swing.JButton();
		deleteButton = new javax.swing.JButton();
		unequalButton = new javax.swing.JButton();
	
		// Final local reference to the dialog for use inside the anonymous listeners below.
		final SyncDialog dialog = this;
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// Closing the window goes through onClose, so a running preview is canceled and the edited
		// task is unlocked before the dialog is disposed.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				dialog.onClose(null);
			}
		});
	
		northPanel.setLayout(new java.awt.BorderLayout());
	
		directoryPanel.setLayout(new java.awt.BorderLayout());
	
		directoryCombo.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 3));
		directoryCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.directoryCombo_actionPerformed(e);
			}
		});
	
		directoryPanel.add(directoryCombo, java.awt.BorderLayout.CENTER);
	
		directoryLabel.setText(resbundle.getString("Directory"));
		directoryLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 3, 0, 3));
		directoryPanel.add(directoryLabel, java.awt.BorderLayout.WEST);
	
		goPanel.setLayout(new java.awt.BorderLayout());
	
		goButton.setText("GO");
		goButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.findNext();
			}
		});
	
		goPanel.add(goButton, java.awt.BorderLayout.EAST);
	
		searchCombo.setEditable(true);
		searchCombo.setPreferredSize(new java.awt.Dimension(180, 23));
		goPanel.add(searchCombo, java.awt.BorderLayout.WEST);
	
		directoryPanel.add(goPanel, java.awt.BorderLayout.EAST);
	
		northPanel.add(directoryPanel, java.awt.BorderLayout.SOUTH);
	
		centerPanel.setLayout(new java.awt.BorderLayout());
	
		filtersPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(resbundle.getString("Filters")));
		filtersPanel.setLayout(new java.awt.BorderLayout());
	
		lastModifiedBox.setText(resbundle.getString("Last_Modified_in"));
		lastModifiedBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		lastModifiedBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.onFilterChanged(e);
			}
		});
	
		dateFilterPanel.add(lastModifiedBox);
	
		// Values from 1 up to Integer.MAX_VALUE in steps of 1, so the cutoff always lies at least
		// one unit back.
		timeNumberSpinner.setModel(new javax.swing.SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
		timeNumberSpinner.setEnabled(false);
		timeNumberSpinner.setMinimumSize(new java.awt.Dimension(40, 20));
		timeNumberSpinner.setPreferredSize(new java.awt.Dimension(40, 20));
		timeNumberSpinner.setValue(new Integer(1));
		timeNumberSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				// The spinner fires change events rather than action events, so an ActionEvent
				// with the spinner as its source is built here; that lets onOptionChanged's source
				// check accept it.
				dialog.onOptionChanged(new ActionEvent(dialog.timeNumberSpinner, 1, "time_number_change"));
			}
		});
	
		dateFilterPanel.add(timeNumberSpinner);
	
		timeUnitCombo.setModel(new javax.swing.DefaultComboBoxModel(filterTimeType));
		timeUnitCombo.setEnabled(false);
		timeUnitCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.onOptionChanged(e);
			}
		});
	
		dateFilterPanel.add(timeUnitCombo);
	
		filtersPanel.add(dateFilterPanel, java.awt.BorderLayout.CENTER);
	
		compareOperatorPanel.setLayout(new java.awt.GridBagLayout());
	
		// All four comparison toggles start selected, so every kind of row is shown until the user
		// deselects one.
		rightToggle.setSelected(true);
		rightToggle.setText(">");
		rightToggle.setIconTextGap(0);
		rightToggle.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.onOptionChanged(e);
			}
		});
	
		java.awt.GridBagConstraints gridBagConstraints;
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		compareOperatorPanel.add(rightToggle, gridBagConstraints);
	
		leftToggle.setSelected(true);
		leftToggle.setText("<");
		leftToggle.setIconTextGap(0);
		leftToggle.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.onOptionChanged(e);
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		compareOperatorPanel.add(leftToggle, gridBagConstraints);
	
		equalToggle.setSelected(true);
		equalToggle.setText("=");
		equalToggle.setIconTextGap(0);
		equalToggle.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.onOptionChanged(e);
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		compareOperatorPanel.add(equalToggle, gridBagConstraints);
	
		unequalToggle.setSelected(true);
		unequalToggle.setText("!=");
		unequalToggle.setIconTextGap(0);
		unequalToggle.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.onOptionChanged(e);
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		compareOperatorPanel.add(unequalToggle, gridBagConstraints);
	
		filtersPanel.add(compareOperatorPanel, java.awt.BorderLayout.NORTH);
	
		centerPanel.add(filtersPanel, java.awt.BorderLayout.CENTER);
	
		syncButtonPanel.setLayout(new java.awt.GridBagLayout());
	
		syncButton.setIcon(AppResources.proIcon);
		syncButton.setText(resbundle.getString("Synchronize"));
		syncButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				try {
					// Turns the previewed rows into transfer jobs for the current syncJob. A
					// TransferException skips the queueing below and leaves the dialog open.
					TransferJob[] options = resultList.buildRows(syncJob);
					// A new sync, or a task that has a schedule, is added as new items. An
					// unscheduled edited task is replaced in place by the generated jobs.
					if (task == null || task.getSchedule() != null) {
						AppResources.getInstance().filePanel.appendItems(options);
					} else {
						AppResources.getInstance().filePanel.replaceItem(task,
								options);
					}
					QueueModel queueModel = AppResources.getInstance().filePanel;
					// A summary of the result is added to the queue model's labels, next to the
					// queued items.
					String info = resultList.describe(true);
					queueModel.labels.add(info);
					JOptionPane.showMessageDialog(dialog, Translations
							.getMessage("Synchronizaton items have been added"));
					dialog.onClose(e);
				} catch (TransferException ae) {
					AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(ae.getMessage());
				}
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		syncButtonPanel.add(syncButton, gridBagConstraints);
	
		closeButton.setText(resbundle.getString("Close"));
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.onClose(e);
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		syncButtonPanel.add(closeButton, gridBagConstraints);
	
		queueSettingsButton.setText(resbundle.getString("Queue_Settings"));
		queueSettingsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// With a task, only its options are overwritten. Otherwise a new task holding just
				// the options is appended to the queue, without any preview rows. Either way the
				// dialog then closes.
				if (task != null) {
					readOptions(task);
				} else {
					ProcessingOption newTask = new ProcessingOption();
					readOptions(newTask);
					AppResources.getInstance().filePanel.appendItems(new TaskOption[] { newTask });
				}
				dialog.onClose(e);
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		syncButtonPanel.add(queueSettingsButton, gridBagConstraints);
	
		centerPanel.add(syncButtonPanel, java.awt.BorderLayout.EAST);
	
		optionsAreaPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 6));
		optionsAreaPanel.setLayout(new java.awt.BorderLayout());
	
		actionButtonPanel.setLayout(new java.awt.GridBagLayout());
	
		helpButton.setText(resbundle.getString("help"));
		helpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Opens the help page at a fixed anchor through the platform's URL handler.
				Platform.openUrl(AppResources.HELP_URL + "#2_9");
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		actionButtonPanel.add(helpButton, gridBagConstraints);
	
		previewButton.setText(resbundle.getString("Preview"));
		previewButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The controls are read into a throwaway task, and only its options are kept.
				// Preview does nothing when either folder could not be resolved.
				ProcessingOption previewTask = new ProcessingOption();
				readOptions(previewTask);
				SyncJob opts1 = previewTask.options;
				boolean valid = (opts1.leftItem == null || opts1.rightItem == null ? false : true);
				if (valid) {
					// Cancels the previous job before replacing it, so a run that is still going
					// stops reporting into this dialog's controls.
					if (syncJob != null) {
						syncJob.setCanceled(true);
					}
					syncJob = previewTask.options;
					syncJob.setCanceled(false);
					notifyUpdate();
					// Two threads run on the same job, one per file panel, and both read the
					// syncJob field at run time.
					new SyncThread(leftSite).start();
					new SyncThread(rightSite).start();
				}
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		actionButtonPanel.add(previewButton, gridBagConstraints);
	
		stopButton.setText(resbundle.getString("Stop"));
		stopButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.stopTask();
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		actionButtonPanel.add(stopButton, gridBagConstraints);
	
		optionsAreaPanel.add(actionButtonPanel, java.awt.BorderLayout.EAST);
	
		whatToSyncPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(resbundle.getString("What_to_Sync")));
		whatToSyncPanel.setLayout(new java.awt.GridBagLayout());
	
		includeLabel.setText(resbundle.getString("Include"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(includeLabel, gridBagConstraints);
	
		excludeCombo.setEditable(true);
		excludeCombo.setPreferredSize(new java.awt.Dimension(90, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(excludeCombo, gridBagConstraints);
	
		excludeLabel.setText(resbundle.getString("Exclude"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(excludeLabel, gridBagConstraints);
	
		includeCombo.setEditable(true);
		includeCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "**/**" }));
		includeCombo.setPreferredSize(new java.awt.Dimension(90, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(includeCombo, gridBagConstraints);
	
		includeSubDirsBox.setText(resbundle.getString("Include_Sub_Directories"));
		includeSubDirsBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(includeSubDirsBox, gridBagConstraints);
	
		followSymlinkBox.setText(resbundle.getString("Follow_Symbolic_Link"));
		followSymlinkBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(followSymlinkBox, gridBagConstraints);
	
		optionsAreaPanel.add(whatToSyncPanel, java.awt.BorderLayout.WEST);
	
		optionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(resbundle.getString("How_to_Sync")));
		optionsPanel.setLayout(new java.awt.GridBagLayout());
	
		ignoreDateBox.setSelected(true);
		ignoreDateBox.setText(resbundle.getString("Ignore_Date"));
		ignoreDateBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		ignoreDateBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Unchecking "Ignore date" only shows an information message; the checkbox keeps
				// its new state.
				if (!dialog.ignoreDateBox.isSelected()) {
					JOptionPane.showMessageDialog(
							dialog,
							Translations.getMessage(
									"Please toggle keep date option of Actions panel in Site Manager to allow date sync.") + "\n" +
									Translations.getMessage("For S3 sites, this option performs extra retrieve operation for unequal files."),
							Translations.getMessage("Info"), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		optionsPanel.add(ignoreDateBox, gridBagConstraints);
	
		deleteUnnecessaryBox.setText(resbundle.getString("Delete_Unnecessary_Files"));
		deleteUnnecessaryBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		deleteUnnecessaryBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Checking the delete option shows a warning each time; the checkbox stays
				// checked.
				if (dialog.deleteUnnecessaryBox.isSelected()) {
					JOptionPane.showMessageDialog(dialog,
							"The unnecessary files will be Permanently deleted! Please double check!", "Delete Warning",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		});
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		optionsPanel.add(deleteUnnecessaryBox, gridBagConstraints);
	
		caseSensitiveBox.setSelected(true);
		caseSensitiveBox.setText(resbundle.getString("Case_Sensitive"));
		caseSensitiveBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		optionsPanel.add(caseSensitiveBox, gridBagConstraints);
	
		directionPanel.setLayout(new java.awt.GridBagLayout());
	
		// The three direction toggles share a ButtonGroup, so exactly one stays selected.
		directionGroup.add(leftToRightToggle);
		leftToRightToggle.setSelected(true);
		leftToRightToggle.setText(resbundle.getString("Left_to_Right"));
		leftToRightToggle.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The delete option is enabled and the overwrite option shown only for the one-way
				// directions. The same handler is repeated on all three toggles.
				if (dialog.rightToLeftToggle.isSelected() || dialog.leftToRightToggle.isSelected()) {
					dialog.deleteUnnecessaryBox.setEnabled(true);
					dialog.overwriteBox.setVisible(true);
				} else {
					dialog.deleteUnnecessaryBox.setEnabled(false);
					dialog.overwriteBox.setVisible(false);
				}
			}
		});
	
		directionPanel.add(leftToRightToggle, new java.awt.GridBagConstraints());
	
		directionGroup.add(rightToLeftToggle);
		rightToLeftToggle.setText(resbundle.getString("Right_to_Left"));
		rightToLeftToggle.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (dialog.rightToLeftToggle.isSelected() || dialog.leftToRightToggle.isSelected()) {
					dialog.deleteUnnecessaryBox.setEnabled(true);
					dialog.overwriteBox.setVisible(true);
				} else {
					dialog.deleteUnnecessaryBox.setEnabled(false);
					dialog.overwriteBox.setVisible(false);
				}
			}
		});
	
		directionPanel.add(rightToLeftToggle, new java.awt.GridBagConstraints());
	
		directionGroup.add(bothWaysToggle);
		bothWaysToggle.setText("<->");
		bothWaysToggle.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (dialog.rightToLeftToggle.isSelected() || dialog.leftToRightToggle.isSelected()) {
					dialog.deleteUnnecessaryBox.setEnabled(true);
					dialog.overwriteBox.setVisible(true);
				} else {
					dialog.deleteUnnecessaryBox.setEnabled(false);
					dialog.overwriteBox.setVisible(false);
				}
			}
		});
	
		directionPanel.add(bothWaysToggle, new java.awt.GridBagConstraints());
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		optionsPanel.add(directionPanel, gridBagConstraints);
	
		compareContentBox.setText(resbundle.getString("Compare_content"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		optionsPanel.add(compareContentBox, gridBagConstraints);
	
		overwriteBox.setSelected(true);
		overwriteBox.setText(resbundle.getString("Overwrite_when_L2R/R2L"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		optionsPanel.add(overwriteBox, gridBagConstraints);
	
		optionsAreaPanel.add(optionsPanel, java.awt.BorderLayout.CENTER);
	
		centerPanel.add(optionsAreaPanel, java.awt.BorderLayout.WEST);
	
		northPanel.add(centerPanel, java.awt.BorderLayout.CENTER);
	
		folderPanel.setLayout(new java.awt.BorderLayout());
	
		leftFolderPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
		leftFolderPanel.setLayout(new java.awt.BorderLayout());
	
		leftFolderCombo.setEditable(true);
		leftFolderCombo.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		leftFolderCombo.setPreferredSize(new java.awt.Dimension(380, 24));
		leftFolderPanel.add(leftFolderCombo, java.awt.BorderLayout.CENTER);
	
		browseLeftButton.setText("...");
		browseLeftButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The chooser opens at the path currently typed into the combo, when that path is
				// not blank.
				FileChooserHelper picker = new FileChooserHelper((byte) 0);
				picker.setFileSelectionMode(1);
				String currentPath = null;
				// The handler checks which button fired it, so the same code would serve either
				// side.
				if (e.getSource() == browseLeftButton) {
					currentPath = (String) leftFolderCombo.getEditor().getItem();
				} else {
					currentPath = (String) rightFolderCombo.getEditor().getItem();
				}
				if (currentPath != null && !currentPath.trim().equals("")) {
					picker.setCurrentDirectory(new File(currentPath));
				}
				int choice = picker.showOpenDialog(dialog);
				// On choice 0, the previously typed path is added to the combo's list and the
				// editor is set to the chosen folder's absolute path.
				if (choice == 0) {
					if (e.getSource() == browseLeftButton) {
						if (currentPath != null && !currentPath.trim().equals("")) {
							leftFolderCombo.addItem(currentPath);
						}
						leftFolderCombo.getEditor().setItem(picker.getSelectedFile().getAbsolutePath());
					} else if (e.getSource() == browseRightButton) {
						if (currentPath != null && !currentPath.trim().equals("")) {
							rightFolderCombo.addItem(currentPath);
						}
						rightFolderCombo.getEditor().setItem(picker.getSelectedFile().getAbsolutePath());
					}
				}
			}
		});
	
		leftFolderPanel.add(browseLeftButton, java.awt.BorderLayout.EAST);
	
		folderPanel.add(leftFolderPanel, java.awt.BorderLayout.WEST);
	
		rightFolderPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
		rightFolderPanel.setLayout(new java.awt.BorderLayout());
	
		rightFolderCombo.setEditable(true);
		rightFolderCombo.setPreferredSize(new java.awt.Dimension(350, 24));
		rightFolderPanel.add(rightFolderCombo, java.awt.BorderLayout.CENTER);
	
		browseRightButton.setText("...");
		browseRightButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				FileChooserHelper picker = new FileChooserHelper((byte) 0);
				picker.setFileSelectionMode(1);
				String currentPath = null;
				if (e.getSource() == browseLeftButton) {
					currentPath = (String) leftFolderCombo.getEditor().getItem();
				} else {
					currentPath = (String) rightFolderCombo.getEditor().getItem();
				}
				if (currentPath != null && !currentPath.trim().equals("")) {
					picker.setCurrentDirectory(new File(currentPath));
				}
				int choice = picker.showOpenDialog(dialog);
				if (choice == 0) {
					if (e.getSource() == browseLeftButton) {
						if (currentPath != null && !currentPath.trim().equals("")) {
							leftFolderCombo.addItem(currentPath);
						}
						leftFolderCombo.getEditor().setItem(picker.getSelectedFile().getAbsolutePath());
					} else if (e.getSource() == browseRightButton) {
						if (currentPath != null && !currentPath.trim().equals("")) {
							rightFolderCombo.addItem(currentPath);
						}
						rightFolderCombo.getEditor().setItem(picker.getSelectedFile().getAbsolutePath());
					}
				}
			}
		});
	
		rightFolderPanel.add(browseRightButton, java.awt.BorderLayout.EAST);
	
		folderPanel.add(rightFolderPanel, java.awt.BorderLayout.CENTER);
	
		northPanel.add(folderPanel, java.awt.BorderLayout.NORTH);
	
		getContentPane().add(northPanel, java.awt.BorderLayout.NORTH);
	
		tablePanel.setLayout(new java.awt.BorderLayout());
	
		getContentPane().add(tablePanel, java.awt.BorderLayout.CENTER);
	
		statusPanel.setLayout(new java.awt.BorderLayout());
	
		statusLabel.setText("Status");
		statusPanel.add(statusLabel, java.awt.BorderLayout.CENTER);
	
		// A one-row grid, so the four count buttons get equal widths in the order they are added.
		directionButtonPanel.setLayout(new java.awt.GridLayout(1, 0));
	
		leftArrowButton.setIcon(AppResources.dirLeftIcon);
		leftArrowButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Each count button selects all rows with one direction code: 1 for left, 2 for
				// right, 4 for delete and 3 for unequal.
				dialog.showRowsWithDirection((byte) 1);
			}
		});
	
		directionButtonPanel.add(leftArrowButton, java.awt.BorderLayout.WEST);
	
		rightArrowButton.setIcon(AppResources.dirRightIcon);
		rightArrowButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.showRowsWithDirection((byte) 2);
			}
		});
	
		directionButtonPanel.add(rightArrowButton, java.awt.BorderLayout.CENTER);
	
		deleteButton.setIcon(AppResources.dirDeleteIcon);
		deleteButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.showRowsWithDirection((byte) 4);
			}
		});
	
		directionButtonPanel.add(deleteButton, java.awt.BorderLayout.EAST);
	
		unequalButton.setIcon(AppResources.dirUnequalIcon);
		unequalButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.showRowsWithDirection((byte) 3);
			}
		});
		directionButtonPanel.add(unequalButton, java.awt.BorderLayout.EAST);
	
		statusPanel.add(directionButtonPanel, java.awt.BorderLayout.EAST);
	
		getContentPane().add(statusPanel, java.awt.BorderLayout.SOUTH);
	
		pack();
	}

	public final void setStatusText(String status) {
		setStatus(status);
	}

	/**
	 * Builds a new SyncJob from the current controls and stores it in the target task. Typed paths
	 * are resolved against the panels' selected items, or against the saved items when editing a
	 * task. If a task has no saved options, both sides stay null.
	 */
	private boolean readOptions(ProcessingOption target) {
		SyncJob options = new SyncJob();
		String leftPath = (String) leftFolderCombo.getEditor().getItem();
		String rightPath = (String) rightFolderCombo.getEditor().getItem();
		FileEntry left = null;
		FileEntry right = null;
		if (this.task == null) {
			left = resolvePath(leftSite.getSelectedItem(), leftPath);
			right = resolvePath(rightSite.getSelectedItem(), rightPath);
		} else {
			SyncJob saved = this.task.options;
			if (saved != null) {
				left = resolvePath(saved.leftItem, leftPath);
				right = resolvePath(saved.rightItem, rightPath);
			}
		}
		options.setLeftItem(left);
		options.setRightItem(right);
		options.lockFileExcluded = this.equalSides;
		options.setIncludePatterns(((String) includeCombo.getEditor().getItem()).trim());
		options.setExcludePatterns(((String) excludeCombo.getEditor().getItem()).trim());
		options.includeSubdirs = includeSubDirsBox.isSelected();
		options.fullSyncLog = followSymlinkBox.isSelected();
		// Maps the exclusive direction toggles back to the codes used on loading: 1 is right to
		// left, 2 is left to right, otherwise 0.
		if (rightToLeftToggle.isSelected()) {
			options.setMirrorDirection(1);
		} else if (leftToRightToggle.isSelected()) {
			options.setMirrorDirection(2);
		} else {
			options.setMirrorDirection(0);
		}
		options.keepCompressed = compareContentBox.isSelected();
		options.ignoreDuplicates = ignoreDateBox.isSelected();
		options.deleteOrphans = deleteUnnecessaryBox.isSelected();
		options.setRunning(caseSensitiveBox.isSelected());
		options.preserveOwner = overwriteBox.isSelected();
		options.updateLeft = leftToggle.isSelected();
		options.updateRight = rightToggle.isSelected();
		options.deleteLeft = equalToggle.isSelected();
		options.deleteRight = unequalToggle.isSelected();
		options.limitHistory = lastModifiedBox.isSelected();
		// The spinner model holds Integer values, so this unboxing does not fail.
		options.historyCount = (Integer) timeNumberSpinner.getValue();
		int unit = timeUnitCombo.getSelectedIndex();
		// With nothing selected, the index is -1; it is stored as 0, meaning days.
		if (unit < 0) {
			unit = 0;
		}
		options.historyUnit = unit;
		// The dialog becomes the job's callback, so a preview started with this job reports
		// through notifyUpdate and notifyDone.
		options.listener = this;
		// Marks the target as a sync task. Its source and target are the resolved left and right
		// items.
		target.type = (short) 1;
		target.options = options;
		target.source = options.leftItem;
		target.target = options.rightItem;
		// Always returns true; no caller uses the result.
		return true;
	}

	/**
	 * The job is stopped and the task unlocked before the dialog is disposed.
	 */
	private void onClose(ActionEvent e) {
		stopTask();
		if (task != null) {
			task.unlock();
		}
		dispose();
	}

	/**
	 * Replaces the table selection with every row whose pair has the given direction. For example,
	 * code 4 selects all rows marked for deletion. The matching pairs are collected first, and the
	 * rows are selected in a second pass.
	 */
	private void showRowsWithDirection(byte direction) {
		SyncListModel result = resultList;
		List filtered = new ArrayList();
		SyncListModel model = result;
		for (int i = 0; i < model.getSize(); i++) {
			Object value = model.getElementAt(i);
			if (!(value instanceof SyncPair)) {
				continue;
			}
			SyncPair tempPair = (SyncPair) value;
			if (tempPair.direction == direction) {
				filtered.add(tempPair);
			}
		}
		// select the rows of that direction
		table.clearSelection();
		for (int i = 0; i < model.getSize(); i++) {
			// contains uses equals, so any row equal to a collected pair is selected as well.
			if (filtered.contains(model.getElementAt(i))) {
				table.addRowSelectionInterval(i, i);
			}
		}
	}

	/**
	 * Fills the directory combo once the job is done. A null separators list leaves the combo
	 * unchanged.
	 */
	@Override
	public final void notifyDone() {
		List vector = this.resultList.separators;
		if (vector == null) {
			return;
		}
		directoryCombo.removeAllItems();
		if (vector.size() > 0 && this.syncJob != null) {
			// The left root's display name goes first; directoryCombo_actionPerformed maps that
			// name to row 0.
			directoryCombo.addItem(syncJob.leftItem.getDisplayName());
		}
		for (int i = 0; i < vector.size(); i++) {
			directoryCombo.addItem(vector.get(i));
		}
	}

	private void findNext() {
		// A blank query does nothing. The match is a case-insensitive prefix test, since both
		// sides are upper-cased.
		String query = searchCombo.getEditor().getItem().toString();
		if (query == null || query.trim().equals("")) {
			return;
		}
		query = query.toUpperCase();
		// Search from last selected row, if any
		for (int i = lastSelectedRow + 1; i < table.getRowCount(); i++) {
			Object value = table.getValueAt(i, 0);
			if (value == null) {
				continue;
			}
			if (value instanceof SyncPair) {
				SyncPair pair = (SyncPair) value;
				// A pair is matched by its left file's name, or by the right file's name when it
				// has only a right file.
				FileEntry entry = pair.leftFile;
				if (entry == null) {
					entry = pair.rightFile;
				}
				if (entry == null) {
					continue;
				}
				if (entry.getName().toUpperCase().startsWith(query)) {
					IndexFormatter.selectRow(table, i);
					return;
				}
			} else if (value instanceof String) {
				if (syncJob == null) {
					continue;
				}
				String id = (String) value;
				// A directory row matches on its last segment, split on the left item's separator.
				// For example, "/home/docs" with "/" gives "docs", which matches the query "DO". A
				// row with no separator is skipped.
				int lastSpot = id.lastIndexOf(syncJob.leftItem
						.getSeparator());
				if (lastSpot < 0) {
					continue;
				}
				String lastPart = id.substring(lastSpot + 1);
				if (lastPart == null) {
					continue;
				}
				lastPart = lastPart.toUpperCase();
				if (lastPart.startsWith(query)) {
					IndexFormatter.selectRow(table, i);
					// Records the match, so the next search continues after this row.
					lastSelectedRow = i;
					return;
				}
			}
		}
	}

	/**
	 * Removing all items from the combo can fire this with no selection, which returns at once.
	 * The left root's name selects row 0; any other name selects the first String row equal to it.
	 */
	private void directoryCombo_actionPerformed(ActionEvent e) {
		int selectedIndex = directoryCombo.getSelectedIndex();
		if (selectedIndex < 0) {
			return;
		}
		String item = (String) directoryCombo.getItemAt(selectedIndex);
		if (item == null) {
			return;
		}
		if (syncJob != null && item.trim().equals(syncJob.leftItem.getDisplayName())) {
			IndexFormatter.selectRow(table, 0);
			return;
		}
		for (int i = 0; i < table.getRowCount(); i++) {
			Object value = table.getValueAt(i, 0);
			if (value instanceof String && item.equals(value)) {
				IndexFormatter.selectRow(table, i);
				return;
			}
		}
	}

	/**
	 * Runs the current job for one file panel. Each thread is started by Preview, and two of them
	 * share the same job.
	 */
	final class SyncThread extends Thread {

		private FilePanel source = null;


		public SyncThread(FilePanel site) {
			super();
			source = site;
		}

		@Override
		public final void run() {
			try {
				syncJob.runSync(source.editing, source, null, null);
			} catch (SyncException pe) {
				syncJob.setCanceled(true);
				AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(pe.getMessage());
			} catch (TransferException ae) {
				syncJob.setCanceled(true);
				AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(ae.getMessage());
			}
		}

	}

	public final class RemoveSelectionAction extends ActionBase {

		protected RemoveSelectionAction() {
			super(Translations.getMessage("Remove Selection"), null, null, null,
					"remove_selection");
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Code -1 takes the selected rows out of the synchronization.
			applyDirection((byte) -1);
		}
	}

	public final class LeftToRightAction extends ActionBase {

		protected LeftToRightAction() {
			super(Translations.getMessage("Left to Right"),
					AppResources.dirRightIcon, null, null, "left_to_right");
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Code 2 applies only to selected pairs that have a left file.
			applyDirection((byte) 2);
		}
	}

	public final class RightToLeftAction extends ActionBase {

		protected RightToLeftAction() {
			super(Translations.getMessage("Right to Left"), AppResources.dirLeftIcon,
					null, null, "right_to_left");
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Code 1 applies only to selected pairs that have a right file.
			applyDirection((byte) 1);
		}
	}

	public final class DefaultDirectionAction extends ActionBase {

		protected DefaultDirectionAction() {
			super(Translations.getMessage("Default Direction"), null, null, null,
					"default_direction");
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Code 5 makes each selected pair restore its own state through resetState.
			applyDirection((byte) 5);
		}
	}

	public final class ReverseDirectionAction extends ActionBase {

		protected ReverseDirectionAction() {
			super(Translations.getMessage("Reverse Direction"), null, null, null,
					"reverse_direction");
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Code 6 swaps between 1 and 2 where the target side's file exists.
			applyDirection((byte) 6);
		}
	}

	public final class ViewReportAction extends ActionBase {

		protected ViewReportAction() {
			super(Translations.getMessage("View Report"), null, null, null,
					"view_report");
		}

		/**
		 * Writes a text report of the current rows to a file named after the result's start time,
		 * with a ".sync" extension, in the reports folder, then opens it with the last registered
		 * viewer that accepts it. Nothing happens when there is no job.
		 */
		@Override
		public final void actionPerformed(ActionEvent e) {
			String report = null;
			SyncListModel result = resultList;
			SyncDialog viewer = SyncDialog.this;
			SyncJob currentJob = viewer.syncJob;
			if (currentJob == null) {
				report = null;
			} else {
				long countGone = 0;
				long countChanged = 0;
				long countOK = 0;
				report = "";
				report += Translations.getMessage("Synchronize Directories") + " (";
				report += (currentJob.leftItem == null ? "?"
						: currentJob.leftItem.getSite().getName()
								+ ":"
								+ currentJob.leftItem.getDisplayPath());
				report += " <==> ";
				report += (currentJob.rightItem == null ? "?"
						: currentJob.rightItem.getSite().getName()
								+ ":"
								+ currentJob.rightItem.getDisplayPath()) + ")";
				report += Platform.SYSTEM_LINE_SEPARATOR;
				for (int i = 0; i < result.getSize(); i++) {
					Object value = result.getElementAt(i);
					if (!(value instanceof SyncPair)) {
						continue;
					}
					SyncPair pair = (SyncPair) value;
					byte direction = pair.direction;
					// A pair still at 5 is first resolved through resetState, which also changes
					// the pair itself, so the report uses its concrete direction.
					if (direction == 5) {
						pair.resetState();
						direction = pair.direction;
					}
					// Every pair counts toward the total. Codes -1, 0 and 3 count as ok; 1, 2 and
					// 4 count as unfinished.
					countGone++;
					switch (direction) {
						case -1:
							report += Translations.getMessage("ok") + " NO";
							countOK++;
							break;
						case 0:
							report += Translations.getMessage("ok") + " =";
							countOK++;
							break;
						case 1:
							report += Translations.getMessage("Unfinished") + " <=";
							countChanged++;
							break;
						case 2:
							report += Translations.getMessage("Unfinished") + " =>";
							countChanged++;
							break;
						case 3:
							report += Translations.getMessage("ok") + " !=";
							countOK++;
							break;
						case 4:
							report += Translations.getMessage("Unfinished") + " DEL";
							countChanged++;
							break;
						default:
							break;
					}
					report += " ";
					if (pair.leftFile != null) {
						report += pair.leftFile.getDisplayPath();
						report += "\t";
					}
					if (pair.rightFile != null) {
						report += pair.rightFile.getDisplayPath();
					}
					report += Platform.SYSTEM_LINE_SEPARATOR;
				}
				report += Platform.SYSTEM_LINE_SEPARATOR;
				report += Translations.getMessage("Unfinished");
				report += " (";
				// For example, three pairs with one "=" and two "=>" give "ok 1/3, Error 0/3,
				// Unfinished 2/3".
				report += Translations.getMessage("ok") + " " + countOK + "/"
						+ countGone;
				report += ", ";
				report += Translations.getMessage("Error") + " " + 0 + "/"
						+ countGone;
				report += ", ";
				report += Translations.getMessage("Unfinished") + " "
						+ countChanged + "/" + countGone;
				report += ")";
			}
			if (report != null) {
				File path = AppPaths.getReportsDir();
				FileEntry tmp = FileEntry.fromFile(new File(path,
						result.startTime + ".sync"));
				BufferedOutputStream bufferedStream = null;
				try {
					if (!tmp.exists()) {
						tmp.createNewFile();
					}
					bufferedStream = new BufferedOutputStream(tmp
							.openOutputStream());
					GlobalOptions mainOption = GlobalOptions.getInstance();
					// The report is encoded with the global view encoding.
					bufferedStream.write(report.getBytes(mainOption.viewEncoding));
					bufferedStream.flush();
				} catch (IOException ioe) {
					LOG.error(ioe);
				} finally {
					if (bufferedStream != null) {
						try {
							bufferedStream.close();
						} catch (IOException ex) {
						}
					}
				}

				ModeRegistry viewerRegistry = ModeRegistry.getInstance();
				List viewers = viewerRegistry.entries;
				ViewerEntry rvce = null;
				// Searches from the end of the registry, so later-registered viewers take
				// priority.
				for (int i = viewers.size() - 1; i >= 0; i--) {
					rvce = (ViewerEntry) viewers.get(i);
					if (rvce.viewer.confirmOpen(tmp)) {
						break;
					}
				}
				MainWindowThread runner = new MainWindowThread(rvce, tmp, new Vector());
				// run is called directly, so the viewer is started on the calling thread.
				runner.run();
			}
		}
	}

	/**
	 * Opens the left or right file of the first selected row in the matching file panel. It only
	 * acts when a job exists and that row is a SyncPair.
	 */
	public final class ViewAction extends ActionBase {

		private boolean left = false;

		protected ViewAction(boolean left) {
			super(Translations.getMessage("View") + " "
					+ (left ? Translations.getMessage("Left") : Translations.getMessage("Right")),
					null, null, null, left ? "view_left" : "view_right");
			this.left = left;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			int selRow = table.getSelectedRow();
			if (selRow >= 0) {
				Object value = table.getValueAt(selRow, 0);
				SyncPair item = value instanceof SyncPair ? (SyncPair) value : null;
				SyncDialog rez = SyncDialog.this;
				if (rez.syncJob != null && item != null) {
					FilePanel site = left ? rez.leftSite
							: rez.rightSite;
					FileEntry entry = left ? item.leftFile
							: item.rightFile;
					if (site != null) {
						site.viewItem(entry);
					}
				}
			}
		}
	}

	/**
	 * Both press and release are checked because, in Swing, platforms differ on which of the two
	 * events is the popup trigger.
	 */
	final class PopupHandler extends MouseAdapter {

		@Override
		public final void mousePressed(MouseEvent e) {
			showPopupIfTriggered(e);
		}

		@Override
		public final void mouseReleased(MouseEvent e) {
			showPopupIfTriggered(e);
		}

		private void showPopupIfTriggered(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// Focus goes to the table so the menu's actions apply to its selection.
				table.requestFocus();
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * A left click on the arrow cell moves the pair to its next direction. The cycle depends on
	 * which sides exist and on the job's mirror and delete settings.
	 */
	public final class RowClickHandler extends MouseAdapter {

		public RowClickHandler() {
			super();
		}

		@Override
		public final void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				int row = table.rowAtPoint(e.getPoint());
				if (row < 0) {
					return;
				}
				int col = table.columnAtPoint(e.getPoint());
				if (col == COLUMN_DIRECTION) {
					Object obj = table.getValueAt(row, 0);
					if (obj instanceof SyncPair) {
						SyncPair pair = (SyncPair) obj;
						byte oldDirection = pair.direction;
						SyncJob job = syncJob;
						byte newDirection = -1;
						byte oldDir = pair.direction;
						// When both files exist, the cycle is 1 to 2 to 3 to 1, and 0 stays at 0.
						// Any other value, such as -1 or 4, goes to the pair's default direction.
						if (pair.leftFile != null && pair.rightFile != null) {
							switch (oldDir) {
							case 0:
								newDirection = 0;
								break;
							case 1:
								newDirection = 2;
								break;
							case 2:
								newDirection = 3;
								break;
							case 3:
								newDirection = 1;
								break;
							default:
								newDirection = pair.defaultDirection;
								break;
							}
						} else if (pair.leftFile == null && pair.rightFile != null) {
							// A right-only pair goes from -1 to 1, then from 1 to either 4 or -1,
							// and from 4 back to -1.
							switch (oldDir) {
							case -1:
								newDirection = 1;
								break;
							case 1:
								// Right-only file: next step is deletion when mirroring left to right with orphan removal
								if (job.mirrorDirection == 2 && job.deleteOrphans) {
									newDirection = 4;
								} else {
									newDirection = -1;
								}
								break;
							case 4:
								newDirection = -1;
								break;
							default:
								newDirection = pair.defaultDirection;
								break;
							}
						} else if (pair.leftFile != null && pair.rightFile == null) {
							// A left-only pair goes from -1 to 2, then from 2 to either 4 or -1,
							// and from 4 back to -1.
							switch (oldDir) {
							case -1:
								newDirection = 2;
								break;
							case 2:
								// Left-only file: next step is deletion when mirroring right to left with orphan removal
								if (job.mirrorDirection == 1 && job.deleteOrphans) {
									newDirection = 4;
								} else {
									newDirection = -1;
								}
								break;
							case 4:
								newDirection = -1;
								break;
							default:
								newDirection = pair.defaultDirection;
								break;
							}
						}
						// The counts are adjusted with the old and new direction, the status bar
						// is refreshed, and only the clicked row's arrow cell is repainted.
						pair.direction = newDirection;
						resultList.applyCounts(oldDirection, newDirection);
						showResult(resultList);
						((ListTableModel2) table.getModel()).fireTableCellUpdated(
								row, COLUMN_DIRECTION);
					}
				}
			}
		}
	}
}
