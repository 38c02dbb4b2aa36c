package unnamed;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A menu listing the services discovered via Bonjour (Zeroconf) registered on
 * the local area network.
 */
public class BonjourServiceMenu extends JMenu implements MenuListener
{
   static Log log = LogFactory.getLog(BonjourServiceMenu.class);

   /**
    * The target to which this menu's constructed "open URL" call will be posted.
    */
   FilePanel listener;

   /**
    * Constructs a new <code>BonjourServiceMenu</code>, with the specified target.
    * 
    * @param el the target of this menu's constructed "open URL" call, or null
    *           for a free remote pane of the main window.
    */
   public BonjourServiceMenu(FilePanel el)
   {
      super(ResourceBundle.getBundle("resources/bundle/strings").getString("Bonjour_Service"));
      this.setIcon(AppResources.bookmarksBonjourIcon);
      // set the target of this menu's constructed commands
      listener = el;

      addMenuListener(this);
   }

   @Override
   public void menuSelected(MenuEvent parmEvt)
   {
      // The menu is rebuilt on every opening, so it shows the services known at that moment.
      this.removeAll();

      if (BonjourServiceRegistry.isActive())
      {
         Service[] services = BonjourServiceRegistry.getServices();
         int length = services.length;

         if (length > 0)
         {
            for (int i = 0; i < length; i++)
            {
               // Each discovered service becomes one item carrying the generic bookmark icon.
               JMenuItem menuItem = this.add(new JMenuItem(new BonjourServiceMenuItem(services[i])));
               menuItem.setIcon(AppResources.bookmarksGenericIcon);
            }
         }
         else
         {
            JMenuItem item = this.add(new JMenuItem(ResourceBundle.getBundle("resources/bundle/strings").getString("No_Service_Found")));
            // Placeholder items are disabled so they cannot be chosen.
            item.setEnabled(false);
         }
      }
      else
      {
         JMenuItem item = this.add(new JMenuItem(ResourceBundle.getBundle("resources/bundle/strings").getString("Bonjour_Disabled")));
         item.setEnabled(false);
      }
   }

   @Override
   public void menuDeselected(MenuEvent parmEvt)
   {
   }

   @Override
   public void menuCanceled(MenuEvent parmEvt)
   {
   }

   /**
    * A menu item which will post the equivalent host's URL when selected.
    */
   public final class BonjourServiceMenuItem extends ActionBase
   {

      protected BonjourServiceMenuItem(Service service)
      {

         super(service.name, null, service.url, null, "bonjour_service");
         this.service = service;
      } // end of BonjourServiceMenuItem()
      private Service service = null;

      /**
       * Implements ActionListener.actionPerformed().
       */
      @Override
      public final void actionPerformed(ActionEvent evt)
      {

         // convert the service name to site;
         Site site = Site.createNewSite();

         site.setName(this.service.name);
         try
         {
            site.parseUrl(this.service.url);
            // anonymousLogin is cleared only when the URL parses. If the URL is malformed, the
            // error is logged and the site is still bookmarked with just its name.
            site.anonymousLogin = false;
         }
         catch (MalformedURLException mue)
         {
            log.error(mue.getMessage());
         }

         FilePanel panel = listener;
         if (panel == null)
         {
            // the menu of the main window connects in a free remote pane, opening one if needed
            panel = AppResources.getSelectedFtpSite();
            ContentView activeView = AppResources.getInstance().activeSite;
            if (panel == null && activeView != null)
            {
               // If no remote pane is selected, the active view's site is opened once, then the
               // selection is read again.
               AppResources.getInstance().mainContainer.connect(true, activeView.getCurrentSite(), null, null, false);
               panel = AppResources.getSelectedFtpSite();
            }
            if (panel == null)
            {
               log.error("No remote pane to connect to " + this.service.url);
               return;
            }
         }
         // The bookmark goes to the menu's own target when one was given, otherwise to the free
         // remote pane.
         FilePanel.addBookmark(panel, site);
      }
   } // end of class BonjourServiceMenuItem

}
