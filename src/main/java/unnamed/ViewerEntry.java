/*
 * Pairs a Viewer with an integer priority and an enabled flag, all public fields set by the
 * constructor.
 */
package unnamed;

public final class ViewerEntry {

	public Viewer viewer = null;
	public int priority = 0;
	public boolean enabled = false;

	public ViewerEntry(Viewer viewer, String description, int priority, boolean enabled) {
		this.viewer = viewer;
		this.priority = priority;
		this.enabled = enabled;
	}

}
