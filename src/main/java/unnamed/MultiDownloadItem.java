package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jets3t.service.multi.DownloadPackage;

/**
 * This is the top level class for multi-download
 */
public class MultiDownloadItem extends TransferJob {

    private static Log log2 = LogFactory.getLog(MultiDownloadItem.class);

    /**
     * Part files are named after the target path plus this suffix and a 1-based number, e.g.
     * "a.bin.cfpart1".
     */
    public static final String PART_POSTFIX = ".cfpart";

    public static final short STEP_DOWNLOAD_PARTS = 1;
    public static final short STEP_DOWNLOAD_COMPLETE = 2;

    /**
     * Both stay -1 until splitIntoParts or applyOptions sets them.
     */
    private long partSize = -1;
    private long fileSize = -1;

    boolean checksumEnabled = false;

    boolean encrypted = false;

    // this list is not saved, it is only for the lists of parts when the job is running
    private List<String> parts = null;

    /**
     * Constructor
     */
    public MultiDownloadItem() {
        this.type = 17;
    }

    /**
     * Creates the download handler, with a cipher when the item is encrypted.
     */
    public final DownloadPackage ensureJobInfo() {
        // only create the cipher if data is encrypted
        AesCipher aesWrapper = null;
        // The cipher is built from the site passphrase. If it cannot be built, the job fails
        // rather than downloading without it.
        if (encrypted) {
            Site site = (Site) source.getSite();
            try {
                aesWrapper = new AesCipher(site.getPassphrase(), "PBEWITHSHA256AND256BITAES-CBC-BC", "2", 256);
            } catch (Exception e) {
                log2.error(e, e);
                throw new IllegalStateException("Unable to create the cipher for an encrypted item", e);
            }
        }

        return new DownloadPackage(null, new File(target.getAbsolutePath()), checksumEnabled, aesWrapper);
    }

    /**
     * Examples with MB = 1048576: 5767168 becomes 5242880. 524288 rounds to 0 and becomes 1048576.
     * -1 becomes 0 and then 1048576.
     */
    private void setPartSize(long partSize) {
        // round the part size down to a whole MB, with at least one MB
        if (partSize % MultiUploadItem.MB != 0) {
            partSize -= (partSize % MultiUploadItem.MB);
        }

        if (partSize < MultiUploadItem.MB) {
            partSize = MultiUploadItem.MB;
        }

        this.partSize = partSize;
    }

    /**
     * Get the list of part files of the job. The part names are built once.
     */
    public final List<FileEntry> getParts() {
        // The names are built once from fileSize and partSize, so both must be set before the
        // first call. Later changes to either are not reflected.
        if (parts == null) {
            int count = AbstractFileSystem.partCount(fileSize, partSize);
            parts = new ArrayList<>(count);
            String tempName = target.getPath();
            for (int i = 0; i < count; i++) {
                parts.add(tempName + PART_POSTFIX + (i + 1));
            }
        }

        return FileUtil.toFileEntries(parts);
    }

    /**
     * Delete the temp file and every existing part file.
     */
    @Override
    public final void closeTempFile() {
        // Delete failures are ignored so that every remaining part is still tried.
        super.closeTempFile();

        for (FileEntry file : getParts()) {
            if (file.exists()) {
                try {
                    file.delete();
                } catch (TransferException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Validate that every part is on disk with its expected length.
     * If any one part is missing or has the wrong length, return false. A part that is too large is deleted.
     */
    public final boolean isQueueFree() {
        boolean ok = true;

        List<FileEntry> parts = getParts();

        // The loop stops at the first bad part, so later parts are neither checked nor deleted.
        for (int i = 0; ok && i < parts.size(); i++) {
            FileEntry entry = parts.get(i);

            long size = AbstractFileSystem.partLength(this.fileSize, this.partSize, i);

            if (!entry.exists()) {
                ok = false;
                log2.error("Multi-Download part doesn't exist: " + entry.getName());
            } else {
                long partLength = entry.getSize();
                // Only an oversized part is deleted. A part that is too short is kept on disk.
                if (partLength > size) {
                    ok = false;
                    log2.error("Multi-Download part too large: " + entry.getName());
                    try {
                        entry.delete();
                    } catch (TransferException e) {
                        // ignore
                    }
                } else if (partLength < size) {
                    ok = false;
                    log2.error("Multi-Download part too small: " + entry.getName());
                }
            }
        }

        return ok;
    }

    @Override
    public final String getOptionsString() {
        String result = super.getOptionsString();

        if (result.length() > 0) {
            result += ",";
        }

        // Both fields are always written, even while they are still -1.
        result += "mdps=" + String.valueOf(partSize);

        result += ",";

        result += "mdl=" + String.valueOf(fileSize);

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void applyOptions(final HashMap options) {
        super.applyOptions(options);

        // A missing field is only logged and leaves -1. The parse fallback of -1 is turned into 1
        // MB by setPartSize.
        if (options.containsKey("mdps")) {
            setPartSize(ArgValues.parseLong((String) options.get("mdps"), -1));
        } else {
            log2.error("Multi-Download item failed to load the field mdps");
        }

        if (options.containsKey("mdl")) {
            fileSize = ArgValues.parseLong((String) options.get("mdl"), -1);
        } else {
            log2.error("Multi-Download item failed to load the field mdl");
        }
    }

    /**
     * Return true if the job should be split into multiple parts
     *
     * @param job to check
     * @return boolean
     */
    public static boolean shouldSplit(TransferJob job) {
        // make sure source is not null
        if (job.source == null) {
            return false;
        }

        Site site = (Site) job.source.getSite();

        if (site == null) {
            return false;
        }

        // if not a byte range request
        if (job.getRange() != null) {
            return false;
        }

        // A nonzero base offset is not split, and neither is a range request above. Part ranges
        // are computed from offset 0 over the whole source.
        if (job.baseOffset != 0) {
            return false;
        }

        LicenseInfo licenseInfo = LicenseInfo.getInstance();

        if (!licenseInfo.registered) {
            return false;
        }

        if (!site.usesMultipartDownload()) {
            return false;
        }

        // any setting that can disable the feature
        GlobalOptions globalOptions = GlobalOptions.getInstance();
        if (!globalOptions.enableMultiDownload) {
            return false;
        }

        // only split if the file size is greater than the part size.
        if (job.source.getSize() <= GlobalOptions.getInstance().getMultiDownloadPartSize()) {
            // This is reached when the source is no larger than the configured part size. The
            // comparison uses the configured size before setPartSize rounds it.
            return false;
        }

        return true;
    }

    /**
     * Replaces the current queue item with a parent download item and child part items that will do the actual work.
     *
     * @param queue  to insert the jobs
     * @param parent the job to split into multi download items
     */
    public static void splitIntoParts(QueueModel queue, TransferJob parent) {
        MultiDownloadItem startItem = new MultiDownloadItem();

        TransferJob downloadTask = parent;
        startItem.fileSize = downloadTask.source.getSize();
        startItem.setPartSize(GlobalOptions.getInstance().getMultiDownloadPartSize());
        startItem.source = downloadTask.source;
        startItem.sourceSink = downloadTask.sourceSink;
        startItem.target = downloadTask.target;
        startItem.targetSink = downloadTask.targetSink;
        startItem.setTempFile(downloadTask.getTempFile());
        startItem.taskId = downloadTask.taskId;
        startItem.attempts = downloadTask.attempts;
        startItem.setMove(downloadTask.isMove());
        GlacierRetrievalTask glacierTask = null;

        // Only a parent of type 14 is cast, so that its parts can inherit the retrieval tier.
        if (parent.type == 14) {
            glacierTask = (GlacierRetrievalTask) parent;
        }

        List<FileEntry> parts = startItem.getParts();
        List<TransferJob> newItems = new ArrayList<>(parts.size());

        for (int i = 0; i < parts.size(); i++) {
            TransferJob downloadPart = QueueExecutor.createTask(downloadTask.source,
                    downloadTask.sourceSink,
                    parts.get(i),
                    downloadTask.targetSink,
                    (short) 3,
                    false);

            // i is widened to long here, so large offsets do not overflow. The range end is
            // inclusive: a part at offset O with length L covers O to O+L-1. For example, with 4
            // MB parts, part 1 starts at 4194304.
            long offset = i * startItem.partSize;
            long partLength = AbstractFileSystem.partLength(startItem.fileSize, startItem.partSize, i);

            downloadPart.setRange(new ArchiveInfo(offset, offset + partLength - 1));

            // The cast assumes createTask returns a GlacierRetrievalTask for the same source.
            if (glacierTask != null) {
                ((GlacierRetrievalTask) downloadPart).tier = glacierTask.tier;
            }

            newItems.add(downloadPart);
        }

        // The index records startItem with only its part jobs. startItem is then put first, so it
        // precedes its parts when the parent is replaced.
        queue.index.createTask(startItem, newItems, true);
        newItems.add(0, startItem);

        queue.replaceItem(parent, newItems.toArray());

        log2.info("Replace the queue item with multi-download items" + downloadTask.source.getName());
    }
}
