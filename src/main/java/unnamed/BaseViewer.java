package unnamed;

import javax.swing.JFrame;

public abstract class BaseViewer 
{

    TitleListener controller = null;
    JFrame frame = null;

    public BaseViewer() 
    {
    }

    public final void setFrame(JFrame frame)
    {
        this.frame = frame;
    }

     public final void setController(TitleListener controller) 
    {
          this.controller = controller;
   }

    /** Shows the title (the file on view) on the viewer window. */
    protected final void showTitle(String title)
    {
        // Until setController is called, title changes are silently dropped, because there is no
        // listener to pass them to.
        if (controller != null)
            controller.titleChanged(title);
    }
}
