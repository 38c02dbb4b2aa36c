/*
 * Imports bookmarks into a folder tree rooted at the folder given to the constructor, keeping a
 * current folder that follows a list of category names. enterCategory, leaveCategory and
 * setCategoryPath change that list and then resolve the current folder again from the root,
 * creating any missing folders on the way. importFile hands a single file to parseFile, or walks a
 * directory when isRecursive allows it, entering one category per subdirectory. Subclasses
 * override parseFile to build sites and pass them to addSite, which gives each site a new id and
 * counts it.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.LogFactory;

/**
 * The base class for importing bookmarks 
 */
public class BookmarkImporter {
	static {
		LogFactory.getLog(BookmarkImporter.class);
	}
	
	// the folder representing the root category of the bookmark manager
	BookmarkFolder rootFolder = null;
	BookmarkFolder currentFolder = null;
	private long idCounter = System.currentTimeMillis();
	private List<String> categoryPath = new ArrayList();
	public int importedCount = 0;
	
	public BookmarkImporter(BookmarkFolder rootFolder) {
		this.rootFolder = rootFolder;
		this.currentFolder = rootFolder;
	}
		
	/**
	 * Returns the next id, starting from the current system time, that no folder or bookmark uses yet
	 */
	private long nextUniqueId() {
		// Probes upward from the counter and skips any value already used as a key in the folder
		// session table or the bookmark map; for example, if 1000 and 1001 are taken, the call
		// returns 1002.
		while (true) {
			String idStr = String.valueOf(this.idCounter);
			if (AppResources.getInstance().sessionTable.containsKey(idStr)) {
				++this.idCounter;
			} else if (AppResources.getInstance().bookmarkMap.containsKey(idStr)) {
				++this.idCounter;
			} else {
				break;
			}
		}

		// The counter is not advanced past the returned value, so the next call yields a new id
		// only because addSite and resolveFolderPath register this id in bookmarkMap or
		// sessionTable before they ask again.
		return this.idCounter;
	}
	
	public final void enterCategory(String dirName) {
		this.categoryPath.add(dirName);
		// The folder is resolved from the root every time, so the current folder always matches
		// the whole path and not just the newest step.
		this.currentFolder = this.resolveFolderPath(this.categoryPath);
	}

	public final void setCategoryPath(List<String> categoryPath) {
		this.categoryPath.clear();
		this.categoryPath.addAll(categoryPath);
		this.currentFolder = this.resolveFolderPath(categoryPath);
	}

	public final void leaveCategory() {
		if (this.categoryPath.size() > 0) {
			this.categoryPath.remove(this.categoryPath.size() - 1);
		} else {
			Asserts.reportBugMessage("Leave an un-entered category during bookmarks import.");
		}
		// The folder is re-resolved even after an unbalanced leave, which leaves the current
		// folder at the deepest remaining path, or at the root.
		this.currentFolder = this.resolveFolderPath(this.categoryPath);
	}
	
	/**
	 * Adds the given new site to the specified folder in the bookmarks manager
	 */
	public final void addSite(Site site, BookmarkFolder parentFolder) {
		String newId = String.valueOf(this.nextUniqueId());
		// The id is set before writeToSite so that the handler added to the folder carries the
		// same id as the map entry.
		site.id = newId;
		SiteXmlHandler siteHandler = SiteXmlHandler.create();
		site.writeToSite(siteHandler, true);
		AppResources.getInstance().bookmarkMap.put(site.getId(), site);
		parentFolder.addSite(siteHandler);
		++this.importedCount;
	}
		
	/**
	 * Resolves the folder of the given folder path from the root folder for adding the specified site to
	 */
	private BookmarkFolder resolveFolderPath(List<String> categoryPath) {
		// Each name picks the first child folder whose name is equal (case-sensitive), or else a
		// new folder is created. For example, the path [Work, Servers] with only Work present
		// creates Servers under Work, and an empty path returns the root.
		BookmarkFolder currentFolder = this.rootFolder;
		BookmarkFolder nextFolder = null;
		for (String pathToken: categoryPath) {			
			String targetName = pathToken;
			List<BookmarkFolder> folderList = currentFolder.getFolders();			
			int i = 0;						
			while (i < folderList.size()) {
				nextFolder = folderList.get(i);
				if (nextFolder.getName().equals(targetName)) {
					break;	
				}
				++i;
			}
			
			// When i reaches the size, no child matched and nextFolder still holds the last folder
			// checked, so only the create branch is valid here.
			if (i >= folderList.size()) {
				BookmarkFolder newFolder = BookmarkFolderFactory.create();
				newFolder.setName(targetName);
				newFolder.setId(String.valueOf(this.nextUniqueId()));
				AppResources.getInstance().sessionTable.put(newFolder.getId(), newFolder);
				currentFolder.addFolder(newFolder);
				currentFolder = newFolder;
			} else {
				currentFolder = nextFolder;
			}			
		}
		
		return currentFolder;
	}
        
	
	protected boolean isRecursive() {
		return false;
	}
        
	public final void importFile(File file, String url) throws Exception {
		// A directory is rejected with an IOException unless the subclass reports itself as
		// recursive.
		if (file.isDirectory()) {
			if (this.isRecursive()) {
				this.importDirectory(file, url);
			} else {
				throw new IOException("The input file cannot be a directory");
			}
		} else {
			this.parseFile(file, url);
		}
	}
        
	private void importDirectory(File path, String url) throws Exception {
		String errorMsg = "";

		File[] fileList = path.listFiles();
		for (int i = 0; i < fileList.length; ++i) {
			File f = fileList[i];
			if (f.isDirectory()) {
				// Enter and leave wrap the recursive call, so the category path is restored even
				// when a subdirectory fails.
				this.enterCategory(f.getName());
				try {
					this.importDirectory(f, url);
				} catch (Exception ex) {
					// Errors are collected rather than thrown, so the remaining entries are still
					// imported.
					errorMsg = errorMsg + ex.getMessage();
				}
				this.leaveCategory();
			} else if (f.isFile()) {
				try {
					this.parseFile(f, url);
				} catch (Exception ex) {
					errorMsg = errorMsg + "Failed to parse file " + f.getAbsolutePath() + ": " +  ex.getMessage() + "\n";
				}
			}
		}

		// All collected messages are thrown together as one exception once every entry has been
		// tried; sites that were already added remain in place.
		if (!errorMsg.equals("")) {
			throw new Exception(errorMsg);
		}
	}

	protected void parseFile(File file, String url) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
