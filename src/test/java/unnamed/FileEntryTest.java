package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file model on the local disk and inside a zip archive, as the local
 * panel uses it: list a folder, create, rename and delete a folder, browse
 * an archive, write into it and read it back.
 */
class FileEntryTest
{
	@TempDir
	File tmp;

	@AfterEach
	void unmount() throws Exception
	{
		ArchiveFile.unmountAll();
	}

	@Test
	void localFolderIsListedAndChanged() throws Exception
	{
		Files.write(new File(tmp, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		assertTrue(new File(tmp, "sub").mkdir());

		FileEntry dir = FileEntry.fromFile(tmp);
		assertTrue(dir.isDirectory());
		assertTrue(dir.isLocal());
		assertFalse(dir.isRemote());
		assertEquals(names("a.txt", "sub"), names(dir.listFiles()));

		FileEntry file = FileEntry.resolve(dir, "a.txt");
		assertTrue(file.isFile());
		assertEquals(5, file.getSize());
		assertEquals(dir, file.getParentFile());
		assertEquals(new File(tmp, "a.txt").getAbsolutePath(), file.getPath());
		assertEquals(FileEntry.fromPath(file.getPath()), file);

		// create, rename and delete a folder as the panel does
		FileEntry folder = FileEntry.resolve(dir, "New Folder");
		assertFalse(folder.exists());
		assertTrue(folder.applyOperation(null, null));
		assertTrue(folder.isDirectory());

		FileEntry renamed = FileEntry.resolve(dir, "Renamed");
		assertTrue(folder.rename(renamed, null));
		assertFalse(folder.exists());
		assertTrue(renamed.isDirectory());
		assertEquals(names("a.txt", "sub", "Renamed"), names(dir.listFiles()));

		assertTrue(renamed.delete());
		assertFalse(renamed.exists());
		assertEquals(names("a.txt", "sub"), names(dir.listFiles()));
	}

	@Test
	void pathsAreNormalized()
	{
		assertEquals("/a/c", FileEntry.normalizePath("/a/./b/../c/", "/"));
		assertEquals("/", FileEntry.normalizePath("/", "/"));
		assertEquals(null, FileEntry.normalizePath("", "/"));
		assertEquals("C:\\x", FileEntry.normalizePath("C:/x/y/..", "\\"));
		assertEquals("/dir/name", FileEntry.joinPath("/dir/", "/name", '/'));
		assertEquals("/dir/name", FileEntry.joinPath("/dir", "name", '/'));
	}

	@Test
	void zipArchiveIsBrowsedWrittenAndReadBack() throws Exception
	{
		File zip = new File(tmp, "test.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("docs/"));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("docs/readme.txt"));
			out.write("inside".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("top.txt"));
			out.write("top".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}

		// browse
		ArchiveFile archive = ArchiveFile.fromPath(zip.getPath());
		assertTrue(archive.isArchive());
		assertTrue(archive.isDirectory());
		assertEquals(names("docs", "top.txt"), names(archive.listFiles()));

		FileEntry docs = FileEntry.resolve(archive, "docs");
		assertTrue(docs instanceof ArchiveFile);
		assertTrue(docs.isDirectory());
		FileEntry[] inDocs = docs.listFiles();
		assertEquals(names("readme.txt"), names(inDocs));
		assertEquals("inside", read(inDocs[0]));

		// write a file and a folder into the archive
		FileEntry written = FileEntry.resolve(archive, "new.txt");
		try (OutputStream out = written.openOutputStream())
		{
			out.write("written".getBytes(StandardCharsets.UTF_8));
		}
		FileEntry made = FileEntry.resolve(docs, "made");
		assertTrue(made.applyOperation(null, null));
		ArchiveFile.unmountAll();

		// the zip on disk has the new entries
		try (ZipFile check = new ZipFile(zip))
		{
			assertNotNull(check.getEntry("new.txt"));
			assertNotNull(check.getEntry("docs/made/"));
			assertEquals("inside", new String(check.getInputStream(check.getEntry("docs/readme.txt")).readAllBytes(),
				StandardCharsets.UTF_8));
		}

		// and reads back through ArchiveFile
		ArchiveFile again = ArchiveFile.fromPath(zip.getPath());
		assertEquals(names("docs", "top.txt", "new.txt"), names(again.listFiles()));
		assertEquals("written", read(FileEntry.resolve(again, "new.txt")));
		assertTrue(FileEntry.resolve(again, "docs/made").isDirectory());

		// a search walks the archive: each folder is reported once, whatever it holds
		FileSearchOption search = new FileSearchOption();
		search.namePattern = "*";
		search.recursive = true;
		search.maxDepth = 10;
		search.listener = new LogListModel();
		List<String> visited = new ArrayList<String>();
		again.traverse(search, 0, new SyncContext(new ProgressListener() {
			public void onItem(FileEntry item) { visited.add(item.getName()); }
			public void onSkipped(FileEntry item) { }
			public void log(String message) { }
			public void onFinished(boolean successful) { }
			public void onError(FileEntry item, Exception error) { }
		}));
		assertEquals(Arrays.asList("test.zip", "docs", "made"), visited);
	}

	private static Set<String> names(String... names)
	{
		return new HashSet<String>(Arrays.asList(names));
	}

	private static Set<String> names(FileEntry[] entries)
	{
		Set<String> names = new HashSet<String>();
		for (FileEntry e : entries)
		{
			names.add(e.getName());
		}
		return names;
	}

	private static String read(FileEntry entry) throws Exception
	{
		try (InputStream in = entry.openInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
