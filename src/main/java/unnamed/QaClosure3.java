package unnamed;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class QaClosure3
implements TableModelListener
{
    private RemoteDirectoryPanel panel;


    QaClosure3(RemoteDirectoryPanel panel)
    {
        this.panel = panel;
    }


    public final void tableChanged(TableModelEvent event)
    {
        RemoteDirectoryPanel.access$2000(panel, event);
    }
}
