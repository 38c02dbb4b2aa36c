package unnamed;

import java.util.HashMap;

/**
 * The Multi-Upload parts task is a sub-task of Multi-Upload.
 * This class has the part number of the part.
 */
public final class MultiUploadPartItem extends TransferJob {

    /**
     * -1 means no part index was loaded. A mupi value that fails to parse also gives -1.
     */
    int partIndex = -1;

    /**
     * constructor
     */
    public MultiUploadPartItem() {
        this.type = 12;
    }

    @Override
    protected final void applyOptions(final HashMap options) {
        super.applyOptions(options);

        if (options.containsKey("mupi")) {
            this.partIndex = ArgValues.parseInt((String) options.get("mupi"), -1);
        }
    }

    @Override
    public final String getOptionsString() {
        String result = "";

        result += super.getOptionsString();

        if (result.length() > 0) {
            result += ",";
        }

        // mupi is always written, even when it is -1.
        result += "mupi=" + String.valueOf(this.partIndex);

        return result;
    }
}
