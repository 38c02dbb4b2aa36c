/*
 * Filters files by lower-cased extension, both for a Swing file chooser through accept(File) and
 * for java.io listings through accept(File, String), with a mode that decides whether files,
 * directories or both may pass. Extensions are stored as the keys of a Hashtable. getDescription
 * builds a label from the description and those keys and caches it until addExtension or
 * setDescription clears the cache.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * Simple extension-based file filter that can be used in a {@link JFileChooser}
 */
public final class ExtensionFileFilter extends FileFilter implements FilenameFilter {
	
	public static final int ACCEPT_FILE_ONLY = 0;
	public static final int ACCEPT_DIRECTORY_ONLY = 1;
	public static final int ACCEPT_BOTH_FILE_DIR = 2;
	
	private Hashtable extensions = null;
	private String description = null;
	private String cachedDescription = null;
	// whether the extension list is shown even when a description is set
	private boolean descriptionOnly = true;
	/**
	 * Nothing in this class changes the mode, so both files and directories are considered under
	 * the default.
	 */
	private int filterMode = ACCEPT_BOTH_FILE_DIR;
	
    /**
     * Creates a filter instance
     */
	public ExtensionFileFilter() {
		extensions = new Hashtable();
	}

	
	/**
	 * Returns whether this filter accepts the specified file or dir
	 */
   @Override
   public final boolean accept(File f) {
  	 	if (f == null) {
  	 		return false;
  	 	}
   	  
  	    if (f.isDirectory()) {
  	    	if (filterMode == ACCEPT_DIRECTORY_ONLY || filterMode == ACCEPT_BOTH_FILE_DIR) {
  	    		return true;
  	    	} else {
  	    		return false;
  	    	}
  	    }

  	    if (filterMode == ACCEPT_FILE_ONLY || filterMode == ACCEPT_BOTH_FILE_DIR) {
	    	// A file passes only when it has an extension registered through addExtension; for
	    	// example, "Report.TXT" yields "txt" and matches after addExtension("TXT").
	    	String extension = ExtensionFileFilter.getExtension(f);
	    	if (extension != null && extensions.get(ExtensionFileFilter.getExtension(f)) != null) {
	    	        return true;
	    	}  	    		
  	    } else {
  	    	return false;
  	    }

   	    return false;
   }
   
   /**
    * Returns the extension of the specified file, if any
    */
   private static String getExtension(File f) {
   		if (f == null) {
   			return null;
   		}
   		String ext = null;
   		String s = f.getName();
   		int i = s.lastIndexOf('.');
	
   		// A dot at index 0 (".profile") or at the very end ("name.") gives no extension, so such
   		// files never match in accept(File).
   		if (i > 0 &&  i < s.length() - 1) {
   			ext = s.substring(i+1).toLowerCase();
   		}
   		return ext;
   }
	
   /**
    * Adds a specific extension to this filter
    */
   public final void addExtension(String extension) {
  		if (extensions == null) {
  			extensions = new Hashtable(5);
   		}
  		// Keys are lower-cased to match what getExtension returns; the stored value only serves as
  		// a non-null marker for the lookup.
  		extensions.put(extension.toLowerCase(), this);
  		cachedDescription = null;
   }
   
   /**
    * Returns this filter's description
    */
   @Override
   public final String getDescription() {
	   if (cachedDescription == null) {
		   // With descriptionOnly true the label is the description followed by the extensions, as
		   // in "Text | (*.txt, *.log)", or just "(*.txt)" when there is no description. The keys
		   // appear in Hashtable enumeration order, not in the order they were added.
		   if (description == null || descriptionOnly) {
			   cachedDescription = (description == null) ? "(" : description + " | (";
			   Enumeration keys = extensions.keys();
			   if (keys != null) {
				   if (keys.hasMoreElements()) {
					   cachedDescription += "*." + (String) keys.nextElement();
					   while (keys.hasMoreElements()) {
						   cachedDescription += ", *." + (String) keys.nextElement(); 	
					   }
				   }
			   }
			   cachedDescription += ")";
		   } else {
			   cachedDescription = description;
		   }
	   }
        return cachedDescription;
   }
   
   /**
    * Sets this filter's description
    */
   public final void setDescription(String description) {
  		this.description = description;
  		cachedDescription = null;
   }
   

   @Override
   public final boolean accept(File dir, String name) {
	   if (filterMode == ACCEPT_BOTH_FILE_DIR || filterMode == ACCEPT_FILE_ONLY) {
	       	// Here an empty extension set accepts every name, whereas accept(File) then accepts no
	       	// plain files.
	       	if (extensions.isEmpty()) {
	       	        return true;
	       	}

	       	// ext starts as the whole name, so a name without a usable dot is looked up as it
	       	// stands and is not lower-cased.
	       	String ext = name;
	     	int i = name.lastIndexOf('.');
	       
	   		if (i > 0 &&  i < name.length() - 1) {
	   			ext = name.substring(i+1).toLowerCase();
	   		}
	   		
	        if (ext != null && extensions.get(ext) != null) {
	            return true;
	        }
	        return false;
	   } else {
	       	// In directory-only mode a name passes only when it resolves to an existing directory
	       	// under dir.
	       	File f = new File(dir, name);
	       	
	        if (f.isDirectory()) {
            	return true;
            }
	        return false;
	   }
   }
   
}
