/*
 * Computes and persists progress for a transfer job that groups other tasks, combining its own
 * counters with those of child GroupTransfer tasks whose ids sit in targetIds and are looked up
 * through the queue model's index. applyOptions reads the counters, the subdirectory flag and a
 * semicolon-separated id list from an option map, and getOptionsString writes them back under the
 * same keys, so the two methods must change together.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public final class GroupTransfer extends TransferJob {

	int totalCount;

	int doneCount;

	boolean subdirectories = false;

	/**
	 * Ids of child tasks; applyOptions keeps this list free of duplicates and negative values, and
	 * its order is preserved in the tod option.
	 */
	List<Integer> targetIds = new ArrayList<Integer>();

	private int lastTotal;

	TransferJob parent;

	/**
	 * Sums each found child's totalCount and totalCount minus doneCount, then adds this job's own
	 * pair; e.g. one child with 10 and 4 plus own 2 and 0 gives (6+2)/(10+2) ≈ 0.67. When no child
	 * is found but lastTotal is positive, that total is added to both sums, so missing children
	 * count as finished.
	 */
	@Override
	public final double getProgress(QueueModel model) {
		
		int allChildren = 0;
		int doneChildren = 0;
		
		for(int i = 0; i < targetIds.size(); i++) {
			Integer k = (Integer)targetIds.get(i);
			GroupTransfer child = model.index.getTask(k);
			if (child != null) {
				allChildren += child.totalCount;
				doneChildren += (child.totalCount - child.doneCount);
			}
		}
		
		if (allChildren > 0) {
			lastTotal = allChildren;
		} else {
			if (lastTotal > 0) {
				allChildren = lastTotal;
				doneChildren = lastTotal;
			}
		}
		
		allChildren += totalCount;
		doneChildren += (totalCount - doneCount);
			
		double ret = (double) doneChildren
		/ (double) allChildren;
		
		return ret;
	}

	@Override
	public final void applyOptions(HashMap args) {

		super.applyOptions(args);

		String og = (String) args.get("ttn");  // total targets number
		totalCount = ArgValues.parseInt(og, 0);

		og = (String) args.get("tcn"); // last targets number
		lastTotal = ArgValues.parseInt(og, 0);

		og = (String) args.get("tsd"); // includes subdirectories
		subdirectories = ArgValues.parseBoolean(og, false);

		// Ids are split on ';'; tokens that fail to parse or are negative are skipped, and
		// repeated ids are logged and dropped.
		if (args.containsKey("tod")) {
			og = (String) args.get("tod"); // targets ids
			StringTokenizer st = new StringTokenizer(og, ";");
			while (st.hasMoreTokens()) {
				String tok = st.nextToken();
				int val = ArgValues.parseInt(tok, -1);
				if (val >= 0) {
					Integer value = new Integer(val);
					if (!this.targetIds.contains(value)) {
						this.targetIds.add(value);
					} else {
						log.warn("Already contained the value");
					}
				}
			}
		}
	}

	/**
	 * Builds the comma-separated form that applyOptions reads back; to=T is always written, while
	 * ttn, tcn and tsd appear only when non-zero or true, so absent keys round-trip to the
	 * defaults.
	 */
	@Override
	public final String getOptionsString() {
		
		String options = "" + super.getOptionsString();

		if (options.length() > 0) {
			options += ",";
		}
		options += "to=T";

		if (totalCount > 0) {
			options += ",";
			options += "ttn=" + totalCount;
		}

		if (lastTotal > 0) {
			options += ",";
			options += "tcn=" + lastTotal;
		}

		if (subdirectories) {
			options += ",";
			options += "tsd=T";
		}

		if (targetIds.size() > 0) {
			
			if (options.length() > 0) {
				options += ",";
			}			
			options += "tod=";
			
			for (int i = 0; i < targetIds.size(); i++) {
				options += ((Integer) targetIds.get(i)).intValue();
				if (i < targetIds.size() - 1) {
					options += ";";
				}
			}
		}

		return options;
	}
}
