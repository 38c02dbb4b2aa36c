/*
 * Holds the single registry of ViewerEntry objects. The first getInstance call registers the text
 * and image viewers and sorts the list by ascending priority, and later calls return the same
 * populated registry.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * モードを列挙するレジストリ <br>
 */
public final class ModeRegistry{

	// モードの優先度
	public static int GENERAL_MODE  = 0;
	public static int NORMAL_MODE   = 1;
	public static int SPECIFIC_MODE = 2;

	/** 登録された ViewerEntry */
	public List entries = new Vector();

	/** レジストリ：Singleton */
	private static ModeRegistry instance = new ModeRegistry();

	/**
	 * 初期化済かどうか
	 */
	private boolean initialized = false;

	/**
	 * 優先度の昇順に並べる比較器
	 */
	private Comparator entryComparator = new EntryComparator();

	/**
	 * レジストリの取得
	 *
	 * @return ModeRegistry 初回呼び出し時に自動初期化される
	 */
	public static ModeRegistry getInstance(){

		ModeRegistry instance = ModeRegistry.instance;

		/* 初期化 */
		if(!instance.initialized){
			// Registration order does not decide the final order: sorting puts text-mode (priority
			// 0) before image-mode (priority 2).
			instance.addEntry(new TextViewPanel(), "text-mode", GENERAL_MODE, false);
			instance.addEntry(new ImageViewer(), "image-mode", SPECIFIC_MODE, true);

			// Collections.sort is stable, so entries of equal priority keep their registration
			// order.
			Collections.sort(instance.entries, instance.entryComparator);
			instance.initialized = true;
		}
		return ModeRegistry.instance;
	}

	/**
	 * ViewerEntryの作成と管理簿への登録
	 *
	 * @param viewer
	 * @param name
	 * @param priority
	 * @param visiible
	 * @return 優先度が範囲外なら false
	 */
	private boolean addEntry(final Viewer viewer,
	                         final String name,
							 final int priority,
							 final boolean visiible){

		// Only priorities 0 to 2 are accepted; for example, 3 or -1 returns false and nothing is
		// added.
		if((priority < this.GENERAL_MODE) || (priority > this.SPECIFIC_MODE)){
			return false;
		}

		ViewerEntry entry = new ViewerEntry(viewer, name, priority, visiible);
		this.entries.add(entry);
		return true;

	}

	/** 優先度の昇順、null は末尾 */
	final class EntryComparator implements Comparator{

		/**
		 * 比較
		 */
		public final int compare(Object o1, Object o2){

			int retVal = 0;

			// どちらも null
			if((o1 == null) && (o2 == null)){
				retVal =  0;
			}  
			// first 無し second 有り
			else if(o1 == null){
				// Null entries compare as greater, so a sort moves them to the end of the list.
				retVal =  1;
			}
			// first 有り second 無し
			else if(o2 == null){
				retVal = -1;
			}
			else{
				ViewerEntry target1 = (ViewerEntry) o1;
				ViewerEntry target2 = (ViewerEntry) o2;

				// For example, priorities 2 and 0 give 1, so the entry with priority 2 sorts after
				// the other.
				if(target1.priority > target2.priority){
					retVal =  1;
				}
				else if(target1.priority == target2.priority){
					retVal =  0;
				}
				else{
					retVal = -1;
				}
			}

			return retVal;

		}

	}

}
