package unnamed;

import java.net.URLConnection;

/**
 * Maps file names to content types, for the Content-Type of uploads.
 */
public final class MimeTypeMap {

	/** The type of a name with no known extension. */
	public static final String DEFAULT_TYPE = "application/octet-stream";

	private static final MimeTypeMap instance = new MimeTypeMap();

	private MimeTypeMap() {
	}

	public static MimeTypeMap getInstance() {
		return instance;
	}

	/**
	 * Returns the content type for the name from its extension, or
	 * application/octet-stream.
	 */
	public final String getMimeType(String name) {
		String type = null;
		if (name != null) {
			type = URLConnection.guessContentTypeFromName(name.toLowerCase());
		}
		return type != null ? type : DEFAULT_TYPE;
	}
}
