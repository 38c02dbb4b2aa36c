package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * The root of the site manager's bookmark file (<code>sites.xml</code>):
 * the top-level categories plus the version and the master-key digest.
 */
public interface BookmarkRoot
{
	/**
	 * Returns the top-level categories (live list of {@link BookmarkFolder}).
	 */
	List getFolders();

	void addFolder(BookmarkFolder folder);

	String getVersion();

	void setVersion(String version);

	/**
	 * Returns the digest of the master key (the <code>shadow</code> attribute).
	 */
	String getPassphrase();

	/**
	 * Takes the digest, not the master key itself, the same value getPassphrase returns.
	 */
	void setPassphrase(String passphrase);

	/**
	 * Sets the encoding written in the XML declaration.
	 */
	void setEncoding(String encoding);

	/**
	 * Writes the whole document to <code>w</code>, then flushes and closes it.
	 */
	void writeTo(Writer w) throws IOException;
}
