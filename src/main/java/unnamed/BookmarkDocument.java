package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <code>BookmarkDocument</code> is the parser and manipulator for a Zeus
 * bookmark file.
 */
public final class BookmarkDocument
    extends DefaultHandler
    implements Cloneable, BookmarkRoot, DelegateHandler, LexicalHandler
{
  private static BookmarkDocument instance = null;

  /**
   * Creates a new document, or returns <code>null</code> if it cannot be constructed.
   */
  public static BookmarkDocument create()
  {
    // The constructor declares CloneNotSupportedException, so this factory turns that into a null
    // return instead of an exception.
    try
    {
      return new BookmarkDocument();
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }

  /**
   * Starts with no categories and version "1" with versionSet false, so writeTo leaves the version
   * attribute out until setVersion runs or a parsed root carries one.
   */
  public BookmarkDocument() throws CloneNotSupportedException
  {
    prefixes = new HashMap();
    categories = new LinkedList();
    version = "1";
    versionSet = false;
    encodingAttrSet = false;
    shadowSet = false;
    // An empty doctype makes writeTo emit a blank line where the DOCTYPE would go.
    doctype = "";
    doctypeSeen = false;
    validating = false;
  }

  /**
   * Returns the collection of category elements.
   */
  @Override
  public final List getFolders()
  {
    return categories;
  }

  /**
   * Adds a new category to the document.
   */
  @Override
  public final void addFolder(BookmarkFolder category)
  {
    getFolders().add(category);
  }

  @Override
  public final String getVersion()
  {
    return version;
  }

  @Override
  public final void setVersion(String version_)
  {
    // The flag, not the value, decides whether writeTo emits the attribute, so setting "1"
    // explicitly still writes version="1".
    version = version_;
    versionSet = true;
  }

  @Override
  public final String getPassphrase()
  {
    return shadow;
  }

  /**
   * Setter for shadow
   */
  @Override
  public final void setPassphrase(String shadow_)
  {
    // A null passphrase is still marked as set and is written as shadow="" because escapeXml maps
    // null to an empty string.
    this.shadow = shadow_;
    shadowSet = true;
  }

  /**
   * Sets the encoding written in the XML declaration of this document.
   */
  @Override
  public final void setEncoding(String _encoding)
  {
    // Affects only the encoding named in the XML declaration, not the enc attribute or the
    // Writer's real charset; null falls back to "UTF-8".
    declaredEncoding = _encoding;
  }

  /**
   * Writes this bookmark document to a target <code>Writer</code>, then flushes
   * and closes it.
   * 
   * @param w  target
   * @exception IOException  thrown by internal Writer operations
   */
  @Override
  public final void writeTo(Writer w)
                     throws IOException
  {
    // Output order is declaration, doctype line, then the root element; the Writer is flushed and
    // closed at the end, so the caller cannot append to it afterwards.
    w.write("<?xml version=\"1.0\" ");
    if (this.declaredEncoding != null)
    {
      w.write("encoding=\"");
      // Written without escaping, unlike the root element's attribute values.
      w.write(this.declaredEncoding);
      w.write("\"?>\n\n");
    }
    else
    {
      w.write("encoding=\"UTF-8\"?>\n\n");
    }

    w.write(doctype);
    w.write("\n");
    this.writeTo(w, "");
    w.flush();
    w.close();
  }

  /**
   * For internal use, initiated by <code>BookmarkDocument.writeTo()</code>.
   * Writes the root element.
   */
  private void writeTo(Writer w, String indent)
                throws IOException
  {
    w.write(indent);
    w.write("<bookmarks");

    // Prefix order follows the HashMap and is unspecified; each declaration is followed by a
    // newline and eight spaces, and the namespace URI is written unescaped.
    for (Iterator i = this.prefixes.keySet().iterator(); i.hasNext();)
    {
      String prefix = (String)i.next();
      String namespace = (String)this.prefixes.get(prefix);

      w.write(" xmlns");

      // A blank prefix is the default namespace and is written as xmlns="..." with no colon.
      if (!prefix.trim()
                 .equals(""))
      {
        w.write(":");
        w.write(prefix);
      }

      w.write("=\"");
      w.write(namespace);
      w.write("\"\n        ");
    }

    // Attributes appear only when their flag is set, always in the order version, enc, shadow.
    if (versionSet)
    {
      w.write(" version=\"");
      w.write(escapeXml(version));
      w.write("\"");
    }

    if (encodingAttrSet)
    {
      w.write(" enc=\"");
      w.write(escapeXml(encodingAttr));
      w.write("\"");
    }

    if (shadowSet)
    {
      w.write(" shadow=\"");
      w.write(escapeXml(shadow));
      w.write("\"");
    }

    w.write(">");
    w.write("\n");

    for (Iterator iter = categories.iterator(); iter.hasNext();)
    {
      // Every entry must be a BookmarkFolderFactory; addFolder accepts any BookmarkFolder, and
      // another implementation would raise ClassCastException here.
      BookmarkFolderFactory cc = (BookmarkFolderFactory)iter.next();
      // Each nesting level adds two spaces of indentation.
      cc.writeTo(w, indent + "  ");
    }

    w.write(indent);
    w.write("</bookmarks>\n");
  }

  /**
   * Replaces the five XML special characters; null gives "". The index moves past each replaced
   * character, and the inserted entity has no special character after its leading '&', so nothing
   * is escaped twice: "a&b<c" gives "a&amp;b&lt;c".
   */
  private static String escapeXml(String in)
  {
    if (in == null)
    {
      return "";
    }

    String out = in;

    for (int i = 0; i < out.length(); i++)
    {
      char c = out.charAt(i);

      if (c == '<')
      {
        out = out.substring(0, i) + "&lt;" + out.substring(i + 1);
      }
      else if (c == '>')
      {
        out = out.substring(0, i) + "&gt;" + out.substring(i + 1);
      }
      else if (c == '&')
      {
        out = out.substring(0, i) + "&amp;" + out.substring(i + 1);
      }
      else if (c == '"')
      {
        out = out.substring(0, i) + "&quot;" + out.substring(i + 1);
      }
      else if (c == '\'')
      {
        out = out.substring(0, i) + "&apos;" + out.substring(i + 1);
      }
    }

    return out;
  }

  /**
   * Parses XML Zeus bookmarks from a {@link java.io.Reader}.
   * 
   * @param input
   *          The XML input to parse.
   * @exception IOException
   *              If the XML parser could not be set up, or a parsing exception
   *              occurred.
   */
  public static BookmarkRoot parse(Reader input, boolean validating)
                           throws IOException
  {
    // The document is its own first delegate with no parent, so events go to it until a category
    // takes over.
    final BookmarkDocument doc = create();

    doc.validating = validating;
    doc.delegate = doc;
    doc.parent = null;

    final String propName = "org.xml.sax.driver";

    System.getProperty(propName, "org.apache.xerces.parsers.SAXParser");

    XMLReader xr;

    try
    {
      // The same reader object can serve several parses, so the handlers are set again on every
      // call; the entity resolver is replaced only when the static field is set.
      xr = AppResources.xmlReader;

      if (entityResolver != null)
        xr.setEntityResolver(entityResolver);
      
      xr.setErrorHandler(doc);
      // Registering as lexical handler makes the parser call startDTD, which records the doctype
      // and sets doctypeSeen for the error checks.
      xr.setProperty("http://xml.org/sax/properties/lexical-handler", doc);
      xr.setContentHandler(doc);
    }
    catch (SAXException e)
    {
      // Only the message of the SAXException is kept in the IOException.
      throw new IOException("Could not load XML parser: " + e.getMessage());
    }

    InputSource sourceInput = new InputSource(input);

    try
    {
      xr.setFeature("http://xml.org/sax/features/validation", new Boolean(validating));
      // With namespaces on, startElement receives local names, which the element checks compare
      // against; with namespace-prefixes off, xmlns declarations arrive through startPrefixMapping
      // instead of as attributes.
      xr.setFeature("http://xml.org/sax/features/namespaces", true);
      xr.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
      // Do not resolve external general entities
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Do not resolve external parameter entities
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Only load an external DTD when validating against it
      try
      {
        // This feature is parser specific; a parser that does not know it throws, and that is
        // ignored so parsing still goes ahead.
        xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", validating);
      }
      catch (SAXException e)
      {
        // Feature not supported by this parser
      }
      // Exceptions thrown from the error handlers below also surface here and end up as
      // IOException.
      xr.parse(sourceInput);
    }
    catch (SAXException e)
    {
      throw new IOException("Error parsing XML document: " + e.getMessage());
    }

    return doc;
  }

  /**
   * Collection of category elements.
   */
  private List categories;
  /**
   * Version of the DTD.
   */
  private String version;
  /**
   * Flags like this one tell "never set" apart from a default or null value, so writeTo emits only
   * attributes that were set or read.
   */
  private boolean versionSet;
  /**
   * Encoding attribute of the &lt;bookmarks&gt; element, if present.
   */
  private String encodingAttr;
  private boolean encodingAttrSet;
  /**
   * Value of the shadow attribute for the &lt;bookmarks&gt; element.
   */
  private String shadow;
  private boolean shadowSet;
  /**
   * The string implementation of the DTD reference of the bookmarks document.
   */
  private String doctype;
  /**
   * The encoding attribute of the XML declaration, if specified.
   */
  private String declaredEncoding;
  // -- SAX/XML --------------------------------------------------------------

  /**
   * Delegate handler.
   */
  private DelegateHandler delegate;
  /**
   * Parent handler.
   */
  private DelegateHandler parent;
  /**
   * Whether the &lt;bookmarks&gt; element was encountered yet or not.
   */
  private boolean rootSeen = false;
  /**
   * Set only by startDTD with a non-empty name; error and fatalError use it to replace validation
   * errors when there is no DOCTYPE.
   */
  private boolean doctypeSeen;
  private boolean validating;
  /**
   * Prefix to namespace URI; a later mapping for the same prefix overwrites the earlier one.
   */
  private Map prefixes;
  /**
   * Static, so these handlers are shared by every document and every parse.
   */
  private static EntityResolver entityResolver;
  private static ErrorHandler errorHandler;

  /**
   * Sets the delegate handler, i.e. the handler that receives further events.
   */
  @Override
  public final void setDelegate(DelegateHandler handler)
  {
    // A child handler calls this on its parent with the parent itself when it ends, so events go
    // back to the parent.
    delegate = handler;
  }

  /**
   * Returns the parent handler.
   */
  @Override
  public final DelegateHandler getParent()
  {
    return parent;
  }
  // -- ContentHandler -------------------------------------------------------

  @Override
  public final void startDocument()
                           throws SAXException
  {
  }

  @Override
  public final void setDocumentLocator(Locator l)
  {
    // PASS
  }

  @Override
  public final void startPrefixMapping(String prefix, String namespace)
                                throws SAXException
  {
    // Prefix mappings are never forwarded to the delegate, so declarations on nested elements are
    // recorded on this document too.
    prefixes.put(prefix, namespace);
  }

  @Override
  public final void startElement(String nsURI, String lname, String qname,
                          Attributes attributes)
                           throws SAXException
  {
    // Delegate when needed
    if (this.delegate != this)
    {
      this.delegate.startElement(nsURI, lname, qname, attributes);

      return;
    }

    // <bookmarks> root element
    if (lname.equals("bookmarks") && !rootSeen)
    {
      // Attributes are matched by local name; names other than version, enc and shadow are
      // ignored.
      for (int i = 0, l = attributes.getLength(); i < l; i++)
      {
      	String aName = attributes.getLocalName(i);
        String aValue = attributes.getValue(i);

        if (aName.equals("version"))
        {
          setVersion(aValue);
        }

        if (aName.equals("enc"))
        {
          // Kept apart from declaredEncoding: reading enc does not change the encoding in the XML
          // declaration that writeTo writes.
          encodingAttr = aValue;
          encodingAttrSet = true;
        }

        if (aName.equals("shadow"))
        {
          setPassphrase(aValue);
        }
      }

      // Remember we've been here
      rootSeen = true;

      // After the first root, another bookmarks element is not read as root and its attributes are
      // ignored.
      return;
    }

    // <category> element
    if (lname.equals("category"))
    {
      // The parent must be assigned and the delegate switched before forwarding the start event,
      // so the new category treats this event as its own opening tag.
      BookmarkFolderFactory cc = BookmarkFolderFactory.create();

      // Set parent
      cc.parent = this.delegate;

      // Set self as delegate
      cc.delegate = cc;

      // Route further events to the category
      this.delegate = cc;

      // Let the category process the event
      cc.startElement(nsURI, lname, qname, attributes);

      // Keep a reference for later usage
      categories.add(cc);

      return;
    }
  };

  @Override
  public final void endElement(String nsURI, String lname, String qname)
                        throws SAXException
  {
    // Delegate events when needed
    if (this.delegate != this)
    {
      // Nested handlers forward end events down the chain; the handler that is its own delegate
      // gives control back to its parent.
      this.delegate.endElement(nsURI, lname, qname);

      return;
    }

    // Hand event handling back to the parent, if any
    DelegateHandler par;

    // For the document the parent is null after parse, so the end of the root changes nothing.
    if ((par = this.delegate.getParent()) != null)
    {
      par.setDelegate(par);
    }
  };

  @Override
  public final void characters(char[] chars, int i, int j)
                        throws SAXException
  {
    // Delegate when needed
    if (this.delegate != this)
    {
      this.delegate.characters(chars, i, j);

      return;
    }

    new String(chars, i, j).trim();
  }

  @Override
  public final void comment(char[] ch, int start, int length)
                     throws SAXException
  {
    // PASS
  }
  // -- ERROR HANDLER --------------------------------------------------------

  @Override
  public final void warning(SAXParseException exception)
                     throws SAXException
  {
    // With no static error handler set, warnings are dropped.
    if (errorHandler != null)
      errorHandler.warning(exception);
  }

  @Override
  public final void error(SAXParseException exception)
                   throws SAXException
  {
    // With validation on and no DOCTYPE seen, the parser error is replaced by a message asking for
    // a DOCTYPE; otherwise it goes to the static handler, or is dropped when none is set.
    if (this.validating && !this.doctypeSeen)
      throw new SAXException("Validation is turned on, but no DTD has been specified " +
                             "in the input XML document. Please supply a DTD through " +
                             "a DOCTYPE reference.");

    if (errorHandler != null)
      errorHandler.error(exception);
  }

  @Override
  public final void fatalError(SAXParseException exception)
                        throws SAXException
  {
    if (this.validating && !this.doctypeSeen)
      throw new SAXException("Validation is turned on, but no DTD has been specified " +
                             "in the input XML document. Please supply a DTD through " +
                             "a DOCTYPE reference.");

    if (errorHandler != null)
      errorHandler.fatalError(exception);
  }
  // -- LexicalHandler -------------------------------------------------------

  @Override
  public final void startDTD(java.lang.String name, java.lang.String publicId, java.lang.String systemId)
                throws org.xml.sax.SAXException
  {
    // An empty name resets doctype to "" and leaves doctypeSeen false.
    if (name == null || name.equals(""))
    {
      this.doctype = "";

      return;
    }

    this.doctypeSeen = true;

    // Initialize
    StringBuffer docType = new StringBuffer();
    boolean isPublic = false;

    // Start
    docType.append("<!DOCTYPE ")
           .append(name);

    // Name "bookmarks" with public id "p" and system id "s" gives <!DOCTYPE bookmarks PUBLIC "p"
    // "s">; with only "s" it gives <!DOCTYPE bookmarks SYSTEM "s">. The ids are not escaped.
    if (publicId != null && !publicId.equals(""))
    {
      docType.append(" PUBLIC \"")
             .append(publicId)
             .append("\"");

      isPublic = true;
    }

    if (systemId != null && !systemId.equals(""))
    {
      if (!isPublic)
      {
        docType.append(" SYSTEM");
      }

      docType.append(" \"")
             .append(systemId)
             .append("\"");
    }

    // End
    docType.append(">");

    // Store
    this.doctype = docType.toString();
  }

  /**
   * Called at the end of DTD processing.
   */
  @Override
  public final void endDTD()
              throws org.xml.sax.SAXException
  {
  }

  /**
   * Called when entering an entity for lexical processing. Does nothing.
   */
  @Override
  public final void startEntity(java.lang.String name)
                   throws org.xml.sax.SAXException
  {
  }

  /**
   * Called when exiting a previously entered entity. Does nothing.
   */
  @Override
  public final void endEntity(java.lang.String name)
                 throws org.xml.sax.SAXException
  {
  }

  /**
   * Called at the start of a CDATA section. Does nothing.
   */
  @Override
  public final void startCDATA()
                  throws org.xml.sax.SAXException
  {
  }

  /**
   * Called at the end of a CDATA section. Does nothing.
   */
  @Override
  public final void endCDATA()
                throws org.xml.sax.SAXException
  {
  }
}
