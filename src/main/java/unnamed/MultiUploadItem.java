package unnamed;

import com.amazonaws.services.glacier.TreeHashGenerator;
import com.amazonaws.services.glacier.internal.TreeHashInputStream;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The MultiUploadItem describes a parent multi-upload item.
 */
public final class MultiUploadItem extends TransferJob {
    /**
     * The current step is saved as mus.
     */
    public static final short STEP_START_UPLOAD = 0;
    public static final short STEP_UPLOAD_PARTS = 1;
    public static final short STEP_UPLOAD_COMPLETE = 2;
    public static final short STEP_ABORT_UPLOAD = 3;

    /**
     * These are 2^20 and 2^30 bytes.
     */
    public static final long MB = 1048576L;
    public static final long GB = 1073741824L;

    short step = STEP_START_UPLOAD;

    public long partSize = -1;
    public long fileSize = -1;

    // the upload id, saved as mui
    String uploadId = null;

    // hex encoded tree hash of each MB of the file
    private String[] checksums = null;

    /**
     * Constructor
     */

    public MultiUploadItem() {
        this.type = 13;
    }

    /**
     * @param partSize to set
     */
    public final void setPartSize(final long partSize) {
        // round the part size down to a whole MB, with at least one MB
        long newPartSize = partSize;
        // Example: 1572864 becomes 1048576. Any value below 1 MB, including -1, rounds to 0 and
        // becomes 1048576.
        if (newPartSize % MB != 0) {
            newPartSize -= newPartSize % MB;
        }

        if (newPartSize <= 0) {
            newPartSize = MB;
        }

        this.partSize = newPartSize;
    }

    /**
     * @return the number of 1 MB chunks of the file
     */
    private int ensureJobInfo() {
        // There is one slot per MB of fileSize, so fileSize must be set before the checksum array
        // is allocated.
        return AbstractFileSystem.partCount(fileSize, MB);
    }

    /**
     * Allocate the checksum array with one entry per MB chunk.
     */
    private void allocateChecksums() {
        checksums = new String[ensureJobInfo()];
    }

    /**
     * Compute the tree hash, from the saved chunk checksums when there are any.
     *
     * @return String of tree hash
     */
    public final String getTreeHash() {
        try {
            // Without saved checksums, the whole source is hashed. Otherwise the per-MB checksums
            // are combined, and gaps are filled by hashing the part that holds them. Any failure
            // returns null.
            if (checksums == null || checksums.length == 0) {
                return TreeHashGenerator.calculateTreeHash(getSource().openInputStream());
            } else {

                List<byte[]> partChecksums = new LinkedList<>();

                int count = ensureJobInfo();

                for (int i = 0; i < count; i++) {
                    String checksum;
                    // This finds the part holding MB chunk i; e.g. with 4 MB parts, chunk 9 is in
                    // part 2. If partSize was never set it is -1, the divisor is 0, and the catch
                    // returns null.
                    int splitSize = (int) (i / (partSize / MB));

                    checksum = checksums[i];

                    if (checksum == null) {
                        if (getPartChecksums(splitSize, false, null) == null) {
                            return null;
                        }
                        checksum = checksums[i];
                    }
                    if (checksum == null) {
                        return null;
                    }

                    final byte[] treeChecksum;
                    treeChecksum = HexCodec.decode(checksum);
                    partChecksums.add(treeChecksum);
                }
                String treeChecksum;
                treeChecksum = TreeHashGenerator.calculateTreeHash(partChecksums);

                return treeChecksum;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compute the tree hash for N 1MB chunks
     *
     * @param part     to start with
     * @param verify   true to compute the checksums even when saved ones exist
     * @param progress the handler
     * @return bytes for check sums
     * @throws IOException              if io error occurs
     * @throws NoSuchAlgorithmException if the algo is not found
     * @throws TransferException        if something weird happens
     */

    public final List<byte[]> getPartChecksums(int part, boolean verify, ProgressListener progress) throws IOException, NoSuchAlgorithmException, TransferException {
        return computePartChecksums(part, partSize, verify, progress);
    }

    /***
     * compute the part checksums
     * @param part to compute
     * @param partSize size of a part in bytes
     * @param verify true to compute the checksums even when saved ones exist
     * @param progress progress listener for the process
     * @return bytes for the checksums
     * @throws IOException io error
     * @throws NoSuchAlgorithmException invalid algorithm found
     * @throws TransferException transfer problem
     */
    public final List<byte[]> computePartChecksums(int part, long partSize, boolean verify, ProgressListener progress) throws IOException, NoSuchAlgorithmException, TransferException {
        List<byte[]> checksums = null;

        ChunkBody chunkBody = null;

        try {
            // The checksum slots are laid out from fileSize, so a source of any other length is
            // refused.
            if (fileSize != getSource().getSize()) {
                throw new IOException("File length unmatch.");
            }

            // An empty file has no chunks, and this returns before the array is allocated.
            if (fileSize == 0) {
                return new ArrayList<>();
            }

            long offset = part * partSize;
            long length = AbstractFileSystem.partLength(fileSize, partSize, part);

            // lazily allocate the checksum array
            if (this.checksums == null || this.checksums.length == 0) {
                allocateChecksums();
            }

            //start to fill up checksum bytes
            final int partSplitSize = (int) (partSize / MB);
            // Each part covers partSplitSize slots starting at part * partSplitSize; e.g. with 8
            // MB parts, part 2 uses slots 16 to 23.
            checksums = new ArrayList<>(partSplitSize);

            // Saved checksums are reused only when every chunk of this part has one. A single null
            // or empty slot forces the whole part to be read.
            if (!verify) {
                // check to see if we actually need to compute the hash
                boolean hasChecksums = true;
                for (int k = 0; k < partSplitSize; k++) {
                    if (k < partSplitSize &&
                            k < AbstractFileSystem.partCount(length, MB)) {
                        if (k + (part * partSplitSize) < this.checksums.length) {
                            if ((this.checksums[k + (part * partSplitSize)] == null || this.checksums[k + (part * partSplitSize)].equals(""))) {
                                hasChecksums = false;

                                break;
                            }

                            String checksum = this.checksums[k + (part * partSplitSize)];
                            byte[] treeChecksum = HexCodec.decode(checksum);
                            checksums.add(treeChecksum);
                        }
                    }
                }

                if (hasChecksums) {
                    return checksums;
                }
            }

            // This reads length bytes of the source, starting at offset.
            chunkBody = new ChunkBody(getSource().openInputStream(), offset, length);

            //1k buffer
            TreeHashInputStream stream = new TreeHashInputStream(chunkBody);
            byte[] buf = new byte[1024];

            //do transfer
            while (stream.read(buf, 0, buf.length) != -1) {
                // Reading only feeds the tree hash, and the buffer contents are discarded.
                // progress is told once per read of up to 1 KB.
                if (progress != null) {
                    progress.onItem(getSource());
                }
            }

            stream.close();

            checksums = stream.getChecksums();

            //save checksums;

            for (int k = 0; k < partSplitSize; k++) {
                // The new per-MB checksums are stored hex encoded in the shared slots, so later
                // calls and getOptionsString can reuse them.
                if (k < checksums.size() &&
                        k < AbstractFileSystem.partCount(length, MB)) {
                    if (k + (part * partSplitSize) < this.checksums.length) {
                        String checksum;
                        checksum = HexCodec.encode(checksums.get(k));
                        this.checksums[k + (part * partSplitSize)] = checksum;
                    }
                }
            }

        } catch (Throwable e) {
            // On failure, the chunk stream is closed and the original error is rethrown.
            if (chunkBody != null) {
                try {
                    chunkBody.close();
                } catch (Exception e1) {
                    //do nothing
                }
            }
            throw e;
        }

        return checksums;
    }

    @Override
    protected final void applyOptions(final HashMap options) {
        super.applyOptions(options);

        // A missing field is only logged, and the current value is kept.
        if (options.containsKey("mus")) {
            step = ArgValues.parseShort((String) options.get("mus"), STEP_START_UPLOAD);
        } else {
            log.error("Multi-Upload parent item failed to load field mus");
        }

        if (options.containsKey("mups")) {
            setPartSize(ArgValues.parseLong((String) options.get("mups"), -1));
        } else {
            log.error("Multi-Upload parent item failed to load field mups");
        }

        if (options.containsKey("mul")) {
            fileSize = ArgValues.parseLong((String) options.get("mul"), -1);
        } else {
            log.error("Multi-Upload parent item failed to load field mul");
        }

        if (options.containsKey("mui")) {
            uploadId = (String) options.get("mui");
        }

        if (options.containsKey("muc")) {
            String checksumsString = (String) options.get("muc");
            if (checksumsString != null) {
                StringTokenizer st = new StringTokenizer(checksumsString, ";");

                // The array size comes from fileSize, so mul must be read before muc. Tokens
                // beyond the chunk count are ignored.
                int partChecksumsLength = ensureJobInfo();

                for (int i = 0; i < partChecksumsLength; i++) {
                    if (st.hasMoreTokens()) {
                        String element = st.nextToken();
                        setChecksums(i, element);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets one checksum, allocating the array first when needed.
     *
     * @param index    from the StringTokenizer
     * @param checksum from the StringTokenizer
     */
    private void setChecksums(int index, String checksum) {
        //need to initialize before using
        if (checksums == null || checksums.length == 0) {
            allocateChecksums();
        }

        checksums[index] = checksum;
    }

    /**
     * Appends options to options string for type multi upload item
     *
     * @return as a string
     */
    @Override
    public final String getOptionsString() {
        String result = super.getOptionsString();

        if (result.length() > 0) {
            result += ",";
        }

        result += "mups=" + String.valueOf(partSize);

        result += ",";

        result += "mul=" + String.valueOf(fileSize);

        result += ",";

        result += "mus=" + String.valueOf(step);

        if (uploadId != null) {
            result += ",";
            result += "mui=" + uploadId;
        }

        if (checksums != null && checksums.length > 0) {
            StringBuilder buff;
            // The first checksum's length is used only to size the buffer.
            int checksumLength = checksums[0] != null ? checksums[0].length() : 0;
            buff = new StringBuilder(checksums.length * checksumLength + 2);
            for (int i = 0; i < checksums.length; i++) {
                // A null slot is written as empty text between separators.
                if (checksums[i] != null) {
                    buff.append(checksums[i]);
                }
                if (i < checksums.length - 1) {
                    buff.append(";");
                }
            }
            result += "," + "muc=" + buff.toString();
        }

        return result;
    }
}
