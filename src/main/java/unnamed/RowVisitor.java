package unnamed;

import java.io.IOException;

/**
 * Visits the rows (values) of an EntryMap in key order.
 */
public interface RowVisitor
{
	/**
	 * Each call receives one row value (not its key), in key order, and may fail with IOException.
	 */
	public void visit(Object row) throws IOException;
}
