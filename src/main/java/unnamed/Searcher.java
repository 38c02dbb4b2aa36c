package unnamed;

/**
 * Receives the find requests of a {@link FindPanel}: find the next (or previous) match of a text.
 */
public interface Searcher
{
	/**
	 * @param text          the text to find
	 * @param forward       true for the next match, false for the previous one
	 * @param caseSensitive whether case must match
	 */
	void find(String text, boolean forward, boolean caseSensitive);
}
