package unnamed;

/**
 * Measures the time since a start moment (debug timing).
 */
public final class StopWatch
{
	/** Start moment in milliseconds (System.currentTimeMillis()) */
	public long startTime = System.currentTimeMillis();

	/**
	 * Returns the milliseconds since {@link #startTime}.
	 */
	public final long elapsed()
	{
		// startTime is public, so setting it again restarts the measurement.
		return System.currentTimeMillis() - startTime;
	}
}
