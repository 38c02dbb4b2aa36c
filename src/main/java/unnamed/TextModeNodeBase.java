package unnamed;

/**
 * Base of the node that stands for the text mode (the "text-mode" viewer of {@link ModeRegistry}) in the mode tree. <br>
 */
public abstract class TextModeNodeBase extends ParentNode{

	/**
	 * @param parent parent node
	 * @param path   at most a name
	 */
	protected TextModeNodeBase(final ParentNode parent, final String path){
		// Adds no state or behaviour of its own beyond ParentNode.
		super(parent, path);
	}

}
