package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs {@link #action} every {@link #setPeriod(long) period} milliseconds on
 * a daemon timer once started.
 */
public abstract class PeriodicTask {

	/** The work done at each run. */
	protected Runnable action = null;

	private long period = 60000L;

	private Timer timer = null;

	/**
	 * The new period takes effect at the next start(); a timer that is already running keeps its
	 * old period.
	 */
	public final void setPeriod(long period) {
		this.period = period;
	}

	/** Starts the runs, the first one after one period. */
	public final synchronized void start() {
		// Calling start() while running does nothing. After stop(), start() creates a new timer.
		if (timer != null) {
			return;
		}
		// A daemon thread, so a running timer does not keep the JVM from exiting.
		timer = new Timer(getClass().getSimpleName(), true);
		timer.schedule(new TimerTask() {
			public final void run() {
				// Read once into a local, so a change to action between the null check and the
				// call cannot cause a null call.
				Runnable r = action;
				if (r != null) {
					r.run();
				}
			}
		}, period, period);
	}

	/** Stops the runs. */
	public final synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
