package dalrinex.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import unnamed.AppResources;
import unnamed.FileEntry;
import unnamed.FilePanel;

/**
 * Used by MainWindowTest in a JVM of its own, because File - Exit ends the JVM: starts the program
 * with the given arguments, works the tabs ("tabs") or resizes the window and queues a transfer
 * ("queue"), prints the tab layout and chooses File - Exit.
 */
public class ExitDriver {

	public static void main(String[] args) throws Exception {
		// args[0] is the mode; the rest go to the program unchanged.
		final String mode = args[0];
		String[] programArgs = new String[args.length - 1];
		System.arraycopy(args, 1, programArgs, 0, programArgs.length);
		MainFrameWindow.main(programArgs);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on the event thread, queued after MainFrameWindow.main returns.
					work(mode);
				}
				catch (Exception e) {
					e.printStackTrace();
					// A non-zero exit fails runToExit's exit-code check, with the stack trace in
					// its output.
					System.exit(3);
				}
			}
		});
	}

	static void work(String mode) throws Exception {
		MainContainer mc = AppResources.getInstance().mainContainer;
		JFrame frame = AppResources.getInstance().mainFrame;
		FilePanel local = (FilePanel) AppResources.getInstance().leftSite;
		if (mode.equals("tabs")) {
			// the user works in the right pane: File - Tab - New Remote Tab and New Local Tab open there
			AppResources.getInstance().setActiveSite(AppResources.getInstance().rightSite);
			menuItem(frame, "File", "New Remote Tab").doClick();
			menuItem(frame, "File", "New Local Tab").doClick();
			// the tab menu's Duplicate and Duplicate to Other Pane on the local tab
			mc.createDuplicateAction(false, true, local.getSelectedItem(), local.getComparator()).actionPerformed(null);
			mc.createDuplicateToOtherAction(false, false, local.getSelectedItem(), local.getComparator()).actionPerformed(null);
			// close the remote tab opened first
			((FilePanel) mc.rightTabbedPane.getComponentAt(1)).getCloseTabAction().actionPerformed(null);
		}
		else {
			// The next start must show these values (900 x 700), checked by
			// exitSavesTheWindowStateAndTheQueue.
			frame.setSize(900, 700);
			File home = new File(System.getProperty("user.home"));
			// Queues home's notes.txt for the docs folder, so Exit has a queue to save as a .cfq
			// file.
			AppResources.getInstance().bookmarkTree.enqueue(new FileEntry[] {FileEntry.fromFile(new File(home, "notes.txt"))},
					local, FileEntry.fromFile(new File(home, "docs")), local, (short) 0, null, false);
		}
		// The "TABS " prefix marks the line runToExit picks out of the merged output.
		System.out.println("TABS " + MainWindowTest.layout(mc));
		// Flushed before Exit ends the JVM, which would lose unwritten output.
		System.out.flush();
		menuItem(frame, "File", "Exit").doClick();
	}

	/**
	 * Null when no menu has that text; doClick on it then throws and the driver exits with 3.
	 */
	static JMenuItem menuItem(JFrame frame, String menu, String item) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu m = frame.getJMenuBar().getMenu(i);
			if (m.getText().equals(menu)) {
				return find(m, item);
			}
		}
		return null;
	}

	private static JMenuItem find(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			// Submenus are searched depth-first, so an item under File - Tab is found; the first
			// match wins.
			if (c instanceof JMenu && find((JMenu) c, text) != null) {
				return find((JMenu) c, text);
			}
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
				return (JMenuItem) c;
			}
		}
		return null;
	}
}
