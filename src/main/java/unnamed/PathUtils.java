package unnamed;

/**
 * Helpers for remote path strings.
 */
public final class PathUtils {

	private PathUtils() {
	}

	/**
	 * Whether the path is the root folder ("", "/" or "\").
	 */
	public static boolean isRoot(String path) {
		// A null path counts as the root. Blanks around "/" or "\" are trimmed, so " / " is the
		// root too.
		if (path == null) {
			return true;
		}
		String p = path.trim();
		return p.length() == 0 || p.equals("/") || p.equals("\\");
	}
}
