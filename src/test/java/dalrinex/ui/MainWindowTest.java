/*
 * The tests start the program through MainFrameWindow.main with a new configuration folder each
 * time, so options saved by one test never reach the next, and they read the resulting window back
 * through the AppResources singleton. A local FTP server, started once for the class, serves one
 * readme.txt, and the connection tests pass once the remote pane lists it. Tests that need File -
 * Exit run ExitDriver in a child JVM and parse the "TABS " line it prints, then start again in
 * this JVM with the same configuration to check what was saved. Listing and connecting finish
 * later, so the helpers run calls on the event dispatch thread and poll for conditions.
 */
package dalrinex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import unnamed.AppPaths;
import unnamed.AppResources;
import unnamed.BonjourServiceRegistry;
import unnamed.BookmarkStore;
import unnamed.FileEntry;
import unnamed.FilePanel;
import unnamed.FtpTestServer;
import unnamed.GlobalOptions;
import unnamed.RemoteDirectoryPanel;

/**
 * The program's start (MainFrameWindow.main) and main window (MainContainer) under a display:
 * fresh start, -h, a site from the command line and from the quick connect bar, tabs, the View
 * menu, File - Exit (in a JVM of its own: it ends the JVM) and the applet host. The first-run
 * product chooser does not appear because the options file says it is not the first run (free
 * version chosen, upgrade prompt hidden).
 */
@Timeout(120)
class MainWindowTest {

	/**
	 * Credentials the FTP test server accepts; they reach the program as command-line options, as
	 * quick connect field text and as applet parameters.
	 */
	private static final String USER = "alice";
	private static final String PASSWORD = "s3cret";

	@TempDir
	static Path tmp;

	private static Path home;
	private static String savedHome;
	private static FtpServer server;
	private static Listener listener;
	/**
	 * Numbers the configuration folders config1, config2 and so on; it is static because JUnit
	 * builds a new test instance for each test.
	 */
	private static int configs = 0;

	@BeforeAll
	static void startServer() throws Exception {
		// the local home folder the left pane lists
		home = Files.createDirectories(tmp.resolve("home"));
		// docs and notes.txt are the two entries startsWithFreshConfigAndShowsTheWindow waits for,
		// and the queue mode of ExitDriver transfers notes.txt into docs.
		Files.createDirectories(home.resolve("docs"));
		Files.writeString(home.resolve("notes.txt"), "notes");
		savedHome = System.getProperty("user.home");
		// This must be set before any start() call so the in-process program lists this folder;
		// runToExit passes the same value to the child JVM with -Duser.home.
		System.setProperty("user.home", home.toString());

		Path ftpHome = Files.createDirectories(tmp.resolve("ftp"));
		Files.writeString(ftpHome.resolve("readme.txt"), "Hello FTP");
		FtpTestServer ftp = new FtpTestServer(tmp, USER, PASSWORD, ftpHome);
		server = ftp.server;
		// Only the server, for stopping, and the listener, for its port, are kept.
		listener = ftp.listener;
	}

	@AfterAll
	static void stopServer() {
		server.stop();
		System.setProperty("user.home", savedHome);
		// the next tests start without a main window (and its Bonjour discovery)
		BonjourServiceRegistry.setActive(false);
		AppResources.resetInstance();
		GlobalOptions.resetInstance();
		BookmarkStore.resetInstance();
	}

	/**
	 * The windows open before the current test, so closeWindows disposes only what the test itself
	 * opened.
	 */
	private List<Window> before;

	@BeforeEach
	void noteWindows() {
		// List.of copies the array, so windows opened later never appear in this snapshot.
		before = List.of(Window.getWindows());
	}

	/** Closes the windows the test opened (not those of other test classes). */
	@AfterEach
	void closeWindows() throws Exception {
		// Disposal runs on the event dispatch thread, where Swing components must be touched.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (!before.contains(w)) {
					w.dispose();
				}
			}
		});
	}

	/** A configuration folder whose options say the product was chosen (free) before. */
	private static Path config() throws Exception {
		// The pre-increment makes the first folder config1; each call returns a folder that no
		// earlier test has written to.
		Path dir = Files.createDirectories(tmp.resolve("config" + (++configs)));
		// viewMenuTogglesThePanes later reads this same options.prop back to check the saved
		// toggles.
		Files.writeString(dir.resolve("options.prop"), "liteVersion=true\nhidePromptVersion=1.99.4\n");
		return dir;
	}

	private static MainContainer start(Path config, String... args) throws Exception {
		// The given folder follows -configDir, and the caller's extra arguments go after -n.
		List<String> all = new ArrayList<String>(List.of("-configDir", config.toString(), "-n"));
		all.addAll(List.of(args));
		MainFrameWindow.main(all.toArray(new String[0]));
		// The container is read as soon as main returns; helpPrintsTheOptions checks that it is
		// null when no window is built.
		return AppResources.getInstance().mainContainer;
	}

	/**
	 * Runs call on the event dispatch thread and waits for it; a thrown Exception is caught there
	 * and rethrown here unchanged, while an Error such as a failed assertion is not caught and
	 * reaches the caller wrapped by invokeAndWait in an InvocationTargetException.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			}
			catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		// This is null when call returns null, which the tests use for calls made only for their
		// side effects.
		return result.get();
	}

	/**
	 * Checks the condition first, so a condition that already holds costs no sleep, then checks
	 * again every 100 ms until 20000 ms have passed; for example, a condition that becomes true at
	 * 250 ms is seen at the check near 300 ms.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** The names a panel's file table lists. */
	static List<String> names(FilePanel panel) {
		List<String> names = new ArrayList<String>();
		// The null check in the loop condition turns a panel without a table into an empty list,
		// so waitFor keeps polling rather than failing.
		for (int i = 0; panel.fileTable != null && i < panel.fileTable.getRowCount(); i++) {
			Object value = panel.fileTable.getValueAt(i, 0);
			if (value instanceof FileEntry) {
				names.add(((FileEntry) value).getName());
			}
		}
		return names;
	}

	/** The tabs of both panes, e.g. "local:/home remote | local:/home". */
	static String layout(MainContainer mc) {
		return side(mc, true) + " | " + side(mc, false);
	}

	private static String side(MainContainer mc, boolean left) {
		List<FilePanel> panels = new ArrayList<FilePanel>();
		JTabbedPane pane = left ? mc.leftTabbedPane : mc.rightTabbedPane;
		// A side with more than one tab is read from its tabbed pane; with a single panel, that
		// panel sits directly in the split pane.
		if ((left ? mc.leftTabCount : mc.rightTabCount) > 1) {
			for (int i = 0; i < pane.getTabCount(); i++) {
				panels.add((FilePanel) pane.getComponentAt(i));
			}
		}
		else {
			panels.add((FilePanel) (left ? mc.mainSplitPane.getLeftComponent() : mc.mainSplitPane.getRightComponent()));
		}
		StringBuilder b = new StringBuilder();
		for (FilePanel p : panels) {
			b.append(b.length() > 0 ? " " : "");
			// A remote panel prints only "remote" and no path, so the expected layouts in the
			// tests depend only on the local home folder.
			b.append(p.isRemote() ? "remote" : "local:" + p.getSelectedItem().getPath());
		}
		return b.toString();
	}

	/**
	 * A depth-first search; a container that matches is both added and searched, so nested matches
	 * are found as well.
	 */
	private static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/** The connected remote panel listing the FTP server's readme.txt. */
	private static void waitForSiteListing() throws Exception {
		waitFor("the site's listing", () -> {
			// The right site is read again on each poll and its type is checked, since it need not
			// be a RemoteDirectoryPanel before the connection is made.
			FilePanel right = (FilePanel) AppResources.getInstance().rightSite;
			return right instanceof RemoteDirectoryPanel && ((RemoteDirectoryPanel) right).isConnected()
					&& names(right).contains("readme.txt");
		});
	}

	@Test
	void startsWithFreshConfigAndShowsTheWindow() throws Exception {
		MainContainer mc = start(config());
		JFrame frame = AppResources.getInstance().mainFrame;
		assertTrue(frame.isShowing());
		assertNotNull(frame.getJMenuBar());
		assertTrue(mc.quickConnectPanel.isShowing());
		FilePanel local = (FilePanel) AppResources.getInstance().leftSite;
		assertFalse(local.isRemote());
		waitFor("the home folder", () -> names(local).contains("notes.txt") && names(local).contains("docs"));
		FilePanel remote = (FilePanel) AppResources.getInstance().rightSite;
		assertTrue(remote.isRemote());
		// Waits for real layout widths before reading tree rows, because rows are read only from
		// trees that are showing.
		waitFor("both panes shown", () -> local.getWidth() > 300 && remote.getWidth() > 300);
		List<String> rows = onEdt(() -> {
			List<String> r = new ArrayList<String>();
			for (JTree tree : find(remote, JTree.class)) {
				for (int i = 0; tree.isShowing() && i < tree.getRowCount(); i++) {
					// Each row is drawn through the tree's own cell renderer, so the test compares
					// the text the user sees.
					Component label = tree.getCellRenderer().getTreeCellRendererComponent(tree,
							tree.getPathForRow(i).getLastPathComponent(), false, false, false, i, false);
					r.add(((JLabel) label).getText());
				}
			}
			return r;
		});
		assertTrue(rows.contains("Sites") && rows.contains("Default"), rows.toString());
	}

	@Test
	void helpPrintsTheOptions() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output is captured only while main runs, and the finally block restores System.out even
		// if main throws.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			MainFrameWindow.main(new String[] {"-h"});
		}
		finally {
			System.setOut(out);
		}
		String usage = buffer.toString(StandardCharsets.UTF_8);
		// The usage text must name every command-line option that start(), the connect test and
		// the applet parameters use.
		for (String option : new String[] {"-configDir", "-host", "-port", "-user", "-pass", "-protocol", "-load"}) {
			assertTrue(usage.contains(option), option + " in " + usage);
		}
		assertNull(AppResources.getInstance().mainContainer, "no window for -h");
	}

	@Test
	void commandLineSiteOpensOnStart() throws Exception {
		MainContainer mc = start(config(), "-host", "127.0.0.1", "-port", String.valueOf(listener.getPort()),
				"-user", USER, "-pass", PASSWORD, "-protocol", "FTP");
		waitForSiteListing();
		// Two tabs on the right are expected once the site from the command line is open.
		assertEquals(2, mc.rightTabCount);
	}

	@Test
	void quickConnectFromTheToolbar() throws Exception {
		MainContainer mc = start(config());
		onEdt(() -> {
			text(mc, "hostField").setText("127.0.0.1");
			text(mc, "portField").setText(String.valueOf(listener.getPort()));
			text(mc, "userField").setText(USER);
			text(mc, "passwordField").setText(PASSWORD);
			mc.quickConnectPanel.connectAction.actionPerformed(null);
			return null;
		});
		waitForSiteListing();
	}

	private static JTextField text(MainContainer mc, String name) throws Exception {
		// The quick connect fields are private, so they are read by reflection; renaming one of
		// them makes this throw NoSuchFieldException.
		Field field = mc.quickConnectPanel.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (JTextField) field.get(mc.quickConnectPanel);
	}

	@Test
	void viewMenuTogglesThePanes() throws Exception {
		Path config = config();
		MainContainer mc = start(config);
		JFrame frame = AppResources.getInstance().mainFrame;
		// All the clicks run in one event dispatch call, so each state is checked right after its
		// click; the assertions imply that the quick connect bar, the queue and the log pane start
		// shown and the command line starts hidden.
		onEdt(() -> {
			GlobalOptions options = GlobalOptions.getInstance();
			click(frame, "Quick Connect");
			assertFalse(mc.quickConnectPanel.isVisible() || options.viewQuickConnectBar);
			click(frame, "Command Line");
			assertTrue(mc.commandLinePanel.isVisible() && options.viewCommandLine);
			click(frame, "Queue");
			assertFalse(AppResources.getInstance().transferPanel.centerPanel.isVisible() || options.viewQueuePanel);
			click(frame, "Log Message");
			assertFalse(AppResources.getInstance().transferPanel.tabbedPane.isVisible() || options.viewMessagePanel);
			click(frame, "Bottom");
			assertEquals(1, options.viewQueuePanelVPos);
			assertSame(mc.queueStatusPanel, mc.bottomSplitPane.getTopComponent());
			click(frame, "Left");
			assertEquals(JTabbedPane.LEFT, options.queueTabPosition);
			// Memory and Speed are each clicked twice: the first click shows the dialogs and the
			// second hides them.
			click(frame, "Memory");
			click(frame, "Speed");
			assertTrue(mc.memoryDialog.isShowing() && mc.speedDialog.isShowing());
			click(frame, "Memory");
			click(frame, "Speed");
			assertFalse(mc.memoryDialog.isShowing() || mc.speedDialog.isShowing());
			return null;
		});
		// The file is read after the event dispatch call has returned, so the toggles must already
		// be written to disk by then.
		String saved = Files.readString(config.resolve("options.prop"));
		assertTrue(saved.contains("viewCommandLine=true") && saved.contains("viewQuickConnectBar=false")
				&& saved.contains("viewQueuePanelVPos=1"), saved);
	}

	private static void click(JFrame frame, String item) {
		JMenuItem menuItem = ExitDriver.menuItem(frame, "View", item);
		// A missing item is null, which also fails the instanceof check, so the failure message
		// carries the item's name.
		assertTrue(menuItem instanceof JCheckBoxMenuItem, item);
		menuItem.doClick();
	}

	/** Runs ExitDriver in its own JVM (File - Exit ends it) and returns the layout it printed. */
	private static String runToExit(Path config, String mode) throws Exception {
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The child JVM uses the same java binary and class path; its arguments are the mode
		// first, then the program options that ExitDriver passes on.
		ProcessBuilder builder = new ProcessBuilder(java, "--add-exports", "java.desktop/sun.awt.shell=ALL-UNNAMED",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ExitDriver.class.getName(), mode,
				"-configDir", config.toString(), "-n");
		// Merging stderr into stdout lets one read drain both streams, so the child cannot block
		// on a full pipe, and the whole output serves as the failure message.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// ExitDriver exits with 3 when its work throws, so a non-zero code means the run failed.
		assertEquals(0, process.waitFor(), output);
		int i = output.indexOf("TABS ");
		assertTrue(i >= 0, output);
		// Cuts out the text from after the five characters of "TABS " to the end of that line,
		// which println always terminates.
		return output.substring(i + 5, output.indexOf('\n', i)).trim();
	}

	@Test
	void tabsOpenDuplicateCloseAndComeBackOnTheNextStart() throws Exception {
		Path config = config();
		String before = runToExit(config, "tabs");
		String local = "local:" + home;
		// Traced from ExitDriver: the right pane goes from remote to remote, remote, local, local
		// after the two new tabs and Duplicate to Other Pane, then closing index 1 leaves remote,
		// local, local, while Duplicate gives the left pane two local tabs.
		assertEquals(local + " " + local + " | remote " + local + " " + local, before);
		MainContainer mc = start(config);
		// A second start with the same configuration must rebuild exactly the layout printed
		// before Exit.
		assertEquals(before, onEdt(() -> layout(mc)));
	}

	@Test
	void exitSavesTheWindowStateAndTheQueue() throws Exception {
		Path config = config();
		runToExit(config, "queue");
		// Exit is expected to have written exactly one queue file into the configuration folder.
		File[] queues = config.toFile().listFiles((dir, name) -> name.endsWith(".cfq"));
		assertEquals(1, queues.length);
		MainContainer mc = start(config);
		// These are the 900 by 700 pixels ExitDriver set before Exit.
		assertEquals(900, BookmarkStore.getInstance().windowWidth);
		assertEquals(700, AppResources.getInstance().mainFrame.getHeight());
		onEdt(() -> {
			// The saved queue is loaded explicitly, and its one row is the notes.txt transfer
			// ExitDriver enqueued.
			mc.getQueueSession().loadQueue(FileEntry.fromFile(queues[0]));
			return null;
		});
		assertEquals(1, AppResources.getInstance().filePanel.getRowCount());
	}

	@Test
	void appletHostStartsTheSameWindow() throws Exception {
		// a browser starts the applet in a fresh JVM
		AppPaths.setConfigDir(config().toString());
		AppResources.resetInstance();
		GlobalOptions.resetInstance();
		BookmarkStore.resetInstance();
		Map<String, String> parameters = new HashMap<String, String>();
		// The parameters carry the same values as the command-line options, named without the
		// leading dash.
		parameters.put("host", "127.0.0.1");
		parameters.put("port", String.valueOf(listener.getPort()));
		parameters.put("user", USER);
		parameters.put("pass", PASSWORD);
		parameters.put("protocol", "FTP");
		AppletHostFrame host = new AppletHostFrame(parameters);
		host.launch();
		MainContainer mc = AppResources.getInstance().mainContainer;
		// The main container must run inside the applet host, not inside a frame of its own.
		assertSame(host.applet, mc.hostContainer);
		assertTrue(host.isShowing());
		assertNotNull(host.applet.getJMenuBar());
		waitForSiteListing();
		waitFor("both panes shown", () -> ((FilePanel) AppResources.getInstance().leftSite).getWidth() > 300
				&& ((FilePanel) AppResources.getInstance().rightSite).getWidth() > 300);
	}
}
