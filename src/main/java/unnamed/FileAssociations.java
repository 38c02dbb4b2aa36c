/*
 * Loads and saves assoc.prop in the application config directory, which holds per-extension
 * program associations and several filter lists. load() reads the file, sorts its keys and routes
 * each by prefix: ext. keys become Association vectors in extensionAssociations, skip., ascii. and
 * priority. values fill the FilterSets sets, and sfp., sdp. and host.allowed. values fill static
 * lists. save() rebuilds the properties from that state and writes them back. The filter state is
 * static and shared, while load() replaces the single instance getInstance() hands out. File and
 * directory regexes are compiled on first use and cached by pattern string.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileAssociations {
	private static Log log = LogFactory.getLog(FileAssociations.class);
	public static final String FILE_ASSOCIATION_FILE_NAME = "assoc.prop";
	public static final String FILTER_SKIP_PREFIX = "skip.";
	public static final String FILTER_ASCII_PREFIX = "ascii.";
	public static final String EXTENSION_ASSOCIATION_PREFIX = "ext.";
	public static final String FILTER_FILE_PATTERN_PREFIX = "sfp.";
	public static final String FILTER_DIR_PATTERN_PREFIX = "sdp.";
	public static final String FILTER_PRIORITY_PREFIX = "priority.";
	public static final String EXTRA_ALLOWD_HOSTNAME = "host.allowed.";

	private static FileEntry associationFile = null;

	private static FileAssociations instance = null;
	/**
	 * Raw regex strings; load() swaps in new synchronized lists, and the setters store the
	 * caller's list itself.
	 */
	private static List filePatterns = Collections.synchronizedList(new ArrayList());
	private static List dirPatterns = Collections.synchronizedList(new ArrayList());
	private static List allowedHosts = Collections.synchronizedList(new ArrayList());

	// compiled pattern caches, keyed by the pattern string
	private static Hashtable filePatternCache = new Hashtable();
	private static Hashtable dirPatternCache = new Hashtable();

	/**
	 * Holds the loaded file contents until save() replaces it with a freshly built set.
	 */
	private Properties properties = new Properties();

	// associations are stored in a hashtable of vectors. Extension
	// is used as a key. Each vector contains association objects.

	public Hashtable extensionAssociations = new Hashtable();


	/**
	 * Return all the associations that are associated with a particular file extension. A default
	 * entry is added when the list does not contain one yet.
	 *
	 * @param ext
	 *            the extension being asked
	 * @return a vector of associations.
	 */
	public final Vector getAssociations(String ext) {
		// Ensures the returned vector holds an Association of type 2, registering a new vector for
		// an unknown extension; it is the stored vector, so callers' changes reach save().
		Vector v = null;

		if ((v = (Vector) extensionAssociations.get(ext)) == null) {
			v = new Vector();
			v.add(new Association(null, null, null, 2));
			extensionAssociations.put(ext, v);
		}

		boolean b = false;

		for (Iterator iter = v.iterator(); iter.hasNext();) {
			Association a = (Association) iter.next();

			if (a.type == 2) {
				b = true;

				break;
			}
		}

		if (!b) {
			v.add(new Association(null, null, null, 2));
		}

		return v;
	}


	public static boolean isSkipped(String name) {
		return FilterSets.SKIP.matches(name);
	}


	public static boolean isAscii(String name) {
		return FilterSets.ASCII.matches(name);
	}


	public static boolean matchesFilePattern(String fileName) {
		// Each non-empty pattern must match the whole name because matches() is used; UNICODE_CASE
		// alone does not fold case, so matching is case-sensitive. The first hit returns true.
		for (int i = 0; i < filePatterns.size(); i++) {
			String patternStr = (String) filePatterns.get(i);

			if ((patternStr != null) && (!patternStr.equals(""))) {
				Pattern pattern = (Pattern) filePatternCache.get(patternStr);

				if (pattern == null) {
					pattern = Pattern.compile(patternStr, Pattern.UNICODE_CASE);
					filePatternCache.put(patternStr, pattern);
				}

				Matcher m = pattern.matcher(fileName);

				if (m.matches()) {
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Same steps as matchesFilePattern, over dirPatterns with its own compiled cache.
	 */
	public static boolean matchesDirPattern(String name) {
		for (int i = 0; i < dirPatterns.size(); i++) {
			String patternStr = (String) dirPatterns.get(i);

			if ((patternStr != null) && (!patternStr.equals(""))) {
				Pattern pattern = (Pattern) dirPatternCache.get(patternStr);

				if (pattern == null) {
					pattern = Pattern.compile(patternStr, Pattern.UNICODE_CASE);
					dirPatternCache.put(patternStr, pattern);
				}

				Matcher m = pattern.matcher(name);

				if (m.matches()) {
					return true;
				}
			}
		}

		return false;
	}


	public static void setSkipList(List l) {
		// Replaces the set rather than adding to it; each entry loses one leading '*' and then one
		// leading '.', so '*.txt', '.txt' and 'txt' all store as 'txt'. setPriorityList and
		// setAsciiList do the same.
		FilterSets.SKIP = FilterSets.create();

		for (int i = 0; i < l.size(); i++) {
			String s = (String) l.get(i);

			if (s == null) {
				continue;
			}

			if (s.startsWith("*")) {
				s = s.substring(1);
			}

			if (s.startsWith(".")) {
				s = s.substring(1);
			}

			FilterSets.SKIP.add(s);
		}
	}


	public static List getSkipList() {
		return FilterSets.SKIP.getEntries();
	}


	public static List getFilePatterns() {
		return filePatterns;
	}


	public static void setFilePatterns(List l) {
		// No copy is made, so the caller's list becomes the one matchesFilePattern and save()
		// read.
		filePatterns = l;
	}


	public static List getAllowedHosts() {
		return allowedHosts;
	}


	public static void setAllowedHosts(List l) {
		allowedHosts = l;
	}


	public static List getDirPatterns() {
		return dirPatterns;
	}


	public static void setDirPatterns(List l) {
		dirPatterns = l;
	}


	public static List getPriorityList() {
		return FilterSets.PRIORITY.getEntries();
	}


	public static void setPriorityList(List l) {
		FilterSets.PRIORITY = FilterSets.create();

		for (int i = 0; i < l.size(); i++) {
			String s = (String) l.get(i);

			if (s == null) {
				continue;
			}

			if (s.startsWith("*")) {
				s = s.substring(1);
			}

			if (s.startsWith(".")) {
				s = s.substring(1);
			}

			FilterSets.PRIORITY.add(s);
		}
	}


	public static void setAsciiList(List l) {
		FilterSets.ASCII = FilterSets.create();

		for (int i = 0; i < l.size(); i++) {
			String s = (String) l.get(i);

			if (s == null) {
				continue;
			}

			if (s.startsWith("*")) {
				s = s.substring(1);
			}

			if (s.startsWith(".")) {
				s = s.substring(1);
			}

			FilterSets.ASCII.add(s);
		}
	}


	public static List getAsciiList() {
		return FilterSets.ASCII.getEntries();
	}


	private static FileEntry getAssociationFile() {
		// Built once from AppPaths.getConfigDir() and reused by load() and save().
		if (associationFile == null) {
			associationFile = FileEntry.fromFile(new File(AppPaths.getConfigDir(), FILE_ASSOCIATION_FILE_NAME));
		}

		return associationFile;
	}


	public static FileAssociations load() {
		getAssociationFile();
		// The instance is replaced even if reading then fails.
		instance = new FileAssociations();

		try {
			// Any exception from opening, reading or constructing ConfigProperties lands in the
			// catch below.
			instance.properties.load(getAssociationFile().openInputStream());
			new ConfigProperties(instance.properties);
		}

		catch (Exception ex) {
			// No associations are loaded; the default ASCII extensions are added, the file is
			// rewritten, and the static lists and other filter sets keep what they held.
			log.error("Error loading DalriNex file association and filters file\n" + ex.getMessage());
			addDefaultAsciiExtensions();
			instance.save();

			return instance;
		}

		ArrayList asciiList = new ArrayList();
		ArrayList skipList = new ArrayList();
		ArrayList priorityList = new ArrayList();
		// Fresh lists so patterns and hosts from an earlier load do not accumulate.
		filePatterns = Collections.synchronizedList(new ArrayList());
		dirPatterns = Collections.synchronizedList(new ArrayList());
		allowedHosts = Collections.synchronizedList(new ArrayList());

		String[] keys = new String[instance.properties.keySet().size()];
		int k = 0;

		for (Iterator iter = instance.properties.keySet().iterator(); iter.hasNext();) {
			String s = (String) iter.next();
			keys[k++] = s;
		}

		// Sorting puts keys of one extension and one entry id next to each other, which the inner
		// loop relies on; it is a string sort, so 'skip.10' precedes 'skip.2' and list order
		// follows.
		Arrays.sort(keys);
		Vector v = null;
		// Prefix of the entry last parsed; starts as text no ext. key begins with, so the first
		// entry is always read.
		String lastPrefix = "n";

		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];

			if (key.startsWith(EXTENSION_ASSOCIATION_PREFIX)) {
				int index;

				// The extension is the text between 'ext.' and the next dot: 'ext.txt.0.name'
				// gives 'txt', while 'ext.tar.gz.0.name' gives 'tar'.
				if ((index = key.substring(EXTENSION_ASSOCIATION_PREFIX.length()).indexOf(".")) >= 0) {
					String ext = key.substring(EXTENSION_ASSOCIATION_PREFIX.length())
							.substring(0, index);
					String prefix = EXTENSION_ASSOCIATION_PREFIX + ext + ".";

					// Any earlier vector for this extension is replaced.
					v = new Vector();
					instance.extensionAssociations.put(ext, v);

					// Consumes every key with this extension's prefix; at the first key outside
					// it, i steps back so the outer loop's increment revisits that key.
					for (; i < keys.length; i++) {
						if (!keys[i].startsWith(prefix)) {
							i--;

							break;
						}

						// Skips the other keys of an entry already read, such as its name and path
						// after its exec key.
						if (keys[i].startsWith(lastPrefix)) {
							continue;
						}

						int e;

						// The id runs to the next dot: 'ext.txt.0.exec' gives '0' and lastPrefix
						// 'ext.txt.0.', after which all four fields are fetched directly.
						if ((e = keys[i].indexOf(".", prefix.length())) >= 0) {
							String id = keys[i].substring(prefix.length(), e);
							lastPrefix = prefix + id + ".";

							String name = instance.properties.getProperty(lastPrefix + "name");
							String path = instance.properties.getProperty(lastPrefix + "path");
							String param = instance.properties.getProperty(lastPrefix + "param");
							int execAs = 0;
							String s = instance.properties.getProperty(lastPrefix + "exec");

							// 'T' maps to 1 and 'F' to 0; anything else, including the numbers
							// save() writes, goes through ArgValues.parseInt with 0 as fallback.
							if (s != null) {
								if (s.equals("T")) {
									execAs = 1;
								}

								else if (s.equals("F")) {
									execAs = 0;
								}

								else {
									execAs = ArgValues.parseInt(s, 0);
								}
							}

							// An entry of type 0 without a path, such as exec 'F' with an empty
							// path, adds nothing.
							if ((execAs != 0) || ((path != null) && (!path.equals("")))) {
								Association a = new Association(name, path, param, execAs);
								((Vector) instance.extensionAssociations.get(ext)).add(a);
							}
						}
					}
				}

				else {
					// Reached for a key like 'ext.txt' with no dot after the extension.
					log.error("file association file error");
				}

				continue;
			}

			String s;

			if (key.startsWith(FILTER_SKIP_PREFIX)) {
				if ((s = instance.properties.getProperty(key)) != null) {
					skipList.add(s);
				}

				continue;
			}

			if (key.startsWith(FILTER_ASCII_PREFIX)) {
				if ((s = instance.properties.getProperty(key)) != null) {
					asciiList.add(s);
				}

				continue;
			}

			if (key.startsWith(FILTER_FILE_PATTERN_PREFIX)) {
				if ((s = instance.properties.getProperty(key)) != null) {
					filePatterns.add(s);
				}

				continue;
			}

			if (key.startsWith(FILTER_DIR_PATTERN_PREFIX)) {
				if ((s = instance.properties.getProperty(key)) != null) {
					dirPatterns.add(s);
				}

				continue;
			}

			if (key.startsWith(FILTER_PRIORITY_PREFIX)) {
				if ((s = instance.properties.getProperty(key)) != null) {
					priorityList.add(s);
				}

				continue;
			}

			if (key.startsWith(EXTRA_ALLOWD_HOSTNAME)) {
				if ((s = instance.properties.getProperty(key)) != null) {
					allowedHosts.add(s);
				}

				continue;
			}
		}

		// An empty ascii list adds the defaults to the existing set instead of replacing it, and
		// an empty priority list only adds 'sfv'; the skip set is always replaced, even by an
		// empty list.
		if (asciiList.size() == 0) {
			addDefaultAsciiExtensions();
		}

		else {
			setAsciiList(asciiList);
		}

		if (priorityList.size() == 0) {
			FilterSets.PRIORITY.add("sfv");
		}

		else {
			setPriorityList(priorityList);
		}

		setSkipList(skipList);
		log.debug("association loaded.");

		return instance;
	}


	/**
	 * Not synchronized; the first call runs load() and reads the file.
	 */
	public static FileAssociations getInstance() {
		if (instance == null) {
			return load();
		}

		return instance;
	}


	private static void addDefaultAsciiExtensions() {
		// Stored without a leading dot, the same form setAsciiList produces.
		FilterSets.ASCII.add("asp");
		FilterSets.ASCII.add("bat");
		FilterSets.ASCII.add("c");
		FilterSets.ASCII.add("cfm");
		FilterSets.ASCII.add("cgi");
		FilterSets.ASCII.add("cpp");
		FilterSets.ASCII.add("css");
		FilterSets.ASCII.add("dhtml");
		FilterSets.ASCII.add("diz");
		FilterSets.ASCII.add("h");
		FilterSets.ASCII.add("htm");
		FilterSets.ASCII.add("html");
		FilterSets.ASCII.add("ini");
		FilterSets.ASCII.add("mak");
		FilterSets.ASCII.add("nfo");
		FilterSets.ASCII.add("pas");
		FilterSets.ASCII.add("php");
		FilterSets.ASCII.add("php3");
		FilterSets.ASCII.add("pl");
		FilterSets.ASCII.add("py");
		FilterSets.ASCII.add("rb");
		FilterSets.ASCII.add("rhtml");
		FilterSets.ASCII.add("sfv");
		FilterSets.ASCII.add("shtm");
		FilterSets.ASCII.add("shtml");
		FilterSets.ASCII.add("tcl");
		FilterSets.ASCII.add("txt");
		FilterSets.ASCII.add("xml");
		FilterSets.ASCII.add("xhtml");
		FilterSets.ASCII.add("yml");
	}


	@SuppressWarnings("unchecked")
	public final void save() {
		// Starting from empty properties means entries removed from the state are not written
		// again.
		properties = new Properties();

		Association a;

		for (Iterator exts = extensionAssociations.keySet().iterator(); exts.hasNext();) {
			String ext = (String) exts.next();
			Vector v = (Vector) extensionAssociations.get(ext);

			for (int i = 0; i < v.size(); i++) {
				a = (Association) v.get(i);

				try {
					// Keys follow ext.<extension>.<formatted index>.<field>, the layout load()
					// parses, and exec holds the numeric type.
					properties.put(EXTENSION_ASSOCIATION_PREFIX + ext + "." + IndexFormatter.format(i, v.size())
							+ ".name", a.name);

					if (a.path != null) {
						properties.put(EXTENSION_ASSOCIATION_PREFIX + ext + "."
								+ IndexFormatter.format(i, v.size()) + ".path", a.path);
					}

					if (a.parameters != null) {
						properties.put(EXTENSION_ASSOCIATION_PREFIX + ext + "." + IndexFormatter.format(i, v.size())
								+ ".param", a.parameters);
					}

					properties.put(EXTENSION_ASSOCIATION_PREFIX + ext + "." + IndexFormatter.format(i, v.size())
							+ ".exec", String.valueOf(a.type));
				}

				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		List l = getAsciiList();

		for (int i = 0; i < l.size(); i++) {
			// List keys use plain decimal indexes, read back by load() in string order of the
			// keys.
			properties.put(FILTER_ASCII_PREFIX + String.valueOf(i), (String) l.get(i));
		}

		l = getSkipList();

		for (int i = 0; i < l.size(); i++) {
			properties.put(FILTER_SKIP_PREFIX + String.valueOf(i), (String) l.get(i));
		}

		l = getFilePatterns();

		for (int i = 0; i < l.size(); i++) {
			properties.put(FILTER_FILE_PATTERN_PREFIX + String.valueOf(i), (String) l.get(i));
		}

		l = getDirPatterns();

		for (int i = 0; i < l.size(); i++) {
			properties.put(FILTER_DIR_PATTERN_PREFIX + String.valueOf(i), (String) l.get(i));
		}

		l = getPriorityList();

		for (int i = 0; i < l.size(); i++) {
			properties.put(FILTER_PRIORITY_PREFIX + String.valueOf(i), (String) l.get(i));
		}

		l = getAllowedHosts();

		for (int i = 0; i < l.size(); i++) {
			properties.put(EXTRA_ALLOWD_HOSTNAME + String.valueOf(i), (String) l.get(i));
		}

		try {
			// Write errors are logged, not thrown.
			properties.store(getAssociationFile().openOutputStream(),
				"associations, skip list, and ascii list file.");
			log.debug("association saved.");
		}

		catch (FileNotFoundException ex) {
			log.error(ex);
		}

		catch (IOException ex) {
			log.error(ex);
		}
	}
}
