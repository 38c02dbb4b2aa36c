package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a document read by XmlLoader: its name, attributes, child
 * elements and text.
 */
public final class XmlNode {

	private final String type;

	/**
	 * Keeps document order; a repeated name keeps the last value.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	private final List<XmlNode> children = new ArrayList<XmlNode>();

	private final StringBuilder text = new StringBuilder();

	XmlNode(String type) {
		this.type = type;
	}

	/**
	 * The element name.
	 */
	public final String getType() {
		return type;
	}

	/**
	 * The value of an attribute, or null when the element has none of that name.
	 */
	public final String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * The child elements in document order.
	 */
	public final List<XmlNode> getChildren() {
		// The node's own list, not a copy: changing it changes the node.
		return children;
	}

	/**
	 * The first child element of the given name, or null.
	 */
	public final XmlNode findChild(String type) {
		for (XmlNode child : children) {
			// A null name matches nothing.
			if (child.type.equals(type)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The text directly inside the element, trimmed.
	 */
	public final String getText() {
		// All text runs directly inside, joined then trimmed: "a <b/> c" gives "a  c".
		return text.toString().trim();
	}

	final void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	final void addChild(XmlNode child) {
		children.add(child);
	}

	final void appendText(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
