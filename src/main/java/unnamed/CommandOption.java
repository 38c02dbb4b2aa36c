/*
 * Carries a system command for a task option of type 10, read from the "cmd" option and written
 * back as an encoded "cmd=" pair after the superclass's options.
 */
package unnamed;

import java.util.HashMap;

/**
 * Options for program call action.
 */
public final class CommandOption extends TaskOption {

    /**
     * System command to call.
     */
    public String command = null;

    {
        this.type = 10;
    }

    @SuppressWarnings("unchecked")
    public final void applyOptions(final HashMap optionsMap) {
        super.applyOptions(optionsMap);
        if (optionsMap.containsKey("cmd")) {
            // Stored as given, without going through ArgValues parsing.
            this.command = (String) optionsMap.get("cmd");
        }
    }

    public final String getOptionsString() {
        String optionsString = "" + super.getOptionsString();
        // An empty command is skipped like null, so no bare "cmd=" is written.
        if (this.command != null && !this.command.equals("")) {
            if (optionsString.length() > 0) {
                optionsString += ",";
            }
            final String encodedCmd = ArgValues.encodeValue(this.command);
            optionsString += "cmd=" + encodedCmd;
        }
        return optionsString;
    }
}
