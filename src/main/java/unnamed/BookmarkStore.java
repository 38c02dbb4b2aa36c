package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jets3t.service.model.S3Bucket;

/**
 * The per-user state of the user interface, one instance, saved as a
 * properties file in the config folder ({@link #STATE_FILE}): window size and
 * split positions, the open tabs, the visible columns, the search histories,
 * the folder bookmarks, folder history and mounted buckets of each site, and
 * the settings of the online bookmarks (site, folder and category used to
 * commit or retrieve the bookmarks).
 * <p>
 * The site manager's sites themselves are kept by {@link BookmarkStore2}.
 * The instance is read on first use; {@link #save()} writes it back.
 */
public class BookmarkStore
{
	private static Log log = LogFactory.getLog(BookmarkStore.class);

	public static final String STATE_FILE = "state.prop";

	/** Columns of the local file table (name, size, type, date). */
	public static final int LOCAL_COLUMN_COUNT = 4;
	/** Columns of the remote file table (name ... attributes). */
	public static final int REMOTE_COLUMN_COUNT = 8;

	/**
	 * Created and loaded under the class lock in getInstance; resetInstance drops it so the file
	 * is read again.
	 */
	private static BookmarkStore instance = null;

	// ---- main window
	public int windowWidth = 1024;
	public int windowHeight = 768;
	/** Divider between the file panels and the queue; 0 = not set. */
	public int splitTop = 0;
	/** Divider between the left and right file panels; negative = preferred sizes. */
	public int splitMain = -1;
	/** Divider of the queue panel; 0 = not set. */
	public int splitBot = 0;
	/** Divider of the quick connect bar; negative = preferred sizes. */
	public int splitSearch = -1;

	// ---- tabs
	public List<TabState> leftTabs = new ArrayList<TabState>();
	public List<TabState> rightTabs = new ArrayList<TabState>();
	private int selectedLeftTab = 0;
	private int selectedRightTab = 0;

	// ---- visible columns (Integer column indexes, in order)
	public List localColumns = defaultColumns();
	/**
	 * Both sides start with columns 0 to 3, because defaultColumns counts LOCAL_COLUMN_COUNT, so
	 * the remote table shows 4 of its 8 columns at first.
	 */
	public List remoteColumns = defaultColumns();

	// ---- search histories (String, oldest first)
	/** Folders searched in (SearchDialog). */
	public List pendingSites = new ArrayList();
	/** File name patterns searched for (SearchDialog). */
	public List favorites = new ArrayList();
	/** Texts searched for (SearchDialog contents, FindDialog). */
	public List recentSites = new ArrayList();

	/** Time stamp of the last restored queue (RestoreQueueDialog). */
	public long restoreTimestamp = 0;

	// ---- online bookmarks (BookmarkDialog)
	/** Site the bookmark file is committed to and retrieved from. */
	public String siteId = null;
	/** Remote folder of the bookmark file. */
	public String remotePath = null;
	/** Category the bookmarks are committed from and retrieved into. */
	public String bookmarksCategory = null;
	/** Retrieve the bookmarks on start. */
	public boolean autoRetrieve = false;

	// ---- per site, by site id
	private final Map<String, List<String>> bookmarks = new HashMap<String, List<String>>();
	private final Map<String, List<String>> histories = new HashMap<String, List<String>>();
	private final Map<String, Hashtable> mountedBuckets = new HashMap<String, Hashtable>();

	/**
	 * Synchronized so two threads cannot both create and load an instance; a missing or unreadable
	 * file leaves the defaults.
	 */
	public static synchronized BookmarkStore getInstance()
	{
		if (instance == null)
		{
			instance = new BookmarkStore();
			instance.load();
		}
		return instance;
	}

	/**
	 * Drops the instance; the next {@link #getInstance()} reads the file again.
	 */
	public static synchronized void resetInstance()
	{
		instance = null;
	}

	public static File getStateFile()
	{
		return new File(AppPaths.getConfigDir(), STATE_FILE);
	}

	private static List defaultColumns()
	{
		List columns = new ArrayList();
		for (int i = 0; i < LOCAL_COLUMN_COUNT; i++)
		{
			columns.add(Integer.valueOf(i));
		}
		return columns;
	}

	public boolean isAutoRetrieve()
	{
		return autoRetrieve;
	}

	/**
	 * Index of the tab selected when the state was saved.
	 */
	public int getSelectedTab(boolean left)
	{
		return left ? selectedLeftTab : selectedRightTab;
	}

	/**
	 * Keeps the tabs of one side and the selected one.
	 */
	public synchronized void setTabs(boolean left, List<TabState> tabs, int selected)
	{
		// Copied so later changes to the caller's list do not change the saved tabs; a negative
		// selection, such as -1 for none, is kept as 0.
		List<TabState> copy = new ArrayList<TabState>(tabs);
		if (left)
		{
			leftTabs = copy;
			selectedLeftTab = Math.max(selected, 0);
		}
		else
		{
			rightTabs = copy;
			selectedRightTab = Math.max(selected, 0);
		}
	}

	/**
	 * Number of columns of the file table of one side.
	 */
	public int getColumnCount(boolean local)
	{
		return local ? LOCAL_COLUMN_COUNT : REMOTE_COLUMN_COUNT;
	}

	/**
	 * True if the column is shown in the file tables of one side.
	 */
	public boolean containsColumn(boolean local, int column)
	{
		return (local ? localColumns : remoteColumns).contains(Integer.valueOf(column));
	}

	/**
	 * The folder bookmarks of a site ("0" the local computer): a live list
	 * of paths, saved with the store.
	 */
	public synchronized List<String> getBookmarks(String siteId)
	{
		return listOf(bookmarks, siteId);
	}

	/**
	 * The folder history of a site: a live list of paths, saved with the store.
	 */
	public synchronized List<String> getHistory(String siteId)
	{
		return listOf(histories, siteId);
	}

	/**
	 * The buckets mounted into an S3 site (bucket name to
	 * {@link S3Bucket}): a live table, saved with the store.
	 */
	public synchronized Hashtable getEncryptedBookmarks(String siteId)
	{
		// Created on first use and kept, so buckets the caller puts in the returned table are
		// saved with the store.
		Hashtable table = mountedBuckets.get(siteId);
		if (table == null)
		{
			table = new Hashtable();
			mountedBuckets.put(siteId, table);
		}
		return table;
	}

	private static List<String> listOf(Map<String, List<String>> map, String siteId)
	{
		List<String> list = map.get(siteId);
		if (list == null)
		{
			// Synchronized because the list is handed out live; writeSiteLists and lastEntries
			// lock on it while reading it.
			list = Collections.synchronizedList(new ArrayList<String>());
			map.put(siteId, list);
		}
		return list;
	}

	/**
	 * Reads the saved state, if any.
	 */
	private void load()
	{
		File file = getStateFile();
		if (!file.exists())
			return;
		Properties props = new Properties();
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			// readFrom runs only after the whole file has parsed; if reading fails, every field
			// keeps its default.
			props.load(in);
			readFrom(props);
		}
		catch (IOException e)
		{
			log.error("Failed to load the window state from " + file, e);
		}
		finally
		{
			IoUtils.closeQuietly(in);
		}
	}

	/**
	 * Writes the state to the config folder.
	 */
	public synchronized void save()
	{
		File file = getStateFile();
		Properties props = new Properties();
		// The properties are built before the try, so only storing can fail; that failure is
		// logged, not passed to the caller.
		writeTo(props);
		try
		{
			new ConfigProperties(props).storeTo(file, AppPaths.PROD_CONFIG_FORMAL_NAME + " window state");
		}
		catch (IOException e)
		{
			log.error("Failed to save the window state to " + file, e);
		}
	}

	private void writeTo(Properties p)
	{
		p.setProperty("window.width", String.valueOf(windowWidth));
		p.setProperty("window.height", String.valueOf(windowHeight));
		p.setProperty("split.top", String.valueOf(splitTop));
		p.setProperty("split.main", String.valueOf(splitMain));
		p.setProperty("split.bottom", String.valueOf(splitBot));
		p.setProperty("split.search", String.valueOf(splitSearch));

		writeTabs(p, "tabs.left.", leftTabs);
		writeTabs(p, "tabs.right.", rightTabs);
		p.setProperty("tabs.left.selected", String.valueOf(selectedLeftTab));
		p.setProperty("tabs.right.selected", String.valueOf(selectedRightTab));

		p.setProperty("columns.local", joinColumns(localColumns));
		p.setProperty("columns.remote", joinColumns(remoteColumns));

		// Only the latest MAX_HISTORY entries of each search history are saved; the lists in
		// memory keep all of theirs.
		writeList(p, "search.path.", lastEntries(pendingSites));
		writeList(p, "search.name.", lastEntries(favorites));
		writeList(p, "search.text.", lastEntries(recentSites));

		p.setProperty("queue.restoreTimestamp", String.valueOf(restoreTimestamp));

		// Null settings get no key, and a missing key reads back as null, so null survives a save
		// and a reload.
		if (siteId != null)
			p.setProperty("online.siteId", siteId);
		if (remotePath != null)
			p.setProperty("online.remotePath", remotePath);
		if (bookmarksCategory != null)
			p.setProperty("online.category", bookmarksCategory);
		// A missing or unrecognised value reads back as false.
		p.setProperty("online.autoRetrieve", String.valueOf(autoRetrieve));

		writeSiteLists(p, "bookmarks.", bookmarks);
		writeSiteLists(p, "history.", histories);
		// Only the bucket names are saved, sorted so the indexes do not follow hash order; a
		// reload rebuilds each as new S3Bucket(name).
		for (Map.Entry<String, Hashtable> e : mountedBuckets.entrySet())
		{
			List names = new ArrayList(e.getValue().keySet());
			Collections.sort(names);
			writeList(p, "buckets." + e.getKey() + ".", names);
		}
	}

	private void readFrom(Properties p)
	{
		windowWidth = getInt(p, "window.width", windowWidth);
		windowHeight = getInt(p, "window.height", windowHeight);
		splitTop = getInt(p, "split.top", splitTop);
		splitMain = getInt(p, "split.main", splitMain);
		splitBot = getInt(p, "split.bottom", splitBot);
		splitSearch = getInt(p, "split.search", splitSearch);

		// With no saved tabs, this is an empty list, not the previous tabs.
		leftTabs = readTabs(p, "tabs.left.");
		rightTabs = readTabs(p, "tabs.right.");
		// Not checked against the number of tabs read.
		selectedLeftTab = getInt(p, "tabs.left.selected", 0);
		selectedRightTab = getInt(p, "tabs.right.selected", 0);

		localColumns = splitColumns(p.getProperty("columns.local"), localColumns);
		remoteColumns = splitColumns(p.getProperty("columns.remote"), remoteColumns);

		// Replaced even when the file has no entries, which leaves the history empty.
		pendingSites = readList(p, "search.path.");
		favorites = readList(p, "search.name.");
		recentSites = readList(p, "search.text.");

		restoreTimestamp = ArgValues.parseLong(p.getProperty("queue.restoreTimestamp"), 0);

		siteId = p.getProperty("online.siteId");
		remotePath = p.getProperty("online.remotePath");
		bookmarksCategory = p.getProperty("online.category");
		autoRetrieve = Boolean.parseBoolean(p.getProperty("online.autoRetrieve"));

		// Sites found in the file get their lists replaced in place; sites not in the file keep
		// what they had.
		readSiteLists(p, "bookmarks.", bookmarks);
		readSiteLists(p, "history.", histories);
		Map<String, List<String>> buckets = new HashMap<String, List<String>>();
		readSiteLists(p, "buckets.", buckets);
		for (Map.Entry<String, List<String>> e : buckets.entrySet())
		{
			// Adds to the existing table; buckets already mounted and not named in the file stay.
			Hashtable table = getEncryptedBookmarks(e.getKey());
			for (String name : e.getValue())
			{
				table.put(name, new S3Bucket(name));
			}
		}
	}

	/** The latest {@link IndexFormatter#MAX_HISTORY} entries of a history. */
	private static List lastEntries(List list)
	{
		// Locked while copying so a synchronized list cannot change between size and copy.
		synchronized (list)
		{
			// With 25 entries and a limit of 20, from is 5 and entries 5 to 24 are kept; with
			// fewer entries than the limit, from is 0.
			int from = Math.max(0, list.size() - IndexFormatter.MAX_HISTORY);
			return new ArrayList(list.subList(from, list.size()));
		}
	}

	private static void writeTabs(Properties p, String prefix, List<TabState> tabs)
	{
		int n = 0;
		for (TabState tab : tabs)
		{
			// Tabs with no site are skipped and n counts only written tabs, so the indexes stay
			// contiguous; readTabs stops at the first missing index.
			if (tab == null || tab.siteId == null)
				continue;
			p.setProperty(prefix + n + ".site", tab.siteId);
			if (tab.remotePath != null)
				p.setProperty(prefix + n + ".path", tab.remotePath);
			p.setProperty(prefix + n + ".sort", String.valueOf(tab.sortField));
			p.setProperty(prefix + n + ".ascending", String.valueOf(tab.ascending));
			n++;
		}
	}

	private static List<TabState> readTabs(Properties p, String prefix)
	{
		List<TabState> tabs = new ArrayList<TabState>();
		// Stops at the first index with no ".site" key, so any tab after a gap is not read.
		for (int n = 0; p.getProperty(prefix + n + ".site") != null; n++)
		{
			tabs.add(new TabState(p.getProperty(prefix + n + ".site"),
					p.getProperty(prefix + n + ".path"),
					getInt(p, prefix + n + ".sort", 0),
					!"false".equals(p.getProperty(prefix + n + ".ascending"))));
		}
		return tabs;
	}

	private static void writeList(Properties p, String prefix, List list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			Object value = list.get(i);
			// A null leaves a gap in the indexes; readIndexed tolerates gaps, so on reload later
			// entries move down.
			if (value != null)
				p.setProperty(prefix + i, value.toString());
		}
	}

	private static List readList(Properties p, String prefix)
	{
		List list = new ArrayList();
		for (String value : readIndexed(p, prefix).values())
		{
			list.add(value);
		}
		return list;
	}

	/**
	 * Values of the keys prefix + index, by index.
	 */
	private static TreeMap<Integer, String> readIndexed(Properties p, String prefix)
	{
		// Keyed by Integer so "10" comes after "9", as it would not in string order.
		TreeMap<Integer, String> values = new TreeMap<Integer, String>();
		for (String key : p.stringPropertyNames())
		{
			if (key.startsWith(prefix))
			{
				try
				{
					// Keys whose rest is not a number are ignored.
					values.put(Integer.valueOf(key.substring(prefix.length())), p.getProperty(key));
				}
				catch (NumberFormatException e) {}
			}
		}
		return values;
	}

	/**
	 * Per-site lists as keys prefix + siteId + "." + index.
	 */
	private static void writeSiteLists(Properties p, String prefix, Map<String, List<String>> map)
	{
		for (Map.Entry<String, List<String>> e : map.entrySet())
		{
			synchronized (e.getValue())
			{
				writeList(p, prefix + e.getKey() + ".", e.getValue());
			}
		}
	}

	private static void readSiteLists(Properties p, String prefix, Map<String, List<String>> map)
	{
		Map<String, TreeMap<Integer, String>> bySite = new HashMap<String, TreeMap<Integer, String>>();
		for (String key : p.stringPropertyNames())
		{
			// The last dot splits off the index, so site ids may hold dots: "bookmarks.my.site.3"
			// gives site "my.site", index 3; "bookmarks.3" and "bookmarks..3" give no site and are
			// skipped.
			int dot = key.lastIndexOf('.');
			if (!key.startsWith(prefix) || dot <= prefix.length())
				continue;
			try
			{
				Integer index = Integer.valueOf(key.substring(dot + 1));
				String site = key.substring(prefix.length(), dot);
				TreeMap<Integer, String> values = bySite.get(site);
				if (values == null)
				{
					values = new TreeMap<Integer, String>();
					bySite.put(site, values);
				}
				values.put(index, p.getProperty(key));
			}
			catch (NumberFormatException e) {}
		}
		for (Map.Entry<String, TreeMap<Integer, String>> e : bySite.entrySet())
		{
			List<String> list = listOf(map, e.getKey());
			// Cleared and refilled, not replaced, so lists already handed out see the loaded
			// values.
			list.clear();
			list.addAll(e.getValue().values());
		}
	}

	private static String joinColumns(List columns)
	{
		StringBuilder sb = new StringBuilder();
		for (Iterator it = columns.iterator(); it.hasNext();)
		{
			// For example, [0, 2, 5] gives "0,2,5".
			if (sb.length() > 0)
				sb.append(',');
			sb.append(it.next());
		}
		return sb.toString();
	}

	private static List splitColumns(String value, List defaults)
	{
		// No saved value keeps the current columns, which are the defaults on first load.
		if (value == null)
			return defaults;
		List columns = new ArrayList();
		// the name column is always shown
		columns.add(Integer.valueOf(0));
		for (String s : value.split(","))
		{
			int column = ArgValues.parseInt(s.trim(), -1);
			// Anything not above 0 is dropped, including the -1 fallback, and duplicates are
			// dropped too.
			if (column > 0 && !columns.contains(Integer.valueOf(column)))
				columns.add(Integer.valueOf(column));
		}
		// Sorted, so the saved order is not kept: "3,1" reads back as [0, 1, 3].
		Collections.sort(columns);
		return columns;
	}

	private static int getInt(Properties p, String key, int def)
	{
		return ArgValues.parseInt(p.getProperty(key), def);
	}
}
