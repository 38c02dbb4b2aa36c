/*
 * Shows a non-modal window for reviewing and reloading saved queue files from the configuration
 * directory. A QueueLoader thread lists matching files, sorts them and hands the list to a
 * QueueListener on the Swing event thread, which fills the left list and previews the first entry.
 * Previewing goes through restoreQueue, which clears the right-hand table's QueueModel and starts
 * a RestoreThread to load the chosen file into it. Restore passes the selected entry to the owning
 * QueuePanel, Delete drops it from the list and previews the next one, and the two check boxes
 * persist their state in GlobalOptions.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog allows to restore files previously stored in the queue directory.
 */
public class RestoreQueueDialog extends JDialog {

    private static Log LOG = LogFactory.getLog(RestoreQueueDialog.class);

    /**
     * Comparator for the queue files in the dialog window.
     */
    private static Comparator queueComparator = null;

    /**
     * Owner of the live queue; it supplies the current timestamp for QueueLoader and receives the
     * entry chosen with Restore.
     */
    private QueuePanel queueManager = null;
    /**
     * Model behind the preview table; created in createQueueTable, so it is null until the
     * constructor has built the table.
     */
    private QueueModel queueStore;

    private CloseAction closeAction = new CloseAction();
    /**
     * Backs the file list; created first in the constructor because the JList is built on it.
     */
    private FileListModel2 queueModel = null;

    private JSplitPane splitPane;
    private JPanel optionsPanel;
    private JButton closeButton;
    private JPanel buttonPanel;
    private JCheckBox showOnStartupBox;
    private JCheckBox showCrashedBox;
    private JButton restoreButton;
    private JTable queueTable;
    private JScrollPane tableScroll;
    private JPanel leftPanel;
    private JButton helpButton;
    private JButton deleteButton;
    private JPanel rightButtonPanel;
    private JPanel leftButtonPanel;
    private JList queueList;
    private JScrollPane listScroll;
    private JPanel listPanel;


    /**
     * Returns the queue file comparator instance.
     * @return the queue file comparator instance
     */
    public static Comparator getComparator() {
        // Created on first use and then shared by every dialog and QueueLoader through this static
        // field.
        if (queueComparator == null) {
            queueComparator = new DateComparator();
        }
        return queueComparator;
    }

    /**
     * Constructs a restore dialog for the queue modell.
     * @param queueManager the queue modell
     */
    public RestoreQueueDialog(final QueuePanel queueManager) {
        // The final false makes the dialog non-modal, so the main frame stays usable while it is
        // open.
        super(AppResources.getInstance().mainFrame,
                Translations.getMessage("Restore Queue"), false);
        queueModel = new FileListModel2(new Vector<FileEntry>());
        this.queueManager = queueManager;
        final RestoreQueueDialog dlg = this;
        dlg.splitPane = new JSplitPane();
        dlg.leftPanel = new JPanel();
        dlg.optionsPanel = new JPanel();
        dlg.showOnStartupBox = new JCheckBox();
        dlg.showCrashedBox = new JCheckBox();
        dlg.listPanel = new JPanel();
        dlg.listScroll = new JScrollPane();
        dlg.queueList = new JList(dlg.queueModel);
        dlg.tableScroll = new JScrollPane();
        // Besides building the table this assigns queueStore, which restoreQueue needs.
        dlg.queueTable = dlg.createQueueTable();
        dlg.buttonPanel = new JPanel();
        dlg.rightButtonPanel = new JPanel();
        dlg.closeButton = new JButton();
        dlg.restoreButton = new JButton();
        dlg.leftButtonPanel = new JPanel();
        dlg.helpButton = new JButton();
        dlg.deleteButton = new JButton();
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dlg.splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The divider starts 180 pixels in, giving the file list the narrower left side.
        dlg.splitPane.setDividerLocation(180);
        dlg.splitPane.setDividerSize(2);
        dlg.leftPanel.setLayout(new BorderLayout());

        // String resources for the labels; a missing key makes getString throw
        // MissingResourceException.
        final ResourceBundle bundle =
                ResourceBundle.getBundle("resources/bundle/strings");
        dlg.optionsPanel.setBorder(BorderFactory.createTitledBorder(
                bundle.getString("Options")));
        dlg.optionsPanel.setLayout(new BorderLayout());
        dlg.showOnStartupBox.setText(
                bundle.getString("Show_on_startup"));
        dlg.showOnStartupBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                // Saves only when the choice actually differs from the stored option.
                if (GlobalOptions.getInstance().queueRestoreDialog !=
                        dlg.showOnStartupBox.isSelected()) {
                    GlobalOptions.getInstance().queueRestoreDialog =
                            dlg.showOnStartupBox.isSelected();
                    GlobalOptions.getInstance().saveOptions();
                }
            }

        });

        dlg.optionsPanel.add(dlg.showOnStartupBox, BorderLayout.LINE_END);
        dlg.showCrashedBox.setSelected(true);
        dlg.showCrashedBox.setText(
                bundle.getString("Show_crashed"));
        dlg.showCrashedBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                // The option is written before the loader starts because its file filter reads
                // queueShowCrashed while it runs; forceLoad true makes it report even an empty or
                // already seen listing.
                GlobalOptions.getInstance().queueShowCrashed =
                        dlg.showCrashedBox.isSelected();
                GlobalOptions.getInstance().saveOptions();
                QueueLoader loader = new QueueLoader(
                        dlg.queueManager.queueModel.now(),
                        dlg.createQueueListener(), true);
                loader.start();
            }
        });
        dlg.optionsPanel.add(dlg.showCrashedBox, BorderLayout.LINE_START);
        dlg.leftPanel.add(dlg.optionsPanel, BorderLayout.SOUTH);
        dlg.listPanel.setLayout(new BorderLayout());
        dlg.listScroll.setPreferredSize(new Dimension(250, 200));
        dlg.queueList.addMouseListener(new MouseAdapter() {

            // A click previews the selected file in the table; it does not load it into the live
            // queue.
            public void mouseClicked(final MouseEvent event) {
                //---- restore the selected queue -----
                final int index = dlg.queueList.getSelectedIndex();
                // Guards against no selection (index -1) and indexes beyond the current list size.
                if (index >= 0 && index < dlg.queueList.getModel().getSize()) {
                    final FileListModel2 model = (FileListModel2)
                            dlg.queueList.getModel();
                    final FileEntry entry = model.getItem(index);
                    dlg.restoreQueue(entry);
                }
            }

        });
        dlg.listScroll.setViewportView(dlg.queueList);

        dlg.listPanel.add(dlg.listScroll, BorderLayout.CENTER);
        dlg.leftPanel.add(dlg.listPanel, BorderLayout.CENTER);
        dlg.splitPane.setLeftComponent(dlg.leftPanel);
        dlg.tableScroll.setPreferredSize(new Dimension(350, 200));
        dlg.queueTable.setModel(dlg.queueTable.getModel());
        dlg.tableScroll.setViewportView(dlg.queueTable);
        dlg.splitPane.setRightComponent(dlg.tableScroll);

        dlg.getContentPane().add(dlg.splitPane, BorderLayout.CENTER);
        dlg.buttonPanel.setLayout(new BorderLayout());
        dlg.closeButton.setText(bundle.getString("Close"));
        dlg.closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                dlg.dispose();
            }
        });
        dlg.rightButtonPanel.add(dlg.closeButton);

        dlg.restoreButton.setText(bundle.getString("Restore"));
        dlg.restoreButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                //---- restore the selected queue -----
                try {
                    final int index = dlg.queueList.getSelectedIndex();
                    if (index >= 0 &&
                            index < dlg.queueList.getModel().getSize()) {
                        final FileListModel2 model = (FileListModel2)
                                dlg.queueList.getModel();
                        final FileEntry entry = model.getItem(index);
                        // Hands the entry to the owning queue panel, after which the entry is
                        // removed from this dialog's list.
                        dlg.queueManager.loadQueue(entry);
                    }
                    final FileListModel2 model = (FileListModel2)
                            dlg.queueList.getModel();
                    model.removeItem(index);
                } catch (Exception ex) {
                    // Any failure is shown as a warning and logged; the dialog is still disposed
                    // below.
                    AppResources.getInstance().createSourcePanel(null)
                            .notifyWarning(ex.getMessage());
                    LOG.error(ex);
                }
                dlg.dispose();
            }
        });
        dlg.rightButtonPanel.add(dlg.restoreButton);

        dlg.buttonPanel.add(dlg.rightButtonPanel, BorderLayout.EAST);
        dlg.helpButton.setText(bundle.getString("help"));
        dlg.helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                final String url = AppResources.HELP_URL + "#2_11";
                Platform.openUrl(url);
            }

        });

        dlg.leftButtonPanel.add(dlg.helpButton);
        dlg.deleteButton.setText(bundle.getString("Delete"));
        dlg.deleteButton.addActionListener(new ActionListener() {
            /**
             * Invoked when an action occurs.
             * @param event  the action event
             */
            public void actionPerformed(final ActionEvent event) {
                // The dialog offers Yes, No and Cancel; JOptionPane.OK_OPTION has the same value
                // as YES_OPTION, so only Yes continues.
                final int answer = JOptionPane.showConfirmDialog(dlg,
                        Translations.getMessage(
                                "Do you really want to delete the queue file?"),
                        Translations.getMessage("Confirm"),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                if (answer == JOptionPane.OK_OPTION) {
                    //---- delete the queue file -----
                    final int index = dlg.queueList.getSelectedIndex();
                    if (index >= 0) {
                        final FileListModel2 model = (FileListModel2)
                                dlg.queueList.getModel();
                        // Only the list model entry is removed here; afterwards the first
                        // remaining entry is selected and previewed, or the table is cleared when
                        // the list is empty.
                        model.removeItem(index);
                        model
                                .fireContentsChanged(dlg, 0, model.getSize());
                        if (model.getSize() > 0) {
                            dlg.queueList.setSelectedIndex(0);
                            dlg.restoreQueue(model.getItem(0));
                        } else {
                            dlg.restoreQueue(null);
                        }
                    }
                }
            }

        });
        dlg.leftButtonPanel.add(dlg.deleteButton);

        dlg.buttonPanel.add(dlg.leftButtonPanel, BorderLayout.WEST);
        dlg.getContentPane().add(dlg.buttonPanel, BorderLayout.SOUTH);
        dlg.pack();
        // Binds the close action into the root pane's input map for any focused child component.
        ActionBase.bindActionToInputMap(getRootPane(), closeAction,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Initial listing; forceLoad true makes the listener run even with no files and even if
        // the newest file's timestamp was already recorded.
        final QueueLoader loader = new QueueLoader(
                queueManager.queueModel.now(), createQueueListener(),
                true);
        loader.start();
        // Set after the listeners are attached; setSelected fires no ActionEvent, so this does not
        // save options or start a second loader.
        showCrashedBox.setSelected(GlobalOptions.getInstance()
                .queueShowCrashed);
        showOnStartupBox.setSelected(GlobalOptions.getInstance()
                .queueRestoreDialog);
        // Set the background color for tables
        tableScroll.getViewport()
                .setBackground(GlobalOptions.getInstance()
                .getTableBackgroundColor());
        queueList.setBackground(GlobalOptions.getInstance()
                .getTableBackgroundColor());
        // Centered over the main frame after pack, so the final size is known.
        DialogUtils.center(AppResources.getInstance().mainFrame, this);
    }

    /**
     * Restores the queue and select the element to be restored.
     * @param entry the queue file entry
     */
    protected final void restoreQueue(final FileEntry entry) {
        // The table is emptied synchronously, then filled on a background thread; with a null
        // entry it simply stays empty.
        queueStore.clearQueue();
        if (entry != null) {
            RestoreThread restoreThread = new RestoreThread(entry);
            restoreThread.start();
        }
    }

    /**
     * Creates and initializes the queue table.
     * @return returns the queue table
     */
    private JTable createQueueTable() {
        queueStore = new QueueModel(null);
        final JTable queueTable = new QueueTable(queueStore);
        queueTable.setComponentOrientation(
                AppResources.getInstance().getFileChooser()
                .getComponentOrientation());
        // With auto-resize off, the preferred widths set below are kept and the scroll pane
        // scrolls horizontally when they exceed its width.
        queueTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        queueTable.setShowGrid(false);
        final DefaultListSelectionModel selectionModel =
                new DefaultListSelectionModel();
        queueTable.setSelectionModel(selectionModel);
        queueTable.setRowMargin(0);
        queueTable
                .setBackground(GlobalOptions.getInstance()
                .getTableBackgroundColor());
        queueTable.setFont(GlobalOptions.getInstance().getTablesFont());
        final TableColumnModel tcm = queueTable.getColumnModel();
        tcm.setColumnMargin(0);
        TableColumn[] c = new TableColumn[AppResources.queueColumnNames.length];
        // An empty array is passed, so no column index is marked sortable for the header renderer.
        int[] sortableColumns = {};
        final SortHeaderRenderer headerRenderer = new SortHeaderRenderer(
                sortableColumns);
        // Widths come from QUEUE_COLUMN_WIDTHS by index, so that array and the table model need at
        // least as many entries as queueColumnNames.
        for (int i = 0; i < AppResources.queueColumnNames.length; i++) {
            c[i] = tcm.getColumn(i);
            c[i].setPreferredWidth(AppResources.QUEUE_COLUMN_WIDTHS[i]);
        }
        final JTableHeader header = queueTable.getTableHeader();
        header.addMouseListener(new TableHeaderSortListener(header,
                headerRenderer));
        final TransferCellRenderer cellRenderer = new TransferCellRenderer(
                queueTable);
        // One shared renderer is registered for the class of each column, covering every type the
        // model reports.
        for (int i = 0; i < AppResources.queueColumnNames.length; i++) {
            queueTable.setDefaultRenderer(queueTable.getModel()
                    .getColumnClass(i), cellRenderer);
        }
        // Repaint the table when it loses the focus
        queueTable.addFocusListener(new FocusListener() {
            public void focusLost(final FocusEvent evt) {
                queueTable.repaint();
            }

            public void focusGained(final FocusEvent evt) {
            }

        });
        return queueTable;
    }

    /**
     * Returns a queue listener instance to process queue file listings
     * @return a queue listener instance
     */
    private QueueListener createQueueListener() {
        // QueueLoader calls onLoaded and then run, both on the event thread, so run sees the list
        // already filled.
        return new QueueListener() {

            public void run() {
                queueList.setBackground(GlobalOptions.getInstance()
                        .getTableBackgroundColor());
                if (queueList.getModel().getSize() > 0) {
                    queueList.setSelectedIndex(0);
                    final FileListModel2 model =
                            (FileListModel2) queueList.getModel();
                    // Previews the first listed file, the one at position 0 after sorting with the
                    // shared comparator.
                    restoreQueue(model.getItem(0));
                }
            }

            public void onLoaded(final List<FileEntry> queueList) {
                // Replaces the list contents with the loader's sorted files.
                queueModel.setItems(queueList);
            }

        };
    }


    /**
     * Worker thread which loads the selected queue file into the queue table.
     */
    final class RestoreThread extends Thread {

        /**
         * Never null here: restoreQueue starts this thread only for a non-null entry.
         */
        private FileEntry queueFile = null;

        /**
         * Constructs a restore thread instance from a queue file.
         * @param file the selected queue file
         */
        public RestoreThread(final FileEntry file) {
            super();
            queueFile = file;
        }

        public void run() {
            try {
                // Focus moves to the Restore button only when loading succeeds; I/O failures are
                // only logged and give the user no message.
                queueStore.loadQueue(queueFile, false);
                RestoreQueueDialog.this.restoreButton.requestFocus();
            } catch (FileNotFoundException e) {
                LOG.error(e);
            } catch (IOException e) {
                LOG.error(e);
            }
        }

    }

    public final class CloseAction extends ActionBase {

        protected CloseAction() {
            // Labelled with the translated "Close" text and "close" passed last; its action just
            // disposes the dialog, like the Close button.
            super(Translations.getMessage("Close"), null, null, null,
                    "close");
        }

        public void actionPerformed(final ActionEvent event) {
            RestoreQueueDialog.this.dispose();
        }

    }

    /**
     * The queue file loader working thread.
     */
    public static final class QueueLoader extends Thread {

        /**
         * Decimal form of the current timestamp; files whose names start with it belong to the
         * running queue and are skipped.
         */
        private String prefix = null;
        /**
         * When true, an empty listing or an already processed newest file is still reported to the
         * listener.
         */
        private boolean force = false;
        private QueueListener listener = null;

        /**
         * Constructs a new instance.
         * @param now the current timestamp
         * @param queueListener the listener for directory listing replies.
         * @param forceLoad force loading
         */
        public QueueLoader(final long now,
                final QueueListener queueListener, final boolean forceLoad) {
            super();
            this.prefix = String.valueOf(now);
            this.force = forceLoad;
            this.listener = queueListener;
        }

        /**
         * Runs the queue loader thread.
         */
        public final void run() {
            // With no configuration directory entry there is nothing to list and the listener is
            // not called.
            FileEntry queueDir = FileEntry.fromFile(AppPaths.getConfigDir());
            if (queueDir == null) {
                return;
            }
            final FileEntry[] files = queueDir.listFiles(new FilenameFilter() {
                public boolean accept(final File dir, final String name) {
                    // --- ignore actual queue file, only use previous version of the queue ---
                    if (name.startsWith(prefix)) {
                        return false;
                    }
                    if (name.endsWith('.' + QueuePanel.QUEUE_STORE_POSTFIX)) {
                        return true;
                    }
                    // Recovery files are accepted only while the crashed-queue option is on, read
                    // at filtering time.
                    if (GlobalOptions.getInstance().queueShowCrashed &&
                            name.endsWith('.' +
                            QueuePanel.QUEUE_RECOVERY_STORE_POSTFIX)) {
                        return true;
                    }
                    return false;
                }

            });
            // Without force an empty directory ends the thread silently; with force the listener
            // still gets an empty list, so the file list is emptied.
            if (files.length == 0 && !force) {
                // -- no files in the queue dir
                return;
            }

            final List<FileEntry> queueList = new ArrayList<FileEntry>();
            queueList.addAll(Arrays.asList(files));
            // Sorted with the shared comparator so the entry at index 0 is the one treated as
            // latest.
            Collections.sort(queueList, RestoreQueueDialog.getComparator());
            if (queueList.size() > 0) {
                FileEntry latestEntry = queueList.get(0);
                // The newest entry's normalized path is parsed as a number, with 0 passed as the
                // fallback, and compared with the timestamp already handled; if it parses to the
                // same value as restoreTimestamp and force is false, the loader stops without
                // notifying.
                final String path = NameSorter.normalizePath(
                        latestEntry.getPath());
                long timeStamp = ArgValues.parseLong(path, 0);
                if (!force && timeStamp == BookmarkStore.getInstance()
                .restoreTimestamp) {
                    return; // This queue was already processed
                }
                // Recorded even in forced runs, so a later unforced run with the same newest file
                // returns early.
                BookmarkStore.getInstance()
                        .restoreTimestamp = timeStamp;
            }
            if (listener != null) {
                // The listener touches Swing components, so it is invoked on the event thread
                // rather than on this loader thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        listener.onLoaded(queueList);
                        listener.run();
                    }
                });
            }
        }

    }

    /**
     * Receives the sorted file list through onLoaded and is then run once, both on the event
     * thread.
     */
    public interface QueueListener extends Runnable {

        /**
         * Handle a loaded queue list.
         * @param queueList the loaded queue list
         */
        void onLoaded(List<FileEntry> queueList);

    }
}
