package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Keeps an in-memory list of file associations.
 */
public final class FileRegistry
{
    /**
     * Each list call is synchronized on its own, but the index loops in acquire and checkModified
     * do not hold one lock across the whole scan.
     */
    private static List entries = Collections.synchronizedList(new Vector());

    /** How often the edited copies are looked at, in milliseconds. */
    static int pollInterval = 2000;

    /** Polls checkModified once something is registered. */
    private static Timer poller = null;

    /**
     * Query entry from association. If found, set the acquired flag and return found association.
     * Otherwise, return null.
     */
    public static Association acquire(FileEntry source)
    {
        // The first entry whose source equals the argument wins. Refreshing its stored time means
        // only edits made after acquiring are reported.
        if (source == null)
        {
            return null;
        }
        RegistryEntry entry;
        for (int i = 0; i < entries.size(); i++)
        {
            entry = (RegistryEntry) entries.get(i);
            if (source.equals(entry.source))
            {
                entry.source.updateLastModified();
                entry.acquired = true;
                return entry.association;
            }
        }
        return null;
    }

    /**
     * Register the association specified together with its target and source entries.
     */
    public static void register(FileEntry target, FileEntry source, Association assoc)
    {
        RegistryEntry e = new RegistryEntry();
        e.target = target;
        e.source = source;
        e.association = assoc;
        entries.add(e);
        // The timer is created once, on the first register. pollInterval is read only here, so
        // later changes do not reach a running poller. Swing timers fire on the event dispatch
        // thread.
        synchronized (FileRegistry.class)
        {
            if (poller == null)
            {
                poller = new Timer(pollInterval, new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent event)
                    {
                        checkModified();
                    }
                });
                poller.start();
            }
        }
    }

    /**
     * Check modified file. Modified file will prompt a transfer job with file overwriting option
     * set.
     */
    public static void checkModified()
    {
        if (FileRegistry.entries == null)
        {
            return;
        }

        boolean refresh = false;
        int i;
        for (i = 0; i < entries.size(); i++)
        {
            RegistryEntry entry = (RegistryEntry)(entries.get(i));
            // Registered but never acquired entries are not polled.
            if (!entry.acquired)
            {
                continue;
            }

            FileEntry source = entry.source;

            if (source.getFile() == null)
            {
                // One acquired entry with no file aborts the whole pass, so entries after it go
                // unchecked on this tick.
                throw new NullPathException();
            }
            // Any difference from the stored time counts, whether the file is older or newer.
            boolean modified = !(new Date(source.getFile().lastModified())).equals(source.lastModifiedDate);
            if (modified)
            {
                TransferJob writeJob = new TransferJob();
                writeJob.source = source;
                FileEntry target = entry.target;
                writeJob.target = target;
                writeJob.type = (short) 4;
                writeJob.overwriteMode = (short) 5;
                AppResources appCtx = AppResources.getInstance();
                appCtx.filePanel.appendItems(new TransferJob[] {writeJob});
                // Storing the new time means one edit queues only one job.
                entry.source.updateLastModified();
                refresh = true;
            }
        }
        // The worker is woken once per pass rather than once per job, and not at all without a
        // bookmark tree.
        if (refresh)
        {
            AppResources appCtx = AppResources.getInstance();
            if (appCtx.bookmarkTree != null)
            {
                appCtx.bookmarkTree.queueController.getSecondaryWorker().wakeUp();
            }
        }
    }
}
