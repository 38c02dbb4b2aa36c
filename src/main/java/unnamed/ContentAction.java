package unnamed;

import javax.swing.Icon;

/**
 * Base of the actions of a file panel (menus, tool bar, key bindings).
 */
public abstract class ContentAction extends ActionBase {

	/**
	 * All arguments go to ActionBase unchanged.
	 */
	public ContentAction(String name, Icon icon, String description, Integer mnemonic, String command) {
		super(name, icon, description, mnemonic, command);
	}
}
