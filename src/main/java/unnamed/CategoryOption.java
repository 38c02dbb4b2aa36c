/*
 * Holds a category name for a task option of type 5. applyOptions reads it from the parsed option
 * map under "cat", and getOptionsString appends it as an encoded "cat=" pair after the
 * superclass's options.
 */
package unnamed;

import java.util.HashMap;

/**
 * Options for category actions.
 *
 */
public final class CategoryOption extends TaskOption {

    {
        this.type = 5;
    }

    /**
     * Stores the category name.
     */
    public String category = null;

    @SuppressWarnings("unchecked")
    public final void applyOptions(final HashMap optionsMap) {
        super.applyOptions(optionsMap);
        if (optionsMap.containsKey("cat")) {
            this.category = ArgValues.parseString(
                    (String) optionsMap.get("cat"),
                    "0");
        }
    }

    public final String getOptionsString() {
        String optionsString = "" + super.getOptionsString();
        if (this.category != null) {
            // A comma is added only when the superclass produced text, so the result never starts
            // with a separator.
            if (optionsString.length() > 0) {
                optionsString += ",";
            }
            // encode characters which may cause problems during reading
            final String encodedCat = ArgValues.encodeValue(this.category);
            optionsString += "cat=" + encodedCat;
        }
        return optionsString;
    }
}
