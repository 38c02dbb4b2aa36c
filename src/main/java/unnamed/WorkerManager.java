/*
 * Coordinates the queue executors: a resizable list of numbered workers, a lazily created primary
 * and secondary worker, and the Glacier job worker fetched for the queue. start resumes all of
 * them and sets status 3. stop and shutdown halt them, set the Glacier worker's stopped flag and
 * request idle through setStatus(1). That call only reaches 2 once every listed worker reports 2
 * and the primary is not at 3, and then it runs completion actions in GUI mode. Both worker lists
 * are synchronized lists, and the public mutators are also synchronized on the manager. In console
 * mode, shutdown ends the process with an exit code based on the items left in the queue.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages Queue Executors in their working state.
 *
 */
public class WorkerManager {

    private static Log log = LogFactory.getLog(WorkerManager.class);

    QueueModel queue = null;
    private QueueExecutor primaryWorker = null;
    private QueueExecutor secondaryWorker = null;
    /**
     * Worker i is created with id i, and setThreadCount grows or shrinks this list only at its
     * end, so indexes match ids.
     */
    private List<QueueExecutor> workers =
    Collections.synchronizedList(new ArrayList<QueueExecutor>());

    /**
     * stop and shutdown also act on these workers, and removeCompletedWorkers prunes those that
     * have reached status 2.
     */
    private List<QueueExecutor> finishedWorkers =
    Collections.synchronizedList(new ArrayList<QueueExecutor>());

    /**
     * 2 when idle, 3 when transferring, 1 while some workers are still busy
     * after an idle request.
     */
    public int status = 2;

    /**
     * Sets the status of the manager.
     *
     * @param newStatus
     *            the new status that worker should be set.
     */
    public final void setStatus(final int newStatus) {
        // Status 1 is set first, so the manager stays at 1 if any worker is still busy.
        if (newStatus == 1) {
            status = 1;

            // i is declared outside the loop so that afterwards it shows whether the scan broke
            // early. i equal to the size means every worker is at 2, and an empty list also
            // passes.
            int i = 0;
            for (i = 0; i < this.workers.size(); i++) {
                QueueExecutor worker = this.workers.get(i);
                if (worker.status != 2) {
                    break;
                }
            }
            if (i >= this.workers.size()) {
                // This call creates and starts the primary worker if it does not exist yet.
                QueueExecutor worker = getPrimaryWorker();
                // If primary worker is transferring... do nothing.
                if (worker.status != 3) {
                    status = 2;

                    // Completion actions (stats refresh, index reset, sound, command) run only
                    // outside console mode.
                    if (!AppPaths.isConsoleMode()) {
                        AppResources appResources = AppResources.getInstance();
                        if (appResources.navigationPanel != null) {
                            AppResources.getInstance().navigationPanel.refreshStats();
                        }

                        // Auto refresh destination directory
                        GlobalOptions gOptions = GlobalOptions.getInstance();
                        if (gOptions.autoRefreshDir) {
                            IndexFormatter.resetIndex();
                        }

                        // Play completion sound
                        gOptions = GlobalOptions.getInstance();
                        // The sound path is soundSettings[0][1]. A blank path skips playback even
                        // when sound is enabled.
                        if (gOptions.soundEnabled
                                && !(GlobalOptions.getInstance())
                                .soundSettings[0][1].trim().equals("")) {
                            IndexFormatter.play((GlobalOptions
                                    .getInstance()).soundSettings[0][1]);
                        }
                        // Execute
                        gOptions = GlobalOptions.getInstance();
                        if (gOptions.triggerEnabled) {
                            // The command is soundSettings[1][1] and its working directory is
                            // soundSettings[2][1]. A blank command skips the launch.
                            String cmd = (GlobalOptions.getInstance())
                                    .soundSettings[1][1].trim();
                            if (!cmd.equals("")) {
                                String dir = (GlobalOptions.getInstance()).
                                        soundSettings[2][1].trim();

                                try {
                                    Platform.execute(cmd, dir, null, null);
                                } catch (IOException ioe) {
                                    // A failed launch is only reported when
                                    // createSourcePanel(null) returns a panel; it is called once
                                    // to check and again to report.
                                    if (AppResources.getInstance()
                                            .createSourcePanel(null) != null) {
                                        AppResources.getInstance().createSourcePanel(null).notifyDebug(
                                                "Failed to execute: " + cmd);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (newStatus == 3) {
            status = 3;
        } else {
            // Any other value only logs; the status is left as it was, but the queue is still
            // repainted below.
            log.error("Unknown new status");
        }

        queue.repaintVisible();
    }

    /**
     * Lazily creates and starts the primary worker.
     *
     * @return the primary worker
     */
    public final QueueExecutor getPrimaryWorker() {
        if (primaryWorker == null) {
            // The primary worker has id -1 and no logging pane.
            primaryWorker = new QueueExecutor(this, false, queue, null,
                    (short) -1);
            primaryWorker.start();
        }
        return primaryWorker;
    }

    /**
     * Lazily creates and starts the secondary worker, logging to the status
     * pane.
     *
     * @return the secondary worker
     */
    public final QueueExecutor getSecondaryWorker() {
        if (secondaryWorker == null) {
            AppResources appResources = AppResources.getInstance();
            // The secondary worker has id -2 and logs to the status pane.
            secondaryWorker = new QueueExecutor(this, false, queue,
                    appResources.statusPane,
                    (short) -2);
            secondaryWorker.start();
        }
        return secondaryWorker;
    }

    /**
     * @param argQueue
     */
    public WorkerManager(final QueueModel argQueue) {
        this.queue = argQueue;
    }

    /**
     * Remove finished workers from the finished queue.
     */
    private void removeCompletedWorkers() {
        for (int i = 0; i < finishedWorkers.size(); i++) {
            QueueExecutor worker = finishedWorkers.get(i);
            if (worker.status == 2) {
                // Removal shifts later entries left, so i-- rechecks the same index. Example:
                // statuses [2, 2, 3] remove index 0 twice, leaving [3].
                finishedWorkers.remove(i);
                i--;
            }
        }
    }

    /**
     * Adjusts the number of working threads.
     *
     * @param count
     *            The count of working threads.
     * @param tp
     *            The logging text panes; worker i uses pane i + 1.
     */
    public final synchronized void setThreadCount(final int count,
                                                  final List<JTextPane> tp) {
        if (workers.size() < count) {
            for (int i = workers.size(); i < count; i++) {
                JTextPane worderTP = null;
                if (tp != null) {
                    // Pane 0 is skipped and worker i takes pane i + 1, or null when there is none.
                    // Example: with 3 panes and a count of 4, workers 0 and 1 get panes 1 and 2,
                    // and workers 2 and 3 get null.
                    if (i + 1 < tp.size()) {
                        worderTP = tp.get(i + 1);
                    }
                }

                // Only worker 0 can take the transferToBundle option; every other worker gets
                // false.
                QueueExecutor singleWorker =
                        new QueueExecutor(this,
                                i == 0 ? GlobalOptions.getInstance().
                                        transferToBundle : false, queue,
                                worderTP, (short) i);
                workers.add(singleWorker);
                singleWorker.start();
                // Workers added while transferring (status 3) are resumed at once, so they join
                // the running transfer.
                if (this.status == 3) {
                    singleWorker.resumeWorking();
                }
            }
        } else if (workers.size() == count) {
            log.debug("Same thread number, do not change current working" +
                    " threads.");
        } else {
            // Shrinking goes from the highest index down, putting each worker into state 7
            // unforced before removing it. Example: going from 5 to 3 removes index 4, then index
            // 3.
            for (int i = workers.size() - 1; i >= count; i--) {
                this.setWorkerState(i, 7, false);
                workers.remove(i);
            }
        }
    }

    /**
     * Stop the transferring and set the status to idle.
     */
    public final synchronized void stop() {
        int i;
        for (i = 0; i < workers.size(); i++) {
            QueueExecutor worker = workers.get(i);
            worker.stopWorking();

        }
        for (i = 0; i < finishedWorkers.size(); i++) {
            QueueExecutor worker = finishedWorkers.get(i);
            worker.stopWorking();

        }

        GlacierJobWorker glacier = GlacierJobWorker.getInstance(this.queue);
        glacier.stopped = true;

        // These calls create and start the primary and secondary workers if they do not exist,
        // just to stop them.
        this.getPrimaryWorker().stopWorking();
        this.getSecondaryWorker().stopWorking();

        // When already idle, the error is logged and setStatus is skipped, so completion actions
        // do not run again.
        if (this.status == 2) {
            log.error("The status has already been idle!");
        } else {
            this.setStatus(1);
        }

        this.removeCompletedWorkers();
    }

    /**
     * Shuts all workers down; in command line mode the process exits.
     */
    public final synchronized void shutdown(final boolean routine) {
        int i;
        for (i = 0; i < workers.size(); i++) {
            QueueExecutor worker = workers.get(i);
            // The routine argument is passed through as the forced flag of state 1.
            worker.setState(1,
                    routine);
        }

        for (i = 0; i < finishedWorkers.size(); i++) {
            QueueExecutor worker = finishedWorkers.get(i);
            worker.setState(1,
                    routine);
        }

        GlacierJobWorker glacier = GlacierJobWorker.getInstance(this.queue);
        glacier.stopped = true;

        // In console mode the primary and secondary workers are not touched, so they are not
        // created here.
        if (!AppPaths.isConsoleMode()) {
            getPrimaryWorker().setState(1,
                    routine);
            getSecondaryWorker().setState(1,
                    routine);
        }

        ClearSessionCacheDialog.clearSessionCache(false, true, false);
        // Unlike stop, this requests idle even when already idle, so completion actions may run
        // again.
        this.setStatus(1);

        this.removeCompletedWorkers();

        // In console mode the process exits: -1 after printing each remaining item label, or 0
        // when none remain. Nothing after this returns.
        if (AppPaths.isConsoleMode()) {
            List args = queue.getItemLabels();
            if (args.size() > 0) {
                System.out.println("Warning: the following "
                        + args.size()
                        + " item(s) ended untransferred:");
                for (int j = 0; j < args.size(); j++) {
                    String arg = (String) args.get(j);
                    System.out.println(arg);
                }
                System.exit(-1);
            } else {
                System.exit(0);
            }
        }
    }

    /**
     * Sets the state of the worker at the given index, if it exists.
     */
    public final synchronized void setWorkerState(final int idx,
                                                  final int s,
                                                  final boolean forced) {
        // An out-of-range index is ignored silently.
        if (idx >= 0 && idx < workers.size()) {
            QueueExecutor singleWorker = workers.get(idx);
            singleWorker.setState(s, forced);
        }
    }

    /**
     * Logs the tasks of the queue (their dependencies and remaining items).
     */
    public static void printStatus() {
        AppResources appResources = AppResources.getInstance();
        if (appResources.filePanel != null) {
            log.info("Tasks:" + System.getProperty("line.separator")
                    + appResources.filePanel.index.toString());
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public synchronized String toString() {
        StringBuffer buf = new StringBuffer();
        String line = System.getProperty("line.separator");

        // The count adds 2 for the primary and secondary workers, which the calls below create if
        // absent.
        buf.append((workers.size() + 2) + " Thread Workers:");
        buf.append(line);
        QueueExecutor primary = getPrimaryWorker();
        buf.append(primary.toString());
        buf.append(line);
        QueueExecutor secondary = getSecondaryWorker();
        buf.append(secondary.toString());
        buf.append(line);
        for (int i = 0; i < workers.size(); i++) {
            QueueExecutor worker = workers.get(i);
            buf.append(worker.toString());
            buf.append(line);
        }

        if ("false".equals("true")) {
            buf.append("Tasks:");
            buf.append(line);
            AppResources appResources = AppResources.getInstance();
            buf.append(appResources.filePanel.index.toString());
        }
        return buf.toString();
    }

    /**
     * Start the transferring.
     */
    public final synchronized void start() {
        AppResources appResources = AppResources.getInstance();
        if (appResources.transferPanel != null) {
            AppResources.getInstance().transferPanel.updateThreadTabs();
        }
        for (int i = 0; i < workers.size(); i++) {
            QueueExecutor worker = workers.get(i);
            worker.resumeWorking();
        }

        GlacierJobWorker glacier = GlacierJobWorker.getInstance(this.queue);
        glacier.stopped = false;
        // The stopped flag and waitCounter are set before the notify. notify must be called while
        // holding the Glacier worker's monitor, or it throws IllegalMonitorStateException.
        glacier.waitCounter = -1;
        synchronized (glacier) {
            glacier.notify();
        }

        // As in shutdown, the primary and secondary workers are only resumed in GUI mode.
        if (!AppPaths.isConsoleMode()) {
            getPrimaryWorker().resumeWorking();
            getSecondaryWorker().resumeWorking();
        }
        // A repeated start only logs; the status is still set to 3 below.
        if (this.status == 3) {
            log.error("The status has already been transferring!");
        }
        this.setStatus(3);
    }
}
