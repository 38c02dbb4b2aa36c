package unnamed;

/**
 * Base of the node that stands for the image mode (the "image-mode" viewer of {@link ModeRegistry}) in the mode tree. <br>
 */
public abstract class ImageModeNodeBase extends ParentNode{

	/**
	 * @param parent parent node
	 * @param path   at most a name
	 */
	protected ImageModeNodeBase(final ParentNode parent, final String path){
		// Parent and path are passed on unchanged to ParentNode.
		super(parent, path);
	}

}
