package unnamed;

/**
 * A service found on the local network by Bonjour (see
 * {@link BonjourServiceRegistry}): its name, the URL to connect to and the
 * protocol ("ftp", "ftps", "sftp" or "webdav").
 */
public class Service
{
   public final String name;
   public final String url;
   public final String protocol;

   public Service(String name, String url, String protocol)
   {
      this.name = name;
      this.url = url;
      this.protocol = protocol;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof Service))
      {
         return false;
      }
      Service other = (Service) o;
      // Equality ignores the protocol, so the same name and URL count as one service.
      return name.equals(other.name) && url.equals(other.url);
   }

   @Override
   public int hashCode()
   {
      // Uses the same two fields as equals, so equal services hash alike.
      return name.hashCode() * 31 + url.hashCode();
   }

   @Override
   public String toString()
   {
      return name + " (" + url + ")";
   }
}
