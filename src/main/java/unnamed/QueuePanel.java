/*
 * Builds the transfer-queue panel: a QueueTable backed by a QueueModel inside a scroll pane, a
 * right-click menu, and inner ActionBase subclasses that turn menu, key and mouse input into calls
 * on the model, the table selection and the WorkerManager. Each action keeps a reference to the
 * enclosing panel and works on queueModel.items through the row indexes that
 * queueTable.getSelectedRows() reports. The constructor must call createQueueTable first, because
 * that call creates the model, gives it to the controller and sets up the table that every later
 * step uses. Start, pause and abort go through the controller and then refresh the start and pause
 * enablement, while saving, loading, auto-saving and enqueueing move jobs and files through the
 * model.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Swing panel that owns the queue model, its table view, the worker controller and one instance of
 * every queue action, so that toolbars and menus elsewhere can reuse the same public action
 * fields.
 */
public class QueuePanel extends JPanel {

    static public Log log = LogFactory.getLog(QueuePanel.class);

    /**
     * File extensions: QUEUE_STORE_POSTFIX names the timestamped history saves and
     * QUEUE_RECOVERY_STORE_POSTFIX the restore saves written by autoSaveQueue, while QUEUE_POSTFIX
     * is the filter extension used by the Save Queue and Load Queue choosers.
     */
    static public String QUEUE_STORE_POSTFIX = "cfq";
    static public String QUEUE_RECOVERY_STORE_POSTFIX = "crq";
    static public String QUEUE_POSTFIX = "que";

    /**
     * Stays null until createQueueTable assigns it; nearly every method and action dereferences
     * it, so it must not be used before the constructor has run.
     */
    public QueueModel queueModel = null;
    /**
     * Field initializers run in order, so the controller is constructed while queueModel is still
     * null; createQueueTable then assigns the real model to the controller's queue field.
     */
    public WorkerManager queueController = new WorkerManager(queueModel);
    /**
     * Owner frame used for the properties dialog, the clear-queue confirmation and for centering
     * the edit dialog.
     */
    JFrame parentFrame = null;

    public AbortTransferAction abortTransferAction = new AbortTransferAction();
    public ClearQueueAction clearQueueAction = new ClearQueueAction();
    /**
     * Queue properties.
     */
    public QueuePropertiesAction propertiesAction = new QueuePropertiesAction();
    public AbortSelectedAction abortSelectedAction = new AbortSelectedAction();
    public DeleteAction deleteAction = new DeleteAction();
    public EditAction editAction = new EditAction();
    public DeleteAllFailedAction deleteAllFailedAction = new DeleteAllFailedAction();
    public MarkFailedAction markFailedAction = new MarkFailedAction();
    public ResetSelectionAction resetSelectionAction = new ResetSelectionAction();
    public ResetAllFailedAction resetAllFailedAction = new ResetAllFailedAction();
    public SelectAllAction selectAllAction = new SelectAllAction();
    public UnselectAllAction unselectAllAction = new UnselectAllAction();
    public InvertSelectionAction invertSelectionAction = new InvertSelectionAction();
    public SelectSameSourceAction selectSameSourceAction = new SelectSameSourceAction();
    public SelectSameTargetAction selectSameTargetAction = new SelectSameTargetAction();
    public MoveBottomAction moveBottomAction = new MoveBottomAction();
    public MoveDownAction moveDownAction = new MoveDownAction();
    public MoveTopAction moveTopAction = new MoveTopAction();
    public MoveUpAction moveUpAction = new MoveUpAction();
    public LoadQueueAction loadQueueAction = new LoadQueueAction();
    public PauseAction pauseAction = new PauseAction();
    public RestoreQueueAction restoreQueueAction = new RestoreQueueAction();
    public SaveQueueAction saveQueueAction = new SaveQueueAction();
    public StartAction startAction = new StartAction();
    /**
     * Right-click menu filled in the constructor; PopupMouseListener shows it through the owner
     * reference.
     */
    JPopupMenu popupMenu = new JPopupMenu();
    public ScheduleAction scheduleAction = new ScheduleAction();

    /**
     * Created by createQueueTable; the scroll pane, the listeners and every selection-based action
     * read rows from it.
     */
    QueueTable queueTable = null;
    private javax.swing.JScrollPane scrollPane = null;

    /**
     * Setup order matters: the table must exist before it is wrapped in the scroll pane, the menu
     * must be filled before any listener can show it, and the panel layout is set last.
     */
    public QueuePanel(JFrame parentFrame) {
        this.parentFrame = parentFrame;

        // Creates queueModel and queueTable and links the model to queueController; the return
        // value is not used because the method stores the table in the field itself.
        createQueueTable();
        scrollPane = new JScrollPane(queueTable);
        scrollPane.setComponentOrientation(AppResources.getInstance().getFileChooser().getComponentOrientation());
        scrollPane.getViewport().setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
        scrollPane.setBorder(null);
        // One-shot listener that widens a single column on the first resize, so that with
        // auto-resize switched off the table still fills the viewport.
        scrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public final void componentResized(ComponentEvent e) {
                JScrollPane view = (JScrollPane) e.getComponent();
                int width = view.getViewport().getSize().width;
                // widen column 10 so the table fills the viewport
                TableColumn column = queueTable.getColumnModel().getColumn(10);
                // Example: a viewport 900 pixels wide and a table preferring 700 gives a column
                // preferring 120 an extra 200, so 320; if the table already prefers 900 or more,
                // nothing changes.
                int preferredWidth;
                if ((preferredWidth = queueTable.getPreferredSize().width) < width) {
                    // Column 10 is fetched by index, so the column model needs at least eleven
                    // columns for this listener to work.
                    column.setPreferredWidth(column.getPreferredWidth() + width - preferredWidth);
                }
                // Removing the listener here means later resizes, such as the user resizing the
                // window, leave the column widths alone.
                view.removeComponentListener(this);
            }
        });
        // create actions

        JMenuItem jmiStart = new JMenuItem(startAction);
        // Menu items share their Action objects with the public fields, so text, icon and enabled
        // state come from the actions themselves.
        popupMenu.add(jmiStart);


        JMenuItem jmiPauseTransfer = new JMenuItem(pauseAction);
        popupMenu.add(jmiPauseTransfer);

        JMenuItem jmiAbortTransfer = new JMenuItem(abortTransferAction);
        popupMenu.add(jmiAbortTransfer);

        JMenuItem jmiAbortItem = new JMenuItem(abortSelectedAction);
        popupMenu.add(jmiAbortItem);

        JMenuItem jmiScheduleItem = new JMenuItem(scheduleAction);
        popupMenu.add(jmiScheduleItem);


        popupMenu.addSeparator();

        // Selection, failed-item, move and queue-management actions are grouped in submenus whose
        // titles come from Translations.
        JMenu jmiSelect = new JMenu(Translations.getMessage("Select"));
        popupMenu.add(jmiSelect);

        jmiSelect.add(new JMenuItem(selectAllAction));

        jmiSelect.add(new JMenuItem(unselectAllAction));

        jmiSelect.add(new JMenuItem(invertSelectionAction));

        jmiSelect.add(new JMenuItem(selectSameSourceAction));

        jmiSelect.add(new JMenuItem(selectSameTargetAction));

        JMenu jmiFailed = new JMenu(Translations.getMessage("Failed"));
        popupMenu.add(jmiFailed);

        jmiFailed.add(new JMenuItem(resetSelectionAction));

        jmiFailed.addSeparator();

        jmiFailed.add(new JMenuItem(resetAllFailedAction));

        jmiFailed.add(new JMenuItem(deleteAllFailedAction));

        jmiFailed.add(new JMenuItem(markFailedAction));

        JMenuItem jmiEditItem = new JMenuItem(editAction);
        popupMenu.add(jmiEditItem);


        JMenu jmiMove = new JMenu(Translations.getMessage("Move"));
        popupMenu.add(jmiMove);

        jmiMove.add(new JMenuItem(moveUpAction));

        jmiMove.add(new JMenuItem(moveDownAction));

        jmiMove.add(new JMenuItem(moveTopAction));

        jmiMove.add(new JMenuItem(moveBottomAction));

        JMenuItem jmiDeleteItem = new JMenuItem(deleteAction);
        popupMenu.add(jmiDeleteItem);

        popupMenu.addSeparator();

        JMenu jmiManageQueue = new JMenu(Translations.getMessage("Manage_Queue"));
        popupMenu.add(jmiManageQueue);

        jmiManageQueue.add(new JMenuItem(restoreQueueAction));

        jmiManageQueue.add(new JMenuItem(loadQueueAction));

        jmiManageQueue.add(new JMenuItem(saveQueueAction));

        jmiManageQueue.addSeparator();

        jmiManageQueue.add(new JMenuItem(clearQueueAction));

        JMenuItem jmiProperties = new JMenuItem(propertiesAction);
        popupMenu.add(jmiProperties);

        // One listener instance serves both components: on the scroll pane it also catches clicks
        // in the empty viewport area below the last row.
        PopupMouseListener mouseListener = new PopupMouseListener();
        queueTable.addMouseListener(mouseListener);

        scrollPane.addMouseListener(mouseListener);

        // Only the actions passed to ActionBase.bindAction here are registered on the table; the
        // select, schedule, abort-transfer, clear-queue and delete-all-failed actions are
        // reachable through the menu only.
        ActionBase.bindAction(queueTable, propertiesAction);

        ActionBase.bindAction(queueTable, editAction);

        ActionBase.bindAction(queueTable, deleteAction);

        ActionBase.bindAction(queueTable, moveUpAction);

        ActionBase.bindAction(queueTable, moveDownAction);

        ActionBase.bindAction(queueTable, moveTopAction);

        ActionBase.bindAction(queueTable, moveBottomAction);

        ActionBase.bindAction(queueTable, restoreQueueAction);

        ActionBase.bindAction(queueTable, loadQueueAction);

        ActionBase.bindAction(queueTable, saveQueueAction);

        ActionBase.bindAction(queueTable, resetSelectionAction);

        ActionBase.bindAction(queueTable, markFailedAction);

        ActionBase.bindAction(queueTable, resetAllFailedAction);

        ActionBase.bindAction(queueTable, startAction);

        ActionBase.bindAction(queueTable, pauseAction);

        ActionBase.bindAction(queueTable, abortSelectedAction);

        // The scroll pane fills the whole panel through the CENTER slot of the BorderLayout.
        JScrollPane scrollPaneQueue = scrollPane;
        setLayout(new BorderLayout());
        add(scrollPaneQueue, BorderLayout.CENTER);
    }

    /**
     * Update the enabled state of the start and pause actions.
     */
    public final void updateActionStates() {
        // StartAction and PauseAction override isEnabled to compute their state from the
        // controller and the model, so passing that result back into setEnabled stores the
        // computed value on the action.
        startAction.setEnabled(startAction.isEnabled());
        pauseAction.setEnabled(pauseAction.isEnabled());
    }

    /**
     * Select queue items with same site as any of selection.
     *
     * @param source boolean
     */
    protected final void selectSameSite(boolean source) {
        QueueModel queueModel;
        // Selected view rows are used directly as indexes into items, so this relies on table rows
        // and list positions staying in the same order.
        List items = (queueModel = this.queueModel).items;

        // With no rows selected, both sets stay empty, the guard below fails and nothing changes.
        int[] selection = queueTable.getSelectedRows();
        // Becomes true when any selected job lacks the chosen site or its root, and then every
        // other job without one is added to the selection as well.
        boolean ignoreNull = false;
        Set sources = new HashSet();
        for (int i = 0; i < selection.length; i++) {
            TransferJob qItem = (TransferJob) items.get(selection[i]);
            FileEntry site = (source) ? qItem.source : qItem.target;
            // Collects the roots of the source sites, or of the target sites when source is false,
            // for the selected rows; the HashSet drops duplicate roots.
            if (site == null || site.getRoot() == null) {
                ignoreNull = true;
            } else {
                sources.add(site.getRoot());
            }
        }

        // The selection is only extended, never cleared. Example: rows 0 and 2 selected with roots
        // A and B, and row 5 with root A, means row 5 is added while 0 and 2 stay selected.
        if (ignoreNull || sources.size() != 0) {
            ListSelectionModel sm = queueTable.getSelectionModel();
            for (int i = 0; i < items.size(); i++) {
                TransferJob qItem = (TransferJob) items.get(i);
                FileEntry site = (source) ? qItem.source : qItem.target;
                // Jobs without a site or root cannot be compared against the set, so they are
                // added only when a selected job had the same gap.
                if (site == null || site.getRoot() == null) {
                    if (ignoreNull) {
                        sm.addSelectionInterval(i, i);
                    }
                    continue;
                }
                if (sources.contains(site.getRoot())) {
                    sm.addSelectionInterval(i, i);
                }
            }
        }
    }

    /**
     * Edit elem at the given row of queue item.
     *
     * @param row int
     */
    protected final void editItem(int row) {

        // A row outside the list, such as the -1 from EditAction or from a double-click below the
        // last row, switches to the multi-row path that reads the current table selection.
        QueueModel queueModel;
        java.util.List items = (queueModel = this.queueModel).items;
        List list = new ArrayList(); // multi selection

        // Jobs are gathered while holding the model's monitor; the dialogs further down open after
        // the lock has been released.
        synchronized (this.queueModel) {

            if (row < 0 || row >= items.size()) {
                // multiple selection from toolbar
                int[] selection = queueTable.getSelectedRows();
                if (selection.length == 0) {
                    return;
                }
                for (int i = 0; i < selection.length; i++) {
                    // Stops at the first selected index beyond the list, so the jobs gathered
                    // before it are still edited.
                    if (selection[i] >= items.size()) {
                        log.error("selected row bigger than the queue size");
                        break;
                    }
                    list.add(items.get(selection[i]));
                }
            } else {
                // single selection with row and double click
                list.add(items.get(row));
            }
        }

        // Reached when the first selected index is already out of range and nothing was gathered.
        if (list.isEmpty()) {
            return;
        }

        String errorMsg = null;

        // Every job must share the direction and type of the first one; the loop stops at the
        // first mismatch, leaving later array slots null, but errorMsg is then set and the dialog
        // is never reached.
        TransferJob[] elems = new TransferJob[list.size()];
        short ext = ((TransferJob) list.get(0)).getJobDirection(); // direction of the first item
        short type = ((TransferJob) list.get(0)).type; // type of the first item

        for (int i = 0; i < elems.length; i++) {
            elems[i] = (TransferJob) list.get(i);
            if (ext != elems[i].getJobDirection()) {
                errorMsg = "Items cannot have different direction";
                break;
            }
            if (type != elems[i].type) {
                errorMsg = "Items cannot have different extension type";
                break;
            }
        }

        // Jobs with direction code 4 open SyncDialog instead of the edit dialog and can only be
        // edited one at a time.
        if (ext == 4) {

            if (elems.length > 1) {

                errorMsg = "Cannot edit multiple sync items";

            } else {

                // tryLock(false) must succeed before SyncDialog opens; if it fails, the "locked"
                // message is shown and no dialog appears.
                if (elems[0].tryLock(false)) {
                    SyncDialog dlg = new SyncDialog(AppResources.getInstance().mainFrame,
                            (ProcessingOption) elems[0], false);
                    dlg.setVisible(true);
                    return;
                }

                errorMsg = "The item is locked";
            }
        }

        // For types 12 and 15, the first job's taskId is looked up in the model's index, and only
        // a GroupTransfer whose parent is a MultiUploadItem can be edited, through that parent.
        if (elems[0].type == 12 || elems[0].type == 15) {
            if (elems[0].taskId != null) {
                QueueModel queueModel2;
                GroupTransfer transferItem;
                if ((transferItem = (queueModel2 = this.queueModel).index.getTask(elems[0].taskId)) != null) {
                    if (transferItem.parent instanceof MultiUploadItem) {
                        int res = JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame,
                                "This is a multipart upload part.\nDo you want to edit the main item?", Translations.getMessage("Confirm"),
                                JOptionPane.YES_NO_CANCEL_OPTION);
                        // Both No and Cancel end the edit without a message; Yes replaces the
                        // whole array with the single parent item.
                        if (res != JOptionPane.YES_OPTION) {
                            return;
                        } else {
                            elems = new TransferJob[]{transferItem.parent};
                        }
                    } else {
                        errorMsg = "Reference Item is not a multipart upload parent item";
                    }
                } else {
                    errorMsg = "Task Item is null";
                }
            } else {
                errorMsg = "Task ID is null";
            }

        }

        // errorMsg is only ever overwritten by another message and never cleared, so an earlier
        // direction or type mismatch still blocks the edit even after the multipart prompt was
        // accepted. The text is passed through Translations before it is shown.
        if (errorMsg != null) {
            JOptionPane.showMessageDialog(AppResources.getInstance().mainFrame,
                    Translations.getMessage(errorMsg));
            return;
        }

        QueueItemEditDialog dlg = new QueueItemEditDialog(AppResources.getInstance().mainFrame, this,
                elems, this.queueModel);
        // The edit dialog decides in its constructor whether the given jobs can be edited; only
        // then is it centered on parentFrame and shown.
        if (dlg.valid) {
            DialogUtils.center(parentFrame, dlg);
            dlg.setVisible(true);
        }
    }

    /**
     * Start the queue (resume).
     */
    public final void startQueue() {
        // Each of these three calls is followed by updateActionStates so the start and pause
        // actions reflect the controller's new status.
        queueController.start();
        updateActionStates();
    }

    /**
     * Pause the queue.
     */
    protected final void pauseQueue() {
        queueController.stop();
        updateActionStates();
    }

    /**
     * Abort the queue.
     */
    protected final void abortQueue() {
        // Unlike pauseQueue, this calls shutdown with true rather than stop.
        queueController.shutdown(true);
        updateActionStates();
    }

    /**
     * Start the queue loader; its listener shows the restore dialog centered on the main frame.
     *
     * @param restore boolean
     */
    public final void startScan(boolean restore) {
        // The loader gets the current QueueModel.now() value and the restore flag; its listener
        // opens the progress dialog from run, and onLoaded does nothing here.
        RestoreQueueDialog.QueueLoader scanner = new RestoreQueueDialog.QueueLoader(
                QueueModel.now(),
                new RestoreQueueDialog.QueueListener() {
                    @Override
                    public final void run() {
                        RestoreQueueDialog progress = new RestoreQueueDialog(QueuePanel.this);
                        // Centers the dialog by hand. Example: a 1000-pixel-wide main frame at
                        // x=50 and a 400-pixel dialog give an offset of 300 and a final x of 350.
                        int x = (AppResources.getInstance().mainFrame.getWidth() - progress.getWidth()) / 2;
                        int y = (AppResources.getInstance().mainFrame.getHeight() - progress.getHeight()) / 2;
                        progress.setLocation(
                                AppResources.getInstance().mainFrame.getX() + x,
                                AppResources.getInstance().mainFrame.getY() + y);
                        progress.setVisible(true);
                    }

                    @Override
                    public final void onLoaded(List<FileEntry> fileList) {
                    }
                },
                restore);

        scanner.start();
    }

    /**
     * Auto save the current queue, or delete the store file when the queue is empty.
     *
     * @param restore true: save the queue for restore; false: save the queue
     * for history.
     */
    public synchronized final void autoSaveQueue(boolean restore) {
        // Synchronized on the panel so that two auto-saves cannot pick names or write files at the
        // same time.
        FileEntry fileObj = null;
        if (!restore) {
            // History saves are named after System.currentTimeMillis() with QUEUE_STORE_POSTFIX;
            // if that file already exists, the loop tries again until the clock gives a name that
            // is not taken, or until fromFile returns null.
            while (true) {
                String path = String.valueOf(System.currentTimeMillis());
                fileObj = FileEntry.fromFile(new File(AppPaths.getConfigDir(), path + "."
                        + QUEUE_STORE_POSTFIX));
                if (fileObj == null || !fileObj.exists()) {
                    break;
                }
            }
        } else {
            // Restore saves use QueueModel.now() with QUEUE_RECOVERY_STORE_POSTFIX and do not
            // check for an existing file.
            String path = String.valueOf(QueueModel.now());
            fileObj = FileEntry.fromFile(new File(AppPaths.getConfigDir(), path + "."
                    + QUEUE_RECOVERY_STORE_POSTFIX));
        }
        // Only a non-empty queue is written; a save failure is logged and, when
        // createSourcePanel(null) returns a panel, also shown as a warning there instead of being
        // rethrown.
        if (queueModel.getRowCount() > 0) {
            try {
                queueModel.saveQueue(fileObj);
            } catch (Exception e) {
                log.error("Queue auto-save error, " + e.getMessage(), e);
                if (AppResources.getInstance().createSourcePanel((FilePanel) null) != null) {
                    AppResources.getInstance().createSourcePanel((FilePanel) null)
                            .notifyWarning("Queue auto-save error, " + e.getMessage());
                }
            }
        } else if (fileObj.exists()) {
            // An empty queue removes an existing store file instead of writing an empty one; in
            // the history path the loop above only stops on a name that does not exist yet, so in
            // practice this acts on recovery files.
            try {
                fileObj.delete();
            } catch (TransferException e) {
                log.error(e);
            }
        }
    }

    /**
     * Load the queue from file object.
     *
     * @param fileToLoad FileEntry
     */
    public final void loadQueue(FileEntry fileToLoad) {
        try {
            // FileNotFoundException is caught before IOException because it is a subclass; both
            // give the same warning and log entry.
            queueModel.loadQueue(fileToLoad, true);
        } catch (FileNotFoundException e) {
            AppResources.getInstance().createSourcePanel((FilePanel) null).notifyWarning(e.getMessage());
            log.error(e);
        } catch (IOException e) {
            AppResources.getInstance().createSourcePanel((FilePanel) null).notifyWarning(e.getMessage());
            log.error(e);
        }
        // Runs whether or not the load succeeded.
        LogSetup.refresh();
    }

    public final JScrollPane getScrollPane() {
        // Returns the field in both branches, so callers get null only before the constructor has
        // created the pane.
        if (scrollPane != null) {
            return scrollPane;
        }
        return null;

    }

    /**
     * Create transfer jobs for the given source entries and add them to the queue.
     */
    public final void enqueue(FileEntry[] sources, ContentView sourcePanel, FileEntry target, ContentView targetPanel,
            short transferType, Schedule mode, boolean highPriority) throws TransferException {
        // A null or empty sources array adds nothing and reports nothing.
        if (sources == null || sources.length == 0) {
            return;
        }
        // Only the first source is checked: a local first source going to the root path of a
        // remote object-store site throws an unchecked UnsupportedOperationException before any
        // job is built.
        if (!sources[0].isRemote() && target.isRemote() && ((Site) target.getSite()).isObjectStore()
                && PathUtils.isRoot(target.getPath())) {
            throw new UnsupportedOperationException(Translations.getMessage("Upload to the root folder is not allowed."));
        }
        ArrayList list = new ArrayList(sources.length);
        boolean archiveDenied = false;
        // One options object is shared by every job in this batch; useSiteLocal is true only when
        // both ends are remote and isSameSite(…, true) reports the same site.
        CopyOptions2 context = new CopyOptions2();
        context.useSiteLocal = false;
        if (sources[0].isRemote() && target.isRemote()) {
            context.useSiteLocal = ((Site) sources[0].getSite()).isSameSite((Site) target.getSite(), true);
        }
        // asked is set before the loop, so the same options apply to every source in the batch.
        context.asked = true;
        for (int i = 0; i < sources.length; i++) {
            // A null name from resolveTargetName skips just that source, and the rest of the batch
            // still goes ahead.
            String name = TransferUtils.resolveTargetName(sources[i].getName(), sources[i], target, context.getMode());
            if (name == null) {
                continue;
            }
            FileEntry destination;
            // The destination is built with the resolver that matches the target kind: FtpFile for
            // remote targets, ArchiveFile for archives and FileEntry for local paths.
            if (target.isRemote()) {
                destination = FtpFile.resolve((FtpFile) target, name);
            } else if (target.isArchive()) {
                // remote sources cannot be downloaded into an archive
                if (sources[i].isRemote()) {
                    archiveDenied = true;
                    continue;
                }
                // The false argument to resolveChild is passed through as it is; its meaning lies
                // in ArchiveFile.
                destination = ArchiveFile.resolveChild((ArchiveFile) target, name, false);
            } else {
                destination = FileEntry.resolve(target, name);
            }
            // Each job starts with attempts set to 0 and the caller's schedule; high priority is
            // set only when requested, so a false flag leaves createTask's setting as it is.
            TransferJob job = QueueExecutor.createTask(sources[i], sourcePanel, destination, targetPanel, context);
            job.attempts = (short) 0;
            job.setSchedule(mode);
            if (highPriority) {
                job.setHighPriority(highPriority);
            }
            // Jobs reporting direction -1 are dropped silently and are not counted in the message
            // at the end.
            if (job.getJobDirection() != -1) {
                list.add(job);
            }
        }
        // A single remote source bound for an archive cancels the whole batch: nothing is
        // appended, not even the jobs already built, and only a warning is shown.
        if (archiveDenied) {
            String msg = "FTP download to the archive file is not allowed.";
            AppResources.getInstance().createSourcePanel((FilePanel) null).notifyWarning(msg);
            log.warn(msg);
            return;
        }
        // Jobs are appended at the end of the model in source order, as one array.
        queueModel.appendItems(list.toArray());
        // The count is the number of jobs appended, which can be lower than sources.length after
        // skipped names and dropped jobs.
        if (AppResources.getInstance().createSourcePanel((FilePanel) null) != null) {
            AppResources.getInstance().createSourcePanel((FilePanel) null).notifyDebug(list.size() + " item(s) enqueued.");
        }
    }

    /**
     * Shows the panel's popup menu where the user clicked, on the table or on the scroll pane.
     */
    final class PopupMouseListener extends MouseAdapter {

        private QueuePanel owner;

        PopupMouseListener() {
            super();
            this.owner = QueuePanel.this;
        }

        /**
         * Both press and release are checked because, depending on the platform, isPopupTrigger is
         * true on either of the two events.
         */
        @Override
        public final void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public final void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                this.owner.popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Opens QueuePropertiesDialog for this panel, owned by and centered on parentFrame.
     */
    public final class QueuePropertiesAction extends ActionBase {

        private QueuePanel owner;

        protected QueuePropertiesAction() {
            super(Translations.getMessage("Queue Properties") + "...",
                    null, null, new Integer(KeyEvent.VK_R),
                    "queue_properties");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            QueuePropertiesDialog dlg = new QueuePropertiesDialog(owner.parentFrame, true, owner);
            DialogUtils.center(owner.parentFrame, dlg);
            dlg.setVisible(true);
        }
    }

    /**
     * Edit the selected queue item.
     */
    public final class EditAction extends ActionBase {

        private QueuePanel owner;

        protected EditAction() {
            super(Translations.getMessage("Edit"), null,
                    Translations.getMessage("Edit selected queue item"),
                    new Integer(KeyEvent.VK_E), "queue_item_edit");
            this.owner = QueuePanel.this;
        }

        /**
         * The -1 row makes editItem use the current table selection instead of a single row.
         */
        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            owner.editItem(-1);
        }
    }

    /**
     * Delete the selected queue item.
     */
    public final class DeleteAction extends ActionBase {

        private QueuePanel owner;

        protected DeleteAction() {
            super(Translations.getMessage("Delete"), null,
                    Translations.getMessage("Delete selected queue item"),
                    new Integer(KeyEvent.VK_DELETE),
                    "queue_item_delete");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner;
            int[] selectedRows;
            owner = this.owner;

            // The selection is read again after the modal confirmation closes, and that fresh
            // selection is what gets deleted.
            if ((selectedRows = owner.queueTable.getSelectedRows()).length > 0) {
                int optionChoice = JOptionPane.showConfirmDialog(owner,
                        Translations.getMessage("Do you want to delete the selected queue item(s)?"),
                        Translations.getMessage("Confirm Deletion"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                if (optionChoice == JOptionPane.YES_OPTION) {
                    owner.queueModel.deleteSelected(owner.queueTable.getSelectedRows());
                }
            }
        }
    }

    /**
     * Move the selected queue item to top.
     */
    public final class MoveTopAction extends ActionBase {

        private QueuePanel owner;

        protected MoveTopAction() {
            super(Translations.getMessage("Move to Top"), null, null, null, "queue_item_move_top");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            // The four move actions differ only in the code passed to moveSelected: 2 here, 1 for
            // Move Down, 0 for Move Up and 3 for Move to Bottom; the model decides what each code
            // does.
            owner.queueModel.moveSelected(owner.queueTable.getSelectedRows(), 2);
        }
    }

    /**
     * Move the selected queue item an item down.
     */
    public final class MoveDownAction extends ActionBase {

        private QueuePanel owner;

        protected MoveDownAction() {
            super(Translations.getMessage("Move Down"), null, null, null, "queue_item_move_down");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            owner.queueModel.moveSelected(owner.queueTable.getSelectedRows(), 1);
        }
    }

    /**
     * Move the selected queue item an item up.
     */
    public final class MoveUpAction extends ActionBase {

        private QueuePanel owner;

        protected MoveUpAction() {
            super(Translations.getMessage("Move Up"), null, null, null, "queue_item_move_up");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            owner.queueModel.moveSelected(owner.queueTable.getSelectedRows(), 0);
        }
    }

    /**
     * Move the selected queue item to bottom.
     */
    public final class MoveBottomAction extends ActionBase {

        private QueuePanel owner;

        protected MoveBottomAction() {
            super(Translations.getMessage("Move to Bottom"), null, null, null, "queue_item_move_bottom");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            owner.queueModel.moveSelected(owner.queueTable.getSelectedRows(),
                    3);
        }
    }

    /**
     * Select same target site action.
     */
    public final class SelectSameTargetAction extends ActionBase {

        private QueuePanel owner;

        protected SelectSameTargetAction() {
            super(Translations.getMessage("Select Same Target Site"),
                    null,
                    Translations.getMessage("Select Same Target Site"),
                    null, "queue_item_selection_select_same_target_site");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            // false makes selectSameSite compare target sites.
            owner.selectSameSite(false);
        }
    }

    /**
     * Select same source site action.
     */
    public final class SelectSameSourceAction extends ActionBase {

        private QueuePanel owner;

        protected SelectSameSourceAction() {
            super(Translations.getMessage("Select Same Source Site"),
                    null,
                    Translations.getMessage("Select Same Source Site"),
                    null, "queue_item_selection_select_same_source_site");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            // true makes selectSameSite compare source sites.
            owner.selectSameSite(true);
        }
    }

    /**
     * Invert selection action.
     */
    public final class InvertSelectionAction extends ActionBase {

        private QueuePanel owner;

        protected InvertSelectionAction() {
            super(Translations.getMessage("Invert Selection"), null,
                    Translations.getMessage("Invert Selection"),
                    null, "queue_item_selection_invert_selection");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner;
            int[] selection;
            ListSelectionModel sm;

            owner = this.owner;

            // The old selection is saved before everything is selected, then each saved row is
            // removed. Example: five rows with {1, 3} selected end as {0, 2, 4}.
            selection = owner.queueTable.getSelectedRows();
            sm = owner.queueTable.getSelectionModel();

            // On an empty table the interval is (0, -1), which DefaultListSelectionModel ignores,
            // so nothing changes.
            sm.addSelectionInterval(0, owner.queueTable.getModel().getRowCount() - 1);

            for (int i = 0; i < selection.length; i++) {
                sm.removeSelectionInterval(selection[i], selection[i]);
            }
        }
    }

    /**
     * Unselect all action.
     */
    public final class UnselectAllAction extends ActionBase {

        private QueuePanel owner;

        protected UnselectAllAction() {
            super(Translations.getMessage("Unselect All"), null,
                    Translations.getMessage("Unselect All"),
                    null, "queue_item_selection_unselect_all");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            // Clears every row index from 0 to the last row in one call.
            owner.queueTable.getSelectionModel().removeSelectionInterval(
                    0, owner.queueTable.getModel().getRowCount() - 1);
        }
    }

    /**
     * Select all action.
     */
    public final class SelectAllAction extends ActionBase {

        private QueuePanel owner;

        protected SelectAllAction() {
            super(Translations.getMessage("Select All"), null,
                    Translations.getMessage("Select All"),
                    null, "queue_item_selection_select_all");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            // Selects the whole range 0 to rowCount-1 in one call; on an empty table the end index
            // is -1.
            owner.queueTable.getSelectionModel().addSelectionInterval(
                    0, owner.queueTable.getModel().getRowCount() - 1);
        }
    }

    /**
     * Reset all failed action
     */
    public final class ResetAllFailedAction extends ActionBase {

        private QueuePanel owner;

        protected ResetAllFailedAction() {
            super(Translations.getMessage("Reset All Failed"), null, null,
                    new Integer(KeyEvent.VK_A), "queue_item_fail_reset_all");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            // Changes status codes across the whole queue; the arguments are the reverse of the
            // pair MarkFailedAction passes, and 4 is also the code DeleteAllFailedAction removes.
            owner.queueModel.changeStatusAll((short) 4, (short) 2);
        }
    }

    /**
     * Reset selection action.
     */
    public final class ResetSelectionAction extends ActionBase {

        private QueuePanel owner;

        protected ResetSelectionAction() {
            super(Translations.getMessage("Reset Selection"), null, null,
                    new Integer(KeyEvent.VK_T),
                    "queue_item_fail_reset");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            // Same status change as ResetAllFailedAction, limited to the selected rows.
            owner.queueModel.changeStatus(owner.queueTable.getSelectedRows(),
                    (short) 4, (short) 2);
        }
    }

    /**
     * Mark selection as failed action
     */
    public final class MarkFailedAction extends ActionBase {

        private QueuePanel owner;

        protected MarkFailedAction() {
            super(Translations.getMessage("Mark as Failed"), null, null,
                    new Integer(KeyEvent.VK_M),
                    "queue_item_fail_mark");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            // Applies the pair (2, 4) to the selected rows, the reverse of the reset actions.
            owner.queueModel.changeStatus(owner.queueTable.getSelectedRows(),
                    (short) 2, (short) 4);
        }
    }

    /**
     * Delete all failed action.
     */
    public final class DeleteAllFailedAction extends ActionBase {

        private QueuePanel owner;

        protected DeleteAllFailedAction() {
            super(Translations.getMessage("Delete All Failed"), null, null,
                    new Integer(KeyEvent.VK_C),
                    "queue_item_fail_delete_all");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            int optionChoice;
            QueuePanel owner = this.owner;
            // Nothing is deleted unless the user confirms; only jobs with status code 4 are then
            // removed by the model.
            if ((optionChoice = JOptionPane.showConfirmDialog(
                    AppResources.getInstance().mainFrame,
                    Translations.getMessage("Are you sure to delete all"), Translations.getMessage("Confirm Delete"),
                    JOptionPane.YES_NO_OPTION)) == JOptionPane.YES_OPTION) {
                owner.queueModel.deleteByStatus(4);
            }
        }
    }

    /**
     * Restore queue action.
     */
    public final class RestoreQueueAction extends ActionBase {

        private QueuePanel owner;

        protected RestoreQueueAction() {
            super(Translations.getMessage("Restore Queue") + "...",
                    null, null, new Integer(KeyEvent.VK_R),
                    "queue_restore");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            // true selects the restore mode of the queue loader.
            owner.startScan(true);
        }
    }

    /**
     * Save queue action.
     */
    public final class SaveQueueAction extends ActionBase {

        private QueuePanel owner;

        protected SaveQueueAction() {
            super(Translations.getMessage("Save Queue") + "...",
                    null, null, new Integer(KeyEvent.VK_S),
                    "queue_save");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            FileEntry tempFile = null;
            QueuePanel owner = this.owner;
            JFrame parentFrame = AppResources.getInstance().mainFrame;

            FileChooserHelper jfileChooser = new FileChooserHelper();

            ExtensionFileFilter extfileFilter = new ExtensionFileFilter();
            jfileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            extfileFilter.addExtension(QueuePanel.QUEUE_POSTFIX);
            extfileFilter.setDescription(Translations.getMessage("Queue File"));
            jfileChooser.setFileFilter(extfileFilter);

            // The chooser accepts files only, and its filter shows QUEUE_POSTFIX files; the file
            // is saved under exactly the name chosen, as no extension is added here.
            if (jfileChooser.showSaveDialog(AppResources.getInstance().mainFrame) == JFileChooser.APPROVE_OPTION) {

                tempFile = FileEntry.fromFile(jfileChooser.getSelectedFile());
                // An existing file is overwritten only after the user confirms; any other answer
                // ends the action.
                if (tempFile.exists()) {
                    int optionChoice = JOptionPane.showConfirmDialog(owner,
                            Translations.getMessage("Overwrite the existing file") + "?",
                            Translations.getMessage("Overwrite Confirm"),
                            JOptionPane.YES_NO_OPTION);
                    if (optionChoice != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                try {
                    // Failures are logged, and when createSourcePanel(null) returns a panel, the
                    // message is also shown as a warning there.
                    owner.queueModel.saveQueue(tempFile);
                } catch (Exception e1) {
                    log.error("Queue Save error! " + e1.getMessage(), e1);
                    if (AppResources.getInstance().createSourcePanel((FilePanel) null) != null) {
                        AppResources.getInstance().createSourcePanel((FilePanel) null).notifyWarning(e1.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Load queue action.
     */
    public final class LoadQueueAction extends ActionBase {

        private QueuePanel owner;

        protected LoadQueueAction() {
            // The label gets the PRO_PREFIX unless the license is registered, and isEnabled below
            // follows the same flag.
            super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Load Queue") + "...",
                    null, null, new Integer(KeyEvent.VK_L),
                    "queue_load");
            this.owner = QueuePanel.this;
        }

        /**
         * Opens a chooser limited to QUEUE_POSTFIX files and hands the chosen file to loadQueue,
         * which appends it through the model and reports errors itself.
         */
        public final void actionPerformed(ActionEvent e) {

            FileEntry tempFile = null;
            JFrame parentFrame = AppResources.getInstance().mainFrame;

            FileChooserHelper jfileChooser = new FileChooserHelper();

            ExtensionFileFilter extfileFilter = new ExtensionFileFilter();
            jfileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            extfileFilter.addExtension(QueuePanel.QUEUE_POSTFIX);
            extfileFilter.setDescription("Queue File");
            jfileChooser.setFileFilter(extfileFilter);

            if (jfileChooser.showOpenDialog(AppResources.getInstance().mainFrame) == JFileChooser.APPROVE_OPTION) {

                tempFile = FileEntry.fromFile(jfileChooser.getSelectedFile());
                QueuePanel owner = this.owner;
                owner.loadQueue(tempFile);
            }
        }

        /**
         * Enablement is computed on each call from the license rather than stored.
         */
        @Override
        public final boolean isEnabled() {
            return LicenseInfo.getInstance().registered;
        }
    }

    /**
     * Clear queue action.
     */
    public final class ClearQueueAction extends ActionBase {

        private QueuePanel owner;

        protected ClearQueueAction() {
            super(Translations.getMessage("Clear Queue") + "...",
                    null, null,
                    new Integer(KeyEvent.VK_C), "queue_clear");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            int optionChoice;
            QueuePanel owner = this.owner;

            // An empty queue skips the confirmation and does nothing; otherwise removeCompleted
            // runs only after Yes.
            if (owner.queueModel.getRowCount() > 0) {
                if ((optionChoice = JOptionPane.showConfirmDialog(
                        owner.parentFrame,
                        Translations.getMessage("Are_you_sure_to_clear_the_items"),
                        Translations.getMessage("Confirm_Clear"),
                        JOptionPane.YES_NO_OPTION)) == JOptionPane.YES_OPTION) {
                    owner.queueModel.removeCompleted();
                }
            }
        }
    }

    /**
     * Abort the selected item.
     */
    public final class AbortSelectedAction extends ActionBase {

        private QueuePanel owner;

        protected AbortSelectedAction() {
            super(Translations.getMessage("Abort Selected"), AppResources.abortIcon,
                    Translations.getMessage("Abort the selected transfer"),
                    new Integer(KeyEvent.VK_B),
                    "queue_item_abort");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {

            QueueModel queueModel;
            QueuePanel owner;
            // Selected rows are copied into a Vector first and stop at the first index beyond the
            // list, as in editItem.
            List elements = (queueModel = (owner = this.owner).queueModel).items;
            TransferJob qItem;
            int[] selection = owner.queueTable.getSelectedRows();
            Vector list = new Vector(selection.length);

            if (selection.length == 0) {
                return;
            }

            for (int i = 0; i < selection.length; i++) {
                if (selection[i] >= elements.size()) {
                    log.error("selected row bigger than the queue size");
                    break;
                }
                list.add(elements.get(selection[i]));
            }

            for (int i = 0; i < list.size(); i++) {
                qItem = (TransferJob) list.get(i);
                // Only jobs that are locked and have status code 1 are touched; for each one the
                // status becomes 4 before the worker at that job's threadIndex is sent state 6.
                if (qItem.locked && qItem.status == 1) {
                    short threadIndex = qItem.threadIndex;
                    qItem.status = 4;
                    owner.queueController.setWorkerState(threadIndex, 6, true);
                }
            }
        }

        /**
         * Always true, so this action does not depend on the queue or controller state.
         */
        @Override
        public final boolean isEnabled() {
            return true;
        }
    }

    /**
     * Schedule a queue element.
     */
    public final class ScheduleAction extends ActionBase {

        private QueuePanel owner;

        protected ScheduleAction() {
            super((LicenseInfo.getInstance().registered ? "" : Translations.PRO_PREFIX) + Translations.getMessage("Schedule"),
                    AppResources.statusScheduledIcon, null, null, "queue_item_schedule");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {

            ScheduleDialog dlg;
            TransferJob qItem;
            QueuePanel owner;
            QueueModel queueModel;
            List elements = (queueModel = (owner = this.owner).queueModel).items;
            List list;
            int[] selection = owner.queueTable.getSelectedRows();
            list = new ArrayList(selection.length);

            // Unlike the other selection actions, an empty selection shows a message instead of
            // returning silently.
            if (selection.length == 0) {
                JOptionPane.showMessageDialog(AppResources.getInstance().mainFrame,
                        Translations.getMessage("Please select some queue items first") + "!");
                return;
            }

            // Stops at the first selected index beyond the list; if the first index is already out
            // of range, the list stays empty and the next check returns.
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] >= elements.size()) {
                    log.error("selected row bigger than the queue size");
                    break;
                }
                list.add(elements.get(selection[i]));
            }

            if (list.size() == 0) {
                return;
            }

            // The dialog opens with the first selected job's schedule, and on confirmation that
            // one schedule is applied to every selected job.
            dlg = new ScheduleDialog(AppResources.getInstance().mainFrame, ((TransferJob) list.get(0)).getSchedule());

            dlg.setVisible(true);

            if (dlg.confirmed) {
                for (int i = 0; i < list.size(); i++) {
                    qItem = (TransferJob) list.get(i);
                    qItem.setSchedule(dlg.schedule);
                }
                // This reads the controller through AppResources' bookmarkTree, not this panel's
                // queueController; when its status is not 3, the user may start it from here.
                if (AppResources.getInstance().bookmarkTree.queueController.status != 3) {
                    int optionChoice = JOptionPane.showConfirmDialog(
                            owner, Translations.getMessage("Do you want to start the queue transfer to enable scheduling?"),
                            Translations.getMessage("Start Transfer"),
                            JOptionPane.YES_NO_OPTION);
                    if (optionChoice == JOptionPane.YES_OPTION) {
                        AppResources.getInstance().bookmarkTree.queueController.start();
                    }
                }
            }
        }

        /**
         * Follows license registration, matching the PRO_PREFIX on the label.
         */
        @Override
        public final boolean isEnabled() {
            return LicenseInfo.getInstance().registered;
        }
    }

    /**
     * Pause the queue action.
     */
    public final class PauseAction extends ActionBase {

        private QueuePanel owner;

        protected PauseAction() {
            super(Translations.getMessage("Pause Transfer"),
                    AppResources.pauseIcon, Translations.getMessage("Pause the queue after current item"),
                    new Integer(KeyEvent.VK_P), "queue_pause");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            owner.pauseQueue();
        }

        @Override
        public final boolean isEnabled() {
            QueuePanel owner = this.owner;
            // Enabled only when the queue has rows and either the controller or its primary worker
            // has status 3.
            if ((owner.queueController.status != 3
                    && owner.queueController.getPrimaryWorker().status != 3)
                    || owner.queueModel.getRowCount() <= 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Start queue action.
     */
    public final class StartAction extends ActionBase {

        private QueuePanel owner;

        protected StartAction() {
            super(Translations.getMessage("Start Transfer"),
                    AppResources.startIcon,
                    Translations.getMessage("Start the queue transfer"),
                    new Integer(KeyEvent.VK_T), "queue_start");
            this.owner = QueuePanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            owner.startQueue();
        }

        /**
         * Enabled only with a non-null controller whose status is 1 or 2.
         */
        @Override
        public final boolean isEnabled() {
            return this.owner.queueController != null
                    && ((this.owner.queueController.status == 2)
                    || (this.owner.queueController.status == 1));
        }
    }

    /**
     * Abort the queue transfer.
     */
    public final class AbortTransferAction extends ActionBase {

        private QueuePanel owner;

        protected AbortTransferAction() {
            super(Translations.getMessage("Abort Transfer"),
                    AppResources.abortIcon,
                    Translations.getMessage("Abort the queue operation"),
                    new Integer(KeyEvent.VK_B),
                    "abort");
            this.owner = QueuePanel.this;
        }

        /**
         * Calls abortQueue, which shuts the controller down with true and then refreshes the start
         * and pause actions.
         */
        public final void actionPerformed(ActionEvent e) {
            QueuePanel owner = this.owner;
            owner.abortQueue();
        }
    }

    /**
     * Initialize Queue model and Queue table
     *
     * @return the queue table
     */
    private JTable createQueueTable() {
        QueueModel queueModel;
        // The model gets a reference back to this panel; assigning it to the field and to
        // queueController.queue before the table is built lets every later step and the controller
        // work on the same model.
        queueModel = new QueueModel(this);
        this.queueModel = queueModel;
        this.queueController.queue = queueModel;
        queueTable = new QueueTable(queueModel);
        queueTable.setFont(GlobalOptions.getInstance().getTablesFont());
        queueTable.setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
        queueTable.setComponentOrientation(AppResources.getInstance().getFileChooser().getComponentOrientation());
        /*
         * Disable auto resize function of JTables. This function is not good
         * when there have many column of table and the display area is
         * limited...
         */
        queueTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // Auto-resize is switched off above, which is why the constructor's one-shot listener
        // widens column 10 to fill the viewport.
        queueTable.setShowGrid(false);

        // A fresh DefaultListSelectionModel keeps Swing's default multiple-interval mode, which
        // the select, invert and multi-row edit actions depend on.
        ListSelectionModel listSelectionModel = new DefaultListSelectionModel();
        queueTable.setSelectionModel(listSelectionModel);

        queueTable.setRowMargin(0);
        TableColumnModel columnModel = queueTable.getColumnModel();
        columnModel.setColumnMargin(0);

        // Column count comes from AppResources.queueColumnNames, and QUEUE_COLUMN_WIDTHS is read
        // with the same indexes, so it must have at least as many entries.
        TableColumn[] columns = new TableColumn[AppResources.queueColumnNames.length];
        // The empty index array gives the header renderer no sortable columns, although the sort
        // listener is still attached to the header.
        int[] sortableColumnIndexes = new int[]{};
        SortHeaderRenderer sortHeaderRenderer = new SortHeaderRenderer(sortableColumnIndexes);

        JTableHeader queueHeaderTable = queueTable.getTableHeader();
        queueHeaderTable.setMinimumSize(new Dimension(22, 10));

        queueHeaderTable.addMouseListener(new TableHeaderSortListener(queueHeaderTable, sortHeaderRenderer));

        queueHeaderTable.setReorderingAllowed(false); // Default true; if false, column reordering won't be allowed

        // One renderer instance is registered for the class of every column, so all cells share it
        // whatever their type.
        TransferCellRenderer cellRenderer = new TransferCellRenderer(queueTable);

        for (int columnIndex = 0; columnIndex < AppResources.queueColumnNames.length; columnIndex++) {
            queueTable.setDefaultRenderer(queueTable.getModel().getColumnClass(columnIndex),
                    cellRenderer);
        }

        for (int columnIndex = 0; columnIndex < AppResources.queueColumnNames.length; columnIndex++) {
            columns[columnIndex] = columnModel.getColumn(columnIndex);
            columns[columnIndex].setPreferredWidth(AppResources.QUEUE_COLUMN_WIDTHS[columnIndex]);
        }

        // repaint the table when it loses focus
        queueTable.addFocusListener(new FocusListener() {

            // Repaints on focus loss so the cells are drawn again once the table no longer has
            // focus.
            public final void focusLost(FocusEvent e) {
                queueTable.repaint();
            }

            public final void focusGained(FocusEvent arg0) {
            }
        });

        // Added after the table-level setup; the constructor later adds the popup listener to the
        // same table.
        queueTable.addMouseListener(new RowDoubleClickListener());
        return queueTable;
    }

    /**
     * Opens the editor for the row under the cursor on a left-button double-click.
     */
    public final class RowDoubleClickListener extends MouseAdapter {

        private QueuePanel owner;

        protected RowDoubleClickListener() {
            super();
            this.owner = QueuePanel.this;
        }

        @Override
        public final void mouseClicked(MouseEvent e) {
            QueuePanel owner;
            // Single clicks and other buttons are ignored, and a triple click still counts because
            // the test is for at least two clicks.
            if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() < 2) {
                return;
            }
            owner = this.owner;
            // rowAtPoint returns -1 when the point is not over a row, and editItem then falls back
            // to the current table selection.
            owner.editItem(owner.queueTable.rowAtPoint(e.getPoint()));
        }
    }
}
