/*
 * Adds a retrieval tier to the archive-upload job. The tier is read from the "grt" key of the
 * argument map and written back into the options string only when it differs from the standard
 * tier.
 */
package unnamed;

import java.util.HashMap;

/**
 * Upload Archive job.
 *
 */
public final class GlacierArchiveTask extends TransferJob {

    /**
     * The tier codes come from GlacierRetrievalTask, so both job kinds share one numbering.
     */
    public short tier = GlacierRetrievalTask.TIER_STANDARD;

    public GlacierArchiveTask() {
        super();
        this.type = (short) 16;
    }

    @Override
    protected final void applyOptions(final HashMap args) {
        super.applyOptions(args);

        if (args.containsKey("grt")) {
            this.tier = ArgValues.parseShort((String) args.get(
                    "grt"), GlacierRetrievalTask.TIER_STANDARD);
        }
    }

    @Override
    public final String getOptionsString() {
        String optionsString = "";
        optionsString += super.getOptionsString();
        // Leaving out the standard tier still round-trips, because a missing "grt" key leaves the
        // field at its standard default.
        if (this.tier != GlacierRetrievalTask.TIER_STANDARD) {
            if (optionsString.length() > 0) {
                optionsString = optionsString + ",";
            }
            optionsString += ("grt" + "="
                    + this.tier);
        }

        return optionsString;
    }
}
