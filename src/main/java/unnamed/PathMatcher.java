package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Wildcard matching for the include and exclude masks of a sync:
 * <code>*</code> stands for any characters of a name, <code>?</code> for
 * one. Paths are split into names at the separator (and at "/").
 */
public final class PathMatcher
{
	/** The path separator of the side scanned. */
	public String separator = "/";

	public PathMatcher()
	{
	}

	/**
	 * Splits a path (or a mask) into its names, dropping empty ones.
	 */
	public final String[] tokenizePath(String path)
	{
		List<String> parts = new ArrayList<String>();
		// "/" is always a delimiter, so "a\b/c" splits into three names when the separator is "\".
		// A null separator splits at "/" only.
		String delims = (separator == null ? "" : separator) + "/";
		StringTokenizer tok = new StringTokenizer(path, delims);
		while (tok.hasMoreTokens())
		{
			parts.add(tok.nextToken());
		}
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Whether a name matches a mask with <code>*</code> and <code>?</code>.
	 */
	public static boolean match(String pattern, String str, boolean caseSensitive)
	{
		if (!caseSensitive)
		{
			// Both sides are upper-cased, so "*.TXT" matches "a.txt" when case is ignored.
			pattern = pattern.toUpperCase();
			str = str.toUpperCase();
		}
		int p = 0;
		int s = 0;
		int starP = -1;
		int starS = 0;
		while (s < str.length())
		{
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == str.charAt(s)))
			{
				p++;
				s++;
			}
			else if (p < pattern.length() && pattern.charAt(p) == '*')
			{
				// Remembers the star and the place its match began, so the match can backtrack
				// when a later character fails.
				starP = p++;
				starS = s;
			}
			else if (starP >= 0)
			{
				// let the last '*' take one more character
				p = starP + 1;
				s = ++starS;
			}
			else
			{
				return false;
			}
		}
		// Stars left at the end match the empty rest, so "abc*" matches "abc".
		while (p < pattern.length() && pattern.charAt(p) == '*')
		{
			p++;
		}
		return p == pattern.length();
	}
}
