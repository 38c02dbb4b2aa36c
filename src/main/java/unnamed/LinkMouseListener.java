/*
 * Makes a component act like a link: hovering shows the hand cursor, and a click opens the target
 * as a URL in mode 1 or copies it as a link in mode 2.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public final class LinkMouseListener implements MouseListener {
   private JComponent component = null;
   private int mode;
   public String target;

   public LinkMouseListener(JComponent component, int mode, String target) {
      this.mode = 1;
      this.target = null;
      this.component = component;
      this.mode = mode;
      this.target = target;
   }

   public final void mouseClicked(MouseEvent event) {
      // A null target or any other mode makes the click do nothing.
      if (this.target != null) {
         if (this.mode == 1) {
            Platform.openUrl(this.target);
         } else if (this.mode == 2) {
            IndexFormatter.copyLink(this.target);
         }
      }

   }

   public final void mousePressed(MouseEvent event) {
   }

   public final void mouseReleased(MouseEvent event) {
   }

   public final void mouseEntered(MouseEvent event) {
      this.component.setCursor(AppResources.handCursor);
   }

   public final void mouseExited(MouseEvent event) {
      this.component.setCursor(AppResources.normalCursor);
   }
}
