package unnamed;

/**
 * Samples the transfer speed of the queue in KB/s: the highest speed seen
 * (the scale of the graph) and the current speed reported to the status bar.
 */
public class SpeedSample extends StatusMonitor.Sampler
{
	private long highest = 0;

	@Override
	protected long[] sample()
	{
		long current = 0;
		StatusPanel status = AppResources.getInstance().navigationPanel;
		if (status != null)
			current = Math.round(status.currentSpeed / 1024);
		// highest never drops, so the scale only grows.
		highest = Math.max(highest, current);
		return new long[] { highest, current };
	}
}
