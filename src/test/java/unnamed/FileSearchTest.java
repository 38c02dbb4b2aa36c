/*
 * Fills SearchDialog's private fields by reflection on the event thread, clicks Start, waits for
 * the searching flag to drop and collects the sorted names of the results. A tree of four files
 * with set contents, sizes and modification times is written once. searchTree runs four searches
 * on it and expects the same answers from a local panel and from a remote panel on an FTP server
 * whose root is the temporary folder. Options compose: option ticks a check box and then applies
 * the fields set by content, between or largerThanKb.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Search Files dialog of a panel in the program's window, filled in as
 * a user does: by name (into subfolders), by content, by date and by size,
 * in a local folder and on an FTP site (Apache FtpServer on a loopback port;
 * remote search is a Pro feature, run here behind its gate).
 */
class FileSearchTest
{
	@TempDir
	static Path tmp;

	private static File tree;

	@BeforeAll
	static void makeTree() throws Exception
	{
		ProgramWindow.start(tmp);
		tree = Files.createDirectories(tmp.resolve("tree")).toFile();
		write("alpha.txt", "hello world", "2024-03-01");
		write("beta.log", "HELLO", "2024-03-01");
		// 3000 ASCII bytes, the only file above 1 KB whether that means 1000 or 1024 bytes; the
		// others hold at most 11.
		write("sub/gamma.txt", new String(new char[3000]).replace('\0', 'x'), "2024-03-01");
		// The only file dated apart from the other three, which share one day.
		write("sub/deep/delta.txt", "say hello", "2020-06-15");
	}

	private static void write(String name, String content, String date) throws Exception
	{
		Path file = tree.toPath().resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.US_ASCII));
		// Midnight in the default zone, the zone a date typed into the dialog is read in.
		Files.setLastModifiedTime(file, FileTime.from(java.time.LocalDate.parse(date)
				.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()));
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(SearchDialog dialog, String name) throws Exception
	{
		Field f = SearchDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(dialog);
	}

	/**
	 * Searches <code>path</code> of <code>pane</code> for <code>name</code>
	 * with the options <code>options</code> sets; returns the names found.
	 */
	private static List<String> search(FilePanel pane, String path, String name, Consumer<SearchDialog> options)
			throws Exception
	{
		SearchDialog[] dialog = new SearchDialog[1];
		// Building, filling and starting all happen in one event-thread task, so Start sees every
		// field set.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				dialog[0] = new SearchDialog(pane);
				((JComboBox<?>) field(dialog[0], "searchPathCombo")).getEditor().setItem(path);
				((JComboBox<?>) field(dialog[0], "searchTextCombo")).getEditor().setItem(name);
				options.accept(dialog[0]);
				((JButton) field(dialog[0], "startButton")).doClick();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// Waits up to 20 s for the dialog's searching flag to clear.
		ProgramWindow.waitUntil(() -> !dialog[0].searching, 20000, "the search");
		List<String> names = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			ListModel<?> found = dialog[0].fileListModel;
			for (int i = 0; i < found.getSize(); i++)
			{
				names.add(((FileEntry) found.getElementAt(i)).getName());
			}
			// The results are read before the dialog is disposed.
			dialog[0].dispose();
		});
		// Sorted because the expectations are sorted lists.
		Collections.sort(names);
		return names;
	}

	private static Consumer<SearchDialog> option(String check, Consumer<SearchDialog> more)
	{
		return dialog -> {
			try
			{
				((JCheckBox) field(dialog, check)).setSelected(true);
				more.accept(dialog);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		};
	}

	private static Consumer<SearchDialog> content(String text)
	{
		return option("containsTextCheck", d -> {
			try
			{
				((JComboBox<?>) field(d, "containsTextCombo")).getEditor().setItem(text);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	private static Consumer<SearchDialog> between(String from, String to)
	{
		// The program's default date format, so the typed dates read back as the intended days.
		DateFormat format = GlobalOptions.getInstance().getDefaultDateFormat();
		return option("dateBetweenCheck", d -> {
			try
			{
				((JTextField) field(d, "dateFromField")).setText(format.format(java.sql.Date.valueOf(from)));
				((JTextField) field(d, "dateToField")).setText(format.format(java.sql.Date.valueOf(to)));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	private static Consumer<SearchDialog> largerThanKb(int kb)
	{
		return option("fileSizeCheck", d -> {
			try
			{
				((JSpinner) field(d, "sizeSpinner")).setValue(kb);
				((JComboBox<?>) field(d, "sizeUnitCombo")).setSelectedIndex(1);
				((JComboBox<?>) field(d, "sizeOperatorCombo")).setSelectedIndex(1);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/** The four searches, the same on both sides. */
	private static void searchTree(FilePanel pane, String path) throws Exception
	{
		// The pattern reaches into sub and sub/deep, and excludes beta.log.
		assertEquals(Arrays.asList("alpha.txt", "delta.txt", "gamma.txt"), search(pane, path, "*.txt", d -> {
		}));
		// The content match ignores case: beta.log holds HELLO and is found, while gamma.txt holds
		// only x characters.
		assertEquals(Arrays.asList("alpha.txt", "beta.log", "delta.txt"), search(pane, path, "*", content("hello")));
		// Only delta.txt falls inside the range; the other three share a later day.
		assertEquals(Arrays.asList("delta.txt"), search(pane, path, "*", between("2020-01-01", "2021-01-01")));
		assertEquals(Arrays.asList("gamma.txt"), search(pane, path, "*", largerThanKb(1)));
	}

	@Test
	void searchLocalFolder() throws Exception
	{
		searchTree(ProgramWindow.openLocal(tmp.toFile()), tree.getPath());
	}

	@Test
	void searchFtpSite() throws Exception
	{
		// The FTP root is the temporary folder, so /tree on the server is the tree written above.
		FtpTestServer ftp = new FtpTestServer(tmp, "alice", "s3cret", tmp);
		FtpServer server = ftp.server;
		Listener listener = ftp.listener;
		try
		{
			Site site = FtpTestServer.site("search-test", Site.PROTOCOL_STANDARD, listener.getPort(), "alice", "s3cret");
			// The remote panel is then taken from leftSite.
			SwingUtilities.invokeAndWait(() -> ProgramWindow.container.openTab(true, true, FtpFile.ofSite(site, "/"), null, false));
			RemoteDirectoryPanel remote = (RemoteDirectoryPanel) AppResources.getInstance().leftSite;
			// More than one row means the listing of the root has arrived; up to 20 s.
			ProgramWindow.waitUntil(() -> remote.currentDir != null && remote.fileTable.getRowCount() > 1, 20000,
					"the remote listing");
			searchTree(remote, "/tree");
		}
		finally
		{
			// This test's own server, stopped even when a search fails.
			server.stop();
		}
	}
}
