/*
 * Reads a text file line by line, where each line holds a name and a URL separated by a tab, and
 * adds one Site per usable line to the current folder. Both fields are unescaped before use. Lines
 * that are not exactly two fields or whose URL fails to parse are skipped, and any other exception
 * is logged and rethrown.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TabSeparatedImporter extends BookmarkImporter {
  private static Log log = LogFactory.getLog(TabSeparatedImporter.class);
  public TabSeparatedImporter(BookmarkFolder currentFolder) {
    super(currentFolder);
  }
  @Override
  protected final void parseFile(File file, String encoding) throws Exception {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
      String line;
      while ((line = in.readLine()) != null) {
        // StringTokenizer merges runs of tabs and drops leading and trailing ones, so "a\t\tb"
        // still yields the two tokens "a" and "b".
        StringTokenizer tokenizer = new StringTokenizer(line, "\t");
        if (tokenizer.countTokens() != 2) {
          continue;
        }
        if (!tokenizer.hasMoreTokens()) {
          continue;
        }
        String name = tokenizer.nextToken();
        if (!tokenizer.hasMoreTokens()) {
          continue;
        }
        String url = tokenizer.nextToken();
        Site site = Site.createNewSite();
        // Only the name is trimmed before unescaping; the URL is unescaped as it stands.
        site.setName(ArgValues.unescapeArg(name.trim()));
        try {
        // A MalformedURLException skips just this line, so the rest of the file is still imported.
        site.parseUrl(ArgValues.unescapeArg(url));
        } catch (MalformedURLException e) {
          log.error(e);
          continue;
        }
        addSite(site, currentFolder);
      }
    } catch (Exception e) {
      log.error(e);
      throw e;
    }
  }
}
