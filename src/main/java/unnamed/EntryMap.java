package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The entries of a Glacier catalogue volume by object key, sorted by key,
 * listed like a bucket: the entries directly under a key prefix, and the
 * common prefixes (sub-folders) under it.
 */
public class EntryMap<K, V> extends TreeMap<K, V>
{
	private static final long serialVersionUID = 1L;

	public EntryMap()
	{
	}

	/**
	 * The entries whose key starts with <code>prefix</code> and has no
	 * <code>delimiter</code> after it (the folder placeholder "prefix" itself
	 * included).
	 */
	public List<V> listEntries(String prefix, char delimiter)
	{
		// A null prefix lists from the start of the map.
		String p = (prefix == null) ? "" : prefix;
		List<V> result = new ArrayList<V>();
		// Keys sharing the prefix are contiguous in sort order, so the first key without it ends
		// the scan; the prefix is used as a key, so K must be String.
		for (Map.Entry<K, V> entry : from(p)) {
			String key = entry.getKey().toString();
			if (!key.startsWith(p)) {
				break;
			}
			// Prefix "a/" with keys "a/", "a/x", "a/b/y" lists "a/" and "a/x".
			if (key.indexOf(delimiter, p.length()) < 0) {
				result.add(entry.getValue());
			}
		}
		return result;
	}

	/**
	 * The common prefixes under <code>prefix</code>: for each key with a
	 * <code>delimiter</code> after the prefix, the key up to and with that
	 * delimiter, once.
	 */
	public List<String> listNames(String prefix, char delimiter)
	{
		String p = (prefix == null) ? "" : prefix;
		List<String> result = new ArrayList<String>();
		String last = null;
		for (Map.Entry<K, V> entry : from(p)) {
			String key = entry.getKey().toString();
			if (!key.startsWith(p)) {
				break;
			}
			int i = key.indexOf(delimiter, p.length());
			if (i < 0) {
				continue;
			}
			// The name runs through the delimiter, e.g. "a/b/y" under "a/" gives "a/b/".
			String name = key.substring(0, i + 1);
			if (name.equals(p)) {
				continue;
			}
			// Equal names are adjacent in key order, so comparing with the last one is enough to
			// list each once.
			if (!name.equals(last)) {
				result.add(name);
				last = name;
			}
		}
		return result;
	}

	public V getEntry(K key)
	{
		return get(key);
	}

	/**
	 * Removes the entry of <code>key</code>.
	 *
	 * @return whether there was one
	 */
	public boolean emptyIfNull(K key)
	{
		// A key mapped to a null value also returns false.
		return remove(key) != null;
	}

	/**
	 * Passes every entry to the visitor, in key order.
	 */
	public void accept(RowVisitor visitor) throws IOException
	{
		for (V value : values()) {
			visitor.visit(value);
		}
	}

	private Iterable<Map.Entry<K, V>> from(String prefix)
	{
		@SuppressWarnings("unchecked")
		K from = (K) prefix;
		// Inclusive, so the key equal to the prefix, the folder placeholder, is included.
		return tailMap(from, true).entrySet();
	}
}
