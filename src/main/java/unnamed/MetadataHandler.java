package unnamed;

import java.io.IOException;
import java.util.Map;

/**
 * Reads and writes the metadata (user headers) of a remote object through a
 * session; OverwriteCommand uses it to rewrite metadata.
 */
public interface MetadataHandler {

	/**
	 * Returns the metadata of the entry, or null when it has none to read.
	 */
	public Map getMetadata(RemoteSession session, FileEntry entry)
			throws IOException, ServiceException;

	/**
	 * Replaces the metadata of the entry with <code>metadata</code>.
	 */
	public void store(RemoteSession session, FileEntry entry, Map metadata)
			throws IOException, ServiceException;
}
