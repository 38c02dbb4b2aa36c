package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The services running in the background of the program (e.g. the ident
 * server); they are stopped when the program exits.
 */
public final class BackgroundTasks
{
	private static Log log = LogFactory.getLog(BackgroundTasks.class);

	/**
	 * stopAll iterates over a snapshot, so a service that calls remove from its close does not
	 * disturb the loop.
	 */
	private static final List<Closeable> tasks = new CopyOnWriteArrayList<Closeable>();

	private BackgroundTasks()
	{
	}

	/**
	 * Registers a running service.
	 */
	public static void add(Closeable task)
	{
		// Null and a service already registered are ignored.
		if (task != null && !tasks.contains(task))
			tasks.add(task);
	}

	/**
	 * Forgets a service that stopped by itself.
	 */
	public static void remove(Closeable task)
	{
		tasks.remove(task);
	}

	/**
	 * Stops every registered service.
	 */
	public static void stopAll()
	{
		for (Closeable task : tasks)
		{
			// One failing close is logged and the others are still stopped.
			try
			{
				task.close();
			}
			catch (IOException e)
			{
				log.warn("Failed to stop " + task + ": " + e.getMessage());
			}
		}
		tasks.clear();
	}
}
