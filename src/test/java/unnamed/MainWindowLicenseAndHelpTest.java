/*
 * Starts one main window for the whole class against a local licence server that refuses every
 * licence request, answers its start-up dialogs through DialogAnswers handlers, and then lets each
 * test open a menu item and check the window that appears and the requests the server logged. The
 * frame, server and answers are static, so all tests share the window and the outcome of its first
 * run. Setup saves the options and sets the licence and update URLs before the window is built, so
 * the window starts with them. Setup also swaps out the AppResources singleton and the silent
 * property, and teardown puts both back for later test classes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import dalrinex.ui.MainContainer;
import licensestub.LicenseStubServer;

/**
 * The main window's first run and its Help and Logs menus, with the licence
 * and version server replaced by the stand-in (stubs/licensestub), which
 * refuses every licence request: the product chooser and a refused
 * evaluation request leave the Pro features locked, a registration code is
 * refused, About tells the product is not registered, the update check gets
 * the stand-in's version, the transfer log of the session is listed and
 * shown, and a diagnose report is written. The ident server, enabled in the
 * saved options, runs from the start.
 */
@Timeout(120)
class MainWindowLicenseAndHelpTest
{
	/**
	 * Static, so one directory serves the whole class; the config folder the window reads and
	 * writes lives here.
	 */
	@TempDir
	static Path tmp;

	/**
	 * Records each request path with its query string; tests read this log through requested().
	 */
	private static LicenseStubServer stub;
	private static JFrame frame;
	private static int identPort;
	/**
	 * Holds the handlers that react to windows as they open; tests also use it to wait for a
	 * window matching a predicate.
	 */
	private static DialogAnswers answers;

	/** What other tests' main window left, put back afterwards. */
	private static Object otherResources;
	/**
	 * The silent property's value before it was cleared; null means it was unset, and teardown
	 * then leaves it cleared.
	 */
	private static String otherSilent;

	/**
	 * The order matters: the URLs and saved options must be in place before MainContainer is built
	 * on the event thread.
	 */
	@BeforeAll
	@Timeout(90)
	static void startMainWindow() throws Exception
	{
		// a main window of its own, with the start-up prompts
		otherResources = resourcesInstance(null);
		// With the silent property cleared, the start-up prompts are shown; clearProperty returns
		// the old value so it can be restored.
		otherSilent = System.clearProperty(Platform.SILENT_PROPERTY);
		stub = new LicenseStubServer("2.0.0");
		// Port 0 lets the system pick a free port, so the base and version URLs are only known
		// after start.
		stub.start(0);
		System.setProperty(GlobalOptions.LICENSE_SERVER_PROPERTY, stub.getBaseUrl());
		System.setProperty(UpdateChecker.UPDATE_URL_PROPERTY, stub.getVersionUrl());

		// the saved options of an earlier run: the ident server enabled
		AppPaths.setConfigDir(Files.createDirectories(tmp.resolve("config")).toString());
		// Reset first so the options object is built for the new config folder rather than one
		// left by earlier tests.
		GlobalOptions.resetInstance();
		LicenseInfo.getInstance().clear();
		identPort = OptionsDialogsTest.freePort();
		GlobalOptions options = GlobalOptions.getInstance();
		options.identServerEnabled = true;
		options.identServerPort = identPort;
		options.identServerUserId = "bob";
		options.saveOptions();
		// Reset and load again so the window reads the ident settings back from the saved file, as
		// on a restart.
		GlobalOptions.resetInstance();
		GlobalOptions.loadOptions();

		// first run: evaluate Pro, give a name and address, decline the web page
		answers = new DialogAnswers();
		// Each handler returns false for windows it does not handle and true once it has answered
		// one; allAnswered later checks that every handler fired.
		answers.on(window -> {
			if (!(window instanceof ProductChooserDialog))
				return false;
			((JRadioButton) DialogAnswers.field(window, "proRadio")).setSelected(true);
			DialogAnswers.click(((ProductChooserDialog) window).getContentPane(), Translations.getMessage("Next"));
			return true;
		});
		answers.on(window -> {
			if (!(window instanceof EvaluationLicenseDialog))
				return false;
			EvaluationLicenseDialog dialog = (EvaluationLicenseDialog) window;
			dialog.nameField.setText("Jane Doe");
			dialog.emailField.setText("jane@example.com");
			DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("Submit"));
			return true;
		});
		// The && means the dialog is only answered once its text is found to mention the
		// evaluation licence.
		answers.on(window -> DialogAnswers.text(window).contains("evaluation license")
				&& DialogAnswers.answer(window, JOptionPane.NO_OPTION));
		// invokeAndWait returns only after the constructor has finished on the event thread, so
		// the assertion below sees the handled prompts.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			new MainContainer(frame, frame.getContentPane(), new LaunchParams());
		});
		assertTrue(answers.allAnswered(), "product chooser, evaluation form and refusal shown");
	}

	/**
	 * Each step is guarded by a null check because setup may have failed before that object was
	 * made.
	 */
	@AfterAll
	static void closeMainWindow() throws Exception
	{
		// The flag is cleared before restartServer so that the restart finds the ident server
		// disabled.
		GlobalOptions.getInstance().identServerEnabled = false;
		IdentServerDialog.restartServer();
		if (answers != null)
			answers.close();
		if (frame != null)
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		if (stub != null)
			stub.stop();
		System.clearProperty(GlobalOptions.LICENSE_SERVER_PROPERTY);
		System.clearProperty(UpdateChecker.UPDATE_URL_PROPERTY);
		GlobalOptions.resetInstance();
		LicenseInfo.getInstance().clear();
		// the next tests find the shared state as it was
		resourcesInstance(otherResources);
		BookmarkStore.resetInstance();
		if (otherSilent != null)
			System.setProperty(Platform.SILENT_PROPERTY, otherSilent);
	}

	/** Sets AppResources' single instance (null: a new one is made on use) and returns the one it had. */
	private static Object resourcesInstance(Object instance) throws Exception
	{
		// Reaches the private static field named instance by reflection; setting null makes the
		// next getInstance build a fresh object.
		java.lang.reflect.Field field = AppResources.class.getDeclaredField("instance");
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, instance);
		return old;
	}

	/** The menu items of the main window, all menus deep. */
	private static List<JMenuItem> menuItems()
	{
		// Walks every top-level menu and collects items through collect, including those in
		// submenus.
		List<JMenuItem> items = new ArrayList<JMenuItem>();
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			collect(bar.getMenu(i), items);
		return items;
	}

	private static void collect(JMenu menu, List<JMenuItem> items)
	{
		// getMenuComponents also returns separators; they are neither JMenu nor JMenuItem and are
		// skipped.
		for (Component child : menu.getMenuComponents())
		{
			if (child instanceof JMenu)
				collect((JMenu) child, items);
			else if (child instanceof JMenuItem)
				items.add((JMenuItem) child);
		}
	}

	/** Chooses the menu item (its text starts with the given text) and returns the window it opens. */
	private static Window choose(String text, java.util.function.Predicate<Window> opens) throws Exception
	{
		// The loop does not stop at the first match, so when several items start with the text the
		// last one wins.
		JMenuItem item = null;
		for (JMenuItem candidate : menuItems())
		{
			if (candidate.getText() != null && candidate.getText().startsWith(text))
				item = candidate;
		}
		assertNotNull(item, "menu item " + text);
		final JMenuItem chosen = item;
		// invokeLater rather than invokeAndWait, because the item may open a modal dialog that
		// would block the call until closed; await then finds the window.
		SwingUtilities.invokeLater(() -> chosen.doClick());
		return answers.await(opens);
	}

	/**
	 * True when any logged request starts with the prefix; the prefix can include the query
	 * string.
	 */
	private static boolean requested(String prefix)
	{
		for (String request : stub.getRequests())
		{
			if (request.startsWith(prefix))
				return true;
		}
		return false;
	}

	@Test
	void refusedEvaluationLeavesProFeaturesLocked() throws Exception
	{
		// The evaluation request carries the program's version and the operating system as query
		// parameters.
		assertTrue(requested("/geteval.php?ver=1.99.4&os="), stub.getRequests().toString());
		// The form's name and address arrive URL-encoded, with a space as + and @ as %40, and
		// licence type 0.
		assertTrue(requested("/geteval.php") && stub.getRequests().toString().contains("userName=Jane+Doe&email=jane%40example.com&licType=0"),
				stub.getRequests().toString());
		assertFalse(LicenseInfo.getInstance().registered);
		// A refused evaluation leaves the licence key empty and concurrent connections at 1.
		assertEquals("", GlobalOptions.getInstance().getLicenseKey());
		assertEquals(1, GlobalOptions.getInstance().getConcurrentConnections());
		int pro = 0;
		for (JMenuItem item : menuItems())
		{
			// Items whose text starts with the Pro prefix are counted, and each one must be
			// disabled.
			if (item.getText() != null && item.getText().startsWith(Translations.PRO_PREFIX))
			{
				pro++;
				assertFalse(item.isEnabled(), item.getText());
			}
		}
		// At least five such items are expected, so the check does not pass on an empty or renamed
		// menu.
		assertTrue(pro >= 5, "Pro items in the menus: " + pro);
	}

	@Test
	void identServerRunsFromTheStart() throws Exception
	{
		// The reply echoes the port pair and gives the USERID type, the UNIX system and the user
		// id saved in setup, which proves the server started with the window.
		assertEquals("4711 , 113 : USERID : UNIX : bob", OptionsDialogsTest.identQuery(identPort, "4711 , 113"));
	}

	@Test
	void registrationCodeIsRefused() throws Exception
	{
		Window register = choose(Translations.getMessage("Register"), w -> w instanceof RegisterDialog);
		// Typing the code and pressing OK run in one event-thread task, so the dialog never sees
		// the code without the click.
		SwingUtilities.invokeAndWait(() -> {
			((JTextArea) DialogAnswers.field(register, "codeTextArea")).setText("ABCD-EFGH-1234");
			DialogAnswers.click(((RegisterDialog) register).getContentPane(), Translations.getMessage("ok"));
		});
		// The refusal message is a separate window, found by its translated text and then closed
		// with OK.
		Window message = answers.await(window -> DialogAnswers.text(window).contains(Translations.getMessage("The_registration_code_is_not_correct")));
		SwingUtilities.invokeAndWait(() -> DialogAnswers.answer(message, JOptionPane.OK_OPTION));
		// The typed code goes to the server unchanged as the code parameter.
		assertTrue(requested("/register.php?ver=1.99.4&code=ABCD-EFGH-1234"), stub.getRequests().toString());
		assertFalse(LicenseInfo.getInstance().registered);
		assertEquals("", GlobalOptions.getInstance().getLicenseKey());
	}

	@Test
	void aboutTellsTheProductIsNotRegistered() throws Exception
	{
		Window about = choose(Translations.getMessage("About"), w -> w instanceof AboutDialog);
		// The text is read before Close, while the dialog still shows it.
		String text = DialogAnswers.text(about);
		SwingUtilities.invokeAndWait(() -> DialogAnswers.click(((AboutDialog) about).getContentPane(), Translations.getMessage("Close")));
		assertFalse(about.isShowing());
		assertTrue(text.contains("1.99.4"), text);
		assertTrue(text.contains(Translations.getMessage("Thanks for using this product")), text);
	}

	@Test
	void updateCheckGetsTheServersVersion() throws Exception
	{
		// The update offer is a plain JDialog, matched by its title being the translated menu
		// text.
		Window offer = choose(Translations.getMessage("Check for Update"),
				w -> w instanceof javax.swing.JDialog && Translations.getMessage("Check for Update").equals(((javax.swing.JDialog) w).getTitle()));
		String text = DialogAnswers.text(offer);
		SwingUtilities.invokeAndWait(() -> DialogAnswers.answer(offer, JOptionPane.NO_OPTION));
		// The offer shows the version the server was started with, after a colon.
		assertTrue(text.contains(Translations.getMessage("A new version is available") + ": 2.0.0"), text);
		assertTrue(requested("/v.php?ver=1.99.4&os="), stub.getRequests().toString());
	}

	@Test
	void transferLogIsListedAndShown() throws Exception
	{
		// a finished transfer's line, written to the session's CSV log
		String line = "\"D[FTP]\",\"2026-12-10 12:00:00\",\"site\",\"/pub/a.txt\",\"\",\"/tmp/a.txt\",\"10\",\"\"";
		QueueModel queue = AppResources.getInstance().filePanel;
		queue.addLogLine(line);
		// flushLog writes the buffered line out, so the file read below already holds it.
		queue.flushLog();
		File log = QueueModel.getLogFile();
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(line));

		Window dialog = choose(Translations.getMessage("Transfer Logs"), w -> w instanceof LogDialog);
		JTree tree = DialogAnswers.field(dialog, "tree");
		JList<?> lines = DialogAnswers.field(dialog, "lineList");
		TreePath[] path = new TreePath[1];
		// The dialog may fill its tree after opening; 100 tries of 100 ms give the session log
		// about ten seconds to appear.
		for (int i = 0; i < 100 && path[0] == null; i++)
		{
			// The tree is searched on the event thread because its model belongs to Swing.
			SwingUtilities.invokeAndWait(() -> path[0] = find(tree, log));
			Thread.sleep(100);
		}
		assertNotNull(path[0], "the session log is listed");
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(path[0]));
		boolean shown = false;
		// Selecting the file loads its lines into the list; the list must end up holding exactly
		// the one line written above.
		for (int i = 0; i < 100 && !shown; i++)
		{
			Thread.sleep(100);
			shown = lines.getModel().getSize() == 1 && line.equals(String.valueOf(lines.getModel().getElementAt(0)));
		}
		// The dialog is disposed before the assertion, so a failure does not leave it open.
		SwingUtilities.invokeAndWait(() -> dialog.dispose());
		assertTrue(shown, "the log line is shown");
	}

	/**
	 * Searches the tree depth first for the node whose user object equals the file, and returns
	 * its path or null.
	 */
	private static TreePath find(JTree tree, File file)
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (file.equals(node.getUserObject()))
				return new TreePath(node.getPath());
		}
		return null;
	}

	@Test
	void diagnoseReportIsWritten() throws Exception
	{
		DiagnoseReportDialog dialog = (DiagnoseReportDialog) choose(Translations.getMessage("Send Diagnose Report"),
				w -> w instanceof DiagnoseReportDialog);
		// invokeLater because Save may block until its result message is closed; that message is
		// awaited and answered below.
		SwingUtilities.invokeLater(() -> DialogAnswers.click(dialog.getContentPane(), Translations.getMessage("Save")));
		Window saved = answers.await(window -> DialogAnswers.text(window).contains(Translations.getMessage("The report was saved to")));
		SwingUtilities.invokeAndWait(() -> {
			DialogAnswers.answer(saved, JOptionPane.OK_OPTION);
			dialog.dispose();
		});
		assertNotNull(dialog.savedFile);
		// The report lands in the reports folder and states the unregistered status and the
		// running Java version.
		assertEquals(AppPaths.getReportsDir(), dialog.savedFile.getParentFile());
		String report = new String(Files.readAllBytes(dialog.savedFile.toPath()), StandardCharsets.UTF_8);
		assertTrue(report.contains("Registered: false"), report);
		assertTrue(report.contains("java.version: " + System.getProperty("java.version")), report);
	}
}
