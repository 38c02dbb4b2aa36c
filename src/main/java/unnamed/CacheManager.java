/*
 * Keeps in-memory caches of directory listings, alternate file names per directory, and Permission
 * objects per file URL. Listings are keyed by site id plus URL, expire after 30 minutes, and are
 * bounded to 1000 least-recently-used entries. The shared instance comes from getInstance(), whose
 * first call also starts a cleaner that sweeps expired listings every five minutes. Every instance
 * method synchronizes on that instance and the cleaner locks the same object, so a sweep never
 * interleaves with them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches and manages directory listings; shared through getInstance().
 */
public final class CacheManager {
	private static Log log = LogFactory.getLog(CacheManager.class);
	private static CacheManager instance;
	
	/**
	 * map of absolute path to directory listing.  Used for
	 * caching the directory information
	 */
	public Map<String, List<FileEntry>> directoryListings;

	
	/**
	 * access-ordered map that drops its eldest entry once it holds more than 1000 entries
	 */
	final class LruCache<A, B> extends LinkedHashMap<A, B> {
		private final int maxSize; 

		public LruCache(int maxSize) {
			// Capacity 1001 with load factor 1.0 fits 1001 entries before any resize, and access
			// order true makes each get move its entry to the end, so the eldest is the least
			// recently used.
			super(1001, 1.0F, true);
			this.maxSize = 1000;
		}

		@Override
		protected final boolean removeEldestEntry(Map.Entry<A, B> eldest) {
			// Called by put after inserting; at 1001 entries it returns true and the eldest is
			// evicted, keeping at most 1000.
			return super.size() > maxSize;
		}
	}
	
	
	/**
	 * holds actual cache entries
	 */
	private Map<String, CacheEntry> cacheEntries;
	
	/*
	 * map of parent paths to map "filename->alternate name"
	 */
	private Map<String, Map<String, String>> nameMappings;
	/**
	 * Keyed by getUrl(false, true) alone, without the site id that cacheEntries keys carry.
	 */
	private Map<String, Permission> fileInfos;

	
	public CacheManager() {
		cacheEntries = 
			Collections.synchronizedMap(new LruCache<String, CacheEntry>(1000)); 
		
		nameMappings = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
		directoryListings = Collections.synchronizedMap(new HashMap<String, List<FileEntry>>());

		fileInfos = Collections.synchronizedMap(new HashMap<String, Permission>());
	}
	
	
	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
			// drop the expired listings in the background (daemon timer)
			getCleaner().start();
		}
		
		return instance;
	}
	
	
	/**
	 * Reads what putMapping stored under the parent's path; returns null for an entry with no
	 * parent or with nothing mapped.
	 */
	public final synchronized String getMappedName(FileEntry cacheEntry) {
		FileEntry parent = cacheEntry.getParentFile();
		
		if (parent != null) {
			Map<String, String> mappings = nameMappings.get(parent.getPath());
			
			if (mappings == null) {
				return null;
			}
			
			return mappings.get(cacheEntry.getName());
		}
		
		else {
			return null;
		}
	}


	/**
	 * Touches only directoryListings; listings from putListing live in cacheEntries and go through
	 * removeEntry.
	 */
	public final synchronized void removeListing(String absolutePath) {
		directoryListings.remove(absolutePath);
	}
	
	
	/**
	 * The inner map is created on first use, and a repeated key overwrites the earlier alternate
	 * name.
	 */
	public final synchronized void putMapping(String absolutePath, String key, 
			String value) {
		Map<String, String> mappings = nameMappings.get(absolutePath);
		
		if (mappings == null) {
			mappings = new HashMap<String, String>();
			nameMappings.put(absolutePath, mappings);
		}
		
		mappings.put(key, value);
	}
	
	
	public final synchronized Permission getFileInfo(FileEntry file) {
		String url = file.getUrl(false, true);

		return fileInfos.get(url);
	}
	
	
	public final synchronized void putFileInfo(FileEntry file, Permission info) {
		fileInfos.put(file.getUrl(false, true), info);
	}

	
	public final synchronized CacheEntry getCacheEntry(FileEntry file) {
		// Remote entries on a site whose isGlacier is true are never cached, so lookups for them
		// always miss.
		if (file.isRemote() && ((Site) file.getSite()).isGlacier()) {
			return null;
		}

		String key = file.getSite().getId() + ":" + file.getUrl(false, true);
		CacheEntry result = cacheEntries.get(key);

		if (result != null) {
			// Entries older than 1800000 ms count as absent and are removed here; e.g. timestamp
			// 1000 at now 1801001 gives 1801000 < 1801001, so the entry is dropped.
			if (result.timestamp + 1800000L < System.currentTimeMillis()) {
				log.debug("removing cache entry for " + result.file.getUrl(false, true));
				cacheEntries.remove(key);

				return null;
			}

			return result;
		}

		return null;
	}
	
	
	public final synchronized List<FileEntry> getListing(FileEntry dir) {
		// Such sites are listed from GlacierBlobStore on every call, and each child is moved under
		// dir; both must be FtpFile for the casts.
		if (dir.isRemote() && ((Site) dir.getSite()).isGlacier()) {
			List<FileEntry> result = GlacierBlobStore.listEntries(
				(Site) dir.getSite(), dir.getPath());
			
			FtpFile parentFile = (FtpFile) dir;
				
			for (int i = 0; i < result.size(); i++) {
				((FtpFile) result.get(i)).relocateUnder(parentFile);
			}
			
			return result;
		}

		String key = dir.getSite().getId() + ":" + dir.getUrl(false, true);
		CacheEntry result = cacheEntries.get(key);

		if (result != null) {
			if (result.timestamp + 1800000L < System.currentTimeMillis()) {
				log.debug("removing cache entry for " + result.file.getUrl(false, true));
				cacheEntries.remove(key);

				return null;
			}

			return result.listing;
		}

		return null;
	}
	
	
	public final synchronized void putListing(FileEntry dir, FileEntry[] children) {
		String key = dir.getSite().getId() + ":" + dir.getUrl(false, true);
		// Removing first means a null or empty children array clears the old listing and stores
		// none, so getListing then returns null as on a miss.
		cacheEntries.remove(key);

		if ((children != null) && (children.length > 0)) {
			List<FileEntry> list = new ArrayList<FileEntry>(children.length);

			for (int i = 0; i < children.length; i++) {
				list.add(children[i]);
			}

			CacheEntry ce = new CacheEntry(dir, list, System.currentTimeMillis());
			cacheEntries.put(key, ce);
		}
	}

	
	/**
	 * removes all entries associated with a site
	 */
	@SuppressWarnings("unchecked")
	public final synchronized void removeEntries(String aHost) {
		Collection values = cacheEntries.values();
		
		for (Iterator it = values.iterator(); it.hasNext(); ) {
			CacheEntry ce = (CacheEntry) it.next();
			
			// Matches on host rather than site id, so listings of every site with that host go;
			// removal through the values iterator deletes from the map itself.
			if (ce.file.getSite().getHost().equals(aHost)) {
				log.debug("removing cache entry for " + ce.file.getUrl(false, true));
				it.remove();	
			}
		}
	}
	
	
	public final synchronized void removeEntry(FileEntry f) {
		if (f == null) {
			return;
		}

		String key = f.getSite().getId() + ":" + f.getUrl(false, true);
		cacheEntries.remove(key);
	}
	
	
	public final synchronized void clear() {
		cacheEntries.clear();
		nameMappings.clear();
		directoryListings.clear();
		fileInfos.clear();
	}
	
	
	public static PeriodicTask getCleaner() {
		return CacheCleaner.getInstance();
	}
	
	
	final static class CacheCleaner extends PeriodicTask {
		private static CacheCleaner instance;
		long lastRun;
		
		private final Runnable task = new Runnable() {
			public final void run() {
				long now = System.currentTimeMillis();
				
				// Sweeps only after more than 300000 ms since lastRun, which starts at creation
				// time, so the first sweep comes at least five minutes after startup.
				if (now - lastRun > 300000L) {
					synchronized (CacheManager.getInstance()) {
						Collection items = CacheManager.getInstance()
							.cacheEntries.values();
						
						Iterator it = items.iterator();
						
						while (it.hasNext()) {
							CacheEntry ce = (CacheEntry) it.next();
							
							if (ce.timestamp + 1800000L < now) {
								it.remove();
							}
						}
					}
					
					lastRun = now;
				}
			}
		};
		
		
		private CacheCleaner() {
			super();
			lastRun = System.currentTimeMillis(); 
			setPeriod(300000L); // run every five minutes
			// Set in the constructor, before CacheManager.getInstance() calls start().
			super.action = task;
		}
		
		
		private static synchronized CacheCleaner getInstance() {
			if (instance == null) {
				instance = new CacheCleaner();
			}
			
			return instance;
		}
	}	
}
