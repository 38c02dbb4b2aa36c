/*
 * Static helpers for file transfers. They compute where a resumed download starts, open output
 * files after creating missing parent folders, and copy streams under a RangeLimiter, optionally
 * replacing a byte sequence on the way. They also build the metadata map stored with an uploaded
 * object and read back its original modification date, and convert metadata maps and target names.
 * Both copy methods call the limiter's resume before reading and give its advance method the
 * running count of bytes written. The "origin-date-iso8601" key written by buildObjectMetadata is
 * the last of the keys parseLastModified looks for.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jets3t.service.utils.Mimetypes;

public class TransferUtils {

    private static Log log = LogFactory.getLog(TransferUtils.class);

    /**
     * Carriage return followed by line feed.
     */
    public static final byte[] NEW_LINE_BYTES = {(byte) '\r', (byte) '\n'};

    public static long getResumeOffset(File file, boolean append,
            DownloadOptions options) throws IOException, ServiceException {
        // Always adds the requested range start to the offset.
        return computeResumeOffset(file, append, options, true);
    }

    /**
     * The result is the existing file's length when appending to an existing writable file, else
     * 0, plus the range start when withRangeOffset is set and a start exists. Example: an existing
     * 300-byte file, append on, range 1000 to 5000: the span 4000 is at least 300, so the result
     * is 300 + 1000 = 1300; without append it is 1000.
     */
    public static long computeResumeOffset(File file, boolean append,
            DownloadOptions options, boolean withRangeOffset)
            throws IOException, ServiceException {
        long written = 0;
        if (file.exists()) {
            // An existing read-only file fails whether or not appending was asked.
            if (!file.canWrite()) {
                throw new IOException(file.getAbsolutePath() + " is readonly - cannot write");
            } else if (append) {
                long existing = file.length();
                if (options != null && options.getRangeStart() != null
                        && options.getRangeEnd() != null) {
                    long total = (options.getRangeEnd() - options.getRangeStart());
                    // The span is end minus start, and an existing file longer than that span
                    // cannot be resumed.
                    if (total < existing) {
                        throw new ServiceException("File tranfer range is smaller than the existing file.");
                    }
                }

                written = existing;
            }
        }

        // With withRangeOffset false the offset counts only from the start of the local file.
        if (withRangeOffset && (options != null && options.getRangeStart() != null)) {
            written += options.getRangeStart();
        }

        return written;
    }

/////////////////////////////////////////////////////////////////////////////
//
// Low level IO
//
/////////////////////////////////////////////////////////////////////////////
    public static FileOutputStream openOutputStream(File file, boolean append)
            throws FileNotFoundException {
        FileOutputStream out = null;
        // On FileNotFoundException the parent folders are created and the open is tried once more;
        // an exception from that retry reaches the caller, and the result of createDirectories is
        // not checked.
        try {
            out = new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            // The parent directories may be missing; create them and retry
            createDirectories(file.getParentFile());
            out = new FileOutputStream(file, append);
        }
        return out;
    }

    /**
     * Creates missing ancestors from the top down before dir itself. It returns false for a null
     * dir or when an ancestor cannot be made, and otherwise returns mkdir's result, which is also
     * false when dir already exists.
     */
    private static boolean createDirectories(File dir) {
        if (dir == null) {
            return false;
        }

        // Create parent files if needed
        File parent = dir.getParentFile();
        if (parent != null && !parent.exists() && !createDirectories(parent)) {
            return false;
        }

        return dir.mkdir();
    }

    /**
     * Copies all of the data from one stream to another.
     * 
     * @param source InputStream to use as a source
     * @param target OutputStream to use as a target
     * @param listener The state of the transfer (or null): limits the bytes
     * written to its range and is told as bytes are written.
     * 
     * @throws IOException
     * @throws ServiceException
     */
    public static void copyStream(InputStream source, OutputStream target,
            RangeLimiter listener) throws IOException,
            ServiceException {
        byte buffer[] = new byte[TransferConstants.BLOCKSIZE];
        long total = 0;
        long b = 0;
        if (listener != null) {
            listener.resume();
        }

        // read gives -1 only at end of stream; zero-byte reads are skipped without touching the
        // limiter.
        while ((b = source.read(buffer)) > -1) {
            if (b <= 0) {
                continue;
            }

            if (listener != null) {
                // The limiter gets the bytes written so far and may return a smaller count to keep
                // the write inside its range.
                b = listener.remaining(total, b);
            }

            target.write(buffer, 0, (int) b);
            total += b;

            if (listener != null) {
                // A true result from advance ends the copy early, leaving the rest of the source
                // unread.
                if (listener.advance(total)) {
                    break;
                }
            }
        }
    }

    /**
     * Streams source to target, replacing every occurrence of search with replace. The
     * partial-match state in finding and unmatchedBytes carries across reads, so a match split
     * between two blocks is still found. search must hold at least one byte, since
     * search[unmatchedBytes] is read for each input byte. Example: search "ab", input "aab": the
     * first 'a' is held, the second 'a' fails to match 'b', so the held 'a' is written and the
     * second 'a' is looked at again as a new start; it and 'b' then complete a match and replace
     * is written.
     */
    public static void copyWithReplacement(InputStream source, OutputStream target,
            byte[] search, byte[] replace, RangeLimiter listener) throws IOException,
            ServiceException {
        int BUFFER_SIZE = TransferConstants.BLOCKSIZE;
        byte[] inBytes = new byte[BUFFER_SIZE];
        byte[] finding = new byte[search.length];
        int unmatchedBytes = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(BUFFER_SIZE << 1);

        long total = 0;
        int length;

        if (listener != null) {
            listener.resume();
        }

        while ((length = source.read(inBytes)) >= 0) {
            // Cancellation is checked once per block read, not per byte.
            if (listener != null && listener.isCancelled()) {
                throw new TransferException();
            }

            // The buffer holds only the output of the current block.
            buffer.reset();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    if (inBytes[i] == search[unmatchedBytes]) {
                        finding[unmatchedBytes++] = inBytes[i];
                        if (unmatchedBytes == search.length) {
                            buffer.write(replace);
                            // total counts bytes produced after replacement, not bytes read.
                            total += replace.length;
                            unmatchedBytes = 0;
                        }
                    } else {
                        if (unmatchedBytes > 0) {
                            buffer.write(finding, 0, unmatchedBytes);
                            total += unmatchedBytes;
                            unmatchedBytes = 0;
                            // The mismatched byte is looked at again as the possible start of a
                            // new match after the held bytes are written out.
                            i--;
                            continue;
                        }

                        buffer.write(inBytes[i]);
                        total++;
                        unmatchedBytes = 0;
                    }
                }

                byte[] buff = buffer.toByteArray();
                target.write(buff, 0, buff.length);
                if (listener != null) {
                    // Unlike copyStream, the result of advance is ignored, so the copy always runs
                    // to end of stream.
                    listener.advance(total);
                }
            }
        }

        // A partial match left at end of stream is written out unchanged.
        if (unmatchedBytes > 0) {
            target.write(finding, 0, unmatchedBytes);
        }
    }

    /**
     * Keys are added in order, with later puts winning: origin date, given MD5, content type and
     * length, then the custom map, which can overwrite any of those, then for files only the
     * compression, crypto and encoding keys and a computed MD5, which overwrite custom entries
     * with the same keys.
     */
    public static Map<String, String> buildObjectMetadata(FileEntry out_item,
            FileEntry in_item,
            String md5Hash,
            Site source_site,
            boolean shouldVerify,
            Map<String, String> customMetadata,
            RangeLimiter listener)
            throws FileNotFoundException, NoSuchAlgorithmException, IOException {

        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("origin-date-iso8601",
                DateFormats.formatIso8601(in_item.getLastModified()));

        if (md5Hash != null) {
            metadata.put("original-md5-hash", md5Hash);
        }

        metadata.put("Content-Type", getContentType(out_item, in_item, source_site));

        // Folders record a length of 0.
        long out_content_length = (out_item.isDirectory()) ? 0 : out_item.getSize();
        metadata.put("Content-Length", String.valueOf(out_content_length));

        if (customMetadata != null && customMetadata.size() > 0) {
            metadata.putAll(customMetadata);
        }

        if (!out_item.isDirectory()) {
            String out_content_encoding = null;

            // A site with isPreserveTimestamps set marks the object as gzip-compressed.
            if (source_site.isPreserveTimestamps()) {
                out_content_encoding = "gzip";
                metadata.put("dalrinex-compression",
                        "gzip");
            }

            // Set the encryption implementation/version type metadata
            if (source_site.isAutoSaveKeys()) {
                // When isAutoSaveKeys is set, the crypto keys are added and Content-Encoding is
                // left out, though any "dalrinex-compression" entry stays; with both flags set the
                // map has the compression key, the crypto keys and no Content-Encoding.
                out_content_encoding = null;

                metadata.put("dalrinex-crypto-alg",
                        Site.getDefaultEncryptionAlgorithm());
                metadata.put("dalrinex-crypto-ver",
                        Site.getDefaultVersion());
            }

            if (out_content_encoding != null) {
                metadata.put("Content-Encoding", out_content_encoding);
            }

            // If we're verifying and the md5 wasn't given, compute it now
            if (shouldVerify && in_item != null && md5Hash == null) {
                byte[] digest = DateFormats.computeMd5(new BufferedInputStream(
                        in_item.openInputStream()), listener);
                metadata.put("original-md5-hash",
                        DateFormats.toHex(digest));
            }
        }

        return metadata;
    }

    /**
     * Folders get a fixed type, items whose site has isAutoSaveKeys set get a generic binary type,
     * and anything else is typed from its name's extension through the jets3t Mimetypes table.
     */
    public static String getContentType(FileEntry out_item,
            FileEntry in_item,
            Site source_site) {
        // Folders get a fixed content type
        if (out_item.isDirectory()) {
            return "binary/octet-stream";
        }

        if (source_site.isAutoSaveKeys()) {
            return "application/octet-stream";
        }

        return Mimetypes.getInstance().getMimetype(in_item.getName());
    }

    public static Date getLastModified(StorageMetadata objectDetails) {
        return parseLastModified(objectDetails.getName(),
                objectDetails.getUserMetadata());
    }

    /**
     * Read the metadata and deduce the last modified date of the given object.
     * 
     * @param metadata The object's metadata.
     * @return Date The Date object with the last modified date of the given object,
     * or null if the metadata holds no date.
     * 
     * @throws IllegalArgumentException The stored date could not be parsed.
     */
    public static Date parseLastModified(String objectName, Map metadata) {
        // Four keys are tried in order and the first present wins; with none present the result is
        // null.
        String lastModified = (String) metadata.get("jets3t-original-file-date-iso8601");
        if (lastModified == null) {
            lastModified = (String) metadata.get("dalrinex-original-file-date-iso8601");
        }
        if (lastModified == null) {
            lastModified = (String) metadata.get("dalrinex-original-file-data-iso8601");
        }
        if (lastModified == null) {
            lastModified = (String) metadata.get("origin-date-iso8601");
        }
        Date lastModifiedDate = null;
        if (lastModified != null) {
            try {
                // Any parse failure becomes an IllegalArgumentException naming the object and the
                // stored value.
                lastModifiedDate = new Date(DateFormats.parseIso8601(lastModified).getTime());
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed to restore original Last Modified date for object " +
                        objectName + "': " + lastModified + ", " + e.getMessage());
            }
        }
        return lastModifiedDate;
    }

    public static Map<String, String> convertObjectMapToStringMap(Map<String, Object> objectMap) {
        Map<String, String> stringMap = new HashMap<String, String>();
        // Values that are not Strings are dropped with a warning, so the result can hold fewer
        // entries than the input.
        for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
            if (entry.getValue() instanceof String) {
                stringMap.put(entry.getKey(), (String) entry.getValue());
            } else {
                log.warn("convertObjectMapToStringMap met non-string value: " +
                        entry.toString());
            }
        }
        return stringMap;
    }

    /**
     * Copies every entry unchanged into a new map.
     */
    public static Map<String, Object> convertStringMapToObjectMap(Map<String, String> stringMap) {
        Map<String, Object> objectMap = new HashMap<String, Object>();
        for (Map.Entry<String, String> entry : stringMap.entrySet()) {
            objectMap.put(entry.getKey(), entry.getValue());
        }
        return objectMap;
    }

    /**
     * The name a copied entry gets in the target folder: the source name
     * with the case conversion given (0 none, 1 lowercase, 2 uppercase,
     * 3 first letter uppercase); null when there is nothing to copy
     * (no name, "." or "..").
     */
    public static String resolveTargetName(String name, FileEntry source, FileEntry targetDir,
            int caseConversion) {
        // The source and target folder arguments are not consulted here.
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
            return null;
        }
        switch (caseConversion) {
            case 1:
                return name.toLowerCase();
            case 2:
                return name.toUpperCase();
            case 3:
                // Conversion 3 uppercases the first letter and lowercases the rest, so
                // "readme.TXT" becomes "Readme.txt" and "x" becomes "X".
                return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
            default:
                return name;
        }
    }

} // TransferUtils
