package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A node of the policy.xml binding ({@link PolicyDocument}, {@link Policy}) that
 * receives SAX events while the file is read.
 */
public interface PolicyNode {

	/**
	 * The node that holds this one, or null for the document.
	 */
	PolicyNode getParent();

	/**
	 * Sends the following SAX events to the given node (the node being read).
	 */
	void setParent(PolicyNode node);

	/**
	 * Called while policy.xml is read, for the node that setParent chose.
	 */
	void startElement(String namespaceURI, String localName, String qualifiedName,
			Attributes attributes) throws SAXException;

	void endElement(String namespaceURI, String localName, String qualifiedName)
			throws SAXException;

	/**
	 * One text may arrive in several calls, and only chars[start, start + length) is valid in
	 * each.
	 */
	void characters(char[] chars, int start, int length) throws SAXException;
}
