/*
 * Table model listener that passes each change event, together with its panel, to the static
 * RemoteDirectoryPanel.onTableChanged.
 */
package unnamed;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class RemoteTableChangeForwarder
implements TableModelListener
{
    private RemoteDirectoryPanel panel;


    RemoteTableChangeForwarder(RemoteDirectoryPanel panel)
    {
        this.panel = panel;
    }


    public final void tableChanged(TableModelEvent event)
    {
        RemoteDirectoryPanel.onTableChanged(panel, event);
    }
}
