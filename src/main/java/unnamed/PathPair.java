package unnamed;

/**
 * A location split in two: the root it lies under (a host, a container or a
 * vault) and the path (or key prefix) under that root.
 */
public final class PathPair<A, B>
{
	/**
	 * Both fields are final, but the constructor stores the given objects as they are.
	 */
	public final A root;
	public final B path;

	public PathPair(A root, B path)
	{
		this.root = root;
		this.path = path;
	}
}
