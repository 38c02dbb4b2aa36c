/*
 * Holds the state of an archive-retrieval job: tier, job id, status code, creation and completion
 * times, and a ready flag. applyOptions reads each field from a short key in an argument map.
 * getOptionsString writes them back as comma-separated key=value pairs, so the two methods must
 * agree on keys and formats for the state to survive a round trip. ensureJobInfo resets a job in
 * status 4 so that it can obtain a new id. The constants are tier codes and timing intervals in
 * milliseconds.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

/**
 * Archive Retrieval job.
 *
 */
public final class GlacierRetrievalTask extends TransferJob {

    public static final short TIER_STANDARD = 0;
    public static final short TIER_EXPEDITED = 1;
    public static final short TIER_BULK = 2;

    public static final long CHECK_INTERVAL = 150 * 1000;
    /**
     * 1000 * 3600 * 24 * 2 = 172,800,000 ms, or two days. The product fits in int arithmetic
     * before it is widened to long, as do the other interval products here.
     */
    public static final long RETRIEVAL_INTERVAL_EXPIRED = 1000 * 3600 * 24 * 2;
    public static final long CHECK_INTERVAL_TIER_EXPEDITED_MIN = 60 * 1000;
    public static final long CHECK_INTERVAL_TIER_EXPEDITED_MAX = 5 * 60 * 1000;
    public static final long CHECK_INTERVAL_TIER_STANDARD_MIN = 3 * 3600 * 1000;
    public static final long CHECK_INTERVAL_TIER_STANDARD_MAX = 5 * 3600 * 1000;
    public static final long CHECK_INTERVAL_TIER_BULK_MIN = 5 * 3600 * 1000;
    public static final long CHECK_INTERVAL_TIER_BULK_MAX = 12 * 3600 * 1000;

    String jobId = null;
    public short tier = TIER_STANDARD;
    /**
     * Starts at 1, the same value ensureJobInfo resets to.
     */
    short statusCode = 1;
    Date creationDate = null;
    Date completionDate = null;
    public boolean ready = false;

    public GlacierRetrievalTask() {
        super();
        this.type = (short) 14;
    }

    /**
     * parseShort accepts any short for "grt", so any code other than 0, 1 or 2 reaching here makes
     * this throw.
     */
    public final String getTierName() {
        switch (this.tier) {
            case GlacierRetrievalTask.TIER_STANDARD:
                return "Standard";
            case GlacierRetrievalTask.TIER_EXPEDITED:
                return "Expedited";
            case GlacierRetrievalTask.TIER_BULK:
                return "Bulk";
            default:
                throw new IllegalArgumentException("Unkown Tier: " + this.tier);
        }
    }

    public final void ensureJobInfo() {
        // A job in status 4 drops its id and goes back to status 1.
        if (this.statusCode == 4) {
            this.jobId = null;
            this.statusCode = 1;
        }
    }

    @Override
    protected final void applyOptions(final HashMap args) {
        super.applyOptions(args);

        // If parsing falls back, the status becomes 0, not the field's initial 1.
        if (args.containsKey("gjsc")) {
            this.statusCode = ArgValues.parseShort((String)
                    args.get("gjsc"),
                    (short) 0);
        }

        if (args.containsKey("gjid")) {
            this.jobId = (String) args.get("gjid");
        }

        if (args.containsKey("gjcd")) {
            Long l = ArgValues.parseLong((String) args.get(
                    "gjcd"), 0L);
            // With the 0L fallback the date becomes time zero rather than staying null, so
            // getOptionsString will then write "gjcd=0".
            this.creationDate = new Date(l);
        }

        if (args.containsKey("gir")) {
            this.ready = ArgValues.parseBoolean((String) args.get(
                    "gir"), false);
        }

        if (args.containsKey("glcd")) {
            Long l = ArgValues.parseLong((String) args.get(
                    "glcd"), 0L);
            this.completionDate = new Date(l);
        }

        if (args.containsKey("grt")) {
            this.tier = ArgValues.parseShort((String) args.get(
                    "grt"), TIER_STANDARD);
        }
    }

    @Override
    public final String getOptionsString() {
        String optionsString = "";
        optionsString += super.getOptionsString();
        // The status code is written unconditionally, unlike the later fields, so the separator is
        // added whenever the superclass produced any text.
        if (optionsString.length() > 0) {
            optionsString = optionsString + ",";
        }

        optionsString += ("gjsc" + "="
                + this.statusCode);

        if (this.jobId != null) {
            if (optionsString.length() > 0) {
                optionsString = optionsString + ",";
            }
            optionsString += ("gjid" + "="
                    + this.jobId);
        }

        if (this.creationDate != null) {
            if (optionsString.length() > 0) {
                optionsString = optionsString + ",";
            }
            String l = Long.toString(this.creationDate.getTime());
            optionsString += ("gjcd" + "="
                    + l);
        }

        // Only a true flag is written, as "gir=T". When the key is absent, the parse default false
        // restores it.
        if (this.ready) {
            if (optionsString.length() > 0) {
                optionsString = optionsString + ",";
            }
            optionsString += ("gir" + "=T");
        }

        if (this.completionDate != null) {
            if (optionsString.length() > 0) {
                optionsString = optionsString + ",";
            }
            String l = Long.toString(this.completionDate.getTime());
            optionsString += ("glcd" + "="
                    + l);
        }

        // Example: super string empty, status 2, id "abc", not ready, no dates, tier 2 gives
        // "gjsc=2,gjid=abc,grt=2".
        if (this.tier != TIER_STANDARD) {
            if (optionsString.length() > 0) {
                optionsString = optionsString + ",";
            }
            optionsString += ("grt" + "="
                    + this.tier);
        }

        return optionsString;
    }
}
