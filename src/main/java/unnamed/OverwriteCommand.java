/*
 * Rewrites one file entry's metadata. It fetches the metadata through the handler, removes each
 * removeMap key, puts each addMap entry, and stores the result. Unless the check is skipped, any
 * addMap key already present is a conflict, and the site's metadata rule decides what happens: 0
 * asks through a dialog, 1 overwrites, 2 skips. The traversal options report no retry, cache or
 * recursion.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>OverwriteCommand</code> is responsible for overwiting the metadata of a file.
 */
public final class OverwriteCommand implements TraversalOptions {

	/**
	 * The retry limit.
	 */
	private int retryLimit = Integer.MAX_VALUE;

	/**
	 * The metadata to remove.
	 */
	private Map removeMap = null;

	/**
	 * The metadata to add.
	 */
	private Map addMap = null;

	/**
	 * The metadata handler.
	 */
	private MetadataHandler metadataStore = null;

	/**
	 * The flag to skip the conflict check.
	 */
	private boolean skipConflictCheck = false;

	/**
	 * Create an instance of <code>OverwriteCommand</code>.
	 */
	public OverwriteCommand(
		Map removeMap,
		Map addMap,
		MetadataHandler metadataStore,
		boolean noConflictCheck,
		boolean unlimitedRetries
	) {
		super();

		this.removeMap = removeMap;
		this.addMap = addMap;
		this.metadataStore = metadataStore;
		this.skipConflictCheck = noConflictCheck;

		// getMaxDepth reports this value: 1 normally, Integer.MAX_VALUE when unlimited retries are
		// requested.
		if (unlimitedRetries) {
			retryLimit = Integer.MAX_VALUE;
		} else {
			retryLimit = 1;
		}
	}

	public final void apply(SyncContext aContext)
		throws IOException, ServiceException
	{
	}

	public final void apply(FileEntry entry, SyncContext context)
		throws IOException, ServiceException
	{
		RemoteSession session = context.session;
		Site site = (Site) entry.getSite();
		if (site == null) {
			throw new TransferException("Site is null");
		}
		Map fileMeta = this.metadataStore.getMetadata(session, entry);

		if (fileMeta == null) {
			throw new ServiceException("Metadata map is null");
		}
		fileMeta = AbstractFileSystem.copyMetadata(fileMeta);

		// Removals run before additions, so a key in both maps ends with its addMap value.
		if (skipConflictCheck) {
			Iterator it = removeMap.keySet().iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				fileMeta.remove(obj);
			}

			it = addMap.keySet().iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				fileMeta.put(obj, addMap.get(obj));
			}

			//updates the metadata
			this.metadataStore.store(session, entry, fileMeta);
			context.report(Translations.getMessage("ok") + " " + entry);
			return;
		}
		boolean conflict = false;
		Object conflictKey = null;

		// Conflicts are judged on the metadata as read, before removals. A key in both maps that
		// the file already has therefore still counts, and only the first conflicting key is
		// recorded.
		Iterator it = addMap.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			boolean exist = fileMeta.containsKey(key);

			if (exist) {
				conflict = true;
				conflictKey = key;
				break;
			}
		}

		if (conflict) {
			int strategy = site.getMetadataRule();
			// 0: ask the user how to resolve the conflict
			if (strategy == 0) {
				OverwriteDialog dlg =
					OverwriteDialog.openConflicts(entry, fileMeta, addMap);
				// A nonzero result throws before anything is stored.
				if (dlg.result != 0) {
					throw new TransferException("Overwrite canceled");
				}

				// The dialog's choice replaces the rule, and -1 falls back to the site rule. If
				// that rule is still 0, the switch reaches its default and nothing is stored.
				strategy = dlg.choice;
				// -1: fall back to the site rule
				if (strategy == -1) {
					strategy = site.getMetadataRule();
					if (strategy == 0) {
						Asserts.reportBugMessage(
							"File overwrite rule should not be FILE_EXIST_ASK"
						);
					}
				}
			}

			boolean doOverwrite = false;
			// Rule 2 leaves the metadata unchanged and reports no ok line; it only notifies the
			// listener when one is set.
			switch (strategy) {
				case 1:
					//overwrite
					doOverwrite = true;
					break;
				case 2:
					//skip
					if (context.listener != null) {
						context.listener.skipFile(entry);
					}
					break;
				default:
					Asserts.reportBug();
			}

			if (doOverwrite) {
				Iterator itKey = removeMap.keySet().iterator();
				while (itKey.hasNext()) {
					Object obj = itKey.next();
					fileMeta.remove(obj);
				}

				itKey = addMap.keySet().iterator();
				while (itKey.hasNext()) {
					Object obj = itKey.next();
					fileMeta.put(obj, addMap.get(obj));
				}

				//updates the metadata
				this.metadataStore.store(session, entry, fileMeta);
				context.report(Translations.getMessage("ok") + " " + entry);
			}
		}
		else {
			//update metadata
			it = removeMap.keySet().iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				fileMeta.remove(obj);
			}

			it = addMap.keySet().iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				fileMeta.put(obj, addMap.get(obj));
			}

			//updates the metadata
			this.metadataStore.store(session, entry, fileMeta);
			context.report(Translations.getMessage("ok") + " " + entry);
		}
	}

	public final boolean isRetryEnabled() {
		return false;
	}

	public final boolean useCache() {
		return false;
	}

	public final boolean isInvalidateCache() {
		return false;
	}

	public final boolean isRecursive() {
		return false;
	}

	public final int getMaxDepth() {
		return retryLimit;
	}
}
