/*
 * Forwards every table model change event, together with the browser panel given at construction,
 * to FileBrowserPanel's static change handler.
 */
package unnamed;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class TableChangeForwarder implements TableModelListener
{
	private FileBrowserPanel owner;

	TableChangeForwarder(FileBrowserPanel owner)
	{
		this.owner = owner;
	}

	public final void tableChanged(TableModelEvent event)
	{
		FileBrowserPanel.onTableChanged(this.owner, event);
	}

}
