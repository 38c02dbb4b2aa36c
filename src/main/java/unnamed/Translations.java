/*
 * Looks up user-visible strings in the strings resource bundle after normalising the key: it is
 * trimmed and each whitespace character becomes an underscore, so "Grant Access Permission" is
 * looked up as "Grant_Access_Permission". getMessage tries the backup bundle next and otherwise
 * returns the original key. getFormattedMessage fills in MessageFormat arguments.
 */
package unnamed;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class Translations {
	public static String PRO_PREFIX = "(PRO) ";
	public static String ENTERPRISE_PREFIX = "(Enterprise) ";
	
    /**
     * A single formatter is shared by every call, so each getFormattedMessage replaces its
     * pattern, while the locale set through setLocale stays in effect.
     */
    private static MessageFormat messageFormat = new MessageFormat("");
	public static void setLocale(Locale locale) {
		messageFormat.setLocale(locale);
	}
    public static String getFormattedMessage(String key, Object... args) {
    	// res keeps the original, un-normalised key, so a missing translation returns the key
    	// without formatting.
    	String res = key;
    	try {
    		key = key.trim().replaceAll("\\s", "_");
    		messageFormat.applyPattern(ResourceBundle.getBundle("resources/bundle/strings").getString(key));
    		res = messageFormat.format(args);
    	} catch (Exception ex) {
    		System.out.println("Missing translation: " + key);
    	}
    	return res;
    }
	
    /**
     * Returns the translated strings associated with the given key. 
     */
	public static String getMessage(String key) {
        if (key == null) {
            return null;
        }

        // The original key is the final fallback when neither bundle has an entry.
        String res = key;
        try {
			key = key.trim().replaceAll("\\s", "_");
            res = ResourceBundle.getBundle("resources/bundle/strings").getString(key);
        } catch (Exception ex) {
        	try {
        		key = key.trim().replaceAll("\\s", "_");
        		res = ResourceBundle.getBundle("resources/bundle/backup").getString(key);
        	} catch (Exception ex2) {
        		System.out.println("Missing translation: " + key);
        		ex2.printStackTrace();
        	}
        }

        return res;
	}

	/**
	 * Returns true if the given string is not null and not blank
	 */
	public static boolean isBlank(String val) {
		return (val != null && !val.trim().equals("")) ? true : false; 
	}

}
