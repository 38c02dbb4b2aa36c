/*
 * Holds a job's metadata pairs, response metadata pairs and a recursive flag, reading them from an
 * options map and writing them back as a comma-separated options string. applyOptions first
 * applies the base options, then reads numbered mk/mv and mrk/mrv pairs and the rec flag.
 * getOptionsString starts from the base string and appends the same keys, so the two methods
 * round-trip. Both maps keep insertion order, so written indexes follow the order entries were
 * read or added.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets metadata on an object.
 */
public final class MetadataItem extends TransferJob {
    public Map<String, String> metadata = new LinkedHashMap<String, String>();
    public Map<String, String> responseMetadata = new LinkedHashMap<String, String>();
    public boolean recursive = false;
    public static final int MAX_METADATA_SIZE = 99;

    /**
     * constructor
     */
    public MetadataItem() {
        this.type = 9;
    }

    /**
     * apply options for this transfer job for setting metadata
     * @param options to use
     */
    @Override
    public final void applyOptions(final HashMap options) {
        super.applyOptions(options);

        int splits = 0;

        // The probe key that is present sets the loop bound: mk0 gives 9, mk00 gives 99, mk000
        // gives 999. With none of them present, no metadata pairs are read.
        if (options.containsKey("mk0")) {
            splits = 9;
        } else if (options.containsKey("mk00")) {
            splits = 99;
        } else if (options.containsKey("mk000")) {
            splits = 999;
        }

        // read the metadata entries
        for (int i = 0; i < splits; i++) {
            // The index string depends on both i and the bound chosen above, so lookups use the
            // key form that was probed.
            String index = IndexFormatter.format(i, splits);
            String key;
            String value;

            if ((key = (String) options.get("mk" + index)) != null) {
                if ((value = (String) options.get("mv" + index)) != null) {
                    metadata.put(key, value);
                } else {
                    // Reading stops at the first key without a value, so any later pairs are
                    // ignored even when present.
                    break;
                }
            } else {
                break;
            }
        }

        // read the response metadata entries
        splits = 0;

        if (options.containsKey("mrk0")) {
            splits = 9;
        } else if (options.containsKey("mrk00")) {
            splits = 99;
        } else if (options.containsKey("mrk000")) {
            splits = 999;
        }

        for (int i = 0; i < splits; i++) {
            String index = IndexFormatter.format(i, splits);

            String key;
            String value;

            if ((key = (String) options.get("mrk" + index)) != null) {
                // a key without a value is skipped
                if ((value = (String) options.get("mrv" + index)) != null) {
                    responseMetadata.put(key, value);
                }
            } else {
                // Unlike the metadata loop, only a missing key ends this loop.
                break;
            }
        }

        if (options.containsKey("rec")) {
            this.recursive = ArgValues.parseBoolean((String) options.get("rec"), false);
        }
    }

    /**
     * appends options to options string for type set metadata
     * @return as a string
     */
    @Override
    public final String getOptionsString() {
        String result = "";

        result += super.getOptionsString();

        int index = 0;

        for (Map.Entry<String, String> pairs : metadata.entrySet()) {
            // A comma is added only after existing text, so the string never starts with one.
            if (result.length() > 0) {
                result += ",";
            }

            String key = pairs.getKey();
            String value = pairs.getValue();

            // The index is formatted against the map size, not the 9, 99 or 999 bound used when
            // reading.
            String index_format = IndexFormatter.format(index, metadata.size());

            result += "mk" + index_format + "=" + ArgValues.encodeValue(key);

            result += ",";

            result += "mv" + index_format + "=" + ArgValues.encodeValue(value);

            index++;
        }

        // Response indexes restart at zero, independent of how many metadata pairs were written.
        index = 0;

        for (Map.Entry<String, String> pairs : responseMetadata.entrySet()) {
            if (result.length() > 0) {
                result += ",";
            }

            String key = pairs.getKey();
            String value = pairs.getValue();

            String index_format = IndexFormatter.format(index, responseMetadata.size());

            result += "mrk" + index_format + "=" + ArgValues.encodeValue(key);

            result += ",";

            result += "mrv" + index_format + "=" + ArgValues.encodeValue(value);

            index++;
        }

        // The flag is written only when true, and applyOptions leaves recursive false when rec is
        // absent.
        if (this.recursive) {
            if (result.length() > 0) {
                result += ",";
            }

            result += "rec=T";
        }

        return result;
    }
}
