package unnamed;

/**
 * A document read by XmlLoader.
 */
public final class XmlDocument {

	private final XmlNode root;

	/**
	 * XmlLoader.parse throws before it would pass a null root.
	 */
	XmlDocument(XmlNode root) {
		this.root = root;
	}

	/**
	 * The root element.
	 */
	public final XmlNode getRoot() {
		return root;
	}
}
