/*
 * Turns an XML document into a tree of XmlNodes. parse gets a SAX reader from createReader, lets
 * the private TreeBuilder receive its content and error events, and wraps the resulting root in an
 * XmlDocument. TreeBuilder keeps a stack of the elements still open, so each new element is
 * attached to the innermost one and the first element becomes the root. The validating and
 * namespaceAware flags are read when the reader is created, so they must be set before parse is
 * called.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads an XML document into a tree of XmlNodes with a SAX parser.
 */
public final class XmlLoader {

	/** Validate the document against its DTD. */
	public boolean validating = false;

	/** Report namespaces (element names are then the local names). */
	public boolean namespaceAware = false;

	private final String saxDriver;

	/**
	 * @param saxDriver class name of the SAX XMLReader to use; null or an
	 *        unusable class means the platform's default parser
	 */
	public XmlLoader(String saxDriver) {
		this.saxDriver = saxDriver;
	}

	/**
	 * Parses the document.
	 */
	public final XmlDocument parse(InputSource source) throws IOException, SAXException {
		XMLReader reader = createReader();
		TreeBuilder builder = new TreeBuilder();
		reader.setContentHandler(builder);
		reader.setErrorHandler(builder);
		reader.parse(source);
		// Guards the case where the builder saw no start element, so an XmlDocument never holds a
		// null root.
		if (builder.root == null) {
			throw new SAXException("The document has no root element");
		}
		return new XmlDocument(builder.root);
	}

	@SuppressWarnings("deprecation")
	private XMLReader createReader() throws SAXException {
		XMLReader reader = null;
		if (saxDriver != null) {
			// A driver class that cannot be loaded, or that rejects either feature, throws
			// SAXException. The reader is then dropped and the platform factory below is used with
			// the same flags.
			try {
				reader = XMLReaderFactory.createXMLReader(saxDriver);
				reader.setFeature("http://xml.org/sax/features/namespaces", namespaceAware);
				reader.setFeature("http://xml.org/sax/features/validation", validating);
			} catch (SAXException e) {
				reader = null;
			}
		}
		if (reader == null) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			factory.setValidating(validating);
			try {
				reader = factory.newSAXParser().getXMLReader();
			} catch (ParserConfigurationException e) {
				throw new SAXException(e);
			}
		}
		return reader;
	}

	/**
	 * Builds the nodes from the SAX events.
	 */
	private static final class TreeBuilder extends DefaultHandler {
		XmlNode root = null;
		private final Deque<XmlNode> open = new ArrayDeque<XmlNode>();

		@Override
		public final void startElement(String uri, String localName, String qName, Attributes atts) {
			// With namespace processing off, the local name is usually empty, so the qualified
			// name, with any prefix, is used instead.
			String name = (localName != null && localName.length() > 0) ? localName : qName;
			XmlNode node = new XmlNode(name);
			for (int i = 0; i < atts.getLength(); i++) {
				String attName = atts.getLocalName(i);
				if (attName == null || attName.length() == 0) {
					attName = atts.getQName(i);
				}
				node.setAttribute(attName, atts.getValue(i));
			}
			if (open.isEmpty()) {
				root = node;
			} else {
				open.peek().addChild(node);
			}
			open.push(node);
		}

		@Override
		public final void endElement(String uri, String localName, String qName) {
			open.pop();
		}

		@Override
		public final void characters(char[] ch, int start, int length) {
			if (!open.isEmpty()) {
				open.peek().appendText(ch, start, length);
			}
		}

		@Override
		public final void error(org.xml.sax.SAXParseException e) throws SAXException {
			// DefaultHandler ignores recoverable errors such as validity errors; rethrowing makes
			// them stop the parse.
			throw e;
		}
	}
}
