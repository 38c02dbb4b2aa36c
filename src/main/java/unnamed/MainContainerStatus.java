package unnamed;

import javax.swing.SwingUtilities;

/**
 * Brings the main window up to date after entries were queued from a file
 * panel: the queue view and the state of the window's actions.
 */
public final class MainContainerStatus
{
	private MainContainerStatus()
	{
	}

	/**
	 * Refreshes the queue view and the main window's actions, on the event
	 * thread.
	 */
	public static void update()
	{
		final AppResources res = AppResources.getInstance();
		// Before the main window exists there is nothing to refresh.
		if (res == null || res.mainContainer == null)
			return;
		Runnable refresh = new Runnable()
		{
			@Override
			public void run()
			{
				res.mainContainer.updateActions();
				if (res.bookmarkTree != null)
					res.bookmarkTree.repaint();
			}
		};
		// Swing must be touched on the event thread. If already there this runs at once, otherwise
		// it is queued.
		if (SwingUtilities.isEventDispatchThread())
			refresh.run();
		else
			SwingUtilities.invokeLater(refresh);
	}
}
