package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Sets the pressed button as the value of the enclosing option pane.
 */
final class CertificatePanel$2 implements ActionListener
{
    
    /**
     * Instantiates the listener.
     * 
     * @param certificatepanel the certificatepanel
     */
    CertificatePanel$2(CertificatePanel certificatepanel)
    {
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        Component component = (Component)actionevent.getSource();
        JOptionPane joptionpane = (JOptionPane)component.getParent().getParent();
        joptionpane.setValue(component);
    }
}
