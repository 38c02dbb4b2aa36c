package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches file names against a wildcard pattern: '*' stands for any run of characters,
 * '?' for one character. Several patterns may be given separated by ';' (e.g. "*.htm;*.html");
 * a name matches when one of them matches the whole name. Case counts: callers fold it.
 */
public final class NameMatcher
{
	private final List<String> patterns = new ArrayList<String>();

	public NameMatcher(String pattern)
	{
		// pattern must not be null. Empty parts are dropped, so "" or ";" becomes "*" and matches
		// every name.
		String[] parts = pattern.split(";");
		for (int i = 0; i < parts.length; i++)
		{
			String p = parts[i].trim();
			if (p.length() > 0)
				patterns.add(p);
		}
		if (patterns.isEmpty())
			patterns.add("*");
	}

	public boolean matches(String name)
	{
		for (int i = 0; i < patterns.size(); i++)
		{
			if (matches(patterns.get(i), name))
				return true;
		}
		return false;
	}

	/** Wildcard match with backtracking to the last '*'. */
	private static boolean matches(String pattern, String name)
	{
		int p = 0, n = 0, star = -1, mark = 0;
		// An empty name matches only a pattern made entirely of '*'.
		while (n < name.length())
		{
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == name.charAt(n)))
			{
				p++;
				n++;
			}
			else if (p < pattern.length() && pattern.charAt(p) == '*')
			{
				// Remembers the star and the name position it started at. At first the star
				// matches nothing.
				star = p++;
				mark = n;
			}
			else if (star >= 0)
			{
				// Backtracks by letting the last '*' take one more character. For "*.txt" against
				// "a.b.txt" the star grows until ".txt" lines up.
				p = star + 1;
				n = ++mark;
			}
			else
			{
				return false;
			}
		}
		// Trailing stars match an empty rest, so "abc*" matches "abc".
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}
}
