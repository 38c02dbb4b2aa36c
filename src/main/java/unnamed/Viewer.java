/*
 * Contract a file viewer fulfils: confirming and loading a file entry with an encoding, building
 * its component, menus and status panel, taking focus, accepting a frame and title listener, and
 * disposing.
 */
package unnamed;

import java.awt.Component;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;

public interface Viewer {

	boolean confirmOpen(FileEntry entry);

	Viewer createViewer();

	boolean load(FileEntry entry, List msgList, String encoding);
	void dispose();
	void focus();
	JMenu[] createMenus();

	Component createComponent();

	JPanel getPanel();

	void setFrame(JFrame frame);

	void setController(TitleListener controller);
}
