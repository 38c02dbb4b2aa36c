package unnamed;

import org.xml.sax.ContentHandler;

/**
 * A SAX handler of the bookmark file that can hand its events to a child
 * handler (a category or a site) and back to its parent.
 */
public interface DelegateHandler extends ContentHandler
{
	/**
	 * Returns the handler that receives the events again when this element ends.
	 */
	DelegateHandler getParent();

	/**
	 * Sets the handler that receives further events.
	 */
	void setDelegate(DelegateHandler handler);
}
