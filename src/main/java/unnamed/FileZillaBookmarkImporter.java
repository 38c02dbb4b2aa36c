/*
 * Reads each bookmark file as a property list dictionary and turns it into one site in the current
 * folder. It maps the Protocol, Hostname, Nickname, Username, Port, Path, FTP Connect Mode,
 * Encoding and Comment keys onto site fields. Because isRecursive returns true, importFile also
 * accepts a directory, and the base class turns its subdirectories into nested folders. A file
 * without a Protocol key adds nothing and raises no error.
 */
package unnamed;

import java.io.File;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bookmark importer reading one site per bookmark file, or a directory tree of
 * such files, into bookmarks
 */
public class FileZillaBookmarkImporter extends BookmarkImporter {
	private static Log log = LogFactory.getLog(FileZillaBookmarkImporter.class);
	
	public FileZillaBookmarkImporter(BookmarkFolder rootFolder) {
		super(rootFolder);
	}
	
	@Override
	protected final void parseFile(File path, String url) throws Exception {	
		try {
			// The cast expects the root object to be a dictionary; any other root type throws
			// ClassCastException, which the catch below logs and rethrows.
			NSDictionary config = (NSDictionary) PropertyListParser.parse(path);					
			if (config != null) {	
				NSObject protocol = config.objectForKey("Protocol");
				if (protocol != null) {
					Site newSite = Site.createNewSite();

					String siteProtocol = protocol.toString();
					// Recognised protocol strings map to numeric protocolType codes. Any other
					// value leaves the type as createNewSite set it, and the site is still
					// imported.
					if ("ftp".equals(siteProtocol)) {
						newSite.protocolType = 1;
					} else if ("ftps".equals(siteProtocol)) {
						newSite.protocolType = 4;
					} else if ("sftp".equals(siteProtocol)) {
						newSite.protocolType = 5;
					} else if ("dav".equals(siteProtocol)) {
						newSite.protocolType = 6;
					} else if ("davs".equals(siteProtocol)) {
						newSite.protocolType = 7;
					} else if ("gs".equals(siteProtocol)) {
						newSite.protocolType = 11; 
					} else if ("s3".equals(siteProtocol)) {
						newSite.protocolType = 9;
					} else if ("swift".equals(siteProtocol) || "gd".equals(siteProtocol)) {
						// These two protocols end parsing without adding a site or raising an
						// error.
						return;
					}		

					NSObject hostname = config.objectForKey("Hostname");
					if (hostname != null) {
						String siteHostname = hostname.toString();
						newSite.hostname = siteHostname;
					}

					NSObject nickname = config.objectForKey("Nickname");
					if (nickname != null) {
						String name = nickname.toString();
						newSite.setName(name);
					}

					NSObject username = config.objectForKey("Username");
					if (username != null) {
						String user = username.toString();
						newSite.setUsername(user);
					}

					NSObject portValue = config.objectForKey("Port");
					if (portValue != null) {
						try {
							// A port that is not numeric is ignored, so the site keeps whatever
							// port it already had.
							int port = Integer.parseInt(portValue.toString());
							newSite.setPort(port);
						} catch (NumberFormatException ex) {
						}
					}

					NSObject pathValue = config.objectForKey("Path");
					if (pathValue != null) {
						String dirpath = pathValue.toString();
						newSite.path = dirpath;
					}

					NSObject ftpMode = config.objectForKey("FTP Connect Mode");
					if (ftpMode != null) {
						String mode = ftpMode.toString();
						// Only "active" and "passive" change connectionMode; any other value
						// leaves it as it was.
						if ("active".equals(mode)) {
							newSite.connectionMode = 2;
						} else if ("passive".equals(mode)) {
							newSite.connectionMode = 1;
						}
					}
					
					NSObject encodingValue = config.objectForKey("Encoding");
					if (encodingValue != null) {
						String encoding = encodingValue.toString();
						newSite.encoding = encoding;
					}

					NSObject commentValue = config.objectForKey("Comment");
					if (commentValue != null) {
						String comment = commentValue.toString();
						newSite.comment = comment;
					}
			
					this.addSite(newSite, this.currentFolder);					
				}
			}
		} catch (Exception ex) {
			// The error is logged and rethrown so that importDirectory can collect a message for
			// each failed file.
			log.error(ex);
			throw ex; // re-throw
		}
	}
	
	@Override
	protected final boolean isRecursive() {
		return true;
	}
}
