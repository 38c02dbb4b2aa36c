package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the number of uploads/downloads/FXPs performed.
 */
public final class TransferStats {
    
    /**
     * Number of connections.
     */
    public static final int CONNECTION_NUM = 0;
    
    /**
     * Number of uploads.
     */
    public static final int UPLOAD_NUM = 1;
    
    /**
     * Number of file bytes uploaded.
     */
    public static final int UPLOAD_FILE_BYTES = 2;
    
    /**
     * Number of bytes uploaded.
     */
    public static final int UPLOAD_BYTES = 3;
    
    /**
     * Number of downloads.
     */
    public static final int DOWNLOAD_NUM = 4;
    
    /**
     * Number of file bytes downloaded.
     */
    public static final int DOWNLOAD_FILE_BYTES = 5;
    
    /**
     * Number of bytes downloaded.
     */
    public static final int DOWNLOAD_BYTES = 6;
    
    /**
     * Number of FXP uploads.
     */
    public static final int FXP_UPLOAD_NUM = 7;
    
    /**
     * Number of file bytes FXP uploaded.
     */
    public static final int FXP_UPLOAD_FILE_BYTES = 8;
    
    /**
     * Number of bytes FXP uploaded.
     */
    public static final int FXP_UPLOAD_BYTES = 9;
    
    /**
     * Number of FXP downloads.
     */
    public static final int FXP_DOWNLOAD_NUM = 10;
    
    /**
     * Number of file bytes FXP downloaded.
     */
    public static final int FXP_DOWNLOAD_FILE_BYTES = 11;
    
    /**
     * Number of bytes FXP downloaded.
     */
    public static final int FXP_DOWNLOAD_BYTES = 12;
    
    /**
     * Number of local-to-local transfers.
     */
    public static final int LOCAL_TRANSFER_NUM = 13;
    
    /**
     * Number of local-to-local file bytes transferred.
     */
    public static final int LOCAL_TRANSFER_FILE_BYTES = 14;
    
    /**
     * Number of local-to-local bytes transferred.
     */
    public static final int LOCAL_TRANSFER_BYTES = 15;
    
    /**
     * Total number of transfers.
     */
    public static final int TOTAL_NUM = 16;
    
    /**
     * Total number of file bytes transferred.
     */
    public static final int TOTAL_FILE_BYTES = 17;
    
    /**
     * Total number of bytes transferred.
     */
    public static final int TOTAL_BYTES = 18;
    
    /**
     * Number of API calls.
     */
    public static final int API_NUM = 19;
        
    /**
     * Max number of stats tracked.
     */
    public static final int MAX_STATS_TYPE = 20;
        
    /**
     * Keyed by the type constants, and a key is created on first read or add, so an unseen type
     * counts as zero. Any int is accepted, including values outside 0 to MAX_STATS_TYPE - 1.
     */
    private Map<Integer, Long> counters;
    
    /**
     * Appends one line: leadIn, the count, a space, the translated "Files", " / ", the formatted
     * size and a newline. For example, 3 uploads of 2048 file bytes give leadIn + "3 " + files
     * word + " / " + formatSize(2048).
     */
    private static void appendStat(StringBuilder summary, String leadIn, 
            long num, long bytes) {
        
        summary.append(leadIn).
                append(num).
                append(" ").
                append(Translations.getMessage("Files")).
                append(" / ").
                append(IndexFormatter.formatSize(bytes)).
                append("\n");
    }
        
    /**
     * A formatted String giving the transfer stats.
     *
     * @return String.
     */
    public final String getSummary() {
        
        // Only categories with a non-zero count get a line, in a fixed order. With nothing
        // recorded, the result is empty. Sizes come from the file-byte counters, not the *_BYTES
        // ones.
        StringBuilder summary = new StringBuilder();
        
        if (getCount(UPLOAD_NUM) > 0) {
            
            appendStat(summary, Translations.getMessage("Upload") + ": ",
                    getCount(UPLOAD_NUM), getCount(UPLOAD_FILE_BYTES));
        }
              
        if (getCount(DOWNLOAD_NUM) > 0) {
            
            appendStat(summary, Translations.getMessage("Download") + ": ",
                    getCount(DOWNLOAD_NUM), getCount(DOWNLOAD_FILE_BYTES));            
        }
        
        if (getCount(FXP_UPLOAD_NUM) > 0) {
            
            appendStat(summary, 
                    "FXP " + Translations.getMessage("Upload") + ": ",
                    getCount(FXP_UPLOAD_NUM), getCount(FXP_UPLOAD_FILE_BYTES));                
        }
        
        if (getCount(FXP_DOWNLOAD_NUM) > 0) {
            
            appendStat(summary, 
                    "FXP " + Translations.getMessage("Download") + ": ",
                    getCount(FXP_DOWNLOAD_NUM), getCount(FXP_DOWNLOAD_FILE_BYTES)); 
        }

        if (getCount(LOCAL_TRANSFER_NUM) > 0) {
            
            appendStat(summary, 
                    Translations.getMessage("Local to Local") + ": ",
                    getCount(LOCAL_TRANSFER_NUM), getCount(LOCAL_TRANSFER_FILE_BYTES)); 
        }        
        
        return summary.toString();
    }
    
    /**
     * Creates a new TransferStats.
     */
    public TransferStats() {
        
        counters = new HashMap<Integer, Long>();
    }
    
    /**
     * Returns the count for the specified type.
     *
     * @see #MAX_STATS_TYPE
     * @param type int.
     * @return long.
     */
    public final long getCount(int type) {
        
        // Reading inserts a zero entry for an unseen type, so even this getter changes the map.
        Integer typeObj = new Integer(type);
        
        if (!counters.containsKey(typeObj)) {
            counters.put(typeObj, new Long(0L));            
        }  
        
        return counters.get(typeObj).longValue();
    }
    
    /**
     * Adds the given amount to the count for the given type.
     *
     * @param type int.
     * @param count long.
     */
    public final void addCount(int type, long count) {
 
        Integer typeObj = new Integer(type);
        
        if (!counters.containsKey(typeObj)) {
            counters.put(typeObj, new Long(0L));            
        }
        
        // Reading, adding and storing are separate steps with no lock, so callers must not add at
        // the same time. A negative count subtracts, and the sum wraps on long overflow.
        long v1 = counters.get(typeObj).longValue();
        v1 += count;
        
        counters.put(typeObj, new Long(v1));
    }
                      
    /**
     * Resets all statistics.
     */
    public final synchronized void clear() {
        
        System.currentTimeMillis();
        // Removes every key. Later reads recreate them at zero.
        counters.clear();
    }
    
    /**
     * Records an upload.
     *
     * @param entry FileEntry.
     */
    public final void recordUpload(FileEntry entry) {
        
        // Counts one transfer and adds the file size. entry must be non-null.
        addCount(UPLOAD_NUM, 1L);
        addCount(UPLOAD_FILE_BYTES, entry.getSize());
        
        recordTotal(entry);
    }
    
    /**
     * Records a download.
     *
     * @param entry FileEntry.
     */
    public final void recordDownload(FileEntry entry) {
        
        addCount(DOWNLOAD_NUM, 1L);
        addCount(DOWNLOAD_FILE_BYTES, entry.getSize());
        
        recordTotal(entry);
    }
    
    /**
     * Records an FXP upload.
     *
     * @param entry FileEntry.
     */
    public final void recordFxpUpload(FileEntry entry) {
        
        addCount(FXP_UPLOAD_NUM, 1L);
        addCount(FXP_UPLOAD_FILE_BYTES, entry.getSize());
        
        recordTotal(entry);
    }
    
    /**
     * Records an FXP Download.
     *
     * @param entry FileEntry.
     */
    public final void recordFxpDownload(FileEntry entry) {
        
        addCount(FXP_DOWNLOAD_NUM, 1L);
        addCount(FXP_DOWNLOAD_FILE_BYTES, entry.getSize());
    }
    
    /**
     * Records a local-to-local transfer.
     *
     * @param entry FileEntry.
     */
    public final void recordLocalTransfer(FileEntry entry) {
        
        addCount(LOCAL_TRANSFER_NUM, 1L);
        addCount(LOCAL_TRANSFER_FILE_BYTES, entry.getSize());
        
        recordTotal(entry);
    }
    
    /**
     * Called by the upload, download, FXP upload and local-transfer recorders to update TOTAL_NUM
     * and TOTAL_FILE_BYTES.
     */
    private void recordTotal(FileEntry entry) {
        
        addCount(TOTAL_NUM, 1L);
        addCount(TOTAL_FILE_BYTES, entry.getSize());
    }    
}
