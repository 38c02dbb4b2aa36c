/*
 * All tests share one program window and one local panel, opened once on the arch folder, which
 * holds a.txt, a zip with readme.txt and sub/x.txt, and a tar with notes.txt. Each test first
 * calls show, so it does not depend on where an earlier test left the panel. Actions run on the
 * event dispatch thread, and their effects are awaited through ProgramWindow.waitUntil or
 * waitForQueue, since listings, archive opening and queue transfers finish later.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Archives in a local panel of the program's window: a zip opened as a
 * folder, files added to a new zip through the queue, and a zip extracted
 * here and to a chosen folder (FilePanel's archive actions).
 */
class ArchiveJobsTest
{
	@TempDir
	static Path tmp;

	private static File dir;
	private static File zip;
	private static FileBrowserPanel panel;

	@BeforeAll
	static void openWindow() throws Exception
	{
		ProgramWindow.start(tmp);
		dir = Files.createDirectories(tmp.resolve("arch")).toFile();
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.US_ASCII));
		zip = new File(dir, "docs.zip");
		// The sub/x.txt entry makes the archive hold a folder named sub, which zipOpensAsFolder
		// waits for as a row.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("read me".getBytes(StandardCharsets.US_ASCII));
			out.putNextEntry(new ZipEntry("sub/x.txt"));
			out.write("x".getBytes(StandardCharsets.US_ASCII));
		}
		try (org.apache.tools.tar.TarOutputStream out = new org.apache.tools.tar.TarOutputStream(
				new FileOutputStream(new File(dir, "docs.tar"))))
		{
			org.apache.tools.tar.TarEntry entry = new org.apache.tools.tar.TarEntry("notes.txt");
			// The tar header records the entry size before the data is written, so it must equal
			// the five bytes of "notes".
			entry.setSize(5);
			out.putNextEntry(entry);
			out.write("notes".getBytes(StandardCharsets.US_ASCII));
			out.closeEntry();
		}
		ProgramWindow.openOther(tmp.toFile());
		panel = ProgramWindow.openLocal(dir);
	}

	/**
	 * Returns -1 when no row holds an entry of that name; the callers compare the result with
	 * zero.
	 */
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

	private static void show(File folder) throws Exception
	{
		// The folder is set on the event dispatch thread, then the test waits up to 10 s until
		// every name on disk appears in the table.
		SwingUtilities.invokeAndWait(() -> panel.setCurrentDirectory(FileEntry.fromFile(folder)));
		ProgramWindow.waitUntil(() -> {
			for (String name : folder.list())
			{
				if (row(name) < 0)
				{
					return false;
				}
			}
			return true;
		}, 10000, "listing of " + folder);
	}

	@Test
	void zipOpensAsFolder() throws Exception
	{
		show(dir);
		int zipRow = row("docs.zip");
		// Selecting the zip row is expected to open the archive as a folder; the test then waits
		// until its entries are listed.
		SwingUtilities.invokeAndWait(() -> panel.selectRow(zipRow));
		ProgramWindow.waitUntil(() -> row("readme.txt") >= 0 && row("sub") >= 0, 10000, "the zip's entries");
		assertTrue(panel.getSelectedItem().isArchive());
		// an entry read through a channel (split, combine) as well as a stream
		FileEntry readme = (FileEntry) panel.fileTable.getModel().getValueAt(row("readme.txt"), 0);
		try (java.nio.channels.FileChannel channel = readme.openChannel("r"))
		{
			// 7 is the length of "read me", read through a channel rather than a stream.
			assertEquals(7, channel.size());
		}
	}

	@Test
	void tarOpensAsFolder() throws Exception
	{
		show(dir);
		int tarRow = row("docs.tar");
		SwingUtilities.invokeAndWait(() -> panel.selectRow(tarRow));
		ProgramWindow.waitUntil(() -> row("notes.txt") >= 0, 10000, "the tar's entries");
	}

	@Test
	void addToNewZip() throws Exception
	{
		show(dir);
		SwingUtilities.invokeAndWait(() -> {
			panel.fileTable.setRowSelectionInterval(row("a.txt"), row("a.txt"));
			panel.new AddToArchiveAction(ArchiveFile.fromPath(new File(dir, "new.zip").getPath())).actionPerformed(null);
		});
		ProgramWindow.waitForQueue();
		// unmountAll runs before java.util.zip opens the new archive, which is checked
		// independently of the program.
		ArchiveFile.unmountAll();
		try (ZipFile added = new ZipFile(new File(dir, "new.zip")))
		{
			ZipEntry entry = added.getEntry("a.txt");
			assertNotNull(entry);
			assertEquals("alpha", new String(added.getInputStream(entry).readAllBytes(), StandardCharsets.US_ASCII));
		}
	}

	@Test
	void extractHereAndTo() throws Exception
	{
		File here = Files.createDirectories(tmp.resolve("here")).toFile();
		// A copy in its own folder keeps the extracted files out of the arch folder the other
		// tests list.
		Files.copy(zip.toPath(), here.toPath().resolve("docs.zip"));
		show(here);
		SwingUtilities.invokeAndWait(() -> panel.new ExtractHereAction(
				ArchiveFile.fromPath(new File(here, "docs.zip").getPath())).actionPerformed(null));
		ProgramWindow.waitForQueue();
		assertEquals("read me", new String(Files.readAllBytes(here.toPath().resolve("readme.txt")), StandardCharsets.US_ASCII));
		assertTrue(new File(here, "sub/x.txt").isFile());

		File to = Files.createDirectories(tmp.resolve("to")).toFile();
		try (DialogAnswers answers = new DialogAnswers())
		{
			// the folder chooser (not another dialog still showing) picks the target
			answers.on(window -> DialogAnswers.choose(window, to));
			SwingUtilities.invokeAndWait(() -> panel.new ExtractToAction(ArchiveFile.fromPath(zip.getPath())).actionPerformed(null));
			ProgramWindow.waitUntil(() -> new File(to, "sub/x.txt").isFile(), 20000, "the extracted folder");
		}
		// The queue must be idle before readme.txt is read, because waitUntil watched only
		// sub/x.txt.
		ProgramWindow.waitForQueue();
		assertEquals("read me", new String(Files.readAllBytes(to.toPath().resolve("readme.txt")), StandardCharsets.US_ASCII));
	}
}
