/*
 * Keeps an in-memory catalogue of Glacier vault contents, with one GlacierSnapshotStore per volume
 * keyed by "host/vault", and persists it as timestamped dump files in per-host cache folders. A
 * volume is loaded lazily on first lookup. The newest dump is read, then log lines written after
 * that dump began are replayed, oldest file first, and any other volumes those logs mention are
 * loaded in turn. Lookups take the read lock of one ReentrantReadWriteLock held by the singleton,
 * while loads, imports, puts and dump writes take its write lock. importInventory replaces a
 * volume with a downloaded inventory. purge, run at exit, merges in any newer dump another
 * instance wrote and then writes one dump per modified volume, stamped with this run's start time.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DumpCache
{
    private static Log log = LogFactory.getLog(DumpCache.class);
    public static final String DUMP_EXT = ".dmp";
    public static final String CSV_EXT = ".csv";
    public static final String LOG_EXT = ".log";
    public static final String LOG_CSV_EXT = ".log.csv";
    /**
     * File names carry timestamps of strTimestampLength characters, so the tail after the prefix
     * has a fixed length. "T" + start + extension is 1 + 16 + 4 = 21 characters, and "T" + start +
     * "-" + end + extension is 1 + 16 + 1 + 16 + 4 = 38. DUMP_EXT.length() is 4, the same as
     * ".csv", so dumps and CSV copies share these lengths.
     */
    public static final int strTimestampLength = 16;
    public static final int postfixStartOnlyTimeStampLength = 1 + strTimestampLength + DUMP_EXT.length();
    public static final int postfixStartAndEndTimeStampLength = 1 + strTimestampLength + 1 + strTimestampLength + DUMP_EXT.length();
    /**
     * Eagerly created singleton; all volumes, the lock and the start time live on this one object.
     */
    private static DumpCache instance = new DumpCache();
    private DelimitedParser lineSplitter = new DelimitedParser();
    /**
     * Stores by volume URL ("host" or "host/vault"); entries are only added, by getOrCreateVolume
     * under the write lock.
     */
    private HashMap<String, GlacierSnapshotStore> volumes = new HashMap<String, GlacierSnapshotStore>();
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set on the first call of getStartTime. It is the start stamp of every dump this run writes,
     * and the cutoff purge uses to spot dumps written by another instance since.
     */
    private Date startTime = null;
    /** The endpoint of each Glacier site seen, by site name (the log lines name the site). */
    private static final Map<String, String> endpointsByName = new HashMap<String, String>();
    /**
     * Orders File objects newest lastModified first. The replay loops walk the sorted array
     * backwards and so see log files oldest first.
     */
    public Comparator fileComparator = new LastModifiedComparator();
    // Orders dump files by end date, latest first
    private Comparator<DumpFile> dumpComparator = new Comparator<DumpFile>() {
        @Override
        public final int compare(DumpFile o1, DumpFile o2) {
            DumpFile file1 = o1;
            DumpFile file2 = o2;
            if (file1 != null)
            {
                if (file2 == null) {
                    return 1;
                } else if (file1.endDate.before(file2.endDate)) {
                    return 1;
                } else if (file1.endDate.equals(file2.endDate)) {
                    return 0;
                }
            }
            return -1;
        }
    };

    public static DumpCache getInstance()
    {
        return DumpCache.instance;
    }

    /**
     * Synchronized with resetStartTime so the lazy initialisation happens once; callers in one run
     * get the same Date until it is reset.
     */
    public final synchronized Date getStartTime()
    {
        if (this.startTime == null) {
            resetStartTime();
        }
        return this.startTime;
    }

    public final synchronized void resetStartTime()
    {
        this.startTime = new Date();
    }

    /**
     * Double-checked lookup: the read lock covers the common hit. On a miss the map is checked
     * again under the write lock, because another thread may have inserted the same path between
     * the two locks. A read lock cannot be upgraded in place, hence the release first. Never
     * returns null; a miss creates an empty, unmodified store that callers must load.
     */
    public GlacierSnapshotStore getOrCreateVolume(String path)
    {
        GlacierSnapshotStore snapshot;
        this.lock.readLock().lock();
        try
        {
            snapshot = volumes.get(path);
        }
        finally
        {
            this.lock.readLock().unlock();
        }
        if (snapshot == null)
        {
            this.lock.writeLock().lock();
            try
            {
                snapshot = volumes.get(path);
                if (snapshot == null)
                {
                    snapshot = new GlacierSnapshotStore();

                    volumes.put(path, snapshot);
                }
            }
            finally
            {
                this.lock.writeLock().unlock();
            }
        }
        return snapshot;
    }

    /**
     * Splits at the first '/': "h/vault/sub" gives root "h" and path "vault/sub". A URL with no
     * slash gives the whole string as root and an empty path, the inverse of joinPath. A leading
     * slash would leave an empty host, so it is logged and null is returned, which callers treat
     * as failure.
     */
    private static PathPair<String, String> parseVolumeUrl(String volumnUrl)
    {
        int idx = volumnUrl.indexOf("/");
        if (idx == 0) {
            log.error("Failed to parse volumnUrl, error volumnUrl format: " + volumnUrl);
            return null;
        }
        String host = volumnUrl;
        String path = "";
        if (idx > 0)
        {
            host = volumnUrl.substring(0, idx);
            path = volumnUrl.substring(idx + 1);
        }
        return new PathPair<String, String>(host, path);
    }

    /**
     * Names the CSV after the current time with a start stamp only, as prefix + "T" + stamp +
     * ".csv".
     */
    public static File createCsvFile(File folder, String prefix)
    {
        Date timeStamp = new Date();
        String filename = buildFileName(prefix, ".csv", timeStamp, null);
        if (filename == null) {
            return null;
        }
        return new File(folder, filename);
    }

    /**
     * Produces prefix + "T" + start, then "-" + end when endStamp is given, then the postfix.
     * parseDumpFile and parseStartOnlyDumpFile read these positions back, so this layout and the
     * timestamp length must stay in step with them.
     */
    private static String buildFileName(String prefix, String postfix, Date startStamp, Date endStamp)
    {
        String strStart = DateFormats.formatDate(startStamp);
        String filename = prefix + "T" + strStart;
        if (endStamp != null)
        {
            String strEnd = DateFormats.formatDate(endStamp);
            filename = filename + "-" + strEnd;
        }
        filename = filename + postfix;
        return filename;
    }

    /**
     * Returns null only when the host's cache folder is unavailable. Otherwise it returns a list,
     * possibly empty, of parsed files sorted by the given comparator.
     */
    private List<DumpFile> listDumpFiles(String host, final String prefix, final String suffix, Comparator comparator)
    {
        File hostFolder = AppPaths.getCacheDir(host);
        if (hostFolder == null)
        {
            log.error("Fail to get hostFolder when dumping cache, host: " + host);
            return null;
        }
        File[] dumpFiles = hostFolder.listFiles(new FileFilter() {
            @Override
            public final boolean accept(File file) {
                String filename = file.getName();
                // The exact length test keeps other vaults out. With prefix "vault", a file
                // "vaultA" plus a 38-character tail is one character too long and is rejected,
                // even though it starts with "vault". Only two-stamp names pass, so start-only
                // CSVs are never listed here.
                if ((!filename.endsWith(suffix)) || (!filename.startsWith(prefix)) || (filename.length() != prefix.length() + DumpCache.postfixStartAndEndTimeStampLength)) {
                    return false;
                }
                return true;

            }
        });
        List<DumpFile> result = new ArrayList();
        // listFiles returns null when the folder cannot be read, which yields an empty list; names
        // whose stamps fail to parse are dropped.
        for (int i = 0; dumpFiles != null && i < dumpFiles.length; i++)
        {
            DumpFile dump = parseDumpFile(dumpFiles[i]);
            if (dump != null) {
                result.add(dump);
            }
        }
        if (result.size() > 0) {
            Collections.sort(result, comparator);
        }
        return result;
    }

    /**
     * Returns .log and .log.csv files of the reports folder, newest first, or null when the folder
     * is missing or unreadable.
     */
    private File[] listLogFiles()
    {
        File logDir = AppPaths.getReportsDir();
        if (logDir != null)
        {
            File[] logFiles = logDir.listFiles(new FileFilter() {
                @Override
                public final boolean accept(File file) {
                    if ((file.getName().endsWith(".log")) || (file.getName().endsWith(".log.csv"))) {
                        return true;
                    }
                    return false;

                }
            });
            if (logFiles != null)
            {
                Arrays.sort(logFiles, this.fileComparator);
                return logFiles;
            }
        }
        return null;
    }

    /**
     * Writes a dump of every volume loaded (merged first with a newer dump
     * another instance wrote); called at exit.
     */
    public final boolean purge(Site site, Date start)
    {
        // result turns false only when a host's cache folder is missing; the outcome of save is
        // not checked.
        boolean result = true;
        for (Map.Entry<String, GlacierSnapshotStore> entry : volumes.entrySet())
        {
            GlacierSnapshotStore snapshot;
            PathPair<String, String> pair;
            // Only volumes marked modified are written, and that includes every volume loaded or
            // imported this run; untouched volumes keep their existing dumps.
            if ((snapshot = (GlacierSnapshotStore)entry.getValue()).modified)
            {
                String volumnUrl = (String)entry.getKey();
                pair = parseVolumeUrl(volumnUrl);
                if (pair != null)
                {
                    File hostFolder = AppPaths.getCacheDir(pair.root);
                    if (hostFolder == null)
                    {
                        log.error("Fail to get hostFolder when dumping cache, volumnUrl: " + volumnUrl);
                        result = false;
                        continue;
                    }
                    // The dump prefix is the vault path, so "h/vault" is looked up as files
                    // "vaultT…" in the cache folder of host h.
                    List<DumpFile> dumps = listDumpFiles(pair.root, pair.path, ".dmp", this.dumpComparator);
                    if ((dumps != null) && (dumps.size() > 0))
                    {
                        DumpFile latestDump = (DumpFile)dumps.get(0);
                        // Here the newest dump on disk ended after this run began and was not
                        // started at this run's start time, so another instance wrote it
                        // meanwhile. Its contents and later log lines are merged in before this
                        // run's dump is written.
                        if ((latestDump.endDate != null) && (latestDump.endDate.after(getStartTime())) && (!latestDump.startDate.equals(getStartTime())))
                        {
                            DumpFile latestCsv = null;
                            List<DumpFile> csvs = listDumpFiles(pair.root, pair.path, ".csv", this.dumpComparator);
                            if ((csvs != null) && (csvs.size() > 0))
                            {
                                // Looks for the inventory copy whose end stamp equals that dump's
                                // start stamp. importInventory names both files with the same
                                // getStartTime() value, which is how they pair up.
                                for (int i = 0; i < csvs.size(); i++)
                                {
                                    DumpFile csv = (DumpFile)csvs.get(i);
                                    if ((csv.endDate != null) && (csv.endDate.equals(latestDump.startDate)))
                                    {
                                        latestCsv = csv;
                                        break;
                                    }
                                }
                            }
                            this.lock.writeLock().lock();
                            try
                            {
                                // With a paired inventory, the store is rebuilt from that dump and
                                // its snapshotDate is set to the inventory's start stamp, so
                                // applyLogEntry skips lines the inventory already covers. Without
                                // one, the log lines are replayed on top of the in-memory entries.
                                if (latestCsv != null)
                                {
                                    ((GlacierSnapshotStore)entry.getValue()).entries.clear();
                                    ((GlacierSnapshotStore)entry.getValue()).loadDump(null, latestDump.file);
                                    ((GlacierSnapshotStore)entry.getValue()).snapshotDate = latestCsv.startDate;
                                }
                                File[] logFiles = listLogFiles();
                                if (logFiles != null)
                                {
                                    Date lastModifiedTime;
                                    // Walks the newest-first array backwards so log files are
                                    // replayed oldest first; only files modified after the other
                                    // dump began can hold lines it lacks.
                                    for (int i = logFiles.length - 1; i >= 0; i--) {
                                        if ((lastModifiedTime = new Date(logFiles[i].lastModified())).after(latestDump.startDate))
                                            replayLogFile(logFiles[i], volumnUrl, (GlacierSnapshotStore)entry.getValue(), null);
                                    }
                                }
                            }
                            finally
                            {
                                this.lock.writeLock().unlock();
                            }
                        }
                    }
                    // The new dump spans this run: start stamp getStartTime() and end stamp the
                    // start argument, so prefix "vault" gives "vaultT" + start + "-" + end +
                    // ".dmp".
                    String newDumpName = buildFileName(pair.path, ".dmp", getStartTime(), start);
                    this.lock.writeLock().lock();
                    try
                    {
                        ((GlacierSnapshotStore)entry.getValue()).save(new File(hostFolder, newDumpName));
                    }
                    finally
                    {
                        this.lock.writeLock().unlock();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Applies each parsed line of one log file that belongs to volumnUrl, in file order. Lines for
     * other volumes are added to volumnUrls when that set is given, which is how
     * loadVolumeWithParents discovers more volumes. Any exception stops reading and returns false,
     * leaving the lines applied so far in place.
     */
    private boolean replayLogFile(File logFile, String volumnUrl, GlacierSnapshotStore snapshot, Set<String> volumnUrls)
    {
        InputStream in = null;
        BufferedReader reader = null;
        try
        {
            in = new FileInputStream(logFile);
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null)
            {
                LogEntry log = parseLogLine(line);
                if (log != null) {
                    if (!log.path.equals(volumnUrl))
                    {
                        if (volumnUrls != null) {
                            volumnUrls.add(log.path);
                        }
                    }
                    else {
                        applyLogEntry(log, snapshot);
                    }
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            // Closing the reader also closes the wrapped stream, so the stream is closed directly
            // only when the reader was never built.
            if (reader != null) {
                try
                {
                    reader.close();
                }
                catch (IOException ignored) {}
            } else if (in != null) {
                try
                {
                    in.close();
                }
                catch (IOException ignored) {}
            }
        }
        return true;
    }

    /**
     * Reads back a two-stamp name from its end. With the 38-character tail, "vaultT" + S + "-" + E
     * + ".dmp" (43 characters) yields prefix "vault", start S at offsets 6 to 21 and end E at
     * offsets 23 to 38. The extension is not checked here, because listDumpFiles filters it first.
     */
    private DumpFile parseDumpFile(File dumpFile)
    {
        int postfixLength = postfixStartAndEndTimeStampLength;
        String filename = dumpFile.getName();
        // Shorter names cannot hold the tail; null lets callers skip them.
        if (filename.length() < postfixLength) {
            return null;
        }
        String prefix = filename.substring(0, filename.length() - postfixLength);
        String strStart = filename.substring(prefix.length() + 1, prefix.length() + 1 + strTimestampLength);
        String strEnd = filename.substring(prefix.length() + 1 + strTimestampLength + 1, prefix.length() + 1 + strTimestampLength + 1 + strTimestampLength);
        Date startStamp;
        Date endStamp;
        try
        {
            startStamp = DateFormats.parseDate(strStart);
            endStamp = DateFormats.parseDate(strEnd);
        }
        catch (ParseException e)
        {
            log.warn("Error timestamp format on file " + dumpFile.getAbsolutePath());
            return null;
        }
        return new DumpFile(prefix, startStamp, endStamp, dumpFile);
    }

    /**
     * Same layout with only a start stamp and a 21-character tail, as createCsvFile produces; the
     * end date stays null. A name that is too short or has an unparsable stamp gives null, and
     * importInventory then falls back to other dates.
     */
    private DumpFile parseStartOnlyDumpFile(File dumpFile)
    {
        int postfixLength = postfixStartOnlyTimeStampLength;
        String filename = dumpFile.getName();
        if (filename.length() < postfixLength) {
            return null;
        }
        String prefix = filename.substring(0, filename.length() - postfixLength);
        String strStart = filename.substring(prefix.length() + 1, prefix.length() + 1 + strTimestampLength);
        Date startStamp;
        try
        {
            startStamp = DateFormats.parseDate(strStart);
        }
        catch (ParseException e)
        {
            log.warn("Error timestamp format on file " + dumpFile.getAbsolutePath());
            return null;
        }
        return new DumpFile(prefix, startStamp, null, dumpFile);
    }

    // Loads the volume and every further volume referenced by its log files until all are loaded
    private boolean loadVolumeWithParents(Site site, String host, String path)
    {
        boolean result = true;
        Set<String> volumnUrls = new HashSet<String>();
        volumnUrls.add(joinPath(host, path));
        GlacierSnapshotStore snapshot;
        // Each pass picks one URL whose store is not yet marked modified and loads it, which may
        // grow the set through replayed log lines. The flag is forced true in the finally block,
        // so a failed load is not retried, and the loop ends through the break once every URL in
        // the set is marked.
        do
        {
            String volumnUrl = null;
            // The set is only changed after this loop has been left by break, so loadVolume adding
            // to it does not disturb the iterator.
            for (String vl : volumnUrls)
            {
                snapshot = getOrCreateVolume(vl);
                if (!snapshot.modified)
                {
                    volumnUrl = vl;

                    break;
                }
            }
            if (volumnUrl == null) {
                break;
            }
            snapshot = getOrCreateVolume(volumnUrl);
            try
            {
                PathPair<String, String> pair;
                if ((pair = parseVolumeUrl(volumnUrl)) != null) {
                    if (!loadVolume(site, pair.root, pair.path, volumnUrls)) {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
            finally
            {
                // The flag is still false when the URL did not parse or the host had no dump
                // files. The volume then counts as loaded but empty, and the result reports
                // failure.
                if (!snapshot.modified) {
                    snapshot.modified = true;
                    result = false;
                }
            }
        } while (snapshot.modified);

        return result;
    }

    /**
     * Loads the newest dump, then replays, oldest first, the log files modified after that dump's
     * start, collecting other volumes met on the way into volumnUrls. All of it runs under the
     * write lock, and the store is marked modified even when loading fails. With no dump files
     * nothing is loaded and true is returned.
     */
    private boolean loadVolume(Site site, String host, String path, Set<String> volumnUrls)
    {
        boolean result = true;
        List<DumpFile> dumps = listDumpFiles(host, path, ".dmp", this.dumpComparator);
        if ((dumps != null) && (dumps.size() > 0))
        {
            DumpFile latestDump = (DumpFile)dumps.get(0);
            String volumnUrl = joinPath(host, path);
            GlacierSnapshotStore snapshot = getOrCreateVolume(volumnUrl);
            this.lock.writeLock().lock();
            try
            {
                if (snapshot.loadDump(site, latestDump.file))
                {
                    File[] logFiles = listLogFiles();
                    if (logFiles != null)
                    {
                        Arrays.sort(logFiles, this.fileComparator);
                        for (int i = logFiles.length - 1; i >= 0; i--)
                        {
                            Date lastModifiedTime;
                            // A file not modified after the dump began is skipped. A failed replay
                            // is logged and makes the result false, but the remaining files are
                            // still replayed.
                            if ((!(lastModifiedTime = new Date(logFiles[i].lastModified())).after(latestDump.startDate)) || 
                                    (replayLogFile(logFiles[i], volumnUrl, snapshot, volumnUrls))) {
                                continue;
                            }
                            log.error("Failed to load log file: " + logFiles[i].getAbsolutePath());
                            result = false;
                        }
                    }
                } else {
                    log.error("Failed to load volumn cache: " + latestDump.file.getAbsolutePath());
                    result = false;
                }
            }
            finally
            {
                this.lock.writeLock().unlock();
                snapshot.modified = true;
            }
        }

        // Older dumps are deleted only after a fully successful load, so a failed load leaves them
        // on disk; index 0, the newest by end date, is kept.
        if (result && dumps != null) {
            for (int i = 1; i < dumps.size(); i++) {
                ((DumpFile)dumps.get(i)).file.delete();
            }
        }

        return result;
    }

    public final boolean importGlacierSnapshot(TransferJob job)
    {
        // The vault name is the bucket part of the source path and the target is the downloaded
        // inventory file; any missing piece, or a source site that is not a Site, gives false.
        if ((job == null) || (job.source == null) || (job.target == null) || !(job.source.getSite() instanceof Site)) {
            return false;
        }
        File target = job.target.getFile();
        if (target == null) {
            return false;
        }
        return importInventory((Site) job.source.getSite(), AbstractFileSystem.getBucketName(job.source.getPath()), target);
    }

    /**
     * Makes a downloaded vault inventory (CSV or JSON) the catalogue of the
     * vault: the volume is loaded from it, the log lines written since the
     * inventory was taken are replayed, and a dump and a copy of the
     * inventory are written to the host's cache folder.
     */
    public final boolean importInventory(Site site, String vaultName, File target)
    {
        if ((site == null) || (vaultName == null) || (target == null)) {
            return false;
        }
        boolean result = true;
        String host = site.getEndpoint();
        String path = vaultName;
        // Recording the site lets log lines that name it resolve to this endpoint, so their volume
        // URL matches volumnUrl during replay.
        rememberSite(site);
        String volumnUrl = joinPath(host, path);
        GlacierSnapshotStore snapshot = getOrCreateVolume(volumnUrl);
        // Parsed only to get a start stamp from the file name, used when the inventory carries no
        // date of its own.
        DumpFile dump = parseStartOnlyDumpFile(target);
        this.lock.writeLock().lock();
        try
        {
            // The inventory replaces the store's entries rather than merging with them.
            snapshot.entries.clear();
            if (!snapshot.loadCsv(site, vaultName, target))
            {
                log.error("Failed to load glacier csv snapshot: " + target.getAbsolutePath());
                result = false;
            }
            // the inventory's own date, else the stamp of its name, else its file date
            Date inventoryDate = snapshot.snapshotDate;
            if (inventoryDate == null) {
                inventoryDate = (dump != null) ? dump.startDate : new Date(target.lastModified());
            }
            snapshot.snapshotDate = inventoryDate;
            // Marking the store modified makes purge write it at exit, and it stops listEntries
            // and the other lookups from loading an older dump over it.
            snapshot.modified = true;
            File[] logFiles = listLogFiles();
            if (logFiles != null)
            {
                Date lastModifiedTime;
                for (int i = logFiles.length - 1; i >= 0; i--) {
                    // Only log files modified after the inventory date are replayed, oldest first,
                    // and applyLogEntry then drops single lines not newer than snapshotDate. A
                    // failed CSV load still reaches this replay and the dump below, with result
                    // false.
                    if ((lastModifiedTime = new Date(logFiles[i].lastModified())).after(inventoryDate) && !replayLogFile(logFiles[i], volumnUrl, snapshot, null))
                    {
                        log.error("Failed to load log file: " + logFiles[i].getAbsolutePath());
                        result = false;
                    }
                }
            }
            File hostDir = AppPaths.getCacheDir(host);
            if (hostDir != null)
            {
                // The dump is stamped from this run's start to now, and the inventory copy from
                // inventoryDate to that same start time, so purge can pair them by matching the
                // CSV's end with the dump's start. With start S and inventory date I, this writes
                // "vaultT" + S + "-" + now + ".dmp" and "vaultT" + I + "-" + S + ".csv".
                String fileName = buildFileName(path, ".dmp", getStartTime(), new Date());
                if (!snapshot.save(new File(hostDir, fileName)))
                {
                    log.error("Failed to save the imported snapshot as dump");
                    result = false;
                }
                fileName = buildFileName(path, ".csv", inventoryDate, getStartTime());
                try
                {
                    // A failed copy is only logged as a warning and does not change the result.
                    Files.copy(target.toPath(), new File(hostDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException e)
                {
                    log.warn("Failed to keep a copy of the inventory: " + e.getMessage());
                }
            }
        }
        finally
        {
            this.lock.writeLock().unlock();
        }
        return result;
    }

    /**
     * Notes the endpoint of a Glacier site under its name, for the log lines
     * (which name the site).
     */
    private static void rememberSite(Site site)
    {
        // Null or empty names are ignored; the map is a plain HashMap, so every access
        // synchronizes on it.
        if (site != null && site.getName() != null && site.getName().length() > 0) {
            synchronized (endpointsByName) {
                endpointsByName.put(site.getName(), site.getEndpoint());
            }
        }
    }

    /**
     * The catalogue host of the site named in a log line: the endpoint of the
     * Glacier site of that name, else the text itself (an endpoint).
     */
    private static String resolveHost(String siteName)
    {
        // Blank names give null, which makes joinPath and then buildEntryPath return null, so the
        // log line is dropped. Otherwise the endpoint recorded by rememberSite wins, then a
        // Glacier bookmark of that name, and last the text itself is taken as an endpoint.
        if (ArgValues.isBlank(siteName)) {
            return null;
        }
        synchronized (endpointsByName) {
            String endpoint = endpointsByName.get(siteName);
            if (endpoint != null) {
                return endpoint;
            }
        }
        Site site = AppResources.getInstance().bookmarkMap.get(siteName);
        if (site != null && site.isGlacier()) {
            return site.getEndpoint();
        }
        return siteName;
    }

    /**
     * Builds the map key: "h" and "vault" give "h/vault". A null or empty path gives "h" alone,
     * and a null host gives null.
     */
    private static String joinPath(String host, String path)
    {
        if (host == null) {
            return null;
        }
        String normPath = path;
        String volumnUrl = host;
        if ((normPath != null) && (!normPath.equals(""))) {
            volumnUrl = volumnUrl + "/" + normPath;
        }
        return volumnUrl;
    }

    /**
     * On the first use of a volume this run (flag not yet set), its dump and logs are loaded
     * before listing, along with the other volumes those logs mention. The dir is turned into a
     * blob-key prefix and listed with '/' as the separator under the read lock.
     */
    public final List<ObjectEntry> listEntries(Site site, String host, String defaultPath, String dir, char delimiter)
    {
        rememberSite(site);
        GlacierSnapshotStore volumn = getOrCreateVolume(joinPath(host, defaultPath));
        if (!volumn.modified) {
            loadVolumeWithParents(site, host, defaultPath);
        }
        List<ObjectEntry> entries = new ArrayList();
        if (volumn != null)
        {
            this.lock.readLock().lock();
            try
            {
                String prefix = AbstractFileSystem.toBlobKey(dir);
                entries = volumn.entries.listEntries(prefix, '/');
            }
            finally
            {
                this.lock.readLock().unlock();
            }
        }
        return entries;
    }

    /**
     * Same loading and locking as listEntries, returning names only.
     */
    public final List<String> listNames(Site site, String host, String defaultPath, String dir, char delimiter)
    {
        rememberSite(site);
        GlacierSnapshotStore volumn = getOrCreateVolume(joinPath(host, defaultPath));
        if (!volumn.modified) {
            loadVolumeWithParents(site, host, defaultPath);
        }
        List<String> names = new ArrayList();
        if (volumn != null)
        {
            this.lock.readLock().lock();
            try
            {
                String prefix = AbstractFileSystem.toBlobKey(dir);
                names = volumn.entries.listNames(prefix, '/');
            }
            finally
            {
                this.lock.readLock().unlock();
            }
        }
        return names;
    }

    /**
     * A null file returns null before anything is loaded. Otherwise the volume is loaded on first
     * use, as in listEntries, and the blob key is looked up under the read lock.
     */
    public final ObjectEntry getEntry(Site site, String host, String defaultPath, String file)
    {
        if (file == null) {
            return null;
        }
        rememberSite(site);
        GlacierSnapshotStore volumn = getOrCreateVolume(joinPath(host, defaultPath));
        if (!volumn.modified) {
            loadVolumeWithParents(site, host, defaultPath);
        }
        if (volumn != null)
        {
            this.lock.readLock().lock();
            try
            {
                String blobKey = AbstractFileSystem.toBlobKey(file);
                return volumn.entries.getEntry(blobKey);
            }
            finally
            {
                this.lock.readLock().unlock();
            }
        }
        return null;
    }

    /**
     * Hands the entry to the store's addEntry under the write lock without loading the volume
     * first. A null file gives false; getOrCreateVolume never returns null, so any other file
     * gives true.
     */
    public final boolean putEntry(Site site, String host, String defaultPath, String file, ObjectEntry entry)
    {
        if (file == null) {
            return false;
        }
        rememberSite(site);
        GlacierSnapshotStore volumn = getOrCreateVolume(joinPath(host, defaultPath));
        if (volumn != null)
        {
            this.lock.writeLock().lock();
            try
            {
                volumn.addEntry(file, entry);
            }
            finally
            {
                this.lock.writeLock().unlock();
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts only lines starting with "^a", "da" or "ma" that split into exactly eight columns,
     * with cols[1] as the timestamp. '^' lines name the site in cols[4] and the target path in
     * cols[5]; 'd' and 'm' lines name the site in cols[2] with an encoded path in cols[3]. The
     * first character picks the entry type: 1 for '^', 2 for 'd' and 3 for 'm'. Any exception,
     * including an unparsable date or a null line, is logged and yields null.
     */
    public final LogEntry parseLogLine(String logLine)
    {
        try
        {
            if ((!logLine.startsWith("^a")) && (!logLine.startsWith("da")) && (!logLine.startsWith("ma")))
            {
                return null;
            }
            String[] cols = this.lineSplitter.split(logLine);
            if (cols.length != 8)
            {
                log.error("Column number does not match: " + logLine);
                return null;
            }
            switch (logLine.charAt(0))
            {
            case '^':
                String remotePath;
                if ((remotePath = buildEntryPath(cols, true)) == null) {
                    return null;
                }
                ObjectEntry obj;
                if ((obj = parseEntry(cols)) == null) {
                    return null;
                }
                // the key in the vault, from the target path ("/vault/dir/file")
                String key = AbstractFileSystem.getObjectKey(cols[5]);
                if (key == null) {
                    return null;
                }
                // This key, taken from the target path, overrides any key parseEntry set from the
                // metadata or path.
                obj.setKey(key);
                Date date = DateFormats.parseDate(cols[1]);
                return new LogEntry((short)1, remotePath, obj, date);
            case 'd':
                String remotePath2;
                if ((remotePath2 = buildEntryPath(cols, true)) == null) {
                    return null;
                }
                String objectKey = AbstractFileSystem.getObjectKey(AbstractFileSystem.decodeName(cols[3]));
                if (objectKey == null) {
                    return null;
                }
                // Only the key is carried, which is all applyLogEntry uses for type 2.
                ObjectEntry obj2 = new ObjectEntry();
                obj2.setKey(objectKey);
                Date date2 = DateFormats.parseDate(cols[1]);
                return new LogEntry((short)2, remotePath2, obj2, date2);
            case 'm':
                if ((remotePath2 = buildEntryPath(cols, true)) == null) {
                    return null;
                }
                String objectKey2 = AbstractFileSystem.getObjectKey(AbstractFileSystem.decodeName(cols[3]));
                if (objectKey2 == null) {
                    return null;
                }
                ObjectEntry obj3 = new ObjectEntry();
                // The size comes from cols[6] with 0L passed as the fallback, and the archive
                // metadata from cols[7]; a metadata error is logged and the entry is still
                // returned.
                obj3.size = ArgValues.parseLong(cols[6], 0L);
                obj3.setKey(objectKey2);
                Date date3 = DateFormats.parseDate(cols[1]);
                String proprities;
                if ((proprities = cols[7]) != null) {
                    try
                    {
                        DownloadHandlerFactory.parseArchiveMetadata(proprities, obj3);
                    }
                    catch (IOException e)
                    {
                        log.error(e);
                    }
                }
                return new LogEntry((short)3, remotePath2, obj3, date3);
            }
        }
        catch (Exception e)
        {
            log.error("Failed to parse log line", e);
        }
        return null;
    }

    /**
     * Applies an entry only when the store has no snapshotDate, the entry has no date, or the
     * entry is strictly newer. With snapshotDate 10:00, lines at 09:59 and 10:00 are skipped and
     * one at 10:01 is applied, so older log lines do not undo inventory content. Types 1 and 3 go
     * to addEntry, and type 2 passes the key's blob form to entries.emptyIfNull. Skipped lines and
     * unknown types return false.
     */
    public static boolean applyLogEntry(LogEntry entry, GlacierSnapshotStore snapshot)
    {
        Date logTime = entry.date;
        if ((snapshot.snapshotDate == null) || (logTime == null) || (snapshot.snapshotDate.before(logTime)))
        {
            if (entry.type == 1) {
                return snapshot.addEntry(entry.entry.key, entry.entry);
            }
            if (entry.type == 2)
            {
                String blobKey = null;
                if ((blobKey = entry.entry.key) == null)
                {
                    GlacierSnapshotStore.logger.error("remote file is null when doing VolumnFSCache.delete");
                    return false;
                }
                String objectKey = AbstractFileSystem.toBlobKey(blobKey);
                return snapshot.entries.emptyIfNull(objectKey);
            }
            if (entry.type == 3) {
                return snapshot.addEntry(entry.entry.key, entry.entry);
            }
        }
        return false;
    }

    /**
     * normalizeHostName is true at every call, so site names in log lines resolve to endpoints,
     * and the result matches the keys joinPath builds from an endpoint and a vault. A blank bucket
     * name returns null and the line is dropped.
     */
    private static String buildEntryPath(String[] cols, boolean normalizeHostName)
    {
        if (cols[0] == null) {
            return null;
        }
        String hostName = null;
        String path = null;
        if (cols[0].startsWith("^"))
        {
            hostName = cols[4];
            path = AbstractFileSystem.getBucketName(cols[5]);
        }
        else if (cols[0].startsWith("d") || cols[0].startsWith("m"))
        {
            hostName = cols[2];
            path = AbstractFileSystem.getBucketName(AbstractFileSystem.decodeName(cols[3]));
        }
        if (ArgValues.isBlank(path)) {
            return null;
        }
        // the volume: the site's endpoint and the vault
        String remoteUri = joinPath(normalizeHostName ? resolveHost(hostName) : hostName, path);
        return remoteUri;
    }

    /**
     * Only "^a" and "da" lines give an object; any other first column gives null. For "^a" the
     * size and metadata come from cols[6] and cols[7], and the decoded target path serves as the
     * key only when the metadata set none.
     */
    private static ObjectEntry parseEntry(String[] cols)
    {
        ObjectEntry obj = null;
        switch (cols[0].charAt(0))
        {
        case '^':
            String path = cols[5];
            if ((cols[0].length() >= 2) && (cols[0].charAt(1) == 'a'))
            {
                obj = new ObjectEntry();
                String size;
                if ((size = cols[6]) != null) {
                    obj.size = ArgValues.parseLong(size, 0L);
                }
                String proprities;
                if ((proprities = cols[7]) != null) {
                    try
                    {
                        DownloadHandlerFactory.parseObjectMetadata(proprities, obj);
                    }
                    catch (IOException e)
                    {
                        log.error(e);
                    }
                }
                if (obj.key == null)
                {
                    String objKey = AbstractFileSystem.decodeName(path);
                    if (objKey == null) {
                        return null;
                    }
                    obj.setKey(objKey);
                }
            }
            break;
        case 'd':
            String objectName = cols[3];
            if ((cols[0].length() >= 2) && (cols[0].charAt(1) == 'a'))
            {
                String objKey = AbstractFileSystem.decodeName(objectName);
                if (objKey == null) {
                    return null;
                }
                obj = new ObjectEntry();
                obj.setKey(objKey);
            }
            break;
        }
        return obj;
    }

    /**
     * One parsed dump or inventory file name: its two stamps and the file. The prefix argument is
     * not kept.
     */
    public final class DumpFile
    {
        Date startDate;
        Date endDate;
        File file;

        public DumpFile(String prefix, Date startDate, Date endDate, File file)
        {
            this.startDate = startDate;
            this.endDate = endDate;
            this.file = file;
        }
    }

    /**
     * One parsed log line: its entry type (1, 2 or 3), the volume URL it belongs to, the object it
     * touches and its timestamp.
     */
    public final class LogEntry
    {
        short type;
        public String path;
        ObjectEntry entry;
        Date date;

        public LogEntry(short type, String path, ObjectEntry entry, Date date)
        {
            this.type = type;
            this.path = path;
            this.entry = entry;
            this.date = date;
        }
    }

    /**
     * Null sorts before any file; otherwise a later lastModified gives -1, so arrays sort newest
     * first.
     */
    final class LastModifiedComparator implements Comparator
    {
        LastModifiedComparator() {}

        @Override
        public final int compare(Object o1, Object o2)
        {
            if (o1 == null)
            {
                if (o2 == null) {
                    return 0;
                }
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            File file1 = (File)o1;
            File file2 = (File)o2;
            if (file1.lastModified() > file2.lastModified()) {
                return -1;
            }
            if (file1.lastModified() == file2.lastModified()) {
                return 0;
            }
            return 1;
        }
    }
}
