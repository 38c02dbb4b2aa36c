/*
 * Keeps an in-memory snapshot of a vault's archives as ObjectEntry values keyed by path, built
 * from a vault inventory (CSV or JSON) or from a previously saved dump, and written back out as
 * that dump. Inventory loading sends each archive through addInventoryRow, which derives the key
 * from the archive description by trying several description formats in turn, falling back to the
 * archive id. Both loaders end in addEntry, which gives clashing keys a suffix or a placeholder
 * path before storing them in the shared entries map. save and loadDump use the same five-column
 * layout, so a saved snapshot can be loaded again.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlacierSnapshotStore {
    static Log logger = LogFactory.getLog(GlacierSnapshotStore.class);

    /**
     * Column positions in one vault inventory row, in the order ArchiveId, ArchiveDescription,
     * CreationDate, Size, SHA256TreeHash; COL_GLACIER_CSV_MAX is the column count and sizes the
     * array loadJson fills.
     */
    public static final int COL_GLACIER_CSV_ARCHIVE_ID = 0;
    public static final int COL_GLACIER_CSV_ARCHIVE_DESCRIPTION = 1;
    public static final int COL_GLACIER_CSV_CREATION_DATE = 2;
    public static final int COL_GLACIER_CSV_SIZE = 3;
    public static final int COL_GLACIER_CSV_SHA256_TREEHASH = 4;
    public static final int COL_GLACIER_CSV_MAX = 5;
    /**
     * Column positions in one dump row, the layout SnapshotRowWriter writes and loadDump reads
     * back; COL_DUMP_CSV_MAX is the column count.
     */
    public static final int COL_DUMP_CSV_KEY = 0;
    public static final int COL_DUMP_CSV_LAST_MODIFIED = 1;
    public static final int COL_DUMP_CSV_LENGTH = 2;
    public static final int COL_DUMP_CSV_ARCHIVE_ID = 3;
    public static final int COL_DUMP_CSV_METADATA = 4;
    public static final int COL_DUMP_CSV_MAX = 5;

    /**
     * Starts empty, with no snapshot date until a JSON inventory supplies one.
     */
    public GlacierSnapshotStore() {
        entries = new EntryMap<>();
        snapshotDate = null;
        modified = false;
    }

    /**
     * Writes the entries as UTF-8 dump rows by passing a SnapshotRowWriter to the entry map's
     * accept; returns false, after logging, if opening, writing or closing fails.
     */
    public final boolean save(File file) {
        OutputStream outStream = null;
        Writer writer = null;
        try {
            outStream = new FileOutputStream(file);
            writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
            RowVisitor visitor = new SnapshotRowWriter(writer);
            entries.accept(visitor);
        } catch (IOException e) {
            logger.error(e);
            return false;
        } finally {
            // Closing the buffered writer flushes the rows still buffered, so a close error makes
            // the method return false even when every write succeeded. When the writer was never
            // built, only the raw stream is closed and its close error is ignored.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.error(e);
                    return false;
                }
            } else if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }


    /**
     * Loads a vault inventory, CSV (ArchiveId,ArchiveDescription,CreationDate,
     * Size,SHA256TreeHash) or JSON (ArchiveList); the date of a JSON
     * inventory becomes the snapshot date.
     */
    public final boolean loadCsv(Site site, String vaultName, File file) {
        // The default parser splits inventory rows; the one on ';' splits a key=... description
        // into its key and metadata pairs. Both are handed to the JSON path as well.
        final DelimitedParser defaultParser = new DelimitedParser();
        final DelimitedParser utf8Parser = new DelimitedParser(';');

        InputStream inputStream = null;
        BufferedReader dataReader = null;
        long lineno = 0;
        try {
            logger.info("Load Amazon Glacier CSV snapshot for site " + site.getName() + " from file " + file.getAbsolutePath());
            logger.info("Amazon Glacier CSV snapshot size: " + file.length());
            inputStream = new FileInputStream(file);
            dataReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            // Peeks one character: a leading '{' means a JSON inventory, and reset puts it back so
            // Jackson reads the whole document. mark(1) suffices because only one character is
            // read before reset.
            dataReader.mark(1);
            if (dataReader.read() == '{') {
                dataReader.reset();
                return loadJson(dataReader, vaultName, defaultParser, utf8Parser);
            }
            dataReader.reset();
            // The first line is taken as the header and is always skipped, so a file without a
            // header loses its first archive.
            boolean firstLineOfFile = true;
            while (true) {
                String data = dataReader.readLine();
                if (data == null) {
                    break;
                }

                lineno++;
                // Skip csv header line
                if (firstLineOfFile) {
                    firstLineOfFile = false;
                    continue;
                }
                // Rows that do not split into exactly five columns are dropped without a message,
                // but they still count in lineno.
                String[] columns = defaultParser.split(data);
                if ((columns == null) || (columns.length != 5)) {
                    continue;
                }
                addInventoryRow(columns, vaultName, defaultParser, utf8Parser);
            }
            logger.info("Load Amazon Glacier CSV snapshot successfully with line number " + lineno);
        } catch (Exception e) {
            logger.error("Exception happens when loading Amazon Glacier CSV snapshot on line " + lineno);
            logger.error(e);
            return false;
        } finally {
            if (dataReader != null) {
                try {
                    dataReader.close();
                } catch (IOException e) {
                }
            } else if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Loads a JSON vault inventory: {"InventoryDate": ..., "ArchiveList": [{"ArchiveId",
     * "ArchiveDescription", "CreationDate", "Size", "SHA256TreeHash"}, ...]}.
     */
    private boolean loadJson(BufferedReader reader, String vaultName, DelimitedParser defaultParser, DelimitedParser utf8Parser) throws IOException {
        // Reads the whole document into a tree at once, so memory grows with the size of the
        // archive list.
        JsonNode root = new ObjectMapper().readTree(reader);
        // A missing or unparsable InventoryDate leaves snapshotDate as it was; a bad date is only
        // logged.
        if (root.hasNonNull("InventoryDate")) {
            try {
                snapshotDate = DateFormats.parseIso8601(root.get("InventoryDate").asText());
            } catch (ParseException e) {
                logger.warn("Invalid inventory date: " + root.get("InventoryDate").asText());
            }
        }
        JsonNode archives = root.get("ArchiveList");
        // Without an ArchiveList array the load fails and no entries are added.
        if (archives == null || !archives.isArray()) {
            logger.error("The inventory has no archive list");
            return false;
        }
        for (Iterator<JsonNode> i = archives.elements(); i.hasNext();) {
            JsonNode archive = i.next();
            String[] columns = new String[COL_GLACIER_CSV_MAX];
            // asText(null) yields null for an absent field; a null Size makes Long.parseLong throw
            // NumberFormatException, so addInventoryRow drops that archive.
            columns[COL_GLACIER_CSV_ARCHIVE_ID] = archive.path("ArchiveId").asText(null);
            columns[COL_GLACIER_CSV_ARCHIVE_DESCRIPTION] = archive.path("ArchiveDescription").asText(null);
            columns[COL_GLACIER_CSV_CREATION_DATE] = archive.path("CreationDate").asText(null);
            columns[COL_GLACIER_CSV_SIZE] = archive.path("Size").asText(null);
            columns[COL_GLACIER_CSV_SHA256_TREEHASH] = archive.path("SHA256TreeHash").asText(null);
            addInventoryRow(columns, vaultName, defaultParser, utf8Parser);
        }
        logger.info("Load Amazon Glacier JSON inventory with " + archives.size() + " archives");
        return true;
    }

    /**
     * Adds the archive of one inventory row; its key comes from the archive
     * description (key=..., JSON or XML forms), else it is the archive id.
     */
    private void addInventoryRow(String[] columns, String vaultName, DelimitedParser defaultParser, DelimitedParser utf8Parser) {
                // A creation date that fails to parse is logged and left unset, but the row is
                // kept; only a bad size drops it.
                ObjectEntry entry = new ObjectEntry();
                try {
                    entry.creationDate = DateFormats.parseIso8601(columns[COL_GLACIER_CSV_CREATION_DATE]);
                } catch (ParseException e) {
                    logger.error(e);
                }
                entry.archiveId = columns[COL_GLACIER_CSV_ARCHIVE_ID];
                try {
                    entry.size = Long.parseLong(columns[COL_GLACIER_CSV_SIZE]);
                } catch (NumberFormatException e) {
                    logger.error(e);
                    return;
                }
                entry.treeHash = columns[COL_GLACIER_CSV_SHA256_TREEHASH];

                // Each parser returns false when the description is not in its format, and the
                // first that returns true ends the chain. A parser may set the key before a later
                // step fails and returns false; that key stays on the entry for the steps that
                // follow.
                String description = columns[COL_GLACIER_CSV_ARCHIVE_DESCRIPTION];
                if (description != null) {
                    // Try each known description format in turn
                    if (!parseKeyLine(description, entry, utf8Parser)) {
                        if (!parseJsonLine(description, entry, defaultParser)) {
                            if (!parseXmlMetadata(description, entry)) {
                                // Otherwise try a JSON description that starts with a "path" field
                                boolean descriptionMatched = false;
                                // Example: {"path": "docs/a.txt", "size": 3} gives key docs/a.txt,
                                // the text between this header and the first ", " separator after
                                // it.
                                String jsonHeader = "{\"path\": \"";
                                if (description.startsWith(jsonHeader)
                                        && description.endsWith("}")) {
                                    int pathEnd = description.indexOf("\", \"", jsonHeader.length());
                                    if (pathEnd > 0) {
                                        entry.setKey(description.substring(jsonHeader.length(), pathEnd));
                                        descriptionMatched = true;
                                    }
                                }
                                // A description in none of the formats is kept as the
                                // "description" metadata value so it is not lost.
                                if (descriptionMatched == false) {
                                    entry.putMetadata("description", description);
                                }
                            }
                        }
                    }
                }
                // Keys read from descriptions are fitted to the vault; an empty result, or no key
                // at all, falls back to the archive id.
                if (entry.key != null) {
                    entry.setKey(toVaultKey(entry.key, vaultName));
                }
                if ((entry.key == null) || entry.key.equals("")) {
                    entry.setKey(entry.archiveId);
                }

                // key is null here only when the archive id is null too; such an archive is not
                // stored.
                if (entry.key != null) {
                    addEntry(entry.key, entry);
                }
    }

    /**
     * The key in the vault of a key read from a description: escaped keys
     * are decoded, and a path that starts with the vault ("/vault/dir/file",
     * as this client describes whole files) loses it.
     */
    static String toVaultKey(String key, String vaultName) {
        // Example: key "/photos/2020/a.jpg" in vault "photos" becomes "2020/a.jpg", since the
        // prefix "/photos/" is vaultName.length() + 2 = 8 characters long; the result then goes
        // through toBlobKey.
        String k = key;
        // Only keys containing '%' are decoded, and a null from decodeName keeps the key as it
        // was.
        if (k.indexOf('%') >= 0) {
            String decoded = AbstractFileSystem.decodeName(k);
            if (decoded != null) {
                k = decoded;
            }
        }
        if (vaultName != null && k.startsWith("/" + vaultName + "/")) {
            k = k.substring(vaultName.length() + 2);
        }
        return AbstractFileSystem.toBlobKey(k);
    }

    /**
     * Handles descriptions of the form key=<key>;name=value;... split on ';'. A key that does not
     * start with '/' is decoded to bytes and read as UTF-8; one that does is used as is. A line
     * with no pair after the key is rejected, and any IllegalArgumentException from splitting or
     * decoding makes it report no match.
     */
    private static boolean parseKeyLine(final String line, ObjectEntry entry, DelimitedParser utf8Parser) {
        try {
            if (!line.startsWith("key=")) {
                return false;
            }
            // Split the description into the key and its metadata pairs
            String[] strs = utf8Parser.split(line);
            if (strs.length < 2) {
                return false;
            }
            final String key = "key=";
            String keyString = strs[0].substring(key.length());
            if (!keyString.startsWith("/")) {
                byte[] bytes = DateFormats.decodeBytes(keyString);
                try {
                    keyString = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            entry.setKey(keyString);
            for (int i = 1 ; i < strs.length; i++) {
                final String metaformat = strs[i];
                if (metaformat != null) {
                    // Pairs split at the first '=', so a value may contain '='; a pair without '='
                    // or with an empty name is skipped.
                    int idx = metaformat.indexOf("=");
                    if (idx > 0) {
                        entry.putMetadata(metaformat.substring(0, idx), metaformat.substring(idx + 1));
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * Handles descriptions like {"Path":"...","UTCDateModified":"..."}: the braces are stripped,
     * the rest is split, and the first field must start with Path":". The sequences +AF8+ and
     * +AF8- in the path are replaced by "_" and "-" as written. A second field starting with
     * UTCDateModified":" sets lastModified; a date that fails to parse is logged and the match
     * still counts.
     */
    private static boolean parseJsonLine(final String line, ObjectEntry entry, DelimitedParser defaultParser) {
        try {
            if (!line.startsWith("{\"Path") || !line.endsWith("}")) {
                return false;
            }
            String[] strs = defaultParser.split(line.substring(1, line.length() - 1));
            if (strs == null || strs.length < 2 || !strs[0].startsWith("Path\":\"")) {
                return false;
            }
            String path = strs[0].substring("Path\":\"".length());
            if (path != null) {
                path = path.replace("+AF8+", "_");
                path = path.replace("+AF8-", "-");
            }
            entry.setKey(path);
            if (strs[1].startsWith("UTCDateModified\":\"")) {
                String utcDateModified = strs[1].substring("UTCDateModified\":\"".length());
                try {
                    entry.lastModified = DateFormats.parseDate(utcDateModified);
                } catch (ParseException e) {
                    logger.error(e);
                }
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * Turns the encoded path of an XML description into text: the bytes from
     * DateFormats.decodeBytes read as UTF-8.
     */
    private static String decodeUtf8(final String keyString) throws UnsupportedEncodingException {
        byte[] bytes = DateFormats.decodeBytes(keyString);
        return new String(bytes, "UTF-8");
    }

    /**
     * Parses the two XML metadata formats of an archive description
     * (starting with &lt;ArchiveMetadata&gt; or &lt;m&gt;).
     */
    private static boolean parseXmlMetadata(final String description, final ObjectEntry entry) {
        // The <ArchiveMetadata> form needs both <Path> and <LastModified>; the path goes through
        // decodeUtf8 and the date is parsed as ISO 8601. Each check needs the opening mark after
        // position 0, which holds because the description starts with another tag, and the closing
        // mark after it.
        if (description.startsWith("<ArchiveMetadata>")) {
            final String pathStartMark = "<Path>";
            final String pathEndMark = "</Path>";
            final String lastModifiedStartMark = "<LastModified>";
            final String lastModifiedEndMark = "</LastModified>";
            int pathStartMarkIdx = description.indexOf(pathStartMark);
            int pathEndMarkIdx = description.indexOf(pathEndMark);
            if (pathStartMarkIdx <= 0 || pathEndMarkIdx <= pathStartMarkIdx) {
                return false;
            }
            String path = description.substring(pathStartMarkIdx + pathStartMark.length(), pathEndMarkIdx);
            try {
                entry.setKey(decodeUtf8(path));
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            int lastModifiedStartMarkIdx = description.indexOf(lastModifiedStartMark);
            int lastModifiedEndMarkIdx = description.indexOf(lastModifiedEndMark);
            if (lastModifiedStartMarkIdx <= 0 || lastModifiedEndMarkIdx <= lastModifiedStartMarkIdx) {
                return false;
            }
            String lastModified = description.substring(lastModifiedStartMarkIdx + lastModifiedStartMark.length(), lastModifiedEndMarkIdx);
            try {
                entry.lastModified = DateFormats.parseIso8601(lastModified);
            } catch (ParseException e) {
                return false;
            }
            return true;
        } else if (description.startsWith("<m>")) {
            final String versionStartMark = "<v>";
            final String versionEndMark = "</v>";
            final String pathStartMark = "<p>";
            final String pathEndMark = "</p>";
            final String lastModifiedStartMark = "<lm>";
            final String lastModifiedEndMark = "</lm>";
            int versionStartMarkIdx = description.indexOf(versionStartMark);
            int versionEndMarkIdx = description.indexOf(versionEndMark);
            if (versionStartMarkIdx <= 0 ||
                    (versionEndMarkIdx - versionStartMarkIdx - versionStartMark.length() <= 0)) {
                return false;
            }
            String versionString = description.substring(versionStartMarkIdx + versionStartMark.length(), versionEndMarkIdx);
            int version = ArgValues.parseInt(versionString, -1);
            if (version >= 2) {
                int pathStartMarkIdx = description.indexOf(pathStartMark);
                int pathEndMarkIdx = description.indexOf(pathEndMark);
                if (pathStartMarkIdx <= 0 || pathEndMarkIdx <= pathStartMarkIdx) {
                    return false;
                }
                String path = description.substring(pathStartMarkIdx + pathStartMark.length(), pathEndMarkIdx);
                try {
                    entry.setKey(decodeUtf8(path));
                } catch (UnsupportedEncodingException e) {
                    return false;
                }
                int lastModifiedStartMarkIdx = description.indexOf(lastModifiedStartMark);
                int lastModifiedEndMarkIdx = description.indexOf(lastModifiedEndMark);
                if (lastModifiedStartMarkIdx <= 0 || lastModifiedEndMarkIdx <= lastModifiedStartMarkIdx) {
                    return false;
                }
                String lastModified = description.substring(lastModifiedStartMarkIdx + lastModifiedStartMark.length(), lastModifiedEndMarkIdx);
                try {
                    entry.lastModified = DateFormats.parseDate(lastModified);
                } catch (ParseException e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Row visitor that save uses to write each entry as one dump row; it holds the open writer and
     * uses the outer store's two CsvWriter fields.
     */
    final class SnapshotRowWriter implements RowVisitor {
        private Writer writer = null;

        public SnapshotRowWriter(Writer w) {
            writer = w;
        }

        private static String emptyIfNull(String str) {
            return (str == null ? "" : str);
        }

        @Override
        public final void visit(Object obj) throws IOException {
            ObjectEntry objectEntry = (ObjectEntry) obj;
            // Skip null entries
            if (objectEntry == null) {
                return;
            }

            // Dump row: {key},{last modified},{length},{archive id},{metadata joined with ';'}
            String[] elementsOfLine = new String[5];
            elementsOfLine[COL_DUMP_CSV_KEY] = emptyIfNull(objectEntry.key);
            // formatDate is the counterpart of the parseDate that loadDump uses; a null date is
            // written as an empty column, which loadDump leaves unset.
            elementsOfLine[COL_DUMP_CSV_LAST_MODIFIED] = (objectEntry.lastModified == null) ? "" : DateFormats.formatDate(objectEntry.lastModified);
            // The size is written as a plain number, e.g. 1048576, which loadDump reads back with
            // Long.parseLong.
            elementsOfLine[COL_DUMP_CSV_LENGTH] = String.valueOf(objectEntry.size);
            elementsOfLine[COL_DUMP_CSV_ARCHIVE_ID] = emptyIfNull(objectEntry.archiveId);
            // Each metadata pair becomes name=value and the pairs are joined with ';' into the
            // fifth column, e.g. metadata size=3 and owner=x gives "size=3;owner=x", in the order
            // of the metadata map's entry set.
            String[] metadataElements = new String[objectEntry.getMetadata().size()];
            int index = 0;
            for (Object item : objectEntry.getMetadata().entrySet()) {
                Map.Entry<?, ?> element = (Map.Entry<?, ?>) item;
                metadataElements[index] = element.getKey() + "=" + element.getValue();
                index++;
            }

            elementsOfLine[COL_DUMP_CSV_METADATA] = GlacierSnapshotStore.this.metadataJoiner.formatLine(metadataElements);
            try {
                writer.write(GlacierSnapshotStore.this.csvWriter.formatLine(elementsOfLine));
                writer.write("\n");
            } catch (IOException e) {
                throw e;
            }
        }
    }


    /**
     * Reloads a dump written by save: each five-column row becomes an entry with status 1 and its
     * metadata pairs restored, then goes through addEntry. Rows with another column count or a
     * non-numeric length are skipped; any other exception stops the load with false, leaving
     * earlier entries in the map.
     */
    public final boolean loadDump(Site site, File file) {
        InputStream inputStream = null;
        CsvReader reader = null;
        long lineno = 0;
        try {
            logger.info("Load Amazon Glacier dump from file " + file.getAbsolutePath());
            inputStream = new FileInputStream(file);
            reader = new CsvReader(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
            final DelimitedParser utf8Parser = new DelimitedParser(';');
            String[] columns;
            while ((columns = reader.readRow()) != null) {
                lineno++;
                if (columns.length != 5) {
                    continue;
                }
                ObjectEntry entry = new ObjectEntry();
                entry.setKey(columns[COL_DUMP_CSV_KEY]);
                entry.archiveId = columns[COL_DUMP_CSV_ARCHIVE_ID];
                try {
                    entry.size = Long.parseLong(columns[COL_DUMP_CSV_LENGTH]);
                } catch (NumberFormatException e) {
                    logger.error(e);
                    continue;
                }
                // An empty last-modified column stands for a missing date and leaves lastModified
                // null.
                if (!columns[COL_DUMP_CSV_LAST_MODIFIED].equals("")) {
                    try {
                        entry.lastModified = DateFormats.parseDate(columns[COL_DUMP_CSV_LAST_MODIFIED]);
                    } catch (ParseException e) {
                        logger.error(e);
                    }
                }
                entry.status = 1;
                if (!columns[COL_DUMP_CSV_METADATA].equals("")) {
                    // Pairs split at the first '=', so a value may itself contain '=', while a
                    // pair without a name is dropped.
                    String[] metadataStrs = utf8Parser.split(columns[COL_DUMP_CSV_METADATA]);
                    if (metadataStrs != null) {
                        for (int i = 0; i < metadataStrs.length; i++) {
                            final String metaformat = metadataStrs[i];
                            if (metaformat != null) {
                                int idx = metaformat.indexOf("=");
                                if (idx > 0) {
                                    entry.putMetadata(metaformat.substring(0, idx), metaformat.substring(idx + 1));
                                }
                            }
                        }
                    }
                }
                // The result of addEntry is ignored, so a folder moved to its placeholder key is
                // still loaded.
                addEntry(entry.key, entry);
            }
            logger.info("Load Amazon Glacier dump successfully with line number " + lineno);
        } catch (Exception e) {
            logger.info("Exception happens when loading Amazon Glacier dump on line " + lineno);
            logger.error(e);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            } else if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }


    /**
     * Stores entry under the normalised key, renaming it when the key is held by a different
     * archive, and returns false only when a folder key had to be moved to a placeholder. The
     * entry's own key is overwritten with the key it is stored under.
     */
    public final boolean addEntry(String key, ObjectEntry entry) {
        key = AbstractFileSystem.toBlobKey(key);
        boolean isDir = false;
        boolean needRename = false;
        if (!key.endsWith("/")) {
            String toFindKey = key;
            // Probes key, then key.duplicated1, key.duplicated2 and so on until a free key, or one
            // held by the same archive id, is found. Example: with "a.txt" held by archive X and
            // "a.txt.duplicated1" free, archive Y is stored as "a.txt.duplicated1"; adding X again
            // finds its own key and replaces it.
            for (int i = 1;; i++) {
                if (entries.containsKey(toFindKey)) {
                    ObjectEntry existed = entries.get(toFindKey);
                    if (existed == null || existed.archiveId == null
                            || !existed.archiveId.equals(entry.archiveId)) {
                        needRename = true;
                        // Add ".duplicatedN" as the suffix to indicate duplicate names
                        toFindKey = key + ".duplicated" + String.valueOf(i);
                        continue;
                    }
                    // When the same archive already sits at a suffixed key, the entry takes that
                    // key and replaces it rather than adding another copy.
                    needRename = !toFindKey.equals(key);
                }
                break;
            }
            if (needRename) {
                entry.setKey(toFindKey);
            } else {
                entry.setKey(key);
            }
        } else {
            // Keys ending in '/' are folders: only one probe is made, and a clash with a different
            // archive id moves the entry to a fixed /.trash placeholder named after its archive
            // id. A held folder with a null archive id, or the same id, is replaced in place.
            String renamedKey = null;
            isDir = true;
            ObjectEntry existed = entries.get(key);
            if (existed != null && existed.archiveId != null
                    && !existed.archiveId.equals(entry.archiveId)) {
                // A duplicated folder gets the fixed name "/.trash/duplicated_folder_placeholder_{archive_id}"
                renamedKey = "/.trash/duplicated_folder_placeholder_" + entry.archiveId;
                needRename = true;
            }
            if (needRename) { // Rename the folder
                entry.setKey(renamedKey);
            } else {
                entry.setKey(key);
            }
        }
        // put replaces any entry already stored at that key.
        entries.put(entry.key, entry);
        if (isDir && needRename) {
            return false;
        }
        return true;
    }

    /**
     * Snapshot entries by key; the loaders fill it only through addEntry, and save writes it out.
     */
    EntryMap<String, ObjectEntry> entries;
    /**
     * Inventory date taken from a JSON inventory; null until one supplies it.
     */
    Date snapshotDate;
    boolean modified;
    /**
     * csvWriter formats whole dump rows; metadataJoiner joins metadata pairs with ';' into one
     * column.
     */
    private CsvWriter csvWriter = new CsvWriter();
    private CsvWriter metadataJoiner = new CsvWriter(';');
}
