/*
 * Keeps the user's site bookmarks as a Swing tree model: a BookmarkRoot of top-level folders, each
 * holding subfolders and SiteEntry records, is read from and written to a sites file in the
 * configuration directory and mirrored into DefaultMutableTreeNode wrappers. load parses the file,
 * offering to restore the backup or building Quick, Site and Default folders when reading fails,
 * and then unlock settles the master key that site passwords are encrypted with. ensureRoot then
 * adds any missing Quick or Site folder and rebuilds the tree. While reload builds nodes it
 * registers folders in AppResources' sessionTable and sites in its bookmarkMap by id. The import,
 * merge and add methods read and update those same maps to decide whether an id is new. save
 * copies the current file to the backup when the file is newer, sorts every folder except Quick
 * and rewrites the file; a single shared instance is reached through getInstance, and the static
 * password helpers take their key from it.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The tree sees bookmarks through DefaultMutableTreeNode objects whose user object is a
 * BookmarkRoot, a BookmarkFolder or a SiteEntry; isLeaf and reload are overridden to read those
 * user objects, and the node lists always mirror the folder and site lists of the document.
 */
public class BookmarkStore2 extends DefaultTreeModel {
    private static Log log = LogFactory.getLog(BookmarkStore2.class);
    /**
     * Shared locale-aware ordering used by addCategory and addSite to pick the insertion index
     * among siblings, so a new entry lands where a later sort would put it.
     */
    public static Collator collator = Collator.getInstance();
    /**
     * Comparators that sortFolder applies to every folder's subfolder and site lists each time
     * save runs.
     */
    public static CategoryComparator catComp = new CategoryComparator();
    public static CollatingComparator siteComp = new CollatingComparator();
    /**
     * Both names are resolved against AppPaths.getConfigDir() and cached on first use by
     * getSitesFile and getBackupFile, so changing them afterwards does not move the cached
     * entries.
     */
    public static String BOOKMARKS_FILE_NAME = "sites.xml";
    public static String BOOKMARKS_BACKUP_FILE_NAME = "sites.xml.bak";

    
    public static final String BOOKMARKS_NAME = "Bookmarks";

    public static final String BOOKMARKS_DISPLAY_NAME =
                    "DalriNex " + Translations.getMessage("Sites");

    /**
     * The same text serves as both the id and the stored name of the top-level Quick folder;
     * getCategoryDisplayName swaps in the translated text only for display.
     */
    public static final String QUICK_CAT_NAME = "Quick";

    public static final String QUICK_CAT_DISPLAY_NAME =
                    Translations.getMessage("Quick_History");

    /**
     * Like the Quick constant, this is both the id and the stored name of the top-level Site
     * folder, which load forces back onto any top-level folder named Site.
     */
    public static final String SITE_CAT_NAME = "Site";

    public static final String SITE_CAT_DISPLAY_NAME =
                    Translations.getMessage("Sites");

    /**
     * Name of the folder that load creates under Site on a fresh setup; that folder's id is a
     * millisecond timestamp, not this name.
     */
    public static final String DEFAULT_CAT_NAME = "Default";

    /**
     * The document being edited; the constructor sets an empty one, so it is non-null from the
     * start, and load, import and recovery replace it.
     */
    private BookmarkRoot bookmarks = null;
    
    /**
     * Filled lazily by getSitesFile; importBookmarks points a temporary store's field at the file
     * being imported.
     */
    private FileEntry file = null;
    
    private FileEntry backupFile = null;
    
    /**
     * Key that site passwords in the document are encrypted with; it stays null until unlock or
     * reencrypt sets it, and while it is null encryptPassword and decryptPassword return their
     * text unchanged.
     */
    public String masterKey = null;

    /**
     * Created on the first getInstance call; the static helpers reach the master key through it.
     */
    private static BookmarkStore2 instance = null;

    /**
     * Path of the node most recently inserted by addCategory or addSite, left for a view to
     * select.
     */
    TreeNode[] selectedPath = null;
    

    /**
     * Set once ensureRoot has built the tree.
     */
    boolean loaded = false;

    /**
     * Get a human redable category name, "Quick" and "Site" will be replaced by
     * their i18n name.
     */
    public static String getCategoryDisplayName(BookmarkFolder cat) {
        // A null folder gives a null display name.
        if (cat == null)
            return null;
        // Matching is by id, so a folder merely named Quick but carrying another id keeps its own
        // stored name.
        if (QUICK_CAT_NAME.equals(cat.getId()))
            return QUICK_CAT_DISPLAY_NAME;
        if (SITE_CAT_NAME.equals(cat.getId()))
            return SITE_CAT_DISPLAY_NAME;

        // Any other folder shows its stored name untranslated.
        return cat.getName();
    }

    /**
     * Builds a new entry on every call instead of using the cached field; save uses it as the copy
     * source for the backup, so the backup always comes from the configuration-directory file.
     */
    private static FileEntry defaultSitesFile() {
    	return FileEntry.fromFile(new File(AppPaths.getConfigDir(), BOOKMARKS_FILE_NAME));
    }

    private FileEntry getSitesFile() {
    	// Resolved once and reused by load and save.
    	if (file == null) {
    		file = defaultSitesFile();
    	}
    	return file;
    }

    private FileEntry getBackupFile() {
    	// Cached like the sites file; load checks its existence and copies it back during
    	// recovery.
    	if (backupFile == null) {
    		backupFile = FileEntry.fromFile(new File(AppPaths.getConfigDir(), BOOKMARKS_BACKUP_FILE_NAME));
    	}
    	return backupFile;
    }
   
    /**
     * Returns the number of sites imported, or 0 when the file is null, cannot be read, the user
     * cancels its master key dialog, or the re-encryption of either store fails.
     */
    public final int importBookmarks(BookmarkFolder cat, FileEntry file) {
        if (file == null) {
            return 0;
        }
        // read the file into a store of its own: nothing is recovered or
        // written there, and the master key of the file is asked if needed
        BookmarkStore2 store = new BookmarkStore2();
        store.file = file;
        // The reader is closed by try-with-resources whether parsing succeeds or not.
        try (InputStreamReader r = new InputStreamReader(file.openInputStream(), "UTF-8")) {
            store.setBookmarkRoot(BookmarkDocument.parse(r, false));
            // unlock(false) may prompt for the file's key but never saves, so the imported file is
            // left untouched; a cancelled prompt is reported the same way as a read error.
            if (!store.unlock(false)) {
                store = null;
            }
        } catch (IOException e) {
            log.error("Failed to read bookmarks from " + file.getPath(), e);
            store = null;
        }
        if (store == null) {
            String msg = "Failed to import from file " + file.getPath() + ".";
            // The message goes to the source panel when one exists, otherwise to the log.
            if (AppResources.getInstance().createSourcePanel(null) != null)
                AppResources.getInstance().createSourcePanel(null).notifyDebug(msg);
            else
                log.warn(msg);
            return 0;
        }

        // When this store is still keyed with the product name and the imported file is not, this
        // store first switches its own passwords to the licence key; if that switch fails nothing
        // is imported.
        if (this.masterKey.equals(GlobalOptions.getInstance().productName)
                        && !store.masterKey.equals(GlobalOptions.getInstance().productName)
                        && !reencrypt(
                                        GlobalOptions.getInstance().productName,
                                        GlobalOptions.getInstance().getLicenseKey())) {
            return 0;
        }

        // if the master keys are not same, re-encrypt the sites
        if (!this.masterKey.equals(store.masterKey)
                        && !store.reencrypt(store.masterKey, this.masterKey)) {
            return 0;
        }

        int count = 0;
        // importInto saves the document before returning its count.
        count = importInto(cat, store.getBookmarkRoot());

        // Rebuilds the tree so the imported folders appear, adding Quick or Site if the import
        // left either missing.
        ensureRoot();
        return count;
    }

    /**
     * Import the bookmarks to the category
     * 
     * @param targetFolder
     *            the category to import into, or null to merge into the
     *            top-level categories
     * @param treeSessions
     *            the sessoins from a config file to be appended
     * @return the number of sites imported
     */
    private int importInto(BookmarkFolder targetFolder, BookmarkRoot treeSessions) {
        // Counts sites handled by importFolder or newly added by mergeFolders.
        int count = 0;
        // With a target folder the imported top-level folders go beneath it; without one, they are
        // merged by id into the existing top-level folders.
        if (targetFolder != null) {
            String msg = "Process the bookmarks import to category "
                            + targetFolder.getName() + ".";

            if (AppResources.getInstance().createSourcePanel(null) != null)
                AppResources.getInstance().createSourcePanel(null).notifyDebug(msg);
            else
                System.out.println(msg);
            List treeModelCats = treeSessions.getFolders();
            // A file with exactly one top-level folder has that folder's contents imported
            // straight into the target, dropping its own level; a file whose only top-level folder
            // is Site puts Site's subfolders and sites directly under the target.
            if (treeModelCats.size() == 1) {
                BookmarkFolder targetParent = (BookmarkFolder) treeModelCats.get(0);
                count = importFolder(targetFolder, targetParent, true);
            } else {
                // Otherwise each imported top-level folder becomes, or is matched to, a subfolder
                // of the target.
                for (int j = 0; j < treeModelCats.size(); j++) {
                    BookmarkFolder origCat = (BookmarkFolder) treeModelCats.get(j);
                    BookmarkFolder folder = BookmarkFolderFactory.create();
                    folder.setName(origCat.getName());
                    // An empty id is replaced with the current millisecond count so that it can
                    // key sessionTable.
                    if (origCat.getId() == null || origCat.getId().equals(""))
                        origCat.setId(String.valueOf(System.currentTimeMillis()));
                    // An id unknown to sessionTable anywhere in the tree is kept, registered, and
                    // the new folder is appended to the target.
                    if (AppResources.getInstance().sessionTable.get(origCat.getId()) == null) {
                        folder.setId(origCat.getId());
                        AppResources.getInstance().sessionTable.put(folder.getId(),
                                        folder);
                        targetFolder.addFolder(folder);
                        log.debug("Added category " + folder.getName()
                                        + " to category " + targetFolder.getName());
                    } else {
                        // A known id is looked up only among the target's direct children; a match
                        // there is renamed to the imported name and reused.
                        List catList = targetFolder.getFolders();
                        boolean find = false;
                        for (int i = 0; i < catList.size(); i++) {
                            BookmarkFolder cat = (BookmarkFolder) catList.get(i);
                            if (cat.getId().equals(origCat.getId())) {
                                // put this cat not in cache
                                cat.setName(origCat.getName());
                                find = true;
                                folder = cat;
                                log.debug("Update category " + folder.getName()
                                                + " to category " + targetFolder.getName());
                                break;
                            }
                        }
                        // The id is known elsewhere in the tree, so the suffixed id is tried: an
                        // id "1700" becomes "17001", and a child of the target carrying that id is
                        // reused instead.
                        if (!find) {
                            folder.setId(origCat.getId() + "1");
                            for (int i = 0; i < catList.size(); i++) {
                                BookmarkFolder cat = (BookmarkFolder) catList.get(i);
                                if (cat.getId().equals(folder.getId())) {
                                    // put this cat not in cache
                                    find = true;
                                    cat.setName(folder.getName());
                                    folder = cat;
                                    break;
                                }
                            }
                            if (!find) {
                                // The loop starts from the suffixed id, so "17001" is kept when no
                                // sessionTable entry uses it; otherwise millisecond values are
                                // counted up from now until one is free.
                                long time = System.currentTimeMillis();
                                while (AppResources.getInstance().sessionTable.get(folder.getId()) != null) {
                                    time += 1;
                                    folder.setId(String.valueOf(time));
                                }
                                AppResources.getInstance().sessionTable.put(folder.getId(),
                                                folder);
                                targetFolder.addFolder(folder);
                                log.debug("Added category " + folder.getName()
                                                + " to category " + targetFolder.getName());
                            }
                        }
                    }
                    // The imported folder's contents go into whichever folder was chosen above,
                    // new or reused.
                    count += importFolder(folder, origCat, true);
                }
            }
        } else {
            // Only top-level folders whose ids equal an existing top-level folder's id are merged;
            // any other imported top-level folder is dropped.
            List tempCats = treeSessions.getFolders();
            List appCats = getBookmarkRoot().getFolders();
            for (Iterator appit = appCats.iterator(); appit.hasNext();) {
                BookmarkFolder appCat = (BookmarkFolder) appit.next();
                for (Iterator tempit = tempCats.iterator(); tempit.hasNext();) {
                    BookmarkFolder tempCat = (BookmarkFolder) tempit.next();
                    if (appCat.getId().equals(tempCat.getId())) {
                        count += BookmarkStore2.mergeFolders(appCat, tempCat);
                    }
                }
            }
            // After merging, every entry in this tree is rewritten from its Site in bookmarkMap,
            // which carries the updates that mergeFolders read into existing sites.
            List tempSites = getAllSites();
            for (Iterator it = tempSites.iterator(); it.hasNext();) {
                SiteEntry siteEntry = (SiteEntry) it.next();
                Site site = AppResources.getInstance().bookmarkMap.get(
                                siteEntry.getId());
                site.writeToSite(siteEntry, true);
            }
        }
        // save(true) sorts, writes the file and rebuilds the tree through ensureRoot.
        save(true);
        return count;
    }

    
    /**
     * Subfolders are matched and placed by the same id rules as importInto uses, then recursed
     * into; after that the source folder's sites are placed in the target.
     */
    private int importFolder(
            BookmarkFolder targetFolder, 
            BookmarkFolder sourceFolder, 
            boolean override) {
        int count = 0;
        // Either folder being null is logged and imports nothing.
        if (targetFolder == null || sourceFolder == null) {
            log.error("processed cat is null!");
            return 0;
        }
        List catList = sourceFolder.getFolders();
        for (int i = 0; i < catList.size(); i++) {
            BookmarkFolder origCat = (BookmarkFolder) catList.get(i);
            BookmarkFolder cat = BookmarkFolderFactory.create();
            cat.setName(origCat.getName());
            // Same empty-id replacement as in importInto, so the id can key sessionTable.
            if (origCat.getId() == null || origCat.getId().equals(""))
                origCat.setId(String.valueOf(System.currentTimeMillis()));
            // A folder id unknown anywhere in the tree is kept and the folder is appended to the
            // target.
            if (AppResources.getInstance().sessionTable.get(origCat.getId()) == null) {
                cat.setId(origCat.getId());
                AppResources.getInstance().sessionTable.put(cat.getId(), cat);
                targetFolder.addFolder(cat);
                log.debug("Added category " + cat.getName() + " to category "
                                + targetFolder.getName());
            } else {
                // A known id reuses a same-id child of the target, renamed to the imported name.
                List cats = targetFolder.getFolders();
                boolean find = false;
                for (int k = 0; k < cats.size(); k++) {
                    BookmarkFolder tempcat = (BookmarkFolder) cats.get(k);
                    if (tempcat.getId().equals(origCat.getId())) {
                        find = true;
                        tempcat.setName(origCat.getName());
                        cat = tempcat;
                        log.debug("Updated category " + cat.getName()
                                        + " to category " + targetFolder.getName());
                        break;
                    }
                }
                if (!find) {
                    // Failing that, the id with "1" appended is tried among the target's children,
                    // as in importInto.
                    cat.setId(origCat.getId() + "1");

                    for (int k = 0; k < cats.size(); k++) {
                        BookmarkFolder catTemp = (BookmarkFolder) cats.get(k);
                        if (catTemp.getId().equals(cat.getId())) {
                            find = true;
                            catTemp.setName(cat.getName());
                            cat = catTemp;
                            break;
                        }
                    }
                    if (!find) {
                        // A fresh id is searched only when the suffixed id is already registered;
                        // millisecond values count up from now until one is free.
                        long time = System.currentTimeMillis();
                        while (AppResources.getInstance().sessionTable.get(cat.getId()) != null) {
                            time += 1;
                            cat.setId(String.valueOf(time));
                        }
                        AppResources.getInstance().sessionTable.put(cat.getId(), cat);
                        targetFolder.addFolder(cat);
                        log.debug("Added category " + cat.getName()
                                        + " to category " + targetFolder.getName());
                    }
                }
            }
            // The recursion returns the number of sites under the subfolder, added to this
            // folder's count.
            count += importFolder(cat, origCat, override);
        }

        List sites = sourceFolder.getSites();
        Iterator it = sites.iterator();
        while (it.hasNext()) {
            SiteEntry entry = (SiteEntry) it.next();
            // A Site object is built from the imported entry so it can be registered and written
            // back.
            Site site = Site.createFromSite(entry);
            // A site id new to bookmarkMap registers the Site, fills the entry from it and adds
            // the imported entry to the target.
            if (AppResources.getInstance().bookmarkMap.get(site.getId()) == null) {
                AppResources.getInstance().bookmarkMap.put(site.getId(), site);
                site.writeToSite(entry, override);
                targetFolder.addSite(entry);
                log.debug("Added site " + site.getName()
                                + " to category " + targetFolder.getName());
            } else {
                // A known site id is searched among the target's own sites; a match receives the
                // imported data and no entry is added.
                List taregtSites = targetFolder.getSites();
                boolean find = false;
                for (int k = 0; k < taregtSites.size(); k++) {
                    SiteEntry siteTemp = (SiteEntry) taregtSites.get(k);
                    if (siteTemp.getId().equals(entry.getId())) {
                        find = true;
                        site.writeToSite(siteTemp, true);
                        log.debug("Updated site " + site.getName()
                                        + " to category " + targetFolder.getName());
                        break;
                    }
                }
                // The id is known but not in this folder: defaults are applied, the Site is stored
                // under its id, replacing any earlier map value for that id, and the imported
                // entry is added here.
                if (!find) {
                    site.initDefaults();
                    AppResources.getInstance().bookmarkMap.put(site.getId(), site);
                    site.writeToSite(entry, override);
                    targetFolder.addSite(entry);
                    log.debug("Added site " + site.getName()
                                    + " to category " + targetFolder.getName());
                }
            }
            // Every source site is counted, whether added or updated.
            count++;
        }
        return count;
    }

    /**
     * Merges src into dest by id and returns the number of sites added directly to dest; existing
     * sites are updated in place.
     */
    private static int mergeFolders(BookmarkFolder dest, BookmarkFolder src) {
        // check folders first
        BookmarkFolder targetFolder, catSourceFolder;
        Site siteTarget, site;
        List catList = src.getFolders();
        int count = 0;
        for (int i = 0; i < catList.size(); i++) {
            catSourceFolder = (BookmarkFolder) catList.get(i);
            // Folders are matched through sessionTable, so the folder that receives a merge may
            // sit anywhere in the tree, not only under dest.
            if ((targetFolder = (BookmarkFolder) AppResources.getInstance().sessionTable
                            .get(catSourceFolder.getId())) == null) {
                // create a new folder and add in dest
                targetFolder = BookmarkFolderFactory.create();
                targetFolder.setName(catSourceFolder.getName());
                targetFolder.setId(catSourceFolder.getId());
                AppResources.getInstance().sessionTable.put(targetFolder.getId(),
                                targetFolder);
                dest.addFolder(targetFolder);
                log.debug("Added category " + targetFolder.getName()
                                + " to category " + dest.getName());
                // A new folder is registered and attached before recursing, so its own subfolders
                // resolve against the cache.
                mergeFolders(targetFolder, catSourceFolder);
            } else
                mergeFolders(targetFolder, catSourceFolder);
        }

        List sites = src.getSites();
        SiteEntry entry;
        Iterator it = sites.iterator();
        while (it.hasNext()) {
            entry = (SiteEntry) it.next();
            // Sites are matched through bookmarkMap by id across the whole tree.
            if ((siteTarget = (Site) AppResources.getInstance().bookmarkMap
                            .get(entry.getId())) == null) {
                dest.addSite(entry);
                site = Site.createFromSite(entry);
                AppResources.getInstance().bookmarkMap.put(site.getId(), site);
                log.debug("Added site " + entry.getName() + " to category "
                                + dest.getName());
                count++;
            } else {
                // An existing site only has its Site object updated; its tree entry is rewritten
                // later by importInto's loop over all sites.
                siteTarget.readFromSite(entry);
                String msg = "Site " + siteTarget.getName()
                                + " already exists and its content is updated.";
                if (AppResources.getInstance().createSourcePanel(null) != null)
                    AppResources.getInstance().createSourcePanel(null).notifyDebug(msg);
                else
                    log.warn(msg);
            }
        }
        return count;
    }

    /**
     * Adds a top-level Quick or Site folder when the lookup finds none, then wraps the document in
     * a new root node and rebuilds every node beneath it.
     */
    public final void ensureRoot() {
        boolean needSave = false;
        // The lookup matches by id or by name and reports a warning when neither matches.
        BookmarkFolder quickCategory = getQuickCategory();
        if (quickCategory == null) {
            // the root do not contain quick cat node
            BookmarkFolder folder = BookmarkFolderFactory.create();
            folder.setId(BookmarkStore2.QUICK_CAT_NAME);
            folder.setName(BookmarkStore2.QUICK_CAT_NAME);
            bookmarks.addFolder(folder);
            needSave = true;
        }
        BookmarkFolder siteFolder = getSiteCategory();
        if (siteFolder == null) {
            BookmarkFolder folder = BookmarkFolderFactory.create();
            folder.setId(BookmarkStore2.SITE_CAT_NAME);
            folder.setName(BookmarkStore2.SITE_CAT_NAME);
            bookmarks.addFolder(folder);
            needSave = true;
        }
        if (needSave) {
            // save(false) writes without refreshing, because save(true) calls this method again.
            save(false);
        }
        // root is the field inherited from DefaultTreeModel; setRoot notifies listeners of the new
        // structure.
        root = new DefaultMutableTreeNode(bookmarks);

        setRoot(root);
        // reloadTree fills the whole tree, registering every folder and site it meets in the
        // shared maps.
        reloadTree(root);
        loaded = true;
    }

    public BookmarkStore2() {
        // The tree root is attached later by ensureRoot.
        super(null);
        // An empty document keeps getBookmarkRoot non-null before load runs.
        setBookmarkRoot(BookmarkDocument.create());
    }

    /**
     * reload rebuilds the node's direct children, then each child is rebuilt in turn; reload gives
     * site nodes no children, so the recursion effectively follows folder nodes only.
     */
    private void reloadTree(TreeNode root) {
        reload(root);

        for (int i = 0; i < root.getChildCount(); i++) {
            if (!isLeaf(root))
                reloadTree(root.getChildAt(i));
        }
    }

    /**
     * Collects sites from every top-level folder, Quick included; within a folder the sites of its
     * subfolders come before its own.
     */
    public final List<SiteEntry> getAllSites() {
        List<SiteEntry> sites = new ArrayList<>();
        List cats = getBookmarkRoot().getFolders();
        Iterator it = cats.iterator();
        while (it.hasNext()) {
            BookmarkFolder cat = (BookmarkFolder) it.next();
            sites.addAll(getSitesUnder(cat));
        }
        return sites;
    }

    /**
     * Depth-first collection; a null folder gives null, not an empty list.
     */
    public final List<SiteEntry> getSitesUnder(BookmarkFolder cat) {
        if (cat == null)
            return null;
        // The list is new but holds the same entry objects as the folders, so changing an entry
        // through it changes the document; saveTo relies on this to blank passwords in its copies.
        List<SiteEntry> sites = new ArrayList<>();
        List cats = cat.getFolders();
        Iterator it = cats.iterator();
        while (it.hasNext()) {
            BookmarkFolder child = (BookmarkFolder) it.next();
            sites.addAll(getSitesUnder(child));
        }
        sites.addAll(cat.getSites());
        return sites;
    }

    /** override from the super class. */
    @Override
    public boolean isLeaf(Object node) {
        // Only site entries are leaves, so an empty folder still shows as a folder; any node
        // passed in must be a DefaultMutableTreeNode.
        DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) node;
        Object obj = dmt.getUserObject();
        if (obj instanceof SiteEntry)
            return true;
        else
            return false;
    }

    // rebuild the child nodes of the given node and register them in the caches
    @Override
    public void reload(TreeNode node) {
        // Discards the node's children and recreates them from its user object, registering
        // folders in sessionTable and sites in bookmarkMap on the way.
        if (node == null)
            return;
        DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) node;
        // Because children are recreated, node objects held from before a reload no longer belong
        // to the tree.
        dmt.removeAllChildren();
        Object obj = dmt.getUserObject();
        // For a folder, subfolder nodes are added before site nodes; addSite depends on this order
        // when it offsets its insertion index.
        if (obj instanceof BookmarkFolder) {
            BookmarkFolder cat = (BookmarkFolder) obj;
            List cats = cat.getFolders();
            BookmarkFolder child;
            Site site;
            SiteEntry se;
            Map bmap;
            for (int i = 0; i < cats.size(); i++) {
                child = (BookmarkFolder) cats.get(i);
                dmt.add(new DefaultMutableTreeNode(child));
                // check if we can found the matching cat in the cache
                if (child.getId() != null && !child.getId().equals("")) {
                    if (AppResources.getInstance().sessionTable.get(child.getId()) == null) {
                        AppResources.getInstance().sessionTable.put(child.getId(),
                                        child);
                        log.debug("Put category " + child.getName()
                                        + " in hashtable. id: " + child.getId());
                    }

                    else {
                        AppResources.getInstance().sessionTable.put(child.getId(),
                                        child);
                        log.debug("Duplicated category id. Update category "
                                        + child.getName() + " in hashtable. id: "
                                        + child.getId());
                    }
                } else if (child.getName() != null && !child.getName().equals("")) {
                    log.error("Category id is null!");
                    // put into cached session with the first unused timestamp as id
                    long time = System.currentTimeMillis();
                    while (AppResources.getInstance().sessionTable.get(String.valueOf(time)) != null)
                        time++;
                    child.setId(String.valueOf(time));
                    AppResources.getInstance().sessionTable.put(child.getId(), child);
                    log.debug("Put category " + child.getName()
                                    + " in hashtable, id: " + child.getId());
                } else {
                    // A folder with neither id nor name is given a placeholder name and stays
                    // unregistered.
                    child.setName("Category");
                    log.error("Category name is null or empty!");
                }
                log.debug("Add category node " + child.getName());
            }
            List sites = cat.getSites();

            for (int i = 0; i < sites.size(); i++) {
                se = (SiteEntry) sites.get(i);
                dmt.add(new DefaultMutableTreeNode(se));
                bmap = AppResources.getInstance().bookmarkMap;
                // A site without an id is named if needed, given defaults and registered under the
                // id its Site reports.
                if (se.getId() == null || se.getId().equals("")) {
                    log.error("site id is null!");
                    if (se.getName() == null)
                        se.setName("Empty Site");
                    site = Site.createFromSite(se);
                    site.initDefaults();
                    bmap.put(site.getId(), site);
                    log.debug("Put site " + se.getName()
                                    + " in siteTable, id = " + se.getId());
                } else if (bmap.get(se.getId()) == null) {
                    site = Site.createFromSite(se);
                    bmap.put(site.getId(), site);
                    log.debug("Put site " + se.getName()
                                    + " in siteTable, id = " + se.getId());
                }
                log.debug("Add site node " + se.getName());
            }
        } else if (obj instanceof BookmarkRoot) {
            BookmarkRoot root = (BookmarkRoot) obj;
            List cats = root.getFolders();
            BookmarkFolder cat;
            int catCount = 0;
            for (int i = 0; i < cats.size() && catCount < 2; i++) {
                cat = (BookmarkFolder) cats.get(i);
                // only 2 top cached cats
                if (cat.getName() == null
                                || cat.getName().trim().equals("")
                                || (!cat.getId().equals(BookmarkStore2.QUICK_CAT_NAME) && !cat
                                                .getId().equals(
                                                                BookmarkStore2.SITE_CAT_NAME)))
                    continue;
                if (cat.getId() != null && !cat.getId().equals("")) {
                    if (AppResources.getInstance().sessionTable.get(cat.getId()) == null) {
                        AppResources.getInstance().sessionTable.put(cat.getId(),
                                        cat);
                        log.debug("Put category " + cat.getName()
                                        + " in hashtable. id: " + cat.getId());
                    }
                } else {
                    log.error("Category id is null!");
                    long time = System.currentTimeMillis();
                    while (AppResources.getInstance().sessionTable.get(String.valueOf(time)) != null)
                        time++;
                    cat.setId(String.valueOf(time));
                    AppResources.getInstance().sessionTable.put(cat.getId(), cat);
                    log.debug("Put category " + cat.getName() + "in hashtable, id: "
                                    + cat.getId());
                }

                // Only the folder node is added here; reloadTree fills its contents.
                dmt.add(new DefaultMutableTreeNode(cat));
                catCount++;
                log.debug("Add Category node " + cat.getName()
                                + " in bookmark, children cat num: "
                                + cat.getFolders().size());
            }
        }
        // DefaultTreeModel.reload tells listeners the structure under this node changed.
        super.reload(node); // call DefaultTreeModel's reload
    }

    /**
     * Quick is skipped so it keeps the order addSite gives it, with the newest entry at index 0.
     */
    private void sortAll() {
        BookmarkFolder cat = null;
        BookmarkRoot root = getBookmarkRoot();
        List cats = root.getFolders();
        Iterator it = cats.iterator();
        while (it.hasNext()) {
            cat = (BookmarkFolder) it.next();
            if (cat.getId().equals(BookmarkStore2.QUICK_CAT_NAME))
                continue;
            sortFolder(cat);
        }
        return;
    }

    /**
     * Sorts the folder's own lists in place, so both the saved file and the in-memory document
     * take the new order, then recurses into each subfolder.
     */
    private void sortFolder(BookmarkFolder parent) {
        List cats = parent.getFolders();
        List sites = parent.getSites();
        Collections.sort(cats, catComp);
        Collections.sort(sites, siteComp); 
        BookmarkFolder cat;
        Iterator it = cats.iterator();
        while (it.hasNext()) {
            cat = (BookmarkFolder) it.next();
            sortFolder(cat);
        }
        return;
    }

    /**
     * A fresh table per call means each top-level copy tracks only the folders it has visited
     * itself.
     */
    public static BookmarkFolder copyCategory(BookmarkFolder src) {
    	return copyFolder(src, new Hashtable());
    }

    /**
     * Builds a detached copy: folder ids and names are kept, and each site is copied through a
     * Site into a new entry, so changes to the copy leave the store untouched.
     */
    private static BookmarkFolder copyFolder(BookmarkFolder src, Hashtable names) {
        BookmarkFolder folder;
        SiteEntry site;
        SiteXmlHandler s;
        Site ses;
        folder = BookmarkFolderFactory.create();
        folder.setId(src.getId());
        folder.setName(src.getName());
        names.put(src, src); // each category once: guards against a category inside itself

        List sites = src.getSites();
        Iterator itS = sites.iterator();
        while (itS.hasNext()) {
            site = (SiteEntry) itS.next();
            // Writing through a Site gives the copy a new entry object rather than sharing the
            // original.
            ses = Site.createFromSite(site);
            s = SiteXmlHandler.create();
            ses.writeToSite(s, true);
            folder.addSite(s);
        }
        Iterator itC = src.getFolders().iterator();
        while (itC.hasNext()) {
            BookmarkFolder sub = (BookmarkFolder) itC.next();
            // A folder already met during this copy is skipped instead of being copied again.
            if (!names.containsKey(sub))
                folder.addFolder(copyFolder(sub, names));
        }
        return folder;
    }

    /**
     * Built on first use; the constructor only sets an empty document, so load still has to be
     * called to fill it.
     */
    public static BookmarkStore2 getInstance() {
        if (instance == null)
            instance = new BookmarkStore2();
        return instance;
    }


    /**
     * Returns false only when the user cancels a master key dialog; read failures end in recovery
     * or in a default document.
     */
    public final boolean load() {
        boolean b = true;
        try {
        	// A missing or unreadable file drops into the recovery branch; a successful read
        	// continues to the id checks and unlock.
        	InputStreamReader r = new InputStreamReader(getSitesFile().openInputStream(), "UTF-8");
            setBookmarkRoot(BookmarkDocument.parse(r, false));
            log.debug("Load bookmarks from file " + getSitesFile().getAbsolutePath());
            b = true;
        } catch (IOException ioe) {
            // a fresh configuration has no sites yet: nothing to recover
            boolean missing = !getSitesFile().exists() && !getBackupFile().exists();
            if (!missing)
            	log.error("Failed to load bookmarks", ioe);
            if (missing) {
                log.debug("No bookmarks file yet");
            } else if (AppPaths.isConsoleMode()) {
                System.out.println("Failed to load bookmarks, "
                                + "initialize default bookmarks");
            } else if (!GlobalOptions.getInstance().firstRun) {
                // recover
                int ret = JOptionPane
                                .showConfirmDialog(
                                                null,
                                                "Failed to load sites, press Yes to recover the lastest backup, press No to reset the bookmarks.",
                                                "Recover sites",
                                                JOptionPane.YES_NO_OPTION);

                // Choosing Yes copies the backup over the sites file and parses it; success
                // returns unlock's result directly, skipping the id checks further down, while a
                // failed copy or parse falls through to the defaults.
                if (ret == JOptionPane.YES_OPTION) {
                    if (ArgValues.copyFile(getBackupFile(), getSitesFile())) {
                        try {
                            InputStreamReader reader = new InputStreamReader(getSitesFile().openInputStream(), "UTF-8");
                            setBookmarkRoot(BookmarkDocument.parse(reader, false));
                            log.debug("Load bookmarks from file " + getSitesFile().getAbsolutePath());
                            return unlock(true);
                        } catch (IOException ioe1) {
                            // fall through and
                            // init the bookmarks
                        }
                    }
                } 
            }
            
            log.debug("Initialize the bookmarks");
            // A newly created document has no folders, so the block below always runs here and
            // builds Quick, Site and a Default folder under Site.
            bookmarks = BookmarkDocument.create();
            List cats = bookmarks.getFolders();
            if (cats.size() == 0) {
                long now = System.currentTimeMillis();

                BookmarkFolder quick = BookmarkFolderFactory.create();
                quick.setName(BookmarkStore2.QUICK_CAT_NAME);
                quick.setId(BookmarkStore2.QUICK_CAT_NAME);
                AppResources.getInstance().sessionTable.put(quick.getId(), quick);
                cats.add(quick);

                // seperate Site category and Default category
                BookmarkFolder folder = BookmarkFolderFactory.create();
                folder.setName(BookmarkStore2.SITE_CAT_NAME);
                folder.setId(BookmarkStore2.SITE_CAT_NAME);
                AppResources.getInstance().sessionTable.put(folder.getId(), folder);
                cats.add(folder);

                BookmarkFolder defaultFolder = BookmarkFolderFactory.create();
                defaultFolder.setName(DEFAULT_CAT_NAME);
                // The Default folder gets a millisecond id, keeping its id distinct from the fixed
                // ids of Quick and Site.
                defaultFolder.setId(String.valueOf(now));
                AppResources.getInstance().sessionTable.put(defaultFolder.getId(), defaultFolder);
                folder.addFolder(defaultFolder);
                AppPaths.isConsoleMode();
                bookmarks.setVersion("1");
                // This save overwrites the unreadable file; save first copies it to the backup
                // when it is newer than the backup.
                save(false);
            }
            b = true;
        }
        // Top-level folders named Site or Quick are given those ids, because getSiteCategory and
        // reload look them up by id; a folder named Site with id "123" gets id Site and the file
        // is saved.
        boolean dirty = false;
        // check the existence of Quick and Site category
        for (Iterator ites = bookmarks.getFolders().iterator(); ites.hasNext();) {
            BookmarkFolder cat = (BookmarkFolder) ites.next();
            if (cat.getName().equals(BookmarkStore2.SITE_CAT_NAME)) {
                if (!cat.getId().equals(BookmarkStore2.SITE_CAT_NAME)) {
                    dirty = true;
                    cat.setId(BookmarkStore2.SITE_CAT_NAME);
                }
            }
            if (cat.getName().equals(BookmarkStore2.QUICK_CAT_NAME)) {
                if (!cat.getId().equals(BookmarkStore2.QUICK_CAT_NAME)) {
                    dirty = true;
                    cat.setId(BookmarkStore2.QUICK_CAT_NAME);
                }
            }
        }
        if (dirty)
            save(false);
        // b is true on every path that reaches this line, so the result is unlock's: false when
        // the user cancels the key dialog.
        return unlock(true) && b;
    }

    /**
     * Finds the master key of the loaded bookmarks: the product name, the
     * licence key, or the one the user enters; bookmarks without a key are
     * encrypted with the licence key (and saved if <code>saveRekeyed</code>).
     *
     * @return false if the user cancelled the master key dialog
     */
    private boolean unlock(boolean saveRekeyed) {
        // The stored passphrase is the encoded digest of the master key, so candidate keys are
        // recognised by digesting them and comparing.
        boolean b = true;
        String passphrase = bookmarks.getPassphrase();
        // A document without a passphrase is treated as holding plain passwords: they are
        // encrypted with the licence key and the passphrase is set, and the file is saved only
        // when saveRekeyed is true.
        if (passphrase == null || passphrase.trim().equals("")) {
            if (reencrypt(null, GlobalOptions.getInstance().getLicenseKey()) && saveRekeyed)
                save(false);
        } else if (passphrase.equals(LicenseValidator.encode(LicenseValidator
                        .digest(GlobalOptions.getInstance().productName)))) {
            masterKey = GlobalOptions.getInstance().productName;
        } else if (passphrase.equals(LicenseValidator.encode(LicenseValidator
                        .digest(GlobalOptions.getInstance().getLicenseKey())))) {
            masterKey = GlobalOptions.getInstance().getLicenseKey();
        } else {
            PasswordDialog dlg = new PasswordDialog(
                            "Master key for site manager", false);
            // The dialog is shown again after each wrong key, with an error in between; a correct
            // key sets masterKey and returns true, and cancelling returns false.
            while (!dlg.cancelled) {
                dlg.setVisible(true);
                String key = dlg.password;
                if (dlg.cancelled)// the password dialog closed
                    return false;
                if (key != null && passphrase.equals(LicenseValidator
                                .encode(LicenseValidator.digest(key)))) {
                    masterKey = key;
                    return true;
                }

                SizeFormatter.showError(null, "Incorrect password entered?", null);
            }
        }
        // When no dialog was needed the result is true.
        return b;
    }

    /**
     * Save site manager bookmarks to specified file
     * 
     * @return true if successfully saved
     * 
     */
    public final boolean saveTo(FileEntry file, boolean withpassphrase) {
        // Writes every top-level folder in UTF-8.
        return saveTo(file, getBookmarkRoot().getFolders(), withpassphrase, "UTF-8");
    }

    /**
     * Save copies of the given categories to a file in the format of the
     * bookmark file; the store itself is left as it is.
     *
     * @param folders
     *            the categories to write as top-level categories
     * @param withPasswords
     *            false to blank the site passwords in the file
     * @return true if successfully saved
     */
    public final boolean saveTo(FileEntry file, List folders, boolean withPasswords, String encoding) {
        // A null file writes nothing and returns false.
        if (file == null)
            return false;
        // Version and passphrase are copied, so the written file unlocks with the same key, and
        // the passwords in the copies remain encrypted as stored.
        BookmarkRoot persFolder = BookmarkDocument.create();
        persFolder.setVersion(getBookmarkRoot().getVersion());
        persFolder.setPassphrase(getBookmarkRoot().getPassphrase());

        // add copies of the folders
        for (int i = 0; i < folders.size(); i++) {
            // Copies are made so that blanking passwords below does not touch the store.
            BookmarkFolder newFolder = copyCategory((BookmarkFolder) folders.get(i));
            if (!withPasswords) {
                for (SiteEntry se : getSitesUnder(newFolder)) {
                    se.setPassword("");
                }
            }
            persFolder.addFolder(newFolder);
        }
        persFolder.setEncoding(encoding);
        // The stream is closed by try-with-resources; any IOException is logged and reported as
        // false.
        try (OutputStreamWriter w = new OutputStreamWriter(file.openOutputStream(), encoding)) {
            persFolder.writeTo(w);
            log.info("Bookmarks Saved successfully");
            return true;
        } catch (IOException ex) {
            log.warn("Bookmarks saved failed", ex);
            return false;
        }
    }

    /**
     * Refresh the sites with specified site id to reflect the updates from site
     * manager
     * 
     * @param site
     *            the site which will be updated to the sites file
     * @return true if successfully refreshed
     */
    public static boolean refreshSite(Site site, boolean masterKey) {
        // Copies the Site into the first entry in the tree with the same id and saves without
        // rebuilding the tree; the save result is returned even when no entry matched.
        SiteEntry se;
        List sites = BookmarkStore2.getInstance().getAllSites();
        Iterator it = sites.iterator();
        while (it.hasNext()) {
            se = (SiteEntry) it.next();
            if (se.getId().equals(site.getId())) {
                site.writeToSite(se, true);
                break;
            }
        }
        return BookmarkStore2.getInstance().save(false);
    }

    /** Save site manager bookmarks to default file. */
    public final boolean save(boolean refresh) {
        // When the sites file is newer than the backup it is copied there before being
        // overwritten, so the backup holds the previous version; File.lastModified gives 0 for a
        // missing file, so a missing backup is always filled, and a missing sites file is never
        // copied.
        try {
            if (defaultSitesFile().getFile().lastModified() > getBackupFile().getFile().lastModified()) {
                if (ArgValues.copyFile(defaultSitesFile(), getBackupFile()))
                    log.debug("Site bookmarks backup sucessfully");
                else
                    log.warn("Site bookmarks backup failed");
            }
        } catch (Exception ex) {
        	// A failure in the backup step is logged and saving continues.
        	log.error("Failed to save bookmarks: "+ex.getMessage(), ex);
        }
        // Sorting happens before writing, so both the file and the in-memory lists are in sorted
        // order.
        sortAll();
        getBookmarkRoot().setEncoding("UTF-8");
        // The document is written to the cached sites file; a write failure returns false and
        // skips the refresh.
        try (OutputStreamWriter out = new OutputStreamWriter(getSitesFile().openOutputStream(), "UTF-8")) {
            getBookmarkRoot().writeTo(out);
            log.debug("Sites saved successfully");
            if (AppResources.getInstance().createSourcePanel(null) != null) {
                AppResources.getInstance().createSourcePanel(null)
                                .notifyDebug("Sites saved.");
            }
        } catch (IOException ex) {
            log.warn("Sites saved failed");
            return false;
        }
        // refresh rebuilds the tree through ensureRoot; ensureRoot and load call this with false.
        if (refresh) {
            ensureRoot();
        }
        return true;
    }

    /**
     * Encrypts a site password with the master key for the bookmark file; as
     * long as no master key is known (not loaded, or the key was not given)
     * the text is kept as it is.
     */
    public static String encryptPassword(String password) {
        // Null or empty input gives an empty string.
        if (password == null || password.length() == 0)
            return "";
        String key = getInstance().masterKey;
        // Without a master key the password is returned as given, and a cipher failure is logged
        // and also returns it unchanged.
        if (key == null)
            return password;
        try {
            return CryptoUtil.getCipher(key).encrypt(password);
        } catch (CryptoUtil.CipherException ex) {
            log.error(ex);
            return password;
        }
    }

    /**
     * Decrypts a site password of the bookmark file with the master key; a
     * password that is not encrypted with it is returned as it is.
     */
    public static String decryptPassword(String text) {
        // Null or empty input gives an empty string, and without a master key the text is returned
        // as given.
        if (text == null || text.length() == 0)
            return "";
        String key = getInstance().masterKey;
        if (key == null)
            return text;
        try {
            return CryptoUtil.getCipher(key).decrypt(text);
        } catch (CryptoUtil.CipherException ex) {
            // A cipher failure is taken to mean the text was not encrypted with this key, so it is
            // returned as given.
            log.debug("Site password not encrypted with the master key");
            return text;
        }
    }

    /**
     * Re-encrypts every site password from originalKey to masterKey and stores the new passphrase
     * digest; a null originalKey means the stored passwords are plain text.
     */
    public final boolean reencrypt(String originalKey, String masterKey) {

        BookmarkRoot root = getBookmarkRoot();

        // A key was named but the document has no passphrase: nothing is changed.
        if (originalKey != null
                        && (root.getPassphrase() == null || root.getPassphrase()
                                        .trim().equals("")))
            return false;
        // No key was named but the document already has a passphrase: nothing is changed; unlock
        // calls this only when the passphrase is blank, so that call passes this check.
        if (originalKey == null
                        && (root.getPassphrase() != null && !root.getPassphrase()
                                        .trim().equals("")))
            return false;

        // The named key must digest to the stored passphrase; for example reencrypt(P, L) on a
        // document keyed with L returns false and leaves it unchanged.
        if (originalKey != null) {
            if (!LicenseValidator.encode(LicenseValidator.digest(originalKey))
                            .equals(root.getPassphrase())) {
                return false;
            }
        }

        List folders = root.getFolders();
        for (Iterator cit = folders.iterator(); cit.hasNext();) {
            BookmarkFolder folder = (BookmarkFolder) cit.next();
            reencryptFolder(originalKey, masterKey, folder);
        }
        // The new key and passphrase are set only after every folder has been processed.
        this.masterKey = masterKey;
        root.setPassphrase(LicenseValidator
                        .encode(LicenseValidator.digest(this.masterKey)));
        return true;
    }

    /**
     * Subfolders are handled before the folder's own sites; blank passwords are skipped.
     */
    private void reencryptFolder(String originalKey, String masterKey,
                    BookmarkFolder folder) {
        List folders = folder.getFolders();
        for (Iterator fit = folders.iterator(); fit.hasNext();) {
            BookmarkFolder f = (BookmarkFolder) fit.next();
            reencryptFolder(originalKey, masterKey, f);
        }
        List sites = folder.getSites();
        for (Iterator it = sites.iterator(); it.hasNext();) {
            SiteEntry se = (SiteEntry) it.next();
            if (se.getPassword() == null || se.getPassword().trim().equals(""))
                continue;
            String encrypted = se.getPassword();
            // With an original key the password is decrypted with it and encrypted with the new
            // key.
            if (originalKey != null) {
                try {
                    String temp = CryptoUtil.getCipher(originalKey).decrypt(
                                    encrypted);
                    encrypted = CryptoUtil.getCipher(masterKey).encrypt(temp);
                    se.setPassword(encrypted);
                } catch (CryptoUtil.CipherException ex) {
                    System.out.println(ex.getMessage());
                    log.error(ex);
                }
            } else {
                // Without an original key the stored text is encrypted directly as plain text.
                try {
                    encrypted = CryptoUtil.getCipher(masterKey).encrypt(encrypted);
                    se.setPassword(encrypted);
                } catch (CryptoUtil.CipherException ex) {
                    System.out.println(ex.getMessage());
                    log.error(ex);
                }
            }
        }
    }

    /**
     * add a empty category under specified parent
     * 
     * @param parent
     *            the parent to be added to
     * @param cat
     *            the new category
     */
    public final int addCategory(MutableTreeNode parent, BookmarkFolder cat) {
        // Returns the index among the parent's subfolders where the folder went, or -1 when the
        // parent is not a folder or is the top-level Quick folder.
        BookmarkFolder parenCat;
        DefaultMutableTreeNode pnode = (DefaultMutableTreeNode) parent;
        Object obj = pnode.getUserObject();
        if (obj instanceof BookmarkFolder) {
            parenCat = (BookmarkFolder) obj;
            List children = parenCat.getFolders();
            // The Quick check applies only to a direct child of the root and matches by name.
            if (parent.getParent().equals(getRoot())) {
                if (parenCat.getName().equals(BookmarkStore2.QUICK_CAT_NAME)) {
                    log.error("Category cannot be added in Quick.");
                    return -1;
                }
            }
            String name = cat.getName();
            Iterator catit = children.iterator();
            // The folder goes before the first sibling whose name does not collate after it: with
            // siblings Alpha and Gamma, Beta passes Alpha and is inserted at index 1.
            for (int i = 0, len = children.size(); i < len; i++) {
                BookmarkFolder gc = (BookmarkFolder) catit.next();
                if (collator.compare(name, gc.getName()) > 0)
                    continue;
                else {
                    // List and node are inserted at the same index, which matches because reload
                    // places folder nodes before site nodes.
                    children.add(i, cat);
                    // The folder is stored under its id, replacing any earlier folder registered
                    // with that id.
                    AppResources.getInstance().sessionTable
                                    .put(cat.getId(), cat);
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                                    cat);
                    insertNodeInto(node, parent, i);
                    // reloadTree fills the new node with the folder's contents and registers them.
                    reloadTree(node);
                    selectedPath = node.getPath();
                    return i;
                }
            }
            // When every sibling collates before the new name, the folder is appended at the end.
            children.add(cat);
            AppResources.getInstance().sessionTable.put(cat.getId(), cat);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(cat);
            insertNodeInto(node, parent, children.size() - 1);
            reloadTree(node);
            selectedPath = node.getPath();
            return children.size() - 1;
        } else // parent is session
            log.error("Parent is not a category, cannot insert!");
        return -1;
    }

    /**
     * Searches the root's direct children by stored name and returns null when no Quick node
     * exists.
     */
    public final TreeNode getQuickNode() {
        TreeNode root = (TreeNode) getRoot();
        TreeNode child = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            child = root.getChildAt(i);
            DefaultMutableTreeNode mtn = (DefaultMutableTreeNode) child;
            Object obj = mtn.getUserObject();
            if (obj instanceof BookmarkFolder) {
                BookmarkFolder cat = (BookmarkFolder) obj;
                if (cat.getName().equals(BookmarkStore2.QUICK_CAT_NAME))
                    return child;
            }
        }
        return null;
    }

    /**
     * Check if the bookmarks has any site which matches the given visitor.
     * <P>
     * NOTE: the bookmarks is not synced to the file until {@link #save(boolean)} is
     * called.
     * 
     * @param visitor
     *            the visitor used to check the sites
     * @return true if any site matches
     */
    public final boolean hasMatch(SiteVisitor visitor) {
        // Sites are visited depth-first, a folder's own sites before its subfolders, and the
        // search stops at the first match.
        if (bookmarks != null) {
            List folders = bookmarks.getFolders();
            for (int i = 0; i < folders.size(); i++) {
                BookmarkFolder folder = (BookmarkFolder) folders.get(i);
                if (folderHasMatch(folder, visitor)) {
                    return true;
                }
            }
            return false;
        }
        // Reached only when no document is set.
        throw new IllegalStateException("Bookmarks is null");
    }

    private boolean folderHasMatch(BookmarkFolder folder,
                    SiteVisitor visitor) {
        List sites = folder.getSites();
        for (int i = 0; i < sites.size(); i++) {
            if (visitor.visit(folder, (SiteEntry) sites.get(i))) {
                return true;
            }
        }
        List folders = folder.getFolders();
        for (int i = 0; i < folders.size(); i++) {
            if (folderHasMatch((BookmarkFolder) folders.get(i), visitor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * get the Site category for client program
     */
    public final BookmarkFolder getSiteCategory() {
        // Each top-level folder is tested by id and then by name, and the first one matching
        // either is returned; when none matches, a warning is shown and null returned.
        BookmarkFolder cat;
        if (bookmarks != null) {
            List roots = bookmarks.getFolders();
            for (Iterator cit = roots.iterator(); cit.hasNext();) {
                cat = (BookmarkFolder) cit.next();
                if (cat.getId().equals(BookmarkStore2.SITE_CAT_NAME))
                    return cat;
                if (cat.getName().equals(BookmarkStore2.SITE_CAT_NAME)) {
                    return cat;
                }
            }
        }
        String msg = "Cannot find the category Site";
        if (AppResources.getInstance().createSourcePanel(null) != null)
            AppResources.getInstance().createSourcePanel(null).notifyWarning(msg);
        else
            System.out.println(msg);
        return null;
    }

    /**
     * get the quick category for client program
     */
    public final BookmarkFolder getQuickCategory() {
        // Same lookup as getSiteCategory, applied to the Quick id and name.
        BookmarkFolder cat;
        if (bookmarks != null) {
            List roots = bookmarks.getFolders();
            for (Iterator cit = roots.iterator(); cit.hasNext();) {
                cat = (BookmarkFolder) cit.next();
                if (cat.getId().equals(BookmarkStore2.QUICK_CAT_NAME))
                    return cat;
                if (cat.getName().equals(BookmarkStore2.QUICK_CAT_NAME))
                    return cat;
            }
        }
        String msg = "Cannot find the category Quick";
        if (AppResources.getInstance().createSourcePanel(null) != null)
            AppResources.getInstance().createSourcePanel(null).notifyWarning(msg);
        else
            System.out.println(msg);
        return null;
    }

    /**
     * Returns the site's index among the parent's sites, or -1 when the parent is not a folder.
     */
    public final int addSite(MutableTreeNode parent, Site site) {
        Object obj = ((DefaultMutableTreeNode) parent).getUserObject();
        int i = 0;
        if (obj instanceof BookmarkFolder) {
            BookmarkFolder parenCat = (BookmarkFolder) obj;
            List children = parenCat.getSites();
            Iterator catit = children.iterator();
            // A new entry is filled from the Site and stored, so the tree holds this new entry
            // rather than any entry the Site came from.
            SiteEntry se = SiteXmlHandler.create();
            site.writeToSite(se, true);
            String siteName = se.getName();
            boolean bQuick = false;
            // A site added to the top-level Quick folder goes to index 0, newest first; sortAll
            // skips Quick, so this order survives a save.
            if (parent.getParent().equals(getRoot()))
                if (parenCat.getName().equals(BookmarkStore2.QUICK_CAT_NAME))
                    bQuick = true;
            if (!bQuick) {
                // Same collation rule as addCategory; when every name collates before the new one,
                // i ends equal to the list size and the site is appended.
                for (i = 0; i < children.size(); i++) {
                    SiteEntry gc = (SiteEntry) catit.next();
                    if (collator.compare(siteName, gc.getName()) > 0)
                        continue;
                    else
                        break;
                }
            }
            children.add(i, se);
            DefaultMutableTreeNode mtn = new DefaultMutableTreeNode(se);
            // Site nodes follow all folder nodes, so the node index is offset by the folder count:
            // with 2 subfolders, list index 1 becomes node index 3.
            insertNodeInto(mtn, parent, i + parenCat.getFolders().size());
            // The passed Site is stored under the new entry's id.
            AppResources.getInstance().bookmarkMap.put(se.getId(), site);
            selectedPath = mtn.getPath();
            return i;
        } else
            log.error("Parent is not a category, cannot insert!");
        return -1;
    }

    /**
     * The accessors are synchronized, but other methods read the field directly.
     */
    public final synchronized BookmarkRoot getBookmarkRoot() {
        return bookmarks;
    }

    private synchronized void setBookmarkRoot(BookmarkRoot bookmarks) {
        this.bookmarks = bookmarks;
    }
}
