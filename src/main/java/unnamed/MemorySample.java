package unnamed;

/**
 * Samples the memory of the Java VM in KB: allocated and used.
 */
public class MemorySample extends StatusMonitor.Sampler
{
	@Override
	protected long[] sample()
	{
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long used = total - runtime.freeMemory();
		// Bytes become KB, rounded down: 1536 bytes gives 1.
		return new long[] { total / 1024, used / 1024 };
	}
}
