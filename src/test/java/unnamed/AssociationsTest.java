/*
 * All tests share one window and one local panel on a files folder holding note.rec, other.chs and
 * an executable run.sh. The recorder script appends its first argument to opened.log, so opened()
 * returns the path the program passed to it, and deletes the log so the next call waits for a new
 * run. Each test starts an action on the event dispatch thread and waits for the script's effect
 * on disk.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening local files from a panel of the program's window: with the program
 * associated with the extension, with a program chosen in the Open With
 * dialog (kept in assoc.prop, first for its extension), and executing the
 * file itself. The programs are shell scripts that record their argument.
 */
class AssociationsTest
{
	@TempDir
	static Path tmp;

	private static File dir;
	private static File log;
	private static File recorder;
	private static FileBrowserPanel panel;

	@BeforeAll
	static void openWindow() throws Exception
	{
		ProgramWindow.start(tmp);
		dir = Files.createDirectories(tmp.resolve("files")).toFile();
		log = tmp.resolve("opened.log").toFile();
		// The log path is single-quoted inside the script, so a temporary path with spaces still
		// works.
		recorder = ProgramWindow.script(tmp.resolve("recorder.sh").toFile(), "echo \"$1\" >> '" + log + "'\n");
		Files.write(new File(dir, "note.rec").toPath(), "note".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(dir, "other.chs").toPath(), "other".getBytes(StandardCharsets.US_ASCII));
		ProgramWindow.script(new File(dir, "run.sh"), "echo ran > '" + tmp.resolve("ran.txt") + "'\n");
		panel = ProgramWindow.openLocal(dir);
		// Waits for the listing before any test selects rows by name.
		ProgramWindow.waitUntil(() -> row("run.sh") > 0, 10000, "the listing");
	}

	private static int row(String name)
	{
		for (int r = 0; r < panel.fileTable.getRowCount(); r++)
		{
			Object value = panel.fileTable.getModel().getValueAt(r, 0);
			if (value instanceof FileEntry && name.equals(((FileEntry) value).getName()))
			{
				return r;
			}
		}
		return -1;
	}

	private static void select(String name) throws Exception
	{
		// row returns -1 for a name that is not listed, and JTable then throws
		// IllegalArgumentException.
		SwingUtilities.invokeAndWait(() -> panel.fileTable.setRowSelectionInterval(row(name), row(name)));
	}

	private static String opened() throws Exception
	{
		ProgramWindow.waitUntil(log::isFile, 10000, "the program to run");
		// The short pause lets the script finish writing once the file exists; deleting the log
		// afterwards makes the next opened() wait for a new run.
		Thread.sleep(100);
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
		log.delete();
		return text;
	}

	private static String savedAssociations() throws Exception
	{
		return new String(Files.readAllBytes(new File(AppPaths.getConfigDir(), FileAssociations.FILE_ASSOCIATION_FILE_NAME)
				.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	void openWithAssociatedProgram() throws Exception
	{
		// Inserting at index 0 makes the recorder the first association for rec; the assertion
		// shows that %file is replaced by the file's path.
		FileAssociations.getInstance().getAssociations("rec").add(0, new Association("recorder", recorder.getPath(), "%file", 0));
		File note = new File(dir, "note.rec");
		SwingUtilities.invokeAndWait(() -> panel.openItem(FileEntry.fromFile(note)));
		assertEquals(note.getPath(), opened());
	}

	@Test
	void openWithChosenProgram() throws Exception
	{
		select("other.chs");
		// invokeLater leaves the test thread free to wait for the chooser window while the action
		// runs on the event dispatch thread.
		SwingUtilities.invokeLater(() -> panel.new ChooseProgramAction().actionPerformed(null));
		ProgramChooserDialog chooser = ProgramWindow.waitForWindow(ProgramChooserDialog.class, 10000);
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> fields = new ArrayList<JTextField>();
			textFields(chooser.getContentPane(), fields);
			// The first text field takes the program path; the second holds the argument pattern,
			// which defaults to %file.
			fields.get(0).setText(recorder.getPath());
			assertEquals("%file", fields.get(1).getText());
			ProgramWindow.find(chooser.getContentPane(), JButton.class, Translations.getMessage("ok")).doClick();
		});
		assertEquals(new File(dir, "other.chs").getPath(), opened());
		// The chosen program must become the first association for chs and be written to the
		// associations file.
		assertEquals(recorder.getPath(), ((Association) FileAssociations.getInstance().getAssociations("chs").get(0)).path);
		assertTrue(savedAssociations().contains("recorder.sh"), savedAssociations());
	}

	/** The text fields of a dialog, without the editors of its combo boxes. */
	private static void textFields(Container root, List<JTextField> fields)
	{
		for (Component c : root.getComponents())
		{
			if (c instanceof JTextField)
			{
				fields.add((JTextField) c);
			}
			else if (c instanceof Container && !(c instanceof JComboBox))
			{
				textFields((Container) c, fields);
			}
		}
	}

	@Test
	void executeFile() throws Exception
	{
		select("run.sh");
		SwingUtilities.invokeAndWait(() -> panel.new ExecuteAction().actionPerformed(null));
		Path ran = tmp.resolve("ran.txt");
		ProgramWindow.waitUntil(() -> Files.exists(ran), 10000, "the script to run");
		// Executing the file is expected to leave an EXECUTE association as the first one for sh.
		Association first = (Association) FileAssociations.getInstance().getAssociations("sh").get(0);
		assertEquals(Association.EXECUTE, first.type);
	}
}
