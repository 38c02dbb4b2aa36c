/*
 * Handles an action event by cancelling the current action of the given file panel.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OTClosure implements ActionListener
{
    private FilePanel panel;

    OTClosure(FilePanel panel)
    {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent p_Evt)
    {
        panel.cancelAction();
    }
}
