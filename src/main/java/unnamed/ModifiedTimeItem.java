package unnamed;

import java.util.Date;
import java.util.HashMap;

/**
 * Sets the modified date on an object.
 * <p>
 *     The <code>mfmt</code> value indicates the desired modified time datetime in epoch milliseconds.
 * </p>
 */
public final class ModifiedTimeItem extends TransferJob {
    /**
     * The desired modified time for the object.
     */
    public Date modifiedTime = null;

    /**
     * Constructor
     */
    public ModifiedTimeItem() {
        this.type = 11;
    }

    /**
     * Apply the Job Options.
     */
    @Override
    protected final void applyOptions(final HashMap options) {
        super.applyOptions(options);
        // Without mfmt, modifiedTime stays null. The current time in epoch milliseconds is passed
        // to parseLong as its fallback.
        if (options.containsKey("mfmt")) {
            final Date now = new Date();
            final Long modifiedTime =
                ArgValues.parseLong((String) options.get("mfmt"), now.getTime());
            this.modifiedTime = new Date(modifiedTime);
        }
    }

    /**
     * appends options to options string for type set modified time.
     */
    @Override
    public final String getOptionsString() {
        String result = "";
        result += super.getOptionsString();

        // A null time writes nothing, so it reads back as absent.
        if (modifiedTime != null) {
            final String modifiedTime = Long.toString(this.modifiedTime.getTime());
            if (result.length() > 0) {
                result += ",";
            }
            result += "mfmt=" + modifiedTime;
        }

        return result;
    }
}
