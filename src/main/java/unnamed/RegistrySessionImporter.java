/*
 * Reads an INI-style file and turns each section named "Sessions\..." into a Site added to the
 * current folder. The site takes its name from the section name after the prefix, and its host,
 * user, port and protocol from that section's keys. Entries that are not sections are logged and
 * skipped, and I/O errors are logged and rethrown.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistrySessionImporter extends BookmarkImporter {
  private static Log log = LogFactory.getLog(RegistrySessionImporter.class);
  public RegistrySessionImporter(BookmarkFolder currentFolder) {
    super(currentFolder);
  }
  @Override
  protected final void parseFile(File file, String encoding) throws Exception {
    try {
      IniFile sessions = new IniFile(file, encoding);
      // Entries are walked by index in file order, and null entries are skipped.
      for(int i = 0; i < sessions.root.entries.size(); i++) {
        Object entry = sessions.root.entries.get(i);
        if (entry == null) {
          continue;
        }
        IniFile.IniSection section;
        try {
          // A non-section entry makes this cast throw ClassCastException, which is logged before
          // moving to the next entry.
          section = (IniFile.IniSection) entry;
        } catch (Exception e) {
          log.error(e);
          continue;
        }
        String name = section.name;
        String prefix = "Sessions\\";
        // For example, section "Sessions\web" gives site name "web", while sections without the
        // prefix are ignored.
        if(name.startsWith(prefix)) {
          Site site = Site.createNewSite();
          site.setName(name.substring(prefix.length()));
          site.hostname = section.getString("HostName", null);
          site.setUsername(section.getString("UserName", null));
          // The port falls back to 22 when the key is absent.
          site.setPort(section.getInt("PortNumber", 22));
          // FSProtocol 0-2 map to protocol type 5, FSProtocol 5 maps to protocol type 1
          switch (section.getInt("FSProtocol", 0)) {
            case 0:
            case 1:
            case 2:
              site.protocolType = 5;
              break;
            case 5:
              site.protocolType = 1;
              break;
          }
          // Other FSProtocol values leave protocolType as createNewSite set it.
          addSite(site, currentFolder);
        }
      }
    } catch (IOException e) {
      log.error(e);
      throw e;
    }
  }
}
