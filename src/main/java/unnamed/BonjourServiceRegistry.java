package unnamed;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single listener over static state. Discovery is active exactly while jmdns is non-null.
 */
public class BonjourServiceRegistry implements ServiceListener
{
   private BonjourServiceRegistry()
   {
      super();
   }

   public static void setActive(boolean enabled)
   {
      setActive(enabled, null);
   }

   /**
    * Starts or stops the discovery.
    * 
    * @param address the interface to listen on, or null for the default one
    */
   public static synchronized void setActive(boolean enabled, InetAddress address)
   {
      // Enabling while already active, or disabling while inactive, does nothing.
      if (enabled && jmdns == null)
      {
         try
         {
            jmdns = JmDNS.create(address);
            for (int i = 0; i < SERVICE_TYPES.length; i++)
            {
               String type = SERVICE_TYPES[i][0];
               // Types are matched ignoring case elsewhere, so the lower-case form is registered.
               String lowerType = type.toLowerCase();
               // register the listener for this service type: JmDNS reports the
               // matching services already known and keeps resolving new ones
               jmdns.addServiceListener(lowerType, BonjourServiceRegistry.instance);
            }
         }
         catch (IOException e)
         {
            log.error("Bonjour discovery cannot start: " + e.getMessage());
            // If create fails, jmdns stays null and discovery stays inactive.
            return;
         }
      }
      else if (!enabled && jmdns != null)
      {
         try
         {
            jmdns.close();
         }
         catch (IOException e)
         {
            log.debug(e);
         }
         // The list is cleared after close so no stale entries remain. jmdns is cleared last.
         BonjourServiceRegistry.discoveredServices.clear();
         jmdns = null;
      }
   }

   // a new service has been discovered.
   @Override
   public final void serviceAdded(final ServiceEvent event)
   {
      log.debug("name=" + event.getName() + "; type=" + event.getType());
      if (!isActive())
      {
         return;
      }
      (new Thread()
      {
         @Override
         public final void run()
         {

            // Reading the volatile field once keeps a concurrent disable from leaving a null
            // between the check and the call.
            JmDNS dns = jmdns;
            if (dns != null)
            {
               dns.requestServiceInfo(event.getType(), event.getName(), 10000);
            }
         }
      }).start();
   }

   // a service has been resolved. Its details are now available in the
   // service info record.
   @Override
   public final void serviceResolved(ServiceEvent info)
   {
      log.debug("name=" + info.getName() + "; type=" + info.getType() + "; info=" + info.getInfo());
      if (!isActive())
      {
         return;
      }
      ServiceInfo ui;
      if ((ui = info.getInfo()) == null) {
    	  return;
      }
      
      // Only services with an IPv4 address are kept. toService uses the first one.
      if ( ui.getInet4Addresses().length == 0 ){
    	  log.debug("ignore the IPV6 services");
    	  return;
      }

      final Service service = toService(ui);

      // a service is discovered
      synchronized (BonjourServiceRegistry.instance)
      {
         // contains relies on Service.equals.
         if (service != null && !discoveredServices.contains(service))
         {
            // resolved again (e.g. its TXT record came later): the new entry replaces the old one
            removeServices(service.name, service.protocol);
            log.debug("Bonjour Service " + service + " added.");
            discoveredServices.add(service);
         }
      }
   }

   // a service has been removed
   @Override
   public final void serviceRemoved(ServiceEvent event)
   {
      log.debug("Service removed: name=" + event.getName() + "; type=" + event.getType());
      if (!isActive())
      {
         return;
      }
      String protocol = getProtocol(event.getType());
      if (protocol == null)
      {
         return;
      }
      
      synchronized (instance)
      {
         // the removed service has no address any more: match it by name and protocol
         removeServices(event.getName(), protocol);
      }
   }

   /**
    * Callers hold the lock on instance. Entries are matched by name and protocol only.
    */
   private static void removeServices(String name, String protocol)
   {
      for (Iterator it = discoveredServices.iterator(); it.hasNext();)
      {
         Service service = (Service) it.next();
         if (service.name.equals(name) && service.protocol.equals(protocol))
         {
            log.debug("Bonjour Service " + service + " removed.");
            it.remove();
         }
      }
   }
   
   /**
    * The protocol of a service type, or null if it is not one of ours.
    */
   private static String getProtocol(String type)
   {
      for (int i = 0; i < SERVICE_TYPES.length; i++)
      {
         if (SERVICE_TYPES[i][0].equalsIgnoreCase(type))
         {
            return SERVICE_TYPES[i][1];
         }
      }
      return null;
   }
   
   /**
    * Create a service object from the discovered service info
    */
   private static Service toService(ServiceInfo info)
   {
      String type = info.getType();
      for (int i = 0; i < SERVICE_TYPES.length; i++)
      {
         if (SERVICE_TYPES[i][0].equalsIgnoreCase(type))
         {
            String name = info.getName();
            Inet4Address address = info.getInet4Addresses()[0];
            String url = SERVICE_TYPES[i][1] + "://" + address.getHostAddress() + ":" + info.getPort(); // host:port

            String path = info.getPropertyString("path"); // try to get the path, there not exists a standardize key
            if (path != null)
            {
               if (path.indexOf("://") >= 0)
               {
                  url = path; // it's a url full path
               } else
               {
                  url += (path.startsWith("/")) ? path : ("/" + path); // append path to destination url
               }
            }
            // change :/// to ://
            url = url.replaceAll(":///", "://");
            return new Service(name, url, SERVICE_TYPES[i][1]);
         }
      }
      return null;
   }

   public static boolean isActive()
   {
      if (BonjourServiceRegistry.jmdns != null)
      {
         return true;
      }
      return false;
   }

   public static Service[] getServices()
   {
      Service services[] = new Service[discoveredServices.size()];
      discoveredServices.toArray(services);
      return services;
   }

   private static BonjourServiceRegistry instance = new BonjourServiceRegistry();
   private static volatile JmDNS jmdns;
   private static Vector discoveredServices = new Vector();

   private static Log log = LogFactory.getLog(BonjourServiceRegistry.class);

   /**
    * Column 0 is the DNS-SD service type and column 1 the protocol used as URL scheme. SSH
    * services are offered as sftp.
    */
   private static final String[][] SERVICE_TYPES = { 
	   {"_webdav._tcp.local.", "webdav"},
       {"_ftp._tcp.local.", "ftp"},
       {"_ssh._tcp.local.", "sftp"},
       {"_ftps._tcp.local.", "ftps"},
   };

}
