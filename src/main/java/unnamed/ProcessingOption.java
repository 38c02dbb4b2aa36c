/*
 * Builds the synchronization settings for a task option of type 1 from parsed option keys and
 * serializes them back. applyOptions lets the superclass take its own keys first, then fills a new
 * SyncJob field by field. getOptionsString appends that job's own option string after the
 * superclass's text.
 */
package unnamed;

import java.util.HashMap;

/**
 * Options for a processing action.
 */
public final class ProcessingOption extends TaskOption {

    /**
     * Synchronization job options.
     */
    public SyncJob options = null;

    {
        this.type = 1;
    }

    @SuppressWarnings("unchecked")
    public final void applyOptions(final HashMap optionsMap) {
        super.applyOptions(optionsMap);
        // Each call starts from a new SyncJob, so settings from an earlier call are not carried
        // over; keys read without a containsKey check pass null to the parser when they are
        // absent.
        final SyncJob options = new SyncJob();
        (options).includeSubdirs = ArgValues.parseBoolean(
              (String) optionsMap.get("isd"), false);

        (options).fullSyncLog = ArgValues.parseBoolean(
              (String) optionsMap.get("fsl"), false);

        (options).setRunning(ArgValues.parseBoolean(
              (String) optionsMap.get("ics"), false));

        if (optionsMap.containsKey("am") && ArgValues.parseBoolean(
                (String) optionsMap.get("am"), false) == true) {
            (options).setMirrorDirection(2);
        }

        // Checked after "am", so an explicit "md" wins: with am=true and md=1 the direction is
        // first set to 2, then to 1.
        if (optionsMap.containsKey("md")) {
            (options).setMirrorDirection(ArgValues.parseInt(
                  (String) optionsMap.get("md"), 0));
        }

        (options).deleteOrphans = ArgValues.parseBoolean(
              (String) optionsMap.get("du"), false);

        (options).ignoreDuplicates = ArgValues.parseBoolean(
              (String) optionsMap.get("id"), false);

        (options).keepCompressed = ArgValues.parseBoolean(
              (String) optionsMap.get("cc"), false);

        (options).preserveOwner = ArgValues.parseBoolean(
              (String) optionsMap.get("owm"), false);

        if (optionsMap.containsKey("im")) {
            (options).setIncludePatterns(ArgValues.parseString(
                  (String) optionsMap.get("im"), ""));
        }

        if (optionsMap.containsKey("em")) {
            (options).setExcludePatterns(ArgValues.parseString(
                  (String) optionsMap.get("em"), ""));
        }

        (options).limitHistory = ArgValues.parseBoolean(
              (String) optionsMap.get("ifl"), false);

        // Without "lic" or "lit" the history count and unit keep the values SyncJob starts with.
        if (optionsMap.containsKey("lic")) {
            (options).historyCount = ArgValues.parseInt(
                  (String) optionsMap.get("lic"), 1);
        }

        if (optionsMap.containsKey("lit")) {
            (options).historyUnit = ArgValues.parseInt(
                  (String) optionsMap.get("lit"), 0);
        }

        if (optionsMap.containsKey("lfxp")) {
            (options).lockFileExcluded = ArgValues.parseBoolean(
                  (String) optionsMap.get("lfxp"), false);
        }
        // Assigned only after every key is applied, so the field never holds a half-filled job.
        this.options = options;
    }

    public final String getOptionsString() {
        String optionsString = "" + super.getOptionsString();
        if (this.options != null) {
            if (optionsString.length() > 0) {
                optionsString += ",";
            }
            optionsString += options.toOptionString();
        }
        return optionsString;
    }

}
