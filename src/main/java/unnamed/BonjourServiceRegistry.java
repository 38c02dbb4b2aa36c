package unnamed;

import java.io.IOException;
import java.net.Inet6Address;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BonjourServiceRegistry implements ServiceDiscoveryListener
{
   private BonjourServiceRegistry()
   {
      super();
   }

   public static void setActive(boolean enabled)
   {
      if (enabled && jmdns == null)
      {
         try
         {
            jmdns = new ServiceDiscovery();
            for (int i = 0; i < SERVICE_TYPES.length; i++)
            {
               String type = SERVICE_TYPES[i][0];
               String lowerType = type.toLowerCase();
               // register the listener for this service type
               jmdns.removeServiceListener(lowerType, BonjourServiceRegistry.instance /* serviceListener */);
               synchronized (jmdns)
               {
                  List listeners = (List) jmdns.serviceListeners.get(lowerType);
                  if (listeners == null)
                  {
                     listeners = Collections.synchronizedList(new LinkedList());
                     jmdns.serviceListeners.put(lowerType, listeners);
                  }
                  listeners.add(BonjourServiceRegistry.instance);
               }
               // report the matching services already in the cache
               Iterator iterator = jmdns.cache.iterator();
               while (iterator.hasNext())
               {
                  for (DnsRecordCache.Entry entry = (DnsRecordCache.Entry) iterator.next(); entry != null; entry = entry.next)
                  {
                     DnsRecord record = (DnsRecord) entry.value;
                     // 33 is the SRV record type
                     if (record.type == 33 && record.name.endsWith(type))
                     {
                        BonjourServiceRegistry.instance.serviceAdded(new ServiceDiscoveryEvent(jmdns, type,
                              ServiceDiscovery.toUnqualifiedName(type, record.name), null));
                     }
                  }
               }
               ServiceDiscovery.ServiceResolver resolver = jmdns.new ServiceResolver(type);
               ServiceDiscovery.getTimer(resolver.discovery).schedule(resolver, 225L, 225L);
            }
         }
         catch (IOException e)
         {
            return;
         }
      }
      else if (!enabled && jmdns != null)
      {
         jmdns.close();
         BonjourServiceRegistry.discoveredServices.clear();
         jmdns = null;
      }
   }

   // a new service has been discovered.
   @Override
   public final void serviceAdded(final ServiceDiscoveryEvent event)
   {
      log.debug("name=" + event.name + "; type=" + event.type);
      if (!isActive())
      {
         return;
      }
      (new Thread()
      {
         @Override
         public final void run()
         {

            jmdns.requestServiceInfo(event.type, event.name, 10000);
         }
      }).start();
   }

   // a service has been resolved. Its details are now available in the
   // service info record.
   @Override
   public final void serviceResolved(ServiceDiscoveryEvent info)
   {
      log.debug("name=" + info.name + "; type=" + info.type + "; info=" + info.info);
      if (!isActive())
      {
         return;
      }
      DiscoveredServiceInfo ui;
      if ((ui = info.info) == null) {
    	  return;
      }
      
      if ( ui.address instanceof Inet6Address ){
    	  log.debug("ignore the IPV6 services");
    	  return;
      }

      final Service service = toService(ui);

      // a service is discovered
      synchronized (BonjourServiceRegistry.instance)
      {
         if (service != null && !discoveredServices.contains(service))
         {
            log.debug("Bonjour Service " + service + " added.");
            discoveredServices.add(service);
         }
      }
   }

   // a service has been removed
   @Override
   public final void serviceRemoved(ServiceDiscoveryEvent event)
   {
      log.debug("Service removed: name=" + event.name + "; type=" + event.type);
      if (!isActive())
      {
         return;
      }
      DiscoveredServiceInfo ui = jmdns.getServiceInfo(event.type, event.name, 3000);

      if (ui == null) {
    	  return;
      }
      
      if ( ui.address instanceof Inet6Address ){
    	  log.debug("Ingore IPV6 Services");
    	  return;
      }
      
      final Service service = toService(ui);
      
      synchronized (instance)
      {
         if (service != null && discoveredServices.contains(service))
         {
            log.debug("Bonjour Service " + service + " removed.");
            discoveredServices.remove(service);
         }
      }
   }
   
   /**
    * Create a service object from the discovered service info
    */
   private static Service toService(DiscoveredServiceInfo info)
   {
      String type = info.type;
      for (int i = 0; i < SERVICE_TYPES.length; i++)
      {
         if (SERVICE_TYPES[i][0].equals(type))
         {
            String name = info.name;
            String url = SERVICE_TYPES[i][1] + "://" + info.address + ":" + info.port; // host:port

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
   private static ServiceDiscovery jmdns;
   private static Vector discoveredServices = new Vector();

   private static Log log = LogFactory.getLog(BonjourServiceRegistry.class);

   private static final String[][] SERVICE_TYPES = { 
	   {"_webdav._tcp.local.", "webdav"},
       {"_ftp._tcp.local.", "ftp"},
       {"_ssh._tcp.local.", "sftp"},
       {"_ftps._tcp.local.", "ftps"},
   };

}
