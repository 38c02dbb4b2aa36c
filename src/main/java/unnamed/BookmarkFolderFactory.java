package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <code>BookmarkFolderFactory</code> is the data holder and create xml of Zeus format for a folder in
 * a category XML-styled Zeus bookmark file.
 */
public final class BookmarkFolderFactory
    extends DefaultHandler
    implements Cloneable, BookmarkFolder, DelegateHandler, LexicalHandler
{
  private static BookmarkFolderFactory instance = null;

  /**
   * Creates a new category, or returns <code>null</code> if it cannot be constructed.
   */
  public static BookmarkFolderFactory create()
  {
    try
    {
      // The constructor declares CloneNotSupportedException; this factory returns null instead of
      // passing it on.
      return new BookmarkFolderFactory();
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }

  public BookmarkFolderFactory() throws CloneNotSupportedException
  {
    prefixes = new HashMap();
    subCategories = new LinkedList();
    sites = new LinkedList();
    // The default name is written only after setName or a parsed name attribute sets nameSet.
    name = "New Category";
    nameSet = false;
    idSet = false;
    hasDoctype = false;
    closed = false;
  }

  /**
   * Returns the collection of sub-category elements.
   */
  @Override
  public final List getFolders()
  {
    return subCategories;
  }

  /**
   * Adds a new sub-category to the collection.
   */
  @Override
  public final void addFolder(BookmarkFolder subCategory)
  {
    getFolders().add(subCategory);
  }

  /**
   * Removes a sub-category from the collection.
   */
  @Override
  public final void removeFolder(BookmarkFolder subCategory)
  {
    // List.remove(Object) removes only the first equal entry and does nothing when the category is
    // absent.
    getFolders().remove(subCategory);
  }

  /**
   * Returns the collection of site elements.
   */
  @Override
  public final List getSites()
  {
    return sites;
  }

  /**
   * Adds a new site to the category.
   */
  @Override
  public final void addSite(SiteEntry site)
  {
    // writeTo casts each site to SiteXmlHandler, so other SiteEntry implementations added here
    // would fail there with ClassCastException.
    getSites()
    .add(site);
  }

  /**
   * Removes a site from the category.
   */
  @Override
  public final void removeSite(SiteEntry site)
  {
    getSites()
    .remove(site);
  }

  /**
   * Returns the local name of this category.
   */
  @Override
  public final String getName()
  {
    return name;
  }

  /**
   * Sets the local name of this category.
   */
  @Override
  public final void setName(String name_)
  {
    // A null name is still marked as set and is written as name="".
    name = name_;
    nameSet = true;
  }

  /**
   * Returns the <code>id</code> reference of this category that matches a &lt;category
   * id=""&gt;, if any.
   */
  @Override
  public final String getId()
  {
    return id;
  }

  /**
   * Sets the <code>id</code> reference of this category.
   */
  @Override
  public final void setId(String id_)
  {
    id = id_;
    idSet = true;
  }

  /**
   * Writes this bookmark category to a target <code>Writer</code>.
   * 
   * <p>This method is recursive.</p>
   * 
   * @param w target
   * @param indent indentation string, usually two spaces times recursion deepness
   * @exception IOException thrown by internal Writer operations
   */
  protected final void writeTo(Writer w, String indent)
                        throws IOException
  {
    // Sub-categories are always written before sites, whatever order they were added in: a site
    // followed by a category reads back with the category first.
    w.write(indent);
    w.write("<category");

    // BookmarkDocument never forwards prefix mappings, so for parsed categories this map stays
    // empty and no xmlns is written here.
    for (Iterator i = this.prefixes.keySet().iterator(); i.hasNext();)
    {
      String prefix = (String)i.next();
      String namespace = (String)this.prefixes.get(prefix);

      w.write(" xmlns");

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

    if (nameSet)
    {
      w.write(" name=\"");
      w.write(escapeXml(name));
      w.write("\"");
    }

    if (idSet)
    {
      w.write(" id=\"");
      w.write(escapeXml(id));
      w.write("\"");
    }

    w.write(">");
    w.write("\n");

    for (Iterator i = subCategories.iterator(); i.hasNext();)
    {
      // Entries must be BookmarkFolderFactory instances; any other BookmarkFolder raises
      // ClassCastException here.
      BookmarkFolderFactory cc = (BookmarkFolderFactory)i.next();
      cc.writeTo(w, indent + "  ");
    }

    for (Iterator i = sites.iterator(); i.hasNext();)
    {
      SiteXmlHandler site = (SiteXmlHandler)i.next();
      site.writeTo(w, indent + "  ");
    }

    w.write(indent);
    w.write("</category>\n");
  }

  /**
   * Same escaping as BookmarkDocument.escapeXml: null gives "" and "a<b" gives "a&lt;b".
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
  // -- ACCESSORS ------------------------------------------------------------

  /**
   * Sets the delegate handler, i.e. the handler that receives further events.
   */
  @Override
  public final void setDelegate(DelegateHandler handler)
  {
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

    // <category> element
    if (lname.equals("category") && !started)
    {
      // Only the first category element is this category's own tag; name and id are read from it,
      // and other attributes are ignored.
      for (int i = 0, l = attributes.getLength(); i < l; i++)
      {
      	String aName = attributes.getLocalName(i);
        String aValue = attributes.getValue(i);

        if (aName.equals("name"))
        {
          setName(aValue);
        }

        if (aName.equals("id"))
        {
          setId(aValue);
        }
      }

      // Remember we've been here
      started = true;

      return;
    }

    // Nested <category> element
    if (lname.equals("category"))
    {
      // Here this.delegate is this category, so the nested one hands control back to it when it
      // ends.
      BookmarkFolderFactory cc = BookmarkFolderFactory.create();

      // Set the parent of new category element to this element
      cc.parent = this.delegate;

      // Set self as delegate
      cc.delegate = cc;

      // Route further events to the sub-category
      this.delegate = cc;

      // Delegate this event too
      cc.startElement(nsURI, lname, qname, attributes);

      // Keep a reference for later usage
      subCategories.add(cc);

      return;
    }

    // <site> element
    if (lname.equals("site"))
    {
      // Same handoff as a nested category: set the parent, switch the delegate, then forward the
      // start event so the site reads its own tag.
      SiteXmlHandler site = SiteXmlHandler.create();

      // Set parent
      site.parent = this.delegate;

      // Set site as delegate
      site.delegate = site;

      // Route further events to the site
      this.delegate = site;

      // Let the site process the event
      site.startElement(nsURI, lname, qname, attributes);

      // Keep a reference for later usage
      sites.add(site);

      return;
    }
  };

  @Override
  public final void endElement(String nsURI, String lname, String qname)
                        throws SAXException
  {
    // Delegate when needed
    if (this.delegate != this)
    {
      this.delegate.endElement(nsURI, lname, qname);

      return;
    }

    // Hand event handling back to the parent (this happens only for delegated objects)
    DelegateHandler par;

    // Any end event reaching a handler that is its own delegate hands control back to its parent.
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
  }

  /**
   * BookmarkDocument.parse registers the document as the error handler, so parsing through it
   * never reaches these methods.
   */
  @Override
  public final void error(SAXParseException exception)
                   throws SAXException
  {
  }

  @Override
  public final void fatalError(SAXParseException exception)
                        throws SAXException
  {
  }
  // -- LexicalHandler -------------------------------------------------------

  @Override
  public final void startDTD(java.lang.String name, java.lang.String publicId, java.lang.String systemId)
                throws org.xml.sax.SAXException
  {
    if (name == null || name.equals(""))
    {
      return;
    }

    // Set a flag
    this.hasDoctype = true;

    // Initialize
    StringBuffer docType = new StringBuffer();
    boolean isPublic = false;

    // Start
    docType.append("<!DOCTYPE ")
           .append(name);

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
  // -- MEMBERS --------------------------------------------------------------
  /**
   * Collection of sub-category elements.
   */
  private List subCategories;
  /**
   * Collection of any site elements.
   */
  private List sites;
  /**
   * Name of the category.
   */
  private String name;
  private boolean nameSet;
  /**
   * ID reference of this category, if any.
   */
  private String id;
  private boolean idSet;
  /**
   * Delegate handler.
   */
  DelegateHandler delegate;
  /**
   * Parent handler.
   */
  DelegateHandler parent;
  /**
   * Whether the &lt;category&gt; element was encountered yet or not.
   */
  private boolean started = false;
  private boolean hasDoctype;
  private boolean closed;
  private Map prefixes;
}
