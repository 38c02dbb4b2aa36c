/*
 * Parses the file as XML with SAX and passes element events to a handler that each subclass
 * supplies through createHandler. The parser is configured not to load external entities or an
 * external DTD. The reader is closed in a finally block, and errors on close are ignored.
 * XmlElementHandler gathers the character data between tags and passes it to subclasses through
 * onElementStart and onElementEnd.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class XmlSessionImporter extends BookmarkImporter {
  public XmlSessionImporter(BookmarkFolder currentFolder) {
    super(currentFolder);
  }
  /**
   * This is called once per parseFile call, so each parse gets its own handler state.
   */
  protected abstract XmlElementHandler createHandler();
  @Override
  protected final void parseFile(File file, String encoding) throws Exception {
    BufferedReader reader = null;
    try {
      try {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
        XmlElementHandler handler = createHandler();
        XMLReader parser = XMLReaderFactory.createXMLReader();
        // These three features stop the parser from fetching external resources that the document
        // names.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.setContentHandler(handler);
        // As a DefaultHandler, it rethrows fatal errors and ignores recoverable errors and
        // warnings unless a subclass overrides them.
        parser.setErrorHandler(handler);
        parser.parse(new InputSource(reader));
      } catch (Exception e) {
        throw e;
      }
    } finally {
      if(reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        }
      }
    }
  }
  public abstract static class XmlElementHandler extends DefaultHandler {
    /**
     * This is null until the first element starts, and a fresh buffer is created at each element
     * start.
     */
    private StringBuilder text = null;
    protected XmlElementHandler() {
    }
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // The text gathered since the previous element start is reported before the buffer is
      // replaced.
      onElementStart(localName, (text == null) ? "" : text.toString());
      text = new StringBuilder();
    }
    public abstract void onElementStart(String localName, String precedingText);
    @Override
    public void endElement(String uri, String localName, String qName) {
      // The buffer is not reset here, so for <a>x<b>y</b>z</a> the end of b receives "y" and the
      // end of a receives "yz".
      onElementEnd(localName, text.toString());
    }
    public abstract void onElementEnd(String localName, String text);
    @Override
    public void characters(char[] ch, int start, int length) {
      // A text run may arrive in several chunks, and each chunk is appended to the same buffer.
      text.append(ch, start, length);
    }
  }
}
