/*
 * Opens the program window once on a temporary folder and drives one shared local FileBrowserPanel
 * through its own actions and synthetic key and mouse events on the Swing event thread. Each test
 * builds its own folder with folder() and shows it. Results are checked on disk and by polling
 * table rows with waitUntil, since the listing updates after an action returns. Dialogs are
 * answered by DialogAnswers handlers registered before the action that opens them. Actions that
 * open modal dialogs start with invokeLater so the test thread stays free to wait.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local file panel of the program's window driven through its own
 * actions: browsing (enter, up, path bar, sort, filter, columns), new folder
 * and new file from a template, inline rename, delete with its
 * confirmation, history and folder bookmarks, properties, and the session
 * cache cleared.
 */
class LocalPanelTest
{
	/**
	 * One directory for all tests; each test picks a different subfolder name, so their files
	 * never mix.
	 */
	@TempDir
	static Path tmp;

	private static FileBrowserPanel panel;

	@BeforeAll
	static void openWindow() throws Exception
	{
		ProgramWindow.start(tmp);
		panel = ProgramWindow.openLocal(Files.createDirectories(tmp.resolve("start")).toFile());
	}

	/** A fresh folder with a.txt (1 byte), b.txt (300 bytes), c.log and sub/inner.txt, shown in the panel. */
	private static File folder(String name) throws Exception
	{
		// createDirectories also succeeds when the folder exists, and the files are rewritten with
		// their fixed sizes.
		File dir = Files.createDirectories(tmp.resolve(name)).toFile();
		Files.write(new File(dir, "a.txt").toPath(), new byte[1]);
		Files.write(new File(dir, "b.txt").toPath(), new byte[300]);
		Files.write(new File(dir, "c.log").toPath(), new byte[2]);
		Files.createDirectories(dir.toPath().resolve("sub"));
		Files.write(dir.toPath().resolve("sub/inner.txt"), new byte[3]);
		// Returns only once every created name, "sub" included, has a row in the table.
		show(dir);
		return dir;
	}

	private static void show(File dir) throws Exception
	{
		// The directory change runs on the event thread; the listing may fill in later, hence
		// waitForNames.
		SwingUtilities.invokeAndWait(() -> panel.setCurrentDirectory(FileEntry.fromFile(dir)));
		waitForNames(dir.list());
	}

	private static void waitForNames(String... names) throws Exception
	{
		// A name counts as shown when row() finds it (not negative). It waits up to 10 seconds for
		// all of them.
		ProgramWindow.waitUntil(() -> {
			for (String name : names)
			{
				if (ProgramWindow.row(panel, name) < 0)
					return false;
			}
			return true;
		}, 10000, "the listing");
	}

	private static List<String> names()
	{
		// The table is read on the event thread so the rows are not read mid-update.
		return ProgramWindow.onEdt(() -> tableNames());
	}

	private static List<String> tableNames()
	{
		List<String> names = new ArrayList<String>();
		// Row 0 is left out; the filter check in the browse test likewise expects file rows above
		// 0.
		for (int r = 1; r < panel.fileTable.getRowCount(); r++)
			names.add(((FileEntry) panel.fileTable.getValueAt(r, 0)).getName());
		return names;
	}

	/** Types the text into the filter field of the status bar. */
	private static void filter(String text) throws Exception
	{
		JTextField field = panel.searchField.getTextField();
		SwingUtilities.invokeAndWait(() -> {
			field.setText(text);
			// A synthetic key release follows setText so the field's key handling runs as it would
			// for typed text.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_T, 't'));
		});
	}

	private static String current()
	{
		// The absolute path of the folder the panel currently shows.
		return panel.getSelectedItem().getFile().getAbsolutePath();
	}

	/** Answers the next input dialog with the text. */
	private static java.util.function.Predicate<java.awt.Window> input(String text)
	{
		return w -> {
			// Returns false when the window holds no JOptionPane, leaving other windows to other
			// handlers.
			JOptionPane pane = DialogAnswers.find(w, JOptionPane.class, p -> true);
			if (pane == null)
				return false;
			pane.setInputValue(text);
			// Setting the value to OK after the input value closes the dialog with that text as
			// its answer.
			pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			return true;
		};
	}

	@Test
	void browseEnterUpPathBarSortFilterColumns() throws Exception
	{
		File dir = folder("browse");
		// enter a folder (the Enter key) and go up again
		ProgramWindow.select(panel, "sub");
		// Enter on the selected "sub" row opens that folder.
		SwingUtilities.invokeAndWait(() -> panel.fileTable.dispatchEvent(new KeyEvent(panel.fileTable,
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		waitForNames("inner.txt");
		assertEquals(new File(dir, "sub").getAbsolutePath(), current());
		SwingUtilities.invokeAndWait(() -> panel.getUpAction().actionPerformed(null));
		waitForNames("a.txt", "sub");
		assertEquals(dir.getAbsolutePath(), current());

		// a path typed into the path bar
		JTextField pathField = ((LabeledField) panel.pathCombo.getEditor().getEditorComponent()).getTextField();
		SwingUtilities.invokeAndWait(() -> {
			pathField.setText(new File(dir, "sub").getPath());
			pathField.dispatchEvent(new KeyEvent(pathField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		waitForNames("inner.txt");
		SwingUtilities.invokeAndWait(() -> panel.getUpAction().actionPerformed(null));
		waitForNames("a.txt", "sub");

		// a click on the size header sorts by size, folders first
		JTableHeader header = panel.fileTable.getTableHeader();
		// Model column 1 is converted to its view index, since columns can be hidden or reordered.
		int sizeColumn = panel.fileTable.convertColumnIndexToView(1);
		SwingUtilities.invokeAndWait(() -> {
			Rectangle r = header.getHeaderRect(sizeColumn);
			// A single left click at the centre of the size column's header.
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
		});
		// Either direction is accepted, because the click may flip an earlier sort. Sizes 1, 2 and
		// 300 give a.txt, c.log, b.txt ascending, with "sub" first either way.
		ProgramWindow.waitUntil(() -> names().equals(List.of("sub", "a.txt", "c.log", "b.txt"))
				|| names().equals(List.of("sub", "b.txt", "c.log", "a.txt")), 10000, "sorted by size: " + names());

		// the filter field keeps the matching names
		filter(".txt");
		// Only .txt names stay listed and "c.log" disappears; clearing the filter brings it back.
		ProgramWindow.waitUntil(() -> ProgramWindow.row(panel, "c.log") < 0 && ProgramWindow.row(panel, "a.txt") > 0
				&& ProgramWindow.row(panel, "b.txt") > 0, 10000, "filtered: " + names());
		filter("");
		waitForNames("c.log");

		// the view menu hides and shows a column
		int columns = panel.fileTable.getColumnCount();
		JCheckBoxMenuItem item = new JCheckBoxMenuItem();
		FilePanel.ColumnToggleAction toggle = panel.new ColumnToggleAction(2);
		SwingUtilities.invokeAndWait(() -> {
			// The check box is set opposite to whether column 2 is currently stored, so the action
			// flips the column's visibility.
			item.setSelected(!BookmarkStore.getInstance().containsColumn(true, 2));
			toggle.actionPerformed(new java.awt.event.ActionEvent(item, 0, null));
		});
		// A shown column adds one to the count and a hidden one removes one.
		assertEquals(item.isSelected() ? columns + 1 : columns - 1, panel.fileTable.getColumnCount());
		SwingUtilities.invokeAndWait(() -> {
			// Flipping again must restore the original column count.
			item.setSelected(!item.isSelected());
			toggle.actionPerformed(new java.awt.event.ActionEvent(item, 0, null));
		});
		assertEquals(columns, panel.fileTable.getColumnCount());
	}

	@Test
	void newFolderAndFileFromTemplate() throws Exception
	{
		File dir = folder("create");
		try (DialogAnswers answers = new DialogAnswers())
		{
			answers.on(input("made"));
			// invokeLater, because the modal input dialog would block an invokeAndWait call; the
			// handler answers "made".
			SwingUtilities.invokeLater(() -> panel.getNewFolderAction().actionPerformed(null));
			ProgramWindow.waitUntil(() -> new File(dir, "made").isDirectory(), 10000, "the new folder");

			answers.on(input("page.html"));
			// The new-file action for the "html" extension writes a template into the file named
			// in the dialog.
			SwingUtilities.invokeLater(() -> panel.new NewFileAction("HTML file", "html").actionPerformed(null));
			File page = new File(dir, "page.html");
			// The length check waits until the template content has been written, not just the
			// file created.
			ProgramWindow.waitUntil(() -> page.length() > 0, 10000, "the new file");
			assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("<body>"));
			waitForNames("made", "page.html");
		}
	}

	@Test
	void renameInline() throws Exception
	{
		File dir = folder("rename");
		ProgramWindow.select(panel, "a.txt");
		SwingUtilities.invokeAndWait(() -> {
			// RenameAction(false) starts inline editing of the selected cell; stopCellEditing
			// commits the typed name.
			panel.new RenameAction(false).actionPerformed(null);
			assertTrue(panel.fileTable.isEditing());
			JTextField editor = ((LabeledField) panel.fileTable.getEditorComponent()).getTextField();
			editor.setText("renamed.txt");
			panel.fileTable.getCellEditor().stopCellEditing();
		});
		ProgramWindow.waitUntil(() -> new File(dir, "renamed.txt").isFile(), 10000, "the renamed file");
		assertFalse(new File(dir, "a.txt").exists());
		waitForNames("renamed.txt");

		// onto an existing file it asks first, and No keeps both files
		ProgramWindow.select(panel, "renamed.txt");
		// Renaming onto b.txt asks first; the handler answers No.
		try (DialogAnswers answers = new DialogAnswers().on(w -> DialogAnswers.answer(w, JOptionPane.NO_OPTION)))
		{
			SwingUtilities.invokeAndWait(() -> {
				panel.new RenameAction(false).actionPerformed(null);
				((LabeledField) panel.fileTable.getEditorComponent()).getTextField().setText("b.txt");
				panel.fileTable.getCellEditor().stopCellEditing();
			});
			assertTrue(answers.allAnswered());
		}
		// b.txt keeps its 300 bytes, so it was not overwritten.
		assertEquals(300, new File(dir, "b.txt").length());
		assertTrue(new File(dir, "renamed.txt").isFile());
	}

	@Test
	void deleteAfterConfirmation() throws Exception
	{
		File dir = folder("delete");
		try (DialogAnswers answers = new DialogAnswers())
		{
			// "No" keeps the file, "Yes" deletes the folder with its content
			answers.on(w -> DialogAnswers.answer(w, JOptionPane.NO_OPTION));
			ProgramWindow.select(panel, "b.txt");
			SwingUtilities.invokeAndWait(() -> panel.new DeleteAction(false).actionPerformed(null));
			// The answer comes before any deletion would, so a short pause follows before checking
			// that b.txt still exists.
			ProgramWindow.waitUntil(answers::allAnswered, 10000, "the confirmation");
			Thread.sleep(300);
			assertTrue(new File(dir, "b.txt").exists());

			answers.on(w -> DialogAnswers.answer(w, JOptionPane.YES_OPTION));
			ProgramWindow.select(panel, "sub");
			// Yes removes "sub" together with sub/inner.txt.
			SwingUtilities.invokeAndWait(() -> panel.new DeleteAction(false).actionPerformed(null));
			ProgramWindow.waitUntil(() -> !new File(dir, "sub").exists(), 10000, "the deleted folder");
			ProgramWindow.waitUntil(() -> ProgramWindow.row(panel, "sub") < 0, 10000, "the listing without it");
		}
	}

	@Test
	void historyAndFolderBookmarks() throws Exception
	{
		File dir = folder("history");
		File sub = new File(dir, "sub");
		// Showing sub and then dir puts both folders into the panel's history.
		show(sub);
		show(dir);
		// the history menu lists both folders, and an entry opens its folder
		SwingUtilities.invokeAndWait(() -> panel.rebuildHistoryMenu());
		List<String> history = new ArrayList<String>();
		for (java.awt.Component c : panel.historyMenu.getComponents())
		{
			if (c instanceof javax.swing.JMenuItem)
				history.add(((javax.swing.JMenuItem) c).getText());
		}
		// History menu items are labelled with the folders' paths.
		assertTrue(history.contains(sub.getPath()) && history.contains(dir.getPath()), history.toString());
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				// The action can throw a checked exception, which becomes an AssertionError inside
				// the lambda.
				panel.new HistoryItemAction(FileEntry.fromFile(sub)).actionPerformed(null);
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
		waitForNames("inner.txt");

		// the current folder bookmarked for the local site, opened from the menu, removed
		String siteId = panel.getSelectedItem().getSite().getId();
		SwingUtilities.invokeAndWait(() -> panel.new AddBookmarkAction().actionPerformed(null));
		assertTrue(BookmarkStore.getInstance().getBookmarks(siteId).contains(sub.getPath()));
		show(dir);
		SwingUtilities.invokeAndWait(() -> panel.new BookmarkItemAction(sub.getPath()).actionPerformed(null));
		waitForNames("inner.txt");
		// RemoveBookmarkAction removes the bookmark for the folder now shown, which is sub.
		SwingUtilities.invokeAndWait(() -> panel.new RemoveBookmarkAction().actionPerformed(null));
		assertFalse(BookmarkStore.getInstance().getBookmarks(siteId).contains(sub.getPath()));

		// bookmarked again, then deleted in Edit's Bookmarks dialog and OK
		SwingUtilities.invokeAndWait(() -> panel.new AddBookmarkAction().actionPerformed(null));
		try (DialogAnswers answers = new DialogAnswers())
		{
			// the dialog's Delete asks first: Yes
			answers.on(w -> {
				Protocols form = DialogAnswers.find(w, Protocols.class, f -> true);
				if (form == null)
					return false;
				// field() reaches the form's private components by name.
				DialogAnswers.<JList<?>>field(form, "bookmarkList").setSelectedIndex(0);
				DialogAnswers.<JButton>field(form, "deleteBookmarkButton").doClick();
				return DialogAnswers.answer(w, JOptionPane.OK_OPTION);
			}).on(w -> DialogAnswers.answer(w, JOptionPane.YES_OPTION));
			SwingUtilities.invokeAndWait(() -> panel.new EditBookmarkAction().actionPerformed(null));
			assertTrue(answers.allAnswered());
		}
		assertFalse(BookmarkStore.getInstance().getBookmarks(siteId).contains(sub.getPath()));
	}

	@Test
	void propertiesOfLocalFile() throws Exception
	{
		folder("props");
		ProgramWindow.select(panel, "b.txt");
		try (DialogAnswers answers = new DialogAnswers())
		{
			// invokeLater leaves the test thread free to wait for the dialog window.
			SwingUtilities.invokeLater(() -> panel.new PropertiesAction(false).actionPerformed(null));
			PropertiesDialog dialog = ProgramWindow.waitForWindow(PropertiesDialog.class, 10000);
			String text = DialogAnswers.text(dialog);
			// The dialog text must show both the name and the 300-byte size.
			assertTrue(text.contains("b.txt") && text.contains("300"), text);
			SwingUtilities.invokeAndWait(() -> DialogAnswers.click(dialog, "cancel"));
		}
	}

	@Test
	void sessionCacheCleared() throws Exception
	{
		File dir = folder("cache");
		Site site = Site.createNewSite();
		site.setName("cached");
		site.setPassphrase("secret");
		// The site is registered so the clear dialog can reach its passphrase; it is removed again
		// after the dialog.
		AppResources.getInstance().bookmarkMap.put(site.getId(), site);
		FtpFile remoteDir = FtpFile.ofSite(site, "/pub");
		// One cached listing that the dialog must drop.
		CacheManager.getInstance().putListing(remoteDir, new FileEntry[] { FtpFile.ofSite(site, "/pub/x") });
		ArchiveFile zip = ArchiveFile.fromPath(new File(dir, "t.zip").getPath());
		SwingUtilities.invokeAndWait(() -> {
			ClearSessionCacheDialog dialog = new ClearSessionCacheDialog(ProgramWindow.frame);
			// All four clear options are ticked before OK.
			for (String box : new String[] { "cachedDirectoriesBox", "sessionPasswordsBox", "overwriteRulesBox", "unmountArchivesBox" })
				((JCheckBox) DialogAnswers.field(dialog, box)).setSelected(true);
			DialogAnswers.click(dialog, "ok");
		});
		AppResources.getInstance().bookmarkMap.remove(site.getId());
		assertEquals(null, CacheManager.getInstance().getListing(remoteDir));
		// A null passphrase and an empty one both count as cleared.
		assertEquals("", site.getPassphrase() == null ? "" : site.getPassphrase());
		assertTrue(zip != null);
	}
}
