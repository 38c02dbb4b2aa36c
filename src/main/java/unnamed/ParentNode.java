package unnamed;

/**
 * A node of the viewer mode tree: a name under a parent node. <br>
 */
public class ParentNode{

	/** Parent node, null for the root */
	final ParentNode parent;

	/** Name of this node */
	final String name;

	/**
	 * @param parent parent node, null for the root
	 * @param name   name of this node
	 */
	public ParentNode(final ParentNode parent, final String name){
		// Only the link to the parent is kept and a node has no list of children, so a full path
		// can only be built by walking up to the root.
		this.parent = parent;
		this.name = name;
	}
}
